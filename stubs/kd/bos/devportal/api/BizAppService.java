// Stand-in for the host platform: the development portal's app service.
package kd.bos.devportal.api;

import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;

public interface BizAppService {
    /** The id of the app the form's entity belongs to; null when it belongs to none. */
    String getAppIdByFormNum(String formNum);

    /** The registered implementation: the entity metadata's app, else the business-object registry's. */
    class Impl implements BizAppService {
        @Override
        public String getAppIdByFormNum(String formNum) {
            try {
                String appId = EntityMetadataCache.getDataEntityType(formNum).getBizAppId();
                if (appId != null) {
                    return appId;
                }
            } catch (ORMDesignException e) {
                // not in the entity metadata: the registry decides
            }
            return DB.query(DBRoute.meta, "SELECT fbizappid FROM t_meta_mainentityinfo WHERE fnumber = ?", new Object[]{formNum},
                    rs -> rs.next() && !rs.getString(1).isBlank() ? rs.getString(1) : null);
        }
    }
}
