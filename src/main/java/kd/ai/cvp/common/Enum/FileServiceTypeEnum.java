package kd.ai.cvp.common.Enum;

/**
 * 文件服务类型
 */
public enum FileServiceTypeEnum {
    // 图片服务
    IMAGE_FILE_SERVICE,
    // 附件服务
    ATTACHMENT_FILE_SERVICE
}
