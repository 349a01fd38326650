// Stand-in for the host platform: the application log service, writing to t_log_app (schema/ops.sql).
package kd.bos.log.service;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;

public class LogServiceImpl implements ILogService {
    @Override
    public void addLog(AppLogInfo info) {
        DB.execute(DBRoute.base, "INSERT INTO t_log_app (fid, fuserid, fbizappid, fbizobjid, forgid, foptime, fclienttype, fclientip, "
                + "fopname, fopdescription) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", new Object[]{DB.genLongId("t_log_app"),
                info.getUserID(), info.getBizAppID(), info.getBizObjID(), info.getOrgID(), info.getOpTime(), info.getClientType(),
                info.getClientIP(), info.getOpName(), info.getOpDescription()});
    }
}
