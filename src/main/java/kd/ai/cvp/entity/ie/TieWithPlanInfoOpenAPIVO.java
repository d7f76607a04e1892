/*
 * Request body for an OpenAPI call that extracts from one file using an inline plan: the file
 * path, the pages to extract as one string, and a TiePlanInfo.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class TieWithPlanInfoOpenAPIVO implements Serializable {

    /**
     * 苍穹文件路径
     */
    @ApiParam(value = "苍穹文件路径")
    private String fileUrl;

    /**
     * 需要提取的文件页码数集合
     */
    @ApiParam(value = "需要提取的文件页码数集合")
    private String pageListStr;

    /**
     * 提取的方案信息
     */
    @ApiParam(value = "提取的方案")
    private TiePlanInfo planInfo;

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getPageListStr() {
        return pageListStr;
    }

    public void setPageListStr(String pageListStr) {
        this.pageListStr = pageListStr;
    }

    public TiePlanInfo getPlanInfo() {
        return planInfo;
    }

    public void setPlanInfo(TiePlanInfo planInfo) {
        this.planInfo = planInfo;
    }
}
