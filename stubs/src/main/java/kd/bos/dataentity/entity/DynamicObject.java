/*
 * Stand-in for the host platform's dynamic object (kd.bos): one row of an entity, entry or query
 * result. Properties are looked up by name without regard to case. A property never set or loaded
 * reads as its default (0, false, "" or null; an empty collection that is then kept). A reference
 * holds the referenced DynamicObject, or its id until first read with getDynamicObject. The id,
 * property "id", is a Long, or a String for entities whose schema says so.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final DynamicObjectType type;
    /** Values set or loaded, by lower-case property name. */
    private final Map<String, Object> values = new HashMap<>();
    /** Properties set since creation or the last load or save, by lower-case name: a save writes only these to a stored row. */
    private final Set<String> changed = new HashSet<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    private static String key(DynamicProperty p) {
        return p.getName().toLowerCase(Locale.ROOT);
    }

    /** True when the property was set or loaded (read by the stand-in's DataStore when saving). */
    public boolean hasValue(DynamicProperty p) {
        return values.containsKey(key(p));
    }

    /** True when the property was set since creation or the last load or save (read by the stand-in's DataStore). */
    public boolean isChanged(DynamicProperty p) {
        return changed.contains(key(p));
    }

    /** Marks every property unchanged (the stand-in's DataStore, after a load or save). */
    public void clearChanged() {
        changed.clear();
    }

    /** The value of a property; a dotted name ("plan.number") reads through references. */
    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        int dot = name.indexOf('.');
        if (p == null && dot > 0) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        p = property(name);
        String key = key(p);
        if (values.containsKey(key)) {
            return values.get(key);
        }
        if (p.isCollection()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(p.getItemType());
            values.put(key, rows);
            return rows;
        }
        if (DynamicProperty.STRING.equals(p.getKind()) || DynamicProperty.TEXT.equals(p.getKind())) {
            return "";
        }
        return p.convert(null);
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        values.put(key(p), p.convert(value));
        changed.add(key(p));
        dataEntityState.setBizChanged(p.getOrdinal(), true);
    }

    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null || value instanceof String) {
            return (String) value;
        }
        return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
    }

    public long getLong(String name) {
        return DynamicProperty.toLong(get(name));
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    /** The referenced object; one held by id is loaded now (null when 0 or no such row). */
    public DynamicObject getDynamicObject(String name) {
        Object value = get(name);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        DynamicProperty p = property(name);
        if (DynamicProperty.isEmptyId(value) || p.getRefEntityName() == null) {
            return null;
        }
        DynamicObject ref = DataStore.loadRef(p.getRefEntityName(), value);
        if (ref != null) {
            values.put(key(p), ref);
        }
        return ref;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** The entity name and the values, references shown by id. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Object v = value.getValue() instanceof DynamicObject ? ((DynamicObject) value.getValue()).getPkValue() : value.getValue();
            text.append(text.charAt(text.length() - 1) == '{' ? "" : ", ").append(value.getKey()).append('=').append(v);
        }
        return text.append('}').toString();
    }
}
