// Stand-in for the host platform: the configuration-store client; the store here is a folder (see kd.bos.config.client).
package kd.bos.zk;

public final class ZKFactory {
    /** The root path of the store that configUrl names (its folder), ending in "/". */
    public static String getZkRootPath(String url) {
        return url.endsWith("/") ? url : url + "/";
    }
}
