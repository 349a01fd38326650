// Stand-in for the host platform: the rights the host keeps for the forms a user has open.
package kd.bos.mvc;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FormConfigFactory {
    private static final Map<Long, Set<String>> CANCELLED_DATA_RIGHTS = new ConcurrentHashMap<>();

    /**
     * Drops the open-form rights of the users so their forms check afresh. The stand-in keeps no
     * open forms and so no such rights: every check already reads the current permissions.
     */
    public static void cancelShowFormRights(List<Long> userIds) {
    }

    /** As cancelShowFormRights, for the data rights of the given app id -> entity number pairs; the pairs are noted per user. */
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntities) {
        for (Long userId : userIds) {
            appEntities.forEach(m -> m.forEach((app, entity) -> CANCELLED_DATA_RIGHTS.computeIfAbsent(userId, k -> ConcurrentHashMap.newKeySet()).add(app + "|" + entity)));
        }
    }

    /** The "appId|entityNumber" pairs whose data rights were dropped for the user. */
    public static Set<String> getCancelledDataRights(long userId) {
        return new HashSet<>(CANCELLED_DATA_RIGHTS.getOrDefault(userId, Set.of()));
    }
}
