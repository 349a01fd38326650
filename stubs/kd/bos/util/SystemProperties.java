// Stand-in for the host platform: settings read from the system properties, else the environment.
package kd.bos.util;

public final class SystemProperties {
    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
