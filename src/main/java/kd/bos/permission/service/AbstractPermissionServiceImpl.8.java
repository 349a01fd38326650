package kd.bos.permission.service;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.api.RoleInfo;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.RoleCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.BizpartnerUser;
import kd.bos.permission.model.User;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Base implementation of PermissionService. It builds bos_user, bd_bizpartner and
 * bos_bizpartneruser records from model objects by reflection, and it clears permission caches.
 * Most methods report problems by appending to errorInfo and returning false.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {

	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	public RoleInfo getRoleInfos(String roleId) {
		return RoleCache.getRoleInfoById(roleId);
	}

	/**
	 * Any exception is swallowed and reported only as false, with no log.
	 */
	public boolean clearAllCache() {
		try {
			CacheMrg.clearAllCache();
			CacheMrg.clearHasEnableOldAdmin();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public boolean clearHasEnableOldAdmin() {
		try {
			CacheMrg.clearHasEnableOldAdmin();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * 清理用户-角色关联关系的缓存
	 */
	private boolean clearUserRoleCache() {
		try {
			// Clears each cache in turn. If one call throws, the caches before it stay cleared and
			// the rest are left as they were.
			CacheMrg.clearCache(CacheMrg.getType4DataPerm());
			CacheMrg.clearCache(CacheMrg.getType4DataPermObj());
			CacheMrg.clearCache(CacheMrg.getType4DataRule());
			CacheMrg.clearCache(CacheMrg.getType4DataRuleObj());
			CacheMrg.clearCache(CacheMrg.getType4CustomDataRule());
			CacheMrg.clearCache(CacheMrg.getType4UserApp());
			CacheMrg.clearCache(CacheMrg.getType4UserMenu());
			CacheMrg.clearCache(CacheMrg.getType4User());
			CacheMrg.clearCache(CacheMrg.getType4UserRole());
			CacheMrg.clearCache(CacheMrg.getHasPermDimObjs());
			CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
			return true;
		}
		catch (Exception e) {
			logger.warn(
					"PermissionServiceImpl-clearUserRoleCache-清理用户角色缓存出错: " + e.getMessage(),
					e);
			return false;
		}
	}

	public boolean clearAllUserAppCache() {
		try {
			UserAppCache.removeUserAppCache();
			UserMenuCache.removeUserMenuAllCache();
			return true;
		}
		catch (Exception e) {
			logger.warn("PermissionServiceImpl-clearAllUserAppCache-清理权限缓存出错 ", e);
			return false;
		}

	}

	private String upperFirstLetterCase(String str) {
		return str.substring(0, 1).toUpperCase() + str.substring(1);
	}

	/**
	 * Copies each field declared on the model's own class into the entity, but only when a public
	 * no-arg getter named "get" plus the capitalized field name exists. For example, field "phone"
	 * is read through getPhone(). Fields declared only in a superclass, and boolean "is" getters,
	 * are not copied. Null values are skipped, so they never overwrite.
	 */
	public Boolean createObject(Object obj, String name, StringBuilder errorInfo,
			DynamicObject dynamicObject)
	{
		Field[] fields = obj.getClass().getDeclaredFields(); // 得到类中定义的属性
		Method[] mthds = obj.getClass().getMethods(); // 得到类中定义的方法
		ArrayList<String> mthdNames = new ArrayList<String>();
		for (int i = 0; i < mthds.length; i++) {
			mthdNames.add(mthds[i].getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
				if (!mthdNames.contains(curMethodName)) {
					continue;
				}
				Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
				if (value == null) {
					continue;

				}
				// A field the entity lacks raises ORMDesignException. It is logged and skipped,
				// and the copy goes on.
				try {
					dynamicObject.set(fields[i].getName(), value);
				}
				catch (ORMDesignException e) {
					logger.warn(getErrorMessage(), e);
				}
			}
			catch (Exception e) {
				// Any other failure stops the copy at this field and returns false. Fields handled
				// before it are already set on the entity.
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：",
						"AbstractPermissionServiceImpl_15", "bos-mservice-permission",
						new Object[0]) + fields[i];
				logger.warn(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			}

		}
		return true;
	}

	/**
	 * Uses the same copy rule as createObject, applied to a loaded record. A null in the model
	 * leaves the stored value unchanged.
	 */
	private Boolean modifyObject(Object obj, String entityNum, StringBuilder errorInfo,
			DynamicObject dynamicObject)
	{
		if (errorInfo == null) {
			return false;
		}
		Field[] fields = obj.getClass().getDeclaredFields(); // 得到类中定义的属性
		Method[] mthds = obj.getClass().getMethods(); // 得到类中定义的方法
		ArrayList<String> mthdNames = new ArrayList<String>();
		for (int i = 0; i < mthds.length; i++) {
			mthdNames.add(mthds[i].getName());
		}
		for (int i = 0; i < fields.length; i++) {
			try {
				String curMethodName = "get" + upperFirstLetterCase(fields[i].getName());
				if (!mthdNames.contains(curMethodName)) {
					continue;
				}
				Object value = obj.getClass().getMethod(curMethodName).invoke(obj);
				if (value == null) {
					continue;

				}
				try {
					dynamicObject.set(fields[i].getName(), value);
				}
				catch (ORMDesignException e) {
					logger.warn(getErrorMessage(), e);
				}
			}
			catch (Exception e) {
				String errorMsg = ResManager.loadKDString("获取类中属性名失败或获取类中方法名失败, 当前Field为：",
						"AbstractPermissionServiceImpl_15", "bos-mservice-permission",
						new Object[0]) + fields[i];
				logger.warn(errorMsg, e);
				errorInfo.append(errorMsg);
				return false;
			}

		}
		return true;
	}

	public boolean createUser(User user, StringBuilder errorInfo)
	{
		try {
			// With no errorInfo to write into, the call fails without a message.
			if (errorInfo == null) {
				return false;
			}
			if (user == null) {
				errorInfo.append(ResManager.loadKDString("user不能为空",
						"AbstractPermissionServiceImpl_16", "bos-mservice-permission", new Object[0]));
				return false;
			}
			if (StringUtils.isEmpty(user.getPhone())) {
				errorInfo.append(ResManager.loadKDString("user phone不能为空",
						"AbstractPermissionServiceImpl_17", "bos-mservice-permission", new Object[0]));
				return false;
			}
			String username = user.getName();
			if (StringUtils.isEmpty(user.getName())) {
				errorInfo.append(ResManager.loadKDString("user name不能为空",
						"AbstractPermissionServiceImpl_18", "bos-mservice-permission", new Object[0]));
				return false;
			}
			if (StringUtils.isEmpty(user.getUsertype())) {
				errorInfo.append(ResManager.loadKDString("usertype不能为空",
						"AbstractPermissionServiceImpl_19", "bos-mservice-permission", new Object[0]));
				return false;
			}
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_user");
			if (dynamicObject == null) {
				return false;
			}
			// Copied model values are set first so the fixed values below (enable, status,
			// creator, id and so on) override anything the caller supplied.
			boolean createResult = createObject(user, "bos_user", errorInfo, dynamicObject);
			if (!createResult) {
				return false;
			}
			String simple;
			String full;
			try {
				// A pinyin failure is rethrown to the outer catch, which logs it and returns false
				// with this message in errorInfo.
				simple = HZPinyin.getFirstSpell(username); // 简拼
				dynamicObject.set("simplepinyin", simple);
				full = HZPinyin.getFullSpell(username); // 全拼
				dynamicObject.set("fullpinyin", full);
			}
			catch (Exception e) {
				errorInfo.append(ResManager.loadKDString("user 简拼或全拼生成出错",
						"AbstractPermissionServiceImpl_20", "bos-mservice-permission", new Object[0]));
				throw e;
			}
			dynamicObject.set("enable", "1");
			dynamicObject.set("creator", RequestContext.get().getUserId());
			dynamicObject.set("createtime", TimeServiceHelper.now());
			dynamicObject.set("startdate", Utils.getDate(0));
			dynamicObject.set("enddate", Utils.getEndDate());
			dynamicObject
					.set("picturefield", "/SYS/BASE/user_default_icon_0_4U7tp7yPyw8U05Anh3.jpg");
			dynamicObject.set("password", UserServiceHelper.getUserDefaultPsw());
			dynamicObject.set("status", "C");
			// id and masterid share one generated value. It is written back to the caller's user
			// before the save.
			long newId = DB.genLongId("bos_user");
			dynamicObject.set("id", newId);
			dynamicObject.set("masterid", newId);
			user.setId(newId);
			SaveServiceHelper.save(dynamicObject.getDataEntityType(),
					new Object[] { dynamicObject });
			// The record is already saved at this point, so a failure in the license step still
			// returns false after the write.
			if (dynamicObject.getPkValue() != null) {
				Long userId = Long.parseLong(dynamicObject.getPkValue().toString());
				try {
					LicenseServiceHelper.addUser2LicGroupDif(userId);
				}
				catch (NumberFormatException e) {
					logger.warn(getClass().getName() + "创建用户时出错, userId:" + userId, e);
					throw e;
				}
			}
			return true;
		}
		catch (Exception e) {
			// Every exception in this method ends here, so createUser never throws.
			logger.warn(getClass().getName() + "创建用户时出错：" + errorInfo, e);
			return false;
		}
	}

	public boolean createBizpartner(Bizpartner bizpartner, StringBuilder errorInfo)
	{
		// Unlike createUser, exceptions from the helpers below are not caught and reach the
		// caller.
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner不能为空",
					"AbstractPermissionServiceImpl_21", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner.getName())) {
			errorInfo.append(ResManager.loadKDString("bizpartner name不能为空",
					"AbstractPermissionServiceImpl_22", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner.getType())) {
			errorInfo.append(ResManager.loadKDString("bizpartner usertype不能为空",
					"AbstractPermissionServiceImpl_23", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("bd_bizpartner");
		boolean createResult = createObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
		if (!createResult) {
			return false;
		}
		dynamicObject.set("enable", "1");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", TimeServiceHelper.now());
		dynamicObject.set("status", "C");

		long newId = DB.genLongId("bd_bizpartner");
		dynamicObject.set("id", newId);
		dynamicObject.set("masterid", newId);
		// The code rule runs after id and the copied fields are set, so it sees the filled entity.
		// When it yields an empty number, the caller's own number is used.
		String number = CodeRuleServiceHelper.getNumber(
				"bd_bizpartner", dynamicObject, null);
		if (StringUtils.isEmpty(number)) {
			number = bizpartner.getNumber();
		}
		dynamicObject.set("number", number);
		bizpartner.setId(newId);
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	public boolean createBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner_user == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user不能为空",
					"AbstractPermissionServiceImpl_24", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getBizpartner())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartner不能为空",
					"AbstractPermissionServiceImpl_25", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getUser())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user user不能为空",
					"AbstractPermissionServiceImpl_26", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getUsertype())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user usertype不能为空",
					"AbstractPermissionServiceImpl_27", "bos-mservice-permission", new Object[0]));
			return false;
		}
		if (StringUtils.isEmpty(bizpartner_user.getBizpartnertype())) {
			errorInfo.append(ResManager.loadKDString("bizpartner_user bizpartnertype不能为空",
					"AbstractPermissionServiceImpl_28", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper
				.newDynamicObject("bos_bizpartneruser");
		boolean createResult = createObject(bizpartner_user, "bos_bizpartneruser", errorInfo,
				dynamicObject);
		if (!createResult) {
			return false;
		}
		dynamicObject.set("enable", "1");
		dynamicObject.set("creator", RequestContext.get().getUserId());
		dynamicObject.set("createtime", TimeServiceHelper.now());
		// Partner-user links start in status "A", whereas users and partners start in "C".
		dynamicObject.set("status", "A");
		long newId = DB.genLongId("bos_bizpartneruser");
		dynamicObject.set("id", newId);
		dynamicObject.set("masterid", newId);
		bizpartner_user.setId(newId);
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	public boolean modifyUser(User user, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (user == null || user.getId() == null) {
			errorInfo.append(ResManager.loadKDString("user或 user.Id不能为空",
					"AbstractPermissionServiceImpl_29", "bos-mservice-permission", new Object[0]));
			return false;
		}
		// Loads the stored record by id. It is then overwritten only where the model has a
		// non-null value, and modifier and modifytime are stamped.
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(user.getId(), "bos_user");
		boolean modifyResult = modifyObject(user, "bos_user", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	public boolean modifyBizpartner(Bizpartner bizpartner, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner == null || bizpartner.getId() == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空",
					"AbstractPermissionServiceImpl_30", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bizpartner.getId(),
				"bd_bizpartner");
		boolean modifyResult = modifyObject(bizpartner, "bd_bizpartner", errorInfo, dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	public boolean modifyBizpartnerUser(BizpartnerUser bizpartner_user, StringBuilder errorInfo)
	{
		if (errorInfo == null) {
			return false;
		}
		if (bizpartner_user == null || bizpartner_user.getId() == null) {
			errorInfo.append(ResManager.loadKDString("bizpartner或 bizpartner.Id不能为空",
					"AbstractPermissionServiceImpl_30", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(
				bizpartner_user.getId(), "bos_bizpartneruser");
		boolean modifyResult = modifyObject(bizpartner_user, "bos_bizpartneruser", errorInfo,
				dynamicObject);
		if (!modifyResult) {
			return false;
		}
		dynamicObject.set("modifier", RequestContext.get().getUserId());
		dynamicObject.set("modifytime", TimeServiceHelper.now());
		SaveServiceHelper.save(dynamicObject.getDataEntityType(),
				new Object[] { dynamicObject });
		return true;
	}

	public boolean saveEntityAppRelation(Map<String, List<String>> entityAppMap,
			StringBuilder errorInfo)
	{
		// entityAppMap and errorInfo must not be null. Only an empty map is rejected with a
		// message.
		if (entityAppMap.size() == 0) {
			errorInfo.append(ResManager.loadKDString("entityAppMap不能为空",
					"AbstractPermissionServiceImpl_31", "bos-mservice-permission", new Object[0]));
			return false;
		}
		DynamicObjectCollection dynamicCollection = new DynamicObjectCollection();
		ArrayList<String> deleteArray = new ArrayList<String>();
		// A key with a non-empty list gets one new row per app id, and its existing rows are not
		// removed. A key with a null or empty list has all of its rows deleted.
		for (Map.Entry<String, List<String>> entry : entityAppMap.entrySet()) {
			if (entry.getValue() != null && entry.getValue().size() != 0) {
				for (String appId : entry.getValue()) {
					DynamicObject dynamicObject = BusinessDataServiceHelper
							.newDynamicObject("perm_bizobjapp");
					dynamicObject.set("bizobj", entry.getKey());
					dynamicObject.set("bizapp", appId);
					dynamicCollection.add(dynamicObject);
				}
			}
			else {
				deleteArray.add(entry.getKey());
			}
		}
		// The delete runs before the save, even when no key needs deleting.
		DeleteServiceHelper.delete("perm_bizobjapp",
				new QFilter[] { new QFilter("bizobj", "in", deleteArray) });
		// When only deletions were requested, nothing is saved.
		if (dynamicCollection.size() == 0) {
			return true;
		}
		SaveServiceHelper.save(dynamicCollection.getDynamicObjectType(), dynamicCollection.toArray());
		return true;
	}

	/**
	 * Deletes all given ids in one call. On failure, the message names the entity and adds the
	 * exception text; it is appended to errorInfo and logged.
	 */
	private boolean deleteObj(String entityNum, List<Long> ids, StringBuilder errorInfo) {
		try {
			DeleteServiceHelper.delete(entityNum,
					new QFilter[] { new QFilter("id", "in", ids) });
		}
		catch (Exception e) {
			errorInfo.append(String.format(
					ResManager.loadKDString("删除%s时出现异常:",
							"AbstractPermissionServiceImpl_32", "bos-mservice-permission",
							new Object[0]), entityNum)).append(e.getMessage());
			logger.warn(errorInfo.toString(), e);
			return false;
		}

		return true;
	}

	@Override
	public boolean deleteBizpartner(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bd_bizpartner", ids, errorInfo);
	}

	@Override
	public boolean deleteBizpartnerUser(List<Long> ids, StringBuilder errorInfo) {
		return deleteObj("bos_bizpartneruser", ids, errorInfo);
	}

	@Override
	@Deprecated
	public boolean deleteUser(List<Long> ids, StringBuilder errorInfo) {
		return true;
	}

}
