/*
 * Reads, writes and reports on the rows that add single users to an admin group's range.
 * saveByAdmGrp turns a request's will-delete and will-add maps into a delete and then a save, each
 * run through CommonService by exec with the caller's app, form, cache and log settings. After
 * those operations, both hooks compare the rows serialized before the change with the rows stored
 * now. They pass only the groups that differ to AdminGroupService.saveOrDel. The row lookups in
 * saveByAdmGrp and afterChange go through query, which also backs getAdmGrpOrgAddUserSetMap.
 */
package kd.bos.permission.service.admingroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.CommonService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * The users added to the range of an admin group besides its orgs (perm_admingrouporgadduser), and the
 * hooks after their save and delete.
 */
public class AdmGrpOrgAddUserService implements IPermExt {

    /**
     * Entity number used for the query, the load, the new objects and the operation's entity.
     */
    private static final String PERM_ADMINGROUPORGADDUSER = "perm_admingrouporgadduser";

    /** The rows matching the request, by group. */
    public static Map<Long, Set<AdmGrpOrgAddUser>> getAdmGrpOrgAddUserSetMap(GetAdmGrpOrgAddUserReq req) {
        Map<Long, Set<AdmGrpOrgAddUser>> map = new HashMap<>(8);
        for (AdmGrpOrgAddUser one : query(req)) {
            // A group with no matching rows never gets a key, so callers see it as absent rather
            // than as an empty set.
            map.computeIfAbsent(one.getAdminGroupId(), k -> new HashSet<>(8)).add(one);
        }
        return map;
    }

    /** Deletes the will-delete pairs, then adds the will-add pairs (maps keyed by group id); the first failure is returned. */
    public static PermResult saveByAdmGrp(AdmGrpOperationReq req) {
        Map<String, Set<AdmGrpOrgAddUser>> willDelMap = req.getWillDelOrgAddUserMap();
        if (null != willDelMap && !willDelMap.isEmpty()) {
            Set<Long> admGrpIdSet = new HashSet<>(8);
            Set<Long> userIdSet = new HashSet<>(8);
            // The SQL filters on group ids and user ids separately, which matches every
            // combination. Deleting user 10 from group 1 and user 20 from group 2 would also hit
            // rows (1,20) and (2,10). The "groupId|userId" strings make query keep only the exact
            // pairs.
            Set<String> uniqueStrSet = new HashSet<>(8);
            willDelMap.forEach((admGrpId, users) -> {
                if (StringUtils.isEmpty(admGrpId) || null == users || users.isEmpty()) {
                    return;
                }
                // Blank keys and empty sets were skipped above; a key that is not a number makes
                // Long.valueOf throw.
                admGrpIdSet.add(Long.valueOf(admGrpId));
                for (AdmGrpOrgAddUser one : users) {
                    userIdSet.add(one.getUserId());
                    uniqueStrSet.add(admGrpId + "|" + one.getUserId());
                }
            });
            // With no usable group left, the delete step is skipped and saving goes on.
            if (!admGrpIdSet.isEmpty()) {
                Set<Long> ids = new HashSet<>(8);
                query(new GetAdmGrpOrgAddUserReq(null, admGrpIdSet, null, userIdSet, null, uniqueStrSet))
                        .forEach(x -> ids.add(x.getId()));
                if (!ids.isEmpty()) {
                    // The matched ids are loaded again as entities, because exec hands
                    // DynamicObjects to the delete operation, not query rows.
                    DynamicObject[] dynArr = BusinessDataServiceHelper.load(PERM_ADMINGROUPORGADDUSER, "id",
                            new QFilter[]{new QFilter("id", "in", ids)});
                    PermResult delRes = exec(req, "delete", dynArr, ConstantsHelper.getDel());
                    // A failed delete returns at once, so none of the additions are attempted.
                    if (!delRes.isOk()) {
                        return delRes;
                    }
                }
            }
        }
        Map<String, Set<AdmGrpOrgAddUser>> willAddMap = req.getWillAddOrgAddUserMap();
        if (null != willAddMap && !willAddMap.isEmpty()) {
            // User objects preloaded by the caller are reused when present; a user missing from
            // the map is set by id alone.
            Map<Object, DynamicObject> userDynMap = null == req.getBaseDataDynMapResp()
                    || null == req.getBaseDataDynMapResp().getUserDynMap() ? new HashMap<>(0)
                    : req.getBaseDataDynMapResp().getUserDynMap();
            List<DynamicObject> dynList = new ArrayList<>(8);
            willAddMap.forEach((admGrpId, users) -> {
                // Only blank keys and null sets are skipped; an empty set simply adds no rows.
                if (StringUtils.isEmpty(admGrpId) || null == users) {
                    return;
                }
                for (AdmGrpOrgAddUser one : users) {
                    DynamicObject dyn = BusinessDataServiceHelper.newDynamicObject(PERM_ADMINGROUPORGADDUSER);
                    dyn.set("usergroup_id", Long.valueOf(admGrpId));
                    DynamicObject user = userDynMap.get(one.getUserId());
                    dyn.set("user", null == user ? one.getUserId() : user);
                    dynList.add(dyn);
                }
            });
            // The new rows of all groups go into a single save operation, and its failure becomes
            // the method's result.
            PermResult addRes = exec(req, "save", dynList.toArray(new DynamicObject[0]), ConstantsHelper.getSave());
            if (!addRes.isOk()) {
                return addRes;
            }
        }
        return PermResult.ok();
    }

    @Override
    public PermResult afterMainEntitySave(PermOperationReq req) {
        // Both hooks cast, so the request must be an AdmGrpOperationReq or a ClassCastException
        // follows.
        return afterChange((AdmGrpOperationReq) req);
    }

    @Override
    public PermResult afterDel(PermOperationReq req) {
        return afterChange((AdmGrpOperationReq) req);
    }

    /**
     * The rows of each group before the operation (the pre-image) against the operated rows now; the groups
     * that changed go to AdminGroupService.saveOrDel, which logs them and clears the caches as the flags say.
     */
    private static PermResult afterChange(AdmGrpOperationReq req) {
        Set<String> mainIdSet = req.getMainIdSet();
        // With no operated rows there is nothing to compare, so the pre-image is not read and
        // nothing is reported.
        if (null == mainIdSet || mainIdSet.isEmpty()) {
            return PermResult.ok();
        }
        Map<Long, Set<AdmGrpOrgAddUser>> preMap = new HashMap<>(8);
        try {
            if (StringUtils.isNotEmpty(req.getPreDataMapStr())) {
                // The pre-image arrives compressed; StrUtil.uncompress restores the JSON, which
                // Jackson reads as group id to set of rows. Any failure in decompression or
                // parsing ends the hook with a KDBizException carrying only the message.
                preMap.putAll(new ObjectMapper().readValue(StrUtil.uncompress(req.getPreDataMapStr()),
                        new TypeReference<HashMap<Long, Set<AdmGrpOrgAddUser>>>() {
                        }));
            }
        } catch (Exception e) {
            throw new KDBizException(e.getMessage());
        }
        // The rows are queried by the operated row ids, not by group. After a delete those rows
        // are gone, so every pre-image row of them counts as removed.
        Map<Long, Set<AdmGrpOrgAddUser>> afterMap = getAdmGrpOrgAddUserSetMap(new GetAdmGrpOrgAddUserReq(mainIdSet, null, null, null, null, null));
        // Groups are taken from both sides, so a group whose rows all went, or that got its first
        // rows, is still compared.
        Set<Long> admGrpIdSet = new HashSet<>(preMap.keySet());
        admGrpIdSet.addAll(afterMap.keySet());
        Map<String, Map<String, Object>> diffContentMap = new HashMap<>(8);
        for (Long admGrpId : admGrpIdSet) {
            Set<AdmGrpOrgAddUser> pre = preMap.getOrDefault(admGrpId, new HashSet<>(0));
            Set<AdmGrpOrgAddUser> after = afterMap.getOrDefault(admGrpId, new HashSet<>(0));
            if (!pre.equals(after)) {
                Map<String, Object> diff = new HashMap<>(2);
                // Sets.difference returns views, which are copied into HashSets; for example, pre
                // {A,B} and after {B,C} give del {A} and add {C}.
                diff.put("delAdmGrpOrgAddUser", new HashSet<>(Sets.difference(pre, after)));
                diff.put("addAdmGrpOrgAddUser", new HashSet<>(Sets.difference(after, pre)));
                // The key is the group id as text, because these keys become the main id set of
                // the follow-up request.
                diffContentMap.put(String.valueOf(admGrpId), diff);
            }
        }
        if (!diffContentMap.isEmpty()) {
            // The follow-up request carries only the changed groups and copies the caller's app,
            // form, cache, excess-data and log settings.
            AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
                    .with(PermOperationReq::setMainIdSet, diffContentMap.keySet())
                    .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                    .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                    .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                    .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                    .with(PermOperationReq::setDiffContentMap, diffContentMap)
                    .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                    .build());
        }
        return PermResult.ok();
    }

    private static PermResult exec(AdmGrpOperationReq req, String op, DynamicObject[] dynArr, String opbtn) {
        // Builds one operation request on perm_admingrouporgadduser. op serves as both the
        // operation key and the logged operation, and the logged interface method is fixed to
        // saveByAdmGrp.
        return CommonService.genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
                .with(PermOperationReq::setCurAppNum, req.getCurAppNum())
                .with(PermOperationReq::setCurFormNum, req.getCurFormNum())
                .with(PermOperationReq::setOperEntnum, PERM_ADMINGROUPORGADDUSER)
                .with(PermOperationReq::setOperationKey, op)
                .with(PermOperationReq::setDataEntities, dynArr)
                .with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
                .with(PermOperationReq::setAlreadyCheckBusiParam, req.getAlreadyCheckBusiParam())
                .with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
                .with(PermOperationReq::setEntSavePermlog, req.getEntSavePermlog())
                .with(PermOperationReq::setPermLogReq, req.getPermLogReq())
                .with(PermOperationReq::setPermLogOp, op)
                .with(PermOperationReq::setPermLogOpbtn, opbtn)
                .with(PermOperationReq::setPermLogInterfaceMethod, "AdmGrpOrgAddUserService.saveByAdmGrp")
                .build());
    }

    /** The rows matching every criterion given; uniqueStrSet keeps only exact "groupId|userId" pairs. */
    private static List<AdmGrpOrgAddUser> query(GetAdmGrpOrgAddUserReq req) {
        // Each non-empty criterion adds one filter and all filters must hold; a request with no
        // criteria reads every row.
        List<QFilter> filters = new ArrayList<>(4);
        if (null != req.getMainIdSet() && !req.getMainIdSet().isEmpty()) {
            // Main ids come as strings and are parsed as Long; a non-numeric id throws
            // NumberFormatException.
            filters.add(new QFilter("id", "in", req.getMainIdSet().stream().map(Long::valueOf).collect(Collectors.toSet())));
        }
        if (null != req.getAdminGroupIdSet() && !req.getAdminGroupIdSet().isEmpty()) {
            filters.add(new QFilter("usergroup", "in", req.getAdminGroupIdSet()));
        }
        if (null != req.getAdminGroupNumSet() && !req.getAdminGroupNumSet().isEmpty()) {
            filters.add(new QFilter("usergroup.number", "in", req.getAdminGroupNumSet()));
        }
        if (null != req.getUserIdSet() && !req.getUserIdSet().isEmpty()) {
            filters.add(new QFilter("user", "in", req.getUserIdSet()));
        }
        if (null != req.getUserNumSet() && !req.getUserNumSet().isEmpty()) {
            filters.add(new QFilter("user.number", "in", req.getUserNumSet()));
        }
        Set<String> uniqueStrSet = req.getUniqueStrSet();
        List<AdmGrpOrgAddUser> result = new ArrayList<>(8);
        // try-with-resources closes the DataSet even when building a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet("AdmGrpOrgAddUserService.query", PERM_ADMINGROUPORGADDUSER,
                "id, usergroup, usergroup.number, usergroup.name, user, user.number, user.name",
                filters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                Long admGrpId = row.getLong("usergroup");
                Long userId = row.getLong("user");
                // The pair string is built from the Long values, so it matches entries such as
                // "1|10". A null or empty set keeps every fetched row.
                if (null != uniqueStrSet && !uniqueStrSet.isEmpty() && !uniqueStrSet.contains(admGrpId + "|" + userId)) {
                    continue;
                }
                result.add(new AdmGrpOrgAddUser(row.getLong("id"), admGrpId, row.getString("usergroup.number"),
                        row.getString("usergroup.name"), userId, row.getString("user.number"), row.getString("user.name")));
            }
        }
        return result;
    }
}
