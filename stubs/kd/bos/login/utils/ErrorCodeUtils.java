// Stand-in for the host platform: texts of the login error codes.
package kd.bos.login.utils;

public final class ErrorCodeUtils {
    public static String getDBIntralError() {
        return "DB internal error";
    }

    public static String getSlipSignerror() {
        return ": ";
    }
}
