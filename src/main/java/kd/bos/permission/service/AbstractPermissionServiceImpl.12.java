package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.UserBizRoleCache;
import kd.bos.permission.cache.helper.AppHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.permission.model.OverAllDataRuleInfo;
import kd.bos.permission.util.PermDataMigrationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Base PermissionService holding shared checks. Its only state is the logger.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
	private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

	/**
     * 获取对userId禁用的应用id
     * 如果在不同组织中对同一应用，既有授权又有禁用，则默认不禁用该应用
	 */
	public Set<String> getAppBlackSet(Long userId) {
		Set<String> appBlackSet = new HashSet<>();
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter alluserApp = new QFilter("app.alluserapp", "=", Boolean.TRUE);
		// Only enabled entries whose app is marked for all users are loaded. org, app and
		// isincludesuborg are the fields read below.
		DynamicObject[] appBlackList = BusinessDataServiceHelper.load("alluserappblacklist",
				"id, org, app, isincludesuborg", new QFilter[] { enableFilter, alluserApp });
		if (appBlackList == null || appBlackList.length == 0) {
			// 没有黑名单，直接返回空set
			return appBlackSet;
		}
		// 取用户信息
		List<Map<String, Object>> userInfos = UserServiceHelper.getPosition(Collections.singletonList(userId));
		if (CollectionUtils.isEmpty(userInfos)) {
			// 找不到用户，直接返回
			return appBlackSet;
		}
		// Only the first position map is used. Its "entryentity" list has one map per department
		// membership, keyed by "dpt".
		List<Map<String, DynamicObject>> orgInfos = (List<Map<String, DynamicObject>>) userInfos.get(0)
				.get("entryentity");
		if (CollectionUtils.isEmpty(orgInfos)) {
			// 没有归属组织时直接返回
			return appBlackSet;
		}
		// 取用户上级组织id
		List<Long> orgIds = new ArrayList<>();
		orgInfos.forEach(orgInfoMap -> {
			DynamicObject dpt = orgInfoMap.get("dpt");
			if (null != dpt) {
				orgIds.add(dpt.getLong("masterid"));
			}
		});
		// Superior orgs for all departments are fetched in one call, keyed by department master
		// id.
		Map<Long, List<Long>> superiorOrgMap = OrgUnitServiceHelper.getAllSuperiorOrgs("01", orgIds);
		Map<Long, List<String>> map = new HashMap<>();
		int num = 0;
		for (Map<String, DynamicObject> orgInfo : orgInfos) {
			DynamicObject dpt = orgInfo.get("dpt");
			if (null == dpt) {
				continue;
			}
			Long orgId = dpt.getLong("masterid");
			List<String> orgAppBlackList = new ArrayList<>();
			List<Long> superiorOrgs = superiorOrgMap.get(orgId);
			for (DynamicObject appBlack : appBlackList) {
				boolean isincludesuborg = appBlack.getBoolean("isincludesuborg");
				DynamicObject org = appBlack.getDynamicObject("org");
				if (org == null) {
					continue;
				}
				DynamicObject app = appBlack.getDynamicObject("app");
				if (app == null) {
					continue;
				}
				Long appOrgId = org.getLong("id");
				String appId = app.getString("id");
				if (isincludesuborg) {
					// With isincludesuborg, an entry applies when its org is the department itself
					// or one of its superiors. If no superior list came back for the department,
					// the entry is skipped even when the org matches directly.
					if (superiorOrgs != null && (superiorOrgs.contains(appOrgId) || orgId.equals(appOrgId))) {
						orgAppBlackList.add(appId);
					}
				} else {
					if (orgId.equals(appOrgId)) {
						orgAppBlackList.add(appId);
					}
				}
			}
			// One department with no blocked app means no app is blocked for the user at all.
			// Leaving the loop here keeps num below orgInfos.size(), so the check after the loop
			// returns the empty set.
			if (CollectionUtils.isEmpty(orgAppBlackList)) {
				// 当前org中没有禁用项
				break;
			} else {
				num++;
				map.put(orgId, orgAppBlackList);
			}
		}
		// 有组织没有禁用项时，不禁用任何应用
		if (num != orgInfos.size()) {
			return appBlackSet;
		}
		// 将各个组织的appId取交集
		List<String> result = map.values().stream().reduce((a, b) -> {
			a.retainAll(b);
			return a;
		}).orElseGet(ArrayList::new);
		appBlackSet.addAll(result);
		return appBlackSet;
	}
	
	/**
	 * 删除指定用户的权限
	 *
	 * @param userIds   用户id列表
	 * @param errorInfo 错误信息
	 */
	public boolean deleteUserPermission(List<Long> userIds, StringBuilder errorInfo) {
		// A null or empty list returns true without deleting anything or clearing caches.
		if (userIds != null && !userIds.isEmpty()) {
			// A null errorInfo is replaced with a local builder, so the caller never sees the
			// messages.
			if (errorInfo == null) {
				errorInfo = new StringBuilder();
			}

			boolean result = true;
			QFilter userFilter = new QFilter("user", "in", userIds);

			// All deletes below run under this one handle, so marking rollback undoes them
			// together.
			TXHandle h = TX.required();
			Throwable primaryError = null;

			try {
				try {
					// Ids are joined into the IN list. For example, [1, 2] becomes "1,2".
					List<String> collect = userIds.stream().map(String::valueOf).collect(Collectors.toList());
					String userIdStr = String.join(",", collect);

					// 删除用户权限单据表
					String directSql = "delete from t_perm_userperm where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, directSql, null);

					// 删除用户权限明细表
					String directDetailSql = "delete from t_perm_userpermdetail where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, directDetailSql, null);

					// 删除用户角色关系
					String userroleSql = "delete from t_perm_userrole where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, userroleSql, null);

					// 删除用户业务角色关系
					DeleteServiceHelper.delete("perm_userbizrole", new QFilter[]{userFilter});

					// 删除功能权限禁用
					String userDisPermSql = "delete from t_perm_disfunperm where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, userDisPermSql, null);

					// 删除字段权限
					DeleteServiceHelper.delete("perm_userfieldperm", new QFilter[]{userFilter});
					DeleteServiceHelper.delete("perm_userfieldscheme", new QFilter[]{userFilter});

					// 删除数据权限
					DeleteServiceHelper.delete("perm_userdataperm", new QFilter[]{userFilter});
					String userPermDataRuleSql = "delete from t_perm_userdatarule where fuserid in(" + userIdStr + ")";
					String userBdPropDataRuleSql = "delete from t_perm_userdatarule_prop where fuserid in(" + userIdStr + ")";
					DB.execute(DBRoute.permission, userPermDataRuleSql, null);
					DB.execute(DBRoute.permission, userBdPropDataRuleSql, null);

					// 删除超级管理员
					DeleteServiceHelper.delete("perm_superuser", new QFilter[]{userFilter});

					// 删除用户组成员
					// 1.取用户对应的分配了业务角色的用户组
					StringBuilder usrGrpSql = new StringBuilder(
							"select ugs.fuserid as userid,ugs.fusergroupid as usergroupid from t_sec_usergroupstaff ugs ");
					usrGrpSql.append("join t_perm_usrgrpbizrole ugb on (ugs.fusergroupid = ugb.fusrgrpid) ")
							.append("where ugs.fuserid in (").append(userIdStr).append(")");
					// This query runs on DBRoute.base, not DBRoute.permission. It maps each user
					// to the groups that carry business roles, giving one delete per user.
					Map<Long, Set<Long>> resultMap = DB.query(DBRoute.base, usrGrpSql.toString(), resultSet -> {
						Map<Long, Set<Long>> map = new HashMap<>();
						while (resultSet.next()) {
							Long userId = resultSet.getLong("userid");
							Long userGroupId = resultSet.getLong("usergroupid");
							map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
						}
						return map;
					});
					// Only memberships in groups that carry roles are removed here. Other group
					// memberships stay.
					for (Map.Entry<Long, Set<Long>> entry : resultMap.entrySet()) {
						DeleteServiceHelper.delete("bos_usergroupstaff",
								new QFilter[]{new QFilter("user", "=", entry.getKey())
										.and("usergroup", "in", entry.getValue())});
					}

					// 2.取用户对应的分配了通用角色的用户组
					StringBuilder usrgrpCommRoleSql = new StringBuilder();
					usrgrpCommRoleSql.append("select b.fuserid, b.fusergroupid from t_perm_usrgrprole a ");
					usrgrpCommRoleSql.append("inner join t_sec_usergroupstaff b on b.fusergroupid  = a.fusrgrpid ");
					usrgrpCommRoleSql.append("where b.fuserid in (").append(userIdStr).append(')');
					// Same as above for groups that carry general roles. A group found by both
					// queries is deleted by both passes.
					Map<Long, Set<Long>> usrgrpCommRoleMap = DB.query(DBRoute.base, usrgrpCommRoleSql.toString(),
							resultSet -> {
								Map<Long, Set<Long>> map = new HashMap<>();
								while (resultSet.next()) {
									Long userId = resultSet.getLong("fuserid");
									Long userGroupId = resultSet.getLong("fusergroupid");
									map.computeIfAbsent(userId, k -> new HashSet<>()).add(userGroupId);
								}
								return map;
							});
					for (Map.Entry<Long, Set<Long>> entry : usrgrpCommRoleMap.entrySet()) {
						DeleteServiceHelper.delete("bos_usergroupstaff",
								new QFilter[]{new QFilter("user", "=", entry.getKey())
										.and("usergroup", "in", entry.getValue())});
					}

				} catch (Exception ex) {
					// An Exception is logged and turned into a false result with its message
					// appended, not rethrown. Only a Throwable that is not an Exception reaches
					// the outer catch.
					h.markRollback();
					logger.warn("删除指定用户权限异常", ex);
					result = false;
					errorInfo.append(ex.getMessage());
				}
			} catch (Throwable t) {
				primaryError = t;
				throw t;
			} finally {
				// If a Throwable escaped, a failure on close is attached to it as suppressed, so
				// the first error is not lost.
				if (h != null) {
					if (primaryError != null) {
						try {
							h.close();
						} catch (Throwable closeError) {
							primaryError.addSuppressed(closeError);
						}
					} else {
						h.close();
					}
				}
			}

			// 事务结束后清除缓存
			clearAllCache();

			return result;
		} else {
			return true;
		}
	}

	public List<Long> getUserBizRoles(Long pUserID) {
		return UserBizRoleCache.getUserBizRoles(pUserID);
	}

	/**
	 * 判断某用户是否是指定业务规则的责任人
	 *
	 * @param userID     责任人id
	 * @param orgID      组织id,当orgID为空时，只判断 用户是否是对应业务规则上的责任人
	 * @param appID      应用id
	 * @param entityNum  单据的编号
	 * @param operateKey 操作的关键字
	 * @return 是什么返回true,不是返回false
	 */
	public boolean isOpRuleDirector(Long userID, Long orgID, String appID, String entityNum, String operateKey) {
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appID);
		QFilter entityFilter = new QFilter("operationruleobj.entitytype", "=", entityNum);
		QFilter opKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		QFilter userFilter = new QFilter("director", "=", userID);

		QFilter[] qFilters = null;
		// A null orgID drops the org condition, so a director entry in any org counts.
		if (orgID == null) {
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter};
		} else {
			QFilter orgFilter = new QFilter("org", "=", orgID);
			qFilters = new QFilter[]{appFilter, entityFilter, opKeyFilter, userFilter, orgFilter};
		}
		boolean isDirector = QueryServiceHelper.exists("perm_director", qFilters);
		return isDirector;
	}

	/**
	 * 获取用户作为某一个操作规则的责任人的负责组织
	 *
	 * @param userId     用户id
	 * @param appId      应用id
	 * @param entityNum  单据编码
	 * @param operateKey 操作key
	 * @return 当前用户负责的组织id集合
	 */
	public List<Long> getOpRuleDirectorChargeOrgs(Long userId, String appId, String entityNum, String operateKey) {
		// An empty list, never null, when the user directs nothing.
		List<Long> inchargeOrgs = new ArrayList<>(8);
		ORM orm = ORM.create();
		String selectFields = "id, org.id";
		QFilter entityFilter = new QFilter("operationruleobj.entitytype.id", "=", entityNum);
		QFilter operateKeyFilter = new QFilter("operationruleobj.operationrule.operation_key", "=", operateKey);
		// Only enabled rule objects count here, unlike isOpRuleDirector, which has no such filter.
		QFilter objenabledFilter = new QFilter("operationruleobj.objenabled", "=", "1");
		QFilter directorFilter = new QFilter("director.id", "=", userId);
		QFilter appFilter = new QFilter("operationruleobj.bizapp.id", "=", appId);
		QFilter[] filters = { entityFilter, operateKeyFilter, objenabledFilter, directorFilter, appFilter };
		List<DynamicObject> list = orm.query("perm_director", selectFields, filters);
		if (list == null || list.size() == 0) {
			return inchargeOrgs;
		}
		DynamicObject org = null;
		for (DynamicObject director : list) {
			org = director.getDynamicObject("org");
			// One org per director row; duplicate org ids are not removed.
			inchargeOrgs.add((Long) org.getPkValue());
		}
		return inchargeOrgs;
	}

	/**
	 * 是否启用有效期控制
	 *
	 * @return 是：true，否：false
	 */
	public boolean isEnableValidateTime() {
		return PermCommonUtil.isEnableValidateTime();
	}

	/**
	 * 是否启用单一业务角色控制
	 *
	 * @return 是：true，否：false
	 */
	public boolean isEnableSingleBizRole() {
		return PermCommonUtil.isEnableSingleBizRole();
	}

	/**
	 * 权限校验
	 *
	 * @param userId         用户id
	 * @param dimType        维度类型
	 * @param orgIdViewTypeMap   组织ID与对应的视图类型
	 * @param appId          应用id
	 * @param entityNum      实体标识
	 * @param permItemId       功能标识
	 * @param appointOrg     是否指定组织
	 * @return 返回校验结果 : 1-有权限,0-无权限
	 */
	public int checkPermission(Long userId, String dimType, Map<Long, String> orgIdViewTypeMap, String appId, String entityNum, 
			String permItemId, boolean appointOrg) {
		// This returns before the super user check, so with appointOrg set and no orgs even a
		// super user gets 0.
		if (CollectionUtils.isEmpty(orgIdViewTypeMap) && appointOrg) {
			return 0;
		}

		boolean superUser = isSuperUser(userId);
		// 超级用户
		if (superUser) {
			return 1;
		}

		boolean hasBindingFunPerm = PermCommonUtil.hasBindingFunctionPerm(entityNum);
		// 实体没有关联功能点
		if (!hasBindingFunPerm) {
			return 1;
		}

		boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);

		if (!validPermItemId) {
			return 0;
		}

		// Only the first element of the suitable dimension types is used.
		dimType = PermCommonUtil.getSuitableDimType(dimType)[0];
		if (appointOrg) {
			for (Map.Entry<Long, String> entry : orgIdViewTypeMap.entrySet()) {
				Long orgId = entry.getKey();
				String orgViewType = entry.getValue();
				// 只要其中一个检查通过就返回
				int tempCheckResult = checkPermission(userId, orgViewType, dimType, orgId, appId, entityNum, permItemId);
				if (tempCheckResult == 1) {
					return 1;
				}
			}
			return 0;
		} else {
			// 未指定组织时，判断用户是否有该功能权限
			boolean result = hasSpecificPerm(userId.longValue(), null, appId, entityNum, permItemId);
			if (result) {
				return 1;
			} else {
				return 0;
			}
		}
	}
	
	/**
     * 批量权限校验（不校验菜单应用）
     * @param userId 要校验的用户ID
     *
     * @param appId  功能所在的应用ID 如果是批量校验多个特定应用上的，请置空该值
     *
     * @param entityNum 要校验的实体ID
     *
     * @param permItemId 要校验的功能点
     *
     * @param checkDimObjParam 待校验的组织参数
     *
     * @return 无权限的校验参数，空列表说明用户对这些对象都拥有访问权限；
     *         null 表示功能点无效或没有可校验的应用
     */
    @Override
    public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
                                                       List<CheckDimObjParam> checkDimObjParam) {
        return checkPermissionBatch(userId, appId, entityNum, permItemId, checkDimObjParam, false);
    }

    /**
     * 批量权限校验
     * @param userId 要校验的用户ID
     *
     * @param appId  功能所在的应用ID 如果是批量校验多个特定应用上的，请置空该值
     *
     * @param entityNum 要校验的实体ID
     *
     * @param permItemId 要校验的功能点
     *
     * @param checkDimObjParam 待校验的组织参数
     *
     * @param pNeedCheckMenuApp true 需要校验菜单应用，false 只校验单据所属于的应用
     *
     * @return 无权限的校验参数，空列表说明用户对这些对象都拥有访问权限；
     *         null 表示功能点无效或没有可校验的应用
     */
    public List<CheckDimObjParam> checkPermissionBatch(Long userId, String appId, String entityNum, String permItemId,
                                                       List<CheckDimObjParam> checkDimObjParam, boolean pNeedCheckMenuApp) {
        // A given appId checks only that app, and pNeedCheckMenuApp is then ignored.
        if (StringUtils.isNotEmpty(appId)) {
            //指定应用不需要考虑菜单应用
            return checkPermissionBatchPrivate(userId, appId, entityNum, permItemId, checkDimObjParam);
        } else {
            List<CheckDimObjParam> result = null;
            List<String> allCheckPermAppIds = PermCommonUtil.getAllCheckPermAppIds(entityNum);

            if (allCheckPermAppIds != null && !allCheckPermAppIds.isEmpty()) {

                if (pNeedCheckMenuApp) {
                    Map<String, List<AppMenuInfo>> allAppMenus =  AppMetadataCache.getAllAppMenus();
                    List<AppMenuInfo> appMenuInfoList = allAppMenus.values().stream().flatMap(x -> x.stream())
                            .collect(Collectors.toList()).stream().filter(x -> Objects.equals(entityNum, x.getFormId()))
                            .collect(Collectors.toList());
                    Set<String> menuAppIds = new HashSet<>(8);

                    if (null != appMenuInfoList && !appMenuInfoList.isEmpty()) {

                        Set<String> appNumSet = appMenuInfoList.stream().filter(x -> StringUtils.isNotEmpty(x.getAppId()))
                                .map(x -> x.getAppId()).collect(Collectors.toSet());

                        for (String appNum : appNumSet) {
                            AppInfo appInfo = null;
                            // An app number that fails to resolve, or resolves to null, is left
                            // out of the menu apps.
                            try {
                                appInfo = AppHelper.getMetaAppInfo(appNum);
                            } catch (Exception e) {
                                //校验应用编码时出现异常，忽略该应用编码
                                logger.debug(e.getMessage());
                                continue;
                            }

                            if (null == appInfo) {
                                continue;
                            }

                            menuAppIds.add(appInfo.getId());
                        }
                    }
                    // Menu apps are appended after the entity's own apps without removing
                    // duplicates, so an app may be checked twice.
                    allCheckPermAppIds.addAll(menuAppIds);
                }

                for (String checkPermAppId : allCheckPermAppIds) {
                    List<CheckDimObjParam> tempList = checkPermissionBatchPrivate(userId, checkPermAppId, entityNum,
                            permItemId, checkDimObjParam);
                    // Null from an app leaves the running result as it was. An empty list means
                    // everything is permitted in that app, and that ends the whole check.
                    if (tempList == null) {
                        //功能点无效或无任何有权组织
                        continue;
                    } else if (tempList != null && tempList.isEmpty()) {
                        //在该应用中校验用户对参数中的列表都是有权限的
                        return new ArrayList<CheckDimObjParam>(0);
                    } else if (result == null) {
                        result = tempList;
                    } else {
                        //取交集
                        Iterator<CheckDimObjParam> iterator = result.iterator();
                        while (iterator.hasNext()) {
                            CheckDimObjParam chkParam = iterator.next();

                            Object pkId = chkParam.getId();
                            // Entries with a null id are never matched, so they stay in the
                            // result.
                            if (pkId == null) {
                                //主键为空时跳过
                                continue;
                            }

                            //标识是否在应用集合里存在这个主键
                            boolean foundPkId = false;

                            Iterator<CheckDimObjParam> iterator2 = tempList.iterator();
                            while (iterator2.hasNext()) {
                                CheckDimObjParam chkParam2 = iterator2.next();

                                Object pkId2 = chkParam2.getId();
                                if (pkId.equals(pkId2)) {
                                    foundPkId = true;
                                    //从应用中去掉，防止与之后的有重复
                                    iterator2.remove();
                                }
                            }

                            if (!foundPkId) {
                                //当前主键在该应用中有权限，从无权限结果中去掉
                                iterator.remove();
                            }
                        }
                    }
                }
                // Stays null when every app returned null.
                return result;
            } else {
                return null;
            }
        }
    }

    /**
     * 在指定应用中批量权限校验
     * @param userId 要校验的用户ID
     *
     * @param appId  功能所在的应用ID
     *
     * @param entityNum 要校验的实体ID
     *
     * @param permItemId 要校验的功能点
     *
     * @param checkDimObjParam 待校验的组织参数
     *
     * @return 无权限的校验参数，空列表说明用户对这些对象都拥有访问权限；
     *         null 表示功能点无效或无任何有权组织
     */
    private List<CheckDimObjParam> checkPermissionBatchPrivate(Long userId, String appId, String entityNum, String permItemId,
                                                               List<CheckDimObjParam> checkDimObjParam) {
        List<CheckDimObjParam> result = new ArrayList<>(10);

        // 超级用户
        boolean superUser = isSuperUser(userId);
        // A super user gets an empty list before permItemId is validated, so an invalid item still
        // passes for them.
        if (superUser) {
            // 超级用户跳过校验
            return result;
        }

        boolean validPermItemId = PermCommonUtil.isValidPermItemId(permItemId);

        if (!validPermItemId) {
            //功能点无效
            return null;
        }

        // An entity not bound to this item needs no check, so nothing is denied.
        boolean isBind = PermCommonUtil.hasBindingFunctionPerm(entityNum, permItemId);
        if (!isBind) {
            return result;
        }

        if (CollectionUtils.isEmpty(checkDimObjParam)) {
            return result;
        }
        
        // "1" 主维度，"2" 辅助维度
        String dimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "1");
        String assistDimensionFieldView = PermCommonUtil.getPermOrgViewScheme(entityNum, "2");
        String assistDimensionFieldKey = PermCommonUtil.getCheckPermOrg(entityNum, "2");

        HasPermOrgResult dimensionResult = getAllPermOrgs(userId.longValue(), dimensionFieldView, appId, entityNum, permItemId);

        // Permission on all orgs in the main view means nothing is denied. The assist view is then
        // not queried.
        if (dimensionResult.hasAllOrgPerm()) {
            result = new ArrayList<>(10);
        } else {

            List<Long> dimensioinHasPermOrgs = dimensionResult.getHasPermOrgs();

            if (StringUtils.isEmpty(assistDimensionFieldKey)) {
                if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
                    // Null means the user has no permitted org in this app. The batch caller skips
                    // such an app rather than treating every entry as denied.
                    result = null;
                } else {
                    // Entries whose main org is null are never reported as denied.
                    result = checkDimObjParam.stream()
                            .filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg()))
                            .collect(Collectors.toList());
                }

            } else if (dimensionFieldView.equals(assistDimensionFieldView)) {
                if (CollectionUtils.isEmpty(dimensioinHasPermOrgs)) {
                    result = null;
                } else {
                    // Both dimensions share one view scheme, so one permitted list serves both. An
                    // entry passes if either its main or its assist org is in that list.
                    result = checkDimObjParam.stream()
                            .filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg()) && !dimensioinHasPermOrgs.contains(x.getAssistDimensionOrg()))
                            .collect(Collectors.toList());
                }
            } else {
                HasPermOrgResult assistDimensionResult = getAllPermOrgs(userId.longValue(), assistDimensionFieldView, appId, entityNum,
                        permItemId);
                if (assistDimensionResult.hasAllOrgPerm()) {
                    result = new ArrayList<>(10);
                } else {

                    List<Long> assistDimensionHasPermOrgs = assistDimensionResult.getHasPermOrgs();
                    // Null only when both views yield no permitted org. If either view has orgs,
                    // the filter below runs.
                    if (CollectionUtils.isEmpty(dimensioinHasPermOrgs) && CollectionUtils.isEmpty(assistDimensionHasPermOrgs)) {
                        result = null;
                    } else {
                        // When main and assist views differ, an entry is reported only when both
                        // of its orgs are set and neither is permitted in its own view. An entry
                        // without an assist org is never reported here.
                        result = checkDimObjParam.stream()
                                .filter(x -> x.getDimensionOrg() != null && !dimensioinHasPermOrgs.contains(x.getDimensionOrg())
                                        && null != x.getAssistDimensionOrg() && !assistDimensionHasPermOrgs.contains(x.getAssistDimensionOrg()))
                                .collect(Collectors.toList());
                    }
                }
            }
        }

        return result;
    }
    
    /**
	 * 用户分配整体权限
	 * 
	 * @param userId            申请人
	 * @param ovrallDataRuleList 分配的数据规则列表
	 * @param assignMode        数据规则分配方式
	 * @param processInfo       错误信息
	 * 
	 * @return 是否分配成功
	 */
	@Deprecated
	public boolean userAssignOverAllDataRules(Long userId, List<OverAllDataRuleInfo> ovrallDataRuleList,
			String assignMode, StringBuilder processInfo) {
		return DataRuleCache.userAssignOverAllDataRules(userId, ovrallDataRuleList, assignMode, processInfo);
	}

	/**
	 * 获取用户对某一实体的整体数据规则
	 * 
	 * @param userId       用户id
	 * @param entityNum    实体标识
	 * @return 用户数据权限过滤条件
	 */
	@Deprecated
	public QFilter getUserOverAllDataRule(Long userId, String entityNum){
		return DataRuleCache.getUserOverAllDataRules(userId, entityNum);
	}

	/**
	 * 获取用户的整体数据规则，按实体标识分组
	 */
	@Deprecated
	public Map<String, QFilter> getUserOverAllDataRule(Long userId) {
		return DataRuleCache.getUserOverAllDataRules(userId);
	}

	/**
     * 获取用户对某一单据的整体数据规则过滤条件
     * 
     * @param userId       用户id
     * @param billEntityNum    实体编号
     * @return 用户数据权限过滤条件
     */
    @Deprecated
	public QFilter getUserOverAllDataRulesFilter(Long userId, String billEntityNum) {
    	return DataRuleCache.getUserOverAllDataRulesFilter(userId, billEntityNum);
	}

	/**
	 * 判断是否启用了老版本的默认管理员
	 */
	public boolean hasEnableOldAdmin() {
		return PermCommonUtil.hasEnableOldAdmin();
	}

	/**
	 * 获取指定操作规则的sql脚本
	 */
	public StringBuilder generateOpRulesSql(Set<String> rulesId, boolean containEnabledStatus, boolean containExUser,
			boolean containExUserGrp, boolean containExRole) {
		return PermDataMigrationUtils.generateOpRulesSql(rulesId, containEnabledStatus, containExUser, containExUserGrp,
				containExRole);
	}

	/**
	 * 根据sql导出数据到文件
	 */
	public List<String> exportDataBySqlFile(StringBuilder sbSql, String exportPath, int threshold) {
		return PermDataMigrationUtils.exportDataBySqlFile(sbSql, exportPath, threshold);
	}

	/**
	 * 根据sql文件导入数据
	 */
	public boolean importDataBySqlFile(List<String> fileUrlList) {
		return PermDataMigrationUtils.importDataBySqlFile(fileUrlList);
	}

	/**
	 * 获取通用角色sql脚本
	 */
	public StringBuilder generateComRolesSql(Set<String> roleIds) {
		Map<String, Object> paraMap = new HashMap<>(3);
		paraMap.put("roleIds", roleIds);
		paraMap.put("include_field", true);
		paraMap.put("include_dr", true);
		paraMap.put("include_dimuser", true);
		paraMap.put("include_dimug", true);
		paraMap.put("controltype", "ALL");
		paraMap.put("isPreset", "0");
		return PermDataMigrationUtils.generateComRolesSql(paraMap);
	}

}
