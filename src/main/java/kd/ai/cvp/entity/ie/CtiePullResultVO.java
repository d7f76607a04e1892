/*
 * Adds no fields or methods; it only gives CallBackVO a distinct type.
 */
package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.CallBackVO;

/**
 * 复杂文档提取、拆分任务保存的业务回调信息（同 CallBackVO）
 */
public class CtiePullResultVO extends CallBackVO {

    private static final long serialVersionUID = 1L;
}
