// Stand-in for the host platform: the data model of a form: its data entity and field values.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    Object getValue(String key);

    /** The field's value on a row of the entry that holds the field (the header's value when no entry does). */
    Object getValue(String key, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);
}
