/*
 * Stand-in for the host platform's entity metadata cache (kd.bos): builds an entity's type from the
 * app schema file "schema/<entity>.json" on the classpath (format: SCHEMA.md of the app), and the
 * first time an entity is used (or the database is opened) creates its tables and any missing
 * columns.
 * Beyond the agreed format, an entity may name its primary key column ("pk", default "fid") and
 * give it text ids ("pktype": "string", default "long"), and a field given as an object may name
 * its column ({"type": "int", "column": "fdifnumber"}).
 */
package kd.bos.entity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        MainEntityType type = TYPES.get(entityName);
        if (type != null) {
            return type;
        }
        synchronized (TYPES) {
            type = TYPES.get(entityName);
            if (type == null) {
                // Unlike the platform, which loads published entity metadata rather than classpath
                // files and does not create tables on lookup, this stub parses the schema file and
                // runs table DDL on first use.
                type = build(entityName, readSchema(entityName));
                createTables(type);
                TYPES.put(entityName, type);
            }
            return type;
        }
    }

    /** Builds every entity whose schema is on the classpath, creating its tables. */
    public static void createAllTables() {
        try {
            Enumeration<URL> dirs = EntityMetadataCache.class.getClassLoader().getResources("schema");
            while (dirs.hasMoreElements()) {
                URL dir = dirs.nextElement();
                List<String> files = new ArrayList<>();
                if ("jar".equals(dir.getProtocol())) {
                    for (JarEntry entry : Collections.list(((JarURLConnection) dir.openConnection()).getJarFile().entries())) {
                        files.add(entry.getName());
                    }
                } else if ("file".equals(dir.getProtocol())) {
                    for (String name : new File(dir.toURI()).list()) {
                        files.add("schema/" + name);
                    }
                }
                for (String file : files) {
                    if (file.matches("schema/[^/]+\\.json")) {
                        getDataEntityType(file.substring(7, file.length() - 5));
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new KDBizException("Cannot list the app schemas: " + e.getMessage());
        }
    }

    private static JSONObject readSchema(String entityName) {
        String path = "schema/" + entityName + ".json";
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        InputStream in = loader == null ? null : loader.getResourceAsStream(path);
        if (in == null) {
            in = EntityMetadataCache.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            throw new KDBizException("Entity metadata not found: " + entityName + " (no " + path + " on the classpath)");
        }
        try (InputStream stream = in) {
            return JSON.parseObject(new String(stream.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new KDBizException("Cannot read " + path + ": " + e.getMessage());
        }
    }

    private static MainEntityType build(String entityName, JSONObject schema) {
        String name = schema.getString("entity") == null ? entityName : schema.getString("entity");
        MainEntityType type = "basedata".equals(schema.getString("type")) ? new BasedataEntityType(name) : new MainEntityType(name);
        String table = schema.getString("table") == null ? "t_" + name : schema.getString("table");
        String pk = schema.getString("pk") == null ? "fid" : schema.getString("pk");
        type.setTable(table, pk);
        type.addProperty(new DynamicProperty("id", idKind(schema), pk, null, null));
        addFields(type, schema.getJSONObject("fields"), name);
        addEntries(type, schema.getJSONObject("entries"), name);
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String entityName) {
        if (fields == null) {
            return;
        }
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            String name = field.getKey();
            Object spec = field.getValue();
            JSONObject object = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
            String column = object.getString("column") == null ? "f" + name.toLowerCase() : object.getString("column");
            if (object.getString("ref") != null) {
                type.addProperty(new BasedataProp(name, column, object.getString("ref"), refIdKind(object.getString("ref"))));
            } else if (object.getString("mulref") != null) {
                DynamicObjectType rowType = new DynamicObjectType(name);
                rowType.setTable(type.getTableName() + "_" + name.toLowerCase(), "fpkid");
                rowType.setExtendName(entityName);
                rowType.addProperty(new DynamicProperty("id", DynamicProperty.LONG, "fpkid", null, null));
                rowType.addProperty(new BasedataProp("fbasedataid", "fbasedataid", object.getString("mulref"), refIdKind(object.getString("mulref"))));
                type.addProperty(new MulBasedataProp(name, object.getString("mulref"), rowType));
            } else {
                String kind = spec instanceof JSONObject ? object.getString("type") : String.valueOf(spec);
                if (sqlType(kind) == null) {
                    throw new KDBizException("Unknown field type " + kind + " of " + entityName + "." + name);
                }
                type.addProperty(new DynamicProperty(name, kind, column, null, null));
            }
        }
    }

    private static void addEntries(DynamicObjectType type, JSONObject entries, String entityName) {
        if (entries == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : entries.entrySet()) {
            String name = entry.getKey();
            JSONObject schema = (JSONObject) entry.getValue();
            EntryType entryType = new EntryType(name);
            entryType.setTable(schema.getString("table") == null ? "t_" + entityName + "_" + name : schema.getString("table"), "fentryid");
            entryType.setExtendName(entityName);
            entryType.addProperty(new DynamicProperty("id", DynamicProperty.LONG, "fentryid", null, null));
            entryType.addProperty(new DynamicProperty("seq", DynamicProperty.SEQ, "fseq", null, null));
            addFields(entryType, schema.getJSONObject("fields"), entityName);
            addEntries(entryType, schema.getJSONObject("entries"), entityName);
            type.addProperty(new DynamicProperty(name, DynamicProperty.ENTRY, null, null, entryType));
        }
    }

    private static String idKind(JSONObject schema) {
        return "string".equals(schema.getString("pktype")) ? DynamicProperty.STRING : DynamicProperty.LONG;
    }

    /** The id kind of a referenced entity ("long" when it has no schema). */
    private static String refIdKind(String entityName) {
        try {
            return idKind(readSchema(entityName));
        } catch (KDBizException e) {
            return DynamicProperty.LONG;
        }
    }

    /** Column type and default of a field kind, or null for kinds without a column of their own. */
    private static String sqlType(String kind) {
        switch (String.valueOf(kind)) {
            case DynamicProperty.STRING:
            case DynamicProperty.TEXT:
            case DynamicProperty.LOCALESTRING:
                return "VARCHAR DEFAULT ''";
            case DynamicProperty.INT:
                return "INT DEFAULT 0";
            case DynamicProperty.LONG:
            case DynamicProperty.SEQ:
                return "BIGINT DEFAULT 0";
            case DynamicProperty.DECIMAL:
                return "DECIMAL(38,10) DEFAULT 0";
            case DynamicProperty.BOOLEAN:
                return "BOOLEAN DEFAULT FALSE";
            case DynamicProperty.DATETIME:
                return "TIMESTAMP";
            default:
                return null;
        }
    }

    private static void createTables(MainEntityType type) {
        try (Connection connection = DB.open(); Statement st = connection.createStatement()) {
            createTable(st, type, null);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db", e.getMessage()));
        }
    }

    /** Creates the table of a type and of its collections; a child table's fid holds its parent's id. */
    private static void createTable(Statement st, DynamicObjectType type, DynamicProperty parentId) throws SQLException {
        String table = type.getTableName();
        DynamicProperty id = type.getProperty("id");
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + id.getColumn() + " " + sqlType(id.getKind()).split(" ")[0] + " NOT NULL PRIMARY KEY)");
        if (parentId != null) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS fid " + sqlType(parentId.getKind()));
        }
        for (DynamicProperty p : type.getProperties()) {
            if (p.isCollection()) {
                createTable(st, p.getItemType(), id);
            } else if (p != id) {
                String kind = p instanceof BasedataProp ? ((BasedataProp) p).getIdKind() : p.getKind();
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + p.getColumn() + " " + sqlType(kind));
            }
        }
    }
}
