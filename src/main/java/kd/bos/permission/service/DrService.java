package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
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
            permLogReq.check(false);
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
            diffMap.put("influenUserIdSet", null == userIdSet ? new HashSet<>(1) : userIdSet);

            String formNum = permLogReq.getFormIdentity();
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            Map<String, Object> map = new HashMap<>(20);
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", AppHelper.getMetaAppInfo(appId).getCloudId());
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());
            map.put("diff_content", StrUtil.compress(new ObjectMapper().writeValueAsString(diffMap)));
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());
            List<Map<String, Object>> list = new ArrayList<>(1);
            list.add(map);
            BDLogHelper.addBDLog(new BDLogInfo(EnumBDLogType.PERM.getType(), list, true));
            return PermResult.ok();
        } catch (Exception e) {
            log.warn("DrService.justDrPermLog error", e);
            return PermResult.fail(e.getMessage());
        }
    }
}
