/*
 * Stand-in for the host platform's dynamic object collection (kd.bos): the rows of an entry, of a
 * multi-select base data field, or of a query result.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    /** Row type. */
    private final transient DynamicObjectType type;
    /** Ids of the rows as last loaded or saved; rows among them no longer here are deleted on save. */
    private final Set<Object> storedIds = new HashSet<>();

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** Appends a new empty row (with its row number "seq" where the row type has one). */
    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        if (type.getProperty("seq") != null) {
            row.set("seq", size() + 1);
        }
        add(row);
        return row;
    }

    /** Ids of the rows in the database (kept by the stand-in's DataStore). */
    public Set<Object> getStoredIds() {
        return storedIds;
    }
}
