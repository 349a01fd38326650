package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.PermissionControlType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermDimObjResultImpl;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.User;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

public abstract class AbstractPermissionServiceImpl implements PermissionService {
    private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

    /**
     * @param obj         返回对象
     * @param entityNum   实体Id
     * @param id          查询Id
     * @param errorInfo   错误信息
     * @return 是否成功
     */
    private boolean queryObject(Object obj, String entityNum, Long id, StringBuilder errorInfo) {
        // Copies entity properties onto obj by matching each field name declared on obj's own
        // class (not inherited fields) to a property of the same name. Matching goes through
        // setters, not direct field access.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(id, entityNum);
        //得到类中的所有属性集合
        Field[] fields = obj.getClass().getDeclaredFields();
        Method[] mthArr = obj.getClass().getMethods();
        for (int i = 0; i < fields.length; i++) {
            try {
                String fieldName = fields[i].getName();
                Object value;
                try {
                    // A field with no matching entity property is logged and skipped, so extra
                    // fields on the model do not fail the copy.
                    value = userObj.get(fieldName);
                } catch (ORMDesignException e) {
                    logger.warn(getErrorMessage(), e);
                    continue;
                }
                // Null property values leave the field at whatever the model object already holds.
                if (value != null) {
                    // Multilingual values are reduced to the text for the current locale before
                    // the setter is called.
                    if (value instanceof ILocaleString)
                        value = ((ILocaleString) value).getLocaleValue();
                    // For example, the field "phone" looks for a method named "setPhone".
                    String curMethodName = "set" + upperFirstLetterCase(fields[i].getName());
                    for (Method method : mthArr) {
                        if (method.getName().equals(curMethodName)) {
                            // Reference properties arrive as DynamicObject and are passed as their
                            // id when the setter takes String or Long. For any other parameter
                            // type the DynamicObject itself is passed.
                            if (value instanceof DynamicObject) {
                                if (method.getParameterTypes()[0] == String.class)
                                    value = ((DynamicObject) value).getString("id");
                                else if (method.getParameterTypes()[0] == Long.class)
                                    value = ((DynamicObject) value).getLong("id");
                            }
                            // Only the first method with the setter name is invoked, so an
                            // overloaded setter gets whichever overload getMethods lists first.
                            method.invoke(obj, value);
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // Any other failure stops the copy at this field. Fields set before it stay set on
                // obj, and the message is appended to errorInfo.
                String errorMsg = String.format(
                        ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Fields为：%1$s，主要原因：%2$s",
                                "AbstractPermissionServiceImpl_33","bos-mservice-permission"), fields[i], e.getMessage());
                logger.warn(errorMsg, e);
                errorInfo.append(errorMsg);
                return false;
            }
        }
        return true;
    }

    /**
     * 查询用户对象
     *
     * @param id
     * @param errorInfo
     * @return 返回用户
     */
    public kd.bos.permission.model.User queryUser(Long id, StringBuilder errorInfo) {
        // Returns null when any field copy fails; errorInfo then carries the reason.
        kd.bos.permission.model.User user = new kd.bos.permission.model.User();
        boolean queryResult = queryObject(user, "bos_user", id, errorInfo);
        if (queryResult == false) {
            user = null;
        }
        return user;
    }

    /***
     *查询业务伙伴对象
     * @param id
     * @param errorInfo
     * @return
     */
    public Bizpartner queryBizpartner(Long id, StringBuilder errorInfo) {
        Bizpartner bizpartner = new Bizpartner();
        boolean queryResult = queryObject(bizpartner, "bd_bizpartner", id, errorInfo);
        if (queryResult == false) {
            bizpartner = null;
        }
        return bizpartner;
    }

    /***
     *查询业务伙伴用户对象
     * @param id
     * @param errorInfo
     * @return
     */
    public BizpartnerUser queryBizpartnerUser(Long id, StringBuilder errorInfo) {
        BizpartnerUser bizpartnerUser = new BizpartnerUser();
        boolean queryResult = queryObject(bizpartnerUser, "bos_bizpartneruser", id, errorInfo);
        if (queryResult == false) {
            bizpartnerUser = null;
        }
        return bizpartnerUser;
    }

    /**
     * 将(机构|核算组织)下的功能权限屏蔽赋予用户
     *
     * @param userId                机构下功能权限最终屏蔽的用户
     * @param dimType               维度类型
     * @param dimObjIds             当前机构下功能权限的用户（多个机构）
     * @param appEntityPermItemMap  应用|实体类型|功能权限点
     * @param addOrRemove           添加或撤销
     * @param source                来自哪里0：主数据屏蔽，1：角色批量分配，2：用户批量分配  3: 其他
     * @param bizRoleId             通过逻辑角色分配则记录此参数
     * @return 是否成功
     */
    @Deprecated
    public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
                                   Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
                                   String source, Long bizRoleId) {
        // 不处理source和bizRoleId
        return userDisFuncPerm(userId, dimType, dimObjIds, appEntityPermItemMap, addOrRemove);
    }

    /**
     * @deprecated 接口已过期
     * @param userId                机构下功能权限最终屏蔽的用户
     * @param orgIds             当前机构下功能权限的用户（多个机构）
     * @param appEntityPermItemMap  应用|实体类型|功能权限点
     * @param addOrRemove           添加或撤销
     * @param source                来自哪里0：主数据屏蔽，1：角色批量分配，2：用户批量分配  3: 其他
     * @param bizRoleId             通过逻辑角色分配则记录此参数
     * @return 是否成功
     */
    @Deprecated
    public boolean userDisFuncPerm(Long userId, List<Long> orgIds,
                                   Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove,
                                   String source, Long bizRoleId) {
        // 不处理source和bizRoleId
        return userDisFuncPerm(userId, "bos_org", orgIds, appEntityPermItemMap, addOrRemove);
    }

    /**
     * 将(机构|核算组织)下的功能权限屏蔽赋予用户
     *
     * @param userId                机构下功能权限最终屏蔽的用户
     * @param dimType               维度类型
     * @param dimObjIds             当前机构下功能权限的用户（多个机构）
     * @param appEntityPermItemMap  应用|实体类型|功能权限点
     * @param addOrRemove           添加或撤销
     * @return 是否成功
     */
    public boolean userDisFuncPerm(Long userId, String dimType, List<Long> dimObjIds,
                                   Map<String, Map<String, List<String>>> appEntityPermItemMap, boolean addOrRemove) {
        // A null user or an empty dimension list returns false before any load, save or cache
        // clear.
        if (userId == null || dimObjIds == null || dimObjIds.size() == 0)
            return false;
        // The whole array is used to filter existing rows, but only element 1 is stored on new
        // rows, so it needs at least two entries.
        String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
        if (addOrRemove) {
            //屏蔽
            if (appEntityPermItemMap == null || appEntityPermItemMap.size() == 0)
                return false;
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_disfunperm",
                    "bizapp,entitytype,permitem,bizroleid",
                    new QFilter[]{new QFilter("org", "in", dimObjIds), new QFilter("user", "=", userId), new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo))});
            //取出已经屏蔽的应用、实体对象、权限点
            List<String> appEntityPermItems;
            {
                int disObjLength = dynamicObjects.length;
                appEntityPermItems = new ArrayList<>(disObjLength);
                for (int i = 0; i < disObjLength; i++) {
                    String bizAppId = dynamicObjects[i].getString("bizapp_id");
                    String entityId = dynamicObjects[i].getString("entitytype_id");
                    String permItemId = dynamicObjects[i].getString("permitem_id");
                    StringBuilder sbAppEntityPermItem = new StringBuilder();
                    // The key format must match the one built in the loop below. For example, app
                    // "A1", entity "E1" and item "P1" give "A1#E1|P1".
                    sbAppEntityPermItem.append(bizAppId).append('#').append(entityId).append('|').append(permItemId);
                    appEntityPermItems.add(sbAppEntityPermItem.toString());
                }
            }
            //剔除已经存在的屏蔽
            Iterator<Map.Entry<String, Map<String, List<String>>>> iterAppEntityPermItem = appEntityPermItemMap.entrySet().iterator();
            while (iterAppEntityPermItem.hasNext()) {
                Map.Entry<String, Map<String, List<String>>> entry = iterAppEntityPermItem.next();
                String appId = entry.getKey();
                Map<String, List<String>> entityPermItemMap = entry.getValue();
                Iterator<Map.Entry<String, List<String>>> iterEntityPermItem = entityPermItemMap.entrySet().iterator();
                while (iterEntityPermItem.hasNext()) {
                    Map.Entry<String, List<String>> ventry = iterEntityPermItem.next();
                    String entity = ventry.getKey();
                    List<String> permItemList = ventry.getValue();
                    Iterator<String> iterPermItem = permItemList.iterator();
                    while (iterPermItem.hasNext()) {
                        String permItem = iterPermItem.next();
                        StringBuilder sbStr = new StringBuilder(appId)
                                .append('#')
                                .append(entity)
                                .append('|')
                                .append(permItem);
                        if (appEntityPermItems.contains(sbStr.toString()))
                            iterPermItem.remove();
                    }
                    if (permItemList.isEmpty())
                        iterEntityPermItem.remove();
                }
                if (entityPermItemMap.size() == 0)
                    iterAppEntityPermItem.remove();
            }
            List<DynamicObject> objList = new ArrayList<>();
            //构造批量数据,进行批量保存
            for (Map.Entry<String, Map<String, List<String>>> appEntityPermItemEntry : appEntityPermItemMap.entrySet()) {
                String appId = appEntityPermItemEntry.getKey();
                Map<String, List<String>> entityPermItemMap = appEntityPermItemEntry.getValue();
                for (Map.Entry<String, List<String>> entityPermItemEntry : entityPermItemMap.entrySet()) {
                    String entityId = entityPermItemEntry.getKey();
                    List<String> permItemList = entityPermItemEntry.getValue();
                    for (String permItemId : permItemList) {
                        // One row is written per permission item per dimension object. For
                        // example, 2 remaining items across 3 orgs give 6 rows. When nothing
                        // remains after the filter above, nothing is saved.
                        for (Long dimObjId : dimObjIds) {
                            DynamicObject disFuncPerm = BusinessDataServiceHelper.newDynamicObject("perm_disfunperm");
                            disFuncPerm.set("user", userId);
                            disFuncPerm.set("org", dimObjId);
                            disFuncPerm.set("dimtype", dimTypeInfo[1]);
                            disFuncPerm.set("bizapp", appId);
                            disFuncPerm.set("entitytype", entityId);
                            disFuncPerm.set("permitem", permItemId);
                            disFuncPerm.set("from", 0);
                            objList.add(disFuncPerm);
                        }
                    }
                }
            }
            //进行批量保存
            if (objList != null && objList.size() > 0)
                SaveServiceHelper.save(objList.get(0).getDataEntityType(), objList.toArray());
        } else {
            //撤销屏蔽
            QFilter[] qFilters = null;
            // Revoking deletes every shield row for this user in the given dimension objects and
            // types, whatever appEntityPermItemMap holds. That map may be null here.
            qFilters = new QFilter[]{new QFilter("org", "in", dimObjIds),
                    new QFilter("dimtype", "in", Arrays.asList(dimTypeInfo)),
                    new QFilter("user", "=", userId)};
            DeleteServiceHelper.delete("perm_disfunperm", qFilters);
        }
        // Both branches clear these caches so later function-permission checks reread the shield
        // table. The early false returns leave data and caches untouched.
        CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
        CacheMrg.clearCache(CacheMrg.getType4BizRoleFunPermService());
        return true;
    }

    /**
     * 根据角色集合查询业务应用及对应的实体编码
     *
     * @param roleIdSet 角色集合
     * @return 返回map：key为：业务应用编码     value:实体编码
     */
    public Map<String, List<String>> getAppEntityByRoleSet(Set<String> roleIdSet) {
        // Each app's entity set is copied into a list. Apps come only from the common-role map.
        Map<String, Set<String>> commRoleAppEntSetMap = PermRoleHelper.getCommRoleAppEntSetMap(roleIdSet);
        Map<String, List<String>> appEntityMap = new HashMap<>();
        for (Map.Entry<String, Set<String>> entry : commRoleAppEntSetMap.entrySet()) {
            String appId = entry.getKey();
            appEntityMap.computeIfAbsent(appId, k -> new ArrayList<>()).addAll(entry.getValue());
        }
        return appEntityMap;
    }

    /**
     * 根据用户id查询角色中心的角色id列表
     *
     * @param pUserId 用户id
     * @param pOrgId  组织id
     * @return 返回主键Id列表
     */
    public Set<String> getRoles(Long pUserId, Long pOrgId) {
        return UserRoleCache.getRoles(pUserId, pOrgId);
    }

    /**
     * 获取允许的对象，如果不为管理员，并且控制维度开启的话，则返回相应的维度ID
     *
     * @param userId     用户标识
     * @param appId      应用编码
     * @param entityNum  实体编码
     * @param permItemId 权限项ID
     * @return 管理员：hasAllOrgPerm = true 并且 hasPermDimObjs 为空
     * 无权限：hasAllOrgPerm = false 并且 hasPermDimObjs 为空
     * 普通用户且权限对象有值：具体部分组织维度ID。若此值为空，同样表示无任何组织权限。
     */
    public HasPermDimObjResult getHasPermDimObjs(long userId, String appId, String entityNum, String permItemId) {
        try (TraceSpan span = Tracer.create("Permission", "getHasPermDimObjs")) {
            span.addTag("userId", String.valueOf(userId));
            span.addTag("appId", appId);
            span.addTag("entityNum", entityNum);
            span.addTag("permItemId", permItemId);

            // appId may be passed as an app number and is normalized to an id before any lookup.
            appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
            String checkPermAppId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

            //全局参数中，【系统所有应用均开启用户全局权限】，【指定实体开启用户全局权限】的如果配置了直接返回ture，不查询具体权限。
            boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(checkPermAppId, entityNum);

            // Each early return reports full permission with an empty list, which callers read as
            // all dimension objects.
            if (hasPermInAllUserApp) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            //查看实体是否启用了功能权限控制
            PermissionControlType permCtrlType = FormHelper.getPermissionControlType(entityNum);
            boolean controlFunction = permCtrlType.isControlFunction();
            if (!controlFunction) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            //查看实体是否定义了功能权限点，未定义则直接返回全部权限
            Set<String> permItems = EntityMetadataCache.getPermissionItems(entityNum);
            if (CollectionUtils.isEmpty(permItems)) {
                return new HasPermDimObjResultImpl(true, new ArrayList<>());
            }

            // Stays null unless the admin branch grants something. A null value means nothing is
            // merged below.
            HasPermDimObjResult hasPermDimObjResult = null;

            //管理员，根据全局配置的权限项来过滤管理范围
            if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(checkPermAppId, entityNum)) {
                // View "15" with mustQueryAll false, so a full-range admin can get true with an
                // empty list. Empty with true means all organizations.
                HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);
                boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
                List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

                boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, checkPermAppId, entityNum, permItemId);

                //类型为10的管理员直接返回管理范围
                if (isAdminUser(userId, "10")) {
                    if (!adminPermResult) {
                        hasAllOrgPerm = false;
                        adminChargeOrgs = new ArrayList<>();
                    }

                    return new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }

                // Other admins contribute their range only when they hold the permission item. It
                // is merged with the user's own grants below.
                if (adminPermResult) {
                    hasPermDimObjResult = new HasPermDimObjResultImpl(hasAllOrgPerm, adminChargeOrgs);
                }
            }

            //不管是什么用户，都进行查询业务单元维度和核算维度，进而过滤出被分配/被授权/继承的维度对象
            HasPermDimObjResult result = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, checkPermAppId, entityNum, permItemId);

            //如果用户不是全部权限，则需要合并管理员的管理范围
            if (!result.hasAllDimObjPerm() && hasPermDimObjResult != null) {
                //如果管理员有全部权限,那么直接返回.
                if (hasPermDimObjResult.hasAllDimObjPerm()) {
                    return hasPermDimObjResult;
                }
                // Admin organizations are appended after the user's own, and duplicates are not
                // removed.
                result.getHasPermDimObjs().addAll(hasPermDimObjResult.getHasPermDimObjs());
            }
            return result;
        }
    }

    /**
     * 本地函数,查询管理员管理范围内的组织集合
     *
     * @param adminUserId 集团管理员用户Id
     * @return 返回主键Id列表
     */
    public List<Long> getAdminChargeOrgs(Long adminUserId) {
        // mustQueryAll true, so a full-range admin gets the actual organization ids instead of an
        // empty list.
        HasPermOrgResult adminChargeOrg = getAdminChargeOrg(adminUserId, "15", true);
        return adminChargeOrg.getHasPermOrgs();
    }

    /**
     * 本地函数,查询管理员管理范围
     *
     * @param adminUserId   集团管理员用户Id
     * @param orgViewType   组织视角
     * @param mustQueryAll  集团管理员是否必须返回所有权限
     * @return 管理范围结果
     */
    @Deprecated
    public HasPermOrgResult getAdminChargeOrg(Long adminUserId, String orgViewType, boolean mustQueryAll) {
        // enableOldAdmin is resolved once here and carried in paraMap to the checks downstream.
        Map<String, Object> paraMap = new HashMap<String, Object>(8);
        paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
        return getAdminChargeOrgWithParaMap(adminUserId, orgViewType, mustQueryAll, paraMap);
    }

    /**
     * 本地函数,查询管理员管理范围
     *
     * @param adminUserId   集团管理员用户Id
     * @param orgViewType   组织视角
     * @param mustQueryAll  集团管理员是否必须返回所有权限
     * @param paraMap 参数集, enableOldAdmin 是否启用旧方式
     * @return 管理范围结果
     */
    public HasPermOrgResult getAdminChargeOrgWithParaMap(Long adminUserId, String orgViewType,
            boolean mustQueryAll, Map<String, Object> paraMap) {
        //是否启用旧的管理员查询方式
        boolean enableOldAdmin = null != paraMap && null != paraMap.get("enableOldAdmin") ?
                (boolean) paraMap.get("enableOldAdmin") : PermCommonUtil.hasEnableOldAdmin();
        // The branches are: type "10" admin, then not a type "20" admin (no range), then view
        // "01", then every other view.
        HasPermOrgResult result = null;
        List<Long> hasPermOrgs = new ArrayList<Long>();
        //类型为10的管理员
        if (isAdminUserWithParaMap(adminUserId, "10", paraMap)) {
            //根据是否需要获取该视角下全部组织，找出所有组织
            if (mustQueryAll) {
                // Without mustQueryAll the list stays empty while the flag is true, meaning all
                // organizations.
                hasPermOrgs = OrgUnitServiceHelper.getAllOrg(orgViewType);
            }
            //不需要查找时返回空列表
            result = new HasPermOrgResultImpl(true, hasPermOrgs);
        } else if (!isAdminUserWithParaMap(adminUserId, "20", paraMap)) {
            //既不是类型10也不是类型20的管理员
            result = new HasPermOrgResultImpl(false, hasPermOrgs);
        } else if ("01".equals(orgViewType)) {
            HasPermOrgResult chargeAdminOrgs;
            //不启用旧的管理员查询方式时，从管理员权限缓存获取管理范围
            if (!enableOldAdmin) {
                chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
            } else {
                //按管理员定义的行政组织获取管理范围
                chargeAdminOrgs = getUserChargeAdminOrgs(adminUserId);
            }
            //如果管理全部的组织
            if (chargeAdminOrgs.hasAllOrgPerm()) {
                //有全部组织的权限
                //根据是否需要获取该视角下全部组织，找出所有组织
                if (mustQueryAll) {
                    List<Long> allOrg = OrgUnitServiceHelper.getAllOrg("01");
                    result = new HasPermOrgResultImpl(true, allOrg);
                } else {
                    result = chargeAdminOrgs;
                }
            } else {
                //没有全部组织的权限，则返回有权限的组织
                result = new HasPermOrgResultImpl(false, chargeAdminOrgs.getHasPermOrgs());
            }
        } else {
            //其他视角
            if (!enableOldAdmin) {
                HasPermOrgResult chargeAdminOrgs = AdminPermCache.getAdminChargeOrgRangeWithParaMap(adminUserId, orgViewType, paraMap);
                //如果管理全部的组织
                if (chargeAdminOrgs.hasAllOrgPerm()) {
                    //有全部组织的权限
                    //根据是否需要获取该视角下全部组织，找出所有组织
                    if (mustQueryAll) {
                        List<Long> allOrg = OrgUnitServiceHelper.getAllOrg(orgViewType);
                        // For views other than "15", a full range is reported as false with an
                        // explicit list, so callers filter by that list.
                        if (!"15".equals(orgViewType)) {
                            //视角不为15时，全部权限标志设置为false
                            result = new HasPermOrgResultImpl(false, allOrg);
                        } else {
                            result = new HasPermOrgResultImpl(true, allOrg);
                        }
                    } else {
                        result = chargeAdminOrgs;
                    }
                } else {
                    List<Long> permOrgs = chargeAdminOrgs.getHasPermOrgs();
                    if (!"15".equals(orgViewType)) {
                        // Outside view "15", the admin's organizations are narrowed to those
                        // carrying that view's duty.
                        permOrgs = OrgUnitServiceHelper.filterOrgDuty(permOrgs, orgViewType);
                    }
                    //没有全部组织的权限，则返回有权限的组织
                    result = new HasPermOrgResultImpl(false, permOrgs);
                }

            } else {
                //用老的权限查询方式，读取管理员定义里的组织
                List<Long> bizUnits = new ArrayList<Long>();
                DynamicObjectCollection doc = QueryServiceHelper.query(PermissionServiceHelper.class.getName(),
                        "perm_admin",
                        "id, bizlist.biznumber orgid",
                        new QFilter[]{new QFilter("user", "=", adminUserId)},
                        null);
                if (doc != null && doc.size() > 0) {
                    for (int i = 0; i < doc.size(); i++) {
                        DynamicObject dObj = (DynamicObject) doc.get(i);
                        Long orgId = dObj.getLong("orgid");
                        // Rows whose entry has no organization come back as 0 and are skipped.
                        if (orgId != 0L) {
                            bizUnits.add(orgId);
                        }
                    }
                }
                if (!"15".equals(orgViewType)) {
                    //按组织视角的职能过滤组织
                    List<Long> filterOrgDuty = OrgUnitServiceHelper.filterOrgDuty(bizUnits, orgViewType);
                    result = new HasPermOrgResultImpl(false, filterOrgDuty);
                } else {
                    //返回管理员维护界面管理范围字段表格里面的列表信息
                    result = new HasPermOrgResultImpl(false, bizUnits);
                }
            }
        }
        return result;
    }

    /**
     * Resolves the range of the admin record bound to this user. A failed or empty load is logged
     * and treated as having no organizations.
     */
    private HasPermOrgResult getUserChargeAdminOrgs(Long adminUserId) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<>();
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("user", "=", adminUserId)});
        } catch (Exception e) {
            logger.warn("查询管理员查询失败", e);
        }
        //找不到对应的管理员,该用户不可能有权限.
        if (admin == null)
            return new HasPermOrgResultImpl(false, adminOrgs);

        //管理员用户Id
        Long userId = admin.getLong("user_id");

        //如果具有系统管理员身份
        if (isAdminUser(userId, "10"))
            return new HasPermOrgResultImpl(true, adminOrgs);

        // An admin with no organization entries inherits the range of its parent admin. The
        // recursion ends at an admin with entries, at a type "10" user, or at a missing record.
        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        if (adminOrgCollection == null || adminOrgCollection.isEmpty()) {
            String parentAdminID = admin.getString("parent_id");
            result = getUserChargeAdminOrgs(parentAdminID);
        } else {
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            result = new HasPermOrgResultImpl(false, adminOrgs);
        }
        return result;
    }

    /**
     * Same walk as above, but it looks the admin record up by its own id. It is used for parent
     * links.
     */
    private HasPermOrgResult getUserChargeAdminOrgs(String adminID) {
        HasPermOrgResult result = null;
        DynamicObject admin = null;
        List<Long> adminOrgs = new ArrayList<>();
        try {
            admin = BusinessDataServiceHelper.loadSingleFromCache("perm_admin", new QFilter[]{new QFilter("id", "=", adminID)});
        } catch (Exception e) {
            logger.warn("查询管理员查询失败", e);
        }
        //找不到对应的管理员,该用户不可能有权限.
        if (admin == null)
            return new HasPermOrgResultImpl(false, new ArrayList<Long>());

        //管理员用户Id
        Long userId = admin.getLong("user_id");
        //如果具有系统管理员身份
        if (isAdminUser(userId, "10"))
            return new HasPermOrgResultImpl(true, new ArrayList<Long>());

        DynamicObjectCollection adminOrgCollection = admin.getDynamicObjectCollection("entry_adminorg");
        if (adminOrgCollection == null || adminOrgCollection.isEmpty()) {
            String parentAdminID = admin.getString("parent_id");
            result = getUserChargeAdminOrgs(parentAdminID);
        } else {
            Iterator<DynamicObject> iterator = adminOrgCollection.iterator();
            while (iterator.hasNext()) {
                DynamicObject adminOrgEntryRow = iterator.next();
                long adminOrgID = adminOrgEntryRow.getLong("adminorg_id");
                adminOrgs.add(adminOrgID);
            }
            result = new HasPermOrgResultImpl(false, adminOrgs);
        }
        return result;
    }

}
