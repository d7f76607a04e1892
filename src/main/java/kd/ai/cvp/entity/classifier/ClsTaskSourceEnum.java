/*
 * Maps each task source to the code stored in the history record; TEST is the only source defined.
 */
package kd.ai.cvp.entity.classifier;

/**
 * 分类任务来源（cvp_cls_history.source）
 */
public enum ClsTaskSourceEnum {

    TEST("1");  //识别器测试

    private String source;

    ClsTaskSourceEnum(String source) {
        this.source = source;
    }

    public String getSource() {
        return source;
    }
}
