/*
 * Stand-in for the host platform's delete service (kd.bos): deletes matching objects with their
 * entry rows.
 */
package kd.bos.servicehelper.operation;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    /** Returns the number of objects deleted. */
    public static int delete(String entityName, QFilter[] filters) {
        return DataStore.delete(EntityMetadataCache.getDataEntityType(entityName), filters);
    }
}
