/*
 * Process-wide singleton that reads CVP template lists from JVM system properties. A
 * tenant-specific property takes priority over the global one, which takes priority over a
 * built-in default. Lists are comma-separated, and the current RequestContext must have a tenant.
 */
package kd.ai.cvp.utils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

public class CvpConfig {
    private CvpConfig(){}

    private static CvpConfig instance = new CvpConfig();

    public static CvpConfig current(){
        return instance;
    }

    /**
     * Example: for tenant "t1" and key "k" it tries "t1_k", then "k", then defaultValue. An empty
     * value counts as missing.
     */
    private static String getProperty(String key , String defaultValue){
        String tenantId = RequestContext.get().getTenantId();
        // tid_key
        String pValue = System.getProperty(tenantId + "_" + key);
        if (StringUtils.isEmpty(pValue)) {
            pValue = System.getProperty(key);
        }
        if (StringUtils.isEmpty(pValue)) {
            return defaultValue;
        }
        return pValue;
    }

    public String[] getCvpCommonTemplates(){
        String templates = getProperty("ai_cvp_common_templates", "OPM-GeneralSpotting,OPM-GeneralTablePreset");
        return templates.split(",");
    }

    public String[] getIGAConfig() {
        String iga = getProperty("bos_svc_iga_config_info" , "");
        // Checked because "".split(",") would return one empty element rather than an empty array.
        if (StringUtils.isEmpty(iga)) {
            return new String[0];
        }
        return iga.split(",");
    }

    public String[] getCvpCustomTemplates(){
        String templates = getProperty("ai_cvp_custom_templates", "OPM-GeneralTable,OPM-StatesmentRec");
        return templates.split(",");
    }

}
