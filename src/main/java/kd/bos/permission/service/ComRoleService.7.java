package kd.bos.permission.service;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.ComRoleContentEnum;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.ComRoleAdminGrp;
import kd.bos.permission.model.perm.FieldPerm;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.PermItem;
import kd.bos.permission.model.perm.req.ComRoleAddOrUpdateReq;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 公共角色服务类
 */
public class ComRoleService extends CommonService implements IPermExt {
  
  private static final Log log = LogFactory.getLog(ComRoleService.class);
  
  
  /**
   * Checks, converts and saves a batch of common roles with their function, field, data rule and
   * admin group changes, then updates licenses, caches and the permission log. Returns the ids of
   * all roles handled.
   */
  private PermResult addOrUpdateComRole(ComRoleAddOrUpdateReq req) {
    // getStackTrace()[2] is the frame that called this method, so methodName is the caller's name,
    // not addOrUpdateComRole. It prefixes check messages and the warning log.
    String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
    StringBuilder msg = new StringBuilder();
    msg.append(methodName).append(".");
    
    List<ComRole> comRoleList = req.getComRoleList();
    Map<String, Object> paraMap = this.getParaMap(comRoleList); // 校验时使用
    Map<String, Object> DBParamMap = null;
    
    int size = comRoleList.size();
    List<DynamicObject> roleDynList = new ArrayList<>(size);
    List<Object[]> t_perm_roleperm_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_rolepermdetial_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_rolepermdetial_updateParamList = new ArrayList<>(10);
    Set<String> t_perm_rolepermdetial_delEntryIdSet = new HashSet<>(8);
    Set<String> t_perm_roleperm_delFidSet = new HashSet<>(8);
    
    List<Object[]> t_perm_fieldperm_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_rolefieldperm_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_fieldpermdetail_insertParamList = new ArrayList<>(8);
    Set<String> t_perm_fieldperm_delFIdSet = new HashSet<>(8);
    Set<String> t_perm_rolefieldperm_delFIdSet = new HashSet<>(8);
    Set<String> t_perm_fieldpermdetail_delEntryIdSet = new HashSet<>(8);
    
    List<Object[]> t_perm_datarule_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarule_entry_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarule_prop_insertParamList = new ArrayList<>(8);
    
    List<Object[]> t_perm_datarules_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<>(8);
    
    List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<>(8);
    
    Set<String> t_perm_datarule_entry_delEntryIdSet = new HashSet<>(8);
    Set<String> t_perm_datarule_prop_delEntryIdSet = new HashSet<>(8);
    
    
    List<Object[]> t_perm_roledatarule_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_roledatarule_delParamList = new ArrayList<>(8);

    List<Object[]> t_perm_roledatarule_prop_insertParamList = new ArrayList<>(8);
    List<Object[]> t_perm_roledatarule_prop_delParamList = new ArrayList<>(8);
    
    List<Object[]> t_perm_admingrouprole_insertParamList = new ArrayList<>(8);
    Set<String> t_perm_admingrouprole_delFIdSet = new HashSet<>(8);
    
    Map<String, List<PermItem>> addFunPermMap = new HashMap<>(8);
    Map<String, List<PermItem>> delFunPermMap = new HashMap<>(8);
    
    Map<String, List<FieldPerm>> addFieldPermMap = new HashMap<>(8);
    Map<String, List<FieldPerm>> delFieldPermMap = new HashMap<>(8);
    
    Map<String, List<NewDrPerm>> addNewDrPermMap = new HashMap<>(8);
    Map<String, List<NewDrPerm>> delNewDrPermMap = new HashMap<>(8);
    
    Map<String, List<NewDrPrPerm>> addNewDrPrPermMap = new HashMap<>(8);
    Map<String, List<NewDrPrPerm>> delNewDrPrPermMap = new HashMap<>(8);
    
    Map<String, List<ComRoleAdminGrp>> addComRoleAdminGrpMap = new HashMap<>(8);
    Map<String, List<ComRoleAdminGrp>> delComRoleAdminGrpMap = new HashMap<>(8);
    
    Set<String> roleIdSet = new HashSet<>(size);
    Map<String, Set<String>> newDrChangeAppIdEntNumSetMap = new HashMap<>(size);
    Map<String, Set<String>> funcPermChangeAppIdEntNumSetMap = new HashMap<>(size);
    
    boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
    // Every role is checked and converted before the transaction opens, so nothing is written
    // until the whole list has gone through this loop.
    for(int i = 0; i < size; i++) {
      msg.append("comRoleList[").append(i).append("].");
      ComRole comRole = comRoleList.get(i);
      
      // 校验角色参数
      addOrUpdateComRoleCheck(msg, comRole, paraMap);
      
      // 将角色和分配记录数据转换为数据库操作需要的格式
      DBParamMap = addOrUpdateComRoleWrapDBParam(comRole, paraMap);
      DynamicObject roleDyn = (DynamicObject) DBParamMap.get("roleDyn");
      roleDynList.add(roleDyn);
      
      String roleId = roleDyn.getString("id");
      roleIdSet.add(roleId);

      Set<String> changeRangeSet = comRole.getChangeRangeSet();
      // Only the content types named in changeRangeSet are merged; anything else the converter put
      // in DBParamMap is left out of the write and the log.
      if(changeRangeSet.contains(ComRoleContentEnum.FUNC.getType())) {
        t_perm_roleperm_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roleperm_insertParamList"));
        t_perm_rolepermdetial_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_rolepermdetial_insertParamList"));
        t_perm_rolepermdetial_updateParamList.addAll((List<Object []>) DBParamMap.get("t_perm_rolepermdetial_updateParamList"));
        t_perm_rolepermdetial_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_rolepermdetial_delEntryIdSet"));
        t_perm_roleperm_delFidSet.addAll((Set<String>) DBParamMap.get("t_perm_roleperm_delFidSet"));
        // Keyed by role id: if two entries in the list share an id, the later lists replace the
        // earlier ones in these maps, while the row lists above keep the rows of both.
        addFunPermMap.put(roleId, (List<PermItem>)DBParamMap.get("addFunPermList"));
        delFunPermMap.put(roleId, (List<PermItem>)DBParamMap.get("delFunPermList"));
        
        Set<String> funcPermChangeAppIdEntNumSet = (Set<String>) DBParamMap.get("funcPermChangeAppIdEntNumSet");
        funcPermChangeAppIdEntNumSetMap.put(roleId, funcPermChangeAppIdEntNumSet);
      }
      
      if(changeRangeSet.contains(ComRoleContentEnum.FIELD.getType())) {
        t_perm_fieldperm_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_fieldperm_insertParamList"));
        t_perm_rolefieldperm_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_rolefieldperm_insertParamList"));
        t_perm_fieldpermdetail_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_fieldpermdetail_insertParamList"));
        t_perm_fieldperm_delFIdSet.addAll((Set<String>) DBParamMap.get("t_perm_fieldperm_delFIdSet"));
        t_perm_rolefieldperm_delFIdSet.addAll((Set<String>) DBParamMap.get("t_perm_rolefieldperm_delFIdSet"));
        t_perm_fieldpermdetail_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_fieldpermdetail_delEntryIdSet"));
        addFieldPermMap.put(roleId, (List<FieldPerm>)DBParamMap.get("addFieldPermList"));
        delFieldPermMap.put(roleId, (List<FieldPerm>)DBParamMap.get("delFieldPermList"));
      }
      
      if(changeRangeSet.contains(ComRoleContentEnum.NEWDR.getType())) {
        // The model flag is read once before the loop so the rows collected here and the writer
        // chosen at commit time always follow the same model.
        if(hasEnableRoleDataRuleNewModel) {
          t_perm_roledatarule_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_insertParamList"));
          t_perm_roledatarule_delParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_delParamList"));
          
          t_perm_roledatarule_prop_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_prop_insertParamList"));
          t_perm_roledatarule_prop_delParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarule_prop_delParamList"));
        }else {
          t_perm_datarule_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarule_insertParamList"));
          t_perm_dataruleL_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_dataruleL_insertParamList"));
          t_perm_datarule_entry_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarule_entry_insertParamList"));
          t_perm_datarule_prop_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarule_prop_insertParamList"));
          
          t_perm_datarules_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarules_insertParamList"));
          t_perm_datarulesL_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarulesL_insertParamList"));
          t_perm_datarules_entry_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_datarules_entry_insertParamList"));
          
          t_perm_roledatarules_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_roledatarules_insertParamList"));
          
          t_perm_datarule_entry_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_datarule_entry_delEntryIdSet"));
          t_perm_datarule_prop_delEntryIdSet.addAll((Set<String>) DBParamMap.get("t_perm_datarule_prop_delEntryIdSet"));
        }
        
        // The added and removed rule lists go to the log in both data rule models; only the table
        // rows differ between the two branches.
        addNewDrPermMap.put(roleId, (List<NewDrPerm>)DBParamMap.get("addNewDrPermList"));
        delNewDrPermMap.put(roleId, (List<NewDrPerm>)DBParamMap.get("delNewDrPermList"));
        
        addNewDrPrPermMap.put(roleId, (List<NewDrPrPerm>)DBParamMap.get("addNewDrPrPermList"));
        delNewDrPrPermMap.put(roleId, (List<NewDrPrPerm>)DBParamMap.get("delNewDrPrPermList"));
        
        Set<String> newDrChangeAppIdEntNumSet = (Set<String>) DBParamMap.get("newDrChangeAppIdEntNumSet");
        newDrChangeAppIdEntNumSetMap.put(roleId, newDrChangeAppIdEntNumSet);
      }
      if(changeRangeSet.contains(ComRoleContentEnum.ADMINGROUP.getType())) {
        t_perm_admingrouprole_insertParamList.addAll((List<Object []>) DBParamMap.get("t_perm_admingrouprole_insertParamList"));
        t_perm_admingrouprole_delFIdSet.addAll((Set<String>) DBParamMap.get("t_perm_admingrouprole_delFIdSet"));
        addComRoleAdminGrpMap.put(roleId, (List<ComRoleAdminGrp>)DBParamMap.get("addComRoleAdminGrpList"));
        delComRoleAdminGrpMap.put(roleId, (List<ComRoleAdminGrp>)DBParamMap.get("delComRoleAdminGrpList"));
      }
    }//end for comRoleList
    
    // All table writes share one transaction. Any exception marks it for rollback and is rethrown
    // as KDBizException with code "0" and the original message.
    try(TXHandle txHandle = TX.required()) {
      try {
        if(null != roleDynList && !roleDynList.isEmpty()) {
          SaveServiceHelper.save(roleDynList.toArray(new DynamicObject[0]));
        }
        
        // The helpers are called even when a content type was not in any role's changeRangeSet;
        // their lists and sets are then empty.
        PermRoleHelper.funcPerm2DB(t_perm_roleperm_insertParamList, t_perm_rolepermdetial_insertParamList, t_perm_rolepermdetial_updateParamList, t_perm_rolepermdetial_delEntryIdSet, t_perm_roleperm_delFidSet);
        PermRoleHelper.fieldPerm2DB(t_perm_fieldperm_insertParamList, t_perm_rolefieldperm_insertParamList, t_perm_fieldpermdetail_insertParamList, t_perm_fieldperm_delFIdSet, t_perm_rolefieldperm_delFIdSet, t_perm_fieldpermdetail_delEntryIdSet);
        if(hasEnableRoleDataRuleNewModel) {// 新的数据权限使用模式
          PermRoleHelper.DR_NewModel2DB(t_perm_roledatarule_insertParamList, t_perm_roledatarule_prop_insertParamList, t_perm_roledatarule_delParamList, t_perm_roledatarule_prop_delParamList);
        }else {
          PermRoleHelper.DR2DB(t_perm_datarule_insertParamList, t_perm_dataruleL_insertParamList, t_perm_datarule_entry_insertParamList, t_perm_datarule_prop_insertParamList,
              t_perm_datarules_insertParamList, t_perm_datarulesL_insertParamList, t_perm_datarules_entry_insertParamList, t_perm_roledatarules_insertParamList,
              t_perm_datarule_entry_delEntryIdSet, t_perm_datarule_prop_delEntryIdSet);
        }
        PermRoleHelper.adminGrp2DB(t_perm_admingrouprole_insertParamList, t_perm_admingrouprole_delFIdSet);
        
        // The whole cache is cleared only after every write in the transaction has succeeded.
        CacheMrg.clearAllCache();
      } catch (Exception e) {
        txHandle.markRollback();
        log.warn("ComRoleService.{} error", methodName, e);
        throw new KDBizException(new ErrorCode("0",  e.getMessage()));
      }
    }
    
    // Everything from here runs after the transaction has closed, so a failure in the license,
    // cache or log steps does not undo the saved roles.
    Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
    
    // Licenses are granted only for function permission changes; data rule changes are used only
    // to clear the domain cache.
    toLic(roleIdSet, funcPermChangeAppIdEntNumSetMap, roleUserIdSetMap);
    
    clearDomainCache(roleIdSet, newDrChangeAppIdEntNumSetMap, roleUserIdSetMap);
    
    Map<String, Object> sign2PermLogParaMap = new HashMap<>(8);
    sign2PermLogParaMap.put("permLogReq", req.getPermLogReq());
    sign2PermLogParaMap.put("roleIdSet", roleIdSet);
    sign2PermLogParaMap.put("addFunPermMap", addFunPermMap);
    sign2PermLogParaMap.put("delFunPermMap", delFunPermMap);
    sign2PermLogParaMap.put("addFieldPermMap", addFieldPermMap);
    sign2PermLogParaMap.put("delFieldPermMap", delFieldPermMap);
    
    sign2PermLogParaMap.put("addNewDrPermMap", addNewDrPermMap);
    sign2PermLogParaMap.put("delNewDrPermMap", delNewDrPermMap);
    sign2PermLogParaMap.put("addNewDrPrPermMap", addNewDrPrPermMap);
    sign2PermLogParaMap.put("delNewDrPrPermMap", delNewDrPrPermMap);
    
    sign2PermLogParaMap.put("addComRoleAdminGrpMap", addComRoleAdminGrpMap);
    sign2PermLogParaMap.put("delComRoleAdminGrpMap", delComRoleAdminGrpMap);
    
    // dealChild is always TRUE for this path.
    sign2PermLogParaMap.put("dealChild", Boolean.TRUE);
    
    this.sign2PermLog(sign2PermLogParaMap, roleUserIdSetMap);
    
    return PermResult.ok(roleIdSet);
    
  }
  
  
  
  
  /**
   * For each role that has users and changed function permissions, groups the changed
   * "appId|entNum" keys by app and grants those users licenses for them. Example:
   * {"a|b1","a|b2","c|d"} becomes {a:[b1,b2], c:[d]}.
   */
  private static void toLic(Set<String> roleIdSet, Map<String, Set<String>> funcPermChangeAppIdEntNumSetMap,
      Map<String, Set<Long>> roleUserIdSetMap) {
    for(String roleId : roleIdSet) {
      Set<Long> userIdSet = roleUserIdSetMap.get(roleId);
      // A role with no users needs no license, so it is skipped before its change set is read.
      if(null == userIdSet || userIdSet.isEmpty()) {
        continue;
      }
      
      Set<String> funcPermChangeAppIdEntNumSet = funcPermChangeAppIdEntNumSetMap.get(roleId);
      // A role whose function permissions did not change, or that was outside the FUNC range, has
      // no entry and is skipped.
      if(null == funcPermChangeAppIdEntNumSet || funcPermChangeAppIdEntNumSet.isEmpty()) {
        continue;
      }
      
      Map<String, List<String>> appIdEntNumMap = new HashMap<>(funcPermChangeAppIdEntNumSet.size());
      for(String appIdEntNum : funcPermChangeAppIdEntNumSet) {
        
        // The limit of 2 splits only at the first "|": "app1|ent|x" gives appId "app1" and entNum
        // "ent|x". An entry without "|" yields one element, so split[1] throws
        // ArrayIndexOutOfBoundsException.
        String [] split = appIdEntNum.split("\\|", 2);
        String appId = split[0];
        String entNum = split[1];
        
        appIdEntNumMap.computeIfAbsent(appId, k->{
          return new ArrayList<>();
        }).add(entNum);
      }
      
      // One license call per role; users shared by several roles are passed once for each of those
      // roles.
      LicenseServiceHelper.addUsersLicGroupByBizAppAndBizObj(new ArrayList<>(userIdSet), appIdEntNumMap);
    }
  }
}
