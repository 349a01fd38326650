package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.BatchCheckPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Base permission service. Most methods delegate to the permission caches and helpers. The
 * admin-range checks below cache per-admin results in CacheMrg, which the user-group assignment
 * methods clear when data changes.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

    public StringBuilder generateBizRolesSql(Set<Long> bizRoleIds) {
        return PermDataMigrationUtils.generateBizRolesSql(bizRoleIds);
    }

    public Map<String, Boolean> getListViewHasPermBtnList(long userId, String appId, String formNum) {
        return BatchCheckPermCache.getCache4UserHasPermBtns(true, userId, 0, 0, appId, formNum);
    }

    public Map<String, Boolean> getBillViewHasPermBtnList(long userId, long dimObjId, long assistDimObjId, String appId, String formNum) {
        return BatchCheckPermCache.getCache4UserHasPermBtns(false, userId, dimObjId, assistDimObjId, appId, formNum);
    }

    /**
     * Without an appId, every app that checks permission on the form's entity is queried and the
     * results are merged. With an appId, only that app is queried, using formNum rather than the
     * entity number. The param map is built once so all per-app calls share the same app and
     * entity lookups.
     */
    @Deprecated
    public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum) {
        Map<String, Boolean> result = new HashMap<>(8);
        Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
        Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
        extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(formNum));
        extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
        Map<String, Object> paramMap = new HashMap<>(8);
        paramMap.put("entOriAppIdMap", entOriAppIdMap);
        paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
        if (StringUtils.isNotEmpty(appId)) {
            return getHasPermItems(userId, appId, formNum, paramMap);
        }
        String entityNum = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
        // No app checks permission on this entity, so the result is an empty map rather than null.
        if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {
            return result;
        }
        for (String checkPermAppId : allCheckPermAppIds) {
            Map<String, Boolean> tempResult = getHasPermItems(userId, checkPermAppId, entityNum, paramMap);
            if (tempResult == null || tempResult.isEmpty()) {
                continue;
            }
            for (Map.Entry<String, Boolean> entry : tempResult.entrySet()) {
                String key = entry.getKey();
                Boolean val = entry.getValue();
                // Merge across apps is an OR: once a key is true it stays true. A later false
                // never overwrites it, but a later true replaces an earlier false. For example,
                // app A {save:false} then app B {save:true} gives save=true, and the reverse order
                // gives the same.
                if (Boolean.TRUE.equals(result.get(key))) {
                    continue;
                }
                result.put(key, val);
            }
        }
        return result;
    }

    public Map<String, Boolean> getHasPermItems(Long userId, String appId, String formNum, Map<String, Object> paramMap) {
        Map<String, Boolean> result = BatchCheckPermCache.getCache4UserHasPermItems(true, userId, 0, 0, appId, formNum, paramMap);
        return result;
    }

    public Map<String, Boolean> getHasPermItems(Long userId, long dimId, long assistDimId, String appId, String formNum) {
        return BatchCheckPermCache.getCache4UserHasPermItems(false, userId, dimId, assistDimId, appId, formNum);
    }

    public Map<String, List<String>> getCheckPermAllUserAppEntMap() {
        return PermCommonUtil.getCheckPermAllUserAppEntMap();
    }

    /**
     * Type "10" admins get the all-orgs flag with an empty list. Type "20" admins get an explicit
     * list whose flag is always false, except when both ranges are full. Any other user gets false
     * with an empty list.
     */
    public HasPermOrgResult getAdminChargeOrgAndBizUnit(Long adminUserId) {
        boolean enableOldAdmin = PermCommonUtil.hasEnableOldAdmin();
        HasPermOrgResult result = null;
        List<Long> hasPermOrgs = new ArrayList<>();

        // Type "10" is tested first, so a user matching both types is treated as type "10".
        if (isAdminUser(adminUserId, "10")) {
            // 类型10的管理员管辖全部组织
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
        } else if (isAdminUser(adminUserId, "20")) {
            if (!enableOldAdmin) {
                HasPermOrgResult chargeOrgResult = AdminPermCache.getAdminChargeOrgRange(adminUserId, "01");
                HasPermOrgResult chargeBizUnitResult = AdminPermCache.getAdminChargeOrgRange(adminUserId, "15");
                boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm(),
                        chargeAllBizUnit = chargeBizUnitResult.hasAllOrgPerm();
                // The all-perm flag is returned only when both views "01" and "15" are fully
                // covered. If just one is full, it is expanded to every org in that view, so
                // callers receive a concrete list.
                if (chargeAllOrg && chargeAllBizUnit) {
                    result = new HasPermOrgResultImpl(true, new ArrayList<>());
                } else {
                    List<Long> chargeOrgList = chargeAllOrg ? getAllOrg("01") : chargeOrgResult.getHasPermOrgs(),
                            chargeBizUnitList = chargeAllBizUnit ? getAllOrg("15") : chargeBizUnitResult.getHasPermOrgs();
                    // The two lists are concatenated without de-duplication, so an org present in
                    // both views appears twice.
                    chargeOrgList.addAll(chargeBizUnitList);
                    result = new HasPermOrgResultImpl(false, chargeOrgList);
                }
            } else {
                // In this branch the biz units come straight from perm_admin's bizlist rather than
                // from the "15" range. The flag is always false, even when all orgs are charged.
                HasPermOrgResult chargeOrgResult = getUserChargeAdminOrgs(adminUserId);
                List<Long> bizUnits = new ArrayList<>();
                // The query is flattened over bizlist, giving one row per entry of the admin's
                // record.
                DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(), "perm_admin",
                        "id, bizlist.biznumber orgid", new QFilter[]{new QFilter("user", "=", adminUserId)}, null);
                if (doc != null && doc.size() > 0) {
                    for (int i = 0; i < doc.size(); i++) {
                        DynamicObject dObj = doc.get(i);
                        Long orgId = dObj.getLong("orgid");
                        // Rows whose orgid is 0 are skipped, so they never enter the list.
                        if (orgId == 0) {
                            continue;
                        }
                        bizUnits.add(orgId);
                    }
                }
                boolean chargeAllOrg = chargeOrgResult.hasAllOrgPerm();
                List<Long> chargeOrgList = chargeAllOrg ? getAllOrg("01") : chargeOrgResult.getHasPermOrgs();
                bizUnits.addAll(chargeOrgList);
                result = new HasPermOrgResultImpl(false, bizUnits);
            }
        } else {
            // 既非类型10也非类型20的管理员不管辖任何组织
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
        }
        return result;
    }

    /**
     * Returns the ids of orgs in the structure of the given view number. Entries without an org
     * are skipped, and the result is empty when the view has no structure rows.
     */
    private List<Long> getAllOrg(String orgViewType) {
        QFilter viewFilter = new QFilter("view.number", "=", orgViewType);
        QFilter[] filters = new QFilter[]{viewFilter};
        Map<Object, DynamicObject> structureMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", "org", filters);
        // 如果运营体系中没有数据，则不需要去查询组织
        if (CollectionUtils.isEmpty(structureMap)) {
            return new ArrayList<>();
        }
        List<Long> allOrgIds = new ArrayList<Long>(structureMap.size());
        for (DynamicObject structureObj : structureMap.values()) {
            DynamicObject orgObj = structureObj.getDynamicObject("org");
            if (orgObj != null) {
                allOrgIds.add(orgObj.getLong("id"));
            }

        }
        return allOrgIds;
    }

    /**
     * <pre>
     * 修改单据状态时判断修改的数据是否都在当前管理员的管辖范围内, 并给出提示信息:
     * 可以传入"业务组织"或"组织属性"
     *
     * 针对批量选择的单据,把在管辖范围内和不在管辖范围内的行分开
     *
     * @param model 视图值模型
     * @param view 表单界面
     * @param orgIdProperty 组织id对应的弱类型字段标识
     * @param orgDymProperty 组织对应的动态属性字段标识
     *
     * @param selectrows 选择的行下标
     * @param currUserId 操作的管理员id
     * @param opName 当前操作

     * @return result[0] 选择的行中能管辖的组织行下标
     *         result[1] 选择的行中不能管辖的组织行下标
     *
     */
    public int[][] checkAdminChargeOrgsAndHint(IDataModel model, IFormView view, String orgIdProperty,
                                               String orgDymProperty, int[] selectrows, long currUserId, String opName) {
        // result[0] holds the chargeable rows and result[1] the rest; either slot stays null when
        // it has no rows. The range is cached under "type_userId". The value is either the marker
        // "chargeAllOrgAndBizUnit" or a JSON array of org ids.
        int[][] result = new int[2][];
        String cacheType = CacheMrg.getType4AdminChargeOrgs();
        String cacheKey = cacheType + "_" + currUserId;
        String cache = CacheMrg.getCache(cacheType, cacheKey);
        List<Long> adminChargeOrgs = null;
        if (StringUtils.isNotEmpty(cache)) {
            // When the admin charges everything, all selected rows are returned as chargeable and
            // no notification is shown.
            if ("chargeAllOrgAndBizUnit".equals(cache)) {
                result[0] = selectrows;
                return result;
            }
            adminChargeOrgs = JSON.parseArray(cache, Long.class);
        } else {
            HasPermOrgResult orgResult = getAdminChargeOrgAndBizUnit(currUserId);
            if (orgResult.hasAllOrgPerm()) {
                result[0] = selectrows;
                CacheMrg.putCache(cacheType, cacheKey, "chargeAllOrgAndBizUnit");
                return result;
            }
            adminChargeOrgs = orgResult.getHasPermOrgs();
            cache = JSON.toJSONString(adminChargeOrgs);
            CacheMrg.putCache(cacheType, cacheKey, cache);
        }
        // An empty range puts every selected row in result[1] and returns before any notification
        // is shown.
        if (adminChargeOrgs.isEmpty()) {
            result[1] = selectrows;
            return result;
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        Long orgId = null;
        for (int row : selectrows) {
            // A non-empty orgIdProperty takes precedence, and its value is parsed as a decimal
            // long. Otherwise the org object's primary key is used.
            if (StringUtils.isNotEmpty(orgIdProperty)) {
                String value = (String) model.getValue(orgIdProperty, row);
                // Rows with no org are counted as chargeable, not rejected.
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                orgId = Long.parseLong(value);
            } else {
                DynamicObject value = (DynamicObject) model.getValue(orgDymProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                orgId = (Long) value.getPkValue();
            }
            if (adminChargeOrgs.contains(orgId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            // 提示管辖不了的组织名称
            int dontChargeOrgsCount = result[1].length;
            StringBuilder builder = new StringBuilder();
            // At most three names are listed. With three or fewer, the message starts with the
            // "组织：" label. With more, the label is omitted and a count suffix follows the names.
            // For example, 5 rows give three names followed by "等5个组织".
            int threshold = Math.min(dontChargeOrgsCount, 3);
            if (dontChargeOrgsCount <= 3) {
                builder.append(ResManager.loadKDString("组织", "AbstractPermissionServiceImpl_35", "bos-mservice-permission", new Object[0])).append("：");
            }
            for (int index = 0; index < threshold; index++) {
                // Names are always read from orgDymProperty, even when the check itself used
                // orgIdProperty.
                DynamicObject org = (DynamicObject)model.getValue(orgDymProperty, result[1][index]);
                if (org != null) {
                    String orgName = org.getString("name");
                    builder.append("“").append(orgName).append("”，");
                }
            }
            // Removes the last separator appended: the trailing "，" after a name, or the "：" when
            // no name was added.
            builder.deleteCharAt(builder.length() - 1);
            if (dontChargeOrgsCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个组织", "AbstractPermissionServiceImpl_36", "bos-mservice-permission", new Object[0]), dontChargeOrgsCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[]{opName}));
            view.showErrorNotification(builder.toString());
        }

        return result;
    }

    /**
     * <pre>
     * 修改单据状态时判断修改的数据是否都在当前管理员的管辖范围内, 并给出提示信息:
     * 可以传入"用户id"或"用户标签"
     *
     * 针对批量选择的单据,把在管辖范围内和不在管辖范围内的行分开
     *
     * @param model 视图值模型
     * @param view 表单界面
     * @param userIdProperty 用户id对应的弱类型字段标识
     * @param userDymProperty 用户对应的动态属性字段标识
     * @param selectrows 选择的行下标
     * @param currUserId 操作的管理员id
     * @param opName 当前操作
     *
     * @return result[0] 选择的行中能管辖的用户行下标
     *         result[1] 选择的行中不能管辖的用户行下标
     */
    @Deprecated
    public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String userIdProperty,
                                                String userDymProperty, int[] selectrows, long currUserId, String opName) {
        // This cache key is the bare user id, with no type prefix, and holds a JSON array of user
        // ids. The entry-based variant shares the same key.
        int[][] result = new int[2][];

        String cacheType = CacheMrg.getTypeAdminChargeUsers();
        String cacheKey = String.valueOf(currUserId);
        String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
        List<Long> adminChargeUsersList = new ArrayList<>(1);
        if (StringUtils.isEmpty(cachedStr)) {
            UserScopeResult adminChargeUser = this.getAdminChargeUser(currUserId, true);
            adminChargeUsersList.addAll(adminChargeUser.getUserIDs());
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(adminChargeUsersList));
        } else {
            List<Long> userIdsList = JSON.parseArray(cachedStr, Long.class);
            if (userIdsList != null) {
                adminChargeUsersList.addAll(userIdsList);
            }
        }
        // An empty charge list puts every selected row in result[1] and returns without a
        // notification.
        if (adminChargeUsersList.isEmpty()) {
            result[1] = selectrows;
            return result;
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        Long userId = null;
        for (int row : selectrows) {
            if (StringUtils.isNotEmpty(userIdProperty)) {
                String value = (String) model.getValue(userIdProperty, row);
                // Rows with no user are counted as chargeable.
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = Long.parseLong(value);
            } else {
                DynamicObject value = (DynamicObject) model.getValue(userDymProperty, row);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = (Long) value.getPkValue();
            }
            if (adminChargeUsersList.contains(userId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            // 提示管辖不了的用户名称
            int dontChargeUsersCount = result[1].length;
            StringBuilder builder = new StringBuilder();
            int threshold = Math.min(dontChargeUsersCount, 3);
            if (dontChargeUsersCount <= 3) {
                builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39", "bos-mservice-permission", new Object[0])).append("：");
            }
            for (int index = 0; index < threshold; index++) {
                // Names are always read from userDymProperty, even when the check used
                // userIdProperty.
                DynamicObject user = (DynamicObject)model.getValue(userDymProperty, result[1][index]);
                if (user != null) {
                    String userName = user.getString("name");
                    builder.append("“").append(userName).append("”，");
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            if (dontChargeUsersCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个用户", "AbstractPermissionServiceImpl_37", "bos-mservice-permission", new Object[0]), dontChargeUsersCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[]{opName}));
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    /**
     * <pre>
     * 修改单据状态时判断修改的数据是否都在当前管理员的管辖范围内, 并给出提示信息:
     * 可以传入"用户id"或"用户标签"
     *
     * 针对批量选择的单据,把在管辖范围内和不在管辖范围内的行分开
     *
     * @param model 视图值模型
     * @param view 表单界面
     * @param entryentityFlag 分录标识
     * @param userIdProperty 用户id对应的弱类型字段标识
     * @param userDymProperty 用户对应的动态属性字段标识
     * @param selectrows 选择的行下标
     * @param currUserId 操作的管理员id
     * @param opName 当前操作
     *
     * @return result[0] 选择的行中能管辖的用户行下标
     *         result[1] 选择的行中不能管辖的用户行下标
     */
    public int[][] checkAdminChargeUsersAndHint(IDataModel model, IFormView view, String entryentityFlag, String userIdProperty,
                                                String userDymProperty, int[] selectrows, long currUserId, String opName) {
        // Rows are read from the named entry collection instead of the model's row values. Unlike
        // the list-based variant, an empty charge set does not return early. Each row that has a
        // user lands in result[1] and triggers the notification.
        int[][] result = new int[2][];
        // With no entry flag, every selected row is reported as not chargeable and no notification
        // is shown.
        if (StringUtils.isEmpty(entryentityFlag)) {
            result[1] = selectrows;
            return result;
        }
        String cacheType = CacheMrg.getTypeAdminChargeUsers();
        String cacheKey = String.valueOf(currUserId);
        String cachedStr = CacheMrg.getCache(cacheType, cacheKey);
        // A set keeps the per-row membership checks constant-time.
        Set<Long> adminChargeUsersSet = new HashSet<>(1);
        if (StringUtils.isEmpty(cachedStr)) {
            UserScopeResult adminChargeUser = this.getAdminChargeUser(currUserId, true);
            adminChargeUsersSet.addAll(adminChargeUser.getUserIDs());
            CacheMrg.putCache(cacheType, cacheKey, JSON.toJSONString(adminChargeUsersSet));
        } else {
            List<Long> userIdsList = JSON.parseArray(cachedStr, Long.class);
            if (userIdsList != null) {
                adminChargeUsersSet.addAll(userIdsList);
            }
        }
        List<Integer> chargeRows = new ArrayList<>(8);
        List<Integer> dontChargeRows = new ArrayList<>(8);
        Long userId = null;
        DynamicObject dyn;
        DynamicObjectCollection doc = model.getEntryEntity(entryentityFlag);
        for (int row : selectrows) {
            dyn = null;
            // A row index beyond the entry size, or a missing entry, is counted as chargeable.
            if (doc != null && row < doc.size()) {
                dyn = doc.get(row);
            }
            if (null == dyn) {
                chargeRows.add(row);
                continue;
            }
            if (StringUtils.isNotEmpty(userIdProperty)) {
                String value = dyn.getString(userIdProperty);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = Long.parseLong(value);
            } else {
                DynamicObject value = dyn.getDynamicObject(userDymProperty);
                if (value == null) {
                    chargeRows.add(row);
                    continue;
                }
                userId = (Long) value.getPkValue();
            }
            if (adminChargeUsersSet.contains(userId)) {
                chargeRows.add(row);
            } else {
                dontChargeRows.add(row);
            }
        }
        if (!chargeRows.isEmpty()) {
            result[0] = chargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }
        if (!dontChargeRows.isEmpty()) {
            result[1] = dontChargeRows.stream().mapToInt(Integer::valueOf).toArray();
        }

        if (result[1] != null) {
            // 提示管辖不了的用户名称
            int dontChargeUsersCount = result[1].length;
            StringBuilder builder = new StringBuilder();
            int threshold = Math.min(dontChargeUsersCount, 3);
            if (dontChargeUsersCount <= 3) {
                builder.append(ResManager.loadKDString("用户", "AbstractPermissionServiceImpl_39", "bos-mservice-permission", new Object[0])).append("：");
            }
            DynamicObject user;
            for (int index = 0; index < threshold; index++) {
                // Every index in result[1] came from a row read from doc, so it lies within doc's
                // size.
                dyn = doc.get(result[1][index]);
                if (null != dyn) {
                    user = dyn.getDynamicObject(userDymProperty);
                    if (user != null) {
                        String userName = user.getString("name");
                        builder.append("“").append(userName).append("”，");
                    }
                }
            }
            builder.deleteCharAt(builder.length() - 1);
            if (dontChargeUsersCount > 3) {
                builder.append(String.format(ResManager.loadKDString("等%1$s个用户", "AbstractPermissionServiceImpl_37", "bos-mservice-permission", new Object[0]), dontChargeUsersCount));
            }
            builder.append(ResManager.loadKDString("不在当前管理员的管辖范围内，无法%s。", "AbstractPermissionServiceImpl_38", "bos-mservice-permission", new Object[]{opName}));
            view.showErrorNotification(builder.toString());
        }
        return result;
    }

    public boolean hasEnableOldDataRule(){
        return PermCommonUtil.hasEnableOldDataRule();
    }

    public List<AdminInfo> getTopAdminInfo() {
        return AdminGroupService.getTopAdminInfo();
    }

    public QFilter getViewPermFilter(Long userId, String appId, String entityNum) {
        return PermFilterUtil.getViewPermFilter(userId, appId, entityNum);
    }

    /**
     * A -1 code returns immediately and leaves caches untouched. Otherwise the data map must carry
     * a boolean "dataChange". When it is true, all permission caches and the old-admin flag are
     * cleared, so cached admin ranges such as those used above are rebuilt.
     */
    public PermResult userAssignUserGroup(UserAssignUserGroupReq req) {
        PermResult permResult = UserGroupService.userAssignUserGroup(req);
        if (-1 == permResult.getCode()){
            return permResult;
        }
        Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
        boolean dataChange = (boolean)dataMap.get("dataChange");
        if (dataChange){
            // 清除权限缓存
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
        }
        return permResult;
    }

    /**
     * This variant returns the service result as-is and does no cache clearing here.
     */
    public PermResult userAssignUserGroupWithPermLog(List<UserAssignUserGroupReq> req, PermLogReq permLogReq) {
        return UserGroupService.userAssignUserGroupWithPermLog(req,permLogReq);
    }

    /**
     * Same rules as userAssignUserGroup: a -1 code returns early, and "dataChange" must be present
     * and decides whether the caches are cleared.
     */
    public PermResult userGroupsAssignUser(UserGroupAssignUserReq req) {
        PermResult permResult = UserGroupService.userGroupsAssignUser(req);
        if (-1 == permResult.getCode()){
            return permResult;
        }
        Map<String, Object> dataMap = (Map<String, Object>) permResult.getData();
        boolean dataChange = (boolean)dataMap.get("dataChange");
        if (dataChange){
            // 清除权限缓存
            CacheMrg.clearAllCache();
            CacheMrg.clearHasEnableOldAdmin();
        }
        return permResult;
    }
}
