// Stand-in for the host platform: saves entity objects (insert or update) with their entries and texts.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.ORM;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        ORM.create().save(objs);
        return objs;
    }

    /** Each object is saved by its own type. */
    public static Object[] save(IDataEntityType type, Object[] objs) {
        return ORM.create().save(objs);
    }
}
