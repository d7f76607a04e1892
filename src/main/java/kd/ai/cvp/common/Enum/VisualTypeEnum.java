package kd.ai.cvp.common.Enum;

/**
 * 视觉识别自定义控件的业务类型，决定选择文件后的校验方式
 */
public enum VisualTypeEnum {
    // 文档差异分析
    DIFF_COMPARISON,
    // 信息提取
    INFO_EXTRACT
}
