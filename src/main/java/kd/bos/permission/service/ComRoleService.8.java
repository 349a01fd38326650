package kd.bos.permission.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

/**
 * 通用角色服务类
 */
public class ComRoleService extends CommonService implements IPermExt {

    private static final Log log = LogFactory.getLog(ComRoleService.class);

    /**
     * 保存权限日志
     */
    private void sign2PermLog(Map<String, Object> sign2PermLogParaMap, Map<String, Set<Long>> roleUserIdSetMap) {
        Set<String> roleIdSet = (Set<String>) sign2PermLogParaMap.get("roleIdSet");
        try {
            PermLogReq permLogReq = (PermLogReq) sign2PermLogParaMap.get("permLogReq");
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return;
            }

            List<Map<String, Object>> list = new ArrayList<>(roleIdSet.size());
            ObjectMapper objectMapper;
            Boolean dealChild = (Boolean)sign2PermLogParaMap.get("dealChild");
            objectMapper = null;
            for (String roleId : roleIdSet) {
                permLogReq.check(false);

                Map<String, Object> diffMap = new HashMap<>(4);
                diffMap.put("langStr", RequestContext.get().getLang().name());
                // dealChild must be present, because unboxing a null value throws and cancels the
                // log. When it is false, the entry carries only the language and the affected
                // users.
                if(dealChild) {
                    // A missing map counts as empty, and a role absent from a map gets an empty
                    // list. This way every add and delete key is always written to the JSON.
                    Map<String, List<PermItem>> addFunPermMap = null == sign2PermLogParaMap.get("addFunPermMap") ? new HashMap<>(0) : (Map<String, List<PermItem>>) sign2PermLogParaMap.get("addFunPermMap");
                    Map<String, List<PermItem>> delFunPermMap = null == sign2PermLogParaMap.get("delFunPermMap") ? new HashMap<>(0) : (Map<String, List<PermItem>>) sign2PermLogParaMap.get("delFunPermMap");
                    Map<String, List<FieldPerm>> addFieldPermMap = null == sign2PermLogParaMap.get("addFieldPermMap") ? new HashMap<>(0) : (Map<String, List<FieldPerm>>) sign2PermLogParaMap.get("addFieldPermMap");
                    Map<String, List<FieldPerm>> delFieldPermMap = null == sign2PermLogParaMap.get("delFieldPermMap") ? new HashMap<>(0) : (Map<String, List<FieldPerm>>) sign2PermLogParaMap.get("delFieldPermMap");

                    Map<String, List<NewDrPerm>> addNewDrPermMap = null == sign2PermLogParaMap.get("addNewDrPermMap") ? new HashMap<>(0) : (Map<String, List<NewDrPerm>>) sign2PermLogParaMap.get("addNewDrPermMap");
                    Map<String, List<NewDrPerm>> delNewDrPermMap = null == sign2PermLogParaMap.get("delNewDrPermMap") ? new HashMap<>(0) : (Map<String, List<NewDrPerm>>) sign2PermLogParaMap.get("delNewDrPermMap");
                    Map<String, List<NewDrPrPerm>> addNewDrPrPermMap = null == sign2PermLogParaMap.get("addNewDrPrPermMap") ? new HashMap<>(0) : (Map<String, List<NewDrPrPerm>>) sign2PermLogParaMap.get("addNewDrPrPermMap");
                    Map<String, List<NewDrPrPerm>> delNewDrPrPermMap = null == sign2PermLogParaMap.get("delNewDrPrPermMap") ? new HashMap<>(0) : (Map<String, List<NewDrPrPerm>>) sign2PermLogParaMap.get("delNewDrPrPermMap");

                    Map<String, List<ComRoleAdminGrp>> addComRoleAdminGrpMap = null == sign2PermLogParaMap.get("addComRoleAdminGrpMap") ? new HashMap<>(0) : (Map<String, List<ComRoleAdminGrp>>) sign2PermLogParaMap.get("addComRoleAdminGrpMap");
                    Map<String, List<ComRoleAdminGrp>> delComRoleAdminGrpMap = null == sign2PermLogParaMap.get("delComRoleAdminGrpMap") ? new HashMap<>(0) : (Map<String, List<ComRoleAdminGrp>>) sign2PermLogParaMap.get("delComRoleAdminGrpMap");

                    diffMap.put("delPermItem", null == delFunPermMap.get(roleId) ? new ArrayList<>(0) : delFunPermMap.get(roleId));
                    diffMap.put("addPermItem", null == addFunPermMap.get(roleId) ? new ArrayList<>(0) : addFunPermMap.get(roleId));
                    diffMap.put("delFieldPerm", null == delFieldPermMap.get(roleId) ? new ArrayList<>(0) : delFieldPermMap.get(roleId));
                    diffMap.put("addFieldPerm", null == addFieldPermMap.get(roleId) ? new ArrayList<>(0) : addFieldPermMap.get(roleId));
                    setDrDiff(diffMap, null == addNewDrPermMap.get(roleId) ? new ArrayList<>(0) : addNewDrPermMap.get(roleId), null == delNewDrPermMap.get(roleId) ? new ArrayList<>(0) : delNewDrPermMap.get(roleId));
                    setDrPrDiff(diffMap, null == addNewDrPrPermMap.get(roleId) ? new ArrayList<>(0) : addNewDrPrPermMap.get(roleId), null == delNewDrPrPermMap.get(roleId) ? new ArrayList<>(0) : delNewDrPrPermMap.get(roleId));
                    diffMap.put("delComRoleAdminGrp", null == delComRoleAdminGrpMap.get(roleId) ? new ArrayList<>(0) : delComRoleAdminGrpMap.get(roleId));
                    diffMap.put("addComRoleAdminGrp", null == addComRoleAdminGrpMap.get(roleId) ? new ArrayList<>(0) : addComRoleAdminGrpMap.get(roleId));
                }

                Set<Long> value = roleUserIdSetMap.get(roleId);
                // User ids are stored as strings. A role with no users still gets an empty set
                // rather than no key.
                Set<String> roleUserIdSet = null != value && !value.isEmpty() ? value.stream().map(String::valueOf).collect(Collectors.toSet()) : new HashSet<>(1);
                diffMap.put("influenUserIdSet", roleUserIdSet);

                String formNum = permLogReq.getFormIdentity();
                String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
                String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
                Map<String, Object> map = new HashMap<>(20);
                // The caller's number is used only when the request says it generated one.
                // Otherwise each row gets a fresh number.
                map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
                map.put("busi_from", permLogReq.getBusiFrom());
                map.put("busi_type", permLogReq.getBusiType());
                map.put("cloud_id", cloudId);
                map.put("app_id", appId);
                map.put("form_identity", formNum);
                map.put("op", permLogReq.getOp());
                map.put("opbtn", permLogReq.getOpbtn());
                map.put("interface_method", permLogReq.getInterfaceMethod());
                map.put("op_item_id", permLogReq.getOpItemId());
                map.put("op_item_number", permLogReq.getOpItemNumber());
                map.put("op_item_name", permLogReq.getOpItemName());
                objectMapper = new ObjectMapper();
                // The diff is serialized to JSON and compressed before it is stored.
                map.put("diff_content", StrUtil.compress(objectMapper.writeValueAsString(diffMap)));
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", permLogReq.getOperTime());
                map.put("client_type", permLogReq.getClientType());
                map.put("client_ip", permLogReq.getClientIp());
                map.put("client_name", permLogReq.getClientType());
                list.add(map);
            }

            // All rows go out in one call after the loop. An exception for any role therefore
            // drops the whole batch, and the catch below only logs it.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("ComRoleService.sign2PermLog error, roleIdSet:{}", roleIdSet, e);
        }
    }

    private void setDrPrDiff(Map<String, Object> diffMap, List<NewDrPrPerm> addSource, List<NewDrPrPerm> delSource) {
        CopyOnWriteArrayList<NewDrPrPerm> delList = new CopyOnWriteArrayList<>(delSource);
        CopyOnWriteArrayList<NewDrPrPerm> addList = new CopyOnWriteArrayList<>(addSource);
        List<NewDrPrPerm> updateList = new ArrayList<>(8);
        // Same pairing as setDrDiff, but a match also needs an equal property key and property
        // entity number.
        delList.stream().forEach(x -> {
            // equals is called on the add entry's values. A null app id, entity, key or property
            // entity on an add entry throws here, and sign2PermLog then only logs a warning.
            Optional<NewDrPrPerm> first = addList.stream().filter(y -> y.getAppId().equals(x.getAppId()) &&
                    y.getEntityNumber().equals(x.getEntityNumber()) && y.getPropKey().equals(x.getPropKey()) &&
                    y.getPropEntNum().equals(x.getPropEntNum())).findFirst();
            if (first.isPresent()) {
                NewDrPrPerm ldrp = first.get();
                ldrp.setDataRuleName(String.valueOf(x.getDataRuleId()));
                updateList.add(ldrp);
                delList.remove(x);
                addList.remove(ldrp);
            }
        });
        delList.stream().forEach(ldrp -> {
            Long dataRuleId = ldrp.getDataRuleId();
            ldrp.setDataRuleId(0L);
            ldrp.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldrp -> {
            ldrp.setDataRuleName("0");
        });
        diffMap.put("delNewDrPrPerm", delList);
        diffMap.put("addNewDrPrPerm", addList);
        diffMap.put("updateNewDrPrPerm", updateList);
    }

    private void setDrDiff(Map<String, Object> diffMap, List<NewDrPerm> addSource, List<NewDrPerm> delSource) {
        CopyOnWriteArrayList<NewDrPerm> delList = new CopyOnWriteArrayList<>(delSource);
        CopyOnWriteArrayList<NewDrPerm> addList = new CopyOnWriteArrayList<>(addSource);
        List<NewDrPerm> updateList = new ArrayList<>(8);
        // Pairs each delete with the first add that has the same app, entity and permission item,
        // and reports the pair as one update. The stream runs over a snapshot of delList, so
        // removing from either copy-on-write list inside the loop is allowed. A matched add is
        // already gone when the next delete searches addList, so it is never paired twice.
        delList.stream().forEach(x -> {
            Optional<NewDrPerm> first = addList.stream().filter(y -> y.getAppId().equals(x.getAppId()) &&
                    y.getEntityNumber().equals(x.getEntityNumber()) && y.getPermItemId().equals(x.getPermItemId())).findFirst();
            if (first.isPresent()) {
                NewDrPerm ldr = first.get();
                // An update keeps the add entry's new rule id and carries the old id as its name.
                // For example, deleting rule 5 and adding rule 9 for the same item gives id 9 with
                // name "5".
                ldr.setDataRuleName(String.valueOf(x.getDataRuleId()));
                updateList.add(ldr);
                delList.remove(x);
                addList.remove(ldr);
            }
        });
        // An unmatched delete ends with id 0 and its former id as the name, so rule 7 becomes id 0
        // with name "7". An unmatched add gets the name "0". Only the lists are copied, not their
        // elements, so these setters change the entries held in the maps passed to sign2PermLog.
        delList.stream().forEach(ldr -> {
            Long dataRuleId = ldr.getDataRuleId();
            ldr.setDataRuleId(0L);
            ldr.setDataRuleName(String.valueOf(dataRuleId));
        });
        addList.stream().forEach(ldr -> {
            ldr.setDataRuleName("0");
        });
        diffMap.put("delNewDrPerm", delList);
        diffMap.put("addNewDrPerm", addList);
        diffMap.put("updateNewDrPerm", updateList);
    }

    /**
     * Does nothing unless authority change notice is enabled. Form data rights are cleared per
     * role, only for that role's users and only for the app and entity pairs that changed. Dynamic
     * form rights are then cleared once for the union of all affected users. A failure in either
     * clearing call is logged, not thrown.
     */
    private static void clearDomainCache(Set<String> roleIdSet, Map<String, Set<String>> newDrChangeAppIdEntNumSetMap, Map<String, Set<Long>> roleUserIdSetMap) {
        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            Set<Long> allInfluUserIdSet = new HashSet<>(8);
            for (String roleId : roleIdSet) {
                Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
                if (null != userIdSet && !userIdSet.isEmpty()) {
                    allInfluUserIdSet.addAll(userIdSet);
                    Set<String> newDrChangeAppIdEntNumSet = newDrChangeAppIdEntNumSetMap.get(roleId);
                    // 清除受影响用户的表单数据权限
                    if (null != newDrChangeAppIdEntNumSet && !newDrChangeAppIdEntNumSet.isEmpty()) {
                        List<Map<String, String>> collect = newDrChangeAppIdEntNumSet.stream().map(x -> {
                            // Each entry must contain a bar, in the form "appId|entityNumber". The
                            // limit of 2 splits at the first bar only, so "a|b|c" maps a to "b|c".
                            String[] split = x.split("\\|", 2);
                            Map<String, String> map = new HashMap<>(2);
                            map.put(split[0], split[1]);
                            return map;
                        }).collect(Collectors.toList());
                        try {
                            FormConfigFactory.cancelShowFormDataRights(new ArrayList<>(userIdSet), collect);
                        } catch (Exception e) {
                            log.warn("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
                        }
                    }
                }
            }
            // 清除动态表单的权限
            try {
                if (!CollectionUtils.isEmpty(allInfluUserIdSet)) {
                    FormConfigFactory.cancelShowFormRights(new ArrayList<>(allInfluUserIdSet));
                }
            } catch (Exception e) {
                log.warn("[cancelShowFormRights]", e);
            }
        }
    }

    /**
     * Stops at the first failing role and check. The checks run in this order: preset, disabled,
     * referenced by a business role, assigned to users, assigned to user groups, public scope,
     * then checkCanModifyRole. The reason is appended to msg, so any text the caller already put
     * there leads the exception message.
     */
    private static void delComRoleCheck(StringBuilder msg, Set<String> roleIdSet) {
        // 校验是否是预置角色，以及是否是启用状态
        Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
        for (Map.Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
            ComRole value = comRoleBase.getValue();
            Boolean system = value.isSystem();
            if (system) {
                msg.append("roleId[").append(comRoleBase.getKey()).append("].");
                msg.append(ResManager.loadKDString("预置的“通用角色”不允许删除。",
                        "ComRoleService_8", "bos-mservice-permission")).append(";");
                throw new RuntimeException(msg.toString());
            }
            Boolean enable = value.isEnable();
            // A role whose enable flag is null is not treated as disabled.
            if (null != enable && !enable) {
                msg.append("roleId[").append(comRoleBase.getKey()).append("].");
                msg.append(ResManager.loadKDString("删除失败，“禁用”状态的通用角色不允许删除。",
                        "ComRoleService_9", "bos-mservice-permission")).append(";");
                throw new RuntimeException(msg.toString());
            }
        }
        // 验证通用角色是否被业务角色引用
        Map<String, Set<String>> comRoleIdBizRoleNumMap = PermBusiRoleHelper.getComRoleIdBizRoleNumMap(roleIdSet);
        for (Map.Entry<String, Set<String>> map : comRoleIdBizRoleNumMap.entrySet()) {
            Set<String> value = map.getValue();
            if (null != value && !value.isEmpty()) {
                msg.append("roleId[").append(map.getKey()).append("].");
                msg.append(ResManager.loadKDString("存在引用不能被删除。该通用角色被业务角色（编码：%s）所引用。",
                        "ComRoleService_10", "bos-mservice-permission", value.toString().replaceAll("\\[", "").replaceAll("\\]", ""))).append(";");
                throw new RuntimeException(msg.toString());
            }
        }
        // 验证通用角色是否已经分配给用户
        Map<String, List<String>> comRoleIdAssignedUTrueNameMap = PermRoleHelper.getComRoleIdAssignedUTrueNameListMap(roleIdSet, 4, "u.fid asc");
        for (Map.Entry<String, List<String>> map : comRoleIdAssignedUTrueNameMap.entrySet()) {
            List<String> value = map.getValue();
            if (null != value && !value.isEmpty()) {
                String key = map.getKey();
                // With more than three names, only the first three are joined with commas and the
                // list size is given as the count. Three or fewer names are listed in full with
                // the brackets stripped.
                if (value.size() > 3) {
                    int count = value.size();
                    Iterator<String> iterator = value.iterator();
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < 3; i++) {
                        names.append(iterator.next());
                        if (i != 2) {
                            names.append(',');
                        }
                    }
                    msg.append("roleId[").append(key).append("].");
                    msg.append(String.format(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给“%1$s”等%2$s个用户。",
                            "ComRoleService_11", "bos-mservice-permission"), names.toString(), count)).append(";");
                    throw new RuntimeException(msg.toString());
                } else {
                    msg.append("roleId[").append(key).append("].");
                    msg.append(String.format(ResManager.loadKDString("存在引用不能被删除。通用角色已分配给用户“%s”。",
                            "ComRoleService_12", "bos-mservice-permission"), value.toString().replaceAll("\\[", "").replaceAll("\\]", ""))).append(";");
                    throw new RuntimeException(msg.toString());
                }
            }
        }
        // 验证通用角色是否已经分配给用户组
        Map<String, List<String>> comRoleIdAssignedUgNameMap = PermRoleHelper.getComRoleIdAssignedUgNameListMap(roleIdSet);
        for (Map.Entry<String, List<String>> map : comRoleIdAssignedUgNameMap.entrySet()) {
            List<String> value = map.getValue();
            if (null != value && !value.isEmpty()) {
                String key = map.getKey();
                // Same shortening as for users: the first three group names plus the list size.
                if (value.size() > 3) {
                    int count = value.size();
                    Iterator<String> iterator = value.iterator();
                    StringBuilder names = new StringBuilder();
                    for (int i = 0; i < 3; i++) {
                        names.append(iterator.next());
                        if (i != 2) {
                            names.append(',');
                        }
                    }
                    msg.append("roleId[").append(key).append("].");
                    msg.append(String.format(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给“%1$s”等%2$s个用户组。",
                            "ComRoleService_13", "bos-mservice-permission"), names.toString(), count)).append(";");
                    throw new RuntimeException(msg.toString());
                } else {
                    msg.append("roleId[").append(key).append("].");
                    msg.append(String.format(ResManager.loadKDString("存在引用不能被删除。该通用角色已分配给用户组:“%s”。",
                            "ComRoleService_14", "bos-mservice-permission"), value.toString().replaceAll("\\[", "").replaceAll("\\]", ""))).append(";");
                    throw new RuntimeException(msg.toString());
                }
            }
        }
        // 校验通用角色是否配置了“公开范围”
        Map<String, Object> admGrpMap = PermRoleHelper.queryAdmGrpMap(roleIdSet);
        // Any non-empty public scope set for a role blocks its deletion.
        Map<String, Set<String>> roleIdAdminGrpMap = (Map<String, Set<String>>) admGrpMap.get("roleIdAdminGrpMap");
        for (Map.Entry<String, Set<String>> roleIdAdminGrp : roleIdAdminGrpMap.entrySet()) {
            Set<String> value = roleIdAdminGrp.getValue();
            if (null != value && !value.isEmpty()) {
                msg.append("roleId[").append(roleIdAdminGrp.getKey()).append("].");
                msg.append(ResManager.loadKDString("该通用角色已经配置“公开范围”。",
                        "ComRoleService_15", "bos-mservice-permission")).append(";");
                throw new RuntimeException(msg.toString());
            }
        }
        // 校验角色是否允许修改
        checkCanModifyRole(new ArrayList<>(roleIdSet));
    }
}
