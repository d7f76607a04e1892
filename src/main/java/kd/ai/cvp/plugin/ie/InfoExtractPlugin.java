/*
 * Form plugin for the information extraction page. Custom control events go straight to
 * IeUtils.customOperate. When the basic-data F7 list opened by that flow closes, the first chosen
 * row is loaded and pushed back into the custom control. The F7 flow relies on page cache entries,
 * keyed by page id, that hold the requested form id and a JSON reply to fill in.
 */
package kd.ai.cvp.plugin.ie;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.ai.cvp.utils.IeUtils;
import kd.ai.cvp.utils.OcrControlUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 信息提取页面（cvp_ie_info）插件：自定义控件的操作交给 IeUtils.customOperate，
 * 基础资料F7选中的数据回传给自定义控件
 */
public class InfoExtractPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        IeUtils.customOperate(getView(), e.getEventName(), e.getEventArgs());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        // Closing of any other popup on this page is ignored.
        if (!IeUtils.SHOW_F7_ACTIONID.equals(e.getActionId())) {
            return;
        }
        // 列表F7返回选中行集合，未选择时不处理
        ListSelectedRowCollection rows = (ListSelectedRowCollection) e.getReturnData();
        if (rows == null || rows.isEmpty()) {
            return;
        }
        // showF7 记录了请求的单据标识与返回内容
        String pageId = getView().getPageId();
        // The cache keys are pageId + "_billFormId" and pageId + "_returnEntity"; both must be
        // written before the F7 opens.
        String billFormId = getPageCache().get(pageId.concat("_").concat("billFormId"));
        JSONObject result = JSON.parseObject(getPageCache().get(pageId.concat("_").concat("returnEntity")));
        // Only the first selected row is used, and only its id, number and name are loaded.
        DynamicObject selected = BusinessDataServiceHelper.loadSingle(rows.get(0).getPrimaryKeyValue(), billFormId, "id,number,name");
        result.put("id", selected.getPkValue());
        result.put("number", selected.getString("number"));
        result.put("name", selected.getString("name"));
        // The filled JSON goes to the control named customtda under the action showF7.
        OcrControlUtils.setTdaOrTieCustomcontrolData(getView(), "customtda", "showF7", result);
    }
}
