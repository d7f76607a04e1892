/*
 * Maps each per-file task stage to the lowercase text stored in the entry, read through
 * getFileStatus. Stored statuses must be compared against those texts, not against the constant
 * names.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 分类任务中单个文件（cvp_cls_history 分录）的状态
 */
public enum ClsFileTaskStatusEnum {

    /**
     * SUCCESS and ERROR are the same texts as the extraction task statuses, which
     * ClsRecUpdateService copies into the entry unchanged.
     */
    RUNNING("running"),          //进行中
    EXTRACT_SUC("extract_suc"),  //文档内容提取完成
    CLS_SUC("cls_suc"),          //分类完成
    REC_SUC("rec_suc"),          //识别完成
    SUCCESS("success"),          //成功
    ERROR("error");              //失败

    private String fileStatus;

    ClsFileTaskStatusEnum(String fileStatus) {
        this.fileStatus = fileStatus;
    }

    public String getFileStatus() {
        return fileStatus;
    }
}
