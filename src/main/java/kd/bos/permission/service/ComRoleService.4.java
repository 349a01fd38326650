package kd.bos.permission.service;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.NewDrPerm;

public class ComRoleService extends CommonService implements IPermExt  {

    private Map<String, Object> getNewDrDBOperParamMap(String roleId, List<NewDrPerm> addNewDrPermList, List<NewDrPerm> delNewDrPermList, Map<String, Object> roleDrMap) {
        Map<String, Object> resultMap = new HashMap<>(16);
        // One timestamp and one user id are shared by every row built in this call.
        long currUserId = RequestContext.get().getCurrUserId();
        Date curTime = new Date();
        //应用实体变更set,一个应用实体的数据规则发生变更,则该应用实体下的权限项设置页面需要重新加载
        Set<String> newDrChangeAppIdEntNumSet = new HashSet<>(8);
        resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);

        // With the new model on, only the changed app and entity keys are collected. No insert or
        // delete parameters are built, and the result holds just newDrChangeAppIdEntNumSet.
        boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();
        if (hasEnableRoleDataRuleNewModel) {
            if (null != addNewDrPermList && !addNewDrPermList.isEmpty()) {
                for (NewDrPerm newDrPerm : addNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                }
            }
            if (null != delNewDrPermList && !delNewDrPermList.isEmpty()) {
                for (NewDrPerm newDrPerm : delNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                }
            }
        } else {
            // Only a row for the current request language is created. The language name is also
            // the last part of the multilingual lookup keys.
            String langStr = RequestContext.get().getLang().name();

            List<Object[]> t_perm_datarule_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarule_insertParamList", t_perm_datarule_insertParamList);
            List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_dataruleL_insertParamList", t_perm_dataruleL_insertParamList);
            List<Object[]> t_perm_datarule_entry_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarule_entry_insertParamList", t_perm_datarule_entry_insertParamList);

            List<Object[]> t_perm_datarules_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarules_insertParamList", t_perm_datarules_insertParamList);
            List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarulesL_insertParamList", t_perm_datarulesL_insertParamList);
            List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_datarules_entry_insertParamList", t_perm_datarules_entry_insertParamList);
            List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<>(8);
            resultMap.put("t_perm_roledatarules_insertParamList", t_perm_roledatarules_insertParamList);

            Set<String> t_perm_datarule_entry_delEntryIdSet = new HashSet<>(8);
            resultMap.put("t_perm_datarule_entry_delEntryIdSet", t_perm_datarule_entry_delEntryIdSet);

            // These maps are the caller's own instances when present. The puts below change them
            // in place, so the caller's roleDrMap sees the new ids. The empty defaults are mutable
            // HashMaps, which keeps those puts from failing.
            Map<String, Set<String>> dataRule0FidMap = (null == roleDrMap || null == roleDrMap.get("dataRule0FidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRule0FidMap");
            Map<String, Set<String>> dataRuleL0FpkidMap = (null == roleDrMap || null == roleDrMap.get("dataRuleL0FpkidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRuleL0FpkidMap");
            Map<String, Set<String>> dataRuleEntryFentryIdMap = (null == roleDrMap || null == roleDrMap.get("dataRuleEntryFentryIdMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRuleEntryFentryIdMap");

            Map<String, Set<String>> dataRulesFidMap = (null == roleDrMap || null == roleDrMap.get("dataRulesFidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRulesFidMap");
            Map<String, Set<String>> dataRulesLPkidMap = (null == roleDrMap || null == roleDrMap.get("dataRulesLPkidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRulesLPkidMap");
            Map<String, Set<String>> dataRulesEntryEntryidMap = (null == roleDrMap || null == roleDrMap.get("dataRulesEntryEntryidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("dataRulesEntryEntryidMap");
            Map<String, Set<String>> roleDataRulesFidMap = (null == roleDrMap || null == roleDrMap.get("roleDataRulesFidMap")) ? new HashMap<>(0) : (Map<String, Set<String>>) roleDrMap.get("roleDataRulesFidMap");

            resultMap.put("dataRule0FidMap", dataRule0FidMap);
            resultMap.put("dataRuleL0FpkidMap", dataRuleL0FpkidMap);
            resultMap.put("dataRulesFidMap", dataRulesFidMap);
            resultMap.put("dataRulesLPkidMap", dataRulesLPkidMap);
            resultMap.put("dataRulesEntryEntryidMap", dataRulesEntryEntryidMap);
            resultMap.put("roleDataRulesFidMap", roleDataRulesFidMap);

            //需要新增的数据规则以 角色→应用实体→数据规则 的形式表达,如:roleAppEntDataRuleIdMap(一个角色下各应用实体的数据规则id集合)
            //新增数据规则
            if (null != addNewDrPermList && !addNewDrPermList.isEmpty()) {
                Map<String, Set<String>> roleAppEntDataRuleIdMap = new HashMap<>(8);
                for (NewDrPerm newDrPerm : addNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                    String permItemId = newDrPerm.getPermItemId();
                    Long dataRuleId = newDrPerm.getDataRuleId();
                    String roleAppEntKey = roleId + "|" + appId + "|" + entityNumber;
                    //判断同角色应用下的这一条[权限-数据]记录是否存在
                    Set<String> dataRule0FidSet = (null == dataRule0FidMap || null == dataRule0FidMap.get(roleAppEntKey)) ? new HashSet<>(0) : dataRule0FidMap.get(roleAppEntKey);
                    //同角色应用下的这一条[权限-数据]记录不存在
                    if (dataRule0FidSet.isEmpty()) {
                        //生成数据实体id
                        long t_perm_datarule_fid = genLongIdByTable("t_perm_datarule");
                        //预装插入t_perm_datarule参数
                        String fnumber = entityNumber + "@" + appId + "_" + roleId + "_" + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                        // Values are positional. Their order must match the statement that
                        // consumes this list.
                        t_perm_datarule_insertParamList.add(new Object[]{t_perm_datarule_fid, 0l, fnumber, appId, entityNumber, ' ', '0', curTime, currUserId, curTime, currUserId, 'C', '1', ' ', null, fnumber, ' ', ' '});
                        //同样roleId-appId-entityNum只需增一次数据规则即可(数据实体FID)
                        roleAppEntDataRuleIdMap.computeIfAbsent(roleId, k -> new HashSet<>()).add(appId + "|" + entityNumber + "|" + t_perm_datarule_fid);

                        //预装入map,为后面的检验是否存在准备
                        dataRule0FidSet.add(String.valueOf(t_perm_datarule_fid));
                        // The set is written back so that a later perm for the same role, app and
                        // entity reuses this id and adds no second t_perm_datarule row.
                        dataRule0FidMap.put(roleAppEntKey, dataRule0FidSet);

                        //判断同角色应用下的这一条[权限-数据]多语言记录是否存在
                        Set<String> dataRuleL0FpkidSet = (null == dataRuleL0FpkidMap || null == dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr)) ? new HashSet<>(0) : dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr);
                        //同角色应用下的这一条[权限-数据]多语言记录不存在
                        if (dataRuleL0FpkidSet.isEmpty()) {
                            //生成多语言id
                            String t_perm_datarule_l_pkid = genStringIdByTable("t_perm_datarule_l");
                            t_perm_dataruleL_insertParamList.add(new Object[]{t_perm_datarule_fid, langStr, fnumber, ' ', t_perm_datarule_l_pkid});
                            //预装入map,为后面的检验是否存在准备
                            dataRuleL0FpkidSet.add(t_perm_datarule_l_pkid);
                            dataRuleL0FpkidMap.put(roleAppEntKey + "|" + langStr, dataRuleL0FpkidSet);
                        }
                        // There must be at most one multilingual row per role, app, entity and
                        // language.
                        if (dataRuleL0FpkidSet.size() > 1) {
                            throw new RuntimeException("a role has more than one t_perm_datarule0L record.");
                        }
                    }
                    // There must be at most one t_perm_datarule row per role, app and entity. More
                    // than one is treated as corrupt data and aborts the whole build.
                    if (dataRule0FidSet.size() > 1) {
                        throw new RuntimeException("a role has more than one t_perm_datarule0 record.");
                    }
                    //判断角色应用下数据实体下是否有一条数据规则实体记录
                    //roleId-appId-entityNumber下是否已经有了一条数据规则实体记录,没有则新增,有则不增
                    String t_perm_datarule_fid = dataRule0FidSet.stream().findFirst().get();
                    // The key is roleId|appId|entityNumber|permItemId|dataRuleId, for example
                    // 100|app1|bd_x|p1|5.
                    Set<String> dataRuleEntryFentryIdSet = (null == dataRuleEntryFentryIdMap || null == dataRuleEntryFentryIdMap.get(roleAppEntKey + "|" + permItemId + "|" + dataRuleId)) ? new HashSet<>(0) : dataRuleEntryFentryIdMap.get(roleAppEntKey + "|" + permItemId + "|" + dataRuleId);
                    //roleId-appId-entityNumber-permItemId-dataRuleId
                    //这一条数据规则实体记录不存在
                    if (dataRuleEntryFentryIdSet.isEmpty()) {
                        //生成数据规则实体id
                        Long t_perm_datarule_entry_fentryId = genLongIdByTable("t_perm_datarule_entry");
                        t_perm_datarule_entry_insertParamList.add(new Object[]{t_perm_datarule_entry_fentryId, Long.valueOf(t_perm_datarule_fid), 0l, permItemId, ' ', ' ', dataRuleId});
                        //预装入map,为后面的检验是否存在准备
                        dataRuleEntryFentryIdSet.add(String.valueOf(t_perm_datarule_entry_fentryId));
                        // Writing back means a duplicate role, app, entity, perm item and data
                        // rule in the add list yields only one entry row.
                        dataRuleEntryFentryIdMap.put(roleAppEntKey + "|" + permItemId + "|" + dataRuleId, dataRuleEntryFentryIdSet);
                    }
                }
                //roleDataRules-Entry逻辑
                //每个角色只存一个t_perm_datarules记录,entry表需逐条检查
                //roleDataRules记录检查
                Set<String> dataRulesFidSet = (null == dataRulesFidMap || null == dataRulesFidMap.get(roleId)) ? new HashSet<>(0) : dataRulesFidMap.get(roleId);
                // Each role has a single t_perm_datarules row. It is created only when none is
                // known yet, and its number is roleId_ followed by the timestamp.
                if (dataRulesFidSet.isEmpty()) {
                    String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
                    String fnumber = roleId + "_" + dateStr;
                    //生成数据规则id
                    long t_perm_datarulesFid = genLongIdByTable("t_perm_datarules");
                    t_perm_datarules_insertParamList.add(new Object[]{t_perm_datarulesFid, 0l, fnumber, 'C', '1', curTime, currUserId, curTime, currUserId, fnumber, 0l});
                    //预装入map,为后面的检验是否存在准备
                    dataRulesFidSet.add(String.valueOf(t_perm_datarulesFid));
                    dataRulesFidMap.put(roleId, dataRulesFidSet);

                    //多语言记录检查
                    Set<String> dataRulesLPkidSet = (null == dataRulesLPkidMap || null == dataRulesLPkidMap.get(roleId + "|" + langStr)) ? new HashSet<>(0) : dataRulesLPkidMap.get(roleId + "|" + langStr);
                    if (dataRulesLPkidSet.isEmpty()) {
                        //生成多语言id
                        String t_perm_datarules_l_pkid = genStringIdByTable("t_perm_datarules_l");
                        t_perm_datarulesL_insertParamList.add(new Object[]{t_perm_datarulesFid, langStr, fnumber, t_perm_datarules_l_pkid});
                        //预装入map,为后面的检验是否存在准备
                        dataRulesLPkidSet.add(t_perm_datarules_l_pkid);
                        dataRulesLPkidMap.put(roleId + "|" + langStr, dataRulesLPkidSet);
                    }
                    if (dataRulesLPkidSet.size() > 1) {
                        throw new RuntimeException("a role has more than one t_perm_datarulesL record.");
                    }
                }
                // There must be at most one t_perm_datarules row per role.
                if (dataRulesFidSet.size() > 1) {
                    throw new RuntimeException("a role has more than one t_perm_datarules record.");
                }
                // There is always one element here, either loaded or just created.
                String t_perm_datarulesFid = dataRulesFidSet.stream().findFirst().get();

                //dataRulesEntry检查
                if (null != roleAppEntDataRuleIdMap && !roleAppEntDataRuleIdMap.isEmpty()) {
                    for (Map.Entry<String, Set<String>> roleAppEntDataRuleId : roleAppEntDataRuleIdMap.entrySet()) {
                        String key = roleAppEntDataRuleId.getKey();
                        Set<String> value = roleAppEntDataRuleId.getValue();
                        for (String str : value) {
                            // The pipe is escaped because split takes a regex. An appId or entity
                            // number that contains a pipe gives more than 3 parts and throws.
                            String[] split = str.split("\\|");
                            if (null == split || 0 == split.length || 3 != split.length) {
                                throw new RuntimeException("roleId:[" + roleId + "] addNewDrPermList data valid.");
                            }
                            // The key is roleId|appId|entityNumber|datarule fid, the form used by
                            // dataRulesEntryEntryidMap.
                            String kk = key + "|" + str;
                            Set<String> dataRulesEntryEntryidSet = (null == dataRulesEntryEntryidMap || null == dataRulesEntryEntryidMap.get(kk)) ? new HashSet<>(0) : dataRulesEntryEntryidMap.get(kk);
                            //这一条数据规则实体记录不存在,则增
                            if (dataRulesEntryEntryidSet.isEmpty()) {
                                //生成数据规则实体id
                                long t_perm_datarules_entry_fentryid = genLongIdByTable("t_perm_datarules_entry");
                                // The parts are appId, entity number and the t_perm_datarule fid,
                                // which is parsed back to a long.
                                t_perm_datarules_entry_insertParamList.add(new Object[]{t_perm_datarules_entry_fentryid, Long.valueOf(t_perm_datarulesFid), 0l, split[0], split[1], Long.valueOf(split[2])});
                                //预装入map,为后面的检验是否存在准备
                                dataRulesEntryEntryidSet.add(String.valueOf(t_perm_datarules_entry_fentryid));
                                dataRulesEntryEntryidMap.put(key + "|" + str, dataRulesEntryEntryidSet);
                            }
                        }
                    }
                }
                //roleDataRules表检查
                Set<String> roleDataRulesFidSet = (null == roleDataRulesFidMap || null == roleDataRulesFidMap.get(roleId)) ? new HashSet<>(0) : roleDataRulesFidMap.get(roleId);
                // Each role is linked to its t_perm_datarules row by a single t_perm_roledatarules
                // row.
                if (roleDataRulesFidSet.isEmpty()) {
                    //生成角色数据规则id
                    long t_perm_roledatarules_fid = genLongIdByTable("t_perm_roledatarules");
                    t_perm_roledatarules_insertParamList.add(new Object[]{t_perm_roledatarules_fid, Long.valueOf(t_perm_datarulesFid), roleId, curTime, currUserId, curTime, currUserId});
                    //预装入map,为后面的检验是否存在准备
                    roleDataRulesFidSet.add(String.valueOf(t_perm_roledatarules_fid));
                    roleDataRulesFidMap.put(roleId, roleDataRulesFidSet);
                }
            }
            //删除数据规则
            if (null != delNewDrPermList && !delNewDrPermList.isEmpty()) {
                for (NewDrPerm newDrPerm : delNewDrPermList) {
                    String appId = newDrPerm.getAppId();
                    String entityNumber = newDrPerm.getEntityNumber();
                    newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
                    // The add loop above stores the ids it generates in this same map, so a perm
                    // that is in both lists also has its new entry id queued for deletion. A key
                    // that is absent is skipped without error.
                    Set<String> fentyridSet = dataRuleEntryFentryIdMap.get(roleId + "|" + appId + "|" + entityNumber + "|" + newDrPerm.getPermItemId() + "|" + newDrPerm.getDataRuleId());
                    if (null != fentyridSet && !fentyridSet.isEmpty()) {
                        t_perm_datarule_entry_delEntryIdSet.addAll(fentyridSet);
                    }
                }
            }
        }
        // Which keys are present depends on the model branch taken. The caller has to check before
        // reading the table lists.
        return resultMap;
    }

}
