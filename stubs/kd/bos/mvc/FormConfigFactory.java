// Stand-in for the host platform: the rights the host keeps for the forms a user has open.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;

public class FormConfigFactory {
    /**
     * Drops the open-form rights of the users so their forms check afresh. The stand-in keeps no
     * open forms and so no such rights: every check already reads the current permissions.
     */
    public static void cancelShowFormRights(List<Long> userIds) {
    }

    /** As cancelShowFormRights, for the data rights of the given app id -> entity number pairs. */
    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntities) {
    }
}
