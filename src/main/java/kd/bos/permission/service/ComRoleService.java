/*
 * Manages common roles stored as perm_role: batch add and update, delete, enable and disable, list
 * queries, import pre-save checks and the IPermExt save and delete hooks. For add and update,
 * getParaMap loads everything the checks and diffs need in one pass. Each role is then checked,
 * and addOrUpdateComRoleWrapDBParam compares its requested function, field, data rule, property
 * data rule and admin group sets with the stored ones and turns the differences into SQL parameter
 * lists. The lists for all roles are merged and written in one transaction, followed by license
 * grants, form cache cancellation and a permission log. Which data rule tables are written depends
 * on PermCommonUtil.hasEnableRoleDataRuleNewModel, and every builder reads that flag again, so
 * they all agree only while it does not change during a call.
 */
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
import java.text.SimpleDateFormat;
import com.google.common.collect.Sets;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import java.util.Collection;
import java.util.Collections;
import kd.bos.permission.api.group.PermLog;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.DrHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.Iterator;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import java.util.LinkedHashMap;
import javax.validation.groups.Default;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.model.PermUserRole;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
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
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import java.util.Arrays;
import joptsimple.internal.Strings;
import kd.bos.permission.enums.EnumsUseScope;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.ComRoleGroupHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsEnable;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import com.alibaba.fastjson.JSON;
import kd.bos.dataentity.OperateOption;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.aftersave.ComRoleAfterSaveReq;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.model.perm.FieldPermScheme;
import java.util.Map.Entry;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.req.bat.afterdel.ComRoleAfterDelReq;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.permission.model.perm.req.comrole.get.ComRoleOperationReq;
import kd.sdk.annotation.SdkInternal;


/**
 * Extends CommonService for checkPerm, commonValidate and the *Ext hooks, and implements IPermExt
 * so the operation and import pipeline can call beforeSaveCheck, save, afterMainEntitySave, del
 * and afterDel on it. The class has no instance state; apart from the two constants, all data
 * passes through parameters and string-keyed maps.
 */
public class ComRoleService extends CommonService implements IPermExt {

    /**
     * Resource project name passed to ResManager.loadKDString. Only add uses this constant; every
     * other lookup in the class writes the same literal out in full.
     */
    private static final String SYSTERM_TYPE = "bos-mservice-permission";

    /**
     * Shared logger. Many later catch blocks log through it and carry on instead of rethrowing, so
     * warnings here are often the only trace of a failed side step.
     */
    private static final Log log = LogFactory.getLog(ComRoleService.class);

    /**
     * Returns the common roles grouped by the column keyType names ("id", "number" or "name"),
     * each key mapping to the set of roles that share that value. The query uses at most one IN
     * filter on that column plus the filter from PermFilterUtil.getComRoleQfilter.
     */
    public static Map<String, Set<ComRole>> getAdminGroupRoleRangeMap(Set<String> idOrNumberOrNameSet,String keyType) {

        Map<String,Set<ComRole>> map = new HashMap<>(8);
        List<QFilter> qFilterList = new ArrayList<>(10);
        // At most one of these three branches adds a filter, chosen by keyType. With a null or
        // empty set none does, so the query is narrowed only by roleFilter and returns every role
        // that filter lets through.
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
        // Empty dimType and filterAppNumsStr are passed as they stand, and roleIdField names "id"
        // as the role id column for the helper. The resulting QFilter is appended to the key
        // filter so both apply to the query.
        roleParamMap.put("dimType", "");
        roleParamMap.put("filterAppNumsStr", "");
        roleParamMap.put("roleIdField", "id");
        QFilter roleFilter = PermFilterUtil.getComRoleQfilter(roleParamMap);
        qFilterList.add(roleFilter);

        // 执行查询
        try (DataSet ds = QueryServiceHelper.queryDataSet("ComRoleService.getAdminGroupRoleRangeMap",
                "perm_role", "id, number, name",
                qFilterList.toArray(new QFilter[qFilterList.size()]), "")) {
            // A fresh ComRole is built for each row and holds only id, number and name. Rows that
            // share a key value fall into the same set: two roles both named "Sales" give {"Sales"
            // → {role1, role2}}.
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

                // For "id" only this branch runs, because the name and number branches below form
                // their own if/else chain. A keyType other than id, name or number adds nothing,
                // so the map comes back empty even when rows are found.
                if(Objects.equals("id",keyType) ){
                    map.computeIfAbsent(id, k -> new HashSet<>()).add(one);
                }
                if(Objects.equals("name",keyType)){
                    map.computeIfAbsent(name, k -> new HashSet<>()).add(one);
                }else if(Objects.equals("number",keyType)){
                    map.computeIfAbsent(number, k -> new HashSet<>()).add(one);
                }
            }
        }
        // The map is never null. With no matching rows, or an unknown keyType, it is empty.
        return map;
    }

    /**
     * Entry point for creating roles. Permission check, Add-group validation and the id check all
     * run before any data is loaded, and the shared add/update path does the rest.
     */
    public PermResult add(ComRoleAddOrUpdateReq req) {
        // The permission check runs first, against form perm_role with a fixed permission item id,
        // so a caller without that right fails before validation or loading.
        super.checkPerm("perm_role", "47156aff000000ac", req);

        // Bean validation uses the Add group, so constraints declared for that group on the
        // request apply here and not in update.
        super.commonValidate(req, Add.class);
        List<ComRole> comRoleList = req.getComRoleList();
        // Every role must come without an id, because the shared path treats a non-empty id as an
        // update. The message names the index: an id on the third role yields "comRoleList[2]."
        // followed by the localized text and ";".
        for (int i = 0; i < comRoleList.size(); i++) {
            ComRole comRole = comRoleList.get(i);
            String id = comRole.getId();
            if (StringUtils.isNotEmpty(id)) {
                throw new RuntimeException("comRoleList[" + i + "]."
                        + ResManager.loadKDString("请确认是否新增角色。", "ComRoleService_0", SYSTERM_TYPE) + ";");
            }
        }
        // Shares the check, diff and write pipeline with update. New ids are generated inside
        // wrapPermRoleDyn.
        return addOrUpdateComRole(req);
    }

    /**
     * 包装加载到的ComRole数据与需要被保存的绑定关系
     *
     * @param comRole comRole
     * @param paraMap paraMap
     */
    private Map<String, Object> addOrUpdateComRoleWrapDBParam(ComRole comRole, Map<String, Object> paraMap) {

        // Capacity 32 because one role can produce many keys: the roleDyn, the add and delete
        // lists per range and every SQL parameter list from the builders below. Keys exist only
        // for the ranges named in the role's changeRangeSet, and the caller reads only those.
        Map<String, Object> resultMap = new HashMap<>(32);
        // The role's id is read back from the DynamicObject rather than from the ComRole, so a new
        // role already has its generated id when the permission parameter rows below reference it.
        DynamicObject roleDyn = wrapPermRoleDyn(comRole);
        resultMap.put("roleDyn", roleDyn);

        String roleId = roleDyn.getString("id");
        // changeRangeSet is used without a null check here and in the checks, so every role in the
        // request must carry one. Each range block below runs only when its type is in the set,
        // leaving other stored permissions of the role untouched.
        Set<String> changeRangeSet = comRole.getChangeRangeSet();

        // 权限点(功能权限)入库参数
        if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
            // Stored function permissions per role id, loaded by getParaMap only when some role in
            // the batch names the FUNC range, so the cast map exists whenever this block runs.
            Map<String, Set<PermItem>> funcPermSetDBMap = (Map<String, Set<PermItem>>) paraMap.get("funcPermSetDBMap");
            Set<PermItem> funcPerms = comRole.getFuncPermSet();
            // A null or empty request set becomes an empty set, so sending FUNC with no items
            // turns every stored function permission of the role into a deletion.
            final Set<PermItem> funcPermSet = (null != funcPerms && !funcPerms.isEmpty()) ? funcPerms : new HashSet<>(1);
            List<PermItem> paramFuncPermList = new ArrayList<>(funcPermSet);

            // A role with nothing stored, including a new role, compares against an empty set, so
            // all of its requested items become additions.
            Set<PermItem> permItems = funcPermSetDBMap.get(roleId);
            final Set<PermItem> DBFuncPermSet = (null != permItems && !permItems.isEmpty()) ? permItems : new HashSet<>(1);

            List<PermItem> DBFuncPermList = new ArrayList<>(DBFuncPermSet);
            // ListUtil.removeAll is applied in both directions: request against stored for the
            // additions, stored against request for the deletions. Items on both sides produce no
            // rows.
            List<PermItem> addFunPermList = ListUtil.removeAll(paramFuncPermList, DBFuncPermList);
            List<PermItem> delFunPermList = ListUtil.removeAll(DBFuncPermList, paramFuncPermList);
            Map<String, Object> rolePermMap = (Map<String, Object>) paraMap.get("rolePermMap");
            // No update list is passed from this path; updates of existing detail rows come only
            // from saveFuncPerm. The builder's entries, including funcPermChangeAppIdEntNumSet,
            // are copied into resultMap under their own keys.
            Map<String, Object> funPermDBOperParamMap = getFunPermDBOperParamMap(roleId, addFunPermList, delFunPermList,
                    null, rolePermMap);
            for (Map.Entry<String, Object> funPermDBOperParam : funPermDBOperParamMap.entrySet()) {
                resultMap.put(funPermDBOperParam.getKey(), funPermDBOperParam.getValue());
            }
            // The raw add and delete lists are kept next to the SQL rows because the caller passes
            // them to the permission log diff.
            resultMap.put("addFunPermList", addFunPermList);
            resultMap.put("delFunPermList", delFunPermList);
        }

        // 权限点(字段权限)入库参数
        if (changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
            // Stored field permissions per role id, present whenever some role in the batch names
            // the FIELD range.
            Map<String, Set<FieldPerm>> fieldPermSetDBMap = (Map<String, Set<FieldPerm>>) paraMap.get("fieldPermSetDBMap");
            // Same null-to-empty rule as for function permissions: FIELD with an empty set deletes
            // all stored field permissions, except those with control mode "0" which are filtered
            // out below.
            final Set<FieldPerm> fieldPermSet = (null != comRole.getFieldPermSet() && !comRole.getFieldPermSet().isEmpty()) ? comRole.getFieldPermSet() : new HashSet<>(1);
            List<FieldPerm> paramFieldPermList = new ArrayList<>(fieldPermSet);

            final Set<FieldPerm> DBFieldPermSet = (null != fieldPermSetDBMap.get(roleId) && !fieldPermSetDBMap.get(roleId).isEmpty()) ? fieldPermSetDBMap.get(roleId) : new HashSet<>(1);
            List<FieldPerm> DBFieldPermList = new ArrayList<>(DBFieldPermSet);

//            过滤脏字段权限信息：控制方式为不控制的字段权限
            paramFieldPermList = paramFieldPermList.stream().filter(x -> !x.getControlMode().equals("0")).collect(Collectors.toList());
            // Control mode "0" is dropped from both sides before diffing, so such entries are
            // never inserted or deleted from here. getControlMode().equals is called directly, so
            // every field permission must carry a non-null mode.
            DBFieldPermList = DBFieldPermList.stream().filter(x -> !x.getControlMode().equals("0")).collect(Collectors.toList());
            // The diff runs on the filtered lists. A stored entry whose only difference from the
            // request is its mode appears in both lists, as one deletion and one addition.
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
            // Read once for this role. getNewDrDBOperParamMap and getNewDrPrDBOperParamMap read
            // the same flag again and pick their own branch, so the parameter keys they return
            // match this one.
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

            // One user id and one timestamp are shared by every new-model row built for this role,
            // so all rows from one save carry the same creator and time.
            long userId = RequestContext.get().getCurrUserId();
            Date now = new Date();
            // New model: one t_perm_roledatarule row per added rule, each with its own generated
            // id, and one delete key per removed rule. The delete key is roleId, appId, entity
            // number and permission item id with no rule id, so it matches that item's row
            // whatever rule it points to.
            if (hasEnableRoleDataRuleNewModel) {
                List<Object[]> t_perm_roledatarule_insertParamList = new ArrayList<>(8);
                for (NewDrPerm newDrPerm : addNewDrPermList) {
                    Long pkId = DB.genLongId("t_perm_roledatarule");
                    String appId = newDrPerm.getAppId();
                    String entNum = newDrPerm.getEntityNumber();
                    String permItemId = newDrPerm.getPermItemId();
                    Long dataRuleId = newDrPerm.getDataRuleId();
                    t_perm_roledatarule_insertParamList.add(new Object[]{pkId, roleId, appId, entNum, permItemId, dataRuleId, userId, now});
                }
                // The list key is present only in the new model, and the caller reads it only when
                // the same flag is set.
                resultMap.put("t_perm_roledatarule_insertParamList", t_perm_roledatarule_insertParamList);

                List<Object[]> t_perm_roledatarule_delParamList = new ArrayList<>(8);
                for (NewDrPerm delDrPerm : delNewDrPermList) {
                    String appId = delDrPerm.getAppId();
                    String entNum = delDrPerm.getEntityNumber();
                    String permItemId = delDrPerm.getPermItemId();
                    t_perm_roledatarule_delParamList.add(new Object[]{roleId, appId, entNum, permItemId});
                }
                // Delete keys for the new model rule table, in the order roleId, appId, entity
                // number, permission item id.
                resultMap.put("t_perm_roledatarule_delParamList", t_perm_roledatarule_delParamList);
            }

            // 权限点(基础信息(新)-属性级)入库参数
            Map<String, Set<NewDrPrPerm>> newDrPrPermSetDBMap = null == paraMap.get("newDrPrPermSetDBMap") ? new HashMap<>(0) :
                    (Map<String, Set<NewDrPrPerm>>) paraMap.get("newDrPrPermSetDBMap");
            // Property-level rules follow the plain rules' null-to-empty rule, so NEWDR with no
            // property items deletes every stored property rule of the role.
            final Set<NewDrPrPerm> newDrPrPermSet = (null != comRole.getNewDrPrPermSet() && !comRole.getNewDrPrPermSet().isEmpty()) ? comRole.getNewDrPrPermSet() : new HashSet<>(1);
            List<NewDrPrPerm> paramNewDrPrPermList = new ArrayList<>(newDrPrPermSet);
            final Set<NewDrPrPerm> DBNewDrPrPermSet = (null != newDrPrPermSetDBMap.get(roleId) && !newDrPrPermSetDBMap.get(roleId).isEmpty()) ? newDrPrPermSetDBMap.get(roleId) : new HashSet<>(1);
            List<NewDrPrPerm> DBNewDrPrPermList = new ArrayList<>(DBNewDrPrPermSet);
            List<NewDrPrPerm> addNewDrPrPermList = ListUtil.removeAll(paramNewDrPrPermList, DBNewDrPrPermList);
            List<NewDrPrPerm> delNewDrPrPermList = ListUtil.removeAll(DBNewDrPrPermList, paramNewDrPrPermList);
            // roleDrPrMap and newDrPrPermSetDBMap may be absent; both fall back to empty maps. The
            // plain rule maps above are read without that fallback.
            Map<String, Object> roleDrPrMap = null == paraMap.get("roleDrPrMap") ? new HashMap<String, Object>(0) :
                    (Map<String, Object>) paraMap.get("roleDrPrMap");
            // avoidRepeatCreate merges the property rule id maps into the maps from the plain rule
            // pass and returns that same map. Because getNewDrDBOperParamMap records any header
            // ids it has just planned in those map objects, the property pass sees them and reuses
            // the same t_perm_datarule and t_perm_datarules records instead of planning second
            // ones. In the new model those maps are absent and become empty.
            Map<String, Object> newDrPrDBOperParamMap = getNewDrPrDBOperParamMap(roleId, addNewDrPrPermList, delNewDrPrPermList, this.avoidRepeatCreate(newDrDBOperParamMap, roleDrPrMap));
            // New model property rows: one t_perm_roledatarule_prop row per added item. The delete
            // key is roleId, appId, entity number and property key, without the property entity or
            // rule id.
            if (hasEnableRoleDataRuleNewModel) {
                List<Object[]> t_perm_roledatarule_prop_insertParamList = new ArrayList<>(8);
                for (NewDrPrPerm newDrPrPerm : addNewDrPrPermList) {
                    Long pkId = DB.genLongId("t_perm_roledatarule_prop");
                    String appId = newDrPrPerm.getAppId();
                    String entNum = newDrPrPerm.getEntityNumber();
                    String propKey = newDrPrPerm.getPropKey();
                    String propEntNum = newDrPrPerm.getPropEntNum();
                    Long dataRuleId = newDrPrPerm.getDataRuleId();
                    t_perm_roledatarule_prop_insertParamList.add(new Object[]{pkId, roleId, appId, entNum, propKey, propEntNum, dataRuleId, userId, now});
                }
                resultMap.put("t_perm_roledatarule_prop_insertParamList", t_perm_roledatarule_prop_insertParamList);

                List<Object[]> t_perm_roledatarule_prop_delParamList = new ArrayList<>(8);
                for (NewDrPrPerm delDrPrPerm : delNewDrPrPermList) {
                    String appId = delDrPrPerm.getAppId();
                    String entNum = delDrPrPerm.getEntityNumber();
                    String propKey = delDrPrPerm.getPropKey();
                    t_perm_roledatarule_prop_delParamList.add(new Object[]{roleId, appId, entNum, propKey});
                }
                resultMap.put("t_perm_roledatarule_prop_delParamList", t_perm_roledatarule_prop_delParamList);
                // Sets.union returns a live view of both change sets, not a copy. Each entry has
                // the form "appId|entityNumber", for example "app1|bd_customer".
                resultMap.put("newDrChangeAppIdEntNumSet", Sets.union((Set<String>) newDrDBOperParamMap.get("newDrChangeAppIdEntNumSet"),
                        (Set<String>) newDrPrDBOperParamMap.get("newDrChangeAppIdEntNumSet")));
            } else {
                // Old model only. Here the rule and property-level parameters are merged into
                // resultMap through collectDrDBParam. In the new model only their changed app and
                // entity keys are added to resultMap, above.
                collectDrDBParam(newDrDBOperParamMap, newDrPrDBOperParamMap, resultMap);
            }
            // Raw property add and delete lists for the permission log, kept for both models.
            resultMap.put("addNewDrPrPermList", addNewDrPrPermList);
            resultMap.put("delNewDrPrPermList", delNewDrPrPermList);
        }

        // 管理员组入库参数
        if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
            // Stored admin group links per role id, loaded only when some role in the batch names
            // ADMINGROUP.
            Map<String, Set<ComRoleAdminGrp>> comRoleAdminGrpSetDBMap = (Map<String, Set<ComRoleAdminGrp>>) paraMap.get("comRoleAdminGrpSetDBMap");
            // Same null-to-empty rule: ADMINGROUP with an empty set deletes every stored admin
            // group link of the role that the delete lookup can find.
            final Set<ComRoleAdminGrp> comRoleAdminGrpSet = (null != comRole.getComRoleAdminGrpSet() && !comRole.getComRoleAdminGrpSet().isEmpty()) ? comRole.getComRoleAdminGrpSet() : new HashSet<>(1);
            List<ComRoleAdminGrp> paramComRoleAdminGrpList = new ArrayList<>(comRoleAdminGrpSet);

            final Set<ComRoleAdminGrp> DBcomRoleAdminGrpSet = (null != comRoleAdminGrpSetDBMap.get(roleId) && !comRoleAdminGrpSetDBMap.get(roleId).isEmpty()) ? comRoleAdminGrpSetDBMap.get(roleId) : new HashSet<>(1);
            List<ComRoleAdminGrp> DBComRoleAdminGrpList = new ArrayList<>(DBcomRoleAdminGrpSet);
            List<ComRoleAdminGrp> addComRoleAdminGrpList = ListUtil.removeAll(paramComRoleAdminGrpList, DBComRoleAdminGrpList);
            List<ComRoleAdminGrp> delComRoleAdminGrpList = ListUtil.removeAll(DBComRoleAdminGrpList, paramComRoleAdminGrpList);
            Map<String, Object> adminGrpMap = (Map<String, Object>) paraMap.get("adminGrpMap");
            // adminGrpMap also holds roleAdminGrpFidMap, which the builder needs to map each
            // removed group back to stored row ids.
            Map<String, Object> adminGrpParamMap = getAdminGrpDBOperParamMap(roleId, addComRoleAdminGrpList, delComRoleAdminGrpList, adminGrpMap);
            for (Map.Entry<String, Object> adminGrpParam : adminGrpParamMap.entrySet()) {
                resultMap.put(adminGrpParam.getKey(), adminGrpParam.getValue());
            }
            resultMap.put("addComRoleAdminGrpList", addComRoleAdminGrpList);
            resultMap.put("delComRoleAdminGrpList", delComRoleAdminGrpList);
        }

        // Returns "roleDyn" for every role, plus only the keys of the ranges that were processed.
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
        // For each plain rule key, every property key is scanned. When both maps hold the same
        // list key, the property rows are appended into the plain rule list itself and that list
        // is stored. Example: two plain rows and one property row under
        // t_perm_datarule_insertParamList give one list of three rows in resultMap. A shared key
        // is written only when both maps contain it.
        for (Map.Entry<String, Object> newDrDBOperParam : newDrDBOperParamMap.entrySet()) {
            String key1 = newDrDBOperParam.getKey();
            Object value1 = newDrDBOperParam.getValue();
            for (Map.Entry<String, Object> newDrPrDBOperParam : newDrPrDBOperParamMap.entrySet()) {
                String key2 = newDrPrDBOperParam.getKey();
                Object value2 = newDrPrDBOperParam.getValue();
                // Each of these shared-key branches changes value1 in place, so the list inside
                // newDrDBOperParamMap grows too. No later code in this class reads that map's
                // lists again.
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
                // Property-only keys are copied on every pass of the outer loop, each time with
                // the same value, so the result does not depend on how many plain rule keys there
                // are.
                if ("t_perm_datarule_prop_insertParamList".equals(key2)) {
                    resultMap.put("t_perm_datarule_prop_insertParamList", value2);
                    continue;
                }
                if ("t_perm_datarule_prop_delEntryIdSet".equals(key2)) {
                    resultMap.put("t_perm_datarule_prop_delEntryIdSet", value2);
                }
            }
            // Plain-rule-only keys, checked after the inner loop. Keys found in neither group,
            // such as the id maps, are not copied into resultMap.
            if ("t_perm_datarule_entry_insertParamList".equals(key1)) {
                resultMap.put("t_perm_datarule_entry_insertParamList", value1);
                continue;
            }
            if ("t_perm_datarule_entry_delEntryIdSet".equals(key1)) {
                resultMap.put("t_perm_datarule_entry_delEntryIdSet", value1);
            }
        }
    }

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
        // Both keys are always put, even when empty, so the caller's addAll on the cast values
        // never meets null.
        Map<String, Object> resultMap = new HashMap<>(3);

        // 行政组织角色
        List<Object[]> t_perm_admingrouprole_insertParamList = new ArrayList<>(8);
        Set<String> t_perm_admingrouprole_delFIdSet = new HashSet<>(8);

        resultMap.put("t_perm_admingrouprole_insertParamList", t_perm_admingrouprole_insertParamList);
        resultMap.put("t_perm_admingrouprole_delFIdSet", t_perm_admingrouprole_delFIdSet);

        // A null or empty add list adds no rows and generates no ids.
        if (null != addComRoleAdminGrpList && !addComRoleAdminGrpList.isEmpty()) {
            // All ids for the new link rows come from one DB.genLongIds call. The index i pairs id
            // i with group i in list order.
            long[] newFids = DB.genLongIds("t_perm_admingrouprole", addComRoleAdminGrpList.size());
            for (int i = 0; i < addComRoleAdminGrpList.size(); i++) {
                ComRoleAdminGrp adminGrp = addComRoleAdminGrpList.get(i);

                // Modifiable is stored as "1" or "0". The same encoding is part of the delete
                // lookup key below.
                String modifiable = adminGrp.isModifiable() ? "1" : "0";
                // Row order is id, admin group id, role id, modifiable. The group id is parsed
                // with Long.valueOf, so a non-numeric group id throws NumberFormatException.
                t_perm_admingrouprole_insertParamList.add(new Object[]{
                        Long.valueOf(newFids[i]),
                        Long.valueOf(adminGrp.getAdminGroupId()),
                        roleId,
                        modifiable
                });
            }
        }

        // Deletion does not work from the group id alone. Each removed group is looked up among
        // the stored row ids under its full key.
        if (null != delComRoleAdminGrpList && !delComRoleAdminGrpList.isEmpty()) {
            for (ComRoleAdminGrp adminGrp : delComRoleAdminGrpList) {
                // This lookup uses the item's own getRoleId, not the roleId parameter, so stored
                // items must carry their role id. Because modifiable is part of the key, a row
                // stored with "1" is found only for an item whose modifiable is true.
                Map<String, Set<String>> roleAdminGrpFidMap = (null == adminGrpMap.get("roleAdminGrpFidMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) adminGrpMap.get("roleAdminGrpFidMap"));
                String modifiable = adminGrp.isModifiable() ? "1" : "0";
                // 键为 角色id|行政组织id|是否可修改
                Set<String> fidSet = roleAdminGrpFidMap.get(adminGrp.getRoleId() + "|" + adminGrp.getAdminGroupId() + "|" +modifiable);
                // A removed group with no stored row under its key adds no deletion and causes no
                // error.
                if (null != fidSet && !fidSet.isEmpty()) {
                    t_perm_admingrouprole_delFIdSet.addAll(fidSet);
                }
            }
        }

        // The returned map holds only the two parameter collections, never the input maps.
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
        Map<String, Set<String>> dataRulePropFentryIdMap = (null == roleDrPrMap.get("dataRulePropFentryIdMap") ? new HashMap<String, Set<String>>(0) : (Map<String, Set<String>>) roleDrPrMap.get("dataRulePropFentryIdMap"));

        // The property-level entry map is carried into the returned map so that
        // getNewDrPrDBOperParamMap receives it through the same argument as the merged header
        // maps.
        newDrDBOperParamMap.put("dataRulePropFentryIdMap", dataRulePropFentryIdMap);

        // 相同键的集合进行合并
        for (Map.Entry<String, Set<String>> dataRule0Fid : dataRule0FidMap.entrySet()) {
            // Only keys present in both maps are merged: the second set's ids are added into the
            // first set in place. Keys found only in the second map are not carried over. Example:
            // first {"r|a|e" → {"11"}}, second {"r|a|e" → {"12"}, "r|a|f" → {"13"}} gives first
            // {"r|a|e" → {"11","12"}}. A merged set holding two distinct ids then makes the size
            // check in getNewDrPrDBOperParamMap throw.
            for (Map.Entry<String, Set<String>> dataRule0Fid2 : dataRule0FidMap2.entrySet()) {
                if (dataRule0Fid.getKey().equals(dataRule0Fid2.getKey())) {
                    dataRule0Fid.getValue().addAll(dataRule0Fid2.getValue());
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

        // The maps are written back even when they began as empty fallbacks, so after this call
        // every one of these keys exists in newDrDBOperParamMap.
        newDrDBOperParamMap.put("dataRule0FidMap", dataRule0FidMap);
        newDrDBOperParamMap.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
        newDrDBOperParamMap.put("dataRulesFidMap", dataRulesFidMap);
        newDrDBOperParamMap.put("dataRulesLPkidMap", dataRulesLPkidMap);
        newDrDBOperParamMap.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
        newDrDBOperParamMap.put("roleDataRulesFidMap", roleDataRulesFidMap);

        // Returns the argument itself, changed in place, not a copy.
        return newDrDBOperParamMap;
    }


	/**
	 * Builds the property-level data rule parameters for one role. In the new model it only
	 * collects changed "appId|entityNumber" keys; in the old model it plans inserts for the whole
	 * header chain and deletions of property entries. roleDrPrMap here is the merged map from
	 * avoidRepeatCreate.
	 */
	@SuppressWarnings("unused")
	private Map<String, Object> getNewDrPrDBOperParamMap(String roleId,
			List<NewDrPrPerm> addNewDrPrPermList, List<NewDrPrPerm> delNewDrPrPermList,
			Map<String, Object> roleDrPrMap) {
		// Keys are present only for the branch taken, and collectDrDBParam copies from whichever
		// keys exist.
		Map<String, Object> resultMap = new HashMap<>(8);

		long currUserId = RequestContext.get().getCurrUserId();
		Date curTime = new Date();
		// Must give the same answer as the reads in addOrUpdateComRoleWrapDBParam, because that
		// caller writes either the new model keys or the old ones depending on its own read.
		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

		// In the new model the rows are built by addOrUpdateComRoleWrapDBParam. Here only the set
		// of touched app and entity pairs is kept for cache clearing.
		if (hasEnableRoleDataRuleNewModel) {
			// new data rule model: only the changed "appId|entityNumber" keys are collected
			String langStr = RequestContext.get().getLang().name();
			Set<String> newDrChangeAppIdEntNumSet = new HashSet<>(8);
			resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);

			if (null == addNewDrPrPermList || addNewDrPrPermList.isEmpty()) {
			} else {
				for (NewDrPrPerm newDrPrPerm : addNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				}
			}
			if (null == delNewDrPrPermList || delNewDrPrPermList.isEmpty()) {
			} else {
				for (NewDrPrPerm newDrPrPerm : delNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				}
			}
		} else {
			// Old model: per role, app and entity there is one t_perm_datarule header with a
			// language row, property entries under that header, one t_perm_datarules record per
			// role with a language row, t_perm_datarules_entry rows linking headers to it, and one
			// t_perm_roledatarules link. Each existence check reads the id maps and writes new ids
			// back into them, so later items in the same batch reuse records planned earlier.
			String langStr = RequestContext.get().getLang().name();

			List<Object[]> t_perm_datarule_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarule_insertParamList", t_perm_datarule_insertParamList);
			List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_dataruleL_insertParamList", t_perm_dataruleL_insertParamList);
			List<Object[]> t_perm_datarule_prop_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarule_prop_insertParamList", t_perm_datarule_prop_insertParamList);

			List<Object[]> t_perm_datarules_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarules_insertParamList", t_perm_datarules_insertParamList);
			List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarulesL_insertParamList", t_perm_datarulesL_insertParamList);
			List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarules_entry_insertParamList",
					t_perm_datarules_entry_insertParamList);
			List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_roledatarules_insertParamList",
					t_perm_roledatarules_insertParamList);

			Set<String> t_perm_datarule_prop_delEntryIdSet = new HashSet<>(8);
			resultMap.put("t_perm_datarule_prop_delEntryIdSet", t_perm_datarule_prop_delEntryIdSet);

			Set<String> newDrChangeAppIdEntNumSet = new HashSet<>(8);
			resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);

			// Each map falls back to a new empty map. Ids written into a fallback map are seen
			// only within this call, while ids written into a map from roleDrPrMap are also seen
			// by the caller.
			Map<String, Set<String>> dataRule0FidMap =
					null == roleDrPrMap || null == roleDrPrMap.get("dataRule0FidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRule0FidMap");
			Map<String, Set<String>> dataRuleL0FpkidMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRuleL0FpkidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRuleL0FpkidMap");
			Map<String, Set<String>> dataRulePropFentryIdMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRulePropFentryIdMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulePropFentryIdMap");

			Map<String, Set<String>> dataRulesFidMap =
					null == roleDrPrMap || null == roleDrPrMap.get("dataRulesFidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulesFidMap");
			Map<String, Set<String>> dataRulesLPkidMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRulesLPkidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulesLPkidMap");
			Map<String, Set<String>> dataRulesEntryEntryidMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRulesEntryEntryidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulesEntryEntryidMap");
			Map<String, Set<String>> roleDataRulesFidMap =
					null == roleDrPrMap || null == roleDrPrMap.get("roleDataRulesFidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("roleDataRulesFidMap");

			// Additions: headers and property entries are planned item by item, and the per-role
			// records once after the loop.
			if (null == addNewDrPrPermList || addNewDrPrPermList.isEmpty()) {

			} else {

				// Collects "appId|entityNumber|headerFid" for every header created in this call.
				// Only these headers get new t_perm_datarules_entry rows below; headers that
				// already existed are not linked again here.
				Map<String, Set<String>> roleAppEntDataRuleIdMap = new HashMap<>(8);
				for (NewDrPrPerm newDrPrPerm : addNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);

					String propKey = newDrPrPerm.getPropKey();
					String propEntNum = newDrPrPerm.getPropEntNum();
					Long dataRuleId = newDrPrPerm.getDataRuleId();

					// Header key, for example "r1|app1|bd_material". Items with the same role, app
					// and entity share one header.
					String roleAppEntKey = roleId + "|" + appId + "|" + entityNumber;

					// An empty set means no header is stored or already planned for this role, app
					// and entity, so one is created.
					Set<String> dataRule0FidSet =
							null == dataRule0FidMap || null == dataRule0FidMap.get(roleAppEntKey)
									? new HashSet<>(0) : dataRule0FidMap.get(roleAppEntKey);
					if (dataRule0FidSet.isEmpty()) {
						// The header id is taken before the row so it can also go into the entry
						// map and the id map.
						long t_perm_datarule_fid = genLongIdByTable("t_perm_datarule");

						// The number is "entity@app_role_" followed by a 17-digit millisecond
						// timestamp in the yyyyMMddHHmmssSSS pattern; the same value fills two
						// columns of the row.
						String fnumber = entityNumber + "@" + appId + "_" + roleId + "_"
								+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
						// Columns with fixed values keep the same positions as the plain rule
						// header insert in getNewDrDBOperParamMap, so both passes can share one
						// insert list after collectDrDBParam merges them.
						t_perm_datarule_insertParamList
								.add(new Object[] { t_perm_datarule_fid,
										0L,
										fnumber,
										appId,
										entityNumber,
										' ',
										'0',
										curTime,
										currUserId,
										curTime,
										currUserId,
										'C',
										'1',
										' ',
										null, fnumber,
										' ',
										' ' });
						// Remembered so the t_perm_datarules_entry row for this new header is
						// planned after the loop.
						roleAppEntDataRuleIdMap.computeIfAbsent(roleId, (idK) -> new HashSet<>())
								.add(appId + "|" + entityNumber + "|" + t_perm_datarule_fid);

						// Writing the new id back means the next item with the same role, app and
						// entity sees a non-empty set and reuses this header instead of planning a
						// second one.
						dataRule0FidSet.add(String.valueOf(t_perm_datarule_fid));
						dataRule0FidMap.put(roleAppEntKey, dataRule0FidSet);

						// The language row key adds the current language name:
						// "r1|app1|bd_material|" plus the language. Only the current language gets
						// a row.
						Set<String> dataRuleL0FpkidSet = null == dataRuleL0FpkidMap
								|| null == dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr)
										? new HashSet<>(0)
										: dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr);
						if (dataRuleL0FpkidSet.isEmpty()) {
							String t_perm_datarule_l_pkid = genStringIdByTable("t_perm_datarule_l");
							t_perm_dataruleL_insertParamList
									.add(new Object[] { t_perm_datarule_fid,
											langStr,
											fnumber,
											' ',
											t_perm_datarule_l_pkid
							});

							dataRuleL0FpkidSet.add(t_perm_datarule_l_pkid);
							dataRuleL0FpkidMap.put(roleAppEntKey + "|" + langStr, dataRuleL0FpkidSet);
						}
						// A stored header with two language rows for the same language stops the
						// whole save with a RuntimeException.
						if (dataRuleL0FpkidSet.size() > 1) {
							throw new RuntimeException(
									"a role has more than one t_perm_datarule0L record.");
						}

					}
					// Reached for new and existing headers alike. Two stored header ids for one
					// role, app and entity, or two ids joined by avoidRepeatCreate, throw here.
					if (dataRule0FidSet.size() > 1) {
						throw new RuntimeException("a role has more than one t_perm_datarule0 record.");
					}
					// The set holds exactly one id at this point, so findFirst always has a value.
					// Ids are kept as strings and parsed back with Long.valueOf for the entry row.
					String t_perm_datarule_fid = dataRule0FidSet.stream().findFirst().get();

					// Property entry key: header key, property key, property entity and rule id,
					// for example "r1|app1|bd_material|fld|bd_org|123". An identical entry already
					// stored or planned is not inserted again.
					String kk = roleAppEntKey + "|" + propKey + "|" + propEntNum + "|" + dataRuleId;
					Set<String> dataRulePropFentryIdSet = null == dataRulePropFentryIdMap
							|| null == dataRulePropFentryIdMap.get(kk) ? new HashSet<>(0)
									: dataRulePropFentryIdMap.get(kk);
					if (dataRulePropFentryIdSet.isEmpty()) {
						// Each property entry gets its own id from the t_perm_datarule_prop
						// sequence. The row links it to its header by the parsed header id.
						Long t_perm_datarule_prop_fentryId = genLongIdByTable("t_perm_datarule_prop");
						t_perm_datarule_prop_insertParamList
								.add(new Object[] { Long.valueOf(t_perm_datarule_fid),
										t_perm_datarule_prop_fentryId,
										propKey,
										dataRuleId,
										propEntNum,
										0L
								});

						dataRulePropFentryIdSet.add(String.valueOf(t_perm_datarule_prop_fentryId));
						// The key here is built the same way as kk above, so a repeated item later
						// in the batch finds this entry.
						dataRulePropFentryIdMap.put(roleId + "|" + appId + "|" + entityNumber + "|"
								+ propKey + "|" + propEntNum + "|" + dataRuleId, dataRulePropFentryIdSet);
					}
				}

				// One t_perm_datarules record per role, checked once after all items whatever
				// their app and entity.
				Set<String> dataRulesFidSet = null == dataRulesFidMap
						|| null == dataRulesFidMap.get(roleId) ? new HashSet<>(0)
								: dataRulesFidMap.get(roleId);
				if (dataRulesFidSet.isEmpty()) {
					String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
					// Record number: role id, "_", then a 17-digit timestamp; it fills two columns
					// of the row.
					String fnumber = roleId + "_" + dateStr;
					long t_perm_datarulesFid = genLongIdByTable("t_perm_datarules");
					t_perm_datarules_insertParamList
							.add(new Object[] { t_perm_datarulesFid,
									0L,
									fnumber,
									'C',
									'1',
									curTime,
									currUserId,
									curTime,
									currUserId,
									fnumber,
									0L
					});

					// Written back so later code in this call, and the caller's map, see the
					// record.
					dataRulesFidSet.add(String.valueOf(t_perm_datarulesFid));
					dataRulesFidMap.put(roleId, dataRulesFidSet);

					// Language row key for the per-role record: role id, "|", current language
					// name.
					String kk = roleId + "|" + langStr;
					Set<String> dataRulesLPkidSet =
							null == dataRulesLPkidMap || null == dataRulesLPkidMap.get(kk)
									? new HashSet<>(0) : dataRulesLPkidMap.get(kk);
					if (dataRulesLPkidSet.isEmpty()) {
						String t_perm_datarules_l_pkid = genStringIdByTable("t_perm_datarules_l");
						t_perm_datarulesL_insertParamList
								.add(new Object[] { t_perm_datarulesFid,
										langStr,
										fnumber,
										t_perm_datarules_l_pkid
						});

						dataRulesLPkidSet.add(t_perm_datarules_l_pkid);
						dataRulesLPkidMap.put(roleId + "|" + langStr, dataRulesLPkidSet);
					}
					// Two stored language rows for one role and language abort the save.
					if (dataRulesLPkidSet.size() > 1) {
						throw new RuntimeException("a role has more than one t_perm_datarulesL record.");
					}
				}
				if (dataRulesFidSet.size() > 1) {
					throw new RuntimeException("a role has more than one t_perm_datarules record.");
				}

				// Exactly one per-role record id exists here, either stored or planned just above.
				String t_perm_datarulesFid = dataRulesFidSet.stream().findFirst().get();

				// Only headers created in this call are linked. The list exists only when some
				// item created a header, so adding items under an existing header links nothing
				// new.
				if (null == roleAppEntDataRuleIdMap || roleAppEntDataRuleIdMap.isEmpty()) {

				} else {
					for (Map.Entry<String, Set<String>> roleAppEntDataRuleId : roleAppEntDataRuleIdMap.entrySet()) {
						String key = roleAppEntDataRuleId.getKey();
						Set<String> value = roleAppEntDataRuleId.getValue();

						// each value is "appId|entityNumber|dataRuleFid"
						for (String str : value) {
							// Each value must split into exactly three parts; an app id or entity
							// number holding "|" would produce more and throw.
							// "app1|bd_material|123" gives ["app1","bd_material","123"].
							String[] split = str.split("\\|");
							if (null == split || 0 == split.length || 3 != split.length) {
								throw new RuntimeException(
										"roleId:[" + roleId + "] addNewDrPermList data valid.");
							}

							String kk = key + "|" + split;

							Set<String> dataRulesEntryEntryidSet =
									null == dataRulesEntryEntryidMap || null == dataRulesEntryEntryidMap.get(kk)
											? new HashSet<>(0) : dataRulesEntryEntryidMap.get(kk);
							if (dataRulesEntryEntryidSet.isEmpty()) {
								long t_perm_datarules_entry_fentryid =
										genLongIdByTable("t_perm_datarules_entry");
								// Row order: new entry id, per-role record id, 0, app id, entity
								// number, header id parsed back to Long.
								t_perm_datarules_entry_insertParamList.add(new Object[] {
										t_perm_datarules_entry_fentryid,
										Long.valueOf(t_perm_datarulesFid),
										0L,
										split[0],
										split[1],
										Long.valueOf(split[2])});

								dataRulesEntryEntryidSet.add(String.valueOf(t_perm_datarules_entry_fentryid));
								dataRulesEntryEntryidMap.put(key + "|" + split, dataRulesEntryEntryidSet);
							}
						}
					}
				}

				// One t_perm_roledatarules link per role joins the role to its per-role record. It
				// is planned only when none is stored or already planned.
				Set<String> roleDataRulesFidSet = null == roleDataRulesFidMap
						|| null == roleDataRulesFidMap.get(roleId) ? new HashSet<>(0)
								: roleDataRulesFidMap.get(roleId);
				if (roleDataRulesFidSet.isEmpty()) {
					long t_perm_roledatarules_fid = genLongIdByTable("t_perm_roledatarules");
					t_perm_roledatarules_insertParamList
							.add(new Object[] { t_perm_roledatarules_fid,
									Long.valueOf(t_perm_datarulesFid),
									roleId,
									curTime,
									currUserId,
									curTime,
									currUserId
					});

					roleDataRulesFidSet.add(String.valueOf(t_perm_roledatarules_fid));
					roleDataRulesFidMap.put(roleId, roleDataRulesFidSet);
				}
			}

			// Deletion removes only property entry rows. Headers, per-role records and links stay,
			// even when a header is left with no entries.
			if (null == delNewDrPrPermList || delNewDrPrPermList.isEmpty()) {

			} else {
				for (NewDrPrPerm newDrPrPerm : delNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);

					// Same six-part key as the additions above. A removed item with no stored
					// entry is skipped without error.
					Set<String> fentyridSet = dataRulePropFentryIdMap.get(roleId + "|" + appId + "|"
							+ entityNumber + "|" + newDrPrPerm.getPropKey() + "|" + newDrPrPerm.getPropEntNum()
							+ "|" + newDrPrPerm.getDataRuleId());
					if (null == fentyridSet || fentyridSet.isEmpty()) {
						continue;
					}

					t_perm_datarule_prop_delEntryIdSet.addAll(fentyridSet);
				}
			}
		}

		// New model: one change set. Old model: eight parameter collections plus the change set.
		return resultMap;
	}

	/**
	 * Thin wrapper used for keys stored as strings: language rows, field permission and role
	 * permission tables.
	 */
	private static String genStringIdByTable(String tableName) {
		return DB.genStringId(tableName);
	}

	/**
	 * Thin wrapper used for numeric keys: header, entry, property and link tables of the data rule
	 * model.
	 */
	private static long genLongIdByTable(String tableName) {
		return DB.genLongId(tableName);
	}


    /**
     * Plain data rule counterpart of getNewDrPrDBOperParamMap. The old model builds the same
     * header chain but adds t_perm_datarule_entry rows keyed by permission item and rule, and puts
     * its id maps into the result so avoidRepeatCreate and the property pass continue from the
     * same map objects.
     */
    private Map<String, Object> getNewDrDBOperParamMap(String roleId, List<NewDrPerm> addNewDrPermList, List<NewDrPerm> delNewDrPermList, Map<String, Object> roleDrMap) {
        Map<String, Object> resultMap = new HashMap<>(16);
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        //应用实体变更set,一个应用实体的数据规则发生变更,则该应用实体下的权限项设置页面需要重新加载
        Set<String> newDrChangeAppIdEntNumSet = new HashSet<>(8);
        // Put in both models; filled with every added or removed item's "appId|entityNumber", for
        // example "app1|bd_material".
        resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);

        // Must match the flag read by the caller. In the new model no table rows are built here.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        if (hasEnableRoleDataRuleNewModel) {
            if (null != addNewDrPermList && !addNewDrPermList.isEmpty()) {
                for (NewDrPerm newDrPerm : addNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                }
            }
            if (null != delNewDrPermList && !delNewDrPermList.isEmpty()) {
                for (NewDrPerm newDrPerm : delNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                }
            }
        } else {
            // Current language name, used both as a column value and as the last part of the
            // language map keys.
            String langStr = RequestContext.get().getLang().name();

            List<Object[]> t_perm_datarule_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarule_insertParamList", t_perm_datarule_insertParamList);
            List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_dataruleL_insertParamList", t_perm_dataruleL_insertParamList);
            List<Object[]> t_perm_datarule_entry_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarule_entry_insertParamList", t_perm_datarule_entry_insertParamList);

            List<Object[]> t_perm_datarules_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarules_insertParamList", t_perm_datarules_insertParamList);
            List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarulesL_insertParamList", t_perm_datarulesL_insertParamList);
            List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarules_entry_insertParamList", t_perm_datarules_entry_insertParamList);
            List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_roledatarules_insertParamList", t_perm_roledatarules_insertParamList);

            Set<String> t_perm_datarule_entry_delEntryIdSet = new HashSet<>(8);
            resultMap.put("t_perm_datarule_entry_delEntryIdSet", t_perm_datarule_entry_delEntryIdSet);

            // Id maps loaded by PermRoleHelper.queryRoleDrMap. An absent key becomes a new empty
            // map, which is then exported below so the property pass still shares it.
            Map<String, Set<String>> dataRule0FidMap = (null == roleDrMap || null == roleDrMap.get("dataRule0FidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRule0FidMap");
            Map<String, Set<String>> dataRuleL0FpkidMap = (null == roleDrMap || null == roleDrMap.get("dataRuleL0FpkidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRuleL0FpkidMap");
            Map<String, Set<String>> dataRuleEntryFentryIdMap = (null == roleDrMap || null == roleDrMap.get("dataRuleEntryFentryIdMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRuleEntryFentryIdMap");

            Map<String, Set<String>> dataRulesFidMap = (null == roleDrMap || null == roleDrMap.get("dataRulesFidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRulesFidMap");
            Map<String, Set<String>> dataRulesLPkidMap = (null == roleDrMap || null == roleDrMap.get("dataRulesLPkidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRulesLPkidMap");
            Map<String, Set<String>> dataRulesEntryEntryidMap = (null == roleDrMap || null == roleDrMap.get("dataRulesEntryEntryidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRulesEntryEntryidMap");
            Map<String, Set<String>> roleDataRulesFidMap = (null == roleDrMap || null == roleDrMap.get("roleDataRulesFidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("roleDataRulesFidMap");

            // These exact map objects are exported, so headers and per-role records created below
            // are visible to avoidRepeatCreate and, through it, to the property pass for the same
            // role.
            resultMap.put("dataRule0FidMap", dataRule0FidMap);
            resultMap.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
            resultMap.put("dataRulesFidMap", dataRulesFidMap);
            resultMap.put("dataRulesLPkidMap", dataRulesLPkidMap);
            resultMap.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
            resultMap.put("roleDataRulesFidMap", roleDataRulesFidMap);

            //需要新增的数据规则以 角色→应用实体→数据规则 的形式表达,如:roleAppEntDataRuleIdMap(一个角色下各应用实体的数据规则id集合)
            //新增数据规则
            if (null != addNewDrPermList && !addNewDrPermList.isEmpty()) {
                // Same role as the Chinese comment above: only headers created in this call are
                // linked by t_perm_datarules_entry rows after the loop.
                Map<String, Set<String>> roleAppEntDataRuleIdMap = new HashMap<>(8);
                for (NewDrPerm newDrPerm : addNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                    String permItemId = newDrPerm.getPermItemId();
                    Long dataRuleId = newDrPerm.getDataRuleId();
                    // Header key, for example "r1|app1|bd_material"; several rules on one entity
                    // share one header.
                    String roleAppEntKey = roleId + "|" + appId + "|" + entityNumber;
                    //判断同角色应用下的这一条[权限-数据]记录是否存在
                    Set<String> dataRule0FidSet = (null == dataRule0FidMap || null == dataRule0FidMap.get(roleAppEntKey)) ? new HashSet<>(0) : dataRule0FidMap.get(roleAppEntKey);
                    //同角色应用下的这一条[权限-数据]记录不存在
                    if (dataRule0FidSet.isEmpty()) {
                        //生成数据实体id
                        long t_perm_datarule_fid = genLongIdByTable("t_perm_datarule");
                        //预装插入t_perm_datarule参数
                        String fnumber = entityNumber + "@" + appId + "_" + roleId + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                        // Column layout matches the property-level header insert, so
                        // collectDrDBParam can merge both lists into one.
                        t_perm_datarule_insertParamList.add(new Object[]{t_perm_datarule_fid, 0l, fnumber, appId, entityNumber, ' ', '0', curTime, currUserId, curTime, currUserId, 'C', '1', ' ', null, fnumber, ' ', ' '});
                        //同样roleId-appId-entityNum只需增一次数据规则即可(数据实体FID)
                        roleAppEntDataRuleIdMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(appId + "|" + entityNumber + "|" + t_perm_datarule_fid);

                        //预装入map,为后面的检验是否存在准备
                        dataRule0FidSet.add(String.valueOf(t_perm_datarule_fid));
                        // Written into the shared map, so the property pass reuses this header
                        // when the same role, app and entity also get property rules.
                        dataRule0FidMap.put(roleAppEntKey, dataRule0FidSet);

                        //判断同角色应用下的这一条[权限-数据]多语言记录是否存在
                        Set<String> dataRuleL0FpkidSet = (null == dataRuleL0FpkidMap || null == dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr)) ? new HashSet<>(0) : dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr);
                        //同角色应用下的这一条[权限-数据]多语言记录不存在
                        if (dataRuleL0FpkidSet.isEmpty()) {
                            //生成多语言id
                            String t_perm_datarule_l_pkid = genStringIdByTable("t_perm_datarule_l");
                            t_perm_dataruleL_insertParamList.add(new Object[]{t_perm_datarule_fid, langStr, fnumber, ' ', t_perm_datarule_l_pkid});
                            //预装入map,为后面的检验是否存在准备
                            dataRuleL0FpkidSet.add(t_perm_datarule_l_pkid);
                            dataRuleL0FpkidMap.put(roleAppEntKey + "|" + langStr, dataRuleL0FpkidSet);
                        }
                        if (dataRuleL0FpkidSet.size() > 1) {
                            throw new RuntimeException("a role has more than one t_perm_datarule0L record.");
                        }
                    }
                    // Two header ids for one role, app and entity stop the save for the whole
                    // batch.
                    if (dataRule0FidSet.size() > 1) {
                        throw new RuntimeException("a role has more than one t_perm_datarule0 record.");
                    }
                    //判断角色应用下数据实体下是否有一条数据规则实体记录
                    //roleId-appId-entityNumber下是否已经有了一条数据规则实体记录,没有则新增,有则不增
                    String t_perm_datarule_fid = dataRule0FidSet.stream().findFirst().get();
                    // Entry key adds the permission item and rule id:
                    // "r1|app1|bd_material|item9|123". The same item with a different rule gets
                    // its own entry row.
                    Set<String> dataRuleEntryFentryIdSet = (null == dataRuleEntryFentryIdMap || null == dataRuleEntryFentryIdMap.get(roleAppEntKey + "|" + permItemId + "|" + dataRuleId)) ? new HashSet<>(0) : dataRuleEntryFentryIdMap.get(roleAppEntKey + "|" + permItemId + "|" + dataRuleId);
                    //roleId-appId-entityNumber-permItemId-dataRuleId
                    //这一条数据规则实体记录不存在
                    if (dataRuleEntryFentryIdSet.isEmpty()) {
                        //生成数据规则实体id
                        Long t_perm_datarule_entry_fentryId = genLongIdByTable("t_perm_datarule_entry");
                        // Row order: entry id, header id parsed to Long, 0, permission item id,
                        // two blanks, rule id.
                        t_perm_datarule_entry_insertParamList.add(new Object[]{t_perm_datarule_entry_fentryId, Long.valueOf(t_perm_datarule_fid), 0l, permItemId, ' ', ' ', dataRuleId});
                        //预装入map,为后面的检验是否存在准备
                        dataRuleEntryFentryIdSet.add(String.valueOf(t_perm_datarule_entry_fentryId));
                        // Written back so a duplicate item later in the batch is not inserted
                        // twice.
                        dataRuleEntryFentryIdMap.put(roleAppEntKey + "|" + permItemId + "|" + dataRuleId, dataRuleEntryFentryIdSet);
                    }
                }
                //roleDataRules-Entry逻辑
                //每个角色只存一个t_perm_datarules记录,entry表需逐条检查
                //roleDataRules记录检查
                Set<String> dataRulesFidSet = (null == dataRulesFidMap || null == dataRulesFidMap.get(roleId)) ? new HashSet<>(0) : dataRulesFidMap.get(roleId);
                // The per-role record is checked once per call and only when there are additions;
                // deletions alone never create one.
                if (dataRulesFidSet.isEmpty()) {
                    String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                    String fnumber = roleId + "_" + dateStr;
                    //生成数据规则id
                    long t_perm_datarulesFid = genLongIdByTable("t_perm_datarules");
                    // Same column layout as the property-level per-role insert, so the merged list
                    // has one shape.
                    t_perm_datarules_insertParamList.add(new Object[]{t_perm_datarulesFid, 0l, fnumber, 'C', '1', curTime, currUserId, curTime, currUserId, fnumber, 0l});
                    //预装入map,为后面的检验是否存在准备
                    dataRulesFidSet.add(String.valueOf(t_perm_datarulesFid));
                    dataRulesFidMap.put(roleId, dataRulesFidSet);

                    //多语言记录检查
                    Set<String> dataRulesLPkidSet = (null == dataRulesLPkidMap || null == dataRulesLPkidMap.get(roleId + "|" + langStr)) ? new HashSet<>(0) : dataRulesLPkidMap.get(roleId + "|" + langStr);
                    if (dataRulesLPkidSet.isEmpty()) {
                        //生成多语言id
                        String t_perm_datarules_l_pkid = genStringIdByTable("t_perm_datarules_l");
                        t_perm_datarulesL_insertParamList.add(new Object[]{t_perm_datarulesFid, langStr, fnumber, t_perm_datarules_l_pkid});
                        //预装入map,为后面的检验是否存在准备
                        dataRulesLPkidSet.add(t_perm_datarules_l_pkid);
                        dataRulesLPkidMap.put(roleId + "|" + langStr, dataRulesLPkidSet);
                    }
                    if (dataRulesLPkidSet.size() > 1) {
                        throw new RuntimeException("a role has more than one t_perm_datarulesL record.");
                    }
                }
                // One role with two stored per-role records aborts the save.
                if (dataRulesFidSet.size() > 1) {
                    throw new RuntimeException("a role has more than one t_perm_datarules record.");
                }
                // Exactly one id here, stored or planned above; it is parsed back to Long for the
                // entry and link rows.
                String t_perm_datarulesFid = dataRulesFidSet.stream().findFirst().get();

                //dataRulesEntry检查
                if (null != roleAppEntDataRuleIdMap && !roleAppEntDataRuleIdMap.isEmpty()) {
                    // The map holds only this role's key, because every put above uses roleId.
                    for (Map.Entry<String, Set<String>> roleAppEntDataRuleId : roleAppEntDataRuleIdMap.entrySet()) {
                        String key = roleAppEntDataRuleId.getKey();
                        Set<String> value = roleAppEntDataRuleId.getValue();
                        for (String str : value) {
                            String[] split = str.split("\\|");
                            // Values must have three parts, for example "app1|bd_material|456". A
                            // "|" inside an app id or entity number throws here.
                            if (null == split || 0 == split.length || 3 != split.length) {
                                throw new RuntimeException("roleId:[" + roleId + "] addNewDrPermList data valid.");
                            }
                            // Key is role id plus the stored value: "r1|app1|bd_material|456". A
                            // link already recorded under it is not inserted again.
                            String kk = key + "|" + str;
                            Set<String> dataRulesEntryEntryidSet = (null == dataRulesEntryEntryidMap || null == dataRulesEntryEntryidMap.get(kk)) ? new HashSet<>(0) : dataRulesEntryEntryidMap.get(kk);
                            //这一条数据规则实体记录不存在,则增
                            if (dataRulesEntryEntryidSet.isEmpty()) {
                                //生成数据规则实体id
                                long t_perm_datarules_entry_fentryid = genLongIdByTable("t_perm_datarules_entry");
                                // Row order: entry id, per-role record id, 0, app id, entity
                                // number, header id.
                                t_perm_datarules_entry_insertParamList.add(new Object[]{t_perm_datarules_entry_fentryid, Long.valueOf(t_perm_datarulesFid), 0l, split[0], split[1], Long.valueOf(split[2])});
                                //预装入map,为后面的检验是否存在准备
                                dataRulesEntryEntryidSet.add(String.valueOf(t_perm_datarules_entry_fentryid));
                                dataRulesEntryEntryidMap.put(key + "|" + str, dataRulesEntryEntryidSet);
                            }
                        }
                    }
                }
                //roleDataRules表检查
                Set<String> roleDataRulesFidSet = (null == roleDataRulesFidMap || null == roleDataRulesFidMap.get(roleId)) ? new HashSet<>(0) : roleDataRulesFidMap.get(roleId);
                // The role-to-record link is planned only when the role has none, so a role keeps
                // one link however many saves add rules.
                if (roleDataRulesFidSet.isEmpty()) {
                    //生成角色数据规则id
                    long t_perm_roledatarules_fid = genLongIdByTable("t_perm_roledatarules");
                    t_perm_roledatarules_insertParamList.add(new Object[]{t_perm_roledatarules_fid, Long.valueOf(t_perm_datarulesFid), roleId, curTime, currUserId, curTime, currUserId});
                    //预装入map,为后面的检验是否存在准备
                    roleDataRulesFidSet.add(String.valueOf(t_perm_roledatarules_fid));
                    roleDataRulesFidMap.put(roleId, roleDataRulesFidSet);
                }
            }
            //删除数据规则
            if (null != delNewDrPermList && !delNewDrPermList.isEmpty()) {
                // Deletion removes only t_perm_datarule_entry rows. Headers, per-role records and
                // links stay even when no entries remain.
                for (NewDrPerm newDrPerm : delNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                    // Five-part key including permission item and rule id. A removed rule with no
                    // stored entry is skipped without error.
                    Set<String> fentyridSet = dataRuleEntryFentryIdMap.get(roleId + "|" + appId + "|" + entityNumber + "|" + newDrPerm.getPermItemId() + "|" + newDrPerm.getDataRuleId());
                    if (null != fentyridSet && !fentyridSet.isEmpty()) {
                        t_perm_datarule_entry_delEntryIdSet.addAll(fentyridSet);
                    }
                }
            }
        }
        // Returns the change set in both models; the table lists and id maps only in the old
        // model.
        return resultMap;
    }


	/**
	 * 基于新增的字段权限和删除的字段权限，获取角色fieldperm-related表的sql操作参数列表
	 * @param roleId					角色ID
	 * @param addFieldPermList		新增字段权限列表		待新增的字段权限
	 * @param delFieldPermList		删除字段权限列表		待删除的字段权限
	 * @param roleFieldPermMap		角色<->字段权限映射关系
	 * @return
	 * 	返回内容：
	 * 				t_perm_rolefieldperm:	INSERT对应的参数列表，待删除的FID集合：insertParamList，delFIdSet
	 *					t_perm_fieldperm: 		INSERT对应的参数列表，待删除的FID集合：insertParamList，delFIdSet
	 *					t_perm_fieldpermdetail: INSERT对应的参数列表，待删除的FENTRYID集合：insertParamList，delEntryIdSet
	 * */
	private static Map<String, Object> getFieldPermDBOperParamMap(final String roleId, final List<FieldPerm> addFieldPermList, final List<FieldPerm> delFieldPermList, final Map<String, Object> roleFieldPermMap){
		// All six collections are put at once, so callers can cast and addAll them without null
		// checks whatever the input.
		Map<String, Object> resultMap = new HashMap<String, Object>(3);
		List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_fieldperm_insertParamList", t_perm_fieldperm_insertParamList);
		resultMap.put("t_perm_rolefieldperm_insertParamList", t_perm_rolefieldperm_insertParamList);
		resultMap.put("t_perm_fieldpermdetail_insertParamList", t_perm_fieldpermdetail_insertParamList);

		// Deletion sets hold string ids, matching the stored string keys of these tables.
		Set<String> t_perm_fieldperm_delFIdSet = new HashSet<String>(8);
		Set<String> t_perm_rolefieldperm_delFIdSet = new HashSet<String>(8);
		Set<String> t_perm_fieldpermdetail_delEntryIdSet = new HashSet<String>(8);
		resultMap.put("t_perm_fieldperm_delFIdSet", t_perm_fieldperm_delFIdSet);
		resultMap.put("t_perm_rolefieldperm_delFIdSet", t_perm_rolefieldperm_delFIdSet);
		resultMap.put("t_perm_fieldpermdetail_delEntryIdSet", t_perm_fieldpermdetail_delEntryIdSet);

		/**
		 * 获取原始的字段权限映射关系
		 * <hr>
		 * 包含四部分：
		 * <br>
		 * roleFieldPermFidMap					角色->角色字段权限
		 * <code><br>roleId -> rolefieldperm的fid集合</code>
		 * <br>
		 * fieldPermFidMap						角色->字段权限
		 * <code><br>roleId -> fieldperm的fid集合</code>
		 * <br>
		 * roleIdFieldPermDetailEntryIdMap		角色->字段权限详细
		 * <code><br>roleId -> fieldpermdetail的fentryid集合</code>
		 * <br>
		 * fieldPermDetailEntryIdMap				角色|应用|实体|字段->字段权限详细
		 * <code><br>[roleid|appid|entitynumber|fieldname] -> fentryid集合</code>
		 */
		Map<String, Set<String>> roleFieldPermFidMap = (null!=roleFieldPermMap && null!=roleFieldPermMap.get("roleFieldPermFidMap")) ? (Map<String, Set<String>>)roleFieldPermMap.get("roleFieldPermFidMap") : new HashMap<String, Set<String>>(0);
		// Fallbacks are local empty maps. When roleFieldPermMap supplies the detail map, ids added
		// below go into the caller's map, and saveFieldPerm shares one such map across all roles.
		Map<String, Set<String>> fieldPermFidMap = (null!=roleFieldPermMap && null!=roleFieldPermMap.get("fieldPermFidMap")) ? (Map<String, Set<String>>)roleFieldPermMap.get("fieldPermFidMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = (null!=roleFieldPermMap && null!=roleFieldPermMap.get("roleIdFieldPermDetailEntryIdMap")) ? (Map<String, Set<String>>)roleFieldPermMap.get("roleIdFieldPermDetailEntryIdMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> fieldPermDetailEntryIdMap = (null!=roleFieldPermMap && null!=roleFieldPermMap.get("fieldPermDetailEntryIdMap")) ? (Map<String, Set<String>>)roleFieldPermMap.get("fieldPermDetailEntryIdMap") : new HashMap<String, Set<String>>(0);

		// 1. First check the 'fieldperm' table            
		// ------------------------------------------------------------
		// Check if there is an existing 'fieldperm' record for this role
		// ------------------------------------------------------------
		String fieldPermId = "";
		// A role has at most one fieldperm header. With none, a new id is planned and reused for
		// every detail row below.
		Set<String> fieldPermFidSet = (null!=fieldPermFidMap && null!=fieldPermFidMap.get(roleId)) ? fieldPermFidMap.get(roleId) : new HashSet<String>(0);
		// A header is planned even when both lists are empty, so callers that reach this method
		// for a role without a stored header get one.
		if (null == fieldPermFidSet || fieldPermFidSet.isEmpty()) {
			fieldPermId = genStringIdByTable("t_perm_fieldperm");
			// The row holds the header id followed by a second id generated from the same
			// sequence.
			t_perm_fieldperm_insertParamList.add(new Object[] {fieldPermId, genStringIdByTable("t_perm_fieldperm")});
		} else if (fieldPermFidSet.size() > 1) {
			throw new RuntimeException("roleId:[" + roleId + "] has more than one fieldperm record.");
		} else {
			// Exactly one stored header: its id becomes the parent of the new detail rows.
			fieldPermId = fieldPermFidSet.stream().findFirst().get();
		}

		// 2. Next check the 'rolefieldperm' relationship
		// ------------------------------------------------------------
		// Verify if there's already a role-fieldperm association
		// ------------------------------------------------------------
		Set<String> roleFieldPermFidSet = (null!=roleFieldPermFidMap && null!=roleFieldPermFidMap.get(roleId)) ? roleFieldPermFidMap.get(roleId) : new HashSet<String>(0);
		// With no stored link a new one joins the role to the header. With exactly one, nothing is
		// planned; its id is needed only for deletion below.
		if (null == roleFieldPermFidSet || roleFieldPermFidSet.isEmpty()) {
			// Row order: link id, role id, header id.
			t_perm_rolefieldperm_insertParamList.add(new Object[] {genStringIdByTable("t_perm_rolefieldperm"), roleId, fieldPermId});
		} else if (roleFieldPermFidSet.size() > 1) {
			throw new RuntimeException("roleId:[" + roleId + "] has more than one rolefieldperm record.");
		}

		// Detail ids come from one DB.genStringIds call, paired with items by index.
		if (null != addFieldPermList && ! addFieldPermList.isEmpty()) {
			// Each new detail id is also added to the role's entry in
			// roleIdFieldPermDetailEntryIdMap, so the "everything deleted" check below counts rows
			// added in this same call.
			String[] newDetailFentryIds = DB.genStringIds("t_perm_fieldpermdetail", addFieldPermList.size());
			for (int i=0; i< addFieldPermList.size(); i++) {
				FieldPerm fieldPerm = addFieldPermList.get(i);
				// Row order follows the existing comment; control mode is stored as given, and "0"
				// entries never reach here from the callers shown.
				String newDetailFentryId = newDetailFentryIds[i];
				// entry id, fieldperm id, 0, entity number, field name, control mode, app id
				t_perm_fieldpermdetail_insertParamList.add(new Object[] {
						newDetailFentryId,
						fieldPermId,
						Long.valueOf(0L),
						fieldPerm.getEntityNumber(),
						fieldPerm.getFieldName(),
						fieldPerm.getControlMode(),
						fieldPerm.getAppId()
				});
				// ------------------------------------------------------------
				// Record the mapping of role id and field permission detail entry ids
				// ------------------------------------------------------------
				roleIdFieldPermDetailEntryIdMap.computeIfAbsent(roleId, k -> new HashSet<String>(8)).add(newDetailFentryId);
			}
		}

		// Deletions are looked up by role, app, entity and field name, without the control mode.
		if (null != delFieldPermList && ! delFieldPermList.isEmpty()) {
			// ------------------------------------------------------------
			// Collect all fentryids of field permission details to delete
			// ------------------------------------------------------------
			for (FieldPerm fieldPerm : delFieldPermList) {
				// Key example: "r1|app1|bd_material|amount". All stored detail rows under that key
				// are deleted, whatever their control mode.
				Set<String> fentyridSet = fieldPermDetailEntryIdMap.get(roleId + "|" + fieldPerm.getAppId() + "|" + fieldPerm.getEntityNumber() + "|" + fieldPerm.getFieldName());
				if (null != fentyridSet && ! fentyridSet.isEmpty()) {
					t_perm_fieldpermdetail_delEntryIdSet.addAll(fentyridSet);
				}
			}
			// ------------------------------------------------------------
			// Check if all permission details have been deleted
			// ------------------------------------------------------------
			Set<String> allFentryId = (null!=roleIdFieldPermDetailEntryIdMap && null!=roleIdFieldPermDetailEntryIdMap.get(roleId)) ? roleIdFieldPermDetailEntryIdMap.get(roleId) : new HashSet<String>(0);
			// If every detail id of the role, including ones added above, is in the delete set,
			// the header and link are deleted too. Stored {e1,e2} with both deleted and none added
			// gives an empty difference; one addition leaves its new id, so the header stays. A
			// role with no stored details also yields an empty difference.
			Sets.SetView<String> difference = Sets.difference(allFentryId, t_perm_fieldpermdetail_delEntryIdSet);
			// Headers are removed only when the maps hold ids for this role, so nothing happens
			// for a role whose header exists only as a planned insert.
			if (null == difference || difference.isEmpty()) {
				if (null != fieldPermFidMap.get(roleId)) {
					t_perm_fieldperm_delFIdSet.addAll(fieldPermFidMap.get(roleId));
				}
				if (null != roleFieldPermFidMap.get(roleId)) {
					t_perm_rolefieldperm_delFIdSet.addAll(roleFieldPermFidMap.get(roleId));
				}
			}
		}
		return resultMap;
	}


	/**
	 * 
	 * 基于新增、更新和删除的功能权限，获取角色roleperm-related表的sql操作参数列表
	 * 
	 * @param roleId									角色ID
	 * @param addFunPermList						新增功能权限列表		待新增的功能权限
	 * @param delFunPermList						删除功能权限列表		待删除的功能权限
	 * @param updateComRoleFuncPerm	待更新的COM角色功能权限列表
	 * @param rolePermMap 							角色<->功能权限映射关系
	 * @return
	 * 	返回内容：
	 * 				t_perm_roleperm: 				INSERT对应的参数列表，待删除的FID集合：insertParamList，delFidSet
	 *					t_perm_rolepermdetial: 	INSERT、UPDATE对应的参数列表，待删除的FENTRYID集合：insertParamList，updateParamList，delEntryIdSet
	 *					funcPermChangeAppIdEntNumSet: 新增功能权限涉及的[应用ID|实体]集合
	 * */
	private static Map<String, Object> getFunPermDBOperParamMap(final String roleId, final List<PermItem> addFunPermList, final List<PermItem> delFunPermList, final List<ComRoleFuncPerm> updateComRoleFuncPerm, final Map<String, Object> rolePermMap){
		// Function permission counterpart of getFieldPermDBOperParamMap, with an extra update list
		// used by saveFuncPerm. Result keys are always present, so callers can addAll without null
		// checks.
		Map<String, Object> resultMap = new HashMap<String, Object>(3);
		List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_rolepermdetial_updateParamList = new ArrayList<Object[]>(8);
		Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<String>(8);
		Set<String> t_perm_roleperm_delFidSet = new HashSet<String>(8);
		// Every key is put before the early return, so even a role with no changes yields five
		// empty collections and an empty change set.
		resultMap.put("t_perm_roleperm_insertParamList", t_perm_roleperm_insertParamList);
		resultMap.put("t_perm_rolepermdetial_insertParamList", t_perm_rolepermdetial_insertParamList);
		resultMap.put("t_perm_rolepermdetial_updateParamList", t_perm_rolepermdetial_updateParamList);
		resultMap.put("t_perm_rolepermdetial_delEntryIdSet", t_perm_rolepermdetial_delEntryIdSet);
		resultMap.put("t_perm_roleperm_delFidSet", t_perm_roleperm_delFidSet);

		Set<String>  funcPermChangeAppIdEntNumSet = new HashSet<String>(8);
		resultMap.put("funcPermChangeAppIdEntNumSet", funcPermChangeAppIdEntNumSet);

		// Nothing to add, update or delete: return before any id is generated, so no roleperm
		// header is created for an unchanged role.
		if ((null == addFunPermList || addFunPermList.isEmpty())
				&& (null == updateComRoleFuncPerm || updateComRoleFuncPerm.isEmpty())
				&& (null == delFunPermList || delFunPermList.isEmpty())) {
			return resultMap;
		}

		// One user id and timestamp for the header row's creator and modifier columns.
		long currUserId = RequestContext.get().getCurrUserId();
		Date curTime = new Date();

		// Fallback maps are local. When rolePermMap supplies roleIdFentryIdMap, ids added below go
		// into the caller's map, which saveFuncPerm shares across all roles.
		Map<String, Set<String>> roleRolePermFidMap = (null!=rolePermMap && null!=rolePermMap.get("roleRolePermFidMap")) ? (Map<String, Set<String>>)rolePermMap.get("roleRolePermFidMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> roleRolePermDetailFentryidMap = (null!=rolePermMap && null!=rolePermMap.get("roleRolePermDetailFentryidMap")) ? (Map<String, Set<String>>)rolePermMap.get("roleRolePermDetailFentryidMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> roleIdFentryIdMap = (null!=rolePermMap && null!=rolePermMap.get("roleIdFentryIdMap")) ? (Map<String, Set<String>>)rolePermMap.get("roleIdFentryIdMap") : new HashMap<String, Set<String>>(0);

		// One roleperm header per role. The set comes from the caller's map when present, so the
		// null removal below also changes that map.
		Set<String> rolePermIdSet = (null!=roleRolePermFidMap && null!=roleRolePermFidMap.get(roleId)) ? roleRolePermFidMap.get(roleId) : new HashSet<String>(0);
		// A null id in the stored set does not count as a header.
		rolePermIdSet.removeIf(x -> null == x);
		String rpId = "";
		// With no header a new one is planned and its id reused for every detail row; two headers
		// abort with a RuntimeException.
		if (null == rolePermIdSet || rolePermIdSet.isEmpty()) {
			// 添加一条新的 roleperm记录
			rpId = genStringIdByTable("t_perm_roleperm");
			// t_perm_roleperm的fid,fcomroleid,fcreatetime,fcreator,fmodifytime,fmodifier
			t_perm_roleperm_insertParamList.add(new Object[] {rpId, roleId, curTime, currUserId, curTime, currUserId});
		} else if (rolePermIdSet.size() > 1) {
			throw new RuntimeException("roleId:[" + roleId + "] has more than one roleperm record.");
		} else {
			rpId = rolePermIdSet.stream().findFirst().get();
		}

		if (null != addFunPermList && ! addFunPermList.isEmpty()) {
			// Detail ids are generated in one batch and paired with items by index.
			String[] newRpdFentryIds = DB.genStringIds("t_perm_rolepermdetial", addFunPermList.size());
			for (int i=0; i< addFunPermList.size(); i++) {
				PermItem permItem = addFunPermList.get(i);
				String appId = permItem.getAppId();
				String entityNumber = permItem.getEntityNumber();
				// Only additions feed this set; toLic later grants licenses for these app and
				// entity pairs, for example "app1|bd_material".
				funcPermChangeAppIdEntNumSet.add(appId + "|" + entityNumber);

				String newRpdFentryId = newRpdFentryIds[i];
				// roleperm id, entry id, 0, " ", perm item id, " ", entity number, app id, role id
				t_perm_rolepermdetial_insertParamList.add(new Object[] {
						rpId,
						newRpdFentryId,
						Integer.valueOf(0),
						" ",
						permItem.getPermItemId(),
						" ",
						entityNumber,
						appId,
						roleId
				});
				// ------------------------------------------------------------
				// Record the mapping of roleId and roleperm detail fentryid
				// ------------------------------------------------------------
				roleIdFentryIdMap.computeIfAbsent(roleId, k -> new HashSet<String>(8)).add(newRpdFentryId);
			}
		}

		// Updates carry their own role and entry ids from the request and are not checked against
		// the stored maps here.
		if (null != updateComRoleFuncPerm && ! updateComRoleFuncPerm.isEmpty()) {
			for (ComRoleFuncPerm comRoleFuncPerm : updateComRoleFuncPerm) {
				// fappid,fentitynum,fitemid,froleid,fentryid
				t_perm_rolepermdetial_updateParamList.add(new Object[] {
						comRoleFuncPerm.getAppId(),
						comRoleFuncPerm.getEntityNumber(),
						comRoleFuncPerm.getPermItemId(),
						comRoleFuncPerm.getRoleId(),
						comRoleFuncPerm.getEntryId()
				});
			}
		}

		// Deletion keys are role, app, entity and permission item, for example
		// "r1|app1|bd_material|item9".
		if (null != delFunPermList && ! delFunPermList.isEmpty()) {
			// ------------------------------------------------------------
			// Collect all fentryids of roleperm details that need to be deleted
			// ------------------------------------------------------------
			for (PermItem permItem : delFunPermList) {
				// A removed item with no stored detail row is skipped without error.
				Set<String> fentyridSet = roleRolePermDetailFentryidMap.get(roleId + "|" + permItem.getAppId() + "|" + permItem.getEntityNumber() + "|" + permItem.getPermItemId());
				if (null != fentyridSet && ! fentyridSet.isEmpty()) {
					t_perm_rolepermdetial_delEntryIdSet.addAll(fentyridSet);
				}
			}
			// ------------------------------------------------------------
			// Determine whether there are no permission detail records of this role left
			// ------------------------------------------------------------
			Set<String> allFentryId =  (null==roleIdFentryIdMap.get(roleId)) ? new HashSet<String>(0) : roleIdFentryIdMap.get(roleId);
			// Header removal follows the field permission rule: stored {d1,d2} both deleted and
			// none added gives an empty difference, and the roleperm header is deleted too. A new
			// detail id added above keeps the difference non-empty and the header stays.
			Sets.SetView<String> difference = Sets.difference(allFentryId, t_perm_rolepermdetial_delEntryIdSet);
			// Headers are removed only when the stored map has ids for the role.
			if ((null == difference || difference.isEmpty()) && null != roleRolePermFidMap.get(roleId)) {
				t_perm_roleperm_delFidSet.addAll(roleRolePermFidMap.get(roleId));
			}
		}
		return resultMap;
	}



	/**
	 * New roles get a fresh perm_role object with an id from the t_perm_role sequence; existing
	 * roles are loaded in full. Each field is set only when the request gives a non-empty value,
	 * so this path cannot clear a stored field.
	 */
	private static DynamicObject wrapPermRoleDyn(ComRole comRole){
		DynamicObject roleDyn=null;
		String comRoleId = comRole.getId();
		// An empty id means add. The add entry point rejects ids, and update passes them through,
		// so the branch follows the request.
		if (StringUtils.isEmpty(comRoleId)) {
			roleDyn = BusinessDataServiceHelper.newDynamicObject("perm_role");
			roleDyn.set("id", genStringIdByTable("t_perm_role"));
		} else {
			// Loads the stored role by id, keeping every field the request does not touch.
			roleDyn = BusinessDataServiceHelper.loadSingle(comRoleId,"perm_role");
		}
		Set<String>  changeRangeSet = comRole.getChangeRangeSet();
		// Without BASE in the range, a stored role is saved back as loaded and a new role with
		// only its id, so the role's base fields are left as they are.
		if (!changeRangeSet.contains(ComRoleContentEnum.BASE.getType())) {
			return roleDyn;
		}
		String type = comRole.getType();
		// Role types are stored as sent, a comma-separated string of user type ids already checked
		// in addOrUpdateComRoleCheck.
		if (StringUtils.isNotEmpty(type) ) {
			roleDyn.set("roletype",type);
		}
		String number = comRole.getNumber();
		if (StringUtils.isNotEmpty(number)) {
			roleDyn.set("number",number);
		}
		String bizDomainId = comRole.getBizDomainId();
		if (StringUtils.isNotEmpty(bizDomainId)) {
			roleDyn.set("bizdomain",bizDomainId);
		}
		String creatorId = comRole.getCreatorId();
		if (StringUtils.isNotEmpty(creatorId)) {
			roleDyn.set("creator",creatorId);
		}
		Date createTime = comRole.getCreateTime();
		if (null!= createTime) {
			roleDyn.set("createtime",createTime);
		}
		String modifierId = comRole.getModifierId();
		// Modifier and modify time are the only fields with defaults: the current user and the
		// current time when the request gives none.
		if (StringUtils.isNotEmpty(modifierId)) {
			roleDyn.set("modifier",modifierId);
		} else {
			roleDyn.set("modifier",RequestContext.get().getCurrUserId());
		}

		Date modifyTime = comRole.getModifyTime();
		if (null!= modifyTime) {
			roleDyn.set("modifytime",modifyTime);
		} else {
			roleDyn.set("modifytime",new Date());
		}
		String status = comRole.getStatus();
		if (StringUtils.isNotEmpty(status)) {
			roleDyn.set("status",status);
		}
		// Boolean flags are stored as "1" or "0"; a null flag leaves the stored value unchanged.
		Boolean enable = comRole.isEnable();
		if (null!= enable) {
			roleDyn.set("enable",enable?"1":"0");
		}
		String groupId = comRole.getGroupId();
		if (StringUtils.isNotEmpty(groupId)) {
			roleDyn.set("group",groupId);
		}
		Boolean isSystem = comRole.isSystem();
		if (null!= isSystem) {
			roleDyn.set("issystem",isSystem?"1":"0");
		}
		String remark = comRole.getRemark();
		if (StringUtils.isNotEmpty(remark)) {
			// Remark and name are written as LocaleString values for the current language only.
			roleDyn.set("remark",new LocaleString(Lang.get().toString(),remark));
		}
		String name = comRole.getName();
		if (StringUtils.isNotEmpty(name)) {
			roleDyn.set("name",new LocaleString(Lang.get().toString(),name));
		}

		String dimTypeId = comRole.getDimTypeId();
		if (StringUtils.isNotEmpty(dimTypeId)) {
			roleDyn.set("dimtypeid",dimTypeId);
		}
		String createAdminGrp = comRole.getCreateAdminGrp();
		if (StringUtils.isNotEmpty(createAdminGrp)) {
			roleDyn.set("createadmingrp",createAdminGrp);
		}

		String useScope = comRole.getUseScope();
		if (StringUtils.isNotEmpty(useScope)) {
			roleDyn.set("usescope",useScope);

		}
		// The object is saved by addOrUpdateComRole together with the other roles of the batch.
		return roleDyn;
	}

    /**
     * Checks one role against the data getParaMap loaded and throws a RuntimeException on the
     * first problem. msg is shared across the batch loop and never reset, so the prefix lists
     * every index reached: a failure on the second role of an update reads
     * "update.comRoleList[0].comRoleList[1]." followed by the reason.
     */
    private static void addOrUpdateComRoleCheck(StringBuilder msg, ComRole comRole, Map<String, Object> paraMap) {
        // Every map and set below is read from paraMap without a null check; getParaMap always
        // fills these keys.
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

        // Rules for an existing role run before the range checks, so a system role is rejected
        // even for a BASE-free change.
        String id = comRole.getId();
        if (StringUtils.isNotEmpty(id)) {
            ComRole cr = comRoleBaseMap.get(id);
            // System roles are refused outright; the message is localized and appended to the
            // index prefix.
            if (null != cr && cr.isSystem()) {
                msg.append(ResManager.loadKDString("预置的“通用角色”不允许修改。", "ComRoleService_1", "bos-mservice-permission", new Object[0]));
                throw new RuntimeException(msg.toString());
            }
            // The current administrator must be allowed to modify this role; checkCanModifyRole
            // throws on refusal.
            checkCanModifyRole(new ArrayList<String>(Collections.singletonList(id)));
        }

        Set<String> changeRangeSet = comRole.getChangeRangeSet();
        // Number, name and type are checked only when BASE is in the range, matching what
        // wrapPermRoleDyn writes.
        if (changeRangeSet.contains(ComRoleContentEnum.BASE.getType())) {
            String number = comRole.getNumber();
            if (StringUtils.isNotEmpty(number)) {
                // The role's own id is removed from the matching id set, so keeping its number on
                // update passes. Number "R01" mapped to {"10"}: updating role "10" empties the set
                // and passes, while a new role with "R01" still sees {"10"} and fails. The removal
                // changes the set in paraMap itself.
                Set<String> roleNumberIdSet = roleNumberIdSetMap.get(number);
                if (null != roleNumberIdSet && !roleNumberIdSet.isEmpty()) {
                    if (StringUtils.isNotEmpty(id)) {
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
                // Types are comma separated, at most five parts. "1,2,,3" splits into four parts;
                // the empty part is skipped by the loop below and each other part must be a known
                // user type id as a string.
                String[] userTypeSplit = userType.split(",");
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

        // Function permissions are checked field by field against flat sets from the batch's
        // permission items: app, entity and item each need only appear somewhere in those sets,
        // not together as one combination.
        if (changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
            Set<PermItem> funcPermSet = comRole.getFuncPermSet();
            int funcPermSetIndex = 0;
            if (null != funcPermSet && !funcPermSet.isEmpty()) {
                for (PermItem item : funcPermSet) {
                    String appId = item.getAppId();
                    if (StringUtils.isEmpty(appId)) {
                        msg.append("funcPermSet[").append(funcPermSetIndex).append("].").append("appId is empty;");
                        throw new RuntimeException(msg.toString());
                    }
                    // Items are counted in set iteration order, so the index in the message is a
                    // position in the set, not in any list the caller sent.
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

        // Field permissions check app and entity only; the field name and control mode are not
        // checked here.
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

        // Plain data rules check app, entity and permission item like function permissions, and
        // also need a rule id from allDrDetailFidSet.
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
                    // A null or zero rule id is reported as empty; any other id must be a known
                    // rule detail id.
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

            // Property-level rules are checked only for their rule id; app, entity and property
            // keys are not checked here.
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

        // Use scope is checked whatever the range: only "0", "1" and "2" pass, and "1" needs admin
        // groups in this request.
        String useScope = comRole.getUseScope();
        if (StringUtils.isNotEmpty(useScope)) {
            if ("0".equals(useScope) || "1".equals(useScope) || "2".equals(useScope)) {
                Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
                // The rule reads the request's admin group set even when ADMINGROUP is not in the
                // range.
                if ("1".equals(useScope) && (null == comRoleAdminGrpSet || comRoleAdminGrpSet.isEmpty())) {
                    msg.append(ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。", "ComRoleService_5", "bos-mservice-permission", new Object[0]));
                    throw new RuntimeException(msg.toString());
                }
            } else {
                msg.append("useScope[").append(useScope).append("].").append("invalid;");
                throw new RuntimeException(msg.toString());
            }
        }

        // Admin group links are checked only when ADMINGROUP is in the range.
        if (changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
            Set<ComRoleAdminGrp> comRoleAdminGrpSet = comRole.getComRoleAdminGrpSet();
            int comRoleAdminGrpIndex = 0;
            if (null != comRoleAdminGrpSet && !comRoleAdminGrpSet.isEmpty()) {
                // If the request sends admin groups but no use scope, the stored role's scope must
                // be "1". For a new role no stored entry is found and this check is skipped.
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
                    // Group ids are parsed with Long.valueOf, so a non-numeric id throws
                    // NumberFormatException instead of the formatted message.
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
     * once per role. The stored permission maps are loaded for the ranges the roles name. The
     * full sets of numbers and names, user types, permission items, data rule details and admin
     * groups are always loaded.
     */
    private Map<String, Object> getParaMap(List<ComRole> comRoleList) {
        // Collects the batch's dimension types and ids; a new role adds a null id to roleIdSet,
        // which is passed on to the helpers.
        Set<String> dimTypeIdSet = new HashSet<>(8);
        Set<String> roleIdSet = new HashSet<>(comRoleList.size());
        for (ComRole comRole : comRoleList) {
            dimTypeIdSet.add(comRole.getDimTypeId());
            roleIdSet.add(comRole.getId());
        }
        // Every role in the list must share one dimTypeId, and a null counts as its own value.
        // With an empty list no error is raised here.
        if (dimTypeIdSet.size() > 1) {
            // Raised before any query, so a mixed batch loads nothing.
            throw new RuntimeException(ResManager.loadKDString("请保持“权限控制类型”一致。", "ComRoleService_7", "bos-mservice-permission", new Object[0]) + ";");
        }
        // The stored permission maps are loaded for every range any role in the list names.
        Set<String> changeRangeSet = comRoleList.stream().flatMap(x -> x.getChangeRangeSet().stream()).collect(Collectors.toSet());
        Map<String, Object> myParaMap = new HashMap<>(8);
        // Each stored map is loaded once for all role ids in the batch, and only when some role
        // names its range; wrapping reads these keys only under the same range check.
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
            // Property-level maps are loaded with the plain rule maps whenever NEWDR is named; the
            // two are never changed separately.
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
        // Base data of the stored roles, used for the system, scope and current-value checks; new
        // roles have no entry.
        Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
        myParaMap.put("comRoleBaseMap", comRoleBaseMap);
        // Number and name to id sets for all roles, used by the duplicate checks. The checks
        // remove ids from these sets in place.
        Map<String, Object> allRoleNumOrNameIdSetMap = PermRoleHelper.getAllRoleNumOrNameIdSetMap();
        myParaMap.put("allRoleNumOrNameIdSetMap", allRoleNumOrNameIdSetMap);
        List<Long> allUserTypeList = UserServiceHelper.getAllUserType(false);
        // User type ids become strings so they match the comma-separated parts in ComRole.getType.
        Set<String> allUserTypeSet = allUserTypeList.stream().map(String::valueOf).collect(Collectors.toSet());
        myParaMap.put("allUserTypeSet", allUserTypeSet);

        GetPlainPermItemListReq req = new GetPlainPermItemListReq();
        // Permission items are loaded for the first role's dimension type, which the check above
        // made common to the batch. An empty list reaches get(0) here and throws
        // IndexOutOfBoundsException.
        req.setDimType(comRoleList.get(0).getDimTypeId());
        List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(req);
        Set<String> appIdSet = new HashSet<>(32);
        Set<String> entNumSet = new HashSet<>(128);
        Set<String> permItemIdSet = new HashSet<>(128);
        // The three sets are flattened, so the checks can confirm each value exists but not that
        // the app, entity and item belong together.
        for (PermItem permItem : plainPermItemList) {
            appIdSet.add(permItem.getAppId());
            entNumSet.add(permItem.getEntityNumber());
            permItemIdSet.add(permItem.getPermItemId());
        }
        myParaMap.put("appIdSet", appIdSet);
        myParaMap.put("entNumSet", entNumSet);
        myParaMap.put("permItemIdSet", permItemIdSet);

        // All rule detail ids and all admin group ids are loaded in full, whatever the batch
        // holds.
        Set<Long> allDrDetailFidSet = DrHelper.getAllDrDetailFidSet();
        myParaMap.put("allDrDetailFidSet", allDrDetailFidSet);
        Set<Long> allAdminGrpIdSet = AdminGroupHelper.getAllAdminGrpIdSet();
        myParaMap.put("allAdminGrpIdSet", allAdminGrpIdSet);
        return myParaMap;
    }

    /**
     * Update shares the whole pipeline with add; roles without an id are created rather than
     * rejected.
     */
    public PermResult update(ComRoleAddOrUpdateReq req) {
        // Permission check against perm_role with the update item id, before validation.
        super.checkPerm("perm_role", "4715a0df000000ac", req);
        super.commonValidate(req, Update.class, PermLog.class);
        // Validation uses both the Update and PermLog groups, so update requests must also carry
        // valid log data.
        return addOrUpdateComRole(req);
    }


    /**
     * 公共角色服务类
     */
  private PermResult addOrUpdateComRole(ComRoleAddOrUpdateReq req) {
    // Element 2 of the stack is the caller of this method, so methodName is "add" or "update". It
    // prefixes error messages and names the method in the failure log.
    String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
    StringBuilder msg = new StringBuilder();
    msg.append(methodName).append(".");
    
    List<ComRole> comRoleList = req.getComRoleList();
    // Loaded once for the whole batch before any role is checked, so every check and diff in the
    // loop sees the same snapshot.
    Map<String, Object> paraMap = this.getParaMap(comRoleList); // 校验时使用
    Map<String, Object> DBParamMap = null;
    
    int size = comRoleList.size();
    List<DynamicObject> roleDynList = new ArrayList<>(size);
    List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_rolepermdetial_updateParamList = new ArrayList<>(10);
    Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<>(8);
    Set<String> t_perm_roleperm_delFidSet = new HashSet<>(8);
    
    List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<>(8);
    Set<String> t_perm_fieldperm_delFIdSet = new HashSet<>(8);
    Set<String> t_perm_rolefieldperm_delFIdSet = new HashSet<>(8);
    Set<String> t_perm_fieldpermdetail_delEntryIdSet = new HashSet<>(8);
    
    List<Object[]> t_perm_datarule_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarule_entry_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarule_prop_insertParamList = new ArrayList<>(8);
    
    List<Object[]> t_perm_datarules_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<>(8);
    
    List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<>(8);
    
    Set<String> t_perm_datarule_entry_delEntryIdSet = new HashSet<>(8);
    Set<String> t_perm_datarule_prop_delEntryIdSet = new HashSet<>(8);
    
    
    List<Object[]> t_perm_roledatarule_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_roledatarule_delParamList = new ArrayList<>(8);

    List<Object[]> t_perm_roledatarule_prop_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_roledatarule_prop_delParamList = new ArrayList<>(8);
    
    List<Object[]> t_perm_admingrouprole_insertParamList = new ArrayList<>(8);
    Set<String> t_perm_admingrouprole_delFIdSet = new HashSet<>(8);
    
    Map<String, List<PermItem>> addFunPermMap = new HashMap<>(8);
    Map<String, List<PermItem>> delFunPermMap = new HashMap<>(8);
    
    Map<String, List<FieldPerm>> addFieldPermMap = new HashMap<>(8);
    Map<String, List<FieldPerm>> delFieldPermMap = new HashMap<>(8);
    
    Map<String, List<NewDrPerm>> addNewDrPermMap = new HashMap<>(8);
    Map<String, List<NewDrPerm>> delNewDrPermMap = new HashMap<>(8);
    
    Map<String, List<NewDrPrPerm>> addNewDrPrPermMap = new HashMap<>(8);
    Map<String, List<NewDrPrPerm>> delNewDrPrPermMap = new HashMap<>(8);
    
    Map<String, List<ComRoleAdminGrp>> addComRoleAdminGrpMap = new HashMap<>(8);
    Map<String, List<ComRoleAdminGrp>> delComRoleAdminGrpMap = new HashMap<>(8);
    
    Set<String> roleIdSet = new HashSet<>(size);
    Map<String, Set<String>> newDrChangeAppIdEntNumSetMap = new HashMap<>(size);
    Map<String, Set<String>> funcPermChangeAppIdEntNumSetMap = new HashMap<>(size);
    
    // One read of the model flag chooses both which keys are read in the loop and which helper
    // writes them after it.
    boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
    // Every role is checked and turned into parameters before anything is written, so a failing
    // check on any role throws before the transaction and nothing of the batch is saved.
    for(int i = 0; i < size; i++) {
      msg.append("comRoleList[").append(i).append("].");
      ComRole comRole = comRoleList.get(i);
      
      // 校验角色参数
      addOrUpdateComRoleCheck(msg, comRole, paraMap);
      
      // 将角色和分配记录数据转换为数据库操作需要的格式
      DBParamMap = addOrUpdateComRoleWrapDBParam(comRole, paraMap);
      // The DynamicObject is collected for one SaveServiceHelper.save call after the loop.
      DynamicObject roleDyn = (DynamicObject) DBParamMap.get("roleDyn");
      roleDynList.add(roleDyn);
      
      // The id comes from the object, so new roles contribute their generated ids to roleIdSet and
      // to the log and cache steps.
      String roleId = roleDyn.getString("id");
      roleIdSet.add(roleId);

      // Keys are read only for ranges in this role's set, matching what
      // addOrUpdateComRoleWrapDBParam put; a missing key would make addAll throw.
      Set<String> changeRangeSet = comRole.getChangeRangeSet();
      if(changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
        t_perm_roleperm_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roleperm_insertParamList"));
        t_perm_rolepermdetial_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_rolepermdetial_insertParamList"));
        t_perm_rolepermdetial_updateParamList.addAll((List<Object []>) DBParamMap.get("t_perm_rolepermdetial_updateParamList"));
        t_perm_rolepermdetial_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_rolepermdetial_delEntryIdSet"));
        t_perm_roleperm_delFidSet.addAll((Set<String>) DBParamMap.get("t_perm_roleperm_delFidSet"));
        addFunPermMap.put(roleId, (List<PermItem>)DBParamMap.get("addFunPermList"));
        delFunPermMap.put(roleId, (List<PermItem>)DBParamMap.get("delFunPermList"));
        
        // Per-role change sets drive toLic after the commit. A role without FUNC has no entry and
        // is skipped there.
        Set<String> funcPermChangeAppIdEntNumSet = (Set<String>) DBParamMap.get("funcPermChangeAppIdEntNumSet");
        funcPermChangeAppIdEntNumSetMap.put(roleId, funcPermChangeAppIdEntNumSet);
      }
      
      if(changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
        t_perm_fieldperm_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_fieldperm_insertParamList"));
        t_perm_rolefieldperm_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_rolefieldperm_insertParamList"));
        t_perm_fieldpermdetail_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_fieldpermdetail_insertParamList"));
        t_perm_fieldperm_delFIdSet.addAll((Set<String>) DBParamMap.get("t_perm_fieldperm_delFIdSet"));
        t_perm_rolefieldperm_delFIdSet.addAll((Set<String>) DBParamMap.get("t_perm_rolefieldperm_delFIdSet"));
        t_perm_fieldpermdetail_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_fieldpermdetail_delEntryIdSet"));
        addFieldPermMap.put(roleId, (List<FieldPerm>)DBParamMap.get("addFieldPermList"));
        delFieldPermMap.put(roleId, (List<FieldPerm>)DBParamMap.get("delFieldPermList"));
      }
      
      if(changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
        // Same flag as the builders, so the keys read here are the ones they produced for this
        // model.
        if(hasEnableRoleDataRuleNewModel) {
          t_perm_roledatarule_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_insertParamList"));
          t_perm_roledatarule_delParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_delParamList"));
          
          t_perm_roledatarule_prop_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_prop_insertParamList"));
          t_perm_roledatarule_prop_delParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_prop_delParamList"));
        }else {
          t_perm_datarule_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarule_insertParamList"));
          t_perm_dataruleL_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_dataruleL_insertParamList"));
          t_perm_datarule_entry_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarule_entry_insertParamList"));
          t_perm_datarule_prop_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarule_prop_insertParamList"));
          
          t_perm_datarules_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarules_insertParamList"));
          t_perm_datarulesL_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarulesL_insertParamList"));
          t_perm_datarules_entry_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarules_entry_insertParamList"));
          
          t_perm_roledatarules_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarules_insertParamList"));
          
          t_perm_datarule_entry_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_datarule_entry_delEntryIdSet"));
          t_perm_datarule_prop_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_datarule_prop_delEntryIdSet"));
        }
        
        // Add and delete lists are stored for both models because the permission log uses them.
        addNewDrPermMap.put(roleId, (List<NewDrPerm>)DBParamMap.get("addNewDrPermList"));
        delNewDrPermMap.put(roleId, (List<NewDrPerm>)DBParamMap.get("delNewDrPermList"));
        
        addNewDrPrPermMap.put(roleId, (List<NewDrPrPerm>)DBParamMap.get("addNewDrPrPermList"));
        delNewDrPrPermMap.put(roleId, (List<NewDrPrPerm>)DBParamMap.get("delNewDrPrPermList"));
        
        // Changed pairs per role feed clearDomainCache after the commit.
        Set<String> newDrChangeAppIdEntNumSet = (Set<String>) DBParamMap.get("newDrChangeAppIdEntNumSet");
        newDrChangeAppIdEntNumSetMap.put(roleId, newDrChangeAppIdEntNumSet);
      }
      if(changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
        t_perm_admingrouprole_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_admingrouprole_insertParamList"));
        t_perm_admingrouprole_delFIdSet.addAll((Set<String>) DBParamMap.get("t_perm_admingrouprole_delFIdSet"));
        addComRoleAdminGrpMap.put(roleId, (List<ComRoleAdminGrp>)DBParamMap.get("addComRoleAdminGrpList"));
        delComRoleAdminGrpMap.put(roleId, (List<ComRoleAdminGrp>)DBParamMap.get("delComRoleAdminGrpList"));
      }
    }//end for comRoleList
    
    // One required transaction wraps the role save and every permission write. Any exception marks
    // it for rollback and is rethrown as KDBizException with code "0" and the original message.
    try(TXHandle txHandle = TX.required()) {
      try {
        // All role objects, new and changed, are saved in one call before the permission tables
        // are written.
        if(null != roleDynList && !roleDynList.isEmpty()) {
          SaveServiceHelper.save(roleDynList.toArray(new DynamicObject[0]));
        }
        
        // The helpers are called even when the lists are empty, so the data rule tables of the
        // unused model get empty lists only.
        PermRoleHelper.funcPerm2DB(t_perm_roleperm_insertParamList, t_perm_rolepermdetial_insertParamList, t_perm_rolepermdetial_updateParamList, t_perm_rolepermdetial_delEntryIdSet, t_perm_roleperm_delFidSet);
        PermRoleHelper.fieldPerm2DB(t_perm_fieldperm_insertParamList, t_perm_rolefieldperm_insertParamList, t_perm_fieldpermdetail_insertParamList, t_perm_fieldperm_delFIdSet, t_perm_rolefieldperm_delFIdSet, t_perm_fieldpermdetail_delEntryIdSet);
        // Only the tables of the active model are written.
        if(hasEnableRoleDataRuleNewModel) {// 新的数据权限使用模式
          PermRoleHelper.DR_NewModel2DB(t_perm_roledatarule_insertParamList, t_perm_roledatarule_prop_insertParamList, t_perm_roledatarule_delParamList, t_perm_roledatarule_prop_delParamList);
        }else {
          PermRoleHelper.DR2DB(t_perm_datarule_insertParamList, t_perm_dataruleL_insertParamList, t_perm_datarule_entry_insertParamList, t_perm_datarule_prop_insertParamList,
              t_perm_datarules_insertParamList, t_perm_datarulesL_insertParamList, t_perm_datarules_entry_insertParamList, t_perm_roledatarules_insertParamList,
              t_perm_datarule_entry_delEntryIdSet, t_perm_datarule_prop_delEntryIdSet);
        }
        PermRoleHelper.adminGrp2DB(t_perm_admingrouprole_insertParamList, t_perm_admingrouprole_delFIdSet);
        
        // Caches are cleared inside the transaction, after all writes succeed.
        CacheMrg.clearAllCache();
      } catch (Exception e) {
        txHandle.markRollback();
        log.warn("ComRoleService.{} error", methodName, e);
        throw new KDBizException(new ErrorCode("0",  e.getMessage()));
      }
    }
    
    // Loaded after the commit, so the users reflect the saved state; used for licenses, cache
    // cancellation and the log.
    Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
    
    // Licenses are granted only for added function permissions of roles that have users.
    toLic(roleIdSet, funcPermChangeAppIdEntNumSetMap, roleUserIdSetMap);
    
    // Cache cancellation runs only when change notices are enabled; see clearDomainCache.
    clearDomainCache(roleIdSet, newDrChangeAppIdEntNumSetMap, roleUserIdSetMap);
    
    Map<String, Object> sign2PermLogParaMap = new HashMap<>(8);
    sign2PermLogParaMap.put("permLogReq", req.getPermLogReq());
    sign2PermLogParaMap.put("roleIdSet", roleIdSet);
    sign2PermLogParaMap.put("addFunPermMap", addFunPermMap);
    sign2PermLogParaMap.put("delFunPermMap", delFunPermMap);
    sign2PermLogParaMap.put("addFieldPermMap", addFieldPermMap);
    sign2PermLogParaMap.put("delFieldPermMap", delFieldPermMap);
    
    sign2PermLogParaMap.put("addNewDrPermMap", addNewDrPermMap);
    sign2PermLogParaMap.put("delNewDrPermMap", delNewDrPermMap);
    sign2PermLogParaMap.put("addNewDrPrPermMap", addNewDrPrPermMap);
    sign2PermLogParaMap.put("delNewDrPrPermMap", delNewDrPrPermMap);
    
    sign2PermLogParaMap.put("addComRoleAdminGrpMap", addComRoleAdminGrpMap);
    sign2PermLogParaMap.put("delComRoleAdminGrpMap", delComRoleAdminGrpMap);
    
    // dealChild TRUE puts the per-role add and delete lists into the log diff; delete and enable
    // changes pass FALSE.
    sign2PermLogParaMap.put("dealChild", Boolean.TRUE);
    
    this.sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);
    
    // The result carries every role id of the batch, including ids generated for new roles.
    return PermResult.ok(roleIdSet);
    
  }
  
  
  
  
  /**
   * Grants licenses to the users of each role for the apps and entities its newly added function
   * permissions touch. Roles without users or without such changes are skipped.
   */
  private static void toLic(Set<String> roleIdSet, Map<String, Set<String>> funcPermChangeAppIdEntNumSetMap,
      Map<String, Set<Long>> roleUserIdSetMap) {
    for(String roleId : roleIdSet) {
      Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
      if(null == userIdSet || userIdSet.isEmpty()) {
        continue;
      }
      
      // Only added permissions are listed in these sets; deletions never revoke licenses here.
      Set<String> funcPermChangeAppIdEntNumSet = funcPermChangeAppIdEntNumSetMap.get(roleId);
      if(null == funcPermChangeAppIdEntNumSet || funcPermChangeAppIdEntNumSet.isEmpty()) {
        continue;
      }
      
      Map<String, List<String>> appIdEntNumMap = new HashMap<>(funcPermChangeAppIdEntNumSet.size());
      for(String appIdEntNum : funcPermChangeAppIdEntNumSet) {
        
        // Split into at most two parts, so "app1|bd_a" gives app "app1" and entity "bd_a"; any
        // further "|" stays in the entity part. Entities are grouped by app: "app1|bd_a",
        // "app1|bd_b", "app2|bd_c" give {app1: [bd_a, bd_b], app2: [bd_c]}.
        String [] split = appIdEntNum.split("\\|", 2);
        String appId = split[0];
        String entNum = split[1];
        
        appIdEntNumMap.computeIfAbsent(appId, k->{
          return new ArrayList<>();
        }).add(entNum);
      }
      
      // Called once per role, with that role's users only.
      LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIdSet), appIdEntNumMap);
    }
  }

    /**
     * 通用角色服务类
     */
    /**
     * 保存权限日志
     */
    private void sign2PermLog(Map<String, Object> sign2PermLogParaMap, Map<String, Set<Long>> roleUserIdSetMap) {
        // Builds one log row per role and writes them in one BDLogHelper call. The whole body is
        // in a try, so any failure, including a missing permLogReq, is only logged and never
        // undoes the committed change.
        Set<String> roleIdSet = (Set<String>) sign2PermLogParaMap.get("roleIdSet");
        try {
            PermLogReq permLogReq = (PermLogReq) sign2PermLogParaMap.get("permLogReq");
            // No roles means no log rows and no call to the log service.
            if (null == roleIdSet || roleIdSet.isEmpty()) {
                return;
            }

            List<Map<String, Object>> list = new ArrayList<>(roleIdSet.size());
            ObjectMapper objectMapper;
            // Unboxed below, so callers must always put dealChild; all three callers do.
            Boolean dealChild = (Boolean)sign2PermLogParaMap.get("dealChild");
            objectMapper = null;
            for (String roleId : roleIdSet) {
                // permLogReq.check(false) runs once per role before its row is built.
                permLogReq.check(false);

                Map<String, Object> diffMap = new HashMap<>(4);
                diffMap.put("langStr", RequestContext.get().getLang().name());
                // With dealChild FALSE the diff carries only the language and the affected users,
                // as for delete and enable changes, which pass null for every list map.
                if(dealChild) {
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
                    // Plain and property rule diffs are rebuilt into delete, add and update lists
                    // before they go into the log; see setDrDiff.
                    setDrDiff(diffMap, null == addNewDrPermMap.get(roleId) ? new ArrayList<>(0) : addNewDrPermMap.get(roleId), null == delNewDrPermMap.get(roleId) ? new ArrayList<>(0) : delNewDrPermMap.get(roleId));
                    setDrPrDiff(diffMap, null == addNewDrPrPermMap.get(roleId) ? new ArrayList<>(0) : addNewDrPrPermMap.get(roleId), null == delNewDrPrPermMap.get(roleId) ? new ArrayList<>(0) : delNewDrPrPermMap.get(roleId));
                    diffMap.put("delComRoleAdminGrp", null == delComRoleAdminGrpMap.get(roleId) ? new ArrayList<>(0) : delComRoleAdminGrpMap.get(roleId));
                    diffMap.put("addComRoleAdminGrp", null == addComRoleAdminGrpMap.get(roleId) ? new ArrayList<>(0) : addComRoleAdminGrpMap.get(roleId));
                }

                Set<Long> value = roleUserIdSetMap.get(roleId);
                // User ids become strings in the log diff; a role without users gets an empty set.
                Set<String> roleUserIdSet = null != value && !value.isEmpty() ? value.stream().map(String::valueOf).collect(Collectors.toSet()) : new HashSet<>(1);
                diffMap.put("influenUserIdSet", roleUserIdSet);

                String formNum = permLogReq.getFormIdentity();
                // The app is found from the form number and the cloud from that app's metadata, so
                // each row repeats the same lookups.
                String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
                String cloudId = AppHelper.getMetaAppInfo(appId).getCloudId();
                Map<String, Object> map = new HashMap<>(20);
                // The log number is taken from the request when it generates its own, otherwise
                // from PermLogUtil.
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
                // The diff is written as JSON with Jackson and compressed with StrUtil.compress
                // before it is stored.
                map.put("diff_content", StrUtil.compress(objectMapper.writeValueAsString(diffMap)));
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", permLogReq.getOperTime());
                map.put("client_type", permLogReq.getClientType());
                map.put("client_ip", permLogReq.getClientIp());
                map.put("client_name", permLogReq.getClientType());
                list.add(map);
            }

            // One call writes all rows as PERM type log entries.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            // Failures are logged with the role ids and swallowed, as described above.
            log.warn("ComRoleService.sign2PermLog error, roleIdSet:{}", roleIdSet, e);
        }
    }

    /**
     * Pairs deletions and additions on the same app, entity, property key and property entity as
     * updates. The kept addition records the old rule id as its name. Example: delete rule 5 and
     * add rule 7 on the same property give update [item with id 7, name "5"] and empty add and
     * delete lists. The objects are changed in place, and those are the same objects held in the
     * caller's maps.
     */
    private void setDrPrDiff(Map<String, Object> diffMap, List<NewDrPrPerm> addSource, List<NewDrPrPerm> delSource) {
        // Copy-on-write lists let the stream below remove elements while it runs, because each
        // stream iterates a snapshot.
        CopyOnWriteArrayList<NewDrPrPerm> delList = new CopyOnWriteArrayList<>(delSource);
        CopyOnWriteArrayList<NewDrPrPerm> addList = new CopyOnWriteArrayList<>(addSource);
        List<NewDrPrPerm> updateList = new ArrayList<>(8);
        // Each deletion is paired with the first matching addition left. Once removed, that
        // addition cannot pair with a later deletion.
        delList.stream().forEach(x -> {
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
        // Unpaired deletions: rule id becomes 0 and the old id goes into the name, so rule 5 is
        // logged as id 0, name "5".
        delList.stream().forEach(ldrp -> {
            Long dataRuleId = ldrp.getDataRuleId();
            ldrp.setDataRuleId(0L);
            ldrp.setDataRuleName(String.valueOf(dataRuleId));
        });
        // Unpaired additions get name "0", marking no previous rule.
        addList.stream().forEach(ldrp -> {
            ldrp.setDataRuleName("0");
        });
        diffMap.put("delNewDrPrPerm", delList);
        diffMap.put("addNewDrPrPerm", addList);
        diffMap.put("updateNewDrPrPerm", updateList);
    }

    /**
     * Same pairing as setDrPrDiff, with app, entity and permission item as the match key.
     */
    private void setDrDiff(Map<String, Object> diffMap, List<NewDrPerm> addSource, List<NewDrPerm> delSource) {
        CopyOnWriteArrayList<NewDrPerm> delList = new CopyOnWriteArrayList<>(delSource);
        CopyOnWriteArrayList<NewDrPerm> addList = new CopyOnWriteArrayList<>(addSource);
        List<NewDrPerm> updateList = new ArrayList<>(8);
        // The first matching addition pairs with each deletion; the update keeps the new rule id
        // and holds the old one as its name.
        delList.stream().forEach(x -> {
            Optional<NewDrPerm> first = addList.stream().filter(y -> y.getAppId().equals(x.getAppId()) &&
                    y.getEntityNumber().equals(x.getEntityNumber()) && y.getPermItemId().equals(x.getPermItemId())).findFirst();
            if (first.isPresent()) {
                NewDrPerm ldr = first.get();
                ldr.setDataRuleName(String.valueOf(x.getDataRuleId()));
                updateList.add(ldr);
                delList.remove(x);
                addList.remove(ldr);
            }
        });
        // Unpaired deletions carry id 0 and the old rule id as name; unpaired additions below get
        // name "0".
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
     * Runs only when authority change notices are enabled. For each role with users it cancels
     * shown form data rights for the changed app and entity pairs, then cancels form rights once
     * for every affected user.
     */
    private static void clearDomainCache(Set<String> roleIdSet, Map<String, Set<String>> newDrChangeAppIdEntNumSetMap, Map<String, Set<Long>> roleUserIdSetMap) {
        // With notices disabled nothing is cancelled, even when users are affected.
        if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
            Set<Long> allInfluUserIdSet = new HashSet<>(8);
            for (String roleId : roleIdSet) {
                Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
                if (null != userIdSet && !userIdSet.isEmpty()) {
                    allInfluUserIdSet.addAll(userIdSet);
                    Set<String> newDrChangeAppIdEntNumSet = newDrChangeAppIdEntNumSetMap.get(roleId);
                    // 清除受影响用户的表单数据权限
                    if (null != newDrChangeAppIdEntNumSet && !newDrChangeAppIdEntNumSet.isEmpty()) {
                        // Each pair becomes a one-entry map of app id to entity number:
                        // "app1|bd_a" gives {"app1": "bd_a"}.
                        List<Map<String, String>> collect = newDrChangeAppIdEntNumSet.stream().map(x -> {
                            String[] split = x.split("\\|", 2);
                            Map<String, String> map = new HashMap<>(2);
                            map.put(split[0], split[1]);
                            return map;
                        }).collect(Collectors.toList());
                        try {
                            // A failure for one role is logged and the loop goes on with the next
                            // role.
                            FormConfigFactory.cancelShowFormDataRights(new ArrayList<>(userIdSet), collect);
                        } catch (Exception e) {
                            log.warn("[clearDynamicCache]调用cancelShowFormDataRights异常", e);
                        }
                    }
                }
            }
            // 清除动态表单的权限
            try {
                // Form rights are cancelled in one call for the union of users of all roles, after
                // the per-role data rights.
                if (!CollectionUtils.isEmpty(allInfluUserIdSet)) {
                    FormConfigFactory.cancelShowFormRights(new ArrayList<>(allInfluUserIdSet));
                }
            } catch (Exception e) {
                log.warn("[cancelShowFormRights]", e);
            }
        }
    }

    /**
     * Checks a delete request in order: system role, disabled role, references from business
     * roles, assignment to users, assignment to user groups, configured admin group scope, and the
     * administrator's modify right. The first failure throws a RuntimeException with the role id
     * and a localized reason.
     */
    private static void delComRoleCheck(StringBuilder msg, Set<String> roleIdSet) {
        // 校验是否是预置角色，以及是否是启用状态
        Map<String, ComRole> comRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
        // Only roles found by getComRoleBaseMap are checked here; unknown ids pass these two
        // checks.
        for (Map.Entry<String, ComRole> comRoleBase : comRoleBaseMap.entrySet()) {
            ComRole value = comRoleBase.getValue();
            Boolean system = value.isSystem();
            if (system) {
                msg.append("roleId[").append(comRoleBase.getKey()).append("].");
                msg.append(ResManager.loadKDString("预置的“通用角色”不允许删除。",
                        "ComRoleService_8", "bos-mservice-permission")).append(";");
                throw new RuntimeException(msg.toString());
            }
            // A disabled role cannot be deleted; a null enable flag counts as enabled.
            Boolean enable = value.isEnable();
            if (null != enable && !enable) {
                msg.append("roleId[").append(comRoleBase.getKey()).append("].");
                msg.append(ResManager.loadKDString("删除失败，“禁用”状态的通用角色不允许删除。",
                        "ComRoleService_9", "bos-mservice-permission")).append(";");
                throw new RuntimeException(msg.toString());
            }
        }
        // 验证通用角色是否被业务角色引用
        Map<String, Set<String>> comRoleIdBizRoleNumMap = PermBusiRoleHelper.getComRoleIdBizRoleNumMap(roleIdSet);
        // A role referenced by any business role is refused, and the referencing business role
        // numbers are listed in the message with the brackets of Set.toString removed.
        for (Map.Entry<String, Set<String>> map : comRoleIdBizRoleNumMap.entrySet()) {
            Set<String> value = map.getValue();
            if (null != value && !value.isEmpty()) {
                msg.append("roleId[").append(map.getKey()).append("].");
                // The formatted text puts the business role numbers into the placeholder.
                msg.append(ResManager.loadKDString("存在引用不能被删除。该通用角色被业务角色（编码：%s）所引用。",
                        "ComRoleService_10", "bos-mservice-permission", value.toString().replaceAll("\\[", "").replaceAll("\\]", ""))).append(";");
                throw new RuntimeException(msg.toString());
            }
        }
        // 验证通用角色是否已经分配给用户
        Map<String, List<String>> comRoleIdAssignedUTrueNameMap = PermRoleHelper.getComRoleIdAssignedUTrueNameListMap(roleIdSet, 4, "u.fid asc");
        // Helper arguments 4 and "u.fid asc" are passed as they stand. Any non-empty list stops
        // the delete.
        for (Map.Entry<String, List<String>> map : comRoleIdAssignedUTrueNameMap.entrySet()) {
            List<String> value = map.getValue();
            if (null != value && !value.isEmpty()) {
                String key = map.getKey();
                // More than three names: the first three are shown with the list size, so
                // [a,b,c,d] reads "a,b,c" and 4. Up to three, every name is shown.
                if (value.size() > 3) {
                    int count = value.size();
                    Iterator<String> iterator = value.iterator();
                    StringBuilder names = new StringBuilder();
                    // The loop appends a comma after the first and second names only, giving
                    // "a,b,c".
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
        // Same rule for user groups: any assignment blocks the delete, and names are shortened the
        // same way.
        for (Map.Entry<String, List<String>> map : comRoleIdAssignedUgNameMap.entrySet()) {
            List<String> value = map.getValue();
            if (null != value && !value.isEmpty()) {
                String key = map.getKey();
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
        // A role with any admin group scope entry is refused; the scope has to be cleared before
        // the role can be deleted.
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

    /**
     * 通用角色
     *
     */
    /**
     * 校验角色是否能够被当前管理员修改。
     *
     * @param roleIdList 角色ID集合
     */
    private static void checkCanModifyRole(List<String> roleIdList) {
        // Asks AdminGroupService which of the given roles the current user may modify. Any entry
        // that is not TRUE, false or null, throws. Roles missing from the returned map are not
        // checked.
        Map<String, Boolean> canModifyMap =
            AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()), roleIdList);
        for (Map.Entry<String, Boolean> entry : canModifyMap.entrySet()) {
            String comRoleId = entry.getKey();
            Boolean canModify = entry.getValue();
            // Boolean.TRUE.equals treats null as a refusal without unboxing.
            if (!Boolean.TRUE.equals(canModify)) {
                StringBuilder sb = new StringBuilder();
                sb.append("roleId[").append(comRoleId).append("].");
                sb.append(ResManager.loadKDString("当前管理员不允许修改该通用角色。", "ComRoleService_16",
                    "bos-mservice-permission", new Object[] {comRoleId})).append(";");
                throw new RuntimeException(sb.toString());
            }
        }
    }

    /**
     * Deletes common roles after delComRoleCheck passes. Role permissions, field permissions,
     * fused data permissions, data rules and the role rows go in one transaction, then the delete
     * is logged.
     */
    public PermResult del(ComRoleDelReq req) {
        super.checkPerm("perm_role", "4715e1f1000000ac", req);
        super.commonValidate(req, Default.class, PermLog.class);

        // Element 2 of the stack is the caller of del, used in the message and the failure log.
        final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        StringBuilder msg = new StringBuilder();
        msg.append(methodName).append(".");

        // The same set drives the check, every delete filter and the log.
        Set<String> roleIdSet = req.getRoleIdSet();

        // 非空校验、业务校验
        ComRoleService.delComRoleCheck(msg, roleIdSet);

        // All deletes share one transaction; any exception rolls everything back and is rethrown
        // as KDBizException.
        try (TXHandle txHandle = TX.required()) {
            try {
                // 删除平台角色与权限点信息
                DeleteServiceHelper.delete("perm_roleperm", new QFilter[] {new QFilter("roleid", "in", roleIdSet)});

                // 删除角色与字段单独存储的字段权限，关联删除相关的字段权限
                DynamicObject[] arrRoleFieldPerm = BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id",
                    new QFilter[] {new QFilter("role", "in", roleIdSet)});
                // Field permission ids are read from the link rows before those rows are deleted
                // below; the other order would lose them.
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
                // Fused data permission ids are gathered the same way, before their link rows are
                // deleted.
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

                // Link rows are deleted only after the records they point to.
                DeleteServiceHelper.delete("perm_roledataperm", new QFilter[] {new QFilter("role", "in", roleIdSet)});

                // 删除数据权限
                DrHelper.delByComRoleIdSet(roleIdSet);

                // 删除通用角色
                DeleteServiceHelper.delete("perm_role", new QFilter[] {new QFilter("id", "in", roleIdSet)});

                // Caches are cleared inside the transaction once every delete has succeeded.
                CacheMrg.clearAllCache();
            } catch (Exception e1) {
                txHandle.markRollback();
                log.warn("ComRoleService.{} error", methodName, e1);
                throw new KDBizException(new ErrorCode("0", e1.getMessage()));
            }
        }

        // 发送消息前 判断角色是否关联了用户
        Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);

        // Logged without child diffs: every list map is null and dealChild is FALSE.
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
        // With dealChild FALSE, sign2PermLog never reads the null list maps.
        sign2PermLogParaMap.put("dealChild", Boolean.FALSE);
        sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);

        return PermResult.ok();
    }

    /**
     * Enables or disables roles. The permission item id checked depends on the direction, and the
     * modify right is checked for every role before the change.
     */
    public PermResult enableChange(ComRoleEnableChangeReq req) {
        // One fixed item id is checked for enable and another for disable.
        super.checkPerm("perm_role", req.isEnable() ? "4730fc5d000000ac" : "47160c2b000000ac", req);
        super.commonValidate(req, Default.class, PermLog.class);

        final String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        Set<String> roleIdSet = req.getRoleIdSet();
        // 校验：当前管理员无权修改指定单据。因为disable或者enable也属于一种修改，所以这里也需要校验角色权限
        checkCanModifyRole(new ArrayList<>(roleIdSet));
        // The change and cache clearing run in one transaction; any failure rolls back and
        // rethrows as KDBizException.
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

        // Users are loaded after the commit for the log's affected user sets.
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

    /**
     * Pages the full result of PermRoleHelper.getList in memory. Page numbers start at 1.
     */
    public GetComRolePageListResp getPageList(GetComRoleListReq req, PermPageReq pageReq) {
        super.checkPerm("perm_role", "47150e89000000ac", req);
        super.commonValidate(req, Default.class);
        super.commonValidate(pageReq, Default.class);

        // Every matching role is loaded before paging, so large result sets are held in full.
        List<ComRole> list = PermRoleHelper.getList(req);

        int pageNo = pageReq.getPageNo();
        int pageSize = pageReq.getPageSize();

        // Skips (pageNo - 1) × pageSize rows: page 3 of size 20 skips 40 and returns rows 41 to
        // 60. A pageNo of 0 gives a negative skip, which Stream.skip rejects with
        // IllegalArgumentException.
        List<ComRole> pageRows = list.stream().skip((pageNo - 1) * pageSize).limit(pageSize).collect(Collectors.toList());

        GetComRolePageListResp resp = new GetComRolePageListResp();
        resp.setRows(pageRows);
        resp.setPageNo(pageNo);
        resp.setPageSize(pageSize);
        // Total count is the size of the unpaged list.
        resp.setTotalCount(list.size());
        return resp;
    }

    /**
     * Same permission item and query as getPageList, returned without paging.
     */
    public GetComRoleListResp getList(GetComRoleListReq req) {
        super.checkPerm("perm_role", "47150e89000000ac", req);
        super.commonValidate(req, Default.class);

        List<ComRole> list = PermRoleHelper.getList(req);

        GetComRoleListResp resp = new GetComRoleListResp();
        resp.setList(list);

        return resp;
    }

    /**
     * Lists the dimension assignments of one role, mapped from PermUserRole rows to DimUser.
     */
    public GetComRoleAssignedDimUserResp getAssignedDimUser(GetComRoleAssignedDimUserReq req) {
        super.checkPerm("perm_role", "80513208000000ac", req);
        super.commonValidate(req, Default.class);

        // Only the role and dimension type are passed; the three nulls leave the other filters
        // unset.
        List<PermUserRole> list = OrgUserHelper.getByRoleAndDim(req.getRoleId(), null, null, null, req.getDimType());

        List<DimUser> dimUserList = list.stream().map(x -> {
            DimUser dimUser = new DimUser();
            dimUser.setDimType(x.getFdimtype());
            dimUser.setDimId(x.getForgid());

            String fisincludesuborg = x.getFisincludesuborg();
            // The include-sub flag is false for a blank or "0" value and true for anything else.
            // trim() is called first, so the field must be non-null.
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

    /**
     * Import pre-save check. Each bean is validated and sorted into passed beans keyed by line
     * number, or errors keyed by line number and by role number; with failFast the loop stops at
     * the first failing bean.
     */
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {
        // A null request or an empty bean map returns a failed response with empty maps, without
        // calling beforeSaveCheckExt.
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        Map<String, ComRoleImportBean> needCheckBeanMap = req.getNeedCheckBeanMap();
        if (null == needCheckBeanMap || needCheckBeanMap.isEmpty()) {
            return new PermCheckResp(false, new HashMap<>(1), new HashMap<>(1), new HashMap<>(1));
        }
        // An empty parameter map is put in place of null, so later checks can call get on it and
        // fall back to their own queries.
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
        // Insertion-ordered maps keep errors in the order the beans are checked.
        boolean failFast = req.isFailFast();
        // 全量赋值 新增/更新 标识
        fullOperationTypeEnum(req);
        // fullOperationTypeEnum has already set ADD or UPDATE on each bean, which decides the
        // checks below.
        for (Map.Entry<String, ComRoleImportBean> one : needCheckBeanMap.entrySet()) {
            // 这就是导入里面的校验
            ComRoleImportBean willSaveBean = one.getValue();
            try {
                // Returns false when any check on the bean failed. Without failFast the loop
                // continues and pass stays false.
                boolean oneSuccess = doBeforeSaveCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap);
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
                // Any throwable is logged and rethrown unchanged, so a failing lookup aborts the
                // whole check.
                log.warn(throwable);
                throw throwable;
            }
        }
        // Runs after all beans are checked, including on an early failFast exit.
        super.beforeSaveCheckExt(req);
        return new PermCheckResp(pass, passedMap, failedErrorMap, numFailedErrorMap);
    }

    /**
     * 全量赋值 新增/更新 标识
     *
     * @param req PermBeforeSaveCheckReq
     */
    private static void fullOperationTypeEnum(PermBeforeSaveCheckReq req) {
        // Sets ADD or UPDATE on every bean from the import type. NEW means ADD and OVERRIDE means
        // UPDATE; OVERRIDENEW chooses per bean by whether its number already exists. Any other
        // type leaves the operation null, which importCommonCheck then reports.
        Map<String, ComRoleImportBean> needCheckBeanMap = req.getNeedCheckBeanMap();
        if (null == needCheckBeanMap || needCheckBeanMap.isEmpty()) {
            return;
        }
        // Guarantees a non-null parameter map for the lookups below and for later checks.
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        if (null == checkNeedParamMap) {
            checkNeedParamMap = new HashMap<>(8);
            req.setCheckNeedParamMap(checkNeedParamMap);
        }
        // Read once; every bean in the request gets the same rule.
        EnumsImportType enumsImportType = req.getEnumsImportType();
        for (Map.Entry<String, ComRoleImportBean> one : needCheckBeanMap.entrySet()) {
            ComRoleImportBean value = one.getValue();
            if (null == value) {
                continue;
            }
            if (EnumsImportType.NEW == enumsImportType) {
                value.setOperationTypeEnum(OperationTypeEnum.ADD);
            } else if (EnumsImportType.OVERRIDE == enumsImportType) {
                value.setOperationTypeEnum(OperationTypeEnum.UPDATE);
            } else if (EnumsImportType.OVERRIDENEW == enumsImportType) {
                // Under OVERRIDENEW an empty number means ADD without a lookup.
                String number = value.getNumber();
                if (StringUtils.isEmpty(number)) {
                    // 覆盖新增(导入)，编码为空时进行新增操作
                    value.setOperationTypeEnum(OperationTypeEnum.ADD);
                } else {
                    // Without a cached map, one query is made per bean for its number. A number
                    // that maps to stored roles means UPDATE: "R01" found gives UPDATE, otherwise
                    // ADD.
                    Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap")
                        ? PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(value.getNumber()), "number")
                        : (Map<String, Set<ComRole>>) checkNeedParamMap.get("roleNumberComRoleMap");
                    Set<ComRole> comRoles = roleNumberComRoleMap.get(number);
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
        // With failFast, a failed common check returns at once, before the add and update checks.
        if (failFast && !checkResult) {
            // Skipped checks do not record the bean as passed.
            return checkResult;
        }
        // Read after the common check, which has already recorded an error for a null type.
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        // A null operation type was already recorded by the common check, so its result is
        // returned as is.
        if (null == operationTypeEnum) {
            return checkResult;
        }
        // Add and update checks receive the common result, and only a bean that passes both is put
        // into passedMap.
        switch (operationTypeEnum) {
            case ADD:
                // 新增
                checkResult = newImportCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap, checkResult);
                break;
            case UPDATE:
                // 更新
                checkResult = overrideImportCheck(req, willSaveBean, passedMap, failedErrorMap, numFailedErrorMap, checkResult);
                break;
            default:
                break;
        }
        return checkResult;
    }

	/**
	 * 业务校验 - 更新已有数据
	 */
	@SuppressWarnings("unused")
	private boolean overrideImportCheck(PermBeforeSaveCheckReq req
			,ComRoleImportBean willSaveBean
			,Map<Integer,ComRoleImportBean> passedMap
			,Map<Integer,List<String>> failedErrorMap
			,Map<String,List<String>> numFailedErrorMap
			, boolean commonCheckResult) {
		// The do/while(false) lets a failFast break skip the remaining number checks and still
		// reach the pass step at the end; later failFast exits return directly.
		boolean checkResult = true; 
		boolean failFast = req.isFailFast();
		int roleLineNum = willSaveBean.getLineNum();
		String roleNum = willSaveBean.getNumber();
		Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
		do {
			// Update imports need the list of key fields; an empty list is an error of its own.
			List<String> keyFieldList = req.getKeyFieldList();
			if(null == keyFieldList || keyFieldList.isEmpty()) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
						,ResManager.loadKDString("更新导入匹配字段下拉列表值不能为空。", "ComRoleService_17", "bos-mservice-permission", new Object[0]));
				checkResult = false;
				if (failFast) {
					break;
				}
			}else {
				// When matching by number, the number is required.
				if(keyFieldList.contains("number") && StringUtils.isEmpty(roleNum)) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
							,ResManager.loadKDString("更新已有数据时，编码不能为空。", "ComRoleService_18", "bos-mservice-permission", new Object[0]));
					checkResult = false;
					if (failFast) {
						break;
					}
				}
					
				if(keyFieldList.contains("number") && StringUtils.isNotEmpty(roleNum)) {
					// Without a cached map, every role number is loaded (the set passed is null),
					// not just this one.
					Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap") ? 
							PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(null, "number") : (Map<String, Set<ComRole>>)checkNeedParamMap.get("roleNumberComRoleMap");
					Set<ComRole> comRoleSet = roleNumberComRoleMap.get(roleNum);
					if(null == comRoleSet || comRoleSet.isEmpty()) {
						wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
								,String.format(ResManager.loadKDString("通用角色编码“%1$s”不存在。", "BusiRoleService_16", "bos-mservice-permission", new Object[0]), roleNum));
						checkResult = false;
						if (failFast) {
							break;
						}
					}
					
					// The modify right is looked up by the role number. Without a cached map, one
					// call is made per bean.
					Map<String, Boolean> roleNumCanModifyRoleMap = null == checkNeedParamMap.get("roleNumCanModifyRoleMap") ? 
							AdminGroupService.canModifyRole(Long.valueOf(RequestContext.get().getCurrUserId()), Sets.newHashSet(roleNum)) : (Map<String,Boolean>)checkNeedParamMap.get("roleNumCanModifyRoleMap");
					Boolean can = roleNumCanModifyRoleMap.get(roleNum);
					if(!can) {
						wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
								,String.format(ResManager.loadKDString("通用角色编码“%1$s”不在当前管理员管辖范围内。", "ComRoleService_20", "bos-mservice-permission", new Object[0]), roleNum));
						checkResult = false;
						if (failFast) {
							break;
						}
					}
				}
			}

			// Admin group rows are checked only when the scope is ASSIGN and rows are given.
			String useScope = willSaveBean.getUseScope();
			List<ComRoleAdminGrp> comRoleAdminGrpList = willSaveBean.getComRoleAdminGrpList();
			// Stored groups for the role are loaded by number, one query per bean without a cache.
			if(EnumsUseScope.ASSIGN.getType().equals(useScope) && null != comRoleAdminGrpList && !comRoleAdminGrpList.isEmpty()) {
				Map<String, Set<ComRoleAdminGrp>> roleNumAdmGrpSetMap = null == checkNeedParamMap.get("roleNumAdmGrpSetMap") ? 
						PermRoleHelper.getAdmGrpSetMap(Sets.newHashSet(roleNum),"number") : (Map<String,Set<ComRoleAdminGrp>>)checkNeedParamMap.get("roleNumAdmGrpSetMap");
				Set<ComRoleAdminGrp> admGrpSet = roleNumAdmGrpSetMap.get(roleNum);
				// Errors here use each row's own line number, not the role's.
				for(ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpList) {
					int lineNum = comRoleAdminGrp.getLineNum();
					String entryId = comRoleAdminGrp.getEntryId();
					// A row without an entry id is an append and fails if a stored row already has
					// the same role number and admin group number. A row with an entry id is an
					// update and must match a stored entry id.
					if(StringUtils.isEmpty(entryId)) {
						if(null != admGrpSet && !admGrpSet.isEmpty()) {
							ComRoleAdminGrp first = admGrpSet.stream()
								.filter(x -> Objects.equals(comRoleAdminGrp.getRoleNumber(), x.getRoleNumber())
										&& Objects.equals(comRoleAdminGrp.getAdminGroupNumber(), x.getAdminGroupNumber())).findFirst()
								.orElse(null);
							if(null != first) {
								wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap
										,ResManager.loadKDString("已存在相同公开范围的管理员组，无法追加。", "ComRoleService_21", "bos-mservice-permission", new Object[0]));
								checkResult = false;
								if (failFast) {
									return commonCheckResult && checkResult;
								}
							}
						}
					}else {
						// If the role has no stored groups, entry ids are not checked against
						// anything.
						if(null != admGrpSet && !admGrpSet.isEmpty()) {
							Set<String> admGrpEntryIdSet = admGrpSet.stream().map(ComRoleAdminGrp::getEntryId).collect(Collectors.toSet());
							if(!admGrpEntryIdSet.contains(entryId)) {
								wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap
										,ResManager.loadKDString("此角色没有该管理员组，无法更新数据。", "ComRoleService_22", "bos-mservice-permission", new Object[0]));
								checkResult = false;
								if (failFast) {
									return commonCheckResult && checkResult;
								}
							}
						}
					}
				}
			}
			
			// Function permission rows follow the same append and update rule as admin groups,
			// with app, entity and permission item numbers as the match key.
			List<ComRoleFuncPerm> funcPermList = willSaveBean.getFuncPermList();
			if(null != funcPermList && !funcPermList.isEmpty()) {
				// Stored function permissions are loaded by role number, one query per bean
				// without a cache.
				Map<String, Set<ComRoleFuncPerm>> roleNumPermSetMap = null == checkNeedParamMap.get("roleNumPermSetMap") ? 
						PermRoleHelper.getRolePermSetMap(Sets.newHashSet(roleNum), "number") : (Map<String, Set<ComRoleFuncPerm>>)checkNeedParamMap.get("roleNumPermSetMap");
				Set<ComRoleFuncPerm> roleFuncPermSet = roleNumPermSetMap.get(roleNum);
				for(ComRoleFuncPerm comRoleFuncPerm : funcPermList) {
					if(null == comRoleFuncPerm) {
						continue;
					}
					int lineNum = comRoleFuncPerm.getLineNum();
					String entryId = comRoleFuncPerm.getEntryId();
					// An append fails when the same role, app, entity and permission item numbers
					// are already stored.
					if(StringUtils.isEmpty(entryId)) {
						if(null != roleFuncPermSet && !roleFuncPermSet.isEmpty()) {
							ComRoleFuncPerm first = roleFuncPermSet.stream()
									.filter(x -> Objects.equals(comRoleFuncPerm.getRoleNumber(), x.getRoleNumber())
											&& Objects.equals(comRoleFuncPerm.getAppNumber(), x.getAppNumber())
											&& Objects.equals(comRoleFuncPerm.getEntityNumber(), x.getEntityNumber())
											&& Objects.equals(comRoleFuncPerm.getPermItemNumber(), x.getPermItemNumber())).findFirst()
									.orElse(null);
							if(null != first) {
								wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap
										,ResManager.loadKDString("已存在相同功能权限，无法追加。", "ComRoleService_24", "bos-mservice-permission", new Object[0]));
								checkResult = false;
								if (failFast) {
									return commonCheckResult && checkResult;
								}
							}
						}
					}else {
						if(null != roleFuncPermSet && !roleFuncPermSet.isEmpty()) {
							Set<String> permEntryIdSet = roleFuncPermSet.stream().map(ComRoleFuncPerm::getEntryId).collect(Collectors.toSet());
							if(!permEntryIdSet.contains(entryId)) {
								wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap
										,ResManager.loadKDString("此角色没有该功能权限，无法更新数据。", "ComRoleService_25", "bos-mservice-permission", new Object[0]));
								checkResult = false;
								if (failFast) {
									return commonCheckResult && checkResult;
								}
							}
						}
					}
				}
			}
		} while (false);
		// Both the common result and this result must hold for the bean to be recorded as passed.
		if(commonCheckResult && checkResult) {
			passedMap.put(roleLineNum, willSaveBean);
		}
		return commonCheckResult && checkResult;
	}


	/**
	 * 业务校验 - 新数据导入
	 */
	@SuppressWarnings("unused")
	private boolean newImportCheck(PermBeforeSaveCheckReq req
			,ComRoleImportBean willSaveBean
			,Map<Integer,ComRoleImportBean> passedMap
			,Map<Integer,List<String>> failedErrorMap
			,Map<String,List<String>> numFailedErrorMap
			, boolean commonCheckResult) {
		// Checks a new role: number or name present, name present in the current language, number
		// and name not already in use, and at least one creating admin group the current user
		// belongs to.
		boolean checkResult = true; 
		boolean failFast = req.isFailFast();
		int roleLineNum = willSaveBean.getLineNum();
		String roleNum = willSaveBean.getNumber();
		String name = willSaveBean.getName();
		// Same do/while(false) pattern: a failFast break jumps to the pass step.
		do {
			// Fails only when both are empty; the next check requires the name anyway, so a number
			// alone is never enough.
			if(StringUtils.isEmpty(roleNum) && StringUtils.isEmpty(name)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,ResManager.loadKDString("添加新数据时，编码、名称不能为空。", "ComRoleService_27", "bos-mservice-permission", new Object[0]));
				checkResult = false;
				if (failFast) {
					break;
				}
			}
			
			String currentLangRoleName = willSaveBean.getName();
			// The name read here is the bean's current-language name.
			if (StringUtils.isEmpty(currentLangRoleName)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,ResManager.loadKDString("当前语言下未设置角色名称。", "ComRoleService_28", "bos-mservice-permission", new Object[0]));
				checkResult = false;
				if (failFast) {
					break;
				}
			}
			
			Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
			
			String currentNumber = willSaveBean.getNumber();
			// Without a cached map, one lookup is made for this number; any key match means the
			// number is taken.
			Map<String, Set<ComRole>> roleNumberComRoleMap = null == checkNeedParamMap.get("roleNumberComRoleMap") ? 
					PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(currentNumber), "number") : (Map<String, Set<ComRole>>)checkNeedParamMap.get("roleNumberComRoleMap");
			if(roleNumberComRoleMap.containsKey(currentNumber)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
						,String.format(ResManager.loadKDString("通用角色编码“%1$s”已存在，请勿重复导入。", "ComRoleService_29", "bos-mservice-permission", new Object[0]), currentNumber));
				checkResult = false;
				if (failFast) {
					break;
				}
			}
			
			// Names are checked the same way, against the current-language name.
			Map<String, Set<ComRole>> roleNameComRoleMap = null == checkNeedParamMap.get("roleNameComRoleMap") ? 
					PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(currentLangRoleName), "name") : (Map<String, Set<ComRole>>)checkNeedParamMap.get("roleNameComRoleMap");
			if(roleNameComRoleMap.containsKey(currentLangRoleName)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
						,String.format(ResManager.loadKDString("通用角色名称“%1$s”已存在，请勿重复导入。", "ComRoleService_30", "bos-mservice-permission", new Object[0]), currentLangRoleName));
				checkResult = false;
				if (failFast) {
					break;
				}
			}
			
			// Admin groups of the current user, keyed by name.
			Map<String, Set<AdmGroup>> admGrpMapOfUser = null == checkNeedParamMap.get("admGrpMapOfUser") ?
					AdminGroupHelper.getAdmGrpMap(Long.valueOf(RequestContext.get().getCurrUserId()),"name") : (Map<String,Set<AdmGroup>>)checkNeedParamMap.get("admGrpMapOfUser");
        	Set<String> curAdminGrpNameSet = admGrpMapOfUser.keySet();
			String createAdminGrpName = willSaveBean.getCreateAdminGrpName();

			// The creating groups are a comma-separated name list, and one name the user belongs
			// to is enough: "G1,G2" passes for a user in G2.
			if(StringUtils.isNotEmpty(createAdminGrpName)) {
				String[] split = createAdminGrpName.split(",");
				if(null != split && split.length > 0) {
					Set<String> curCreateAdminGrpNameSet = Arrays.stream(split).collect(Collectors.toSet());
    				// The intersection is a live Guava view of both sets.
    				Sets.SetView<String> validAdmGrpNameSet = Sets.intersection(curCreateAdminGrpNameSet, curAdminGrpNameSet);
    				if(null == validAdmGrpNameSet || validAdmGrpNameSet.isEmpty()) {
    					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
    							,String.format(ResManager.loadKDString("当前用户不在所属管理员组“%1$s”内。", "ComRoleService_35", "bos-mservice-permission", new Object[0]), Strings.join(curCreateAdminGrpNameSet, "、")));
        				checkResult = false;
    					if (failFast) {
    						break;
    					}
    				}
				}
			}
		} while (false);
			
		if(commonCheckResult && checkResult) {
			passedMap.put(roleLineNum, willSaveBean);
		}
		return commonCheckResult && checkResult;
	}


	/*
	 * Validates one imported common role row: operation type, id length, app,
	 * user types, admin groups, use scope, enable state, role group, permission
	 * control type and function permissions. Failures are recorded through
	 * wrapFaildMsg; returns false if any check failed.
	 */
	private boolean importCommonCheck(PermBeforeSaveCheckReq req, ComRoleImportBean willSaveBean,
			Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
		// Each check records its error through wrapFaildMsg. With failFast the method returns
		// false at the first failure; otherwise it runs every check and returns false if any
		// failed.
		boolean checkResult = true;

		boolean failFast = req.isFailFast();

		int roleLineNum = willSaveBean.getLineNum();
		String roleNum = willSaveBean.getNumber();

		// A null type means fullOperationTypeEnum did not recognize the import type.
		OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
		if (null == operationTypeEnum) {
			wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("非法的操作类型枚举。",
							"ComRoleService_31", "bos-mservice-permission", new Object[] {}));

			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		String id = willSaveBean.getId();
		// An id longer than 18 characters is rejected.
		if (StringUtils.isNotEmpty(id) && id.length() > 18) {
			wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString(
					"内码超过18位，建议使用新模板导入数据。",
					"ComRoleService_56", "bos-mservice-permission", new Object[] {}));

			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		// Cached lookups supplied by the caller are used when present; otherwise each check
		// queries on its own.
		Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();

		// region 所属应用
		String bizDomainNumber = willSaveBean.getBizDomainNumber();
		// The app is looked up by number and its id is written into bizDomainId on success.
		if (StringUtils.isNotEmpty(bizDomainNumber)) {
			AppInfo appInfo = null;
			if (null == checkNeedParamMap.get("allAppInfo")) {
				appInfo = AppMetadataCache.getAppInfo(bizDomainNumber);
			} else {
				appInfo = ((Map<Long, AppInfo>) checkNeedParamMap.get("allAppInfo")).get(bizDomainNumber);
			}

			if (null == appInfo) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("应用编码“%1$s”不存在。",
								"ComRoleService_33", "bos-mservice-permission", new Object[] {}),
								bizDomainNumber));

				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			} else {
				willSaveBean.setBizDomainId(appInfo.getId());
			}
		}
		// endregion 所属应用

		// region 适用用户类型
		boolean checkedUserType = false;
		// Path for user types given by name. Names are mapped to ids; too many or unknown names
		// are errors. checkedUserType stops the id path below from checking the same bean again.
		String userTypeName = willSaveBean.getUserTypeName();
		if (StringUtils.isNotEmpty(userTypeName)) {
			String[] split = userTypeName.split(",");
			if (null != split && split.length > 0) {

				// More than five names fail. Without failFast the unknown-name check still runs.
				if (split.length > 5) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
							ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。",
									"ComRoleService_4", "bos-mservice-permission", new Object[] {}));
					checkResult = false;
					checkedUserType = true;
					if (failFast) {
						return checkResult;
					}
				}

				// Map of user type id to name; the names are the valid choices.
				Map<Long, String> bosUserTypeMap = null == checkNeedParamMap.get("bosUserTypeMap")
						? PermCommonUtil.getBosUserTypeMap()
						: (Map<Long, String>) checkNeedParamMap.get("bosUserTypeMap");
				Set<String> bosUserTypeNameSet = new HashSet<>(bosUserTypeMap.values());

				Set<String> curUserTypeNameSet = Arrays.stream(split).collect(Collectors.toSet());

				// Any name not in the map fails and is listed in the message, joined with "、".
				Sets.SetView<String> notInUserTypeName = Sets.difference(curUserTypeNameSet, bosUserTypeNameSet);
				if (null != notInUserTypeName && !notInUserTypeName.isEmpty()) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("适用用户类型“%1$s”不存在。",
									"ComRoleService_34", "bos-mservice-permission", new Object[] {}),
									String.join("、", notInUserTypeName)));

					checkResult = false;
					checkedUserType = true;
					if (failFast) {
						return checkResult;
					}
				} else {
					// Each valid name is turned back into its ids. Names "A,B" mapping to 1 and 2
					// become userType "1,2", in set order, which is not fixed.
					Set<Long> curValidUserTypeIdSet = new HashSet<>(8);
					Sets.SetView<String> curValidUserTypeNameSet = Sets.intersection(curUserTypeNameSet,
							bosUserTypeNameSet);
					if (null != curValidUserTypeNameSet && !curValidUserTypeNameSet.isEmpty()) {
						for (Map.Entry<Long, String> entry : bosUserTypeMap.entrySet()) {
							if (curValidUserTypeNameSet.contains(entry.getValue())) {
								curValidUserTypeIdSet.add(entry.getKey());
							}
						}
						willSaveBean
								.setUserType(String.join(",", curValidUserTypeIdSet.stream().map(String::valueOf)
										.collect(Collectors.<String>toSet())));
						checkedUserType = true;
					}
				}

			}

		}

		// Id path, used only when no name path ran. Empty and repeated parts are dropped before
		// counting, so "1,1,2" counts as two types.
		String userTypeStr = willSaveBean.getUserType();
		if (!checkedUserType && StringUtils.isNotEmpty(userTypeStr)) {
			String[] split = userTypeStr.split(",");
			if (null != split && split.length > 0) {
				Set<String> collect = Arrays.stream(split).filter(x -> StringUtils.isNotEmpty(x))
						.collect(Collectors.toSet());
				split = collect.toArray(new String[] {});
				if (split.length > 5) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
							ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。",
									"ComRoleService_4", "bos-mservice-permission", new Object[] {}));
					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}

				Map<Long, String> bosUserTypeMap = null == checkNeedParamMap.get("bosUserTypeMap")
						? PermCommonUtil.getBosUserTypeMap()
						: (Map<Long, String>) checkNeedParamMap.get("bosUserTypeMap");
				Set<Long> bosUserTypeIdSet = new HashSet<>(bosUserTypeMap.keySet());

				// Each part is parsed with Long.valueOf, so a non-numeric id throws
				// NumberFormatException rather than recording an error.
				Set<Long> curUserTypeIdSet = Arrays.stream(split).map(x -> Long.valueOf(x))
						.collect(Collectors.<Long>toSet());

				Sets.SetView<Long> notInUserTypeId = Sets.difference(curUserTypeIdSet, bosUserTypeIdSet);
				if (null != notInUserTypeId && !notInUserTypeId.isEmpty()) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("适用用户类型“%1$s”不存在。",
									"ComRoleService_34", "bos-mservice-permission", new Object[] {}),
									String.join("、", notInUserTypeId.stream().map(String::valueOf)
											.collect(Collectors.<String>toSet()))));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				} else {
					// With all ids known, userType is rewritten as the deduplicated ids joined by
					// commas.
					Set<Long> curValidUserTypeIdSet = Sets.intersection(curUserTypeIdSet, bosUserTypeIdSet);
					if (null != curValidUserTypeIdSet && !curValidUserTypeIdSet.isEmpty()) {
						willSaveBean
								.setUserType(String.join(",", curValidUserTypeIdSet.stream().map(String::valueOf)
										.collect(Collectors.<String>toSet())));
					}
				}

			}
		}

		// endregion 适用用户类型

		// region 管理员组
		Map<String, Set<AdmGroup>> admGrpMapOfUser = null == checkNeedParamMap.get("admGrpMapOfUser")
				? AdminGroupHelper.getAdmGrpMap(RequestContext.get().getCurrUserId(), "name")
				: (Map<String, Set<AdmGroup>>) checkNeedParamMap.get("admGrpMapOfUser");
		// Names of the admin groups the current user belongs to; used both for the named groups
		// and for the default.
		Set<String> curAdminGrpNameSet = admGrpMapOfUser.keySet();

		String createAdminGrpName = willSaveBean.getCreateAdminGrpName();
		// With names given, the creating group becomes the smallest-number group among those the
		// user belongs to. If none match, createAdminGrp stays unset here, and only the existence
		// check below can fail.
		if (StringUtils.isNotEmpty(createAdminGrpName)) {
			String[] split = createAdminGrpName.split(",");
			if (null != split && split.length > 0) {
				Set<String> curCreateAdminGrpNameSet = Arrays.stream(split).collect(Collectors.<String>toSet());
				// 对管理员分组的权限检查
				Sets.SetView<String> validAdmGrpNameSet = Sets.intersection(curCreateAdminGrpNameSet,
						curAdminGrpNameSet);
				// The smallest-number choice also settles duplicate group names.
				if (null != validAdmGrpNameSet && !validAdmGrpNameSet.isEmpty()) {
					// 取编码最小的管理员组
					AdmGroup smallestAdmGrp = AdminGroupHelper.getNumSmallest(validAdmGrpNameSet);
					if (null == smallestAdmGrp) {
						wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
								String.format(ResManager.loadKDString("未找到编码最小的管理员组：%1$s。",
										"ComRoleService_36", "bos-mservice-permission", new Object[] {}),
										String.join("、", validAdmGrpNameSet)));

						checkResult = false;
						if (failFast) {
							return checkResult;
						}
					} else {
						// 将管理员组设置为编码最小的管理员组，按名称导入场景，会重复名称
						willSaveBean.setCreateAdminGrp(String.valueOf(smallestAdmGrp.getId()));
					}
				}

				// All admin groups by name, used only to check that every named group exists.
				Map<String, Set<AdmGroup>> createAdminGrpMap = null == checkNeedParamMap.get("createAdminGrpMap")
						? AdminGroupHelper.getAdminGrpMap(null, "name")
						: (Map<String, Set<AdmGroup>>) checkNeedParamMap.get("createAdminGrpMap");

				Set<String> validAdmGroup = createAdminGrpMap.keySet();
				// 对管理员分组是否存在的检查
				Sets.SetView<String> inValidAdmGroup = Sets.difference(curCreateAdminGrpNameSet, validAdmGroup);
				// Every named group that does not exist is listed in one message.
				if (null != inValidAdmGroup && !inValidAdmGroup.isEmpty()) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("所属管理员组“%1$s”不存在。",
									"ComRoleService_37", "bos-mservice-permission", new Object[] {}),
									String.join("、", inValidAdmGroup)));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}

			}
		} else {
			// region 不填取编码最小的管理员组

			// 使用当前用户的管理员组，取编码最小
			AdmGroup smallestAdmGrp = AdminGroupHelper.getNumSmallest(curAdminGrpNameSet);
			// With no name given, the smallest-number group of the current user is used; a user
			// with no admin groups gets an error.
			if (null == smallestAdmGrp) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("未找到编码最小的管理员组：%1$s。",
								"ComRoleService_36", "bos-mservice-permission", new Object[] {}),
								String.join("、", curAdminGrpNameSet)));

				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			} else {
				// 将管理员组设置为编码最小的管理员组，按名称导入场景，会重复名称
				willSaveBean.setCreateAdminGrp(String.valueOf(smallestAdmGrp.getId()));
			}
			// endregion 不填取编码最小的管理员组
		}
		// endregion 管理员组

		// region 公开范围
		String useScope = willSaveBean.getUseScope();
		// The scope must be a key of EnumsUseScope's map, or of the cached map.
		if (StringUtils.isNotEmpty(useScope)) {
			Map<String, String> useScopeMap = null == checkNeedParamMap.get("useScopeMap") ? EnumsUseScope.getMap()
					: (Map<String, String>) checkNeedParamMap.get("useScopeMap");

			if (!useScopeMap.containsKey(useScope)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("公开状态“%1$s”不存在。",
								"ComRoleService_38", "bos-mservice-permission", new Object[] {}), useScope));

				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			} else {
				// The value is written back unchanged.
				willSaveBean.setUseScope(useScope);
			}
		}

		// endregion 公开范围

		// region 使用状态
		String enable = willSaveBean.getEnable();
		// The enable value must be a key of EnumsEnable's map and is written back unchanged.
		if (StringUtils.isNotEmpty(enable)) {
			Map<String, String> enableMap = null == checkNeedParamMap.get("enableMap") ? EnumsEnable.getMap()
					: (Map<String, String>) checkNeedParamMap.get("enableMap");

			if (!enableMap.containsKey(enable)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("使用状态“%1$s”不存在。",
								"ComRoleService_39", "bos-mservice-permission", new Object[] {}), enable));

				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			} else {
				willSaveBean.setEnable(enable);
			}
		}
		// endregion 使用状态

		// region 所属分组
		String groupNum = willSaveBean.getGroupNum();
		// The group number is looked up; the first group found supplies the id written into the
		// bean.
		if (StringUtils.isNotEmpty(groupNum)) {
			Map<String, Set<ComRoleGroup>> roleGroupMap;
			if (null == checkNeedParamMap.get("roleGroupMap")) {
				roleGroupMap = ComRoleGroupHelper.getNumberGroupMap(Sets.newHashSet(groupNum));
			} else {
				roleGroupMap = (Map<String, Set<ComRoleGroup>>) checkNeedParamMap.get("roleGroupMap");
			}
			Set<ComRoleGroup> comRoleGroups = roleGroupMap.get(groupNum);
			if (null == comRoleGroups || comRoleGroups.isEmpty()) {

				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("通用角色分组编码“%1$s”不存在。",
								"ComRoleService_40", "bos-mservice-permission", new Object[] {}), groupNum));

				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			} else {
				// With several groups under one number, the set's first one is used.
				ComRoleGroup first = comRoleGroups.stream().findFirst().orElse(null);
				if (null != first) {
					willSaveBean.setGroupId(first.getId());
				}
			}
		}
		// endregion 所属分组

		// region 权限控制类型
		String dimTypeNumBig = willSaveBean.getDimTypeId();
		// The dimension type must be a key of the permission control type map; the value is
		// written back unchanged.
		if (StringUtils.isNotEmpty(dimTypeNumBig)) {
			Map<String, PermCtrlType> bigPermCtrlTypeMap;
			if (null == checkNeedParamMap.get("bigPermCtrlTypeMap")) {
				bigPermCtrlTypeMap = IsoDimHelper
						.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null));
			} else {
				bigPermCtrlTypeMap = (Map<String, PermCtrlType>) checkNeedParamMap.get("bigPermCtrlTypeMap");
			}
			// Without a cache, the full map is loaded with an empty request of five nulls.
			PermCtrlType bigPermCtrlType = bigPermCtrlTypeMap.get(dimTypeNumBig);
			if (null == bigPermCtrlType) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("权限控制类型编码“%1$s”不存在。",
								"ComRoleService_41", "bos-mservice-permission", new Object[] {}), dimTypeNumBig));

				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			} else {
				// The bean keeps the same value that was checked.
				willSaveBean.setDimTypeId(dimTypeNumBig);
			}
		}
		// endregion 权限控制类型

		// region 公开范围
		List<ComRoleAdminGrp> comRoleAdminGrpList = willSaveBean.getComRoleAdminGrpList();

		// Scope rows are checked only when the scope is ASSIGN. Each row's admin group number must
		// exist and be within the current user's groups, and its modifiable flag must be a key of
		// EnumsYesNo's map.
		if (Objects.equals(EnumsUseScope.ASSIGN.getType(), useScope) && null != comRoleAdminGrpList
				&& !comRoleAdminGrpList.isEmpty()) {
			for (ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpList) {

				int lineNum = comRoleAdminGrp.getLineNum();

				String adminGroupNumber = comRoleAdminGrp.getAdminGroupNumber();

				// A row without a group number skips the existence checks and goes straight to the
				// modifiable check.
				if (StringUtils.isNotEmpty(adminGroupNumber)) {
					Map<String, Set<AdmGroup>> numAdmGroupMap;
					if (null == checkNeedParamMap.get("numAdmGroupMap")) {
						numAdmGroupMap = AdminGroupHelper.getAdminGrpMap(Sets.newHashSet(adminGroupNumber), "number");
					} else {
						numAdmGroupMap = (Map<String, Set<AdmGroup>>) checkNeedParamMap.get("numAdmGroupMap");
					}
					if (!numAdmGroupMap.containsKey(adminGroupNumber)) {
						wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
								String.format(ResManager.loadKDString("管理员组编码“%1$s”不存在。",
										"ComRoleService_42", "bos-mservice-permission", new Object[] {}),
										adminGroupNumber));

						checkResult = false;
						if (failFast) {
							return checkResult;
						}
					} else {
						willSaveBean.getCreateAdminGrp();

						Map<String, Set<AdmGroup>> admGrpF7Map;
						// The current user's groups, keyed by number, from
						// AdminGroupHelper.getAdmGrpF7Map.
						if (null == checkNeedParamMap.get("admGrpF7Map")) {
							admGrpF7Map = AdminGroupHelper.getAdmGrpF7Map("number", null);
						} else {
							admGrpF7Map = (Map<String, Set<AdmGroup>>) checkNeedParamMap.get("admGrpF7Map");
						}
						
						// A group that exists but is not in the current user's range is rejected.
						Set<AdmGroup> admGroups = admGrpF7Map.get(adminGroupNumber);
						if (null == admGroups || admGroups.isEmpty()) {
							wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap, String.format(
									ResManager.loadKDString("管理员分组编码“%1$s”不在当前用户的管理员组范围内。",
											"ComRoleService_43", "bos-mservice-permission", new Object[] {}),
									adminGroupNumber));
							checkResult = false;
							if (failFast) {
								return checkResult;
							}
						}

					}
				}

				// region 修改通用角色
				Map<String, String> rolemodifiableMap = null == checkNeedParamMap.get("rolemodifiableMap")
						? EnumsYesNo.getMap()
						: (Map<String, String>) checkNeedParamMap.get("rolemodifiableMap");
				// Boolean 转换为 0、1
				boolean rolemodifiable = comRoleAdminGrp.isModifiable();
				// The boolean is mapped to "1" or "0" before the lookup.
				String rolemodifiableStr = rolemodifiable ? "1" : "0";

				// This error is recorded under the role's line number, not the row's.
				if (!rolemodifiableMap.containsKey(rolemodifiableStr)) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("修改通用角色“%1$s”不存在。",
									"ComRoleService_44", "bos-mservice-permission", new Object[] {}), rolemodifiableStr));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}
				// endregion 修改通用角色

			}
		}
		// ASSIGN with no scope rows is an error, the same rule addOrUpdateComRoleCheck enforces.
		if (Objects.equals(EnumsUseScope.ASSIGN.getType(), useScope)
				&& (null == comRoleAdminGrpList || comRoleAdminGrpList.isEmpty())) {
			wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
					ResManager.loadKDString("“公开状态”为“分配”时，需维护“公开范围”。",
							"ComRoleService_5", "bos-mservice-permission", new Object[] {}));

			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}
		// endregion 公开范围

		// region 通用角色功能
		List<ComRoleFuncPerm> funcPermList = willSaveBean.getFuncPermList();

		// Function permission rows are checked for existence of app, entity, permission item
		// number and id, then for app-to-entity and entity-to-item combinations, and last for the
		// current administrator's app range.
		if (null != funcPermList && !funcPermList.isEmpty()) {
			Map<String, Boolean> appNumExistMap = null == checkNeedParamMap.get("appNumExistMap")
					? PermVerifyUtil.getExistMapByNum("bos_devportal_bizapp", null)
					: (Map<String, Boolean>) checkNeedParamMap.get("appNumExistMap");

			Map<String, Boolean> entNumExistMap = null == checkNeedParamMap.get("entNumExistMap")
					? PermVerifyUtil.getExistMapByNum("bos_entityobject", null)
					: (Map<String, Boolean>) checkNeedParamMap.get("entNumExistMap");
			Map<String, Boolean> permItemNumExistMap = null == checkNeedParamMap.get("permItemNumExistMap")
					? PermVerifyUtil.getExistMapByNum("perm_permitem", null)
					: (Map<String, Boolean>) checkNeedParamMap.get("permItemNumExistMap");
			// ComRoleFuncPerm is used through PermItem::getPermItemId here, and the ids of all
			// rows are gathered for one lookup.
			Set<String> collect = funcPermList.stream().map(PermItem::getPermItemId).collect(Collectors.toSet());
			Map<String, PermItem> permItemExistMap = null == checkNeedParamMap.get("permItemExistMap")
					? PermItemHelper.getPermItemMap(collect)
					: (Map<String, PermItem>) checkNeedParamMap.get("permItemExistMap");

			Set<PermItem> plainPermItemSet = null;
			Map<String, Set<String>> appNumEntNumSetMap = null;
			Map<String, Set<String>> entNumPermItemNumSetMap = null;
			// Without a cache, the combination index is built from all permission items of
			// dimension type "DIM_ORG", returned with the three number fields only.
			if (null == checkNeedParamMap.get("plainPermItemSet")) {
				GetPlainPermItemListReq getPlainPermItemListReq = new GetPlainPermItemListReq();
				getPlainPermItemListReq.setDimType("DIM_ORG");
				getPlainPermItemListReq.setReturnByField(true);
				getPlainPermItemListReq.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));

				List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListReq);
				plainPermItemSet = new HashSet<>(plainPermItemList);

				appNumEntNumSetMap = new HashMap<>(8);
				entNumPermItemNumSetMap = new HashMap<>(8);
				// Builds app number to entity numbers and entity number to item numbers from the
				// flat item set.
				for (PermItem permItem : plainPermItemSet) {
					appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), k -> new HashSet<>(8))
							.add(permItem.getEntityNumber());
					entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), k -> new HashSet<>(8))
							.add(permItem.getPermItemNumber());
				}
			} else {
				plainPermItemSet = (Set<PermItem>) checkNeedParamMap.get("plainPermItemSet");
				appNumEntNumSetMap = (Map<String, Set<String>>) checkNeedParamMap.get("appNumEntNumSetMap");
				entNumPermItemNumSetMap = (Map<String, Set<String>>) checkNeedParamMap.get("entNumPermItemNumSetMap");
			}

			PermItem curPermItem = null;
			// Null rows are skipped; every error here uses the row's own line number.
			for (ComRoleFuncPerm comRoleFuncPerm : funcPermList) {
				if (null == comRoleFuncPerm) {
					continue;
				}
				int lineNum = comRoleFuncPerm.getLineNum();

				curPermItem = new PermItem();
				// region 应用列表是否为空
				String appNumber = comRoleFuncPerm.getAppNumber();
				// A number missing from the existence map counts the same as one marked false.
				if (null == appNumExistMap.get(appNumber) || !appNumExistMap.get(appNumber)) {
					wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("应用编码“%1$s”不存在。",
									"ComRoleService_33", "bos-mservice-permission", new Object[] {}),
									appNumber));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}
				// endregion 应用列表是否为空

				// region 业务列表是否为空
				String entityNumber = comRoleFuncPerm.getEntityNumber();
				if (null == entNumExistMap.get(entityNumber) || !entNumExistMap.get(entityNumber)) {
					wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("业务对象编码“%1$s”不存在。",
									"ComRoleService_45", "bos-mservice-permission", new Object[] {}),
									entityNumber));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}
				// endregion 业务列表是否为空

				// region 权限项列表是否为空
				String permItemNumber = comRoleFuncPerm.getPermItemNumber();
				// Item number and item id are each checked only when given.
				if (StringUtils.isNotEmpty(permItemNumber)) {
					if (null == permItemNumExistMap.get(permItemNumber)
							|| !permItemNumExistMap.get(permItemNumber)) {
						wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
								String.format(ResManager.loadKDString("权限项编码“%1$s”不存在。",
										"ComRoleService_46", "bos-mservice-permission", new Object[] {}),
										permItemNumber));

						checkResult = false;
						if (failFast) {
							return checkResult;
						}
					}
				}
				// endregion 权限项列表是否为空

				// region 权限项id是否存在
				String permItemId = comRoleFuncPerm.getPermItemId();
				if (StringUtils.isNotEmpty(permItemId)) {
					if (null == permItemExistMap.get(permItemId)) {
						wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
								String.format(ResManager.loadKDString("权限项id“%1$s”不存在。",
										"ComRoleService_59", "bos-mservice-permission", new Object[] {}),
										permItemId));

						checkResult = false;
						if (failFast) {
							return checkResult;
						}
					}
				}
				// endregion 权限项id是否存在

				// region 应用下业务列表是否为空
				Set<String> entNumSet = appNumEntNumSetMap.get(appNumber);
				// The combination is checked only when the app is in the index; an app missing
				// from it passes this check.
				if (null != entNumSet && !entNumSet.contains(entityNumber)) {
					wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("应用编码“%1$s”下无业务对象编码“%2$s”。",
									"ComRoleService_47", "bos-mservice-permission", new Object[] {}),
									appNumber, entityNumber));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}
				// endregion 应用下业务列表是否为空

				// region 业务下权限项列表是否为空
				Set<String> permItemSet = entNumPermItemNumSetMap.get(entityNumber);
				// Same for entity to permission item: an entity with no index entry is not
				// checked.
				if (StringUtils.isNotEmpty(permItemNumber) && null != permItemSet
						&& !permItemSet.contains(permItemNumber)) {
					wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(ResManager.loadKDString("业务对象编码“%1$s”下无权限项编码“%2$s”。",
									"ComRoleService_48", "bos-mservice-permission", new Object[] {}),
									entityNumber, permItemNumber));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}
				// endregion 业务下权限项列表是否为空

				curPermItem.setAppNumber(appNumber);
				curPermItem.setEntityNumber(entityNumber);
				curPermItem.setPermItemNumber(permItemNumber);

				// Found by app number, from the cache when present.
				AppInfo appInfo = null;
				if (null == checkNeedParamMap.get("allAppInfo")) {
					appInfo = AppMetadataCache.getAppInfo(appNumber);
				} else {
					appInfo = ((Map<Long, AppInfo>) checkNeedParamMap.get("allAppInfo")).get(appNumber);
				}
				// #验证此应用编码是否在当前管理员组的应用管控范围内
				Set<String> adminChargeAppSet = null == checkNeedParamMap.get("adminChargeAppSet")
						? new HashSet<String>(
								AdminPermCache.getAdminChargeApps(RequestContext.get().getCurrUserId(), null))
						: (Set<String>) checkNeedParamMap.get("adminChargeAppSet");

				// An app not found, or not among the apps the current administrator is in charge
				// of, fails.
				if (null == appInfo || !adminChargeAppSet.contains(appInfo.getId())) {
					wrapFaildMsg(lineNum, roleNum, failedErrorMap, numFailedErrorMap,
							String.format(
									ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。",
											"ComRoleService_49", "bos-mservice-permission", new Object[] {}),
									appNumber));

					checkResult = false;
					if (failFast) {
						return checkResult;
					}
				}

			}

		}
		// endregion 通用角色功能

		return checkResult;
	}
	

	/**
	 * Runs the given operation on the entities and then the extension hook. An empty or null array
	 * skips the operation but not saveExt.
	 */
	@Override
	public PermResult save(PermOperationReq req) {
		String operationKey = req.getOperationKey();
		String entityNumber = req.getCurFormNum();
		DynamicObject[] dataEntities = req.getDataEntities();
		OperateOption option = req.getOption();
		// The operation result is not read here; this method returns ok once executeOperate
		// returns.
		if (null != dataEntities && dataEntities.length > 0) {
			OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
		}
		// The extension hook runs after the operation, whether or not entities were given.
		super.saveExt(req);
		return PermResult.ok();
	}

	/**
	 * After the role rows are saved, writes the parts in order: function permissions, field
	 * schemes, field permissions, data rules, admin groups. A failed part throws KDBizException.
	 * Then it clears caches, compares before and after images, cancels shown forms and writes the
	 * log. Every exception is rethrown as KDBizException with its message.
	 */
	@Override
	public PermResult afterMainEntitySave(PermOperationReq reqOri) {
		// The cast requires callers to pass a ComRoleAfterSaveReq.
		ComRoleAfterSaveReq req = (ComRoleAfterSaveReq) reqOri;
		Set<String> roleIdSet = req.getMainIdSet();
		// With no main ids, only the extension hook runs.
		try {
			if (null != roleIdSet && !roleIdSet.isEmpty()) {
				// 1、功能权限
				// 只有操作成功时才计算前后数据差异，后面需要用的
				Map<String, Map<String, Object>> roleIdSaveDiffMap = new HashMap<>(8);
				Map<String, Object> preDataMap = new HashMap<>(8);
				// Function permissions are written first; a failure stops the later parts.
				PermResult funPermResult = saveFuncPerm(req);
				if (!funPermResult.isOk()) {
					throw new KDBizException(funPermResult.getMsg());
				}

				// 2、加载项
				PermResult fpsResult = saveFps(req);
				if (!fpsResult.isOk()) {
					throw new KDBizException(fpsResult.getMsg());
				}

				// 3、字段权限
				PermResult fieldPermResult = saveFieldPerm(req);
				if (!fieldPermResult.isOk()) {
					throw new KDBizException(fieldPermResult.getMsg());
				}

				// 4、数据规则
				PermResult drResult = saveDr(req);
				if (!drResult.isOk()) {
					throw new KDBizException(drResult.getMsg());
				}

				// 5、管理组
				PermResult admGrpResult = saveRoleAdmGrp(req);
				if (!admGrpResult.isOk()) {
					throw new KDBizException(admGrpResult.getMsg());
				}

				// 最后再清缓存吧
				CacheMrg.clearAllCache();

				// 取保存前的角色数据
				String preDataMapStr = req.getPreDataMapStr();
				// The image from before the save arrives compressed; it is decompressed and parsed
				// into plain maps keyed by role id.
				if (StringUtils.isNotEmpty(preDataMapStr)) {
					String uncompress = StrUtil.uncompress(preDataMapStr);
					ObjectMapper objectMapper = new ObjectMapper();
					// Jackson parses it into nested plain maps and lists; getSaveDiffMap later
					// converts them into typed objects.
					preDataMap.putAll(objectMapper.readValue(uncompress, Map.class));
				}

				// 保存后的角色数据
				Map<String, Object> afterDataMap = PermRoleLogHelper.commRoleEventImage(roleIdSet, true, true);

				// Users of each role, for cache cancellation and the log.
				Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
				for (String roleId : roleIdSet) {
					Set<Long> roleUserIdSet = roleUserIdSetMap.get(roleId);
					// Computes each role's diff, stores it in roleIdSaveDiffMap and cancels shown
					// forms when notices are on.
					this.cancelShowFormOfSave(roleIdSaveDiffMap, preDataMap, afterDataMap, roleId, roleUserIdSet);
				}

				PermLogReq permLogReq = req.getPermLogReq();
				// The log is written from the diffs just collected; roles with an empty diff
				// produce no row.
				this.saveOrDelPermLog(permLogReq, roleIdSet, roleIdSaveDiffMap, preDataMap);
			}

			// The extension hook runs even when no role ids were given.
			super.afterMainEntitySaveExt(req);
		} catch (Exception e) {
			// Logged before rethrowing, so the cause stays in the log even though only its message
			// reaches the caller.
			log.warn("ComRoleService.afterMainEntitySave error.", e);
			throw new KDBizException(e.getMessage());
		}

		return PermResult.ok();
	}

	/**
	 * 使对应角色关联的有效用户有关的已显示单据失效
	 * 
	 * @param roleIdSaveDiffMap
	 * @param preDataMap
	 * @param afterDataMap
	 * @param roleId
	 * @param roleUserIdSet
	 */
	@SuppressWarnings("unchecked")
	private void cancelShowFormOfSave(Map<String, Map<String, Object>> roleIdSaveDiffMap, Map<String, Object> preDataMap,
			Map<String, Object> afterDataMap, String roleId, Set<Long> roleUserIdSet) {
		// Computes one role's diff and stores it for the log, then, only when notices are enabled
		// and the role has users, cancels shown forms. Function permission deletions or updates
		// cancel every form of those users; data rule changes cancel only the changed app and
		// entity pairs. Any exception is logged and swallowed.
		try {
			// getSaveDiffMap returns an empty map on error, so the log then skips this role.
			Map<String, Object> saveDiffMap = this.getSaveDiffMap(roleId, preDataMap, afterDataMap);
			// 收集权限变更信息，后面记录权限日志时用的
			roleIdSaveDiffMap.put(roleId, saveDiffMap);
			// The diff is stored before this return, so the log still has it when notices are off.
			if (!PermCommonUtil.isEnableAuthorityChangeNotice()) {
				return;
			}

			// No users means nothing to cancel.
			if (null == roleUserIdSet || CollectionUtils.isEmpty(roleUserIdSet)) {
				return;
			}

			// 功能权限相关变更
			List<ComRoleFuncPerm> delPermItem = (List<ComRoleFuncPerm>) saveDiffMap.get("delPermItem");
			List<ComRoleFuncPerm> updatePermItem = (List<ComRoleFuncPerm>) saveDiffMap.get("updatePermItem");
			// A null entity list cancels every shown form of these users; getSaveDiffMap leaves
			// updatePermItem empty, so deletions are what trigger this.
			if ((null != delPermItem && !delPermItem.isEmpty()) || (null != updatePermItem && !updatePermItem.isEmpty())) {
				// 所有需要的应用和单据都要清除
				PermCommonUtil.cancelShowForm(new ArrayList<>(roleUserIdSet), null, false);
			}

			// 数据权限变更
			List<NewDrPerm> delNewDrPerm = (List<NewDrPerm>) saveDiffMap.get("delNewDrPerm");
			List<NewDrPerm> addNewDrPerm = (List<NewDrPerm>) saveDiffMap.get("addNewDrPerm");
			List<NewDrPerm> updateNewDrPerm = (List<NewDrPerm>) saveDiffMap.get("updateNewDrPerm");
			List<NewDrPrPerm> delNewDrPrPerm = (List<NewDrPrPerm>) saveDiffMap.get("delNewDrPrPerm");
			List<NewDrPrPerm> addNewDrPrPerm = (List<NewDrPrPerm>) saveDiffMap.get("addNewDrPrPerm");
			List<NewDrPrPerm> updateNewDrPrPerm = (List<NewDrPrPerm>) saveDiffMap.get("updateNewDrPrPerm");

			// The union of all six rule lists, as "appId|entityNumber" strings, gives each pair
			// once.
			Set<String> newDRAppEntityAllSet = new HashSet<>(16);
			if (!CollectionUtils.isEmpty(delNewDrPerm)) {
				newDRAppEntityAllSet.addAll(delNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(addNewDrPerm)) {
				newDRAppEntityAllSet.addAll(addNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(updateNewDrPerm)) {
				newDRAppEntityAllSet.addAll(updateNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(delNewDrPrPerm)) {
				newDRAppEntityAllSet.addAll(delNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(addNewDrPrPerm)) {
				newDRAppEntityAllSet.addAll(addNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(updateNewDrPrPerm)) {
				newDRAppEntityAllSet.addAll(updateNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}

			// Each pair becomes a one-entry map of app id to entity number, for example {"app1":
			// "bd_material"}.
			if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
				List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
					String[] split = x.split("\\|", 2);
					Map<String, String> map = new HashMap<>(2);
					map.put(split[0], split[1]);
					return map;
				}).collect(Collectors.toList());
				PermCommonUtil.cancelShowForm(new ArrayList<>(roleUserIdSet), newDRAppEntityList, false);
			}
		} catch (Exception e) {
			// Failures never stop the caller's loop over roles.
			log.warn("ComRoleService.cancelShowFormOfSave error", e);
		}
	}

	/**
	 * 保存操作权限日志
	 * 
	 * @param permLogReq
	 * @param roleIdSet
	 * @param roleIdSaveDiffMap
	 * @param preDataMap
	 */
	@SuppressWarnings("unchecked")
	public void saveOrDelPermLog(PermLogReq permLogReq, Set<String> roleIdSet, Map<String, Map<String, Object>> roleIdSaveDiffMap,
			Map<String, Object> preDataMap) {
		// Writes one log row per role with a non-empty diff. Nothing happens when the log is
		// disabled or any input is missing, and any error is logged with the role ids and
		// swallowed.
		if (!PermCommonUtil.isEnablePermLog()) {
			return;
		}

		// A missing request, role set or diff map writes nothing.
		if (null == permLogReq || null == roleIdSet || roleIdSet.isEmpty() || null == roleIdSaveDiffMap || roleIdSaveDiffMap.isEmpty()) {
			return;
		}

		try {
			// id角色
			Map<String, Set<ComRole>> roleIdComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleIdSet, "id");
			// 存在实际修改的角色权限日志
			int size = roleIdSet.size();
			List<Map<String, Object>> list = new ArrayList<>(size);
			// Delete and save are told apart by the business type containing "_del"; the check is
			// repeated for each role.
			for (String roleId : roleIdSet) {
				boolean del = permLogReq.getBusiType().contains("_del");
				Set<ComRole> comRoles = roleIdComRoleMap.get(roleId);
				// On save, a role no longer found is skipped. On delete it is kept, and its name
				// and number come from the earlier image.
				if (!del && (null == comRoles || comRoles.isEmpty())) {
					continue;
				}

				// An empty diff, including the empty map returned on error, writes no row for the
				// role.
				Map<String, Object> roleIdSaveDiff = roleIdSaveDiffMap.get(roleId);
				if (null == roleIdSaveDiff || roleIdSaveDiff.isEmpty()) {
					continue;
				}

				String opItemId = roleId;
				String opItemName = "";
				String opItemNumber = "";
				// Delete: the base info in the earlier image, converted back to a ComRole,
				// supplies name and number. Without an image both stay empty strings.
				if (del) {
					// 删除角色权限日志（这种情况comRoles可能为空，名称和编码取保存前的数据）
					Map<String, Object> preData = (Map<String, Object>) preDataMap.get(opItemId);
					if (null != preData && !preData.isEmpty()) {
						ObjectMapper baseInfoMapper = new ObjectMapper();
						// 基础信息
						ComRole baseInfoDB_pre = null == preData.get("baseInfoDB") ? new ComRole()
								: baseInfoMapper.readValue(baseInfoMapper.writeValueAsString(preData.get("baseInfoDB")), ComRole.class);
						if (null != baseInfoDB_pre) {
							opItemName = baseInfoDB_pre.getName();
							opItemNumber = baseInfoDB_pre.getNumber();
						}
					}
				} else {
					// comRoles is non-empty here because of the check above, so get() has a value.
					Optional<ComRole> first = comRoles.stream().findFirst();
					ComRole comRole = first.get();
					if (null == comRole) {
						// 理论上不会进来
						continue;
					}
					opItemName = comRole.getName();
					opItemNumber = comRole.getNumber();
				}

				Map<String, Object> map = new HashMap<>(20);
				// Same number rule as sign2PermLog: the request's number when it generates one,
				// otherwise a new one from PermLogUtil.
				map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
				map.put("busi_from", permLogReq.getBusiFrom());
				map.put("busi_type", permLogReq.getBusiType());
				map.put("cloud_id", permLogReq.getCloudId());
				map.put("app_id", permLogReq.getAppId());
				map.put("form_identity", permLogReq.getFormIdentity());
				map.put("op", permLogReq.getOp());
				map.put("opbtn", permLogReq.getOpbtn());
				map.put("interface_method", permLogReq.getInterfaceMethod());
				map.put("op_item_id", opItemId);
				map.put("op_item_number", opItemNumber);
				map.put("op_item_name", opItemName);
				map.put("pre_data", permLogReq.getPreData());
				map.put("after_data", permLogReq.getAfterData());
				// Each role's diff is written as JSON and compressed before it is stored.
				String saveDiffStr = StrUtil.compress(new ObjectMapper().writeValueAsString(roleIdSaveDiff));
				map.put("diff_content", saveDiffStr);
				map.put("oper_id", RequestContext.get().getCurrUserId());
				map.put("oper_org_id", RequestContext.get().getOrgId());
				map.put("oper_time", permLogReq.getOperTime());
				map.put("client_type", permLogReq.getClientType());
				map.put("client_ip", permLogReq.getClientIp());
				map.put("client_name", permLogReq.getClientType());
				list.add(map);
			}

			// All rows are written in one call as PERM type entries.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			log.warn("ComRoleService.saveOrDelPermLog error, roleIdSet:{}", JSON.toJSONString(roleIdSet), e);
		}
	}


    /**
     * @Title: ComRoleService
     * @Description:角色数据业务处理类.
     */
    /**
     * 获取变化的数据用于后续处理
     *
     * @param opItemId 操作项ID
     * @param preDataMap 修改前
     * @param sucAfterDataMap 修改后
     * @return 差异数据Map，出错时为空Map
     */
    public Map<String, Object> getSaveDiffMap(String opItemId, Map<String, Object> preDataMap, Map<String, Object> sucAfterDataMap) {
        // Compares one role's earlier and later image. Function, field, field scheme and admin
        // group lists are diffed with ListUtil in both directions; data rules use DrHelper's
        // compare, which also returns update lists. Update lists for function permissions and
        // admin groups are always empty. Any exception returns an empty map.
        try {

            // 修改前变量定义
            String key = opItemId;
            // The earlier image comes from parsed JSON, so its values are plain maps and lists
            // rather than typed objects.
            Map<String, Object> preData = (Map) preDataMap.get(key);
            ComRole baseInfoDB_pre = new ComRole();
            Set<ComRoleFuncPerm> funcPermSetDB_pre = new HashSet<ComRoleFuncPerm>(1);
            Set<FieldPerm> fieldPermSetDB_pre = new HashSet<FieldPerm>(1);
            Set<FieldPermScheme> fpsSetDB_pre = new HashSet<FieldPermScheme>(1);
            Set<NewDrPerm> newDrPermSetDB_pre = new HashSet<NewDrPerm>(1);
            Set<NewDrPrPerm> newDrPrPermSetDB_pre = new HashSet<NewDrPrPerm>(1);
            Set<ComRoleAdminGrp> comRoleAdminGrpSetDB_pre = new HashSet<ComRoleAdminGrp>(1);

            // A missing earlier image, as for a new role, leaves every "before" set empty, so
            // everything in the later image counts as added.
            if (null != preData && !preData.isEmpty()) { // 保存前原有数据
                ObjectMapper baseInfoMapper = new ObjectMapper();
                // Each value is written back to JSON and read as the target type, turning the
                // parsed maps into ComRole and typed sets. A separate ObjectMapper is built for
                // each part.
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
            // The later image comes from commRoleEventImage as typed objects, so plain casts are
            // enough here.
            ComRole baseInfoDB_after = new ComRole();
            Set<ComRoleFuncPerm> funcPermSetDB_after = new HashSet<ComRoleFuncPerm>(1);
            Set<FieldPerm> fieldPermSetDB_after = new HashSet<FieldPerm>(1);
            Set<FieldPermScheme> fpsSetDB_after = new HashSet<FieldPermScheme>(1);
            Set<NewDrPerm> newDrPermSetDB_after = new HashSet<NewDrPerm>(1);
            Set<NewDrPrPerm> newDrPrPermSetDB_after = new HashSet<NewDrPrPerm>(1);
            Set<ComRoleAdminGrp> comRoleAdminGrpSetDB_after = new HashSet<ComRoleAdminGrp>(1);
            Set<String> roleUserIdSet_after = new HashSet<String>(1);

            // Null or empty sets become empty sets, but baseInfoDB_after is taken as is and may be
            // null when missing.
            if (null != sucAfterData && !sucAfterData.isEmpty()) { // 保存后现有数据
                baseInfoDB_after = (ComRole) sucAfterData.get("baseInfoDB");
                funcPermSetDB_after = (Set<ComRoleFuncPerm>) sucAfterData.get("funcPermSetDB");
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
            // The keys match those sign2PermLog, existDiff and cancelShowFormOfSave read.
            diffMap.put("baseInfoDB_pre", baseInfoDB_pre); // 基础数据
            diffMap.put("baseInfoDB_after", baseInfoDB_after); // 基础数据
            diffMap.put("delPermItem", delPermItem); // 功能权限删除集合
            diffMap.put("addPermItem", addPermItem); // 功能权限新增集合
            diffMap.put("updatePermItem", updatePermItem); // 功能权限修改集合
            diffMap.put("delFieldPerm", delFieldPerm); // 字段权限删除集合
            diffMap.put("addFieldPerm", addFieldPerm); // 字段权限新增集合
            diffMap.put("delFpsPerm", delFpsPerm); // 字段方案权限删除集合
            diffMap.put("addFpsPerm", addFpsPerm); // 字段方案权限新增集合

            // Rule diffs come straight from DrHelper's compare maps under delList, addList and
            // updateList.
            diffMap.put("delNewDrPerm", newDrPermCompareMap.get("delList")); // 数据权限删除集合
            diffMap.put("addNewDrPerm", newDrPermCompareMap.get("addList")); // 数据权限新增集合
            diffMap.put("updateNewDrPerm", newDrPermCompareMap.get("updateList")); // 数据权限更新集合

            diffMap.put("delNewDrPrPerm", newDrPrPermCompareMap.get("delList")); // 数据权限字段删除集合
            diffMap.put("addNewDrPrPerm", newDrPrPermCompareMap.get("addList")); // 数据权限字段新增集合
            diffMap.put("updateNewDrPrPerm", newDrPrPermCompareMap.get("updateList")); // 数据权限字段更新集合

            diffMap.put("delComRoleAdminGrp", delComRoleAdminGrp); //删除交叉管理员组设置
            diffMap.put("addComRoleAdminGrp", addComRoleAdminGrp); //新增交叉管理员组设置
            diffMap.put("updateComRoleAdminGrp", updateComRoleAdminGrp); //修改交叉管理员组设置
            // Affected users are the later image's user ids, as strings.
            diffMap.put("influenUserIdSet", roleUserIdSet_after); // 受到影响的用户ID集合
            diffMap.put("langStr", RequestContext.get().getLang().name()); // 语言信息

            // On success the map holds every key, even when all lists are empty.
            return diffMap;
        } catch (Exception e) {
            ComRoleService.log.warn("ComRoleService.getSaveDiffMap error.", e);
        }
        // Returned only after an exception; callers treat an empty map as "no diff" and write no
        // log row.
        return new HashMap<String, Object>(0);
    }

    /**
     * 保存角色交叉管理员组设置
     *
     * @param req 保存请求参数
     * @return PermResult 处理结果
     */
    private static PermResult saveRoleAdmGrp(ComRoleAfterSaveReq req) {
        // Writes admin group scope rows. Request rows without an entry id become new rows unless
        // an identical role, group and modifiable row is stored. Rows with an entry id reuse the
        // stored row, or a new one when it is not found. Inside one transaction, all rows of the
        // roles in the delete set are removed first and then the list is saved.
        try {
            // 要保存的数据
            List<DynamicObject> roleAdminGrpList = new ArrayList<>(8);
            // 要删除的角色ID
            Set<String> willDelAdmGroupRoleIdSet = req.getWillDelAdmGroupRoleIdSet();
            // 设置要保存的
            Map<String, Set<ComRoleAdminGrp>> willAddAdmGrpMap = req.getWillAddAdmGrpMap();
            // Stored groups and stored rows are loaded once for every role in the add map.
            if (null != willAddAdmGrpMap && !willAddAdmGrpMap.isEmpty()) {
                Set<String> roleIdSet = willAddAdmGrpMap.keySet();
                // 角色对应交叉角色已有权限
                Map<String, Set<ComRoleAdminGrp>> roleIdAdmGrpSetMap = PermRoleHelper.getAdmGrpSetMap(roleIdSet, "id");
                // 根据角色加载交叉角色权限
                Map<Object, DynamicObject> beforeDynMap = BusinessDataServiceHelper.loadFromCache("perm_admingrouprole", "id, role, admingroup, modifiable", new QFilter[] { new QFilter("role", "in", roleIdSet) });

                // Entries with an empty role id or no rows are skipped.
                for (Map.Entry<String, Set<ComRoleAdminGrp>> roleAdmGrp : willAddAdmGrpMap.entrySet()) {
                    String roleId = roleAdmGrp.getKey();
                    Set<ComRoleAdminGrp> value = roleAdmGrp.getValue();
                    if (StringUtils.isEmpty(roleId) || null == value || value.isEmpty()) {
                        continue;
                    }
                    DynamicObject dyn = null;
                    for (ComRoleAdminGrp roleAdminGrp : value) {
                        String entryId = roleAdminGrp.getEntryId();
                        // An append is skipped when the same role, admin group and modifiable flag
                        // are already stored, so repeated imports add no duplicates.
                        if (StringUtils.isEmpty(entryId)) {
                            // 原来没有记录，判断是否重复数据
                            Set<ComRoleAdminGrp> admGrpSet = roleIdAdmGrpSetMap.get(roleId);
                            if (null != admGrpSet && !admGrpSet.isEmpty()) {
                                // Objects.equals compares the boxed modifiable flags, so the same
                                // group stored with a different flag is appended as a new row.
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
                            // The stored rows are keyed by Long id, so the entry id is parsed
                            // first; a row that cannot be found becomes a new row.
                            if (null == ori) {
                                // 加载不到记录，新建
                                dyn = BusinessDataServiceHelper.newDynamicObject("perm_admingrouprole");
                                roleAdminGrpList.add(dyn);
                            } else {
                                // When the role's rows are not being deleted, the loaded row
                                // itself is changed and saved.
                                if (null == willDelAdmGroupRoleIdSet || !willDelAdmGroupRoleIdSet.contains(roleId)) {
                                    dyn = ori;// 不需要删除的角色
                                } else {
                                    dyn = BusinessDataServiceHelper.newDynamicObject("perm_admingrouprole");
                                    // When they are, a fresh object with the old id is built,
                                    // because the loaded row is removed by the delete below; the
                                    // row is then rewritten from the request values only.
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
            // Delete then save, in one transaction, so a role's old rows are gone before its new
            // rows are written.
            try (TXHandle h = TX.required()) {
                try {
                    // 保存角色管理员组关系
                    if (null != willDelAdmGroupRoleIdSet && !willDelAdmGroupRoleIdSet.isEmpty()) {
                        // Deletes every link row of the listed roles by role id, using the
                        // basedata route.
                        DB.execute(DBRoute.basedata, new SqlBuilder().append("delete from t_perm_admingrouprole").appendIn(" where froleid", willDelAdmGroupRoleIdSet.toArray()));
                    }
                    if (null != roleAdminGrpList && !roleAdminGrpList.isEmpty()) {
                        SaveServiceHelper.save(roleAdminGrpList.toArray(new DynamicObject[roleAdminGrpList.size()]));
                    }
                } catch (Exception e) {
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
        // The old model goes to saveDrInOldMdl. The new model applies, per role, cancellations and
        // then increments for plain rules, then the same for property rules, through
        // DataRuleCache. A failed role is only logged and the other roles still run.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        // 角色数据权限设置采用旧模式
        if (!hasEnableRoleDataRuleNewModel) {
            // The two models take different request fields: DataRulesInfo maps for the old one,
            // NewDrPerm lists for the new one.
            return saveDrInOldMdl(req);
        }
        try {
            // 要删除的数据权限
            Map<String, List<NewDrPerm>> willDelDrPermMap = req.getWillDelDrPermMap();
            // Cancellations run before increments, so a role whose rule on an item changes first
            // drops the old assignment.
            if (willDelDrPermMap != null && !willDelDrPermMap.isEmpty()) {
                for (Map.Entry<String, List<NewDrPerm>> entry : willDelDrPermMap.entrySet()) {
                    String roleId = entry.getKey();
                    List<NewDrPerm> drPermList = entry.getValue();
                    if (StringUtils.isEmpty(roleId) || drPermList == null || drPermList.isEmpty()) {
                        continue;
                    }
                    StringBuilder logId = new StringBuilder();
                    // Each role is applied separately; a result that is not ok is logged, and the
                    // method still reaches ok.
                    PermResult tempRes = DataRuleCache.roleAssignDataRule(roleId, drPermList, AssignModEnum.ASSIGNMODE_CANCEL);
                    if (!tempRes.isOk()) {
                        ComRoleService.log.warn(new StringBuilder("数据规则保存失败：").append(tempRes.getMsg()).toString());
                    }
                }
            }
            // 要增加的数据权限
            Map<String, List<NewDrPerm>> willAddDrPermMap = req.getWillAddDrPermMap();
            // Increments add rules to the role's current assignment.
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
            // Property rules follow the same cancel-then-increment order as the plain rules.
            if (willDelDrPrMap != null && !willDelDrPrMap.isEmpty()) {
                for (Map.Entry<String, List<NewDrPrPerm>> entry : willDelDrPrMap.entrySet()) {
                    String roleId = entry.getKey();
                    List<NewDrPrPerm> drPermList = entry.getValue();
                    if (StringUtils.isEmpty(roleId) || drPermList == null || drPermList.isEmpty()) {
                        continue;
                    }
                    StringBuilder logId = new StringBuilder();
                    // Property assignments go through roleAssignDataRuleProp instead of
                    // roleAssignDataRule.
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
            ComRoleService.log.warn("ComRoleService.saveDr error.", e);
            return PermResult.fail(e.getMessage());
        }

        return PermResult.ok();
    }

    /**
     * 普通角色
     */
	//保存数据规则
	private static PermResult saveDrInOldMdl(ComRoleAfterSaveReq req) {	
		// Old model: each role's DataRulesInfo is applied through
		// PermissionServiceHelper.roleAssignDataRules, cancellations first and then increments. A
		// false result is logged with the helper's process text and the loop goes on.
		try {
			
			// Entries with an empty role id or null info are skipped.
			Map<String, DataRulesInfo> willDelDrMap = req.getWillDelDrMap();
			if(null != willDelDrMap && !willDelDrMap.isEmpty()) {
				for(Entry<String, DataRulesInfo> willDelDr : willDelDrMap.entrySet()) {
					String roleId = willDelDr.getKey();
					DataRulesInfo value = willDelDr.getValue();
					
					if(StringUtils.isEmpty(roleId) || null == value) {
						continue;
					}
					
					StringBuilder sbProcessInfo = new StringBuilder();
					// The assign mode is passed as its code; sbProcessInfo collects the helper's
					// messages for the log.
					boolean result = PermissionServiceHelper.roleAssignDataRules(roleId, value, AssignModEnum.ASSIGNMODE_CANCEL.getCode(), sbProcessInfo);
					if(!result) {
						log.warn(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
					}
				}
			}
			
			// Increments run after every cancellation of all roles.
			Map<String, DataRulesInfo> willAddDrMap = req.getWillAddDrMap();
			if(null != willAddDrMap && !willAddDrMap.isEmpty()) {
				for(Entry<String, DataRulesInfo> willAddDr : willAddDrMap.entrySet()) {
					String roleId = willAddDr.getKey();
					DataRulesInfo value = willAddDr.getValue();
					
					if(StringUtils.isEmpty(roleId) || null == value) {
						continue;
					}
					
					StringBuilder sbProcessInfo = new StringBuilder();
					boolean result = PermissionServiceHelper.roleAssignDataRules(roleId, value, AssignModEnum.ASSIGNMODE_INCREMENT.getCode(), sbProcessInfo);
					if(!result) {
						log.warn(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
					}
				}
			}
		}catch(Exception e) {
			log.warn("ComRoleService.saveDr error.", e);
			return PermResult.fail(e.getMessage());
		}
		
		return PermResult.ok();
	}
	

	/**
	 * Converts each role's requested field additions and deletions into FieldPerm lists, builds
	 * SQL parameters through getFieldPermDBOperParamMap and writes everything in one transaction.
	 */
	private static PermResult saveFieldPerm(ComRoleAfterSaveReq req) {
		try {
			List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<>(8);//新增应用字段权限数据
			List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<>(8);//新增角色字段权限数据
			List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<>(8);//新增字段权限详情
			Set<String> t_perm_fieldperm_delFIdSet = new HashSet<>(8);//需要删除应用字段权限数据fid
			Set<String> t_perm_rolefieldperm_delFIdSet = new HashSet<>(8);//需要删除角色字段权限数据fid
			Set<String> t_perm_fieldpermdetail_delEntryIdSet = new HashSet<>(8);//需要删除字段权限详情entryid
			
			// Every main role id is processed, including roles without field changes, which may
			// still get a planned header and link.
			Set<String> roleIdSet = req.getMainIdSet();//roleId
			
			// One query for all roles. The same map is passed into each per-role call, so detail
			// ids added for one role stay in it.
			Map<String, Object> roleFieldPermMap = PermRoleHelper.queryRoleFieldPermMap(roleIdSet);
			
			// A null or empty map becomes an empty map, so roles without entries get empty lists.
			Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap = CollectionUtils.isEmpty(req.getWillAddRoleFieldPermMap()) ? new HashMap<>(0) : req.getWillAddRoleFieldPermMap();
			Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap = CollectionUtils.isEmpty(req.getWillDelRoleFieldPermMap()) ? new HashMap<>(0) : req.getWillDelRoleFieldPermMap();
			
			for(String roleId : roleIdSet) {
				
				//将要新增的字段
				Set<ComRoleFieldPerm> addRoleFieldPermList = CollectionUtils.isEmpty(willAddRoleFieldPermMap.get(roleId)) ? new HashSet<>(0) : willAddRoleFieldPermMap.get(roleId);
				// Control mode "0" is dropped, the same rule as the add and update path, and only
				// name, mode, entity and app are copied.
				List<FieldPerm> addFieldPermList = addRoleFieldPermList.stream()
						.filter(x -> !x.getControlMode().equals("0"))
						.map(x -> {
							FieldPerm fieldPerm = new FieldPerm();
							fieldPerm.setFieldName(x.getFieldName());
							fieldPerm.setControlMode(x.getControlMode());
							fieldPerm.setEntityNumber(x.getEntityNumber());
							fieldPerm.setAppId(x.getAppId());
							
							return fieldPerm;
						})
						.collect(Collectors.toList());
				
				//将要删除的字段
				Set<ComRoleFieldPerm> delRoleFieldPermList = CollectionUtils.isEmpty(willDelRoleFieldPermMap.get(roleId)) ? new HashSet<>(0) : willDelRoleFieldPermMap.get(roleId);
				// Deletions are filtered the same way, so a "0" entry is never deleted from here
				// either.
				List<FieldPerm> delFieldPermList = delRoleFieldPermList.stream()
						.filter(x -> !x.getControlMode().equals("0"))
						.map(x -> {
							FieldPerm fieldPerm = new FieldPerm();
							fieldPerm.setFieldName(x.getFieldName());
							fieldPerm.setControlMode(x.getControlMode());
							fieldPerm.setEntityNumber(x.getEntityNumber());
							fieldPerm.setAppId(x.getAppId());
							
							return fieldPerm;
						})
						.collect(Collectors.toList());
				
				// Parameters from every role are merged into the six lists and written once.
				Map<String, Object> fieldPermDBOperParamMap = getFieldPermDBOperParamMap(roleId, addFieldPermList, delFieldPermList, roleFieldPermMap);
				t_perm_fieldperm_insertParamList.addAll((List<Object[]>)fieldPermDBOperParamMap.get("t_perm_fieldperm_insertParamList"));
				t_perm_rolefieldperm_insertParamList.addAll((List<Object[]>)fieldPermDBOperParamMap.get("t_perm_rolefieldperm_insertParamList"));
				t_perm_fieldpermdetail_insertParamList.addAll((List<Object[]>)fieldPermDBOperParamMap.get("t_perm_fieldpermdetail_insertParamList"));
				t_perm_fieldperm_delFIdSet.addAll((Set<String>)fieldPermDBOperParamMap.get("t_perm_fieldperm_delFIdSet"));
				t_perm_rolefieldperm_delFIdSet.addAll((Set<String>)fieldPermDBOperParamMap.get("t_perm_rolefieldperm_delFIdSet"));
				t_perm_fieldpermdetail_delEntryIdSet.addAll((Set<String>)fieldPermDBOperParamMap.get("t_perm_fieldpermdetail_delEntryIdSet"));				
			}
			
			// All field permission SQL of the batch runs in one transaction.
			try(TXHandle h = TX.required()) {
				try {
					//整体执行sql，中间有任何异常，则回滚所有
					PermRoleHelper.fieldPerm2DB(t_perm_fieldperm_insertParamList, 
							t_perm_rolefieldperm_insertParamList, 
							t_perm_fieldpermdetail_insertParamList, 
							t_perm_fieldperm_delFIdSet, 
							t_perm_rolefieldperm_delFIdSet, 
							t_perm_fieldpermdetail_delEntryIdSet);
					
				} catch (Exception e) {
					h.markRollback();
					log.warn("ComRoleService.saveFieldPerm transaction error.",e);
				}
			}
				
			
		} catch (Exception e) {			
			log.warn("ComRoleService.saveFieldPerm error.",e);
			return PermResult.fail(e.getMessage());
		}
		return PermResult.ok();
	}
	
	
	// 保存字段方案
	private static PermResult saveFps(ComRoleAfterSaveReq req) {
		// Removes the listed field scheme links with batch SQL and inserts the added ones as
		// perm_rolefieldscheme objects, deletes first, in one transaction.
		try {
			
			// Each delete parameter row is role id, app id, entity number, scheme id, matching the
			// four placeholders of the statement below.
			List<Object[]> delFpsParamsList = new ArrayList<>(8);// 需要删除字段方案t_perm_rolefieldscheme数据的参数
			List<DynamicObject> dynList = new ArrayList<>(8);// 需要新增字段方案t_perm_rolefieldscheme数据
			
			Map<String,Set<ComRoleFieldPermScheme>> willDelFpsMap = req.getWillDelFpsMap();
			if(null != willDelFpsMap && !willDelFpsMap.isEmpty()) {
				// The role id in the delete rows is the map key, not a value taken from the scheme
				// object.
				for(Entry<String, Set<ComRoleFieldPermScheme>> willDelFps : willDelFpsMap.entrySet()) {
					
					String key = willDelFps.getKey();
					Set<ComRoleFieldPermScheme> value = willDelFps.getValue();
					
					if(StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
						continue;
					}
					
					for(ComRoleFieldPermScheme one : value) {
						// Rows are built for every scheme of the role, with no check that they
						// exist.
						delFpsParamsList.add(new Object[]{key,one.getAppId(),one.getEntityNumber(),one.getId()});
					}
				}
			}
			
			Map<String,Set<ComRoleFieldPermScheme>> willAddFpsMap = req.getWillAddFpsMap();
			// The added links take their role id from each scheme object rather than from the map
			// key.
			if(null != willAddFpsMap && !willAddFpsMap.isEmpty()) {
				DynamicObject dyn = null;
				for(Entry<String, Set<ComRoleFieldPermScheme>> willAddFps : willAddFpsMap.entrySet()) {
					String key = willAddFps.getKey();
					Set<ComRoleFieldPermScheme> value = willAddFps.getValue();
					
					if(StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
						continue;
					}
					
					for(ComRoleFieldPermScheme one : value) {
						// A new object per scheme; no duplicate check is made against stored links
						// here.
						dyn = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldscheme");
				        dyn.set("role", one.getRoleId());
				        dyn.set("fps", one.getId());
				        dyn.set("app", one.getAppId());
				        dyn.set("ent", one.getEntityNumber());
				        dynList.add(dyn);
					}
				}
			}
			
			// Deletes before inserts, so a scheme removed and added again in one request ends up
			// stored.
			try(TXHandle h = TX.required()) {
				try {
					// 执行预处理SQL:删除字段方案t_perm_rolefieldscheme数据
					if (!CollectionUtils.isEmpty(delFpsParamsList)) {
						// One statement with four placeholders, run as a batch over every
						// parameter row on the permission route.
						StringBuilder delFpsSql = new StringBuilder();
						delFpsSql.append(
								"delete from t_perm_rolefieldscheme where froleid = ? and fappid = ? and fentnum = ? and ffieldpermschemeid = ? ");
						DB.executeBatch(DBRoute.permission, delFpsSql.toString(), delFpsParamsList);
					}

					// 保存新增的字段方案t_perm_rolefieldscheme数据
					if (!CollectionUtils.isEmpty(dynList)) {
						// All new links are saved in one call.
						SaveServiceHelper.save(dynList.toArray(new DynamicObject[dynList.size()]));
					}
				} catch (Exception e) {
					h.markRollback();
					log.warn("ComRoleService.saveFps transaction error.",e);
				}
			}
			
		} catch (Exception e) {
			log.warn("ComRoleService.saveFps error.",e);
			return PermResult.fail(e.getMessage());
		}
		return PermResult.ok();
	}
	
	// 保存功能权限
	private static PermResult saveFuncPerm(ComRoleAfterSaveReq req) {
		// Splits each role's additions into updates (entries with an entry id) and true additions,
		// builds SQL parameters through getFunPermDBOperParamMap and writes them in one
		// transaction together with the license grants. A failure inside the transaction rolls
		// back and returns fail.
		try {
			List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<>(10);
			List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<>(10);
			List<Object[]> t_perm_rolepermdetial_updateParamList = new ArrayList<>(10);
			Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<>(8);
			Set<String> t_perm_roleperm_delFidSet = new HashSet<>(8);

			// Every main role id is processed; roles without entries produce no SQL because the
			// builder returns early.
			Set<String> roleIdSet = req.getMainIdSet();// roleId
			Map<String, Object> rolePermMap = PermRoleHelper.queryRolePermMap(roleIdSet);

			Map<String,Set<String>> funcPermChangeAppIdEntNumSetMap = new HashMap<>(8); 
			
			// Null or empty request maps become empty maps.
			Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap = CollectionUtils.isEmpty(req.getWillAddFuncPermMap()) ? new HashMap<>(0)
					: req.getWillAddFuncPermMap();
			Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap = CollectionUtils.isEmpty(req.getWillDelFuncPermMap()) ? new HashMap<>(0)
					: req.getWillDelFuncPermMap();
			
			// A new update list for each role, filled from that role's additions.
			for (String roleId : roleIdSet) {
				List<ComRoleFuncPerm> updateComRoleFuncPerm = new ArrayList<>(10);

				Set<ComRoleFuncPerm> willAddFuncPermSet = CollectionUtils.isEmpty(willAddFuncPermMap.get(roleId))
						? new HashSet<>(0)
						: willAddFuncPermMap.get(roleId);
				
				// iterator.remove changes the request's own add set, so after this loop it holds
				// only entries without an entry id.
				Iterator<ComRoleFuncPerm> iterator = willAddFuncPermSet.iterator();
				while (iterator.hasNext()) {
					ComRoleFuncPerm one = iterator.next();
					String entryId = one.getEntryId();
					if(StringUtils.isNotEmpty(entryId)) {
						updateComRoleFuncPerm.add(one);
						// Entries with an entry id point at stored detail rows and are sent as
						// updates of app, entity and item.
						iterator.remove();
					}
				}
				// Only app, entity and item id are copied into the PermItem passed to the builder.
				List<PermItem> addFunPermList = willAddFuncPermSet.stream()
						.map(x -> {
							PermItem one = new PermItem();
							one.setAppId(x.getAppId());
							one.setEntityNumber(x.getEntityNumber());
							one.setPermItemId(x.getPermItemId());
							
							return one;
						}).collect(Collectors.toList());
				
				Set<ComRoleFuncPerm> willDelFuncPermSet = CollectionUtils.isEmpty(willDelFuncPermMap.get(roleId))
						? new HashSet<>(0)
						: willDelFuncPermMap.get(roleId);
				List<PermItem> delFunPermList = willDelFuncPermSet.stream()
						.map(x -> {
							PermItem one = new PermItem();
							one.setAppId(x.getAppId());
							one.setEntityNumber(x.getEntityNumber());
							one.setPermItemId(x.getPermItemId());
							
							return one;
						}).collect(Collectors.toList());
				
				// Passing the update list is what separates this path from add and update, which
				// pass null.
				Map<String, Object> funPermDBOperParamMap = getFunPermDBOperParamMap(roleId, addFunPermList,
						delFunPermList, updateComRoleFuncPerm, rolePermMap);
				
				t_perm_roleperm_insertParamList
						.addAll((List<Object[]>) funPermDBOperParamMap.get("t_perm_roleperm_insertParamList"));
				t_perm_rolepermdetial_insertParamList.addAll(
						(List<Object[]>) funPermDBOperParamMap.get("t_perm_rolepermdetial_insertParamList"));
				t_perm_rolepermdetial_updateParamList
						.addAll((List<Object[]>) funPermDBOperParamMap.get("t_perm_rolepermdetial_updateParamList"));
				t_perm_rolepermdetial_delEntryIdSet
						.addAll((Set<String>) funPermDBOperParamMap.get("t_perm_rolepermdetial_delEntryIdSet"));
				t_perm_roleperm_delFidSet
						.addAll((Set<String>) funPermDBOperParamMap.get("t_perm_roleperm_delFidSet"));
				// Kept per role for toLic; only true additions appear in it.
				Set<String> funcPermChangeAppIdEntNumSet = (Set<String>) funPermDBOperParamMap.get("funcPermChangeAppIdEntNumSet");
				funcPermChangeAppIdEntNumSetMap.put(roleId, funcPermChangeAppIdEntNumSet);
			}
			
			// SQL and license grants share one transaction, so a failed grant also rolls back the
			// permission writes.
			try(TXHandle h = TX.required()) {
				try {
					// 整体执行sql，中间有任何异常，则回滚所有
					PermRoleHelper.funcPerm2DB(t_perm_roleperm_insertParamList, t_perm_rolepermdetial_insertParamList,
							t_perm_rolepermdetial_updateParamList, t_perm_rolepermdetial_delEntryIdSet,
							t_perm_roleperm_delFidSet);
					
					// Licenses go to the enabled users of each role, not to every user.
					Map<String, Set<Long>> enableUserIdMap = PermRoleHelper.getEnableUserIdMap(roleIdSet);
					// Same per-role grant as after add and update.
					toLic(roleIdSet, funcPermChangeAppIdEntNumSetMap, enableUserIdMap);

				} catch (Exception e) {
					h.markRollback();
					log.warn("ComRoleService.saveFuncPerm transaction error.",e);
					return PermResult.fail(e.getMessage());
				}
			}
			
		} catch (Exception e) {
			log.warn("ComRoleService.saveFuncPerm error.",e);
			return PermResult.fail(e.getMessage());
		}
		
		return PermResult.ok();
	}

	
	@Override
	public PermResult del(PermOperationReq req) {
		// Runs the delete operation for the main ids, then the extension hook.
		String operationKey = req.getOperationKey();
		String entityNumber = req.getCurFormNum();
		// A null id set becomes an empty array, which skips the operation.
		Object[] ids = (null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray());
		OperateOption option = req.getOption();

		if (null != ids && ids.length > 0) {
			OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
		}

		// The extension hook runs even when no ids were given.
		super.delExt(req);
		return PermResult.ok();
	}
	
	@Override
	public PermResult afterDel(PermOperationReq reqOri) {
		// Removes all data tied to the deleted roles, then diffs the earlier and later images,
		// cancels shown forms and writes the log when enabled. Any exception is rethrown as
		// KDBizException.
		try {
			// The cast requires a ComRoleAfterDelReq.
			ComRoleAfterDelReq req = (ComRoleAfterDelReq) reqOri;
			Set<String> roleIdSet = req.getMainIdSet();
			if(null != roleIdSet && !roleIdSet.isEmpty()) {
				// Runs in its own transaction; a failure there throws and skips the diff and log
				// steps.
				delRoleRelationData(roleIdSet, req);
				
				Map<String, Map<String, Object>> roleIdSaveDiffMap = new HashMap<>(8);
				Map<String, Object> preDataMap = new HashMap<>(8);

				// The earlier image arrives compressed and is parsed into plain maps keyed by role
				// id.
				String preDataMapStr = req.getPreDataMapStr();
				if (StringUtils.isNotEmpty(preDataMapStr)) {
					String uncompress = StrUtil.uncompress(preDataMapStr);
					preDataMap.putAll((Map<String, Object>) new ObjectMapper().readValue(uncompress, Map.class));
				}
				
				// Taken after the deletes, so for removed roles the later image has no data and
				// everything in the earlier one counts as removed.
				Map<String, Object> afterDataMap = PermRoleLogHelper.commRoleEventImage(roleIdSet, true, true);
				
				Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
				// The diff is computed here and again inside cancelShowFormOfSave, which stores
				// its own result over this one.
				for(String roleId : roleIdSet) {
					Map<String, Object> saveDiffMap = getSaveDiffMap(roleId, preDataMap, afterDataMap);		
					roleIdSaveDiffMap.put(roleId, saveDiffMap);
					
					Set<Long> roleUserIdSet = roleUserIdSetMap.get(roleId);
					// Forms are cancelled for users loaded after the delete.
					cancelShowFormOfSave(roleIdSaveDiffMap,preDataMap, afterDataMap, roleId, roleUserIdSet);
				}
				
				// Checked here and again inside saveOrDelPermLog.
				if (PermCommonUtil.isEnablePermLog()) {
					PermLogReq permLogReq = req.getPermLogReq();
					saveOrDelPermLog(permLogReq, roleIdSet, roleIdSaveDiffMap, preDataMap);
				}
			}
			
			super.afterDelExt(req);
		}catch(Exception e) {
			log.warn("ComRoleService.afterDel error.",e);
			throw new KDBizException(e.getMessage());
		}
		
		return PermResult.ok();
	}
	

    // 根据入参删除角色相关数据
    public static void delRoleRelationData(Set<String> roleIdSet, ComRoleAfterDelReq req) {
        // Deletes every table tied to the roles in one transaction: role permissions, field
        // permissions and their headers, field schemes, admin group links, fused data permissions,
        // data rules, user and user-group assignments, business role links, and last the roles
        // themselves. Caches are cleared at the end.
        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // 合并事务
        try (TXHandle h = TX.required()) {
            try {
                // 删除角色权限信息
                DeleteServiceHelper.delete("perm_roleperm", new QFilter[]{new QFilter("roleid", "in", roleIdSet)});

                // 删除局部字段权限及外键数据
                DynamicObject[] arrRoleFieldPerm =
                        BusinessDataServiceHelper.load("perm_rolefieldperm", "fieldperm.id",
                                new QFilter[]{new QFilter("role", "in", roleIdSet)});
                // Field permission header ids are read from the link rows before the links are
                // deleted below.
                List<String> forDelFieldPermId = new ArrayList<>(10);
                if (arrRoleFieldPerm != null) {
                    for (DynamicObject dObj : arrRoleFieldPerm) {
                        String fieldPermId = dObj.getString("fieldperm.id");
                        forDelFieldPermId.add(fieldPermId);
                    }
                }
                if (forDelFieldPermId != null && forDelFieldPermId.size() > 0) {
                    DeleteServiceHelper.delete("perm_fieldperm",
                            new QFilter[]{new QFilter("id", "in", forDelFieldPermId)});
                }
                DeleteServiceHelper.delete("perm_rolefieldperm",
                        new QFilter[]{new QFilter("role", "in", roleIdSet)});

                // 删除字段权限方案关系表
                Object[] roleIdArr = roleIdSet.stream().toArray();
                // The raw SQL deletes run on the permission route with the role ids as an IN list.
                SqlBuilder rolefpsSql = new SqlBuilder();
                rolefpsSql.append("delete from t_perm_rolefieldscheme ");
                rolefpsSql.appendIn(" where froleid ", roleIdArr);
                DB.execute(DBRoute.permission, rolefpsSql);

                // 删除角色管理员组中间表
                SqlBuilder roleAdmgrpSql = new SqlBuilder();
                // Admin group links are removed here, unlike del(ComRoleDelReq), which refuses
                // roles that still have them.
                roleAdmgrpSql.append("delete from t_perm_admingrouprole ");
                roleAdmgrpSql.appendIn(" where froleid ", roleIdArr);
                DB.execute(DBRoute.permission, roleAdmgrpSql);

                // 删除数据权限及角色数据权限关系
                DynamicObject[] arrRoleDataPerm =
                        BusinessDataServiceHelper.load("perm_roledataperm", "datapermid.id",
                                new QFilter[]{new QFilter("role", "in", roleIdSet)});
                List<String> forDelDataPermId = new ArrayList<>();
                if (arrRoleDataPerm != null) {
                    for (DynamicObject dObj : arrRoleDataPerm) {
                        String dataPermId = dObj.getString("datapermid.id");
                        forDelDataPermId.add(dataPermId);
                    }
                }
                // Fused data permissions are deleted before their link rows, as in del.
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
                // User and user-group assignments are removed outright here, where the
                // request-based delete refuses roles that have them.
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
                log.warn("ComRoleService.delRoleRelationData error， roleIdSet：{}", JSON.toJSONString(roleIdSet), e);
                // The role ids are logged as JSON before rollback.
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
        // An empty needClearAllCache or "1" clears every cache; any other value skips it.
        if (isClearAllCache) {
            CacheMrg.clearAllCache();
        }

        // 本次操作的角色
        Set<String> roleIdSet = comRoleOperationReq.getMainIdSet();

        // An empty permChangeNotice or "1" sends notices; any other value skips loading users and
        // notifying.
        boolean isPermChangeNotice = StringUtils.isEmpty(comRoleOperationReq.getPermChangeNotice())
                || Objects.equals("1", comRoleOperationReq.getPermChangeNotice());
        // With notices off the map stays null, and the loop below never reads it. roleIdSet is
        // used without a null check, so it must be non-null here, unlike in the log step, which
        // falls back to the diff map's keys.
        Map<String, Set<Long>> roleUserIdSetMap = isPermChangeNotice ? PermRoleHelper.getRoleUserIdSetMap(roleIdSet)
                : null;
        // 保存时的差异(增/删)
        Map<String, Map<String, Object>> diffContentMap = comRoleOperationReq.getDiffContentMap();
        // 逐个角色发送权限变更通知
        for (String roleId : roleIdSet) {
            // Notices are sent role by role, each with that role's users.
            if (isPermChangeNotice) {
                Set<Long> roleUserIdSet = roleUserIdSetMap.get(roleId);
                permChangeNotice(diffContentMap, roleId, roleUserIdSet);
            }
        }
    }

    // 主数据权限变化时，通知受影响的用户
    private static void permChangeNotice(Map<String, Map<String, Object>> diffContentMap, String roleId,
                                         Set<Long> roleUserIdSet) {
        // Cancels shown forms for the changed data rule app and entity pairs of one role, only
        // when notices are enabled and the role has users. Unlike cancelShowFormOfSave, the pairs
        // are built from getEntityId, and function permission changes are not considered. Errors
        // are logged and swallowed.
        try {
            // Checked on every call, so the per-role loop in saveOrDel can reach here even with
            // notices disabled globally.
            if (!PermCommonUtil.isEnableAuthorityChangeNotice()) {
                return;
            }
            // No users means nothing to cancel.
            if (null == roleUserIdSet || CollectionUtils.isEmpty(roleUserIdSet)) {
                return;
            }
            // 角色当次保存/删除差异数据
            Map<String, Object> saveDiffMap = (null == diffContentMap.get(roleId)) ? new HashMap<>(0)
                    : diffContentMap.get(roleId);

            // The diff lists are read by key from the request's diff map; a role without an entry
            // uses an empty map, so every list is null.
            List<NewDrPerm> delNewDrPerm = (List<NewDrPerm>)saveDiffMap.get("delNewDrPerm");
            List<NewDrPerm> addNewDrPerm = (List<NewDrPerm>)saveDiffMap.get("addNewDrPerm");
            List<NewDrPerm> updateNewDrPerm = (List<NewDrPerm>)saveDiffMap.get("updateNewDrPerm");
            List<NewDrPrPerm> delNewDrPrPerm = (List<NewDrPrPerm>)saveDiffMap.get("delNewDrPrPerm");
            List<NewDrPrPerm> addNewDrPrPerm = (List<NewDrPrPerm>)saveDiffMap.get("addNewDrPrPerm");
            List<NewDrPrPerm> updateNewDrPrPerm = (List<NewDrPrPerm>)saveDiffMap.get("updateNewDrPrPerm");

            // 取并集
            Set<String> newDRAppEntityAllSet = new HashSet<>(16);
            // Each non-empty list adds its "appId|entityId" strings to one set, so each pair is
            // sent once.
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
            // Pairs are split at the first "|" into one-entry maps, for example {"app1": "123"}.
            if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
                List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
                    String[] split = x.split("\\|", 2);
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
        // Writes one log row per role with a diff, from a diff map the caller already computed.
        // Base info before the change comes from the request, after it from a fresh query. Errors
        // are logged with the role ids and swallowed.
        PermLogReq permLogReq = comRoleOperationReq.getPermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        if (!enablePermLog || null == permLogReq) {
            return;
        }
        // The diff map is read without a null check; with an empty role set below it must be
        // present.
        Map<String, Map<String, Object>> diffContentMap = comRoleOperationReq.getDiffContentMap();
        Set<String> roleIdSet = comRoleOperationReq.getMainIdSet();
        // An empty or null role set falls back to the diff map's keys.
        roleIdSet = (null == roleIdSet || roleIdSet.isEmpty()) ? diffContentMap.keySet() : roleIdSet;

        if (null == roleIdSet || roleIdSet.isEmpty()) {
            return;
        }
        // Everything after the guards runs in one try, so a failure drops the whole batch of rows.
        try {
            // 是否删除操作：true 删除 false 保存操作
            boolean del = permLogReq.getBusiType().contains("_del");
            // 保存前的角色（删除时可以取到数据）
            Map<String, ComRole> preComRoleBaseMap = comRoleOperationReq.getPreComRoleBaseMap();
            // Base info before the change, when the caller supplied it.
            preComRoleBaseMap = (null == preComRoleBaseMap) ? new HashMap<>(0) : preComRoleBaseMap;
            // 保存后的角色（删除时取不到数据）
            Map<String, ComRole> afterComRoleBaseMap = PermRoleHelper.getComRoleBaseMap(roleIdSet, null);
            // 影响用户
            Map<String, Set<Long>> influenUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);

            // The list is sized for every role, though roles without a diff add no row.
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
                    continue;
                }
                // The caller's own diff map is changed below: users, language and base info are
                // added to it before it is serialized.
                Map<String, Object> comRoleIdSaveDiff = (null == diffContentMap.get(roleId)) ? new HashMap<>(8)
                        : diffContentMap.get(roleId);
                // 角色是否存在差异
                boolean existDiff = existDiff(comRoleIdSaveDiff, preComRole, afterComRole);
                // 不存在差异,则不记录日志
                if (!existDiff) {
                    // Roles with no base info change and no non-empty add or delete list write no
                    // row.
                    continue;
                }

                String opItemId = roleId;
                String opItemName = "";
                String opItemNumber = "";
                // A role found neither before nor after is skipped even on delete, because name
                // and number would be missing.
                if (null == comRole) {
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
                // The diff, now including users, language and both base info objects, is
                // serialized and compressed.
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
            // All rows of the batch are written in one call as PERM type entries.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);

        } catch (Exception e) {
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
        // Missing base info becomes an empty ComRole, so a role present on only one side compares
        // unequal unless ComRole.equals treats an empty role as equal to it.
        afterComRole = (null != afterComRole) ? afterComRole : new ComRole();
        // 角色基础信息存在差异
        if (!preComRole.equals(afterComRole)) {
            // Any base info change counts as a diff, whatever the lists hold.
            return true;
        }
        // 空时，说明无差异;
        if (null == comRoleIdSaveDiff || comRoleIdSaveDiff.isEmpty()) {
            // Equal base info and no diff map means no change.
            return false;
        }
        Collection<ComRoleFuncPerm> delPermItem =
                (null == comRoleIdSaveDiff.get("delPermItem")) ? null : (Collection<ComRoleFuncPerm>)comRoleIdSaveDiff.get("delPermItem");
        Collection<ComRoleFuncPerm> addPermItem =
                (null == comRoleIdSaveDiff.get("addPermItem")) ? null : (Collection<ComRoleFuncPerm>)comRoleIdSaveDiff.get("addPermItem");
        // 删除\新增的局部字段权限数据
        Collection<FieldPerm> delFieldPerm =
                (null == comRoleIdSaveDiff.get("delFieldPerm")) ? null : (Collection<FieldPerm>)comRoleIdSaveDiff.get("delFieldPerm");
        Collection<FieldPerm> addFieldPerm =
                (null == comRoleIdSaveDiff.get("addFieldPerm")) ? null : (Collection<FieldPerm>)comRoleIdSaveDiff.get("addFieldPerm");
        // 删除\新增的字段权限方案数据
        Collection<FieldPermScheme> delFpsPerm =
                (null == comRoleIdSaveDiff.get("delFpsPerm")) ? null : (Collection<FieldPermScheme>)comRoleIdSaveDiff.get("delFpsPerm");
        Collection<FieldPermScheme> addFpsPerm =
                (null == comRoleIdSaveDiff.get("addFpsPerm")) ? null : (Collection<FieldPermScheme>)comRoleIdSaveDiff.get("addFpsPerm");
        // 删除\新增的基础数据的主数据权限
        Collection<NewDrPerm> delNewDrPerm =
                (null == comRoleIdSaveDiff.get("delNewDrPerm")) ? null : (Collection<NewDrPerm>)comRoleIdSaveDiff.get("delNewDrPerm");
        Collection<NewDrPerm> addNewDrPerm =
                (null == comRoleIdSaveDiff.get("addNewDrPerm")) ? null : (Collection<NewDrPerm>)comRoleIdSaveDiff.get("addNewDrPerm");
        // 删除\新增的业务数据的主数据权限
        Collection<NewDrPrPerm> delNewDrPrPerm = (null == comRoleIdSaveDiff.get("delNewDrPrPerm")) ? null
                : (Collection<NewDrPrPerm>)comRoleIdSaveDiff.get("delNewDrPrPerm");
        Collection<NewDrPrPerm> addNewDrPrPerm = (null == comRoleIdSaveDiff.get("addNewDrPrPerm")) ? null
                : (Collection<NewDrPrPerm>)comRoleIdSaveDiff.get("addNewDrPrPerm");

        // 删除\新增的角色管理员组数据
        Collection<ComRoleAdminGrp> delComRoleAdminGrp = (null == comRoleIdSaveDiff.get("delComRoleAdminGrp")) ? null
                : (Collection<ComRoleAdminGrp>)comRoleIdSaveDiff.get("delComRoleAdminGrp");
        Collection<ComRoleAdminGrp> addComRoleAdminGrp = (null == comRoleIdSaveDiff.get("addComRoleAdminGrp")) ? null
                : (Collection<ComRoleAdminGrp>)comRoleIdSaveDiff.get("addComRoleAdminGrp");

        // Only the twelve add and delete collections count. Update lists are not consulted, so
        // equal base info with only updateNewDrPerm filled returns false and writes no log row.
        boolean unchanged =
                CollectionUtils.isEmpty(delPermItem) && CollectionUtils.isEmpty(addPermItem)
                        && CollectionUtils.isEmpty(delFieldPerm) && CollectionUtils.isEmpty(addFieldPerm)
                        && CollectionUtils.isEmpty(delFpsPerm) && CollectionUtils.isEmpty(addFpsPerm)
                        && CollectionUtils.isEmpty(delNewDrPerm) && CollectionUtils.isEmpty(addNewDrPerm)
                        && CollectionUtils.isEmpty(delNewDrPrPerm) && CollectionUtils.isEmpty(addNewDrPrPerm)
                        && CollectionUtils.isEmpty(delComRoleAdminGrp) && CollectionUtils.isEmpty(addComRoleAdminGrp);
        if (unchanged) {
            return false;
        } else {
            return true;
        }
    }
}
