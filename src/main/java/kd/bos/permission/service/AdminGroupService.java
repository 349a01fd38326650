/*
 * Builds and checks the administrator-group hierarchy. Each group has a dot-separated longnumber,
 * and a user's reach covers their own groups plus every group whose longnumber starts with theirs.
 * The read paths query the group, membership and role entities directly: tree building, range
 * checks, common-role visibility and getAdmGrpMap. The two IPermExt callbacks run after a group
 * save or delete. They decode the pre-change snapshot, push pending range changes to the five
 * per-kind sub-services, fix parent isleaf flags, diff the old and new state, and pass the diff to
 * saveOrDel, which logs, strips removed rights from descendants and clears the cache, in that
 * order.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Sets;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.AdminGroupHelper;
import kd.bos.permission.cache.helper.AdminSchemeHelper;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.model.AdminInfo;
import kd.bos.permission.model.AdminType;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.AdmGroup;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.admingroup.AdmGrp;
import kd.bos.permission.model.perm.admingroup.AdmGrpApp;
import kd.bos.permission.model.perm.admingroup.AdmGrpBizUnit;
import kd.bos.permission.model.perm.admingroup.AdmGrpFunperm;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrg;
import kd.bos.permission.model.perm.admingroup.AdmGrpOrgAddUser;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.admin.AdmGrpOperationReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpAppReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpBizUnitReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpFunpermReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgAddUserReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpOrgReq;
import kd.bos.permission.model.perm.req.admin.get.GetAdmGrpReq;
import kd.bos.permission.model.perm.req.common.GetBaseDataDynMapReq;
import kd.bos.permission.model.perm.resp.common.GetBaseDataDynMapResp;
import kd.bos.permission.service.admingroup.AdmGrpAppService;
import kd.bos.permission.service.admingroup.AdmGrpBizUnitService;
import kd.bos.permission.service.admingroup.AdmGrpFunpermService;
import kd.bos.permission.service.admingroup.AdmGrpOrgAddUserService;
import kd.bos.permission.service.admingroup.AdmGrpOrgService;
import kd.bos.permission.service.admingroup.UserAdmGrpService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

import org.apache.commons.beanutils.BeanUtils;

/**
 * 管理员组-服务类
 **/
@SdkInternal
public class AdminGroupService extends CommonService implements IPermExt {
	/**
	 * Id of the synthetic root node that initAdminGroupTree places above all top-level groups;
	 * getCanOperAdmGroupIdSetPri also strips this string from the id set it returns.
	 */
	private static final String ROOT_NODE = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

	private static final Log logger = LogFactory.getLog(AdminGroupService.class);

	/**
	 * Membership entity linking a user to an admin group through its usergroup field; queried by
	 * user and by the group's adminscheme.
	 */
	private static final String PERM_USERADMINGROUP = "perm_useradmingroup";

	/**
	 * Admin group entity; ids, numbers, parent links, levels, longnumbers and isleaf flags are
	 * read from it and saved back to it throughout this class.
	 */
	public static final String PERM_ADMINGROUP = "perm_admingroup";
	
	public static final String PERM_ADMINGROUPFUNPERM = "perm_admingroupfunperm";
	
	public static final String PERM_ADMINGROUPBIZUNIT = "perm_admingroupbizunit";
	
	public static final String PERM_ADMINGROUPORG = "perm_admingrouporg";
	
	public static final String PERM_ADMINGROUPAPP = "perm_admingroupapp";

	/**
	 * Field on a membership row that references the admin group; dotted paths such as
	 * usergroup.longnumber and usergroup.adminscheme reach through it.
	 */
	private static final String PROP_ADMIN_GROUP = "usergroup";

	/**
	 * Keys of the map built by getExcessData: KEY_GROUP is filled for every handled data type,
	 * KEY_ORG for business units and admin ranges, KEY_BIZAPP for apps.
	 */
	private static final String KEY_GROUP = "key_group";

	private static final String KEY_ORG = "key_org";

	private static final String KEY_BIZAPP = "key_bizapp";

	private static final String KEY_ENTITY = "key_entity";

	private static final String KEY_PERMITEM = "key_permitem";
	
	/**
	 * dataType codes for getExcessData, each selecting one table: 1 functional permissions, 2
	 * business units, 3 admin range, 4 apps.
	 */
	private static final int SYS = 1;
	
	private static final int BIZ = 2;
	
	private static final int ADMIN = 3;
	
	private static final int APP = 4;
	
	/**
	 * 初始化管理组树形
	 * @param tv 树形控件
	 * @param pageCache 页面缓存
	 * @return root
	 * @throws Exception
	 */
	public static TreeNode initAdminGroupTree(TreeView tv, IPageCache pageCache) throws Exception {
		Long userId = RequestContext.get().getCurrUserId();
		// A scheme id cached by an earlier call on this page wins; otherwise the currently enabled
		// scheme is used. The chosen id is written back to the cache at the end, so later calls on
		// the page reuse it.
		String adminSchemeStr = pageCache.get("adminScheme");
		Long adminScheme = null;
		if (StringUtils.isEmpty(adminSchemeStr)) {
			adminScheme = AdminSchemeHelper.getCurEnableSchemeId();
		} else {
			adminScheme = Long.valueOf(adminSchemeStr);
		}

		QFilter[] filters;
		QFilter filter = null;
		Set<String> superiorGroupLongNumberSet = new HashSet<>(16);
		Set<String> currentUserInGroup = new HashSet<>(16);
		// These are the current user's memberships in the chosen scheme. An empty array makes the
		// index in the try below fail, and that failure surfaces as the KDBizException with the
		// scheme-switched message.
		DynamicObject[] userAdminGroup = UserAdmGrpService.getUserAdmGrpDynArr(userId, adminScheme);

		Long adminType = null;
		try {
			// admintype is read from the first membership only, so a user in several groups gets
			// that group's type in the page cache.
			adminType = (Long) userAdminGroup[0].getDynamicObject(PROP_ADMIN_GROUP).get("admintype.id");
		} catch (Exception e) {
			logger.warn("[AdminGroupService]获取用户所属管理员组失败：", e);
			throw new KDBizException(ResManager.loadKDString("管理员控制策略已切换或管理员组数据异常或元数据异常，请重新进入管理员页面，如无效请联系管理员或重新升级管理员数据。",
					"AdminGroupService_0", "bos-mservice-permission", new Object[0]));
		}

		// The first membership also decides which node receives focus once the tree is built.
		String longNumberFirst = (String)userAdminGroup[0].getDynamicObject(PROP_ADMIN_GROUP).get("longnumber");
		// For each membership the loop does two things. It ORs a prefix filter "longnumber like
		// X%" so that the group and all its descendants load, and it adds the group and each of
		// its ancestors to superiorGroupLongNumberSet.
		for (int i = 0; i < userAdminGroup.length; i++) {
			DynamicObject value = userAdminGroup[i];
			String longNumber = (String)value.getDynamicObject(PROP_ADMIN_GROUP).get("longnumber");
			currentUserInGroup.add(longNumber);
			if (i == 0) {
				// The first membership creates the descendants filter and every later one ORs onto
				// it, so filter is set whenever the array is non-empty.
				filter = new QFilter("longnumber", "like", longNumber + "%");
			} else {
				filter.or(new QFilter("longnumber", "like", longNumber + "%"));
			}
			if (StringUtils.isNotEmpty(longNumber)) {
				// Walks upward by cutting at the last dot: "a.b.c" adds "a.b.c", then "a.b", and
				// the loop ends at "a", which has no dot and is added after the loop. A longnumber
				// whose only dot is at index 0 stops there, because lastIndexOf then returns 0.
				while (longNumber.lastIndexOf('.') > 0) {
					superiorGroupLongNumberSet.add(longNumber);
					longNumber = longNumber.substring(0, longNumber.lastIndexOf('.'));
				}
				superiorGroupLongNumberSet.add(longNumber);
			}
		}
		// The final filter is ancestors OR descendants-or-self. The tree therefore shows the path
		// from the top down to each of the user's groups plus everything below them.
		QFilter filter2 = new QFilter("longnumber", "in", superiorGroupLongNumberSet);
		filter2.or(filter);
		filters = new QFilter[] { filter2 };

		// Sorting by longnumber ascending puts every parent before its children, because a prefix
		// sorts before its extensions ("a" before "a.b"). Each parent node is therefore added to
		// the view before its children.
		DynamicObject[] adminGroups = BusinessDataServiceHelper.load(PERM_ADMINGROUP,
				"id, name, parent, longnumber, level", filters, "longnumber asc, level asc");

		// Every loaded group is recorded here, so this list is exactly the set of groups the tree
		// shows.
		List<Long> adminGroupCanSee = new ArrayList<>(10);

		// 添加根节点
		tv.deleteAllNodes();
		TreeNode root = new TreeNode();
		root.setParentid("");
		root.setId(ROOT_NODE);
		root.setText(ResManager.loadKDString("管理员分组", "AdminGroupService_1", "bos-mservice-permission", new Object[0]));
		root.setIsOpened(true);
		root.setLongNumber("");
		tv.addNode(root);

		List<String[]> treeNodeInfos = new ArrayList<>(30);
		List<Long> superiorGroupIds = new ArrayList<>(10);
		TreeNode focusNode = new TreeNode();
		for (DynamicObject adminGroup : adminGroups) {
			Long id = (Long) adminGroup.get("id");
			adminGroupCanSee.add(id);
			Long parent = (Long) adminGroup.get("parent.id");
			String longNumber = (String) adminGroup.get("longnumber");
			Integer level = (Integer) adminGroup.get("level");

			TreeNode node = new TreeNode();
			// Node ids combine group id and level, so group 5 at level 2 becomes "5_2". The parent
			// id is built the same way with level-1, for example "3_1", which only matches when
			// the parent's level is exactly one less. Top-level groups hang under ROOT_NODE.
			if (parent == null) {
				node.setParentid(ROOT_NODE);
			} else {
				node.setParentid(parent.toString() + '_' + (level - 1));
			}
			node.setId(id.toString() + '_' + level);
			String name = "";
			// A null localized name yields an empty node text rather than a failure.
			ILocaleString nameLoc = (ILocaleString) adminGroup.get("name");
			if (null != nameLoc) {
				name = nameLoc.toString();
			}
			node.setText(name);
			node.setIsOpened(true);
			node.setLongNumber(longNumber);
			tv.addNode(node);

			// If no loaded group matches the first membership, focusNode stays the blank TreeNode
			// created above, and that blank node is what gets focused and clicked.
			if (longNumberFirst.equalsIgnoreCase(longNumber)) {
				focusNode = node;
			}

			// Keeps ancestor-path groups that are not strictly below any membership, using a plain
			// string prefix. With memberships "a.b.c" and "a", only the id of "a" stays, since
			// "a.b" and "a.b.c" start with "a". With the single membership "a.b.c", all three ids
			// stay, the group itself included.
			if (superiorGroupLongNumberSet.contains(longNumber)
						&& currentUserInGroup.stream().noneMatch(x -> longNumber.startsWith(x) && !longNumber.equals(x))) {
				superiorGroupIds.add(id);
			}
			// Each entry is a text, id, parentId triple copied from the node, cached below under
			// treeNodeInfos.
			String[] treeNodeInfo = { node.getText(), node.getId(), node.getParentid() };
			treeNodeInfos.add(treeNodeInfo);
		}

		// Focuses the chosen node and raises a click on it through the view, using its parent and
		// own node ids.
		tv.focusNode(focusNode);
		tv.treeNodeClick(focusNode.getParentid(), focusNode.getId());

		// Stores state for later handlers of the same page: the scheme and type ids as strings,
		// and the membership longnumbers, superior ids, visible ids and node triples as JSON. The
		// three search entries are removed so that no search state survives a rebuild.
		pageCache.put("adminScheme", adminScheme.toString());
		if (adminType != null) {
			pageCache.put("adminType", adminType.toString());
		}
		pageCache.put("currentUserInGroup", SerializationUtils.toJsonString(currentUserInGroup));
		pageCache.put("superiorGroupIds", SerializationUtils.toJsonString(superiorGroupIds));
		pageCache.put("adminGroupCanSee", SerializationUtils.toJsonString(adminGroupCanSee));
		pageCache.put("treeNodeInfos", SerializationUtils.toJsonString(treeNodeInfos));
		pageCache.remove("searchResult");
		pageCache.remove("lastSearchText");
		pageCache.remove("searchIndex");
		return root;
	}

	public static List<AdminInfo> getTopAdminInfo() {
		// These are the same four user ids that saveUserAdminGroup excludes as built-in
		// administrators.
		List<AdminInfo> resultList = new ArrayList<>(10);
		Set<String> strAdminUserIds = new HashSet<>(8);
		strAdminUserIds.add("1");
		strAdminUserIds.add("2");
		strAdminUserIds.add("3");
		strAdminUserIds.add("10");
		// Only ids that come back as keys here are queried. The tag map therefore decides which of
		// the four can appear, and an empty map returns an empty list before any query.
		Map<Long, String> userAdminTagMap = AdminSchemeHelper.getUserAdminTagMap(strAdminUserIds);

		Set<Long> userIdset = userAdminTagMap.keySet();
		if (null == userIdset || userIdset.isEmpty()) {
			return new ArrayList<>(0);
		}
		// try-with-resources closes the DataSet even when reading a row fails.
		try (DataSet ds = QueryServiceHelper.queryDataSet("AdminGroupService.getTopAdminInfo", "bos_user",
				"id, username, phone, email, name, enable",
				new QFilter[] { new QFilter("id", "in", userIdset)}, "")) {
			while (ds.hasNext()) {
				Row row = ds.next();
				Long userId = row.getLong("id");
				String userName = row.getString("username");
				String phone = row.getString("phone");
				String email = row.getString("email");
				String name = row.getString("name");
				boolean enable = row.getBoolean("enable").booleanValue();
				// Disabled users are left out; each kept user gets the AdminType derived from
				// their tag.
				if(enable) {
					AdminInfo adminInfo = new AdminInfo();
					adminInfo.setAdminType(AdminType.getAdminType(userAdminTagMap.get(userId)));
					adminInfo.setEmail(email);
					adminInfo.setPhone(phone);
					adminInfo.setUserid(userId);
					adminInfo.setUsername(userName);
					adminInfo.setTruename(name);
					resultList.add(adminInfo);
				}
			}
		}
		return resultList;
	}

	/**
	 * 根据用户Id获取管理员组
	 * @param userId 用户Id
	 * @return java.util.List<java.lang.Long>
	 */
	@Deprecated
	public static List<Long> getAdminGrpIdsByUser(Long userId) {
		// Copies the set into a list, so element order is unspecified. getComRoleHasPermInfo still
		// calls this deprecated form.
		return new ArrayList<>(getUserInAdmGrpIdSet(userId));
	}

	public static Set<Long> getUserInAdmGrpIdSet(Long userId) {
		Set<Long> resultIds = new HashSet<>(8);
		// Requires an enabled scheme to exist, because its id is read from the result without a
		// null check. Only memberships in that scheme count.
		DynamicObject adminSchemeObj = QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter("enable", "=", '1').toArray());
		DynamicObjectCollection doc = QueryServiceHelper.query(PERM_USERADMINGROUP, "usergroup", new QFilter[]{
				new QFilter("user", "=", userId), new QFilter("usergroup.adminscheme", "=", adminSchemeObj.getLong("id"))});
		if(doc == null || doc.isEmpty()) {
			return resultIds;
		}

		for (DynamicObject dObj : doc) {
			resultIds.add(dObj.getLong("usergroup"));
		}
		return resultIds;
	}

	/**
	 * 获取当前操作人可操作的管理员组ID集合（本级及下级组）
	 * @param userId 当前操作人ID
	 * @param includeInAdmGrp 是否包含当前用户所属管理员组在内
	 * @param useThreadCacheStr 是否使用缓存, 为空或1=使用
	 * @return 本级及下级组ID集合
	 */
	public static Set<String> getCanOperAdmGroupIdSet(Long userId, boolean includeInAdmGrp, String useThreadCacheStr) {
		// Caching is on when the flag is null, empty or "1". Any other value, such as "0",
		// recomputes on every call.
		boolean useThreadCache = kd.bos.orm.util.StringUtils.isEmpty(useThreadCacheStr) || Objects.equals("1", useThreadCacheStr);
		if(useThreadCache){
			// The key joins the account id, user id and flag text. Account "acc", user 42 and true
			// give "getCanOperAdmGroupIdSet_acc42true", so each combination is cached separately
			// in the current thread's ThreadCache.
			final String key = String.format("%s%s%s%s", "getCanOperAdmGroupIdSet_", RequestContext.get().getAccountId(),
					userId, includeInAdmGrp);
			// The set is wrapped in a one-entry map, so the cached value is a map. If the
			// computation yields null the map stays empty and the get below returns null.
			Map<String, Set<String>> threadCacheMap = ThreadCache.get(key, () -> {
				Map<String, Set<String>> map = new HashMap<>(8);
				Set<String> canOperAdmGroupIdSetPri = getCanOperAdmGroupIdSetPri(userId, includeInAdmGrp);
				if(null == canOperAdmGroupIdSetPri){
					return map;
				}
				map.put("getCanOperAdmGroupIdSet_", canOperAdmGroupIdSetPri);
				return map;
			});
			return threadCacheMap.get("getCanOperAdmGroupIdSet_");
		}
		return getCanOperAdmGroupIdSetPri(userId, includeInAdmGrp);
	}

	/**
	 * For each of the user's groups in the enabled scheme, collects as strings the ids of all
	 * groups whose longnumber starts with that group's longnumber. includeInAdmGrp decides whether
	 * each membership group's own id stays in its own sub-result.
	 */
	private static Set<String> getCanOperAdmGroupIdSetPri(Long userId, boolean includeInAdmGrp) {
		Set<String> resultIds = new HashSet<>(8);
		DynamicObject adminSchemeObj = QueryServiceHelper.queryOne("perm_adminscheme", "id", new QFilter("enable", "=", '1').toArray());
		DynamicObjectCollection doc = QueryServiceHelper.query(PERM_USERADMINGROUP, "usergroup_id, usergroup.longnumber", new QFilter[]{
				new QFilter("user", "=", userId), new QFilter("usergroup.adminscheme", "=", adminSchemeObj.getLong("id"))});
		if(doc == null || doc.isEmpty()) {
			return resultIds;
		}
		for (DynamicObject dObj : doc) {
			Long adminGrpId = dObj.getLong("usergroup_id");
			String longNum = dObj.getString("usergroup.longnumber");
			// Memberships with no group id, id 0 or an empty longnumber are skipped, since they
			// give no prefix to search by.
			if(null == adminGrpId || Objects.equals(0L, adminGrpId) ||  StringUtils.isEmpty(longNum)){
				continue;
			}
			// 上级管理员组可以操作/可见 下级管理员组
			Set<String> adminGroupIds = getAdmGrpAllSub(longNum, adminGrpId, includeInAdmGrp);
			// Results are unioned. With includeInAdmGrp false and memberships "a" and "a.b", the
			// id of "a.b" is removed from its own result but still arrives from the search under
			// "a".
			if(null != adminGroupIds && !adminGroupIds.isEmpty()){
				resultIds.addAll(adminGroupIds);
			}
		}
		// Drops the root node id string should it appear among the collected ids.
		resultIds.remove(AdminGroupService.ROOT_NODE);
		return resultIds;
	}

	/**
	 * 获取用户及用户所在管理组能使用的通用角色，返回通用角色ID
	 * 注：如果用户为内置管理员，则返回null，因为内置管理员所有通用角色可见可修改
	 * @param userId 用户ID
	 * @return List<String>
	 */
	public static List<String> getHasViewPermComRoleIds(Long userId) {
		return getHasPermComRoleIds(userId, Boolean.FALSE);
	}

	/**
	 * 获取用户及用户所在管理组能修改的通用角色
	 * 注：如果用户为内置管理员，则返回null，因为内置管理员所有通用角色可见可修改
	 * @param userId 用户ID
	 * @return List<String>
	 */
	public static List<String> getHasModifyPermComRoleIds(Long userId) {
		return getHasPermComRoleIds(userId, Boolean.TRUE);
	}

	/**
	 * 获取用户及用户所在管理组能使用的通用角色
	 * 注：如果用户为内置管理员，则返回null，因为内置管理员所有通用角色可见可修改
	 * @param userId 用户ID
	 * @param hasModifyPerm 是否是修改权限
	 * @return List<String>
	 */
	public static List<String> getHasPermComRoleIds(Long userId, Boolean hasModifyPerm) {
		// A null set passes through as null, which canModifyRole reads as access to every role.
		// Otherwise the set is copied into a list in unspecified order.
		Set<String> hasPermComRoleIdSet = getHasPermComRoleIdSet(userId, hasModifyPerm);
		if(null == hasPermComRoleIdSet){
			return null;
		}
		return new ArrayList<>(hasPermComRoleIdSet);
	}

	/**
	 * 获取用户及用户所在管理组能使用的通用角色
	 * 注：如果用户为内置管理员，则返回null，因为内置管理员所有通用角色可见可修改
	 * @param userId 用户ID
	 * @param hasModifyPerm 是否是修改权限
	 * @return Set<String>
	 */
	private static Set<String> getHasPermComRoleIdSet(Long userId, Boolean hasModifyPerm) {
		// Filters getComRoleHasPermInfo. A modify request (hasModifyPerm TRUE) keeps only roles
		// flagged modifiable; a view request keeps every role id in the map. A null argument or a
		// null flag counts as FALSE.
		Set<String> result = new HashSet<>(8);
		if(hasModifyPerm == null){
			hasModifyPerm = Boolean.FALSE;
		}
		Map<String, Boolean> comRoleHasPermInfo = getComRoleHasPermInfo(userId);
		// Null is returned unchanged. It comes both from the isAdminUser check and from a user
		// with no groups in the enabled scheme.
		if(comRoleHasPermInfo == null){
			return null;
		}
		if(comRoleHasPermInfo.isEmpty()){
			return result;
		}
		for(Map.Entry<String , Boolean> entry : comRoleHasPermInfo.entrySet()){
			String commonRoleId = entry.getKey();
			// Empty role ids are skipped, so they never reach the caller's list.
			if(StringUtils.isEmpty(commonRoleId)){
				continue;
			}
			Boolean isModifiable = entry.getValue();
			if(isModifiable == null){
				isModifiable = Boolean.FALSE;
			}
			if(hasModifyPerm.equals(Boolean.TRUE)){
				if(isModifiable.equals(Boolean.TRUE)){
					result.add(commonRoleId);
				}
			}else{
				result.add(commonRoleId);
			}
		}
		return result;
	}

	/**
	 * 获取用户及用户所在管理组能使用的通用角色（含可编辑性）
	 * 注1：PS：公有角色 -> 可见可修改
	 * 注2：如果用户为内置管理员，则返回null，因为内置管理员所有通用角色可见可修改
	 * @param userId 用户ID
	 * @return Map<String, Boolean> key-角色ID，value-角色是否可编辑
	 */
	public static Map<String, Boolean> getComRoleHasPermInfo(Long userId) {
		// Builds role id to modifiable in three layers, with later layers overwriting earlier
		// ones. First come the perm_admingrouprole rows for the user's groups with their own flag,
		// then roles whose createadmingrp is one of those groups, then every role with usescope
		// '2', both set TRUE. A role listed as not modifiable but created by the group ends up
		// TRUE.
		Map<String, Boolean> result = new HashMap<>(10);
		// "10" is passed to isAdminUser as given. A true answer returns null, which callers read
		// as access to every role.
		boolean isSuperAdmin = PermissionServiceHelper.isAdminUser(userId, "10");
		if(isSuperAdmin){
			return null;
		}
		// No groups also returns null rather than an empty map, so such a user is treated the same
		// way as the admin case above.
		List<Long> adminGrpIds = getAdminGrpIdsByUser(userId);
		if(adminGrpIds == null || adminGrpIds.isEmpty()){
			return null;
		}
		DynamicObjectCollection doc = QueryServiceHelper.query("perm_admingrouprole", "role,modifiable",
				new QFilter("admingroup", "in", adminGrpIds).toArray());
		if(doc != null && !doc.isEmpty()) {
			for (DynamicObject dObj : doc) {
				String comRoleId = dObj.getString("role");
				boolean modifiable = dObj.getBoolean("modifiable");
				if(StringUtils.isEmpty(comRoleId)){
					continue;
				}
				result.put(comRoleId, modifiable);
			}
		}
		// 用户所在管理组创建的角色可见可修改
		Set<String> createAdminGrpComRoleIds = getCreateAdminGrpComRoleIds(adminGrpIds);
		for(String roleId : createAdminGrpComRoleIds){
			if(StringUtils.isEmpty(roleId)){
				continue;
			}
			result.put(roleId, Boolean.TRUE);
		}
		// PS：公有角色对所有用户可见可修改
		Set<String> allPublicComRoleIds = getAllPublicComRoleIds();
		for(String publicComRoleId : allPublicComRoleIds){
			if(StringUtils.isEmpty(publicComRoleId)){
				continue;
			}
			result.put(publicComRoleId, Boolean.TRUE);
		}
		return result;
	}

	/**
	 * 获取用户所在管理组能创建的角色数据（这部分数据对用户所在管理组是可见可修改的）
	 * @param createAdminGrpIds 用户所在管理组Ids
	 * @return Set<String>
	 */
	public static Set<String> getCreateAdminGrpComRoleIds(List<Long> createAdminGrpIds){
		// Collects the role ids whose createadmingrp is in the given group ids; an empty result
		// returns a fresh empty set.
		Set<String> result = new HashSet<>(8);
		DynamicObjectCollection doc = QueryServiceHelper.query("perm_role", "id", new QFilter[]{
				new QFilter("createadmingrp", "in", createAdminGrpIds)});
		if(doc == null || doc.isEmpty()) {
			return new HashSet<>(8);
		}
		for (DynamicObject dObj : doc) {
			String comRoleId = dObj.getString("id");
			result.add(comRoleId);
		}
		return result;
	}

	/**
	 * 获取所有公有通用角色ID
	 * @return Set<String>
	 */
	public static Set<String> getAllPublicComRoleIds(){
		Set<String> result = new HashSet<>(8);
		// Public roles are those with usescope '2'; the caller marks each one as modifiable for
		// every user.
		DynamicObjectCollection doc = QueryServiceHelper.query("perm_role", "id", new QFilter("usescope", "=", '2').toArray());
		if(doc == null || doc.isEmpty()) {
			return result;
		}
		for (DynamicObject dObj : doc) {
			String comRoleId = dObj.getString("id");
			result.add(comRoleId);
		}
		return result;
	}

	/**
	 * 判断给定用户是否能修改角色（含可见不可修改）
	 * @param userId 用户ID
	 * @param comRoleId 通用角色ID
	 * @return boolean true-可见可编辑，false-可见不可编辑
	 */
	public static boolean canModifyRole(Long userId, String comRoleId){
		// Builds the full modifiable list on every call, so checking many roles one at a time
		// repeats the same queries; the list overload does that work once.
		List<String> hasModifyPermComRoleIds = AdminGroupService.getHasModifyPermComRoleIds(userId);
		// 为 null 则表示为超级管理员 默认可见可修改
		if(hasModifyPermComRoleIds == null){
			return true;
		}
		// The difference of {comRoleId} and the allowed set is empty exactly when comRoleId is
		// allowed, so this is a membership test.
		Sets.SetView<String> difference = Sets.difference(Sets.newHashSet(comRoleId), new HashSet<>(hasModifyPermComRoleIds));
		if(0 == difference.size()){
			return true;
		}
		return false;
	}

	/**
	 * 判断给定用户角色是否能修改角色（含可见不可修改）
	 * @param userId 用户ID
	 * @param comRoleIds 通用角色ID集合
	 * @return Map<String, Boolean> key-通用角色ID，value-true-可见可编辑，false-可见不可编辑
	 */
	public static Map<String, Boolean> canModifyRole(Long userId, List<String> comRoleIds){
		Map<String, Boolean> result = new HashMap<>();
		List<String> hasModifyPermComRoleIds = AdminGroupService.getHasModifyPermComRoleIds(userId);
		// 为 null 则表示为超级管理员 默认可见可修改
		if(hasModifyPermComRoleIds == null){
			// Null means no restriction, so every requested id maps to TRUE.
			for(String id : comRoleIds){
				result.put(id, Boolean.TRUE);
			}
		}else{
			// Roles found in both the request and the allowed list map to TRUE, and the remaining
			// requested ones map to FALSE. Duplicate ids collapse to one key: the request [r1, r2]
			// with allowed [r2, r3] gives {r1=false, r2=true}.
			Sets.SetView<String> hasPermSet = Sets.intersection(Sets.newHashSet(comRoleIds), new HashSet<>(hasModifyPermComRoleIds));
			for(String id : hasPermSet){
				result.put(id, Boolean.TRUE);
			}
			Sets.SetView<String> noPermSet = Sets.difference(Sets.newHashSet(comRoleIds), hasPermSet);
			for(String id : noPermSet){
				result.put(id, Boolean.FALSE);
			}
		}
		return result;
	}

	/**
	 * 判断给定用户角色是否能修改角色（含可见不可修改）
	 * @param userId 用户ID
	 * @param comRoleNumbers 通用角色编码集合
	 * @return Map<String, Boolean> key-通用角色编码，value-true-可见可编辑，false-可见不可编辑
	 */
	public static Map<String, Boolean> canModifyRole(Long userId, Set<String> comRoleNumbers){
		// Resolves role numbers to ids through PermRoleHelper, delegates to the list overload, and
		// keys the answer by number. A null or empty set gives an empty map.
		if(null == comRoleNumbers || comRoleNumbers.isEmpty()){
			return new HashMap<>(1);
		}
		Map<String, Boolean> resultMap = new HashMap<>(comRoleNumbers.size());
		Map<String, String> roleNumIdMap = PermRoleHelper.getRoleNumIdMap(comRoleNumbers);
		// The TRUE default applies only when no number resolves at all. Once at least one
		// resolves, an unresolved number maps to FALSE in the loop below. Numbers {A, B} with only
		// A known give A's real answer and B=false, while {B} alone gives B=true.
		if(null == roleNumIdMap || roleNumIdMap.isEmpty()){
			for(String comRoleNumber : comRoleNumbers){
				// 通用角色不存在，默认可见可修改
				resultMap.put(comRoleNumber, Boolean.TRUE);
			}
			return resultMap;
		}
		// Distinct ids only, so two numbers that map to one id are checked once.
		Set<String> roleIdSet = roleNumIdMap.values().stream().collect(Collectors.toSet());

		Map<String, Boolean> canModifyMap = canModifyRole(userId, new ArrayList<>(roleIdSet));
		for(String comRoleNumber : comRoleNumbers){
			String roleId = roleNumIdMap.get(comRoleNumber);
			if(StringUtils.isEmpty(roleId)){
				resultMap.put(comRoleNumber, Boolean.FALSE);
			}else{
				Boolean can = canModifyMap.get(roleId);
				// A resolved id that is missing from canModifyMap defaults to FALSE.
				resultMap.put(comRoleNumber, null == can ? Boolean.FALSE : can);
			}
		}
		return resultMap;
	}

	/**
	 * Adds a membership row in the given group for each given user, after removing the caller and
	 * the four built-in admin ids. The removal changes the caller's set, so it must be modifiable,
	 * and callers see the reduced set afterwards. An empty set after removal still goes through
	 * the save and the cache clearing.
	 */
	public static PermResult saveUserAdminGroup(Long adminGroupId, Set<Long> userIds) {
		long currUserId = RequestContext.get().getCurrUserId();
		// remove(currUserId) autoboxes the long to a Long, which matches the Long elements. The
		// literals below carry the l suffix for the same reason, since an Integer would never
		// equal a Long element.
		userIds.remove(currUserId);
		// 排除内置管理员
		userIds.remove(1l);
		userIds.remove(2l);
		userIds.remove(3l);
		userIds.remove(10l);
		
		List<DynamicObject> saveList = new ArrayList<>(10);
		List<Long> saveUserIds = new ArrayList<>(10);
		// Each remaining user gets a new row pointing at adminGroupId, and the user is collected
		// for the rights notice below.
		userIds.forEach(primaryKeyValue -> {
			DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject(PERM_USERADMINGROUP);
			userAdminGroup.set("user", primaryKeyValue);
			userAdminGroup.set("usergroup", adminGroupId);
			saveList.add(userAdminGroup);
			saveUserIds.add(primaryKeyValue);
		});
		SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
		// The cache is cleared after the save, so permission lookups made after this call reflect
		// the new memberships.
		CacheMrg.clearAllCache();
		
		// When change notice is enabled, the added users' form-rights display is cancelled. A
		// failure there is only logged, and the call still reports success.
		if(PermCommonUtil.isEnableAuthorityChangeNotice()) {
			try {
				FormConfigFactory.cancelShowFormRights(saveUserIds);
			} catch (Exception e) {
				logger.warn("[clearDynamicCache]clearDynamicCache error", e);
			}
		}
		
		return PermResult.ok(new StringBuilder(ResManager.loadKDString("添加成功。", "AdminGroupService_2", "bos-mservice-permission", new Object[0])));
	}

	/**
	 * 管理员组分配权限：系统、应用。
	 * 系统：管理员组：有哪些应用的功能权限
	 * 应用：管理员组：有哪些应用
	 * @param type 系统，应用。
	 * @param adminGroupId 管理员组id
	 * @param addPerms    管理员组新增的功能权限key
	 * @param delPerms    管理员组删除的功能权限key
	 * @return 页面提示信息
	 */
	public static PermResult saveAdminGroupPerm(String type, Long adminGroupId, Set<String> addPerms,
			Set<String> delPerms) {
		try {
			// 当前管理策略
			Long adminSchemeId = PermCommonUtil.cunrrentAdminStrategy();

			// 管理员组：是否存在
			DynamicObject currentAdminGroup = BusinessDataServiceHelper.loadSingle(PERM_ADMINGROUP,
					new QFilter[] { new QFilter("id", "=", adminGroupId),
							new QFilter("adminscheme", "=", adminSchemeId) });
			if (currentAdminGroup == null) {
				return PermResult.fail(ResManager.loadKDString("[AdminGroupService.saveAdminGroupSysPerm]该管理员组[adminGroupId=%s]不存在。",
						"AdminGroupService_3", "bos-mservice-permission", new Object[] { adminGroupId }));
			}
            // 系统
			Map<String, Set<AdmGrpFunperm>> willDelFunpermMap = new HashMap<>(8);
			Map<String, Set<AdmGrpFunperm>> willAddFunpermMap = new HashMap<>(8);
            // 应用
			Map<String, Set<AdmGrpApp>> willDelAppMap = new HashMap<>(8);
			Map<String, Set<AdmGrpApp>> willAddAppMap = new HashMap<>(8);

			// Pending changes are keyed by the group's number, not its id.
			String curAdmGrpNumber = currentAdminGroup.getString("number");
			// "SYS" fills the funperm maps from "appId|entNum|permItemId" keys, and "APP" fills
			// the app maps from keys whose second part is the app id. Any other type leaves every
			// map empty and returns success below without saving.
			switch (type) {
			case "SYS":
                saveAdminGroupSys(curAdmGrpNumber, addPerms, delPerms, willDelFunpermMap, willAddFunpermMap);
				break;
			case "APP":
				saveAdminGroupApp(curAdmGrpNumber, addPerms, delPerms, willDelAppMap, willAddAppMap);
				break;
			default:
				break;
			}

			// 没有待删除和待添加的数据时无需保存实体
			if (CollectionUtils.isEmpty(willDelFunpermMap) && CollectionUtils.isEmpty(willAddFunpermMap)
					&& CollectionUtils.isEmpty(willDelAppMap) && CollectionUtils.isEmpty(willAddAppMap)) {
				return PermResult
						.ok(new StringBuilder(ResManager.loadKDString("保存成功。", "AdminGroupService_4",
								"bos-mservice-permission", new Object[0])));
			}

			// 操作选项
			OperateOption option = OperateOption.create();
			// The group entity itself is saved unchanged. The add and delete sets reach the save
			// operation as JSON option variables, together with the log business type, operation,
			// button and method name.
			option.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
			option.setVariableValue("permlog_busitype", "admingroupperm_save"); //业务类型-保存
			option.setVariableValue("permlog_op", "save"); //操作-保存
			option.setVariableValue("permlog_opbtn", ConstantsHelper.getSave()); //操作按钮-保存
			option.setVariableValue("permlog_interfacemethod", "AdminGroupService.saveAdminGroupPerm"); //接口方法
			option.setVariableValue("willDelFunpermMap", SerializationUtils.toJsonString(willDelFunpermMap));
			option.setVariableValue("willAddFunpermMap", SerializationUtils.toJsonString(willAddFunpermMap));
			option.setVariableValue("willDelAppMap", SerializationUtils.toJsonString(willDelAppMap));
			option.setVariableValue("willAddAppMap", SerializationUtils.toJsonString(willAddAppMap));

			// 保存入参
			final PermResult permResult = genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
					.with(PermOperationReq::setOperEntnum, PERM_ADMINGROUP).with(PermOperationReq::setOperationKey, "save")
					.with(PermOperationReq::setDataEntities, new DynamicObject[] { currentAdminGroup })
					.with(PermOperationReq::setEntSavePermlog, Boolean.TRUE).with(PermOperationReq::setOption, option)
					.build());
			// 执行结果
			if (permResult.isOk()) {
				return PermResult
						.ok(new StringBuilder(ResManager.loadKDString("保存成功。", "AdminGroupService_4",
								"bos-mservice-permission", new Object[0])));
			} else {
				return permResult;
			}
		} catch (Exception e) {
			// Any exception, including a key with too few "|" parts, is logged and turned into a
			// generic failure result instead of being thrown.
			logger.warn("AdminGroupService.saveAdminGroupPerm error", e);
            return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。", "AdminGroupService_5", "bos-mservice-permission", new Object[0]));
		}
	}

	/**
	 * Turns "x|appId" keys into AdmGrpApp entries under curAdmGrpNumber, using only the second
	 * "|"-separated part. "sys|app01" gives the app id "app01". A key with no "|" throws
	 * ArrayIndexOutOfBoundsException, which saveAdminGroupPerm catches.
	 */
	private static void saveAdminGroupApp(String curAdmGrpNumber, Set<String> addApps, Set<String> delApps,
										  Map<String, Set<AdmGrpApp>> willDelAppMap, Map<String, Set<AdmGrpApp>> willAddAppMap) {
		if (!CollectionUtils.isEmpty(delApps)) {
			for (String app : delApps) {
                String[] info = app.split("\\|");
				if(null == info){
					continue;
				}
                willDelAppMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8))
                        .add(PermBuilder.of(AdmGrpApp::new).with(AdmGrpApp::setAppId, info[1]).build());
			}
		}

		if (!CollectionUtils.isEmpty(addApps)) {
			for (String app : addApps) {
                String[] info = app.split("\\|");
				if(null == info){
					continue;
				}
                willAddAppMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8))
                        .add(PermBuilder.of(AdmGrpApp::new).with(AdmGrpApp::setAppId, info[1]).build());

			}
		}
	}

	/**
	 * Turns "appId|entNum|permItemId" keys into AdmGrpFunperm entries under the group number.
	 * "app01|bd_material|item9" gives app "app01", entity "bd_material" and item "item9". Parts
	 * beyond the third are ignored, and fewer than three throw, which the caller catches.
	 */
	private static void saveAdminGroupSys(String curAdmGrpNumber, Set<String> addPerms, Set<String> delPerms,
										  Map<String, Set<AdmGrpFunperm>> willDelFunpermMap, Map<String, Set<AdmGrpFunperm>> willAddFunpermMap) {
		if (!CollectionUtils.isEmpty(delPerms)) {
			for (String delPerm : delPerms) {
                String[] info = delPerm.split("\\|");
				if(null == info){
					continue;
				}
                willDelFunpermMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8))
                        .add(PermBuilder.of(AdmGrpFunperm::new)
                                .with(AdmGrpFunperm::setAppId, info[0])
                                .with(AdmGrpFunperm::setEntNum, info[1])
                                .with(AdmGrpFunperm::setPermItemId, info[2]).build());
			}
		}
		if (!CollectionUtils.isEmpty(addPerms)) {
			for (String addPerm : addPerms) {
                String[] info = addPerm.split("\\|");
				if(null == info){
					continue;
				}
                willAddFunpermMap.computeIfAbsent(curAdmGrpNumber, k -> new HashSet<>(8))
                        .add(PermBuilder.of(AdmGrpFunperm::new)
                                .with(AdmGrpFunperm::setAppId, info[0])
                                .with(AdmGrpFunperm::setEntNum, info[1])
                                .with(AdmGrpFunperm::setPermItemId, info[2]).build());
			}
		}
	}

	/**
	 * 验证管理员组范围
	 * @param currUserId 当前用户id
	 * @param adminSchemeId 管理策略id
	 * @param adminGroupId  被操作的管理员组id
	 * @param type 操作类型
	 * @return true 有权限 false 无权限
	 */
	public static boolean verifyAdminGroupRange(Long currUserId, Long adminSchemeId, Long adminGroupId,
			String type) {
		// The target group is read from cache; only its longnumber is used, for the own-group
		// check.
		DynamicObject currentAdminGroup = BusinessDataServiceHelper.loadSingleFromCache(adminGroupId, PERM_ADMINGROUP);
		String currentLongNumber = currentAdminGroup.getString("longnumber");
		
		QFilter[] filters;
		QFilter filter = null;
		Set<String> superiorGroupLongNumberSet = new HashSet<>(16);
		Set<String> currentUserInGroup = new HashSet<>(16);
		// Loads the given user's memberships in the given scheme. A user with no memberships has
		// no range and gets false.
		filters = new QFilter[]{new QFilter("user.id", "=", currUserId).and("usergroup.adminscheme.id", "=", adminSchemeId)};
		DynamicObject[] userAdminGroup = BusinessDataServiceHelper.load(PERM_USERADMINGROUP,
				"user,usergroup", filters);
		if (userAdminGroup == null || userAdminGroup.length == 0) {
			return false;
		}
		
		// Same ancestor and descendant collection as initAdminGroupTree: a like-prefix filter per
		// membership ORed together, plus every ancestor longnumber.
		for (int i = 0; i < userAdminGroup.length; i++) {
			DynamicObject value = userAdminGroup[i];
			String longNumber = (String) value.getDynamicObject(PROP_ADMIN_GROUP).get("longnumber");
			currentUserInGroup.add(longNumber);
			if (i == 0) {
				filter = new QFilter("longnumber", "like", longNumber + "%");
			} else {
				filter.or(new QFilter("longnumber", "like", longNumber + "%"));
			}
			if (StringUtils.isNotEmpty(longNumber)) {
				while (longNumber.lastIndexOf('.') > 0) {
					superiorGroupLongNumberSet.add(longNumber);
					longNumber = longNumber.substring(0, longNumber.lastIndexOf('.'));
				}
				superiorGroupLongNumberSet.add(longNumber);
			}
		}
		QFilter filter2 = new QFilter("longnumber", "in", superiorGroupLongNumberSet);
		filter2.or(filter);
		filters = new QFilter[] { filter2 };
		DynamicObject[] adminGroups = BusinessDataServiceHelper.load(PERM_ADMINGROUP,
				"id, name, parent, longnumber, level", filters, "longnumber asc, level asc");
		List<Long> adminGroupCanSee = new ArrayList<>(10);

		List<Long> superiorGroupIds = new ArrayList<>(10);
		// Applies the same superior rule as the tree: a group on an ancestor path counts as
		// superior unless it lies strictly below one of the user's groups by string prefix.
		for (DynamicObject adminGroup : adminGroups) {
			Long id = (Long) adminGroup.get("id");
			adminGroupCanSee.add(id);
			String longNumber = (String) adminGroup.get("longnumber");
			if (superiorGroupLongNumberSet.contains(longNumber)
					&& currentUserInGroup.stream().noneMatch(x -> longNumber.startsWith(x) && !longNumber.equals(x))) {
				superiorGroupIds.add(id);
			}
		}

		// For "adminGroup", a group the user belongs to is always allowed, a superior group never,
		// and any other group must be among those loaded. "admin" has no own-group shortcut, so
		// the user's own group counts as superior and is refused unless it lies below another of
		// their groups. Any other type returns false.
		if ("adminGroup".equals(type)) {
			if (currentUserInGroup.contains(currentLongNumber)) {
				return true;
			}
			if (superiorGroupIds.contains(adminGroupId)) {
				return false;
			}
			return adminGroupCanSee.contains(adminGroupId);
		} else {
			if ("admin".equals(type)) {
				if (superiorGroupIds.contains(adminGroupId)) {
					return false;
				}
				return adminGroupCanSee.contains(adminGroupId);
			}

			return false;
		}
	}

	/**
	 * 获取下级分组中选中管理员组没有的数据
	 * @param dataType     数据类型：1系统，2业务单元，3管理员，4应用
	 * @param adminGroupId 选中的管理员组id
	 * @param subAdminGroups  选中的管理员组下级分组列表id
	 * @return 数据Map
	 */
	public static Map<String, Object> getExcessData(int dataType, Long adminGroupId, List<Long> subAdminGroups) {
		// Joins the sub-group ids into "11,12,13". The list must be non-empty, because
		// deleteCharAt(-1) on an empty builder throws StringIndexOutOfBoundsException.
		StringBuilder adminGroupIdsBf = new StringBuilder();
		for (Long subAdminGroup : subAdminGroups) {
			adminGroupIdsBf.append(subAdminGroup).append(',');
		}
		adminGroupIdsBf.deleteCharAt(adminGroupIdsBf.length() - 1);
		String adminGroupIds = adminGroupIdsBf.toString();
		String table = "";
		String field1 = "";
		String field2 = "";
		// dataType must be SYS, BIZ, ADMIN or APP; any other value leaves the table and field
		// strings empty.
		switch (dataType) {
		case SYS:
			table = "t_perm_admingroupfunperm ";
			field1 = "t1.fusergroupid, t1.fappid, t1.fentitynum, t1.fpermitemid ";
			field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fentitynum = t1.fentitynum AND t2.fpermitemid = t1.fpermitemid AND t2.fusergroupid = ";
			break;
		case BIZ:
			table = "t_perm_admingroupbizunit ";
			field1 = "t1.fusergroupid, t1.forgid ";
			field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
			break;
		case ADMIN:
			table = "t_perm_admingrouporg ";
			field1 = "t1.fusergroupid, t1.forgid ";
			field2 = "t2 WHERE t2.forgid = t1.forgid AND t2.fusergroupid = ";
			break;
		case APP:
			table = "t_perm_admingroupapp ";
			field1 = "t1.fusergroupid, t1.fappid ";
			field2 = "t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =";
			break;
		default:
			break;
		}

		// Selects sub-group rows whose key has no matching row for the selected group. For APP
		// with sub-groups 11,12 and group 5: SELECT t1.fusergroupid, t1.fappid FROM
		// t_perm_admingroupapp t1 WHERE t1.fusergroupid IN (11,12) AND NOT EXISTS (SELECT 1 FROM
		// t_perm_admingroupapp t2 WHERE t2.fappid = t1.fappid AND t2.fusergroupid =5). Trailing
		// spaces in table and field1 supply the separators.
		StringBuilder sql = new StringBuilder().append("SELECT ").append(field1).append("FROM ")
				.append(table).append("t1 WHERE t1.fusergroupid IN (").append(adminGroupIds)
				.append(") AND NOT EXISTS (SELECT 1 FROM ").append(table).append(field2).append(adminGroupId)
				.append(")");
		@SuppressWarnings("unchecked")
		Map<String, Object> result = DB.query(DBRoute.permission, sql.toString(), new ResultSetHandler<Map<String, Object>>() {
			public Map<String, Object> handle(ResultSet rs) throws Exception {
				Map<String, Object> result = new HashMap<>(16);
				// SYS keeps each row as {groupId, appId, entityNum, permItemId} under KEY_GROUP.
				// BIZ and ADMIN collect group ids and org ids into two separate sets, so which org
				// belonged to which group is lost. APP does the same with app ids under
				// KEY_BIZAPP, and an unknown type returns an empty map.
				switch (dataType) {
				case SYS:
					{
						List<Object[]> delParams = new ArrayList<>(100);
						result.put(KEY_GROUP, delParams);
						while (rs.next()) {
							long groupId = rs.getLong("fusergroupid");
							String appId = rs.getString("fappid");
							String entityNum = rs.getString("fentitynum");
							String permItemId = rs.getString("fpermitemid");
							delParams.add(new Object[]{groupId, appId, entityNum, permItemId});
						}
					}
					break;
					case BIZ:
					case ADMIN:
						Set<Long> orgGroupFilter = new HashSet<>(16);
						result.put(KEY_GROUP, orgGroupFilter);
						Set<Long> orgOrgFilter = new HashSet<>(100);
						result.put(KEY_ORG, orgOrgFilter);
						while (rs.next()) {
							orgGroupFilter.add(rs.getLong("fusergroupid"));
							orgOrgFilter.add(rs.getLong("forgid"));
						}
						break;
					case APP:
						Set<Long> appGroupFilter = new HashSet<>(16);
						result.put(KEY_GROUP, appGroupFilter);
						Set<String> appFilter = new HashSet<>(100);
						result.put(KEY_BIZAPP, appFilter);
						while (rs.next()) {
							appGroupFilter.add(rs.getLong("fusergroupid"));
							appFilter.add(rs.getString("fappid"));
						}
						break;
					default:
						break;
				}
				return result;
			}
		});

		return result;
	}

	/**
	 * 管理员组实体保存
	 * @param reqOri 管理员组操作入参
	 * @return 保存结果
	 */
	@Override
	@SuppressWarnings("unchecked")
	public PermResult afterMainEntitySave(PermOperationReq reqOri) {
		try {
			// The cast requires an AdmGrpOperationReq; any other request type throws and is
			// rethrown as KDBizException.
			AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;

			Set<String> mainIdSet = req.getMainIdSet();
			if(null == mainIdSet || mainIdSet.isEmpty()) {
				return PermResult.ok();
			}
			Map<Long, AdmGrp> preDataMap = new HashMap<>(8);
			// The pre-change snapshot arrives as a compressed JSON string, which Jackson turns
			// into group id to AdmGrp with range sets. An empty string leaves the map empty, so
			// every current item later counts as added.
			String preDataMapStr = req.getPreDataMapStr();
			if(StringUtils.isNotEmpty(preDataMapStr)){
				String uncompress = StrUtil.uncompress(preDataMapStr);
				preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, AdmGrp>>() {
				}));
			}

			// Null maps become empty ones, so later lookups never meet null.
			Map<String, Set<AdmGrpFunperm>> willAddFunpermMap = null == req.getWillAddFunpermMap() ? new HashMap<>(0) : req.getWillAddFunpermMap();
			Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap = null == req.getWillAddBizUnitMap() ? new HashMap<>(0) : req.getWillAddBizUnitMap();
			Map<String, Set<AdmGrpOrg>> willAddOrgMap = null == req.getWillAddOrgMap() ? new HashMap<>(0) : req.getWillAddOrgMap();
			Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap = null == req.getWillAddOrgAddUserMap() ? new HashMap<>(0) : req.getWillAddOrgAddUserMap();
			Map<String, Set<AdmGrpApp>> willAddAppMap = null == req.getWillAddAppMap() ? new HashMap<>(0) : req.getWillAddAppMap();

			// Main ids arrive as strings; a non-numeric id throws here and is rethrown by the
			// catch below.
			Set<Long> adminGroupIdSet = mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());
			// Loads base data for everything about to be added in one call; the per-kind saves
			// then share it.
			GetBaseDataDynMapResp baseDataDynMapResp = getRelatedBd(adminGroupIdSet, willAddFunpermMap, willAddBizUnitMap, willAddOrgMap, willAddOrgAddUserMap, willAddAppMap);

			// 授权
			String needClearAllCache = "0", doDelExcessData = "0";
			PermResult saveGrpAuthorizeRes = this.saveGrpAuthorize(baseDataDynMapResp, req, needClearAllCache, doDelExcessData, Boolean.FALSE);
			if(!saveGrpAuthorizeRes.isOk()){
				throw new KDBizException(saveGrpAuthorizeRes.getMsg());
			}

			// 变更数据
			Map<String, Map<String, Object>> diffContentMap = new HashMap<>(8);
			Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(8);
			getAdmGrpDiffInfo(diffContentMap, preAdmUserIdSetMap, preDataMap, adminGroupIdSet);

			String curAppNum = req.getCurAppNum();
			String curFormNum = req.getCurFormNum();
			PermLogReq permLogReq = req.getPermLogReq();

			// 更新父级
			PermResult isleaf2FalseForParentRes = isleaf2FalseForParent(adminGroupIdSet, curAppNum, curFormNum, permLogReq, needClearAllCache);
			if(!isleaf2FalseForParentRes.isOk()){
				throw new KDBizException(isleaf2FalseForParentRes.getMsg());
			}

			// Builds a fresh request for saveOrDel carrying the diff, the pre snapshot converted
			// to AdmGroup, and the previous member ids, so the log can show before and after.
			AdmGrpOperationReq admGrpOperationReq = PermBuilder.of(AdmGrpOperationReq::new)
					.with(PermOperationReq::setMainIdSet, mainIdSet)
					.with(PermOperationReq::setCurAppNum, curAppNum)
					.with(PermOperationReq::setCurFormNum, curFormNum)
					.with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
					.with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
					.with(PermOperationReq::setDiffContentMap, diffContentMap)
					.with(PermOperationReq::setPermLogReq, permLogReq)
					.with(AdmGrpOperationReq::setPreAdmGroupMap, preDataMap2PreAdmGroupMap(preDataMap))
					.with(AdmGrpOperationReq::setPreAdmUserIdSetMap, preAdmUserIdSetMap)
					.build();
			AdminGroupService.saveOrDel(admGrpOperationReq);

			// Runs the base-class extension step only after every step above has succeeded.
			super.afterMainEntitySaveExt(req);
		}catch (Exception e){
			// Any failure, including a failed sub-step converted above, is logged with this
			// method's name and rethrown with only its message.
			logger.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
			throw new KDBizException(e.getMessage());
		}
		return PermResult.ok();
	}

	private void getAdmGrpDiffInfo(Map<String, Map<String, Object>> diffContentMap, Map<Long, Set<Long>> preAdmUserIdSetMap, Map<Long, AdmGrp> preDataMap, Set<Long> adminGroupIdSet) {
		if(null == adminGroupIdSet || adminGroupIdSet.isEmpty()){
			return;
		}
		// Loads the after state for all the groups in one query set, including range sets and
		// members.
		Map<Long, AdmGrp> afterDataMap = AdminGroupService.getAdmGrpMap(new GetAdmGrpReq(adminGroupIdSet, true, true, true));
		for(Long adminGroupId : adminGroupIdSet){
			String adminGroupIdStr = String.valueOf(adminGroupId);
			Map<String, Object> map = new HashMap<>(8);
			// A group missing on either side compares as an empty AdmGrp. A new group therefore
			// shows all its items as added, and a vanished one shows them all as removed.
			AdmGrp preAdmGrp = null == preDataMap.get(adminGroupId) ? new AdmGrp() : preDataMap.get(adminGroupId);
			AdmGrp afterAdmGrp = null == afterDataMap.get(adminGroupId) ? new AdmGrp() : afterDataMap.get(adminGroupId);

			Set<AdmGrpFunperm> preFunpermSet = null == preAdmGrp.getFunpermSet() ? new HashSet<>(0) : preAdmGrp.getFunpermSet();
			Set<AdmGrpFunperm> afterFunpermSet = null == afterAdmGrp.getFunpermSet() ? new HashSet<>(0) : afterAdmGrp.getFunpermSet();
			// Sets.difference returns live views over the pre and after sets, not copies;
			// analysisDel and existDiff later read them through the map. Pre {f1, f2} and after
			// {f2, f3} give del {f1} and add {f3}.
			Sets.SetView<AdmGrpFunperm> delFunpermSet = Sets.difference(preFunpermSet, afterFunpermSet);
			Sets.SetView<AdmGrpFunperm> addFunpermSet = Sets.difference(afterFunpermSet, preFunpermSet);
			map.put("delAdmGrpFunperm", delFunpermSet);
			map.put("addAdmGrpFunperm", addFunpermSet);

			Set<AdmGrpBizUnit> preBizUnitSet = null == preAdmGrp.getBizUnitSet() ? new HashSet<>(0) : preAdmGrp.getBizUnitSet();
			Set<AdmGrpBizUnit> afterBizUnitSet = null == afterAdmGrp.getBizUnitSet() ? new HashSet<>(0) : afterAdmGrp.getBizUnitSet();
			Sets.SetView<AdmGrpBizUnit> delBizUnitSet = Sets.difference(preBizUnitSet, afterBizUnitSet);
			Sets.SetView<AdmGrpBizUnit> addBizUnitSet = Sets.difference(afterBizUnitSet, preBizUnitSet);
			map.put("delAdmGrpBizUnit", delBizUnitSet);
			map.put("addAdmGrpBizUnit", addBizUnitSet);

			Set<AdmGrpOrg> preOrgSet = null == preAdmGrp.getOrgSet() ? new HashSet<>(0) : preAdmGrp.getOrgSet();
			Set<AdmGrpOrg> afterOrgSet = null == afterAdmGrp.getOrgSet() ? new HashSet<>(0) : afterAdmGrp.getOrgSet();
			Sets.SetView<AdmGrpOrg> delOrgSet = Sets.difference(preOrgSet, afterOrgSet);
			Sets.SetView<AdmGrpOrg> addOrgSet = Sets.difference(afterOrgSet, preOrgSet);
			map.put("delAdmGrpOrg", delOrgSet);
			map.put("addAdmGrpOrg", addOrgSet);

			Set<AdmGrpOrgAddUser> preOrgAddUserSet = null == preAdmGrp.getOrgAddUserSet() ? new HashSet<>(0) : preAdmGrp.getOrgAddUserSet();
			Set<AdmGrpOrgAddUser> afterOrgAddUserSet = null == afterAdmGrp.getOrgAddUserSet() ? new HashSet<>(0) : afterAdmGrp.getOrgAddUserSet();
			Sets.SetView<AdmGrpOrgAddUser> delOrgAddUserSet = Sets.difference(preOrgAddUserSet, afterOrgAddUserSet);
			Sets.SetView<AdmGrpOrgAddUser> addOrgAddUserSet = Sets.difference(afterOrgAddUserSet, preOrgAddUserSet);
			map.put("delAdmGrpOrgAddUser", delOrgAddUserSet);
			map.put("addAdmGrpOrgAddUser", addOrgAddUserSet);

			Set<AdmGrpApp> preAppSet = null == preAdmGrp.getAppSet() ? new HashSet<>(0) : preAdmGrp.getAppSet();
			Set<AdmGrpApp> afterAppSet = null == afterAdmGrp.getAppSet() ? new HashSet<>(0) : afterAdmGrp.getAppSet();
			Sets.SetView<AdmGrpApp> delAppSet = Sets.difference(preAppSet, afterAppSet);
			Sets.SetView<AdmGrpApp> addAppSet = Sets.difference(afterAppSet, preAppSet);
			map.put("delAdmGrpApp", delAppSet);
			map.put("addAdmGrpApp", addAppSet);

			diffContentMap.put(adminGroupIdStr, map);

			// Previous member ids are kept per group for the log's influenced-users set; current
			// members are read later by saveOrDel2PermLog.
			Set<Long> preUserIdSet = null == preAdmGrp.getUserIdSet() ? new HashSet<>(0) : preAdmGrp.getUserIdSet();
			preAdmUserIdSetMap.computeIfAbsent(adminGroupId, k -> new HashSet<>(8)).addAll(preUserIdSet);
		}
	}

	/**
	 * Gathers from the pending additions the app ids (from funperm and app entries), entity
	 * numbers, permission item ids, org ids (business units and admin range share one set) and
	 * user ids, then fetches their base data in one PermCommonUtil call. Removals are not
	 * included.
	 */
	private GetBaseDataDynMapResp getRelatedBd(Set<Long> adminGroupIdSet, Map<String, Set<AdmGrpFunperm>> willAddFunpermMap, Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap, Map<String, Set<AdmGrpOrg>> willAddOrgMap, Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap, Map<String, Set<AdmGrpApp>> willAddAppMap) {

		Set<Long> admGrpIdSet = new HashSet<>(8);
		Set<String> appIdSet = new HashSet<>(8);
		Set<String> funperm_entNumSet = new HashSet<>(8);
		Set<String> funperm_permItemIdSet = new HashSet<>(8);

		Set<Long> bizunitAndOrg_orgIdSet = new HashSet<>(8);


		Set<Long> userIdSet = new HashSet<>(8);

		for(Long adminGroupId : adminGroupIdSet){
			String adminGroupIdStr = String.valueOf(adminGroupId);
			// The maps are looked up by the group id as a string, so only entries keyed that way
			// contribute.
			Set<AdmGrpFunperm> admGrpFunpermSet = willAddFunpermMap.get(adminGroupIdStr);
			if(null != admGrpFunpermSet && !admGrpFunpermSet.isEmpty()){
				for(AdmGrpFunperm admGrpFunperm : admGrpFunpermSet){
					appIdSet.add(admGrpFunperm.getAppId());
					funperm_entNumSet.add(admGrpFunperm.getEntNum());
					funperm_permItemIdSet.add(admGrpFunperm.getPermItemId());
				}
			}
			Set<AdmGrpBizUnit> bizUnitSet = willAddBizUnitMap.get(adminGroupIdStr);
			if(null != bizUnitSet && !bizUnitSet.isEmpty()){
				for(AdmGrpBizUnit admGrpBizUnit : bizUnitSet){
					bizunitAndOrg_orgIdSet.add(admGrpBizUnit.getOrgId());
				}
			}
			Set<AdmGrpOrg> orgSet = willAddOrgMap.get(adminGroupIdStr);
			if(null != orgSet && !orgSet.isEmpty()){
				for(AdmGrpOrg admGrpOrg : orgSet){
					bizunitAndOrg_orgIdSet.add(admGrpOrg.getOrgId());
				}
			}
			Set<AdmGrpOrgAddUser> orgAddUserSet = willAddOrgAddUserMap.get(adminGroupIdStr);
			if(null != orgAddUserSet && !orgAddUserSet.isEmpty()){
				for(AdmGrpOrgAddUser admGrpOrgAddUser : orgAddUserSet){
					userIdSet.add(admGrpOrgAddUser.getUserId());
				}
			}
			Set<AdmGrpApp> appSet = willAddAppMap.get(adminGroupIdStr);
			if(null != appSet && !appSet.isEmpty()){
				for(AdmGrpApp admGrpApp : appSet){
					appIdSet.add(admGrpApp.getAppId());
				}
			}
		}
		GetBaseDataDynMapReq baseDataDynMapReq = PermBuilder.of(GetBaseDataDynMapReq::new)
				.with(GetBaseDataDynMapReq::setAdmGrpIdSet, admGrpIdSet)
				.with(GetBaseDataDynMapReq::setAppIdSet, appIdSet)
				.with(GetBaseDataDynMapReq::setEntNumSet, funperm_entNumSet)
				.with(GetBaseDataDynMapReq::setPermItemIdSet, funperm_permItemIdSet)
				.with(GetBaseDataDynMapReq::setOrgIdSet, bizunitAndOrg_orgIdSet)
				.with(GetBaseDataDynMapReq::setUserIdSet, userIdSet)
				.build();

		return PermCommonUtil.getBaseDataDynMap(baseDataDynMapReq);
	}

	/**
	 * A single group below the top level without a parent fails the whole call. The update is
	 * sent only after the loop, so nothing is saved in that case.
	 */
	private PermResult isleaf2FalseForParent(Set<Long> adminGroupIdSet, String curAppNum, String curFormNum, PermLogReq permLogReq, String needClearAllCache) {
		if(null == adminGroupIdSet || adminGroupIdSet.isEmpty()){
			return PermResult.ok();
		}
		// Loads each saved group with its parent reference; a top-level group (no parent and level
		// 1 or lower) is skipped.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(PERM_ADMINGROUP,
				"number, parent, level", new QFilter[]{
						new QFilter("id", "in", adminGroupIdSet)
				});
		if(null == map || map.isEmpty()){
			return PermResult.ok();
		}
		List<DynamicObject> updateParentList = new ArrayList<>(10);
		for(Map.Entry<Object, DynamicObject> one : map.entrySet()){
			DynamicObject value = one.getValue();
			if(null == value){
				continue;
			}
			String number = value.getString("number");
			DynamicObject parent = value.getDynamicObject("parent");
			if(null == parent && value.getInt("level") <= 1){
				continue;
			}
			if(null == parent){
				return PermResult.fail(String.format(ResManager.loadKDString("管理员组[%1$s]的上级分组不存在。", "AdminGroupService_10", "bos-mservice-permission", new Object[0]), number));
			}
			// Only parents still flagged as leaf are changed and saved; parents already marked
			// non-leaf are left alone.
			boolean isleaf = parent.getBoolean("isleaf");
			if(isleaf){
				parent.set("isleaf", false);
				updateParentList.add(parent);
			}
		}
		if(null != updateParentList && ! updateParentList.isEmpty()){
			// Parent updates go through the same save operation as the groups, with permission
			// logging on and the caller's cache flag.
			return genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
					.with(PermOperationReq::setCurAppNum, curAppNum)
					.with(PermOperationReq::setCurFormNum, curFormNum)
					.with(PermOperationReq::setOperEntnum, PERM_ADMINGROUP).with(PermOperationReq::setOperationKey, "save")
					.with(PermOperationReq::setDataEntities, updateParentList.toArray(new DynamicObject[updateParentList.size()]))
					.with(PermOperationReq::setEntSavePermlog, Boolean.TRUE).with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
					.with(PermOperationReq::setPermLogReq, permLogReq).with(PermOperationReq::setPermLogOp, "save")
					.with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getSave())
					.with(PermOperationReq::setPermLogInterfaceMethod, "AdminGroupService.isleaf2FalseForParent").build());
		}
		return PermResult.ok();
	}

	/**
	 * Applies pending deletions and additions for five kinds in a fixed order: functional
	 * permissions, business units, admin range, auto-added org users, apps. Each sub-service gets
	 * the same context and base data plus only its own pair of maps. The first failure is returned
	 * and later kinds are not attempted; afterDel passes null base data.
	 */
	private PermResult saveGrpAuthorize(GetBaseDataDynMapResp baseDataDynMapResp, AdmGrpOperationReq req, String needClearAllCache, String doDelExcessData, Boolean entSavePermlog) {
		String curAppNum = req.getCurAppNum();
		String curFormNum = req.getCurFormNum();
		String alreadyCheckBusiParam = req.getAlreadyCheckBusiParam();
		PermLogReq permLogReq = req.getPermLogReq();

		// region 功能权限
		Map<String, Set<AdmGrpFunperm>> willDelFunpermMap = null == req.getWillDelFunpermMap() ? new HashMap<>(0) : req.getWillDelFunpermMap();
		Map<String, Set<AdmGrpFunperm>> willAddFunpermMap = null == req.getWillAddFunpermMap() ? new HashMap<>(0) : req.getWillAddFunpermMap();

		PermResult funpermSaveRes = AdmGrpFunpermService.saveByAdmGrp(PermBuilder.of(AdmGrpOperationReq::new)
				.with(PermOperationReq::setCurAppNum, curAppNum)
				.with(PermOperationReq::setCurFormNum, curFormNum)
				.with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
				.with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
				.with(PermOperationReq::setDoDelExcessData, doDelExcessData)

				.with(PermOperationReq::setBaseDataDynMapResp, baseDataDynMapResp)

				.with(AdmGrpOperationReq::setWillDelFunpermMap, willDelFunpermMap)
				.with(AdmGrpOperationReq::setWillAddFunpermMap, willAddFunpermMap)

				.with(PermOperationReq::setEntSavePermlog, entSavePermlog)
				.with(PermOperationReq::setPermLogReq, permLogReq)
				.build());
		if(!funpermSaveRes.isOk()){
			return funpermSaveRes;
		}
		// endregion

		// region 业务单元
		Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap = null == req.getWillDelBizUnitMap() ? new HashMap<>(0) : req.getWillDelBizUnitMap();
		Map<String, Set<AdmGrpBizUnit>> willAddBizUnitMap = null == req.getWillAddBizUnitMap() ? new HashMap<>(0) : req.getWillAddBizUnitMap();

		PermResult bizUnitSaveRes = AdmGrpBizUnitService.saveByAdmGrp(PermBuilder.of(AdmGrpOperationReq::new)
				.with(PermOperationReq::setCurAppNum, curAppNum)
				.with(PermOperationReq::setCurFormNum, curFormNum)
				.with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
				.with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
				.with(PermOperationReq::setDoDelExcessData, doDelExcessData)

				.with(PermOperationReq::setBaseDataDynMapResp, baseDataDynMapResp)

				.with(AdmGrpOperationReq::setWillDelBizUnitMap, willDelBizUnitMap)
				.with(AdmGrpOperationReq::setWillAddBizUnitMap, willAddBizUnitMap)

				.with(PermOperationReq::setEntSavePermlog, entSavePermlog)
				.with(PermOperationReq::setPermLogReq, permLogReq)
				.build());
		if(!bizUnitSaveRes.isOk()){
			return bizUnitSaveRes;
		}
		// endregion

		// region 管理范围
		Map<String, Set<AdmGrpOrg>> willDelOrgMap = null == req.getWillDelOrgMap() ? new HashMap<>(0) : req.getWillDelOrgMap();
		Map<String, Set<AdmGrpOrg>> willAddOrgMap = null == req.getWillAddOrgMap() ? new HashMap<>(0) : req.getWillAddOrgMap();

		PermResult orgSaveRes = AdmGrpOrgService.saveByAdmGrp(PermBuilder.of(AdmGrpOperationReq::new)
				.with(PermOperationReq::setCurAppNum, curAppNum)
				.with(PermOperationReq::setCurFormNum, curFormNum)
				.with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
				.with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
				.with(PermOperationReq::setDoDelExcessData, doDelExcessData)

				.with(PermOperationReq::setBaseDataDynMapResp, baseDataDynMapResp)

				.with(AdmGrpOperationReq::setWillDelOrgMap, willDelOrgMap)
				.with(AdmGrpOperationReq::setWillAddOrgMap, willAddOrgMap)

				.with(PermOperationReq::setEntSavePermlog, entSavePermlog)
				.with(PermOperationReq::setPermLogReq, permLogReq)
				.build());
		if(!orgSaveRes.isOk()){
			return orgSaveRes;
		}
		// endregion

		// region 管理员组成员（自增）
		Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap = null == req.getWillDelOrgAddUserMap() ? new HashMap<>(0) : req.getWillDelOrgAddUserMap();
		Map<String, Set<AdmGrpOrgAddUser>> willAddOrgAddUserMap = null == req.getWillAddOrgAddUserMap() ? new HashMap<>(0) : req.getWillAddOrgAddUserMap();
		PermResult orgAddUserSaveRes = AdmGrpOrgAddUserService.saveByAdmGrp(PermBuilder.of(AdmGrpOperationReq::new)
				.with(PermOperationReq::setCurAppNum, curAppNum)
				.with(PermOperationReq::setCurFormNum, curFormNum)
				.with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
				.with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
				.with(PermOperationReq::setDoDelExcessData, doDelExcessData)

				.with(PermOperationReq::setBaseDataDynMapResp, baseDataDynMapResp)

				.with(AdmGrpOperationReq::setWillDelOrgAddUserMap, willDelOrgAddUserMap)
				.with(AdmGrpOperationReq::setWillAddOrgAddUserMap, willAddOrgAddUserMap)

				.with(PermOperationReq::setEntSavePermlog, entSavePermlog)
				.with(PermOperationReq::setPermLogReq, permLogReq)
				.build());
		if(!orgAddUserSaveRes.isOk()){
			return orgAddUserSaveRes;
		}
		// endregion

		// region 应用
		Map<String, Set<AdmGrpApp>> willDelAppMap = null == req.getWillDelAppMap() ? new HashMap<>(0) : req.getWillDelAppMap();
		Map<String, Set<AdmGrpApp>> willAddAppMap = null == req.getWillAddAppMap() ? new HashMap<>(0) : req.getWillAddAppMap();

		PermResult appSaveRes = AdmGrpAppService.saveByAdmGrp(PermBuilder.of(AdmGrpOperationReq::new)
				.with(PermOperationReq::setCurAppNum, curAppNum)
				.with(PermOperationReq::setCurFormNum, curFormNum)
				.with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
				.with(PermOperationReq::setAlreadyCheckBusiParam, alreadyCheckBusiParam)
				.with(PermOperationReq::setDoDelExcessData, doDelExcessData)

				.with(PermOperationReq::setBaseDataDynMapResp, baseDataDynMapResp)

				.with(AdmGrpOperationReq::setWillDelAppMap, willDelAppMap)
				.with(AdmGrpOperationReq::setWillAddAppMap, willAddAppMap)

				.with(PermOperationReq::setEntSavePermlog, entSavePermlog)
				.with(PermOperationReq::setPermLogReq, permLogReq)
				.build());
		if(!appSaveRes.isOk()){
			return appSaveRes;
		}
		// endregion
		return PermResult.ok();
	}

	/**
	 * Converts each snapshot AdmGrp to an AdmGroup with BeanUtils.copyProperties, which copies
	 * same-named readable properties onto the new bean. Entries with a null or zero key or a null
	 * value are dropped, and keys become strings to match the id strings used in
	 * saveOrDel2PermLog.
	 */
	private Map<String, AdmGroup> preDataMap2PreAdmGroupMap(Map<Long, AdmGrp> preDataMap) throws Exception {
		if(null == preDataMap){
			return new HashMap<>(0);
		}
		Map<String, AdmGroup> map = new HashMap<>(preDataMap.size());
		for(Map.Entry<Long, AdmGrp> preData : preDataMap.entrySet()){
			Long key = preData.getKey();
			AdmGrp value = preData.getValue();
			if(null == key || Objects.equals(0L, key) || null == value){
				continue;
			}
			AdmGroup admGroup = new AdmGroup();
			BeanUtils.copyProperties(admGroup, value);
			map.put(String.valueOf(key), admGroup);
		}
		return map;
	}
	/**
	 * Writes the log first. Then, only when a diff exists, it strips removed rights from
	 * descendants and clears the cache. An empty or missing flag counts as "1" for both steps.
	 */
	public static void saveOrDel(AdmGrpOperationReq admGrpOperationReq) {
		saveOrDel2PermLog(admGrpOperationReq);

		// 管理员范围变更，去除其下不属于管理范围的系统权限、业务单元等
		Map<String, Map<String, Object>> diffContentMap = admGrpOperationReq.getDiffContentMap();
		if (null == diffContentMap || diffContentMap.isEmpty()) {
			return;
		}
		boolean isClearAllCache = StringUtils.isEmpty(admGrpOperationReq.getNeedClearAllCache()) || Objects.equals("1", admGrpOperationReq.getNeedClearAllCache());
		boolean isDelExcessData = StringUtils.isEmpty(admGrpOperationReq.getDoDelExcessData()) || Objects.equals("1", admGrpOperationReq.getDoDelExcessData());
		if(isDelExcessData){
			// Passes "0" as the nested save's cache flag and leaves cache clearing to the step
			// that follows.
			delExcessData(diffContentMap, admGrpOperationReq.getCurAppNum(), admGrpOperationReq.getCurFormNum(), admGrpOperationReq.getPermLogReq(), "0", "0");
		}
		if(isClearAllCache){
			CacheMrg.clearAllCache();
		}
	}

	/**
	 * Pushes rights removed from a group down to its descendants. Every descendant holding any
	 * funperm, business unit, org or app item gets the whole removed set queued under its number,
	 * whether or not it holds those exact items. If group 5 loses app A, child 6 holding only org
	 * O still gets A queued, while child 7 with no items is skipped.
	 */
	private static void delExcessData(Map<String, Map<String, Object>> diffContentMap, String curAppNum, String curFormNum, PermLogReq permLogReq, String needClearAllCache, String alreadyCheckBusiParam) {
		if (null == diffContentMap || diffContentMap.isEmpty()) {
			return;
		}
		Set<Long> delRelateDataAdmGrpIdSet = new HashSet<>(8);
		Map<Long, Set<AdmGrpFunperm>> delAdmGrpFunpermMap = new HashMap<>(8);
		Map<Long, Set<AdmGrpBizUnit>> delAdmGrpBizUnitMap = new HashMap<>(8);
		Map<Long, Set<AdmGrpOrg>> delAdmGrpOrgMap = new HashMap<>(8);
		Map<Long, Set<AdmGrpApp>> delAdmGrpAppMap = new HashMap<>(8);
		analysisDel(diffContentMap, delRelateDataAdmGrpIdSet, delAdmGrpFunpermMap, delAdmGrpBizUnitMap, delAdmGrpOrgMap, delAdmGrpAppMap);
		if (null != delRelateDataAdmGrpIdSet && !delRelateDataAdmGrpIdSet.isEmpty()) {
			Map<String, Set<AdmGrpFunperm>> willDelFunpermMap = new HashMap<>(8);
			Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap = new HashMap<>(8);
			Map<String, Set<AdmGrpOrg>> willDelOrgMap = new HashMap<>(8);
			Map<String, Set<AdmGrpApp>> willDelAppMap = new HashMap<>(8);

			List<DynamicObject> delExcessAdmGrpList = new ArrayList<>(10);

			// Groups missing from the helper's map or lacking a longnumber are skipped.
			Map<Long, AdmGroup> admGroupInfoMap = AdminGroupHelper.getAdmGroupInfoMap(delRelateDataAdmGrpIdSet);
			for (Long admGrpId : delRelateDataAdmGrpIdSet) {
				// 跳过不存在的管理员组
				AdmGroup admGroup = admGroupInfoMap.get(admGrpId);
				if(null == admGroup){
					continue;
				}
				String longNum = admGroup.getLongNum();
				if(StringUtils.isEmpty(longNum)){
					continue;
				}
				Set<AdmGrpFunperm> delFunpermSet = null == delAdmGrpFunpermMap.get(admGrpId) ? new HashSet<>(0) : delAdmGrpFunpermMap.get(admGrpId);
				Set<AdmGrpBizUnit> delBizUnitSet = null == delAdmGrpBizUnitMap.get(admGrpId) ? new HashSet<>(0) : delAdmGrpBizUnitMap.get(admGrpId);
				Set<AdmGrpOrg> delOrgSet = null == delAdmGrpOrgMap.get(admGrpId) ? new HashSet<>(0) : delAdmGrpOrgMap.get(admGrpId);
				Set<AdmGrpApp> delAppSet = null == delAdmGrpAppMap.get(admGrpId) ? new HashSet<>(0) : delAdmGrpAppMap.get(admGrpId);

				// A group whose four removal sets are all empty adds nothing to push down.
				if(CollectionUtils.isEmpty(delFunpermSet) && CollectionUtils.isEmpty(delBizUnitSet) &&
						CollectionUtils.isEmpty(delOrgSet) && CollectionUtils.isEmpty(delAppSet)){
					continue;
				}
				// Descendants only; the group's own id is dropped, because its own removals are
				// already in its saved state.
				Set<String> adminGroupIds = getAdmGrpAllSub(longNum, admGrpId, false);
				if(null == adminGroupIds || adminGroupIds.isEmpty()){
					continue;
				}
				Set<Long> collect = adminGroupIds.stream().map(Long::valueOf).collect(Collectors.toSet());

				Map<Object, DynamicObject> dynMap = BusinessDataServiceHelper.loadFromCache(PERM_ADMINGROUP, new QFilter[]{
						new QFilter("id", "in", collect)
				});
				if(null == dynMap || dynMap.isEmpty()){
					continue;
				}

				// Loads range info without members for the descendants, one batch per changed
				// group.
				Map<Long, AdmGrp> admGrpChildsMap = AdminGroupService.getAdmGrpMap(new GetAdmGrpReq(collect, true, false, false));
				for(Map.Entry<Object, DynamicObject> dynOne : dynMap.entrySet()){
					Object admGrpIdObj = dynOne.getKey();
					DynamicObject dyn = dynOne.getValue();
					if(null == admGrpIdObj || null == dyn){
						continue;
					}
					Long id = (Long) admGrpIdObj;
					AdmGrp admGrp = admGrpChildsMap.get(id);
					if(null == admGrp){
						continue;
					}
					Set<AdmGrpFunperm> funpermSet = admGrp.getFunpermSet();
					Set<AdmGrpBizUnit> bizUnitSet = admGrp.getBizUnitSet();
					Set<AdmGrpOrg> orgSet = admGrp.getOrgSet();
					Set<AdmGrpApp> appSet = admGrp.getAppSet();
					// Only descendants with at least one range item of the four kinds are changed.
					if((null != funpermSet && !funpermSet.isEmpty()) ||
							(null != bizUnitSet && !bizUnitSet.isEmpty()) ||
								(null != orgSet && !orgSet.isEmpty()) ||
									(null != appSet && !appSet.isEmpty())){
						String number = dyn.getString("number");
						// A descendant below two changed groups collects both groups' removals in
						// the same entries.
						willDelFunpermMap.computeIfAbsent(number, k -> new HashSet<>(8)).addAll(delFunpermSet);
						willDelBizUnitMap.computeIfAbsent(number, k -> new HashSet<>(8)).addAll(delBizUnitSet);
						willDelOrgMap.computeIfAbsent(number, k -> new HashSet<>(8)).addAll(delOrgSet);
						willDelAppMap.computeIfAbsent(number, k -> new HashSet<>(8)).addAll(delAppSet);

						delExcessAdmGrpList.add(dyn);
					}
				}
			}

			// When no descendant needs a change, nothing is saved.
			if(null == delExcessAdmGrpList || delExcessAdmGrpList.isEmpty()){
				return;
			}

			// The whole batch goes through one save of perm_admingroup entities, carrying the
			// delete maps as JSON along with the log fields. Log fields fall back to
			// admingroup_modify, save, the save button and AdmGrpFunpermService.saveByAdmGrp when
			// the caller's PermLogReq lacks them.
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("PERM_ENABLE_ENTITY_OPERSERVICE", "1");
			operateOption.setVariableValue("ENTSAVE_PERMLOG", "1");
			operateOption.setVariableValue("canSavePermAdmGroupIdSet_useThreadCache", "0");
			operateOption.setVariableValue("NEED_CLEARALLCACHE", needClearAllCache);
			operateOption.setVariableValue("ALREADY_CHECKBUSIPARAM", alreadyCheckBusiParam);
			operateOption.setVariableValue("DO_DELEXCESSDATA", "0");
			operateOption.setVariableValue("permlog_busitype", null == permLogReq || StringUtils.isEmpty(permLogReq.getBusiType()) ? "admingroup_modify" : permLogReq.getBusiType());
			operateOption.setVariableValue("permlog_op", null == permLogReq || StringUtils.isEmpty(permLogReq.getOp()) ? "save" : permLogReq.getOp());
			operateOption.setVariableValue("permlog_opbtn", null == permLogReq || StringUtils.isEmpty(permLogReq.getOpbtn()) ? ConstantsHelper.getSave() : permLogReq.getOpbtn());
			operateOption.setVariableValue("permlog_interfacemethod", null == permLogReq || StringUtils.isEmpty(permLogReq.getInterfaceMethod()) ? "AdmGrpFunpermService.saveByAdmGrp" : permLogReq.getInterfaceMethod());
			operateOption.setVariableValue("permlog_formnum", curFormNum);
			operateOption.setVariableValue("currbizappid", curAppNum);

			operateOption.setVariableValue("willDelFunpermMap", SerializationUtils.toJsonString(willDelFunpermMap));
			operateOption.setVariableValue("willDelBizUnitMap", SerializationUtils.toJsonString(willDelBizUnitMap));
			operateOption.setVariableValue("willDelOrgMap", SerializationUtils.toJsonString(willDelOrgMap));
			operateOption.setVariableValue("willDelAppMap", SerializationUtils.toJsonString(willDelAppMap));

			OperationResult executeOperate = OperationServiceHelper.executeOperate("save", PERM_ADMINGROUP, delExcessAdmGrpList.toArray(new DynamicObject[delExcessAdmGrpList.size()]), operateOption);
			// On failure, every error or validation message is joined with CRLF into one
			// KDBizException. A failure with no messages and an empty message throws nothing.
			if(!executeOperate.isSuccess()){
				List<IOperateInfo> allErrorOrValidateInfo = executeOperate.getAllErrorOrValidateInfo();
				if(null != allErrorOrValidateInfo && !allErrorOrValidateInfo.isEmpty()){
					List<String> collect = allErrorOrValidateInfo.stream().map(x -> x.getMessage()).collect(Collectors.toList());
					throw new KDBizException(String.join("\r\n", collect));
				}else{
					String message = executeOperate.getMessage();
					if(StringUtils.isNotEmpty(message)){
						throw new KDBizException(message);
					}
				}
			}
		}
	}

	/**
	 * Loads every group whose longnumber begins with the given string, with no scheme condition,
	 * and returns the ids as strings. The match is a plain prefix, so "a.1" also matches "a.10"
	 * and its subtree.
	 */
	private static Set<String> getAdmGrpAllSub(String curAdmGrpLongNum, Long curAdmGrpId, boolean includeCurAdmGrpId) {
		Set<String> adminGroupIds = new HashSet<>(8);
		DynamicObject[] adminGroups = BusinessDataServiceHelper.load(PERM_ADMINGROUP, "id", new QFilter[]{
				new QFilter("longnumber", "like", curAdmGrpLongNum + "%")
		}, "id asc");
		for (DynamicObject adminGroup : adminGroups) {
			adminGroupIds.add(adminGroup.getString("id"));
		}
		if(!includeCurAdmGrpId){
			adminGroupIds.remove(String.valueOf(curAdmGrpId));
		}
		return adminGroupIds;
	}
	/**
	 * Reads the del entries of each group's diff into per-kind maps keyed by the Long id. A group
	 * is recorded in delRelateDataAdmGrpIdSet when any del key is present, even with an empty set.
	 * Auto-added org user removals are not read, and the casts rely on the diff holding Set
	 * values.
	 */
	@SuppressWarnings("unchecked")
	private static void analysisDel(Map<String, Map<String, Object>> diffContentMap, Set<Long> delRelateDataAdmGrpIdSet, Map<Long, Set<AdmGrpFunperm>> delAdmGrpFunpermMap, Map<Long, Set<AdmGrpBizUnit>> delAdmGrpBizUnitMap, Map<Long, Set<AdmGrpOrg>> delAdmGrpOrgMap, Map<Long, Set<AdmGrpApp>> delAdmGrpAppMap) {
		if(null == diffContentMap || diffContentMap.isEmpty()){
			return;
		}
		for(Map.Entry<String, Map<String, Object>> saveDiff : diffContentMap.entrySet()){
			String adminGrpIdStr = saveDiff.getKey();
			Map<String, Object> diffValue = saveDiff.getValue();
			if(StringUtils.isEmpty(adminGrpIdStr) || null == diffValue || diffValue.isEmpty()){
				continue;
			}
			// The diff key must be a numeric id string; a non-numeric key throws here.
			Long adminGrpId = Long.valueOf(adminGrpIdStr);
			Object delAdmGrpFunpermObj = diffValue.get("delAdmGrpFunperm");
			Object delAdmGrpBizUnitObj = diffValue.get("delAdmGrpBizUnit");
			Object delAdmGrpOrgObj = diffValue.get("delAdmGrpOrg");
			Object delAdmGrpAppObj = diffValue.get("delAdmGrpApp");
			if(null != delAdmGrpFunpermObj){
				Set<AdmGrpFunperm> delAdmGrpFunpermSet = (Set<AdmGrpFunperm>) delAdmGrpFunpermObj;
				delAdmGrpFunpermMap.computeIfAbsent(adminGrpId, k -> new HashSet<>(8)).addAll(delAdmGrpFunpermSet);
				delRelateDataAdmGrpIdSet.add(adminGrpId);
			}
			if(null != delAdmGrpBizUnitObj){
				Set<AdmGrpBizUnit> delAdmGrpBizUnitSet = (Set<AdmGrpBizUnit>) delAdmGrpBizUnitObj;
				delAdmGrpBizUnitMap.computeIfAbsent(adminGrpId, k -> new HashSet<>(8)).addAll(delAdmGrpBizUnitSet);
				delRelateDataAdmGrpIdSet.add(adminGrpId);
			}
			if(null != delAdmGrpOrgObj){
				Set<AdmGrpOrg> delAdmGrpOrgSet = (Set<AdmGrpOrg>) delAdmGrpOrgObj;
				delAdmGrpOrgMap.computeIfAbsent(adminGrpId, k -> new HashSet<>(8)).addAll(delAdmGrpOrgSet);
				delRelateDataAdmGrpIdSet.add(adminGrpId);
			}
			if(null != delAdmGrpAppObj){
				Set<AdmGrpApp> delAdmGrpAppSet = (Set<AdmGrpApp>) delAdmGrpAppObj;
				delAdmGrpAppMap.computeIfAbsent(adminGrpId, k -> new HashSet<>(8)).addAll(delAdmGrpAppSet);
				delRelateDataAdmGrpIdSet.add(adminGrpId);
			}
		}
	}
	private static void saveOrDel2PermLog(AdmGrpOperationReq admGrpOperationReq) {
		PermLogReq permLogReq = admGrpOperationReq.getPermLogReq();
		// Nothing is logged when permission logging is off or no PermLogReq was given.
		if(!(PermCommonUtil.isEnablePermLog()) || null == permLogReq){
			return;
		}

		Map<String, Map<String, Object>> diffContentMap = admGrpOperationReq.getDiffContentMap();
		Set<String> admGroupIdSet = admGrpOperationReq.getMainIdSet();
		// Falls back to the diff's keys when no main ids were passed.
		admGroupIdSet = null == admGroupIdSet || admGroupIdSet.isEmpty() ?  diffContentMap.keySet() : admGroupIdSet;
		if(null == admGroupIdSet || admGroupIdSet.isEmpty()){
			return;
		}
		try {
			// A business type containing "_del" marks a delete, which lets a group past the first
			// existence check below.
			boolean del = permLogReq.getBusiType().contains("_del");

			Set<Long> admGroupIdLongSet = admGroupIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());

			Map<String, AdmGroup> preAdmGroupMap = admGrpOperationReq.getPreAdmGroupMap();
			preAdmGroupMap = null == preAdmGroupMap ? new HashMap<>(0) : preAdmGroupMap;
			// Current base info and members are read after the change, so each record shows both
			// sides.
			Map<Long, AdmGroup> afterAdmGroupMap = AdminGroupHelper.getAdmGroupInfoMap(admGroupIdLongSet);

			Map<Long, Set<Long>> preAdmUserIdSetMap = admGrpOperationReq.getPreAdmUserIdSetMap();
			preAdmUserIdSetMap = null == preAdmUserIdSetMap ? new HashMap<>(0) : preAdmUserIdSetMap;
			Map<Long, Set<Long>> afterAdmGrpUserIdSetMap = AdminGroupHelper.getAdmGrpUserIdSetMap(admGroupIdLongSet, true);
			int size = admGroupIdSet.size();
			List<Map<String, Object>> list = new ArrayList<>(size);

			for(String admGroupId : admGroupIdSet){
				AdmGroup preAdmGroup = preAdmGroupMap.get(admGroupId);
				AdmGroup afterAdmGroup = afterAdmGroupMap.get(Long.valueOf(admGroupId));
				// Current data is preferred, and the pre snapshot is used when the group no longer
				// exists, as after a delete. A group with neither is not logged.
				AdmGroup admGroup = null == afterAdmGroup ? preAdmGroup : afterAdmGroup;
				if(!del && null == admGroup){
					continue;
				}

				Map<String, Object> adminGroupIdSaveDiff = null == diffContentMap.get(admGroupId) ? new HashMap<>(8) : diffContentMap.get(admGroupId);

				// A group whose base info is unchanged and whose ten diff sets are all empty
				// produces no record.
				boolean existDiff = existDiff(adminGroupIdSaveDiff, preAdmGroup, afterAdmGroup);
				if(!existDiff){
					continue;
				}

				String opItemId = admGroupId;
				String opItemName = "";
				String opItemNumber = "";
				if(null == admGroup){
					continue;
				}
				opItemName = admGroup.getName();
				opItemNumber = admGroup.getNumber();

				Long admGroupIdL = Long.valueOf(admGroupId);
				// Influenced users are the union of current and previous members, so users removed
				// from the group are included; addAll writes into the set held by the helper's
				// map.
				Set<Long> afterUserIdSet = null == afterAdmGrpUserIdSetMap.get(admGroupIdL) ? new HashSet<>(0) : afterAdmGrpUserIdSetMap.get(admGroupIdL);
				Set<Long> preUserIdSet = null == preAdmUserIdSetMap.get(admGroupIdL) ? new HashSet<>(0) : preAdmUserIdSetMap.get(admGroupIdL);
				afterUserIdSet.addAll(preUserIdSet);
				adminGroupIdSaveDiff.put("influenUserIdSet", afterUserIdSet);
				// The group's diff map is enriched with these entries, then serialized by Jackson
				// and compressed into diff_content.
				adminGroupIdSaveDiff.put("langStr", RequestContext.get().getLang().name());
				adminGroupIdSaveDiff.put("baseInfoDB_pre", null == preAdmGroup ? new AdmGroup() : preAdmGroup);
				adminGroupIdSaveDiff.put("baseInfoDB_after", null == afterAdmGroup ? new AdmGroup() : afterAdmGroup);

				Map<String, Object> map = new HashMap<>(20);
				// The record number comes from the request when it generates its own; otherwise
				// PermLogUtil supplies one.
				map.put("number",	permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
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
				String saveDiffStr = StrUtil.compress(new ObjectMapper().writeValueAsString(adminGroupIdSaveDiff));
				map.put("diff_content", saveDiffStr);
				map.put("oper_id", RequestContext.get().getCurrUserId());
				map.put("oper_org_id",  RequestContext.get().getOrgId());
				map.put("oper_time", permLogReq.getOperTime());
				map.put("client_type", permLogReq.getClientType());
				map.put("client_ip", permLogReq.getClientIp());
				map.put("client_name", permLogReq.getClientType());

				list.add(map);
			}

			// All records go to BDLogHelper in one call. Any exception while building or writing
			// them is logged and swallowed, so logging never fails the save or delete.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		}catch (Exception e){
			logger.warn("AdminGroupService.saveOrDel error, mainIdSet:{}", JSON.toJSONString(admGroupIdSet), e);
		}
	}

	@SuppressWarnings("unchecked")
	private static boolean existDiff(Map<String, Object> adminGroupIdSaveDiff, AdmGroup preAdmGroup, AdmGroup afterAdmGroup) {
		// A missing side counts as an empty AdmGroup, and base info is compared with
		// AdmGroup.equals before any set is checked.
		preAdmGroup = null != preAdmGroup ? preAdmGroup : new AdmGroup();
		afterAdmGroup = null != afterAdmGroup ? afterAdmGroup : new AdmGroup();
		if(!preAdmGroup.equals(afterAdmGroup)){
			return true;
		}

		// With equal base info, a missing or empty diff map means no change.
		if(null == adminGroupIdSaveDiff || adminGroupIdSaveDiff.isEmpty()){
			return false;
		}

		Set<AdmGrpFunperm> delAdmGrpFunperm = null == adminGroupIdSaveDiff.get("delAdmGrpFunperm") ? null : (Set<AdmGrpFunperm>) adminGroupIdSaveDiff.get("delAdmGrpFunperm");
		Set<AdmGrpFunperm> addAdmGrpFunperm = null == adminGroupIdSaveDiff.get("addAdmGrpFunperm") ? null : (Set<AdmGrpFunperm>) adminGroupIdSaveDiff.get("addAdmGrpFunperm");
		Set<AdmGrpBizUnit> delAdmGrpBizUnit = null == adminGroupIdSaveDiff.get("delAdmGrpBizUnit") ? null : (Set<AdmGrpBizUnit>) adminGroupIdSaveDiff.get("delAdmGrpBizUnit");
		Set<AdmGrpBizUnit> addAdmGrpBizUnit = null == adminGroupIdSaveDiff.get("addAdmGrpBizUnit") ? null : (Set<AdmGrpBizUnit>) adminGroupIdSaveDiff.get("addAdmGrpBizUnit");
		Set<AdmGrpOrg> delAdmGrpOrg = null == adminGroupIdSaveDiff.get("delAdmGrpOrg") ? null : (Set<AdmGrpOrg>) adminGroupIdSaveDiff.get("delAdmGrpOrg");
		Set<AdmGrpOrg> addAdmGrpOrg = null == adminGroupIdSaveDiff.get("addAdmGrpOrg") ? null : (Set<AdmGrpOrg>) adminGroupIdSaveDiff.get("addAdmGrpOrg");
		Set<AdmGrpOrgAddUser> delAdmGrpOrgAddUser = null == adminGroupIdSaveDiff.get("delAdmGrpOrgAddUser") ? null : (Set<AdmGrpOrgAddUser>) adminGroupIdSaveDiff.get("delAdmGrpOrgAddUser");
		Set<AdmGrpOrgAddUser> addAdmGrpOrgAddUser = null == adminGroupIdSaveDiff.get("addAdmGrpOrgAddUser") ? null : (Set<AdmGrpOrgAddUser>) adminGroupIdSaveDiff.get("addAdmGrpOrgAddUser");
		Set<AdmGrpApp> delAdmGrpApp = null == adminGroupIdSaveDiff.get("delAdmGrpApp") ? null : (Set<AdmGrpApp>) adminGroupIdSaveDiff.get("delAdmGrpApp");
		Set<AdmGrpApp> addAdmGrpApp = null == adminGroupIdSaveDiff.get("addAdmGrpApp") ? null : (Set<AdmGrpApp>) adminGroupIdSaveDiff.get("addAdmGrpApp");
		// Any non-empty add or del set among the ten counts as a change.
		if(CollectionUtils.isEmpty(delAdmGrpFunperm) && CollectionUtils.isEmpty(addAdmGrpFunperm) &&
				CollectionUtils.isEmpty(delAdmGrpBizUnit) && CollectionUtils.isEmpty(addAdmGrpBizUnit) &&
					CollectionUtils.isEmpty(delAdmGrpOrg) && CollectionUtils.isEmpty(addAdmGrpOrg) &&
						CollectionUtils.isEmpty(delAdmGrpOrgAddUser) && CollectionUtils.isEmpty(addAdmGrpOrgAddUser) &&
							CollectionUtils.isEmpty(delAdmGrpApp) && CollectionUtils.isEmpty(addAdmGrpApp)){
			return false;
		}
		return true;
	}

	/**
	 * Builds one QFilter per criterion set in the request. A null request, or one with nothing
	 * set, gives an empty list, and getAdmGrpMap then loads every group.
	 */
	private static List<QFilter> getFilter(GetAdmGrpReq req) {
		if(null == req){
			req = new GetAdmGrpReq();
		}

		List<QFilter> filterList = new ArrayList<>(10);

		Set<Long> admGrpIdSet = req.getAdmGrpIdSet();
		if(!CollectionUtils.isEmpty(admGrpIdSet)){
			filterList.add(new QFilter("id", "in", admGrpIdSet));
		}

		Set<String> admGrpNumSet = req.getAdmGrpNumSet();
		if(!CollectionUtils.isEmpty(admGrpNumSet)){
			filterList.add(new QFilter("number", "in", admGrpNumSet));
		}

		Set<Long> parentSet = req.getParentSet();
		if(!CollectionUtils.isEmpty(parentSet)){
			filterList.add(new QFilter("parent", "in", parentSet));
		}

		Set<Integer> levelSet = req.getLevelSet();
		if(!CollectionUtils.isEmpty(levelSet)){
			filterList.add(new QFilter("level", "in", levelSet));
		}

		Set<String> longNumSet = req.getLongNumSet();
		if(!CollectionUtils.isEmpty(longNumSet)){
			filterList.add(new QFilter("longnumber", "in", longNumSet));
		}

		String longNumLike = req.getLongNumLike();
		if(StringUtils.isNotEmpty(longNumLike)){
			// Matches anywhere in the longnumber: "a.b" becomes "%a.b%".
			String text = String.format("%s%s%s", "%", longNumLike, "%");
			filterList.add(new QFilter("longnumber", "like", text));
		}

		Set<Long> adminSchemeSet = req.getAdminSchemeSet();
		if(!CollectionUtils.isEmpty(adminSchemeSet)){
			filterList.add(new QFilter("adminscheme", "in", adminSchemeSet));
		}

		Set<Long> adminTypeSet = req.getAdminTypeSet();
		if(!CollectionUtils.isEmpty(adminTypeSet)){
			filterList.add(new QFilter("admintype", "in", adminTypeSet));
		}

		Boolean domainGroup = req.getDomainGroup();
		if(null != domainGroup){
			// isdomain is filtered only when the flag is set; null means both kinds are returned.
			filterList.add(new QFilter("isdomain", "=", domainGroup));
		}

		Set<Long> domainSet = req.getDomainSet();
		if(!CollectionUtils.isEmpty(domainSet)){
			filterList.add(new QFilter("domain", "in", domainSet));
		}
		return filterList;
	}

	/**
	 * Loads the groups matching the request into a map by id. Range sets and member ids are then
	 * filled in bulk when requested, with one query per kind rather than one per group.
	 */
	public static Map<Long, AdmGrp> getAdmGrpMap(GetAdmGrpReq req) {
		List<QFilter> filterList = getFilter(req);
		try(DataSet dataSet = QueryServiceHelper.queryDataSet("AdminGroupService.getAdmGrpMap", "perm_admingroup",
				"id, number, name, parent, isleaf, level, longnumber, adminscheme, admintype, isdomain, domain, description",
				filterList.toArray(filterList.toArray(new QFilter[filterList.size()])), ""))
		{
			Map<Long, AdmGrp> map = new HashMap<>(8);
			AdmGrp one = null;
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				Long adminGroupId = row.getLong("id");
				one = new AdmGrp(adminGroupId, row.getLong("parent"), row.getInteger("level"), row.getString("longnumber"),
						row.getBoolean("isleaf"), row.getString("name"), row.getString("number"),
						row.getString("description"), row.getLong("adminscheme"), row.getLong("admintype"),
						row.getBoolean("isdomain"), row.getLong("domain"));
				map.put(adminGroupId, one);
			}
			// With no groups, the range and member queries are skipped.
			if (map.isEmpty()) {
				return map;
			}

			Set<Long> admGrpIdSet = map.keySet();
			boolean includeRangeInfo = req.isIncludeRangeInfo();
			if(includeRangeInfo){
				Map<Long, Set<AdmGrpFunperm>> funpermSetMap = AdmGrpFunpermService.getAdmGrpFunpermSetMap(new GetAdmGrpFunpermReq(null, admGrpIdSet, null, null, null, null, null, null, null));
				Map<Long, Set<AdmGrpBizUnit>> bizUnitSetMap = AdmGrpBizUnitService.getAdmGrpBizUnitSetMap(new GetAdmGrpBizUnitReq(null, admGrpIdSet, null, null, null, null));
				Map<Long, Set<AdmGrpOrg>> orgSetMap = AdmGrpOrgService.getAdmGrpOrgSetMap(new GetAdmGrpOrgReq(null, admGrpIdSet, null, null, null, null));
				Map<Long, Set<AdmGrpOrgAddUser>> orgAddUserSetMap = AdmGrpOrgAddUserService.getAdmGrpOrgAddUserSetMap(new GetAdmGrpOrgAddUserReq(null, admGrpIdSet, null, null, null, null));
				Map<Long, Set<AdmGrpApp>> appSetMap = AdmGrpAppService.getAdmGrpAppSetMap(new GetAdmGrpAppReq(null, admGrpIdSet, null, null, null, null));

				for(Map.Entry<Long, AdmGrp> admGrp : map.entrySet()){
					Long admGrpId = admGrp.getKey();
					AdmGrp value = admGrp.getValue();
					// Range sets stay null for groups with no items of a kind; callers in this
					// class replace null with an empty set.
					value.setFunpermSet(funpermSetMap.get(admGrpId));
					value.setBizUnitSet(bizUnitSetMap.get(admGrpId));
					value.setOrgSet(orgSetMap.get(admGrpId));
					value.setOrgAddUserSet(orgAddUserSetMap.get(admGrpId));
					value.setAppSet(appSetMap.get(admGrpId));
				}
			}
			boolean includeGrpUser = req.isIncludeGrpUser();
			if(includeGrpUser){
				Map<Long, Set<Long>> admGrpUserIdSetMap = UserAdmGrpService.getAdmGrpUserIdSetMap(admGrpIdSet, req.isGrpUserIncludeOrgAddUser());
				for(Map.Entry<Long, AdmGrp> admGrp : map.entrySet()) {
					Long admGrpId = admGrp.getKey();
					AdmGrp value = admGrp.getValue();
					// Member ids are never null, since groups without members get an empty set;
					// req.isGrpUserIncludeOrgAddUser decides whether auto-added org users count.
					value.setUserIdSet(null == admGrpUserIdSetMap.get(admGrpId) ? new HashSet<>(0) : admGrpUserIdSetMap.get(admGrpId));
				}
			}
			return map;
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public PermResult afterDel(PermOperationReq reqOri) {
		try {
			// Follows the same order as afterMainEntitySave: decode the snapshot, queue removal of
			// every pre-delete range item, apply with "0" flags, diff, fix parent leaf flags, then
			// call saveOrDel with the request's own flags.
			AdmGrpOperationReq req = (AdmGrpOperationReq) reqOri;

			Set<String> mainIdSet = req.getMainIdSet();
			if(null == mainIdSet || mainIdSet.isEmpty()) {
				return PermResult.ok();
			}
			Map<Long, AdmGrp> preDataMap = new HashMap<>(8);
			String preDataMapStr = req.getPreDataMapStr();
			if(StringUtils.isNotEmpty(preDataMapStr)){
				String uncompress = StrUtil.uncompress(preDataMapStr);
				preDataMap.putAll(new ObjectMapper().readValue(uncompress, new TypeReference<HashMap<Long, AdmGrp>>() {
				}));
			}

			Set<Long> adminGroupIdSet = mainIdSet.stream().map(Long::valueOf).collect(Collectors.toSet());

			// The will-del maps are filled from the snapshot, so a deleted group without a
			// snapshot entry has nothing removed here.
			this.fullDelGrpAuthorizeInfo(req, adminGroupIdSet, preDataMap);

			// 授权
			String needClearAllCache = "0", doDelExcessData = "0";
			// No base data is passed, since only removals are applied.
			PermResult delRes = saveGrpAuthorize(null, req, needClearAllCache, doDelExcessData, Boolean.FALSE);
			if(!delRes.isOk()){
				throw new KDBizException(delRes.getMsg());
			}

			// 变更数据
			Map<String, Map<String, Object>> diffContentMap = new HashMap<>(8);
			Map<Long, Set<Long>> preAdmUserIdSetMap = new HashMap<>(8);
			getAdmGrpDiffInfo(diffContentMap, preAdmUserIdSetMap, preDataMap, adminGroupIdSet);

			String curAppNum = req.getCurAppNum();
			String curFormNum = req.getCurFormNum();
			PermLogReq permLogReq = req.getPermLogReq();

			// 更新父级
			Set<Long> parentIdSet = preDataMap.values().stream().map(x -> x.getParent()).collect(Collectors.toSet());
			PermResult isleaf2FalseForParentRes = isleaf2TrueForParent(parentIdSet, curAppNum, curFormNum, permLogReq, needClearAllCache);
			if(!isleaf2FalseForParentRes.isOk()){
				throw new KDBizException(isleaf2FalseForParentRes.getMsg());
			}

			AdmGrpOperationReq admGrpOperationReq = PermBuilder.of(AdmGrpOperationReq::new)
					.with(PermOperationReq::setMainIdSet, mainIdSet)
					.with(PermOperationReq::setCurAppNum, curAppNum)
					.with(PermOperationReq::setCurFormNum, curFormNum)
					.with(PermOperationReq::setNeedClearAllCache, req.getNeedClearAllCache())
					.with(PermOperationReq::setDoDelExcessData, req.getDoDelExcessData())
					.with(PermOperationReq::setDiffContentMap, diffContentMap)
					.with(PermOperationReq::setPermLogReq, permLogReq)
					.with(AdmGrpOperationReq::setPreAdmGroupMap, preDataMap2PreAdmGroupMap(preDataMap))
					.with(AdmGrpOperationReq::setPreAdmUserIdSetMap, preAdmUserIdSetMap)
					.build();
			// Passes the diff on; with the request's flags empty or "1", removals also cascade to
			// descendants and the cache is cleared.
			saveOrDel(admGrpOperationReq);

			super.afterDelExt(req);
		}catch (Exception e){
			logger.warn("{}.{} error.", this.getClass().getSimpleName(), Thread.currentThread().getStackTrace()[1].getMethodName(), e);
			throw new KDBizException(e.getMessage());
		}
		return PermResult.ok();
	}

	/**
	 * Overwrites the request's five will-del maps with every range item each deleted group held
	 * before, keyed by the group id as a string. Snapshot sets are shared, not copied, and missing
	 * ones become empty.
	 */
	private void fullDelGrpAuthorizeInfo(AdmGrpOperationReq req, Set<Long> adminGroupIdSet, Map<Long, AdmGrp> preDataMap) {
		Map<String, Set<AdmGrpFunperm>> willDelFunpermMap = new HashMap<>(8);
		Map<String, Set<AdmGrpBizUnit>> willDelBizUnitMap = new HashMap<>(8);
		Map<String, Set<AdmGrpOrg>> willDelOrgMap = new HashMap<>(8);
		Map<String, Set<AdmGrpOrgAddUser>> willDelOrgAddUserMap = new HashMap<>(8);
		Map<String, Set<AdmGrpApp>> willDelAppMap = new HashMap<>(8);

		for(Long adminGroupId : adminGroupIdSet){
			AdmGrp admGrp = preDataMap.get(adminGroupId);
			if(null == admGrp){
				continue;
			}
			String adminGroupIdStr = String.valueOf(adminGroupId);

			Set<AdmGrpFunperm> funpermSet = null == admGrp.getFunpermSet() ? new HashSet<>(0) : admGrp.getFunpermSet();
			Set<AdmGrpBizUnit> bizUnitSet = null == admGrp.getBizUnitSet() ? new HashSet<>(0) : admGrp.getBizUnitSet();
			Set<AdmGrpOrg> orgSet = null == admGrp.getOrgSet() ? new HashSet<>(0) : admGrp.getOrgSet();
			Set<AdmGrpOrgAddUser> orgAddUserSet = null == admGrp.getOrgAddUserSet() ? new HashSet<>(0) : admGrp.getOrgAddUserSet();
			Set<AdmGrpApp> appSet = null == admGrp.getAppSet() ? new HashSet<>(0) : admGrp.getAppSet();

			willDelFunpermMap.put(adminGroupIdStr, funpermSet);
			willDelBizUnitMap.put(adminGroupIdStr, bizUnitSet);
			willDelOrgMap.put(adminGroupIdStr, orgSet);
			willDelOrgAddUserMap.put(adminGroupIdStr, orgAddUserSet);
			willDelAppMap.put(adminGroupIdStr, appSet);
		}

		req.setWillDelFunpermMap(willDelFunpermMap);
		req.setWillDelBizUnitMap(willDelBizUnitMap);
		req.setWillDelOrgMap(willDelOrgMap);
		req.setWillDelOrgAddUserMap(willDelOrgAddUserMap);
		req.setWillDelAppMap(willDelAppMap);
	}

	/**
	 * Sets isleaf back to true on parents that no longer have any child. If the deleted groups had
	 * parents 7 and 8 and 7 still has a child, only 8 is loaded and saved.
	 */
	private PermResult isleaf2TrueForParent(Set<Long> parentIdSet, String curAppNum, String curFormNum, PermLogReq permLogReq, String needClearAllCache) {
		if(null == parentIdSet || parentIdSet.isEmpty()){
			return PermResult.ok();
		}

		Set<Long> existChildAdmGrpIdSet = new HashSet<>(8);
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(PERM_ADMINGROUP,
				"id, number, parent_id", new QFilter[]{
						new QFilter("parent", "in", parentIdSet)
				});
		if(null != map && ! map.isEmpty()){
			for(Map.Entry<Object, DynamicObject> dyn : map.entrySet()){
				DynamicObject value = dyn.getValue();
				if(null == value){
					continue;
				}
				// Rows without a parent id are ignored; each remaining one shows that its parent
				// still has a child.
				Long parentId = value.getLong("parent_id");
				if(null == parentId){
					continue;
				}
				existChildAdmGrpIdSet.add(parentId);
			}
		}

		// The difference is a view of parentIdSet minus the parents that still have a child.
		Sets.SetView<Long> notExistChildAdmGrpIdSet = Sets.difference(parentIdSet, existChildAdmGrpIdSet);
		if(null == notExistChildAdmGrpIdSet || notExistChildAdmGrpIdSet.isEmpty()){
			return PermResult.ok();
		}
		DynamicObject[] dynArr = BusinessDataServiceHelper.load(notExistChildAdmGrpIdSet.toArray(new Object[notExistChildAdmGrpIdSet.size()]), EntityMetadataCache.getDataEntityType(PERM_ADMINGROUP));
		if(null == dynArr || Objects.equals(0, dynArr.length )){
			return PermResult.ok();
		}
		// Each remaining parent is flagged as leaf and saved through the same logged save
		// operation used for isleaf2FalseForParent.
		Arrays.stream(dynArr).forEach(x -> x.set("isleaf",true));
		return genOperateOptionAndExec(PermBuilder.of(PermOperationReq::new)
				.with(PermOperationReq::setCurAppNum, curAppNum)
				.with(PermOperationReq::setCurFormNum, curFormNum)
				.with(PermOperationReq::setOperEntnum, PERM_ADMINGROUP).with(PermOperationReq::setOperationKey, "save")
				.with(PermOperationReq::setDataEntities, dynArr)
				.with(PermOperationReq::setEntSavePermlog, Boolean.TRUE).with(PermOperationReq::setNeedClearAllCache, needClearAllCache)
				.with(PermOperationReq::setPermLogReq, permLogReq).with(PermOperationReq::setPermLogOp, "save")
				.with(PermOperationReq::setPermLogOpbtn, ConstantsHelper.getSave())
				.with(PermOperationReq::setPermLogInterfaceMethod, "AdminGroupService.isleaf2TrueForParent").build());
	}
}
