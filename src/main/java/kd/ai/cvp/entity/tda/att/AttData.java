/*
 * Describes one attachment in a list drawn from a bill's attachment panel or from contract
 * templates. It records the code, creator, creation time, file path, name, extension, size and
 * description. It can be built in one call with the eight-argument constructor, or built empty and
 * filled through setters. Several AttData objects make up the data list of one AttachmentVO tab.
 */
package kd.ai.cvp.entity.tda.att;

import java.io.Serializable;

/**
 * @desc: 附件列表中的一个附件（单据附件面板或合同模板）
 */
public class AttData implements Serializable {

    private static final long serialVersionUID = 9098995805379197656L;

    /**
     * Typed as Object, so any value type is kept as given. Convert to a common type before
     * comparing codes.
     */
    private Object number; //附件编码
    private String creatorName; //创建人名称
    /**
     * Epoch milliseconds in a primitive long, so an unset time reads 0.
     */
    private long createTime; //创建时间（毫秒）
    private String fileId; //文件路径
    private String name; //附件名称
    private String fileType; //扩展名
    /**
     * A primitive long, so an unset size reads 0 rather than null.
     */
    private long size; //文件大小
    private String description; //描述

    public AttData() {
    }

    /**
     * number comes first and is an Object, so any argument type compiles there. The five String
     * parameters cannot be told apart by the compiler, so swapping two of them still compiles.
     */
    public AttData(Object number, String creatorName, long createTime, String fileId, String name,
                   String fileType, long size, String description) {
        this.number = number;
        this.creatorName = creatorName;
        this.createTime = createTime;
        this.fileId = fileId;
        this.name = name;
        this.fileType = fileType;
        this.size = size;
        this.description = description;
    }

    public Object getNumber() {
        return number;
    }

    public void setNumber(Object number) {
        this.number = number;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
