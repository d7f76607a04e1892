/*
 * Stand-in for the host platform's main entity type (kd.bos): a bill or base data entity built from
 * the app schema, with its entries.
 */
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class MainEntityType extends DynamicObjectType {

    public MainEntityType(String name) {
        super(name);
    }

    /** Every field of the entity and of its entries by name (not ids, row numbers or entries). */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (DynamicProperty p : type.getProperties()) {
            if (DynamicProperty.ENTRY.equals(p.getKind())) {
                collectFields(p.getItemType(), fields);
            } else if (!"id".equals(p.getName()) && !DynamicProperty.SEQ.equals(p.getKind())) {
                fields.putIfAbsent(p.getName(), p);
            }
        }
    }
}
