/*
 * Prepares the user-name table for a unique index on FUserName as a pre-SQL upgrade step. The
 * entry method first deletes T_SEC_USER_U rows whose fid has no T_SEC_USER row, then adds the
 * index. The index step runs only if no user name is still duplicated. Any exception from either
 * step is logged and turns the returned result into a failure.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 人员用户名唯一索引升级服务
 */
public class UserNameIndexUpgradeServiceImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(UserNameIndexUpgradeServiceImpl.class);
    /**
     * Each returned row is a user name held by more than one row, so a single row is enough to
     * block the unique index.
     */
    private static final String querySQL = "select fusername from t_Sec_user_u group by fusername having count(fusername)>1";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as success with a start message; only an exception below sets it to
        // failure.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(
                ResManager.loadKDString(
                        "开始执行人员用户名重复性检查，并对重复的用户名执行添加后缀操作。",
                        "UserUserNameUpgradeServiceImpl_0", "bos-mservice-permission", new Object[0]));
        // Orphan rows are removed first so that duplicate names found only on orphan rows do not
        // stop the index from being created.
        try {
            // 删除 T_SEC_USER_U 中 id 在 T_SEC_USER 中不存在的数据
            deleteOldData();
            // 添加唯一索引
            addUserUniqueIndex();
        } catch (Exception exception) {
            String errorInfo = ResManager.loadKDString(
                    "更新用户名重复的人员失败。",
                    "UserUserNameUpgradeServiceImpl_1", "bos-mservice-permission", new Object[0]);
            logger.error(errorInfo);
            result.setSuccess(false);
        }
        return result;
    }

    private void addUserUniqueIndex() {
        // The lambda reads just the first row, so exists is true as soon as one duplicated user
        // name is found.
        boolean exists = DB.query(DBRoute.basedata, querySQL, resultSet -> resultSet.next());
        // 存在重复编码
        if (exists) {
            logger.error("人员表（T_SEC_USER_U）添加唯一索引失败：存在重复的编码（FUSERNAME），需要手工修复后才能加上唯一索引。");
            // Returns without touching any index and without throwing, so the caller's result
            // stays successful.
            return;
        }
        String deleteOldIndexSql = "EXEC p_DropIdx 'IDX_T_SEC_User_U_UserName', 'T_SEC_User_U';";
        // The old index on the same column is dropped before the unique one is created on
        // FUserName.
        execute(deleteOldIndexSql);
        // The KSQL_INDEXES guard skips creation when the unique index is already listed, so
        // running this step again does not fail on an existing index.
        String createUniqueIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'UX_T_SEC_User_U_UserName') CREATE UNIQUE INDEX UX_T_SEC_User_U_UserName ON T_SEC_User_U ( FUserName );";
        execute(createUniqueIndexSql);
    }

    private void deleteOldData() {
        String deleteOldSql = "delete from t_sec_user_u u where not exists (select 1 from t_sec_user t where u.fid = t.fid );";
        execute(deleteOldSql);
    }

    private void execute(String sql) {
        DB.execute(DBRoute.basedata, sql);
    }

}
