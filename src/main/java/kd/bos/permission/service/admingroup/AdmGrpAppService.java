/*
 * Keeps the link between admin groups and the business apps they may grant. It resolves each
 * group's grant scope by walking up its ancestors until one has its own apps, and falls back to
 * every deployed, enabled app. That fallback list is built by a metadata SQL query with blacklist
 * filters and is cached per thread and account. The save and delete hooks compare the group-app
 * snapshot taken before the operation with the current rows, and pass the per-group added and
 * removed apps to AdminGroupService.saveOrDel. saveByAdmGrp applies a requested change by running
 * delete operations first and save operations after, stopping at the first failed result.
 */
package kd.bos.permission.service.admingroup;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.AppInfo;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.model.perm.resp.admin.AdmGrpHasPermResp;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.permission.service.CommonService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.smc.ManageServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

@SdkInternal
public class AdmGrpAppService extends CommonService implements IPermExt {

	private static final Log log = LogFactory.getLog(AdmGrpAppService.class);

	/**
	 * 获取授权角色权限的授权范围，当授权范围未自建时 会查找其所继承上级的授权范围
	 */
	public static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPerm(Set<Long> adminGroupIdSet) {
		if (CollectionUtils.isEmpty(adminGroupIdSet)) {
			return new HashMap<>(0);
		}
		// The null and 0 ids are removed from the caller's own set, not from a copy, so the caller
		// sees the cleaned set afterwards.
		adminGroupIdSet.removeIf(x -> (null == x || Objects.equals(0L, x)));
		if (CollectionUtils.isEmpty(adminGroupIdSet)) {
			return new HashMap<>(0);
		}
		return getAssignableAdmGrpHasPermPri(adminGroupIdSet);
	}

	/**
	 * 获取授权角色权限的授权范围，当授权范围未自建时 会查找其所继承上级的授权范围
	 */
	private static Map<Long, AdmGrpHasPermResp> getAssignableAdmGrpHasPermPri(Set<Long> adminGroupIdSet) {
		if (CollectionUtils.isEmpty(adminGroupIdSet)) {
			return new HashMap<>(0);
		}

		// 需要考虑 授权角色继承等情况
		Map<Long, Set<Long>> grpIdAllSuper = AdminGroupHelper.getGrpIdAllSuper(adminGroupIdSet, true);
		Set<Long> collect = grpIdAllSuper.values().stream().flatMap(Collection::stream).collect(Collectors.toSet());
		Map<Long, AdmGroup> admGroupMap = AdminGroupHelper.getAdmGroupInfoMap(collect);

		// Resolved once before the loop, so every group that inherits nothing shares this one
		// response object.
		AdmGrpHasPermResp topAdmGrpAppMap = getTopAdmGrpAppSetMap();

		Map<Long, AdmGrpHasPermResp> map = new HashMap<>(8);
		for (Long adminGroupId : adminGroupIdSet) {
			AdmGroup curAdmGroup = admGroupMap.get(adminGroupId);
			// A requested id with no loaded group info gets no entry in the result map at all.
			if (null == curAdmGroup) {
				continue;
			}

			Set<AdmGrpApp> curSet = null;
			long currentGroupId = curAdmGroup.getId();
			long level = curAdmGroup.getLevel().intValue();
			long parent = curAdmGroup.getParent();
			// Only groups above level 1 look for their own apps. Each step runs one query for the
			// current group; an empty result moves to the parent. Example: a level-3 group with no
			// apps whose level-2 parent has {A,B} gets {A,B}. If the parent is also empty, the
			// walk reaches level 1 and stops without querying it, so the group receives the
			// all-apps scope.
			while (level > 1) {
				GetAdmGrpAppReq req = PermBuilder.of(GetAdmGrpAppReq::new)
						.with(GetAdmGrpAppReq::setAdminGroupIdSet, Sets.newHashSet(currentGroupId)).build();
				Map<Long, Set<AdmGrpApp>> admGroupAppSetMap = getAdmGrpAppSetMap(req);
				curSet = admGroupAppSetMap.get(currentGroupId);
				if (!CollectionUtils.isEmpty(curSet)) {
					break;
				}
				AdmGroup admGroup = admGroupMap.get(parent);
				currentGroupId = parent;
				level = admGroup.getLevel().intValue();
				parent = admGroup.getParent();
			}
			// curSet is still null for a top-level group. It is empty when no group on the path
			// below level 1 had apps.
			if (CollectionUtils.isNotEmpty(curSet)) {
				AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
				resp.setAppSet(curSet);
				map.put(adminGroupId, resp);
			} else {
				map.put(adminGroupId, topAdmGrpAppMap);
			}
		}
		return map;
	}

	/**
	 * 获取所有顶级管理员组的权限范围 并在线程内缓存 避免重复查库
	 */
	@SuppressWarnings("unchecked")
	private static AdmGrpHasPermResp getTopAdmGrpAppSetMap() {
		// The account id is part of the key, so requests for different accounts on the same thread
		// do not share the cached list.
		String key = String.format("%s%s", "getTopAdmGrpAppSetMap_", RequestContext.get().getAccountId());
		// The loader runs only on the first lookup for the key within the thread. The inner map
		// always stores the response under one fixed key, and the lookup below reads that same
		// key.
		Map<String, AdmGrpHasPermResp> threadCacheMap = (Map<String, AdmGrpHasPermResp>) ThreadCache.get(key, () -> {
			Map<String, AdmGrpHasPermResp> map = new HashMap<>(8);
			AdmGrpHasPermResp topAdmGrpAppSetMapPri = getTopAdmGrpAppSetMapPri();
			if (null == topAdmGrpAppSetMapPri) {
				return map;
			}
			map.put("getTopAdmGrpAppSetMap_", topAdmGrpAppSetMapPri);
			return map;
		});
		return threadCacheMap.get("getTopAdmGrpAppSetMap_");
	}

	/**
	 * 获取所有顶级管理员组的权限范围
	 */
	private static AdmGrpHasPermResp getTopAdmGrpAppSetMapPri() {
		AdmGrpHasPermResp resp = new AdmGrpHasPermResp();
		String langName = RequestContext.get().getLang().name();
		List<Object> paramList = new ArrayList<>(10);

		StringBuilder sbCloudAppSql = new StringBuilder();
		// Only app_id is selected. The localized tables are LEFT JOINed with the current language,
		// so they never remove rows; the INNER JOIN on the cloud table drops apps whose cloud row
		// is missing.
		sbCloudAppSql.append("SELECT DISTINCT a.fid app_id ");
		sbCloudAppSql.append(" FROM t_meta_bizapp a ");

		sbCloudAppSql.append(" INNER JOIN t_meta_bizcloud cloud ON cloud.fid = a.fbizcloudid ");

		sbCloudAppSql.append(" LEFT JOIN t_meta_bizapp_l b ON a.fid = b.fid AND b.flocaleid = ? ");
		// The two locale parameters are added in the same order as their placeholders appear in
		// the SQL.
		paramList.add(langName);

		sbCloudAppSql.append(" LEFT JOIN t_meta_bizcloud_l cloudl on cloudl.fid = cloud.fid " + "and cloudl.flocaleid = ? ");
		paramList.add(langName);
		// 只取部署状态为 2 的应用
		sbCloudAppSql.append(" WHERE a.fdeploystatus = '2' ");
		// 过滤黑名单及禁用的产品
		appendCloudFilter(sbCloudAppSql);
		// 过滤黑名单及禁用的应用
		appendAppFilter(sbCloudAppSql);
		// The filters appended above are written straight into the SQL text. Only the two locale
		// values are passed as bind parameters.
		DataSet finalDS = DB.queryDataSet("AdmGrpAppService.getTopAdmGrpAppSetMap", DBRoute.meta,
				sbCloudAppSql.toString(), paramList.toArray(new Object[paramList.size()]));

		try {
			Map<String, String> appIdNameMap = AppHelper.getAllAppIdNameMap();
			Map<String, String> allAppIdNumberMap = AppHelper.getAllAppIdNumberMap();

			// Each returned app id is mapped through this relation, and the number and name are
			// looked up by the mapped id. This reports extension apps under their original app.
			Map<String, String> extAppAndOrgnlAppRel = AppHelper.getExtAppAndOrgnlAppRel();

			Row row = null;
			Set<AdmGrpApp> appSet = new HashSet<>(8);
			AdmGrpApp one = null;
			while (finalDS.hasNext()) {
				row = finalDS.next();
				String appId = row.getString("app_id");
				String oriAppId = extAppAndOrgnlAppRel.get(appId);
				String appName = appIdNameMap.get(oriAppId);
				String appNum = allAppIdNumberMap.get(oriAppId);
				// Only the app id, number and name are set; record id and group fields stay null
				// because these rows come from metadata, not from group assignments.
				one = new AdmGrpApp(null, null, null, null, oriAppId, appNum, appName);
				appSet.add(one);
			}
			resp.setAppSet(appSet);
		} finally {
			// The DataSet is closed in finally, so it is released even when a helper lookup or row
			// read throws.
			if (null != finalDS) {
				finalDS.close();
			}
		}
		return resp;
	}

	/**
	 * 添加产品过滤条件，包括黑名单中的产品及已禁用的产品
	 *
	 * @param sb
	 */
	private static void appendCloudFilter(StringBuilder sb) {
		StringBuilder cloud = new StringBuilder();
		// The run-mode blacklist string is spliced in unchanged, so it must already be a
		// comma-separated list of SQL literals. Only the standard blacklist entries are quoted
		// here.
		String cloudIdBlackList = RunModeServiceHelper.getCloudIdsFromBlackList();
		if (StringUtils.isNotEmpty(cloudIdBlackList)) {
			cloud.append(cloudIdBlackList);
		}
		List<String> cloudIdsBlackListFromStd = PermCommonUtil.getCloudIdsFromStdBlackList();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(cloudIdsBlackListFromStd)) {
			// 转化一下加上单引号
			for (int i = 0; i < cloudIdsBlackListFromStd.size(); i++) {
				// Quotes each entry in place in the returned list. Example: [c3] becomes ['c3'].
				cloudIdsBlackListFromStd.set(i, '\'' + cloudIdsBlackListFromStd.get(i) + '\'');
			}
			String cloudIds = String.join(",", cloudIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(cloudIds)) {
				// Adds a separating comma only when the run-mode part is present. Example:
				// "'c1','c2'" plus ['c3'] gives "'c1','c2','c3'", which becomes "and cloud.fid NOT
				// IN ('c1','c2','c3')".
				if (StringUtils.isNotEmpty(cloud.toString())) {
					cloud.append(',').append(cloudIds);
				} else {
					cloud.append(cloudIds);
				}
			}
		}
		String cloudStr = cloud.toString();
		if (StringUtils.isNotEmpty(cloudStr)) {
			sb.append(" and cloud.fid NOT IN (").append(cloudStr).append(')');
		}
		// 已禁用的产品
		Set<String> disabledCloudIds = (null == ManageServiceHelper.getDisabledCloudIds()) ? new HashSet<>(8)
				: ManageServiceHelper.getDisabledCloudIds();
		// 固定排除的产品
		disabledCloudIds.add("2HGKCE94QELW");
		if (null != disabledCloudIds && !disabledCloudIds.isEmpty()) {
			// Joining with "','" and wrapping in quote-parentheses quotes every id. Example: {x,y}
			// becomes "NOT IN ('x','y')".
			String disabledCloudIdsStr = String.join("','", disabledCloudIds);
			sb.append(" and cloud.fid NOT IN ('").append(disabledCloudIdsStr).append("')");
		}
	}

	/**
	 * 添加应用过滤条件，包括黑名单中的应用及已禁用的应用
	 * 
	 * @param sb
	 */
	private static void appendAppFilter(StringBuilder sb) {
		StringBuilder app = new StringBuilder();
		// Mirrors appendCloudFilter, but the conditions are on the app id column a.fid. The
		// run-mode blacklist string must likewise already be a list of quoted literals.
		String appIdBlackList = RunModeServiceHelper.getAppIdFromBlacklist();
		if (StringUtils.isNotEmpty(appIdBlackList)) {
			app.append(appIdBlackList);
		}
		List<String> appIdsBlackListFromStd = PermCommonUtil.getAppIdsFromStdBlackList();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(appIdsBlackListFromStd)) {
			// 转化一下加上单引号
			for (int i = 0; i < appIdsBlackListFromStd.size(); i++) {
				appIdsBlackListFromStd.set(i, '\'' + appIdsBlackListFromStd.get(i) + '\'');
			}
			String appIds = String.join(",", appIdsBlackListFromStd);
			if (StringUtils.isNotEmpty(appIds)) {
				if (StringUtils.isNotEmpty(app.toString())) {
					app.append(',').append(appIds);
				} else {
					app.append(appIds);
				}
			}
		}
		String appStr = app.toString();
		if (StringUtils.isNotEmpty(appStr)) {
			sb.append(" AND a.fid NOT IN (").append(appStr).append(')');
		}

		// 已禁用的应用
		Set<String> disabledAppIds = (null == ManageServiceHelper.getDisabledAppIds()) ? new HashSet<>(8)
				: ManageServiceHelper.getDisabledAppIds();
		// 固定排除的应用
		disabledAppIds.add("2HGKTA7HH43C");
		if (null != disabledAppIds && !disabledAppIds.isEmpty()) {
			String disabledAppIdsStr = String.join("','", disabledAppIds);
			sb.append(" AND a.fid NOT IN ('").append(disabledAppIdsStr).append("')");
		}
	}

	/**
	 * 按条件查询 权限组分配到的应用 key-权限组id value-应用集合
	 */
	public static Map<Long, Set<AdmGrpApp>> getAdmGrpAppSetMap(GetAdmGrpAppReq req) {
		// When the request sets no conditions, the filter list is empty and every group-app row is
		// read.
		List<QFilter> filterList = getFilter(req);
		DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpAppService.getAdmGrpAppSetMap",
				"perm_admingroupapp", "id, usergroup_id, usergroup.number, usergroup.name,  app",
				filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "");
		try {
			Map<Long, Set<AdmGrpApp>> map = new HashMap<>(8);
			Row row = null;
			AdmGrpApp one = null;
			while (dataSet.hasNext()) {
				row = dataSet.next();
				Long adminGroupId = row.getLong("usergroup_id");
				String appId = row.getString("app");
				// An app with no metadata still yields an entry, with an empty number and name.
				AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
				one = new AdmGrpApp(row.getLong("id"), adminGroupId, row.getString("usergroup.number"),
						row.getString("usergroup.name"), appId,
						(null == appInfo ? "" : appInfo.getNumber()),
						(null == appInfo ? "" : appInfo.getName().getLocaleValue()));
				// Rows are grouped by admin group id. A group with no rows has no key, and callers
				// treat a missing key as an empty set.
				map.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).add(one);
			}
			return map;
		} finally {
			if (null != dataSet) {
				dataSet.close();
			}
		}
	}

	/**
	 * 按条件查询 权限组分配到的应用 key-权限组分配应用的数据库id value-具体的分配记录明细
	 */
	public static Map<Long, AdmGrpApp> getAdmGrpAppMap(GetAdmGrpAppReq req) {
		List<QFilter> filterList = getFilter(req);
		DataSet dataSet = QueryServiceHelper.queryDataSet("AdmGrpAppService.getAdmGrpAppMap",
				"perm_admingroupapp",
				"id, usergroup_id, usergroup.number, usergroup.name, usergroup.adminscheme,  app",
				filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), "");
		try {
			Map<Long, AdmGrpApp> map = new HashMap<>(8);
			Row row = null;
			AdmGrpApp one = null;
			Long id;
			Long usergroup_id;
			// getFilter does not narrow by app. Entries whose "groupId|appId" key is not in this
			// set are dropped in memory after the query. Example: "1001|appX" keeps only app appX
			// of group 1001.
			Set<String> uniqueStrSet = req.getUniqueStrSet();
			boolean uniqueStrFilter = (null != uniqueStrSet && !uniqueStrSet.isEmpty());
			while (dataSet.hasNext()) {
				row = dataSet.next();
				id = row.getLong("id");
				usergroup_id = row.getLong("usergroup_id");
				String appId = row.getString("app");
				AppInfo appInfo = AppHelper.getMetaAppInfo(appId);
				if (uniqueStrFilter && !uniqueStrSet.contains(usergroup_id + "|" + appId)) {
					continue;
				}
				one = new AdmGrpApp(id, usergroup_id, row.getString("usergroup.number"), row.getString("usergroup.name"),
						appId, (null == appInfo ? "" : appInfo.getNumber()),
						(null == appInfo ? "" : appInfo.getName().getLocaleValue()));
				one.setAdminScheme(row.getLong("usergroup.adminscheme"));
				// Keyed by the group-app record id, which is the id saveByAdmGrp later uses to
				// load the rows to delete.
				map.put(id, one);
			}
			return map;
		} finally {
			if (null != dataSet) {
				dataSet.close();
			}
		}
	}

	private static List<QFilter> getFilter(GetAdmGrpAppReq req) {
		// A null request becomes an empty one, which yields no conditions.
		if (null == req) {
			req = new GetAdmGrpAppReq();
		}
		List<QFilter> filterList = new ArrayList<>(10);
		Set<String> mainIdSet = req.getMainIdSet();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(mainIdSet)) {
			// Record ids arrive as strings and are parsed with Long.valueOf, so a non-numeric id
			// throws NumberFormatException.
			filterList.add(new QFilter("id", "in",
					mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet())));
		}
		Set<Long> adminGroupIdSet = req.getAdminGroupIdSet();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupIdSet)) {
			filterList.add(new QFilter("usergroup", "in", adminGroupIdSet));
		}

		// Group numbers are first resolved to group ids. If no group matches, no condition is
		// added for them.
		Set<String> adminGroupNumSet = req.getAdminGroupNumSet();
		if (!kd.bos.orm.util.CollectionUtils.isEmpty(adminGroupNumSet)) {
			Map<String, Set<AdmGroup>> admGroupMap = AdminGroupHelper.getAdminGrpMap(adminGroupNumSet, "number");
			Set<Long> collect = admGroupMap.values().stream().flatMap(x -> x.stream()).map(AdmGroup::getId)
					.collect(Collectors.toSet());
			if (!kd.bos.orm.util.CollectionUtils.isEmpty(collect)) {
				filterList.add(new QFilter("usergroup", "in", collect));
			}
		}

		return filterList;
	}

	/**
	 * 实体保存后事件
	 */
	@Override
	public PermResult afterMainEntitySave(PermOperationReq reqOri) {
		try {
			AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
			// The main ids are the saved group-app record ids. Without them there is nothing to
			// compare, and the method returns ok without calling saveOrDel.
			Set<String> mainIdSet = req.getMainIdSet();
			if (null == mainIdSet || mainIdSet.isEmpty()) {
				return PermResult.ok();
			}
			// Reads the current rows for just the saved records, grouped by admin group. Only
			// these groups are compared.
			Map<Long, Set<AdmGrpApp>> afterDataMap = getAdmGrpAppSetMap(
					new GetAdmGrpAppReq(mainIdSet, null, null, null, null, null));
			Set<Long> adminGroupIdSet = afterDataMap.keySet();
			if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
				return PermResult.ok();
			}
			Map<Long, Set<AdmGrpApp>> preDataMap = new HashMap<>(8);
			String preDataMapStr = req.getPreDataMapStr();
			String uncompress;
			// The pre-save snapshot is a compressed JSON map from group id to its app set. Without
			// it every current app counts as added.
			if (StringUtils.isNotEmpty(preDataMapStr)) {
				uncompress = StrUtil.uncompress(preDataMapStr);
				preDataMap.putAll(new ObjectMapper().readValue(uncompress,
						new TypeReference<HashMap<Long, Set<AdmGrpApp>>>() {
						}));
			}

			Set<AdmGrpApp> pre;
			Set<AdmGrpApp> after;
			Sets.SetView<AdmGrpApp> del;
			Sets.SetView<AdmGrpApp> add;
			Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
			String adminGroupIdStr;
			for (Long adminGroupId : adminGroupIdSet) {
				pre = (null == preDataMap.get(adminGroupId)) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
				after = (null == afterDataMap.get(adminGroupId)) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
				// Guava difference views are computed per group. Example: pre {A,B} and after
				// {B,C} give del {A} and add {C}. A group with neither change is left out of the
				// diff map.
				del = Sets.difference(pre, after);
				add = Sets.difference(after, pre);
				if (CollectionUtils.isEmpty(del) && CollectionUtils.isEmpty(add)) {
					continue;
				}
				adminGroupIdStr = String.valueOf(adminGroupId);
				saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpApp",
						del);
				saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("addAdmGrpApp",
						add);
			}
			// Every compared group id is passed as a main id, including groups left out of the
			// diff map because nothing changed.
			AdminGroupService.saveOrDel(
					PermBuilder.of(AdmGrpOperationReq::new)
							.with(AdmGrpOperationReq::setMainIdSet,
									adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
							.with(AdmGrpOperationReq::setCurAppNum, req.getCurAppNum())
							.with(AdmGrpOperationReq::setCurFormNum, req.getCurFormNum())
							.with(AdmGrpOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
							.with(AdmGrpOperationReq::setDoDelExcessData, req.getDoDelExcessData())
							.with(AdmGrpOperationReq::setDiffContentMap, saveDiffMap)
							.with(AdmGrpOperationReq::setPermLogReq, req.getPermLogReq())
							.with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
							.with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap()).build());

			// The extension hook runs only after saveOrDel returns without an exception.
			super.afterMainEntitySaveExt(req);
		} catch (Exception e) {
			// Any failure, including JSON parsing and the cast of the request, is logged with the
			// current method's name and rethrown as KDBizException carrying only the message.
			log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
			throw new KDBizException(e.getMessage());
		}
		return PermResult.ok();
	}

	/**
	 * 实体删除后事件
	 */
	@Override
	public PermResult afterDel(PermOperationReq reqOri) {
		try {
			AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;
			Set<String> mainIdSet = req.getMainIdSet();
			if (null == mainIdSet || mainIdSet.isEmpty()) {
				return PermResult.ok();
			}
			Map<Long, Set<AdmGrpApp>> preDataMap = new HashMap<>(8);
			String preDataMapStr = req.getPreDataMapStr();
			String uncompress;
			if (StringUtils.isNotEmpty(preDataMapStr)) {
				uncompress = StrUtil.uncompress(preDataMapStr);
				preDataMap.putAll(new ObjectMapper().readValue(uncompress,
						new TypeReference<HashMap<Long, Set<AdmGrpApp>>>() {
						}));
			}
			// After a delete, the affected groups are known only from the pre-delete snapshot.
			// Without it the method returns ok.
			Set<Long> adminGroupIdSet = preDataMap.keySet();
			if (null == adminGroupIdSet || adminGroupIdSet.isEmpty()) {
				return PermResult.ok();
			}

			// Current rows are queried by group id, not record id, so apps that other rows still
			// assign to a group are not counted as deleted.
			Map<Long, Set<AdmGrpApp>> afterDataMap = getAdmGrpAppSetMap(
					new GetAdmGrpAppReq(null, adminGroupIdSet, null, null, null, null));
			Set<AdmGrpApp> pre;
			Set<AdmGrpApp> after;
			Sets.SetView<AdmGrpApp> del;
			Map<String, Map<String, Object>> saveDiffMap = new HashMap<>(8);
			String adminGroupIdStr;
			for (Long adminGroupId : adminGroupIdSet) {
				pre = (null == preDataMap.get(adminGroupId)) ? new HashSet<>(0) : preDataMap.get(adminGroupId);
				after = (null == afterDataMap.get(adminGroupId)) ? new HashSet<>(0) : afterDataMap.get(adminGroupId);
				// Only removals are computed, because a delete cannot add apps.
				del = Sets.difference(pre, after);
				if (CollectionUtils.isEmpty(del)) {
					continue;
				}
				adminGroupIdStr = String.valueOf(adminGroupId);
				saveDiffMap.computeIfAbsent(adminGroupIdStr, k -> new HashMap<>()).put("delAdmGrpApp",
						del);
			}
			AdminGroupService.saveOrDel(PermBuilder.of(AdmGrpOperationReq::new)
					.with(AdmGrpOperationReq::setMainIdSet,
							adminGroupIdSet.stream().map(String::valueOf).collect(Collectors.toSet()))
					.with(AdmGrpOperationReq::setCurAppNum, req.getCurAppNum())
					.with(AdmGrpOperationReq::setCurFormNum, req.getCurFormNum())
					.with(AdmGrpOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
					.with(AdmGrpOperationReq::setDoDelExcessData, req.getDoDelExcessData())
					.with(AdmGrpOperationReq::setDiffContentMap, saveDiffMap)
					.with(AdmGrpOperationReq::setPermLogReq, req.getPermLogReq())
					.with(AdmGrpOperationReq::setPreAdmGroupMap, req.getPreAdmGroupMap())
					.with(AdmGrpOperationReq::setPreAdmUserIdSetMap, req.getPreAdmUserIdSetMap()).build());

			super.afterDelExt(req);
		} catch (Exception e) {
			log.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
			throw new KDBizException(e.getMessage());
		}
		return PermResult.ok();
	}

	/**
	 * 授权角色修改之后 删除多余的应用 即：删除这些授权角色下指定的应用
	 * 
	 * @param admGrpIds
	 * @param delAdmGrpApps
	 */
	public static void delExcessData(Set<String> admGrpIds, Set<AdmGrpApp> delAdmGrpApps) {
		if (null == admGrpIds || admGrpIds.isEmpty() || null == delAdmGrpApps || delAdmGrpApps.isEmpty()) {
			return;
		}
		List<Object[]> delParams = new ArrayList<>(10);
		for (String admGrpId : admGrpIds) {
			if (StringUtils.isEmpty(admGrpId)) {
				continue;
			}
			for (AdmGrpApp delOne : delAdmGrpApps) {
				if (null == delOne) {
					continue;
				}
				delParams.add(new Object[] { Long.valueOf(admGrpId), delOne.getAppId() });
			}
		}
		if (null == delParams || delParams.isEmpty()) {
			return;
		}
		// The statement runs directly on the permission route through DB.executeBatch, with no
		// entity operation.
		String delSql = "DELETE FROM t_perm_admingroupapp WHERE fusergroupid = ? AND fappid = ? ";
		DB.executeBatch(DBRoute.permission, delSql, delParams);
	}

	/**
	 * 权限组 添加权限组应用
	 * 需要的参数：多个权限组应用 即：一个权限组对应多个应用，这里将其分成多条数据 key-权限组id value-应用
	 */
	public static PermResult saveByAdmGrp(AdmGrpOperationReq req) {
		String curAppNum = req.getCurAppNum();
		String curFormNum = req.getCurFormNum();
		String operEntNum = "perm_admingroupapp";
		String needClearAllCache = req.getNeedClearAllCache();
		String alreadyCheckBusiParam = req.getAlreadyCheckBusiParam();
		String doDelExcessData = req.getDoDelExcessData();
		Boolean entSavePermlog = req.getEntSavePermlog();
		PermLogReq permLogReq = req.getPermLogReq();
		String permLogInterfaceMethod = "AdmGrpAppService.saveByAdmGrp";
		// 先删
		Map<String, Set<AdmGrpApp>> willDelAppMap = req.getWillDelAppMap();
		if (null != willDelAppMap && !willDelAppMap.isEmpty()) {
			Set<Long> admGrpIdSet = new HashSet<>(8);// 权限组id
			Set<String> appIdSet = new HashSet<>(8);// 应用id
			Set<String> uniqueStrSet = new HashSet<>(8);// 唯一字符串
			for (Map.Entry<String, Set<AdmGrpApp>> one : willDelAppMap.entrySet()) {
				String adminGroupId = one.getKey();// 权限组id
				Set<AdmGrpApp> value = one.getValue();
				if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
					continue;
				}
				admGrpIdSet.add(Long.valueOf(adminGroupId));
				for (AdmGrpApp innerOne : value) {
					String appId = innerOne.getAppId();
					appIdSet.add(appId);
					// The "groupId|appId" keys let getAdmGrpAppMap keep only the exact pairs
					// requested. The plain group and app sets alone would also match other
					// combinations of those groups and apps.
					uniqueStrSet.add(adminGroupId + "|" + appId);
				}
			}
			if (null != admGrpIdSet && !admGrpIdSet.isEmpty()) {
				// 查询该权限组是否有这个 应用
				Map<Long, AdmGrpApp> dataMap = getAdmGrpAppMap(new GetAdmGrpAppReq(null, admGrpIdSet, null, appIdSet,
						null, uniqueStrSet));
				if (null != dataMap && !dataMap.isEmpty()) {
					// Loads only the ids, enough for the delete operation. Pairs with no stored
					// record were already dropped, so unknown pairs cause no operation.
					DynamicObject[] dynArr = BusinessDataServiceHelper.load(operEntNum,
							"id", new QFilter[] {
									new QFilter("id", "in", dataMap.keySet()) });
					if (null != dynArr && !Objects.equals(0, dynArr.length)) {
						PermResult delRes = genOperateOptionAndExec(
								PermBuilder.of(PermOperationReq::new)
										.with(PermOperationReq::setCurAppNum, curAppNum)
										.with(PermOperationReq::setCurFormNum, curFormNum)
										.with(PermOperationReq::setOperEntnum, operEntNum)
										.with(PermOperationReq::setOperationKey, "delete")
										.with(PermOperationReq::setDataEntities, dynArr)
										.with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
										.with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
										.with(PermOperationReq::setDoDelExcessData, doDelExcessData)
										.with(PermOperationReq::setEntSavePermlog, entSavePermlog)
										.with(PermOperationReq::setPermLogReq, permLogReq)
										.with(PermOperationReq::setPermLogOp, "delete")
										.with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getDel())
										.with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod)
										.build());
						// The delete result is returned as is, so the caller sees that failure and
						// no additions are made.
						if (!delRes.isOk()) {
							return delRes;
						}
					}
				}
			}
		}

		// 再加
		Map<String, Set<AdmGrpApp>> wllAddAppMap = req.getWillAddAppMap();
		if (null != wllAddAppMap && !wllAddAppMap.isEmpty()) {

			// One new entity is built for each group-app pair. Example: group 1001 with apps {A,B}
			// gives two rows.
			List<DynamicObject> dynList = new ArrayList<>(wllAddAppMap.size());
			DynamicObject dyn = null;
			for (Map.Entry<String, Set<AdmGrpApp>> one : wllAddAppMap.entrySet()) {
				String adminGroupId = one.getKey();// 权限组id
				Set<AdmGrpApp> value = one.getValue();
				if (StringUtils.isEmpty(adminGroupId) || null == value || value.isEmpty()) {
					continue;
				}
				for (AdmGrpApp innerOne : value) {
					dyn = BusinessDataServiceHelper.newDynamicObject(operEntNum);
					// The group id is set as the string key taken from the map.
					dyn.set("usergroup_id", adminGroupId);
					dyn.set("app", innerOne.getAppId());
					dynList.add(dyn);
				}
			}
			// The save runs with the same cache, log and busi-param settings as the delete, but
			// with the save log operation and button.
			PermResult addRes = genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
					.with(PermOperationReq::setCurAppNum, curAppNum).with(PermOperationReq::setCurFormNum, curFormNum)
					.with(PermOperationReq::setOperEntnum, operEntNum)
					.with(PermOperationReq::setOperationKey, "save")
					.with(PermOperationReq::setDataEntities, dynList.toArray(new DynamicObject[dynList.size()]))
					.with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
					.with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
					.with(PermOperationReq::setDoDelExcessData, doDelExcessData)
					.with(PermOperationReq::setEntSavePermlog, entSavePermlog)
					.with(PermOperationReq::setPermLogReq, permLogReq)
					.with(PermOperationReq::setPermLogOp, "save")
					.with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getSave())
					.with(PermOperationReq::setPermLogInterfaceMethod, permLogInterfaceMethod).build());
			if (!addRes.isOk()) {
				return addRes;
			}
		}
		return PermResult.ok();
	}

}
