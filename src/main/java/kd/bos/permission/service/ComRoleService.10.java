package kd.bos.permission.service;
import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import joptsimple.internal.Strings;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.enums.EnumsUseScope;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.util.StringUtils;

/**
 * Import checks for common roles. Each check reports its errors through wrapFaildMsg, and only
 * rows that pass every check are added to passedMap.
 */
public class ComRoleService extends CommonService implements IPermExt {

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
		// Business check for updating existing roles. The do-while(false) lets a fail-fast break
		// skip the remaining checks and still reach the result code. Inside the for loops a break
		// would only leave the loop, so those branches return directly.
		boolean checkResult = true; 
		boolean failFast = req.isFailFast();
		int roleLineNum = willSaveBean.getLineNum();
		String roleNum = willSaveBean.getNumber();
		Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
		do {
			List<String> keyFieldList = req.getKeyFieldList();
			// An empty match-field list is an error, but without fail-fast the admin group and
			// function permission checks below still run.
			if(null == keyFieldList || keyFieldList.isEmpty()) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
						,ResManager.loadKDString("更新导入匹配字段下拉列表值不能为空。", "ComRoleService_17", "bos-mservice-permission", new Object[0]));
				checkResult = false;
				if (failFast) {
					break;
				}
			}else {
				// The number checks run only when "number" is one of the match fields.
				if(keyFieldList.contains("number") && StringUtils.isEmpty(roleNum)) {
					wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap
							,ResManager.loadKDString("更新已有数据时，编码不能为空。", "ComRoleService_18", "bos-mservice-permission", new Object[0]));
					checkResult = false;
					if (failFast) {
						break;
					}
				}
					
				if(keyFieldList.contains("number") && StringUtils.isNotEmpty(roleNum)) {
					// A map passed in checkNeedParamMap is reused; otherwise roles are loaded with
					// a null filter and keyed by number.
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
					
					// Checks the role against the current user's management scope. A precomputed
					// map in checkNeedParamMap takes priority over the lookup.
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

			String useScope = willSaveBean.getUseScope();
			List<ComRoleAdminGrp> comRoleAdminGrpList = willSaveBean.getComRoleAdminGrpList();
			// Admin group rows are checked only for the ASSIGN use scope and only when there is at
			// least one row.
			if(EnumsUseScope.ASSIGN.getType().equals(useScope) && null != comRoleAdminGrpList && !comRoleAdminGrpList.isEmpty()) {
				Map<String, Set<ComRoleAdminGrp>> roleNumAdmGrpSetMap = null == checkNeedParamMap.get("roleNumAdmGrpSetMap") ? 
						PermRoleHelper.getAdmGrpSetMap(Sets.newHashSet(roleNum),"number") : (Map<String,Set<ComRoleAdminGrp>>)checkNeedParamMap.get("roleNumAdmGrpSetMap");
				Set<ComRoleAdminGrp> admGrpSet = roleNumAdmGrpSetMap.get(roleNum);
				for(ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpList) {
					int lineNum = comRoleAdminGrp.getLineNum();
					String entryId = comRoleAdminGrp.getEntryId();
					// A row without entryId is an append and fails if the role already has a row
					// with the same role number and admin group number. A row with entryId is an
					// update and must name an existing entry. When the role has no stored admin
					// groups, neither case fails.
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
			
			List<ComRoleFuncPerm> funcPermList = willSaveBean.getFuncPermList();
			if(null != funcPermList && !funcPermList.isEmpty()) {
				Map<String, Set<ComRoleFuncPerm>> roleNumPermSetMap = null == checkNeedParamMap.get("roleNumPermSetMap") ? 
						PermRoleHelper.getRolePermSetMap(Sets.newHashSet(roleNum), "number") : (Map<String, Set<ComRoleFuncPerm>>)checkNeedParamMap.get("roleNumPermSetMap");
				Set<ComRoleFuncPerm> roleFuncPermSet = roleNumPermSetMap.get(roleNum);
				for(ComRoleFuncPerm comRoleFuncPerm : funcPermList) {
					// Null rows are skipped rather than reported.
					if(null == comRoleFuncPerm) {
						continue;
					}
					int lineNum = comRoleFuncPerm.getLineNum();
					String entryId = comRoleFuncPerm.getEntryId();
					// Same append and update rule as for admin groups. Duplicates match only when
					// role, app, entity and permission item numbers are all equal.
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
		// Rows go into passedMap, keyed by line number, only when the common check passed as well.
		// A later row with the same line number replaces the earlier one.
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
		// Business check for new roles. The number and name must be unused, and the creating admin
		// groups must include one the current user belongs to.
		boolean checkResult = true; 
		boolean failFast = req.isFailFast();
		int roleLineNum = willSaveBean.getLineNum();
		String roleNum = willSaveBean.getNumber();
		String name = willSaveBean.getName();
		do {
			if(StringUtils.isEmpty(roleNum+name)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,ResManager.loadKDString("添加新数据时，编码、名称不能为空。", "ComRoleService_27", "bos-mservice-permission", new Object[0]));
				checkResult = false;
				if (failFast) {
					break;
				}
			}
			
			String currentLangRoleName = willSaveBean.getName();
			if (StringUtils.isEmpty(currentLangRoleName)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,ResManager.loadKDString("当前语言下未设置角色名称。", "ComRoleService_28", "bos-mservice-permission", new Object[0]));
				checkResult = false;
				if (failFast) {
					break;
				}
			}
			
			Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();
			
			String currentNumber = willSaveBean.getNumber();
			// Without a precomputed map only the current number is looked up. Any key present
			// counts as a duplicate, even one mapped to an empty set.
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
			
			// The keys are the names of the current user's admin groups.
			Map<String, Set<AdmGroup>> admGrpMapOfUser = null == checkNeedParamMap.get("admGrpMapOfUser") ?
					AdminGroupHelper.getAdmGrpMap(Long.valueOf(RequestContext.get().getCurrUserId()),"name") : (Map<String,Set<AdmGroup>>)checkNeedParamMap.get("admGrpMapOfUser");
        	Set<String> curAdminGrpNameSet = admGrpMapOfUser.keySet();
			String createAdminGrpName = willSaveBean.getCreateAdminGrpName();

			if(StringUtils.isNotEmpty(createAdminGrpName)) {
				// The field holds comma-separated names that are compared without trimming, so "a,
				// b" yields "a" and " b". At least one name must match the user's groups; the
				// message lists every given name joined with "、".
				String[] split = createAdminGrpName.split(",");
				if(null != split && split.length > 0) {
					Set<String> curCreateAdminGrpNameSet = Arrays.stream(split).collect(Collectors.toSet());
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

}
