/*
 * Groups layout results, as a list of DocTotalRecLayoutDataVO, with picture results, as a list of
 * PicsInfo; both lists start null and setters keep the caller's list objects.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

public class ExtractResultVO  implements Serializable {

    private List<DocTotalRecLayoutDataVO> layoutList;
    /**
     * Each PicsInfo holds its own layoutIdx int next to its list of pictures.
     */
    private List<PicsInfo> picsList;

    public List<DocTotalRecLayoutDataVO> getLayoutList() {
        return layoutList;
    }

    public void setLayoutList(List<DocTotalRecLayoutDataVO> layoutList) {
        this.layoutList = layoutList;
    }

    public List<PicsInfo> getPicsList() {
        return picsList;
    }

    public void setPicsList(List<PicsInfo> picsList) {
        this.picsList = picsList;
    }
}
