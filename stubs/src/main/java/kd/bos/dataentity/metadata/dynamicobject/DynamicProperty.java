/*
 * Stand-in for the host platform's dynamic property (kd.bos): one property of a DynamicObjectType,
 * with the kind of value it holds and, for stored types, its column.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    // Kinds of value, as the app schema names them; "seq" is the implicit entry row number and
    // "entry" an entry collection. The implicit row id, property "id", is a "long" or "string".
    public static final String SEQ = "seq", STRING = "string", TEXT = "text",
            LOCALESTRING = "localestring", INT = "int", LONG = "long", DECIMAL = "decimal",
            BOOLEAN = "boolean", DATETIME = "datetime", REF = "ref", MULREF = "mulref", ENTRY = "entry";

    /** Property name as the schema writes it. */
    private final String name;
    /** One of the kinds above. */
    private final String kind;
    /** Column holding the value; null for collections and unstored types. */
    private final String column;
    /** Referenced entity number, for "ref" and "mulref". */
    private final String refEntityName;
    /** Row type of a collection ("entry", "mulref"), else null. */
    private final DynamicObjectType itemType;
    /** Position in the parent type, set when added. */
    private int ordinal;
    /** The type holding the property, set when added. */
    private DynamicObjectType parent;

    public DynamicProperty(String name, String kind, String column, String refEntityName, DynamicObjectType itemType) {
        this.name = name;
        this.kind = kind;
        this.column = column;
        this.refEntityName = refEntityName;
        this.itemType = itemType;
    }

    void attach(DynamicObjectType parent, int ordinal) {
        this.parent = parent;
        this.ordinal = ordinal;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() {
        return ordinal;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public DynamicObjectType getParent() {
        return parent;
    }

    public String getKind() {
        return kind;
    }

    public String getColumn() {
        return column;
    }

    public String getRefEntityName() {
        return refEntityName;
    }

    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** True for entry and multi-base-data collections. */
    public boolean isCollection() {
        return ENTRY.equals(kind) || MULREF.equals(kind);
    }

    /**
     * The value as this property holds it: text as String (multi-language text as OrmLocaleValue),
     * numbers as Integer, Long or BigDecimal (never null), booleans as Boolean (never null),
     * datetimes as Date, a reference as its DynamicObject or its id (Long), collections as given.
     */
    public Object convert(Object value) {
        switch (kind) {
            case LONG:
            case SEQ:
                return toLong(value);
            case INT:
                return (int) toLong(value);
            case STRING:
            case TEXT:
                return value == null || value instanceof String ? value
                        : value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
            case LOCALESTRING:
                if (value == null || value instanceof OrmLocaleValue) {
                    return value;
                }
                OrmLocaleValue text = new OrmLocaleValue();
                if (value instanceof LocaleString) {
                    text.putAll((LocaleString) value);
                } else {
                    text.put("zh_CN", value.toString());
                }
                return text;
            case DECIMAL:
                if (value instanceof BigDecimal) {
                    return value;
                }
                return value == null || value.toString().trim().isEmpty() ? BigDecimal.ZERO
                        : new BigDecimal(value.toString().trim());
            case BOOLEAN:
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return value != null && ("true".equalsIgnoreCase(value.toString().trim()) || "1".equals(value.toString().trim()));
            case DATETIME:
                if (value == null || value.toString().trim().isEmpty()) {
                    return null;
                }
                if (value instanceof Date) {
                    return new Date(((Date) value).getTime());
                }
                if (value instanceof Number) {
                    return new Date(((Number) value).longValue());
                }
                String date = value.toString().trim();
                return new Date(Timestamp.valueOf(date.length() == 10 ? date + " 00:00:00" : date).getTime());
            case REF:
                if (value == null || value instanceof DynamicObject) {
                    return value;
                }
                return value.toString().trim().isEmpty() ? null : toLong(value);
            default:
                return value;
        }
    }

    /** True for no id: null, 0 or blank text. */
    public static boolean isEmptyId(Object id) {
        if (id == null || id instanceof Number) {
            return toLong(id) == 0L;
        }
        return id.toString().trim().isEmpty();
    }

    /** A number, id text or DynamicObject (its id) as a long; null and blank text give 0. */
    public static long toLong(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1L : 0L;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }
}
