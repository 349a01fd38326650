package kd.bos.permission.model.perm.req.bat.afterdel;

import kd.bos.permission.model.perm.req.PermOperationReq;

/** After-delete hook request of common roles: mainIdSet, preDataMapStr and permLogReq. */
public class ComRoleAfterDelReq extends PermOperationReq {
}
