package kd.bos.permission.duplicator;

/** Copies one user's function permission shields (t_perm_disfunperm) to another user. */
public class UserDisFunPermDuplicator {

    public static void copy(long sourceUserId, long targetUserId) {
        UserRoleDuplicator.copyRows("t_perm_disfunperm", "fid", sourceUserId, targetUserId, null);
    }
}
