package kd.ai.cvp.entity.ie;

import kd.ai.cvp.entity.CallBackVO;

/**
 * The business callback target stored with a complex-document or split task (bizCloudId,
 * bizAppId, bizCallBackService, bizCallBackMethod). It is the same JSON as CallBackVO and is
 * handed to CommonUtil.recallService as one, so it adds nothing of its own.
 */
public class CtiePullResultVO extends CallBackVO {

    private static final long serialVersionUID = 1L;
}
