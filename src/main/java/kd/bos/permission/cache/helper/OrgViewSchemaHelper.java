package kd.bos.permission.cache.helper;

import kd.bos.permission.cache.util.PermCommonUtil;

/** The org view schemes (bos_org_viewschema). */
public class OrgViewSchemaHelper {

    /** The id of the view with the number, 0 when there is none. */
    public static long getViewId(String viewNum) {
        Object id = PermCommonUtil.getViewIdByNumber(viewNum);
        return null == id ? 0L : ((Number) id).longValue();
    }
}
