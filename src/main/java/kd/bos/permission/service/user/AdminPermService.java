/*
 * Decides whether an admin user may use a function permission item (or several) on a business
 * entity of an app. checkAdminPerm screens out non-admin users, unbound items, unknown apps and
 * apps outside the system cloud or admin domains, then hands off to checkAdminPermItem.
 * checkAdminPermItems is the batch form: it moves granted items out of the caller's set into the
 * caller's map. When old admin mode is off, both paths read the admin's groups from a cached JSON
 * entry and add every parent group. They then test each group's assigned function permissions
 * through the private per-group helpers; otherwise they delegate to the virtual admin scheme.
 */
package kd.bos.permission.service.user;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 管理用户相关权限
 */
public class AdminPermService {

	private static final Log logger = LogFactory.getLog(AdminPermService.class);

	/**
	 * 管控管理员的功能权限
	 * 
	 * @param adminId
	 * @param appId
	 * @param entityNum
	 * @param permItemId
	 * @return
	 */
	public static boolean checkAdminPerm(Long adminId, String appId, String entityNum, String permItemId) {
		// 处理从编码来的调用
		appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
		// 判断是否管理用户
		if (!PermissionServiceHelper.isAdminUser(adminId)) {
			// Non-admin users are refused before anything else, so even an item without function
			// control is denied to them.
			return false;
		}

		// 管理功能点权限未启用-放行
		if (StringUtils.isNotEmpty(permItemId)) {
			// Only a non-empty permItemId can take this shortcut; with an empty one the call falls
			// through to the app and group checks.
			boolean isBindingPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
			if (!isBindingPerm) {
				return true;
			}
		}

		// 判断是否存在的应用id
		try {
			// The app id must resolve both to an app number and to a registered app; a null at
			// either step, or any lookup exception, means denial.
			String appNum = AppMetadataCache.getAppNumberById(appId);
			if (appNum == null) {
				return false;
			}
			AppInfo appInfo = AppHelper.getMetaAppInfo(appNum);// 应用登记表
			if (appInfo == null) {
				return false;
			}
		} catch (Exception e) {
			// 应用ID不存在时查询发生异常
			return false;
		}

		// 权限管控支持应用范围,系统云下,或者支持的域应用
		if (!PermCommonUtil.isInSysCloud(appId) && !PermCommonUtil.isAdminDomainApp(appId)) {
			// Apps outside the system cloud that are not admin-domain apps are refused here,
			// before any group is loaded.
			return false;
		}

		return checkAdminPermItem(adminId, appId, entityNum, permItemId);
	}

	/**
	 * 判断管理员是否拥有多个功能点权限、性能提升
	 *
	 * @param adminId        - 管理员id
	 * @param appId          - 应用id
	 * @param entityNum      - 业务实体编码
	 * @param permItemSet    - 要判断是否有权限的功能点集合,判断后，如果有权限，会从这个集合移除，并且放入permItemIdHasRightMap中
	 * @param permItemIdHasRightMap - 有权限的功能点放在这里
	 */
	public static void checkAdminPermItems(Long adminId, String appId, String entityNum,
			Set<String> permItemSet, Map<String, Boolean> permItemIdHasRightMap) {
		// 判断是否管理员使用单据-没有管控-放行
		if ("perm_admin_edit".equals(entityNum)) {
			// The batch form leaves both the set and the map unchanged here, whereas
			// checkAdminPermItem returns true for the same entity; the caller must treat leftover
			// items itself.
			return;
		}

		// 管理功能点权限未启用-放行
		boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		// Binding is checked for the entity as a whole, not per item, so an unbound entity leaves
		// every item in the set unresolved.
		if (!isBinding) {
			return;
		}

		// Fetched once and reused by the virtual-scheme calls in both branches.
		AdminType adminType = PermissionServiceHelper.getAdminType(adminId);

		if (!PermCommonUtil.hasEnableOldAdmin()) {
			// 新的方式，只检查管控管理员范围和应用
			String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
			// A missing cache entry or an empty JSON object means the admin belongs to no group,
			// so nothing is granted.
			if ((StringUtils.isEmpty(adminInfoStr)) || ("{}".equals(adminInfoStr))) {
				return;
			}
			// The cached value is a JSON map whose "group" entry is itself a JSON string, hence
			// the second deserialization.
			Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
			Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
			// 如果不管理任何组，不扩散，直接返回
			if (null == adminGroupIds || adminGroupIds.isEmpty()) {
				// Returns with all items still in the set, so the caller reads them as not
				// granted.
				return;
			}

			// 虚拟管理员方式需要先从功能权限中，判断虚拟管理员的业务实体功能点权限.
			// 获得虚拟管理员方案权限、仅判断一次、虚拟的与真实的共用 - 只管控业务实体
			AdmGrpHasPermResp virtualAdminPerm = AdminSchemeHelper.getVirtualAdminPerm(adminType, true);

			// 判断超级管控策略是否为true
			boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();

			// 增加所有父级管理组、权限查询做场景扩散使用
			Map<Long, Set<Long>> grpIdAllSuper = AdminGroupHelper.getGrpIdAllSuper(adminGroupIds, true);
			// The ancestor ids of all groups are merged into one set so that group info is loaded
			// in a single call and shared by every iteration below.
			Set<Long> collect = grpIdAllSuper.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
			Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(collect);

			// Each group removes what it grants, so later groups only test the items still left;
			// the loop continues even if the set is already empty.
			for (Long adminGroupId : adminGroupIds) {
				checkAdminGroupHasPermItems(adminGroupId, appId, entityNum, permItemSet, virtualAdminPerm,
						admGroupMap, superAdminStrategy, permItemIdHasRightMap);
			}
		} else {
			// 老方式，检查管控管理员的功能权限
			Set<String> hasPermItemIds = AdminSchemeHelper.batchCheckVirtualAdminPerm(adminType, appId, entityNum,permItemSet);
			// Old mode grants exactly the items the virtual admin scheme reports, moving them from
			// the set to the map.
			for (String permItemId : hasPermItemIds) {
				permItemIdHasRightMap.put(permItemId, true);
			}
			permItemSet.removeAll(hasPermItemIds);
		}
	}

	/**
	 * 判断管理组是否有多个功能点的权限、性能提升
	 *
	 * @param adminGroupId 管理组id
	 * @param appId        应用id
	 * @param entityNum    业务实体编码
	 * @param permItemIdSet 传进来要查的功能点,如果有权限会从这个集合删除
	 * @param virtualAdminPerm   虚拟管理员方案
	 * @param admGroupMap        管理组缓存
	 * @param superAdminStrategy 管理员通配策略
	 * @param permItemIdHasRightMap   有权限的放在这里
	 */
	private static void checkAdminGroupHasPermItems(Long adminGroupId, String appId, String entityNum,
			Set<String> permItemIdSet, AdmGrpHasPermResp virtualAdminPerm, Map<Long, AdmGroup> admGroupMap,
			boolean superAdminStrategy, Map<String, Boolean> permItemIdHasRightMap)
	{
		// For an out-of-scope app this returns without touching the set, so items stay unresolved
		// rather than denied.
		if (!PermCommonUtil.isInSysCloud(appId) && !PermCommonUtil.isAdminDomainApp(appId)) {
			// 只管控系统云和域应用,其他应用不在此判断
			return;
		}

		// The group is read from cache with only its id, number, name, parent and level. Its
		// assigned permissions are then worked out together with the virtual scheme and the
		// ancestor map.
		DynamicObject curAdmGrpDyn = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, number, name, parent, level");
		AdmGrpHasPermResp admGrpHasPerm = AdmGrpFunpermService.getAssignedAdmGrpHasPerm(curAdmGrpDyn, virtualAdminPerm, admGroupMap, null);
		Set<AdmGrpFunperm> funpermSet = admGrpHasPerm.getFunpermSet();
		boolean hasAllFunperm = admGrpHasPerm.isHasAllFunperm();
		// 判断是超级管理员策略
		if (superAdminStrategy) {
			if (PermCommonUtil.isInSysCloud(appId)) {
				// Under the super strategy a system-cloud group holding all function permissions
				// grants every remaining item and empties the set.
				if (hasAllFunperm) {
					for (String permItemId : permItemIdSet) {
						permItemIdHasRightMap.put(permItemId, true);
					}
					permItemIdSet.clear();
					return;
				}
				if (null != funpermSet && !funpermSet.isEmpty()) {
					// Removing from permItemIdSet is safe here because the loop walks funpermSet.
					// A grant needs the app, entity and item to all match. For example, the entry
					// (appA, entX, item1) with the set {item1, item2} gives the map {item1=true}
					// and leaves the set {item2}.
					for (AdmGrpFunperm one : funpermSet) {
						String permItemId = one.getPermItemId();
						if (Objects.equals(appId, one.getAppId())
								&& Objects.equals(entityNum, one.getEntNum())
								&& permItemIdSet.contains(permItemId))
						{
							permItemIdHasRightMap.put(permItemId, true);
							permItemIdSet.remove(permItemId);
						}
					}
				}
			} else if (PermCommonUtil.isAdminDomainApp(appId)){
				if (null != funpermSet && !funpermSet.isEmpty()) {
					for (AdmGrpFunperm one : funpermSet) {
						String permItemId = one.getPermItemId();
						if (Objects.equals(appId, one.getAppId())
								&& Objects.equals(entityNum, one.getEntNum())
								&& permItemIdSet.contains(permItemId))
						{
							permItemIdHasRightMap.put(permItemId, true);
							permItemIdSet.remove(permItemId);
						}
					}
				}
			}
		} else {
			// Without the super strategy the all-permissions flag is ignored for every app, and
			// only exact app, entity and item matches count.
			if (null != funpermSet && !funpermSet.isEmpty()) {
				for (AdmGrpFunperm one : funpermSet) {
					String permItemId = one.getPermItemId();
					if (Objects.equals(appId, one.getAppId())
							&& Objects.equals(entityNum, one.getEntNum())
							&& permItemIdSet.contains(permItemId))
					{
						permItemIdHasRightMap.put(permItemId, true);
						permItemIdSet.remove(permItemId);
					}
				}
			}
		}
	}

	public static boolean checkAdminPermItem(Long adminId, String appId, String entityNum, String permItemId) {
		// 判断是否管理员使用单据-没有管控-放行
		if ("perm_admin_edit".equals(entityNum)) {
			// The admin's own edit form is never controlled, so it is always allowed.
			return true;
		}

		// 管理功能点权限未启用-放行
		boolean isBinding = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		if (!isBinding) {
			return true;
		}
		AdminType adminType = PermissionServiceHelper.getAdminType(adminId);
		if (!PermCommonUtil.hasEnableOldAdmin()) {
			// 新的方式，只检查管控管理员范围和应用
			String adminInfoStr = CacheMrg.getCache(CacheMrg.getType4AdminGroupUser(), adminId + "");
			// Unlike the batch form, a missing group entry here is an explicit denial.
			if ((StringUtils.isEmpty(adminInfoStr)) || ("{}".equals(adminInfoStr))) {
				return false;
			}
			Map<String, String> adminInfo = SerializationUtils.fromJsonString(adminInfoStr, Map.class);
			Set<Long> adminGroupIds = SerializationUtils.fromJsonString(adminInfo.get("group"), Set.class);
			// 如果不管理任何组，不扩散，返回false
			if (null == adminGroupIds || adminGroupIds.isEmpty()) {
				return false;
			}

			// 虚拟管理员方式需要先从功能权限中，判断虚拟管理员的业务实体功能点权限.
			// 获得虚拟管理员方案权限、仅判断一次、虚拟的与真实的共用 - 只管控业务实体
			AdmGrpHasPermResp virtualAdminPerm = AdminSchemeHelper.getVirtualAdminPerm(adminType, true);

			// 判断超级管控策略是否为true
			boolean superAdminStrategy = PermCommonUtil.isSuperAdminStrategy();

			// 增加所有父级管理组、权限查询做场景扩散使用
			Map<Long, Set<Long>> grpIdAllSuper = AdminGroupHelper.getGrpIdAllSuper(adminGroupIds, true);
			Set<Long> collect = grpIdAllSuper.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
			Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(collect);

			// The first group that grants the item ends the search; the order of groups only
			// affects how many are loaded.
			for (Long adminGroupId : adminGroupIds) {
				Boolean adminGroupHasPermItem = checkAdminGroupHasPermItem(adminGroupId, appId, entityNum, permItemId, virtualAdminPerm, admGroupMap, superAdminStrategy);
				if (Boolean.TRUE.equals(adminGroupHasPermItem)) {
					return adminGroupHasPermItem;
				}
			}

		} else {
			// 老方式，检查管控管理员的功能权限
			Set<String> permItemSet = StringUtils.isEmpty(permItemId) ? new HashSet<>(1) : new HashSet<>(Collections.singletonList(permItemId));
			return AdminSchemeHelper.checkVirtualAdminPerm(adminType, appId, entityNum, permItemSet);
		}
		// Reached when no group granted the item.
		return false;
	}

	/**
	 * 判断管理组是否有功能点的权限（供批量判断使用）、性能提升
	 *
	 * @param adminGroupId       管理组id
	 * @param appId              应用id
	 * @param entityNum          业务实体编码
	 * @param permItemId         功能点id
	 * @param virtualAdminPerm   虚拟管理员方案
	 * @param admGroupMap        管理组缓存
	 * @param superAdminStrategy 管理员通配策略
	 * @return 是否拥有管理组权限
	 */
	private static Boolean checkAdminGroupHasPermItem(Long adminGroupId, String appId, String entityNum,
			String permItemId, AdmGrpHasPermResp virtualAdminPerm, Map<Long, AdmGroup> admGroupMap,
			boolean superAdminStrategy)
	{
		// Here an out-of-scope app counts as a denial for this group, and the caller moves on to
		// the next group.
		if (!PermCommonUtil.isInSysCloud(appId) && !PermCommonUtil.isAdminDomainApp(appId)) {
			// 只管控系统云和域应用,其他应用视为无权限
			return Boolean.FALSE;
		}
		DynamicObject curAdmGrpDyn = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, "perm_admingroup", "id, number, name, parent, level");
		AdmGrpHasPermResp admGrpHasPerm = AdmGrpFunpermService.getAssignedAdmGrpHasPerm(curAdmGrpDyn, virtualAdminPerm, admGroupMap, null);
		Set<AdmGrpFunperm> funpermSet = admGrpHasPerm.getFunpermSet();
		boolean hasAllFunperm = admGrpHasPerm.isHasAllFunperm();
		// 判断是超级管理员策略
		if (superAdminStrategy) {
			if (PermCommonUtil.isInSysCloud(appId)) {
				if (hasAllFunperm) {
					// The all-permissions flag grants any item, but only under the super strategy
					// for system-cloud apps.
					return Boolean.TRUE;
				}
				if (null != funpermSet && !funpermSet.isEmpty()) {
					for (AdmGrpFunperm one : funpermSet) {
						if (Objects.equals(appId, one.getAppId())
								&& Objects.equals(entityNum, one.getEntNum())
								&& Objects.equals(permItemId, one.getPermItemId())) {
							return Boolean.TRUE;
						}
					}
				}
			} else if (PermCommonUtil.isAdminDomainApp(appId)){
				// Admin-domain apps need an explicit entry even under the super strategy.
				if (null != funpermSet && !funpermSet.isEmpty()) {
					for (AdmGrpFunperm one : funpermSet) {
						if (Objects.equals(appId, one.getAppId())
								&& Objects.equals(entityNum, one.getEntNum())
								&& Objects.equals(permItemId, one.getPermItemId())) {
							return Boolean.TRUE;
						}
					}
				}
			}
		} else {
			// The permItemId is compared with Objects.equals, so a null id matches only an entry
			// whose item id is also null.
			if (null != funpermSet && !funpermSet.isEmpty()) {
				for (AdmGrpFunperm one : funpermSet) {
					if (Objects.equals(appId, one.getAppId())
							&& Objects.equals(entityNum, one.getEntNum())
							&& Objects.equals(permItemId, one.getPermItemId())) {
						return Boolean.TRUE;
					}
				}
			}
		}
		// No matching entry was found for this group.
		return Boolean.FALSE;
	}
}
