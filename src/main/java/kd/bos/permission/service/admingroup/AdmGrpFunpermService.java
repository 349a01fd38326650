/*
 * Reads, resolves and changes the function permissions held by admin groups, stored as rows of
 * perm_admingroupfunperm. To resolve a group's permissions, the code walks up its parent chain
 * until it reaches a level with rows of its own. If the walk crosses from a domain group into a
 * non-domain ancestor, it uses the domain's permissions plus the virtual admin scheme's
 * permissions; if nothing is found at all, it falls back to the virtual admin scheme alone. The
 * save and delete hooks decode a compressed JSON snapshot of the data before the change and
 * compare it with the rows now stored. They then send the per-group differences to
 * AdminGroupService.saveOrDel. saveByAdmGrp applies requested deletions first and additions
 * second, and getFilter turns a request into query filters for both readers.
 */
package kd.bos.permission.service.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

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
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AdminDomainHelper;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.App;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.model.perm.req.admin.get.GetUserAdmGrpReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.CommonService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

/**
 * <pre>
 * 操作管理组功能权限相关的service
 * </pre>
 */
@SdkInternal
public class AdmGrpFunpermService extends CommonService implements IPermExt {

    /**
     * Used by afterMainEntitySave and afterDel to record a failure with its stack trace before
     * rethrowing it as a KDBizException.
     */
    private final static Log log = LogFactory.getLog(AdmGrpFunpermService.class);

    /**
     * For a non-admin user, returns an empty result with hasAllFunperm false and loads no groups;
     * for an admin, merges the permissions of every group assigned to that user. The admin type
     * comes from the given user id, not from the request context.
     */
    public static AdmGrpHasPermResp getAdmGrpHasPermByUserId(Long userId) {
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        boolean adminUser = PermissionServiceHelper.isAdminUser(userId);
        if (!adminUser) {
            resp.setHasAllFunperm(false);
            resp.setFunpermSet(new HashSet<>(0));
            return resp;
        }
        // The request carries only this one user id, so the set holds just this user's assigned
        // groups.
        Set<Long> admGrpIdSet = UserAdmGrpService.getAdmGrpIdSet(//给用户分配的管理组
            PermBuilder.of(GetUserAdmGrpReq::new)
            .with(GetUserAdmGrpReq::setUserIdSet, Sets.newHashSet(userId)).build());
        return getAssignedAdmGrpHasPerm(admGrpIdSet, userId);
    }

    /**
     * 根据已经分配给用户的管理组查询功能权限
     *
     * @param admGrpIdSet 当前用户被分配的管理组,因为可以分配多个,所以是集合
     * @return 合并后的功能权限
     */
    public static AdmGrpHasPermResp getAssignedAdmGrpHasPerm(Set<Long> admGrpIdSet) {
        // Resolves the admin type, and so the virtual admin permission, from the user of the
        // current request.
        return getAssignedAdmGrpHasPerm(admGrpIdSet, RequestContext.get().getCurrUserId());
    }

    /**
     * Loads all given groups in one batch and fetches the virtual admin permission and all
     * ancestor group info once, then resolves each group on its own. The flags are ORed and the
     * sets are unioned. Example: group A gives hasAll false with {p1,p2} and group B gives hasAll
     * true with {p2}; the merged result is hasAll true with {p1,p2}.
     */
    private static AdmGrpHasPermResp getAssignedAdmGrpHasPerm(Set<Long> admGrpIdSet, long userId) {
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        // A null or empty input returns an empty result without querying anything.
        if (null == admGrpIdSet || admGrpIdSet.isEmpty()) {
            resp.setHasAllFunperm(false);
            resp.setFunpermSet(new HashSet<>(0));
            return resp;
        }
        DynamicObject[] dynArr = BusinessDataServiceHelper.load(admGrpIdSet.toArray(new Object[admGrpIdSet.size()]),
            EntityMetadataCache.getDataEntityType("perm_admingroup"));
        // None of the ids loaded, so the result is empty.
        if (null == dynArr || Objects.equals(0, dynArr.length)) {
            resp.setHasAllFunperm(false);
            resp.setFunpermSet(new HashSet<>(0));
            return resp;
        }
        int length = dynArr.length;
        // Indexed by id so that requested ids which failed to load are skipped in the loop below;
        // null entries in the loaded array are dropped.
        Map<Long, DynamicObject> dynMap = new HashMap<>(length);
        for (int i = 0; i < length; i++) {
            DynamicObject dyn = dynArr[i];
            if (null == dyn) {
                continue;
            }
            dynMap.put(dyn.getLong("id"), dyn);
        }
        /*
        获取超级管理员虚拟方案的perm
         */
        AdminType adminType = PermissionServiceHelper.getAdminType(userId);
        // Computed once and shared by every group resolved below; groups that find no rows of
        // their own get this same instance back.
        AdmGrpHasPermResp virtualAdminPerm = AdminSchemeHelper.getVirtualAdminPerm(adminType, true);
        /*
         * 获取全部的管理组id&&获取管理组信息
         */
        Map<Long /*admGrpId*/, Set<Long>/*所有上级*/ > grpIdAllSuper = AdminGroupHelper.getGrpIdAllSuper(admGrpIdSet, true);
        // Flattens every group's ancestor ids into one set, so one call fetches the info for every
        // ancestor. The four-argument overload looks up both the group itself and each parent in
        // admGroupMap while it walks up, so the map has to cover the whole chain.
        Set<Long> collect = grpIdAllSuper.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(collect);
        // Starts false and becomes true as soon as any single group grants all permissions; it is
        // never reset.
        boolean finalHasAllFunperm = false;
        Set<AdmGrpFunperm> finalFunpermSet = new HashSet<>(8);
        for (Long admGrpId : admGrpIdSet) {
            DynamicObject curAdmGrpDyn = dynMap.get(admGrpId);
            if (null == curAdmGrpDyn) {
                continue;
            }
            AdmGrpHasPermResp admGrpHasPerm = getAssignedAdmGrpHasPerm(curAdmGrpDyn, virtualAdminPerm, admGroupMap, null);
            /*
            这里需要判断是否有所有的权限,有任意一个管理组是有所有权限,则用户就拥有所有的权限
             */
            boolean hasAllFunperm = admGrpHasPerm.isHasAllFunperm();
            if (hasAllFunperm) {
                finalHasAllFunperm = true;
            }
            Set<AdmGrpFunperm> funpermSet = admGrpHasPerm.getFunpermSet();
            if (null == funpermSet || funpermSet.isEmpty()) {
                continue;
            }
            // HashSet union, so a permission granted by several groups appears once, as decided by
            // AdmGrpFunperm equality.
            finalFunpermSet.addAll(funpermSet);
        }
        resp.setHasAllFunperm(finalHasAllFunperm);
        resp.setFunpermSet(finalFunpermSet);
        return resp;
    }

    /**
     * Resolves one group. If the group has rows of its own, those rows are the result and hasAll
     * is false. Otherwise it climbs parent by parent, querying each level, until it finds a
     * non-empty set or reaches level 1. Example: a level-3 group with no rows whose level-2 parent
     * has {p1} yields {p1} with hasAll false. If nothing is found and the walk left a domain for a
     * non-domain ancestor, the result is the domain set plus the virtual set; if nothing is found
     * otherwise, the virtual response itself is returned.
     */
    public static AdmGrpHasPermResp getAssignedAdmGrpHasPerm(DynamicObject curAdmGrpDyn,
                                                             AdmGrpHasPermResp virtualAdminPerm,
                                                             Map<Long, AdmGroup> admGroupMap,
                                                             Map<Long, Set<AdmGrpFunperm>> funpermSetMap) {
        // A null group gives a fresh, empty response instead of failing.
        if (null == curAdmGrpDyn) {
            return new AdmGrpHasPermResp();
        }
        AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
        /*---------------------------------------------------------------------------------------------------
         * 当前管理组没有功能权限时,逐级向上查找上级管理组的功能权限
         *---------------------------------------------------------------------------------------------------*/
        AdmGroup curAdmGroup = new AdmGroup();
        curAdmGroup.setId(curAdmGrpDyn.getLong("id"));
        curAdmGroup.setNumber(curAdmGrpDyn.getString("number"));
        curAdmGroup.setName(curAdmGrpDyn.getString("name"));
        Long curAdmGrpId = curAdmGrpDyn.getLong("id");
        GetAdmGrpFunpermReq req = PermBuilder.of(GetAdmGrpFunpermReq::new)
            .with(GetAdmGrpFunpermReq::setAdminGroupIdSet, Sets.newHashSet(curAdmGrpId)).build();

        // Runs one query per level visited; this first query covers the starting group alone.
        Map<Long, Set<AdmGrpFunperm>> admGroupFunpermSetMap = getAdmGrpFunpermSetMap(req);
        Set<AdmGrpFunperm> curSet = admGroupFunpermSetMap.get(curAdmGrpId);
        AdmGroup admGroup = admGroupMap.get(curAdmGrpId);
        long level = admGroup.getLevel();
        long parentId = admGroup.getParent();
        // The domain flag and domain id are taken from the starting group and stay fixed for the
        // whole walk; they are not updated from the ancestors.
        Boolean isdomain = admGroup.domainGroup();
        long domainId = admGroup.getDomain();
        boolean domainDiff = false;

        // The loop ends at a level-1 group even when the set is still empty, and each pass reads
        // the level of the group it has just moved to.
        while (level > 1 && CollectionUtils.isEmpty(curSet)) {
            admGroup = admGroupMap.get(parentId);
            level = admGroup.getLevel();
            Boolean p_isdomain = admGroup.domainGroup();
            req = PermBuilder.of(GetAdmGrpFunpermReq::new)
                .with(GetAdmGrpFunpermReq::setAdminGroupIdSet, Sets.newHashSet(parentId)).build();
            admGroupFunpermSetMap = getAdmGrpFunpermSetMap(req);
            curSet = admGroupFunpermSetMap.get(parentId);
            // Compares the starting group's domain flag with the ancestor just visited. Once any
            // non-domain ancestor is reached from a domain group, domainDiff stays true. Example:
            // domain group D directly under non-domain group P sets it on the first step.
            if (null != isdomain && isdomain && (null == p_isdomain || !p_isdomain)) {
                domainDiff = true;
            }
            // Moves the pointer up only after the query, so the next pass visits the next level.
            parentId = admGroup.getParent();
        }

        if (CollectionUtils.isNotEmpty(curSet)) {//在上面的循环中有查出来,最终肯定不会使用超级管理员虚拟方案的权限
            resp.setHasAllFunperm(false);
            resp.setFunpermSet(curSet);
            return resp;
        } else if (domainDiff) {//此时curSet必定为空,因为已经向上查找过
            curSet = getDomainGrpFuncpermSet(domainId, curAdmGroup);
            // Mutates the set returned by getDomainGrpFuncpermSet, which is a fresh set when the
            // domain has no entry. hasAll is copied from the virtual permission.
            curSet.addAll(virtualAdminPerm.getFunpermSet());
            resp.setHasAllFunperm(virtualAdminPerm.isHasAllFunperm());
            resp.setFunpermSet(curSet);
            return resp;
        }

        // Returns the shared instance unchanged; callers must not modify it, since other groups in
        // the same batch receive the same object.
        return virtualAdminPerm;
    }

    /**
     * 获取可分配的管理组的功能权限,按上级管理组的权限逐级向上查找
     *
     * @param curAdmGrpDyn  当前的管理组
     * @param paramParentId 上级管理组id
     * @return 可分配的功能权限
     */
    public static AdmGrpHasPermResp getAssignableAdmGrpHasPerm(DynamicObject curAdmGrpDyn, Long paramParentId,
                                                               AdminType adminType, boolean mustQueryFunpermSet) {
        // A null group gives a fresh, empty response.
        if (null == curAdmGrpDyn) {
            return new AdmGrpHasPermResp();
        }
        AdmGroup curAdmGroup = new AdmGroup();
        curAdmGroup.setId(curAdmGrpDyn.getLong("id"));
        curAdmGroup.setNumber(curAdmGrpDyn.getString("number"));
        curAdmGroup.setName(curAdmGrpDyn.getString("name"));

        // Only the ancestors of the group being edited are loaded. A parent id that is not among
        // them leads straight to the virtual admin permission below.
        Map<Long, Set<Long>> grpIdAllSuper = AdminGroupHelper.getGrpIdAllSuper(Sets.newHashSet(curAdmGrpDyn.getLong("id")), true);
        Set<Long> collect = grpIdAllSuper.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
        Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(collect);

        //获取超级管理员虚拟方案的perm
        AdmGroup admGroup = new AdmGroup();
        AdmGrpHasPermResp virtualAdminPerm = AdminSchemeHelper.getVirtualAdminPerm(adminType, mustQueryFunpermSet);
        AdmGroup parentGroup = admGroupMap.get(paramParentId);
        // A parent id of 0, or a parent not found among the ancestors, skips the walk and returns
        // the virtual admin permission.
        if (0L != paramParentId && null != parentGroup) {
            boolean curAdmGrpIsdomain = curAdmGrpDyn.getBoolean("isdomain");
            boolean parentAdmGrpIsdomain = parentGroup.domainGroup();
            // Picks where the walk starts. If the edited group and its parent have the same domain
            // flag, or only the parent is a domain, the walk starts at the parent. If only the
            // edited group is a domain, the walk starts at the edited group, built from its own
            // row's level, parent, domain flag and domain id. Example: a new domain group under a
            // non-domain parent starts at itself.
            if (curAdmGrpIsdomain == parentAdmGrpIsdomain) {
                admGroup = admGroupMap.get(paramParentId);
            } else if (curAdmGrpIsdomain && !parentAdmGrpIsdomain) {
                admGroup.setId(curAdmGrpDyn.getLong("id"));
                admGroup.setNumber(curAdmGrpDyn.getString("number"));
                admGroup.setName(curAdmGrpDyn.getString("name"));
                admGroup.setLevel(curAdmGrpDyn.getInt("level"));
                admGroup.setParent(curAdmGrpDyn.getLong("parent_id"));
                admGroup.setDomainGroup(curAdmGrpIsdomain);
                admGroup.setDomain(curAdmGrpDyn.getLong("domain_id"));
            } else {
                admGroup = admGroupMap.get(paramParentId);
            }
            boolean hasAllFunperm = false;
            Set<AdmGrpFunperm> curSet = null;
            // These values come from the starting node; domainId and isdomain are not updated as
            // the loop climbs.
            long level = admGroup.getLevel();
            long parentId = admGroup.getParent();
            Boolean isdomain = admGroup.domainGroup();
            long domainId = admGroup.getDomain();

            // Each pass either takes the domain-plus-virtual permissions or queries the current
            // node's own rows; it climbs one level when the result is still empty. The loop stops
            // on a non-empty set or at level 1.
            while (level > 1 && CollectionUtils.isEmpty(curSet)) {
                //当前管理组是域而上级不是域时,取域的功能权限加上虚拟管理员的权限
                if (curGroupDomainParentNotDomain(admGroup, admGroupMap)) {
                    // Here hasAll follows the virtual permission, and the domain is looked up
                    // through the starting node's domainId.
                    hasAllFunperm = virtualAdminPerm.isHasAllFunperm();
                    curSet = getDomainGrpFuncpermSet(domainId, curAdmGroup);
                    curSet.addAll(virtualAdminPerm.getFunpermSet());
                } else {//此处可以根据管理组id获取perm里的
                    GetAdmGrpFunpermReq req = PermBuilder.of(GetAdmGrpFunpermReq::new)
                        .with(GetAdmGrpFunpermReq::setAdminGroupIdSet, Sets.newHashSet(admGroup.getId())).build();
                    Map<Long, Set<AdmGrpFunperm>> admGroupFunpermSetMap = getAdmGrpFunpermSetMap(req);
                    // A node without an id, or with id 0, counts as having no rows, so the walk
                    // keeps climbing.
                    curSet = null == admGroup.getId() || Objects.equals(0L, admGroup.getId()) ? null : admGroupFunpermSetMap.get(admGroup.getId());
                }
                if (CollectionUtils.isEmpty(curSet)) {//如果此时还没有权限,则接着向上.
                    // level and parentId are reassigned right away, so the next pass and the
                    // domain check work on this new ancestor.
                    admGroup = admGroupMap.get(parentId);
                    level = admGroup.getLevel();
                    parentId = admGroup.getParent();
                    Boolean p_isdomain = admGroup.domainGroup();
                    // This is the same boundary rule as in the assigned walk: a domain start that
                    // reaches a non-domain ancestor takes the domain set plus the virtual set. The
                    // loop ends here only if that union is non-empty.
                    if (null != isdomain && isdomain && (null == p_isdomain || !p_isdomain)) {
                        curSet = getDomainGrpFuncpermSet(domainId, curAdmGroup);
                        curSet.addAll(virtualAdminPerm.getFunpermSet());
                    }
                }
            }

            // A non-empty set found at any step wins, with the hasAll value recorded for it; an
            // empty one means the walk reached level 1 with nothing, so the virtual permission
            // applies.
            if (CollectionUtils.isNotEmpty(curSet)) {
                AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
                resp.setHasAllFunperm(hasAllFunperm);
                resp.setFunpermSet(curSet);
                return resp;
            }
            return virtualAdminPerm;
        }
        return virtualAdminPerm;
    }

    /**
     * Returns a new empty set when the domain has no entry, so callers can always call addAll on
     * the result.
     */
    private static Set<AdmGrpFunperm> getDomainGrpFuncpermSet(long domainId, AdmGroup curAdmGroup) {
        Map<Long, Set<AdmGrpFunperm>> domainIdAdmGrpFunpermSetMap = AdminDomainHelper.getDomainIdAdmGrpFunpermSetMap(Sets.newHashSet(domainId), curAdmGroup);
        return null == domainIdAdmGrpFunpermSetMap.get(domainId) ? new HashSet<>(0) : domainIdAdmGrpFunpermSetMap.get(domainId);
    }

    /**
     * A null group counts as non-domain. A parent id that is null or 0, or a parent missing from
     * the map, counts as a non-domain parent. So a top-level domain group returns true.
     */
    private static boolean curGroupDomainParentNotDomain(AdmGroup curAdmGroup, Map<Long, AdmGroup> admGroupMap) {
        boolean cur_isdomain = null == curAdmGroup ? false : curAdmGroup.domainGroup();
        Long parentId = null == curAdmGroup ? Long.valueOf(0L) : curAdmGroup.getParent();
        AdmGroup parentGrp = null == parentId || Objects.equals(0L, parentId) ? null : admGroupMap.get(parentId);
        boolean parent_isdomain = null == parentGrp ? false : parentGrp.domainGroup();
        return cur_isdomain && !parent_isdomain;
    }

    /**
     * Groups the matching rows by usergroup_id. A group with no rows is absent from the map, and
     * callers treat that absence as an empty set.
     */
    public static Map<Long, Set<AdmGrpFunperm>> getAdmGrpFunpermSetMap(GetAdmGrpFunpermReq req) {
        List<QFilter> filterList = getFilter(req);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
            "AdmGrpFunpermService.getAdmGrpFunpermSetMap", "perm_admingroupfunperm",
            "id, usergroup_id, usergroup.number, usergroup.name, app_id, app.number, app.name, entitynum_id, entitynum.name, permitem_id, permitem.number, permitem.name",
            filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "");
        // try-with-resources closes the DataSet even when reading a row throws.
        try (DataSet ds = dataSet) {
            Map<Long /*usergroup_id*/, Set<AdmGrpFunperm>> map = new HashMap<>(8);
            AdmGrpFunperm one = null;
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long adminGroupId = row.getLong("usergroup_id");
                String app_id = row.getString("app_id");
                String entitynum_id = row.getString("entitynum_id");
                String permitem_id = row.getString("permitem_id");
                one = new AdmGrpFunperm(row.getLong("id"), adminGroupId, row.getString("usergroup.number"),
                    row.getString("usergroup.name"), app_id, row.getString("app.number"), row.getString("app.name"),
                    entitynum_id, row.getString("entitynum.name"), permitem_id, row.getString("permitem.number"), row.getString("permitem.name"));
                // One set per group, created on that group's first row.
                map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(one);
            }
            return map;
        }
    }

    /**
     * Keys the rows by their own id and also records each group's admin scheme. Rows can be
     * narrowed further by uniqueStrSet.
     */
    public static Map<Long, AdmGrpFunperm> getAdmGrpFunpermMap(GetAdmGrpFunpermReq req) {
        List<QFilter> filterList = getFilter(req);
        DataSet dataSet = QueryServiceHelper.queryDataSet(
            "AdmGrpFunpermService.getAdmGrpFunpermSetMap", "perm_admingroupfunperm",
            "id, usergroup_id, usergroup.number, usergroup.name, usergroup.adminscheme,  app_id, app.number, app.name, entitynum_id, entitynum.name, permitem_id, permitem.number, permitem.name",
            filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "");
        try (DataSet ds = dataSet) {
            Map<Long /*id*/, AdmGrpFunperm> map = new HashMap<>(8);
            AdmGrpFunperm one = null;
            // A null or empty uniqueStrSet disables the in-memory filter, so every queried row is
            // kept.
            Set<String> uniqueStrSet = req.getUniqueStrSet();
            boolean uniqueStrFilter = null != uniqueStrSet && !uniqueStrSet.isEmpty();
            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                Long id = row.getLong("id");
                Long usergroup_id = row.getLong("usergroup_id");
                String app_id = row.getString("app_id");
                String entitynum_id = row.getString("entitynum_id");
                String permitem_id = row.getString("permitem_id");
                // The column filters match any combination of their values. For example, group
                // {1}, app {a,b} and item {x,y} would also return the row (1,a,y). This key keeps
                // only exact tuples and must use the same "group|app|entity|item" format that
                // saveByAdmGrp builds.
                if (uniqueStrFilter && !uniqueStrSet.contains(usergroup_id + "|" + app_id + "|" + entitynum_id + "|" + permitem_id)) {
                    continue;
                }
                one = new AdmGrpFunperm(id, usergroup_id, row.getString("usergroup.number"),
                    row.getString("usergroup.name"), app_id, row.getString("app.number"), row.getString("app.name"),
                    entitynum_id, row.getString("entitynum.name"), permitem_id, row.getString("permitem.number"), row.getString("permitem.name"));
                one.setAdminScheme(row.getLong("usergroup.adminscheme"));
                map.put(id, one);
            }
            return map;
        }
    }


    /**
     * A null request is treated as having no criteria, which gives an empty filter list. Each
     * non-empty criterion adds its own filter.
     */
    private static List<QFilter> getFilter(GetAdmGrpFunpermReq req) {
        if (null == req) {
            req = new GetAdmGrpFunpermReq();
        }
        List<QFilter> filterList = new ArrayList<>(10);
        Set<String> mainIdSet = req.getMainIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(mainIdSet)) {
            // Main ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id
            // throws NumberFormatException.
            filterList.add(new QFilter("id", "in", mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet)) {
            filterList.add(new QFilter("usergroup", "in", adminGroupIdSet));
        }
        Set<String> adminGroupNumSet = req.getAdminGroupNumSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupNumSet)) {
            // Group numbers are resolved to ids first. If no group matches, no usergroup filter is
            // added, so the criterion is dropped rather than matching nothing.
            Map<String, Set<AdmGroup>> admGroupMap = AdminGroupHelper.getAdminGrpMap(adminGroupNumSet, "number");
            Set<Long> collect = admGroupMap.values().stream()
                .flatMap(x -> x.stream())
                .map(AdmGroup::getId).collect(Collectors.toSet());
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("usergroup", "in", collect));
            }
        }
        Set<String> appIdSet = req.getAppIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(appIdSet)) {
            filterList.add(new QFilter("app", "in", appIdSet));
        }
        Set<String> appNumSet = req.getAppNumSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(appNumSet)) {
            // App numbers are resolved to app ids in the same way; an empty resolution adds no app
            // filter.
            Map<String, Set<App>> appMap = AppHelper.getAppMap(appNumSet, "number");
            Set<String> collect = appMap.values().stream()
                .flatMap(x -> x.stream())
                .map(App::getAppId)
                .collect(Collectors.toSet());
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("app", "in", collect));
            }
        }
        Set<String> entNumSet = req.getEntNumSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(entNumSet)) {
            filterList.add(new QFilter("entitynum", "in", entNumSet));
        }
        Set<String> permItemIdSet = req.getPermItemIdSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(permItemIdSet)) {
            filterList.add(new QFilter("permitem", "in", permItemIdSet));
        }
        Set<String> permItemNumSet = req.getPermItemNumSet();
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(permItemNumSet)) {
            // Permission item numbers are resolved to item ids; an empty resolution adds no
            // permitem filter.
            Map<String, Set<PermItem>> permItemMap = PermItemHelper.getPermItemMap(permItemNumSet, "number");
            Set<String> collect = permItemMap.values().stream()
                .flatMap(x -> x.stream())
                .map(PermItem::getPermItemId)
                .collect(Collectors.toSet());
            if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
                filterList.add(new QFilter("permitem", "in", collect));
            }
        }
        return filterList;
    }

    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {
        try {
            // The cast fails for any other request type, and the catch below rethrows that failure
            // as a KDBizException.
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // The main ids are funperm row ids: the first constructor argument becomes the "id"
            // filter in getFilter. The groups involved are therefore taken from the rows now
            // stored.
            GetAdmGrpFunpermReq afterDataRequest = new GetAdmGrpFunpermReq(mainIdSet, null, null, null,
                null, null, null, null, null);
            Map<Long /*usergroup_id*/, Set<AdmGrpFunperm>> afterDataMap = getAdmGrpFunpermSetMap(afterDataRequest);//保存之后的全部数据
            Set<Long> adminGroupIdSet = afterDataMap.keySet();
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
                return PermResult.ok();
            }
            // Maps each group id, as a string, to its "delAdmGrpFunperm" and "addAdmGrpFunperm"
            // differences. A group appears only when at least one of the two is non-empty.
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            Map<Long /*usergroup_id*/, Set<AdmGrpFunperm>> preDataMap = new HashMap<>(8);//保存之前的全部数据
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                String uncompress = StrUtil.uncompress(preDataMapStr);//解压-json字符串
                // The TypeReference keeps the generic types, so keys are read as Long and values
                // as sets of AdmGrpFunperm. A raw Map would give String keys, and then lookups by
                // Long would miss.
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long /*usergroup_id*/, Set<AdmGrpFunperm>>>() {
                }));
            }
            // Only groups that still have saved rows are compared; a group that exists only in the
            // snapshot is not visited here.
            for (Long adminGroupId : adminGroupIdSet) {
                Set<AdmGrpFunperm> pre = null == preDataMap.get(adminGroupId) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                Set<AdmGrpFunperm> after = null == afterDataMap.get(adminGroupId) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                // Guava difference views over pre and after: del holds entries that were removed,
                // and add holds entries that were new. Example: pre {p1,p2} and after {p2,p3} give
                // del {p1} and add {p3}.
                Sets.SetView<AdmGrpFunperm> del = Sets.difference(pre, after);
                Sets.SetView<AdmGrpFunperm> add = Sets.difference(after, pre);
                if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add)) {
                    continue;
                }
                String adminGroupIdStr = String.valueOf(adminGroupId);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpFunperm", del);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("addAdmGrpFunperm", add);
            }

            // Every group from the saved data is passed as a main id, including groups whose diff
            // is empty; the diff map carries the actual changes.
            AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
                .with(AdmGrpOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                .with(AdmGrpOperationReq::setCurAppNum, req.getCurAppNum())
                .with(AdmGrpOperationReq::setCurFormNum, req.getCurFormNum())
                .with(AdmGrpOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                .with(AdmGrpOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                .with(AdmGrpOperationReq::setDiffContentMap, saveDiffMap)
                .with(AdmGrpOperationReq::setPermLogReq, req.getPermLogReq())
                .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap())
                .build());
            // The extension hook runs only after saveOrDel has returned normally.
            super.afterMainEntitySaveExt(req);
        } catch (Exception e) {
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    @Override
    public PermResult afterDel(PermOperationReq reqOri) {
        try {
            // The rows are already gone, so the group ids come from the decoded snapshot, not from
            // the database.
            AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
            Set<String> mainIdSet = req.getMainIdSet();
            if (null == mainIdSet || mainIdSet.isEmpty()) {
                return PermResult.ok();
            }

            Map<Long /*usergroup_id*/, Set<AdmGrpFunperm>> preDataMap = new HashMap<>(8);//删除之前的全部数据
            String preDataMapStr = req.getPreDataMapStr();
            if (StringUtils.isNotEmpty(preDataMapStr)) {
                String uncompress = StrUtil.uncompress(preDataMapStr);//解压-json字符串
                preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long /*usergroup_id*/, Set<AdmGrpFunperm>>>() {
                }));
            }
            Set<Long> adminGroupIdSet = preDataMap.keySet();
            if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
                return PermResult.ok();
            }

            // Re-queries by group id; any rows a group still has are subtracted from its snapshot
            // set.
            Map<Long /*usergroup_id*/, Set<AdmGrpFunperm>> afterDataMap = getAdmGrpFunpermSetMap(new GetAdmGrpFunpermReq(null,
                adminGroupIdSet, null, null, null, null, null, null, null));
            Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
            for (Long adminGroupId : adminGroupIdSet) {
                Set<AdmGrpFunperm> pre = null == preDataMap.get(adminGroupId) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
                Set<AdmGrpFunperm> after = null == afterDataMap.get(adminGroupId) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
                // Only removed entries are recorded, since a delete cannot add rows.
                Sets.SetView<AdmGrpFunperm> del = Sets.difference(pre, after);
                if (CollectionUtils.isEmpty(del)) {
                    continue;
                }
                String adminGroupIdStr = String.valueOf(adminGroupId);
                saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpFunperm", del);
            }
            // All groups from the snapshot are passed on, even those with no removed entries.
            AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
                .with(AdmGrpOperationReq::setMainIdSet, adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
                .with(AdmGrpOperationReq::setCurAppNum, req.getCurAppNum())
                .with(AdmGrpOperationReq::setCurFormNum, req.getCurFormNum())
                .with(AdmGrpOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                .with(AdmGrpOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                .with(AdmGrpOperationReq::setDiffContentMap, saveDiffMap)
                .with(AdmGrpOperationReq::setPermLogReq, req.getPermLogReq())
                .with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
                .with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap())
                .build());
            super.afterDelExt(req);
        } catch (Exception e) {
            log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * Applies deletions before additions. A failed delete returns at once, so nothing is added
     * after it. Both steps go through genOperateOptionAndExec with the same cache, check and log
     * settings.
     */
    public static PermResult saveByAdmGrp(AdmGrpOperationReq req) {
        String curAppNum = req.getCurAppNum();
        String curFormNum = req.getCurFormNum();
        String operEntNum = "perm_admingroupfunperm";
        String needClearAllCache = req.getNeedClearAllCache();
        String alreadyCheckBusiParam = req.getAlreadyCheckBusiParam();
        String doDelExcessData = req.getDoDelExcessData();
        Boolean entSavePermlog = req.getEntSavePermlog();
        PermLogReq permLogReq = req.getPermLogReq();
        String permLogInterfaceMethod = "AdmGrpFunpermService.saveByAdmGrp";

        Map<String /*usergroup_id*/, Set<AdmGrpFunperm>> willDelFunpermMap = req.getWillDelFunpermMap();
        if (null != willDelFunpermMap && !willDelFunpermMap.isEmpty()) {
            Set<Long> admGrpIdSet = new HashSet<>(8);
            Set<String> appIdSet = new HashSet<>(8);
            Set<String> entNumSet = new HashSet<>(8);
            Set<String> permItemIdSet = new HashSet<>(8);
            Set<String> uniqueStrSet = new HashSet<>(8);
            // Gathers per-column value sets for the database query and exact tuple keys for the
            // in-memory filter. Entries with an empty key or an empty set are skipped.
            for (Map.Entry<String, Set<AdmGrpFunperm>> one : willDelFunpermMap.entrySet()) {
                String adminGroupId = one.getKey();
                Set<AdmGrpFunperm> value = one.getValue();
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
                    continue;
                }
                // Group ids arrive as string keys, so a non-numeric key throws here.
                admGrpIdSet.add(Long.valueOf(adminGroupId));
                for (AdmGrpFunperm innerOne : value) {
                    String appId = innerOne.getAppId();
                    String entNum = innerOne.getEntNum();
                    String permItemId = innerOne.getPermItemId();
                    appIdSet.add(appId);
                    entNumSet.add(entNum);
                    permItemIdSet.add(permItemId);
                    // This key must keep the format that getAdmGrpFunpermMap compares against.
                    uniqueStrSet.add(adminGroupId + "|" + appId + "|" + entNum + "|" + permItemId);
                }
            }
            if (null != admGrpIdSet && !admGrpIdSet.isEmpty()) {
                // Query by the union of columns, then narrow to exact tuples through uniqueStrSet.
                Map<Long, AdmGrpFunperm> dataMap = getAdmGrpFunpermMap(new GetAdmGrpFunpermReq(null, admGrpIdSet, null, appIdSet,
                    null, entNumSet, permItemIdSet, null, uniqueStrSet));
                if (null != dataMap && !dataMap.isEmpty()) {
                    // Loads only the id field, by row id, and passes those objects to the delete
                    // operation.
                    DynamicObject[] dynArr = BusinessDataServiceHelper.load(operEntNum, "id"
                        , new QFilter[]{new QFilter("id", "in", dataMap.keySet())});
                    if (null != dynArr && !Objects.equals(0, dynArr.length)) {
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
                            .with(PermOperationReq::setPermLogOp, "delete")//删除
                            .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getDel())
                            .with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod)
                            .build());
                        if (!delRes.isOk()) {
                            return delRes;
                        }
                    }
                }
            }
        }
        Map<String /*usergroup_id*/, Set<AdmGrpFunperm>> willAddFunpermMap = req.getWillAddFunpermMap();
        if (null != willAddFunpermMap && !willAddFunpermMap.isEmpty()) {
            // A missing base-data response, or a missing map, falls back to empty, so the lookups
            // below return null references.
            GetBaseDataDynMapResp baseDataDynMapResp = null == req.getBaseDataDynMapResp() ? new GetBaseDataDynMapResp() : req.getBaseDataDynMapResp();
            Map<Object /*id*/, DynamicObject> appDynMap = null == baseDataDynMapResp.getAppDynMap() ? new HashMap<>(0) : baseDataDynMapResp.getAppDynMap();
            Map<Object /*id*/, DynamicObject> entDynMap = null == baseDataDynMapResp.getEntDynMap() ? new HashMap<>(0) : baseDataDynMapResp.getEntDynMap();
            Map<Object /*id*/, DynamicObject> permItemDynMap = null == baseDataDynMapResp.getPermItemDynMap() ? new HashMap<>(0) : baseDataDynMapResp.getPermItemDynMap();
            List<DynamicObject> dynList = new ArrayList<>(willAddFunpermMap.size());
            DynamicObject dyn = null;
            for (Map.Entry<String, Set<AdmGrpFunperm>> one : willAddFunpermMap.entrySet()) {
                String adminGroupId = one.getKey();
                Set<AdmGrpFunperm> value = one.getValue();
                if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
                    continue;
                }
                for (AdmGrpFunperm innerOne : value) {
                    // Each requested entry becomes one new row carrying both the id fields and,
                    // where available, the referenced base-data object.
                    dyn = BusinessDataServiceHelper.newDynamicObject(operEntNum);
                    dyn.set("usergroup_id", adminGroupId);
                    String appId = innerOne.getAppId();
                    dyn.set("app_id", appId);
                    dyn.set("app", appDynMap.get(appId));
                    String entNum = innerOne.getEntNum();
                    dyn.set("entitynum_id", entNum);
                    dyn.set("entitynum", entDynMap.get(entNum));
                    String permItemId = innerOne.getPermItemId();
                    dyn.set("permitem_id", permItemId);
                    dyn.set("permitem", permItemDynMap.get(permItemId));
                    dynList.add(dyn);
                }
            }

            // All new rows for all groups are saved in a single "save" operation, logged under
            // this method's name.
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
                .with(PermOperationReq::setPermLogOp, "save")//保存
                .with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getSave())
                .with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod)
                .build());
            if (!addRes.isOk()) {
                return addRes;
            }
        }
        return PermResult.ok();
    }
}
