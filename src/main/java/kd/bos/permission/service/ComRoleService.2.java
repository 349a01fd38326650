package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.db.DB;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.model.perm.ComRoleAdminGrp;

public class ComRoleService extends CommonService implements IPermExt {

    /**
     * 生成行政组织角色的数据库操作参数。
     * 返回值如下：
     * t_perm_admingrouprole_insertParamList，添加
     * t_perm_admingrouprole_delFIdSet，删除
     *
     * @param roleId                 角色id
     * @param addComRoleAdminGrpList 要新增的行政组织角色
     * @param delComRoleAdminGrpList 要删除的行政组织角色
     * @param adminGrpMap            原行政组织角色信息，含roleAdminGrpFidMap
     * @return Map<String, Object> 里面有要操作的数据
     */
    private Map<String, Object> getAdminGrpDBOperParamMap(String roleId, List<ComRoleAdminGrp> addComRoleAdminGrpList, List<ComRoleAdminGrp> delComRoleAdminGrpList, Map<String, Object> adminGrpMap) {
        Map<String, Object> resultMap = new HashMap<>(3);

        // 行政组织角色
        List<Object[]> t_perm_admingrouprole_insertParamList = new ArrayList<>(8);
        Set<String> t_perm_admingrouprole_delFIdSet = new HashSet<>(8);

        // Both collections are registered before they are filled, so the result always has both
        // keys, even when both input lists are null or empty.
        resultMap.put("t_perm_admingrouprole_insertParamList", t_perm_admingrouprole_insertParamList);
        resultMap.put("t_perm_admingrouprole_delFIdSet", t_perm_admingrouprole_delFIdSet);

        if (null != addComRoleAdminGrpList && !addComRoleAdminGrpList.isEmpty()) {
            // One id is generated per added row. Row i takes newFids[i], so the array and the list
            // must stay the same length and in the same order.
            long[] newFids = DB.genLongIds("t_perm_admingrouprole", addComRoleAdminGrpList.size());
            for (int i = 0; i < addComRoleAdminGrpList.size(); i++) {
                ComRoleAdminGrp adminGrp = addComRoleAdminGrpList.get(i);

                String modifiable = adminGrp.isModifiable() ? "1" : "0";
                // The column order is fid, admin group id, role id, then modifiable as "1" or "0".
                // The role id always comes from the roleId parameter, not from the row.
                t_perm_admingrouprole_insertParamList.add(new Object[]{
                        Long.valueOf(newFids[i]),
                        Long.valueOf(adminGrp.getAdminGroupId()),
                        roleId,
                        modifiable
                });
            }
        }

        // A null or empty list only skips its own step. The other list is still processed.
        if (null != delComRoleAdminGrpList && !delComRoleAdminGrpList.isEmpty()) {
            for (ComRoleAdminGrp adminGrp : delComRoleAdminGrpList) {
                // adminGrpMap must be non-null whenever the delete list has rows. A missing
                // roleAdminGrpFidMap entry is treated as empty, so nothing is deleted.
                Map<String, Set<String>> roleAdminGrpFidMap = (null == adminGrpMap.get("roleAdminGrpFidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) adminGrpMap.get("roleAdminGrpFidMap"));
                String modifiable = adminGrp.isModifiable() ? "1" : "0";
                // 键为 角色id|行政组织id|是否可修改
                Set<String> fidSet = roleAdminGrpFidMap.get(adminGrp.getRoleId() + "|" + adminGrp.getAdminGroupId() + "|" +modifiable);
                if (null != fidSet && !fidSet.isEmpty()) {
                    // Several rows can map to the same fids. The Set keeps each id once, so a
                    // delete is never issued twice for one row.
                    t_perm_admingrouprole_delFIdSet.addAll(fidSet);
                }
            }
        }

        return resultMap;
    }

    /**
     * 将第二个角色的数据规则映射中与第一个角色相同键的集合合并到第一个角色的映射中。
     *
     * @param newDrDBOperParamMap 第一个角色的数据规则映射，合并结果也写回其中
     * @param roleDrPrMap         第二个角色的数据规则映射
     * @return 合并后的newDrDBOperParamMap
     */
    @Deprecated
    private Map<String, Object> avoidRepeatCreate(
            Map<String, Object> newDrDBOperParamMap,
            Map<String, Object> roleDrPrMap) {

        // 第一个角色权限项分录bo和id的映射
        Map<String, Set<String>> dataRule0FidMap = (null == newDrDBOperParamMap.get("dataRule0FidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) newDrDBOperParamMap.get("dataRule0FidMap"));

        // 第一个角色数据过滤分录bo和id的映射
        Map<String, Set<String>> dataRuleL0FpkidMap = (null == newDrDBOperParamMap.get("dataRuleL0FpkidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) newDrDBOperParamMap.get("dataRuleL0FpkidMap"));

        // 第一个角色数据权限项bo和id的映射
        Map<String, Set<String>> dataRulesFidMap = (null == newDrDBOperParamMap.get("dataRulesFidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) newDrDBOperParamMap.get("dataRulesFidMap"));

        // 第一个角色数据过滤bo和id的映射
        Map<String, Set<String>> dataRulesLPkidMap = (null == newDrDBOperParamMap.get("dataRulesLPkidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) newDrDBOperParamMap.get("dataRulesLPkidMap"));

        // 第一个角色数据过滤分录分录bo和id的映射
        Map<String, Set<String>> dataRulesEntryEntryidMap = (null == newDrDBOperParamMap.get("dataRulesEntryEntryidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) newDrDBOperParamMap.get("dataRulesEntryEntryidMap"));

        // 第一个角色数据权限项-角色关系bo和id的映射
        Map<String, Set<String>> roleDataRulesFidMap = (null == newDrDBOperParamMap.get("roleDataRulesFidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) newDrDBOperParamMap.get("roleDataRulesFidMap"));

        // 第二个角色权限项分录bo和id的映射
        Map<String, Set<String>> dataRule0FidMap2 = (null == roleDrPrMap.get("dataRule0FidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("dataRule0FidMap"));

        // 第二个角色数据过滤分录bo和id的映射
        Map<String, Set<String>> dataRuleL0FpkidMap2 = (null == roleDrPrMap.get("dataRuleL0FpkidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("dataRuleL0FpkidMap"));

        // 第二个角色数据权限项bo和id的映射
        Map<String, Set<String>> dataRulesFidMap2 = (null == roleDrPrMap.get("dataRulesFidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("dataRulesFidMap"));

        // 第二个角色数据过滤bo和id的映射
        Map<String, Set<String>> dataRulesLPkidMap2 = (null == roleDrPrMap.get("dataRulesLPkidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("dataRulesLPkidMap"));

        // 第二个角色数据过滤分录分录bo和id的映射
        Map<String, Set<String>> dataRulesEntryEntryidMap2 = (null == roleDrPrMap.get("dataRulesEntryEntryidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("dataRulesEntryEntryidMap"));

        // 第二个角色数据权限项-角色关系bo和id的映射
        Map<String, Set<String>> roleDataRulesFidMap2 = (null == roleDrPrMap.get("roleDataRulesFidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("roleDataRulesFidMap"));

        // 分录属性过滤条件映射。
        Map<String, Set<String>> dataRulePropFentryIdMap = (null == newDrDBOperParamMap.get("dataRulePropFentryIdMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("dataRulePropFentryIdMap"));

        newDrDBOperParamMap.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);

        // 相同键的集合进行合并
        for (Map.Entry<String, Set<String>> dataRule0Fid : dataRule0FidMap.entrySet()) {
            // Only keys present in both maps are merged. A key that exists only in the second map
            // is not copied into the first.
            for (Map.Entry<String, Set<String>> dataRule0Fid2 : dataRule0FidMap2.entrySet()) {
                if (dataRule0Fid.getKey().equals(dataRule0Fid2.getKey())) {
                    // This adds the second role's ids into the first map's own set in place, so
                    // anything else holding that set also sees the added ids.
                    dataRule0Fid.getValue().addAll(dataRule0Fid2.getValue());
                    // This puts the same key back, which is not a structural change, so the
                    // iteration over entrySet keeps going without a
                    // ConcurrentModificationException.
                    dataRule0FidMap.put(dataRule0Fid.getKey(), dataRule0Fid.getValue());
                }
            }
        }

        // 相同键的集合进行合并
        for (Map.Entry<String, Set<String>> dataRuleL0Fpkid : dataRuleL0FpkidMap.entrySet()) {
            for (Map.Entry<String, Set<String>> dataRuleL0Fpkid2 : dataRuleL0FpkidMap2.entrySet()) {
                if (dataRuleL0Fpkid.getKey().equals(dataRuleL0Fpkid2.getKey())) {
                    dataRuleL0Fpkid.getValue().addAll(dataRuleL0Fpkid2.getValue());
                    dataRuleL0FpkidMap.put(dataRuleL0Fpkid.getKey(), dataRuleL0Fpkid.getValue());
                }
            }
        }

        // 相同键的集合进行合并
        for (Map.Entry<String, Set<String>> dataRulesFid : dataRulesFidMap.entrySet()) {
            for (Map.Entry<String, Set<String>> dataRulesFid2 : dataRulesFidMap2.entrySet()) {
                if (dataRulesFid.getKey().equals(dataRulesFid2.getKey())) {
                    dataRulesFid.getValue().addAll(dataRulesFid2.getValue());
                    dataRulesFidMap.put(dataRulesFid.getKey(), dataRulesFid.getValue());
                }
            }
        }

        // 相同键的集合进行合并
        for (Map.Entry<String, Set<String>> dataRulesLPkid : dataRulesLPkidMap.entrySet()) {
            for (Map.Entry<String, Set<String>> dataRulesLPkid2 : dataRulesLPkidMap2.entrySet()) {
                if (dataRulesLPkid.getKey().equals(dataRulesLPkid2.getKey())) {
                    dataRulesLPkid.getValue().addAll(dataRulesLPkid2.getValue());
                    dataRulesLPkidMap.put(dataRulesLPkid.getKey(), dataRulesLPkid.getValue());
                }
            }
        }

        // 相同键的集合进行合并
        for (Map.Entry<String, Set<String>> dataRulesEntryEntryid : dataRulesEntryEntryidMap.entrySet()) {
            for (Map.Entry<String, Set<String>> dataRulesEntryEntryid2 : dataRulesEntryEntryidMap2.entrySet()) {
                if (dataRulesEntryEntryid.getKey().equals(dataRulesEntryEntryid2.getKey())) {
                    dataRulesEntryEntryid.getValue().addAll(dataRulesEntryEntryid2.getValue());
                    dataRulesEntryEntryidMap.put(dataRulesEntryEntryid.getKey(), dataRulesEntryEntryid.getValue());
                }
            }
        }

        // 相同键的集合进行合并
        for (Map.Entry<String, Set<String>> roleDataRulesFid : roleDataRulesFidMap.entrySet()) {
            for (Map.Entry<String, Set<String>> roleDataRulesFid2 : roleDataRulesFidMap2.entrySet()) {
                if (roleDataRulesFid.getKey().equals(roleDataRulesFid2.getKey())) {
                    roleDataRulesFid.getValue().addAll(roleDataRulesFid2.getValue());
                    roleDataRulesFidMap.put(roleDataRulesFid.getKey(), roleDataRulesFid.getValue());
                }
            }
        }

        // Maps that were absent in the first input were created empty above. Writing them all back
        // means all six keys exist in newDrDBOperParamMap after the call.
        newDrDBOperParamMap.put("dataRule0FidMap", dataRule0FidMap);
        newDrDBOperParamMap.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
        newDrDBOperParamMap.put("dataRulesFidMap", dataRulesFidMap);
        newDrDBOperParamMap.put("dataRulesLPkidMap", dataRulesLPkidMap);
        newDrDBOperParamMap.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
        newDrDBOperParamMap.put("roleDataRulesFidMap", roleDataRulesFidMap);

        return newDrDBOperParamMap;
    }

}
