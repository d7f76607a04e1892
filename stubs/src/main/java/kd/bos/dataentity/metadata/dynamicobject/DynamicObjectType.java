/*
 * Stand-in for the host platform's dynamic object type (kd.bos): the named list of properties a
 * DynamicObject holds; property names are looked up without regard to case. A stored type also
 * names its table and primary key column.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicObjectType implements IDataEntityType {

    private final String name;
    /** Table of a stored type, else null. */
    private String tableName;
    /** Primary key column of a stored type. */
    private String pkColumn;
    /** Number of the main entity this type belongs to. */
    private String extendName;
    private final List<DynamicProperty> properties = new ArrayList<>();
    private final Map<String, DynamicProperty> byName = new HashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
        this.extendName = name;
    }

    public String getName() {
        return name;
    }

    public LocaleString getDisplayName() {
        return new LocaleString(name);
    }

    public String getExtendName() {
        return extendName;
    }

    public void setExtendName(String extendName) {
        this.extendName = extendName;
    }

    public void addProperty(DynamicProperty property) {
        property.attach(this, properties.size());
        properties.add(property);
        byName.put(property.getName().toLowerCase(Locale.ROOT), property);
    }

    /** The property of that name in any letter case, or null. */
    public DynamicProperty getProperty(String name) {
        return name == null ? null : byName.get(name.toLowerCase(Locale.ROOT));
    }

    public List<DynamicProperty> getProperties() {
        return Collections.unmodifiableList(properties);
    }

    public void setTable(String tableName, String pkColumn) {
        this.tableName = tableName;
        this.pkColumn = pkColumn;
    }

    public String getTableName() {
        return tableName;
    }

    public String getPkColumn() {
        return pkColumn;
    }

    @Override
    public String toString() {
        return name;
    }
}
