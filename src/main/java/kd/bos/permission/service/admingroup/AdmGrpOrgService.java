/*
 * Maintains the link rows between administrator groups and organisations and works out which
 * organisations each administrator group may assign. For that lookup, each group walks up its
 * parent chain to the first group, itself included, that has link rows. If none is found, it falls
 * back to a per-thread, per-account list of every enabled, unfrozen organisation in the view
 * schema that the SQL selects. Reads go through raw SQL against the organisation and link tables,
 * or through ORM queries that getFilter builds from a GetAdmGrpOrgReq. saveByAdmGrp deletes and
 * then creates link rows through the standard operation pipeline. The afterMainEntitySave and
 * afterDel hooks compare a compressed pre-save snapshot with freshly read rows and hand the
 * per-group differences to AdminGroupService.saveOrDel.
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
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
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
 * The static methods serve reads and the standard save path, and the two instance methods are
 * IPermExt hooks. genOperateOptionAndExec, which saveByAdmGrp calls without a qualifier, is not
 * defined in this class and resolves through CommonService.
 */
@SdkInternal
public class AdmGrpOrgService extends CommonService implements IPermExt {

    /**
     * Used only by the two hooks, which log a failure here before rethrowing it as a
     * KDBizException.
     */
    private static final Log log = LogFactory.getLog(AdmGrpOrgService.class);

    // 管理员查询分配的权限和角色接口时， 筛选出分配过权限的管理员 Begin
    public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> adminGroupIdSet) {
        // A null or empty input gives an empty map, so callers never receive null.
        if (CollectionUtils.isEmpty(adminGroupIdSet)) {
            return new HashMap<>(0);
        }
        // This removes null and 0 ids from the caller's own set, so the set is changed in place.
        // For {null, 0, 5} only 5 is looked up, and {0} alone yields an empty map at the next
        // check.
        adminGroupIdSet.removeIf(x -> null == x || Objects.equals(0L, x));
        if (CollectionUtils.isEmpty(adminGroupIdSet)) {
            return new HashMap<>(0);
        }

        return getAssignableAdmGrpHasPermPri(adminGroupIdSet);
    }

    /**
     * Maps each requested group id to an AdmGrpHasPermResp holding the organisations it may
     * assign. Ids that have no group info are left out of the map. Every group and all its
     * ancestors are fetched in one batch first, so the parent walk below resolves each parent from
     * memory and needs a query only for link rows.
     */
    private static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPermPri(Set<Long> adminGroupIdSet) {
        if (CollectionUtils.isEmpty(adminGroupIdSet)) {
            return new HashMap<>(0);
        }
        // 找到每个用户组的所有上级 且含当前 MAP<用户组ID, Set<该用户组ID，以及所有上级用户组ID>>
        Map<Long, Set<Long>> grpIdAllSuper = AdminGroupHelper.getGrpIdAllSuper(adminGroupIdSet, true);
        // 挑出所有关联到或间接关联到的用户组ID
        Set<Long> collect = grpIdAllSuper.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        // 获取所有(关联到 + 间接关联到的)用户组信息
        Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(collect);
        // 获取含全部组织的AdmGrpHasPermResp，使用缓存
        AdmGrpHasPermResp topAdmGrpOrgMap = AdmGrpOrgService.getTopAdmGrpOrgSetMap();

        // Keyed by the requested group id, not by the ancestor whose rows end up being used.
        Map<Long, AdmGrpHasPermResp> map = new HashMap<>(8);
        for (Long adminGroupId : adminGroupIdSet) {
            AdmGroup curAdmGroup = admGroupMap.get(adminGroupId);
            if (null == curAdmGroup) {
                continue;
            }
            // Stays null unless some group on the chain has link rows. Null and empty both lead to
            // the all-organisations fallback below.
            Set<AdmGrpOrg> curSet = null;
            long currentGroupId = curAdmGroup.getId();
            long level = curAdmGroup.getLevel();
            long parent = curAdmGroup.getParent();
            // Each pass reads the direct link rows of currentGroupId and stops at the first group
            // that has any. The level is tested before the query, so a level-1 group is never
            // queried itself. Example: a level-3 group with no rows whose level-2 parent has rows
            // gets the parent's rows. If the parent is empty too, the walk reaches level 1 and
            // ends with nothing.
            while (level > 1) {
                // 查询该管理员能分配的组织(关联表中存储的自己能管理的组织，与对应的我可分配权限的组织，明细完全一样)
                GetAdmGrpOrgReq req = PermBuilder.of(GetAdmGrpOrgReq::new)
                        .with(GetAdmGrpOrgReq::setAdminGroupIdSet, Sets.newHashSet(currentGroupId)).build();
                // Each pass costs one database round trip. Passing false means disabled and frozen
                // organisations linked to the group are still returned.
                Map<Long, Set<AdmGrpOrg>> admGrpOrgMap = AdmGrpOrgService.getAllAdmGrpCurOrgMap(false, req);
                // The request filters on the single currentGroupId, so only that entry can be
                // present.
                curSet = admGrpOrgMap.get(currentGroupId);
                if (!CollectionUtils.isEmpty(curSet)) {
                    break;
                }
                // The parent is resolved from the ancestor map loaded above. currentGroupId, level
                // and parent move together so the next pass queries the group whose level was just
                // tested.
                AdmGroup admGroup = admGroupMap.get(parent);
                currentGroupId = parent;
                level = admGroup.getLevel();
                parent = admGroup.getParent();
            }
            if (CollectionUtils.isNotEmpty(curSet)) {
                AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
                resp.setOrgSet(curSet);
                map.put(adminGroupId, resp);
            } else {
                // Every group that ends up here receives the same response instance, the one held
                // in the thread cache.
                map.put(adminGroupId, topAdmGrpOrgMap);
            }
        }
        return map;
    }

    /**
     * Fetches the all-organisations response through ThreadCache. The inner map is stored under
     * the account-specific key, and the response sits inside it under a fixed key.
     */
    private static AdmGrpHasPermResp getTopAdmGrpOrgSetMap() {
        // Example: account id 1001 gives the key "getTopAdmGrpOrgSetMap_1001", so different
        // accounts never share an entry.
        String key = String.format("%s%s", "getTopAdmGrpOrgSetMap_", RequestContext.get().getAccountId());
        Map<String, AdmGrpHasPermResp> threadCacheMap = ThreadCache.get(key, () -> {
            Map<String, AdmGrpHasPermResp> map = new HashMap<>(8);
            AdmGrpHasPermResp admGrpHasPermResp = AdmGrpOrgService.getTopAdmGrpOrgSetMapPri();
            // A null result stores an empty map, and the lookup below then returns null for this
            // account.
            if (null == admGrpHasPermResp) {
                return map;
            }
            map.put("getTopAdmGrpOrgSetMap_", admGrpHasPermResp);
            return map;
        });
        return threadCacheMap.get("getTopAdmGrpOrgSetMap_");
    }

    /**
     * Lists every organisation that is enabled, not frozen and present in the structure of the
     * view schema matched by the EXISTS clause. The same SQL runs twice: the first pass only
     * collects organisation ids so names can be loaded in one batch, and the second builds the
     * entries.
     */
    private static AdmGrpHasPermResp getTopAdmGrpOrgSetMapPri() {
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        Set<AdmGrpOrg> orgSet = new HashSet<>(8);

        Set<Long> orgIdSet = null;

        // The query has no bind parameters, because every value is written into the text as a
        // literal.
        StringBuilder sql = new StringBuilder();
        sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid  ");
        sql.append(" FROM t_org_org org ");
        sql.append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
        sql.append(" WHERE org.fenable = '1' AND os.fisfreeze = '0' ");
        sql.append(" AND EXISTS(SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FID = ")
                .append(Long.parseLong("01")).append(" AND ov.FISDEFAULT = '1') ");

        // First pass: only the organisation ids are kept here.
        orgIdSet = DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<Set<Long>>() {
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

        // With no matching organisations, the org set is empty.
        if (null == orgIdSet || orgIdSet.isEmpty()) {
            resp.setOrgSet(new HashSet<>(0));
            return resp;
        }

        // 直接查询返回集合
        Map<Long, Org> orgMap = OrgHelper.getOrgMap(new ArrayList<>(orgIdSet));
        // Maps an organisation pattern id to its pattern type, used below to flag corporate
        // organisations.
        Map<String, String> orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();

        // Second pass over the same SQL. Entries go straight into orgSet from the enclosing
        // method, so the handler returns nothing.
        DB.query(DBRoute.basedata, sql.toString(), new ResultSetHandler<Void>() {
            @Override
            public Void handle(ResultSet rs) throws SQLException {
                AdmGrpOrg one = null;
                while (rs.next()) {
                    Long orgId = rs.getLong("forgid");
                    String orgNum = rs.getString("fnumber");
                    Org org = orgMap.get(orgId);
                    String orgName = null == org ? "" : org.getOrgName();
                    // Each '!' in the long number becomes a space, so "A!B!C" becomes "A B C". The
                    // column must not be null, because replace is called on it directly.
                    String orgLongNumber = rs.getString("flongnumber").replace('!', ' ');
                    boolean isCorporateOrg = false;

                    String orgPatternId = rs.getString("forgpatternid");
                    String patternType = orgPatternTypeMap.get(orgPatternId);
                    // Only pattern types "1" and "2" set the corporate flag. A pattern id with no
                    // type gives null and leaves the flag false.
                    if ("1".equals(patternType) || "2".equals(patternType)) {
                        isCorporateOrg = true;
                    }
                    // Link row id, group id, group number and group name are null because this
                    // list is not tied to any group.
                    one = new AdmGrpOrg(null, null, null, null, orgId, orgNum, orgName, orgLongNumber, isCorporateOrg);
                    orgSet.add(one);
                }
                return null;
            }
        });
        resp.setOrgSet(orgSet);
        return resp;
    }
    // 管理员查询分配的权限和角色接口时， 筛选出分配过权限的管理员 end


    private static Map<Long, Set<AdmGrpOrg>> getAllAdmGrpCurOrgMap(boolean isLeftTree, GetAdmGrpOrgReq req) {
        // 左树组织去掉冻结和停用

        StringBuilder sql = new StringBuilder();
        // Reads direct link rows joined to organisation and structure data and groups them by
        // admin group id. It follows the same two-pass pattern as the all-organisations query: the
        // first pass collects organisation ids for a batch name lookup, and the second builds the
        // result.
        sql.append(" SELECT os.forgid, os.flongnumber, org.fnumber, org.forgpatternid, pa.fusergroupid, pa.fid ");
        sql.append(" FROM t_perm_admingrouporg pa ");
        sql.append(" INNER JOIN t_org_org org ON org.fid = pa.forgId");
        sql.append(" INNER JOIN t_org_structure os ON org.fid = os.forgid ");
        sql.append(" WHERE 1=1 ");
        // Only the left-tree variant drops disabled and frozen organisations. The
        // assignable-organisation walk passes false.
        if (isLeftTree) {
            sql.append(" AND org.fenable = '1' ").append(" AND os.fisfreeze = '0' ");
        }
        
        // Restricts structure rows to the same view schema as the all-organisations query.
        sql.append(" AND EXISTS (SELECT 1 FROM t_org_viewschema ov WHERE ov.fid = os.fviewid AND ov.FID = ").append(Long.parseLong("01")).append(" AND ov.FISDEFAULT = '1') ");

        Set<Long> orgIdSet = null;
        // Holds the bind values for the IN list. The same list is passed to both passes so the
        // placeholders and values stay aligned.
        List<Object> paramList = new ArrayList<>(6);
        Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();

        // With no group ids no IN clause is added, so link rows for every group are read.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet)) {
            // wrapInParam returns the IN-list text and appends its bind values to paramList. If
            // the text comes back empty, the clause is skipped and every group is read.
            String inStr = SqlUtil.wrapInParam(adminGroupIdSet.stream().map(x -> x).collect(Collectors.toSet()), paramList);
            if (StringUtils.isNotEmpty(inStr)) {
                sql.append(" and pa.fusergroupid in (").append(inStr).append(") ");
            }
        }

        // First pass: only the organisation ids are kept, to drive the batch name lookup.
        orgIdSet = DB.query(DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Set<Long>>() {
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

        // When nothing is linked, the name and pattern lookups and the second pass are skipped
        // entirely.
        if (null == orgIdSet || orgIdSet.isEmpty()) {
            return new HashMap<>(0);
        }
        // 直接查询返回集合
        Map<Long, Org> orgMap = OrgHelper.getOrgMap(new ArrayList<>(orgIdSet));
        Map<String, String> orgPatternTypeMap = OrgHelper.getOrgPatternTypeMap();

        // Second pass: each row becomes an AdmGrpOrg carrying its link row id and group id. Group
        // number and name are not selected, so they stay null.
        return DB.query(DBRoute.basedata, sql.toString(), paramList.toArray(new Object[paramList.size()]),
                new ResultSetHandler<Map<Long, Set<AdmGrpOrg>>>() {
                    @Override
                    public Map<Long, Set<AdmGrpOrg>> handle(ResultSet rs) throws SQLException {
                        Map<Long, Set<AdmGrpOrg>> map = new HashMap<>(8);
                        AdmGrpOrg one = null;
                        while (rs.next()) {
                            long adminGrpId = rs.getLong("fusergroupid");
                            Long orgId = rs.getLong("forgid");
                            String orgNum = rs.getString("fnumber");
                            Org org = orgMap.get(orgId);
                            String orgName = null == org ? "" : org.getOrgName();
                            // Same '!'-to-space conversion as in the all-organisations list, with
                            // the same non-null requirement.
                            String orgLongNumber = rs.getString("flongnumber").replace('!', ' ');
                            boolean isCorporateOrg = false;

                            String orgPatternId = rs.getString("forgpatternid");
                            String patternType = orgPatternTypeMap.get(orgPatternId);
                            if ("1".equals(patternType) || "2".equals(patternType)) {
                                isCorporateOrg = true;
                            }
                            one = new AdmGrpOrg(rs.getLong("fid"), adminGrpId, null, null, orgId, orgNum, orgName, orgLongNumber, isCorporateOrg);
                            // Groups with no rows get no key, and callers treat a missing key as
                            // an empty set.
                            map.computeIfAbsent(adminGrpId, k -> new HashSet<>(8)).add(one);
                        }
                        return map;
                    }
                });


    }

    /**
     * Reads link rows through the ORM using the filters from getFilter and groups them by admin
     * group id. Long number and the corporate flag are not queried here, so they stay null and
     * false. Both hooks use this to get the state after the change.
     */
    public static Map<Long, Set<AdmGrpOrg>> getAdmGrpOrgSetMap(GetAdmGrpOrgReq req) {
        List<QFilter> filterList = getFilter(req);

        // The first argument is a label for the query, and the empty last argument means no sort
        // order.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpOrgService.getAdmGrpOrgSetMap",
                "perm_admingrouporg",
                "id, usergroup_id, usergroup.number, usergroup.name, " + " org_id, org.number, org.name",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "")) {
            Map<Long, Set<AdmGrpOrg>> map = new HashMap<>(8);
            AdmGrpOrg one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long adminGroupId = row.getLong("usergroup_id");
                one = new AdmGrpOrg(row.getLong("id"), adminGroupId, row.getString("usergroup.number"),
                        row.getString("usergroup.name"), row.getLong("org_id"), row.getString("org.number"),
                        row.getString("org.name"), null, false);
                // A set is created only for groups that have at least one row.
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(one);
            }
            return map;
        }
    }

    /**
     * Same ORM read, but keyed by link row id and also carrying each group's admin scheme. A
     * non-empty uniqueStrSet keeps only exact "groupId|orgId" pairs.
     */
    public static Map<Long, AdmGrpOrg> getAdmGrpOrgMap(GetAdmGrpOrgReq req) {
        List<QFilter> filterList = getFilter(req);

        try (DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpOrgService.getAdmGrpOrgMap",
                "perm_admingrouporg",
                "id, usergroup_id, usergroup.number, usergroup.name, usergroup.adminscheme, " + " org_id, org.number, org.name",
                filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "")) {
            Map<Long, AdmGrpOrg> map = new HashMap<>(8);
            AdmGrpOrg one = null;
            Set<String> uniqueStrSet = req.getUniqueStrSet();
            // The pair check is needed because the group and organisation filters are applied
            // independently. Example: groups {1, 2}, organisations {10, 20} and pairs {"1|10",
            // "2|20"} can match four rows, and "1|20" and "2|10" are dropped here.
            boolean uniqueStrFilter = null != uniqueStrSet && !uniqueStrSet.isEmpty();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                Long org_id = row.getLong("org_id");
                Long usergroup_id = row.getLong("usergroup_id");
                if (uniqueStrFilter && !uniqueStrSet.contains(usergroup_id + "|" + org_id)) {
                    continue;
                }
                one = new AdmGrpOrg(id, usergroup_id, row.getString("usergroup.number"),
                        row.getString("usergroup.name"), org_id, row.getString("org.number"), row.getString("org.name"),
                        null, false);
                // The admin scheme is read only in this method, not in getAdmGrpOrgSetMap.
                one.setAdminScheme(row.getLong("usergroup.adminscheme"));
                // Keyed by row id, so each row appears exactly once.
                map.put(id, one);
            }
            return map;
        }
    }

    /**
     * Turns the request into ORM filters, one for each non-empty criterion. A null request is
     * replaced by an empty one, which adds no filter and so matches every row.
     */
    private static List<QFilter> getFilter(GetAdmGrpOrgReq req) {
        if (null == req) {
            req = new GetAdmGrpOrgReq();
        }
        List<QFilter> filterList = new ArrayList<>(10);

        Set<String> mainIdSet = req.getMainIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(mainIdSet)) {
            // Main ids arrive as strings and are parsed as Long. A non-numeric id throws
            // NumberFormatException.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet)) {
            filterList.add(new QFilter("usergroup", "in", adminGroupIdSet));
        }
        Set<String> adminGroupNumSet = req.getAdminGroupNumSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupNumSet)) {
            // Group numbers are resolved to ids first. If none resolve, no filter is added, so an
            // unknown number such as "X" leaves this criterion without effect instead of matching
            // nothing.
            Map<String, Set<AdmGroup>> admGroupMap = AdminGroupHelper.getAdminGrpMap(adminGroupNumSet, "number");
            Set<Long> collect = admGroupMap.values().stream().flatMap(x -> x.stream()).map(AdmGroup::getId)
                    .collect(Collectors.toSet());
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("usergroup", "in", collect));
            }
        }
        Set<Long> orgIdSet = req.getOrgIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(orgIdSet)) {
            filterList.add(new QFilter("org", "in", orgIdSet));
        }
        Set<String> orgNumSet = req.getOrgNumSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(orgNumSet)) {
            // Organisation numbers are resolved the same way, with the same effect when none
            // resolve.
            Map<String, Set<Dim>> orgMap = OrgHelper.getOrgMap(orgNumSet, "number");
            Set<Long> collect =
                    orgMap.values().stream().flatMap(x -> x.stream()).map(Dim::getDimId).collect(Collectors.toSet());
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("org", "in", collect));
            }
        }
        return filterList;
    }

    /**
     * Runs after link rows are saved. mainIdSet holds the saved link row ids, which getFilter
     * applies to "id". The after-state is read by those ids, and its group keys decide which
     * groups are compared with the pre-save snapshot. Any exception is logged and rethrown as a
     * KDBizException carrying only the message.
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // 获取保存后最新的数据map
            Map<Long, Set<AdmGrpOrg>> afterDataMap =
                    AdmGrpOrgService.getAdmGrpOrgSetMap(new GetAdmGrpOrgReq(mainIdSet, null, null, null, null, null));
            // If none of the saved ids match a row, there is nothing to compare and the hook
            // returns ok.
            Set<Long> adminGroupIdSet = afterDataMap.keySet();
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // 保存前的数据map
            Map<Long, Set<AdmGrpOrg>> preDataMap = new HashMap<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                // The snapshot is compressed JSON mapping group id to a set of AdmGrpOrg. It is
                // decompressed and then parsed with Jackson, and a parse failure reaches the catch
                // below.
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, Set<AdmGrpOrg>>>() {
                }));
            }

            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            for (Long adminGroupId : adminGroupIdSet) {
                // A group missing from the snapshot counts as having no rows before, so all its
                // current rows are reported as added.
                Set<AdmGrpOrg> pre = null == preDataMap.get(adminGroupId) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                Set<AdmGrpOrg> after =
                        null == afterDataMap.get(adminGroupId) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                // Guava's Sets.difference returns live views, not copies, and depends on AdmGrpOrg
                // equals and hashCode. Example: before {A, B} and after {B, C} give del {A} and
                // add {C}.
                Sets.SetView<AdmGrpOrg> del = Sets.difference(pre, after);
                Sets.SetView<AdmGrpOrg> add = Sets.difference(after, pre);

                // Unchanged groups are left out of the diff map entirely.
                if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add)) {
                    continue;
                }
                String adminGroupIdStr = String.valueOf(adminGroupId);

                // Both keys go on the same inner map, keyed by the group id as a String.
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpOrg", del);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("addAdmGrpOrg", add);
            }

            // Every group read after the save is passed as a main id, even one whose diff was
            // empty, while the diff map holds only the changed groups. Flags and pre-save
            // snapshots are forwarded unchanged.
            AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                    .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                    .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                    .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                    .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                    .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                    .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                    .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                    .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap()).
                    build());

            // The extension step runs only after saveOrDel returns normally. An exception from
            // either one reaches the catch.
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            // getStackTrace()[1] is this method's own frame, so the log names the hook that
            // failed.
            log.warn("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            // Only the message survives in the rethrown exception. The full stack trace is in the
            // log entry above.
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * Runs after link rows are deleted. Deleted rows can no longer be read by id, so the groups
     * come from the snapshot keys and the remaining rows are read by group id. Only removals are
     * reported.
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }
            Map<Long, Set<AdmGrpOrg>> preDataMap = new HashMap<>(8);
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                String uncompress = StrUtil.uncompress(preDataMapStr);
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, Set<AdmGrpOrg>>>() {
                }));
            }
            // Without a snapshot there are no groups to check, and the hook returns ok.
            Set<Long> adminGroupIdSet = preDataMap.keySet();
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // 获取删除后最新的数据map
            Map<Long, Set<AdmGrpOrg>> afterDataMap = AdmGrpOrgService.getAdmGrpOrgSetMap(new GetAdmGrpOrgReq(null, adminGroupIdSet, null, null, null, null));

            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            for (Long adminGroupId : adminGroupIdSet) {
                Set<AdmGrpOrg> pre = null == preDataMap.get(adminGroupId) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                Set<AdmGrpOrg> after =
                        null == afterDataMap.get(adminGroupId) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                // Example: before {A, B} and remaining {B} give del {A}. A group whose rows all
                // remain is skipped.
                Sets.SetView<AdmGrpOrg> del = Sets.difference(pre, after);
                if (CollectionUtils.isEmpty(del)) {
                    continue;
                }
                String adminGroupIdStr = String.valueOf(adminGroupId);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpOrg", del);
            }

            // Forwards the same fields as the save hook, with a diff map that holds only removals.
            AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                    .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                    .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                    .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                    .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                    .with(PermOperationReq::setDiffContentMap, saveDiffMap)
                    .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                    .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                    .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap()).
                    build());

            super.afterDelExt(req);
        } catch (Exception e) {
            log.warn("{}.{} error.", this.getClass().getSimpleName(),
                    Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }


    /**
     * 使用标准的保存方法，处理用户组和组织直接关联的数据
     */
    public static PermResult saveByAdmGrp(AdmGrpOperationReq req) {
        // Applies the requested link changes against perm_admingrouporg, deletions first and
        // additions second, each as one operation call with matching log settings. A failed delete
        // returns at once, so no rows are added. A pair listed in both maps is deleted and then
        // created again as a new row.
        String curAppNum = req.getCurAppNum();
        String curFormNum = req.getCurFormNum();
        String operEntNum = "perm_admingrouporg";
        String needClearAllCache = req.getNeedClearAllCache();
        String alreadyCheckBusiParam = req.getAlreadyCheckBusiParam();
        String doDelExcessData = req.getDoDelExcessData();
        Boolean entSavePermlog = req.getEntSavePermlog();
        PermLogReq permLogReq = req.getPermLogReq();
        String permLogInterfaceMethod = "AdmGrpOrgService.saveByAdmGrp";


        // 执行删除
        Map<String, Set<AdmGrpOrg>> willDelOrgMap = req.getWillDelOrgMap();
        // The map is keyed by group id as a string, with the organisations to unlink from that
        // group.
        if (null != willDelOrgMap && !willDelOrgMap.isEmpty()) {
            Set<Long> admGrpIdSet = new HashSet<>(8);
            Set<Long> orgIdSet = new HashSet<>(8);
            Set<String> uniqueStrSet = new HashSet<>(8);
            for (Map.Entry<String, Set<AdmGrpOrg>> one : willDelOrgMap.entrySet()) {
                String adminGroupId = one.getKey();
                Set<AdmGrpOrg> value = one.getValue();
                // Blank keys and empty sets are skipped. Any other key must parse as Long, or
                // Long.valueOf throws.
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
                    continue;
                }
                admGrpIdSet.add(Long.valueOf(adminGroupId));
                for (AdmGrpOrg innerOne : value) {
                    Long orgId = innerOne.getOrgId();
                    orgIdSet.add(orgId);
                    // The pair key uses the same "groupId|orgId" format that getAdmGrpOrgMap
                    // checks, for example "5|10".
                    uniqueStrSet.add(adminGroupId + "|" + orgId);
                }
            }
            if (null != admGrpIdSet && !admGrpIdSet.isEmpty()) {
                // The group and organisation sets alone would match every combination of them, so
                // uniqueStrSet narrows the match to the listed pairs.
                Map<Long, AdmGrpOrg> dataMap =
                        getAdmGrpOrgMap(new GetAdmGrpOrgReq(null, admGrpIdSet, null, orgIdSet, null, uniqueStrSet));

                if (null != dataMap && !dataMap.isEmpty()) {
                    // Reloads the matched rows by id, with only the id field, so the delete
                    // operation receives entity objects.
                    DynamicObject[] dynArr = BusinessDataServiceHelper.load(operEntNum, "id",
                            new QFilter[]{new QFilter("id", "in", dataMap.keySet())});
                    // When no row loads, the delete call is skipped and processing continues with
                    // the additions.
                    if (null != dynArr && !Objects.equals(0, dynArr.length)) {
                        // 执行删除操作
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
                        // A failed delete result is returned as it is, and the add step never
                        // runs.
                        if (!delRes.isOk()) {
                            return delRes;
                        }
                    }
                }
            }
        }

        // 执行保存
        Map<String, Set<AdmGrpOrg>> willAddOrgMap = req.getWillAddOrgMap();
        if (null != willAddOrgMap && !willAddOrgMap.isEmpty()) {

            // The caller may supply organisation objects keyed by organisation id. A missing
            // response or map is treated as empty.
            GetBaseDataDynMapResp baseDataDynMapResp = (null == req.getBaseDataDynMapResp() ? new GetBaseDataDynMapResp() : req.getBaseDataDynMapResp());
            Map<Object, DynamicObject> orgDynMap = (null == baseDataDynMapResp.getOrgDynMap() ? new HashMap<>(0) : baseDataDynMapResp.getOrgDynMap());

            List<DynamicObject> dynList = new ArrayList<>(willAddOrgMap.size());
            DynamicObject dyn = null;
            for (Map.Entry<String, Set<AdmGrpOrg>> one : willAddOrgMap.entrySet()) {
                String adminGroupId = one.getKey();
                Set<AdmGrpOrg> value = one.getValue();
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
                    continue;
                }
                for (AdmGrpOrg innerOne : value) {
                    // One new row is built for each group-organisation pair, with the group set
                    // from the string key.
                    dyn = BusinessDataServiceHelper.newDynamicObject(operEntNum);
                    dyn.set("usergroup_id", adminGroupId);
                    Long orgId = innerOne.getOrgId();
                    dyn.set("org_id", orgId);
                    // The organisation reference comes from the caller's map. If the id is absent,
                    // the reference is null and only org_id is set.
                    dyn.set("org", orgDynMap.get(orgId));
                    dynList.add(dyn);
                }
            }
            // All new rows are saved in a single operation call.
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
            if (!addRes.isOk()) {
                return addRes;
            }
        }

        // Reached when both steps succeed or when neither map has anything to apply.
        return PermResult.ok();
    }
}
