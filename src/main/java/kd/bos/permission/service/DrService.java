/*
 * Turns a before and after pair of data rule states into one permission log row. DrHelper splits
 * each of the two rule kinds into delete, add and update lists, and these go into a diff map with
 * the request language and the users touched. The row is written through BDLogHelper under the app
 * of the request's form. Any failure is logged as a warning and returned as a failed PermResult,
 * not thrown.
 */
package kd.bos.permission.service;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/** Data rule changes made elsewhere, recorded in the permission log. */
public class DrService {
    private static final Log log = LogFactory.getLog(DrService.class);

    /** Writes one permission log row with the data rule diff from pre to after and the users it touches; changes no rule. */
    public static PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
        try {
            // check(false) runs first, so an invalid log request fails before any diff is computed
            // or any row is written.
            permLogReq.check(false);
            // A null pre or after state is passed on as a null set; the result is read by its
            // delList, addList and updateList keys.
            Map<String, List<NewDrPerm>> drDiff = DrHelper.compareNewDrPerm(null == pre ? null : pre.getNewDrPermSet(),
                    null == after ? null : after.getNewDrPermSet());
            Map<String, List<NewDrPrPerm>> drPrDiff = DrHelper.compareNewDrPrPerm(null == pre ? null : pre.getNewDrPrPermSet(),
                    null == after ? null : after.getNewDrPrPermSet());
            Map<String, Object> diffMap = new HashMap<>(8);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            diffMap.put("delNewDrPerm", drDiff.get("delList"));
            diffMap.put("addNewDrPerm", drDiff.get("addList"));
            diffMap.put("updateNewDrPerm", drDiff.get("updateList"));
            diffMap.put("delNewDrPrPerm", drPrDiff.get("delList"));
            diffMap.put("addNewDrPrPerm", drPrDiff.get("addList"));
            diffMap.put("updateNewDrPrPerm", drPrDiff.get("updateList"));
            // An empty set replaces a null userIdSet, so the row never carries a null user set.
            diffMap.put("influenUserIdSet", null == userIdSet ? new HashSet<>(1) : userIdSet);

            String appId = BizAppServiceHelp.getAppIdByFormNum(permLogReq.getFormIdentity());
            // UserRoleService.logRow builds the row from the request, the app id, the app's cloud
            // id and the request's operation item number and name.
            BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), List.of(UserRoleService.logRow(permLogReq, appId,
                    AppHelper.getMetaAppInfo(appId).getCloudId(), permLogReq.getOpItemNumber(), permLogReq.getOpItemName(), diffMap)), true));
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("DrService.justDrPermLog error", e);
            return PermResult.fail(e.getMessage());
        }
    }
}
