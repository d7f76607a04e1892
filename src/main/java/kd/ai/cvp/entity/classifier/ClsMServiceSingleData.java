/*
 * Result of classifying and recognizing a single file, in one of three shapes built by the static
 * factories. SUCCESS carries the template and the recognition data. NO_REC carries the template
 * and the algorithm's error code. NO_CLS carries only a description. The private constants hold
 * the status texts those factories write, and setters let the object be filled field by field
 * after the no-argument constructor.
 */
package kd.ai.cvp.entity.classifier;

import java.io.Serializable;

/**
 * 单文件分类识别（微服务）结果
 */
public class ClsMServiceSingleData implements Serializable {

    private static final long serialVersionUID = 3903368119271950874L;

    private static final String success = "success";

    private static final String no_rec = "no_rec";

    private static final String no_cls = "no_cls";

    /**
     * success：分类并识别成功；no_rec：分类成功但识别失败；no_cls：未分类到模板
     */
    private String status;
    /**
     * 匹配到的模板id
     */
    private String tId;
    /**
     * 匹配到的模板编码
     */
    private String templateNum;
    /**
     * 描述
     */
    private String desc;
    /**
     * 识别失败时的算法错误代码
     */
    private String code;
    /**
     * 识别结果数据
     */
    private Object data;

    /**
     * Sets status to success and leaves code null; data is whatever object the caller passes,
     * including null.
     */
    public static ClsMServiceSingleData SUCCESS(String tId, String templateNum, String desc, Object data) {
        ClsMServiceSingleData d = new ClsMServiceSingleData(success, tId, templateNum, desc);
        d.setData(data);
        return d;
    }

    /**
     * data stays null on this path: the template is known but recognition failed, and the failure
     * code goes into code.
     */
    public static ClsMServiceSingleData NO_REC(String tId, String templateNum, String desc, String code) {
        ClsMServiceSingleData d = new ClsMServiceSingleData(no_rec, tId, templateNum, desc);
        d.setCode(code);
        return d;
    }

    /**
     * Template id and code are passed as null, so they must not be relied on when status is
     * no_cls.
     */
    public static ClsMServiceSingleData NO_CLS(String desc) {
        return new ClsMServiceSingleData(no_cls, null, null, desc);
    }

    public ClsMServiceSingleData() {
    }

    public ClsMServiceSingleData(String status, String tId, String templateNum, String desc) {
        this.status = status;
        this.tId = tId;
        this.templateNum = templateNum;
        this.desc = desc;
    }

    public String getStatus() {
        return status;
    }

    /**
     * Accepts any text; nothing limits it to the three statuses the factories use.
     */
    public void setStatus(String status) {
        this.status = status;
    }

    public String gettId() {
        return tId;
    }

    public void settId(String tId) {
        this.tId = tId;
    }

    public String getTemplateNum() {
        return templateNum;
    }

    public void setTemplateNum(String templateNum) {
        this.templateNum = templateNum;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
