/*
 * Part of the host platform stand-in (kd.bos), not a platform class: reads and writes
 * DynamicObjects of the app's entities in the stand-in's H2 database (see DB and
 * EntityMetadataCache for tables and columns). The service helpers and ORM call it.
 *
 * - load: whole objects with the selected fields ("id,status,entryentity.qty"; none or "*" = all;
 *   an entry named alone = all its fields), references loaded as DynamicObjects with all fields.
 * - query: flat rows, one per joined row, whose properties are the selected paths or their
 *   aliases ("a.b as c"); a reference selected alone gives its id.
 * - save: inserts rows not in the table (but not entry rows it loaded that another save has since deleted), updates only the fields set since load or the last save of the
 *   others (as the platform does, so two savers of one row keep each other's changes); writes the
 *   entries and multi-select rows that were loaded or set the same way, deleting loaded rows since removed.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class DataStore {

    public static DynamicObject[] load(MainEntityType type, String fields, QFilter[] filters, String orderBy) {
        return loadByIds(type, fields, ids(type, filters, orderBy).toArray());
    }

    /** The rows with these ids, in the given order; ids without a row are left out. */
    public static DynamicObject[] loadByIds(MainEntityType type, String fields, Object[] ids) {
        Selection selection = Selection.parse(type, fields);
        return DB.inConnection(c -> {
            Map<String, DynamicObject> refs = new HashMap<>();
            List<DynamicObject> objects = new ArrayList<>();
            for (Object id : ids) {
                objects.addAll(readRows(c, type, selection, type.getPkColumn(), type.getProperty("id").convert(id), refs, false));
            }
            return objects.toArray(new DynamicObject[0]);
        });
    }

    /** The row of a referenced entity with all its fields, or null. */
    public static DynamicObject loadRef(String entityName, Object id) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        return DB.inConnection(c -> ref(c, type, id, new HashMap<>()));
    }

    public static boolean exists(MainEntityType type, QFilter[] filters) {
        return !ids(type, filters, null).isEmpty();
    }

    public static DynamicObjectCollection query(MainEntityType type, String fields, QFilter[] filters, String orderBy) {
        Select select = new Select(type);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        List<String> columns = new ArrayList<>();
        List<DynamicProperty> kinds = new ArrayList<>();
        for (String[] item : select.items(fields == null || fields.trim().isEmpty() ? "*" : fields)) {
            Object[] leaf = select.leaf(item[0]);
            DynamicProperty p = (DynamicProperty) leaf[1];
            String kind = p instanceof BasedataProp ? ((BasedataProp) p).getIdKind()
                    : DynamicProperty.LOCALESTRING.equals(p.getKind()) ? DynamicProperty.STRING : p.getKind();
            DynamicProperty column = new DynamicProperty(item[1], kind, null, null, null);
            rowType.addProperty(column);
            kinds.add(column);
            columns.add(leaf[0] + "." + p.getColumn());
        }
        List<Object> params = new ArrayList<>();
        String where = select.where(filters, params);
        String order = select.orderBy(orderBy);
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + select.from + where + order;
        return DB.inConnection(c -> {
            DynamicObjectCollection rows = new DynamicObjectCollection(rowType);
            for (Object[] values : rows(c, sql, params)) {
                DynamicObject row = new DynamicObject(rowType);
                for (int i = 0; i < values.length; i++) {
                    row.set(kinds.get(i).getName(), values[i]);
                }
                rows.add(row);
            }
            return rows;
        });
    }

    public static void save(DynamicObject[] objects) {
        DB.inConnection(c -> {
            for (DynamicObject object : objects) {
                if (object != null) {
                    saveRow(c, object, null, 0, false, false);
                }
            }
            return null;
        });
    }

    /** Deletes the matching rows with their entry and multi-select rows; returns how many. */
    public static int delete(MainEntityType type, QFilter[] filters) {
        List<Object> ids = ids(type, filters, null);
        return DB.inConnection(c -> {
            int count = 0;
            for (Object id : ids) {
                count += deleteRow(c, type, id);
            }
            return count;
        });
    }

    // ---- reading ----

    private static List<Object> ids(MainEntityType type, QFilter[] filters, String orderBy) {
        Select select = new Select(type);
        List<Object> params = new ArrayList<>();
        String where = select.where(filters, params);
        String order = select.orderBy(orderBy);
        String sql = "SELECT t0." + type.getPkColumn() + " FROM " + select.from + where + order;
        Set<Object> ids = new LinkedHashSet<>();
        DB.inConnection(c -> {
            for (Object[] values : rows(c, sql, params)) {
                ids.add(values[0]);
            }
            return null;
        });
        return new ArrayList<>(ids);
    }

    private static List<Object[]> rows(Connection c, String sql, List<Object> params) throws SQLException {
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                int count = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    Object[] values = new Object[count];
                    for (int i = 0; i < count; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(values);
                }
            }
        }
        return rows;
    }

    private static DynamicObject ref(Connection c, MainEntityType type, Object id, Map<String, DynamicObject> refs) throws SQLException {
        String key = type.getName() + "#" + id;
        if (!refs.containsKey(key)) {
            readRows(c, type, Selection.ALL, type.getPkColumn(), id, refs, true);
        }
        return refs.get(key);
    }

    /**
     * Reads the rows of a type's table whose column equals the value, with the selected fields,
     * references and collections. With register, each row is put in refs before its references
     * are read, so references that lead back to it reuse it.
     */
    private static List<DynamicObject> readRows(Connection c, DynamicObjectType type, Selection selection, String column,
                                                 Object value, Map<String, DynamicObject> refs, boolean register) throws SQLException {
        List<DynamicProperty> props = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (!p.isCollection() && selection.has(p)) {
                props.add(p);
                columns.add(p.getColumn());
            }
        }
        String order = type.getProperty("seq") != null ? "fseq" : type.getPkColumn();
        String sql = "SELECT " + String.join(", ", columns) + " FROM " + type.getTableName() + " WHERE " + column + " = ? ORDER BY " + order;
        List<Object> params = new ArrayList<>();
        params.add(value);
        List<DynamicObject> objects = new ArrayList<>();
        for (Object[] values : rows(c, sql, params)) {
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                if (!DynamicProperty.REF.equals(props.get(i).getKind())) {
                    row.set(props.get(i).getName(), values[i]);
                }
            }
            if (register) {
                refs.put(type.getName() + "#" + row.getPkValue(), row);
            }
            for (int i = 0; i < values.length; i++) {
                DynamicProperty p = props.get(i);
                if (DynamicProperty.REF.equals(p.getKind())) {
                    Object id = values[i];
                    MainEntityType refType = refType(p);
                    boolean none = DynamicProperty.isEmptyId(id);
                    DynamicObject target = none || refType == null ? null : ref(c, refType, id, refs);
                    row.set(p.getName(), target != null ? target : none ? null : id);
                }
            }
            for (DynamicProperty p : type.getProperties()) {
                if (p.isCollection() && selection.has(p)) {
                    DynamicObjectCollection collection = new DynamicObjectCollection(p.getItemType());
                    collection.addAll(readRows(c, p.getItemType(), selection.child(p), "fid", row.getPkValue(), refs, false));
                    for (DynamicObject item : collection) {
                        collection.getStoredIds().add(item.getPkValue());
                    }
                    row.set(p.getName(), collection);
                }
            }
            row.clearChanged();
            objects.add(row);
        }
        return objects;
    }

    /** The referenced entity's type, or null when the app has no schema for it (the id is then kept). */
    private static MainEntityType refType(DynamicProperty p) {
        try {
            return EntityMetadataCache.getDataEntityType(p.getRefEntityName());
        } catch (KDBizException e) {
            return null;
        }
    }

    // ---- writing ----

    private static void saveRow(Connection c, DynamicObject row, Object parentId, int seq, boolean child, boolean stored) throws SQLException {
        DynamicObjectType type = row.getDynamicObjectType();
        if (type.getTableName() == null) {
            throw new IllegalArgumentException("Rows of " + type.getName() + " are not stored in a table");
        }
        Object id = row.getPkValue();
        if (DynamicProperty.isEmptyId(id)) {
            row.set("id", DB.genLongId(type.getName()));
            id = row.getPkValue();
        }
        List<Object> key = new ArrayList<>();
        key.add(id);
        boolean exists = !rows(c, "SELECT 1 FROM " + type.getTableName() + " WHERE " + type.getPkColumn() + " = ?", key).isEmpty();
        if (stored && !exists) {
            // An entry row this copy loaded and another save has since deleted stays deleted.
            return;
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection() || "id".equals(p.getName())) {
                continue;
            }
            if (DynamicProperty.SEQ.equals(p.getKind()) && row.getInt(p.getName()) != seq) {
                row.set(p.getName(), seq);
            }
            if (exists && !row.isChanged(p)) {
                continue;
            }
            columns.add(p.getColumn());
            values.add(param(p, row.get(p.getName())));
        }
        if (child) {
            columns.add("fid");
            values.add(parentId);
        }
        String sql;
        if (exists) {
            sql = "UPDATE " + type.getTableName() + " SET " + String.join(" = ?, ", columns) + " = ? WHERE " + type.getPkColumn() + " = ?";
        } else {
            columns.add(0, type.getPkColumn());
            sql = "INSERT INTO " + type.getTableName() + " (" + String.join(", ", columns) + ") VALUES ("
                    + "?, ".repeat(columns.size() - 1) + "?)";
        }
        if (exists) {
            values.add(id);
        } else {
            values.add(0, id);
        }
        if (!columns.isEmpty()) {
            execute(c, sql, values);
        }
        row.clearChanged();
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection() && row.hasValue(p)) {
                DynamicObjectCollection collection = row.getDynamicObjectCollection(p.getName());
                Set<Object> kept = new HashSet<>();
                int index = 0;
                for (DynamicObject item : collection) {
                    saveRow(c, item, id, ++index, true, collection.getStoredIds().contains(item.getPkValue()));
                    kept.add(item.getPkValue());
                }
                for (Object old : collection.getStoredIds()) {
                    if (!kept.contains(old)) {
                        deleteRow(c, p.getItemType(), old);
                    }
                }
                collection.getStoredIds().clear();
                collection.getStoredIds().addAll(kept);
            }
        }
    }

    private static int deleteRow(Connection c, DynamicObjectType type, Object id) throws SQLException {
        List<Object> key = new ArrayList<>();
        key.add(id);
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection()) {
                DynamicObjectType itemType = p.getItemType();
                for (Object[] item : rows(c, "SELECT " + itemType.getPkColumn() + " FROM " + itemType.getTableName() + " WHERE fid = ?", key)) {
                    deleteRow(c, itemType, item[0]);
                }
            }
        }
        return execute(c, "DELETE FROM " + type.getTableName() + " WHERE " + type.getPkColumn() + " = ?", key);
    }

    private static int execute(Connection c, String sql, List<Object> params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            return ps.executeUpdate();
        }
    }

    /** A value of a property as its JDBC parameter. */
    private static Object param(DynamicProperty p, Object value) {
        if (p instanceof BasedataProp) {
            return ((BasedataProp) p).toId(value);
        }
        Object v = p.convert(value);
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
    }

    private static DynamicProperty property(DynamicObjectType type, String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("Entity " + type.getName() + " has no property " + name);
        }
        return p;
    }

    /**
     * The path from the entity: one starting at a sub-entry named without its parent entries
     * ("subentryentity.pagenum") gets them put in front ("entryentity.subentryentity.pagenum").
     */
    private static String entryPath(DynamicObjectType type, String path) {
        String first = path.split("\\.")[0];
        if (path.isEmpty() || "*".equals(first) || type.getProperty(first) != null) {
            return path;
        }
        String found = subEntryPath(type, first);
        return found == null ? path : found + path.substring(first.length());
    }

    /** "entry.subentry" from the type down to the sub-entry of this name, or null. */
    private static String subEntryPath(DynamicObjectType type, String name) {
        for (DynamicProperty p : type.getProperties()) {
            if (DynamicProperty.ENTRY.equals(p.getKind())) {
                DynamicProperty q = p.getItemType().getProperty(name);
                String sub = q != null && DynamicProperty.ENTRY.equals(q.getKind()) ? name : subEntryPath(p.getItemType(), name);
                if (sub != null) {
                    return p.getName() + "." + sub;
                }
            }
        }
        return null;
    }

    private static String lower(String name) {
        return name.toLowerCase(Locale.ROOT);
    }

    /** Which properties of a type (and of its entries) a load reads. */
    private static final class Selection {

        static final Selection ALL = new Selection(true);

        private boolean all;
        private final Set<String> props = new HashSet<>();
        private final Map<String, Selection> children = new HashMap<>();

        private Selection(boolean all) {
            this.all = all;
            props.add("id");
            props.add("seq");
        }

        boolean has(DynamicProperty p) {
            return all || props.contains(lower(p.getName()));
        }

        Selection child(DynamicProperty p) {
            return all ? ALL : children.getOrDefault(lower(p.getName()), ALL);
        }

        static Selection parse(DynamicObjectType type, String fields) {
            if (fields == null || fields.trim().isEmpty()) {
                return ALL;
            }
            Selection root = new Selection(false);
            for (String item : fields.split(",")) {
                String path = entryPath(type, item.trim().split("(?i)\\s+as\\s+")[0].trim());
                Selection current = root;
                DynamicObjectType currentType = type;
                String[] segments = path.isEmpty() ? new String[0] : path.split("\\.");
                for (int i = 0; i < segments.length; i++) {
                    if ("*".equals(segments[i])) {
                        current.all = true;
                        break;
                    }
                    DynamicProperty p = property(currentType, segments[i]);
                    current.props.add(lower(p.getName()));
                    if (!DynamicProperty.ENTRY.equals(p.getKind())) {
                        break;
                    }
                    current = current.children.computeIfAbsent(lower(p.getName()), k -> new Selection(false));
                    currentType = p.getItemType();
                    if (i == segments.length - 1) {
                        current.all = true;
                    }
                }
            }
            return root;
        }
    }

    /**
     * A SELECT over an entity's table (alias t0), left-joined to the entry, multi-select and
     * referenced tables that the paths it resolves pass through; each path prefix is joined once.
     */
    private static final class Select implements QFilter.Columns {

        private final MainEntityType root;
        private final StringBuilder from;
        /** Table alias and type of each joined path prefix ("" for the entity, ".entryentity", ...). */
        private final Map<String, String> aliases = new HashMap<>();
        private final Map<String, DynamicObjectType> types = new HashMap<>();

        Select(MainEntityType root) {
            this.root = root;
            this.from = new StringBuilder(root.getTableName() + " t0");
            aliases.put("", "t0");
            types.put("", root);
        }

        /** Joins the first count segments of a path, each an entry, multi-select field or reference. */
        private String node(String[] segments, int count) {
            String key = "";
            for (int i = 0; i < count; i++) {
                DynamicObjectType type = types.get(key);
                DynamicProperty p = property(type, segments[i]);
                String next = key + "." + lower(p.getName());
                if (!aliases.containsKey(next)) {
                    String alias = "t" + aliases.size();
                    DynamicObjectType nextType;
                    String on;
                    if (p.isCollection()) {
                        nextType = p.getItemType();
                        on = alias + ".fid = " + aliases.get(key) + "." + type.getPkColumn();
                    } else if (DynamicProperty.REF.equals(p.getKind())) {
                        nextType = EntityMetadataCache.getDataEntityType(p.getRefEntityName());
                        on = alias + "." + nextType.getPkColumn() + " = " + aliases.get(key) + "." + p.getColumn();
                    } else {
                        throw new IllegalArgumentException("Property " + p.getName() + " of " + type.getName() + " has no fields");
                    }
                    from.append(" LEFT JOIN ").append(nextType.getTableName()).append(' ').append(alias).append(" ON ").append(on);
                    aliases.put(next, alias);
                    types.put(next, nextType);
                }
                key = next;
            }
            return key;
        }

        /** {table alias, property} of the field a path ends at; an entry or multi-select field alone gives its row id or base data id. */
        Object[] leaf(String path) {
            String[] segments = entryPath(root, path.trim()).split("\\.");
            String key = node(segments, segments.length - 1);
            DynamicProperty p = property(types.get(key), segments[segments.length - 1]);
            if (p.isCollection()) {
                key = node(segments, segments.length);
                p = types.get(key).getProperty(DynamicProperty.ENTRY.equals(p.getKind()) ? "id" : "fbasedataid");
            }
            return new Object[]{aliases.get(key), p};
        }

        /** Select items {path, name}; "*" and "path.*" give the fields of the entity or of that entry. */
        List<String[]> items(String fields) {
            List<String[]> items = new ArrayList<>();
            for (String item : fields.split(",")) {
                String[] parts = item.trim().split("(?i)\\s+as\\s+");
                String path = parts[0].trim();
                if (path.isEmpty()) {
                    continue;
                }
                if ("*".equals(path) || path.endsWith(".*")) {
                    String prefix = "*".equals(path) ? "" : path.substring(0, path.length() - 2);
                    DynamicObjectType type = prefix.isEmpty() ? root : types.get(node(prefix.split("\\."), prefix.split("\\.").length));
                    for (DynamicProperty p : type.getProperties()) {
                        if (!p.isCollection()) {
                            String name = prefix.isEmpty() ? p.getName() : prefix + "." + p.getName();
                            items.add(new String[]{name, name});
                        }
                    }
                } else {
                    items.add(new String[]{path, parts.length > 1 ? parts[1].trim() : path});
                }
            }
            return items;
        }

        String where(QFilter[] filters, List<Object> params) {
            List<String> conditions = new ArrayList<>();
            for (int i = 0; filters != null && i < filters.length; i++) {
                if (filters[i] != null) {
                    conditions.add(filters[i].toSql(this, params));
                }
            }
            return conditions.isEmpty() ? "" : " WHERE " + String.join(" AND ", conditions);
        }

        /** " ORDER BY ..." of "path [asc|desc], ...", or "". */
        String orderBy(String orderBy) {
            List<String> terms = new ArrayList<>();
            for (String term : orderBy == null ? new String[0] : orderBy.split(",")) {
                String[] parts = term.trim().split("\\s+");
                if (!parts[0].isEmpty()) {
                    boolean desc = parts.length > 1 && "desc".equalsIgnoreCase(parts[1]);
                    terms.add(column(parts[0]) + (desc ? " DESC" : " ASC"));
                }
            }
            return terms.isEmpty() ? "" : " ORDER BY " + String.join(", ", terms);
        }

        @Override
        public String column(String property) {
            Object[] leaf = leaf(property);
            return leaf[0] + "." + ((DynamicProperty) leaf[1]).getColumn();
        }

        @Override
        public Object param(String property, Object value) {
            // The platform keeps empty text as one blank, so a filter on " " finds the empty fields.
            return " ".equals(value) ? "" : DataStore.param((DynamicProperty) leaf(property)[1], value);
        }
    }
}
