/*
 * Maps the algorithm's reply to a batch task-info query: an int error code and one BatchTaskInfoVO
 * per task. Unlike CompareData, each entry keeps summary and details as raw JSON strings, with the
 * page images in two separate lists. To build an AlgoCompareData, a reader first parses those
 * strings into DiffSummary and DiffDetails. The request side is TdaBatchQueryParam, whose task ids
 * are Longs, while each entry's taskId here is a String.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.ai.cvp.entity.tda.algoCompare.ConversionAlgoInfo;

/**
 * @desc: 算法接口 /vrsp/doc/queryBatchTaskInfos 返回结果
 */
public class TdaBatchTaskInfoResult implements Serializable {

    private static final long serialVersionUID = 7256636931483382550L;

    private int errorCode; //错误码，0表示成功
    private List<BatchTaskInfoVO> data; //各任务的信息

    /**
     * Stays 0 when unset, the same value as success, so check data for null too.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Order and count of entries are whatever the reply contains. Nothing here guarantees one
     * entry per requested id, so match entries by taskId.
     */
    public List<BatchTaskInfoVO> getData() {
        return data;
    }

    public void setData(List<BatchTaskInfoVO> data) {
        this.data = data;
    }

    /**
     * 单个比对任务的状态与结果
     */
    public static class BatchTaskInfoVO implements Serializable {

        private static final long serialVersionUID = 1996077650315877012L;

        private String taskId; //任务id
        private String status; //任务状态：running/success/error/cancel
        private String progress; //进度信息
        /**
         * A java.util.Date, unlike the millisecond longs used by TdaOneHistory. It is null when
         * the reply carries no end time, so check it before converting to milliseconds.
         */
        private Date endDate; //结束时间
        /**
         * Held as text. Parse it into a DiffSummary before reading similarity or diffSum.
         */
        private String summary; //差异概要（json，DiffSummary）
        /**
         * Each element of the JSON array maps onto one DiffDetails. Because DiffDetails is a
         * LinkedHashMap, each record keeps its keys in insertion order.
         */
        private String details; //差异明细（json数组，DiffDetails）
        private List<ConversionAlgoInfo> baseImageList; //原文档页面图片
        private List<ConversionAlgoInfo> compareImageList; //比对文档页面图片

        public String getTaskId() {
            return taskId;
        }

        public void setTaskId(String taskId) {
            this.taskId = taskId;
        }

        public String getStatus() {
            return status;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public String getProgress() {
            return progress;
        }

        public void setProgress(String progress) {
            this.progress = progress;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public String getSummary() {
            return summary;
        }

        public void setSummary(String summary) {
            this.summary = summary;
        }

        public String getDetails() {
            return details;
        }

        public void setDetails(String details) {
            this.details = details;
        }

        public List<ConversionAlgoInfo> getBaseImageList() {
            return baseImageList;
        }

        public void setBaseImageList(List<ConversionAlgoInfo> baseImageList) {
            this.baseImageList = baseImageList;
        }

        public List<ConversionAlgoInfo> getCompareImageList() {
            return compareImageList;
        }

        public void setCompareImageList(List<ConversionAlgoInfo> compareImageList) {
            this.compareImageList = compareImageList;
        }
    }
}
