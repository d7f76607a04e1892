/*
 * Bundles what the extraction page's custom control receives on start: how it was opened, the
 * upload address and the business bill id and, for an existing task, its file and result. The
 * first constructor leaves fileData and tieData null for a fresh view; the second fills them in.
 * planList and initAttData are added later through setters, while the other fields have no setters
 * and are fixed at construction.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

import kd.ai.cvp.entity.IeExtractPlanVO;
import kd.ai.cvp.entity.InitTdaTieAttData;
import kd.ai.cvp.entity.tda.StartComparisonFile;

/**
 * 信息提取页面自定义控件初始化（init）数据
 */
public class IeInitCustomVO implements Serializable {

    private static final long serialVersionUID = 1L;

    private String viewType;//打开方式 ie_test_task, ie_show_task, ie_create_task ...
    private String url;//附件上传地址
    private String billid;//业务单据id
    private StartComparisonFile fileData;//已有任务的文件
    private TieExtractData tieData;//已有任务的提取结果
    private List<IeExtractPlanVO> planList;//可选提取方案
    private InitTdaTieAttData initAttData;//预置附件

    public IeInitCustomVO(String viewType, String url, String billid) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
    }

    /**
     * Takes the file and extraction result of a task that already exists; either may still be
     * passed as null, as they are only assigned.
     */
    public IeInitCustomVO(String viewType, String url, String billid, StartComparisonFile fileData, TieExtractData tieData) {
        this.viewType = viewType;
        this.url = url;
        this.billid = billid;
        this.fileData = fileData;
        this.tieData = tieData;
    }

    public String getViewType() {
        return viewType;
    }

    public String getUrl() {
        return url;
    }

    public String getBillid() {
        return billid;
    }

    public StartComparisonFile getFileData() {
        return fileData;
    }

    public TieExtractData getTieData() {
        return tieData;
    }

    public List<IeExtractPlanVO> getPlanList() {
        return planList;
    }

    public void setPlanList(List<IeExtractPlanVO> planList) {
        this.planList = planList;
    }

    public InitTdaTieAttData getInitAttData() {
        return initAttData;
    }

    public void setInitAttData(InitTdaTieAttData initAttData) {
        this.initAttData = initAttData;
    }
}
