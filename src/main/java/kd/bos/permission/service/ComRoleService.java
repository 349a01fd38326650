package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Date;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.api.group.Add;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.ComRoleAddOrUpdateReq;
import kd.bos.permission.util.PermFilterUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Service for common roles. It looks roles up by id, number or name, and turns a requested role
 * into database parameters by comparing it with what is stored.
 */
public class ComRoleService extends CommonService implements IPermExt {

    /**
     * Resource project name passed to ResManager.loadKDString so the error texts are looked up in
     * this service's bundle.
     */
    private static final String SYSTERM_TYPE = "bos-mservice-permission";

    private static final Log log = LogFactory.getLog(ComRoleService.class);

    /**
     * Groups roles by the field named in keyType ("id", "number" or "name"). If the set is null or
     * empty, or keyType is none of these, no key filter is added and every role passing the
     * common-role filter is read. With an unknown keyType the map then stays empty. Requested
     * values with no matching role are absent from the result.
     */
    public static Map<String, Set<ComRole>> getAdminGroupRoleRangeMap(Set<String> idOrNumberOrNameSet,String keyType) {

        Map<String,Set<ComRole>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // At most one of these three filters is added, because keyType can equal only one literal.
        if(null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("id",keyType) ) {
            qFilterList.add(new QFilter("id", "in", idOrNumberOrNameSet));
        }
        if(null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("number",keyType)){
            qFilterList.add(new QFilter("number", "in", idOrNumberOrNameSet));
        }
        if(null != idOrNumberOrNameSet && !idOrNumberOrNameSet.isEmpty() && Objects.equals("name",keyType)){
            qFilterList.add(new QFilter("name", "in", idOrNumberOrNameSet));
        }
        // 构建 roleParamMap
        Map<String, Object> roleParamMap = new HashMap<>(8);
        roleParamMap.put("dimType", "");
        roleParamMap.put("filterAppNumsStr", "");
        roleParamMap.put("roleIdField", "id");
        QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);
        // The common-role filter is always added, so the key filter only narrows the rows it
        // allows.
        qFilterList.add(roleFilter);

        // 执行查询
        try (DataSet ds = QueryServiceHelper.queryDataSet("ComRoleService.getAdminGroupRoleRangeMap",
                "perm_role", "id, number, name",
                qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            ComRole one = null;
            while (ds.hasNext()) {
                Row row = ds.next();
                one = new ComRole();
                String id = row.getString("id");
                String number = row.getString("number");
                String name = row.getString("name");

                one.setId(id);
                one.setNumber(number);
                one.setName(name);

                if(Objects.equals("id",keyType) ){
                    // Values are sets because several roles can share a number or name. A fresh
                    // ComRole is built per row, so each row adds its own entry.
                    map.computeIfAbsent(id, k -> new HashSet<>()).add(one);
                }
                if(Objects.equals("name",keyType)){
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                }else if(Objects.equals("number",keyType)){
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        return map;
    }

    /**
     * Only for creating roles. The caller's permission is checked first, then the Add validation
     * group runs, and only then are the role ids inspected.
     */
    public PermResult add(ComRoleAddOrUpdateReq req) {
        super.checkPerm("perm_role", "47156aff000000ac", req);

        super.commonValidate(req, Add.class);
        List<ComRole> comRoleList = req.getComRoleList();
        for (int i = 0; i < comRoleList.size(); i++) {
            ComRole comRole = comRoleList.get(i);
            String id = comRole.getId();
            // A role that already has an id would be an update. The error names its list index,
            // for example "comRoleList[2].", so the caller can find it.
            if (StringUtils.isNotEmpty(id)) {
                throw new RuntimeException("comRoleList[" + i + "]."
                        + ResManager.loadKDString("请确认是否新增角色。", "ComRoleService_0", SYSTERM_TYPE) + ";");
            }
        }
        return addOrUpdateComRole(req);
    }

    /**
     * 包装加载到的ComRole数据与需要被保存的绑定关系
     *
     * @param comRole comRole
     * @param paraMap paraMap
     */
    private Map<String, Object> addOrUpdateComRoleWrapDBParam(ComRole comRole, Map<String, Object> paraMap) {

        Map<String, Object> resultMap = new HashMap<>(32);
        DynamicObject roleDyn = wrapPermRoleDyn(comRole);
        resultMap.put("roleDyn", roleDyn);

        String roleId = roleDyn.getString("id");
        Set<String> changeRangeSet = comRole.getChangeRangeSet();

        // 权限点(功能权限)入库参数
        if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
            Map<String, Set<PermItem>> funcPermSetDBMap = (Map<String, Set<PermItem>>) paraMap.get("funcPermSetDBMap");
            Set<PermItem> funcPerms = comRole.getFuncPermSet();
            // A null request set becomes empty, so leaving it out means every stored entry is
            // scheduled for deletion.
            final Set<PermItem> funcPermSet = (null != funcPerms && !funcPerms.isEmpty()) ? funcPerms : new HashSet<>(1);
            List<PermItem> paramFuncPermList = new ArrayList<>(funcPermSet);

            Set<PermItem> permItems = funcPermSetDBMap.get(roleId);
            final Set<PermItem> DBFuncPermSet = (null != permItems && !permItems.isEmpty()) ? permItems : new HashSet<>(1);

            List<PermItem> DBFuncPermList = new ArrayList<>(DBFuncPermSet);
            // Additions are the requested entries that are not stored, and deletions are the
            // stored entries that are not requested. Example: requested {A, B} and stored {B, C}
            // give add [A] and delete [C]. Matching relies on the element type's equals.
            List<PermItem> addFunPermList = ListUtil.removeAll(paramFuncPermList, DBFuncPermList);
            List<PermItem> delFunPermList = ListUtil.removeAll(DBFuncPermList, paramFuncPermList);
            Map<String, Object> rolePermMap = (Map<String, Object>) paraMap.get("rolePermMap");
            Map<String, Object> funPermDBOperParamMap = getFunPermDBOperParamMap(roleId, addFunPermList, delFunPermList,
                    null, rolePermMap);
            for (Map.Entry<String, Object> funPermDBOperParam : funPermDBOperParamMap.entrySet()) {
                resultMap.put(funPermDBOperParam.getKey(), funPermDBOperParam.getValue());
            }
            resultMap.put("addFunPermList", addFunPermList);
            resultMap.put("delFunPermList", delFunPermList);
        }

        // 权限点(字段权限)入库参数
        if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
            Map<String, Set<FieldPerm>> fieldPermSetDBMap = (Map<String, Set<FieldPerm>>) paraMap.get("fieldPermSetDBMap");
            final Set<FieldPerm> fieldPermSet = (null != comRole.getFieldPermSet() && !comRole.getFieldPermSet().isEmpty()) ? comRole.getFieldPermSet() : new HashSet<>(1);
            List<FieldPerm> paramFieldPermList = new ArrayList<>(fieldPermSet);

            final Set<FieldPerm> DBFieldPermSet = (null != fieldPermSetDBMap.get(roleId) && !fieldPermSetDBMap.get(roleId).isEmpty()) ? fieldPermSetDBMap.get(roleId) : new HashSet<>(1);
            List<FieldPerm> DBFieldPermList = new ArrayList<>(DBFieldPermSet);

//            过滤脏字段权限信息：控制方式为不控制的字段权限
            paramFieldPermList = paramFieldPermList.stream().filter(x -> !x.getControlMode().equals("0")).collect(Collectors.toList());
            DBFieldPermList = DBFieldPermList.stream().filter(x -> !x.getControlMode().equals("0")).collect(Collectors.toList());
            List<FieldPerm> addFieldPermList = ListUtil.removeAll(paramFieldPermList, DBFieldPermList);
            List<FieldPerm> delFieldPermList = ListUtil.removeAll(DBFieldPermList, paramFieldPermList);

            Map<String, Object> roleFieldPermMap = (Map<String, Object>) paraMap.get("roleFieldPermMap");
            final Map<String, Object> fieldPermDBOperParamMap = getFieldPermDBOperParamMap(roleId, addFieldPermList, delFieldPermList, roleFieldPermMap);

            for (Map.Entry<String, Object> fieldPermDBOperParam : fieldPermDBOperParamMap.entrySet()) {
                resultMap.put(fieldPermDBOperParam.getKey(), fieldPermDBOperParam.getValue());
            }
            resultMap.put("addFieldPermList", addFieldPermList);
            resultMap.put("delFieldPermList", delFieldPermList);
        }

        // 权限点(基础信息(新))入库参数
        if (changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
            // Read once, so the rule rows and the property-level rows below always follow the same
            // model.
            boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

            Map<String, Set<NewDrPerm>> newDrPermSetDBMap = (Map<String, Set<NewDrPerm>>) paraMap.get("newDrPermSetDBMap");
            final Set<NewDrPerm> newDrPermSet = (null != comRole.getNewDrPermSet() && !comRole.getNewDrPermSet().isEmpty()) ? comRole.getNewDrPermSet() : new HashSet<>(1);
            List<NewDrPerm> paramNewDrPermList = new ArrayList<>(newDrPermSet);

            final Set<NewDrPerm> DBNewDrPermSet = (null != newDrPermSetDBMap.get(roleId) && !newDrPermSetDBMap.get(roleId).isEmpty()) ? newDrPermSetDBMap.get(roleId) : new HashSet<>(1);
            List<NewDrPerm> DBNewDrPermList = new ArrayList<>(DBNewDrPermSet);
            List<NewDrPerm> addNewDrPermList = ListUtil.removeAll(paramNewDrPermList, DBNewDrPermList);
            List<NewDrPerm> delNewDrPermList = ListUtil.removeAll(DBNewDrPermList, paramNewDrPermList);
            Map<String, Object> roleDrMap = (Map<String, Object>) paraMap.get("roleDrMap");
            Map<String, Object> newDrDBOperParamMap = getNewDrDBOperParamMap(roleId, addNewDrPermList, delNewDrPermList, roleDrMap);
            resultMap.put("addNewDrPermList", addNewDrPermList);
            resultMap.put("delNewDrPermList", delNewDrPermList);

            // All rows built in one call share this user and this timestamp.
            long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            if (hasEnableRoleDataRuleNewModel) {
                List<Object[]> t_perm_roledatarule_insertParamList = new ArrayList<>(8);
                for (NewDrPerm newDrPerm : addNewDrPermList) {
                    // A fresh key is taken for each row that is added. The array order is pkId,
                    // roleId, appId, entity, item, rule, user, time. The reader of this list binds
                    // by position, so keep that order.
                    Long pkId = DB.genLongId("t_perm_roledatarule");
                    String appId = newDrPerm.getAppId();
                    String entNum = newDrPerm.getEntityNumber();
                    String permItemId = newDrPerm.getPermItemId();
                    Long dataRuleId = newDrPerm.getDataRuleId();
                    t_perm_roledatarule_insertParamList.add(new Object[]{pkId, roleId, appId, entNum, permItemId, dataRuleId, userId, now});
                }
                resultMap.put("t_perm_roledatarule_insertParamList", t_perm_roledatarule_insertParamList);

                List<Object[]> t_perm_roledatarule_delParamList = new ArrayList<>(8);
                for (NewDrPerm delDrPerm : delNewDrPermList) {
                    String appId = delDrPerm.getAppId();
                    String entNum = delDrPerm.getEntityNumber();
                    String permItemId = delDrPerm.getPermItemId();
                    // Deletion matches on role, app, entity and permission item only, not on the
                    // data rule.
                    t_perm_roledatarule_delParamList.add(new Object[]{roleId, appId, entNum, permItemId});
                }
                resultMap.put("t_perm_roledatarule_delParamList", t_perm_roledatarule_delParamList);
            }

            // 权限点(基础信息(新)-属性级)入库参数
            Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = null == paraMap.get("newDrPrPermSetDBMap") ? new HashMap<>(0) :
                    (Map<String, Set<NewDrPrPerm>>) paraMap.get("newDrPrPermSetDBMap");
            final Set<NewDrPrPerm> newDrPrPermSet = (null != comRole.getNewDrPrPermSet() && !comRole.getNewDrPrPermSet().isEmpty()) ? comRole.getNewDrPrPermSet() : new HashSet<>(1);
            List<NewDrPrPerm> paramNewDrPrPermList = new ArrayList<>(newDrPrPermSet);
            final Set<NewDrPrPerm> DBNewDrPrPermSet = (null != newDrPrPermSetDBMap.get(roleId) && !newDrPrPermSetDBMap.get(roleId).isEmpty()) ? newDrPrPermSetDBMap.get(roleId) : new HashSet<>(1);
            List<NewDrPrPerm> DBNewDrPrPermList = new ArrayList<>(DBNewDrPrPermSet);
            List<NewDrPrPerm> addNewDrPrPermList = ListUtil.removeAll(paramNewDrPrPermList, DBNewDrPrPermList);
            List<NewDrPrPerm> delNewDrPrPermList = ListUtil.removeAll(DBNewDrPrPermList, paramNewDrPrPermList);
            Map<String, Object> roleDrPrMap = null == paraMap.get("roleDrPrMap") ? new HashMap<String, Object>(0) :
                    (Map<String, Object>) paraMap.get("roleDrPrMap");
            Map<String, Object> newDrPrDBOperParamMap = getNewDrPrDBOperParamMap(roleId, addNewDrPrPermList, delNewDrPrPermList, roleDrPrMap);
            if (hasEnableRoleDataRuleNewModel) {
                List<Object[]> t_perm_roledatarule_prop_insertParamList = new ArrayList<>(8);
                for (NewDrPrPerm newDrPrPerm : addNewDrPrPermList) {
                    Long pkId = DB.genLongId("t_perm_roledatarule_prop");
                    String appId = newDrPrPerm.getAppId();
                    String entNum = newDrPrPerm.getEntityNumber();
                    String propKey = newDrPrPerm.getPropKey();
                    String propEntNum = newDrPrPerm.getPropEntNum();
                    Long dataRuleId = newDrPrPerm.getDataRuleId();
                    // Same positional layout as the rule rows, with the property key and property
                    // entity in place of the permission item.
                    t_perm_roledatarule_prop_insertParamList.add(new Object[]{pkId, roleId, appId, entNum, propKey, propEntNum, dataRuleId, userId, now});
                }
                resultMap.put("t_perm_roledatarule_prop_insertParamList", t_perm_roledatarule_prop_insertParamList);

                List<Object[]> t_perm_roledatarule_prop_delParamList = new ArrayList<>(8);
                for (NewDrPrPerm delDrPrPerm : delNewDrPrPermList) {
                    String appId = delDrPrPerm.getAppId();
                    String entNum = delDrPrPerm.getEntityNumber();
                    String propKey = delDrPrPerm.getPropKey();
                    // Property rows are deleted by role, app, entity and property key.
                    t_perm_roledatarule_prop_delParamList.add(new Object[]{roleId, appId, entNum, propKey});
                }
                resultMap.put("t_perm_roledatarule_prop_delParamList", t_perm_roledatarule_prop_delParamList);
            } else {
                // Old model only. Here the rule and property-level parameters are merged into
                // resultMap through collectDrDBParam. In the new model neither parameter map is
                // added to resultMap.
                roleDrPrMap = this.avoidRepeatCreate(newDrDBOperParamMap, roleDrPrMap);
                collectDrDBParam(newDrDBOperParamMap, newDrPrDBOperParamMap, resultMap);
            }
            resultMap.put("addNewDrPrPermList", addNewDrPrPermList);
            resultMap.put("delNewDrPrPermList", delNewDrPrPermList);
        }

        // 管理员组入库参数
        if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
            Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetDBMap = (Map<String, Set<ComRoleAdminGrp>>) paraMap.get("comRoleAdminGrpSetDBMap");
            final Set<ComRoleAdminGrp> comRoleAdminGrpSet = (null != comRole.getComRoleAdminGrpSet() && !comRole.getComRoleAdminGrpSet().isEmpty()) ? comRole.getComRoleAdminGrpSet() : new HashSet<>(1);
            List<ComRoleAdminGrp> paramComRoleAdminGrpList = new ArrayList<>(comRoleAdminGrpSet);

            final Set<ComRoleAdminGrp> DBcomRoleAdminGrpSet = (null != comRoleAdminGrpSetDBMap.get(roleId) && !comRoleAdminGrpSetDBMap.get(roleId).isEmpty()) ? comRoleAdminGrpSetDBMap.get(roleId) : new HashSet<>(1);
            List<ComRoleAdminGrp> DBComRoleAdminGrpList = new ArrayList<>(DBcomRoleAdminGrpSet);
            List<ComRoleAdminGrp> addComRoleAdminGrpList = ListUtil.removeAll(paramComRoleAdminGrpList, DBComRoleAdminGrpList);
            List<ComRoleAdminGrp> delComRoleAdminGrpList = ListUtil.removeAll(DBComRoleAdminGrpList, paramComRoleAdminGrpList);
            Map<String, Object> adminGrpMap = (Map<String, Object>) paraMap.get("adminGrpMap");
            Map<String, Object> adminGrpParamMap = getAdminGrpDBOperParamMap(roleId, addComRoleAdminGrpList, delComRoleAdminGrpList, adminGrpMap);
            for (Map.Entry<String, Object> adminGrpParam : adminGrpParamMap.entrySet()) {
                resultMap.put(adminGrpParam.getKey(), adminGrpParam.getValue());
            }
            resultMap.put("addComRoleAdminGrpList", addComRoleAdminGrpList);
            resultMap.put("delComRoleAdminGrpList", delComRoleAdminGrpList);
        }

        return resultMap;
    }

    /**
     * 统一添加数据规则与属性级数据规则关系表参数
     *
     * @param newDrDBOperParamMap   newDrDBOperParamMap
     * @param newDrPrDBOperParamMap newDrPrDBOperParamMap
     * @param resultMap             resultMap
     */
    @Deprecated
    private void collectDrDBParam(Map<String, Object> newDrDBOperParamMap, Map<String, Object> newDrPrDBOperParamMap, Map<String, Object> resultMap) {
        for (Map.Entry<String, Object> newDrDBOperParam : newDrDBOperParamMap.entrySet()) {
            String key1 = newDrDBOperParam.getKey();
            Object value1 = newDrDBOperParam.getValue();
            for (Map.Entry<String, Object> newDrPrDBOperParam : newDrPrDBOperParamMap.entrySet()) {
                String key2 = newDrPrDBOperParam.getKey();
                Object value2 = newDrPrDBOperParam.getValue();
                if ("t_perm_datarule_insertParamList".equals(key1) && key1.equals(key2)) {
                    List<Object[]> value1List = (List<Object[]>) value1;
                    List<Object[]> value2List = (List<Object[]>) value2;
                    value1List.addAll(value2List);
                    resultMap.put("t_perm_datarule_insertParamList", value1List);
                    continue;
                }
                if ("t_perm_dataruleL_insertParamList".equals(key1) && key1.equals(key2)) {
                    List<Object[]> value1List = (List<Object[]>) value1;
                    List<Object[]> value2List = (List<Object[]>) value2;
                    value1List.addAll(value2List);
                    resultMap.put("t_perm_dataruleL_insertParamList", value1List);
                    continue;
                }
                if ("t_perm_datarules_insertParamList".equals(key1) && key1.equals(key2)) {
                    List<Object[]> value1List = (List<Object[]>) value1;
                    List<Object[]> value2List = (List<Object[]>) value2;
                    value1List.addAll(value2List);
                    resultMap.put("t_perm_datarules_insertParamList", value1List);
                    continue;
                }
                if ("t_perm_datarulesL_insertParamList".equals(key1) && key1.equals(key2)) {
                    List<Object[]> value1List = (List<Object[]>) value1;
                    List<Object[]> value2List = (List<Object[]>) value2;
                    value1List.addAll(value2List);
                    resultMap.put("t_perm_datarulesL_insertParamList", value1List);
                    continue;
                }
                if ("t_perm_datarules_entry_insertParamList".equals(key1) && key1.equals(key2)) {
                    List<Object[]> value1List = (List<Object[]>) value1;
                    List<Object[]> value2List = (List<Object[]>) value2;
                    value1List.addAll(value2List);
                    resultMap.put("t_perm_datarules_entry_insertParamList", value1List);
                    continue;
                }
                if ("t_perm_roledatarules_insertParamList".equals(key1) && key1.equals(key2)) {
                    List<Object[]> value1List = (List<Object[]>) value1;
                    List<Object[]> value2List = (List<Object[]>) value2;
                    value1List.addAll(value2List);
                    resultMap.put("t_perm_roledatarules_insertParamList", value1List);
                    continue;
                }
                if ("newDrChangeAppIdEntNumSet".equals(key1) && key1.equals(key2)) {
                    Set<String> value1Set = (Set<String>) value1;
                    Set<String> value2Set = (Set<String>) value2;
                    value1Set.addAll(value2Set);
                    resultMap.put("newDrChangeAppIdEntNumSet", value1Set);
                    continue;
                }
                // This is written once per key of the outer map. Every write stores the same
                // value, so the repeats do not change the result.
                if ("t_perm_datarule_prop_insertParamList".equals(key2)) {
                    resultMap.put("t_perm_datarule_prop_insertParamList", value2);
                    continue;
                }
                if ("t_perm_datarule_prop_delEntryIdSet".equals(key2)) {
                    resultMap.put("t_perm_datarule_prop_delEntryIdSet", value2);
                }
            }
            // These keys come only from the rule map, so they are checked outside the inner loop.
            if ("t_perm_datarule_entry_insertParamList".equals(key1)) {
                resultMap.put("t_perm_datarule_entry_insertParamList", value1);
                continue;
            }
            if ("t_perm_datarule_entry_delEntryIdSet".equals(key1)) {
                resultMap.put("t_perm_datarule_entry_delEntryIdSet", value1);
            }
        }
    }
}
