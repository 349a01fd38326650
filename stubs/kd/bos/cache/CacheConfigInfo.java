// Stand-in for the host platform: the settings of a cache region.
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;

    /** Seconds an entry lives; 0 keeps it. */
    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /** Entries held at most; 0 is no limit. */
    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }
}
