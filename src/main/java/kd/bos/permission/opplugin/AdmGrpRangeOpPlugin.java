/*
 * Operation plug-in for the admin group range and member entities, choosing the service, hook
 * request and pre-image query by the entity number being operated on. The two switches map the
 * same entity numbers to matching services, so a new range entity must be added to both. Saves and
 * deletes share one request type, and the pre-image is the current range rows of the affected
 * groups, serialized and compressed by the base plug-in.
 */
package kd.bos.permission.opplugin;

import java.util.Set;

import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.permission.service.admingroup.UserAdmGrpService;

/**
 * Operation plug-in of the admin group ranges (perm_admingroupfunperm, perm_admingroupbizunit,
 * perm_admingrouporg, perm_admingrouporgadduser, perm_admingroupapp) and members (perm_useradmingroup):
 * runs the service's save and delete hooks with the pre-image of the rows by group.
 */
public class AdmGrpRangeOpPlugin extends PermOpPlugin {

    @Override
    protected IPermExt service() {
        // Any entity number not listed, perm_admingroupapp included, falls to AdmGrpAppService.
        switch (getEntityNumber()) {
            case "perm_admingroupfunperm":
                return new AdmGrpFunpermService();
            case "perm_admingroupbizunit":
                return new AdmGrpBizUnitService();
            case "perm_admingrouporg":
                return new AdmGrpOrgService();
            case "perm_admingrouporgadduser":
                return new AdmGrpOrgAddUserService();
            case "perm_useradmingroup":
                return new UserAdmGrpService();
            default:
                return new AdmGrpAppService();
        }
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        // The delete flag is ignored: save and delete hooks both receive an admin group request.
        return new AdmGrpOperationReq();
    }

    @Override
    protected String preImage(Set<String> mainIdSet) {
        // Each query filters only by the operated ids, every other criterion passed as null; the
        // member entity instead uses a direct lookup by those ids. The default branch queries app
        // ranges, in step with service() above.
        switch (getEntityNumber()) {
            case "perm_admingroupfunperm":
                return compressJson(AdmGrpFunpermService.getAdmGrpFunpermSetMap(
                        new GetAdmGrpFunpermReq(mainIdSet, null, null, null, null, null, null, null, null)));
            case "perm_admingroupbizunit":
                return compressJson(AdmGrpBizUnitService.getAdmGrpBizUnitSetMap(new GetAdmGrpBizUnitReq(mainIdSet, null, null, null, null, null)));
            case "perm_admingrouporg":
                return compressJson(AdmGrpOrgService.getAdmGrpOrgSetMap(new GetAdmGrpOrgReq(mainIdSet, null, null, null, null, null)));
            case "perm_admingrouporgadduser":
                return compressJson(AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(new GetAdmGrpOrgAddUserReq(mainIdSet, null, null, null, null, null)));
            case "perm_useradmingroup":
                return compressJson(UserAdmGrpService.getAdmGrpUserIdSetMapByIds(mainIdSet));
            default:
                return compressJson(AdmGrpAppService.getAdmGrpAppSetMap(new GetAdmGrpAppReq(mainIdSet, null, null, null, null, null)));
        }
    }
}
