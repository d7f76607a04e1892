/*
 * Opens a bill form in a new main tab: in edit mode when a primary key is given and in add-new
 * mode otherwise, with optional custom parameters and caption.
 */
package kd.ai.cvp.utils;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

import org.apache.commons.lang3.StringUtils;

/**
 * 打开表单工具类
 */
public class ShowFormUtil {

    private ShowFormUtil() {
    }

    /**
     * 在新的主页签中打开单据：有主键时按主键修改，没有时新增
     *
     * @param appId    应用
     * @param formId   单据标识
     * @param pkId     单据主键，新增时为空
     * @param view     当前视图
     * @param params   自定义参数
     * @param caption  页签标题，为空时用单据自身的标题
     */
    public static void openBill(String appId, String formId, Object pkId, IFormView view,
                                Map<String, Object> params, String caption) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setAppId(appId);
        showParameter.setFormId(formId);
        // Only a null key selects add-new; any non-null key opens the form in edit mode.
        if (pkId != null) {
            showParameter.setPkId(pkId);
            showParameter.setStatus(OperationStatus.EDIT);
        } else {
            showParameter.setStatus(OperationStatus.ADDNEW);
        }
        if (params != null) {
            // Each map entry becomes a custom parameter under the same key; a null map adds none.
            params.forEach(showParameter::setCustomParam);
        }
        if (StringUtils.isNotEmpty(caption)) {
            // An empty or null caption leaves the form's own title.
            showParameter.setCaption(caption);
        }
        // The tab type is set last, after all other parameters, just before showing.
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }
}
