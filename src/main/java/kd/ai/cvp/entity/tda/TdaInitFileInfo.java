/*
 * Holds the preset base and compare attachments cached on a bill page. It uses the same
 * InitTdaTieAttData type as InitCustomVO's baseAttData and compareAttData, so values move between
 * them with no conversion. Either field may be null.
 */
package kd.ai.cvp.entity.tda;

import java.io.Serializable;

import kd.ai.cvp.entity.InitTdaTieAttData;

/**
 * @desc: 业务单据页面缓存 tdaFileInfo 中预置的比对文件
 */
public class TdaInitFileInfo implements Serializable {

    private static final long serialVersionUID = 1396305959843690319L;

    private InitTdaTieAttData baseAttData; //原文档
    private InitTdaTieAttData compareAttData; //比对文档

    public InitTdaTieAttData getBaseAttData() {
        return baseAttData;
    }

    public void setBaseAttData(InitTdaTieAttData baseAttData) {
        this.baseAttData = baseAttData;
    }

    public InitTdaTieAttData getCompareAttData() {
        return compareAttData;
    }

    public void setCompareAttData(InitTdaTieAttData compareAttData) {
        this.compareAttData = compareAttData;
    }
}
