package kd.bos.permission.service;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.model.DataRulesInfo;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRoleFieldPermScheme;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFieldPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.afterdel.ComRoleAfterDelReq;
import kd.bos.permission.model.perm.req.bat.aftersave.ComRoleAfterSaveReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 普通角色
 */
public class ComRoleService extends CommonService implements IPermExt {
	private static final Log log = LogFactory.getLog(ComRoleService.class);
	
	
	//保存数据规则
	private static PermResult saveDrInOldMdl(ComRoleAfterSaveReq req) {	
		try {
			
			// Cancellations run before increments, so a rule that appears in both maps for a role
			// ends up assigned. A false result from roleAssignDataRules is only logged, and the
			// method still returns ok. An exception stops the remaining entries and returns fail.
			Map<String, DataRulesInfo> willDelDrMap = req.getWillDelDrMap();
			if(null != willDelDrMap && !willDelDrMap.isEmpty()) {
				for(Entry<String, DataRulesInfo> willDelDr : willDelDrMap.entrySet()) {
					String roleId = willDelDr.getKey();
					DataRulesInfo value = willDelDr.getValue();
					
					if(StringUtils.isEmpty(roleId) || null == value) {
						continue;
					}
					
					StringBuilder sbProcessInfo = new StringBuilder();
					boolean result = PermissionServiceHelper.roleAssignDataRules(roleId, value, AssignModEnum.ASSIGNMODE_CANCEL.getCode(), sbProcessInfo);
					if(!result) {
						log.warn(new StringBuilder("数据规则保存失败：").append(sbProcessInfo).toString());
					}
				}
			}
			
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
	 * The per-role add and delete lists are collected into shared batches first, then written in
	 * one transaction. This keeps a partial failure from leaving some roles updated and others
	 * not.
	 */
	private static PermResult saveFieldPerm(ComRoleAfterSaveReq req) {
		try {
			List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<>(8);//新增应用字段权限数据
			List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<>(8);//新增角色字段权限数据
			List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<>(8);//新增字段权限详情
			Set<String> t_perm_fieldperm_delFIdSet = new HashSet<>(8);//需要删除应用字段权限数据fid
			Set<String> t_perm_rolefieldperm_delFIdSet = new HashSet<>(8);//需要删除角色字段权限数据fid
			Set<String> t_perm_fieldpermdetail_delEntryIdSet = new HashSet<>(8);//需要删除字段权限详情entryid
			
			Set<String> roleIdSet = req.getMainIdSet();//roleId
			
			// Existing field permission data is loaded once for all roles and shared by every
			// getFieldPermDBOperParamMap call.
			Map<String, Object> roleFieldPermMap = PermRoleHelper.queryRoleFieldPermMap(roleIdSet);
			
			Map<String, Set<ComRoleFieldPerm>> willAddRoleFieldPermMap = CollectionUtils.isEmpty(req.getWillAddRoleFieldPermMap()) ? new HashMap<>(0) : req.getWillAddRoleFieldPermMap();
			Map<String, Set<ComRoleFieldPerm>> willDelRoleFieldPermMap = CollectionUtils.isEmpty(req.getWillDelRoleFieldPermMap()) ? new HashMap<>(0) : req.getWillDelRoleFieldPermMap();
			
			for(String roleId : roleIdSet) {
				
				//将要新增的字段
				Set<ComRoleFieldPerm> addRoleFieldPermList = CollectionUtils.isEmpty(willAddRoleFieldPermMap.get(roleId)) ? new HashSet<>(0) : willAddRoleFieldPermMap.get(roleId);
				// Items with control mode "0" are dropped from both the add list and the delete
				// list, so they never reach the database here. A null control mode throws, which
				// the outer catch turns into a failed result.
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
				
				Map<String, Object> fieldPermDBOperParamMap = getFieldPermDBOperParamMap(roleId, addFieldPermList, delFieldPermList, roleFieldPermMap);
				// These keys must match the ones getFieldPermDBOperParamMap fills in. A missing
				// key yields null, and addAll(null) throws, so the whole save fails before any SQL
				// runs.
				t_perm_fieldperm_insertParamList.addAll((List<Object[]>)fieldPermDBOperParamMap.get("t_perm_fieldperm_insertParamList"));
				t_perm_rolefieldperm_insertParamList.addAll((List<Object[]>)fieldPermDBOperParamMap.get("t_perm_rolefieldperm_insertParamList"));
				t_perm_fieldpermdetail_insertParamList.addAll((List<Object[]>)fieldPermDBOperParamMap.get("t_perm_fieldpermdetail_insertParamList"));
				t_perm_fieldperm_delFIdSet.addAll((Set<String>)fieldPermDBOperParamMap.get("t_perm_fieldperm_delFIdSet"));
				t_perm_rolefieldperm_delFIdSet.addAll((Set<String>)fieldPermDBOperParamMap.get("t_perm_rolefieldperm_delFIdSet"));
				t_perm_fieldpermdetail_delEntryIdSet.addAll((Set<String>)fieldPermDBOperParamMap.get("t_perm_fieldpermdetail_delEntryIdSet"));				
			}
			
			// Any error in this block rolls back all six batches but is only logged, so the method
			// still returns ok. Only failures while building the parameter lists, such as a null
			// role id set, return fail.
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
		try {
			
			List<Object[]> delFpsParamsList = new ArrayList<>(8);// 需要删除字段方案t_perm_rolefieldscheme数据的参数
			List<DynamicObject> dynList = new ArrayList<>(8);// 需要新增字段方案t_perm_rolefieldscheme数据
			
			Map<String,Set<ComRoleFieldPermScheme>> willDelFpsMap = req.getWillDelFpsMap();
			if(null != willDelFpsMap && !willDelFpsMap.isEmpty()) {
				for(Entry<String, Set<ComRoleFieldPermScheme>> willDelFps : willDelFpsMap.entrySet()) {
					
					String key = willDelFps.getKey();
					Set<ComRoleFieldPermScheme> value = willDelFps.getValue();
					
					if(StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
						continue;
					}
					
					for(ComRoleFieldPermScheme one : value) {
						// The parameter order must match the placeholders in the delete statement:
						// role id (the map key), app id, entity number, then scheme id.
						delFpsParamsList.add(new Object[]{key,one.getAppId(),one.getEntityNumber(),one.getId()});
					}
				}
			}
			
			Map<String,Set<ComRoleFieldPermScheme>> willAddFpsMap = req.getWillAddFpsMap();
			if(null != willAddFpsMap && !willAddFpsMap.isEmpty()) {
				DynamicObject dyn = null;
				for(Entry<String, Set<ComRoleFieldPermScheme>> willAddFps : willAddFpsMap.entrySet()) {
					String key = willAddFps.getKey();
					Set<ComRoleFieldPermScheme> value = willAddFps.getValue();
					
					if(StringUtils.isEmpty(key) || null == value || value.isEmpty()) {
						continue;
					}
					
					for(ComRoleFieldPermScheme one : value) {
						dyn = BusinessDataServiceHelper.newDynamicObject("perm_rolefieldscheme");
				        // The role is taken from the scheme object, not from the map key. The key
				        // is used only to skip blank entries.
				        dyn.set("role", one.getRoleId());
				        dyn.set("fps", one.getId());
				        dyn.set("app", one.getAppId());
				        dyn.set("ent", one.getEntityNumber());
				        dynList.add(dyn);
					}
				}
			}
			
			// Deletes run before the inserts in one transaction, so re-adding the same scheme for
			// a role replaces the old row. Errors are rolled back and logged, and ok is still
			// returned.
			try(TXHandle h = TX.required()) {
				try {
					// 执行预处理SQL:删除字段方案t_perm_rolefieldscheme数据
					if (!CollectionUtils.isEmpty(delFpsParamsList)) {
						StringBuilder delFpsSql = new StringBuilder();
						delFpsSql.append(
								"delete from t_perm_rolefieldscheme where froleid = ? and fappid = ? and fentnum = ? and ffieldpermschemeid = ? ");
						DB.executeBatch(DBRoute.permission, delFpsSql.toString(), delFpsParamsList);
					}

					// 保存新增的字段方案t_perm_rolefieldscheme数据
					if (!CollectionUtils.isEmpty(dynList)) {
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
		try {
			List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<>(10);
			List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<>(10);
			List<Object[]> t_perm_rolepermdetial_updateParamList = new ArrayList<>(10);
			Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<>(8);
			Set<String> t_perm_roleperm_delFidSet = new HashSet<>(8);

			Set<String> roleIdSet = req.getMainIdSet();// roleId
			// Existing function permission data is loaded once for all roles and shared by every
			// getFunPermDBOperParamMap call.
			Map<String, Object> rolePermMap = PermRoleHelper.queryRolePermMap(roleIdSet);

			Map<String,Set<String>> funcPermChangeAppIdEntNumSetMap = new HashMap<>(8); 
			
			Map<String, Set<ComRoleFuncPerm>> willAddFuncPermMap = CollectionUtils.isEmpty(req.getWillAddFuncPermMap()) ? new HashMap<>(0)
					: req.getWillAddFuncPermMap();
			Map<String, Set<ComRoleFuncPerm>> willDelFuncPermMap = CollectionUtils.isEmpty(req.getWillDelFuncPermMap()) ? new HashMap<>(0)
					: req.getWillDelFuncPermMap();
			
			for (String roleId : roleIdSet) {
				List<ComRoleFuncPerm> updateComRoleFuncPerm = new ArrayList<>(10);

				Set<ComRoleFuncPerm> willAddFuncPermSet = CollectionUtils.isEmpty(willAddFuncPermMap.get(roleId))
						? new HashSet<>(0)
						: willAddFuncPermMap.get(roleId);
				
				// Entries that already carry an entry id are moved out of the add set into the
				// update list and removed through the iterator, so the same item is never both
				// updated and inserted as a new row.
				Iterator<ComRoleFuncPerm> iterator = willAddFuncPermSet.iterator();
				while (iterator.hasNext()) {
					ComRoleFuncPerm one = iterator.next();
					String entryId = one.getEntryId();
					if(StringUtils.isNotEmpty(entryId)) {
						updateComRoleFuncPerm.add(one);
						iterator.remove();
					}
				}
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
				// Deletions are passed by app, entity and permission item only. Any entry id on
				// them is not carried into the delete list.
				List<PermItem> delFunPermList = willDelFuncPermSet.stream()
						.map(x -> {
							PermItem one = new PermItem();
							one.setAppId(x.getAppId());
							one.setEntityNumber(x.getEntityNumber());
							one.setPermItemId(x.getPermItemId());
							
							return one;
						}).collect(Collectors.toList());
				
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
				Set<String> funcPermChangeAppIdEntNumSet = (Set<String>) funPermDBOperParamMap.get("funcPermChangeAppIdEntNumSet");
				funcPermChangeAppIdEntNumSetMap.put(roleId, funcPermChangeAppIdEntNumSet);
			}
			
			try(TXHandle h = TX.required()) {
				try {
					// 整体执行sql，中间有任何异常，则回滚所有
					PermRoleHelper.funcPerm2DB(t_perm_roleperm_insertParamList, t_perm_rolepermdetial_insertParamList,
							t_perm_rolepermdetial_updateParamList, t_perm_rolepermdetial_delEntryIdSet,
							t_perm_roleperm_delFidSet);
					
					Map<String, Set<Long>> enableUserIdMap = PermRoleHelper.getEnableUserIdMap(roleIdSet);
					// This runs inside the same transaction as funcPerm2DB, so a failure here also
					// rolls back the permission rows just written. The per-role app and entity
					// sets collected above decide what is passed on.
					toLic(roleIdSet, funcPermChangeAppIdEntNumSetMap, enableUserIdMap);

				} catch (Exception e) {
					h.markRollback();
					log.warn("ComRoleService.saveFuncPerm transaction error.",e);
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
		// A null id set becomes an empty array, so the delete operation is skipped but delExt
		// still runs.
		String operationKey = req.getOperationKey();
		String entityNumber = req.getCurFormNum();
		Object[] ids = (null == req.getMainIdSet() ? new Object[0] : req.getMainIdSet().toArray());
		OperateOption option = req.getOption();

		if (null != ids && ids.length > 0) {
			OperationServiceHelper.executeOperate(operationKey, entityNumber, ids, option);
		}

		super.delExt(req);
		return PermResult.ok();
	}
	
	@Override
	public PermResult afterDel(PermOperationReq reqOri) {
		try {
			ComRoleAfterDelReq req = (ComRoleAfterDelReq) reqOri;
			Set<String> roleIdSet = req.getMainIdSet();
			if(null != roleIdSet && !roleIdSet.isEmpty()) {
				delRoleRelationData(roleIdSet, req);
				
				Map<String, Map<String, Object>> roleIdSaveDiffMap = new HashMap<>(8);
				Map<String, Object> preDataMap = new HashMap<>(8);

				String preDataMapStr = req.getPreDataMapStr();
				// The pre-delete snapshot arrives as a compressed JSON string. It is uncompressed
				// and then parsed into a map. An empty string leaves the map empty, so every diff
				// compares against nothing.
				if (StringUtils.isNotEmpty(preDataMapStr)) {
					String uncompress = StrUtil.uncompress(preDataMapStr);
					preDataMap.putAll((Map<String, Object>) new ObjectMapper().readValue(uncompress, Map.class));
				}
				
				// The after image is taken only after delRoleRelationData, so the diff against the
				// pre-delete snapshot reflects the removed relations.
				Map<String, Object> afterDataMap = PermRoleLogHelper.commRoleEventImage(roleIdSet, true, true);
				
				Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
				for(String roleId : roleIdSet) {
					Map<String, Object> saveDiffMap = getSaveDiffMap(roleId, preDataMap, afterDataMap);		
					roleIdSaveDiffMap.put(roleId, saveDiffMap);
					
					Set<Long> roleUserIdSet = roleUserIdSetMap.get(roleId);
					// roleIdSaveDiffMap is passed while it is still being filled, so it holds only
					// the roles processed so far, including the current one.
					cancelShowFormOfSave(roleIdSaveDiffMap,preDataMap, afterDataMap, roleId, roleUserIdSet);
				}
				
				// The change log is written only when permission logging is enabled. The diffs
				// above are computed either way.
				if (PermCommonUtil.isEnablePermLog()) {
					PermLogReq permLogReq = req.getPermLogReq();
					saveOrDelPermLog(permLogReq, roleIdSet, roleIdSaveDiffMap, preDataMap);
				}
			}
			
			// This runs even when the role id set is null or empty.
			super.afterDelExt(req);
		}catch(Exception e) {
			log.warn("ComRoleService.afterDel error.",e);
			throw new KDBizException(e.getMessage());
		}
		
		return PermResult.ok();
	}
	
}
