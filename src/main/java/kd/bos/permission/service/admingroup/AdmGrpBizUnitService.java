/*
 * Answers which business units (organizations) an admin group may assign, and keeps the
 * perm_admingroupbizunit records in step when admin groups are saved or deleted. For the
 * assignable lookup, each requested group walks up its parent chain until a group with its own
 * business units is found, and otherwise falls back to the enabled, unfrozen organizations of a
 * fixed view schema, which are cached per thread and account. The lookups either run raw SQL
 * against basedata twice, once to collect org ids for OrgHelper names and once to build
 * AdmGrpBizUnit objects, or query the entity through getFilter. afterMainEntitySave and afterDel
 * decompress a JSON snapshot of the previous units, diff it against the stored state and pass the
 * added and removed sets to AdminGroupService.saveOrDel. saveByAdmGrp applies explicit delete and
 * add maps through the common operation pipeline, deleting before adding.
 */
package kd.bos.permission.service.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.util.SqlUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.CommonService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * 管理员组业务单元实现类
 *
 */
@SdkInternal
public class AdmGrpBizUnitService extends CommonService implements IPermExt {
    /**
     * Shared logger, used by the two after-operation hooks to record a failure before it is
     * rethrown as KDBizException.
     */
    private final static Log log = LogFactory.getLog(AdmGrpBizUnitService.class);

    /**
     * Public entry point for the assignable lookup; returns an empty map for a null or empty input
     * rather than querying.
     */
    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> adminGroupIdSet) {
        if (CollectionUtils.isEmpty(adminGroupIdSet)) {
            return new HashMap<>(0);
        }
        // Mutates the caller's set in place, dropping null and 0 ids; if nothing remains, the
        // method returns early with an empty map, so the private worker never sees an empty set
        // from here.
        adminGroupIdSet.removeIf(x -> null == x || Objects.equals(0L, x));
        if (CollectionUtils.isEmpty(adminGroupIdSet)) {
            return new HashMap<>(0);
        }
        // Each surviving id maps to a response whose biz unit set is either the nearest ancestor's
        // own units or the shared top-level set.
        return getAssignableAdmGrpHasPermPri(adminGroupIdSet);
    }

    /**
     * 【根据 管理员组id，获取 其可以分配的权限】 目前是获取其业务单元
     * @param adminGroupIdSet 不能 empty
     * @return non-null
     */
    private static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPermPri(Set<Long> adminGroupIdSet) {
        // Repeats the empty guard because the private method may be called directly from inside
        // the class.
        if (CollectionUtils.isEmpty(adminGroupIdSet)) {
            return new HashMap<>(0);
        }
        // 获取所有相关父id
        Map<Long, Set<Long>> grpIdAllSuper = AdminGroupHelper.getGrpIdAllSuper(adminGroupIdSet,  true);
        // Flattens every group's ancestor chain into one id set so a single getAdmGroupInfoMap
        // call can load all groups the upward walk may visit.
        Set<Long> collect = grpIdAllSuper.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // 获取信息
        Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(collect);
        // Computed once before the loop and reused for every group that ends the walk without
        // units, so all those entries share the same response object.
        AdmGrpHasPermResp topAdmGrpBizUnitMap = getTopAdmGrpBizUnitSetMap();
        // 创建返回值
        Map<Long, AdmGrpHasPermResp> map = new HashMap<>(8);
        // 循环获取 自己或者离自己最近的父的业务单元
        for (Long adminGroupId : adminGroupIdSet) {
            // A requested group missing from the info map is skipped and gets no entry in the
            // result map.
            AdmGroup curAdmGroup = admGroupMap.get(adminGroupId);
            if (null == curAdmGroup) {continue;}
            // 业务逻辑
            Set<AdmGrpBizUnit> curSet = null;
            // currentGroupId, level and parent hold the walk's position; they start at the
            // requested group and move one step up per empty result.
            long currentGroupId = curAdmGroup.getId();
            long level = curAdmGroup.getLevel();
            long parent = curAdmGroup.getParent();
            // Walks upward while the level is above 1, so a level-1 group is never queried for its
            // own units. Example: a level-3 group with no units whose level-2 parent has units
            // gets the parent's set; if the parent is also empty the walk reaches level 1 and
            // stops, and the top-level set is used.
            while (level > 1) {
                GetAdmGrpBizUnitReq req = PermBuilder.of(GetAdmGrpBizUnitReq::new)
                        .with(GetAdmGrpBizUnitReq::setAdminGroupIdSet, Sets.newHashSet(currentGroupId))
                        .build();
                // Passes false so disabled or frozen organizations still count as the group's
                // units; each step costs two SQL round trips, since the helper runs its query
                // twice.
                Map<Long, Set<AdmGrpBizUnit>> admGrpBizUnitMap = getAllAdmGrpCurBizUnitMap(false, req);
                curSet = admGrpBizUnitMap.get(currentGroupId);
                if (!CollectionUtils.isEmpty(curSet)) {
                    break;
                }
                // Moves to the parent; the parent must be present in admGroupMap, which is why all
                // ancestors were loaded up front.
                AdmGroup admGroup = admGroupMap.get(parent);
                currentGroupId = parent;
                level = admGroup.getLevel();
                parent = admGroup.getParent();
            }
            // A non-empty set from any level wins; otherwise the walk ended at level 1 with
            // nothing, and the top-level fallback is stored.
            if (CollectionUtils.isNotEmpty(curSet)) {
                AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
                resp.setBizUnitSet(curSet);
                map.put(adminGroupId, resp);
            } else {
                // The stored response is the same instance for every fallback group, so changing
                // its set would affect all of them.
                map.put(adminGroupId, topAdmGrpBizUnitMap);
            }
        }
        return map;
    }

    /**
     * 获取平台根组织的业务单元
     */
    private static AdmGrpHasPermResp getTopAdmGrpBizUnitSetMap() {
        // The cache key includes the account id, so within one thread different accounts never
        // share the cached top-level set.
        String key = String.format("%s%s", "getTopAdmGrpBizUnitSetMap_", RequestContext.get().getAccountId());
        // ThreadCache computes the map only on the first call per key within a thread; later calls
        // in the same thread reuse it without querying.
        Map<String, AdmGrpHasPermResp> threadCacheMap = (Map<String, AdmGrpHasPermResp>) ThreadCache.get(key, () -> {
            Map<String, AdmGrpHasPermResp> map = new HashMap<>(8);
            // 加载到内存中
            AdmGrpHasPermResp topAdmGrpBizUnitSetMapPri = getTopAdmGrpBizUnitSetMapPri();
            if (null == topAdmGrpBizUnitSetMapPri) {
                return map;
            }
            map.put("getTopAdmGrpBizUnitSetMap_", topAdmGrpBizUnitSetMapPri);
            return map;
        });
        // The private loader always returns a non-null response, so this lookup finds an entry
        // whenever the loader ran without throwing.
        return threadCacheMap.get("getTopAdmGrpBizUnitSetMap_");
    }

    /**
     * Builds the fallback set from organizations under the fixed view schema id that is also
     * flagged default, counting only enabled and unfrozen ones.
     */
    private static AdmGrpHasPermResp getTopAdmGrpBizUnitSetMapPri() {
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        // 存一下创建出来的，以防 重复创建对象
        Set<AdmGrpBizUnit> bizUnitSet = new HashSet<>(8);
        // sql语句
        StringBuilder sql = new StringBuilder();
        // Selects the org id, structure long number, org number and pattern id; both DB.query
        // calls below reuse this exact SQL text.
        sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid  ");
        sql.append(" FROM t_org_org org ");
        sql.append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
        sql.append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ");
        // 只获取平台根组织的信息
        sql.append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FID = ").append(Long.parseLong("15")).append(" AND ov.FISDEFAULT = '1') ");

        // 查询出平台根组织的id列表
        Set<Long> orgIdSet = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws SQLException {
                Set<Long> set = new HashSet<>(8);
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    set.add(orgId);
                }
                return set;
            }
        });
        // With no matching organizations the response still carries an empty, non-null set, so
        // callers can read it without a null check.
        if (null == orgIdSet || orgIdSet.isEmpty()) {
            resp.setBizUnitSet(new HashSet<>(0));
            return resp;
        }
        // 从缓存里面获取组织信息
        Map<Long, Org> orgMap = OrgHelper.getOrgMap(new ArrayList<>(orgIdSet));
        // Names come from the OrgHelper cache keyed by the ids found in the first pass, and
        // pattern types come from a map keyed by pattern id.
        Map<String, String> orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();
        // 再次执行sql，构造成需要的 Map形式
        DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                // The second pass over the same SQL turns each row into an AdmGrpBizUnit, using
                // the cached name and pattern maps.
                AdmGrpBizUnit one = null;
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    String orgNum = rs.getString("fnumber");
                    // 名称
                    Org org = orgMap.get(orgId);
                    // An org missing from the cache gets an empty name instead of null.
                    String orgName = (null == org) ? "" : org.getOrgName();
                    // 长编号
                    String orgLongNumber = rs.getString("flongnumber").replace('!', ' ');
                    // 是否是法人组织
                    boolean isCorporateOrg = false;
                    // The pattern id is resolved to a pattern type; types "1" and "2" set the
                    // corporate flag, and any other value, including an unknown pattern, leaves it
                    // false.
                    String orgPatternId = rs.getString("forgpatternid");
                    String patternType = orgPatternTypeMap.get(orgPatternId);
                    if ("1".equals(patternType) || "2".equals(patternType)) {
                        isCorporateOrg = true;
                    }
                    // 构造对象
                    one = new AdmGrpBizUnit(null, null, null, null, orgId, orgNum, orgName, orgLongNumber, isCorporateOrg);
                    // The admin-group and record-id fields are null here because these units come
                    // from the organization tables, not from perm_admingroupbizunit rows.
                    bizUnitSet.add(one);
                }
                return null;
            }
        });
        // 构造成返回值
        resp.setBizUnitSet(bizUnitSet);
        // The set is filled by the handler above as a side effect, so it must run before this
        // return.
        return resp;
    }

    /**
     * 【根据 管理员组id，获取 其的业务单元 信息】
     * @param isLeftTree 获取权限列表需要过滤 停用和冻结组织
     * @param req GetAdmGrpBizUnitReq
     * @return non-null
     */
    private static Map<Long, Set<AdmGrpBizUnit>> getAllAdmGrpCurBizUnitMap(boolean isLeftTree, GetAdmGrpBizUnitReq req) {
        // sql语句
        StringBuilder sql = new StringBuilder();
        // Joins perm_admingroupbizunit rows to their org and structure rows, returning the record
        // id (fid) and group id (fusergroupid) with each org.
        sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid, pa.fusergroupid, pa.fid ");
        sql.append(" FROM t_perm_admingroupbizunit pa ");
        sql.append(" INNER JOIN t_org_org org ON org.fid = pa.forgId");
        sql.append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
        sql.append(" WHERE 1=1 ");
        // Only when isLeftTree is true are disabled and frozen organizations excluded; the
        // assignable walk passes false and keeps them.
        if (isLeftTree) {
            sql.append(" AND org.fenable = '1' ").append(" AND os.fisfreeze = '0' ");
        }
        // 只获取默认视图方案下的组织信息
        sql.append(" AND EXISTS (SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FID = ").append(Long.parseLong("15")).append(" AND ov.FISDEFAULT = '1') ");

        // 获取参数
        List<Object> paramList = new ArrayList<>(6);
        // 管理员组id
        Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();
        // With a null or empty group set no group filter is appended, so the query spans every
        // admin group's units under the view schema.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet)) {
            // wrapInParam receives paramList and returns the IN clause text; both SQL executions
            // below bind paramList, so the list must stay unchanged between them.
            String inStr = SqlUtil.wrapInParam(adminGroupIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            // If the IN text comes back empty, the group filter is left off, with the same effect
            // as an empty input set.
            if (StringUtils.isNotEmpty(inStr)) {
                sql.append(" and pa.fusergroupid in (").append(inStr).append(") ");
            }
        }

        // 查询出组织的id列表
        Set<Long> orgIdSet = DB.query(DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet rs) throws SQLException {
                Set<Long> set = new HashSet<>(8);
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    set.add(orgId);
                }
                return set;
            }
        });
        // No rows means an empty map, so callers get null for any group id they look up.
        if (null == orgIdSet || orgIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        // 从缓存里面获取组织信息
        Map<Long, Org> orgMap = OrgHelper.getOrgMap(new ArrayList<>(orgIdSet));
        // Same two-pass pattern as the top-level loader: the first pass only gathers org ids for
        // the name cache, and this map resolves pattern types.
        Map<String, String> orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();
        // 再次执行sql，构造成需要的 Map形式
        return DB.query(DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]), new ResultSetHandler<Map<Long, Set<AdmGrpBizUnit>>>() {
            @Override
            public Map<Long, Set<AdmGrpBizUnit>> handle(ResultSet rs) throws SQLException {
                // 返回值，key：管理员组id。value：业务单元对象
                Map<Long, Set<AdmGrpBizUnit>> map = new HashMap<>(8);
                // Each row yields one unit carrying the record id and group id, grouped by group
                // id into sets created on first use.
                AdmGrpBizUnit one = null;
                while (rs.next()) {
                    // The group id is read per row, so one query over several groups is split into
                    // per-group sets here.
                    long adminGrpId = rs.getLong("fusergroupid");
                    Long orgId = rs.getLong("forgid");
                    String orgNum = rs.getString("fnumber");
                    // 名称
                    Org org = orgMap.get(orgId);
                    String orgName = (null == org) ? "" : org.getOrgName();
                    // 长编号
                    String orgLongNumber = rs.getString("flongnumber").replace('!', ' ');
                    // 是否是法人组织
                    boolean isCorporateOrg = false;
                    String orgPatternId = rs.getString("forgpatternid");
                    String patternType = orgPatternTypeMap.get(orgPatternId);
                    if ("1".equals(patternType) || "2".equals(patternType)) {
                        isCorporateOrg = true;
                    }
                    // 构造对象
                    one = new AdmGrpBizUnit(rs.getLong("fid"), adminGrpId, null, null, orgId, orgNum, orgName, orgLongNumber, isCorporateOrg);
                    // 构造返回值
                    map.computeIfAbsent(adminGrpId, k -> new HashSet<>(8)).add(one);
                }
                // Groups with no matching rows have no key rather than an empty set.
                return map;
            }
        });
    }

    /**
     * 获取范围内【管理员组业务单元】的 信息，key：管理员组ID
     * @param req GetAdmGrpBizUnitReq
     * @return non-null
     */
    public static Map<Long, Set<AdmGrpBizUnit>> getAdmGrpBizUnitSetMap(GetAdmGrpBizUnitReq req) {
        // 获取过滤条件
        List<QFilter> filterList = getFilter(req);

        // load 信息
        DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpBizUnitService.getAdmGrpBizUnitSetMap",
                "perm_admingroupbizunit",
                "id, usergroup_id, usergroup.number, usergroup.name,  org_id, org.number, org.name",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])),
                "");
        // 转换成 返回值，数据为null，不会报错
        try (DataSet _d = dataSet) {
            // 构造返回值
            Map<Long, Set<AdmGrpBizUnit>> map = new HashMap<>(8);
            // Builds units from the entity query; long number is null and the corporate flag is
            // false, since this path does not read structure or pattern data.
            AdmGrpBizUnit one = null;
            // The loop reads rows until hasNext is false; the try-with-resources closes the
            // DataSet on return or on an exception.
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // Units are grouped by usergroup_id, so a group with no rows in the filter result
                // has no key in the map.
                Long adminGroupId = row.getLong("usergroup_id");
                // Equal units collapse in the HashSet according to AdmGrpBizUnit's equals and
                // hashCode, and the diffs in the after-hooks depend on the same methods.
                one = new AdmGrpBizUnit(
                        row.getLong("id"), adminGroupId,
                        row.getString("usergroup.number"), row.getString("usergroup.name"),
                        row.getLong("org_id"), row.getString("org.number"), row.getString("org.name"),
                        null, false
                );
                // 构造返回值
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(one);
            }
            // The map is returned from inside the try block, so the DataSet is closed after the
            // map is fully built.
            return map;
        }
    }

    /**
     * 获取范围内【管理员组业务单元】的 信息，key：ID
     * @param req GetAdmGrpBizUnitReq
     * @return non-null
     */
    public static Map<Long, AdmGrpBizUnit> getAdmGrpBizUnitMap(GetAdmGrpBizUnitReq req) {
        // 获取过滤条件
        List<QFilter> filterList = getFilter(req);

        // load 信息
        DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpBizUnitService.getAdmGrpBizUnitMap",
                "perm_admingroupbizunit",
                "id, usergroup_id, usergroup.number, usergroup.name, usergroup.adminscheme,  org_id, org.number, org.name",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])),
                "");
        // 转换成 返回值，数据为null，不会报错
        try (DataSet _d = dataSet) {
            // 构造返回值
            Map<Long, AdmGrpBizUnit> map = new HashMap<>(8);
            // Keys the result by record id, which saveByAdmGrp then uses to load entities for
            // deletion.
            AdmGrpBizUnit one = null;
            // A null request means no pair filter; the unique strings have the form groupId|orgId.
            Set<String> uniqueStrSet = (null == req) ? null : req.getUniqueStrSet();
            // The pair filter applies only when the set is non-empty; an empty set keeps every row
            // the query returned.
            boolean uniqueStrFilter = (null != uniqueStrSet && !uniqueStrSet.isEmpty());
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                // The record id becomes the map key; a duplicate id would overwrite the earlier
                // entry.
                Long id = row.getLong("id");
                // 组合列
                Long org_id = row.getLong("org_id");
                Long usergroup_id = row.getLong("usergroup_id");
                // Narrows the cross product of the group and org filters to exact pairs. Example:
                // with groups {1,2} and orgs {10,20}, the row (1,20) is dropped unless "1|20" is
                // in the set.
                if (uniqueStrFilter && !uniqueStrSet.contains(usergroup_id + "|" + org_id)) {
                    continue;
                }
                // 构造数据
                one = new AdmGrpBizUnit(
                        id, usergroup_id,
                        row.getString("usergroup.number"), row.getString("usergroup.name"),
                        org_id, row.getString("org.number"), row.getString("org.name"),
                        null, false
                );
                // Unlike the set-map variant, this one also carries the group's admin scheme, read
                // from the usergroup.adminscheme column.
                one.setAdminScheme(row.getLong("usergroup.adminscheme"));
                // 构造返回值
                map.put(id, one);
            }
            // An empty map means nothing matched the filters or the pair set.
            return map;
        }
    }

    /**
     * 获取过滤条件，为了避免空指针，如果 req 为空，那么将里面的参数置空处理
     * @param req GetAdmGrpBizUnitReq
     * @return non-null
     */
    private static List<QFilter> getFilter(GetAdmGrpBizUnitReq req) {
        // A null request is replaced by an empty one, so every criterion is seen as empty and the
        // filter list stays empty.
        if (null == req) {
            req = new GetAdmGrpBizUnitReq();
        }
        // 过滤条件
        List<QFilter> filterList = new ArrayList<>(10);
        // MainId
        Set<String> mainIdSet = req.getMainIdSet();
        // Main ids arrive as strings and are parsed to Long for the id filter; a non-numeric entry
        // makes Long.valueOf throw NumberFormatException.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(mainIdSet)) {
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        // 管理员组 ID
        Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();
        // Each non-empty criterion adds its own QFilter; criteria left empty add nothing.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet)) {
            filterList.add(new QFilter("usergroup", "in", adminGroupIdSet));
        }
        // 管理员组 Number
        Set<String> adminGroupNumSet = req.getAdminGroupNumSet();
        // Group numbers are first resolved to ids through AdminGroupHelper; the filter is then
        // applied on those ids, not on the numbers.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupNumSet)) {
            // The helper returns matching groups keyed by number; all of them are flattened into
            // one id set.
            Map<String, Set<AdmGroup>> admGroupMap = AdminGroupHelper.getAdminGrpMap(adminGroupNumSet, "number");
            Set<Long> collect = admGroupMap.values().stream().flatMap(x -> x.stream()).map(AdmGroup::getId).collect(Collectors.toSet());
            // If no group matches the given numbers, no filter is added for them, so the number
            // criterion does not narrow the query.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("usergroup", "in", collect));
            }
        }
        // 组织 ID
        Set<Long> orgIdSet = req.getOrgIdSet();
        // Org ids are used directly as a filter on the org field.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(orgIdSet)) {
            filterList.add(new QFilter("org", "in", orgIdSet));
        }
        // 组织 Number
        Set<String> orgNumSet = req.getOrgNumSet();
        // Org numbers are resolved to dimension ids through OrgHelper before filtering, in the
        // same way as group numbers.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(orgNumSet)) {
            Map<String, Set<Dim>> orgMap = OrgHelper.getOrgMap(orgNumSet, "number");
            Set<Long> collect = orgMap.values().stream().flatMap(x->x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
            // As with group numbers, an unresolved org number set adds no org filter.
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("org", "in", collect));
            }
        }
        // An empty list means the entity query runs with no conditions and returns every record.
        return filterList;
    }

    /**
     * 保存之后执行的操作
     * @param reqOri 保存请求对象信息。
     * @return PermResult
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        // 转换成 req
        try {
            // Requires an AdmGrpOperationReq; any other request type fails the cast and is
            // reported through the catch block as KDBizException.
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            // The main ids are passed as the first GetAdmGrpBizUnitReq argument, which getFilter
            // applies as an id filter on the biz-unit entity.
            Set<String> mainIdSet = req.getMainIdSet();
            // Nothing to reconcile without main ids, so the method returns ok without querying.
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // 获取 保存之后 的管理员组的业务单元的 值。
            Map<Long, Set<AdmGrpBizUnit>> afterDataMap = getAdmGrpBizUnitSetMap(new GetAdmGrpBizUnitReq(
                    mainIdSet, null, null, null, null, null
            ));
            // Only groups present in the freshly read data are diffed, so the key set of
            // afterDataMap drives the loop and the later saveOrDel call.
            Set<Long> adminGroupIdSet = afterDataMap.keySet();
            // No stored units for the saved ids means no diff and no saveOrDel call.
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // 差异数据，用于处理新增和删除的记录
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            // 上次数据，这个方法 需要 获取上次数据。
            Map<Long, Set<AdmGrpBizUnit>> preDataMap = new HashMap<>(8);
            // 拿到数据
            String preDataMapStr = req.getPreDataMapStr();
            // Without a snapshot string the previous state is empty, so every current unit counts
            // as added.
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                // The snapshot is compressed JSON; it is uncompressed and then read by Jackson as
                // a map from group id to unit set.
                String uncompress = StrUtil.uncompress(preDataMapStr);
                // A fresh ObjectMapper is created per call; the TypeReference keeps the Long keys
                // and AdmGrpBizUnit elements typed.
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, Set<AdmGrpBizUnit>>>(){}));
            }
            // For each group, units only in the snapshot become deletions and units only in the
            // current data become additions.
            for (Long adminGroupId : adminGroupIdSet) {
                // 上次数据
                Set<AdmGrpBizUnit> pre = (null == preDataMap.get(adminGroupId)) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                // 这次数据
                Set<AdmGrpBizUnit> after = (null == afterDataMap.get(adminGroupId)) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                // 上一次的有，但是这一次的里面没有，删除
                Sets.SetView<AdmGrpBizUnit> del = Sets.difference(pre, after);
                // 这次有，但是上一次的里面没有，新增
                Sets.SetView<AdmGrpBizUnit> add = Sets.difference(after, pre);
                // Groups with no change in either direction are left out of the diff map.
                if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add)) {
                    continue;
                }
                // 构造 请求
                String adminGroupIdStr = String.valueOf(adminGroupId);
                // Both views are stored under one entry per group id string: delAdmGrpBizUnit and
                // addAdmGrpBizUnit. The values are Guava live views over pre and after, which are
                // not changed afterwards.
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpBizUnit", del);
                // The second computeIfAbsent finds the inner map created above and adds the add
                // set beside the delete set.
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("addAdmGrpBizUnit", add);

            }
            // 处理新增和删除的记录
            AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                    .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                    .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                    .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                    .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                    .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                    .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                    .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                    .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap())
                    .build());
            // 执行扩展点
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            // Logs the class and method names with the exception; getStackTrace()[1] refers to
            // this method's frame.
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            // Any failure, including cast or JSON errors, is rethrown as KDBizException carrying
            // only the message text.
            throw new KDBizException(e.getMessage());
        }
        // Reached only when the diff, saveOrDel and the extension point all complete.
        return PermResult.ok();
    }

    /**
     * 删除之后执行的操作
     * @param reqOri PermOperationReq
     * @return PermResult
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        // 转换成 req
        try {
            // Same cast rule as the save hook; a wrong request type is turned into KDBizException
            // by the catch.
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            // An empty main id set returns ok early; the ids are not used for the query here, only
            // as this guard.
            Set<String> mainIdSet = req.getMainIdSet();
            // Without ids there is nothing deleted to reconcile.
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // 上次数据，这个方法 需要 获取上次数据。
            Map<Long, Set<AdmGrpBizUnit>> preDataMap = new HashMap<>(8);
            // In this hook the snapshot is the only source of group ids, unlike the save hook,
            // which reads ids from the current data.
            String preDataMapStr = req.getPreDataMapStr();
            // No snapshot means no groups to check, and the guard below returns ok.
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                // Uses the same decompress-then-deserialize format as afterMainEntitySave.
                String uncompress = StrUtil.uncompress(preDataMapStr);
                // Parsed into typed Long keys so they can drive the group id filter below.
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, Set<AdmGrpBizUnit>>>(){}));
            }
            // Group ids come from the snapshot keys, so only groups that had units before the
            // delete are examined.
            Set<Long> adminGroupIdSet = preDataMap.keySet();
            // An empty snapshot map ends the hook here.
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // 获取 删除之后 的管理员组的业务单元的 值。
            Map<Long, Set<AdmGrpBizUnit>> afterDataMap = getAdmGrpBizUnitSetMap(new GetAdmGrpBizUnitReq(
                    null, adminGroupIdSet, null, null, null, null
            ));
            // 差异数据，用于处理删除的记录
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            // Only deletions are computed; units that appear after the delete but were not in the
            // snapshot are ignored.
            for (Long adminGroupId : adminGroupIdSet) {
                // 上次快照数据
                Set<AdmGrpBizUnit> pre = (null == preDataMap.get(adminGroupId)) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                // 删除之后数据
                Set<AdmGrpBizUnit> after = (null == afterDataMap.get(adminGroupId)) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                // 上一次的有，但是这一次的里面没有，删除
                Sets.SetView<AdmGrpBizUnit> del = Sets.difference(pre, after);
                // Groups that lost nothing are skipped.
                if (CollectionUtils.isEmpty(del)) {
                    continue;
                }
                // 构造 请求
                String adminGroupIdStr = String.valueOf(adminGroupId);
                // Only the delAdmGrpBizUnit key is filled here, in contrast to the save hook.
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpBizUnit", del);
            }
            // 处理删除的记录
            AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                    .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                    .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                    .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                    .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                    .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                    .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                    .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                    .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap())
                    .build());
            // 执行扩展点
            super.afterDelExt(req);
        } catch (Exception e) {
            // Same logging as the save hook; the method name is taken from the current frame.
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            // The exception is rethrown so the caller's operation fails instead of continuing.
            throw new KDBizException(e.getMessage());
        }
        // Success only after saveOrDel and the extension point have run.
        return PermResult.ok();
    }

    /**
     * 按照管理员组新增或者删除
     * @param req AdmGrpOperationReq
     * @return PermResult
     */
    public static PermResult saveByAdmGrp(AdmGrpOperationReq req) {
        // 参数
        String curAppNum = req.getCurAppNum();
        // The request fields are copied into locals so the delete and save operations below
        // receive the same values.
        String curFormNum = req.getCurFormNum();
        // Both the delete and the save operate on the perm_admingroupbizunit entity.
        String operEntNum = "perm_admingroupbizunit";
        // needClearAllCache, alreadyCheckBusiParam and doDelExcessData are strings forwarded
        // unchanged to genOperateOptionAndExec.
        String needClearAllCache = req.getNeedClearAllCache();
        String alreadyCheckBusiParam = req.getAlreadyCheckBusiParam();
        String doDelExcessData = req.getDoDelExcessData();
        // The log settings and interface method name are shared by both operations, so their
        // permission log entries come from one source.
        Boolean entSavePermlog = req.getEntSavePermlog();
        PermLogReq permLogReq = req.getPermLogReq();
        // Recorded as the interface method in both permission log entries.
        String permLogInterfaceMethod = "AdmGrpBizUnitService.saveByAdmGrp";

        // 【删除】管理员组业务单元，依据 待删除 Map
        Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap = req.getWillDelBizUnitMap();
        // Deletion runs first; if it fails, the method returns before any addition is attempted.
        if (null != willDelBizUnitMap && !willDelBizUnitMap.isEmpty()) {
            // Collects group ids and org ids for the query filters, and exact groupId|orgId pairs
            // to trim the cross product afterwards.
            Set<Long> admGrpIdSet = new HashSet<>(8);
            Set<Long> orgIdSet = new HashSet<>(8);
            Set<String> uniqueStrSet = new HashSet<>(8);
            // Each entry maps a group id string to the units to remove from it.
            for (Map.Entry<String, Set<AdmGrpBizUnit>> one : willDelBizUnitMap.entrySet()) {
                String adminGroupId = one.getKey();
                Set<AdmGrpBizUnit> value = one.getValue();
                // Entries with an empty key or no units are ignored.
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
                    continue;
                }
                // The key is parsed with Long.valueOf, so a non-numeric group id string throws
                // NumberFormatException.
                admGrpIdSet.add(Long.valueOf(adminGroupId));
                // Only the org id of each unit matters; other fields of the unit are not used to
                // find records.
                for (AdmGrpBizUnit innerOne : value) {
                    Long orgId = innerOne.getOrgId();
                    orgIdSet.add(orgId);
                    // The pair string must match the format built in getAdmGrpBizUnitMap, group id
                    // then "|" then org id, for the filter to keep the row.
                    uniqueStrSet.add(adminGroupId + "|" + orgId);
                }
            }
            // Skipped when every entry was ignored, so no query runs.
            if (null != admGrpIdSet && !admGrpIdSet.isEmpty()) {
                // 获取删除对象的 id 主键
                Map<Long, AdmGrpBizUnit> dataMap = getAdmGrpBizUnitMap(new GetAdmGrpBizUnitReq(
                        null, admGrpIdSet, null, orgIdSet, null, uniqueStrSet
                ));
                // No stored record matching any pair means nothing to delete, and the method goes
                // on to additions.
                if (null != dataMap && !dataMap.isEmpty()) {
                    // load
                    DynamicObject[] dynArr = BusinessDataServiceHelper.load(operEntNum,
                            "id",
                            new QFilter[]{
                                    new QFilter("id", "in", dataMap.keySet())
                            });
                    // 删除!
                    if (null != dynArr && !Objects.equals(0, dynArr.length)) {
                        // Loaded entities are deleted through the common operation pipeline, with
                        // permission log op "delete".
                        PermResult delRes = genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                                .with(PermOperationReq::setCurAppNum, curAppNum)
                                .with(PermOperationReq::setCurFormNum, curFormNum)
                                .with(PermOperationReq::setOperEntnum, operEntNum)
                                .with(PermOperationReq::setOperationKey, "delete")
                                .with(PermOperationReq::setDataEntities, dynArr)
                                .with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
                                .with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
                                .with(PermOperationReq::setDoDelExcessData, doDelExcessData)
                                .with(PermOperationReq::setEntSavePermlog, entSavePermlog)
                                .with(PermOperationReq::setPermLogReq, permLogReq)
                                .with(PermOperationReq::setPermLogOp, "delete")
                                .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getDel())
                                .with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod)
                                .build());
                        // A failed delete result is returned as-is, so nothing after it runs.
                        if (!delRes.isOk()) {
                            return delRes;
                        }
                    }
                }
            }
        }

        // 【新增】管理员组业务单元，依据 待新增 Map
        Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap = req.getWillAddBizUnitMap();
        // Additions run only after the delete step succeeded or was skipped.
        if (null != willAddBizUnitMap && !willAddBizUnitMap.isEmpty()) {
            // 动态对象
            GetBaseDataDynMapResp baseDataDynMapResp = (null == req.getBaseDataDynMapResp()) ? new GetBaseDataDynMapResp() : req.getBaseDataDynMapResp();
            // Org DynamicObjects are looked up by orgId, a Long, so the map must be keyed by Long
            // values for a match; a miss sets the org reference to null.
            Map<Object, DynamicObject> orgDynMap = (null == baseDataDynMapResp.getOrgDynMap()) ? new HashMap<>(0) : baseDataDynMapResp.getOrgDynMap();
            // save
            List<DynamicObject> dynList = new ArrayList<>(willAddBizUnitMap.size());
            // One new entity is built per unit across all groups; the list's starting capacity is
            // only the group count.
            DynamicObject dyn = null;
            // Entries with an empty key or empty unit set are skipped, as in the delete step.
            for (Map.Entry<String, Set<AdmGrpBizUnit>> one : willAddBizUnitMap.entrySet()) {
                String adminGroupId = one.getKey();
                Set<AdmGrpBizUnit> value = one.getValue();
                // Skipped entries contribute no entities to the save.
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
                    continue;
                }
                // 构造
                for (AdmGrpBizUnit innerOne : value) {
                    // Each unit gets a fresh perm_admingroupbizunit object with no id, so the save
                    // operation inserts it as a new record.
                    dyn = BusinessDataServiceHelper.newDynamicObject(operEntNum);
                    // The group id is set from the map key string as given.
                    dyn.set("usergroup_id", adminGroupId);
                    // The org is set both by id and by reference, with the reference taken from
                    // the preloaded base-data map.
                    Long orgId = innerOne.getOrgId();
                    // org_id is always set, even when the reference lookup below finds nothing.
                    dyn.set("org_id", orgId);
                    // The reference comes from the request's base-data map; no lookup is made here
                    // when it is missing.
                    dyn.set("org", orgDynMap.get(orgId));
                    // Collected entities are saved together in one operation call below.
                    dynList.add(dyn);
                }
            }
            // 新增!
            PermResult addRes = genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                    .with(PermOperationReq::setCurAppNum, curAppNum)
                    .with(PermOperationReq::setCurFormNum, curFormNum)
                    .with(PermOperationReq::setOperEntnum, operEntNum)
                    .with(PermOperationReq::setOperationKey, "save")
                    .with(PermOperationReq::setDataEntities, dynList.toArray(new DynamicObject[dynList.size()]))
                    .with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
                    .with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
                    .with(PermOperationReq::setDoDelExcessData, doDelExcessData)
                    .with(PermOperationReq::setEntSavePermlog, entSavePermlog)
                    .with(PermOperationReq::setPermLogReq, permLogReq)
                    .with(PermOperationReq::setPermLogOp, "save")
                    .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getSave())
                    .with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod)
                    .build());

            // A failed save result is returned to the caller; deletions made earlier in this call
            // have already been executed.
            if (!addRes.isOk()) {
                return addRes;
            }
        }
        // Ok when both steps succeeded or had nothing to do.
        return PermResult.ok();
    }

}
