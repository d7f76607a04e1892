/*
 * Stand-in for the host platform's custom (front-end) control (kd.bos): keeps every data object
 * sent to the front end, in order (getDataList), and for map data the last value sent under
 * each key (getLastData).
 */
package kd.bos.ext.form.control;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {

    private final List<Object> dataList = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Object> lastData = Collections.synchronizedMap(new HashMap<>());

    public CustomControl(String key) {
        super(key);
    }

    public void setData(Object data) {
        dataList.add(data);
        if (data instanceof Map) {
            ((Map<?, ?>) data).forEach((k, v) -> lastData.put(String.valueOf(k), v));
        }
    }

    public List<Object> getDataList() {
        return dataList;
    }

    public Object getLastData(String key) {
        return lastData.get(key);
    }
}
