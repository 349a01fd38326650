/*
 * Keeps a table that maps an entity of an app to another entity and app whose permission is
 * checked in its place. changeCheckPermEntity reads one mapping per call, getAllCheckPermEntityMap
 * lists every mapping, and saveCheckPermEntMap deletes and optionally inserts rows inside a
 * transaction, reporting failure through PermResult rather than throwing.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.SaveEntityMapInfo;

/** The check-permission entity map (t_perm_checkpermentity): an entity of an app checked as another entity of an app. */
public class EntityMapHelper {
    private static final Log log = LogFactory.getLog(EntityMapHelper.class);

    /** {entity, app} whose permission is checked for the entity of the app: the mapped pair, else the pair itself. */
    public static String[] changeCheckPermEntity(String srcEntNum, String srcAppId) {
        // Only the first matching row is read; with no row the input pair is returned, so the
        // caller gets a two-element array either way.
        return DB.query(DBRoute.permission, "SELECT fcheckpermentnum, fcheckpermappid FROM t_perm_checkpermentity"
                + " WHERE fentitynum = ? AND fappid = ?", new Object[]{srcEntNum, srcAppId},
                rs -> rs.next() ? new String[]{rs.getString(1), rs.getString(2)} : new String[]{srcEntNum, srcAppId});
    }

    public static List<SaveEntityMapInfo> getAllCheckPermEntityMap() {
        // No parameters are passed since the statement has no placeholders; rows come in fid
        // order.
        return DB.query(DBRoute.permission, "SELECT fentitynum, fappid, fcheckpermentnum, fcheckpermappid FROM t_perm_checkpermentity"
                + " ORDER BY fid", null, rs -> {
                    List<SaveEntityMapInfo> list = new ArrayList<>();
                    while (rs.next()) {
                        SaveEntityMapInfo info = new SaveEntityMapInfo();
                        info.setEntityNum(rs.getString(1));
                        info.setAppId(rs.getString(2));
                        info.setCheckPermEntityNum(rs.getString(3));
                        info.setCheckPermAppId(rs.getString(4));
                        list.add(info);
                    }
                    return list;
                });
    }

    /** Adds the mappings (replacing those of the same entity and app), or with isAdd false removes those of the entity and app. */
    public static PermResult saveCheckPermEntMap(List<SaveEntityMapInfo> entityMapList, boolean isAdd) {
        // The delete runs in both modes, so adding replaces an earlier mapping of that entity and
        // app, and a list naming the same pair twice keeps only its last entry.
        try (TXHandle tx = TX.required()) {
            try {
                for (SaveEntityMapInfo info : entityMapList) {
                    DB.execute(DBRoute.permission, "DELETE FROM t_perm_checkpermentity WHERE fentitynum = ? AND fappid = ?",
                            new Object[]{info.getEntityNum(), info.getAppId()});
                    if (isAdd) {
                        // DB.genLongId supplies a new fid for each inserted row.
                        DB.execute(DBRoute.permission, "INSERT INTO t_perm_checkpermentity (fid, fentitynum, fappid, fcheckpermentnum,"
                                + " fcheckpermappid) VALUES (?, ?, ?, ?, ?)", new Object[]{DB.genLongId("t_perm_checkpermentity"),
                                info.getEntityNum(), info.getAppId(), info.getCheckPermEntityNum(), info.getCheckPermAppId()});
                    }
                }
            } catch (RuntimeException e) {
                // One failing row marks the whole batch for rollback; the error is logged and
                // returned as a failed result holding the exception message in localized text.
                tx.markRollback();
                log.warn("EntityMapHelper.saveCheckPermEntMap error", e);
                return PermResult.fail(String.format(ResManager.loadKDString("保存校验权限实体映射失败：%s", "EntityMapHelper_0",
                        "bos-mservice-permission"), e.getMessage()));
            }
        }
        // An empty list also reaches here and gives ok.
        return PermResult.ok();
    }
}
