package kd.bos.permission.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.bat.aftersave.ComRoleAfterSaveReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Title: ComRoleService
 * @Description:角色数据业务处理类.
 */
public class ComRoleService extends CommonService implements IPermExt {

    private static final Log log = LogFactory.getLog(ComRoleService.class);

    /**
     * 获取变化的数据用于后续处理
     *
     * @param opItemId 操作项ID
     * @param preDataMap 修改前
     * @param sucAfterDataMap 修改后
     * @return 差异数据Map，出错时为空Map
     */
    public Map<String, Object> getSaveDiffMap(String opItemId, Map<String, Object> preDataMap, Map<String, Object> sucAfterDataMap) {
        // Both input maps are keyed by the operation item id. The pre side holds data loaded
        // before the save, and the after side holds data as saved.
        try {

            // 修改前变量定义
            String key = opItemId;
            Map<String, Object> preData = (Map) preDataMap.get(key);
            ComRole baseInfoDB_pre = new ComRole();
            Set<ComRoleFuncPerm> funcPermSetDB_pre = new HashSet<ComRoleFuncPerm>(1);
            Set<FieldPerm> fieldPermSetDB_pre = new HashSet<FieldPerm>(1);
            Set<FieldPermScheme> fpsSetDB_pre = new HashSet<FieldPermScheme>(1);
            Set<NewDrPerm> newDrPermSetDB_pre = new HashSet<NewDrPerm>(1);
            Set<NewDrPrPerm> newDrPrPermSetDB_pre = new HashSet<NewDrPrPerm>(1);
            Set<ComRoleAdminGrp> comRoleAdminGrpSetDB_pre = new HashSet<ComRoleAdminGrp>(1);

            if (null != preData && !preData.isEmpty()) { // 保存前原有数据
                ObjectMapper baseInfoMapper = new ObjectMapper();
                // Values under preData are converted by a JSON round trip into typed objects, so
                // plain maps, such as those read back from JSON, come out as ComRole and typed
                // sets. A key that is absent or null keeps the empty default declared above.
                baseInfoDB_pre = null == preData.get("baseInfoDB") ? baseInfoDB_pre
                    : baseInfoMapper.readValue(baseInfoMapper.writeValueAsString(preData.get("baseInfoDB")), ComRole.class);
                ObjectMapper funcPermMapper = new ObjectMapper();
                funcPermSetDB_pre = null == preData.get("funcPermSetDB") ? funcPermSetDB_pre
                    : funcPermMapper.readValue(funcPermMapper.writeValueAsString(preData.get("funcPermSetDB")),
                        funcPermMapper.getTypeFactory().constructParametricType(Set.class, ComRoleFuncPerm.class));
                ObjectMapper fieldPermMapper = new ObjectMapper();
                fieldPermSetDB_pre = null == preData.get("fieldPermSetDB") ? fieldPermSetDB_pre
                    : fieldPermMapper.readValue(fieldPermMapper.writeValueAsString(preData.get("fieldPermSetDB")),
                        fieldPermMapper.getTypeFactory().constructParametricType(Set.class, FieldPerm.class));
                ObjectMapper fpsMapper = new ObjectMapper();
                fpsSetDB_pre = null == preData.get("fpsSetDB") ? fpsSetDB_pre
                    : fpsMapper.readValue(fpsMapper.writeValueAsString(preData.get("fpsSetDB")),
                        fpsMapper.getTypeFactory().constructParametricType(Set.class, FieldPermScheme.class));
                ObjectMapper newDrPermMapper = new ObjectMapper();
                newDrPermSetDB_pre = null == preData.get("newDrPermSetDB") ? newDrPermSetDB_pre
                    : newDrPermMapper.readValue(newDrPermMapper.writeValueAsString(preData.get("newDrPermSetDB")),
                        newDrPermMapper.getTypeFactory().constructParametricType(Set.class, NewDrPerm.class));
                ObjectMapper newDrPrPermMapper = new ObjectMapper();
                newDrPrPermSetDB_pre = null == preData.get("newDrPrPermSetDB") ? newDrPrPermSetDB_pre
                    : newDrPrPermMapper.readValue(newDrPrPermMapper.writeValueAsString(preData.get("newDrPrPermSetDB")),
                        newDrPrPermMapper.getTypeFactory().constructParametricType(Set.class, NewDrPrPerm.class));
                ObjectMapper comRoleAdminGrpMapper = new ObjectMapper();
                comRoleAdminGrpSetDB_pre = null == preData.get("comRoleAdminGrpSetDB") ? comRoleAdminGrpSetDB_pre
                    : comRoleAdminGrpMapper.readValue(comRoleAdminGrpMapper.writeValueAsString(preData.get("comRoleAdminGrpSetDB")),
                        comRoleAdminGrpMapper.getTypeFactory().constructParametricType(Set.class, ComRoleAdminGrp.class));
            }
            // 修改后变量定义
            Map<String, Object> sucAfterData = (Map) sucAfterDataMap.get(key);
            ComRole baseInfoDB_after = new ComRole();
            Set<ComRoleFuncPerm> funcPermSetDB_after = new HashSet<ComRoleFuncPerm>(1);
            Set<FieldPerm> fieldPermSetDB_after = new HashSet<FieldPerm>(1);
            Set<FieldPermScheme> fpsSetDB_after = new HashSet<FieldPermScheme>(1);
            Set<NewDrPerm> newDrPermSetDB_after = new HashSet<NewDrPerm>(1);
            Set<NewDrPrPerm> newDrPrPermSetDB_after = new HashSet<NewDrPrPerm>(1);
            Set<ComRoleAdminGrp> comRoleAdminGrpSetDB_after = new HashSet<ComRoleAdminGrp>(1);
            Set<String> roleUserIdSet_after = new HashSet<String>(1);

            if (null != sucAfterData && !sucAfterData.isEmpty()) { // 保存后现有数据
                // Unlike the pre side, these values are cast, not converted, so they must already
                // be of the listed types. baseInfoDB_after becomes null when the key is absent,
                // because no default is kept for it.
                baseInfoDB_after = (ComRole) sucAfterData.get("baseInfoDB");
                funcPermSetDB_after = (Set<ComRoleFuncPerm>) sucAfterData.get("funcPermSetDB");
                // A null or empty set is swapped for a fresh empty set, so the diffs below never
                // see null and an empty after side marks every pre item as deleted.
                funcPermSetDB_after = null != funcPermSetDB_after && !funcPermSetDB_after.isEmpty() ? funcPermSetDB_after : new HashSet<ComRoleFuncPerm>(1);
                fieldPermSetDB_after = (Set<FieldPerm>) sucAfterData.get("fieldPermSetDB");
                fieldPermSetDB_after = null != fieldPermSetDB_after && !fieldPermSetDB_after.isEmpty() ? fieldPermSetDB_after : new HashSet<FieldPerm>(1);
                fpsSetDB_after = (Set<FieldPermScheme>) sucAfterData.get("fpsSetDB");
                fpsSetDB_after = null != fpsSetDB_after && !fpsSetDB_after.isEmpty() ? fpsSetDB_after : new HashSet<FieldPermScheme>(1);
                newDrPermSetDB_after = (Set<NewDrPerm>) sucAfterData.get("newDrPermSetDB");
                newDrPermSetDB_after = null != newDrPermSetDB_after && !newDrPermSetDB_after.isEmpty() ? newDrPermSetDB_after : new HashSet<NewDrPerm>(1);
                newDrPrPermSetDB_after = (Set<NewDrPrPerm>) sucAfterData.get("newDrPrPermSetDB");
                newDrPrPermSetDB_after = null != newDrPrPermSetDB_after && !newDrPrPermSetDB_after.isEmpty() ? newDrPrPermSetDB_after : new HashSet<NewDrPrPerm>(1);
                comRoleAdminGrpSetDB_after = (Set<ComRoleAdminGrp>) sucAfterData.get("comRoleAdminGrpSetDB");
                comRoleAdminGrpSetDB_after = null != comRoleAdminGrpSetDB_after && !comRoleAdminGrpSetDB_after.isEmpty() ? comRoleAdminGrpSetDB_after : new HashSet<ComRoleAdminGrp>(1);
                roleUserIdSet_after = (Set<String>) sucAfterData.get("roleUserIdSet");
                roleUserIdSet_after = null != roleUserIdSet_after && !roleUserIdSet_after.isEmpty() ? roleUserIdSet_after : new HashSet<String>(1);
            }

            // 设置功能权限剩余数据
            // 删除功能权限
            List<ComRoleFuncPerm> delPermItem = ListUtil.removeAll(new ArrayList<ComRoleFuncPerm>(funcPermSetDB_pre), new ArrayList<ComRoleFuncPerm>(funcPermSetDB_after));
            // 新增功能权限
            List<ComRoleFuncPerm> addPermItem = ListUtil.removeAll(new ArrayList<ComRoleFuncPerm>(funcPermSetDB_after), new ArrayList<ComRoleFuncPerm>(funcPermSetDB_pre));
            // 修改功能权限（始终为空集合）
            List<ComRoleFuncPerm> updatePermItem = new ArrayList<ComRoleFuncPerm>(10);
            // 设置字段权限剩余数据
            // 删除字段权限
            List<FieldPerm> delFieldPerm = ListUtil.removeAll(new ArrayList<FieldPerm>(fieldPermSetDB_pre), new ArrayList<FieldPerm>(fieldPermSetDB_after));
            // 新增字段权限
            List<FieldPerm> addFieldPerm = ListUtil.removeAll(new ArrayList<FieldPerm>(fieldPermSetDB_after), new ArrayList<FieldPerm>(fieldPermSetDB_pre));
            // 设置字段方案权限剩余数据
            // 删除字段方案权限
            List<FieldPermScheme> delFpsPerm = ListUtil.removeAll(new ArrayList<FieldPermScheme>(fpsSetDB_pre), new ArrayList<FieldPermScheme>(fpsSetDB_after));
            // 新增字段方案权限
            List<FieldPermScheme> addFpsPerm = ListUtil.removeAll(new ArrayList<FieldPermScheme>(fpsSetDB_after), new ArrayList<FieldPermScheme>(fpsSetDB_pre));

            // 新版数据权限分析
            Map<String, List<NewDrPerm>> newDrPermCompareMap = DrHelper.compareNewDrPerm(newDrPermSetDB_pre, newDrPermSetDB_after);
            // 新版数据权限字段分析
            Map<String, List<NewDrPrPerm>> newDrPrPermCompareMap = DrHelper.compareNewDrPrPerm(newDrPrPermSetDB_pre, newDrPrPermSetDB_after);

            // 交叉管理员组剩余数据
            // 删除
            List<ComRoleAdminGrp> delComRoleAdminGrp = ListUtil.removeAll(new ArrayList<ComRoleAdminGrp>(comRoleAdminGrpSetDB_pre), new ArrayList<ComRoleAdminGrp>(comRoleAdminGrpSetDB_after));
            // 新增
            List<ComRoleAdminGrp> addComRoleAdminGrp = ListUtil.removeAll(new ArrayList<ComRoleAdminGrp>(comRoleAdminGrpSetDB_after), new ArrayList<ComRoleAdminGrp>(comRoleAdminGrpSetDB_pre));
            // 修改（始终为空集合）
            List<ComRoleAdminGrp> updateComRoleAdminGrp = new ArrayList<ComRoleAdminGrp>(10);

            // 返回处理数据Map
            Map<String, Object> diffMap = new HashMap<String, Object>(16);
            diffMap.put("baseInfoDB_pre", baseInfoDB_pre); // 基础数据
            diffMap.put("baseInfoDB_after", baseInfoDB_after); // 基础数据
            diffMap.put("delPermItem", delPermItem); // 功能权限删除集合
            diffMap.put("addPermItem", addPermItem); // 功能权限新增集合
            diffMap.put("updatePermItem", updatePermItem); // 功能权限修改集合
            diffMap.put("delFieldPerm", delFieldPerm); // 字段权限删除集合
            diffMap.put("addFieldPerm", addFieldPerm); // 字段权限新增集合
            diffMap.put("delFpsPerm", delFpsPerm); // 字段方案权限删除集合
            diffMap.put("addFpsPerm", addFpsPerm); // 字段方案权限新增集合

            diffMap.put("delNewDrPerm", newDrPermCompareMap.get("delList")); // 数据权限删除集合
            diffMap.put("addNewDrPerm", newDrPermCompareMap.get("addList")); // 数据权限新增集合
            diffMap.put("updateNewDrPerm", newDrPermCompareMap.get("updateList")); // 数据权限更新集合

            diffMap.put("delNewDrPrPerm", newDrPrPermCompareMap.get("delList")); // 数据权限字段删除集合
            diffMap.put("addNewDrPrPerm", newDrPrPermCompareMap.get("addList")); // 数据权限字段新增集合
            diffMap.put("updateNewDrPrPerm", newDrPrPermCompareMap.get("updateList")); // 数据权限字段更新集合

            diffMap.put("delComRoleAdminGrp", delComRoleAdminGrp); //删除交叉管理员组设置
            diffMap.put("addComRoleAdminGrp", addComRoleAdminGrp); //新增交叉管理员组设置
            diffMap.put("updateComRoleAdminGrp", updateComRoleAdminGrp); //修改交叉管理员组设置
            diffMap.put("influenUserIdSet", roleUserIdSet_after); // 受到影响的用户ID集合
            // The language is read from the current request at diff time and travels with the map.
            diffMap.put("langStr", RequestContext.get().getLang().name()); // 语言信息

            return diffMap;
        } catch (Exception e) {
            // Any failure is logged and an empty map is returned, so callers cannot tell "no
            // change" apart from an error by size alone. Failures include a null preDataMap or
            // sucAfterDataMap, a failed JSON conversion, and a cast of baseInfoDB that does not
            // match.
            ComRoleService.log.warn("ComRoleService.getSaveDiffMap error.", e);
        }
        return new HashMap<String, Object>(0);
    }

    /**
     * 保存角色交叉管理员组设置
     *
     * @param req 保存请求参数
     * @return PermResult 处理结果
     */
    private static PermResult saveRoleAdmGrp(ComRoleAfterSaveReq req) {
        try {
            // 要保存的数据
            List<DynamicObject> roleAdminGrpList = new ArrayList<>(8);
            // 要删除的角色ID
            Set<String> willDelAdmGroupRoleIdSet = req.getWillDelAdmGroupRoleIdSet();
            // 设置要保存的
            Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap = req.getWillAddAdmGrpMap();
            // All objects are built before the transaction opens, so the reads from cache and
            // PermRoleHelper happen outside it.
            if (null != willAddAdmGrpMap && !willAddAdmGrpMap.isEmpty()) {
                Set<String> roleIdSet = willAddAdmGrpMap.keySet();
                // 角色对应交叉角色已有权限
                Map<String, Set<ComRoleAdminGrp>> roleIdAdmGrpSetMap = PermRoleHelper.getAdmGrpSetMap(roleIdSet, "id");
                // 根据角色加载交叉角色权限
                Map<Object, DynamicObject> beforeDynMap = BusinessDataServiceHelper.loadFromCache("perm_admingrouprole", "id, role, admingroup, modifiable", new QFilter[] { new QFilter("role", "in", roleIdSet) });

                for (Map.Entry<String, Set<ComRoleAdminGrp>> roleAdmGrp : willAddAdmGrpMap.entrySet()) {
                    String roleId = roleAdmGrp.getKey();
                    Set<ComRoleAdminGrp> value = roleAdmGrp.getValue();
                    if (StringUtils.isEmpty(roleId) || null == value || value.isEmpty()) {
                        continue;
                    }
                    DynamicObject dyn = null;
                    for (ComRoleAdminGrp roleAdminGrp : value) {
                        String entryId = roleAdminGrp.getEntryId();
                        if (StringUtils.isEmpty(entryId)) {
                            // 原来没有记录，判断是否重复数据
                            Set<ComRoleAdminGrp> admGrpSet = roleIdAdmGrpSetMap.get(roleId);
                            if (null != admGrpSet && !admGrpSet.isEmpty()) {
                                // A new entry counts as a duplicate only when role, admin group
                                // and modifiable flag all match an existing setting. The same pair
                                // with a different flag is added as a new row.
                                ComRoleAdminGrp first = admGrpSet.stream().filter(x -> Objects.equals(roleAdminGrp.getRoleId(), x.getRoleId()) && Objects.equals(roleAdminGrp.getAdminGroupId(), x.getAdminGroupId())
                                    && Objects.equals(roleAdminGrp.isModifiable(), x.isModifiable())).findFirst().orElse(null);
                                if (null != first) {
                                    continue;// 已经存在，不重复添加
                                }
                            }
                            dyn = BusinessDataServiceHelper.newDynamicObject("perm_admingrouprole");
                            roleAdminGrpList.add(dyn);
                        } else {
                            // 原来已经存在记录
                            DynamicObject ori = beforeDynMap.get(Long.valueOf(entryId));
                            // The entry id was given but no row was loaded for it, so a new row
                            // with a new id is written in its place.
                            if (null == ori) {
                                // 加载不到记录，新建
                                dyn = BusinessDataServiceHelper.newDynamicObject("perm_admingrouprole");
                                roleAdminGrpList.add(dyn);
                            } else {
                                // When role rows are deleted by SQL below, a fresh object that
                                // carries only the old id is saved, not the loaded one. The delete
                                // runs first in the same transaction.
                                if (null == willDelAdmGroupRoleIdSet || willDelAdmGroupRoleIdSet.isEmpty()) {
                                    dyn = ori;// 不需要删除的角色
                                } else {
                                    dyn = BusinessDataServiceHelper.newDynamicObject("perm_admingrouprole");
                                    dyn.set("id", ori.getLong("id"));
                                }
                                roleAdminGrpList.add(dyn);
                            }
                        }
                        // 设置值
                        dyn.set("role", roleId);
                        dyn.set("admingroup", roleAdminGrp.getAdminGroupId());
                        dyn.set("modifiable", roleAdminGrp.isModifiable());
                    }
                }
            }
            // The delete and the save share one transaction. The delete must come first, or rows
            // just written for the same roles would be removed.
            try (TXHandle h = TX.required()) {
                try {
                    // 保存角色管理员组关系
                    if (null != willDelAdmGroupRoleIdSet && !willDelAdmGroupRoleIdSet.isEmpty()) {
                        DB.execute(DBRoute.basedata, new SqlBuilder().append("delete from t_perm_admingrouprole").appendIn(" where froleid", willDelAdmGroupRoleIdSet.toArray()));
                    }
                    if (null != roleAdminGrpList && !roleAdminGrpList.isEmpty()) {
                        SaveServiceHelper.save(roleAdminGrpList.toArray(new DynamicObject[roleAdminGrpList.size()]));
                    }
                } catch (Exception e) {
                    // Errors inside the transaction mark it for rollback and are logged without
                    // rethrowing. Only exceptions raised before this block lead to
                    // PermResult.fail.
                    h.markRollback();
                    log.warn("ComRoleService.saveRoleAdmGrp transaction error.", e);
                }
            }
        } catch (Exception e) {
            ComRoleService.log.warn("ComRoleService.saveRoleAdmGrp error.", e);
            return PermResult.fail(e.getMessage());
        }

        return PermResult.ok();
    }

    /**
     * 保存数据权限设置
     *
     * @param req 保存请求参数
     * @return PermResult 处理结果
     */
    private static PermResult saveDr(ComRoleAfterSaveReq req) {
        // When the new role data-rule model is off, the whole request is handled by saveDrInOldMdl
        // and none of the steps below run.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        // 角色数据权限设置采用旧模式
        if (!hasEnableRoleDataRuleNewModel) {
            return saveDrInOldMdl(req);
        }
        try {
            // 要删除的数据权限
            Map<String, List<NewDrPerm>> willDelDrPermMap = req.getWillDelDrPermMap();
            if (willDelDrPermMap != null && !willDelDrPermMap.isEmpty()) {
                // Cancellations are applied before increments, so a rule that is both removed and
                // added for the same role ends up assigned. Rules are handled before their field
                // rules.
                for (Map.Entry<String, List<NewDrPerm>> entry : willDelDrPermMap.entrySet()) {
                    String roleId = entry.getKey();
                    List<NewDrPerm> drPermList = entry.getValue();
                    // Entries with an empty role id or no rules are skipped instead of being sent
                    // as empty assignments.
                    if (StringUtils.isEmpty(roleId) || drPermList == null || drPermList.isEmpty()) {
                        continue;
                    }
                    StringBuilder logId = new StringBuilder();
                    PermResult tempRes = DataRuleCache.roleAssignDataRule(roleId, drPermList, AssignModEnum.ASSIGNMODE_CANCEL);
                    // A failed assignment is only logged. The loop goes on with the next role, and
                    // the method still returns ok.
                    if (!tempRes.isOk()) {
                        ComRoleService.log.warn(new StringBuilder("数据规则保存失败：").append(tempRes.getMsg()).toString());
                    }
                }
            }
            // 要增加的数据权限
            Map<String, List<NewDrPerm>> willAddDrPermMap = req.getWillAddDrPermMap();
            if (willAddDrPermMap != null && !willAddDrPermMap.isEmpty()) {
                for (Map.Entry<String, List<NewDrPerm>> entry : willAddDrPermMap.entrySet()) {
                    String roleId = entry.getKey();
                    List<NewDrPerm> drPermList = entry.getValue();
                    if (StringUtils.isEmpty(roleId) || drPermList == null || drPermList.isEmpty()) {
                        continue;
                    }
                    StringBuilder logId = new StringBuilder();
                    PermResult tempRes = DataRuleCache.roleAssignDataRule(roleId, drPermList, AssignModEnum.ASSIGNMODE_INCREMENT);
                    if (!tempRes.isOk()) {
                        ComRoleService.log.warn(new StringBuilder("数据规则保存失败：").append(tempRes.getMsg()).toString());
                    }
                }
            }
            // 要删除的数据权限字段权限
            Map<String, List<NewDrPrPerm>> willDelDrPrMap = req.getWillDelDrPrMap();
            // Field rules use roleAssignDataRuleProp with the same cancel-then-increment order as
            // the rules above.
            if (willDelDrPrMap != null && !willDelDrPrMap.isEmpty()) {
                for (Map.Entry<String, List<NewDrPrPerm>> entry : willDelDrPrMap.entrySet()) {
                    String roleId = entry.getKey();
                    List<NewDrPrPerm> drPermList = entry.getValue();
                    if (StringUtils.isEmpty(roleId) || drPermList == null || drPermList.isEmpty()) {
                        continue;
                    }
                    StringBuilder logId = new StringBuilder();
                    PermResult tempRes = DataRuleCache.roleAssignDataRuleProp(roleId, drPermList, AssignModEnum.ASSIGNMODE_CANCEL);
                    if (!tempRes.isOk()) {
                        ComRoleService.log.warn(new StringBuilder("数据规则保存失败：").append(tempRes.getMsg()).toString());
                    }
                }
            }
            // 要增加的数据权限字段权限
            Map<String, List<NewDrPrPerm>> willAddDrPrMap = req.getWillAddDrPrMap();
            if (willAddDrPrMap != null && !willAddDrPrMap.isEmpty()) {
                for (Map.Entry<String, List<NewDrPrPerm>> entry : willAddDrPrMap.entrySet()) {
                    String roleId = entry.getKey();
                    List<NewDrPrPerm> drPermList = entry.getValue();
                    if (StringUtils.isEmpty(roleId) || drPermList == null || drPermList.isEmpty()) {
                        continue;
                    }
                    StringBuilder logId = new StringBuilder();
                    PermResult tempRes = DataRuleCache.roleAssignDataRuleProp(roleId, drPermList, AssignModEnum.ASSIGNMODE_INCREMENT);
                    if (!tempRes.isOk()) {
                        ComRoleService.log.warn(new StringBuilder("数据规则保存失败：").append(tempRes.getMsg()).toString());
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the remaining steps and returns its message. Assignments already
            // made are not wrapped in a transaction here, so they stay applied.
            ComRoleService.log.warn("ComRoleService.saveDr error.", e);
            return PermResult.fail(e.getMessage());
        }

        return PermResult.ok();
    }
}
