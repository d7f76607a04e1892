/*
 * Stand-in for the host platform's referenced entity type (kd.bos): the entity a base data field
 * points at, as seen from that field.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class RefEntityType extends DynamicObjectType {

    /** The referenced entity's own type. */
    private final MainEntityType target;

    public RefEntityType(MainEntityType target) {
        super(target.getName());
        this.target = target;
    }

    /** The referenced entity's own fields by name (not its id or entries). */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (DynamicProperty p : target.getProperties()) {
            if (!"id".equals(p.getName()) && !DynamicProperty.ENTRY.equals(p.getKind())) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }
}
