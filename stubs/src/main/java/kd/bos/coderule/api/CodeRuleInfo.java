/*
 * Stand-in for the host platform's coding rule (kd.bos): numbers of an entity are its prefix
 * followed by a counter.
 */
package kd.bos.coderule.api;

import java.io.Serializable;

public class CodeRuleInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Entity the rule numbers. */
    private final String entityNumber;
    /** Text every number starts with. */
    private final String prefix;

    public CodeRuleInfo(String entityNumber, String prefix) {
        this.entityNumber = entityNumber;
        this.prefix = prefix;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getPrefix() {
        return prefix;
    }
}
