package kd.bos.permission.service;
import com.google.common.collect.Sets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.ComRoleGroupHelper;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermVerifyUtil;
import kd.bos.permission.enums.EnumsEnable;
import kd.bos.permission.enums.EnumsUseScope;
import kd.bos.permission.enums.EnumsYesNo;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.ComRoleGroup;
import kd.bos.permission.model.perm.PermCtrlType;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.imp.ComRoleImportBean;
import kd.bos.permission.model.perm.req.PermCtrlTypeReq;
import kd.bos.permission.model.perm.req.bat.PermBeforeSaveCheckReq;
import kd.bos.permission.model.perm.req.permitem.GetPlainPermItemListReq;
import kd.bos.util.StringUtils;

/**
 * Service for common roles; the import check below validates one row at a time against lookups
 * that a caller can preload for a whole batch.
 */
public class ComRoleService extends CommonService implements IPermExt {

	/*
	 * Validates one imported common role row: operation type, id length, app,
	 * user types, admin groups, use scope, enable state, role group, permission
	 * control type and function permissions. Failures are recorded through
	 * wrapFaildMsg; returns false if any check failed.
	 */
	private boolean importCommonCheck(PermBeforeSaveCheckReq req, ComRoleImportBean willSaveBean,
			Map<Integer, List<String>> failedErrorMap, Map<String, List<String>> numFailedErrorMap) {
		boolean checkResult = true;

		// With failFast the method returns at the first failure. Without it every check still
		// runs, every message is recorded and the result stays false.
		boolean failFast = req.isFailFast();

		int roleLineNum = willSaveBean.getLineNum();
		String roleNum = willSaveBean.getNumber();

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
		// An id longer than 18 characters fails the row, while an empty id is not checked.
		if (StringUtils.isNotEmpty(id) && id.length() > 18) {
			wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap, ResManager.loadKDString(
					"内码超过18位，建议使用新模板导入数据。",
					"ComRoleService_56", "bos-mservice-permission", new Object[] {}));

			checkResult = false;
			if (failFast) {
				return checkResult;
			}
		}

		// checkNeedParamMap acts as a batch-wide cache. Each lookup below uses the preloaded entry
		// when one is present and otherwise queries for this row alone. The map itself must not be
		// null.
		Map<String, Object> checkNeedParamMap = req.getCheckNeedParamMap();

		// region 所属应用
		String bizDomainNumber = willSaveBean.getBizDomainNumber();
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
				// The app id is written to the bean only after the app number resolves.
				willSaveBean.setBizDomainId(appInfo.getId());
			}
		}
		// endregion 所属应用

		// region 适用用户类型
		boolean checkedUserType = false;
		String userTypeName = willSaveBean.getUserTypeName();
		if (StringUtils.isNotEmpty(userTypeName)) {
			// Tokens are compared exactly as split, with no trimming, so "A, B" looks for " B". A
			// value of only commas splits to an empty array, and the id branch then applies.
			String[] split = userTypeName.split(",");
			if (null != split && split.length > 0) {

				// The limit counts tokens before duplicates collapse, so "A,A,B,C,D,E" fails with
				// 6 tokens. The id branch below drops duplicates first, so "1,1,2,3,4,5" passes
				// there with 5.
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

				// When not preloaded, the full user type map is fetched for this row; its values
				// are the names compared against the column.
				Map<Long, String> bosUserTypeMap = null == checkNeedParamMap.get("bosUserTypeMap")
						? PermCommonUtil.getBosUserTypeMap()
						: (Map<Long, String>) checkNeedParamMap.get("bosUserTypeMap");
				Set<String> bosUserTypeNameSet = new HashSet<>(bosUserTypeMap.values());

				Set<String> curUserTypeNameSet = Arrays.stream(split).collect(Collectors.toSet());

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
					// Names are mapped back to ids by scanning every known type, so two ids
					// sharing a name are both kept. The joined order comes from a set and is not
					// fixed.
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

		String userTypeStr = willSaveBean.getUserType();
		if (!checkedUserType && StringUtils.isNotEmpty(userTypeStr)) {
			String[] split = userTypeStr.split(",");
			if (null != split && split.length > 0) {
				// Empty tokens are dropped, so "1,,2" becomes {1, 2}.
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

				// When not preloaded, the full user type map is fetched again here; its keys are
				// the ids compared against the column.
				Map<Long, String> bosUserTypeMap = null == checkNeedParamMap.get("bosUserTypeMap")
						? PermCommonUtil.getBosUserTypeMap()
						: (Map<Long, String>) checkNeedParamMap.get("bosUserTypeMap");
				Set<Long> bosUserTypeIdSet = new HashSet<>(bosUserTypeMap.keySet());

				// Each token is parsed with Long.valueOf, so a non-numeric token throws
				// NumberFormatException instead of being recorded as a row failure.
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
		Set<String> curAdminGrpNameSet = admGrpMapOfUser.keySet();

		String createAdminGrpName = willSaveBean.getCreateAdminGrpName();
		if (StringUtils.isNotEmpty(createAdminGrpName)) {
			String[] split = createAdminGrpName.split(",");
			if (null != split && split.length > 0) {
				Set<String> curCreateAdminGrpNameSet = Arrays.stream(split).collect(Collectors.<String>toSet());
				// 对管理员分组的权限检查
				Sets.SetView<String> validAdmGrpNameSet = Sets.intersection(curCreateAdminGrpNameSet,
						curAdminGrpNameSet);
				// Names can repeat across groups, so of the named groups the current user holds,
				// the one with the smallest number is used. If none are held, no group is set
				// here, and only the existence check below can report the row.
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

				// Existence is checked against all admin groups by name, not only the current
				// user's. A name can therefore pass here and still not have been assigned above.
				Map<String, Set<AdmGroup>> createAdminGrpMap = null == checkNeedParamMap.get("createAdminGrpMap")
						? AdminGroupHelper.getAdminGrpMap(null, "name")
						: (Map<String, Set<AdmGroup>>) checkNeedParamMap.get("createAdminGrpMap");

				Set<String> validAdmGroup = createAdminGrpMap.keySet();
				// 对管理员分组是否存在的检查
				Sets.SetView<String> inValidAdmGroup = Sets.difference(curCreateAdminGrpNameSet, validAdmGroup);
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
		if (StringUtils.isNotEmpty(useScope)) {
			Map<String, String> useScopeMap = null == checkNeedParamMap.get("useScopeMap") ? EnumsUseScope.getMap()
					: (Map<String, String>) checkNeedParamMap.get("useScopeMap");

			// The use scope must be a key of the scope map.
			if (!useScopeMap.containsKey(useScope)) {
				wrapFaildMsg(roleLineNum, roleNum, failedErrorMap, numFailedErrorMap,
						String.format(ResManager.loadKDString("公开状态“%1$s”不存在。",
								"ComRoleService_38", "bos-mservice-permission", new Object[] {}), useScope));

				checkResult = false;
				if (failFast) {
					return checkResult;
				}
			} else {
				willSaveBean.setUseScope(useScope);
			}
		}

		// endregion 公开范围

		// region 使用状态
		String enable = willSaveBean.getEnable();
		if (StringUtils.isNotEmpty(enable)) {
			Map<String, String> enableMap = null == checkNeedParamMap.get("enableMap") ? EnumsEnable.getMap()
					: (Map<String, String>) checkNeedParamMap.get("enableMap");

			// The enable value must be a key of the enable map.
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
		if (StringUtils.isNotEmpty(groupNum)) {
			Map<String, Set<ComRoleGroup>> roleGroupMap;
			if (null == checkNeedParamMap.get("roleGroupMap")) {
				// Without a preloaded map, only this one group number is queried.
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
				// Several groups can share one number. The group id is taken from whichever the
				// set yields first.
				ComRoleGroup first = comRoleGroups.stream().findFirst().orElse(null);
				if (null != first) {
					willSaveBean.setGroupId(first.getId());
				}
			}
		}
		// endregion 所属分组

		// region 权限控制类型
		String dimTypeNumBig = willSaveBean.getDimTypeId();
		// The field holds a control type number, which is looked up as a key of the big control
		// type map.
		if (StringUtils.isNotEmpty(dimTypeNumBig)) {
			Map<String, PermCtrlType> bigPermCtrlTypeMap;
			if (null == checkNeedParamMap.get("bigPermCtrlTypeMap")) {
				bigPermCtrlTypeMap = IsoDimHelper
						.getBigPermCtrlTypeMap(new PermCtrlTypeReq(null, null, null, null, null));
			} else {
				bigPermCtrlTypeMap = (Map<String, PermCtrlType>) checkNeedParamMap.get("bigPermCtrlTypeMap");
			}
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
				willSaveBean.setDimTypeId(dimTypeNumBig);
			}
		}
		// endregion 权限控制类型

		// region 公开范围
		List<ComRoleAdminGrp> comRoleAdminGrpList = willSaveBean.getComRoleAdminGrpList();

		// The scope rows are checked only when the use scope is ASSIGN. For any other scope the
		// list is ignored.
		if (Objects.equals(EnumsUseScope.ASSIGN.getType(), useScope) && null != comRoleAdminGrpList
				&& !comRoleAdminGrpList.isEmpty()) {
			for (ComRoleAdminGrp comRoleAdminGrp : comRoleAdminGrpList) {

				int lineNum = comRoleAdminGrp.getLineNum();

				String adminGroupNumber = comRoleAdminGrp.getAdminGroupNumber();

				if (StringUtils.isNotEmpty(adminGroupNumber)) {
					Map<String, Set<AdmGroup>> numAdmGroupMap;
					if (null == checkNeedParamMap.get("numAdmGroupMap")) {
						numAdmGroupMap = AdminGroupHelper.getAdminGrpMap(Sets.newHashSet(adminGroupNumber), "number");
					} else {
						numAdmGroupMap = (Map<String, Set<AdmGroup>>) checkNeedParamMap.get("numAdmGroupMap");
					}
					// Each scope row passes two checks: the group number must exist at all, and it
					// must also fall within the current user's F7 group range.
					if (!numAdmGroupMap.containsKey(adminGroupNumber)) {
						// Failures for a scope row carry that row's own line number. The
						// modifiable check below reports on the role's line instead.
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
						if (null == checkNeedParamMap.get("admGrpF7Map")) {
							admGrpF7Map = AdminGroupHelper.getAdmGrpF7Map("number", null);
						} else {
							admGrpF7Map = (Map<String, Set<AdmGroup>>) checkNeedParamMap.get("admGrpF7Map");
						}
						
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
				// The boolean becomes "1" or "0" so it can be looked up among the yes/no map keys.
				String rolemodifiableStr = rolemodifiable ? "1" : "0";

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
		// ASSIGN needs at least one scope row. A null or empty list fails here.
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
			// Only the ids in this row's function list are looked up when no preloaded item map
			// exists.
			Set<String> collect = funcPermList.stream().map(PermItem::getPermItemId).collect(Collectors.toSet());
			Map<String, PermItem> permItemExistMap = null == checkNeedParamMap.get("permItemExistMap")
					? PermItemHelper.getPermItemMap(collect)
					: (Map<String, PermItem>) checkNeedParamMap.get("permItemExistMap");

			Set<PermItem> plainPermItemSet = null;
			Map<String, Set<String>> appNumEntNumSetMap = null;
			Map<String, Set<String>> entNumPermItemNumSetMap = null;
			// When the flat item set is preloaded, the caller must also preload appNumEntNumSetMap
			// and entNumPermItemNumSetMap, because both are read below without a null check.
			// Otherwise both are built here from the DIM_ORG items: app number to entity numbers,
			// and entity number to permission item numbers.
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
			for (ComRoleFuncPerm comRoleFuncPerm : funcPermList) {
				if (null == comRoleFuncPerm) {
					continue;
				}
				int lineNum = comRoleFuncPerm.getLineNum();

				curPermItem = new PermItem();
				// region 应用列表是否为空
				String appNumber = comRoleFuncPerm.getAppNumber();
				// A missing entry and a false entry both count as "does not exist".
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
				// The permission item number is optional. When it is blank, both its existence
				// check and the entity-to-item pairing check below are skipped.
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
				// The app-to-entity pairing is checked only when the app has DIM_ORG items
				// indexed. An app absent from the index skips this check.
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
				// As with apps, an entity absent from the index skips the pairing check.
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

				// An app that cannot be resolved is reported with the same "outside the admin
				// group's app range" message as one that is out of scope.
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
	
}
