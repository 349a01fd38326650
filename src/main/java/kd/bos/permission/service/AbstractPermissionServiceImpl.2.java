package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.PermissionControlType;
import kd.bos.form.FormMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermDimObjResult;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.HasPermOrgResultImpl;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.AdminPermCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;

/**
 * Base implementation of the organization-permission queries. Most overloads funnel into
 * getAllPermOrgsNoCache or the four-argument getAllPermOrgsPrivate. A result with hasAllOrgPerm
 * set may carry an empty org list.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	@Deprecated
	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs_deprecated")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);
			return FunctionPermission.getAllPermOrgs(userId, "", entityNum, permItemId);
		}
	}

	@Deprecated
	@Override
	public List<Long> getAllPermissionOrgs(long userId, String appId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermissionOrgs_deprecated")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);
			return FunctionPermission.getAllPermissionOrgs(userId, appId, entityNum, permItemId);
		}
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId, boolean mustQuery) {

		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
		// Only an all-org result is filled in, with every org of the view, and the flag stays
		// true. This appends to the list returned by getHasPermOrgs, so that list must be mutable.
		if (mustQuery && allPermOrgs.hasAllOrgPerm()) {

			allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrg(orgViewType));
		}
		return allPermOrgs;
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId, boolean mustQuery, boolean includeDisable) {

		HasPermOrgResult allPermOrgs = getAllPermOrgs(userId, orgViewType, appId, entityNum, permItemId);
		if (mustQuery && allPermOrgs.hasAllOrgPerm()) {

			allPermOrgs.getHasPermOrgs().addAll(OrgUnitServiceHelper.getAllOrgByViewNumber(orgViewType, includeDisable));
		}
		return allPermOrgs;
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, String appId, String entityNum,
			String permItemId) {

		return getAllPermOrgs(userId, dimType, orgView, true, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String dimType, String orgView, boolean needFilterOrgView,
			String appId, String entityNum, String permItemId) {

		// With no appId, every check-perm app of the entity is tried. The first all-org result is
		// returned as is; otherwise the org ids are unioned without duplicates.
		if (StringUtils.isNotEmpty(appId)) {
			return getAllPermOrgsPrivate(userId, dimType, orgView, needFilterOrgView, appId, entityNum, permItemId);
		}

		List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
		// No check-perm app means no permission, returned as an empty result rather than null.
		if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {

			logger.error("PermissionServiceImpl.getAllPermOrgs: Can't find any checkPerm AppId");
			return new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
		}

		HasPermOrgResult result = new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
		Set<Long> allHasPermOrgIds = new HashSet<>(8);
		for (String checkPermAppId : allCheckPermAppIds) {

			// Blank app ids in the list are skipped, not treated as a lookup for every app.
			if (StringUtils.isEmpty(checkPermAppId)) {

				continue;
			}
			HasPermOrgResult allPermOrgsPrivate = getAllPermOrgsPrivate(userId, dimType, orgView, needFilterOrgView, checkPermAppId,
					entityNum, permItemId);
			if (allPermOrgsPrivate == null) {

				continue;
			}
			if (allPermOrgsPrivate.hasAllOrgPerm()) {

				return allPermOrgsPrivate;
			}
			List<Long> hasPermOrgIds = allPermOrgsPrivate.getHasPermOrgs();
			if (hasPermOrgIds != null && !hasPermOrgIds.isEmpty()) {

				allHasPermOrgIds.addAll(hasPermOrgIds);
			}
		}

		result.getHasPermOrgs().addAll(allHasPermOrgIds);
		return result;
	}

	private HasPermOrgResult getAllPermOrgsPrivate(long userId, String dimType, String orgView, boolean needFilterOrgView,
			String appId, String entityNum, String permItemId) {

		// Always bypasses caching at this level; UserHasPermDimObjCache is the only cache
		// involved.
		HasPermOrgResult allPermOrgsNoCache = getAllPermOrgsNoCache(userId, dimType, orgView, needFilterOrgView, appId,
				entityNum, permItemId);
		return allPermOrgsNoCache;
	}

	private HasPermOrgResult getAllPermOrgsNoCache(long userId, String dimType, String orgView, boolean needFilterOrgView,
			String appId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs-allparams")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("dimType", dimType);
			span.addTag("orgView", orgView);
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			logger.info("[getAllPermOrgs-allparams]全参获取有权组织:userId = " + userId
					+ ", dimType = " + dimType + ", orgView = " + orgView
					+ ", needFilterOrgView = " + needFilterOrgView + ", appId = " + appId + ", entityNum = " + entityNum
					+ ", permItemId = " + permItemId);

			HasPermOrgResult hasPermOrgResultImpl = null;

			// 因为可能传来的是个类编号，不是appID ,查不到appid
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

			// 取对应实体实际校验权限的appId
			appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

			/*将对应实体加入全体使用应用权限分配列表时，执行有所有组织权限*/
			boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
			// Returns before any admin or dimension lookup. The list is empty and hasAllOrgPerm is
			// true.
			if (hasPermInAllUserApp) {

				hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
				return hasPermOrgResultImpl;
			}

			/*找管理员是否受组织授权受控，如果受控则受控组织一起获取*/
			Map<String, Object> paraMap = new HashMap<>(8);
			// Computed once so the two admin checks and the charge-org query all see the same
			// flag.
			paraMap.put("enableOldAdmin", PermCommonUtil.hasEnableOldAdmin());
			if (isAdminUserWithParaMap(userId, "", paraMap) && PermCommonUtil.needCheckAdminPerm(appId, entityNum)) {

				boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, appId, entityNum, permItemId);

				// The admin charge orgs are fetched before the type check below because both
				// branches reuse them.
				HasPermOrgResult hasPermOrgResult = getAdminChargeOrgWithParaMap(userId, "15", false, paraMap);
				boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
				List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

				if (isAdminUserWithParaMap(userId, "10", paraMap)) {

					// This admin type returns here and never reaches the dimension permissions. If
					// checkAdminPerm fails, the result is an empty list with no all-org
					// permission.
					if (!adminPermResult) {

						adminChargeOrgs = new ArrayList<>();
						hasAllOrgPerm = false;
					}

					hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
					return hasPermOrgResultImpl;
				}

				// Other admin types contribute their charge orgs only when checkAdminPerm passes.
				// A null here means nothing is merged further down.
				if (adminPermResult) {

					hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
				}
			}

			PermissionControlType permControl;
			// A null or empty dimType, as passed by the overloads without one, is taken from the
			// entity's permission control type.
			if (StringUtils.isEmpty(dimType)) {
				permControl = FormHelper.getPermissionControlType(entityNum);
				dimType = permControl.getDimension();
			}

			/*这里是能取到的所有有数据权限的组*/
			HasPermDimObjResult allPermDimObjs = UserHasPermDimObjCache.getAllHasPermDimObjs(userId, dimType, orgView, needFilterOrgView,
					appId, entityNum, permItemId);

			/*如果取到所有组织权限，这里就是true*/
			boolean hasAllOrgPerm = allPermDimObjs.hasAllDimObjPerm();
			List<Long> hasPermDimObjs = allPermDimObjs.getHasPermDimObjs();
			Set<Long> hasPermDimObjSet = new HashSet<>(hasPermDimObjs);

			/*没有全部组织权限时，并入管理员的管控组织*/
			if (!hasAllOrgPerm) {
				// An admin result with all-org permission wins outright. Otherwise its orgs join
				// the set, and the set removes duplicates.
				if (hasPermOrgResultImpl != null) {
					if (hasPermOrgResultImpl.hasAllOrgPerm()) {
						return hasPermOrgResultImpl;
					} else {
						hasPermDimObjSet.addAll(hasPermOrgResultImpl.getHasPermOrgs());
					}
				}
			}

			/*该功能项下有些组织无法被选择
			1，冻结的管理维度组织
			2，停用的非行政组织
			*/
			if ("47156aff000000ac".equals(permItemId)) {
				Set<Long> delOrgs = new HashSet<Long>(8);

				 /*查询主组织的职能*/
				String permOrgFuncId = PermCommonUtil.getPermOrgFuncId(entityNum);
				// An empty orgView falls back to the entity's permission org view scheme for the
				// view lookup.
				orgView = StringUtils.isEmpty(orgView) ? PermCommonUtil.getPermOrgViewScheme(entityNum) : orgView;
				Object viewID = PermCommonUtil.getViewIdByNumber(orgView);

				if (null == viewID) {
					// If the view number cannot be resolved, this throws instead of returning an
					// unfiltered set.
					throw new RuntimeException("cannot find id by number, number：" + orgView);
				}

				/*去除主组织的冻结的管理维度*/
				DynamicObjectCollection freezeAdminOrgsCol = QueryServiceHelper.query("bos_org_structure", "org", new QFilter[] {
						new QFilter("isfreeze", "=", Boolean.TRUE), new QFilter("view", "=", viewID) });

				/*取冻结的管理维度并入中间集合*/
				for (DynamicObject freezeAdminOrg : freezeAdminOrgsCol) {
					delOrgs.add(freezeAdminOrg.getLong("org"));
				}

				/*如果主组织没有行政组织职能，则再除去所有停用的非行政组织*/
				if (!"01".equals(permOrgFuncId)) {
					DynamicObjectCollection disableOrgsCol = QueryServiceHelper.query("bos_org", "id",
							new QFilter[] { new QFilter("enable", "=", "0").and("fisadministrative", "=", Boolean.FALSE) });

					for (DynamicObject disableOrg : disableOrgsCol) {
						delOrgs.add(disableOrg.getLong("id"));
					}
				}

				// ListUtil works on lists, so the set is converted and then rebuilt. Order of the
				// returned ids is not preserved anywhere in this path.
				List<Long> removeAll = ListUtil.removeAll(new LinkedList<>(hasPermDimObjSet), new LinkedList<>(delOrgs));
				hasPermDimObjSet = new HashSet<>(removeAll);
			}

			HasPermOrgResult result = new HasPermOrgResultImpl(hasAllOrgPerm, new ArrayList<Long>(hasPermDimObjSet));
			return result;
		}
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {

		return getAllPermOrgs(userId, null, orgViewType, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String orgViewType, boolean needFilterOrgView, String appId,
			String entityNum, String permItemId) {

		return getAllPermOrgs(userId, null, orgViewType, needFilterOrgView, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAuthorizedBizOrg(Long userId, String orgViewType, String appId, String entityNum,
			String permItemId) {

		if (StringUtils.isEmpty(appId)) {

			// Every path here passes needFilterOrgView as false.
			return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
		}

		AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
		if (appInfo == null || !appInfo.isAllUserApp()) {

			return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
		}

		// 全体使用应用中未加入权限分配列表的实体，主组织为行政组织时按用户所属部门取有权组织
		Map<String, List<String>> checkPermAllUserAppEntMap = PermissionServiceHelper.getCheckPermAllUserAppEntMap();
		List<String> entList = checkPermAllUserAppEntMap.get(appId);
		if (entList == null || !entList.contains(entityNum)) {

			// The scheme is looked up on the form's entity type id, not on entityNum directly.
			String realEntityNum = FormMetadataCache.getFormConfig(entityNum).getEntityTypeId();
			String orgViewScheme = PermCommonUtil.getPermOrgViewScheme(realEntityNum);
			if ("01".equals(orgViewScheme)) {

				// A user with no departments gets an empty list with no all-org permission, not a
				// fallback to the normal lookup.
				List<Long> orgIds = UserServiceHelper.getAllDepartmentByUserId(userId);
				if (orgIds != null && !orgIds.isEmpty()) {

					return new HasPermOrgResultImpl(false, orgIds);
				} else {

					return new HasPermOrgResultImpl(false, new ArrayList<>(1));
				}
			} else {

				// Entities whose scheme is not "01" log this and fall through to the normal lookup
				// below.
				logger.warn("getAuthorizedBizOrg: In AllUserApp, current entity[" + entityNum
						+ "] has no MainOrg or MainOrg has no administrative func");
			}
		}

		return getAllPermOrgs(userId, orgViewType, false, appId, entityNum, permItemId);
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, Set<String> orgViews, String appId, String entityNum,
			String permItemId) {

		HasPermOrgResult allPermOrgs = new HasPermOrgResultImpl(false, new ArrayList<Long>());
		// Views are processed in set iteration order. An all-org result in any view returns at
		// once. Org ids are appended unsorted and may repeat across views.
		for (String orgView : orgViews) {

			HasPermOrgResult tempResult = getAllPermOrgs(userId, orgView, appId, entityNum, permItemId);
			if (tempResult == null) {

				continue;
			}

			if (tempResult.hasAllOrgPerm()) {

				logger.warn("HasPermOrgResult:hasAllOrgPerm is true!");
				return tempResult;
			}

			allPermOrgs.getHasPermOrgs().addAll(tempResult.getHasPermOrgs());
		}

		return allPermOrgs;
	}

	@Override
	public HasPermOrgResult getAllPermOrgs(long userId, String appId, String entityNum, String permItemId) {

		try (TraceSpan span = Tracer.create("Permission", "getAllPermOrgs")) {

			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			span.addTag("permItemId", permItemId);

			if (StringUtils.isNotEmpty(appId)) {

				// Unlike the all-params path, this path reads dimension objects through
				// FunctionPermission and uses isAdminUser without the enableOldAdmin parameter
				// map.
				return getAllPermOrgsPrivate(userId, appId, entityNum, permItemId);
			}

			List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
			if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {

				return new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
			}

			HasPermOrgResult result = new HasPermOrgResultImpl(false, new ArrayList<Long>(8));
			Set<Long> allHasPermOrgIds = new HashSet<>(8);
			for (String checkPermAppId : allCheckPermAppIds) {

				if (StringUtils.isEmpty(checkPermAppId)) {

					continue;
				}
				HasPermOrgResult allPermOrgsPrivate = getAllPermOrgsPrivate(userId, checkPermAppId, entityNum, permItemId);

				if (allPermOrgsPrivate == null) {

					continue;
				}
				if (allPermOrgsPrivate.hasAllOrgPerm()) {

					return allPermOrgsPrivate;
				}

				List<Long> hasPermOrgIds = allPermOrgsPrivate.getHasPermOrgs();
				if (hasPermOrgIds != null && !hasPermOrgIds.isEmpty()) {

					allHasPermOrgIds.addAll(hasPermOrgIds);
				}
			}

			result.getHasPermOrgs().addAll(allHasPermOrgIds);
			return result;
		}
	}

	private HasPermOrgResult getAllPermOrgsPrivate(long userId, String appId, String entityNum, String permItemId) {
		HasPermOrgResult hasPermOrgResultImpl = null;

		// 因为可能传来的是个类编号，不是appID ,查不到appid
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

		// 取对应实体实际校验权限的appId
		appId = PermCommonUtil.getCheckPermAppId(appId, entityNum);

		/*将对应实体加入全体使用应用权限分配列表时，执行有所有组织权限*/
		boolean hasPermInAllUserApp = PermCommonUtil.checkPermInAllUserApp(appId, entityNum);
		if (hasPermInAllUserApp) {

			hasPermOrgResultImpl = new HasPermOrgResultImpl(true, new ArrayList<Long>());
			return hasPermOrgResultImpl;
		}

		/*找管理员是否受组织授权受控，如果受控则受控组织一起获取*/
		if (isAdminUser(userId) && PermCommonUtil.needCheckAdminPerm(appId, entityNum)) {

			boolean adminPermResult = AdminPermCache.checkAdminPerm(userId, appId, entityNum, permItemId);
			HasPermOrgResult hasPermOrgResult = getAdminChargeOrg(userId, "15", false);

			boolean hasAllOrgPerm = hasPermOrgResult.hasAllOrgPerm();
			List<Long> adminChargeOrgs = hasPermOrgResult.getHasPermOrgs();

			if (isAdminUser(userId, "10")) {

				if (!adminPermResult) {

					adminChargeOrgs = new ArrayList<>();
					hasAllOrgPerm = false;
				}
				hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
				return hasPermOrgResultImpl;
			}

			if (adminPermResult) {

				hasPermOrgResultImpl = new HasPermOrgResultImpl(hasAllOrgPerm, adminChargeOrgs);
			}
		}

		// The dimension always comes from the entity's permission control type, since this
		// overload takes no dimType.
		PermissionControlType permControl = FormHelper.getPermissionControlType(entityNum);
		String dimType = permControl.getDimension();
		/*这里是能取到的所有有数据权限的组*/
		HasPermDimObjResult allPermDimObjs = FunctionPermission.getAllPermDimObjs(userId, dimType, appId, entityNum, permItemId);
		HasPermOrgResult result = new HasPermOrgResultImpl(allPermDimObjs.hasAllDimObjPerm(),
				allPermDimObjs.getHasPermDimObjs());

		/*没有全部组织权限时，并入管理员的管控组织*/
		if (!result.hasAllOrgPerm()) {

			if (hasPermOrgResultImpl != null) {

				if (hasPermOrgResultImpl.hasAllOrgPerm()) {

					return hasPermOrgResultImpl;
				} else {

					// Admin charge orgs are appended to the result's own list without removing
					// duplicates.
					result.getHasPermOrgs().addAll(hasPermOrgResultImpl.getHasPermOrgs());
				}
			}
		}

		return result;
	}

	@Deprecated
	@Override
	public int checkFunctionPermission(long userId, long orgId, String entityNum, String permItemId) {
		return checkPermission(userId, "DIM_ORG", orgId, null, entityNum, permItemId);
	}

	/*appId 为空时，逐个校验实体的所有校验权限应用，任一有权即返回1，否则返回0*/
	private int checkPermission(Long userId, String orgViewType, String dimType, Long dimObjId, String appId,
			String entityNum, String permItemId) {

		// Returns 1 or 0 only. With no appId, the first app that returns 1 ends the loop.
		if (StringUtils.isNotEmpty(appId)) {
			return checkPermissionPrivate(userId, orgViewType, dimType, dimObjId, appId, entityNum, permItemId);
		}

		List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);
		if (allCheckPermAppIds == null || allCheckPermAppIds.isEmpty()) {

			return 0;
		}

		for (String checkPermAppId : allCheckPermAppIds) {

			int tempHasPermFlag = checkPermissionPrivate(userId, orgViewType, dimType, dimObjId, checkPermAppId, entityNum,
					permItemId);
			if (tempHasPermFlag == 1) {

				return 1;
			}
		}

		return 0;
	}

}
