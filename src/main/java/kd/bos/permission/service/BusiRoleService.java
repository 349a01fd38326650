/*
 * Stores, reads and checks business roles in the permission database. add, update and del write or
 * remove each role's header, locale, common-role, permission, disabled-permission and dimension
 * rows as batched SQL in one transaction. The get methods read those rows back and merge in what
 * the role's enabled common roles grant. The IPermExt methods check import rows, run the platform
 * save and delete operations, then clear caches, grant licences, refresh open forms and write
 * permission logs. Import checks share one parameter map on the request: a preloaded entry under a
 * known key is used as is, otherwise each check queries just the current row's values.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.groups.Default;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.api.group.Add;
import kd.bos.permission.api.group.PermLog;
import kd.bos.permission.api.group.Update;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.helper.BusiRoleGroupHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermBusiRoleHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.enums.EnumsDataStatus;
import kd.bos.permission.enums.EnumsEnable;
import kd.bos.permission.enums.EnumsImportType;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.log.helper.PermBusiRoleLogHelper;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.log.model.LogNewDataRuleWrapper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.BusiRole;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.Dim;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.busirole.BusiRoleBcFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleComRole;
import kd.bos.permission.model.perm.busirole.BusiRoleDimObj;
import kd.bos.permission.model.perm.busirole.BusiRoleDisFuncPerm;
import kd.bos.permission.model.perm.busirole.BusiRoleGroup;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.imp.BusiRoleImportBean;
import kd.bos.permission.model.perm.req.BusiRoleAddOrUpdateReq;
import kd.bos.permission.model.perm.req.BusiRoleDelReq;
import kd.bos.permission.model.perm.req.BusiRoleSearchReq;
import kd.bos.permission.model.perm.req.GetComRoleListReq;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.bat.afterdel.BusiRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.BusiRoleAfterSaveReq;
import kd.bos.permission.model.perm.req.permctrltype.GetHasPermPermCtrlObjReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.permission.model.perm.resp.GetBusiRoleAllPermResp;
import kd.bos.permission.model.perm.resp.GetBusiRoleAssignedUserResp;
import kd.bos.permission.model.perm.resp.GetBusiRoleDataRuleResp;
import kd.bos.permission.model.perm.resp.bat.PermCheckResp;
import kd.bos.permission.model.perm.resp.permctrltype.GetHasPermPermCtrlObjResp;
import kd.bos.permission.service.permctrltype.PermCtrlTypeService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 操作——业务角色
 */
public class BusiRoleService extends CommonService implements IPermExt {

    /**
     * Project key handed to each ResManager.loadKDString call in this class, so every message is
     * looked up under the same project.
     */
    private static final String SYSTERM_TYPE = "bos-mservice-permission";
    /**
     * Shared logger; each warning names the method it came from in its message, so one log search
     * finds all failures of a method.
     */
    private final static Log log = LogFactory.getLog(BusiRoleService.class);

    /**
     * Inserts new business roles. Each role must come without an id and must pass
     * addOrUpdateBusiroleCheck and the duplicate checks within the request. Rows for all six
     * tables are first gathered in memory, so no SQL runs unless every role passes. The inserts
     * then run in one new transaction. A SQL failure marks that transaction for rollback and is
     * returned as a failed PermResult. A validation failure is thrown as RuntimeException and not
     * caught here.
     */
    public PermResult add(BusiRoleAddOrUpdateReq req) {

        // Checks the caller's rights on the perm_busirole form first, so nothing is read or built
        // for a caller who lacks them. commonValidate then applies the constraints tagged with the
        // Add and PermLog groups to the request.
        super.checkPerm("perm_busirole","47156aff000000ac",req);
        super.commonValidate(req, Add.class, PermLog.class);

        List<BusiRole> busiRoleList = req.getBusiRoleList();
        // The role count is only a starting capacity. The child lists grow beyond it, because each
        // role adds one row per common role, permission item and dimension.
        List<Object[]> t_perm_bizrole_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizrole_l_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizrolecomrole_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizroleperm_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizroledisperm_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizroleorg_params = new ArrayList(busiRoleList.size());

        // One id is reserved per role before the loop, so bizroleIds[i] and bizrole_l_Ids[i]
        // belong to busiRoleList.get(i). The header row uses the same id for both fid and
        // fmasterid.
        long[] bizroleIds = DB.genLongIds("t_perm_bizrole",busiRoleList.size());
        // These sets catch duplicates inside the request itself, which the database lookup in
        // addOrUpdateBusiroleCheck cannot see because nothing is inserted yet. Example: two roles
        // numbered R01 make the second add return false, and the error carries the second role's
        // index.
        Set<String> reqNumSet = new HashSet<>(busiRoleList.size());
        Set<String> reqNameSet = new HashSet<>(busiRoleList.size());
        // The locale rows take string ids, one per role, and are paired with the header ids by the
        // same index i.
        String[] bizrole_l_Ids = DB.genStringIds("t_perm_bizrole_l",busiRoleList.size());

        for (int i = 0 ;i < busiRoleList.size(); i++) {
            BusiRole busiRole = busiRoleList.get(i);
            Long id = busiRole.getId();
            if (id != null) {
                // Each message starts with the role's list index, for example busiRole[2], so a
                // caller can find the bad entry in a large request.
                throw new RuntimeException("busiRole[" + i + "]: " + ResManager.loadKDString("新增业务角色不需要传入id，请确认传入参数。", "BusiRoleService_0", SYSTERM_TYPE, new Object[0]));
            }

            // 校验参数的合法性
            addOrUpdateBusiroleCheck(busiRole,i);

            String number = busiRole.getNumber();
            String name = busiRole.getName();
            // This check runs after addOrUpdateBusiroleCheck, so a number already stored is
            // reported by the database check first. Only a repeat between two entries of the same
            // request reaches this line.
            if (!reqNumSet.add(number)) {
                throw new RuntimeException("busiRole[" + i + "]: " + ResManager.loadKDString("“编码”[%s]已存在。", "BusiRoleService_5", SYSTERM_TYPE, new Object[]{number}));
            }
            if (!reqNameSet.add(name)) {
                throw new RuntimeException("busiRole[" + i + "]: " + ResManager.loadKDString("“名称”[%s]已存在。", "BusiRoleService_6", SYSTERM_TYPE, new Object[]{name}));
            }
            String remark = busiRole.getRemark();
            String type = busiRole.getType();
            // The user and language are read again for each role but stay the same for the whole
            // request. The language name becomes flocaleid of the locale row.
            long currUserId = RequestContext.get().getCurrUserId();
            String localeName = RequestContext.get().getLang().name();

            // 业务角色
            t_perm_bizrole_params.add(new Object[]{bizroleIds[i],bizroleIds[i],number,type,'C','1',new Date(),currUserId,new Date(),currUserId,name,remark});
            // 业务角色国际化
            t_perm_bizrole_l_params.add(new Object[]{bizrole_l_Ids[i],bizroleIds[i],localeName,name,remark});

            // 通用角色
            Set<String> comRoleSet = busiRole.getComRoleSet();
            // One entry id per common role. By now comRoleSet has been replaced inside
            // addOrUpdateBusiroleCheck with only the ids found in perm_role, so the id count
            // matches the rows added.
            long[] bizrolecomrole_Ids = DB.genLongIds("t_perm_bizrolecomrole",comRoleSet.size());
            // index walks the ids just generated for the current child set. It is set back to 0
            // before each later set, because every set gets its own id array.
            int index = 0;
            for (String comRoleId : comRoleSet) {
                // Every child row is written with fseq 0. Common-role links are written with
                // fenable '1', so new links start enabled.
                t_perm_bizrolecomrole_params.add(new Object[]{bizrolecomrole_Ids[index++],bizroleIds[i],0,comRoleId,'1'});
            }

            // 业务角色权限
            index = 0;
            // Own permission items and disabled items go to two tables with the same columns: item
            // id, entity number stored as fentitytypeid, and app id. getBusiRolePermOrDisPerm
            // later joins on these two values.
            Set<PermItem> bizrolePermSet = busiRole.getBizrolePermSet();
            // size() is called on the set straight away, so a null permission set fails with
            // NullPointerException before any SQL runs. addOrUpdateBusiroleCheck tests the
            // common-role and dimension sets but not this one.
            long[] bizroleperm_Ids = DB.genLongIds("t_perm_bizroleperm",bizrolePermSet.size());
            for (PermItem permItem : bizrolePermSet) {
                t_perm_bizroleperm_params.add(new Object[]{bizroleperm_Ids[index++],bizroleIds[i],0,permItem.getPermItemId(),
                        permItem.getEntityNumber(),permItem.getAppId()});
            }

            // 业务角色禁用权限
            index = 0;
            // Same rule for the disabled set: it must be non-null, and it may be empty, in which
            // case the role simply adds no disabled rows.
            Set<PermItem> disPermSet = busiRole.getDisPermSet();
            long[] bizroledisperm_Ids = DB.genLongIds("t_perm_bizroledisperm",disPermSet.size());
            for (PermItem permItem : disPermSet) {
                t_perm_bizroledisperm_params.add(new Object[]{bizroledisperm_Ids[index++],bizroleIds[i],0,permItem.getPermItemId(),
                        permItem.getEntityNumber(),permItem.getAppId()});
            }

            // 业务角色隔离维度
            index = 0;
            // Each dimension row stores the dimension id as forgid, the include-subordinates flag
            // and the dimension type. The check has already made sure this set is not empty.
            Set<Dim> dimSet = busiRole.getDimSet();
            long[] bizroleorg_Ids = DB.genLongIds("t_perm_bizroleorg",dimSet.size());
            for (Dim dim : dimSet) {
                // The dimension type is kept per row. getDimObjs later reads only the rows whose
                // type is bos_org and expands the ones flagged to include subordinates.
                t_perm_bizroleorg_params.add(new Object[]{bizroleorg_Ids[index++],bizroleIds[i],0,dim.getDimId(),
                        dim.getIncludeSub(),dim.getDimType()});
            }

        }

        // The column order here sets the order of each Object[] built in the loop: the id twice,
        // number, user type, status 'C', enable '1', create time and creator, modify time and
        // modifier, name, description.
        String t_perm_bizrole_sql = "insert into t_perm_bizrole (fid, fmasterid, fnumber, fusertype, fstatus, fenable, fcreatetime, fcreatorid, fmodifytime, fmodifierid, fname, fdescription)"
                + " values (?,?,?,?,?,?,?,?,?,?,?,?)";
        String t_perm_bizrole_l_sql = "insert into t_perm_bizrole_l (fpkid,fid,flocaleid,fname,fdescription)"
                + " values (?,?,?,?,?)";
        String t_perm_bizrolecomrole_sql = "insert into t_perm_bizrolecomrole (fentryid, fid, fseq, froleid, fenable)"
                + " values (?,?,?,?,?)";
        String t_perm_bizroleperm_sql = "insert into t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid)"
                + " values (?,?,?,?,?,?)";
        String t_perm_bizroledisperm_sql = "insert into t_perm_bizroledisperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid)"
                + " values (?,?,?,?,?,?)";
        String t_perm_bizroleorg_sql = "insert into t_perm_bizroleorg (fentryid, fid, fseq, forgid, fisincludesuborg, fdimtype)"
                + " values (?,?,?,?,?,?)";

        // 开启新事务，保存业务角色及其相关表
        try (TXHandle h = TX.requiresNew()){
            // requiresNew gives these six batches their own transaction, apart from any
            // transaction the caller holds, so they are written or rolled back together. On an
            // exception the handle is marked for rollback, the error is logged, and its message
            // comes back as a failed PermResult instead of being thrown.
            try {
                // All six batches use the permission route. Every child row points at its role
                // through fid, which holds the id generated for that role before the loop.
                DB.executeBatch(DBRoute.permission,t_perm_bizrole_sql,t_perm_bizrole_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizrole_l_sql,t_perm_bizrole_l_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizrolecomrole_sql,t_perm_bizrolecomrole_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizroleperm_sql,t_perm_bizroleperm_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizroledisperm_sql,t_perm_bizroledisperm_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizroleorg_sql,t_perm_bizroleorg_params);
                // The ok result is returned from inside the inner try. The outer
                // try-with-resources still closes the transaction handle on the way out.
                return PermResult.ok();
            }catch (Exception e){
                // Marking the handle, rather than rethrowing, means a database error reaches the
                // caller as a failed result with a message, while the handle decides the outcome
                // when it closes.
                h.markRollback();
                log.warn("BusiRoleService.add error.",e);
                return PermResult.fail(e.getMessage());
            }
        }
    }

    /**
     * Updates existing roles. The header and current-locale rows are changed in place. The
     * common-role, permission, disabled-permission and dimension rows are deleted and written
     * again from the request, so the request must carry the full child sets, not just the changes.
     * Each role needs a non-zero id and passes the same checks as add; a number or name held by a
     * different stored role is rejected.
     */
    public PermResult update(BusiRoleAddOrUpdateReq req) {

        // Update is checked against its own permission item id on the same form, separate from the
        // ones used by add and del.
        super.checkPerm("perm_busirole","4715a0df000000ac",req);
        super.commonValidate(req, Update.class, PermLog.class);

        List<BusiRole> busiRoleList = req.getBusiRoleList();
        List<Object[]> t_perm_bizrole_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizrole_l_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizrolecomrole_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizroleperm_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizroledisperm_params = new ArrayList(busiRoleList.size());
        List<Object[]> t_perm_bizroleorg_params = new ArrayList(busiRoleList.size());

        // Collects the ids whose child rows deleteBusiRoles clears inside the transaction before
        // the rows are inserted again.
        Set<Long> busiRoleIds = new HashSet<>(busiRoleList.size());

        for (int i = 0 ;i < busiRoleList.size(); i++) {
            BusiRole busiRole = busiRoleList.get(i);
            Long id = busiRole.getId();
            // Both null and 0L count as a missing id here, whereas add only rejects a non-null id.
            if (id == null || id == 0L) {
                throw new RuntimeException("busiRole[" + i + "]: " + ResManager.loadKDString("更新业务角色需要传入id，请确认传入参数。", "BusiRoleService_1", SYSTERM_TYPE, new Object[0]));
            }

            // 校验参数的合法性
            addOrUpdateBusiroleCheck(busiRole,i);

            // The id is added only after the checks pass, so a failing role throws before anything
            // is queued for deletion.
            busiRoleIds.add(id);

            String number = busiRole.getNumber();
            String name = busiRole.getName();
            String remark = busiRole.getRemark();
            String type = busiRole.getType();
            // The current language picks which locale row is updated below. Other languages keep
            // their stored name and description.
            long currUserId = RequestContext.get().getCurrUserId();
            String localeName = RequestContext.get().getLang().name();

            // 业务角色
            t_perm_bizrole_params.add(new Object[]{number,type,new Date(),currUserId,name,remark,id});
            // 业务角色国际化
            t_perm_bizrole_l_params.add(new Object[]{name,remark,id,localeName});

            // 通用角色
            Set<String> comRoleSet = busiRole.getComRoleSet();
            // New entry ids are generated even for children that already existed, because the old
            // child rows are deleted and replaced rather than matched.
            long[] bizrolecomrole_Ids = DB.genLongIds("t_perm_bizrolecomrole",comRoleSet.size());
            int index = 0;
            for (String comRoleId : comRoleSet) {
                t_perm_bizrolecomrole_params.add(new Object[]{bizrolecomrole_Ids[index++],id,0,comRoleId,'1'});
            }

            // 业务角色权限
            index = 0;
            Set<PermItem> bizrolePermSet = busiRole.getBizrolePermSet();
            long[] bizroleperm_Ids = DB.genLongIds("t_perm_bizroleperm",bizrolePermSet.size());
            for (PermItem permItem : bizrolePermSet) {
                t_perm_bizroleperm_params.add(new Object[]{bizroleperm_Ids[index++],id,0,permItem.getPermItemId(),
                        permItem.getEntityNumber(),permItem.getAppId()});
            }

            // 业务角色禁用权限
            index = 0;
            Set<PermItem> disPermSet = busiRole.getDisPermSet();
            long[] bizroledisperm_Ids = DB.genLongIds("t_perm_bizroledisperm",disPermSet.size());
            for (PermItem permItem : disPermSet) {
                t_perm_bizroledisperm_params.add(new Object[]{bizroledisperm_Ids[index++],id,0,permItem.getPermItemId(),
                        permItem.getEntityNumber(),permItem.getAppId()});
            }

            // 业务角色隔离维度
            index = 0;
            Set<Dim> dimSet = busiRole.getDimSet();
            long[] bizroleorg_Ids = DB.genLongIds("t_perm_bizroleorg",dimSet.size());
            for (Dim dim : dimSet) {
                t_perm_bizroleorg_params.add(new Object[]{bizroleorg_Ids[index++],id,0,dim.getDimId(),
                        dim.getIncludeSub(),dim.getDimType()});
            }

        }

        // Values per role are number, type, modify time, modifier, name and description, then the
        // id for the where clause. Create time, creator, status and enable keep their stored
        // values.
        String t_perm_bizrole_sql = "update t_perm_bizrole set fnumber = ?, fusertype = ? , fmodifytime = ?, fmodifierid = ?, fname = ?, fdescription = ? "
                + "where fid = ? ";
        // Only the row in the caller's language is touched. The parameter order (name,
        // description, id, locale) is what the fallback insert below reads back by index.
        String t_perm_bizrole_l_sql = "update t_perm_bizrole_l set fname = ? ,fdescription = ? "
                + "where fid = ? and flocaleid = ? ";
        String t_perm_bizrolecomrole_sql = "insert into t_perm_bizrolecomrole (fentryid, fid, fseq, froleid, fenable)"
                + " values (?,?,?,?,?)";
        String t_perm_bizroleperm_sql = "insert into t_perm_bizroleperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid)"
                + " values (?,?,?,?,?,?)";
        String t_perm_bizroledisperm_sql = "insert into t_perm_bizroledisperm (fentryid, fid, fseq, fpermitemid,fentitytypeid, fbizappid)"
                + " values (?,?,?,?,?,?)";
        String t_perm_bizroleorg_sql = "insert into t_perm_bizroleorg (fentryid, fid, fseq, forgid, fisincludesuborg, fdimtype)"
                + " values (?,?,?,?,?,?)";

        // 开启新事务，先删掉业务角色的相关表，再重新保存
        try (TXHandle h = TX.requiresNew()){
            // Within one new transaction: child rows are cleared first, then the header and locale
            // rows are updated, then the children are inserted again. Passing false keeps the
            // header and locale rows. deleteBusiRoles opens its work with TX.required, so it joins
            // this transaction and its deletes are undone with the rest if a later step marks
            // rollback.
            try {
                // This also throws for an id with no row in perm_busirole. The catch below turns
                // that into a failed result, and nothing from this request is kept.
                deleteBusiRoles(busiRoleIds,false);
                DB.executeBatch(DBRoute.permission,t_perm_bizrole_sql,t_perm_bizrole_params);
                // The update counts line up with t_perm_bizrole_l_params by index. A count of 0 at
                // position j means that role had no locale row in the current language yet.
                int[] updatedL = DB.executeBatch(DBRoute.permission,t_perm_bizrole_l_sql,t_perm_bizrole_l_params);
                for (int j = 0; j < updatedL.length; j++) {
                    // a locale without a row yet gets one
                    if (updatedL[j] == 0) {
                        // The insert values are taken back out of the update row: index 2 is the
                        // role id, 3 the locale name, 0 the name and 1 the description. Example:
                        // {Sales, desc, 1001, L} becomes an insert of (new id, 1001, L, Sales,
                        // desc).
                        Object[] localeRow = t_perm_bizrole_l_params.get(j);
                        DB.execute(DBRoute.permission, "insert into t_perm_bizrole_l (fpkid,fid,flocaleid,fname,fdescription) values (?,?,?,?,?)",
                                new Object[]{DB.genStringId("t_perm_bizrole_l"), localeRow[2], localeRow[3], localeRow[0], localeRow[1]});
                    }
                }
                // The child inserts follow the same statements and column order as in add, now
                // keyed by the role's existing id.
                DB.executeBatch(DBRoute.permission,t_perm_bizrolecomrole_sql,t_perm_bizrolecomrole_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizroleperm_sql,t_perm_bizroleperm_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizroledisperm_sql,t_perm_bizroledisperm_params);
                DB.executeBatch(DBRoute.permission,t_perm_bizroleorg_sql,t_perm_bizroleorg_params);
                return PermResult.ok();
            }catch (Exception e){
                // As in add: mark rollback, log, and return the message as a failed PermResult.
                h.markRollback();
                log.warn("BusiRoleService.update error.",e);
                return PermResult.fail(e.getMessage());
            }
        }
    }

    /**
     * Deletes roles by id after checking that none is still assigned to a user or a user group. A
     * reference throws RuntimeException out of this method before anything is deleted. The
     * deletion removes the header, locale and all child rows. An unknown id or a SQL error is
     * logged and returned as a failed PermResult.
     */
    public PermResult del(BusiRoleDelReq req) {

        super.checkPerm("perm_busirole","4715e1f1000000ac",req);
        super.commonValidate(req, Default.class);

        Set<Long> busiRoleIdSet = req.getBusiRoleIdSet();
        // Each id is checked before any delete starts, so one referenced role stops the whole
        // batch and no role in it is removed.
        for (Long busiRoleId : busiRoleIdSet) {
            // 业务角色及其他表中引用校验
            delBusiRoleCheck(busiRoleId);
        }
        try {
            // true also removes the t_perm_bizrole and t_perm_bizrole_l rows. deleteBusiRoles
            // rethrows a SQL error as KDBizException, which the catch below turns into a failed
            // result.
            deleteBusiRoles(busiRoleIdSet,true);
            return PermResult.ok();
        }catch (Exception e){
            // By now deleteBusiRoles has already marked its transaction for rollback; only the
            // message is passed back and the full error goes to the log.
            log.warn("BusiRoleService.del error.",e);
            return PermResult.fail(e.getMessage());
        }

    }

    /**
     * Returns two separate sets of user ids for a role: users given the role directly in
     * perm_userbizrole, and users who belong to a user group the role is assigned to. The sets are
     * not merged, so a user can appear in both. An unknown role id throws instead of returning a
     * failed result.
     */
    public GetBusiRoleAssignedUserResp getAssignedUser(BusiRoleSearchReq req) {

        Long busiRoleId = req.getBusiRoleId();

        // QueryServiceHelper.exists on perm_busirole with the id; an id with no row throws
        // BusiRoleService_2 before any user query runs.
        if (!QueryServiceHelper.exists("perm_busirole",busiRoleId)) {
            throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE, new Object[0]));
        }

        // 业务角色被直接分配的用户
        Set<Long> directAssignedUsers = new HashSet<>();
        // Direct assignments are read through the ORM entity perm_userbizrole, filtered on its
        // bizrole field, selecting only the user field.
        DynamicObjectCollection assignedUsersCol = QueryServiceHelper.query("perm_userbizrole",
                "user",
                new QFilter[]{new QFilter("bizrole", "=",busiRoleId)});

        for (DynamicObject assignedUser : assignedUsersCol) {
            // getLong on the user field gives the user id. The HashSet drops a user listed more
            // than once.
            directAssignedUsers.add(assignedUser.getLong("user"));
        }

        // 业务角色被用户组分配的用户
        StringBuilder sql = new StringBuilder("select ugs.fuserid userid from t_perm_usrgrpbizrole ugb ")
                .append("join t_sec_usergroupstaff ugs on ugs.fusergroupid=ugb.fusrgrpid ")
                .append("where ugb.fbizroleid = ? ");

        // Group membership needs a join between the group-role table and the group staff table, so
        // it runs as raw SQL on the basedata route rather than the permission route. Example: a
        // role assigned to a group whose staff are users 7 and 9 gives {7, 9}.
        Set<Long> assignedByUserGroupUsers = DB.query(DBRoute.basedata, sql.toString(), new Object[]{busiRoleId}, (rs) -> {
            Set<Long> result = new HashSet<>(10);
            while (rs.next()) {
                result.add(rs.getLong("userid"));
            }
            return result;
        });

        GetBusiRoleAssignedUserResp getBusiRoleAssignedUserResp = new GetBusiRoleAssignedUserResp();
        getBusiRoleAssignedUserResp.setDirectAssignedUsers(directAssignedUsers);
        getBusiRoleAssignedUserResp.setAssignedByUserGroupUsers(assignedByUserGroupUsers);

        return getBusiRoleAssignedUserResp;
    }

    /**
     * Builds the role's function permissions as the union of what its enabled common roles grant
     * and the role's own items in t_perm_bizroleperm. Disabled items are not removed here;
     * getDisPerm returns them separately. Any RuntimeException, including the one for an unknown
     * role, comes back as a failed PermResult carrying the message.
     */
    public PermResult getFuncPerm(BusiRoleSearchReq req) {
        try {

            Long busiRoleId = req.getBusiRoleId();

            if (!QueryServiceHelper.exists("perm_busirole",busiRoleId)) {
                throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE, new Object[0]));
            }


            // 通用角色功能权限
            Set<String> busiRoleHasComRoleIdSet = getBusiRoleHasComRoleIdSet(busiRoleId);

            // Asks only for enabled common roles among the role's linked ids, and only for their
            // FUNC content, so field and data-rule data are not loaded.
            GetComRoleListReq comRoleListReq = new GetComRoleListReq();
            comRoleListReq.setEnable(true);
            comRoleListReq.setComRoleIdSet(busiRoleHasComRoleIdSet);
            Set<String> queryRangeSet = new HashSet<>(1);
            queryRangeSet.add(ComRoleContentEnum.FUNC.getType());
            comRoleListReq.setQueryRangeSet(queryRangeSet);

            List<ComRole> comRoleList = PermRoleHelper.getList(comRoleListReq);

            // Items are merged into a HashSet, so an item granted twice, by two common roles or by
            // a common role and the role itself, collapses according to PermItem's equals and
            // hashCode.
            Set<PermItem> funcPerms = new HashSet<>(10);
            for (ComRole comRole : comRoleList) {
                Set<PermItem> funcPermSet = comRole.getFuncPermSet();
                // A null permission set on a common role is skipped instead of being passed to
                // addAll.
                if (funcPermSet != null) {
                    funcPerms.addAll(funcPermSet);
                }
            }

            // 业务角色功能权限
            Set<PermItem> busiRolePerm = getBusiRolePermOrDisPerm(busiRoleId, false);
            funcPerms.addAll(busiRolePerm);

            // The set is empty when the role has no enabled common roles with function permissions
            // and no own items.
            return PermResult.ok(funcPerms);
        } catch (RuntimeException e) {
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Returns only the role's own disabled items from t_perm_bizroledisperm, with names in the
     * current language; common roles add nothing here. Errors, including an unknown role, come
     * back as a failed PermResult.
     */
    public PermResult getDisPerm(BusiRoleSearchReq req) {
        try {

            Long busiRoleId = req.getBusiRoleId();

            if (!QueryServiceHelper.exists("perm_busirole",busiRoleId)) {
                throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE, new Object[0]));
            }

            // 业务角色禁用权限
            Set<PermItem> disPermSet = getBusiRolePermOrDisPerm(busiRoleId, true);

            // The set is returned as is, empty when the role has no disabled rows.
            return PermResult.ok(disPermSet);
        } catch (RuntimeException e) {
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Field permissions come only from the role's enabled common roles with FIELD content; a
     * business role stores no field rows of its own. Errors come back as a failed PermResult.
     */
    public PermResult getFieldPerm(BusiRoleSearchReq req) {

        try {

            Long busiRoleId = req.getBusiRoleId();

            if (!QueryServiceHelper.exists("perm_busirole",busiRoleId)) {
                throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE, new Object[0]));
            }

            // 通用角色字段权限
            Set<String> busiRoleHasComRoleIdSet = getBusiRoleHasComRoleIdSet(busiRoleId);

            // The request restricts the lookup to the linked common role ids, to enabled roles,
            // and to FIELD content only.
            GetComRoleListReq comRoleListReq = new GetComRoleListReq();
            comRoleListReq.setComRoleIdSet(busiRoleHasComRoleIdSet);
            comRoleListReq.setEnable(true);
            Set<String> queryRangeSet = new HashSet<>(1);
            queryRangeSet.add(ComRoleContentEnum.FIELD.getType());
            comRoleListReq.setQueryRangeSet(queryRangeSet);

            List<ComRole> comRoleList = PermRoleHelper.getList(comRoleListReq);

            // Field permissions from several common roles are merged into one HashSet, so repeats
            // collapse by FieldPerm equality.
            Set<FieldPerm> fieldPerms = new HashSet<>(10);
            for (ComRole comRole : comRoleList) {
                Set<FieldPerm> fieldPermSet = comRole.getFieldPermSet();
                if (fieldPermSet != null) {
                    fieldPerms.addAll(fieldPermSet);
                }
            }

            return PermResult.ok(fieldPerms);
        } catch (RuntimeException e) {
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Collects the NewDrPerm and NewDrPrPerm entries of the role's enabled common roles with NEWDR
     * content into two sets on one response. Unlike the other getters, this one throws for an
     * unknown role instead of returning a failed result.
     */
    public GetBusiRoleDataRuleResp getDataRule(BusiRoleSearchReq req) {
        Long busiRoleId = req.getBusiRoleId();

        if (!QueryServiceHelper.exists("perm_busirole",busiRoleId)) {
            throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE, new Object[0]));
        }

        // 通用角色数据规则
        Set<String> busiRoleHasComRoleIdSet = getBusiRoleHasComRoleIdSet(busiRoleId);

        // Same request shape as the function and field getters, but only NEWDR content is
        // requested.
        GetComRoleListReq comRoleListReq = new GetComRoleListReq();
        comRoleListReq.setComRoleIdSet(busiRoleHasComRoleIdSet);
        comRoleListReq.setEnable(true);
        Set<String> queryRangeSet = new HashSet<>(1);
        queryRangeSet.add(ComRoleContentEnum.NEWDR.getType());
        comRoleListReq.setQueryRangeSet(queryRangeSet);

        List<ComRole> comRoleList = PermRoleHelper.getList(comRoleListReq);

        GetBusiRoleDataRuleResp busiRoleDataRuleResp = new GetBusiRoleDataRuleResp();

        Set<NewDrPerm> newDrPermSet = new HashSet<>(10);
        Set<NewDrPrPerm> newDrPrPermSet = new HashSet<>(10);

        // Both sets are filled in one pass over the common roles. A null set on a role is skipped.
        for (ComRole comRole : comRoleList) {

            Set<NewDrPerm> comRoleNewDrPermSet = comRole.getNewDrPermSet();
            if (comRoleNewDrPermSet != null) {
                newDrPermSet.addAll(comRoleNewDrPermSet);
            }

            Set<NewDrPrPerm> comRoleNewDrPrPermSet = comRole.getNewDrPrPermSet();
            if (comRoleNewDrPrPermSet != null) {
                newDrPrPermSet.addAll(comRoleNewDrPrPermSet);
            }
        }

        // Both sets are set on the response even when empty, so a caller gets empty sets rather
        // than null for a role without data rules.
        busiRoleDataRuleResp.setNewDrPermSet(newDrPermSet);
        busiRoleDataRuleResp.setNewDrPrPermSet(newDrPrPermSet);
        return busiRoleDataRuleResp;
    }

    /**
     * Checks one number or name against a map from stored value to role id. An empty value throws.
     * For a new role (id null), any stored match throws. For an update, a match throws only when
     * it belongs to another id, so a role may keep its own number. Example: with {R01→1001}, id
     * 1001 with R01 passes and id 1002 with R01 throws BusiRoleService_5. isNum picks the number
     * or the name message.
     */
    private void checkNumOrNameRepeated(Long id, String prop, Map<String, Long> existPropMap , int index ,boolean isNum) {

        if (StringUtils.isEmpty(prop)) {
            String mes = isNum ? ResManager.loadKDString("存在“编码”为空的数据。", "BusiRoleService_3", SYSTERM_TYPE, new Object[0])
                    : ResManager.loadKDString("存在“名称”为空的数据。", "BusiRoleService_4", SYSTERM_TYPE, new Object[0]);
            throw new RuntimeException("busiRole[" + index + "]: " +  mes);
        }

        // For new roles only the keys matter; the ids are read in the update branch.
        Set<String> existPropSet = existPropMap.keySet();

        // A null id marks a new role: add passes none, and update has already rejected a null id
        // before calling the check.
        if (id == null) {
            if (existPropSet.contains(prop)) {
                String mes = isNum ? ResManager.loadKDString("“编码”[%s]已存在。", "BusiRoleService_5", SYSTERM_TYPE, new Object[]{prop})
                        : ResManager.loadKDString("“名称”[%s]已存在。", "BusiRoleService_6", SYSTERM_TYPE, new Object[]{prop});
                throw new RuntimeException("busiRole[" + index + "]: " +  mes);
            }
        } else {

            // A stored id of null or 0 is not counted as a clash, so only a real id different from
            // the one being updated fails.
            Long existId = existPropMap.get(prop);

            if (existId != null && existId != 0L) {
                if (!existId.equals(id)) {
                    String mes = isNum ? ResManager.loadKDString("“编码”[%s]已存在。", "BusiRoleService_5", SYSTERM_TYPE, new Object[]{prop})
                            : ResManager.loadKDString("“名称”[%s]已存在。", "BusiRoleService_6", SYSTERM_TYPE, new Object[]{prop});
                    throw new RuntimeException("busiRole[" + index + "]: " + mes);
                }
            }

        }
        existPropMap.put(prop,id);
    }

    /**
     * Checks one role of an add or update request and throws on the first problem found. It checks
     * the user types, the number and name against all stored roles, the common roles against
     * perm_role, and that the dimension set is not empty. It also replaces the role's comRoleSet
     * with only the ids found in perm_role, and the caller builds its rows from that set. Every
     * call loads all stored roles again.
     */
    private void addOrUpdateBusiroleCheck(BusiRole busiRole , int index) {

        String userType = busiRole.getType();

        // type is a comma-separated list of user type ids, for example "1,2". An empty value
        // throws before any query runs.
        if (StringUtils.isEmpty(userType)) {
            throw new RuntimeException(ResManager.loadKDString("“适用用户类型”请至少设置一种。", "BusiRoleService_7", SYSTERM_TYPE, new Object[0]));
        }

        // The error here uses no role index, unlike the number and name checks below.
        String[] userTypeSplit = userType.split(",");

        // More than five parts is rejected. Example: "1,2,3,4,5,6" splits into six parts and
        // throws BusiRoleService_8.
        if (userTypeSplit.length > 5) {
            throw new RuntimeException(ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。", "BusiRoleService_8", SYSTERM_TYPE, new Object[0]));
        }

        // Known user type ids are compared as strings, so each part must match exactly. A space,
        // as in "1, 2", makes " 2" invalid.
        List<Long> allUserTypeList = UserServiceHelper.getAllUserType(false);
        Set<String> allUserTypeSet = allUserTypeList.stream().map(String::valueOf).collect(Collectors.toSet());
        for (String userTypeOne : userTypeSplit) {
            if (!allUserTypeSet.contains(userTypeOne)){
                // This error carries the bad value as plain text rather than a localized message.
                throw new RuntimeException("type["+userTypeOne+"]invalid;");
            }
        }
        // 查出最新的权限配置
        DynamicObjectCollection busiRoleCol = QueryServiceHelper.query("perm_busirole",
                "id,number,name",
                null);

        // Maps stored number and name to role id. If two stored roles share a name, the later row
        // overwrites the earlier one. Rows with a null name are left out of the name map.
        Map<String, Long> existNumMap = new HashMap<>(busiRoleCol.size());
        Map<String, Long> existNameMap = new HashMap<>(busiRoleCol.size());
        for (DynamicObject busiRoleObj : busiRoleCol) {
            long id = busiRoleObj.getLong("id");
            existNumMap.put(busiRoleObj.getString("number"),id);
            String name = busiRoleObj.getString("name");
            if (name != null){
                existNameMap.put(name,id);
            }
        }

        // id is null for add and set for update, which picks the branch taken in
        // checkNumOrNameRepeated.
        Long id = busiRole.getId();
        String number = busiRole.getNumber();

        // 编码是否重复
        checkNumOrNameRepeated(id,number,existNumMap,index,true);

        String name = busiRole.getName();

        // 名称是否重复
        checkNumOrNameRepeated(id,name,existNameMap,index,false);

        Set<String> comRoleSet = busiRole.getComRoleSet();

        // 通用角色合法性校验
        if (comRoleSet == null || comRoleSet.isEmpty()) {
            // At least one common role is required; a null or empty set throws BusiRoleService_9.
            throw new RuntimeException("busiRole[" + index + "]: " + ResManager.loadKDString("“通用角色”不能为空。", "BusiRoleService_9", SYSTERM_TYPE, new Object[0]));
        }

        // An in filter on perm_role ids. Ids that are not found are dropped with only a debug log,
        // and the role fails only when none is found. Example: {A, B} with only A stored continues
        // with {A}.
        DynamicObjectCollection existComRoleCol = QueryServiceHelper.query("perm_role",
                "id",
                new QFilter[]{new QFilter("id", "in",comRoleSet)});


        // Only a lookup that finds no id at all stops the role; a partial match goes on.
        if (existComRoleCol.isEmpty()) {
            throw new RuntimeException("busiRole[" + index + "]: " + ResManager.loadKDString("传入的“通用角色”不存在，请确认传入参数。", "BusiRoleService_10", SYSTERM_TYPE, new Object[0]));
        }

        // Ids are read back as strings, so they compare with the request's string ids in removeAll
        // below.
        Set<String> existComRoleSet = new HashSet<>(comRoleSet.size());
        for (DynamicObject existComRole :existComRoleCol) {
            existComRoleSet.add(existComRole.getString("id"));
        }
        // removeAll changes the role's own set in place, leaving only the ids not found, for the
        // debug message. The set is then swapped for existComRoleSet.
        comRoleSet.removeAll(existComRoleSet);
        if (!comRoleSet.isEmpty()){
            log.debug("busiRole[" + index + "]: " + "传入的通用角色有一些不存在："+comRoleSet.toString());
        }

        // 设置最终合法的通用角色信息
        busiRole.setComRoleSet(existComRoleSet);

        // 隔离维度合法性校验
        Set<Dim> dimSet = busiRole.getDimSet();
        // Dimensions must be present. Their ids and types are not checked against organisation
        // data here.
        if (dimSet == null || dimSet.isEmpty()) {
            throw new RuntimeException("busiRole[" + index + "]: " + ResManager.loadKDString("“隔离维度”不能为空。", "BusiRoleService_11", SYSTERM_TYPE, new Object[0]));
        }

    }

    /**
     * Deletes the child rows of the given roles, and their header and locale rows too when
     * containBaseInfo is true. Every id must exist in perm_busirole, or it throws before any SQL.
     * The statements run under TX.required, so they join a caller's transaction as update needs. A
     * failure marks rollback and is rethrown as KDBizException.
     */
    private void deleteBusiRoles(Set<Long> busiRoleIds,boolean containBaseInfo){

        // An empty set would leave each statement as "in )" once the last character is cut below,
        // so it is rejected up front with BusiRoleService_2.
        if (busiRoleIds == null || busiRoleIds.isEmpty()) {
            throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE, new Object[0]));
        }

        // The existence check runs one query per id before any delete, so one unknown id stops the
        // whole call.
        for (Long busiRoleId : busiRoleIds) {
            if (!QueryServiceHelper.exists("perm_busirole",busiRoleId)) {
                throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”——[%s]不存在，请确认传入参数。", "BusiRoleService_12", SYSTERM_TYPE, new Object[]{busiRoleId}));
            }
        }

        // The header and locale statements stay null unless containBaseInfo is true. Each later
        // use is guarded by the same flag.
        StringBuilder t_perm_bizrole_delsql = null;
        StringBuilder t_perm_bizrole_l_delsql = null;
        StringBuilder t_perm_bizrolecomrole_delsql = new StringBuilder("delete from t_perm_bizrolecomrole where fid in (");
        StringBuilder t_perm_bizroleperm_delsql = new StringBuilder("delete from t_perm_bizroleperm where fid in (");
        StringBuilder t_perm_bizroledisperm_delsql = new StringBuilder("delete from t_perm_bizroledisperm where fid in (");
        StringBuilder t_perm_bizroleorg_delsql = new StringBuilder("delete from t_perm_bizroleorg where fid in (");

        if (containBaseInfo){
            t_perm_bizrole_delsql = new StringBuilder("delete from t_perm_bizrole where fid in (");
            t_perm_bizrole_l_delsql = new StringBuilder("delete from t_perm_bizrole_l where fid in (");
        }

        for (Long busiRoleId : busiRoleIds) {
            // Ids are written into the SQL as quoted text with a trailing comma. Example: ids 11
            // and 12 give "in ('11','12',".
            String idStr = "'" + busiRoleId + "',";
            t_perm_bizrolecomrole_delsql.append(idStr);
            t_perm_bizroleperm_delsql.append(idStr);
            t_perm_bizroledisperm_delsql.append(idStr);
            t_perm_bizroleorg_delsql.append(idStr);
            if (containBaseInfo){
                t_perm_bizrole_delsql.append(idStr);
                t_perm_bizrole_l_delsql.append(idStr);
            }
        }

        // deleteCharAt removes the last comma before the bracket closes, so "in ('11','12',"
        // becomes "in ('11','12')".
        t_perm_bizrolecomrole_delsql.deleteCharAt(t_perm_bizrolecomrole_delsql.length() - 1).append(")");
        t_perm_bizroleperm_delsql.deleteCharAt(t_perm_bizroleperm_delsql.length() - 1).append(")");
        t_perm_bizroledisperm_delsql.deleteCharAt(t_perm_bizroledisperm_delsql.length() - 1).append(")");
        t_perm_bizroleorg_delsql.deleteCharAt(t_perm_bizroleorg_delsql.length() - 1).append(")");

        // The same cut-and-close applies to the header statements only when they were built.
        if (containBaseInfo){
            t_perm_bizrole_delsql.deleteCharAt(t_perm_bizrole_delsql.length() - 1).append(")");
            t_perm_bizrole_l_delsql.deleteCharAt(t_perm_bizrole_l_delsql.length() - 1).append(")");
        }
        // 开启事务，删掉业务角色及其相关表，全成功或全失败
        try (TXHandle h = TX.required()){
            // The child tables go first, and the header and locale rows go last and only when
            // containBaseInfo is set. All six statements share the one transaction handle.
            try {
                DB.execute(DBRoute.permission,t_perm_bizrolecomrole_delsql.toString());
                DB.execute(DBRoute.permission,t_perm_bizroleperm_delsql.toString());
                DB.execute(DBRoute.permission,t_perm_bizroledisperm_delsql.toString());
                DB.execute(DBRoute.permission,t_perm_bizroleorg_delsql.toString());
                if (containBaseInfo){
                    DB.execute(DBRoute.permission,t_perm_bizrole_delsql.toString());
                    DB.execute(DBRoute.permission,t_perm_bizrole_l_delsql.toString());
                }
            }catch (Exception e){
                log.warn("BusiRoleService.deleteBusiRoles error.",e);
                h.markRollback();
                // Unlike add and update, this rethrows. Both callers, update and del, catch it and
                // return a failed PermResult.
                throw new KDBizException(e.getMessage());
            }
        }

    }

    /**
     * Throws if the role is still assigned to any user in perm_userbizrole or any user group in
     * perm_usrgrpbusirole. Both checks use the same bizrole filter. The message names the role id
     * rather than a list index.
     */
    private void delBusiRoleCheck(Long busiRoleId) {
        // 业务角色与用户引用校验
        QFilter[] qFilter = new QFilter[]{new QFilter("bizrole", "=",busiRoleId)};
        // The user check runs first, so a role referenced by both users and groups reports the
        // user message.
        if (QueryServiceHelper.exists("perm_userbizrole",qFilter)) {
            throw new RuntimeException("busiRole[" + busiRoleId + "]: " + ResManager.loadKDString("业务角色与用户存在引用，无法删除。", "BusiRoleService_13", SYSTERM_TYPE, new Object[0]));
        }

        // 业务角色与用户组引用校验
        if (QueryServiceHelper.exists("perm_usrgrpbusirole",qFilter)) {
            throw new RuntimeException("busiRole[" + busiRoleId + "]: " + ResManager.loadKDString("业务角色与用户组存在引用，无法删除。", "BusiRoleService_14", SYSTERM_TYPE, new Object[0]));
        }
    }

    /**
     * Reads every common role id linked to a role, whatever its fenable value. A role with no
     * links gives an empty set, which the callers pass on as the id filter.
     */
    private Set<String> getBusiRoleHasComRoleIdSet(Long busiRoleId){
        String sql = "select froleid from t_perm_bizrolecomrole where fid = ? ";
        // The ResultSet callback builds and returns the set, and DB.query hands it back as the
        // method's result.
        Set<String> result = DB.query(DBRoute.permission, sql, new Object[]{busiRoleId}, (rs) -> {
            Set<String> result1 = new HashSet<>(10);
            while (rs.next()) {
                result1.add(rs.getString("froleid"));
            }
            return result1;
        });

        return result;
    }

    /**
     * Loads a role's own permission or disabled items and fills in names from the metadata
     * database. The two queries run on different routes, permission and meta, so the rows are
     * joined in memory through DataSet on app id and entity number. The language from the request
     * context fills every locale placeholder.
     */
    private Set<PermItem> getBusiRolePermOrDisPerm(Long busiRoleId,boolean isDisPerm){

        Set<PermItem> result = new HashSet<>(8);

        // One language name is used for the item name and for the app, cloud and entity names.
        String localeName = RequestContext.get().getLang().name();

        StringBuilder busiRolePermSql;
        // The two tables have the same columns, so only the table name differs between the two
        // kinds.
        String tableName = isDisPerm ? "t_perm_bizroledisperm" : "t_perm_bizroleperm";

        // 业务角色权限项
        busiRolePermSql = new StringBuilder("select a.fpermitemid permitemid,p.fnumber permitemnum,pl.fname permitemname,a.fentitytypeid entnum,a.fbizappid appid ");
        busiRolePermSql .append("from ").append(tableName).append(" a ");
        // Inner joins to the permission item and its locale row mean a stored item with no name
        // row in the current language is not returned.
        busiRolePermSql .append("join t_perm_permitem p on p.fid = a.fpermitemid ");
        busiRolePermSql .append("join t_perm_permitem_l pl on (p.fid = pl.fid and pl.flocaleid = ?) ");
        busiRolePermSql .append("where a.fid = ? ");

        // 云-应用-业务对象的基础信息
        StringBuilder cloudAppEntSql = new StringBuilder("select ");

        // Lists each app with its cloud and each main entity, all through left joins, so an app
        // without a cloud or without entities still appears, with nulls. There is no where clause,
        // so each call reads all app and entity metadata.
        cloudAppEntSql.append("apprtl.fname as appname,app.fid as appid,app.fnumber as appnum, ");
        cloudAppEntSql.append("cloudl.fname as cloudname,cloud.fnumber as cloudnum,cloud.fid as cloudid, ");
        cloudAppEntSql.append("ml.fname as entname,m.fdentityid as entid,m.fnumber as entnumber ");
        cloudAppEntSql.append("from t_meta_bizapp app ");
        cloudAppEntSql.append("left join t_meta_appruntime_l apprtl on (apprtl.fappid = app.fnumber and apprtl.flocaleid = ?) ");
        cloudAppEntSql.append("left join t_meta_bizcloud cloud on app.fbizcloudid=cloud.fid ");
        cloudAppEntSql.append("left join t_meta_bizcloud_l cloudl on (cloudl.fid = cloud.fid and cloudl.flocaleid = ?) ");
        cloudAppEntSql.append("left join t_meta_mainentityinfo m on m.fbizappid = app.fid ");
        cloudAppEntSql.append("left join t_meta_mainentityinfo_l ml on (m.fid = ml.fid and ml.flocaleid = ? ) ");

        // All three DataSets are opened in one try, so they close together. The join pairs appid
        // with appid and entnum with entnumber. The first select list names the left-side columns
        // and the second names the metadata columns carried over.
        try(DataSet busiRolePermSet = DB.queryDataSet("BusiRoleService.getBusiRolePermOrDisPerm.busiRolePermSet", DBRoute.permission, busiRolePermSql.toString(),
                new Object[]{localeName,busiRoleId});

            DataSet cloudAppEntSet = DB.queryDataSet("BusiRoleService.getBusiRolePermOrDisPerm.cloudAppEntSet", DBRoute.meta, cloudAppEntSql.toString(),
                    new Object[]{localeName,localeName,localeName});

            DataSet resultSet = busiRolePermSet.join(cloudAppEntSet).on("appid", "appid").on("entnum", "entnumber")
                    .select(new String[]{"permitemid", "permitemnum", "permitemname", "entnum", "appid"},
                            new String[]{"appname","appnum","cloudname","cloudnum","cloudid","entname","entid"})
                    .finish()){

            // Each joined row becomes a new PermItem, added to a HashSet so equal items merge.
            for (Row row : resultSet){
                PermItem permItem = new PermItem();
                permItem.setPermItemId(row.getString("permitemid"));
                permItem.setPermItemName(row.getString("permitemname"));
                permItem.setPermItemNumber(row.getString("permitemnum"));
                permItem.setAppId(row.getString("appid"));
                permItem.setAppName(row.getString("appname"));
                permItem.setAppNumber(row.getString("appnum"));
                permItem.setEntityId(row.getString("entid"));
                permItem.setEntityName(row.getString("entname"));
                // The entity number comes from the role row's fentitytypeid column, which holds
                // the entity number written by add and update.
                permItem.setEntityNumber(row.getString("entnum"));
                permItem.setCloudId(row.getString("cloudid"));
                permItem.setCloudName(row.getString("cloudname"));
                permItem.setCloudNumber(row.getString("cloudnum"));
                // Entity id and name come from the metadata side, so they are present only when
                // the join found a matching entity.
                result.add(permItem);
            }
        }

        return result;
    }

    /**
     * Returns organisation ids from the role's bos_org dimension rows, plus all subordinate orgs
     * for rows flagged to include subordinates. Example: rows (100, "1") and (200, "0") give {100,
     * 200} and the subordinates of 100. Other dimension types are not returned. Errors, including
     * an unknown role, come back as a failed PermResult.
     */
    public PermResult getDimObjs(BusiRoleSearchReq req) {

        try {

            Long busiRoleId = req.getBusiRoleId();

            if (!QueryServiceHelper.exists("perm_busirole",busiRoleId)) {
                throw new RuntimeException(ResManager.loadKDString("传入的“业务角色”不存在，请确认传入参数。", "BusiRoleService_2", SYSTERM_TYPE, new Object[0]));
            }

            // result collects every org id directly; dimIncludeSub keeps only the ids whose
            // subordinates must be added.
            Set<Long> result = new HashSet<>(10);
            List<Long> dimIncludeSub = new ArrayList<>(10);

            // 业务角色隔离维度
            String sql = "select forgid,fisincludesuborg from t_perm_bizroleorg where fid = ? and fdimtype = 'bos_org' ";

            // The callback fills result and dimIncludeSub as side effects and returns null; the
            // return value of DB.query is not used.
            DB.query(DBRoute.permission, sql, new Object[]{busiRoleId}, (rs)-> {
                while (rs.next()) {
                    long orgId = rs.getLong("forgid");
                    String isIncludeSubOrg = rs.getString("fisincludesuborg");
                    // The flag is read as a string, and only exactly "1" counts as including
                    // subordinates.
                    if ("1".equals(isIncludeSubOrg)) {
                        dimIncludeSub.add(orgId);
                    }
                    result.add(orgId);
                }
                return null;
            });

            // The returned list is added to result, and the Set drops orgs that appear both
            // directly and as subordinates.
            List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(15L, dimIncludeSub, false, true);
            result.addAll(allSubordinateOrgs);

            return PermResult.ok(result);
        }catch (RuntimeException e){
            return PermResult.fail(e.getMessage());
        }
    }

    /**
     * Gathers every kind of permission for one role into one response by calling the four getters
     * in turn. The three PermResult getters turn errors into failed results, so their data is set
     * as is. getDataRule throws for an unknown role, so this method ends with that exception.
     */
    public GetBusiRoleAllPermResp getAllPerm(BusiRoleSearchReq req){

        GetBusiRoleAllPermResp resp = new GetBusiRoleAllPermResp();

        // 获取功能权限
        PermResult funcPerm = getFuncPerm(req);
        // The unchecked cast matches the Set<PermItem> passed to PermResult.ok in getFuncPerm.
        resp.setFuncPermSet((Set<PermItem>)funcPerm.getData());

        // 获取禁用权限
        PermResult disPerm = getDisPerm(req);
        // Disabled items are set beside the function set; nothing is subtracted here.
        resp.setDisPermSet((Set<PermItem>)disPerm.getData());

        // 获取字段权限
        PermResult fieldPerm = getFieldPerm(req);
        // Field permissions from the common roles are cast the same way as the sets above.
        resp.setFieldPermSet((Set<FieldPerm>) fieldPerm.getData());

        // 获取新数据规则权限
        GetBusiRoleDataRuleResp dataRule = getDataRule(req);
        // Both data-rule sets are copied from the separate response that getDataRule returns.
        resp.setNewDrPermSet(dataRule.getNewDrPermSet());
        resp.setNewDrPrPermSet(dataRule.getNewDrPrPermSet());

        return resp;
    }

    // 业务角色导入数据校验
    @Override
    public PermCheckResp beforeSaveCheck(PermBeforeSaveCheckReq req) {

        // Entry point for import checks. A null request or no beans gives a failing response with
        // empty maps. Otherwise each bean first gets an operation type from fullOperationTypeEnum.
        // doBeforeSaveCheck then records passing beans in passedMap by line number, and failures
        // by line and by role number. With failFast, the loop stops at the first failing bean.
        // Without it, every bean is checked and pass ends false if any failed.
        if (null == req) {
            return new PermCheckResp(false, new HashMap<>(1),new HashMap<>(1),new HashMap<>(1));
        }

        Map<String, BusiRoleImportBean> needCheckBeanMap = req.getNeedCheckBeanMap();
        if (null == needCheckBeanMap || needCheckBeanMap.isEmpty()) {
            return new PermCheckResp(false, new HashMap<>(1),new HashMap<>(1),new HashMap<>(1));
        }

        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // A missing parameter map is replaced with an empty one, so later lookups fall back to
        // querying each row instead of failing on null.
        if (null == checkNeedParamMap) {
            req.setCheckNeedParamMap(new HashMap<>(1));
        }

        boolean pass = true;
        // key 为行号，用于定位在第几行失败
        Map<Integer, BusiRoleImportBean> passedMap = new HashMap<>(10);
        // LinkedHashMap keeps failures in the order they were recorded, so messages come out in
        // import order.
        Map<Integer, List<String>> failedErrorMap = new LinkedHashMap<>(8);
        Map<String, List<String>> numFailedErrorMap = new LinkedHashMap<>(8);


        BusiRoleImportBean willSaveBean;

        boolean oneSuccess;
        // The failFast flag is read once here; each check method reads the same flag again from
        // the request.
        boolean failFast = req.isFailFast();
        // 根据覆盖/新增 判断当前行的操作类型
        fullOperationTypeEnum(req);

        // 循环校验，根据操作类型进行校验
        for (Map.Entry<String, BusiRoleImportBean> one : needCheckBeanMap.entrySet()) {
            // Beans are taken in the map's iteration order, which sets the order of the failures
            // recorded.
            willSaveBean = one.getValue();
            try {
                oneSuccess = doBeforeSaveCheck(req,willSaveBean,passedMap,failedErrorMap,numFailedErrorMap);
                // Success, or any result without failFast, continues, and a failure without
                // failFast sets pass to false. Only a failure under failFast reaches the break.
                // Example: bean A fails and bean B passes with failFast off: both are checked and
                // pass ends false.
                if (oneSuccess || ! failFast) {
                    if (! oneSuccess && ! failFast) {
                        pass = false;
                    }
                    continue;
                }

                pass = false;
                break;
            } catch (Throwable throwable) {
                // An exception thrown by a check is logged and then rethrown unchanged, so no
                // response is built for that request.
                log.warn(throwable);
                throw throwable;
            }
        }
        // The extension hook runs after the loop, whether or not it stopped early.
        super.beforeSaveCheckExt(req);
        return new PermCheckResp(pass,passedMap,failedErrorMap,numFailedErrorMap);
    }

    /**
     * Runs the shared checks and then the ADD or UPDATE checks. With failFast, a failing shared
     * check returns at once. Without an operation type, the shared result is returned and nothing
     * is put in passedMap, so that bean never passes. The specific check receives the shared
     * result and adds the bean to passedMap only when both succeed.
     */
    private boolean doBeforeSaveCheck(PermBeforeSaveCheckReq req, BusiRoleImportBean willSaveBean,
                                      Map<Integer, BusiRoleImportBean> passedMap,
                                      Map<Integer, List<String>> failedErrorMap,
                                      Map<String, List<String>> numFailedErrorMap) {
        boolean checkResult = importCommonCheck(req, willSaveBean, failedErrorMap,numFailedErrorMap);
        boolean failFast = req.isFailFast();
        if (failFast && !checkResult) {
            return checkResult;
        }
        // The type was set by fullOperationTypeEnum. It is null only when the import mode matched
        // none of NEW, OVERRIDE or OVERRIDENEW.
        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        if (null == operationTypeEnum) {
            return checkResult;
        }
        // Types other than ADD and UPDATE keep the shared result and are never added to passedMap.
        switch (operationTypeEnum){
            case ADD:
                checkResult = newImportCheck(req, willSaveBean, passedMap, failedErrorMap,numFailedErrorMap, checkResult);
                break;
            case UPDATE:
                checkResult = overrideImportCheck(req,willSaveBean,passedMap,failedErrorMap,numFailedErrorMap,checkResult);
                break;
            default:
                break;
        }
        return checkResult;
    }

    /**
     * Checks a bean that updates an existing role. The match fields must be given, and when they
     * include number, the number must name a stored role. In each child list, a row without an
     * entry id is an append and fails if an identical row is already stored. A row with an entry
     * id is an update and fails unless that entry belongs to the role. Passing beans go into
     * passedMap under the role's line number.
     */
    private boolean overrideImportCheck(PermBeforeSaveCheckReq req, BusiRoleImportBean willSaveBean,
                                        Map<Integer, BusiRoleImportBean> passedMap,
                                        Map<Integer, List<String>> failedErrorMap,
                                        Map<String, List<String>> numFailedErrorMap,
                                        boolean commonCheckResult) {
        boolean checkResult = true;
        boolean failFast = req.isFailFast();
        int roleLineNum = willSaveBean.getLineNum();
        String roleNum = willSaveBean.getNumber();
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // keyFieldList holds the fields used to match import rows to stored roles; an empty list
        // fails the bean.
        List<String> keyFieldList = req.getKeyFieldList();
        if (null == keyFieldList || keyFieldList.isEmpty()) {
            wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("更新导入匹配字段下拉列表值不能为空。", "ComRoleService_17", SYSTERM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return commonCheckResult && checkResult;
            }
        } else {
            // number is the only match field checked here; other entries in keyFieldList get no
            // lookup.
            if (keyFieldList.contains("number") && StringUtils.isEmpty(roleNum)) {
                wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("更新已有数据时，编码不能为空。", "ComRoleService_18", SYSTERM_TYPE, new Object[0]));
                checkResult = false;
                if (failFast) {
                    return commonCheckResult && checkResult;
                }
            }
            if (keyFieldList.contains("number") && StringUtils.isNotEmpty(roleNum)) {
                // Uses the preloaded roleNumberBusiRoleMap when present, else queries just this
                // number. A preloaded map must cover every number in the import, or stored roles
                // would look missing.
                Map<String, Set<BusiRole>> roleNumberBusiRoleMap = null == checkNeedParamMap.get("roleNumberBusiRoleMap") ? PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(roleNum), "number") : (Map)checkNeedParamMap.get("roleNumberBusiRoleMap");
                Set<BusiRole> busiRoles = roleNumberBusiRoleMap.get(roleNum);
                if (null == busiRoles || busiRoles.isEmpty()) {
                    wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("业务角色编码“%1$s”不存在。", "BusiRoleService_19", SYSTERM_TYPE, new Object[0]), roleNum));
                    checkResult = false;
                    if (failFast) {
                        return commonCheckResult && checkResult;
                    }
                }
            }
        }
        // Stored child sets come from the same preload-or-query pattern keyed by role number. When
        // the role has no stored rows the set is null, and neither appends nor updates are
        // rejected.
        List<BusiRoleComRole> comRoleList = willSaveBean.getComRoleList();
        if (null != comRoleList && ! comRoleList.isEmpty()) {
            Map<String, Set<BusiRoleComRole>> comRoleSetMap = null == checkNeedParamMap.get("comRoleSetMap") ? PermBusiRoleHelper.getComRoleSetMap(Sets.newHashSet(roleNum), "number") : (Map)checkNeedParamMap.get("comRoleSetMap");
            Set<BusiRoleComRole> comRoleSet = comRoleSetMap.get(roleNum);
            for (BusiRoleComRole comRole : comRoleList) {
                int lineNum = comRole.getLineNum();
                String entryId = comRole.getEntryId();
                if (StringUtils.isEmpty(entryId)){
                    if (null != comRoleSet && ! comRoleSet.isEmpty()) {
                        // Two common-role rows count as the same when role number and common role
                        // number both match. Example: appending common role CR1 to a role that
                        // already has CR1 fails with BusiRoleService_20.
                        BusiRoleComRole first = comRoleSet.stream().filter(
                                x -> Objects.equals(comRole.getBusiRoleNum(), x.getBusiRoleNum())
                                        && Objects.equals(comRole.getComRoleNumber(), x.getComRoleNumber())
                        ).findFirst().orElse(null);
                        if (null != first) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("已存在相同通用角色，无法追加。", "BusiRoleService_20", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                } else {
                    if (null != comRoleSet && ! comRoleSet.isEmpty()) {
                        // An update row must point at an entry id already stored for this role.
                        // The id set is rebuilt for each row.
                        Set<String> comRoleEntryIdSet = comRoleSet.stream().map(BusiRoleComRole::getEntryId).collect(Collectors.toSet());
                        if (! comRoleEntryIdSet.contains(entryId)) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("此业务角色没有该通用角色，无法更新数据。", "BusiRoleService_21", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                }
            }
        }
        // Dimension rows follow the same append and update rules, using their own preloaded key
        // dimObjSetMap.
        List<BusiRoleDimObj> dimObjList = willSaveBean.getDimObjList();
        if (null != dimObjList && ! dimObjList.isEmpty()) {
            Map<String, Set<BusiRoleDimObj>> dimObjSetMap = null == checkNeedParamMap.get("dimObjSetMap") ? PermBusiRoleHelper.getDimObjSetMap(Sets.newHashSet(roleNum), "number") : (Map)checkNeedParamMap.get("dimObjSetMap");
            Set<BusiRoleDimObj> dimObjSet = dimObjSetMap.get(roleNum);
            for (BusiRoleDimObj dimObj : dimObjList) {
                int lineNum = dimObj.getLineNum();
                String entryId = dimObj.getEntryId();
                if (StringUtils.isEmpty(entryId)){
                    if (null != dimObjSet && ! dimObjSet.isEmpty()) {
                        // Dimension rows match on role number, small dimension type and dimension
                        // number. The include-subordinates flag is not compared, so a row that
                        // changes only that flag needs an entry id.
                        BusiRoleDimObj first = dimObjSet.stream().filter(
                                x -> Objects.equals(dimObj.getBusiRoleNum(), x.getBusiRoleNum())
                                && Objects.equals(dimObj.getDimTypeSmall(), x.getDimTypeSmall())
                                && Objects.equals(dimObj.getDimNum(), x.getDimNum())
                        ).findFirst().orElse(null);
                        if (null != first) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("已存在相同权限控制对象信息，无法追加。", "BusiRoleService_22", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                } else {
                    if (null != dimObjSet && ! dimObjSet.isEmpty()) {
                        // Entry ids of stored dimension rows decide whether an update row is
                        // accepted.
                        Set<String> dimObjeEntryIdSet = dimObjSet.stream().map(BusiRoleDimObj::getEntryId).collect(Collectors.toSet());
                        if (! dimObjeEntryIdSet.contains(entryId)) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("此业务角色没有该权限控制对象信息，无法更新数据。", "BusiRoleService_23", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                }
            }
        }
        // Extra permissions use the bcFuncPermSetMap key for the preload-or-query lookup.
        List<BusiRoleBcFuncPerm> bcFuncPermList = willSaveBean.getBcFuncPermList();
        if (null != bcFuncPermList && ! bcFuncPermList.isEmpty()) {
            Map<String, Set<BusiRoleBcFuncPerm>> bcFuncPermSetMap = null == checkNeedParamMap.get("bcFuncPermSetMap") ? PermBusiRoleHelper.getBcFuncPermSetMap(Sets.newHashSet(roleNum), "number") : (Map)checkNeedParamMap.get("bcFuncPermSetMap");
            Set<BusiRoleBcFuncPerm> bcFuncPermSet = bcFuncPermSetMap.get(roleNum);
            for (BusiRoleBcFuncPerm bcFuncPerm : bcFuncPermList) {
                // Null entries are skipped in both permission lists, while the common-role and
                // dimension loops read every entry.
                if (null == bcFuncPerm) {
                    continue;
                }
                int lineNum = bcFuncPerm.getLineNum();
                String entryId = bcFuncPerm.getEntryId();
                if (StringUtils.isEmpty(entryId)){
                    if (null != bcFuncPermSet && ! bcFuncPermSet.isEmpty()) {
                        // Extra permissions match on role number, app number, entity number and
                        // permission item number.
                        BusiRoleBcFuncPerm first = bcFuncPermSet.stream().filter(
                                x -> Objects.equals(bcFuncPerm.getBusiRoleNum(), x.getBusiRoleNum())
                                && Objects.equals(bcFuncPerm.getAppNumber(), x.getAppNumber())
                                && Objects.equals(bcFuncPerm.getEntityNumber(), x.getEntityNumber())
                                && Objects.equals(bcFuncPerm.getPermItemNumber(), x.getPermItemNumber())
                        ).findFirst().orElse(null);
                        if (null != first) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("已存在相同补充权限，无法追加。", "BusiRoleService_24", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                } else {
                    if (null != bcFuncPermSet && ! bcFuncPermSet.isEmpty()) {
                        // An update row must carry an entry id found among the role's stored extra
                        // permissions.
                        Set<String> bcEntryIdSet = bcFuncPermSet.stream().map(BusiRoleBcFuncPerm::getEntryId).collect(Collectors.toSet());
                        if (! bcEntryIdSet.contains(entryId)) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("此业务角色没有该补充权限，无法更新数据。", "BusiRoleService_25", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                }
            }
        }
        // Disabled permissions use the disFuncPermSetMap key and the same append and update rules.
        List<BusiRoleDisFuncPerm> disFuncPermList = willSaveBean.getDisFuncPermList();
        if (null != disFuncPermList && ! disFuncPermList.isEmpty()) {
            Map<String, Set<BusiRoleDisFuncPerm>> disFuncPermSetMap = null == checkNeedParamMap.get("disFuncPermSetMap") ? PermBusiRoleHelper.getDisFuncPermSetMap(Sets.newHashSet(roleNum), "number") : (Map)checkNeedParamMap.get("disFuncPermSetMap");
            Set<BusiRoleDisFuncPerm> disFuncPermSet = disFuncPermSetMap.get(roleNum);
            for (BusiRoleDisFuncPerm disFuncPerm : disFuncPermList) {
                if (null == disFuncPerm) {
                    continue;
                }
                int lineNum = disFuncPerm.getLineNum();
                String entryId = disFuncPerm.getEntryId();
                if (StringUtils.isEmpty(entryId)){
                    if (null != disFuncPermSet && ! disFuncPermSet.isEmpty()) {
                        // The same four-field match as for extra permissions, against the stored
                        // disabled set.
                        BusiRoleDisFuncPerm first = disFuncPermSet.stream().filter(
                                x -> Objects.equals(disFuncPerm.getBusiRoleNum(), x.getBusiRoleNum())
                                        && Objects.equals(disFuncPerm.getAppNumber(), x.getAppNumber())
                                        && Objects.equals(disFuncPerm.getEntityNumber(), x.getEntityNumber())
                                        && Objects.equals(disFuncPerm.getPermItemNumber(), x.getPermItemNumber())
                        ).findFirst().orElse(null);
                        if (null != first) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("已存在相同禁用权限，无法追加。", "BusiRoleService_26", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                } else {
                    if (null != disFuncPermSet && ! disFuncPermSet.isEmpty()) {
                        // The entry id must belong to one of the role's stored disabled rows.
                        Set<String> bcEntryIdSet = disFuncPermSet.stream().map(BusiRoleDisFuncPerm::getEntryId).collect(Collectors.toSet());
                        if (! bcEntryIdSet.contains(entryId)) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("此业务角色没有该禁用权限，无法更新数据。", "BusiRoleService_27", SYSTERM_TYPE, new Object[0]));
                            checkResult = false;
                            if (failFast) {
                                return commonCheckResult && checkResult;
                            }
                        }
                    }
                }
            }
        }

        // The result combines the shared result passed in with this method's own, so a bean that
        // fails only the shared checks is still not added.
        if (commonCheckResult && checkResult) {
            passedMap.put(roleLineNum, willSaveBean);
        }
        return commonCheckResult && checkResult;
    }

    /**
     * 新增导入校验
     */
    private boolean newImportCheck(PermBeforeSaveCheckReq req, BusiRoleImportBean willSaveBean,
                                   Map<Integer, BusiRoleImportBean> passedMap,
                                   Map<Integer, List<String>> failedErrorMap,
                                   Map<String, List<String>> numFailedErrorMap,
                                   boolean commonCheckResult) {
        // Checks a bean that creates a role. Number and name must be present, and neither may
        // already be used by a stored role. Lookups follow the preload-or-query pattern with the
        // keys roleNumberBusiRoleMap and roleNameBusiRoleMap. A bean that passes both this check
        // and the shared one goes into passedMap.
        boolean checkResult = true;
        boolean failFast = req.isFailFast();
        int roleLineNum = willSaveBean.getLineNum();
        String roleNum = willSaveBean.getNumber();
        String name = willSaveBean.getName();
        if (StringUtils.isEmpty(roleNum) || StringUtils.isEmpty(name)) {
            wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("添加新数据时，编码、名称不能为空。", "ComRoleService_27", SYSTERM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                // checkResult is false at this point, so leaving out the shared result does not
                // change the outcome.
                return checkResult;
            }
        }
        // This is the same getName value as above. It is empty only when the check above also
        // failed, which adds a second message when failFast is off.
        String currentLangRoleName = willSaveBean.getName();
        if (StringUtils.isEmpty(currentLangRoleName)) {
            wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("当前语言下未设置角色名称。", "ComRoleService_28", SYSTERM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return commonCheckResult && checkResult;
            }
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        String currentNumber = willSaveBean.getNumber();
        // Without a preload, only the current number is queried, so the map holds this number only
        // if it is stored.
        Map<String, Set<BusiRole>> roleNumberBusiRoleMap = null == checkNeedParamMap.get("roleNumberBusiRoleMap") ? PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(currentNumber), "number") : (Map)checkNeedParamMap.get("roleNumberBusiRoleMap");
        // containsKey is enough here: any entry for the number fails the bean. Example: importing
        // R01 when R01 is stored fails with BusiRoleService_17.
        if (roleNumberBusiRoleMap.containsKey(currentNumber)) {
            wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("业务角色编码“%1$s”已存在，请勿重复导入。", "BusiRoleService_17", SYSTERM_TYPE, new Object[0]), currentNumber));
            checkResult = false;
            if (failFast) {
                return commonCheckResult && checkResult;
            }
        }
        // Names are checked the same way, looked up by name rather than number.
        Map<String, Set<BusiRole>> roleNameBusiRoleMap = null == checkNeedParamMap.get("roleNameBusiRoleMap") ? PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(currentLangRoleName), "name") : (Map)checkNeedParamMap.get("roleNameBusiRoleMap");
        if (roleNameBusiRoleMap.containsKey(currentLangRoleName)) {
            wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("业务角色名称“%1$s”已存在，请勿重复导入。", "BusiRoleService_18", SYSTERM_TYPE, new Object[0]), currentLangRoleName));
            checkResult = false;
            if (failFast) {
                return commonCheckResult && checkResult;
            }
        }
        if (commonCheckResult && checkResult) {
            passedMap.put(roleLineNum, willSaveBean);
        }
        return commonCheckResult && checkResult;
    }

    /**
     * 新/覆盖导入都需要的校验逻辑
     */
    private boolean importCommonCheck(PermBeforeSaveCheckReq req, BusiRoleImportBean willSaveBean,
                                      Map<Integer, List<String>> failedErrorMap,
                                      Map<String, List<String>> numFailedErrorMap) {
        // Checks shared by add and update imports; each failure adds a message under the row's
        // line number and role number. It covers the operation type, the user type count, enable
        // and status codes, the group number, the common roles and the admin's range, dimension
        // types and objects, the include-subordinates flag, and the app, entity and item of each
        // permission row. Some checks write resolved values, such as group id and dimension
        // object, back onto the bean.
        boolean checkResult = true;
        boolean failFast = req.isFailFast();
        int roleLineNum = willSaveBean.getLineNum();
        String roleNum = willSaveBean.getNumber();

        OperationTypeEnum operationTypeEnum = willSaveBean.getOperationTypeEnum();
        if (null == operationTypeEnum) {
            // A null type is reported, but without failFast the remaining checks still run.
            wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("非法的操作类型枚举。", "ComRoleService_31", SYSTERM_TYPE, new Object[0]));
            checkResult = false;
            if (failFast) {
                return checkResult;
            }
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        // checkedUserType keeps the id list from being counted again once the name list has
        // already failed the limit, so a row gets only one length message.
        boolean checkedUserType = false;
        String userTypeName = willSaveBean.getUserTypeName();
        if (StringUtils.isNotEmpty(userTypeName)) {
            // Names are counted as split, so empty parts between commas count. Example: "a,,b"
            // counts as 3 names.
            String[] split = userTypeName.split(",");
            if (null != split && split.length > 0) {
                if (split.length > 5) {
                    wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。", "ComRoleService_4", SYSTERM_TYPE, new Object[0]));
                    checkResult = false;
                    checkedUserType = true;
                    if (failFast) {
                        return checkResult;
                    }
                }
            }
        }
        String userTypeStr = willSaveBean.getUserType();
        if (! checkedUserType && StringUtils.isNotEmpty(userTypeStr)) {
            String[] split = userTypeStr.split(",");
            if (null != split && split.length > 0) {
                // Empty parts are filtered out and duplicates collapse in the Set. Example:
                // "1,1,,2" counts as 2 ids.
                Set<String> collect = Arrays.stream(split).filter(x -> StringUtils.isNotEmpty(x)).collect(Collectors.toSet());
                split = collect.toArray(new String[0]);
                if (split.length > 5) {
                    wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("“适用用户类型”长度过长，建议勾选不超过5项。", "ComRoleService_4", SYSTERM_TYPE, new Object[0]));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
            }
        }
        String enable = willSaveBean.getEnable();
        if (StringUtils.isNotEmpty(enable)) {
            // The enable code must be a key of EnumsEnable's map, or of a preloaded enableMap. On
            // success the same value is written back.
            Map<String, String> enableMap = null == checkNeedParamMap.get("enableMap") ? EnumsEnable.getMap() : (Map)checkNeedParamMap.get("enableMap");
            if (! enableMap.containsKey(enable)) {
                wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("使用状态“%1$s”不存在。", "ComRoleService_39", SYSTERM_TYPE, new Object[0]), enable));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            } else {
                willSaveBean.setEnable(enable);
            }
        }
        String status = willSaveBean.getStatus();
        if (StringUtils.isNotEmpty(status)) {
            // Status codes are checked against EnumsDataStatus keys, or a preloaded dataStatusMap,
            // in the same way.
            Map<String, String> dataStatusMap = null == checkNeedParamMap.get("dataStatusMap") ? EnumsDataStatus.getMap() : (Map)checkNeedParamMap.get("dataStatusMap");
            if (! dataStatusMap.containsKey(status)) {
                wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("数据状态“%1$s”不存在。", "BusiRoleService_15", SYSTERM_TYPE, new Object[0]), status));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            } else {
                willSaveBean.setStatus(status);
            }
        }

        // An empty group number skips the check and leaves the bean's group id as it was.
        String groupNum = willSaveBean.getGroupNum();
        if (StringUtils.isNotEmpty(groupNum)) {
            // The group number must resolve to at least one group. The first group found sets
            // groupId on the bean, so with several matches the pick depends on the set's order.
            Map<String, Set<BusiRoleGroup>> busiRoleGroupMap = null == checkNeedParamMap.get("busiRoleGroupMap") ? BusiRoleGroupHelper.getNumberGroupMap(Sets.newHashSet(groupNum)) : (Map)checkNeedParamMap.get("busiRoleGroupMap");
            Set<BusiRoleGroup> busiRoleGroups = busiRoleGroupMap.get(groupNum);
            if (null == busiRoleGroups || busiRoleGroups.isEmpty()) {
                wrapFaildMsg(roleLineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("业务角色分组编码“%1$s”不存在。", "BusiRoleService_15", SYSTERM_TYPE, new Object[0]), groupNum));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            } else {
                BusiRoleGroup first = busiRoleGroups.stream().findFirst().orElse(null);
                if (null != first) {
                    willSaveBean.setGroupId(first.getId());
                }
            }
        }

        // An empty common role number on a row skips both the existence check and the range check.
        List<BusiRoleComRole> comRoleList = willSaveBean.getComRoleList();
        if (null != comRoleList && ! comRoleList.isEmpty()) {
            for (BusiRoleComRole busiRoleComRole : comRoleList) {
                int lineNum = busiRoleComRole.getLineNum();
                String comRoleNumber = busiRoleComRole.getComRoleNumber();
                if (StringUtils.isNotEmpty(comRoleNumber)) {
                    // Each common role number is checked for existence and then for being within
                    // the current administrator's range. Both are looked up per row unless
                    // preloaded.
                    Map<String, Set<ComRole>> comRoleNumberComRoleMap = null == checkNeedParamMap.get("comRoleNumberComRoleMap") ? PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(Sets.newHashSet(comRoleNumber), "number") : (Map)checkNeedParamMap.get("comRoleNumberComRoleMap");
                    if (! comRoleNumberComRoleMap.containsKey(comRoleNumber)) {
                        wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("通用角色编码“%1$s”不存在。", "BusiRoleService_16", SYSTERM_TYPE, new Object[0]), comRoleNumber));
                        checkResult = false;
                        if (failFast) {
                            return checkResult;
                        }
                    }
                    // The range check also runs when the existence check just failed without
                    // failFast, so a missing role can get two messages.
                    Map<String, Set<ComRole>> adminGroupRoleRangeMap = null == checkNeedParamMap.get("adminGroupRoleRangeMap") ? ComRoleService.getAdminGroupRoleRangeMap(Sets.newHashSet(comRoleNumber), "number") : (Map)checkNeedParamMap.get("adminGroupRoleRangeMap");
                    if (! adminGroupRoleRangeMap.containsKey(comRoleNumber)) {
                        wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("通用角色编码“%1$s”不在当前管理员管辖范围内。", "ComRoleService_20", SYSTERM_TYPE, new Object[0]), comRoleNumber));
                        checkResult = false;
                        if (failFast) {
                            return checkResult;
                        }
                    }
                }
            }
        }
        List<BusiRoleDimObj> dimObjList = willSaveBean.getDimObjList();
        if (null != dimObjList && ! dimObjList.isEmpty()) {
            // Large control types are loaded once for the whole list, with an all-null request,
            // when not preloaded.
            Map<String, PermCtrlType> bigPermCtrlTypeMap = null == checkNeedParamMap.get("bigPermCtrlTypeMap") ? IsoDimHelper.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null)) : (Map)checkNeedParamMap.get("bigPermCtrlTypeMap");
            for (BusiRoleDimObj dimObj : dimObjList) {
                int lineNum = dimObj.getLineNum();
                String dimTypeBig = dimObj.getDimTypeBig();
                String dimTypeSmall = dimObj.getDimTypeSmall();
                String dimNum = dimObj.getDimNum();
                if (StringUtils.isNotEmpty(dimTypeBig)) {
                    PermCtrlType bigPermCtrlType = bigPermCtrlTypeMap.get(dimTypeBig);
                    if (null == bigPermCtrlType) {
                        wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("权限控制类型编码“%1$s”不存在。", "ComRoleService_41", SYSTERM_TYPE, new Object[0]), dimTypeBig));
                        checkResult = false;
                        if (failFast) {
                            return checkResult;
                        }
                    }
                }
                // Object checks need both a small type and a number. A row missing either skips
                // the existence, object and admin range checks.
                if (StringUtils.isNotEmpty(dimTypeSmall) && StringUtils.isNotEmpty(dimNum)) {
                    Map<String, Map<String, Boolean>> dimTypeDimNumExistMap1 = null;
                    if (null == checkNeedParamMap.get("dimTypeDimNumExistMap")) {
                        // Without a preload, the existence map covers just this type and number,
                        // wrapped in a one-entry map keyed by type, so both paths read it the same
                        // way.
                        Map<String, Boolean> dimNumExistMap = PermVerifyUtil.getExistMapByNum(dimTypeSmall, Sets.newHashSet(dimNum));
                        dimTypeDimNumExistMap1 = new HashMap<>(8);
                        dimTypeDimNumExistMap1.put(dimTypeSmall, dimNumExistMap);
                    } else {
                        dimTypeDimNumExistMap1 = (Map)checkNeedParamMap.get("dimTypeDimNumExistMap");
                    }
                    // An empty outer map, or no entry for this type, counts as not found.
                    if (CollectionUtils.isEmpty(dimTypeDimNumExistMap1) || CollectionUtils.isEmpty(dimTypeDimNumExistMap1.get(dimTypeSmall))) {
                        wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", SYSTERM_TYPE, new Object[0]), dimNum));
                        checkResult = false;
                        if (failFast) {
                            return checkResult;
                        }
                    } else {
                        Map<String, Boolean> dimNumExistMap = dimTypeDimNumExistMap1.get(dimTypeSmall);
                        // A missing flag and a false flag for the number both count as not found.
                        if (null == dimNumExistMap.get(dimNum) || ! dimNumExistMap.get(dimNum).booleanValue()) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不存在。", "UserRoleService_10", SYSTERM_TYPE, new Object[0]), dimNum));
                            checkResult = false;
                            if (failFast) {
                                return checkResult;
                            }
                        }
                    }
                    // Looks up the stored dynamic object for the number and attaches the first one
                    // found to the row. No match leaves the row unchanged and adds no message.
                    Map<String, Map<String, Set<DynamicObject>>> dimTypeDimNumDimDynMap = null;
                    if (null == checkNeedParamMap.get("dimTypeDimNumDimDynMap")) {
                        dimTypeDimNumDimDynMap = new HashMap<>(8);
                        Map<String, Set<DynamicObject>> dimNumDimDynSetMap = IsoDimHelper.getDimDynSetMap(Sets.newHashSet(dimNum), "number", dimTypeSmall);
                        dimTypeDimNumDimDynMap.put(dimTypeSmall, dimNumDimDynSetMap);
                    } else {
                        dimTypeDimNumDimDynMap = (Map)checkNeedParamMap.get("dimTypeDimNumDimDynMap");
                    }
                    Map<String, Set<DynamicObject>> dimNumDimDynMap = dimTypeDimNumDimDynMap.get(dimTypeSmall);
                    if (! CollectionUtils.isEmpty(dimNumDimDynMap) && ! CollectionUtils.isEmpty(dimNumDimDynMap.get(dimNum))) {
                        Set<DynamicObject> dimdyns = dimNumDimDynMap.get(dimNum);
                        DynamicObject dyn = dimdyns.stream().findFirst().orElse(null);
                        if (null != dyn) {
                            dimObj.setDimDyn(dyn);
                        }
                    }
                    // The administrator's range for this type. When the admin lacks access to all
                    // objects of the type, the number must be among the permitted dims returned. A
                    // null response, for example a preloaded map without this type, skips the
                    // range check.
                    GetHasPermPermCtrlObjResp hasPermDimResult = null;
                    if (null == checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap")) {
                        hasPermDimResult = PermCtrlTypeService.getAdminHasPermPermCtrlObj(new GetHasPermPermCtrlObjReq(dimTypeSmall, RequestContext.get().getCurrUserId(), null, Sets.newHashSet(dimNum)));
                    } else {
                        Map<String, GetHasPermPermCtrlObjResp> dimTypeAdminHasPermPermCtrlObjMap = (Map)checkNeedParamMap.get("dimTypeAdminHasPermPermCtrlObjMap");
                        hasPermDimResult = CollectionUtils.isEmpty(dimTypeAdminHasPermPermCtrlObjMap) ? null : dimTypeAdminHasPermPermCtrlObjMap.get(dimTypeSmall);
                    }
                    if (null != hasPermDimResult && ! hasPermDimResult.isHasAllDimPerm()) {
                        Set<Dim> hasPermDimSet = hasPermDimResult.getHasPermDimSet();
                        Dim dim = hasPermDimSet.stream().filter(x -> Objects.equals(dimNum, x.getDimNumber())).findFirst().orElse(null);
                        if (null == dim) {
                            wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", SYSTERM_TYPE, new Object[0]), dimNum));
                            checkResult = false;
                            if (failFast) {
                                return checkResult;
                            }
                        }
                    }
                    if (StringUtils.isEmpty(dimTypeSmall) && null == hasPermDimResult) {
                        wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, String.format(ResManager.loadKDString("权限控制对象编码“%1$s”不在当前管理员管辖范围内。", "UserRoleService_11", SYSTERM_TYPE, new Object[0]), dimNum));
                        checkResult = false;
                        if (failFast) {
                            return checkResult;
                        }
                    }
                }
                // Every dimension row needs an explicit include-subordinates value. null fails,
                // whatever the other fields hold.
                Boolean includeSub = dimObj.getIncludeSub();
                if (null == includeSub) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ResManager.loadKDString("分配组织及下级不正确，应为是或否。", "UserRoleService_17", SYSTERM_TYPE, new Object[0]));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
            }
        }
        // These lookups are loaded only when either permission list has rows. The loops below run
        // only in that case, so they never read them while null.
        Map<String, Boolean> appNumExistMap = null;
        Map<String, Boolean> entNumExistMap = null;
        Map<String, Boolean> permItemNumExistMap = null;
        Map<String, PermItem> permItemExistMap = null;
        Set<PermItem> plainPermItemSet = null;
        Map<String, Set<String>> appNumEntNumSetMap = null;
        Map<String, Set<String>> entNumPermItemNumSetMap = null;
        // A null list is replaced with an empty one, so the stream calls below work without null
        // checks.
        List<BusiRoleBcFuncPerm> bcFuncPermList = null == willSaveBean.getBcFuncPermList() ? new ArrayList<>(0) : willSaveBean.getBcFuncPermList();
        List<BusiRoleDisFuncPerm> disFuncPermList = null == willSaveBean.getDisFuncPermList() ? new ArrayList<>(0) : willSaveBean.getDisFuncPermList();
        if ( (null != bcFuncPermList && ! bcFuncPermList.isEmpty()) || (null != disFuncPermList && ! disFuncPermList.isEmpty()) ) {
            // When not preloaded, the existence maps are loaded for all apps, entities and
            // permission items, because no number set is passed.
            appNumExistMap = null == checkNeedParamMap.get("appNumExistMap") ? PermVerifyUtil.getExistMapByNum("bos_devportal_bizapp", null) : (Map)checkNeedParamMap.get("appNumExistMap");
            entNumExistMap = null == checkNeedParamMap.get("entNumExistMap") ? PermVerifyUtil.getExistMapByNum("bos_entityobject", null) : (Map)checkNeedParamMap.get("entNumExistMap");
            permItemNumExistMap = null == checkNeedParamMap.get("permItemNumExistMap") ? PermVerifyUtil.getExistMapByNum("perm_permitem", null) : (Map)checkNeedParamMap.get("permItemNumExistMap");
            // Item ids from both lists are merged so that one lookup covers extra and disabled
            // rows.
            Set<String> collect = bcFuncPermList.stream().map(PermItem::getPermItemId).collect(Collectors.toSet());
            Set<String> collect1 = disFuncPermList.stream().map(PermItem::getPermItemId).collect(Collectors.toSet());
            collect.addAll(collect1);
            permItemExistMap = null == checkNeedParamMap.get("permItemExistMap") ? PermItemHelper.getPermItemMap(collect) : (Map)checkNeedParamMap.get("permItemExistMap");
            // Without a preload, the plain item list for DIM_ORG is fetched and indexed two ways:
            // app number to entity numbers, and entity number to item numbers. Example: items (A,
            // E, P1) and (A, E, P2) give {A→{E}} and {E→{P1, P2}}. A preloaded plainPermItemSet
            // must come with both index maps.
            if (null == checkNeedParamMap.get("plainPermItemSet")) {
                GetPlainPermItemListReq getPlainPermItemListReq = new GetPlainPermItemListReq();
                getPlainPermItemListReq.setDimType("DIM_ORG");
                getPlainPermItemListReq.setReturnByField(true);
                getPlainPermItemListReq.setReturnFieldSet(Sets.newHashSet("appNumber", "entityNumber", "permItemNumber"));
                List<PermItem> plainPermItemList = PermItemHelper.getPlainPermItemList(getPlainPermItemListReq);
                plainPermItemSet = new HashSet<>(plainPermItemList);
                appNumEntNumSetMap = new HashMap<>(8);
                entNumPermItemNumSetMap = new HashMap<>(8);
                for (PermItem permItem : plainPermItemSet) {
                    appNumEntNumSetMap.computeIfAbsent(permItem.getAppNumber(), (k) -> new HashSet<>(8)).add(permItem.getEntityNumber());
                    entNumPermItemNumSetMap.computeIfAbsent(permItem.getEntityNumber(), (k) -> new HashSet<>(8)).add(permItem.getPermItemNumber());
                }
            } else {
                plainPermItemSet = (Set)checkNeedParamMap.get("plainPermItemSet");
                appNumEntNumSetMap = (Map)checkNeedParamMap.get("appNumEntNumSetMap");
                entNumPermItemNumSetMap = (Map)checkNeedParamMap.get("entNumPermItemNumSetMap");
            }
        }
        // Each extra-permission row runs the checks in order: app exists, entity exists, item
        // number, item id, app-entity pair, entity-item pair, then the admin's app range.
        if (null != bcFuncPermList && ! bcFuncPermList.isEmpty()) {
            PermItem curPermItem = null;
            for (BusiRoleBcFuncPerm bcFuncPerm : bcFuncPermList) {
                if (null == bcFuncPerm) {
                    continue;
                }
                int lineNum = bcFuncPerm.getLineNum();
                curPermItem = new PermItem();
                String appNumber = bcFuncPerm.getAppNumber();
                // App and entity numbers must exist. The item number and item id are checked only
                // when present.
                if (null == appNumExistMap.get(appNumber) || ! appNumExistMap.get(appNumber).booleanValue()) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getBcPerm2() + String.format(ResManager.loadKDString("应用编码“%1$s”不存在。", "ComRoleService_33", SYSTERM_TYPE, new Object[0]), appNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                String entityNumber = bcFuncPerm.getEntityNumber();
                if (null == entNumExistMap.get(entityNumber) || ! entNumExistMap.get(entityNumber).booleanValue()) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getBcPerm2() + String.format(ResManager.loadKDString("业务对象编码“%1$s”不存在。", "ComRoleService_45", SYSTERM_TYPE, new Object[0]), entityNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                // An empty item number skips both its own existence check and the entity-item pair
                // check below.
                String permItemNumber = bcFuncPerm.getPermItemNumber();
                if (StringUtils.isNotEmpty(permItemNumber) && (null == permItemNumExistMap.get(permItemNumber) || ! permItemNumExistMap.get(permItemNumber).booleanValue()) ) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getBcPerm2() + String.format(ResManager.loadKDString("权限项编码“%1$s”不存在。", "ComRoleService_46", SYSTERM_TYPE, new Object[0]), permItemNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                // An item id must be a key of permItemExistMap when one is given.
                String permItemId = bcFuncPerm.getPermItemId();
                if (StringUtils.isNotEmpty(permItemId) && null == permItemExistMap.get(permItemId)) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getBcPerm2() + String.format(ResManager.loadKDString("权限项id“%1$s”不存在。", "ComRoleService_59", SYSTERM_TYPE, new Object[0]), permItemId));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                // The pair checks run only when the app or entity is in the index, so an app
                // missing from the plain list skips the app-entity check.
                Set<String> entNumSet = appNumEntNumSetMap.get(appNumber);
                if (null != entNumSet && ! entNumSet.contains(entityNumber)) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getBcPerm2() + String.format(ResManager.loadKDString("应用编码“%1$s”下无业务对象编码“%2$s”。", "ComRoleService_47", SYSTERM_TYPE, new Object[0]), appNumber, entityNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                // Same rule one level down: an entity with no indexed items skips the item check.
                Set<String> permItemSet = entNumPermItemNumSetMap.get(entityNumber);
                if (StringUtils.isNotEmpty(permItemNumber) && null != permItemSet && ! permItemSet.contains(permItemNumber)) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getBcPerm2() + String.format(ResManager.loadKDString("业务对象编码“%1$s”下无权限项编码“%2$s”。", "ComRoleService_48", SYSTERM_TYPE, new Object[0]), entityNumber, permItemNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                curPermItem.setAppNumber(appNumber);
                curPermItem.setEntityNumber(entityNumber);
                curPermItem.setPermItemNumber(permItemNumber);
                // AppInfo comes from the preloaded allAppInfo map or from the metadata cache. Its
                // id must be among the apps the current user administers.
                AppInfo appInfo = null;
                if (null == checkNeedParamMap.get("allAppInfo")) {
                    appInfo = AppMetadataCache.getAppInfo(appNumber);
                } else {
                    appInfo = (AppInfo)((Map)checkNeedParamMap.get("allAppInfo")).get(appNumber);
                }
                // Without a preload, the admin's app set is built again for each row.
                Set<String> adminChargeAppSet = null == checkNeedParamMap.get("adminChargeAppSet") ? new HashSet<>(AdminPermCache.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()), null)) : (Set)checkNeedParamMap.get("adminChargeAppSet");
                // A passing row continues before the message below, so reaching it means the app
                // is unknown to metadata or outside the admin's apps.
                if (null != appInfo && adminChargeAppSet.contains(appInfo.getId())) {
                    continue;
                }
                wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getBcPerm2() + String.format(ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。", "ComRoleService_49", SYSTERM_TYPE, new Object[0]), appNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // Disabled permissions repeat the extra-permission checks, with a different
        // ConstantsHelper prefix on each message.
        if (null != disFuncPermList && ! disFuncPermList.isEmpty()) {
            PermItem curPermItem = null;
            for (BusiRoleDisFuncPerm disFuncPerm : disFuncPermList) {
                if (null == disFuncPerm) {
                    continue;
                }
                int lineNum = disFuncPerm.getLineNum();
                curPermItem = new PermItem();
                String appNumber = disFuncPerm.getAppNumber();
                if (null == appNumExistMap.get(appNumber) || ! appNumExistMap.get(appNumber).booleanValue()) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getForbidPerm2() + String.format(ResManager.loadKDString("应用编码“%1$s”不存在。", "ComRoleService_33", SYSTERM_TYPE, new Object[0]), appNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                String entityNumber = disFuncPerm.getEntityNumber();
                if (null == entNumExistMap.get(entityNumber) || ! entNumExistMap.get(entityNumber).booleanValue()) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getForbidPerm2() + String.format(ResManager.loadKDString("业务对象编码“%1$s”不存在。", "ComRoleService_45", SYSTERM_TYPE, new Object[0]), entityNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                String permItemNumber = disFuncPerm.getPermItemNumber();
                if (StringUtils.isNotEmpty(permItemNumber) && (null == permItemNumExistMap.get(permItemNumber) || ! permItemNumExistMap.get(permItemNumber).booleanValue()) ) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getForbidPerm2() + String.format(ResManager.loadKDString("权限项编码“%1$s”不存在。", "ComRoleService_46", SYSTERM_TYPE, new Object[0]), permItemNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                String permItemId = disFuncPerm.getPermItemId();
                if (StringUtils.isNotEmpty(permItemId) && null == permItemExistMap.get(permItemId)) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getForbidPerm2() + String.format(ResManager.loadKDString("权限项id“%1$s”不存在。", "ComRoleService_59", SYSTERM_TYPE, new Object[0]), permItemId));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                Set<String> entNumSet = appNumEntNumSetMap.get(appNumber);
                if (null != entNumSet && ! entNumSet.contains(entityNumber)) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getForbidPerm2() + String.format(ResManager.loadKDString("应用编码“%1$s”下无业务对象编码“%2$s”。", "ComRoleService_47", SYSTERM_TYPE, new Object[0]), appNumber, entityNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                Set<String> permItemSet = entNumPermItemNumSetMap.get(entityNumber);
                if (StringUtils.isNotEmpty(permItemNumber) && null != permItemSet && ! permItemSet.contains(permItemNumber)) {
                    wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getForbidPerm2() + String.format(ResManager.loadKDString("业务对象编码“%1$s”下无权限项编码“%2$s”。", "ComRoleService_48", SYSTERM_TYPE, new Object[0]), entityNumber, permItemNumber));
                    checkResult = false;
                    if (failFast) {
                        return checkResult;
                    }
                }
                curPermItem.setAppNumber(appNumber);
                curPermItem.setEntityNumber(entityNumber);
                curPermItem.setPermItemNumber(permItemNumber);
                AppInfo appInfo = null;
                if (null == checkNeedParamMap.get("allAppInfo")) {
                    appInfo = AppMetadataCache.getAppInfo(appNumber);
                } else {
                    appInfo = (AppInfo)((Map)checkNeedParamMap.get("allAppInfo")).get(appNumber);
                }
                Set<String> adminChargeAppSet = null == checkNeedParamMap.get("adminChargeAppSet") ? new HashSet<>(AdminPermCache.getAdminChargeApps(Long.valueOf(RequestContext.get().getCurrUserId()), null)) : (Set)checkNeedParamMap.get("adminChargeAppSet");
                if (null != appInfo && adminChargeAppSet.contains(appInfo.getId())) {
                    continue;
                }
                wrapFaildMsg(lineNum, roleNum, failedErrorMap,numFailedErrorMap, ConstantsHelper.getForbidPerm2() + String.format(ResManager.loadKDString("应用编码“%1$s”不在当前用户的管理员分组的应用范围内。", "ComRoleService_49", SYSTERM_TYPE, new Object[0]), appNumber));
                checkResult = false;
                if (failFast) {
                    return checkResult;
                }
            }
        }
        // Without failFast every check has run by now, and checkResult is false if any check
        // reported a message.
        return checkResult;
    }


    /**
     * Sets each bean's operation type from the import mode: NEW gives ADD, OVERRIDE gives UPDATE,
     * and OVERRIDENEW gives UPDATE when the number names a stored role and ADD otherwise,
     * including when the number is empty. Other modes leave the type unset, which
     * importCommonCheck then reports. It also puts an empty parameter map on the request when
     * there is none.
     */
    private static void fullOperationTypeEnum(PermBeforeSaveCheckReq req) {
        Map<String, BusiRoleImportBean> needCheckBeanMap = req.getNeedCheckBeanMap();
        if (null == needCheckBeanMap || needCheckBeanMap.isEmpty()) {
            return;
        }
        Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
        if (null == checkNeedParamMap) {
            checkNeedParamMap = new HashMap<>(8);
            req.setCheckNeedParamMap(checkNeedParamMap);
        }
        EnumsImportType enumsImportType = req.getEnumsImportType();
        for (Map.Entry<String, BusiRoleImportBean> one : needCheckBeanMap.entrySet()) {
            BusiRoleImportBean value = one.getValue();
            if (null == value) {
                continue;
            }
            // Each bean is handled on its own; null beans are skipped and get no type.
            if (EnumsImportType.NEW == enumsImportType) {
                value.setOperationTypeEnum(OperationTypeEnum.ADD);
            } else if (EnumsImportType.OVERRIDE == enumsImportType) {
                value.setOperationTypeEnum(OperationTypeEnum.UPDATE);
            } else if (EnumsImportType.OVERRIDENEW == enumsImportType) {
                // Under OVERRIDENEW an empty number can only mean a new role, so it becomes ADD
                // without a lookup.
                String number = value.getNumber();
                if (StringUtils.isEmpty(number)) {
                    value.setOperationTypeEnum(OperationTypeEnum.ADD);
                } else {
                    // Example under OVERRIDENEW: stored R01 becomes UPDATE and unknown R02 becomes
                    // ADD. The preloaded roleNumberBusiRoleMap is used when present.
                    Map<String, Set<BusiRole>> roleNumberBusiRoleMap = null == checkNeedParamMap.get("roleNumberBusiRoleMap") ? PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(Sets.newHashSet(value.getNumber()), "number") : (Map)checkNeedParamMap.get("roleNumberBusiRoleMap");
                    Set<BusiRole> busiRoles = roleNumberBusiRoleMap.get(number);
                    if (null != busiRoles && ! busiRoles.isEmpty()) {
                        value.setOperationTypeEnum(OperationTypeEnum.UPDATE);
                    } else {
                        value.setOperationTypeEnum(OperationTypeEnum.ADD);
                    }
                }
            }
        }
    }


    /**
     * Runs the platform operation named by the request's operation key on its form and data
     * entities through OperationServiceHelper, skipping it when there are no entities. Then it
     * calls the save extension hook and returns ok.
     */
    @Override
    public PermResult save(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        DynamicObject[] dataEntities = req.getDataEntities();
        OperateOption option = req.getOption();
        // With no entities, only the extension hook runs.
        if (null != dataEntities && dataEntities.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
        }
        super.saveExt(req);
        return PermResult.ok();
    }

    /**
     * After-save work for saved roles: clear all permission caches, take an after-image of each
     * role, and uncompress the before-image sent with the request. Then, per role, clear the
     * assigned users' login organisations and work out the diff used to grant licences and refresh
     * open forms. Finally write the permission logs. The request must be a BusiRoleAfterSaveReq or
     * the cast throws. Any exception is logged and rethrown as KDBizException.
     */
    @Override
    public PermResult afterMainEntitySave(PermOperationReq reqOri) {

        try {

            BusiRoleAfterSaveReq req = (BusiRoleAfterSaveReq) reqOri;

            // 清理缓存、取消表单显示、记录日志
            Set<String> busiRoleIdSet = req.getMainIdSet();
            // An empty id set skips everything but the extension hook.
            if (null != busiRoleIdSet && ! busiRoleIdSet.isEmpty()) {
                Map<String, Map<String, Object>> bizRoleIdSaveDiffMap = new HashMap<>(8);
                Map<String, Object> preDataMap = new HashMap<>(8);
                CacheMrg.clearAllCache();
                // The after-image is keyed by role id. Each entry is a map with keys such as
                // baseInfoDB, comRoleSetDB and roleUserIdSet, read below and in getSaveDiffMap.
                Map<String, Object> afterDataMap = PermBusiRoleLogHelper.busiRoleEventImage(busiRoleIdSet, true, true);
                String preDataMapStr = req.getPreDataMapStr();
                if (StringUtils.isNotEmpty(preDataMapStr)) {
                    // The before-image arrives as a compressed string. It is uncompressed and
                    // parsed with Jackson into a plain map, so nested values are maps and lists,
                    // not model objects, until getSaveDiffMap converts them.
                    String uncompress = StrUtil.uncompress(preDataMapStr);
                    preDataMap.putAll(new ObjectMapper().readValue(uncompress, Map.class));
                }

                String langStr = RequestContext.get().getLang().name();
                for (String busiRoleId : busiRoleIdSet) {
                    // An entry must exist for each saved id. roleUserIdSet holds user ids as
                    // strings, which are converted to Long for the cache and licence calls.
                    Map<String, Object> afterDataForOneMap = (Map<String, Object>) afterDataMap.get(busiRoleId);
                    Set<String> assignedUserIdStrSet = null == afterDataForOneMap.get("roleUserIdSet") ? new HashSet<>(1) : (Set<String>)afterDataForOneMap.get("roleUserIdSet");
                    Set<Long> assignedUserIdSet = assignedUserIdStrSet.stream().map(Long::valueOf).collect(Collectors.toSet());
                    if (! CollectionUtils.isEmpty(assignedUserIdSet)) {
                        // Only users assigned to this role have their cached login organisations
                        // cleared.
                        UserHasPermOrgCache.clearUserLoginOrgs(assignedUserIdSet);
                    }
                    // This runs for every role, with or without users, because it also records the
                    // diff used for logging.
                    cancelShowFormOfSave(bizRoleIdSaveDiffMap, preDataMap, afterDataMap, langStr, busiRoleId, assignedUserIdSet);
                }
                PermLogReq permLogReq = req.getPermLogReq();
                // Logging runs once after all roles, so one batch covers every role's diff.
                saveOrDelPermLog(permLogReq, busiRoleIdSet, bizRoleIdSaveDiffMap, preDataMap);
            }

            // The extension hook runs even when the id set was empty.
            super.afterMainEntitySaveExt(req);
        }catch (Exception e){
            log.warn("BusiRoleService.afterMainEntitySave error.",e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * Records the role's diff in bizRoleIdSaveDiffMap. Then, for a role with assigned users, it
     * grants licences for added common roles and extra permissions and, when authority change
     * notice is on, refreshes the users' open forms. When common roles or dimensions changed, the
     * app-entity pairs from the data rules of the affected enabled common roles are passed along;
     * otherwise the list stays null. Errors are only logged.
     */
    private void cancelShowFormOfSave(Map<String, Map<String, Object>> bizRoleIdSaveDiffMap,
                                      Map<String, Object> preDataMap, Map<String, Object> afterDataMap,
                                      String langStr, String busiRoleId, Set<Long> assignedUserIdSet) {
        try {
            List<Map<String, String>> newDRAppEntityList = null;
            // The diff is built from the two images for this id alone and stored before any other
            // step.
            Map<String, Object> saveDiffMap = getSaveDiffMap(busiRoleId, preDataMap, afterDataMap);
            bizRoleIdSaveDiffMap.put(busiRoleId, saveDiffMap);
            // The diff is stored before this return, so roles without users are still logged.
            if (null == assignedUserIdSet || CollectionUtils.isEmpty(assignedUserIdSet)) {
                return;
            }
            Set<BusiRoleComRole> delComRole = (Set<BusiRoleComRole>)saveDiffMap.get("delComRole");
            Set<BusiRoleComRole> addComRole = (Set<BusiRoleComRole>)saveDiffMap.get("addComRole");
            Set<BusiRoleComRole> updateComRole = (Set<BusiRoleComRole>)saveDiffMap.get("updateComRole");
            Set<BusiRoleDimObj> delDimObj = (Set<BusiRoleDimObj>)saveDiffMap.get("delDimObj");
            Set<BusiRoleDimObj> addDimObj = (Set<BusiRoleDimObj>)saveDiffMap.get("addDimObj");
            Set<BusiRoleDimObj> updateDimObj = (Set<BusiRoleDimObj>)saveDiffMap.get("updateDimObj");
            Set<BusiRoleBcFuncPerm> addBcFuncPerm = (Set<BusiRoleBcFuncPerm>)saveDiffMap.get("addBcFuncPerm");

            // Licences are added before the notice switch is checked, so they are granted even
            // when notices are off.
            addUsersLic(assignedUserIdSet,addComRole,addBcFuncPerm);

            // With notices off, no forms are refreshed for these users.
            if (! PermCommonUtil.isEnableAuthorityChangeNotice()) {
                // 权益变更通知未开启
                return;
            }

            // Only changes to common roles or dimensions build the app-entity list; changes to
            // permission rows alone leave it null.
            if (! CollectionUtils.isEmpty(delComRole) || ! CollectionUtils.isEmpty(addComRole) || ! CollectionUtils.isEmpty(updateComRole) || ! CollectionUtils.isEmpty(delDimObj) || ! CollectionUtils.isEmpty(addDimObj) || ! CollectionUtils.isEmpty(updateDimObj)) {
                Set<String> newDRAppEntityAllSet = new HashSet<>(16);
                // If only dimensions changed, every enabled common role now on the role counts.
                // Otherwise only the removed, added and updated common roles count.
                if (CollectionUtils.isEmpty(delComRole) && CollectionUtils.isEmpty(addComRole) && CollectionUtils.isEmpty(updateComRole)) {
                    // 通用角色未变更
                    Set<BusiRoleComRole> comRoleSetDB_after = new HashSet<>(1);
                    Map<String, Object> sucAfterData = (Map<String, Object>) afterDataMap.get(busiRoleId);
                    if (null != sucAfterData && ! sucAfterData.isEmpty()) {
                        comRoleSetDB_after = (Set<BusiRoleComRole>)sucAfterData.get("comRoleSetDB");
                        comRoleSetDB_after = null == comRoleSetDB_after || comRoleSetDB_after.isEmpty() ? new HashSet<>(1) : comRoleSetDB_after;
                    }

                    for (BusiRoleComRole one : comRoleSetDB_after) {
                        // Common roles with enable "0" are skipped in each branch.
                        if ("0".equals(one.getComRoleEnable())) {
                            // 通用角色未启用
                            continue;
                        }
                        // Each data-rule set holds strings that join app and entity with |, merged
                        // across all counted roles.
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(one.getComRoleId(), langStr);
                        Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                        newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                    }

                } else {

                    for (BusiRoleComRole one : delComRole) {
                        if (Objects.equals("0", one.getComRoleEnable())) {
                            // 通用角色未启用
                            continue;
                        }
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(one.getComRoleId(), langStr);
                        Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                        newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                    }

                    for (BusiRoleComRole one : addComRole) {
                        if (Objects.equals("0", one.getComRoleEnable())) {
                            // 通用角色未启用
                            continue;
                        }
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(one.getComRoleId(), langStr);
                        Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                        newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                    }

                    for (BusiRoleComRole one : updateComRole) {
                        if (Objects.equals("0", one.getComRoleEnable())) {
                            // 通用角色未启用
                            continue;
                        }
                        LogNewDataRuleWrapper newDataRule = PermRoleLogHelper.getNewDataRule(one.getComRoleId(), langStr);
                        Set<String> newDRAppEntitySet = newDataRule.getNewDRAppEntitySet();
                        newDRAppEntityAllSet.addAll(newDRAppEntitySet);
                    }

                }
                if (! CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
                    newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
                        // Splits at the first | only, so "app1|ent|x" becomes {app1: ent|x}. Each
                        // pair becomes its own one-entry map.
                        String[] split = x.split("\\|", 2);
                        Map<String, String> map = new HashMap<>(2);
                        map.put(split[0], split[1]);
                        return map;
                    }).collect(Collectors.toList());
                }
            }
            // Users are passed as a list. newDRAppEntityList is null when no common role or
            // dimension changed.
            PermCommonUtil.cancelShowForm(new ArrayList<>(assignedUserIdSet), newDRAppEntityList, false);
        } catch (Exception e) {
            // A failure here is only logged, so the save and the other roles still go on.
            log.warn("BusiRoleService.cancelShowFormOfSave error", e);
        }
    }

    /**
     * Grants licences to the assigned users for every app and entity reached by the newly added
     * common roles' function permissions and by newly added extra permissions. Both sources fill
     * one map from app id to entity numbers, which is turned into lists for LicenseServiceHelper.
     * Example: an added common role giving (app1, E1) and an extra permission (app1, E2) give
     * {app1: [E1, E2]}.
     */
    private static void addUsersLic(Set<Long> assignedUserIdSet, Set<BusiRoleComRole> addComRole, Set<BusiRoleBcFuncPerm> addBcFuncPerm) {
        if (CollectionUtils.isEmpty(addComRole) && CollectionUtils.isEmpty(addBcFuncPerm)) {
            return;
        }
        // A Set per app keeps an entity added by both sources from appearing twice in the final
        // list.
        Map<String, Set<String>> appEntitySetMap = new HashMap<>(8);
        Set<String> comroleIdSet = addComRole.stream().map(BusiRoleComRole::getComRoleId).collect(Collectors.toSet());
        if (! CollectionUtils.isEmpty(comroleIdSet)) {
            Map<String, Set<ComRoleFuncPerm>> rolePermSetMap = PermRoleHelper.getRolePermSetMap(comroleIdSet, "id");
            if (! CollectionUtils.isEmpty(rolePermSetMap)) {
                for (Map.Entry<String, Set<ComRoleFuncPerm>> rolePermSet : rolePermSetMap.entrySet()) {
                    Set<ComRoleFuncPerm> value = rolePermSet.getValue();
                    if (null == value || value.isEmpty()) {
                        continue;
                    }
                    for (ComRoleFuncPerm comRoleFuncPerm : value) {
                        appEntitySetMap.computeIfAbsent(comRoleFuncPerm.getAppId(), (k) -> new HashSet<>()).add(comRoleFuncPerm.getEntityNumber());
                    }
                }
            }
        }
        // Extra permissions are keyed by their app id, the same kind of key the common roles use.
        for (BusiRoleBcFuncPerm addBcFunc : addBcFuncPerm) {
            appEntitySetMap.computeIfAbsent(addBcFunc.getAppId(), (k) -> new HashSet<>()).add(addBcFunc.getEntityNumber());
        }
        if (CollectionUtils.isEmpty(assignedUserIdSet) || CollectionUtils.isEmpty(appEntitySetMap)) {
            return;
        }
        // Sets are copied into lists because the licence call takes a map of app id to entity
        // number list.
        Map<String, List<String>> appEntityMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> appEntitySet : appEntitySetMap.entrySet()) {
            appEntityMap.computeIfAbsent(appEntitySet.getKey(), (k) -> new ArrayList<>(10)).addAll(appEntitySet.getValue());
        }
        LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(assignedUserIdSet), appEntityMap);
    }

    /**
     * 保存权限日志
     * @param permLogReq 保存前封装参数
     * @param bizRoleIdSet 影响的业务角色id集合
     * @param bizRoleIdSaveDiffMap 差异数据
     * @param preDataMap 操作前数据
     */
    public void saveOrDelPermLog(PermLogReq permLogReq, Set<String> bizRoleIdSet, Map<String, Map<String, Object>> bizRoleIdSaveDiffMap, Map<String, Object> preDataMap) {
        // Writes one permission log entry for each role with a non-empty diff, all in one batch
        // through BDLogHelper. For a save, the role must still exist so its current name and
        // number can be read. For a delete, recognised by _del in the busi type, name and number
        // come from the before-image. Nothing is written when logging is off or any input is
        // empty, and errors are only logged.
        if (! PermCommonUtil.isEnablePermLog()) {
            return;
        }
        if (null == permLogReq || null == bizRoleIdSet || bizRoleIdSet.isEmpty() || null == bizRoleIdSaveDiffMap || bizRoleIdSaveDiffMap.isEmpty()) {
            return;
        }
        try {
            // All roles are looked up by id at once; the keys are id strings.
            Map<String, Set<BusiRole>> roleIdBusiRoleMap = PermBusiRoleHelper.getRoleIdOrNumOrNameBusiRoleMap(bizRoleIdSet, "id");
            int size = bizRoleIdSet.size();
            List<Map<String, Object>> list = new ArrayList<>(size);
            for (String bizRoleId : bizRoleIdSet) {
                String bizRoleIdSetStr = String.valueOf(bizRoleId);
                // The busi type decides whether this is a delete, and the same value applies to
                // every role in the batch.
                boolean del = permLogReq.getBusiType().contains("_del");
                Set<BusiRole> busiRoles = roleIdBusiRoleMap.get(bizRoleIdSetStr);
                // A saved role that cannot be found is skipped, since its name and number cannot
                // be read.
                if (! del && (null == busiRoles || busiRoles.isEmpty())) {
                    continue;
                }
                Map<String, Object> bizRoleIdSaveDiff = bizRoleIdSaveDiffMap.get(bizRoleId);
                if (null == bizRoleIdSaveDiff || bizRoleIdSaveDiff.isEmpty()) {
                    continue;
                }
                String opItemId = bizRoleId;
                String opItemName = "";
                String opItemNumber = "";
                if (del) {
                    Map<String, Object> preData = (Map<String, Object>) preDataMap.get(opItemId);
                    if (null != preData && !preData.isEmpty()) {
                        ObjectMapper baseInfoMapper = new ObjectMapper();
                        // The before-image was parsed into plain maps, so the entry is written
                        // back to JSON and read as a BusiRole to get typed fields.
                        BusiRole baseInfoDB_pre = null == preData.get("baseInfoDB") ? new BusiRole() : baseInfoMapper.readValue(baseInfoMapper.writeValueAsString(preData.get("baseInfoDB")), BusiRole.class);
                        if (null != baseInfoDB_pre) {
                            opItemName = baseInfoDB_pre.getName();
                            opItemNumber = baseInfoDB_pre.getNumber();
                        }
                    }
                } else {
                    Optional<BusiRole> first = busiRoles.stream().findFirst();
                    BusiRole busiRole = first.get();
                    if (null == busiRole) {
                        continue;
                    }
                    opItemName = busiRole.getName();
                    opItemNumber = busiRole.getNumber();
                }
                Map<String, Object> map = new HashMap<>(20);
                // A log number supplied by the request is used when the request says it generated
                // its own; otherwise PermLogUtil creates one for each entry.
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
                // The diff is written to JSON with Jackson and compressed before being stored in
                // diff_content.
                String saveDiffStr = StrUtil.compress(new ObjectMapper().writeValueAsString(bizRoleIdSaveDiff));
                map.put("diff_content", saveDiffStr);
                // The operator and operating org come from the current request context, not from
                // permLogReq.
                map.put("oper_id", RequestContext.get().getCurrUserId());
                map.put("oper_org_id", RequestContext.get().getOrgId());
                map.put("oper_time", permLogReq.getOperTime());
                map.put("client_type", permLogReq.getClientType());
                map.put("client_ip", permLogReq.getClientIp());
                map.put("client_name", permLogReq.getClientType());
                list.add(map);
            }
            // All entries go in one BDLogInfo of the PERM log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
            BDLogHelper.addBDLog(info);
        } catch (Exception e) {
            log.warn("BusiRoleService.saveOrDelPermLog error, bizRoleIdSet:{}", JSON.toJSONString(bizRoleIdSet), e);
        }
    }


    /**
     * Compares a role's before-image and after-image. It returns the removed and added common
     * roles, dimension objects, extra and disabled permissions, plus both header records, the
     * affected users and the language. Removed means present before but not after, and added the
     * reverse, using ListUtil.removeAll. The update lists are created empty. A missing image
     * counts as empty, so a new role shows everything as added. Any error gives an empty map.
     */
    public Map<String, Object> getSaveDiffMap(String opItemId, Map<String, Object> preDataMap, Map<String, Object> sucAfterDataMap) {
        try {
            Map<String, Object> preData = (Map)preDataMap.get(opItemId);
            BusiRole baseInfoDB_pre = new BusiRole();
            Set<BusiRoleComRole> comRoleSetDB_pre = new HashSet<>(1);
            Set<BusiRoleDimObj> dimObjSetDB_pre = new HashSet<>(1);
            Set<BusiRoleBcFuncPerm> bcFuncPermSetDB_pre = new HashSet<>(1);
            Set<BusiRoleDisFuncPerm> disFuncPermSetDB_pre = new HashSet<>(1);
            if (null != preData && !preData.isEmpty()) {
                ObjectMapper baseInfoMapper = new ObjectMapper();
                // The before-image values are plain maps from JSON parsing, so each is written
                // back to JSON and read again as its type, with a Set<T> type built from the
                // TypeFactory.
                baseInfoDB_pre = null == preData.get("baseInfoDB") ? baseInfoDB_pre : baseInfoMapper.readValue(baseInfoMapper.writeValueAsString(preData.get("baseInfoDB")), BusiRole.class);
                ObjectMapper comRoleMapper = new ObjectMapper();
                comRoleSetDB_pre = null == preData.get("comRoleSetDB") ? comRoleSetDB_pre : (Set)comRoleMapper.readValue(comRoleMapper.writeValueAsString(preData.get("comRoleSetDB")), comRoleMapper.getTypeFactory().constructParametricType(Set.class, BusiRoleComRole.class));
                ObjectMapper dimObjMapper = new ObjectMapper();
                dimObjSetDB_pre = null == preData.get("dimObjSetDB") ? dimObjSetDB_pre : (Set)dimObjMapper.readValue(dimObjMapper.writeValueAsString(preData.get("dimObjSetDB")), dimObjMapper.getTypeFactory().constructParametricType(Set.class, BusiRoleDimObj.class));
                ObjectMapper bcFuncPermMapper = new ObjectMapper();
                bcFuncPermSetDB_pre = null == preData.get("bcFuncPermSetDB") ? bcFuncPermSetDB_pre : (Set)bcFuncPermMapper.readValue(bcFuncPermMapper.writeValueAsString(preData.get("bcFuncPermSetDB")), bcFuncPermMapper.getTypeFactory().constructParametricType(Set.class, BusiRoleBcFuncPerm.class));
                ObjectMapper disFuncPermMapper = new ObjectMapper();
                disFuncPermSetDB_pre = null == preData.get("disFuncPermSetDB") ? disFuncPermSetDB_pre : (Set)disFuncPermMapper.readValue(disFuncPermMapper.writeValueAsString(preData.get("disFuncPermSetDB")), disFuncPermMapper.getTypeFactory().constructParametricType(Set.class, BusiRoleDisFuncPerm.class));
            }
            // The after-image comes from busiRoleEventImage in this same process, not from JSON.
            Map<String, Object> sucAfterData = (Map)sucAfterDataMap.get(opItemId);
            BusiRole baseInfoDB_after = new BusiRole();
            Set<BusiRoleComRole> comRoleSetDB_after = new HashSet<>(1);
            Set<BusiRoleDimObj> dimObjSetDB_after = new HashSet<>(1);
            Set<BusiRoleBcFuncPerm> bcFuncPermSetDB_after = new HashSet<>(1);
            Set<BusiRoleDisFuncPerm> disFuncPermSetDB_after = new HashSet<>(1);
            Set<String> roleUserIdSet_after = new HashSet<>(1);
            if (null != sucAfterData && !sucAfterData.isEmpty()) {
                // After-image values are already typed objects, so they are cast directly. Empty
                // or null sets are swapped for new empty sets.
                baseInfoDB_after = (BusiRole)sucAfterData.get("baseInfoDB");
                comRoleSetDB_after = (Set)sucAfterData.get("comRoleSetDB");
                comRoleSetDB_after = null != comRoleSetDB_after && !comRoleSetDB_after.isEmpty() ? comRoleSetDB_after : new HashSet<>(1);
                dimObjSetDB_after = (Set)sucAfterData.get("dimObjSetDB");
                dimObjSetDB_after = null != dimObjSetDB_after && !dimObjSetDB_after.isEmpty() ? dimObjSetDB_after : new HashSet<>(1);
                bcFuncPermSetDB_after = (Set)sucAfterData.get("bcFuncPermSetDB");
                bcFuncPermSetDB_after = null != bcFuncPermSetDB_after && !bcFuncPermSetDB_after.isEmpty() ? bcFuncPermSetDB_after : new HashSet<>(1);
                disFuncPermSetDB_after = (Set)sucAfterData.get("disFuncPermSetDB");
                disFuncPermSetDB_after = null != disFuncPermSetDB_after && !disFuncPermSetDB_after.isEmpty() ? disFuncPermSetDB_after : new HashSet<>(1);
                roleUserIdSet_after = (Set)sucAfterData.get("roleUserIdSet");
                roleUserIdSet_after = null != roleUserIdSet_after && !roleUserIdSet_after.isEmpty() ? roleUserIdSet_after : new HashSet<>(1);
            }
            // With removeAll taking the second list out of the first, before {CR1, CR2} and after
            // {CR2, CR3} give delComRole {CR1} and addComRole {CR3}.
            List<BusiRoleComRole> delComRole = ListUtil.removeAll(new ArrayList<>(comRoleSetDB_pre), new ArrayList<>(comRoleSetDB_after));
            List<BusiRoleComRole> addComRole = ListUtil.removeAll(new ArrayList<>(comRoleSetDB_after), new ArrayList<>(comRoleSetDB_pre));
            // The update lists stay empty, so the update keys in the map hold empty sets.
            List<BusiRoleComRole> updateComRole = new ArrayList<>(10);
            List<BusiRoleDimObj> delDimObj = ListUtil.removeAll(new ArrayList<>(dimObjSetDB_pre), new ArrayList<>(dimObjSetDB_after));
            List<BusiRoleDimObj> addDimObj = ListUtil.removeAll(new ArrayList<>(dimObjSetDB_after), new ArrayList<>(dimObjSetDB_pre));
            List<BusiRoleDimObj> updateDimObj = new ArrayList(10);
            List<BusiRoleBcFuncPerm> delBcFuncPerm = ListUtil.removeAll(new ArrayList<>(bcFuncPermSetDB_pre), new ArrayList<>(bcFuncPermSetDB_after));
            List<BusiRoleBcFuncPerm> addBcFuncPerm = ListUtil.removeAll(new ArrayList<>(bcFuncPermSetDB_after), new ArrayList<>(bcFuncPermSetDB_pre));
            List<BusiRoleBcFuncPerm> updateBcFuncPerm = new ArrayList<>(10);
            List<BusiRoleDisFuncPerm> delDisFuncPerm = ListUtil.removeAll(new ArrayList<>(disFuncPermSetDB_pre), new ArrayList<>(disFuncPermSetDB_after));
            List<BusiRoleDisFuncPerm> addDisFuncPerm = ListUtil.removeAll(new ArrayList<>(disFuncPermSetDB_after), new ArrayList<>(disFuncPermSetDB_pre));
            List<BusiRoleDisFuncPerm> updateDisFuncPerm = new ArrayList<>(10);
            // Each list is copied into a HashSet because cancelShowFormOfSave and addUsersLic read
            // these entries as Sets.
            Map<String, Object> diffMap = new HashMap<>(16);
            diffMap.put("baseInfoDB_pre", baseInfoDB_pre);
            diffMap.put("baseInfoDB_after", baseInfoDB_after);
            diffMap.put("delComRole", new HashSet<>(delComRole));
            diffMap.put("addComRole", new HashSet<>(addComRole));
            diffMap.put("updateComRole", new HashSet<>(updateComRole));
            diffMap.put("delDimObj", new HashSet<>(delDimObj));
            diffMap.put("addDimObj", new HashSet<>(addDimObj));
            diffMap.put("updateDimObj", new HashSet<>(updateDimObj));
            diffMap.put("delBcFuncPerm", new HashSet<>(delBcFuncPerm));
            diffMap.put("addBcFuncPerm", new HashSet<>(addBcFuncPerm));
            diffMap.put("updateBcFuncPerm", new HashSet<>(updateBcFuncPerm));
            diffMap.put("delDisFuncPerm", new HashSet<>(delDisFuncPerm));
            diffMap.put("addDisFuncPerm", new HashSet<>(addDisFuncPerm));
            diffMap.put("updateDisFuncPerm", new HashSet<>(updateDisFuncPerm));
            // influenUserIdSet holds the users from the after-image only.
            diffMap.put("influenUserIdSet", roleUserIdSet_after);
            diffMap.put("langStr", RequestContext.get().getLang().name());
            return diffMap;
        } catch (Exception e) {
            // On error an empty map is returned, so callers that read keys get null for each one.
            log.warn("BusiRoleService.getSaveDiffMap error.", e);
            return new HashMap<>(0);
        }
    }

    /**
     * Runs the platform delete operation for the request's main ids through
     * OperationServiceHelper, skipping it when there are none. Then it calls the delete extension
     * hook and returns ok. It overloads del(BusiRoleDelReq), which deletes by direct SQL instead.
     */
    @Override
    public PermResult del(PermOperationReq req) {
        String operationKey = req.getOperationKey();
        String entityNumber = req.getCurFormNum();
        // A null id set becomes an empty array, so the length test below decides whether the
        // operation runs.
        Object[] ids = null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray();
        OperateOption option = req.getOption();
        if (null != ids && ids.length > 0) {
            OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
        }
        super.delExt(req);
        return PermResult.ok();
    }

    /**
     * After-delete work: remove the roles' child rows and user assignments, then, with permission
     * logging on, diff the before-image against a new after-image and log it. The request must be
     * a BusiRoleAfterDelReq. Errors are logged and rethrown as KDBizException.
     */
    @Override
    public PermResult afterDel(PermOperationReq reqOri) {

        try {
            BusiRoleAfterDelReq req = (BusiRoleAfterDelReq) reqOri;
            Set<String> busiRoleIdSet = req.getMainIdSet();
            if (null != busiRoleIdSet && ! busiRoleIdSet.isEmpty()) {
                Map<String, Map<String, Object>> bizRoleIdSaveDiffMap = new HashMap<>(8);
                Map<String, Object> preDataMap = new HashMap<>(8);
                // Relation rows are removed before the after-image is taken, so the image shows
                // the roles without them.
                delBizRoleRelationData(busiRoleIdSet);
                // The flag is read once and decides whether images and diffs are built at all.
                boolean permLogEnable = PermCommonUtil.isEnablePermLog();
                if (permLogEnable) {
                    String preDataMapStr = req.getPreDataMapStr();
                    if (StringUtils.isNotEmpty(preDataMapStr)) {
                        String uncompress = StrUtil.uncompress(preDataMapStr);
                        preDataMap.putAll(new ObjectMapper().readValue(uncompress, Map.class));
                    }
                    // Diffs are built only when logging is on. Otherwise saveOrDelPermLog gets an
                    // empty diff map and returns early.
                    Map<String, Object> afterDataMap = PermBusiRoleLogHelper.busiRoleEventImage(busiRoleIdSet, true, true);
                    for (String busiRoleId : busiRoleIdSet) {
                        Map<String, Object> saveDiffMap = getSaveDiffMap(busiRoleId, preDataMap, afterDataMap);
                        bizRoleIdSaveDiffMap.put(busiRoleId, saveDiffMap);
                    }
                }
                PermLogReq permLogReq = req.getPermLogReq();
                // This is called whether or not logging is on; saveOrDelPermLog checks the switch
                // itself.
                saveOrDelPermLog(permLogReq, busiRoleIdSet, bizRoleIdSaveDiffMap, preDataMap);
            }
            super.afterDelExt(req);
        }catch (Exception e){
            log.warn("BusiRoleService.afterDel error.", e);
            throw new KDBizException(e.getMessage());
        }
        return PermResult.ok();
    }

    /**
     * Deletes, for the given role ids, the permission, disabled-permission, dimension and
     * common-role rows and the user assignments in t_perm_userbizrole, then clears all caches, all
     * in a TX.required transaction. Ids are converted from strings to Long and bound with
     * SqlBuilder.appendIn. A failure marks rollback and is rethrown as KDBizException.
     */
    private static void delBizRoleRelationData(Set<String> busiRoleIdSet) {
        if (null == busiRoleIdSet || busiRoleIdSet.isEmpty()) {
            return;
        }
        try (TXHandle h = TX.required()) {
            try {
                // Long.valueOf throws NumberFormatException for an id that is not a number. That
                // is caught below and rolls the whole delete back.
                Object[] bizRoleIdArr = busiRoleIdSet.stream().map(Long::valueOf).toArray();
                // 业务角色权限
                SqlBuilder bizRolePermSql = new SqlBuilder();
                bizRolePermSql.append("delete from t_perm_bizroleperm ");
                bizRolePermSql.appendIn(" where fid ", bizRoleIdArr);
                // Each statement uses the same id array, bound through appendIn rather than
                // written into the text.
                DB.execute(DBRoute.permission, bizRolePermSql);
                // 业务角色禁用权限
                SqlBuilder bizRoleDisPermSql = new SqlBuilder();
                bizRoleDisPermSql.append("delete from t_perm_bizroledisperm ");
                bizRoleDisPermSql.appendIn(" where fid ", bizRoleIdArr);
                DB.execute(DBRoute.permission, bizRoleDisPermSql);
                // 业务角色隔离维度
                SqlBuilder bizRoleOrgSql = new SqlBuilder();
                bizRoleOrgSql.append("delete from t_perm_bizroleorg ");
                bizRoleOrgSql.appendIn(" where fid ", bizRoleIdArr);
                DB.execute(DBRoute.permission, bizRoleOrgSql);
                // 业务角色通用角色
                SqlBuilder bizRoleComRoleSql = new SqlBuilder();
                bizRoleComRoleSql.append("delete from t_perm_bizrolecomrole ");
                bizRoleComRoleSql.appendIn(" where fid ", bizRoleIdArr);
                DB.execute(DBRoute.permission, bizRoleComRoleSql);
                // 用户业务角色分配
                SqlBuilder userBizRoleSql = new SqlBuilder();
                // User assignments are matched on fbizroleid, not fid like the child tables above.
                userBizRoleSql.append("delete from t_perm_userbizrole ");
                userBizRoleSql.appendIn(" where fbizroleid ", bizRoleIdArr);
                DB.execute(DBRoute.permission, userBizRoleSql);

                // Caches are cleared inside the transaction, after all five deletes have run
                // without error.
                CacheMrg.clearAllCache();
            } catch (Exception e1) {
                // The log keeps the id set as JSON, so a failed delete can be traced to its roles.
                log.warn("BusiRoleService.delBizRoleRelationData error， busiRoleIdSet：{}", e1, JSON.toJSONString(busiRoleIdSet));
                h.markRollback();
                throw new KDBizException(e1.getMessage());
            }
        }
    }
}
