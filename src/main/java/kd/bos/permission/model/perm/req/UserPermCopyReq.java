/*
 * Mutable carrier for copying one source user's permissions to a list of target users. Four
 * boolean switches choose which kinds of permission go along. Only the source id is declared
 * required, and only under the Update validation group.
 */
package kd.bos.permission.model.perm.req;

import java.util.List;
import javax.validation.constraints.NotNull;

import kd.bos.permission.api.group.Update;

/** Copy of a user's permissions to other users; the flags choose what is copied. */
public class UserPermCopyReq {
    /**
     * The NotNull check runs only when the Update group is validated. Other groups accept a null
     * source.
     */
    @NotNull(groups = Update.class, message = "sourceUserId is required")
    private Long sourceUserId;
    /**
     * The target list is a List, so it may hold the same id more than once. It has no constraint,
     * so it may be null or empty.
     */
    private List<Long> targetUserIds;
    /**
     * The switches are primitive booleans, so each one is false until its setter is called.
     */
    private boolean copyUserPerm;
    private boolean copyDisFuncPerm;
    private boolean copyRole;
    private boolean copyBizRole;

    public Long getSourceUserId() {
        return sourceUserId;
    }

    public void setSourceUserId(Long sourceUserId) {
        this.sourceUserId = sourceUserId;
    }

    public List<Long> getTargetUserIds() {
        return targetUserIds;
    }

    public void setTargetUserIds(List<Long> targetUserIds) {
        this.targetUserIds = targetUserIds;
    }

    /**
     * These readers have no get or is prefix, so JavaBeans introspection sees each switch only
     * through its setter.
     */
    public boolean copyUserPerm() {
        return copyUserPerm;
    }

    public void setCopyUserPerm(boolean copyUserPerm) {
        this.copyUserPerm = copyUserPerm;
    }

    public boolean copyDisFuncPerm() {
        return copyDisFuncPerm;
    }

    public void setCopyDisFuncPerm(boolean copyDisFuncPerm) {
        this.copyDisFuncPerm = copyDisFuncPerm;
    }

    public boolean copyRole() {
        return copyRole;
    }

    public void setCopyRole(boolean copyRole) {
        this.copyRole = copyRole;
    }

    public boolean copyBizRole() {
        return copyBizRole;
    }

    public void setCopyBizRole(boolean copyBizRole) {
        this.copyBizRole = copyBizRole;
    }
}
