// Stand-in for the host platform: this instance of the platform.
package kd.bos.instance;

public final class Instance {
    /** The cluster this instance belongs to: the setting clusterName, "default" when unset. */
    public static String getClusterName() {
        return System.getProperty("clusterName", "default");
    }
}
