/*
 * Stand-in for the host platform's JSON helper (kd.bos): fastjson underneath.
 */
package kd.bos.ai.util;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static String encodeToString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T decodeFromString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
