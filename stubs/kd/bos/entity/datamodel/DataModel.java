// Stand-in for the host platform: a data model over one data entity held in memory.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.MulBasedataProp;

public class DataModel implements IDataModel {
    private final DynamicObject dataEntity;

    public DataModel(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    /**
     * includeEntry is ignored here, and the held entity comes back as it is; on the platform, true
     * makes the model load its entry rows first.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public Object getValue(String key) {
        return dataEntity.get(key);
    }

    @Override
    public Object getValue(String key, int row) {
        for (DynamicProperty p : dataEntity.getDataEntityType().getProperties()) {
            if (p.isKind("entry") && !(p instanceof MulBasedataProp) && p.getItemType().findProperty(key) != null) {
                return getEntryEntity(p.getName()).get(row).get(key);
            }
        }
        return dataEntity.get(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return dataEntity.getDynamicObjectCollection(entryKey);
    }
}
