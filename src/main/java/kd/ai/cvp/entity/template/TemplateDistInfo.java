/*
 * Serializable holder for a custom template's label info, parsed from JSON; it carries only the
 * recognition-area definition, through a plain getter and setter.
 */
package kd.ai.cvp.entity.template;

import java.io.Serializable;

/**
 * 自定义模板的标签信息（cvp_template.temptageinfo 的 JSON）
 */
public class TemplateDistInfo implements Serializable {

    private static final long serialVersionUID = -1247790235361082917L;

    /**
     * 识别区域定义
     */
    private DistinguishPos distinguishPos;

    public DistinguishPos getDistinguishPos() {
        return distinguishPos;
    }

    public void setDistinguishPos(DistinguishPos distinguishPos) {
        this.distinguishPos = distinguishPos;
    }
}
