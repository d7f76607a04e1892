/*
 * Stand-in for the host platform's business data service (kd.bos): new objects and whole objects
 * loaded by id or filter, with the selected fields (all when none are given). The "FromCache"
 * forms read the database like the others.
 */
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Resolves entity types through EntityMetadataCache and passes every read to DataStore, by filter
 * or by id. Single loads keep the first result or give null. The map forms key objects by
 * getPkValue in load order, so a later duplicate id replaces the earlier one. A DynamicObjectType
 * that is not a MainEntityType is looked up again by its name.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        return DataStore.load(EntityMetadataCache.getDataEntityType(entityName), selectProperties, filters, orderBy);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return DataStore.loadByIds(mainType(type), null, pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return first(DataStore.loadByIds(EntityMetadataCache.getDataEntityType(entityName), selectProperties, new Object[]{pk}));
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(DataStore.loadByIds(mainType(type), null, new Object[]{pk}));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return first(load(entityName, selectProperties, filters));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    /** Objects by id. */
    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return byId(DataStore.loadByIds(EntityMetadataCache.getDataEntityType(entityName), null, pks));
    }

    /** Objects by id. */
    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return byId(load(entityName, selectProperties, filters));
    }

    private static Map<Object, DynamicObject> byId(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }

    private static MainEntityType mainType(DynamicObjectType type) {
        return type instanceof MainEntityType ? (MainEntityType) type : EntityMetadataCache.getDataEntityType(type.getName());
    }
}
