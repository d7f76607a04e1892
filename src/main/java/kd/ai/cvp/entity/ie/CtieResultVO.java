/*
 * State and output of one complex extraction task as returned by the query: status and progress
 * texts, and, when finished, layout blocks, large-model layout data, per-page info maps, text
 * chunks, page images and document content. Every field is independent and nullable, and which
 * result lists are filled depends on the task's type. The percentage is text, so "40%" must be
 * parsed to 40 before any numeric use.
 */
package kd.ai.cvp.entity.ie;

import java.io.Serializable;
import java.util.List;

import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * 单个复杂文档提取任务的结果
 */
public class CtieResultVO implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 任务id
     */
    private String taskId;
    /**
     * 状态：running, success, cancel, error
     */
    private String status;
    /**
     * 进度或失败信息
     */
    private String progress;
    /**
     * 进度说明
     */
    private String taskProgress;
    /**
     * 进度百分比，如 "40%"
     */
    private String taskProgressPercentage;
    /**
     * 任务类型，见 VrspTaskTypeEnum；本地抽取为 "3"
     */
    private String type;
    /**
     * 版面数据
     */
    private List<DocTotalRecLayoutDataVO> layoutData;
    /**
     * 大模型版面数据（CDIE_V2）
     */
    private List<VLLMComplexRecResultVO> vllmLayoutData;
    /**
     * 页面信息
     */
    private List<ComplexPageInfo> pageInfo;
    /**
     * 分块内容
     */
    private List<String> chunkList;
    /**
     * 页面图片
     */
    private List<ConversionAlgoInfo> images;
    /**
     * 文档内容（回调前组装）
     */
    private String docContent;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any text; the four status values are not enforced here.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String getProgress() {
        return progress;
    }

    /**
     * Holds either advance text or a failure message, so its meaning must be read together with
     * status.
     */
    public void setProgress(String progress) {
        this.progress = progress;
    }

    public String getTaskProgress() {
        return taskProgress;
    }

    public void setTaskProgress(String taskProgress) {
        this.taskProgress = taskProgress;
    }

    public String getTaskProgressPercentage() {
        return taskProgressPercentage;
    }

    public void setTaskProgressPercentage(String taskProgressPercentage) {
        this.taskProgressPercentage = taskProgressPercentage;
    }

    public String getType() {
        return type;
    }

    /**
     * Stored as text, so a comparison with the local extraction type must be made against "3", not
     * the number 3.
     */
    public void setType(String type) {
        this.type = type;
    }

    public List<DocTotalRecLayoutDataVO> getLayoutData() {
        return layoutData;
    }

    public void setLayoutData(List<DocTotalRecLayoutDataVO> layoutData) {
        this.layoutData = layoutData;
    }

    public List<VLLMComplexRecResultVO> getVllmLayoutData() {
        return vllmLayoutData;
    }

    /**
     * Nothing in this class keeps vllmLayoutData consistent with layoutData; each is set
     * independently.
     */
    public void setVllmLayoutData(List<VLLMComplexRecResultVO> vllmLayoutData) {
        this.vllmLayoutData = vllmLayoutData;
    }

    public List<ComplexPageInfo> getPageInfo() {
        return pageInfo;
    }

    /**
     * Each element is an insertion-ordered map, so page keys come back in the order they were put.
     */
    public void setPageInfo(List<ComplexPageInfo> pageInfo) {
        this.pageInfo = pageInfo;
    }

    public List<String> getChunkList() {
        return chunkList;
    }

    public void setChunkList(List<String> chunkList) {
        this.chunkList = chunkList;
    }

    public List<ConversionAlgoInfo> getImages() {
        return images;
    }

    public void setImages(List<ConversionAlgoInfo> images) {
        this.images = images;
    }

    public String getDocContent() {
        return docContent;
    }

    /**
     * Stores the text as given; this class builds no part of it from the layout, page or chunk
     * fields.
     */
    public void setDocContent(String docContent) {
        this.docContent = docContent;
    }
}
