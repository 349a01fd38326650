/*
 * Operation plug-in of the user direct permission rows and base of the shielded-row plug-in.
 * Before the operation it records which rows already existed and, for perm_userpermdetail, checks
 * the rows against the admin's range prepared in option variables, so any failure stops the
 * operation through the validation result. After it, the hook gets the added or deleted rows
 * grouped by user id; on a save, pre-existing rows are left out of both the check and the
 * additions. No pre-image is sent.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.KDBizException;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.imp.UserDirectPermImportBean;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.UserDirectPermAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.UserDirectPermAfterSaveReq;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.model.perm.user.UserFuncDim;
import kd.bos.permission.service.UserDirectPermService;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Operation plug-in of perm_userpermdetail (and base of perm_direct_disperm's): runs the service's hooks with the added or
 * deleted rows by user. Unless the option's skipCheckAdminDataRange is "true", the rows of perm_userpermdetail are first
 * checked against the current admin's data range prepared in the option (see UserDirectPermService.userDirectAssignPerm):
 * the added rows by the service's import check, the deleted ones by the admin's users, dimension objects and apps.
 */
public class UserDirectPermOpPlugin extends PermOpPlugin {
    /**
     * Ids of rows that existed before the operation, set through preImage; the base calls preImage
     * only when there are such ids, so with none it stays empty and nothing is skipped.
     */
    private Set<String> oldIdSet = new HashSet<>(0);

    @Override
    public void beforeExecuteOperation(BeforeOperationArgs e) {
        // The base runs first because it sets oldIdSet, which checkSave reads.
        super.beforeExecuteOperation(e);
        if (!"perm_userpermdetail".equals(getEntityNumber()) || "true".equals(getOption().getVariableValue("skipCheckAdminDataRange"))) {
            return;
        }
        ValidateResult errors = new ValidateResult();
        // Operations other than delete and save leave the result empty.
        if ("delete".equals(e.getOperationKey())) {
            checkDel(e.getDataEntities(), errors);
        } else if ("save".equals(e.getOperationKey())) {
            checkSave(e.getDataEntities(), errors);
        }
        e.getValidateResult().addValidateError("adminDataRange", errors);
    }

    private void checkSave(DynamicObject[] rows, ValidateResult errors) {
        List<UserDirectPermImportBean> beans = new ArrayList<>(rows.length);
        // The index in the entity array serves as the line number, so the failures the service
        // returns by line map back to rows[i].
        for (int i = 0; i < rows.length; i++) {
            // Only new rows are checked; rows already saved were checked when added.
            if (oldIdSet.contains(String.valueOf(rows[i].getPkValue()))) {
                continue;
            }
            UserDirectPermImportBean bean = new UserDirectPermImportBean();
            // the row holds either form of its dimension type; the check reads the number and the entity
            String[] dimType = PermCommonUtil.getSuitableDimType(rows[i].getString("dimtype"));
            bean.setLineNum(i);
            bean.setNumber(number(rows[i], "user"));
            bean.setUserNumber(bean.getNumber());
            bean.setDimTypeBig(dimType[0]);
            bean.setDimType(dimType[1]);
            bean.setDimNum(number(rows[i], "dimid"));
            bean.setIncludeSub(rows[i].getBoolean("includesub"));
            bean.setAppNumber(number(rows[i], "bizapp"));
            bean.setEntityNumber(rows[i].getString("entitytype_id"));
            bean.setPermItemNumber(number(rows[i], "permitem"));
            bean.setPermItemId(rows[i].getString("permitem_id"));
            beans.add(bean);
        }
        // the option's variables under the names the check looks for; the rest it reads itself
        Map<String, Object> params = new HashMap<>(4);
        // A variable not set is put as a null value.
        params.put("bigPermCtrlTypeMap", read("bigPermCtrlTypeMap", new TypeReference<Map<String, PermCtrlType>>() {}));
        params.put("adminChargeAppSet", read("adminChargeAppSet", new TypeReference<Set<String>>() {}));
        PermBeforeSaveCheckReq<UserDirectPermImportBean> req = new PermBeforeSaveCheckReq<>();
        req.setEnumsImportType(EnumsImportType.NEW);
        req.setNeedCheckBeanList(beans);
        req.setCheckNeedParamMap(params);
        // Each message of each failed line becomes an error on the matching row.
        service().beforeSaveCheck(req).getFailedErrorMap().forEach((i, msgs) -> msgs.forEach(msg -> error(errors, rows[i], i, msg)));
    }

    private void checkDel(DynamicObject[] rows, ValidateResult errors) {
        // "1" means the admin manages all users and disables the user check.
        boolean allUser = "1".equals(getOption().getVariableValue("adminChargeUser_allUser"));
        Set<Long> userIds = read("adminChargeUser_userIDs", new TypeReference<Set<Long>>() {});
        Map<String, GetHasPermPermCtrlObjResp> dims = read("dimHasPermDimResultMap", new TypeReference<Map<String, GetHasPermPermCtrlObjResp>>() {});
        Set<String> apps = read("adminChargeApps", new TypeReference<Set<String>>() {});
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = rows[i];
            // A dimension type without an entry in the map is not checked.
            GetHasPermPermCtrlObjResp dim = null == dims ? null : dims.get(row.getString("dimtype"));
            // With the user ids not set, no user check is made.
            if (!allUser && null != userIds && !userIds.contains(row.getLong("user"))) {
                error(errors, row, i, ResManager.loadKDString("该用户不在您的人员管辖范围内。", "UserDirectPermService_4", "bos-mservice-permission"));
            }
            // The dimension check applies only when the admin lacks all objects of that type; the
            // row's dimension id must then match one allowed object.
            if (null != dim && !dim.isHasAllDimPerm() && dim.getHasPermDimSet().stream().noneMatch(x -> Objects.equals(x.getDimId(), row.getLong("dimid")))) {
                error(errors, row, i, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。",
                        "UserRoleService_11", "bos-mservice-permission"), number(row, "dimid")));
            }
            // With the app set not set, no app check is made. A row can collect up to three
            // errors.
            if (null != apps && !apps.contains(row.getString("bizapp_id"))) {
                error(errors, row, i, String.format(ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。",
                        "ComRoleService_49", "bos-mservice-permission"), number(row, "bizapp")));
            }
        }
    }

    private void error(ValidateResult errors, DynamicObject row, int index, String msg) {
        // The error names the row's primary key and array index under the adminDataRange key, at
        // error level.
        errors.addErrorInfo(new ValidationErrorInfo("", row.getPkValue(), index, 0, "adminDataRange", getEntityNumber(), msg, ErrorLevel.Error));
    }

    /** The number of the row's reference, read when the row holds only its id; "" without one. */
    private static String number(DynamicObject row, String ref) {
        // A reference may be loaded with only its id; then its number is loaded from the cache by
        // id and entity name.
        DynamicObject obj = row.getDynamicObject(ref);
        if (null != obj && !obj.hasValue("number")) {
            obj = BusinessDataServiceHelper.loadSingleFromCache(obj.getPkValue(), obj.getDataEntityType().getName(), "number");
        }
        // Yields "" when the reference or its number is null.
        return null == obj || null == obj.getString("number") ? "" : obj.getString("number");
    }

    /** The option variable (JSON) as the type; null when not set. */
    private <T> T read(String name, TypeReference<T> type) {
        // A missing variable gives null; malformed JSON aborts as a business exception.
        String json = getOption().getVariableValue(name);
        try {
            return null == json ? null : new ObjectMapper().readValue(json, type);
        } catch (JsonProcessingException ex) {
            throw new KDBizException(ex.getMessage());
        }
    }

    @Override
    protected IPermExt service() {
        return new UserDirectPermService();
    }

    @Override
    protected PermOperationReq newReq(boolean delete) {
        return delete ? new UserDirectPermAfterDelReq() : new UserDirectPermAfterSaveReq();
    }

    // the hooks diff no pre-image; the rows that existed before a save are no additions
    @Override
    protected String preImage(Set<String> mainIdSet) {
        // The ids are kept so save can tell new rows from existing ones; returning null leaves the
        // request's pre-image empty.
        oldIdSet = mainIdSet;
        return null;
    }

    @Override
    protected void fill(PermOperationReq req, DynamicObject[] dataEntities) {
        // On delete all rows are passed, on save only the added ones.
        if (req instanceof UserDirectPermAfterDelReq) {
            ((UserDirectPermAfterDelReq) req).setDelUserUFDMap(userFuncDims(dataEntities, false));
        } else {
            ((UserDirectPermAfterSaveReq) req).setAddUserUFDMap(userFuncDims(dataEntities, true));
        }
    }

    /** The rows (perm_userpermdetail or perm_direct_disperm) by user id; after a save only the added ones. */
    protected Map<Long, Set<UserFuncDim>> userFuncDims(DynamicObject[] rows, boolean added) {
        Map<Long, Set<UserFuncDim>> map = new HashMap<>(8);
        for (DynamicObject row : rows) {
            String id = String.valueOf(row.getPkValue());
            // New rows get their ids in the save, so any id not recorded beforehand marks an
            // addition.
            if (added && oldIdSet.contains(id)) {
                continue;
            }
            UserFuncDim one = new UserFuncDim();
            one.setId(id);
            one.setUserId(row.getLong("user"));
            one.setAppId(row.getString("bizapp_id"));
            one.setEntityNumber(row.getString("entitytype_id"));
            one.setPermItemId(row.getString("permitem_id"));
            one.setDimType(row.getString("dimtype"));
            one.setDimId(row.getLong("dimid"));
            one.setIncludeSub(row.getBoolean("includesub"));
            // Insertion order is kept; a row equal to an earlier one by user, app, entity, item
            // and dimension is dropped.
            map.computeIfAbsent(one.getUserId(), k -> new LinkedHashSet<>(8)).add(one);
        }
        return map;
    }
}
