/*
 * Groups a list of PicInfoVO with one int layoutIdx; the list starts null and layoutIdx starts at
 * 0 until set.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class PicsInfo implements Serializable {

    private List<PicInfoVO>  list;
    private int layoutIdx;

    public List<PicInfoVO> getList() {
        return list;
    }

    public void setList(List<PicInfoVO> list) {
        this.list = list;
    }

    public int getLayoutIdx() {
        return layoutIdx;
    }

    public void setLayoutIdx(int layoutIdx) {
        this.layoutIdx = layoutIdx;
    }


}
