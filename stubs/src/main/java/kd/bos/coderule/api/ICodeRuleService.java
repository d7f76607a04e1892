/*
 * Stand-in for the host platform's coding-rule service interface (kd.bos).
 */
package kd.bos.coderule.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {

    /** The next number of the entity's rule for the data and organisation. */
    String getNumber(String entityNumber, DynamicObject dataEntity, String orgId);
}
