/*
 * Stand-in for the host platform's coding-rule service (kd.bos). Rule prefixes come from
 * settings the example program fills (setPrefix); an entity without one uses its number plus
 * "-". Numbers are the prefix and a six-digit counter per entity, counted in this JVM.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleServiceHelper {

    private static final Map<String, String> PREFIXES = new ConcurrentHashMap<>();
    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /** Settings: the prefix of the entity's numbers. */
    public static void setPrefix(String entityNumber, String prefix) {
        PREFIXES.put(entityNumber, prefix);
    }

    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber, PREFIXES.getOrDefault(entityNumber, entityNumber + "-"));
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        long next = COUNTERS.computeIfAbsent(codeRule.getEntityNumber(), k -> new AtomicLong()).incrementAndGet();
        return codeRule.getPrefix() + String.format("%06d", next);
    }
}
