package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.api.group.PermLog;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.ComRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

public class ComRoleService extends CommonService implements IPermExt {

    /**
     * Validates one role against the lookups prebuilt by getParaMap. It stops at the first failure
     * with a RuntimeException whose message is msg plus the new reason, so text already in msg is
     * kept. Only the parts named in the role's change range are checked, apart from useScope.
     * changeRangeSet must not be null.
     */
    private static void addOrUpdateComRoleCheck(StringBuilder msg, ComRole comRole, Map<String, Object> paraMap) {
        Map<String, ComRole> comRoleBaseMap = (Map<String, ComRole>) paraMap.get("comRoleBaseMap");
        Map<String, Object> allRoleNumOrNameIdSetMap = (Map<String, Object>) paraMap.get("allRoleNumOrNameIdSetMap");
        Map<String, Set<String>> roleNumberIdSetMap = (Map<String, Set<String>>) allRoleNumOrNameIdSetMap.get("roleNumberIdSetMap");
        Map<String, Set<String>> roleNameIdSetMap = (Map<String, Set<String>>) allRoleNumOrNameIdSetMap.get("roleNameIdSetMap");
        Set<String> allUserTypeSet = (Set<String>) paraMap.get("allUserTypeSet");
        Set<String> appIdSet = (Set<String>) paraMap.get("appIdSet");
        Set<String> entNumSet = (Set<String>) paraMap.get("entNumSet");
        Set<String> permItemIdSet = (Set<String>) paraMap.get("permItemIdSet");
        Set<Long> allDrDetailFidSet = (Set<Long>) paraMap.get("allDrDetailFidSet");
        Set<Long> allAdminGrpIdSet = (Set<Long>) paraMap.get("allAdminGrpIdSet");

        String id = comRole.getId();
        // A role with an id is an update. Preset system roles are refused before the general
        // modify check runs.
        if (StringUtils.isNotEmpty(id)) {
            ComRole cr = comRoleBaseMap.get(id);
            if (null != cr && cr.isSystem()) {
                msg.append(ResManager.loadKDString("预置的“通用角色”不允许修改。", "ComRoleService_1", "bos-mservice-permission", new Object[0]));
                throw new RuntimeException(msg.toString());
            }
            checkCanModifyRole(new ArrayList<String>(Collections.singletonList(id)));
        }

        Set<String> changeRangeSet = comRole.getChangeRangeSet();
        // Number, name and user type are validated only when the base content is part of this
        // change.
        if (changeRangeSet.contains(ComRoleContentEnum.BASE.getType())) {
            String number = comRole.getNumber();
            if (StringUtils.isNotEmpty(number)) {
                Set<String> roleNumberIdSet = roleNumberIdSetMap.get(number);
                if (null != roleNumberIdSet && !roleNumberIdSet.isEmpty()) {
                    if (StringUtils.isNotEmpty(id)) {
                        // This removes the role's own id from the set held in paraMap, not from a
                        // copy, so an update may keep its current number. Any later check that
                        // reads the same paraMap no longer sees this id under that number.
                        roleNumberIdSet.remove(id);
                    }
                    if (null != roleNumberIdSet && !roleNumberIdSet.isEmpty()) {
                        msg.append(ResManager.loadKDString("“编码”已存在。", "ComRoleService_2", "bos-mservice-permission", new Object[0])).append(";");
                        throw new RuntimeException(msg.toString());
                    }
                }
            }

            String name = comRole.getName();
            if (StringUtils.isNotEmpty(name)) {
                Set<String> roleNameIdSet = roleNameIdSetMap.get(name);
                if (null != roleNameIdSet && !roleNameIdSet.isEmpty()) {
                    if (StringUtils.isNotEmpty(id)) {
                        // This has the same effect as the number check: the role's own id leaves
                        // the shared set held in paraMap, so renaming a role to its current name
                        // passes.
                        roleNameIdSet.remove(id);
                    }
                    if (null != roleNameIdSet && !roleNameIdSet.isEmpty()) {
                        msg.append(ResManager.loadKDString("“名称”已存在。", "ComRoleService_3", "bos-mservice-permission", new Object[0])).append(";");
                        throw new RuntimeException(msg.toString());
                    }
                }
            }

            String userType = comRole.getType();
            if (StringUtils.isNotEmpty(userType)) {
                String[] userTypeSplit = userType.split(",");
                // The type is split on commas, and more than 5 parts is rejected. For example,
                // "1,2,3,4,5,6" gives 6 parts and fails. Empty parts between commas count toward
                // the limit, but the loop below skips them. String.split drops trailing empties,
                // so "1,2,," counts as 2.
                if (userTypeSplit.length > 5) {
                    msg.append(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。", "ComRoleService_4", "bos-mservice-permission", new Object[0])).append(";");
                    throw new RuntimeException(msg.toString());
                }
                for (String userTypeOne : userTypeSplit) {
                    if (!StringUtils.isEmpty(userTypeOne) && !allUserTypeSet.contains(userTypeOne)) {
                        msg.append("type[").append(userTypeOne).append("] invalid;");
                        throw new RuntimeException(msg.toString());
                    }
                }
            }
        }

        if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
            Set<PermItem> funcPermSet = comRole.getFuncPermSet();
            // The index follows the set's iteration order and only locates the failing entry in
            // the message.
            int funcPermSetIndex = 0;
            if (null != funcPermSet && !funcPermSet.isEmpty()) {
                for (PermItem item : funcPermSet) {
                    String appId = item.getAppId();
                    if (StringUtils.isEmpty(appId)) {
                        msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("appId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!appIdSet.contains(appId)) {
                        msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("appId[").append(appId).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    String entityNumber = item.getEntityNumber();
                    if (StringUtils.isEmpty(entityNumber)) {
                        msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("entityNumber is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!entNumSet.contains(entityNumber)) {
                        msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("entityNumber[").append(entityNumber).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    String permItemId = item.getPermItemId();
                    if (StringUtils.isEmpty(permItemId)) {
                        msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("permItemId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!permItemIdSet.contains(permItemId)) {
                        msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("permItemId[").append(permItemId).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    funcPermSetIndex++;
                }
            }
        }

        if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
            Set<FieldPerm> fieldPermSet = comRole.getFieldPermSet();
            int fieldPermSetIndex = 0;
            if (null != fieldPermSet && !fieldPermSet.isEmpty()) {
                for (FieldPerm fieldPerm : fieldPermSet) {
                    String appId = fieldPerm.getAppId();
                    if (StringUtils.isEmpty(appId)) {
                        msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].").append("appId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!appIdSet.contains(appId)) {
                        msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].").append("appId[").append(appId).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    String entityNumber = fieldPerm.getEntityNumber();
                    if (StringUtils.isEmpty(entityNumber)) {
                        msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].").append("entityNumber is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!entNumSet.contains(entityNumber)) {
                        msg.append("fieldPermSet[").append(fieldPermSetIndex).append("].").append("entityNumber[").append(entityNumber).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    fieldPermSetIndex++;
                }
            }
        }

        if (changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
            Set<NewDrPerm> newDrPermSet = comRole.getNewDrPermSet();

            int newDrPermIndex = 0;
            if (null != newDrPermSet && !newDrPermSet.isEmpty()) {
                for (NewDrPerm newDrPerm : newDrPermSet) {
                    String appId = newDrPerm.getAppId();
                    if (StringUtils.isEmpty(appId)) {
                        msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("appId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!appIdSet.contains(appId)) {
                        msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("appId[").append(appId).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    String entityNumber = newDrPerm.getEntityNumber();
                    if (StringUtils.isEmpty(entityNumber)) {
                        msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("entityNumber is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!entNumSet.contains(entityNumber)) {
                        msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("entityNumber[").append(entityNumber).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    String permItemId = newDrPerm.getPermItemId();
                    if (StringUtils.isEmpty(permItemId)) {
                        msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("permItemId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    if (!permItemIdSet.contains(permItemId)) {
                        msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("permItemId[").append(permItemId).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    Long dataRuleId = newDrPerm.getDataRuleId();
                    // A null or 0 dataRuleId is treated as empty and rejected. Any other value
                    // must be a known data rule detail id.
                    if (null != dataRuleId && 0L != dataRuleId) {
                        if (!allDrDetailFidSet.contains(dataRuleId)) {
                            msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("dataRuleId[").append(dataRuleId).append("] is not exists;");
                            throw new RuntimeException(msg.toString());
                        }
                    } else {
                        msg.append("newDrPermSet[").append(newDrPermIndex).append("].").append("dataRuleId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    newDrPermIndex++;
                }
            }

            // These data rule entries are checked only for a usable dataRuleId, with no app,
            // entity or permission item lookup.
            Set<NewDrPrPerm> newDrPrPermSet = comRole.getNewDrPrPermSet();
            int newDrPrPermIndex = 0;
            if (null != newDrPrPermSet && !newDrPrPermSet.isEmpty()) {
                for (NewDrPrPerm newDrPrPerm : newDrPrPermSet) {
                    Long dataRuleId = newDrPrPerm.getDataRuleId();
                    if (null != dataRuleId && 0L != dataRuleId) {
                        if (!allDrDetailFidSet.contains(dataRuleId)) {
                            msg.append("newDrPrPermSet[").append(newDrPrPermIndex).append("].").append("dataRuleId[").append(dataRuleId).append("] is not exists;");
                            throw new RuntimeException(msg.toString());
                        }
                    } else {
                        msg.append("newDrPrPermSet[").append(newDrPrPermIndex).append("].").append("dataRuleId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    newDrPrPermIndex++;
                }
            }
        }

        // This check runs whatever the change range holds. Only "0", "1" or "2" are accepted, and
        // "1" also needs at least one admin group in the same request.
        String useScope = comRole.getUseScope();
        if (StringUtils.isNotEmpty(useScope)) {
            if ("0".equals(useScope) || "1".equals(useScope) || "2".equals(useScope)) {
                Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
                if ("1".equals(useScope) && (null == comRoleAdminGrpSet || comRoleAdminGrpSet.isEmpty())) {
                    msg.append(ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。", "ComRoleService_5", "bos-mservice-permission", new Object[0]));
                    throw new RuntimeException(msg.toString());
                }
            } else {
                msg.append("useScope[").append(useScope).append("].").append("invalid;");
                throw new RuntimeException(msg.toString());
            }
        }

        if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
            Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
            int comRoleAdminGrpIndex = 0;
            if (null != comRoleAdminGrpSet && !comRoleAdminGrpSet.isEmpty()) {
                // When the request carries no useScope, the stored role's useScope decides. Admin
                // groups are accepted only if that stored value is "1". A role with no stored
                // record skips this check.
                if (StringUtils.isEmpty(useScope)) {
                    ComRole cr = comRoleBaseMap.get(id);
                    if (null != cr && !"1".equals(cr.getUseScope())) {
                        msg.append(ResManager.loadKDString("“公开状态”为“分配”时，才需要维护“公开范围”。", "ComRoleService_6", "bos-mservice-permission", new Object[0]));
                        throw new RuntimeException(msg.toString());
                    }
                }
                for (ComRoleAdminGrp adminGrp : comRoleAdminGrpSet) {
                    String adminGroupId = adminGrp.getAdminGroupId();
                    if (StringUtils.isEmpty(adminGroupId)) {
                        msg.append("comRoleAdminGrpSet[").append(comRoleAdminGrpIndex).append("].").append("adminGroupId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    // Long.valueOf throws NumberFormatException for a non-numeric adminGroupId, so
                    // such a request fails here with that exception, not with the "is not exists"
                    // message.
                    if (!allAdminGrpIdSet.contains(Long.valueOf(adminGroupId))) {
                        msg.append("comRoleAdminGrpSet[").append(comRoleAdminGrpIndex).append("].").append("adminGroupId[").append(adminGroupId).append("] is not exists;");
                        throw new RuntimeException(msg.toString());
                    }
                    comRoleAdminGrpIndex++;
                }
            }
        }

    }

    /**
     * Loads everything the per-role check needs in one pass, so checking a batch does not query
     * once per role. The stored permission maps are loaded only for the ranges the first role
     * names. The full sets of numbers and names, user types, permission items, data rule details
     * and admin groups are always loaded.
     */
    private Map<String, Object> getParaMap(List<ComRole> comRoleList) {
        Set<String> dimTypeIdSet = new HashSet<>(8);
        // New roles have no id, so this set may hold null.
        Set<String> roleIdSet = new HashSet<>(comRoleList.size());
        for (ComRole comRole : comRoleList) {
            dimTypeIdSet.add(comRole.getDimTypeId());
            roleIdSet.add(comRole.getId());
        }
        // Every role in the list must share one dimTypeId, and a null counts as its own value.
        // With an empty list no error is raised here, and get(0) below throws instead.
        if (dimTypeIdSet.size() > 1) {
            throw new RuntimeException(ResManager.loadKDString("请保持“权限控制类型”一致。", "ComRoleService_7", "bos-mservice-permission", new Object[0]) + ";");
        }
        // The first role's change range decides which stored permission maps get loaded. Other
        // roles in the list get data only for the ranges the first role names.
        Set<String> changeRangeSet = comRoleList.get(0).getChangeRangeSet();
        Map<String, Object> myParaMap = new HashMap<>(8);
        if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
            Map<String, Object> rolePermMap = PermRoleHelper.queryRolePermMap(roleIdSet);
            myParaMap.put("rolePermMap", rolePermMap);
            Map<String, Set<PermItem>> funcPermSetDBMap = PermRoleHelper.getFuncPermSetMap(roleIdSet, rolePermMap);
            myParaMap.put("funcPermSetDBMap", funcPermSetDBMap);
        }
        if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
            Map<String, Object> roleFieldPermMap = PermRoleHelper.queryRoleFieldPermMap(roleIdSet);
            myParaMap.put("roleFieldPermMap", roleFieldPermMap);
            Map<String, Set<FieldPerm>> fieldPermSetDBMap = PermRoleHelper.getFieldPermSetMap(roleIdSet, roleFieldPermMap);
            myParaMap.put("fieldPermSetDBMap", fieldPermSetDBMap);
        }
        if (changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
            Map<String, Object> roleDrMap = PermRoleHelper.queryRoleDrMap(roleIdSet);
            myParaMap.put("roleDrMap", roleDrMap);
            Map<String, Set<NewDrPerm>> newDrPermSetDBMap = PermRoleHelper.getNewDrPermSetMap(roleIdSet, roleDrMap);
            myParaMap.put("newDrPermSetDBMap", newDrPermSetDBMap);
            Map<String, Object> roleDrPrMap = PermRoleHelper.queryRoleDrPrMap(roleIdSet);
            myParaMap.put("roleDrPrMap", roleDrPrMap);
            Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = PermRoleHelper.getNewDrPrPermSetMap(roleIdSet, roleDrPrMap);
            myParaMap.put("newDrPrPermSetDBMap", newDrPrPermSetDBMap);
        }
        if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
            Map<String, Object> adminGrpMap = PermRoleHelper.queryAdmGrpMap(roleIdSet);
            myParaMap.put("adminGrpMap", adminGrpMap);
            Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetDBMap = PermRoleHelper.getComRoleAdminGrpSetMap(roleIdSet, adminGrpMap);
            myParaMap.put("comRoleAdminGrpSetDBMap", comRoleAdminGrpSetDBMap);
        }
        // Keyed by role id, and used to find preset roles and the stored useScope.
        Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
        myParaMap.put("comRoleBaseMap", comRoleBaseMap);
        Map<String, Object> allRoleNumOrNameIdSetMap = PermRoleHelper.getAllRoleNumOrNameIdSetMap();
        myParaMap.put("allRoleNumOrNameIdSetMap", allRoleNumOrNameIdSetMap);
        List<Long> allUserTypeList = UserServiceHelper.getAllUserType(false);
        // User type ids are turned into strings so they compare directly with the comma-split
        // parts of the role's type.
        Set<String> allUserTypeSet = allUserTypeList.stream().map(String::valueOf).collect(Collectors.toSet());
        myParaMap.put("allUserTypeSet", allUserTypeSet);

        GetPlainPermItemListReq req = new GetPlainPermItemListReq();
        // The permission items come from the first role's dimension type. This covers the whole
        // list only because the dimTypeId check above forces all roles to share it.
        req.setDimType(comRoleList.get(0).getDimTypeId());
        List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
        Set<String> appIdSet = new HashSet<>(32);
        Set<String> entNumSet = new HashSet<>(128);
        Set<String> permItemIdSet = new HashSet<>(128);
        // Each of the three sets is filled separately. The checks on appId, entityNumber and
        // permItemId are therefore independent, so a combination taken from different items still
        // passes.
        for (PermItem permItem : plainPermItemList) {
            appIdSet.add(permItem.getAppId());
            entNumSet.add(permItem.getEntityNumber());
            permItemIdSet.add(permItem.getPermItemId());
        }
        myParaMap.put("appIdSet", appIdSet);
        myParaMap.put("entNumSet", entNumSet);
        myParaMap.put("permItemIdSet", permItemIdSet);

        Set<Long> allDrDetailFidSet = DrHelper.getAllDrDetailFidSet();
        myParaMap.put("allDrDetailFidSet", allDrDetailFidSet);
        Set<Long> allAdminGrpIdSet = AdminGroupHelper.getAllAdminGrpIdSet();
        myParaMap.put("allAdminGrpIdSet", allAdminGrpIdSet);
        return myParaMap;
    }

    public PermResult update(ComRoleAddOrUpdateReq req) {
        // The permission check runs before request validation, so a caller without the right is
        // refused before any field errors are reported.
        super.checkPerm("perm_role", "4715a0df000000ac", req);
        // The request is validated with the Update and PermLog groups before any role is written.
        super.commonValidate(req, Update.class, PermLog.class);
        return addOrUpdateComRole(req);
    }

}
