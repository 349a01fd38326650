// Stand-in for the host platform: the user's operation plug-in: subscriberenable/subscriberdisable allow or forbid the
// user's login (t_sec_user_u.fisforbidden).
package kd.bos.org.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;

/**
 * After subscriberenable or subscriberdisable, batch-sets fisforbidden to "1" or "0" per user;
 * other operations are ignored.
 */
public class UserOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void afterExecuteOperation(AfterOperationArgs e) {
        String key = e.getOperationKey();
        if (!"subscriberenable".equals(key) && !"subscriberdisable".equals(key)) {
            return;
        }
        List<Object[]> rows = new ArrayList<>();
        for (DynamicObject user : e.getDataEntities()) {
            rows.add(new Object[]{"subscriberdisable".equals(key) ? "1" : "0", user.getPkValue()});
        }
        DB.executeBatch(DBRoute.base, "UPDATE t_sec_user_u SET fisforbidden = ? WHERE fid = ?", rows);
    }
}
