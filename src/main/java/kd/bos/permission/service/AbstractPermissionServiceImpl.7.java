package kd.bos.permission.service;

import com.google.common.collect.Lists;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.FieldControlRule;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.UserRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.helper.FormHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminParam;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.req.DimFuncPermReq;
import kd.bos.permission.model.perm.req.user.GetUsableEntitiesInfoReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignPermReq;
import kd.bos.permission.model.perm.req.user.UserDirectAssignReq;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.bos.util.StringUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

public abstract class AbstractPermissionServiceImpl implements PermissionService {

	/**
	 * Sets the isincharge flag on each user's position rows to match the requested AdminParam,
	 * with adminMap keyed by user id and then org id. Params whose flag changes go to
	 * editUserList, and enabled users' open ids go into userMap. Params for disabled users, users
	 * not found, or orgs outside the user's positions are marked failed.
	 */
	private void saveUserAsOrgAdmin(List<AdminParam> editUserList, Map<Long, Map<Long, AdminParam>> adminMap,
			Map<Long, String> userMap, List<Long> userIds) {

		String selectProperties = "id,name,useropenid,enable,entryentity.isincharge,entryentity.dpt";
		QFilter idFilter = new QFilter("id", "in", userIds);
		QFilter[] filters = new QFilter[] { idFilter };

		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectProperties, filters);
		// When no user loads, this returns before the check below, so no param is marked failed.
		if (userArr == null || userArr.length == 0) {
			return;
		}

		List<Long> changeUserList = new ArrayList<>();
		Map<Long, Map<Long, AdminParam>> existsMap = new HashMap<>();
		for (DynamicObject user : userArr) {
			long userId = user.getLong("id");
			Map<Long, AdminParam> orgMap = adminMap.get(userId);
			if (!user.getBoolean("enable")) {
				String msg = String.format(ResManager.loadKDString("人员(%s)已被禁用",
						"AbstractPermissionServiceImpl_11", "bos-mservice-permission"), user.getString("name"));
				for (Entry<Long, AdminParam> entry : orgMap.entrySet()) {
					AdminParam param = entry.getValue();
					param.setSuccess(false);
					param.setMsg(msg);
				}
				continue;
			}
			userMap.put(userId, user.getString("useropenid"));

			DynamicObjectCollection posCol = user.getDynamicObjectCollection("entryentity");
			if (posCol != null && !posCol.isEmpty()) {
				for (DynamicObject pos : posCol) {
					DynamicObject org = pos.getDynamicObject("dpt");
					if (org == null) {
						continue;
					}
					long orgId = org.getLong("id");
					// A requested org counts as existing once it matches a position row, even when
					// its flag is already correct.
					if (orgMap != null && orgMap.containsKey(orgId)) {
						AdminParam param = orgMap.get(orgId);
						Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
						if (existsOrgMap == null) {
							existsOrgMap = new HashMap<>();
						}
						existsOrgMap.put(orgId, param);
						existsMap.put(userId, existsOrgMap);

						// Only rows whose flag differs are changed. A user with two changed rows
						// is added to changeUserList twice.
						if (param.isAdmin() != pos.getBoolean("isincharge")) {
							pos.set("isincharge", param.isAdmin());
							changeUserList.add(userId);
							editUserList.add(param);
						}
					}
				}
			}
		}
		// All loaded users are saved in one call, and only when some row changed. History is
		// written for the changed users only.
		if (!changeUserList.isEmpty()) {
			SaveServiceHelper.save(userArr);
			UserHistoryUtils.saveUserHistory(changeUserList);
		}

		/* 检查入参中人员和组织是否正确 */
		for (Entry<Long, Map<Long, AdminParam>> entry : adminMap.entrySet()) {
			long userId = entry.getKey();
			Map<Long, AdminParam> existsOrgMap = existsMap.get(userId);
			if (existsOrgMap == null) {
				for (Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
					AdminParam param = orgEntry.getValue();
					param.setSuccess(false);
					param.setMsg(ResManager.loadKDString("人员不存在，请重新设置人员内码",
							"AbstractPermissionServiceImpl_12", "bos-mservice-permission"));
				}
				continue;
			}
			for (Entry<Long, AdminParam> orgEntry : entry.getValue().entrySet()) {
				long orgId = orgEntry.getKey();
				if (existsOrgMap.containsKey(orgId)) {
					continue;
				}
				AdminParam param = orgEntry.getValue();
				param.setSuccess(false);
				param.setMsg(ResManager.loadKDString("人员不在该组织下，请重新设置组织内码",
						"AbstractPermissionServiceImpl_13", "bos-mservice-permission"));
			}
		}
	}

	/**
	 * Pushes admin changes to the external user service only when its sync mode is 3. Params that
	 * already failed are skipped, and a blank org full name fails the param here.
	 */
	private void modifyYzjUserAsOrgAdmin(List<AdminParam> paramList, List<Long> orgIds, Map<Long, String> userMap) {
		if (paramList == null || paramList.isEmpty()) {
			return;
		}
		IYzjUserService yzjService = YzjServiceFactory.getUserService();
		YzjConfig yzjConfig = yzjService.getConfig();
		if (3 != yzjConfig.getSyncMode()) { // 仅同步模式为3时调用接口
			return;
		}
		Map<Long, String> fullNameMap = OrgViewUtils.getOrgYzjFullname(orgIds);

		List<YzjUserModel> addList = new ArrayList<>();
		List<YzjUserModel> deleteList = new ArrayList<>();
		for (AdminParam param : paramList) {
			if (!param.isSuccess()) {
				continue;
			}
			long orgId = param.getOrgId();
			String orgFullName = fullNameMap.get(orgId);
			if (StringUtils.isBlank(orgFullName)) {
				param.setSuccess(false);
				param.setMsg(ResManager.loadKDString("组织长名称查找失败。", "AbstractPermissionServiceImpl_14",
						"bos-mservice-permission"));
				continue;
			}
			YzjUserModel userModel = new YzjUserModel();
			// The open id comes from userMap, which saveUserAsOrgAdmin fills only for enabled
			// users.
			userModel.setOpenId(userMap.get(param.getUserId()));
			userModel.setDepartmentID(orgId);
			userModel.setDepartment(orgFullName);
			if (param.isAdmin()) {
				addList.add(userModel);
			} else {
				deleteList.add(userModel);
			}
		}
		// Removals are sent before additions, and both calls run even when the lists are empty.
		yzjService.deleteOrgAdmin(deleteList);
		yzjService.addOrgAdmin(addList);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove) {
		return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove, boolean isIncludeSub, String source, Long bizRoleId) {
		// source and bizRoleId are dropped, so new rows always get source "1" and bizroleid 0.
		return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, isIncludeSub);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove, String source, Long bizRoleId) {
		return userDirectAssignPerm(userId, dimType, dimObjId, appEntityPermItemMap, addOrRemove, false);
	}

	@Override
    @Deprecated
	public boolean userDirectAssignPerm(Long userId, String dimType, Long dimObjId,
			Map<String/* appId */, Map<String/* entityNumber */, List<String/* permitemId */>>> appEntityPermItemMap,
			boolean addOrRemove, boolean isIncludeSub) {
		// Invalid input returns false without touching data or caches.
		if (userId == null || StringUtils.isEmpty(dimType) || dimObjId == null || appEntityPermItemMap == null
				|| appEntityPermItemMap.size() == 0)
			return false;

		// Element 0 is the header dimtype and element 1 is the detail type written on each row.
		// The load and delete queries match either one.
		String[] dimTypeInfo = PermCommonUtil.getSuitableDimType(dimType);
		List<String> dimTypes = new ArrayList<String>();
		dimTypes.add(dimTypeInfo[0]);
		dimTypes.add(dimTypeInfo[1]);
		String detailDimType = dimTypeInfo[1];
		if (addOrRemove) {
			// 新增
			// 取得原本的也有的记录，权限是增量方式
			DynamicObject[] old = BusinessDataServiceHelper.load("perm_userperm", "id",
					new QFilter[] { new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
							new QFilter("user", "=", userId) });

			DynamicObject userPermObj = null;
			Long dUserId = 0l;
			Long dDimId = 0l;
			Boolean dInclude = false;

			// Only the first matching header is reused. Its stored user, org and includesuborg are
			// then used for new rows, overriding isIncludeSub.
			if (old != null && old.length > 0) {
				String id = old[0].getString("id");
				userPermObj = BusinessDataServiceHelper.loadSingle(id, "perm_userperm");
				dUserId = userPermObj.getLong("user_id");
				dDimId = userPermObj.getLong("org_id");
				dInclude = userPermObj.getBoolean("includesuborg");
			} else {
				userPermObj = BusinessDataServiceHelper.newDynamicObject("perm_userperm");
				userPermObj.set("org", dimObjId);
				userPermObj.set("user", userId);
				userPermObj.set("dimtype", dimTypeInfo[0]);
				userPermObj.set("includesuborg", isIncludeSub);

				dUserId = userId;
				dDimId = dimObjId;
				dInclude = isIncludeSub;
			}

			// 补充分录，这里将不存在的分录数据补充上.
			for (Entry<String, Map<String, List<String>>> entry : appEntityPermItemMap.entrySet()) {
				String appId = entry.getKey();
				Map<String, List<String>> entityPermItemMap = entry.getValue();
				for (Entry<String, List<String>> mapEntry : entityPermItemMap.entrySet()) {
					String entityNum = mapEntry.getKey();
					List<String> permitemIds = mapEntry.getValue();
					// 判断已存在的分录数据，将已存在的分录去掉
					DynamicObjectCollection userPermEntry = userPermObj
							.getDynamicObjectCollection("entryentity");
					// 复制副本，避免改入参
					List<String> pitems = new ArrayList<String>(permitemIds);
					// Each matching existing row removes one occurrence from pitems. For example,
					// pitems [a, a, b] with one stored row a leaves [a, b], so two rows are added.
					for (int i = 0; i < userPermEntry.size(); i++) {
						DynamicObject entryRowFromDB = (DynamicObject) userPermEntry.get(i);
						if (appId.equals(entryRowFromDB.getString("bizapp"))
								&& entityNum.equals(entryRowFromDB.getString("entitytype.id"))
								&& pitems.contains(entryRowFromDB.getString("permitem.id"))) {
							pitems.remove(pitems.indexOf(entryRowFromDB.getString("permitem.id")));
							if (pitems.size() == 0) {
								break; // 已都存在
							}
						}
					}

					// 最后的待补充分录数据就是pitems中的值了
					for (String permitemId : pitems) {
						DynamicObject newRow = new DynamicObject(userPermEntry.getDynamicObjectType());
						newRow.set("bizapp", appId);
						newRow.set("entitytype", entityNum);
						newRow.set("permitem", permitemId);
						newRow.set("controlmode", "10");// 写死的
						newRow.set("source", "1");// 写死的
						newRow.set("bizroleid", 0l);
						newRow.set("userfield", dUserId);
						newRow.set("dim_id", dDimId);
						newRow.set("dim_type", detailDimType);// 存的是精确组织
						// A null or false flag is stored as "0", and anything else as "1".
						newRow.set("includesub", (null != dInclude && !Boolean.FALSE.equals(dInclude)) ? "1" : "0");
						userPermEntry.add(newRow);
					}
				}
			}
			// The header is saved even when no row was missing.
			SaveServiceHelper.save(new DynamicObject[] { userPermObj });
		} else {
			// 删除，不删除标注不是手工授权的
			List<String> idListForDel = new ArrayList<String>();
			QFilter[] qFilters = { new QFilter("dimtype", "in", dimTypes), new QFilter("org", "=", dimObjId),
					new QFilter("user", "=", userId) };
			StringBuilder selField = new StringBuilder().append("id").append(",").append("org").append(",")
					.append("user").append(",").append("includesuborg").append(",").append("dimtype").append(",")
					.append("entryentity.source").append(",").append("entryentity.bizroleid").append(",")
					.append("entryentity.controlmode").append(",").append("entryentity.bizapp").append(",")
					.append("entryentity.entitytype").append(",").append("entryentity.permitem");
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("perm_userperm", selField.toString(),
					qFilters);
			if (dynamicObjects != null && dynamicObjects.length > 0) {
				for (DynamicObject userPerm : dynamicObjects) {
					String id = userPerm.getString("id");
					DynamicObjectCollection userPermDetail = userPerm.getDynamicObjectCollection("entryentity");
					Iterator<DynamicObject> iterator = userPermDetail.iterator();
					while (iterator.hasNext()) {
						DynamicObject dynamicObject = iterator.next();
						String permSource = dynamicObject.getString("source");// source为空时默认是1
						if (StringUtils.isEmpty(permSource)) {
							permSource = "1";
						}
						// Only manual rows (source "1" or empty) are removed, and rows from other
						// sources stay. A header is queued for deletion only when no rows remain.
						if (permSource.equals("1")) {
							iterator.remove();// 移除
						}
					}
					if (userPermDetail.isEmpty()) {
						idListForDel.add(id);
					}
				}

				// The save runs before the delete so that headers which keep rows persist their
				// removals. For example, with two headers where one is left empty, both are saved
				// and the empty one is then deleted by id.
				SaveServiceHelper.save(dynamicObjects);
				if (!CollectionUtils.isEmpty(idListForDel)) {
					DeleteServiceHelper.delete(dynamicObjects[0].getDataEntityType(), idListForDel.toArray());
				}
			}
		}

		// 清除人员菜单缓存等
		UserAppCache.removeCache(userId);
		UserMenuCache.removeCache(userId);
		UserHasPermDimObjCache.removeCache(userId);
		CacheMrg.clearCache(CacheMrg.getType4UserDirectFunPermService());
		return true;

	}

	@Override
	public PermResult userDirectAssignPerm(UserDirectAssignReq req) {
		// A null request is treated as success.
		if (null == req) {
			return PermResult.ok();
		}

		List<UserDirectAssignPermReq> reqList = req.getReqList();
		if (!CollectionUtils.isEmpty(reqList)) {
			for (UserDirectAssignPermReq one : reqList) {
				List<DimFuncPermReq> addList = one.getAddList();
				if (!CollectionUtils.isEmpty(addList)) {
					// Add entries without a source description get a default one. This changes the
					// caller's request objects in place.
					addList.stream().forEach(x -> {
						String fromTypeDesc = x.getFromTypeDesc();
						if (StringUtils.isEmpty(fromTypeDesc)) {
							x.setFromTypeDesc(ResManager.loadKDString("用户直接授权接口。",
									"AbstractPermissionServiceImpl_56", "bos-mservice-permission"));
						}
					});
				}
			}
		}
		return UserDirectPermService.userDirectAssignPerm(req);
	}

	@Override
	public String getUsableEntitiesInfo(Long userId) {
		String jsonStr = FunctionPermission.getUsableEntitiesInfo(userId);
		return jsonStr;
	}

	@Override
	public String getUsableEntitiesInfo(GetUsableEntitiesInfoReq req) {
		return FunctionPermission.getUsableEntitiesInfo(req);
	}

	@Override
    @Deprecated
	public FieldControlRule getFieldRulesSum(long pUserId, String pEntityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum_deprecated")) {
			span.addTag("userId", String.valueOf(pUserId));
			span.addTag("entityNum", pEntityNum);
			// The app id is passed as empty, so no app is used when resolving the check.
			FieldControlRule fieldControlRule = FieldPermission.getFieldRulesSum(pUserId, "", pEntityNum);
			return fieldControlRule;
		}
	}

	@Override
	public FieldControlRule getFieldRulesSum(long pUserId, String pAppId, String pEntityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getFieldRulesSum")) {
			span.addTag("userId", String.valueOf(pUserId));
			span.addTag("appId", pAppId);
			span.addTag("entityNum", pEntityNum);
			// The app id may come in as an app number, so it is normalized before the check app id
			// is resolved.
			pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId(pAppId, pEntityNum);
			FieldControlRule fieldControlRule = FieldPermission.getFieldRulesSum(pUserId, checkPermAppId, pEntityNum);
			return fieldControlRule;
		}
	}

	@Override
	public QFilter getDataPermission(long pUserId, String pAppId, String pEntityNum) {
		try (TraceSpan span = Tracer.create("Permission", "getDataPermission_noorg")) {
			span.addTag("userId", String.valueOf(pUserId));
			span.addTag("appId", String.valueOf(pAppId));
			span.addTag("entityNum", pEntityNum);
			// Data permission resolves its check app id with getCheckPermAppId2, unlike
			// getFieldRulesSum.
			pAppId = PermCommonUtil.getAppIdFromSuspectedAppNum(pAppId);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId2(pAppId, pEntityNum);
			return DataPermission.getDataPerm(pUserId, checkPermAppId, pEntityNum);
		}
	}

	@Override
	public QFilter getDataPermission(long userId, String appId, String entityNum, List<Long> orgIds) {
		appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);
		String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum);
		return DataPermission.getDataPerm(userId, checkPermAppId, entityNum, orgIds);
	}

	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityNum, Map<String, Object> customParam) {
		try (TraceSpan span = Tracer.create("Permission", "getDataPermWithOrg")) {
			span.addTag("userId", String.valueOf(userId));
			span.addTag("appId", appId);
			span.addTag("entityNum", entityNum);
			appId = PermCommonUtil.getAppIdFromSuspectedAppNum(appId);

			// An empty set is passed here.
			Map<String, String> extAppOrgnlAppMap = AppHelper.getExtAppAndOrgnlAppRel(new HashSet<>(1));
			// 解析实体对应的checkDataAppId
			Map<String, Object> extAppAndOrgnlAppRelParamMap = new HashMap<>(8);
			extAppAndOrgnlAppRelParamMap.put("entityNumList", Lists.newArrayList(entityNum));
			extAppAndOrgnlAppRelParamMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			// The original app of the single entity is resolved here and passed on so the check
			// app id uses the same relations.
			Map<String, String> entOriAppIdMap = FormHelper.getAppIdByFormNum(extAppAndOrgnlAppRelParamMap);
			Map<String, Object> paramMap = new HashMap<>(8);
			paramMap.put("entOriAppIdMap", entOriAppIdMap);
			paramMap.put("extAppOrgnlAppMap", extAppOrgnlAppMap);
			String checkPermAppId = PermCommonUtil.getCheckPermAppId2(appId, entityNum, paramMap);

			// 受基础资料管控的实体在此返回null
			Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(entityNum);
			// Only an explicit FALSE builds a filter. TRUE or null returns null.
			if (Boolean.FALSE.equals(checkBaseDataCtrl)) {
				// The caller's customParam receives both maps, overwriting any entries with the
				// same keys.
				customParam.putAll(paramMap);
				return DataPermission.getDataPermWithOrg(userId, checkPermAppId, entityNum, customParam);
			}
			return null;
		}
	}

	@Override
	public QFilter getDataPermWithOrg(long userId, String appId, String entityNum) {
		// A mutable map is needed because the four-argument overload writes into it.
		Map<String, Object> customMap = new HashMap<>();
		return getDataPermWithOrg(userId, appId, entityNum, customMap);
	}

	@Override
	public Set<Long> getAppUser(String appId) {
		Set<Long> userIds = FunctionPermission.getAppUser(appId);
		return userIds;
	}

	@Override
	public Set<String> getRolesByUser(Long userId) {
		return UserRoleCache.getRolesByUserId(userId);
	}

	@Override
	public Map<Long, Set<String>> getOrgRolesByUser(Long userId) {
		try (TraceSpan span = Tracer.create("Permission", "getOrgRolesByUser")) {
			span.addTag("userId", String.valueOf(userId));
			return UserRoleCache.getOrgRoleAssignMap(userId);
		}
	}

}
