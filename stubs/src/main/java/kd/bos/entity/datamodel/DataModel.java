/*
 * Stand-in for the host platform's form data model (kd.bos): the field values of a form are a
 * data entity of the form's entity, made new on first use. Entry fields are found through the
 * entity type (the field's parent is its entry).
 */
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DataModel implements IDataModel {

    private final String entityId;
    private DynamicObject dataEntity;

    public DataModel(String entityId) {
        this.entityId = entityId;
    }

    @Override
    public synchronized DynamicObject getDataEntity() {
        if (dataEntity == null) {
            dataEntity = BusinessDataServiceHelper.newDynamicObject(entityId);
        }
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return EntityMetadataCache.getDataEntityType(entityId);
    }

    @Override
    public Object getValue(String key) {
        return getDataEntity().get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        DynamicProperty p = getDataEntityType().getProperty(key);
        if (p != null && DynamicProperty.MULREF.equals(p.getKind()) && !(value instanceof DynamicObjectCollection)) {
            // A multi-select base data field takes the ids of its rows (an array, or text "id1,id2").
            DynamicObjectCollection rows = getDataEntity().getDynamicObjectCollection(key);
            rows.clear();
            for (Object id : value instanceof Object[] ? (Object[]) value : value == null ? new Object[0] : value.toString().split(",")) {
                rows.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(id.toString().trim(), p.getRefEntityName()));
            }
            return;
        }
        getDataEntity().set(key, value);
    }

    @Override
    public void setValue(String key, Object value, int rowIndex) {
        String entryKey = getDataEntityType().getAllFields().get(key).getParent().getName();
        getEntryEntity(entryKey).get(rowIndex).set(key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return getDataEntity().getDynamicObjectCollection(entryKey);
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        // No step of the example program moves the focus in a grid, so it stays on the first row.
        return 0;
    }

    @Override
    public void setDataChanged(boolean dataChanged) {
        // Nothing here asks whether the data changed, so the flag is not kept.
    }
}
