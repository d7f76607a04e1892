/*
 * Fetches the list of large language models from the remote AICC business service and turns each
 * returned map into an LlmBaseInfo.
 */
package kd.ai.cvp.utils;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.cvp.entity.aicc.LlmBaseInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * AICC后台服务工具类
 */
public class AiccServiceUtils {
    private AiccServiceUtils(){}

    private Log logger= LogFactory.getLog(AiccServiceUtils.class);

    public static List<LlmBaseInfo> getAiccLlmList(){
        List<LlmBaseInfo> resList=new ArrayList<>();
        String cloudId = "ai";
        String appId = "aicc";
        String serviceName = "AiccService";
        String methodName = "getLlmList";

        // 调用远程服务方法
        Object result = DispatchServiceHelper.invokeBizService(cloudId, appId, serviceName,methodName, new Object[0]);
        // A null result or an empty list yields an empty list, never null.
        if (result != null) {
            // Unchecked cast; each map is expected to supply number, name, active and modelTags.
            List<Map<String, Object>> list=(List<Map<String, Object>>) result;
            if (!list.isEmpty()) {
                for ( Map<String, Object> map: list) {
                    // String.valueOf turns a missing number or name into the text "null".
                    String serviceNumber= String.valueOf(map.get("number"));
                    String name= String.valueOf(map.get("name"));
                    Object active=map.get("active");
                    // Boolean.parseBoolean is true only for "true" in any letter case; every other
                    // text gives false.
                    boolean isActive= Boolean.parseBoolean(active.toString());
                    Object modelTags=  map.get("modelTags");
                    JSONArray tagArray=null;
                    // modelTags that are null or the literal text "null" leave tagArray null;
                    // otherwise the value's text is parsed as a JSON array.
                    if (modelTags != null && !modelTags.equals("null")) {
                        tagArray=JSONArray.parseArray(modelTags.toString());
                    }
                    LlmBaseInfo llmBaseInfo=new LlmBaseInfo(serviceNumber,name,isActive,tagArray);
                    resList.add(llmBaseInfo);
                }
            }
        }

        return resList;
    }

}
