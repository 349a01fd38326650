package kd.bos.permission.service;
import com.google.common.collect.Sets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.lang.Lang;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Collects SQL parameter lists and id sets for the role permission tables and builds role entity
 * objects. The two parameter methods run no statements apart from drawing ids.
 */
public class ComRoleService extends CommonService implements IPermExt {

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
		// Callers read the results by these exact key strings.
		Map<String, Object> resultMap = new HashMap<String, Object>(3);
		List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<Object[]>(8);
		resultMap.put("t_perm_fieldperm_insertParamList", t_perm_fieldperm_insertParamList);
		resultMap.put("t_perm_rolefieldperm_insertParamList", t_perm_rolefieldperm_insertParamList);
		resultMap.put("t_perm_fieldpermdetail_insertParamList", t_perm_fieldpermdetail_insertParamList);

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
		Map<String, Set<String>> fieldPermFidMap = (null!=roleFieldPermMap && null!=roleFieldPermMap.get("fieldPermFidMap")) ? (Map<String, Set<String>>)roleFieldPermMap.get("fieldPermFidMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> roleIdFieldPermDetailEntryIdMap = (null!=roleFieldPermMap && null!=roleFieldPermMap.get("roleIdFieldPermDetailEntryIdMap")) ? (Map<String, Set<String>>)roleFieldPermMap.get("roleIdFieldPermDetailEntryIdMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> fieldPermDetailEntryIdMap = (null!=roleFieldPermMap && null!=roleFieldPermMap.get("fieldPermDetailEntryIdMap")) ? (Map<String, Set<String>>)roleFieldPermMap.get("fieldPermDetailEntryIdMap") : new HashMap<String, Set<String>>(0);

		// 1. First check the 'fieldperm' table            
		// ------------------------------------------------------------
		// Check if there is an existing 'fieldperm' record for this role
		// ------------------------------------------------------------
		String fieldPermId = "";
		// A missing map, a missing key or a missing role entry all mean there is no header, so a
		// new one is queued.
		Set<String> fieldPermFidSet = (null!=fieldPermFidMap && null!=fieldPermFidMap.get(roleId)) ? fieldPermFidMap.get(roleId) : new HashSet<String>(0);
		if (null == fieldPermFidSet || fieldPermFidSet.isEmpty()) {
			fieldPermId = genStringIdByTable("t_perm_fieldperm");
			// The second value is a separate id from the same generator, not a repeat of
			// fieldPermId.
			t_perm_fieldperm_insertParamList.add(new Object[] {fieldPermId, genStringIdByTable("t_perm_fieldperm")});
		} else if (fieldPermFidSet.size() > 1) {
			// More than one header for a role aborts the whole call. None of the partly built
			// lists reach the caller.
			throw new RuntimeException("roleId:[" + roleId + "] has more than one fieldperm record.");
		} else {
			fieldPermId = fieldPermFidSet.stream().findFirst().get();
		}

		// 2. Next check the 'rolefieldperm' relationship
		// ------------------------------------------------------------
		// Verify if there's already a role-fieldperm association
		// ------------------------------------------------------------
		Set<String> roleFieldPermFidSet = (null!=roleFieldPermFidMap && null!=roleFieldPermFidMap.get(roleId)) ? roleFieldPermFidMap.get(roleId) : new HashSet<String>(0);
		if (null == roleFieldPermFidSet || roleFieldPermFidSet.isEmpty()) {
			// The link points at the reused or the new header. An existing single link is kept
			// without checking which header it points to.
			t_perm_rolefieldperm_insertParamList.add(new Object[] {genStringIdByTable("t_perm_rolefieldperm"), roleId, fieldPermId});
		} else if (roleFieldPermFidSet.size() > 1) {
			throw new RuntimeException("roleId:[" + roleId + "] has more than one rolefieldperm record.");
		}

		if (null != addFieldPermList && ! addFieldPermList.isEmpty()) {
			// Ids are drawn in one batch. Index i pairs the i-th id with the i-th FieldPerm.
			String[] newDetailFentryIds = DB.genStringIds("t_perm_fieldpermdetail", addFieldPermList.size());
			for (int i=0; i< addFieldPermList.size(); i++) {
				FieldPerm fieldPerm = addFieldPermList.get(i);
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

		if (null != delFieldPermList && ! delFieldPermList.isEmpty()) {
			// ------------------------------------------------------------
			// Collect all fentryids of field permission details to delete
			// ------------------------------------------------------------
			for (FieldPerm fieldPerm : delFieldPermList) {
				// The key must match how the caller built fieldPermDetailEntryIdMap:
				// role|app|entity|field, e.g. "10|20|bd_x|name". Unknown keys add nothing.
				Set<String> fentyridSet = fieldPermDetailEntryIdMap.get(roleId + "|" + fieldPerm.getAppId() + "|" + fieldPerm.getEntityNumber() + "|" + fieldPerm.getFieldName());
				if (null != fentyridSet && ! fentyridSet.isEmpty()) {
					t_perm_fieldpermdetail_delEntryIdSet.addAll(fentyridSet);
				}
			}
			// ------------------------------------------------------------
			// Check if all permission details have been deleted
			// ------------------------------------------------------------
			Set<String> allFentryId = (null!=roleIdFieldPermDetailEntryIdMap && null!=roleIdFieldPermDetailEntryIdMap.get(roleId)) ? roleIdFieldPermDetailEntryIdMap.get(roleId) : new HashSet<String>(0);
			// An empty difference means every known detail of the role is being deleted. That
			// includes the case where the role had no details at all, so the header and link rows
			// are then deleted too.
			Sets.SetView<String> difference = Sets.difference(allFentryId, t_perm_fieldpermdetail_delEntryIdSet);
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
		Map<String, Object> resultMap = new HashMap<String, Object>(3);
		List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<Object[]>(8);
		List<Object[]> t_perm_rolepermdetial_updateParamList = new ArrayList<Object[]>(8);
		Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<String>(8);
		Set<String> t_perm_roleperm_delFidSet = new HashSet<String>(8);
		resultMap.put("t_perm_roleperm_insertParamList", t_perm_roleperm_insertParamList);
		resultMap.put("t_perm_rolepermdetial_insertParamList", t_perm_rolepermdetial_insertParamList);
		resultMap.put("t_perm_rolepermdetial_updateParamList", t_perm_rolepermdetial_updateParamList);
		resultMap.put("t_perm_rolepermdetial_delEntryIdSet", t_perm_rolepermdetial_delEntryIdSet);
		resultMap.put("t_perm_roleperm_delFidSet", t_perm_roleperm_delFidSet);

		Set<String>  funcPermChangeAppIdEntNumSet = new HashSet<String>(8);
		resultMap.put("funcPermChangeAppIdEntNumSet", funcPermChangeAppIdEntNumSet);

		// With nothing to add, update or delete, all returned collections stay empty and no user
		// or time is read.
		if ((null == addFunPermList || addFunPermList.isEmpty())
				&& (null == updateComRoleFuncPerm || updateComRoleFuncPerm.isEmpty())
				&& (null == delFunPermList || delFunPermList.isEmpty())) {
			return resultMap;
		}

		// One user id and one timestamp fill both the create and modify columns of a new roleperm
		// row.
		long currUserId = RequestContext.get().getCurrUserId();
		Date curTime = new Date();

		Map<String, Set<String>> roleRolePermFidMap = (null!=rolePermMap && null!=rolePermMap.get("roleRolePermFidMap")) ? (Map<String, Set<String>>)rolePermMap.get("roleRolePermFidMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> roleRolePermDetailFentryidMap = (null!=rolePermMap && null!=rolePermMap.get("roleRolePermDetailFentryidMap")) ? (Map<String, Set<String>>)rolePermMap.get("roleRolePermDetailFentryidMap") : new HashMap<String, Set<String>>(0);
		Map<String, Set<String>> roleIdFentryIdMap = (null!=rolePermMap && null!=rolePermMap.get("roleIdFentryIdMap")) ? (Map<String, Set<String>>)rolePermMap.get("roleIdFentryIdMap") : new HashMap<String, Set<String>>(0);

		Set<String> rolePermIdSet = (null!=roleRolePermFidMap && null!=roleRolePermFidMap.get(roleId)) ? roleRolePermFidMap.get(roleId) : new HashSet<String>(0);
		// This also changes the set held in the caller's map. A set holding only null ids counts
		// as empty, so a new roleperm row is created.
		rolePermIdSet.removeIf(x -> null == x);
		String rpId = "";
		if (null == rolePermIdSet || rolePermIdSet.isEmpty()) {
			// 添加一条新的 roleperm记录
			rpId = genStringIdByTable("t_perm_roleperm");
			// t_perm_roleperm的fid,fcomroleid,fcreatetime,fcreator,fmodifytime,fmodifier
			t_perm_roleperm_insertParamList.add(new Object[] {rpId, roleId, curTime, currUserId, curTime, currUserId});
		} else if (rolePermIdSet.size() > 1) {
			// More than one roleperm row for a role aborts the whole call.
			throw new RuntimeException("roleId:[" + roleId + "] has more than one roleperm record.");
		} else {
			rpId = rolePermIdSet.stream().findFirst().get();
		}

		if (null != addFunPermList && ! addFunPermList.isEmpty()) {
			String[] newRpdFentryIds = DB.genStringIds("t_perm_rolepermdetial", addFunPermList.size());
			for (int i=0; i< addFunPermList.size(); i++) {
				PermItem permItem = addFunPermList.get(i);
				String appId = permItem.getAppId();
				String entityNumber = permItem.getEntityNumber();
				// Only additions are recorded as app|entity pairs. Updates and deletions add
				// nothing here.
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

		if (null != delFunPermList && ! delFunPermList.isEmpty()) {
			// ------------------------------------------------------------
			// Collect all fentryids of roleperm details that need to be deleted
			// ------------------------------------------------------------
			for (PermItem permItem : delFunPermList) {
				// Same key layout as for field details, but the last part is the perm item id
				// instead of a field name.
				Set<String> fentyridSet = roleRolePermDetailFentryidMap.get(roleId + "|" + permItem.getAppId() + "|" + permItem.getEntityNumber() + "|" + permItem.getPermItemId());
				if (null != fentyridSet && ! fentyridSet.isEmpty()) {
					t_perm_rolepermdetial_delEntryIdSet.addAll(fentyridSet);
				}
			}
			// ------------------------------------------------------------
			// Determine whether there are no permission detail records of this role left
			// ------------------------------------------------------------
			Set<String> allFentryId =  (null==roleIdFentryIdMap.get(roleId)) ? new HashSet<String>(0) : roleIdFentryIdMap.get(roleId);
			Sets.SetView<String> difference = Sets.difference(allFentryId, t_perm_rolepermdetial_delEntryIdSet);
			// The roleperm header is dropped only when no detail of the role remains. Its
			// fieldperm counterpart also deletes the link row, but roleperm has no link table
			// here.
			if ((null == difference || difference.isEmpty()) && null != roleRolePermFidMap.get(roleId)) {
				t_perm_roleperm_delFidSet.addAll(roleRolePermFidMap.get(roleId));
			}
		}
		return resultMap;
	}



	/**
	 * Builds the perm_role object for a ComRole. An empty id creates a new object with a fresh
	 * t_perm_role id. Otherwise the stored role is loaded.
	 */
	private static DynamicObject wrapPermRoleDyn(ComRole comRole){
		DynamicObject roleDyn=null;
		String comRoleId = comRole.getId();
		if (StringUtils.isEmpty(comRoleId)) {
			roleDyn = BusinessDataServiceHelper.newDynamicObject("perm_role");
			roleDyn.set("id", genStringIdByTable("t_perm_role"));
		} else {
			roleDyn = BusinessDataServiceHelper.loadSingle(comRoleId,"perm_role");
		}
		Set<String>  changeRangeSet = comRole.getChangeRangeSet();
		// Only a BASE change copies attributes. Otherwise the object comes back as loaded, or new
		// with only its id. changeRangeSet must not be null.
		if (!changeRangeSet.contains(ComRoleContentEnum.BASE.getType())) {
			return roleDyn;
		}
		String type = comRole.getType();
		// Empty strings and null values leave the current value in place, so no attribute can be
		// cleared through this method.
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
		if (StringUtils.isNotEmpty(modifierId)) {
			roleDyn.set("modifier",modifierId);
		} else {
			// Modifier and modify time fall back to the current user and now. Creator and create
			// time have no fallback, so they stay as loaded.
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
		Boolean enable = comRole.isEnable();
		if (null!= enable) {
			// Flags are stored as "1" or "0"; null leaves the stored flag unchanged.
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
			// The field gets a new LocaleString holding only the current language's text.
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
		return roleDyn;
	}
}
