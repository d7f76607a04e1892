/*
 * Lists the storage back-ends for files: temporary storage, the attachment service and the image
 * service. Each has a short code and a localized description. getStorageTypeEnum resolves a code
 * to its constant.
 */
package kd.ai.cvp.common.Enum;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 文件存储的类型
 */
public enum StorageTypeEnum {

    TMP("tmp",new MultiLangEnumBridge("临时存储","StorageTypeEnum_0","ai-cvp-common")),
    ATTACHMENT("att",new MultiLangEnumBridge("附件服务","StorageTypeEnum_1","ai-cvp-common")),
    IMAGE("img",new MultiLangEnumBridge("图片服务","StorageTypeEnum_2","ai-cvp-common"));

    private String storageType;

    private MultiLangEnumBridge desc;

    StorageTypeEnum(String storageType, MultiLangEnumBridge bridge) {
        this.storageType = storageType;
        this.desc = bridge;
    }

    /**
     * Changes the code on the shared constant, so later getStorageTypeEnum lookups match the new
     * code instead.
     */
    public void setStorageType(String storageType) {
        this.storageType = storageType;
    }

    public String getDesc() {
        return desc.loadKDString();
    }

    public String getStorageType() {
        return storageType;
    }

    /**
     * Exact, case-sensitive match: "att" gives ATTACHMENT, while "ATT" or null gives null.
     */
    public static StorageTypeEnum getStorageTypeEnum(String storageType) {
        for (StorageTypeEnum e : StorageTypeEnum.values()) {
            if (e.getStorageType().equals(storageType)) {
                return e;
            }
        }
        return null;
    }
}
