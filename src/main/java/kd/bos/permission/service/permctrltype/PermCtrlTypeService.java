package kd.bos.permission.service.permctrltype;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.SuperUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.req.permctrltype.GetDimTypeIdReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermUserReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetDimTypeIdResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermUserResp;
import kd.bos.permission.model.perm.user.PermUser;
import kd.bos.permission.service.AbstractPermissionServiceImpl;
import kd.bos.permission.util.PermissionServiceImplFactory;
import kd.bos.servicehelper.QueryServiceHelper;

/** Permission control types (perm_ctrltype) and what of them an admin is in charge of. */
public class PermCtrlTypeService {

    /** Ids of the control types whose number or dimension entity is one of the dimension types. */
    public static GetDimTypeIdResp getDimTypeId(GetDimTypeIdReq req) {
        Set<String> ids = new HashSet<>(8);
        Set<String> dimTypes = null == req.getDimTypeSet() ? new HashSet<>(0) : req.getDimTypeSet();
        QueryServiceHelper.query("perm_ctrltype", "id", new QFilter[]{new QFilter("number", "in", dimTypes)
                .or(new QFilter("entitynum", "in", dimTypes))}).forEach(row -> ids.add(row.getString("id")));
        GetDimTypeIdResp resp = new GetDimTypeIdResp();
        resp.setDimTypeIdSet(ids);
        return resp;
    }

    /**
     * The objects of the dimension type the admin is in charge of: all for a super user, an admin of
     * every org and business unit, and dimensions other than orgs; else his orgs and business units,
     * narrowed to the given ids and numbers.
     */
    public static GetHasPermPermCtrlObjResp getAdminHasPermPermCtrlObj(GetHasPermPermCtrlObjReq req) {
        GetHasPermPermCtrlObjResp resp = new GetHasPermPermCtrlObjResp();
        resp.setHasPermDimSet(new HashSet<>(8));
        HasPermOrgResult range = SuperUserCache.isSuperUser(req.getUserId())
                || !Arrays.asList(PermCommonUtil.getSuitableDimType(req.getDimType())).contains("bos_org") ? null
                : service().getAdminChargeOrgAndBizUnit(req.getUserId());
        if (null == range || range.hasAllOrgPerm()) {
            resp.setHasAllDimPerm(true);
            return resp;
        }
        QFilter filter = narrow(new QFilter("id", "in", new HashSet<>(range.getHasPermOrgs())), req.getDimIdSet(), req.getDimNumSet());
        for (DynamicObject row : QueryServiceHelper.query("bos_org", "id, number", new QFilter[]{filter})) {
            Dim dim = new Dim();
            dim.setDimType(req.getDimType());
            dim.setDimId(row.getLong("id"));
            dim.setDimNumber(row.getString("number"));
            resp.getHasPermDimSet().add(dim);
        }
        return resp;
    }

    /** The users the admin is in charge of: all for a super user and an admin of all users; else his users, narrowed to the given ids and numbers. */
    public static GetHasPermUserResp getAdminHasPermUser(GetHasPermUserReq req) {
        GetHasPermUserResp resp = new GetHasPermUserResp();
        resp.setUserSet(new HashSet<>(8));
        UserScopeResult scope = SuperUserCache.isSuperUser(req.getUserId()) ? null : service().getAdminChargeUser(req.getUserId(), false);
        if (null == scope || scope.isAllUser()) {
            resp.setHasAllUser(true);
            return resp;
        }
        QFilter filter = narrow(new QFilter("id", "in", new HashSet<>(scope.getUserIDs())), req.getUserIdSet(), req.getUserNumSet());
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, number, name", new QFilter[]{filter})) {
            PermUser user = new PermUser();
            user.setUserId(row.getLong("id"));
            user.setUserNumber(row.getString("number"));
            user.setUserName(row.getString("name"));
            resp.getUserSet().add(user);
        }
        return resp;
    }

    /** getAdminHasPermPermCtrlObj for each dimension type. */
    public static Map<String, GetHasPermPermCtrlObjResp> getDimHasPermDimResultMap(Set<String> dimTypeSet, Long userId) {
        Map<String, GetHasPermPermCtrlObjResp> map = new HashMap<>(8);
        dimTypeSet.forEach(dimType -> map.put(dimType, getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimType, userId, null, null))));
        return map;
    }

    private static QFilter narrow(QFilter filter, Set<Long> ids, Set<String> numbers) {
        if (null != ids && !ids.isEmpty()) {
            filter.and(new QFilter("id", "in", ids));
        }
        if (null != numbers && !numbers.isEmpty()) {
            filter.and(new QFilter("number", "in", numbers));
        }
        return filter;
    }

    private static AbstractPermissionServiceImpl service() {
        return (AbstractPermissionServiceImpl) PermissionServiceImplFactory.getImpl(null);
    }
}
