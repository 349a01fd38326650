// Stand-in for the host platform: the ORM's string checks.
package kd.bos.orm.util;

public class StringUtils {
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
