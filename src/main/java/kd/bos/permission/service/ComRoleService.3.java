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
import kd.bos.db.DB;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.perm.NewDrPrPerm;

public class ComRoleService extends CommonService implements IPermExt {

	/**
	 * Builds the batch parameter lists and delete ids for one role's data-rule changes, keyed by
	 * table name in the returned map. Under the new model only "newDrChangeAppIdEntNumSet" is
	 * returned. Apart from id generation it does not write to the database.
	 */
	@SuppressWarnings("unused")
	private Map<String, Object> getNewDrPrDBOperParamMap(String roleId,
			List<NewDrPrPerm> addNewDrPrPermList, List<NewDrPrPerm> delNewDrPrPermList,
			Map<String, Object> roleDrPrMap) {
		Map<String, Object> resultMap = new HashMap<>(8);

		// Captured once so every row built in this call carries the same user and time.
		long currUserId = RequestContext.get().getCurrUserId();
		Date curTime = new Date();
		boolean hasEnableRoleDataRuleNewModel = PermCommonUtil.hasEnableRoleDataRuleNewModel();

		if (hasEnableRoleDataRuleNewModel) {
			// new data rule model: only the changed "appId|entityNumber" keys are collected
			String langStr = RequestContext.get().getLang().name();
			Set<String> newDrChangeAppIdEntNumSet = new HashSet<>(8);
			resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);

			// A null or empty list adds nothing; duplicate app and entity pairs collapse in the
			// set.
			if (null == addNewDrPrPermList || addNewDrPrPermList.isEmpty()) {
			} else {
				for (NewDrPrPerm newDrPrPerm : addNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				}
			}
			if (null == delNewDrPrPermList || delNewDrPrPermList.isEmpty()) {
			} else {
				for (NewDrPrPerm newDrPrPerm : delNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);
				}
			}
		} else {
			String langStr = RequestContext.get().getLang().name();

			List<Object[]> t_perm_datarule_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarule_insertParamList", t_perm_datarule_insertParamList);
			List<Object[]> t_perm_dataruleL_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_dataruleL_insertParamList", t_perm_dataruleL_insertParamList);
			List<Object[]> t_perm_datarule_prop_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarule_prop_insertParamList", t_perm_datarule_prop_insertParamList);

			List<Object[]> t_perm_datarules_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarules_insertParamList", t_perm_datarules_insertParamList);
			List<Object[]> t_perm_datarulesL_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarulesL_insertParamList", t_perm_datarulesL_insertParamList);
			List<Object[]> t_perm_datarules_entry_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_datarules_entry_insertParamList",
					t_perm_datarules_entry_insertParamList);
			List<Object[]> t_perm_roledatarules_insertParamList = new ArrayList<>(8);
			resultMap.put("t_perm_roledatarules_insertParamList",
					t_perm_roledatarules_insertParamList);

			Set<String> t_perm_datarule_prop_delEntryIdSet = new HashSet<>(8);
			resultMap.put("t_perm_datarule_prop_delEntryIdSet", t_perm_datarule_prop_delEntryIdSet);

			Set<String> newDrChangeAppIdEntNumSet = new HashSet<>(8);
			resultMap.put("newDrChangeAppIdEntNumSet", newDrChangeAppIdEntNumSet);

			// A missing roleDrPrMap or sub-map is read as empty, so every row it would cover is
			// treated as new and gets an insert.
			Map<String, Set<String>> dataRule0FidMap =
					null == roleDrPrMap || null == roleDrPrMap.get("dataRule0FidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRule0FidMap");
			Map<String, Set<String>> dataRuleL0FpkidMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRuleL0FpkidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRuleL0FpkidMap");
			Map<String, Set<String>> dataRulePropFentryIdMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRulePropFentryIdMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulePropFentryIdMap");

			Map<String, Set<String>> dataRulesFidMap =
					null == roleDrPrMap || null == roleDrPrMap.get("dataRulesFidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulesFidMap");
			Map<String, Set<String>> dataRulesLPkidMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRulesLPkidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulesLPkidMap");
			Map<String, Set<String>> dataRulesEntryEntryidMap = null == roleDrPrMap
					|| null == roleDrPrMap.get("dataRulesEntryEntryidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("dataRulesEntryEntryidMap");
			Map<String, Set<String>> roleDataRulesFidMap =
					null == roleDrPrMap || null == roleDrPrMap.get("roleDataRulesFidMap") ? new HashMap<>(0)
							: (Map<String, Set<String>>) roleDrPrMap.get("roleDataRulesFidMap");

			if (null == addNewDrPrPermList || addNewDrPrPermList.isEmpty()) {

			} else {

				// Holds "appId|entityNumber|dataRuleFid" only for headers created in this call, so
				// datarules entry rows are written only for those headers.
				Map<String, Set<String>> roleAppEntDataRuleIdMap = new HashMap<>(8);
				for (NewDrPrPerm newDrPrPerm : addNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);

					String propKey = newDrPrPerm.getPropKey();
					String propEntNum = newDrPrPerm.getPropEntNum();
					Long dataRuleId = newDrPrPerm.getDataRuleId();

					// Example: role "r1", app "a1", entity "bd_x" gives "r1|a1|bd_x".
					String roleAppEntKey = roleId + "|" + appId + "|" + entityNumber;

					Set<String> dataRule0FidSet =
							null == dataRule0FidMap || null == dataRule0FidMap.get(roleAppEntKey)
									? new HashSet<>(0) : dataRule0FidMap.get(roleAppEntKey);
					if (dataRule0FidSet.isEmpty()) {
						long t_perm_datarule_fid = genLongIdByTable("t_perm_datarule");

						// Example: entity "bd_x", app "a1", role "r1" gives "bd_x@a1_r1_" followed
						// by a 17-digit timestamp down to milliseconds.
						String fnumber = entityNumber + "@" + appId + "_" + roleId + "_"
								+ new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
						// Values are positional and must stay in the column order of the insert
						// that consumes this list.
						t_perm_datarule_insertParamList
								.add(new Object[] { t_perm_datarule_fid,
										0L,
										fnumber,
										appId,
										entityNumber,
										' ',
										'0',
										curTime,
										currUserId,
										curTime,
										currUserId,
										'C',
										'1',
										' ',
										null, fnumber,
										' ',
										' ' });
						roleAppEntDataRuleIdMap.computeIfAbsent(roleId, (idK) -> new HashSet<>())
								.add(appId + "|" + entityNumber + "|" + t_perm_datarule_fid);

						dataRule0FidSet.add(String.valueOf(t_perm_datarule_fid));
						// Storing the set back means a later item with the same app and entity in
						// this list reuses this header instead of generating a second one. When
						// the map came from roleDrPrMap, the caller's map also sees the new id.
						dataRule0FidMap.put(roleAppEntKey, dataRule0FidSet);

						// The language row is keyed by the role key plus the language name and is
						// only considered when its header is created here.
						Set<String> dataRuleL0FpkidSet = null == dataRuleL0FpkidMap
								|| null == dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr)
										? new HashSet<>(0)
										: dataRuleL0FpkidMap.get(roleAppEntKey + "|" + langStr);
						if (dataRuleL0FpkidSet.isEmpty()) {
							String t_perm_datarule_l_pkid = genStringIdByTable("t_perm_datarule_l");
							t_perm_dataruleL_insertParamList
									.add(new Object[] { t_perm_datarule_fid,
											langStr,
											fnumber,
											' ',
											t_perm_datarule_l_pkid
							});

							dataRuleL0FpkidSet.add(t_perm_datarule_l_pkid);
							dataRuleL0FpkidMap.put(roleAppEntKey + "|" + langStr, dataRuleL0FpkidSet);
						}
						if (dataRuleL0FpkidSet.size() > 1) {
							throw new RuntimeException(
									"a role has more than one t_perm_datarule0L record.");
						}

					}
					// More than one header for a role, app and entity is ambiguous, so the method
					// fails rather than picking one.
					if (dataRule0FidSet.size() > 1) {
						throw new RuntimeException("a role has more than one t_perm_datarule0 record.");
					}
					// Exactly one id is left here, either loaded or just generated.
					String t_perm_datarule_fid = dataRule0FidSet.stream().findFirst().get();

					// The same prop, prop entity and rule under one header yields a single prop
					// row.
					String kk = roleAppEntKey + "|" + propKey + "|" + propEntNum + "|" + dataRuleId;
					Set<String> dataRulePropFentryIdSet = null == dataRulePropFentryIdMap
							|| null == dataRulePropFentryIdMap.get(kk) ? new HashSet<>(0)
									: dataRulePropFentryIdMap.get(kk);
					if (dataRulePropFentryIdSet.isEmpty()) {
						Long t_perm_datarule_prop_fentryId = genLongIdByTable("t_perm_datarule_prop");
						// The header id is kept as a string and parsed back; a non-numeric loaded
						// id throws NumberFormatException.
						t_perm_datarule_prop_insertParamList
								.add(new Object[] { Long.valueOf(t_perm_datarule_fid),
										t_perm_datarule_prop_fentryId,
										propKey,
										dataRuleId,
										propEntNum,
										0L
								});

						dataRulePropFentryIdSet.add(String.valueOf(t_perm_datarule_prop_fentryId));
						// This key must match kk above and the key rebuilt in the delete loop, or
						// lookups by either will miss.
						dataRulePropFentryIdMap.put(roleId + "|" + appId + "|" + entityNumber + "|"
								+ propKey + "|" + propEntNum + "|" + dataRuleId, dataRulePropFentryIdSet);
					}
				}

				// One datarules header per role, shared by all app and entity pairs of the role.
				Set<String> dataRulesFidSet = null == dataRulesFidMap
						|| null == dataRulesFidMap.get(roleId) ? new HashSet<>(0)
								: dataRulesFidMap.get(roleId);
				if (dataRulesFidSet.isEmpty()) {
					String dateStr = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
					// Example: role "r1" gives "r1_" followed by a 17-digit timestamp.
					String fnumber = roleId + "_" + dateStr;
					long t_perm_datarulesFid = genLongIdByTable("t_perm_datarules");
					t_perm_datarules_insertParamList
							.add(new Object[] { t_perm_datarulesFid,
									0L,
									fnumber,
									'C',
									'1',
									curTime,
									currUserId,
									curTime,
									currUserId,
									fnumber,
									0L
					});

					dataRulesFidSet.add(String.valueOf(t_perm_datarulesFid));
					dataRulesFidMap.put(roleId, dataRulesFidSet);

					String kk = roleId + "|" + langStr;
					Set<String> dataRulesLPkidSet =
							null == dataRulesLPkidMap || null == dataRulesLPkidMap.get(kk)
									? new HashSet<>(0) : dataRulesLPkidMap.get(kk);
					if (dataRulesLPkidSet.isEmpty()) {
						String t_perm_datarules_l_pkid = genStringIdByTable("t_perm_datarules_l");
						t_perm_datarulesL_insertParamList
								.add(new Object[] { t_perm_datarulesFid,
										langStr,
										fnumber,
										t_perm_datarules_l_pkid
						});

						dataRulesLPkidSet.add(t_perm_datarules_l_pkid);
						dataRulesLPkidMap.put(roleId + "|" + langStr, dataRulesLPkidSet);
					}
					if (dataRulesLPkidSet.size() > 1) {
						throw new RuntimeException("a role has more than one t_perm_datarulesL record.");
					}
				}
				if (dataRulesFidSet.size() > 1) {
					throw new RuntimeException("a role has more than one t_perm_datarules record.");
				}

				String t_perm_datarulesFid = dataRulesFidSet.stream().findFirst().get();

				if (null == roleAppEntDataRuleIdMap || roleAppEntDataRuleIdMap.isEmpty()) {

				} else {
					for (Map.Entry<String, Set<String>> roleAppEntDataRuleId : roleAppEntDataRuleIdMap.entrySet()) {
						String key = roleAppEntDataRuleId.getKey();
						Set<String> value = roleAppEntDataRuleId.getValue();

						// each value is "appId|entityNumber|dataRuleFid"
						for (String str : value) {
							// split takes a regex, so the pipe is escaped; an appId or
							// entityNumber that itself contains "|" yields more than three parts
							// and fails here.
							String[] split = str.split("\\|");
							if (null == split || 0 == split.length || 3 != split.length) {
								throw new RuntimeException(
										"roleId:[" + roleId + "] addNewDrPermList data valid.");
							}

							String kk = key + "|" + split;

							Set<String> dataRulesEntryEntryidSet =
									null == dataRulesEntryEntryidMap || null == dataRulesEntryEntryidMap.get(kk)
											? new HashSet<>(0) : dataRulesEntryEntryidMap.get(kk);
							if (dataRulesEntryEntryidSet.isEmpty()) {
								long t_perm_datarules_entry_fentryid =
										genLongIdByTable("t_perm_datarules_entry");
								// split[2] is the header id generated earlier in this call.
								t_perm_datarules_entry_insertParamList.add(new Object[] {
										t_perm_datarules_entry_fentryid,
										Long.valueOf(t_perm_datarulesFid),
										0L,
										split[0],
										split[1],
										Long.valueOf(split[2])});

								dataRulesEntryEntryidSet.add(String.valueOf(t_perm_datarules_entry_fentryid));
								dataRulesEntryEntryidMap.put(key + "|" + split, dataRulesEntryEntryidSet);
							}
						}
					}
				}

				// The role-to-datarules link is created at most once per role.
				Set<String> roleDataRulesFidSet = null == roleDataRulesFidMap
						|| null == roleDataRulesFidMap.get(roleId) ? new HashSet<>(0)
								: roleDataRulesFidMap.get(roleId);
				if (roleDataRulesFidSet.isEmpty()) {
					long t_perm_roledatarules_fid = genLongIdByTable("t_perm_roledatarules");
					t_perm_roledatarules_insertParamList
							.add(new Object[] { t_perm_roledatarules_fid,
									Long.valueOf(t_perm_datarulesFid),
									roleId,
									curTime,
									currUserId,
									curTime,
									currUserId
					});

					roleDataRulesFidSet.add(String.valueOf(t_perm_roledatarules_fid));
					roleDataRulesFidMap.put(roleId, roleDataRulesFidSet);
				}
			}

			// Deletion only collects prop entry ids; header, language and link rows are left
			// alone. Items with no known entry id are skipped but still mark their app and entity
			// as changed.
			if (null == delNewDrPrPermList || delNewDrPrPermList.isEmpty()) {

			} else {
				for (NewDrPrPerm newDrPrPerm : delNewDrPrPermList) {
					String appId = newDrPrPerm.getAppId();
					String entityNumber = newDrPrPerm.getEntityNumber();
					newDrChangeAppIdEntNumSet.add(appId + "|" + entityNumber);

					Set<String> fentyridSet = dataRulePropFentryIdMap.get(roleId + "|" + appId + "|"
							+ entityNumber + "|" + newDrPrPerm.getPropKey() + "|" + newDrPrPerm.getPropEntNum()
							+ "|" + newDrPrPerm.getDataRuleId());
					if (null == fentyridSet || fentyridSet.isEmpty()) {
						continue;
					}

					t_perm_datarule_prop_delEntryIdSet.addAll(fentyridSet);
				}
			}
		}

		return resultMap;
	}

	/**
	 * Id generation is keyed by table name, so each table gets ids from its own sequence.
	 */
	private static String genStringIdByTable(String tableName) {
		return DB.genStringId(tableName);
	}

	private static long genLongIdByTable(String tableName) {
		return DB.genLongId(tableName);
	}

}
