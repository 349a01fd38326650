package kd.bos.permission.duplicator;

/** Copies one user's business-role assignments (t_perm_userbizrole) to another user. */
public class UserBizRoleDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        UserRoleDuplicator.copyRows("t_perm_userbizrole", "fid", sourceUserId, targetUserId, null);
    }
}
