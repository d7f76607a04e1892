/*
 * Stand-in for the host platform's multi-select base data field (kd.bos): a collection of rows each
 * holding "fbasedataid", a reference to a row of another entity.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MulBasedataProp extends DynamicProperty {

    public MulBasedataProp(String name, String refEntityName, DynamicObjectType rowType) {
        super(name, MULREF, null, refEntityName, rowType);
    }
}
