package kd.bos.permission.service;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.privacy.model.PrivacyDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.OperationRuleObjCache;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.enums.OperationTypeEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.PermBuilder;
import kd.bos.permission.model.perm.SchemeDataProcessingResult;
import kd.bos.permission.model.perm.req.AdminGroupReq;
import kd.bos.permission.model.perm.req.DimRoleReq;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.RoleAssignUserDimReq;
import kd.bos.permission.model.perm.req.UserAssignDimRoleReq;
import kd.bos.permission.model.perm.req.UserDimReq;
import kd.bos.permission.model.perm.req.UserGroupAssignUserReq;
import kd.bos.permission.service.scheme.EncryptSchemeService;
import kd.bos.permission.util.SchemeUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Abstract base for the permission service. Most methods hand off to static helpers. The admin and
 * admin-group writes all go through CommonService with the permission log on and the
 * clear-all-cache flag set to "1".
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	/**
	 * Adds users to user groups and records the permission log.
	 * 用户组添加用户，并记录权限操作日志
	 * 
	 * @param reqList user group & user information	用户组及用户信息
	 * @param permLogReq data needed for the permission log	记录权限日志需要的数据
	 * @return result of assigning operation	分配操作结果
	 */
	public PermResult userGroupsAssignUserWithPermLog(List<UserGroupAssignUserReq> reqList, PermLogReq permLogReq) {
		return UserGroupService.userGroupsAssignUserWithPermLog(reqList, permLogReq);
	}

	/**
	 * Get the users of each user group
	 * 获取用户组下的所有用户
	 */
	public Map<Long, Set<Long>> getGrpIdUIdSetMap(Set<Long> usrGrpIdSet) {
		return UserGroupService.getGrpIdUIdSetMap(usrGrpIdSet);
	}

	/**
	 * Get all the user groups to which a user belongs
	 * 获取用户所属的所有用户组
	 */
	public Map<Long, Set<Long>> getUIdGrpIdSetMap(Set<Long> userIdSet) {
		return UserGroupService.getUIdGrpIdSetMap(userIdSet);
	}

	/**
	 * Each call looks up EncryptSchemeService by name; no instance is kept between calls.
	 */
	public JSONObject decryptData(long schemeId, String bizData) {
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        return service.decrypt(schemeId, bizData);
	}
	/**
	 * Same service as the single-scheme decrypt; the false flag picks decryption in
	 * dataProcessing.
	 */
	public  SchemeDataProcessingResult decryptData(Map<String, List<PrivacyDataModel>> bizData){
		EncryptSchemeService service =  (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.dataProcessing(bizData,false);
	}
	public JSONObject encryptData(long schemeId, String bizData) {
        EncryptSchemeService service = (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
        return service.encrypt(schemeId, bizData);
	}
	/**
	 * The true flag picks encryption; apart from that flag this matches the map form of
	 * decryptData.
	 */
	public  SchemeDataProcessingResult encryptData(Map<String, List<PrivacyDataModel>> bizData){
		EncryptSchemeService service =  (EncryptSchemeService) ServiceFactory.getService("EncryptSchemeService");
		return service.dataProcessing(bizData,true);
	}

	/**
	 * 获取所有密钥方案
	 */
	public List<DynamicObject> getSchemes() {
		return SchemeUtil.getSchemes();
	}

	/**
	 * 检查密钥方案的密钥是否在开通
	 */
	public boolean checkSchemeEnable(long schemeId) {
		return SchemeUtil.checkSchemeEnable(schemeId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(String data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(String data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	/**
	 * 使用租户和账套对应的密钥方案生成签名
	 */
	public JSONObject generateSignature(String data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(Map<String, String> data, long schemeId) {
		return SchemeUtil.generateSignature(data, schemeId);
	}

	/**
	 * 使用密钥方案生成签名
	 */
	public JSONObject generateSignature(Map<String, String> data, String schemeNumber) {
		return SchemeUtil.generateSignature(data, schemeNumber);
	}

	/**
	 * 使用租户和账套对应的密钥方案生成签名
	 */
	public JSONObject generateSignature(Map<String, String> data, String tenantId, String accountId) {
		return SchemeUtil.generateSignature(data, tenantId, accountId);
	}

	public long addNewScheme(String schemeNumber, String schemeName, String algorithm, String length) {
		return SchemeUtil.addNewScheme(schemeNumber, schemeName, algorithm, length);
	}

	/**
	 * 获取支持的算法
	 */
	public Map<String, List<Integer>> getSupportAlgorithms() {
		return SchemeUtil.getSupportAlgorithms();
	}
	
	/**
	 * 基础数据专用接口，获取指定实体指定操作的数据权限过滤脚本
	 * 
	 * @param appId 应用ID
	 * @param entityNum form entity number 表单实体编号
	 * @param operationKey operation key 操作编号
	 * @param sbNotMatchTips tips collected when no rule matches 未匹配时的提示信息
	 * @return String
	 */
	public String getSpecialDataPermScript(String appId, String entityNum, String operationKey, StringBuilder sbNotMatchTips) {
		return OperationRuleObjCache.getSpecialDataPermScript(appId, entityNum, operationKey, sbNotMatchTips);
	}
	

	/********************************common interface********************************/
	
	/*
	 * 角色分配用户，并记录权限操作日志
	 */
	public PermResult roleAssignUserDim(List<RoleAssignUserDimReq> reqList, PermLogReq permLogReq) {
		// Fills a default fromTypeDesc on each addList entry whose description is empty. The
		// caller's request objects are changed in place, and existing descriptions are kept. A
		// null or empty reqList goes straight to UserRoleService unchanged.
		if (!CollectionUtils.isEmpty(reqList)) {
			for (RoleAssignUserDimReq roleAssignUserDimReq : reqList) {
				List<UserDimReq> addList = roleAssignUserDimReq.getAddList();
				if (!CollectionUtils.isEmpty(addList)) {
					addList.stream().forEach(x -> {
						String fromTypeDesc = x.getFromTypeDesc();
						if (StringUtils.isEmpty(fromTypeDesc)) {
							x.setFromTypeDesc(ResManager.loadKDString("通用角色分配用户接口。","AbstractPermissionServiceImpl_55", "bos-mservice-permission"));
						}
					});
				}
			}
		}
		return UserRoleService.roleAssignUserDim(reqList, permLogReq);
	}

	/*
	 * 用户分配角色，并记录权限操作日志
	 */
	public PermResult userAssignDimRole(List<UserAssignDimRoleReq> reqList, PermLogReq permLogReq) {
		// Same defaulting as roleAssignUserDim, with the user-assigns-role description text; only
		// addList entries are touched.
		if (!CollectionUtils.isEmpty(reqList)) {
			for (UserAssignDimRoleReq userAssignDimRoleReq : reqList) {
				List<DimRoleReq> addList = userAssignDimRoleReq.getAddList();
				if (!CollectionUtils.isEmpty(addList)) {
					addList.stream().forEach(x -> {
						String fromTypeDesc = x.getFromTypeDesc();
						if (StringUtils.isEmpty(fromTypeDesc)) {
							x.setFromTypeDesc(ResManager.loadKDString("用户分配通用角色接口。","AbstractPermissionServiceImpl_54", "bos-mservice-permission"));
						}
					});
				}
			}
		}
		return UserRoleService.userAssignDimRole(reqList, permLogReq);
	}

	/**
	 * Only record permission logs, no update to the database
	 */
	public PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after, Set<String> userIdSet, PermLogReq permLogReq) {
		return DrService.justDrPermLog(pre, after, userIdSet, permLogReq);
	}

	/**
	 * Any exception is logged at warn level and turned into a generic failure result, so callers
	 * get a PermResult rather than an exception.
	 */
	public PermResult addOrDelAdmin(Set<Long> userIds, Long adminGroupId, boolean add) {
		try {
			// A null or empty user set, or a null or 0 group id, returns ok without touching the
			// database.
			if (null == userIds || userIds.isEmpty() || null == adminGroupId || Objects.equals(0L, adminGroupId)) {
				return PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。", "AbstractPermissionServiceImpl_46", "bos-mservice-permission")));
			}
			// 添加管理员
			if (add) {
				// One perm_useradmingroup row is built per user. Both the user and the group are
				// loaded inside the loop, so 3 users cost 6 single-record loads.
				List<DynamicObject> saveList = new ArrayList<>(10);
				userIds.forEach(primaryKeyValue -> {
					// 构建用户与管理员分组的关联
					DynamicObject userAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_useradmingroup");
					userAdminGroup.set("user", BusinessDataServiceHelper.loadSingle(primaryKeyValue, "bos_user", "id, number, name"));
					userAdminGroup.set("usergroup", BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup", "id, number, name"));
					saveList.add(userAdminGroup);
				});
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec((PermOperationReq) PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> ((PermOperationReq) req).setOperEntnum((String) value), "perm_useradmingroup")
						.with((req, value) -> ((PermOperationReq) req).setOperationKey((String) value), "save")
						.with((req, value) -> ((PermOperationReq) req).setDataEntities((DynamicObject[]) value), saveList.toArray(new DynamicObject[saveList.size()]))
						// 是否记录权限日志
						.with((req, value) -> ((PermOperationReq) req).setEntSavePermlog((Boolean) value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> ((PermOperationReq) req).setNeedClearAllCache((String) value), "1")
						// 权限日志业务类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogBusiType((String) value), "admin_add")
						// 权限日志操作类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogOp((String) value), "save")
						// 权限日志操作按钮
						.with((req, value) -> ((PermOperationReq) req).setPermLogOpbtn((String) value), ConstantsHelper.getAdd())
						// 权限日志接口方法
						.with((req, value) -> ((PermOperationReq) req).setPermLogInterfaceMethod((String) value), "AbstractPermissionServiceImpl.addOrDelAdmin")
						.build());
				if (permResult.isOk()) {
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("没有需要添加的管理员。", "AbstractPermissionServiceImpl_46", "bos-mservice-permission")));
				} else {
					return permResult;
				}
			} else {// 删除管理员
				// Only existing relations between this group and the given users are loaded. Ids
				// that are not in the group are simply absent, and if none match, an empty array
				// is passed to the delete.
				DynamicObject[] dynArr = BusinessDataServiceHelper.load("perm_useradmingroup", "id", new QFilter[]{ new QFilter("usergroup", "=", adminGroupId), new QFilter("user", "in", userIds)});
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec((PermOperationReq) PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> ((PermOperationReq) req).setOperEntnum((String) value), "perm_useradmingroup")
						.with((req, value) -> ((PermOperationReq) req).setOperationKey((String) value), "delete")
						.with((req, value) -> ((PermOperationReq) req).setDataEntities((DynamicObject[]) value), dynArr)
						// 是否记录权限日志
						.with((req, value) -> ((PermOperationReq) req).setEntSavePermlog((Boolean) value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> ((PermOperationReq) req).setNeedClearAllCache((String) value), "1")
						// 权限日志业务类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogBusiType((String) value), "admin_del")
						// 权限日志操作类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogOp((String) value), "delete")
						// 权限日志操作按钮
						.with((req, value) -> ((PermOperationReq) req).setPermLogOpbtn((String) value), ConstantsHelper.getDel())
						// 权限日志接口方法
						.with((req, value) -> ((PermOperationReq) req).setPermLogInterfaceMethod((String) value), "AbstractPermissionServiceImpl.addOrDelAdmin")
						.build());
				if (!permResult.isOk()) {
					return permResult;
				}
				return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47", "bos-mservice-permission")));
			}
		} catch (Exception e) {
			logger.warn("PermissionServiceImpl.addOrDelAdmin error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。", "AbstractPermissionServiceImpl_48", "bos-mservice-permission"));
		}
	}

	/**
	 * The type must equal the code of ADD, UPDATE or DELETE in OperationTypeEnum; any other value
	 * returns a failure. A null adminGroupInfo, or any other exception, ends in the generic
	 * failure from the catch block.
	 */
	public PermResult addOrDelAdminGroup(String type, AdminGroupReq adminGroupInfo) {
		try {
			if (OperationTypeEnum.ADD.getCode().equals(type)) {
				Long parentGroupId = adminGroupInfo.getParent();
				// The parent group supplies longnumber, level, admin scheme and admin type for the
				// new child.
				DynamicObject parentAdminGroup = BusinessDataServiceHelper.loadSingle(parentGroupId, "perm_admingroup");
				String parentLongNumber = parentAdminGroup.getString("longnumber");
				Long parentLevel = parentAdminGroup.getLong("level");
				Long adminSchemeId = parentAdminGroup.getLong("adminscheme.id");
				Long adminTypeId = parentAdminGroup.getLong("admintype.id");
				DynamicObject newAdminGroup = BusinessDataServiceHelper.newDynamicObject("perm_admingroup");
				String name = adminGroupInfo.getName();
				String number = adminGroupInfo.getNumber();
				// Both name and number are required when adding; if either is empty, the failure
				// message shows both values.
				if (StringUtils.isNotEmpty(name) && StringUtils.isNotEmpty(number)) {
					newAdminGroup.set("name", name);
					newAdminGroup.set("number", number);
					// Long number is the parent's long number, a dot, then the new number, e.g.
					// parent "A.B" with number "C" gives "A.B.C".
					newAdminGroup.set("longnumber", parentLongNumber + "." + number);
					newAdminGroup.set("parent", parentAdminGroup);
					String description = adminGroupInfo.getDescription();
					if (description != null) {
						newAdminGroup.set("description", description);
					}
					// 父级分组不可管理域，才可以重新定义管理域
					boolean parentIsDomain = parentAdminGroup.getBoolean("parent.isdomain");
					if (!parentIsDomain) {
						// A domain is only set when the request asks for one; otherwise isdomain
						// and domain stay at the new object's defaults.
						boolean isDomain = adminGroupInfo.domainGroup();
						if (isDomain) {
							newAdminGroup.set("isdomain", true);
							Long domainId = adminGroupInfo.getDomain();
							newAdminGroup.set("domain", domainId);
						}
					} else {	// 子节点默认继承父级节点管理域
						Long parentDomainId = parentAdminGroup.getLong("parent.domain.id");
						newAdminGroup.set("isdomain", true);
						newAdminGroup.set("domain", parentDomainId);
					}
					// A new group always starts as a leaf; the parent record is not changed here.
					newAdminGroup.set("isleaf", true);
					// Level is one deeper than the parent, e.g. parent level 2 gives 3.
					newAdminGroup.set("level", parentLevel + 1L);
					newAdminGroup.set("status", "C");
					newAdminGroup.set("adminscheme", adminSchemeId);
					newAdminGroup.set("admintype", adminTypeId);
					newAdminGroup.set("enable", "1");
					// The id is generated before saving so that masterid can equal id, and so the
					// same id can be returned on success.
					Long newGroupId = DB.genLongId("t_perm_admingroup");
					newAdminGroup.set("id", newGroupId);
					newAdminGroup.set("masterid", newGroupId);
					// 权限公共操作参数
					PermResult permResult = CommonService.genOperateOptionAndExec((PermOperationReq) PermBuilder.of(PermOperationReq::new)
							.with((req, value) -> ((PermOperationReq) req).setOperEntnum((String) value), "perm_admingroup")
							.with((req, value) -> ((PermOperationReq) req).setOperationKey((String) value), "save")
							.with((req, value) -> ((PermOperationReq) req).setDataEntities((DynamicObject[]) value), new DynamicObject[]{newAdminGroup})
							// 是否记录权限日志
							.with((req, value) -> ((PermOperationReq) req).setEntSavePermlog((Boolean) value), Boolean.TRUE)
							// 是否清除所有缓存
							.with((req, value) -> ((PermOperationReq) req).setNeedClearAllCache((String) value), "1")
							// 权限日志业务类型
							.with((req, value) -> ((PermOperationReq) req).setPermLogBusiType((String) value), "admingroup_add")
							// 权限日志操作类型
							.with((req, value) -> ((PermOperationReq) req).setPermLogOp((String) value), "save")
							// 权限日志操作按钮
							.with((req, value) -> ((PermOperationReq) req).setPermLogOpbtn((String) value), ConstantsHelper.getAdd())
							// 权限日志接口方法
							.with((req, value) -> ((PermOperationReq) req).setPermLogInterfaceMethod((String) value), "AbstractPermissionServiceImpl.addOrDelAdminGroup")
							// 参数是否已经检查
							.with((req, value) -> ((PermOperationReq) req).setAlreadyCheckBusiParam((String) value), "1")
							.build());
					if (permResult.isOk()) {
						// On success the new group id is returned rather than a message.
						return PermResult.ok(newGroupId);
					} else {
						return permResult;
					}
				} else {
					return PermResult.fail(String.format(ResManager.loadKDString("新增管理员分组编码或名称缺失[number=%1$s, name=%2$s]。", "AbstractPermissionServiceImpl_49", "bos-mservice-permission"), number, name));
				}
			} else if (OperationTypeEnum.UPDATE.getCode().equals(type)) {	// 更新管理员分组
				// Update changes only what the request carries. An empty name keeps the stored
				// name, and a null description keeps the stored one, while an empty description
				// overwrites it.
				Long adminGroupId = adminGroupInfo.getId();
				DynamicObject adminGroup = BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup");
				String name = adminGroupInfo.getName();
				if (StringUtils.isNotEmpty(name)) {
					adminGroup.set("name", name);
				}
				String description = adminGroupInfo.getDescription();
				if (description != null) {
					adminGroup.set("description", description);
				}
				// 父级分组不可管理域，才可以重新定义管理域
				boolean parentIsDomain = adminGroup.getBoolean("parent.isdomain");
				// Domain can only be set when the parent reference's isdomain is false. A request
				// with domainGroup false never clears an existing domain.
				if (!parentIsDomain) {
					boolean isDomain = adminGroupInfo.domainGroup();
					if (isDomain) {
						adminGroup.set("isdomain", true);
						Long domainId = adminGroupInfo.getDomain();
						adminGroup.set("domain", domainId);
					}
				}
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec((PermOperationReq) PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> ((PermOperationReq) req).setOperEntnum((String) value), "perm_admingroup")
						.with((req, value) -> ((PermOperationReq) req).setOperationKey((String) value), "save")
						.with((req, value) -> ((PermOperationReq) req).setDataEntities((DynamicObject[]) value), new DynamicObject[]{adminGroup})
						// 是否记录权限日志
						.with((req, value) -> ((PermOperationReq) req).setEntSavePermlog((Boolean) value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> ((PermOperationReq) req).setNeedClearAllCache((String) value), "1")
						// 权限日志业务类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogBusiType((String) value), "admingroup_modify")
						// 权限日志操作类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogOp((String) value), "save")
						// 权限日志操作按钮
						.with((req, value) -> ((PermOperationReq) req).setPermLogOpbtn((String) value), ConstantsHelper.getUpdate())
						// 权限日志接口方法
						.with((req, value) -> ((PermOperationReq) req).setPermLogInterfaceMethod((String) value), "AbstractPermissionServiceImpl.addOrDelAdminGroup")
						// 参数是否已经检查
						.with((req, value) -> ((PermOperationReq) req).setAlreadyCheckBusiParam((String) value), "1")
						.build());
				if (permResult.isOk()) {
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("保存成功。", "AbstractPermissionServiceImpl_50", "bos-mservice-permission")));
				} else {
					return permResult;
				}
			} else if (OperationTypeEnum.DELETE.getCode().equals(type)) {	// 删除管理员分组
				// Delete uses only the id from the request; the group is loaded inline as the
				// single entity passed to the delete operation.
				Long adminGroupId = adminGroupInfo.getId();
				// 权限公共操作参数
				PermResult permResult = CommonService.genOperateOptionAndExec((PermOperationReq) PermBuilder.of(PermOperationReq::new)
						.with((req, value) -> ((PermOperationReq) req).setOperEntnum((String) value), "perm_admingroup")
						.with((req, value) -> ((PermOperationReq) req).setOperationKey((String) value), "delete")
						.with((req, value) -> ((PermOperationReq) req).setDataEntities((DynamicObject[]) value), new DynamicObject[]{BusinessDataServiceHelper.loadSingle(adminGroupId, "perm_admingroup")})
						// 是否记录权限日志
						.with((req, value) -> ((PermOperationReq) req).setEntSavePermlog((Boolean) value), Boolean.TRUE)
						// 是否清除所有缓存
						.with((req, value) -> ((PermOperationReq) req).setNeedClearAllCache((String) value), "1")
						// 权限日志业务类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogBusiType((String) value), "admingroup_del")
						// 权限日志操作类型
						.with((req, value) -> ((PermOperationReq) req).setPermLogOp((String) value), "delete")
						// 权限日志操作按钮
						.with((req, value) -> ((PermOperationReq) req).setPermLogOpbtn((String) value), ConstantsHelper.getDel())
						// 权限日志接口方法
						.with((req, value) -> ((PermOperationReq) req).setPermLogInterfaceMethod((String) value), "AbstractPermissionServiceImpl.addOrDelAdminGroup")
						// 参数是否已经检查
						.with((req, value) -> ((PermOperationReq) req).setAlreadyCheckBusiParam((String) value), "1")
						.build());
				if (permResult.isOk()) {
					return PermResult.ok(new StringBuilder(ResManager.loadKDString("删除成功。", "AbstractPermissionServiceImpl_47", "bos-mservice-permission")));
				} else {
					return permResult;
				}
			} else {
				return PermResult.fail(ResManager.loadKDString("无当前操作类型type=%s", "AbstractPermissionServiceImpl_53", "bos-mservice-permission", type));
			}
		} catch (Exception e) {
			logger.warn("PermissionServiceImpl.addOrDelAdminGroup error", e);
			return PermResult.fail(ResManager.loadKDString("保存异常，请在monitor平台查看详细错误信息。", "AbstractPermissionServiceImpl_48", "bos-mservice-permission"));
		}
	}
}
