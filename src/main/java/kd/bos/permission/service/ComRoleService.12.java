package kd.bos.permission.service;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.ext.IPermExt;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.permission.log.helper.PermRoleLogHelper;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.ComRole;
import kd.bos.permission.model.perm.NewDrPerm;
import kd.bos.permission.model.perm.NewDrPrPerm;
import kd.bos.permission.model.perm.comrole.ComRoleFuncPerm;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.PermOperationReq;
import kd.bos.permission.model.perm.req.bat.aftersave.ComRoleAfterSaveReq;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.util.StringUtils;

public class ComRoleService extends CommonService implements IPermExt {
	private static final Log log = LogFactory.getLog(ComRoleService.class);

	@Override
	public PermResult save(PermOperationReq req) {
		String operationKey = req.getOperationKey();
		String entityNumber = req.getCurFormNum();
		DynamicObject[] dataEntities = req.getDataEntities();
		OperateOption option = req.getOption();
		if (null != dataEntities && dataEntities.length > 0) {
			// The operation runs only when there are entities, but saveExt runs either way.
			OperationServiceHelper.executeOperate(operationKey, entityNumber, dataEntities, option);
		}
		super.saveExt(req);
		return PermResult.ok();
	}

	@Override
	public PermResult afterMainEntitySave(PermOperationReq reqOri) {
		// The cast sits outside the try, so a request of another type fails with a
		// ClassCastException rather than a KDBizException.
		ComRoleAfterSaveReq req = (ComRoleAfterSaveReq) reqOri;
		Set<String> roleIdSet = req.getMainIdSet();
		try {
			if (null != roleIdSet && !roleIdSet.isEmpty()) {
				// 1、功能权限
				// 只有操作成功时才计算前后数据差异，后面需要用的
				Map<String, Map<String, Object>> roleIdSaveDiffMap = new HashMap<>(8);
				Map<String, Object> preDataMap = new HashMap<>(8);
				// The five steps run in this fixed order and stop at the first failure. A failed
				// step throws, so later steps, the cache clear and the logging are skipped. Steps
				// that already ran are not undone here.
				PermResult funPermResult = saveFuncPerm(req);
				if (!funPermResult.isOk()) {
					throw new KDBizException(funPermResult.getMsg());
				}

				// 2、加载项
				PermResult fpsResult = saveFps(req);
				if (!fpsResult.isOk()) {
					throw new KDBizException(fpsResult.getMsg());
				}

				// 3、字段权限
				PermResult fieldPermResult = saveFieldPerm(req);
				if (!fieldPermResult.isOk()) {
					throw new KDBizException(fieldPermResult.getMsg());
				}

				// 4、数据规则
				PermResult drResult = saveDr(req);
				if (!drResult.isOk()) {
					throw new KDBizException(drResult.getMsg());
				}

				// 5、管理组
				PermResult admGrpResult = saveRoleAdmGrp(req);
				if (!admGrpResult.isOk()) {
					throw new KDBizException(admGrpResult.getMsg());
				}

				// 最后再清缓存吧
				CacheMrg.clearAllCache();

				// 取保存前的角色数据
				String preDataMapStr = req.getPreDataMapStr();
				// Without a pre-save string, preDataMap stays empty and every diff is computed
				// against nothing.
				if (StringUtils.isNotEmpty(preDataMapStr)) {
					String uncompress = StrUtil.uncompress(preDataMapStr);
					ObjectMapper objectMapper = new ObjectMapper();
					preDataMap.putAll((Map) objectMapper.readValue(uncompress, Map.class));
				}

				// 保存后的角色数据
				Map<String, Object> afterDataMap = PermRoleLogHelper.commRoleEventImage(roleIdSet, true, true);

				Map<String, Set<Long>> roleUserIdSetMap = PermRoleHelper.getRoleUserIdSetMap(roleIdSet);
				for (String roleId : roleIdSet) {
					// A role with no users gives null here, which cancelShowFormOfSave accepts.
					Set<Long> roleUserIdSet = roleUserIdSetMap.get(roleId);
					this.cancelShowFormOfSave(roleIdSaveDiffMap, preDataMap, afterDataMap, roleId, roleUserIdSet);
				}

				PermLogReq permLogReq = req.getPermLogReq();
				this.saveOrDelPermLog(permLogReq, roleIdSet, roleIdSaveDiffMap, preDataMap);
			}

			// Runs even when there are no role ids.
			super.afterMainEntitySaveExt(req);
		} catch (Exception e) {
			// Every failure, including the step failures above, is logged with its stack trace and
			// rethrown as a new KDBizException that carries only the message.
			log.warn("ComRoleService.afterMainEntitySave error.", e);
			throw new KDBizException(e.getMessage());
		}

		return PermResult.ok();
	}

	/**
	 * 使对应角色关联的有效用户有关的已显示单据失效
	 * 
	 * @param roleIdSaveDiffMap
	 * @param preDataMap
	 * @param afterDataMap
	 * @param roleId
	 * @param roleUserIdSet
	 */
	@SuppressWarnings("unchecked")
	private void cancelShowFormOfSave(Map<String, Map<String, Object>> roleIdSaveDiffMap, Map<String, Object> preDataMap,
			Map<String, Object> afterDataMap, String roleId, Set<Long> roleUserIdSet) {
		try {
			Map<String, Object> saveDiffMap = this.getSaveDiffMap(roleId, preDataMap, afterDataMap);
			// 收集权限变更信息，后面记录权限日志时用的
			roleIdSaveDiffMap.put(roleId, saveDiffMap);
			if (!PermCommonUtil.isEnableAuthorityChangeNotice()) {
				return;
			}

			if (null == roleUserIdSet || CollectionUtils.isEmpty(roleUserIdSet)) {
				return;
			}

			// 功能权限相关变更
			List<ComRoleFuncPerm> delPermItem = (List<ComRoleFuncPerm>) saveDiffMap.get("delPermItem");
			List<ComRoleFuncPerm> updatePermItem = (List<ComRoleFuncPerm>) saveDiffMap.get("updatePermItem");
			if ((null != delPermItem && !delPermItem.isEmpty()) || (null != updatePermItem && !updatePermItem.isEmpty())) {
				// 所有需要的应用和单据都要清除
				PermCommonUtil.cancelShowForm(new ArrayList<>(roleUserIdSet), null, false);
			}

			// 数据权限变更
			List<NewDrPerm> delNewDrPerm = (List<NewDrPerm>) saveDiffMap.get("delNewDrPerm");
			List<NewDrPerm> addNewDrPerm = (List<NewDrPerm>) saveDiffMap.get("addNewDrPerm");
			List<NewDrPerm> updateNewDrPerm = (List<NewDrPerm>) saveDiffMap.get("updateNewDrPerm");
			List<NewDrPrPerm> delNewDrPrPerm = (List<NewDrPrPerm>) saveDiffMap.get("delNewDrPrPerm");
			List<NewDrPrPerm> addNewDrPrPerm = (List<NewDrPrPerm>) saveDiffMap.get("addNewDrPrPerm");
			List<NewDrPrPerm> updateNewDrPrPerm = (List<NewDrPrPerm>) saveDiffMap.get("updateNewDrPrPerm");

			// Data rule changes are keyed as "appId|entityNumber" so the six lists collapse to one
			// entry per app and form. For example, "a1|bill" becomes the single-entry map {"a1":
			// "bill"}. The split limit of 2 keeps everything after the first bar in the entity
			// part.
			Set<String> newDRAppEntityAllSet = new HashSet<>(16);
			if (!CollectionUtils.isEmpty(delNewDrPerm)) {
				newDRAppEntityAllSet.addAll(delNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(addNewDrPerm)) {
				newDRAppEntityAllSet.addAll(addNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(updateNewDrPerm)) {
				newDRAppEntityAllSet.addAll(updateNewDrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(delNewDrPrPerm)) {
				newDRAppEntityAllSet.addAll(delNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(addNewDrPrPerm)) {
				newDRAppEntityAllSet.addAll(addNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}
			if (!CollectionUtils.isEmpty(updateNewDrPrPerm)) {
				newDRAppEntityAllSet.addAll(updateNewDrPrPerm.stream().map(rule -> rule.getAppId() + "|" + rule.getEntityNumber()).collect(Collectors.toSet()));
			}

			if (!CollectionUtils.isEmpty(newDRAppEntityAllSet)) {
				List<Map<String, String>> newDRAppEntityList = newDRAppEntityAllSet.stream().map(x -> {
					String[] split = x.split("\\|", 2);
					Map<String, String> map = new HashMap<>(2);
					map.put(split[0], split[1]);
					return map;
				}).collect(Collectors.toList());
				PermCommonUtil.cancelShowForm(new ArrayList<>(roleUserIdSet), newDRAppEntityList, false);
			}
		} catch (Exception e) {
			log.warn("ComRoleService.cancelShowFormOfSave error", e);
		}
	}

	/**
	 * 保存操作权限日志
	 * 
	 * @param permLogReq
	 * @param roleIdSet
	 * @param roleIdSaveDiffMap
	 * @param preDataMap
	 */
	@SuppressWarnings("unchecked")
	public void saveOrDelPermLog(PermLogReq permLogReq, Set<String> roleIdSet, Map<String, Map<String, Object>> roleIdSaveDiffMap,
			Map<String, Object> preDataMap) {
		if (!PermCommonUtil.isEnablePermLog()) {
			return;
		}

		if (null == permLogReq || null == roleIdSet || roleIdSet.isEmpty() || null == roleIdSaveDiffMap || roleIdSaveDiffMap.isEmpty()) {
			return;
		}

		try {
			// id角色
			Map<String, Set<ComRole>> roleINameComRoleMap = PermRoleHelper.getRoleIdOrNumOrNameComRoleMap(roleIdSet, "id");
			// 存在实际修改的角色权限日志
			int size = roleIdSet.size();
			List<Map<String, Object>> list = new ArrayList<>(size);
			for (String roleId : roleIdSet) {
				// A busi type containing "_del" marks a deletion. A null busi type throws here,
				// and the outer catch only logs it, so no rows are written.
				boolean del = permLogReq.getBusiType().contains("_del");
				Set<ComRole> comRoles = roleINameComRoleMap.get(roleId);
				// Outside deletion, roles that can no longer be found are skipped.
				if (!del && (null == comRoles || comRoles.isEmpty())) {
					continue;
				}

				Map<String, Object> roleIdSaveDiff = roleIdSaveDiffMap.get(roleId);
				// Roles with no recorded diff produce no log row.
				if (null == roleIdSaveDiff || roleIdSaveDiff.isEmpty()) {
					continue;
				}

				String opItemId = roleId;
				String opItemName = "";
				String opItemNumber = "";
				if (del) {
					// 删除角色权限日志（这种情况comRoles可能为空，名称和编码取保存前的数据）
					Map<String, Object> preData = (Map<String, Object>) preDataMap.get(opItemId);
					if (null != preData && !preData.isEmpty()) {
						// Serializing and reading back turns the untyped map from the pre-save
						// JSON into a ComRole.
						ObjectMapper baseInfoMapper = new ObjectMapper();
						// 基础信息
						ComRole baseInfoDB_pre = null == preData.get("baseInfoDB") ? new ComRole()
								: baseInfoMapper.readValue(baseInfoMapper.writeValueAsString(preData.get("baseInfoDB")), ComRole.class);
						if (null != baseInfoDB_pre) {
							opItemName = baseInfoDB_pre.getName();
							opItemNumber = baseInfoDB_pre.getNumber();
						}
					}
				} else {
					Optional<ComRole> first = comRoles.stream().findFirst();
					ComRole comRole = first.get();
					if (null == comRole) {
						// 理论上不会进来
						continue;
					}
					opItemName = comRole.getName();
					opItemNumber = comRole.getNumber();
				}

				Map<String, Object> map = new HashMap<>(20);
				// The number is either supplied by the caller or generated freshly for each row.
				map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber());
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
				// The diff is compressed with StrUtil, the counterpart of the uncompress applied
				// to the pre-save data.
				String saveDiffStr = StrUtil.compress(new ObjectMapper().writeValueAsString(roleIdSaveDiff));
				map.put("diff_content", saveDiffStr);
				// Operator and org come from the current request context, not from permLogReq.
				map.put("oper_id", RequestContext.get().getCurrUserId());
				map.put("oper_org_id", RequestContext.get().getOrgId());
				map.put("oper_time", permLogReq.getOperTime());
				map.put("client_type", permLogReq.getClientType());
				map.put("client_ip", permLogReq.getClientIp());
				map.put("client_name", permLogReq.getClientType());
				list.add(map);
			}

			// The log is submitted even when every role was skipped and the list is empty.
			BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);
			BDLogHelper.addBDLog(info);
		} catch (Exception e) {
			// Logging errors are swallowed, so they never affect the save result.
			log.warn("ComRoleService.saveOrDelPermLog error, roleIdSet:{}", JSON.toJSONString(roleIdSet), e);
		}
	}

}
