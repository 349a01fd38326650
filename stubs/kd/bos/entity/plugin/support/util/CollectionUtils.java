// Stand-in for the host platform: collection helpers of the plug-in support layer.
package kd.bos.entity.plugin.support.util;

import java.util.Map;

public final class CollectionUtils {
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
