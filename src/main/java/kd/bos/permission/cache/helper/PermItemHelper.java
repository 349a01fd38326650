/*
 * Reads permission items through the ORM query service and, for getPlainPermItemList, crosses them
 * with the entity metadata cache and with app and cloud rows read by SQL. The plain list loads the
 * item table, the entity names and the app-cloud table once, then walks every entity number. It
 * keeps the entities that control function and have bound items, and adds one PermItem for each
 * app the entity is checked in and each bound item, trimmed to the requested bean properties when
 * asked.
 */
package kd.bos.permission.cache.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.servicehelper.QueryServiceHelper;

/** Permission items (perm_permitem) and the items bound to the entities of the apps. */
public class PermItemHelper {

    /** The items of the ids, by id. */
    public static Map<String, PermItem> getPermItemMap(Set<String> ids) {
        Map<String, PermItem> result = new HashMap<>(8);
        // Each set is non-empty because a set is created only while adding a row, so the first
        // element always exists. If several rows shared an id, the one kept follows the set's
        // iteration order.
        getPermItemMap(ids, "id").forEach((id, items) -> result.put(id, items.iterator().next()));
        return result;
    }

    /** The items whose field ("id" or "number") is one of the values, by that value. */
    public static Map<String, Set<PermItem>> getPermItemMap(Set<String> values, String field) {
        Map<String, Set<PermItem>> result = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("perm_permitem", "id, number, name",
                new QFilter[]{new QFilter(field, "in", values)})) {
            PermItem item = new PermItem();
            item.setPermItemId(row.getString("id"));
            item.setPermItemNumber(row.getString("number"));
            item.setPermItemName(row.getString("name"));
            // The result key is read from the row under the same name as the filter field, so
            // field must be one of the queried properties.
            result.computeIfAbsent(row.getString(field), k -> new HashSet<>(1)).add(item);
        }
        return result;
    }

    /** The item's name; the id itself when there is no such item. */
    public static String getPermItemNameById(String permItemId) {
        PermItem item = getPermItemMap(Set.of(String.valueOf(permItemId))).get(permItemId);
        return item == null ? permItemId : item.getPermItemName();
    }

    public static Map<String, String> getAllPermItemNumberIdMap() {
        Map<String, String> result = new HashMap<>(16);
        // If two items share a number, the id later in query order wins, since the info map keeps
        // that order.
        getAllPermItemInfoMap().forEach((id, info) -> result.put(info.get("number"), id));
        return result;
    }

    /** Every item: id -> {"id", "number", "name"}. */
    public static Map<String, Map<String, String>> getAllPermItemInfoMap() {
        // The LinkedHashMap keeps the query's row order for callers that iterate.
        Map<String, Map<String, String>> result = new LinkedHashMap<>(16);
        for (DynamicObject row : QueryServiceHelper.query("perm_permitem", "id, number, name", null)) {
            Map<String, String> info = new HashMap<>(4);
            info.put("id", row.getString("id"));
            info.put("number", row.getString("number"));
            info.put("name", row.getString("name"));
            result.put(row.getString("id"), info);
        }
        return result;
    }

    /**
     * Every (app, entity, item) a permission can be granted on: the items bound to the entities that
     * control function, in the entity's app and the further apps of the entity (perm_bizobjapp). With a
     * dimension type, only entities of that type or of none (DIM_NULL); with returnByField, only the
     * fields of returnFieldSet are filled.
     */
    public static List<PermItem> getPlainPermItemList(GetPlainPermItemListReq req) {
        String dimType = req.getDimType();
        // The three lookups are loaded once before the loop, so walking every entity runs no
        // per-entity query for apps, items or cached names.
        Map<String, String[]> apps = appCloudInfo();
        Map<String, Map<String, String>> itemInfo = getAllPermItemInfoMap();
        Map<String, String> entityNames = FormHelper.getAllEntityNameMap(RequestContext.get().getLang().name());
        List<PermItem> result = new ArrayList<>(64);
        for (String entityNum : EntityMetadataCache.getEntityNumbers()) {
            PermissionControlType ctrl = EntityMetadataCache.getDataEntityType(entityNum).getPermissionControlType();
            String dim = ctrl.getDimension();
            Set<String> items = EntityMetadataCache.getPermissionItems(entityNum);
            // With dimType "DIM_ORG", an entity whose dimension is blank, "DIM_NULL" or "DIM_ORG"
            // is kept, and one with any other dimension is skipped. A blank dimType keeps every
            // dimension.
            if (!ctrl.isControlFunction() || items.isEmpty() || (StringUtils.isNotBlank(dimType) && StringUtils.isNotBlank(dim)
                    && !"DIM_NULL".equals(dim) && !dimType.equals(dim))) {
                continue;
            }
            // A per-entity form lookup runs only when the language map has no name for the entity.
            String entityName = entityNames.get(entityNum) != null ? entityNames.get(entityNum) : FormHelper.getFormName(entityNum);
            for (String appId : PermCommonUtil.getAllCheckPermAppIds(entityNum)) {
                String[] app = apps.get(appId);
                for (String itemId : items) {
                    Map<String, String> info = itemInfo.get(itemId);
                    // Apps with no row in t_meta_bizapp and items with no perm_permitem row
                    // produce no entry.
                    if (app == null || info == null) {
                        continue;
                    }
                    PermItem item = new PermItem();
                    item.setAppId(appId);
                    // The indexes follow the array built by appCloudInfo: number, name, cloud id,
                    // cloud number, cloud name.
                    item.setAppNumber(app[0]);
                    item.setAppName(app[1]);
                    item.setCloudId(app[2]);
                    item.setCloudNumber(app[3]);
                    item.setCloudName(app[4]);
                    item.setEntityId(entityNum);
                    item.setEntityNumber(entityNum);
                    item.setEntityName(entityName);
                    item.setPermItemId(itemId);
                    item.setPermItemNumber(info.get("number"));
                    item.setPermItemName(info.get("name"));
                    // One entry is added per entity, app and item; for example, an entity checked
                    // in two apps with three items adds six.
                    result.add(req.isReturnByField() ? onlyFields(item, req.getReturnFieldSet()) : item);
                }
            }
        }
        return result;
    }

    private static PermItem onlyFields(PermItem item, Set<String> fields) {
        PermItem result = new PermItem();
        try {
            for (String field : fields) {
                // Each named bean property is copied through its getter and setter, and properties
                // that are not named keep the new object's defaults. A name with no such property
                // raises a reflective exception, which is rethrown as IllegalArgumentException.
                PropertyUtils.setProperty(result, field, PropertyUtils.getProperty(item, field));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("no such permission item field in " + fields, e);
        }
        return result;
    }

    /** App id -> {number, name, cloud id, cloud number, cloud name}. */
    private static Map<String, String[]> appCloudInfo() {
        String lang = RequestContext.get().getLang().name();
        // The language is bound twice, once for each translation join. The left joins leave the
        // names or the cloud fields null when they are missing.
        return DB.query(DBRoute.meta, "SELECT a.fid, a.fnumber, al.fname, c.fid, c.fnumber, cl.fname FROM t_meta_bizapp a"
                + " LEFT JOIN t_meta_bizapp_l al ON al.fid = a.fid AND al.flocaleid = ?"
                + " LEFT JOIN t_meta_bizcloud c ON c.fid = a.fbizcloudid"
                + " LEFT JOIN t_meta_bizcloud_l cl ON cl.fid = c.fid AND cl.flocaleid = ?", new Object[]{lang, lang}, rs -> {
                    Map<String, String[]> map = new HashMap<>(16);
                    while (rs.next()) {
                        // Values are read by position, so the order of the selected columns fixes
                        // the array layout that getPlainPermItemList reads.
                        map.put(rs.getString(1), new String[]{rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
                                rs.getString(6)});
                    }
                    return map;
                });
    }
}
