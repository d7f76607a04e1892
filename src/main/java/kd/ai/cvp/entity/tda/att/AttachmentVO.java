/*
 * Groups attachments under one tab: a key naming the attachment panel or contract-template source,
 * a tab name, and the AttData list.
 */
package kd.ai.cvp.entity.tda.att;

import java.io.Serializable;
import java.util.List;

/**
 * @desc: 一个附件页签（附件面板或合同模板）及其附件
 */
public class AttachmentVO implements Serializable {

    private static final long serialVersionUID = 8862952959012799368L;

    private String key; //页签标识：附件面板标识或 contractAtt
    private String name; //页签名称
    private List<AttData> data; //附件

    public AttachmentVO() {
    }

    /**
     * The list is kept as passed, not copied. A null list leaves the tab with no attachments.
     */
    public AttachmentVO(String key, String name, List<AttData> data) {
        this.key = key;
        this.name = name;
        this.data = data;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<AttData> getData() {
        return data;
    }

    public void setData(List<AttData> data) {
        this.data = data;
    }
}
