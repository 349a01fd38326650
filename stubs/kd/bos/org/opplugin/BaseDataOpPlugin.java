// Stand-in for the host platform: the base-data save plug-in: a saved object without a master id is its own master.
package kd.bos.org.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

public class BaseDataOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void beforeExecuteOperation(BeforeOperationArgs e) {
        if (!"save".equals(e.getOperationKey())) {
            return;
        }
        for (DynamicObject obj : e.getDataEntities()) {
            if (obj.getLong("masterid") == 0) {
                if (obj.getLong("id") == 0) {
                    obj.set("id", DB.genLongId(obj.getDataEntityType().getAlias()));
                }
                obj.set("masterid", obj.getLong("id"));
            }
        }
    }
}
