package kd.bos.permission.cache.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The org view schemes (bos_org_viewschema). */
public class OrgViewSchemaHelper {

    /** The id of the view with the number, 0 when there is none. */
    public static long getViewId(String viewNum) {
        DynamicObject view = QueryServiceHelper.queryOne("bos_org_viewschema", "id", new QFilter[]{new QFilter("number", "=", viewNum)});
        return null == view ? 0L : view.getLong("id");
    }
}
