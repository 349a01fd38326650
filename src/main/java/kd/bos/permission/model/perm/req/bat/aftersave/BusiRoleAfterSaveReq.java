package kd.bos.permission.model.perm.req.bat.aftersave;

import kd.bos.permission.model.perm.req.PermOperationReq;

/** After-save hook request of business roles: mainIdSet, preDataMapStr and permLogReq. */
public class BusiRoleAfterSaveReq extends PermOperationReq {
}
