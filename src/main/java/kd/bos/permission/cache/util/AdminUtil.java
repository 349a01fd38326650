package kd.bos.permission.cache.util;

/** Settings of administrators. */
public class AdminUtil {

    /** Whether business administrators (type "10") may also do business operations (parameter allowAdminBizOperate, default off). */
    public static boolean isAllowAdminBizOperate() {
        return PermCommonUtil.isParamOn("allowAdminBizOperate", false);
    }
}
