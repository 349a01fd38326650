// Stand-in for the host platform: the parts of cache keys taken from the current request.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
