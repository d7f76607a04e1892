/*
 * Stand-in for the host platform's metadata store (kd.bos): form metadata registered by the
 * example program (register: the layout of a bill page it opens a form from); a form's id is its
 * number.
 */
package kd.bos.metadata.dao;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metadata.form.FormMetadata;

public class MetadataDao {

    private static final Map<String, FormMetadata> FORMS = new ConcurrentHashMap<>();

    /** Settings: the layout of a form. */
    public static void register(FormMetadata metadata) {
        FORMS.put(metadata.getKey(), metadata);
    }

    /** The id of the registered form with this number, or null. */
    public static String getIdByNumber(String number, MetaCategory category) {
        // Both lookups here ignore the category, while the platform reads the metadata of the
        // category asked for.
        return number != null && FORMS.containsKey(number) ? number : null;
    }

    /** The registered form with this id, or null. */
    public static FormMetadata readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : FORMS.get(id);
    }
}
