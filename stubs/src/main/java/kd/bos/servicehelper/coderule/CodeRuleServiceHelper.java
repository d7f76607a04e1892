/*
 * Stand-in for the host platform's coding-rule service (kd.bos). An entity's numbers (its field
 * billno) are its number plus "-" and a six-digit counter per entity, which goes on from the
 * highest number already stored.
 */
package kd.bos.servicehelper.coderule;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class CodeRuleServiceHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    /**
     * The data entity and organisation are ignored, so every call for an entity gives the same
     * rule, unlike the platform, where the rule comes from the coding rules set up for the entity.
     */
    public static CodeRuleInfo getCodeRule(String entityNumber, DynamicObject dataEntity, String orgId) {
        return new CodeRuleInfo(entityNumber, entityNumber + "-");
    }

    public static String getNumber(CodeRuleInfo codeRule, DynamicObject dataEntity) {
        long next = COUNTERS.computeIfAbsent(codeRule.getEntityNumber(), k -> new AtomicLong(lastStored(codeRule))).incrementAndGet();
        return codeRule.getPrefix() + String.format("%06d", next);
    }

    /** The counter of the highest number stored with the rule's prefix, 0 if there is none. */
    private static long lastStored(CodeRuleInfo codeRule) {
        DynamicObjectCollection rows = QueryServiceHelper.query(codeRule.getEntityNumber(), "billno",
                new QFilter[]{new QFilter("billno", "like", codeRule.getPrefix() + "%")}, "billno desc");
        return rows.isEmpty() ? 0 : Long.parseLong(rows.get(0).getString("billno").substring(codeRule.getPrefix().length()));
    }
}
