/*
 * Stand-in for the host platform's base data field (kd.bos): a reference to one row of another
 * entity, stored as its id.
 */
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.RefEntityType;

public class BasedataProp extends DynamicProperty {

    /** Kind of the referenced entity's id: "long" or "string". */
    private final String idKind;

    public BasedataProp(String name, String column, String refEntityName, String idKind) {
        super(name, REF, column, refEntityName, null);
        this.idKind = idKind;
    }

    public String getIdKind() {
        return idKind;
    }

    /** A referenced DynamicObject as is, else the id as the referenced entity's id kind (none: null). */
    @Override
    public Object convert(Object value) {
        if (value instanceof DynamicObject) {
            return value;
        }
        if (isEmptyId(value)) {
            return null;
        }
        return STRING.equals(idKind) ? value.toString() : toLong(value);
    }

    /** The id to store for a value (none: 0 or ""). */
    public Object toId(Object value) {
        Object v = convert(value);
        v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        return v != null ? v : STRING.equals(idKind) ? "" : (Object) 0L;
    }

    /** The referenced entity's type. */
    public RefEntityType getDynamicComplexPropertyType() {
        return new RefEntityType(EntityMetadataCache.getDataEntityType(getRefEntityName()));
    }
}
