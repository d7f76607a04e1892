/*
 * Serializable description of one extraction plan. It holds the plan name and id, a flag for using
 * only the large model, the pages to extract as free text, and whether it is the router's default
 * plan.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

public class IeExtractPlanVO implements Serializable {
    private String planName;//方案名
    private String planId;//方案id
    private boolean llmTask;//是否只用大模型
    private String extractPages;//提取页
    /**
     * Its accessors are getIsDefault and setIsDefault, so bean tools that read property names from
     * getters see a property called isDefault. A primitive boolean makes an unset value read as
     * false.
     */
    private boolean isDefault;//是否为路由器默认方案

    public String getPlanName() {
        return planName;
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    public String getPlanId() {
        return planId;
    }

    public void setPlanId(String planId) {
        this.planId = planId;
    }

    public boolean getLlmTask() {
        return llmTask;
    }

    public void setLlmTask(boolean llmTask) {
        this.llmTask = llmTask;
    }

    public String getExtractPages() {
        return extractPages;
    }

    public void setExtractPages(String extractPages) {
        this.extractPages = extractPages;
    }

    public boolean getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(boolean aDefault) {
        isDefault = aDefault;
    }
}
