package kd.bos.permission.service;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.groups.Default;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.api.group.PermLog;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.DimUser;
import kd.bos.permission.model.perm.PermPageReq;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.ComRoleDelReq;
import kd.bos.permission.model.perm.req.ComRoleEnableChangeReq;
import kd.bos.permission.model.perm.req.GetComRoleAssignedDimUserReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.resp.GetComRoleAssignedDimUserResp;
import kd.bos.permission.model.perm.resp.GetComRoleListResp;
import kd.bos.permission.model.perm.resp.GetComRolePageListResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 通用角色
 *
 */
public class ComRoleService extends CommonService implements IPermExt {
    private static final Log log = LogFactory.getLog(ComRoleService.class);

    /**
     * 校验角色是否能够被当前管理员修改。
     *
     * @param roleIdList 角色ID集合
     */
    private static void checkCanModifyRole(List<String> roleIdList) {
        // The first role whose flag is not TRUE stops the check, and a null flag counts as not
        // allowed. Only roles present in the returned map are checked.
        Map<String, Boolean> canModifyMap =
            AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()), roleIdList);
        for (Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
            String comRoleId = entry.getKey();
            Boolean canModify = entry.getValue();
            if (!Boolean.TRUE.equals(canModify)) {
                StringBuilder sb = new StringBuilder();
                sb.append("roleId[").append(comRoleId).append("].");
                sb.append(ResManager.loadKDString("当前管理员不允许修改该通用角色。", "ComRoleService_16",
                    "bos-mservice-permission", new Object[] {comRoleId})).append(";");
                // Only the first rejected role is reported, as "roleId[id]." followed by the
                // localized text and ";".
                throw new RuntimeException(sb.toString());
            }
        }
    }

    public PermResult del(ComRoleDelReq req) {
        super.checkPerm("perm_role", "4715e1f1000000ac", req);
        super.commonValidate(req, Default.class, PermLog.class);

        // Index 0 of the stack trace is getStackTrace itself and index 1 is this method, so index
        // 2 is the caller's method name; that caller name is what the error log reports.
        final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        StringBuilder msg = new StringBuilder();
        msg.append(methodName).append(".");

        Set<String> roleIdSet = req.getRoleIdSet();

        // 非空校验、业务校验
        ComRoleService.delComRoleCheck(msg, roleIdSet);

        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除平台角色与权限点信息
                DeleteServiceHelper.delete("perm_roleperm", new QFilter[] {new QFilter("roleid", "in", roleIdSet)});

                // 删除角色与字段单独存储的字段权限，关联删除相关的字段权限
                DynamicObject[] arrRoleFieldPerm = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id",
                    new QFilter[] {new QFilter("role", "in", roleIdSet)});
                List<String> forDelFieldPermId = new ArrayList<String>();
                if (null != arrRoleFieldPerm) {
                    for (DynamicObject dObj : arrRoleFieldPerm) {
                        String fieldPermId = dObj.getString("fieldperm.id");
                        forDelFieldPermId.add(fieldPermId);
                    }
                }
                // 删除与字段权限关联数据
                if (forDelFieldPermId != null && forDelFieldPermId.size() > 0) {
                    DeleteServiceHelper.delete("perm_fieldperm",
                        new QFilter[] {new QFilter("id", "in", forDelFieldPermId)});
                }

                // 删除角色与字段新存储的字段权限
                DeleteServiceHelper.delete("perm_rolefieldperm", new QFilter[] {new QFilter("role", "in", roleIdSet)});

                // 删除角色的数据规则融合权限
                DynamicObject[] arrRoleDataPerm = BusinessDataServiceHelper.load("perm_roledataperm", "datapermid.id",
                    new QFilter[] {new QFilter("role", "in", roleIdSet)});
                List<String> forDelDataPermId = new ArrayList<>();
                if (arrRoleDataPerm != null) {
                    for (DynamicObject dObj : arrRoleDataPerm) {
                        String dataPermId = dObj.getString("datapermid.id");
                        forDelDataPermId.add(dataPermId);
                    }
                }
                // 删除与数据规则融合权限关联数据
                if (forDelDataPermId != null && forDelDataPermId.size() > 0) {
                    DeleteServiceHelper.delete("perm_dataperm",
                        new QFilter[] {new QFilter("id", "in", forDelDataPermId)});
                }

                DeleteServiceHelper.delete("perm_roledataperm", new QFilter[] {new QFilter("role", "in", roleIdSet)});

                // 删除数据权限
                DrHelper.delByComRoleIdSet(roleIdSet);

                // 删除通用角色
                DeleteServiceHelper.delete("perm_role", new QFilter[] {new QFilter("id", "in", roleIdSet)});

                // The cache is cleared inside the try, so a failure here also marks the deletes
                // for rollback.
                CacheMrg.clearAllCache();
            } catch (Exception e1) {
                // All deletes share one transaction. Marking rollback before rethrowing undoes
                // every one of them, and the cause's message is wrapped with error code "0".
                txHandle.markRollback();
                log.warn("ComRoleService.{} error", methodName, e1);
                throw new KDBizException(new ErrorCode("0", e1.getMessage()));
            }
        }

        // 发送消息前 判断角色是否关联了用户
        Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);

        // Only the log request and roleIdSet carry data for this operation. Every
        // permission-change map is passed as null, and dealChild is false.
        Map<String, Object> sign2PermLogParaMap = new HashMap<>(8);
        sign2PermLogParaMap.put("permLogReq", req.getPermLogReq());
        sign2PermLogParaMap.put("roleIdSet", roleIdSet); // 保存日志用
        sign2PermLogParaMap.put("addFunPermMap", null);
        sign2PermLogParaMap.put("delFunPermMap", null);
        sign2PermLogParaMap.put("addFieldPermMap", null);
        sign2PermLogParaMap.put("delFieldPermMap", null);
        sign2PermLogParaMap.put("addNewDrPermMap", null);
        sign2PermLogParaMap.put("delNewDrPermMap", null);
        sign2PermLogParaMap.put("addNewDrPrPermMap", null);
        sign2PermLogParaMap.put("delNewDrPrPermMap", null);
        sign2PermLogParaMap.put("addComRoleAdminGrpMap", null);
        sign2PermLogParaMap.put("delComRoleAdminGrpMap", null);
        sign2PermLogParaMap.put("dealChild", Boolean.FALSE);
        sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);

        return PermResult.ok();
    }

    public PermResult enableChange(ComRoleEnableChangeReq req) {
        // Enabling and disabling are checked against different permission items.
        super.checkPerm("perm_role", req.isEnable() ? "4730fc5d000000ac" : "47160c2b000000ac", req);
        super.commonValidate(req, Default.class, PermLog.class);

        // As in del, index 2 of the stack trace is the caller of this method, not enableChange.
        final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        Set<String> roleIdSet = req.getRoleIdSet();
        // 校验：当前管理员无权修改指定单据。因为disable或者enable也属于一种修改，所以这里也需要校验角色权限
        checkCanModifyRole(new ArrayList<>(roleIdSet));
        try (TXHandle txHandle = TX.required()) {
            try {
                PermRoleHelper.enableChange(req);
                CacheMrg.clearAllCache();
            } catch (Exception e1) {
                txHandle.markRollback();
                log.warn("ComRoleService.{} error", methodName, e1);
                throw new KDBizException(new ErrorCode("0", e1.getMessage()));
            }
        }

        Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
        Map<String, Object> sign2PermLogParaMap = new HashMap<>(8);
        sign2PermLogParaMap.put("permLogReq", req.getPermLogReq());
        sign2PermLogParaMap.put("roleIdSet", roleIdSet); // 保存日志用
        sign2PermLogParaMap.put("addFunPermMap", null);
        sign2PermLogParaMap.put("delFunPermMap", null);
        sign2PermLogParaMap.put("addFieldPermMap", null);
        sign2PermLogParaMap.put("delFieldPermMap", null);
        sign2PermLogParaMap.put("addNewDrPermMap", null);
        sign2PermLogParaMap.put("delNewDrPermMap", null);
        sign2PermLogParaMap.put("addNewDrPrPermMap", null);
        sign2PermLogParaMap.put("delNewDrPrPermMap", null);
        sign2PermLogParaMap.put("addComRoleAdminGrpMap", null);
        sign2PermLogParaMap.put("delComRoleAdminGrpMap", null);
        sign2PermLogParaMap.put("dealChild", Boolean.FALSE);
        sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);

        return PermResult.ok();
    }

    public GetComRolePageListResp getPageList(GetComRoleListReq req, PermPageReq pageReq) {
        super.checkPerm("perm_role", "47150e89000000ac", req);
        super.commonValidate(req, Default.class);
        super.commonValidate(pageReq, Default.class);

        List<ComRole> list = PermRoleHelper.getList(req);

        int pageNo = pageReq.getPageNo();
        int pageSize = pageReq.getPageSize();

        // pageNo is 1-based: pageNo 3 with pageSize 20 skips 40 rows and returns rows 41 to 60. A
        // pageNo below 1 gives a negative skip, and Stream.skip throws IllegalArgumentException.
        List<ComRole> pageRows = list.stream().skip((pageNo - 1) * pageSize).limit(pageSize).collect(Collectors.toList());

        GetComRolePageListResp resp = new GetComRolePageListResp();
        resp.setRows(pageRows);
        resp.setPageNo(pageNo);
        resp.setPageSize(pageSize);
        // The total is the size of the whole filtered list, not of the page, so a page past the
        // end returns no rows but the full count.
        resp.setTotalCount(list.size());
        return resp;
    }

    public GetComRoleListResp getList(GetComRoleListReq req) {
        super.checkPerm("perm_role", "47150e89000000ac", req);
        super.commonValidate(req, Default.class);

        List<ComRole> list = PermRoleHelper.getList(req);

        GetComRoleListResp resp = new GetComRoleListResp();
        resp.setList(list);

        return resp;
    }

    public GetComRoleAssignedDimUserResp getAssignedDimUser(GetComRoleAssignedDimUserReq req) {
        super.checkPerm("perm_role", "80513208000000ac", req);
        super.commonValidate(req, Default.class);

        List<PermUserRole> list = OrgUserHelper.getByRoleAndDim(req.getRoleId(), null, null, null, req.getDimType());

        List<DimUser> dimUserList = list.stream().map(x -> {
            DimUser dimUser = new DimUser();
            dimUser.setDimType(x.getFdimtype());
            dimUser.setDimId(x.getForgid());

            String fisincludesuborg = x.getFisincludesuborg();
            // A blank value or exactly "0" means sub-organizations are excluded; any other value
            // includes them.
            dimUser.setIncludeSub((StringUtils.isEmpty(fisincludesuborg.trim()) || "0".equals(fisincludesuborg)) ? Boolean.FALSE : Boolean.TRUE);

            dimUser.setStartTime(x.getFstarttime());
            dimUser.setEndTime(x.getFendtime());
            dimUser.setUserId(x.getFuserid());
            return dimUser;
        }).collect(Collectors.toList());

        GetComRoleAssignedDimUserResp resp = new GetComRoleAssignedDimUserResp();
        resp.setDimUserList(dimUserList);
        return resp;
    }

    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A null request or no beans yields pass=false with empty maps, so empty input never
        // counts as passed.
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, ComRoleImportBean> needCheckBeanMap = req.getNeedCheckBeanMap();
        if (null == needCheckBeanMap || needCheckBeanMap.isEmpty()) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }
        // 该标识是否是全部检验通过
        boolean pass = true;
        // 校验成功的数据集合
        Map<Integer, ComRoleImportBean> passedMap = new HashMap<>(10);
        // 这里用LinkedHashMap 要求顺序要和错误顺序一致
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);
        // 这里用LinkedHashMap 要求顺序要和错误顺序一致
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);
        boolean failFast = req.isFailFast();
        // 全量赋值 新增/更新 标识
        fullOperationTypeEnum(req);
        for (Map.Entry<String, ComRoleImportBean> one : needCheckBeanMap.entrySet()) {
            // 这就是导入里面的校验
            ComRoleImportBean willSaveBean = one.getValue();
            try {
                boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
                // With failFast the loop stops at the first failing bean; otherwise every bean is
                // checked so that all errors are collected. Either way, pass ends up false.
                if (!oneSuccess) {
                    // 该次校验校验失败,不允许直接返回，则 pass = false 继续校验；否则立马返回
                    if (failFast) {
                        pass = false;
                        break;
                    } else {
                        pass = false;
                    }
                }
            } catch (Throwable throwable) {
                // The throwable is logged and rethrown unchanged, so the caller sees the original
                // exception.
                log.warn(throwable);
                throw throwable;
            }
        }
        // The extension hook runs after the loop, including after a fail-fast break.
        super.beforeSaveCheckExt(req);
        PermCheckResp resp = new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
        return resp;
    }

    /**
     * 全量赋值 新增/更新 标识
     *
     * @param req PermBeforeSaveCheckReq
     */
    private static void fullOperationTypeEnum(PermBeforeSaveCheckReq req) {
        Map<String, ComRoleImportBean> needCheckBeanMap = req.getNeedCheckBeanMap();
        if (null == needCheckBeanMap || needCheckBeanMap.isEmpty()) {
            return;
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        if (null == checkNeedParamMap) {
            checkNeedParamMap = new HashMap<>(8);
            req.setCheckNeedParamMap(checkNeedParamMap);
        }
        EnumsImportType enumsImportType = req.getEnumsImportType();
        for (Map.Entry<String, ComRoleImportBean> one : needCheckBeanMap.entrySet()) {
            ComRoleImportBean value = one.getValue();
            // Null beans are skipped and keep whatever operation type they had.
            if (null == value) {
                continue;
            }
            // NEW marks every bean ADD and OVERRIDE marks every bean UPDATE, without looking up
            // existing roles. Any other import type leaves the operation type unchanged.
            if (EnumsImportType.NEW == enumsImportType) {
                value.setOperationTypeEnum(OperationTypeEnum.ADD);
            } else if (EnumsImportType.OVERRIDE == enumsImportType) {
                value.setOperationTypeEnum(OperationTypeEnum.UPDATE);
            } else if (EnumsImportType.OVERRIDENEW == enumsImportType) {
                String number = value.getNumber();
                if (StringUtils.isEmpty(number)) {
                    // 覆盖新增(导入)，编码为空时进行新增操作
                    value.setOperationTypeEnum(OperationTypeEnum.ADD);
                } else {
                    // A map supplied under "roleNumberComRoleMap" is used as is and must map
                    // number to Set<ComRole>. Without it, each bean triggers its own lookup by
                    // number.
                    Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap")
                        ? PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(value.getNumber()), "number")
                        : (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
                    Set<ComRole> comRoles = roleNumberComRoleMap.get(number);
                    // A number missing from the map, or mapped to an empty set, is treated as a
                    // new role.
                    if (null == comRoles || comRoles.isEmpty()) {
                        value.setOperationTypeEnum(OperationTypeEnum.ADD);
                    } else {
                        value.setOperationTypeEnum(OperationTypeEnum.UPDATE);
                    }
                }
            }
        }
    }

    /**
     * 执行单个校验
     *
     * @param req               校验请求
     * @param willSaveBean      待导入的实体对象
     * @param passedMap         通过的实体对象集合 key= excel序号，value= 实体对象
     * @param failedErrorMap    失败的实体对象错误集合 key= excel序号，value= 实体对象错误
     * @param numFailedErrorMap 失败的实体对象错误集合 key为字符串，value= 实体对象错误
     * @return 此次校验是否通过
     */
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, ComRoleImportBean willSaveBean, Map<Integer, ComRoleImportBean> passedMap,
        Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
        // 导入的通用校验
        boolean checkResult = importCommonCheck(req, willSaveBean, failedErrorMap, numFailedErrorMap);

        // 立即返回
        boolean failFast = req.isFailFast();
        // With failFast, only the common check decides the result; the add and update checks are
        // not run for any bean.
        if (failFast) {
            return checkResult;
        }
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        // The operation type must be set before this point; switching on a null enum throws
        // NullPointerException.
        switch (operationTypeEnum) {
            case ADD:
                // 新增
                checkResult = newImportCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap, checkResult);
                break;
            case UPDATE:
                // 更新
                checkResult = overrideImportCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap, checkResult);
                break;
            // Any other operation type keeps the common-check result.
            default:
                break;
        }
        return checkResult;
    }
}
