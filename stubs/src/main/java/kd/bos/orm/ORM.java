/*
 * Stand-in for the host platform's ORM (kd.bos): new objects, and queries returning whole objects
 * (with their entries and references) of an app entity.
 */
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Resolves the entity type through EntityMetadataCache and reads through DataStore without
 * ordering; queryOne keeps the first loaded object, or null when none match.
 */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectCollection objects = new DynamicObjectCollection(type);
        objects.addAll(java.util.Arrays.asList(DataStore.load(type, selectFields, filters, null)));
        return objects;
    }

    public DynamicObject queryOne(String entityName, QFilter[] filters) {
        return queryOne(entityName, null, filters);
    }

    public DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObject[] objects = DataStore.load(EntityMetadataCache.getDataEntityType(entityName), selectFields, filters, null);
        return objects.length == 0 ? null : objects[0];
    }

    public boolean exists(String entityName, QFilter[] filters) {
        return DataStore.exists(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
