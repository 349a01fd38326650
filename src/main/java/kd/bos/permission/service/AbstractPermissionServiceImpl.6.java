package kd.bos.permission.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.FormConfigFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.DataPermissionCache;
import kd.bos.permission.cache.DataRuleCache;
import kd.bos.permission.cache.FieldPermissionCache;
import kd.bos.permission.cache.UserAppCache;
import kd.bos.permission.cache.UserHasPermDimObjCache;
import kd.bos.permission.cache.UserHasPermOrgCache;
import kd.bos.permission.cache.UserMenuCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.AdminParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Base for permission services that bind users to roles per dimension object, such as an org, and
 * that set users as org admins.
 */
public abstract class AbstractPermissionServiceImpl implements PermissionService {
   private static final Log logger = LogFactory.getLog(AbstractPermissionServiceImpl.class);

   /**
    * Unbundles one user from roles given as dimension object ID -> role IDs, regrouped per role so
    * that each role is processed once.
    */
   private boolean userUnbundleRole(Long userId, String dimType, Map<Long, List<String>> unbundleInfo) {
      boolean result = true;
      Map<String, Map<Long, List<Long>>> roleUnbundleOrgUserMap = new HashMap<>();

      // An exception rolls back every role change made under this handle, not only the role that
      // failed.
      try (TXHandle txHandle = TX.required()) {
         try {
            for(Entry<Long, List<String>> entry : unbundleInfo.entrySet()) {
               Long dimObjId = entry.getKey();
               List<String> roleIds = entry.getValue();

               for(String roleId : roleIds) {
                  // Example: {o1:[r1,r2], o2:[r1]} for user u becomes {r1:{o1:[u], o2:[u]},
                  // r2:{o1:[u]}}.
                  roleUnbundleOrgUserMap.computeIfAbsent(roleId, key -> new HashMap<>()).computeIfAbsent(dimObjId, key -> new ArrayList<>()).add(userId);
               }
            }

            for(Entry<String, Map<Long, List<Long>>> entry : roleUnbundleOrgUserMap.entrySet()) {
               String roleId = entry.getKey();
               Map<Long, List<Long>> orgUserMap = entry.getValue();
               // The && short-circuits, so after the first role returns false the remaining roles
               // are skipped.
               result = result && this.roleUnbundleOrgUser(roleId, dimType, orgUserMap);
            }
         } catch (Exception e) {
            txHandle.markRollback();
            logger.warn(e.getLocalizedMessage());
            result = false;
         }
      } finally {
         // on failure, clear the permission caches of all affected users
         if (!result) {
            // This finally belongs to the try-with-resources, so it runs after the handle is
            // closed and the rollback is settled.
            Set<Long> forClearCacheUserIds = new HashSet<>();

            for(Entry<String, Map<Long, List<Long>>> entry : roleUnbundleOrgUserMap.entrySet()) {
               Map<Long, List<Long>> orgUserMap = entry.getValue();

               for(Entry<Long, List<Long>> subEntry : orgUserMap.entrySet()) {
                  List<Long> userIds = subEntry.getValue();

                  for(Long tempUserId : userIds) {
                     forClearCacheUserIds.add(tempUserId);
                  }
               }
            }

            UserAppCache.removeUserAppCache();
            UserMenuCache.removeUserMenuAllCache();
            UserHasPermOrgCache.clearUserLoginOrgs(forClearCacheUserIds);
            UserHasPermDimObjCache.removeAllCache();
            FieldPermissionCache.removeAllCache();
            DataPermissionCache.removeAllCache();
            DataRuleCache.removeAllCache();
            CacheMrg.clearCache(CacheMrg.getType4CommRoleFunPermService());
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
               try {
                  FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
               } catch (Exception ex) {
                  logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
               }
            }
         }

      }

      return result;
   }

   /**
    * Merges user assignments into perm_userrole for one role: matching rows get includesuborg
    * updated, other pairs are inserted. Returns false if the role does not exist or anything
    * throws.
    */
   private boolean roleBundleOrgUser(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo) {
      if (dimType.equals("DIM_ORG")) {
         dimType = "bos_org";
      } else if (dimType.equals("DIM_BCM_MODEL")) {
         dimType = "bcm_model";
      }

      // Only the second element of the returned pair is used as the stored dimtype.
      String[] arr = PermCommonUtil.getSuitableDimType(dimType, true);
      dimType = arr[1];
      DynamicObject roleObj = BusinessDataServiceHelper.loadSingle(roleId, "perm_role");
      if (roleObj == null) {
         return false;
      } else {
         // A null map means every org defaults to not including sub-orgs.
         if (dimObjInfo == null) {
            dimObjInfo = new HashMap<>();
         }

         try {
            String selectedField = "id" + "," + "org" + "," + "user" + "," + "dimtype" + "," + "source" + "," + "bizroleid" + "," + "includesuborg" + "," + "starttime" + "," + "endtime";
            QFilter[] arrQf = new QFilter[]{new QFilter("role", "=", roleId), new QFilter("dimtype", "=", dimType)};
            DynamicObject[] arrDObj = BusinessDataServiceHelper.load("perm_userrole", selectedField, arrQf);
            List<DynamicObject> forInsertObjs = new ArrayList<>();
            List<DynamicObject> forUpdateObjs = new ArrayList<>();
            boolean ifFound;
            // With no existing rows for this role and dimtype, every entry is inserted without
            // matching.
            if (arrDObj != null && arrDObj.length != 0) {
               for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                  Long orgId = entry.getKey();
                  Boolean includeSubOrg = dimObjInfo.get(orgId);
                  if (includeSubOrg == null) {
                     includeSubOrg = Boolean.FALSE;
                  }

                  List<Object[]> userInfos = entry.getValue();

                  for(Object[] userInfo : userInfos) {
                     ifFound = false;

                     // an existing assignment matches on org, user and, when given, the validity period
                     for(DynamicObject dObj : arrDObj) {
                        Long tempOrgId = dObj.getLong("org.id");
                        Long tempUserId = dObj.getLong("user.id");
                        Date startTime = dObj.getDate("starttime");
                        Date endTime = dObj.getDate("endtime");
                        // A one-element entry matches any row for the org and user, whatever its
                        // period. A three-element entry matches only rows whose start and end are
                        // equal, with null equal to null.
                        if (tempOrgId.equals(orgId) && tempUserId.equals(userInfo[0]) && (userInfo.length == 1 || userInfo.length > 2 && Objects.equals(startTime, userInfo[1]) && Objects.equals(endTime, userInfo[2]))) {
                           // Only includesuborg changes on a matched row; its source, period and
                           // other fields stay as stored.
                           dObj.set("includesuborg", includeSubOrg);
                           forUpdateObjs.add(dObj);
                           ifFound = true;
                           break;
                        }
                     }

                     if (!ifFound) {
                        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                        newDObj.set("org", orgId);
                        newDObj.set("user", userInfo[0]);
                        newDObj.set("role", roleId);
                        newDObj.set("includesuborg", includeSubOrg);
                        newDObj.set("dimtype", dimType);
                        newDObj.set("source", "2");
                        newDObj.set("bizroleid", 0L);
                        // A null or absent date leaves the field unset on the new row.
                        if (userInfo.length > 1 && userInfo[1] != null) {
                           newDObj.set("starttime", userInfo[1]);
                        }

                        if (userInfo.length > 2 && userInfo[2] != null) {
                           newDObj.set("endtime", userInfo[2]);
                        }

                        forInsertObjs.add(newDObj);
                     }
                  }
               }
            } else {
               for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
                  Long orgId = entry.getKey();
                  Boolean includeSubOrg = dimObjInfo.get(orgId);
                  if (includeSubOrg == null) {
                     includeSubOrg = Boolean.FALSE;
                  }

                  List<Object[]> userInfos = entry.getValue();

                  for(Object[] userInfo : userInfos) {
                     DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("perm_userrole");
                     newDObj.set("org", orgId);
                     newDObj.set("user", userInfo[0]);
                     newDObj.set("role", roleId);
                     newDObj.set("includesuborg", includeSubOrg);
                     newDObj.set("dimtype", dimType);
                     newDObj.set("source", "2");
                     newDObj.set("bizroleid", 0L);
                     // Unlike the matching branch, null dates are written as given here.
                     if (userInfo.length > 2) {
                        newDObj.set("starttime", userInfo[1]);
                        newDObj.set("endtime", userInfo[2]);
                     }

                     forInsertObjs.add(newDObj);
                  }
               }
            }

            // Inserts are saved before updates, and caches are cleared only after both saves.
            SaveServiceHelper.save(forInsertObjs.toArray(new DynamicObject[0]));
            SaveServiceHelper.save(forUpdateObjs.toArray(new DynamicObject[0]));
            Set<Long> forClearCacheUserIds = new HashSet<>();

            for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
               List<Object[]> userInfos = entry.getValue();

               for(Object[] userInfo : userInfos) {
                  // userInfo[0] must be a Long; any other type throws here and the method returns
                  // false after the saves have run.
                  forClearCacheUserIds.add((Long)userInfo[0]);
               }
            }

            PermissionServiceHelper.clearAllCache();
            if (PermCommonUtil.isEnableAuthorityChangeNotice()) {
               try {
                  FormConfigFactory.cancelShowFormRights(new ArrayList<>(forClearCacheUserIds));
               } catch (Exception ex) {
                  logger.warn("[clearDynamicCache]清除领域缓存异常", ex);
               }
            }

            return true;
         } catch (Exception e) {
            logger.warn(e.getLocalizedMessage());
            return false;
         }
      }
   }

   /**
    * Wraps each user ID as a one-element array, so existing rows match on org and user alone.
    */
   private boolean roleBundleOrgUser(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> dimObjInfo) {
      Map<Long, List<Object[]>> newAssignInfo = new HashMap<>();
      // An empty map returns false without touching any row.
      if (assignInfo.isEmpty()) {
         return false;
      } else {
         for(Entry<Long, List<Long>> entry : assignInfo.entrySet()) {
            List<Object[]> newUserInfos = new ArrayList<>(8);
            Long orgId = entry.getKey();
            List<Long> userInfos = entry.getValue();

            for(Long userId : userInfos) {
               newUserInfos.add(new Object[]{userId});
            }

            newAssignInfo.put(orgId, newUserInfos);
         }

         return this.roleBundleOrgUser(roleId, newAssignInfo, dimType, dimObjInfo);
      }
   }

   /**
    * Keys pass through as user IDs and list values as org IDs, which the callee regroups by org.
    */
   private boolean roleBundleUserOrg(String roleId, String dimType, Map<Long, List<Long>> assignInfo, Map<Long, Boolean> orgInfo) {
      Map<Long, List<Object[]>> newAssignInfo = new HashMap<>();
      if (assignInfo.isEmpty()) {
         return false;
      } else {
         for(Entry<Long, List<Long>> entry : assignInfo.entrySet()) {
            List<Object[]> newUserInfos = new ArrayList<>(8);
            Long orgId = entry.getKey();
            List<Long> userInfos = entry.getValue();

            for(Long userId : userInfos) {
               newUserInfos.add(new Object[]{userId});
            }

            newAssignInfo.put(orgId, newUserInfos);
         }

         return this.roleBundleUserOrg(roleId, newAssignInfo, dimType, orgInfo);
      }
   }

   /**
    * Each value element is {orgId} or {orgId, start, end}. Any element longer than one must have
    * at least three entries, or an index error makes this return false.
    */
   private boolean roleBundleUserOrg(String roleId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> orgInfo) {
      boolean result = false;

      try {
         // regroup user -> orgs into org -> users
         Map<Long, List<Object[]>> assignInfoForOrg = new HashMap<>();

         for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
            Long userId = entry.getKey();
            List<Object[]> orgInfos = entry.getValue();

            for(Object[] orgObj : orgInfos) {
               if (orgObj.length == 1) {
                  // Example: {u1:[[o1]], u2:[[o1,s,e]]} becomes {o1:[[u1],[u2,s,e]]}.
                  assignInfoForOrg.computeIfAbsent((Long)orgObj[0], key -> new ArrayList<>()).add(new Object[]{userId});
               } else {
                  assignInfoForOrg.computeIfAbsent((Long)orgObj[0], key -> new ArrayList<>()).add(new Object[]{userId, orgObj[1], orgObj[2]});
               }
            }
         }

         result = this.roleBundleOrgUser(roleId, assignInfoForOrg, dimType, orgInfo);
         return result;
      } catch (Exception e) {
         logger.warn(e.getLocalizedMessage());
         return false;
      }
   }

   /**
    * Wraps each role ID as a one-element array, so assignments carry no period.
    */
   private boolean userBundleRole(Long userId, String dimType, Map<Long, List<String>> assignInfo, Map<Long, Boolean> dimObjInfo) {
      Map<Long, List<Object[]>> newAssignInfo = new HashMap<>();
      // An empty map returns false without opening a transaction.
      if (assignInfo.isEmpty()) {
         return false;
      } else {
         for(Entry<Long, List<String>> entry : assignInfo.entrySet()) {
            List<Object[]> newRoleInfos = new ArrayList<>(10);
            Long orgId = entry.getKey();
            List<String> roleInfos = entry.getValue();

            for(String roleInfo : roleInfos) {
               newRoleInfos.add(new Object[]{roleInfo});
            }

            newAssignInfo.put(orgId, newRoleInfos);
         }

         return this.userBundleRole(userId, newAssignInfo, dimType, dimObjInfo);
      }
   }

   /**
    * Binds one user to roles given as dimension object ID -> role entries {roleId} or {roleId,
    * start, end}, saving once per role under one transaction.
    */
   private boolean userBundleRole(Long userId, Map<Long, List<Object[]>> assignInfo, String dimType, Map<Long, Boolean> dimObjInfo) {
      boolean result = true;
      Map<String, Map<Long, List<Object[]>>> roleAssignOrgUserMap = new HashMap<>();

      try (TXHandle txHandle = TX.required()) {
         try {
            for(Entry<Long, List<Object[]>> entry : assignInfo.entrySet()) {
               Long dimObjId = entry.getKey();
               List<Object[]> roleInfos = entry.getValue();

               for(Object[] roleInfo : roleInfos) {
                  if (roleInfo.length == 1) {
                     roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], key -> new HashMap<>()).computeIfAbsent(dimObjId, key -> new ArrayList<>()).add(new Object[]{userId});
                  } else {
                     // Entries longer than one element must carry start at index 1 and end at
                     // index 2.
                     roleAssignOrgUserMap.computeIfAbsent((String)roleInfo[0], key -> new HashMap<>()).computeIfAbsent(dimObjId, key -> new ArrayList<>()).add(new Object[]{userId, roleInfo[1], roleInfo[2]});
                  }
               }
            }

            for(Entry<String, Map<Long, List<Object[]>>> entry : roleAssignOrgUserMap.entrySet()) {
               String roleId = entry.getKey();
               Map<Long, List<Object[]>> dimUserMap = entry.getValue();
               // Once a role returns false, later roles are skipped and the finally clears the
               // user role cache.
               result = result && this.roleBundleOrgUser(roleId, dimUserMap, dimType, dimObjInfo);
            }
         } catch (Exception e) {
            txHandle.markRollback();
            logger.warn(e.getLocalizedMessage());
            result = false;
         }
      } finally {
         if (!result) {
            this.clearUserRoleCache();
         }

      }

      return result;
   }

   /**
    * Null or empty input does nothing. Each param with a zero user or org ID is marked failed with
    * a message and skipped.
    */
   public void modifyUserAsOrgAdmin(List<AdminParam> paramList) {
      if (paramList != null && !paramList.isEmpty()) {
         int count = paramList.size();
         List<Long> orgIds = new ArrayList<>(count);
         List<Long> userIds = new ArrayList<>(count);
         Map<Long, Map<Long, AdminParam>> adminMap = new HashMap<>(count);

         for(AdminParam param : paramList) {
            long userId = param.getUserId();
            if (userId == 0L) {
               param.setSuccess(false);
               param.setMsg(ResManager.loadKDString("人员ID不能为空", "AbstractPermissionServiceImpl_9",
                  "bos-mservice-permission", new Object[0]));
            } else {
               // The user ID is recorded before the org check, so userIds can hold users whose org
               // ID was zero.
               userIds.add(userId);
               long orgId = param.getOrgId();
               if (orgId == 0L) {
                  param.setSuccess(false);
                  param.setMsg(ResManager.loadKDString("组织ID不能为空", "AbstractPermissionServiceImpl_10",
                     "bos-mservice-permission", new Object[0]));
               } else {
                  orgIds.add(orgId);
                  // A repeated user and org pair keeps only the last param for that pair.
                  Map<Long, AdminParam> orgMap = adminMap.get(userId);
                  if (orgMap == null) {
                     orgMap = new HashMap<>();
                  }

                  orgMap.put(orgId, param);
                  adminMap.put(userId, orgMap);
               }
            }
         }

         // Nothing is saved when every param was rejected.
         if (!adminMap.isEmpty()) {
            Map<Long, String> userMap = new HashMap<>();
            List<AdminParam> editUserList = new ArrayList<>();
            // The same two collections go to both calls, and the save runs before the second call.
            this.saveUserAsOrgAdmin(editUserList, adminMap, userMap, userIds);
            this.modifyYzjUserAsOrgAdmin(editUserList, orgIds, userMap);
         }
      }
   }
}
