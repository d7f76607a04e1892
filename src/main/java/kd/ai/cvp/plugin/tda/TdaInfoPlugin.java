/*
 * Form plugin for the difference comparison page; it forwards every custom control event, with its
 * name and arguments, to TdaUtils.tdaCustomOpreat.
 */
package kd.ai.cvp.plugin.tda;

import kd.ai.cvp.utils.TdaUtils;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 差异比对页面（cvp_tda_info）插件：自定义控件的操作交给 TdaUtils.tdaCustomOpreat
 */
public class TdaInfoPlugin extends AbstractFormPlugin {

    @Override
    public void customEvent(CustomEventArgs e) {
        TdaUtils.tdaCustomOpreat(getView(), e.getEventName(), e.getEventArgs());
    }
}
