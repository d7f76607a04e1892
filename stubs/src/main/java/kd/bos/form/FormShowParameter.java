/*
 * Stand-in for the host platform's form show parameter (kd.bos): which form to open, its custom
 * parameters, open style and close callback.
 */
package kd.bos.form;

import java.util.HashMap;
import java.util.Map;

public class FormShowParameter {

    /** Form to open. */
    private String formId;
    /** Custom parameters the opened form reads. */
    private final Map<String, Object> customParams = new HashMap<>();
    /** How the form is shown. */
    private final OpenStyle openStyle = new OpenStyle();
    /** Told when the opened form closes. */
    private CloseCallBack closeCallBack;

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public void setCustomParam(String key, Object value) {
        customParams.put(key, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getCustomParam(String key) {
        return (T) customParams.get(key);
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public OpenStyle getOpenStyle() {
        return openStyle;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }
}
