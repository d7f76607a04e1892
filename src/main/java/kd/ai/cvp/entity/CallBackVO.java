/*
 * Serializable holder for four strings that say where a business callback goes: a cloud id, an app
 * id, a service name and a method name. It has only plain getters and setters. Nothing here checks
 * that the four values are filled in or fit together.
 */
package kd.ai.cvp.entity;

import java.io.Serializable;

public class CallBackVO implements Serializable {
    private String bizCloudId;
    private String bizAppId;
    private String bizCallBackService;
    private String bizCallBackMethod;

    public String getBizCloudId() {
        return bizCloudId;
    }

    public void setBizCloudId(String bizCloudId) {
        this.bizCloudId = bizCloudId;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getBizCallBackService() {
        return bizCallBackService;
    }

    public void setBizCallBackService(String bizCallBackService) {
        this.bizCallBackService = bizCallBackService;
    }

    public String getBizCallBackMethod() {
        return bizCallBackMethod;
    }

    public void setBizCallBackMethod(String bizCallBackMethod) {
        this.bizCallBackMethod = bizCallBackMethod;
    }

}
