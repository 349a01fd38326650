/*
 * Marks UserParams as failed with a message, which is given directly, is a fixed localized "empty
 * result" text, or comes from an OperationResult's errors matched to users by primary key.
 * genOperationResult gives each user at most one message and leaves users reported as successful
 * untouched.
 */
package kd.bos.permission.util;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.permission.model.UserParam;

/** Writes the outcome of user-service calls back onto their UserParams. */
public class UserServiceUtils {
    /**
     * The resource project key passed to ResManager for the localized text.
     */
    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    public static void genErrorMsg(UserParam userParam, String msg) {
        userParam.setSuccess(false);
        userParam.setMsg(msg);
    }

    public static void genNoResultErrorMsg(UserParam userParam) {
        genErrorMsg(userParam, ResManager.loadKDString("执行人员操作失败：执行结果为空。", "UserServiceUtils_0", SYSTEM_TYPE));
    }

    /** Fails each user of a failed operation that it did not succeed on: with its own error, else the operation's message. */
    public static void genOperationResult(OperationResult result, Map<Long, UserParam> userParamMap) {
        // Success pks are added first, so a pk that is both successful and has an error is never
        // failed.
        Set<Long> done = new HashSet<>();
        result.getSuccessPkIds().forEach(pk -> done.add(Long.parseLong(pk.toString())));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            if (info.getPkValue() == null) {
                continue;
            }
            // String.valueOf lets Long or String pk values both parse.
            long pk = Long.parseLong(String.valueOf(info.getPkValue()));
            UserParam userParam = userParamMap.get(pk);
            // done.add is false for a pk already settled, so only a user's first error is kept,
            // and pks absent from the map are ignored.
            if (userParam != null && done.add(pk)) {
                genErrorMsg(userParam, info.getMessage());
            }
        }
        // Users with neither a success nor an error of their own get the operation's overall
        // message.
        userParamMap.forEach((pk, userParam) -> {
            if (!done.contains(pk)) {
                genErrorMsg(userParam, result.getMessage());
            }
        });
    }
}
