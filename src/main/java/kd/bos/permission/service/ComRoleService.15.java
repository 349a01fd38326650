package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.FieldPermScheme;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.bat.afterdel.ComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.comrole.get.ComRoleOperationReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

public class ComRoleService extends CommonService implements IPermExt {
    private static final Log log = LogFactory.getLog(ComRoleService.class);

    // 根据入参删除角色相关数据
    private static void delRoleRelationData(Set<String> roleIdSet, ComRoleAfterDelReq req) {
        // A null or empty set returns before a transaction is opened or any delete with an empty
        // in-list is issued.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // 合并事务
        try (TXHandle h = TX.required()) {
            // Every delete below runs in one transaction, as the merge comment says, so either all
            // of a role's related rows go or none do. The perm_role rows are deleted only after
            // every table that refers to them is cleared. The whole cache is dropped only after
            // all deletes succeed.
            try {
                // 删除角色权限信息
                DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "in", roleIdSet)});

                // 删除局部字段权限及外键数据
                DynamicObject[] arrRoleFieldPerm =
                        BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id",
                                new QFilter[]{new QFilter("role", "in", roleIdSet)});
                // Field perm ids are read through the link table before the link rows are deleted,
                // because once perm_rolefieldperm is gone these ids can no longer be found by
                // role.
                List<String> forDelFieldPermId = new ArrayList<>(10);
                if (arrRoleFieldPerm != null) {
                    for (DynamicObject dObj : arrRoleFieldPerm) {
                        String fieldPermId = dObj.getString("fieldperm.id");
                        forDelFieldPermId.add(fieldPermId);
                    }
                }
                // Skipped when no role has field perms, so no delete with an empty in-list is run.
                if (forDelFieldPermId != null && forDelFieldPermId.size() > 0) {
                    DeleteServiceHelper.delete("perm_fieldperm",
                            new QFilter[]{new QFilter("id", "in", forDelFieldPermId)});
                }
                DeleteServiceHelper.delete("perm_rolefieldperm",
                        new QFilter[]{new QFilter("role", "in", roleIdSet)});

                // 删除字段权限方案关系表
                Object[] roleIdArr = roleIdSet.stream().toArray();
                // The same role id array feeds every raw SQL delete on DBRoute.permission. These
                // tables are cleared directly rather than through DeleteServiceHelper.
                SqlBuilder rolefpsSql = new SqlBuilder();
                rolefpsSql.append("delete from t_perm_rolefieldscheme ");
                rolefpsSql.appendIn(" where froleid ", roleIdArr);
                DB.execute(DBRoute.permission, rolefpsSql);

                // 删除角色管理员组中间表
                SqlBuilder roleAdmgrpSql = new SqlBuilder();
                roleAdmgrpSql.append("delete from t_perm_admingrouprole ");
                roleAdmgrpSql.appendIn(" where froleid ", roleIdArr);
                DB.execute(DBRoute.permission, roleAdmgrpSql);

                // 删除数据权限及角色数据权限关系
                DynamicObject[] arrRoleDataPerm =
                        BusinessDataServiceHelper.load("perm_roledataperm", "datapermid.id",
                                new QFilter[]{new QFilter("role", "in", roleIdSet)});
                // Same order as for field perms: read the data perm ids through perm_roledataperm
                // first, then delete the targets, then the links.
                List<String> forDelDataPermId = new ArrayList<>();
                if (arrRoleDataPerm != null) {
                    for (DynamicObject dObj : arrRoleDataPerm) {
                        String dataPermId = dObj.getString("datapermid.id");
                        forDelDataPermId.add(dataPermId);
                    }
                }
                if (forDelDataPermId != null && forDelDataPermId.size() > 0) {
                    DeleteServiceHelper.delete("perm_dataperm",
                            new QFilter[]{new QFilter("id", "in", forDelDataPermId)});
                }
                DeleteServiceHelper.delete("perm_roledataperm",
                        new QFilter[]{new QFilter("role", "in", roleIdSet)});

                // 删除角色的主数据权限
                DrHelper.delByComRoleIdSet(roleIdSet);

                // 删除角色用户关系表
                SqlBuilder roleUserSql = new SqlBuilder();
                roleUserSql.append("delete from t_perm_userrole ");
                roleUserSql.appendIn(" where froleid ", roleIdArr);
                DB.execute(DBRoute.permission, roleUserSql);

                // 删除角色用户组关系表
                SqlBuilder roleUsrgrpSql = new SqlBuilder();
                roleUsrgrpSql.append("delete from t_perm_usrgrprole ");
                roleUsrgrpSql.appendIn(" where froleid ", roleIdArr);
                DB.execute(DBRoute.permission, roleUsrgrpSql);

                // 删除业务角色普通角色中间表
                SqlBuilder roleBizroleSql = new SqlBuilder();
                roleBizroleSql.append("delete from t_perm_bizrolecomrole ");
                roleBizroleSql.appendIn(" where froleid ", roleIdArr);
                DB.execute(DBRoute.permission, roleBizroleSql);

                // 删除权限角色
                DeleteServiceHelper.delete("perm_role", new QFilter[]{new QFilter("id", "in", roleIdSet)});
                // 清除所有缓存
                CacheMrg.clearAllCache();
            } catch (Exception e) {
                // 删除失败时回滚
                log.warn("ComRoleService.delRoleRelationData error， roleIdSet：{}", e, JSON.toJSONString(roleIdSet));
                // Marking rollback undoes everything done so far in this transaction. The error is
                // rethrown with only the message; the full cause is kept in the warning log above.
                h.markRollback();
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 保存或删除角色后的处理：记录权限日志、清理缓存、发送权限变更通知，仅供平台内部使用
     *
     * @param comRoleOperationReq 角色操作请求
     */
    @SdkInternal
    public static void saveOrDel(ComRoleOperationReq comRoleOperationReq) {
        // 生成保存或删除角色权限日志
        saveOrDel2PermLog(comRoleOperationReq);

        // 按需清空所有缓存（未指定时默认清空）
        boolean isClearAllCache = StringUtils.isEmpty(comRoleOperationReq.getNeedClearAllCache())
                || Objects.equals("1", comRoleOperationReq.getNeedClearAllCache());
        // An empty flag or "1" clears every cache; any other value, for example "0", leaves the
        // cache alone.
        if (isClearAllCache) {
            CacheMrg.clearAllCache();
        }

        // 本次操作的角色
        Set<String> roleIdSet = comRoleOperationReq.getMainIdSet();

        // Same rule as the cache flag: absent or "1" sends notices. Users of all roles are fetched
        // once here instead of once per role.
        boolean isPermChangeNotice = StringUtils.isEmpty(comRoleOperationReq.getPermChangeNotice())
                || Objects.equals("1", comRoleOperationReq.getPermChangeNotice());
        // Null when notices are off; the check inside the loop keeps it from being read then.
        Map<String, Set<Long>> roleUserIdSetMap = isPermChangeNotice ? PermRoleHelper.getRoleUserIdSetMap(roleIdSet)
                : null;
        // 保存时的差异(增/删)
        Map<String, Map<String, Object>> diffContentMap = comRoleOperationReq.getDiffContentMap();
        // 逐个角色发送权限变更通知
        for (String roleId : roleIdSet) {
            if (isPermChangeNotice) {
                // A role without users gives null here, which permChangeNotice treats as nothing
                // to notify.
                Set<Long> roleUserIdSet = roleUserIdSetMap.get(roleId);
                permChangeNotice(diffContentMap, roleId, roleUserIdSet);
            }
        }
    }

    // 主数据权限变化时，通知受影响的用户
    private static void permChangeNotice(Map<String, Map<String, Object>> diffContentMap, String roleId,
                                         Set<Long> roleUserIdSet) {
        // Any failure is only logged, so a notice problem never stops saveOrDel or the other
        // roles' notices.
        try {
            // The global switch is checked before any diff is read.
            if (!PermCommonUtil.isEnableAuthorityChangeNotice()) {
                return;
            }
            if (null == roleUserIdSet || CollectionUtils.isEmpty(roleUserIdSet)) {
                return;
            }
            // 角色当次保存/删除差异数据
            Map<String, Object> saveDiffMap = (null == diffContentMap.get(roleId)) ? new HashMap<>(0)
                    : diffContentMap.get(roleId);

            // Only master data permission changes drive the notice; function and field permission
            // diffs are not looked at here.
            List<NewDrPerm> delNewDrPerm = (List<NewDrPerm>)saveDiffMap.get("delNewDrPerm");
            List<NewDrPerm> addNewDrPerm = (List<NewDrPerm>)saveDiffMap.get("addNewDrPerm");
            List<NewDrPerm> updateNewDrPerm = (List<NewDrPerm>)saveDiffMap.get("updateNewDrPerm");
            List<NewDrPrPerm> delNewDrPrPerm = (List<NewDrPrPerm>)saveDiffMap.get("delNewDrPrPerm");
            List<NewDrPrPerm> addNewDrPrPerm = (List<NewDrPrPerm>)saveDiffMap.get("addNewDrPrPerm");
            List<NewDrPrPerm> updateNewDrPrPerm = (List<NewDrPrPerm>)saveDiffMap.get("updateNewDrPrPerm");

            // 取并集
            Set<String> newDRAppEntityAllSet = new HashSet<>(16);
            // Keys are "appId|entityId" so the same app and entity found in several of the del,
            // add and update lists is notified once.
            if (!CollectionUtils.isEmpty(delNewDrPerm)) {
                newDRAppEntityAllSet.addAll(delNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityId())
                        .collect(Collectors.toSet()));
            }
            if (!CollectionUtils.isEmpty(addNewDrPerm)) {
                newDRAppEntityAllSet.addAll(addNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityId())
                        .collect(Collectors.toSet()));
            }
            if (!CollectionUtils.isEmpty(updateNewDrPerm)) {
                newDRAppEntityAllSet
                        .addAll(updateNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityId())
                                .collect(Collectors.toSet()));
            }
            if (!CollectionUtils.isEmpty(delNewDrPrPerm)) {
                newDRAppEntityAllSet.addAll(delNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityId())
                        .collect(Collectors.toSet()));
            }
            if (!CollectionUtils.isEmpty(addNewDrPrPerm)) {
                newDRAppEntityAllSet.addAll(addNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityId())
                        .collect(Collectors.toSet()));
            }
            if (!CollectionUtils.isEmpty(updateNewDrPrPerm)) {
                newDRAppEntityAllSet
                        .addAll(updateNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityId())
                                .collect(Collectors.toSet()));
            }
            if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
                List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
                    // The limit of 2 splits only at the first '|'; for example "app1|ent|x" gives
                    // app "app1" and entity "ent|x".
                    String[] split = x.split("\\|", 2);
                    // Each map holds a single app-to-entity pair, so two entities of the same app
                    // give two maps instead of one overwriting the other.
                    Map<String, String> map = new HashMap<>(2);
                    map.put(split[0], split[1]);
                    return map;
                }).collect(Collectors.toList());
                PermCommonUtil.cancelShowForm(new ArrayList<>(roleUserIdSet), newDRAppEntityList, false);
            }
        } catch (Exception e) {
            log.warn("ComRoleService.permChangeNotice error", e);
        }
    }

    // 记录保存或删除角色的权限日志
    private static void saveOrDel2PermLog(ComRoleOperationReq comRoleOperationReq) {
        PermLogReq permLogReq = comRoleOperationReq.getPermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog || null == permLogReq) {
            return;
        }
        Map<String, Map<String, Object>> diffContentMap = comRoleOperationReq.getDiffContentMap();
        Set<String> roleIdSet = comRoleOperationReq.getMainIdSet();
        // With no main ids, the roles named in the diff map are logged instead.
        roleIdSet = (null == roleIdSet || roleIdSet.isEmpty()) ? diffContentMap.keySet() : roleIdSet;

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // Failures are only logged, so the permission log never breaks the save or delete. A
        // busiType containing "_del" marks a delete; a null busiType ends in the catch with no log
        // written.
        try {
            // 是否删除操作：true 删除 false 保存操作
            boolean del = permLogReq.getBusiType().contains("_del");
            // 保存前的角色（删除时可以取到数据）
            Map<String, ComRole> preComRoleBaseMap = comRoleOperationReq.getPreComRoleBaseMap();
            // A null snapshot map means no role had a before state.
            preComRoleBaseMap = (null == preComRoleBaseMap) ? new HashMap<>(0) : preComRoleBaseMap;
            // 保存后的角色（删除时取不到数据）
            Map<String, ComRole> afterComRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
            // 影响用户
            Map<String, Set<Long>> influenUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);

            // Sized for every role; skipped roles leave the list shorter, possibly empty.
            int size = roleIdSet.size();
            List<Map<String, Object>> list = new ArrayList<>(size);
            for (String roleId : roleIdSet) {
                // 保存前的角色
                ComRole preComRole = preComRoleBaseMap.get(roleId);
                // 保存后的角色
                ComRole afterComRole = afterComRoleBaseMap.get(roleId);
                // 优先取保存后的角色
                ComRole comRole = (null == afterComRole) ? preComRole : afterComRole;
                // 非删除时，角色不存在则跳过
                if (!del && null == comRole) {
                    // On save, a role found neither before nor after is skipped. On delete it is
                    // kept until the diff check.
                    continue;
                }
                // When the caller supplied a diff for this role, this is that same map, so the
                // puts below also add keys to the caller's diffContentMap. They do not clash with
                // the keys that permChangeNotice reads.
                Map<String, Object> comRoleIdSaveDiff = (null == diffContentMap.get(roleId)) ? new HashMap<>(8)
                        : diffContentMap.get(roleId);
                // 角色是否存在差异
                boolean existDiff = existDiff(comRoleIdSaveDiff, preComRole, afterComRole);
                // 不存在差异,则不记录日志
                if (!existDiff) {
                    continue;
                }

                String opItemId = roleId;
                String opItemName = "";
                String opItemNumber = "";
                if (null == comRole) {
                    // A deleted role with no before snapshot is still unresolved here and is
                    // skipped, since its name and number cannot be filled.
                    continue;
                } else {
                    opItemName = comRole.getName();
                    opItemNumber = comRole.getNumber();
                }

                // 受影响的用户
                Set<Long> influenUserIdSet =
                        (null == influenUserIdSetMap.get(roleId)) ? new HashSet<>(0) : influenUserIdSetMap.get(roleId);
                // 保存影响的用户
                comRoleIdSaveDiff.put("influenUserIdSet", influenUserIdSet);
                // 保存当前用户语言
                comRoleIdSaveDiff.put("langStr", RequestContext.get().getLang().name());
                // 保存前的角色数据
                comRoleIdSaveDiff.put("baseInfoDB_pre", (null != preComRole ? preComRole : new ComRole()));
                // 保存后的角色数据
                comRoleIdSaveDiff.put("baseInfoDB_after", (null != afterComRole ? afterComRole : new ComRole()));

                // 日志内容
                Map<String, Object> map = new HashMap<>(20);
                // 日志流水号
                map.put("number", (permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber()
                        : PermLogUtil.getPermLogFnumber()));
                // 业务来源
                map.put("busi_from", permLogReq.getBusiFrom());
                // 业务类型
                map.put("busi_type", permLogReq.getBusiType());
                // 云ID
                map.put("cloud_id", permLogReq.getCloudId());
                // 应用ID
                map.put("app_id", permLogReq.getAppId());
                // 业务身份标识
                map.put("form_identity", permLogReq.getFormIdentity());
                // 操作类型
                map.put("op", permLogReq.getOp());
                // 操作按钮
                map.put("opbtn", permLogReq.getOpbtn());
                // 请求接口
                map.put("interface_method", permLogReq.getInterfaceMethod());
                // 业务ID
                map.put("op_item_id", opItemId);
                // 业务名称
                map.put("op_item_name", opItemName);
                // 业务编码
                map.put("op_item_number", opItemNumber);
                // 变更前权限数据
                map.put("pre_data", permLogReq.getPreData());
                // 变更后权限数据
                map.put("after_data", permLogReq.getAfterData());
                // 变更差异(压缩)
                String saveDiffStr = StrUtil.compress(new ObjectMapper().writeValueAsString(comRoleIdSaveDiff));
                // Everything put into comRoleIdSaveDiff before this point, including affected
                // users, language and both snapshots, is serialized with Jackson and compressed
                // into this one column.
                map.put("diff_content", saveDiffStr);
                // 操作人ID
                map.put("oper_id", RequestContext.get().getCurrUserId());
                // 操作人组织
                map.put("oper_org_id", RequestContext.get().getOrgId());
                // 操作时间
                map.put("oper_time", permLogReq.getOperTime());
                // 客户端类型
                map.put("client_type", permLogReq.getClientType());
                // 客户端IP
                map.put("client_ip", permLogReq.getClientIp());
                // 客户端名称
                map.put("client_name", permLogReq.getClientType());

                list.add(map);
            }
            // All logged roles are written in a single call.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);

        } catch (Exception e) {
            // The role ids are logged as JSON to identify which batch failed.
            log.warn("ComRoleService.saveOrDel2PermLog error, mainIdSet:{}", JSON.toJSONString(roleIdSet), e);
        }
    }

    /**
     * 当次保存是否有差异(角色基础信息或分配的权限)
     *
     * @return true 存在差异
     */
    private static boolean existDiff(Map<String, Object> comRoleIdSaveDiff, ComRole preComRole, ComRole afterComRole) {
        // 角色基础信息差异
        preComRole = (null != preComRole) ? preComRole : new ComRole();
        // A missing snapshot becomes an empty ComRole, so equals is never called on null and a
        // role present on one side only is compared against an empty one.
        afterComRole = (null != afterComRole) ? afterComRole : new ComRole();
        // 角色基础信息存在差异
        if (!preComRole.equals(afterComRole)) {
            return true;
        }
        // 空时，说明无差异;
        if (null == comRoleIdSaveDiff || comRoleIdSaveDiff.isEmpty()) {
            // Equal base info and no diff map means nothing changed and no log is written.
            return false;
        }
        // Only these twelve keys count. A key that is absent or holds an empty set means no
        // change. Other keys, such as the update lists, never make a diff on their own.
        Set<ComRoleFuncPerm> delPermItem =
                (null == comRoleIdSaveDiff.get("delPermItem")) ? null : (Set<ComRoleFuncPerm>)comRoleIdSaveDiff.get("delPermItem");
        Set<ComRoleFuncPerm> addPermItem =
                (null == comRoleIdSaveDiff.get("addPermItem")) ? null : (Set<ComRoleFuncPerm>)comRoleIdSaveDiff.get("addPermItem");
        // 删除\新增的局部字段权限数据
        Set<FieldPerm> delFieldPerm =
                (null == comRoleIdSaveDiff.get("delFieldPerm")) ? null : (Set<FieldPerm>)comRoleIdSaveDiff.get("delFieldPerm");
        Set<FieldPerm> addFieldPerm =
                (null == comRoleIdSaveDiff.get("addFieldPerm")) ? null : (Set<FieldPerm>)comRoleIdSaveDiff.get("addFieldPerm");
        // 删除\新增的字段权限方案数据
        Set<FieldPermScheme> delFpsPerm =
                (null == comRoleIdSaveDiff.get("delFpsPerm")) ? null : (Set<FieldPermScheme>)comRoleIdSaveDiff.get("delFpsPerm");
        Set<FieldPermScheme> addFpsPerm =
                (null == comRoleIdSaveDiff.get("addFpsPerm")) ? null : (Set<FieldPermScheme>)comRoleIdSaveDiff.get("addFpsPerm");
        // 删除\新增的基础数据的主数据权限
        Set<NewDrPerm> delNewDrPerm =
                (null == comRoleIdSaveDiff.get("delNewDrPerm")) ? null : (Set<NewDrPerm>)comRoleIdSaveDiff.get("delNewDrPerm");
        Set<NewDrPerm> addNewDrPerm =
                (null == comRoleIdSaveDiff.get("addNewDrPerm")) ? null : (Set<NewDrPerm>)comRoleIdSaveDiff.get("addNewDrPerm");
        // 删除\新增的业务数据的主数据权限
        Set<NewDrPrPerm> delNewDrPrPerm = (null == comRoleIdSaveDiff.get("delNewDrPrPerm")) ? null
                : (Set<NewDrPrPerm>)comRoleIdSaveDiff.get("delNewDrPrPerm");
        Set<NewDrPrPerm> addNewDrPrPerm = (null == comRoleIdSaveDiff.get("addNewDrPrPerm")) ? null
                : (Set<NewDrPrPerm>)comRoleIdSaveDiff.get("addNewDrPrPerm");

        // 删除\新增的角色管理员组数据
        Set<ComRoleAdminGrp> delComRoleAdminGrp = (null == comRoleIdSaveDiff.get("delComRoleAdminGrp")) ? null
                : (Set<ComRoleAdminGrp>)comRoleIdSaveDiff.get("delComRoleAdminGrp");
        Set<ComRoleAdminGrp> addComRoleAdminGrp = (null == comRoleIdSaveDiff.get("addComRoleAdminGrp")) ? null
                : (Set<ComRoleAdminGrp>)comRoleIdSaveDiff.get("addComRoleAdminGrp");

        boolean b =
                CollectionUtils.isEmpty(delPermItem) && CollectionUtils.isEmpty(addPermItem)
                        && CollectionUtils.isEmpty(delFieldPerm) && CollectionUtils.isEmpty(addFieldPerm)
                        && CollectionUtils.isEmpty(delFpsPerm) && CollectionUtils.isEmpty(addFpsPerm)
                        && CollectionUtils.isEmpty(delNewDrPerm) && CollectionUtils.isEmpty(addNewDrPerm)
                        && CollectionUtils.isEmpty(delNewDrPrPerm) && CollectionUtils.isEmpty(addNewDrPrPerm)
                        && CollectionUtils.isEmpty(delComRoleAdminGrp) && CollectionUtils.isEmpty(addComRoleAdminGrp);
        // True as soon as any one of the twelve sets is non-empty.
        if (b) {
            return false;
        } else {
            return true;
        }
    }
}
