package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.Entity;

/** Forms and business objects: their entity metadata and the business-object registry (t_meta_mainentityinfo). */
public class FormHelper {

    /** The permission control type of the form's entity. */
    public static PermissionControlType getPermissionControlType(String formNum) {
        return EntityMetadataCache.getDataEntityType(FormMetadataCache.getFormConfig(formNum).getEntityTypeId())
                .getPermissionControlType();
    }

    /**
     * Entity number -> the original app of the entity's app, for the "entityNumList" of the map; the
     * map's "extAppOrgnlAppMap" (extension app -> original app) is used when given. Entities of no app are absent.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, String> getAppIdByFormNum(Map<String, Object> paramMap) {
        List<String> entityNums = (List<String>) paramMap.get("entityNumList");
        Map<String, String> result = new HashMap<>(8);
        for (String entityNum : entityNums == null ? List.<String>of() : entityNums) {
            String oriAppId = PermCommonUtil.getCheckPermAppId_old(null, entityNum, paramMap);
            if (oriAppId != null) {
                result.put(entityNum, oriAppId);
            }
        }
        return result;
    }

    /** Registered business objects whose field ("number" or "id", both the entity number) is one of the values. */
    public static Map<String, Set<Entity>> getEntMap(Set<String> values, String field) {
        Map<String, Set<Entity>> result = new HashMap<>(8);
        getAllEntityNameMap(RequestContext.get().getLang().name()).forEach((number, name) -> {
            if (values != null && values.contains(number)) {
                Entity entity = new Entity();
                entity.setEntityNumber(number);
                entity.setEntityName(name);
                result.computeIfAbsent(number, k -> new HashSet<>(1)).add(entity);
            }
        });
        return result;
    }

    /** Every registered business object: number -> name in the language. */
    public static Map<String, String> getAllEntityNameMap(String lang) {
        return DB.query(DBRoute.meta, "SELECT m.fnumber, l.fname FROM t_meta_mainentityinfo m"
                + " LEFT JOIN t_meta_mainentityinfo_l l ON l.fid = m.fid AND l.flocaleid = ?", new Object[]{lang}, rs -> {
                    Map<String, String> map = new LinkedHashMap<>();
                    while (rs.next()) {
                        map.put(rs.getString(1), rs.getString(2));
                    }
                    return map;
                });
    }

    /** The registered name of the business object, else the caption of its form. */
    public static String getFormName(String entityNum) {
        String name = getAllEntityNameMap(RequestContext.get().getLang().name()).get(entityNum);
        return name != null ? name : FormMetadataCache.getFormConfig(entityNum).getCaption().getLocaleValue();
    }
}
