/*
 * Implements the user service API around the bos_user entity and its related entities. It writes
 * users through platform form operations, answers organisation-based people queries, reads user
 * attributes, synchronises business partner users, and maintains positions, report relations and
 * passwords. Write methods either record outcomes on the UserParam objects they were given or, for
 * positions and report relations, return maps of messages in which an empty string marks success.
 * People queries first resolve an organisation, which for some query types falls back to the
 * user's main department. They then climb or descend the organisation tree through helpers that
 * share the caller's result list and PersonQueryParam, whose break lists prune people and
 * organisations along the way. The class keeps no instance state; what it shares is static
 * constants and the logger.
 */
package kd.bos.permission.service;

import com.alibaba.fastjson.JSONObject;

import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.operate.webapi.AbstractOperateWebApi;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.IUserService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.PersonQueryParam;
import kd.bos.permission.model.PersonQueryType;
import kd.bos.permission.model.Position;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.UserServiceUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.EncryptUtils;
import kd.bos.util.PasswordEncryptUtil;

import org.apache.commons.collections.MapUtils;

/**
 * 人员操作API
 *
 */
public class UserServiceImpl implements IUserService {

    /**
     * 系统类型
     **/
    private static final String SYSTEM_TYPE = "bos-mservice-permission";

    /**
     * Property paths into the entryentity position rows of bos_user, used as QFilter fields by the
     * people queries.
     */
    private static final String PROP_ENTRYENTITY_DPT = "entryentity.dpt";
    private static final String PROP_ENTRYENTITY_ISINCHARGE = "entryentity.isincharge";
    private static final String PROP_ENTRYENTITY_ISPARTJOB = "entryentity.ispartjob";

    private static final String PROP_ENABLE = "enable";

    /**
     * Raw column names read by the SQL in getUsersIdByOrgIds; they also serve as keys of the row
     * maps that buildUsersOfOrg, getUserIdsByCondition and isManager read back.
     */
    private static final String F_DPTID = "fdptid";
    private static final String FID = "fid";
    private static final String F_ISINCHARGE = "fisincharge";
    private static final String F_ENABLE = "fenable";

    /**
     * Permission item ids on bos_bizpartneruser. The view item is checked for
     * getBizPartnerUserInfo and also drives its data rule; the modify item is checked for
     * updateBizPartnerUserInfo.
     */
    private static final String BOS_BIZPARTNERUSER_VIEW_PERMITERM = "47150e89000000ac";
    private static final String BOS_BIZPARTNERUSER_MODIFY_PERMITERM = "4715a0df000000ac";
    public static final String ENTITY_BIZPARTNERUSER = "bos_bizpartneruser";

    /**
     * Change-log entity from which getBizPartnerUserInfo collects the phones of users to report as
     * deleted.
     */
    public static final String entityID_userChange = "bos_userchange";
    /**
     * Field names and response keys used by the business partner sync methods; the user.* paths
     * reach the user referenced from a bos_bizpartneruser record.
     */
    private static final String NUMBER = "number";
    private static final String CHANGETIME = "changetime";
    private static final String TIMESTAMP = "timestamp";
    private static final String USERTYPE = "usertype";
    private static final String USER_USERTYPE = "user.usertype";
    private static final String USER_EID = "user.eid";
    private static final String BIZPARTNER_NUMBER = "bizpartner.number";
    private static final String PARTNER_TYPE = "partnerType";
    private static final String PARTNER_EID = "partnerEid";
    private static final String PARTNER_USERS = "partnerUsers";
    private static final String ORG_ID = "orgId";
    private static final String PHONE = "phone";
    private static final String DPTID = "dptid";

    private static Log log = LogFactory.getLog(UserServiceImpl.class);
    /**
     * 汇报关系相关
     */
    private static final String BOS_POSITION = "bos_position";

    /**
     * Field names of bos_position, bos_reportrelation and bos_reporttype, plus the keys expected
     * in the maps passed to addOrUpdatePosition and addOrUpdateReportRelation.
     */
    private static final String BOS_REPORT_RELATION = "bos_reportrelation";
    private static final String POSITION_ID = "position.id";
    private static final String DPT_ID = "dpt.id";
    private static final String REMARKS = "remarks";
    private static final String ISMAINPOSIITON = "ismainposition";
    private static final String BOS_REPORT_TYPE = "bos_reporttype";
    private static final String REPORT_TYPE = "reporttype";
    private static final String REPORT_TYPE_ID = "reporttype.id";
    private static final String TYPEID = "typeid";
    private static final String POSITIONID = "positionid";
    private static final String SUPPOSITIONID = "suppositionid";
    private static final String SUPERIORPOSITIONID = "superiorposition.id";
    private static final String SUPPOSITION = "superiorposition";
    // 内置汇报类型：默认汇报关系
    private static final long PRESET_TYPE_ID = 1690596074244322304L;

    /**
     * 人员属性
     **/
    private static final String[] PROPERTIES = {"id", "number", "name", "username", "phone", "gender", "usertype",
            "birthday", "idcard", "picturefield", "email", "eid", "useropenid", "tid", "fuid", PROP_ENABLE, "status",
            "isactived", "isregisted", "source", "pswstrategy", "sortnumber", "idtype"};
    /**
     * 人员岗位属性
     **/
    private static final String[] JOB_PROPERTIES = {"seq", "ispartjob", "dpt", "position",
            "isincharge", "superior", "post"};
    /**
     * 用户默认组织实体
     */
    private static final String ENTITY_USER_DEFAULT_ORG = "bas_userdefaultorg";

    /**
     * Built-in avatar paths that getUserAvatarPath returns unchanged for users of type "7", even
     * when a full URL is requested.
     */
    public static final String AVATAR_ADMIN = "/icons/pc/other/superAdministrators_38_38.png";
    public static final String AVATAR_COSMIC_AD = "/private/universe_ad.png";
    public static final String AVATAR_SUPER_AD = "/private/super_ad.png";
    public static final String AVATAR_AUDIT_AD = "/private/audit_ad.png";
    public static final String AVATAR_SAFE_AD = "/private/safe_ad.png";

    /**
     * Base types returned by getUserBaseTypeByIds; 300 is used when one user has rows of both the
     * internal and the external kind.
     */
    public static final int INTERNAL_USERTYPE = 100;
    public static final int EXTERNAL_USERTYPE = 200;
    public static final int INTERNAL_AND_EXTERNAL_USERTYPE = 300;

    /**
     * open_apiservice_new holds the open API service records whose org_author_filter flag decides
     * whether checkOpenApiPermission enforces a check; pswhisstr is the user field holding the
     * comma-separated password history.
     */
    private static final String ENTITY_KEY_OPEN_API_SERVICE_NEW = "open_apiservice_new";
    private static final String ORG_AUTHOR_FILTER = "org_author_filter";
    private static final String PSWHISSTR = "pswhisstr";

    /**
     * 【新增】人员<br/>
     * 密码取租户默认密码
     *
     * @param userList 人员操作参数
     */
    @Override
    public void add(List<UserParam> userList) {
        // Both add and update pass the list straight to addOrUpdate, so this method itself draws
        // no line between new and existing users.
        addOrUpdate(userList);
    }

    /**
     * 【修改】人员
     *
     * @param userList 人员操作参数
     */
    @Override
    public void update(List<UserParam> userList) {
        addOrUpdate(userList);
    }

    /**
     * 【删除】人员
     *
     * @param userList 人员操作参数
     */
    @Override
    public void delete(List<UserParam> userList) {
        // An empty list returns at once, so no operation runs and no message is written.
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }
        // Runs the bos_user delete operation once for all listed ids. Users with a zero id get an
        // error on their UserParam and are left out of the batch.
        execute(userList, "delete");
    }

    /**
     * 【启用】人员
     *
     * @param userList 人员操作参数
     */
    @Override
    public void enable(List<UserParam> userList) {
        enable(userList, true);
    }

    /**
     * 【停用】人员
     *
     * @param userList 人员操作参数
     */
    @Override
    public void disable(List<UserParam> userList) {
        enable(userList, false);
    }

    /**
     * 【启用】出口用户
     *
     * @param userList 人员操作参数
     */
    @Override
    public void enableUser(List<UserParam> userList) {
        enableUser(userList, true);
    }

    /**
     * 【停用】出口用户
     *
     * @param userList 人员操作参数
     */
    @Override
    public void disableUser(List<UserParam> userList) {
        enableUser(userList, false);
    }

    /**
     * 申请启停用人员 ：将一群人员的 [启用]/[停用]
     *
     * @param userList 人员操作参数
     * @param isEnable 是否启用
     */
    private void enable(List<UserParam> userList, boolean isEnable) {
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }
        // The flag only picks the operation key, enable or disable. The shared batch executor does
        // the rest, so both entry points report failures the same way.
        execute(userList, isEnable ? "enable" : "disable");
    }

    /**
     * 启停用出口用户
     *
     * @param userList 人员操作参数
     * @param isEnable 是否启用
     */
    private void enableUser(List<UserParam> userList, boolean isEnable) {
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }
        // Same batch path as enable, but with the subscriberenable and subscriberdisable operation
        // keys of bos_user.
        execute(userList, isEnable ? "subscriberenable" : "subscriberdisable");
    }

    /**
     * 与人事云集成时,将用户纳入平台管理范畴
     *
     * @param userList 人员操作参数
     */
    @Override
    public void enableHR(List<UserParam> userList) {
        enableHR(userList, true);
    }

    /**
     * 与人事云集成时,停用人员时用户信息变更
     *
     * @param userList 人员操作参数
     */
    @Override
    public void disableHR(List<UserParam> userList) {
        enableHR(userList, false);
    }

    /**
     * 与人事云集成时,将用户纳入或移出平台管理范畴
     *
     * @param userList 人员操作参数
     * @param isEnable 是否启用
     */
    private void enableHR(List<UserParam> userList, boolean isEnable) {
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }

        // Each user is saved separately through the form web API with a fresh data map that
        // carries only the id and the source, so one failing user does not stop the rest.
        long userId;
        for (UserParam userParam : userList) {
            Map<String, Object> dataMap = new HashMap<>();
            userId = userParam.getId();
            // For a zero param id, the id is looked up in the newly created map, which is still
            // empty, so the user ends in the ID-required error and is skipped.
            if (userId == 0) {
                Object pk = dataMap.get("id");
                if (StringUtils.isBlank(pk) || Long.parseLong(pk.toString()) == 0) {
                    UserServiceUtils.genErrorMsg(userParam,
                            ResManager.loadKDString("人员ID不能为空", "UserServiceImpl_0", SYSTEM_TYPE));
                    continue;
                }
            } else {
                dataMap.put("id", userId);
            }

            // Enabling marks the source as HR; disabling writes an empty source.
            if (isEnable) {
                dataMap.put("source", "HR");
            } else {
                dataMap.put("source", "");
            }

            // On success the saved pk is written back into the param id; on failure the message is
            // attached to the param.
            execute(userParam, dataMap, "save");
        }
    }

    /**
     * 前置条件：用户已存在
     * 【修改】【部门】【岗位】，支持修改特定字段，字段如下： 岗位信息标签 岗位序号 岗位名称 隶属部门
     * 是否主管 是否兼职 直接上级 岗位类型
     *
     * @param userList 人员操作参数
     */
    @Override
    public void updatePosition(List<UserParam> userList) {
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }

        // The caller's own data map is sent and may be changed here, since the param id is written
        // into it.
        for (UserParam userParam : userList) {
            Map<String, Object> dataMap = userParam.getDataMap();
            // Missing field data is an error for that user only; the loop moves on.
            if (dataMap == null || dataMap.isEmpty()) {
                UserServiceUtils.genErrorMsg(userParam,
                        ResManager.loadKDString("人员信息不能为空", "UserServiceImpl_1", SYSTEM_TYPE));
                continue;
            }

            // A non-zero param id wins and overwrites any id in the map, so param id 5 with map id
            // 9 saves user 5. With param id 0, the map id must be present and non-zero; "123"
            // passes as is. A non-numeric map id makes Long.parseLong throw, and this loop does
            // not catch it.
            long userId = userParam.getId();
            if (userId == 0) {
                Object pk = dataMap.get("id");
                if (StringUtils.isBlank(pk) || Long.parseLong(pk.toString()) == 0) {
                    UserServiceUtils.genErrorMsg(userParam,
                            ResManager.loadKDString("人员ID不能为空", "UserServiceImpl_0", SYSTEM_TYPE));
                    continue;
                }
            } else {
                dataMap.put("id", userId);
            }

            // Each user goes through the save operation on its own, so results are per user.
            execute(userParam, dataMap, "save");
        }
    }

    /**
     * 执行用户操作并输出操作结果
     *
     * @param userParam 用户入参参数
     * @param dataMap   用户参数
     * @param operation 操作
     */
    private void execute(UserParam userParam, Map<String, Object> dataMap, String operation) {
        // Packs the field map under data and an empty option map under option, the request shape
        // handed to the form web API.
        JSONObject dataPack = new JSONObject();
        dataPack.put("data", dataMap);

        // 操作参数
        Map<String, Object> optionMap = new HashMap<>(1);
        dataPack.put("option", optionMap);

        // Looks up the web API bound to this operation key on the bos_user entity type; initialize
        // must run before execute.
        AbstractOperateWebApi webApi = FormMetadataCache.getFormOperationApi(
                (FormMetadataCache.getFormConfig("bos_user").getEntityTypeId()), operation);

        webApi.initialize("bos_user", dataPack);
        try {
            // Any exception from the call or the result handling turns into an error message on
            // this one param.
            ApiResult result = webApi.execute();
            if (result == null) {
                UserServiceUtils.genNoResultErrorMsg(userParam);
            } else if (result.getSuccess()) {
                Object resultData = result.getData();
                if (resultData instanceof OperationResult) {
                    OperationResult operResult = (OperationResult) resultData;
                    // After a successful save, the first successful pk becomes the param id, so an
                    // add can report the new user's id back. A successful result with an empty pk
                    // list leaves the id as it was.
                    List<Object> pkIds = operResult.getSuccessPkIds();
                    if (Utils.isListNotEmpty(pkIds)) {
                        Object pkId = pkIds.get(0);
                        if (pkId == null) {
                            UserServiceUtils.genErrorMsg(userParam,
                                    ResManager.loadKDString("新增人员ID为null", "UserServiceImpl_2", SYSTEM_TYPE));
                        } else {
                            userParam.setId(Long.parseLong(pkId.toString()));
                        }
                    }
                }
            } else {
                // The failure message is taken, in order, from the result message, then the first
                // validation or error info, then the operation result's own message.
                String msg = result.getMessage();

                if (StringUtils.isBlank(msg) && result.getData() != null) {
                    OperationResult opRes = (OperationResult) result.getData();
                    List<IOperateInfo> validateInfos = opRes.getAllErrorOrValidateInfo();
                    if (Utils.isListEmpty(validateInfos)) {
                        msg = opRes.getMessage();
                    } else {
                        msg = validateInfos.get(0).getMessage();
                    }
                }
                UserServiceUtils.genErrorMsg(userParam, msg);
            }
        } catch (Exception e) {
            UserServiceUtils.genErrorMsg(userParam, e.getMessage());
        }
    }

    /**
     * 执行API并返回结果（编辑模式）
     *
     * @param userList  入参列表
     * @param operation 操作
     */
    private void execute(List<UserParam> userList, String operation) {
        // Sorts the params into a list of ids to send and a map from id back to param, so per-id
        // failures in the result reach the right caller object. A zero id fails at once. If the
        // same id appears twice it is sent twice, and the map keeps the later param.
        int count = userList.size();
        List<Long> ids = new ArrayList<>(count);
        Map<Long, UserParam> userParamMap = new HashMap<>(count);
        long userId;
        for (UserParam userParam : userList) {
            userId = userParam.getId();
            if (userId == 0) {
                UserServiceUtils.genErrorMsg(userParam,
                        ResManager.loadKDString("请设置ID参数", "UserServiceImpl_3", SYSTEM_TYPE));
                continue;
            }
            ids.add(userId);
            userParamMap.put(userId, userParam);
        }
        // When every param had a zero id, nothing is executed.
        if (ids.isEmpty()) {
            return;
        }
        try {
            // The option variables are set to the string "true", and the operation runs once for
            // the whole id array through OperationServiceHelper.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            // 跳过数据权限校验
            operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("skipCheckSpecialDataPermission",
                    String.valueOf(Boolean.TRUE));

            OperationResult result = OperationServiceHelper.executeOperate(operation, "bos_user",
                    ids.toArray(new Long[0]), operateOption);

            // A null result or an exception fails every user sent.
            if (result == null) {
                log.info("执行人员操作[" + operation + "]失败：执行结果为空");
                userParamMap.values().forEach(UserServiceUtils::genNoResultErrorMsg);
                return;
            }

            // A successful result writes nothing to the params; only a failed result is split out
            // per id by UserServiceUtils.genOperationResult.
            if (!result.isSuccess()) {
                UserServiceUtils.genOperationResult(result, userParamMap);
            }
        } catch (Exception e) {
            log.warn("执行人员操作[" + operation + "]失败：" + e.getMessage(), e);
            userParamMap.values().forEach(userParam -> UserServiceUtils.genErrorMsg(userParam, e.getMessage()));
        }
    }

    /**
     * 【查看】人员相关信息 包括人员的基本信息以及岗位信息
     *
     * @param userIds 人员id
     * @return 人员相关信息
     */
    @Override
    public List<Map<String, Object>> get(List<Long> userIds) {
        // Null property arrays make the full call fall back to PROPERTIES and JOB_PROPERTIES.
        return get(userIds, null, null);
    }

    /**
     * 【查看】人员相关信息 包括人员的基本信息以及岗位信息
     *
     * @param userIds       人员id
     * @param properties    人员属性
     * @param jobProperties 人员岗位属性
     * @return 人员相关信息
     */
    @Override
    public List<Map<String, Object>> get(List<Long> userIds, String[] properties, String[] jobProperties) {
        // 1),根据入参内容，准备返回的人员基本属性
        if (Utils.isListEmpty(userIds)) {
            // No ids yields an empty list and no load.
            return new ArrayList<>(0);
        }
        if (properties == null || properties.length == 0) {
            // 未指定查询字段，则使用默认
            properties = PROPERTIES;
        }
        if (jobProperties == null || jobProperties.length == 0) {
            // 未指定查询字段，则使用默认
            jobProperties = JOB_PROPERTIES;
        }

        // A blank bos_user object is made only to obtain the entity type that load needs.
        DynamicObject userTypeObj = BusinessDataServiceHelper.newDynamicObject("bos_user");
        // 2),查询人员对象
        final DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(new Long[userIds.size()]),
                userTypeObj.getDataEntityType());
        List<Map<String, Object>> dataList = new ArrayList<>(userArr.length);// 准备返回的结果列表
        // 3),遍历填充结果
        Map<String, Object> userMap = null;
        // Each user map holds exactly the requested property names, read by name from the loaded
        // object.
        for (DynamicObject userObj : userArr) {
            userMap = new HashMap<>(properties.length);
            for (String proName : properties) {
                userMap.put(proName, userObj.get(proName));
            }

            // 4),填充人员岗位明细
            final DynamicObjectCollection posCol = userObj.getDynamicObjectCollection("entryentity");
            if (Utils.isListNotEmpty(posCol)) {
                List<Map<String, Object>> posList = new ArrayList<>();
                // 遍历本人对应的多个岗位数据包
                Map<String, Object> posMap = null;
                // Each position map gets the entry pk under id first; an id in jobProperties is
                // skipped so that value is not overwritten.
                for (DynamicObject posObj : posCol) {
                    posMap = new HashMap<>();
                    // 默认包含明细id
                    posMap.put("id", posObj.getPkValue());
                    // 填充明细其他属性
                    for (String posProName : jobProperties) {
                        if ("id".equals(posProName)) {
                            // id 已经存在，故忽略
                            continue;
                        }
                        posMap.put(posProName, posObj.get(posProName));
                    }
                    posList.add(posMap);
                }

                // 组合结果，准备多个岗位数据
                userMap.put("entryentity", posList);
            }

            // 5),最终挂载到返回的结果集
            dataList.add(userMap);
        }

        return dataList;
    }

    /**
     * 【查询】人员 岗位信息
     *
     * @param userIds 人员id
     * @return 人员岗位明细信息
     */
    @Override
    public List<Map<String, Object>> getPosition(List<Long> userIds) {
        // Reuses get with just id and name as user properties, so the maps carry little besides
        // the position entries.
        return get(userIds, new String[]{"id", "name"}, JOB_PROPERTIES);
    }

    /**
     * 【获取】可发起人员,包括 全部人员 全部启用人员 指定组织下的全部人员 指定组织下全部的启用人员 所在组织的负责人 直接岗位的负责人
     *
     * @param orgId           组织id
     * @param userId          人员id
     * @param queryType       查询类型
     * @param resultList      结果集合
     * @return 操作结果,若为空表示操作成功，否则表示失败信息
     */
    @Override
    @Deprecated
    public String getPerson(long orgId, long userId, PersonQueryType queryType, List<Long> resultList) {
        // Wraps getPerson(PersonQueryParam): it copies the arguments into a param, appends the
        // found ids to the caller's list and returns the param's error message, which is an empty
        // string on success.
        log.info(String.format("获取人员的参数：组织[%s] 人员[%s] 查询类型[%s]", orgId, userId, queryType));
        // Without a list to fill, the call returns a message and queries nothing.
        if (resultList == null) {
            String resultMsg = ResManager.loadKDString("查询结果对象为空", "UserServiceImpl_4", SYSTEM_TYPE);
            log.info(resultMsg);
            return resultMsg;
        }
        PersonQueryParam personQueryParam = new PersonQueryParam();
        personQueryParam.setOrgId(orgId);
        personQueryParam.setUserId(userId);
        personQueryParam.setQueryType(queryType);
        // Only the manager-of-org type turns on the upward search; other types keep the param's
        // default.
        if (queryType != null && queryType.getValue() == PersonQueryType.MANAGER_OF_ORG.getValue()) {
            // 从该组织对应的负责人获取（若没有负责人，按照组织层级从下到上继续查询负责人）
            personQueryParam.setQuerySuperior(true);
        }
        resultList.addAll(this.getPerson(personQueryParam));
        return personQueryParam.getErrorMsg();
    }

    /**
     * 【获取】可发起人员,包括 全部人员 全部启用人员 指定组织下的全部人员 指定组织下全部的启用人员 所在组织的负责人 直接岗位的负责人<br/>
     * 以及人员所在组织的平级人员<br/>
     * 人员的直接下级<br/>
     * 人员所在组织的直接上级(一级)<br/>
     * 人员所在公司的下级<br/>
     * 示例如下：<br/>
     * 《1》查询指定组织下的部门领导设置为 orgId:王者荣耀 queryType:MANAGER_OF_ORG<br/>
     * MANAGER_OF_ORG 指定部门领导和直接岗位负责人都为李白<br/>
     *
     * @param personQueryParam 获取人员的参数
     * @return 人员Id集合
     */
    @Override
    public List<Long> getPerson(PersonQueryParam personQueryParam) {
        // A null param is rejected with an exception rather than a message.
        if (personQueryParam == null) {
            throw new KDBizException(ResManager.loadKDString("获取人员信息的参数不能为空", "UserServiceImpl_5", SYSTEM_TYPE));
        }
        long orgId = personQueryParam.getOrgId();
        long userId = personQueryParam.getUserId();
        boolean includeMultipleUserTypes = personQueryParam.isIncludeMultipleUserTypes();
        PersonQueryType queryType = personQueryParam.getQueryType();
        log.info(String.format(
                "获取人员信息的参数：组织[%s] 人员[%s] 查询类型[%s] " + "是否逐级往上级查询[%s] " + "查询人员是否包括多类型的情况[%s]", orgId, userId, queryType,
                personQueryParam.isQuerySuperior(), includeMultipleUserTypes));
        // resultMsg stays empty on success. Every failing branch sets it, and the finally block
        // logs either the failure or the count.
        String resultMsg = "";

        List<Long> resultList = new ArrayList<>();
        // A null query type returns an empty list with the message stored on the param.
        if (queryType == null) {
            resultMsg = ResManager.loadKDString("查询类型不能为空", "UserServiceImpl_6", SYSTEM_TYPE);
            personQueryParam.setErrorMsg(resultMsg);
            return resultList;
        }
        try {
            switch (queryType) {
                case ALL:
                    resultList.addAll(this.getAllPerson(false, includeMultipleUserTypes));
                    break;
                case ALL_INCLUDE_DISABLE:
                    resultList.addAll(this.getAllPerson(true, includeMultipleUserTypes));
                    break;
                case ALL_OF_ORG:
                    // Organisation-scoped types need an explicit orgId; isOrgParamEmpty stores the
                    // message on the param and the branch copies it.
                    if (this.isOrgParamEmpty(orgId, personQueryParam)) {
                        resultMsg = personQueryParam.getErrorMsg();
                        break;
                    }
                    // Enabled users of exactly this organisation, without a managers-only
                    // restriction.
                    resultList.addAll(this.getPerson(orgId, false, false, false, includeMultipleUserTypes));
                    break;
                case ALL_OF_ORG_INCLUDE_SUB:
                    if (this.isOrgParamEmpty(orgId, personQueryParam)) {
                        resultMsg = personQueryParam.getErrorMsg();
                        break;
                    }
                    // Same as the branch above, but over the organisation and its subordinate
                    // organisations.
                    resultList.addAll(this.getPerson(orgId, false, true, false, includeMultipleUserTypes));
                    break;
                case ALL_OF_EQUATIVE:
                    // An orgId of 0 falls back to the user's main department. If the user has
                    // none, the branch fails with the organisation-required message.
                    orgId = this.checkOrgParam(orgId, userId);
                    if (orgId == 0) {
                        resultMsg = this.getOrgEmptyErrorMsg();
                        personQueryParam.setErrorMsg(resultMsg);
                        break;
                    }
                    resultMsg = this.getUsersOfEqualLevel(personQueryParam, resultList);
                    // userId is a long, so this call resolves to remove(Object) on the boxed
                    // value. It drops the first occurrence of the user's own id, not an element by
                    // index.
                    resultList.remove(userId);
                    break;
                case ALL_OF_SUBORDINATE:
                    // Subordinates are keyed on the person, so a user id is required.
                    if (userId == 0) {
                        resultMsg = ResManager.loadKDString("人员ID参数未设置", "UserServiceImpl_7", SYSTEM_TYPE);
                        personQueryParam.setErrorMsg(resultMsg);
                        break;
                    }
                    // An empty org list makes getSubordinate look at every organisation the user
                    // heads; filter mode 0 keeps both managers and non-managers.
                    List<Long> orgIds = new ArrayList<>(1);
                    // 未指定组织时，下级人员查询基于该人员的所有岗位
                    if (orgId != 0) {
                        orgIds.add(orgId);
                    }
                    resultMsg = this.getSubordinate(orgIds, userId, resultList, 0);
                    break;
                case MANAGER_OF_SUPERIOR:
                    // The list only records which organisation supplied the managers; its content
                    // is not used further here.
                    List<Long> orgOfManagerList = new ArrayList<>();
                    resultMsg = this.getSuperior(personQueryParam, resultList, orgOfManagerList);
                    break;
                case MANAGER_OF_INDIRECT_SUPERIOR:
                    resultMsg = this.getIndirectSuperior(personQueryParam, resultList);
                    break;
                case MANAGER_OF_ORG:
                    if (this.isOrgParamEmpty(orgId, personQueryParam)) {
                        resultMsg = personQueryParam.getErrorMsg();
                        break;
                    }
                    // 获取当前组织的部门领导
                    resultList.addAll(this.getManagerOfOrg(personQueryParam));
                    break;
                case ALL_OF_INDIRECT_SUBORDINATE:
                    // This type is accepted but answered with a message and an empty list.
                    resultMsg = ResManager.loadKDString("暂不支持查询", "UserServiceImpl_8", SYSTEM_TYPE);
                    break;
                default:
                    break;
            }
        } finally {
            // The finally block only logs; it changes neither the list nor the message.
            if (StringUtils.isNotBlank(resultMsg)) {
                log.info(String.format("获取人员失败[%s]：%s", queryType, resultMsg));
            } else {
                int count = resultList.size();
                if (count == 0) {
                    log.info(String.format("获取人员[%s]结果为：人数[0]", queryType));
                } else {
                    log.info(String.format("获取人员[%s]结果为：人数[%s] 人员[%s] ", queryType, count, resultList.get(0)));
                }
            }
        }

        // The param's errorMsg ends up equal to resultMsg, replacing any message a helper stored
        // earlier, so an empty string here means success.
        personQueryParam.setErrorMsg(resultMsg);

        // Break users are removed from the result of every query type at the end; removeAll drops
        // every occurrence.
        List<Long> breakUserIds = personQueryParam.getBreakUserIds();
        if (Utils.isListNotEmpty(breakUserIds)) {
            resultList.removeAll(breakUserIds);
        }
        return resultList;
    }

    /**
     * Returns true and stores the message on the param when orgId is 0.
     */
    private boolean isOrgParamEmpty(long orgId, PersonQueryParam personQueryParam) {
        if (orgId == 0) {
            String resultMsg = ResManager.loadKDString("组织ID参数未设置", "UserServiceImpl_9", SYSTEM_TYPE);
            personQueryParam.setErrorMsg(resultMsg);
            return true;
        }
        return false;
    }

    private String getOrgEmptyErrorMsg() {
        return ResManager.loadKDString("请设置组织ID参数，且设置人员的主职部门。", "UserServiceImpl_10", SYSTEM_TYPE);
    }

    /**
     * Resolves a missing organisation to the user's main department. The result can still be 0
     * when the user has no main job, so callers test it again.
     */
    private long checkOrgParam(long orgId, long userId) {
        if (orgId == 0) {
            orgId = this.getUserMainOrgId(userId);
        }
        return orgId;
    }

    /**
     * 获取系统中的全部人员
     *
     * @param isIncludeDisable          是否包括已禁用人员
     * @param includeMultipleUserTypes 查询人员是否包括多类型的情况
     * @return 人员Id集合
     */
    private List<Long> getAllPerson(boolean isIncludeDisable, boolean includeMultipleUserTypes) {
        // With includeMultipleUserTypes, the type filter comes from
        // UserUtils.getUserTypeLikeFilter; otherwise the user type must equal "1" exactly.
        QFilter filter;
        if (includeMultipleUserTypes) {
            filter = UserUtils.getUserTypeLikeFilter("1");
        } else {
            filter = new QFilter(USERTYPE, "=", "1");
        }

        // Disabled users are excluded unless asked for.
        if (!isIncludeDisable) {
            QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
            filter = filter.and(enableFilter);
        }

        return this.getPerson(filter);
    }

    /**
     * 获取指定组织下的关联人员
     *
     * @param orgId                     组织id
     * @param isIncludeDisable          是否包括已禁用人员
     * @param isIncludeSubOrg           是否包括下级组织的人员
     * @param isManager                 是否只获取部门领导(负责人)
     * @param includeMultipleUserTypes 查询人员是否包括多类型的情况
     * @return 人员id集合
     */
    private List<Long> getPerson(long orgId, boolean isIncludeDisable, boolean isIncludeSubOrg, boolean isManager,
                                 boolean includeMultipleUserTypes) {
        // Builds one filter from user type, enabled state, organisation and the managers-only
        // flag, and hands it to getPerson(QFilter).
        QFilter filter;
        if (includeMultipleUserTypes) {
            filter = UserUtils.getUserTypeLikeFilter("1");
        } else {
            filter = new QFilter(USERTYPE, "=", "1");
        }

        if (!isIncludeDisable) {
            QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
            filter = filter.and(enableFilter);
        }

        // An orgId of 0 adds no organisation condition at all, so the query spans every
        // organisation.
        if (orgId != 0) {
            QFilter orgFilter = null;
            // With subordinates, the department must be in the list from
            // OrgUnitServiceHelper.getAllSubordinateOrgs for view 1; otherwise it must equal
            // orgId.
            if (isIncludeSubOrg) {
                // 包含下级组织的人员，则需要获取所有的下级组织
                orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", OrgUnitServiceHelper
                        .getAllSubordinateOrgs(1L, Collections.singletonList(orgId), true));
            } else {
                orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "=", orgId);
            }
            filter = filter.and(orgFilter);
        }

        // Managers-only adds a condition on the in-charge flag of the position entry.
        if (isManager) {
            QFilter managerFilter = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE);
            filter = filter.and(managerFilter);
        }

        return this.getPerson(filter);
    }

    /**
     * 获取人员
     *
     * @param filter 查询过滤条件
     * @return 人员id集合
     */
    private List<Long> getPerson(QFilter filter) {
        // Selects only id from bos_user and returns the ids in the order the query yields them; no
        // match yields a new empty list.
        QFilter[] filters = {filter};
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id", filters);

        if (Utils.isListEmpty(userCol)) {
            return new ArrayList<>(0);
        }

        List<Long> userIds = new ArrayList<>(userCol.size());
        for (DynamicObject userObj : userCol) {
            userIds.add(userObj.getLong("id"));
        }

        return userIds;
    }

    /**
     * 获取下级同仁，包括 负责的部门(组织)及下属部门的人员，下级指直接上级是指定人员的关联人员
     *
     * @param baseOrgIds      基准组织id(需要过滤的组织)
     * @param userId          人员id
     * @param subordinateIds  结果对象(返回的下属人员)
     * @param mangerFilterMode 负责人过滤方式, 0：不过滤，1：只取部门负责人，2：排除部门负责人
     * @return 执行结果的错误消息，若无，则为空
     */
    private String getSubordinate(List<Long> baseOrgIds, long userId, List<Long> subordinateIds, int mangerFilterMode) {

        // 准备过滤条件
        // 1,准备基本条件，直接上级为指定userId的，且为在职人员
        QFilter enableFilter = new QFilter("user." + PROP_ENABLE, "=", Boolean.TRUE);
        // Step one collects enabled users whose position row names userId as direct superior; the
        // contains check keeps each id once.
        QFilter superiorFilter = new QFilter("superior", "=", userId);
        QFilter[] filters = new QFilter[]{enableFilter, superiorFilter};

        // 查询直接上级为指定人员的岗位
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "kd.bos.permission.service.UserServiceImpl.getSubordinate", "bos_userposition", "user",
                filters, "")) {
            for (Row row : ds) {
                long subUserId = row.getLong("user");

                // 去重
                if (subordinateIds.contains(subUserId)) {
                    continue;
                }
                subordinateIds.add(subUserId);
            }
        }

        // 以上条件，返回的可能只是有汇报关系的人，故处理指定主管岗位的人
        // 2，按指定机构过滤：准备基本条件
        QFilter isinchargeilter = new QFilter("isincharge", "=", Boolean.TRUE);
        // Step two finds the organisations where userId holds an in-charge position, limited to
        // baseOrgIds when any are given.
        QFilter idFilter = new QFilter("user", "=", userId);
        // 如果基准组织id不为空，则需要同时过滤基准组织
        if (Utils.isListNotEmpty(baseOrgIds)) {
            QFilter orgFilter = new QFilter("org", "in", baseOrgIds);
            idFilter = idFilter.and(orgFilter);
        }
        // 最终条件：指定人员担任负责人的岗位，且为在职人员
        filters = new QFilter[]{enableFilter, isinchargeilter, idFilter};

        // 查询主管岗位，因为存在多个主管，故使用集合
        List<Long> orgIds = new ArrayList<>();
        // An organisation can appear more than once if the user has several in-charge rows there;
        // the later query only uses it in an in list.
        try (DataSet ds1 = QueryServiceHelper.queryDataSet(
                "kd.bos.permission.service.UserServiceImpl.getSubordinate", "bos_userposition", "org", filters,
                "")) {

            for (Row row : ds1) {
                orgIds.add(row.getLong("org"));
            }
        }

        // 3,获取组织对应的下级人员
        return getSubordinateByOrgId(orgIds, userId, subordinateIds, mangerFilterMode);
    }

    /**
     * 获取下级（包括部门负责人和部门下级人员）
     *
     * @param orgIds          指定的主管岗位所在组织
     * @param userId          用户id
     * @param subordinateIds  获取的下级用户id
     * @param mangerFilterMode 负责人过滤方式, 0：不过滤，1：只取部门负责人，2：排除部门负责人
     * @return 空字符串
     */
    private String getSubordinateByOrgId(List<Long> orgIds, long userId, List<Long> subordinateIds, int mangerFilterMode) {
        // With no organisations there is nothing more to add; subordinateIds is left as the caller
        // filled it.
        if (orgIds.isEmpty()) {
            return "";
        }

        QFilter orgFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", orgIds);

        QFilter enableFilter = new QFilter(PROP_ENABLE, "=", Boolean.TRUE);
        // 在职人员下，是否需要部门负责人
        if (mangerFilterMode == 1) {
            enableFilter = enableFilter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE));
        } else if (mangerFilterMode == 2) {
            enableFilter = enableFilter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.FALSE));
        }
        QFilter[] filters = {enableFilter, orgFilter};
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", "id", filters);

        if (Utils.isListEmpty(userCol)) {
            return "";
        }

        // New ids are appended once each, after any already in the list.
        for (DynamicObject userObj : userCol) {
            long subUserId = userObj.getLong("id");
            if (subordinateIds.contains(subUserId)) {
                continue;
            }
            subordinateIds.add(subUserId);
        }

        // The person is never their own subordinate. Because the loop above adds each id at most
        // once, one remove(Object) call is enough. This step runs only when the query returned
        // users.
        subordinateIds.remove(userId);
        return "";
    }

    /**
     * 获取上级(获取平台中组织架构关联的人员，组织上级不允许为自己)，获取直接上级，包括 人员所在组织的负责人 上级组织的负责人
     *
     * @param personQueryParam 获取人员的参数
     * @param managerList      返回的"直接上级"
     * @param orgOfManagerList 待获取负责人的组织ID集合
     * @return 错误信息
     */
    private String getSuperior(PersonQueryParam personQueryParam, List<Long> managerList,
                               List<Long> orgOfManagerList) {
        // Resolves the organisation as checkOrgParam does; the resolved value is local, and the
        // param keeps its original orgId.
        long userId = personQueryParam.getUserId();
        long orgId = personQueryParam.getOrgId();
        orgId = this.checkOrgParam(orgId, userId);
        String resultMsg = "";
        if (orgId == 0) {
            resultMsg = this.getOrgEmptyErrorMsg();
            personQueryParam.setErrorMsg(resultMsg);
            return resultMsg;
        }

        // 1),获取用户的定制上级，则返回
        List<Long> deptList = new ArrayList<>();
        // Looks for a superior set on the user's position row in that organisation, and fills
        // deptList with every department the user works in.
        long superiorId = this.getSuperiorOfUserConfig(userId, orgId, deptList, null);
        // A configured superior is the only answer. If that person is a break user, the result is
        // empty, but the call still counts as success.
        if (superiorId != 0) {
            List<Long> breakUserIds = personQueryParam.getBreakUserIds();
            if (breakUserIds != null && breakUserIds.contains(superiorId)) {
                return "";
            }
            managerList.add(superiorId);
            return "";
        }

        // 2),未配置定制上级，则按部门负责人获取
        if (deptList.isEmpty()) {
            resultMsg = ResManager.loadKDString("人员未分配部门，获取直接上级失败", "UserServiceImpl_11", SYSTEM_TYPE);
            personQueryParam.setErrorMsg(resultMsg);
            return resultMsg;
        }
        return this.getSuperior(personQueryParam, managerList, deptList, orgOfManagerList);
    }

    /**
     * 获取上级(获取平台中组织架构关联的人员，组织上级不允许为自己)，获取直接上级，包括 人员所在组织的负责人 上级组织的负责人
     *
     * @param personQueryParam 获取人员的参数
     * @param managerList      返回的"直接上级"
     * @param deptList         需要获取负责人的组织集合
     * @param orgOfManagerList 待获取负责人的组织ID集合
     * @return 错误信息
     */
    private String getSuperior(PersonQueryParam personQueryParam, List<Long> managerList, List<Long> deptList,
                               List<Long> orgOfManagerList) {
        // 1),获取需要获取负责人的部门
        Map<Long, Map<String, Object>> managerMap = null;
        // If the param's organisation is one of the user's departments, managers are looked up
        // there. When the caller passed orgId 0, the param still holds 0, which deptList never
        // contains, so the else branch uses the main department.
        long orgId = personQueryParam.getOrgId();
        if (deptList.contains(orgId)) {
            managerMap = this.getSuperiorByOrg(personQueryParam, orgOfManagerList);
        } else {
            long userId = personQueryParam.getUserId();
            long mainOrgId = this.getUserMainOrgId(userId);
            List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
            if (breakOrgIds != null && breakOrgIds.contains(mainOrgId)) {
                return "";
            }
            // A copy of the param holding the main department keeps the caller's break lists,
            // upward-search flag and query type without changing the caller's param.
            PersonQueryParam mainOrgQueryParam = new PersonQueryParam();
            mainOrgQueryParam.setOrgId(mainOrgId);
            mainOrgQueryParam.setUserId(userId);
            mainOrgQueryParam.setBreakOrgIds(breakOrgIds);
            mainOrgQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());

            mainOrgQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
            mainOrgQueryParam.setQueryType(personQueryParam.getQueryType());
            managerMap = this.getSuperiorByOrg(mainOrgQueryParam, orgOfManagerList);
        }

        // 组织负责人为多个
        if (managerMap == null || managerMap.size() == 0) {
            return "";
        }
        // Every manager id is appended. The enable flags in the map values are not used here, and
        // the order follows the HashMap.
        for (Long l : managerMap.keySet()) {
            long managerId = l;
            managerList.add(managerId);
        }

        return "";
    }

    /**
     * 获取间接上级(获取平台中组织架构关联的人员，组织上级不允许为自己)，获取间接上级，包括 人员所在组织的负责人 上级组织的负责人
     *
     * @param personQueryParam 获取人员的参数
     * @param managerList      返回结果
     * @return 执行结果的错误信息，若为空，则操作成功
     */
    private String getIndirectSuperior(PersonQueryParam personQueryParam, List<Long> managerList) {
        // Finds the direct superior first, then goes one level further, either through a
        // configured superior or through the organisation tree.
        long userId = personQueryParam.getUserId();
        long orgId = personQueryParam.getOrgId();
        orgId = this.checkOrgParam(orgId, userId);
        String resultMsg = "";
        if (orgId == 0) {
            resultMsg = this.getOrgEmptyErrorMsg();
            personQueryParam.setErrorMsg(resultMsg);
            return resultMsg;
        }
        // 第一步：获取直接上级
        List<Long> orgOfManagerList = new ArrayList<>(1);
        resultMsg = this.getSuperior(personQueryParam, managerList, orgOfManagerList);
        if (StringUtils.isNotBlank(resultMsg)) {
            return resultMsg;
        }
        // With no direct superior, the call returns whatever message is stored on the param.
        if (managerList.isEmpty()) {
            return personQueryParam.getErrorMsg();
        }
        // 第二步：获取直接上级的定制上级
        long superiorUserId = managerList.get(0);
        List<Long> deptList = new ArrayList<>();
        List<Long> chargeDeptList = new ArrayList<>();
        // 从获取的直接上级的定制上级里判断间接上级
        long userDefSuperiorId = this.getSuperiorOfUserConfig(superiorUserId, orgId, deptList,
                chargeDeptList);
        if (userDefSuperiorId != 0) {
            managerList.clear();
            managerList.add(userDefSuperiorId);
            return "";
        }
        // This message is returned but not stored on the param; getPerson then stores it as
        // resultMsg.
        if (deptList.isEmpty()) {
            return ResManager.loadKDString("人员未分配部门，获取直接上级失败", "UserServiceImpl_11", SYSTEM_TYPE);
        }

        // When managers came from the organisation tree, orgOfManagerList holds the organisation
        // the last getSuperiorByOrg call started from, and that becomes the reference
        // organisation. After a configured superior, the list is empty and orgId stays.
        if (Utils.isListNotEmpty(orgOfManagerList)) {
            orgId = orgOfManagerList.get(0);
        }

        // 第三步：比较待查询人员所在组织与直接上级所在组织的上下级关系
        // 所在组织为根组织时，不再获取间接上级
        if (orgId == OrgUnitServiceHelper.getRootOrgId()) {
            return "";
        }

        // 直接上级所在的组织
        long superiorOrgId = this.getSuperiorOrgId(orgId, superiorUserId);
        if (superiorOrgId != 0 && superiorOrgId != orgId) {
            // The direct superior is kept when two things hold. In view 1, the first organisation
            // getSuperiorOrgs returns for orgId must have superiorOrgId as its parent. The direct
            // superior must also be in charge of superiorOrgId.
            List<Long> superiorAdminOrgList = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
            // 直接上级所在组织是当前组织的上级组织，且直接上级是该组织的负责人，则保留直接上级
            if (Utils.isListNotEmpty(superiorAdminOrgList)
                    && this.isSuperiorOrg(superiorAdminOrgList.get(0), superiorOrgId)
                    && chargeDeptList.contains(superiorOrgId)) {
                return "";
            }
        }
        // 第四步：根据直接上级所在组织获取间接上级
        managerList.clear();
        List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
        if (breakOrgIds != null && breakOrgIds.contains(superiorOrgId)) {
            return "";
        }

        List<Long> breakUserIds = personQueryParam.getBreakUserIds();
        if (breakUserIds != null && breakUserIds.contains(superiorUserId)) {
            return "";
        }

        PersonQueryParam superiorQueryParam = new PersonQueryParam();
        superiorQueryParam.setOrgId(superiorOrgId);
        superiorQueryParam.setUserId(superiorUserId);
        superiorQueryParam.setBreakOrgIds(personQueryParam.getBreakOrgIds());
        superiorQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
        superiorQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
        superiorQueryParam.setQueryType(personQueryParam.getQueryType());
        // With three arguments this resolves to getSuperior(param, managerList, orgOfManagerList).
        // deptList is reused there only as the scratch list that getSuperiorByOrg clears. If
        // superiorOrgId is 0, that call falls back to the superior's main department.
        return this.getSuperior(superiorQueryParam, managerList, deptList);
    }

    /**
     * 查看组织间是否存在上下级关系
     *
     * @param orgId         组织ID
     * @param superiorOrgId 上级组织ID
     * @return boolean
     */
    private boolean isSuperiorOrg(long orgId, long superiorOrgId) {
        // True when bos_org_structure in view 1 has a row for orgId whose parent is superiorOrgId,
        // which is a direct parent link only.
        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter parentFilter = new QFilter("parent", "=", superiorOrgId);

        QFilter[] qFilters = new QFilter[]{viewFilter, orgFilter, parentFilter};
        // 查询是否存在指定的父子关系
        return QueryServiceHelper.exists("bos_org_structure", qFilters);
    }

    /**
     * 查询人员的上级的所在组织，包括兼职的情况
     *
     * @param orgId      当前人的组织ID
     * @param superiorId 上级人Id
     * @return 上级的组织信息
     */
    private long getSuperiorOrgId(long orgId, long superiorId) {
        // Aliases the entry fields so the query returns one row per position of the superior, each
        // with its department and part-time flag.
        String selectFields = "id," + PROP_ENTRYENTITY_DPT + " dpt, "
                + PROP_ENTRYENTITY_ISPARTJOB + " ispartjob";

        QFilter idFilter = new QFilter("id", "=", superiorId);

        QFilter[] filters = {idFilter};

        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters);
        if (Utils.isListEmpty(userCol)) {
            return 0;
        }
        // 若上级人员，既有兼职又有主职，以其主职为准
        long superiorOrgId = 0;
        long dptId;
        // A main-job row sets the answer and the loop goes on, so with several main-job rows the
        // last one wins; a part-time row in orgId returns at once. Example: main job in 300 and
        // part-time in 200 gives 200 for orgId 200 and 300 for orgId 100.
        for (DynamicObject userObj : userCol) {
            dptId = userObj.getLong("dpt");
            // 主职
            if (!userObj.getBoolean("ispartjob")) {
                superiorOrgId = dptId;
                continue;
            }
            // 上级兼职的部门中存在一个部门是当前人的部门，则使用上级兼职的这个部门
            if (dptId == orgId) {
                superiorOrgId = dptId;
                return superiorOrgId;
            }
        }
        return superiorOrgId;
    }

    /**
     * 查询人员的定制的直接上级
     *
     * @param userId            人员
     * @param orgId 人员默认组织
     * @param deptList          准备返回的人员所有部门集合
     * @param chargeDeptList    准备返回的人员担任负责人的部门集合
     * @return 上级的人员id
     */
    private long getSuperiorOfUserConfig(long userId, long orgId, List<Long> deptList, List<Long> chargeDeptList) {

        // Returns 0 and fills no list when either id is 0, or when the user or their positions
        // cannot be loaded.
        long superiorId = 0;
        if (userId == 0 || orgId == 0) {
            return superiorId;
        }

        QFilter idFilter = new QFilter("id", "=", userId);
        String selectFields = "id," + PROP_ENTRYENTITY_DPT + "," + PROP_ENTRYENTITY_ISINCHARGE
                + ",entryentity.superior";

        // Loads the user from cache with just the entry department, the in-charge flag and the
        // superior.
        final DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_user",
                selectFields, new QFilter[]{idFilter});
        if (userObj == null) {
            return superiorId;
        }

        DynamicObjectCollection positionObjCol = userObj.getDynamicObjectCollection("entryentity");
        if (positionObjCol == null || positionObjCol.isEmpty()) {
            return superiorId;
        }

        long jobOrgId;
        DynamicObject orgObj;
        // The loop runs through all rows even after a match, because callers need the complete
        // deptList and chargeDeptList.
        for (DynamicObject posObj : positionObjCol) {

            // 没有部门不会有上级
            orgObj = posObj.getDynamicObject("dpt");
            if (orgObj == null) {
                continue;
            }

            // 人员任职的部门id集合
            jobOrgId = orgObj.getLong("id");
            deptList.add(jobOrgId);
            // 人员担任负责人的部门
            if (chargeDeptList != null && posObj.getBoolean("isincharge")) {
                chargeDeptList.add(jobOrgId);
            }
            // 同部门的上级
            if (jobOrgId == orgId) {
                orgObj = posObj.getDynamicObject("superior");
                if (orgObj != null) {
                    superiorId = orgObj.getLong("id");
                }
            }
        }

        return superiorId;
    }

    /**
     * 获取上级信息:如自己为某组织负责人,则上级为所在组织的上级组织负责人,如不为某组织,则上级为所在组织负责人
     *
     * @param userId 人员id
     * @return 负责人id及启用状态
     */
    @Override
    public Map<Long, Map<String, Object>> getSuperiorOrgLeaderInfo(long userId) {
        // A zero id returns an empty map without querying.
        if (userId == 0) {
            return new HashMap<>(0);
        }
        List<Long> lstJoinedOrgs = new ArrayList<>(1);
        // Fills lstJoinedOrgs with the main department and tells whether the user is in charge
        // there.
        boolean isIncharge = getUserMainOrg(lstJoinedOrgs, userId);

        Map<Long, Map<String, Object>> managerMap = new HashMap<>();
        if (lstJoinedOrgs.size() == 0) {
            return managerMap;
        }

        boolean isHasParent = false;

        // A head of the main department gets the managers of every organisation getSuperiorOrgs
        // returns for it; the map values hold each manager's enable flag.
        if (isIncharge) {
            List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", lstJoinedOrgs.get(0));
            if (parentIds != null && parentIds.size() > 0) {
                isHasParent = true;
                managerMap = getManagersOfOrgs(parentIds);
            }
        }
        // 主职部门没有上级,则获取主职部门负责人
        if (!isHasParent) {
            managerMap = getManagersOfOrgs(lstJoinedOrgs);
        }
        return managerMap;

    }

    /**
     * 获取组织对应的上级组织下的负责人或本身组织的负责人
     *
     * @param personQueryParam 获取人员的参数
     * @param orgOfManagerLis  待获取负责人的组织ID集合
     * @return 负责人id及状态(例：1:true)
     */
    private Map<Long, Map<String, Object>> getSuperiorByOrg(PersonQueryParam personQueryParam,
                                                            List<Long> orgOfManagerLis) {
        // The list is cleared on every call, so after a chain of calls it names only the
        // organisation the last call started from.
        orgOfManagerLis.clear();
        long orgId = personQueryParam.getOrgId();
        List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
        Map<Long, Map<String, Object>> managerMap = new HashMap<>();
        if (breakOrgIds != null && breakOrgIds.contains(orgId)) {
            return managerMap;
        }
        orgOfManagerLis.add(orgId);

        boolean isHasParent = false;

        // Managers come from bos_userposition rows marked in charge, with no enable condition.
        List<Long> orgManagerList = getOrgManager(Collections.singletonList(orgId));
        // 部门负责人不能是自己，除非最上级
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        long userId = personQueryParam.getUserId();
        // A user who manages a non-root organisation cannot be their own superior, so the lookup
        // moves up. orgId becomes the first parent, and the managers of every returned parent are
        // read.
        if (orgId != rootOrgId && orgManagerList.contains(userId)) {
            List<Long> parentIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
            if (Utils.isListNotEmpty(parentIds)) {
                isHasParent = true;
                orgId = parentIds.get(0);

                if (breakOrgIds != null && breakOrgIds.contains(orgId)) {
                    return managerMap;
                }

                managerMap = getManagersOfOrgs(parentIds);
            }
        }
        // 没有上级,则获取本组织负责人
        if (!isHasParent) {
            List<Long> lstJoinedOrgs = new ArrayList<>(1);
            lstJoinedOrgs.add(orgId);
            managerMap = getManagersOfOrgs(lstJoinedOrgs);
        }

        // Without the upward search, the answer stands even when empty.
        if (!personQueryParam.isQuerySuperior()) {
            return managerMap;
        }

        if (managerMap != null && managerMap.size() != 0) {
            return managerMap;
        }
        // 未设置负责人 查询上级组织负责人，到最上级组织为止
        if (rootOrgId == orgId) {
            return managerMap;
        }

        List<Long> superiorOrgIds = OrgUnitServiceHelper.getSuperiorOrgs("01", orgId);
        if (Utils.isListEmpty(superiorOrgIds)) {
            return managerMap;
        }

        // Recurses with the parent of the current orgId, which is already a parent if the step
        // above moved up. Example: user 5 is in department 30 under 20 under root 10; 30 has no
        // manager and 20 has manager 8. The first call finds nothing, the second returns 8 and
        // leaves orgOfManagerLis as [20].
        PersonQueryParam superiorQueryParam = new PersonQueryParam();
        superiorQueryParam.setOrgId(superiorOrgIds.get(0));
        superiorQueryParam.setUserId(userId);

        superiorQueryParam.setBreakOrgIds(breakOrgIds);
        superiorQueryParam.setBreakUserIds(personQueryParam.getBreakUserIds());
        superiorQueryParam.setQuerySuperior(personQueryParam.isQuerySuperior());
        superiorQueryParam.setQueryType(personQueryParam.getQueryType());
        return this.getSuperiorByOrg(superiorQueryParam, orgOfManagerLis);
    }

    /**
     * 获取部门负责人
     *
     * @param lstOrgs 组织Id
     * @return 负责人Id
     */
    private static Map<Long, Map<String, Object>> getManagersOfOrgs(List<Long> lstOrgs) {
        // Disabled managers are included, and the enable flag in the value map lets callers tell.
        // A manager of several of the organisations appears once, as a map key.
        Map<Long, Map<String, Object>> managerMap = new HashMap<>();

        // (dpt= 组织id) and (isincharge = 1)
        QFilter f1 = new QFilter(PROP_ENTRYENTITY_DPT + ".id", "in", lstOrgs);
        // The in-charge flag is compared with the string "1" here, where other queries use
        // Boolean.TRUE.
        QFilter f2 = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", "1");

        String selectFields = "id," + PROP_ENABLE;
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields,
                new QFilter[]{f1, f2});

        if (userCol == null || userCol.size() == 0) {
            return managerMap;
        } else {
            for (DynamicObject user : userCol) {
                Map<String, Object> userInfoMap = new HashMap<>();
                userInfoMap.put(PROP_ENABLE, user.getBoolean(PROP_ENABLE));
                managerMap.put(user.getLong("id"), userInfoMap);
            }
            return managerMap;
        }
    }

    /**
     * 获取人员的主职隶属的部门
     *
     * @param lstJoinedOrgs 人员隶属的部门的集合
     * @param userId        人员id
     * @return 若是，则表明该用户就是主职部门的负责人
     */
    private static boolean getUserMainOrg(List<Long> lstJoinedOrgs, long userId) {
        // Reads the main-job position (not part-time) and returns false with the list untouched
        // when there is none.
        QFilter idFilter = new QFilter("id", "=", userId);
        // 查询主职
        QFilter jobFilter = new QFilter(PROP_ENTRYENTITY_ISPARTJOB, "=", Boolean.FALSE);
        QFilter[] filters = {idFilter, jobFilter};

        String selectFields = PROP_ENTRYENTITY_DPT + ".id dpt, " + PROP_ENTRYENTITY_ISINCHARGE + " isincharge";
        // queryOne yields one row, so with several main-job rows the department and flag come from
        // that single row.
        DynamicObject org = QueryServiceHelper.queryOne("bos_user", selectFields, filters);
        if (org == null) {
            return false;
        }

        lstJoinedOrgs.add(org.getLong("dpt"));

        return org.getBoolean("isincharge");
    }

    /**
     * 获取该组织Id的负责人，并返回负责人对应的id集合
     *
     * @param orgIds 组织Id
     * @return 负责人Id
     */
    private static List<Long> getOrgManager(List<Long> orgIds) {
        // 准备查询属性
        String selectFields = "user";
        // 准备查询条件
        // 1,岗位有岗位的组织信息
        QFilter jobFilter = new QFilter("org", "in", orgIds);
        // 2，岗位为负责人
        QFilter isinchargeFilter = new QFilter("isincharge", "=", Boolean.TRUE);
        // Rows from bos_userposition whose organisation is in the list and which are marked in
        // charge. There is no enable condition, and a person heading several of the organisations
        // appears once per row.
        QFilter[] filters = {jobFilter, isinchargeFilter};
        DynamicObjectCollection userPosCol = QueryServiceHelper.query("bos_userposition", selectFields, filters);
        if (Utils.isListEmpty(userPosCol)) {
            return new ArrayList<>(0);
        }
        // 准备返回的结果（人员列表）
        List<Long> userIds = new ArrayList<>(userPosCol.size());
        for (DynamicObject userObj : userPosCol) {
            userIds.add(userObj.getLong("user"));
        }
        return userIds;
    }

    /**
     * 获取同级人员：王者荣耀部门的负责人为李白，若查询李白的同级人员就需要查询 王者荣耀部门的其他人员，没有就为空，若查询其他人员，就需要查询
     * 上级（该部门为李白负责的其他部门）的负责人
     *
     * @param personQueryParam 获取人员的参数
     * @param resultList       返回的人员
     * @return 错误信息
     */
    private String getUsersOfEqualLevel(PersonQueryParam personQueryParam, List<Long> resultList) {
        // Resolves the organisation as checkOrgParam does and reads its managers.
        long orgId = this.checkOrgParam(personQueryParam.getOrgId(), personQueryParam.getUserId());
        long userId = personQueryParam.getUserId();
        // 获取该人负责的部门的平级人员，所以需要使用负责人的查询直接上级的对应api
        List<Long> orgManagerList = getOrgManager(Collections.singletonList(orgId));
        // 没有找到对应的负责人，认为该组织关联的人都是
        if (orgManagerList.isEmpty()) {
            // Without managers, every enabled user of the organisation is a peer. The fresh param
            // does not carry the caller's break lists or user type flag, and the outer getPerson
            // later removes the caller's own id.
            PersonQueryParam qp = new PersonQueryParam();
            qp.setOrgId(orgId);
            qp.setQueryType(PersonQueryType.ALL_OF_ORG);
            resultList.addAll(this.getPerson(qp));
            return "";
        }
        // 当前用户是否就是负责人
        // 1）自己就是负责人
        if (orgManagerList.contains(userId)) {
            orgId = this.checkOrgParam(orgId, userId);
            if (orgId == 0) {
                return this.getOrgEmptyErrorMsg();
            }
            // 获取自己定制上级的人员
            List<Long> deptList = new ArrayList<>();
            // A configured superior adds that person's subordinates who hold in-charge positions.
            long confSuperiorId = this.getSuperiorOfUserConfig(userId, orgId, deptList, null);
            if (confSuperiorId != 0) {
                List<Long> confSuperiorList = new ArrayList<>();
                confSuperiorList.add(confSuperiorId);
                resultList.addAll(this.getSubordinateByConfig(confSuperiorList, true));
            }
            List<Long> superiorList = new ArrayList<>();
            // 平级人员就是最上级组织的负责人
            if (OrgUnitServiceHelper.getRootOrgId() == orgId) {
                resultList.addAll(orgManagerList);
            } else {
                List<Long> orgOfManagerList = new ArrayList<>(1);
                // Otherwise the user's superiors are found, and the managers of the organisations
                // one level below those superiors' main departments are added.
                this.getSuperior(personQueryParam, superiorList, deptList, orgOfManagerList);
                if (superiorList.isEmpty()) {
                    return "";
                }
                resultList.addAll(this.getSubOrgManager(superiorList));
            }

            return "";
        }
        // 2）自己不是负责人
        String resultMsg = getSubordinate(Collections.singletonList(orgId), orgManagerList.get(0), resultList, 2);
        return resultMsg;
    }

    /**
     * 获取上级主职部门的直接下级部门的负责人
     *
     * @param superiorList 人员
     * @return 人员的id
     */
    private List<Long> getSubOrgManager(List<Long> superiorList) {
        // Goes from each superior to their main department, one level down with
        // getSubOrgLimitLevel, then to the managers of those organisations.
        List<Long> subordinateIds = new ArrayList<>();
        List<Long> mainOrgIds = this.getUserMainOrgIds(superiorList);
        List<Long> subOrgIds = OrgUnitServiceHelper.getSubOrgLimitLevel(mainOrgIds, 1, false);
        if (subOrgIds.isEmpty()) {
            return subordinateIds;
        }
        // 根据组织获取对应的负责人
        return getOrgManager(subOrgIds);
    }

    /**
     * 根据定制汇报关系获取下级人员(可参考userposition部门上级)
     *
     * @param userIds     人员的id
     * @param isIncharge 是否为部门负责人
     * @return 人员的id
     */
    private List<Long> getSubordinateByConfig(List<Long> userIds, boolean isIncharge) {
        // Users who name one of userIds as superior on a position row, optionally only those
        // marked in charge.
        String selectFields = "id";
        QFilter filter = new QFilter("entryentity.superior", "in", userIds);
        if (isIncharge) {
            filter = filter.and(new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE));
        }
        QFilter[] filters = {filter};
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters);

        if (Utils.isListEmpty(userCol)) {
            return new ArrayList<>(0);
        }

        List<Long> subordinateIds = new ArrayList<>(userCol.size());
        for (DynamicObject userObj : userCol) {
            subordinateIds.add(userObj.getLong("id"));
        }
        return subordinateIds;
    }

    /**
     * 获取某个组织对应的部门领导
     *
     * @param personQueryParam 获取人员的参数
     * @return 结果对象
     */
    private List<Long> getManagerOfOrg(PersonQueryParam personQueryParam) {
        // Managers of exactly this organisation, enabled and of the requested user type.
        boolean includeMultipleUserTypes = personQueryParam.isIncludeMultipleUserTypes();
        List<Long> managerList = this.getPerson(personQueryParam.getOrgId(), false, false, true,
                includeMultipleUserTypes);
        // 存在部门领导
        if (Utils.isListNotEmpty(managerList)) {
            // 过滤部门领导
            List<Long> breakUserIds = personQueryParam.getBreakUserIds();
            // Break users are removed after the emptiness test. If every manager is a break user,
            // the result is empty and no upward search happens.
            if (Utils.isListNotEmpty(breakUserIds)) {
                managerList.removeAll(breakUserIds);
            }
            return managerList;
        }
        // 部门领导不存在时，查询上级组织
        if (!personQueryParam.isQuerySuperior()) {
            return new ArrayList<>(0);
        }
        // 查询到1级公司为止
        return this.getManagerOfOrgTillFirstCompany(personQueryParam);
    }

    /**
     * 获取组织的部门领导，向上级组织找，查找到1级公司为止
     *
     * @param personQueryParam 获取人员的参数
     * @return 结果对象
     */
    private List<Long> getManagerOfOrgTillFirstCompany(PersonQueryParam personQueryParam) {
        long orgId = personQueryParam.getOrgId();
        // 1),查询该组织的所属组织的长编码
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // The structure row and the later queries are limited to view "01" through OrgViewUtils.
        QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
        QFilter[] filters = {orgFilter, viewFilter};
        DynamicObject orgStrucObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure", "longnumber",
                filters);
        if (orgStrucObj == null) {
            return new ArrayList<>(0);
        }
        // 2),根据长编码获取所有上级组织的长编码
        String longnumber = orgStrucObj.getString("longnumber");
        // Ancestor long numbers are derived from the string by OrgViewUtils, not by querying the
        // tree.
        List<String> superiorLongnumList = OrgViewUtils.getAllSuperiorLongnumber(longnumber);

        // 3),准备查询这些长编码对应的上级组织
        String selectFields = "id,org,longnumber,org.orgpattern orgpattern";
        QFilter longnumFilter = new QFilter("longnumber", "in", superiorLongnumList);
        filters = new QFilter[]{viewFilter, longnumFilter};
        // 按照长编码降序，组织从下到上
        DynamicObjectCollection orgStrucCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
                "longnumber desc");

        if (Utils.isListEmpty(orgStrucCol)) {
            return new ArrayList<>(0);
        }

        // 4),完善需要查询部门领导的组织列表
        List<Long> superiorOrgList = new ArrayList<>(orgStrucCol.size());
        long superiorOrgId;
        // The walk includes the first organisation with orgpattern 1 and stops there, so nothing
        // above it is searched.
        for (DynamicObject superiorStrucObj : orgStrucCol) {
            superiorOrgId = superiorStrucObj.getLong("org");
            superiorOrgList.add(superiorOrgId);
            if (superiorStrucObj.getLong("orgpattern") == 1) {
                // 已到1级公司，无须继续往上查询上级组织
                break;
            }
        }

        // 5),查询这些组织对应的部门领导
        List<Long> managerList;
        boolean includeMultipleUserTypes = personQueryParam.isIncludeMultipleUserTypes();
        QFilter typeFilter;
        if (includeMultipleUserTypes) {
            typeFilter = UserUtils.getUserTypeLikeFilter("1");
        } else {
            typeFilter = new QFilter(USERTYPE, "=", "1");
        }

        // One row per matching user and position entry, with the department aliased as dpt for
        // grouping.
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter dptFilter = new QFilter(PROP_ENTRYENTITY_DPT, "in", superiorOrgList);
        QFilter managerFilter = new QFilter(PROP_ENTRYENTITY_ISINCHARGE, "=", Boolean.TRUE);
        filters = new QFilter[]{typeFilter, enableFilter, dptFilter, managerFilter};
        String selectUserFields = "id,entryentity.dpt dpt";
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectUserFields, filters);

        if (Utils.isListEmpty(userCol)) {
            return new ArrayList<>(0);
        }
        // 6),获取每一个组织对应的部门领导
        Map<Long, List<Long>> dptManagerMap = new HashMap<>();
        List<Long> userIds;
        long dptId;
        for (DynamicObject userObj : userCol) {
            dptId = userObj.getLong("dpt");
            userIds = dptManagerMap.get(dptId);
            if (userIds == null) {
                userIds = new ArrayList<>();
                dptManagerMap.put(dptId, userIds);
            }
            userIds.add(userObj.getLong("id"));
        }

        // 7),按照上级组织从下到上的顺序，获取部门领导
        List<Long> breakOrgIds = personQueryParam.getBreakOrgIds();
        // Walks from the nearest organisation upward. A break organisation ends the whole walk
        // with an empty result; it is not skipped.
        for (Long l : superiorOrgList) {
            superiorOrgId = l;
            if (breakOrgIds != null && breakOrgIds.contains(superiorOrgId)) {
                break;
            }
            managerList = dptManagerMap.get(superiorOrgId);
            // The first organisation that has managers decides the answer. Removing break users
            // may leave it empty, and the walk does not continue.
            if (Utils.isListNotEmpty(managerList)) {
                // 过滤部门领导
                List<Long> breakUserIds = personQueryParam.getBreakUserIds();
                if (Utils.isListNotEmpty(breakUserIds)) {
                    managerList.removeAll(breakUserIds);
                }
                return managerList;
            }
        }

        return new ArrayList<>(0);
    }

    /**
     * 获取某一个人员的主职部门，若没有主职部门则返回0
     *
     * @param userID 人员
     * @return 部门
     */
    @Override
    public long getUserMainOrgId(long userID) {
        // Returns 0 when the user has no main-job position.
        List<Long> lstUserIds = new ArrayList<>();
        lstUserIds.add(userID);

        List<Long> orgIds = new ArrayList<>(2);
        getUserMainOrgId(lstUserIds, orgIds, null);
        return orgIds.isEmpty() ? 0 : orgIds.get(0);
    }

    /**
     * 获取人员的主职部门
     *
     * @param userIds 人员
     * @return 人员对应的部门
     */
    @Override
    public List<Long> getUserMainOrgIds(List<Long> userIds) {
        // Gives one department per user that has a main job, in the order of the cache map. Users
        // without one are left out, so the list is not index-aligned with userIds.
        if (CollectionUtils.isEmpty(userIds)) {
            return new ArrayList<>(0);
        }
        List<Long> orgIds = new ArrayList<>(userIds.size());
        getUserMainOrgId(userIds, orgIds, null);
        return orgIds;
    }

    /**
     * 获取人员的主职部门
     *
     * @param lstUserIds 人员
     * @return 人员对应的部门
     */
    public List<Map<Long, Long>> getUserMainOrgId(List<Long> lstUserIds) {
        // Each element is a one-entry map from user id to main department.
        if (CollectionUtils.isEmpty(lstUserIds)) {
            return new ArrayList<>(0);
        }
        List<Map<Long, Long>> lstUsrDpts = new ArrayList<>(lstUserIds.size());
        getUserMainOrgId(lstUserIds, null, lstUsrDpts);
        return lstUsrDpts;
    }

    /**
     * 获取人员的主职部门(可能存在兼职)
     *
     * @param userIds      人员
     * @param orgIds       主职部门
     * @param lstUsrDpts 人员对应的主职部门
     */
    private void getUserMainOrgId(List<Long> userIds, List<Long> orgIds, List<Map<Long, Long>> lstUsrDpts) {
        // bos_user.entryentity {ispartjob=0} 查询主职
        QFilter[] filters = {new QFilter("id", "in", userIds)};
        // Loads id plus the part-time flag and department of each position; either output list may
        // be null and is then skipped.
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                "id,entryentity.ispartjob,entryentity.dpt", filters);
        List<DynamicObject> positionObjList;
        boolean isPartJob;
        long orgId;
        long userId;
        Map<Long, Long> mpOrg;
        for (Map.Entry<Object, DynamicObject> entry : userObjMap.entrySet()) {
            DynamicObject userObj = entry.getValue();
            userId = userObj.getLong("id");

            positionObjList = userObj.getDynamicObjectCollection("entryentity");
            for (DynamicObject jobObj : positionObjList) {
                isPartJob = jobObj.getBoolean("ispartjob");
                // 准备隶属的机构
                if (!isPartJob) {
                    // dpt_id reads the referenced department's id directly from the entry.
                    orgId = jobObj.getLong("dpt_id");
                    if (orgIds != null) {
                        // 把用户的第一个主职部门添加到集合
                        orgIds.add(orgId);
                    }

                    if (lstUsrDpts != null) {
                        // 填充用户的属性
                        mpOrg = new HashMap<>(2);
                        mpOrg.put(userId, orgId);
                        lstUsrDpts.add(mpOrg);
                    }
                    // 在分录中存在一个用户可能存在两条主职的记录，只添加第一个主职部门
                    break;
                }
            }
        }
    }

    /**
     * 【新增/修改】人员
     *
     * @param userList 人员操作参数
     */
    @Override
    public void addOrUpdate(List<UserParam> userList) {

        // A new saver is built for each call around the caller's list, and its save method does
        // all the add and update work.
        UserSaveServiceImpl saveService = new UserSaveServiceImpl(userList);

        saveService.save();
    }

    /**
     * 获取全部用户类型
     *
     * @param includeDisable 是否包括禁用
     * @return 用户类型id
     */
    @Override
    public List<Long> getAllUserType(boolean includeDisable) {
        // Only visible user types are returned; includeDisable drops the enable condition.
        QFilter[] filters = null;
        QFilter isvisibleFilter = new QFilter("isvisible", "=", Boolean.TRUE);
        if (includeDisable) {
            filters = new QFilter[]{isvisibleFilter};
        } else {
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            filters = new QFilter[]{isvisibleFilter, enableFilter};
        }

        // Loaded from cache ordered by number; the ids come out in the map's iteration order.
        Map<Object, DynamicObject> usertypeObjMap = BusinessDataServiceHelper.loadFromCache("bos_usertype", "id",
                filters, "number");

        List<Long> usertypeList = new ArrayList<Long>();
        if (CollectionUtils.isEmpty(usertypeObjMap)) {
            usertypeList = new ArrayList<>(0);
        } else {
            usertypeList = new ArrayList<>(usertypeObjMap.size());
            for (DynamicObject usertypeObj : usertypeObjMap.values()) {
                usertypeList.add(usertypeObj.getLong("id"));
            }
        }
        return usertypeList;
    }

    /**
     * 获取用户默认密码
     *
     * @return 加密后的默认密码
     */
    @Override
    public String getUserDefaultPsw() {
        // Returns the encrypted default password of the current request's tenant.
        return PswStrategyUtils.getEncryptedUserDefaultPsw(RequestContext.get().getTenantId());
    }

    /**
     * 获取某个组织下的用户
     *
     * @param jobType            岗位类型 1:主岗 2:兼岗 0:全部
     * @param orgIds             组织ID
     * @param includeSubOrg      是否包括下级组织
     * @param includeDisableUser 是否包括禁用
     * @return 用户ID
     */
    @Override
    public Set<Long> getAllUsersOfOrg(int jobType, List<Long> orgIds, boolean includeSubOrg, boolean includeDisableUser) {
        // An empty organisation list returns an empty set.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>(0);
        }
        QFilter orgFilter;
        if (includeSubOrg) {
            List<Long> lstSubOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs(1L, orgIds, true);
            orgFilter = new QFilter("entryentity.dpt", "in", lstSubOrgs);
        } else {
            orgFilter = new QFilter("entryentity.dpt", "in", orgIds);
        }

        // jobType 1 keeps main-job rows, 2 keeps part-time rows, and any other value adds no
        // condition.
        if (jobType == 1) {
            // 主岗
            QFilter partJobFilter = new QFilter("entryentity.ispartjob", "=", Boolean.FALSE);
            orgFilter = orgFilter.and(partJobFilter);
        } else if (jobType == 2) {
            // 兼岗
            QFilter partJobFilter = new QFilter("entryentity.ispartjob", "=", Boolean.TRUE);
            orgFilter = orgFilter.and(partJobFilter);
        }

        if (!includeDisableUser) {
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            orgFilter = orgFilter.and(enableFilter);
        }

        QFilter[] filters = new QFilter[]{orgFilter};
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                "id", filters);
        if (CollectionUtils.isEmpty(userObjMap)) {
            return new HashSet<>(0);
        }
        // A set, so a user with several matching positions appears once.
        Set<Long> userIds = new HashSet<>(userObjMap.size());
        for (DynamicObject userObj : userObjMap.values()) {
            userIds.add(userObj.getLong("id"));
        }
        return userIds;
    }

    /**
     * 获取所有的联系方式类型
     *
     * @return 联系方式类型
     */
    @Override
    public List<Map<String, Object>> getAllUserContactType() {
        // All contact types with no filter, ordered by number.
        String selectFields = "id,number,name,enable";
        Map<Object, DynamicObject> contactTypeMap = BusinessDataServiceHelper
                .loadFromCache("bos_user_contacttype", selectFields, null, "number");

        if (CollectionUtils.isEmpty(contactTypeMap)) {
            return new ArrayList<>(0);
        }
        List<Map<String, Object>> contactTypeList = new ArrayList<>(contactTypeMap.size());
        Map<String, Object> contactTypeInfoMap = null;
        for (DynamicObject contactTypeObj : contactTypeMap.values()) {
            contactTypeInfoMap = new HashMap<>(4);
            contactTypeInfoMap.put("id", contactTypeObj.getPkValue());
            contactTypeInfoMap.put("number", contactTypeObj.getString("number"));
            contactTypeInfoMap.put("name", contactTypeObj.getString("name"));
            contactTypeInfoMap.put("enable", contactTypeObj.getBoolean("enable"));

            contactTypeList.add(contactTypeInfoMap);
        }
        return contactTypeList;
    }

    /**
     * 获取用户联系方式
     *
     * @param userIds
     * @return contactentity.contacttype.number:contactentity.contact
     */
    @Override
    public Map<Long, Map<String, List<String>>> getUserContact(List<Long> userIds) {
        // A null list means no id filter, so contacts of every user are loaded.
        QFilter[] filters = null;
        if (userIds != null) {
            QFilter idFilter = new QFilter("id", "in", userIds);
            filters = new QFilter[]{idFilter};
        }
        return loadUserContact(filters);
    }

    /**
     * 根据联系方式类型查询用户联系方式
     *
     * @param contactTypeNumber 联系方式类型编码
     * @param userIds           人员id
     * @return 用户联系方式
     */
    @Override
    public Map<Long, List<String>> getUserContact(String contactTypeNumber, List<Long> userIds) {
        // A blank type number returns an empty map.
        if (StringUtils.isBlank(contactTypeNumber)) {
            return new HashMap<>(0);
        }
        QFilter contactTypeFilter = new QFilter("contactentity.contacttype.number", "=", contactTypeNumber);
        if (userIds != null) {
            QFilter idFilter = new QFilter("id", "in", userIds);
            contactTypeFilter = contactTypeFilter.and(idFilter);
        }
        QFilter[] filters = new QFilter[]{contactTypeFilter};
        Map<Long, Map<String, List<String>>> userContactTypeMap = loadUserContact(filters);
        Map<Long, List<String>> userContactMap = new HashMap<>(userContactTypeMap.size());
        for (Map.Entry<Long, Map<String, List<String>>> entry : userContactTypeMap.entrySet()) {
            // Picks just this type's list from each user's per-type map; a user whose map has no
            // such type maps to null.
            userContactMap.put(entry.getKey(), entry.getValue().get(contactTypeNumber));
        }
        return userContactMap;
    }

    /**
     * 查询用户及其联系方式
     *
     * @param filters bos_user 过滤条件
     * @return userId: number: contacts
     */
    private Map<Long, Map<String, List<String>>> loadUserContact(QFilter[] filters) {
        String selectFileds = "id,contactentity.contacttype,contactentity.contact,contactentity.isdefault";
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                selectFileds, filters);
        if (CollectionUtils.isEmpty(userObjMap)) {
            return new HashMap<>(0);
        }
        Map<Long, Map<String, List<String>>> userContactMap = new HashMap<>(userObjMap.size());
        Map<String, List<String>> contactTypeMap;
        DynamicObjectCollection contactEntity;
        for (DynamicObject userObj : userObjMap.values()) {
            long userId = userObj.getLong("id");
            contactTypeMap = userContactMap.get(userId);
            if (contactTypeMap == null) {
                contactTypeMap = new HashMap<>();
            }
            contactEntity = userObj.getDynamicObjectCollection("contactentity");
            // A user with no contact rows is left out of the result rather than mapped to an empty
            // map.
            if (CollectionUtils.isEmpty(contactEntity)) {
                continue;
            }
            DynamicObject contactTypeObj;
            String contact, currentType;
            List<String> contactList;
            // Rows without a type or with a blank contact are ignored; the rest are grouped by the
            // type's number.
            for (DynamicObject contactEntityObj : contactEntity) {
                contactTypeObj = contactEntityObj.getDynamicObject("contacttype");
                if (contactTypeObj == null) {
                    continue;
                }
                contact = contactEntityObj.getString("contact");
                if (StringUtils.isBlank(contact)) {
                    continue;
                }
                currentType = contactTypeObj.getString("number");
                contactList = contactTypeMap.get(currentType);
                if (contactList == null) {
                    contactList = new ArrayList<>();
                    contactTypeMap.put(currentType, contactList);
                }
                // A default contact goes to the front once the list already has entries; otherwise
                // it is appended, which also puts it first. Example: a, then default b, then c
                // gives [b, a, c].
                if (contactEntityObj.getBoolean("isdefault") && !contactList.isEmpty()) {
                    // 默认首位
                    contactList.add(0, contact);
                } else {
                    contactList.add(contact);
                }
            }
            userContactMap.put(userId, contactTypeMap);
        }

        return userContactMap;
    }

    /**
     * 获取人员头像路径
     *
     * @param userIds       用户id
     * @param isGetFullPath 是否返回绝对路径
     * @return userId: avatar
     */
    @Override
    public Map<Long, String> getUserAvatarPath(List<Long> userIds, boolean isGetFullPath) {
        // An empty id list returns an empty map; users not found are simply absent.
        if (CollectionUtils.isEmpty(userIds)) {
            return new HashMap<>(0);
        }
        Map<Long, String> avatarPathMap = new HashMap<>(userIds.size());
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = new QFilter[]{idFilter};
        String selectFields = "id,usertype,picturefield";
        Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user",
                selectFields, filters);
        if (CollectionUtils.isEmpty(userObjMap)) {
            return avatarPathMap;
        }
        String avatarPath;
        for (Map.Entry<Object, DynamicObject> userEntry : userObjMap.entrySet()) {
            DynamicObject userObj = userEntry.getValue();
            // A blank stored path becomes the default image. A stored path starting with http in
            // any letter case is returned unchanged, and so is any path when isGetFullPath is
            // false.
            avatarPath = userObj.getString("picturefield");
            if (StringUtils.isBlank(avatarPath)) {
                // 默认头像
                avatarPath = "/images/pc/emotion/default_person_82_82.png";
            } else if (isGetFullPath && !avatarPath.toLowerCase(Locale.ENGLISH).startsWith("http")) {
                // 需要提供绝对路径
                if ("7".equals(userObj.getString("usertype"))) {
                    // For users of type "7", the five built-in avatar constants are left as they
                    // are; every other relative path is expanded with UrlService.getImageFullUrl.
                    if (AVATAR_ADMIN.equals(avatarPath) || AVATAR_COSMIC_AD.equals(avatarPath)
                            || AVATAR_SUPER_AD.equals(avatarPath) || AVATAR_AUDIT_AD.equals(avatarPath)
                            || AVATAR_SAFE_AD.equals(avatarPath)) {
                        // 内置超级管理员头像为常量字符串，不需要做其他处理
                    } else {
                        // 自定义头像
                        avatarPath = UrlService.getImageFullUrl(avatarPath);
                    }
                } else {
                    // 自定义头像
                    avatarPath = UrlService.getImageFullUrl(avatarPath);
                }
            }
            avatarPathMap.put(userObj.getLong("id"), avatarPath);
        }
        return avatarPathMap;
    }

    /**
     * 根据用户列表获取所属主职所在公司列表
     *
     * @param userIds
     */
    @Override
    public Map<Long, Long> getCompanyByUserIds(List<Long> userIds) {
        // Returns an immutable empty map for empty input.
        if (CollectionUtils.isEmpty(userIds)) {
            return Collections.emptyMap();
        }
        // 返回map，key=userId，value=公司
        Map<Long, Long> result = new HashMap<>(userIds.size());
        // key=组织ID，value=有效用户Id列表 对应的公司编码，用于最后更新结果集
        Map<Long, Set<Long>> org2UserIdMapping = new HashMap<>(userIds.size());
        // key=公司编码，value=组织列表,用于获取到公司后更新结果集
        Map<String, Set<Long>> longNumber2OrgMapping = new HashMap<>(16);
        // 当前组织是公司或公共组织，直接放到返回结果中，否则存入org2User
        Set<String> patternOrPatternTypeSet = new HashSet<>(Arrays.asList("1", "2"));
        // Reads each user's main-job department, its structure long number and the pattern type of
        // the department's organisation pattern.
        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter jobFilter = new QFilter("entryentity.ispartjob", "=", "0");
        QFilter[] userFilters = new QFilter[]{idFilter, jobFilter};
        String userSelectFields = "id,entryentity.dpt.id orgId, "
            + "entryentity.orgstructure.org.orgpattern.patterntype patterntype, "
            + "entryentity.orgstructure.longnumber longnumber";
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserServiceHelper.getCompanyByUserIds.user",
            "bos_user", userSelectFields, userFilters, "")) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long userId = row.getLong("id");
                Long orgId = row.getLong("orgId");
                String orgPatternType = row.getString("patterntype");
                // A department whose pattern type is "1" or "2" is itself the answer for that
                // user.
                if (patternOrPatternTypeSet.contains(orgPatternType)) {
                    result.put(userId, orgId);
                } else {
                    // Other users are grouped under their department, and the department is
                    // registered under every ancestor prefix of its long number.
                    Set<Long> ids = org2UserIdMapping.computeIfAbsent(orgId, k -> new HashSet<>(16));
                    ids.add(userId);
                    String longNumber = row.getString("longnumber");
                    // 将所有的父组织编码放到Map里面，key=父组织编码，value=组织ID
                    while (longNumber != null && longNumber.contains("!")) {
                        // Cuts the long number at its last ! each round. For "A!B!C", the keys
                        // "A!B" and then "A" each get department C, and the loop ends when no ! is
                        // left.
                        longNumber = longNumber.substring(0, longNumber.lastIndexOf("!".charAt(0)));
                        Set<Long> orgIds = longNumber2OrgMapping.computeIfAbsent(longNumber, k -> new HashSet<>(16));
                        orgIds.add(orgId);
                    }
                }
            }
        }
        // 循环上级组织，直到map原始数据都被找到完毕
        result.putAll(getCompanyByParentOrgLongNumber(org2UserIdMapping, longNumber2OrgMapping));
        return result;
    }

    /**
     * 根据父组织长编码获取用户所属公司
     *
     * @param org2UserIdMap          key=组织ID，value=有效用户Id列表 对应的公司编码，用于最后更新结果集
     * @param parentLongNumber2OrgMap key=公司编码，value=组织列表,用于获取到父组织编码后更新结果集
     */
    private static Map<Long, Long> getCompanyByParentOrgLongNumber(Map<Long, Set<Long>> org2UserIdMap,
        Map<String, Set<Long>> parentLongNumber2OrgMap) {
        // No ancestor prefixes means no lookup.
        if (parentLongNumber2OrgMap.isEmpty()) {
            return Collections.emptyMap();
        }
        // key=人员ID，value=公司
        Map<Long, Long> result = new HashMap<>(16);
        QFilter treeTypeFilter = new QFilter("view.number", "=", "01");
        Set<String> patternOrPatternTypeSet = new HashSet<>(Arrays.asList("1", "2"));
        QFilter allLongNumberFilter = new QFilter("longnumber", "in", parentLongNumber2OrgMap.keySet());
        // 查询所有是公司类的上级组织，且按longnumber倒排，从最底层的长编码开始查询
        QFilter patternTypeFilter = new QFilter("org.orgpattern.patterntype", "in", patternOrPatternTypeSet);
        QFilter[] filters = new QFilter[]{treeTypeFilter, patternTypeFilter, allLongNumberFilter};
        String selectFields = "org, org.orgpattern.patterntype patterntype, longnumber";
        // Deepest rows come first. Each row removes the departments it resolves from
        // org2UserIdMap, so a user ends with the nearest qualifying ancestor. Example: department
        // C under company B under company A gives rows A!B then A; B claims C's users, and A finds
        // C already removed.
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserServiceHelper.getCompanyByUserIds.parent",
            "bos_org_structure", selectFields, filters, "longnumber desc")) {
            while (ds.hasNext()) {
                result.putAll(generateCompanyByParentOrg(org2UserIdMap, parentLongNumber2OrgMap, ds.next()));
            }
        }
        return result;
    }

    /**
     * 获取父组织
     * 
     * @param org2UserIdMap key=组织ID，value=有效用户Id列表 对应的公司编码，用于最后更新结果集
     * @param parentLongNumber2OrgMap key=公司编码，value=组织列表,用于获取到父组织编码后更新结果集
     * @param row 父组织行，其中的长编码即parentLongNumber2OrgMap的key
     */
    private static Map<Long, Long> generateCompanyByParentOrg(Map<Long, Set<Long>> org2UserIdMap,
        Map<String, Set<Long>> parentLongNumber2OrgMap, Row row) {
        Long orgId = row.getLong("org");
        String longNumber = row.getString("longnumber");
        // The row's long number is always a key of the map, since the query filtered on its key
        // set.
        Set<Long> subOrgIds = parentLongNumber2OrgMap.get(longNumber);
        Map<Long, Long> result = new HashMap<>(subOrgIds.size());
        for (Long subOrgId : subOrgIds) {
            // remove makes the claim exclusive, so a higher ancestor cannot overwrite it.
            Set<Long> userIds = org2UserIdMap.remove(subOrgId);
            if (CollectionUtils.isEmpty(userIds)) {
                continue;
            }
            userIds.forEach(userId -> result.put(userId, orgId));
        }
        return result;
    }

    /**
     * 获取负责的部门
     *
     * @param userId          人员id
     * @param isIncludeSubOrg 是否包括下级部门
     * @return 部门id
     */
    @Override
    public List<Long> getInchargeOrgs(long userId, boolean isIncludeSubOrg) {
        // Loads the full user; a missing user or one without positions yields an empty list.
        DynamicObject userObj = BusinessDataServiceHelper.loadSingle(userId, "bos_user");
        if (userObj == null) {
            return new ArrayList<>(0);
        }
        DynamicObjectCollection positionObjCol = userObj.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(positionObjCol)) {
            // 若用户不存在岗位分录，返回空
            return new ArrayList<>(0);
        }
        DynamicObject orgObj;
        List<Long> inchargeOrgs = new ArrayList<>(positionObjCol.size());
        // Keeps the departments of rows that are marked in charge and have a department.
        for (DynamicObject positionObj : positionObjCol) {
            if (!positionObj.getBoolean("isincharge")) {
                continue;
            }
            orgObj = positionObj.getDynamicObject("dpt");
            if (orgObj == null) {
                continue;
            }
            inchargeOrgs.add(orgObj.getLong("id"));
        }
        // With subordinates, the list is expanded by OrgUnitServiceHelper.getAllSubordinateOrgs
        // for view 1.
        if (isIncludeSubOrg) {
            // 查询下级组织
            return OrgUnitServiceHelper.getAllSubordinateOrgs(1L, inchargeOrgs, true);
        } else {
            return inchargeOrgs;
        }
    }

    /**
     * Classifies each user as internal 100, external 200 or both 300 from the categories of their
     * user types; users with no qualifying type are absent from the map.
     */
    @Override
    public Map<Long, Integer> getUserBaseTypeByIds(List<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return new HashMap<>(0);
        }
        // 内部外部用户信息目前需要两次查询
        // 1，查询业务伙伴下绑定的人员
        Map<Long, List<Long>> partnerUserTypeMap = getBizPartnerUserType(userIds);
        // 2，查询人员的basedata的属性
        Map<Long, Integer> usertypeMap = new HashMap<>(userIds.size());
        // One row per user type assigned to the user, with the type id and its category.
        String selectFields = "id,usertypes.fbasedataid fbasedataid,usertypes.fbasedataid.category category";

        QFilter idFilter = new QFilter("id", "in", userIds);
        QFilter[] filters = new QFilter[]{idFilter};
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserServiceImpl.getUserBaseTypeByIds",
            "bos_user", selectFields, filters, "")) {
            Long userId, ftypeid;
            String category;
            int rowBaseType;
            List<Long> partnerUserTypeIds;
            Integer baseType;
            for (Row row : ds) {
                userId = row.getLong("id");
                category = row.getString("category");
                // Category "1" counts as internal. Any other type counts as external only when the
                // user's enabled business partner records list that type id; otherwise the row is
                // ignored.
                if ("1".equals(category)) {
                    // 内部用户
                    rowBaseType = INTERNAL_USERTYPE;
                } else {
                    partnerUserTypeIds = partnerUserTypeMap.get(userId);
                    if (partnerUserTypeIds == null) {
                        continue;
                    }
                    ftypeid = row.getLong("fbasedataid");
                    if (!partnerUserTypeIds.contains(ftypeid)) {
                        continue;
                    }
                    // 外部用户
                    rowBaseType = EXTERNAL_USERTYPE;
                }
                // The first row sets the type, and any differing row turns it into 300, which no
                // later row can change; rows internal then external give 100, then 300. The
                // Integer is unboxed here, so the comparison is numeric.
                baseType = usertypeMap.get(userId);
                if (baseType == null) {
                    usertypeMap.put(userId, rowBaseType);
                    continue;
                }
                if (baseType != rowBaseType) {
                    usertypeMap.put(userId, INTERNAL_AND_EXTERNAL_USERTYPE);
                }
            }
        }

        return usertypeMap;
    }

    /**
     * 获取人员对应的业务伙伴属性
     *
     * @param userIds 人员ID
     * @return 人员对应的basedata的用户类型
     */
    private Map<Long, List<Long>> getBizPartnerUserType(List<Long> userIds) {
        // Collects, per user, the type ids listed on their enabled bos_bizpartneruser records.
        Map<Long, List<Long>> userTypeMap = new HashMap<>(userIds.size());

        // 准备查询字段
        String selectFields = "user,usertype";
        // 准备查询条件
        QFilter userFilter = new QFilter("user", "in", userIds);
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{userFilter, enableFilter};
        // 查询数据
        try (DataSet ds = QueryServiceHelper.queryDataSet("UserServiceImpl.getUserBaseTypeByIds",
            "bos_bizpartneruser", selectFields, filters, "")) {
            String userType;
            List<Long> userTypeIds;
            Long userId;
            String[] userTypeArr;
            for (Row row : ds) {
                userType = row.getString("usertype");
                if (StringUtils.isBlank(userType)) {
                    continue;
                }
                userId = row.getLong("user");
                userTypeIds = userTypeMap.get(userId);
                if (userTypeIds == null) {
                    userTypeIds = new ArrayList<>(16);
                    userTypeMap.put(userId, userTypeIds);
                }
                // The usertype field is a comma list: "3,5," yields 3 and 5, blank parts are
                // skipped, and a non-numeric part makes Long.valueOf throw.
                userTypeArr = userType.split(",");
                for (String type : userTypeArr) {
                    if (StringUtils.isNotBlank(type)) {
                        userTypeIds.add(Long.valueOf(type));
                    }
                }
            }
        }
        return userTypeMap;
    }

    /**
     * 按人员ID获取业务伙伴列表
     *
     * @param userId 人员ID
     * @return 业务伙伴列表
     */
    @Override
    public List<Long> getBizPartnerByUserId(long userId) {
        return getBizPartnerByUserId(userId, null);
    }

    /**
     * 获取人员负责的业务伙伴列表
     *
     * @param userId 人员ID
     * @return 业务伙伴列表
     */
    @Override
    public List<Long> getInChargeOfBizPartnerByUserId(long userId) {
        // Only records where the user is administrator of the partner.
        QFilter adminFilter = new QFilter("isadmin", "=", Boolean.TRUE);
        return getBizPartnerByUserId(userId, adminFilter);
    }

    /**
     * 获取人员对应的业务伙伴
     *
     * @param userId       人员ID
     * @param otherFilters 其他查询条件
     * @return 业务伙伴列表
     */
    private List<Long> getBizPartnerByUserId(long userId, QFilter otherFilters) {
        // Enabled records for the user plus any extra filter, ordered by partner number; records
        // without a partner are skipped.
        QFilter userFilter = new QFilter("user", "=", userId);
        if (otherFilters != null) {
            userFilter = userFilter.and(otherFilters);
        }
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = new QFilter[]{userFilter, enableFilter};
        Map<Object, DynamicObject> bizPartnerUserObjMap = BusinessDataServiceHelper.loadFromCache(ENTITY_BIZPARTNERUSER,
            "bizpartner", filters, "bizpartner.number");
        if (CollectionUtils.isEmpty(bizPartnerUserObjMap)) {
            return new ArrayList<>(0);
        }
        DynamicObject bizPartnerUserObj;
        List<Long> bizPartnerIds = new ArrayList<>(bizPartnerUserObjMap.size());
        for (Map.Entry<Object, DynamicObject> entry : bizPartnerUserObjMap.entrySet()) {
            bizPartnerUserObj = entry.getValue();
            DynamicObject bizPartnerObj = bizPartnerUserObj
                    .getDynamicObject("bizpartner");
            if (bizPartnerObj != null) {
                bizPartnerIds.add(bizPartnerObj.getLong("id"));
            }
        }
        return bizPartnerIds;
    }

    /**
     * 获取某个组织下的用户
     *
     * @param orgIds         组织ID
     * @param isFindSubOrg   是否包括下级组织
     * @param includeDisable 是否包括禁用
     * @return 用户ID
     */
    @Override
    public Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable) {
        // Members via bos_userposition; the empty list means no user restriction is added.
        return getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable, "bos_userposition", new ArrayList<>());
    }

    @Override
    public Set<Long> getAllPartnerUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable) {
        // Same query against bos_bizpartneruser, which has the same org and user fields.
        return getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable, "bos_bizpartneruser", new ArrayList<>());
    }

    /**
     * 获取某个组织下的用户
     *
     * @param orgIds         组织ID
     * @param isFindSubOrg   是否包括下级组织
     * @param includeDisable 是否包括禁用
     * @param inUserIds      人员id集合
     * @return 用户ID
     */
    @Override
    public Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisable,
                                      List<Long> inUserIds) {
        return getAllUsersOfOrg(orgIds, isFindSubOrg, includeDisable, "bos_userposition", inUserIds);
    }

    /**
     * 获取某个组织下的用户
     *
     * @param orgIds          组织ID
     * @param isFindSubOrg    是否包括下级组织
     * @param includeDisabled 是否包括禁用
     * @param entityName      实体编码
     * @param inUserIds       人员id集合
     * @return 用户ID
     */
    private Set<Long> getAllUsersOfOrg(List<Long> orgIds, boolean isFindSubOrg, boolean includeDisabled,
                                       String entityName, List<Long> inUserIds) {
        // Queries only the user column of the given entity by organisation; a set removes repeats.
        if (CollectionUtils.isEmpty(orgIds)) {
            return new HashSet<>(0);
        }
        Set<Long> userIds = new HashSet<>();
        QFilter orgFilter;

        if (isFindSubOrg) {
            // Subordinates here come from OrgServiceHelper.getAllSubordinateOrgs, a different
            // helper from the one the other methods use.
            List<Long> lstSubOrgs = OrgServiceHelper.getAllSubordinateOrgs(orgIds, true);
            orgFilter = new QFilter("org", "in", lstSubOrgs);
        } else {
            orgFilter = new QFilter("org", "in", orgIds);
        }

        if (!includeDisabled) {
            // The enable condition goes through the referenced user.
            orgFilter = orgFilter.and(new QFilter("user.enable", "=", Boolean.TRUE));
        }

        if (!CollectionUtils.isEmpty(inUserIds)) {
            orgFilter.and(new QFilter("user", "in", inUserIds));
        }

        QFilter[] filters = new QFilter[]{orgFilter};

        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
                "UserServiceImpl.getAllUsersOfOrg" + entityName, entityName, "user", filters, "")) {
            for (Row row : dataSet) {
                // Column 0 is the only selected field, user.
                userIds.add(row.getLong(0));
            }
        }

        return userIds;
    }

    /**
     * 更新业务伙伴人员信息
     *
     * @param params
     */
    @Override
    public Map<String, String> updateBizPartnerUserInfo(Map<String, Object> params) {
        // Returns an empty map when the permission check passes; otherwise it returns the
        // permission error entries.
        Map<String, String> result = new HashMap<>();

        // 权限项判断
        Map<String, Object> apiResult = checkOpenApiPermission(ResManager.loadKDString("修改", "UserServiceImpl_12", SYSTEM_TYPE),
                BOS_BIZPARTNERUSER_MODIFY_PERMITERM, "updateBizPartnerUserInfo");
        // A non-empty check result means permission is missing; its entries are copied as strings
        // and nothing is updated.
        if (!apiResult.isEmpty()) {
            for (Map.Entry<String, Object> entry : apiResult.entrySet()) {
                String key = entry.getKey();
                String msg = entry.getValue().toString();
                result.put(key, msg);
            }
            return result;
        }

        // Expects params data as a list of maps; a missing or empty list does nothing.
        List<Map<String, Object>> datas = (List<Map<String, Object>>) params.get("data");
        if (datas == null || datas.isEmpty()) {
            return result;
        }

        List<Object[]> paramsList = new ArrayList<>();
        Object[] userParam = null;
        for (Map<String, Object> data : datas) {
            Object error = data.get("error");
            // 如果返回的信息存在错误，则对象上存在error项，不执行更新操作
            if (StringUtils.isNotBlank(error)) {
                Object companyNumber = data.get("companyNumber");
                log.info("updateBizPartnerUserInfo：商务伙伴的number为" + companyNumber + "更新失败," + "获取错误信息为：" + error);
                continue;
            }

            List<Map<String, String>> partnerUsers = (List<Map<String, String>>) data.get("partnerUsers");
            for (Map<String, String> partnerUser : partnerUsers) {
                // 1),若商务伙伴人员中的手机号不存在，则不更新t_sec_user表，直接跳过
                if (partnerUser == null || StringUtils.isBlank(partnerUser.get(PHONE))) {
                    continue;
                }

                // A blank partnerEid becomes 0, and "0" is written back into the caller's map. A
                // value that does not parse is logged and left at 0. uid is handled the same way.
                long eid = 0;
                String pEid = partnerUser.get(PARTNER_EID);
                if (StringUtils.isBlank(pEid)) {
                    partnerUser.put(PARTNER_EID, "0");
                } else {
                    try {
                        eid = Long.parseLong(pEid);
                    } catch (Exception e) {
                        log.warn("updateBizPartnerUserInfo：" + pEid + "：商务伙伴的partnerEid参数类型不正确。", e);
                    }
                }

                long uid = 0;
                String pUid = partnerUser.get("uid");
                if (StringUtils.isBlank(pUid)) {
                    partnerUser.put("uid", "0");
                } else {
                    try {
                        uid = Long.parseLong(pUid);
                    } catch (Exception e) {
                        log.warn("updateBizPartnerUserInfo：" + pUid + "：商务伙伴的uid参数类型不正确。", e);
                    }
                }

                if (StringUtils.isBlank(partnerUser.get("oid"))) {
                    // oid为空时置为空字符串
                    partnerUser.put("oid", "");
                }
                // Parameter order follows the placeholders: eid, openid taken from oid, uid,
                // phone.
                userParam = new Object[]{eid, partnerUser.get("oid"), uid, partnerUser.get(PHONE)};

                paramsList.add(userParam);
            }
        }

        // 按手机号更新非内部、非管理员类用户的eid、openid、uid
        String updateSql = "update t_sec_user set feid= ?,fopenid = ?,fuid= ? where fphone = ? "
                + "and (fusertype  <> '6' and fusertype <> '7' and fusertype not like '%,1,%' "
                + " and fusertype not like '1,%' " + " and fusertype not like '%,1' and fusertype <> '1')";
        if (paramsList.size() > 0) {
            // All rows go in one batch inside a required transaction on the base route.
            try (TXHandle h = TX.required()) {
                DB.executeBatch(DBRoute.base, updateSql, paramsList);
            }
        }
        return result;
    }

    /**
     * 获取业务伙伴人员信息
     *
     * @param params
     */
    @Override
    public Map<String, Object> getBizPartnerUserInfo(Map<String, Object> params) {
        // Builds a page of up to 1000 partner user rows grouped by partner, plus the phones of
        // users removed since the timestamp.
        Map<String, Object> bizPartnerUserInfo = new HashMap<>();

        // 权限项判断
        bizPartnerUserInfo = checkOpenApiPermission(ResManager.loadKDString("查询", "UserServiceImpl_13", SYSTEM_TYPE),
                BOS_BIZPARTNERUSER_VIEW_PERMITERM, "getBizPartnerUserInfo");
        if (!bizPartnerUserInfo.isEmpty()) {
            return bizPartnerUserInfo;
        }

        // A missing or empty timestamp means 0. Otherwise it is parsed as milliseconds for
        // java.sql.Date, and a non-numeric value throws.
        Long timestamp = 0L;
        if (null == params.get(TIMESTAMP) || "".equals(params.get(TIMESTAMP))) {
            timestamp = 0L;
        } else {
            timestamp = Long.valueOf(params.get(TIMESTAMP).toString());
        }
        log.info("获取商务伙伴用户信息： 获取参数时间戳timestamp=" + timestamp);

        Set<String> usertypes = new HashSet<>();
        // A missing or empty usertype means "3"; otherwise the value is split on commas.
        if (null == params.get(USERTYPE) || "".equals(params.get(USERTYPE))) {
            // 3：商务伙伴人员
            usertypes.add("3");
        } else {
            String[] usertype = params.get(USERTYPE).toString().split(",");
            usertypes = new HashSet<>(Arrays.asList(usertype));
        }
        // A value such as "," splits into an empty array, which this check turns back into the
        // default.
        if (usertypes.isEmpty()) {
            usertypes.add("3");
        }

        // 获取要删除的人员信息
        Set<String> deletedata = new HashSet<>();
        // A timestamp of 0 skips the deleted-phone lookup and the time and usertype filters
        // below. Only the data permission rule, when there is one, then limits the page.
        if (timestamp != 0L) {
            // Collects phones from change records since the timestamp whose type is "4" and whose
            // user's type matches; blank phones are skipped, and the set removes repeats.
            Date time = new java.sql.Date(timestamp);
            QFilter qFilter1 = new QFilter(CHANGETIME, ">=", time);
            QFilter qFilter2 = new QFilter("type", "=", "4");
            QFilter qFilter3 = null;
            // Each requested type contributes four patterns, so it matches alone or as the first,
            // middle or last element of the comma list.
            for (String usertype : usertypes) {
                if (qFilter3 == null) {
                    qFilter3 = new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%")
                            .or(new QFilter(USER_USERTYPE, "like", usertype + ",%"))
                            .or(new QFilter(USER_USERTYPE, "like", "%," + usertype))
                            .or(new QFilter(USER_USERTYPE, "=", usertype));
                } else {
                    qFilter3.or(new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%"))
                            .or(new QFilter(USER_USERTYPE, "like", usertype + ",%"))
                            .or(new QFilter(USER_USERTYPE, "like", "%," + usertype))
                            .or(new QFilter(USER_USERTYPE, "=", usertype));
                }
            }
            ORM ormOV = ORM.create();
            try (DataSet ds = ormOV.queryDataSet(UserServiceHelper.class.getName(), entityID_userChange, "phone",
                    new QFilter[]{qFilter1, qFilter2, qFilter3})) {
                Iterator<Row> iter = ds.iterator();
                while (iter.hasNext()) {
                    Row row = iter.next();
                    if (StringUtils.isBlank(row.getString(PHONE))) {
                        continue;
                    }
                    deletedata.add(row.getString(PHONE));
                }
            }
        }

        QFilter[] qFilters = null;
        RequestContext requestContext = RequestContext.get();
        // The account's eid and the tenant id are echoed back in the response.
        Account account = AccountUtils.getAccountById(requestContext.getAccountId());
        String eid = account.getEid();
        String tenantId = requestContext.getTenantId();

        // 数据权限过滤
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = ServiceFactory.getService(PermissionService.class);
        // The current user's data rule on bos_bizpartneruser for the view item; it can be null,
        // and then no rule is added.
        QFilter dataPermissionFilter = permissionService.getDataRuleWithoutDim(userId, "base",
                ENTITY_BIZPARTNERUSER, BOS_BIZPARTNERUSER_VIEW_PERMITERM, null);

        if (timestamp != 0L) {
            Date time = new java.sql.Date(timestamp);

            // With a timestamp, rows qualify when the user's eid is 0 or the user was modified or
            // created since then.
            QFilter qFilter1 = new QFilter(USER_EID, "=", 0L);
            QFilter qFilter2 = new QFilter("user.MODIFYTIME", ">=", time);
            QFilter qFilter3 = new QFilter("user.CREATETIME", ">=", time);

            QFilter qFilter4 = qFilter1.or(qFilter2).or(qFilter3);

            QFilter qFilter5 = null;

            for (String usertype : usertypes) {
                if (qFilter5 == null) {
                    qFilter5 = new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%")
                            .or(new QFilter(USER_USERTYPE, "like", usertype + ",%"))
                            .or(new QFilter(USER_USERTYPE, "like", "%," + usertype))
                            .or(new QFilter(USER_USERTYPE, "=", usertype));
                } else {
                    qFilter5.or(new QFilter(USER_USERTYPE, "like", "%," + usertype + ",%"))
                            .or(new QFilter(USER_USERTYPE, "like", usertype + ",%"))
                            .or(new QFilter(USER_USERTYPE, "like", "%," + usertype))
                            .or(new QFilter(USER_USERTYPE, "=", usertype));
                }
            }

            if (dataPermissionFilter != null) {
                qFilters = new QFilter[]{qFilter4, qFilter5, dataPermissionFilter};
            } else {
                qFilters = new QFilter[]{qFilter4, qFilter5};
            }

        } else if (dataPermissionFilter != null) {
            qFilters = new QFilter[]{dataPermissionFilter};
        }

        // pageindex defaults to 0 and the page size is fixed at 1000; rows are loaded ordered by
        // id.
        Integer pageIndex = 0;
        if (StringUtils.isNotBlank(params.get("pageindex"))) {
            pageIndex = Integer.valueOf(params.get("pageindex").toString());
            log.info("获取商务伙伴用户信息： 获取当前页数 pageIndex = " + pageIndex);
        }
        Integer pagesize = 1000;
        log.info("获取商务伙伴用户信息： 获取参数云之家工作圈的 eid = " + eid + ",租户中心id:tenantId=" + tenantId);

        DynamicObject[] dobjs = BusinessDataServiceHelper.load(ENTITY_BIZPARTNERUSER,
                "bizpartner.number ,bizpartner.name,user.usertype, isadmin,org.id ,user.eid,user.phone,user.name",
                qFilters, "id", pageIndex, pagesize);
        // <companyNumber,Map>
        Map<String, Map<String, Object>> bizpartnerDatas = new HashMap<>(dobjs.length);
        Map<String, Object> data = null;
        for (DynamicObject dobj : dobjs) {
            // The first row of a partner creates its map with name, number and a one-element
            // partnerUsers list; later rows of the same partner append their user.
            if (!bizpartnerDatas.containsKey(dobj.getString(BIZPARTNER_NUMBER))) {
                data = new HashMap<>();
                data.put("companyName", dobj.getString("bizpartner.name"));
                data.put("companyNumber", dobj.getString(BIZPARTNER_NUMBER));

                // Administrator rows set partnerType, partnerEid and orgId. With several
                // administrators the last row wins, and a partner with none lacks these keys.
                if ("true".equals(dobj.getString("isadmin"))) {
                    String usertype = dobj.getString(USER_USERTYPE);
                    // partnerType is "1" when the user type string contains "4", and "2"
                    // otherwise.
                    if (usertype != null && usertype.contains("4")) {
                        // 1：管理员
                        data.put(PARTNER_TYPE, "1");
                    } else {
                        data.put(PARTNER_TYPE, "2");
                    }
                    // TODO 若分户的话，需要另外加判断
                    if (StringUtils.isNotBlank(dobj.getString(USER_EID)) && !"0".equals(dobj.getString(USER_EID))) {
                        data.put(PARTNER_EID, dobj.getString(USER_EID));
                    } else {
                        data.put(PARTNER_EID, null);
                    }

                    if (StringUtils.isNotBlank(dobj.getString("org.id")) && !"0".equals(dobj.getString("org.id"))) {
                        data.put(ORG_ID, dobj.getString("org.id"));
                    } else {
                        data.put(ORG_ID, null);
                    }
                }
                List<Map<String, String>> partnerUsers = new ArrayList<>();
                Map<String, String> partnerUser = new HashMap<>();
                partnerUser.put(PHONE, dobj.getString("user.phone"));
                partnerUser.put("name", dobj.getString("user.name"));
                partnerUsers.add(partnerUser);
                data.put(PARTNER_USERS, partnerUsers);
            } else {
                data = bizpartnerDatas.get(dobj.getString(BIZPARTNER_NUMBER));
                if ("true".equals(dobj.getString("isadmin"))) {
                    String usertype = dobj.getString(USER_USERTYPE);
                    if (usertype != null && usertype.contains("4")) {
                        // 1：管理员
                        data.put(PARTNER_TYPE, "1");
                    } else {
                        data.put(PARTNER_TYPE, "2");
                    }
                    // TODO 若分户的话，需要另外加判断
                    if (StringUtils.isNotBlank(dobj.getString(USER_EID)) && !"0".equals(dobj.getString(USER_EID))) {
                        data.put(PARTNER_EID, dobj.getString(USER_EID));
                    } else {
                        data.put(PARTNER_EID, null);
                    }

                    if (StringUtils.isNotBlank(dobj.getString("org.id")) && !"0".equals(dobj.getString("org.id"))) {
                        data.put(ORG_ID, dobj.getString("org.id"));
                    } else {
                        data.put(ORG_ID, null);
                    }
                }

                List<Map<String, String>> partnerUsers = (List<Map<String, String>>) data.get(PARTNER_USERS);
                Map<String, String> partnerUser = new HashMap<>();
                partnerUser.put(PHONE, dobj.getString("user.phone"));
                partnerUser.put("name", dobj.getString("user.name"));
                partnerUsers.add(partnerUser);
                data.put(PARTNER_USERS, partnerUsers);
            }
            bizpartnerDatas.put(dobj.getString(BIZPARTNER_NUMBER), data);
        }

        // bizpartnerDatas 转化为 values
        // result = [data1, data2, ....dataN]
        List<Map<String, Object>> values = new ArrayList<>(bizpartnerDatas.size());
        for (Map<String, Object> bizpartnerData : bizpartnerDatas.values()) {
            values.add(bizpartnerData);
        }

        // Response keys: number holds the tenant id, eid the account eid, data the partner list
        // and deletedata the deleted phones.
        bizPartnerUserInfo.put("number", tenantId);
        bizPartnerUserInfo.put("eid", eid);
        bizPartnerUserInfo.put("data", values);
        bizPartnerUserInfo.put("deletedata", new ArrayList<>(deletedata));
        return bizPartnerUserInfo;
    }

    /**
     * 判断OPEN API权限
     *
     * @param operate             提示信息体现的操作
     * @param permissionItemId    按功能权限判断的权限项ID
     * @param openApiPermission   判断是否设置该api为按组织授权的服务编码
     * @return 无权限时的错误信息，有权限时为空
     */
    private Map<String, Object> checkOpenApiPermission(String operate, String permissionItemId,
                                                       String openApiPermission) {
        // An empty map means allowed. A denial returns success "false", the message under error
        // and errorCode "0".
        Map<String, Object> result = new HashMap<>();

        // The check is enforced only when the open API service record with this number has
        // org_author_filter set; a missing record, a null flag or a read failure all skip it.
        DynamicObject openApiServiceBizObj = BusinessDataServiceHelper.loadSingleFromCache(ENTITY_KEY_OPEN_API_SERVICE_NEW,
                ORG_AUTHOR_FILTER, new QFilter[]{new QFilter("number", "=", openApiPermission)});

        boolean isOrgAuthorFilter = false;
        try {
            if (null != openApiServiceBizObj && null != openApiServiceBizObj.get(ORG_AUTHOR_FILTER)) {
                isOrgAuthorFilter = openApiServiceBizObj.getBoolean(ORG_AUTHOR_FILTER);
            }
        } catch (Exception e) {
            isOrgAuthorFilter = false;
        }

        if (isOrgAuthorFilter) {
            long userId = RequestContext.get().getCurrUserId();
            // The current user's functional permission on bos_bizpartneruser for the given item
            // decides the outcome.
            if (!PermissionServiceHelper.checkPermission(userId, "base", ENTITY_BIZPARTNERUSER,
                    permissionItemId)) {
                log.error("您没有商务伙伴用户的%1$s权限。", operate);
                String errorMsg = String
                        .format(ResManager.loadKDString("您没有商务伙伴用户的%1$s权限。", "UserServiceImpl_14", SYSTEM_TYPE), operate);
                result.put("success", "false");
                result.put("error", errorMsg);
                result.put("errorCode", "0");
            }
        }

        return result;
    }

    /**
     * 根据给出的查询条件批量获取人员
     *
     * @param personQueryParams：查询参数对应的key值要在orgId、isIncludeSubOrg、isIncludeDisable、isManager中，后三个key值找不到时默认为false
     * @return 返回人员的参数，key==orgId，value==人员ID集合
     */
    @Override
    public Map<String, List<Long>> getPersonByCondition(List<Map<String, Object>> personQueryParams) {
        // Each param map needs orgId as a Long; a missing one adds null here.
        if (CollectionUtils.isEmpty(personQueryParams)) {
            return new HashMap<>(0);
        }
        List<Long> orgIdsList = new ArrayList<>(8);
        for (Map<String, Object> orgMap : personQueryParams) {
            orgIdsList.add((Long) orgMap.get("orgId"));
        }
        // Long numbers in view 1, then, for each requested organisation, the set of its
        // descendants.
        Map<Long, Object> orgLong = getLongNumberByOrgIds(orgIdsList);
        Map<Long, Set<Long>> orgAndSub = getSubOrgIdsByLongNumber(1L, orgLong);

        // 获取所有的组织列表
        for (Set<Long> subOrgId : orgAndSub.values()) {
            orgIdsList.addAll(subOrgId);
        }
        // All requested organisations and their descendants, without repeats, are fetched with one
        // SQL query.
        orgIdsList = orgIdsList.stream().distinct().collect(Collectors.toList());
        // 获取所有的组织人员
        List<Map<String, Object>> personQueryParam = getUsersIdByOrgIds(orgIdsList);
        return buildUsersOfOrg(personQueryParams, personQueryParam, orgAndSub);
    }

    /**
     * Answers each param map from the shared rows, keyed by orgId as a string; two maps for the
     * same organisation leave only the later result.
     */
    private Map<String, List<Long>> buildUsersOfOrg(List<Map<String, Object>> params,
                                                    List<Map<String, Object>> personQueryParam, Map<Long, Set<Long>> orgAndSub) {
        String errorMsg = String.format(ResManager.loadKDString("请传入正确的key值：%1$s", "UserServiceImpl_15", SYSTEM_TYPE),
                "orgId");
        Map<String, List<Long>> usersOfOrg = new HashMap<>(8);
        for (Map<String, Object> orgMap : params) {
            List<Long> userIds = new ArrayList<>(16);
            // A missing orgId is replaced by the error message, which then becomes the key and
            // matches no department.
            Object orgId = orgMap.get("orgId") == null ? errorMsg : orgMap.get("orgId");
            // isIncludeSubOrg must be a Boolean when present; absent counts as false.
            boolean isIncludeSubOrg = orgMap.get("isIncludeSubOrg") != null && (Boolean) orgMap.get("isIncludeSubOrg");
            Set<Long> subOrgIds = orgAndSub.get(orgId) == null ? new HashSet<>(0) : orgAndSub.get(orgId);
            for (Map<String, Object> orgUserMap : personQueryParam) {
                Object dptId = orgUserMap.get(F_DPTID);
                if (isIncludeSubOrg) {
                    // orgId and dptId are both boxed Longs here, so equals compares values. A user
                    // in several matching departments is added once per row.
                    if (orgId.equals(dptId) || subOrgIds.contains(dptId)) {
                        userIds = getUserIdsByCondition(orgMap, orgUserMap, userIds);
                    }
                } else {
                    if (orgId.equals(dptId)) {
                        userIds = getUserIdsByCondition(orgMap, orgUserMap, userIds);
                    }
                }
            }
            usersOfOrg.put(orgId.toString(), userIds);

        }
        return usersOfOrg;
    }

    /**
     * Maps each organisation to its long number in view 1; organisations without a structure row
     * are absent.
     */
    private Map<Long, Object> getLongNumberByOrgIds(List<Long> orgIdsList) {
        QFilter orgFilter = new QFilter("org", "in", orgIdsList);
        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter[] orgFilters = new QFilter[]{orgFilter, viewFilter};
        DynamicObjectCollection orgObjCollection = QueryServiceHelper.query("bos_org_structure",
                "org,longnumber", orgFilters);

        if (CollectionUtils.isEmpty(orgObjCollection)) {
            return new HashMap<>(0);
        }

        Map<Long, Object> orgLong = new HashMap<>(orgObjCollection.size());
        for (DynamicObject orgObj : orgObjCollection) {
            orgLong.put((Long) orgObj.get("org"), orgObj.get("longnumber"));
        }
        return orgLong;
    }

    /**
     * For each organisation, collects the ids of its strict descendants by long-number prefix.
     */
    private Map<Long, Set<Long>> getSubOrgIdsByLongNumber(Long orgViewType, Map<Long, Object> orgLong) {
        if (MapUtils.isEmpty(orgLong)) {
            return new HashMap<>(0);
        }
        QFilter viewFilter = new QFilter("view", "=", orgViewType);
        QFilter longNumFilter = new QFilter("1", "=", 2);
        for (Object longNumber : orgLong.values()) {
            // The pattern X!% matches strict descendants only: "A!B" gives "A!B!%", which matches
            // "A!B!C" but neither "A!B" nor "A!BC".
            QFilter longNumberFilter = new QFilter("longnumber", "like", longNumber + "!%");
            longNumFilter.or(longNumberFilter);
        }
        QFilter[] subOrgFilters = new QFilter[]{viewFilter, longNumFilter};
        DynamicObjectCollection subOrgObjCollection = QueryServiceHelper.query("bos_org_structure",
                "org,longnumber", subOrgFilters);
        Map<Long, Set<Long>> orgAndSub = new HashMap<>(8);
        if (CollectionUtils.isEmpty(subOrgObjCollection)) {
            return orgAndSub;
        }

        Set<Long> subOrgIds;
        for (DynamicObject subOrgObj : subOrgObjCollection) {
            // Every organisation gets an entry, even one with no descendants, and each row is
            // tested against every prefix.
            for (Map.Entry<Long, Object> entry : orgLong.entrySet()) {
                long orgId = entry.getKey();
                subOrgIds = orgAndSub.computeIfAbsent(orgId, k -> new HashSet<>(4));
                if (subOrgObj.get("longnumber")
                        .toString().startsWith(orgLong.get(orgId).toString() + "!")) {
                    subOrgIds.add((Long) subOrgObj.get("org"));
                    orgAndSub.put(orgId, subOrgIds);
                }
            }
        }
        return orgAndSub;
    }

    private List<Map<String, Object>> getUsersIdByOrgIds(List<Long> orgIdsList) {
        // One row per position of a user whose fisforbidden flag is '0', limited to the given
        // departments; the in-list values go through appendIn.
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT up." + F_DPTID + ", u." + FID + ", up." + F_ISINCHARGE + ", u." + F_ENABLE + " ", new Object[0]);
        sql.append("from t_sec_user u ", new Object[0]);
        sql.append("inner join t_sec_user_u uu on u." + FID + " = uu." + FID + " ", new Object[0]);
        sql.append("inner join t_sec_userposition up on u." + FID + " = up." + FID + " ", new Object[0]);
        sql.append("where uu.fisforbidden = '0' and ", new Object[0]);
        sql.appendIn("up." + F_DPTID + "", orgIdsList.toArray(new Object[0]));

        List<Map<String, Object>> personQueryParam = new ArrayList<>(16);
        DB.query(DBRoute.basedata, sql, (ResultSet rs) -> {
            while (rs.next()) {
                Map<String, Object> userMap = new HashMap<>(16);
                // The in-charge and enable columns are kept as strings and later compared with
                // "1".
                long dptId = rs.getLong(F_DPTID);
                long userId = rs.getLong(FID);
                String isManager = rs.getString(F_ISINCHARGE);
                String isEnable = rs.getString(F_ENABLE);

                userMap.put(F_DPTID, dptId);
                userMap.put(FID, userId);
                userMap.put(F_ISINCHARGE, isManager);
                userMap.put(F_ENABLE, isEnable);
                personQueryParam.add(userMap);
            }
            return personQueryParam;
        });

        return personQueryParam;
    }

    private List<Long> getUserIdsByCondition(Map<String, Object> orgMap,
                                             Map<String, Object> orgUserMap, List<Long> userIds) {
        // Enabled users go on to the manager test, as do all users when isIncludeDisable is true;
        // that test adds to and returns the caller's own list. A disabled user, when disabled
        // users are excluded, gets back a copy and adds nothing.
        boolean isIncludeDisable = orgMap.get("isIncludeDisable") != null && (Boolean) orgMap.get("isIncludeDisable");
        List<Long> userIdsList = new ArrayList<>(userIds);

        if (!isIncludeDisable && orgUserMap.get(F_ENABLE).toString().equals("1")) {
            userIdsList = isManager(orgMap, orgUserMap, userIds);
        }

        if (isIncludeDisable) {
            userIdsList = isManager(orgMap, orgUserMap, userIds);
        }
        return userIdsList;
    }

    private List<Long> isManager(Map<String, Object> orgMap, Map<String, Object> orgUserMap, List<Long> userIds) {
        // Without isManager every user is added; with it, only rows whose in-charge column is "1".
        boolean isManager = (orgMap.get("isManager") != null) && (Boolean) orgMap.get("isManager");
        long userId = (Long) orgUserMap.get(FID);
        if (!isManager) {
            userIds.add(userId);
        }
        if (isManager && orgUserMap.get(F_ISINCHARGE).toString().equals("1")) {
            userIds.add(userId);
        }
        return userIds;
    }

    /**
     * 全量导入岗位-将部门下所有岗位启用
     *
     * @param positionIds 岗位id集合
     * @return 错误信息
     */
    @Override
    public Map<Long, String> enablePosition(Set<Long> positionIds) {
        // Runs the enable operation on bos_position for all ids; the map gives each id an empty
        // string on success or the error text.
        if (positionIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return execute(positionIds, "enable", BOS_POSITION, null, new HashMap(8));
    }

    /**
     * 全量导入岗位-将部门下所有岗位停用
     *
     * @param positionIds 岗位id集合
     * @return 错误信息
     */
    @Override
    public Map<Long, String> disablePosition(Set<Long> positionIds) {
        if (positionIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return execute(positionIds, "disable", BOS_POSITION, null, new HashMap(8));
    }

    /**
     * 全量导入岗位-将部门下所有岗位删除
     *
     * @param positionIds 岗位id集合
     * @return 错误信息
     */
    @Override
    public Map<Long, String> deletePosition(Set<Long> positionIds) {
        if (positionIds.isEmpty()) {
            return new HashMap<>(0);
        }
        return execute(positionIds, "delete", BOS_POSITION, null, new HashMap(8));
    }

    /**
     * 全量导入岗位-根据岗位信息获取岗位下的人员详情
     *
     * @param positionIds 岗位id集合
     * @return 岗位下的人员集合
     */
    @Override
    public Map<Long, Set<DynamicObject>> getPeopleUnderPosition(Set<Long> positionIds) {
        // Groups the user objects of bos_userposition rows by their post id; rows without a post
        // or a user are skipped.
        QFilter positionIdFilter = new QFilter("post", "in", positionIds);
        Map<Object, DynamicObject> dptObjsMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", new QFilter[]{positionIdFilter});
        Map<Long, Set<DynamicObject>> positionUserMap = new HashMap<>(positionIds.size());
        for (Map.Entry<Object, DynamicObject> entry : dptObjsMap.entrySet()) {
            DynamicObject postObj = entry.getValue().getDynamicObject("post");
            DynamicObject userObj = entry.getValue().getDynamicObject("user");
            if (postObj == null || userObj == null) {
                continue;
            }
            Set<DynamicObject> userIds = positionUserMap.computeIfAbsent(postObj.getLong("id"), k -> new HashSet<>(8));
            userIds.add(userObj);
            positionUserMap.put(postObj.getLong("id"), userIds);

        }
        return positionUserMap;
    }

    /**
     * 全量导入/修改岗位信息
     */
    @Override
    public Object addOrUpdatePositions(List<Position> positionList) {
        // Delegates to a new UserPositionSaveServiceImpl built around the list and returns
        // whatever its save returns.
        UserPositionSaveServiceImpl userPositionSaveService = new UserPositionSaveServiceImpl(positionList);
        return userPositionSaveService.save();
    }

    /**
     * 全量导入/修改岗位信息
     */
    @Override
    public Map<Long, String> addOrUpdatePosition(List<Map<String, String>> positionList) {
        // An empty list returns an empty map; otherwise results are keyed by position id.
        if (positionList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, String> resultsMap = new HashMap<>(positionList.size());
        addOrUpdatePosition(positionList, resultsMap);
        return resultsMap;
    }

    /**
     * 全量导入/修改岗位信息
     * @param addOrUpdatePositionList
     * @param resultsMap
     */
    @Deprecated
    private void addOrUpdatePosition(List<Map<String, String>> addOrUpdatePositionList, Map<Long,String>resultsMap){
        // Rows whose ismainposition is set to anything but "true" or "false" are dropped. Their
        // error is keyed by a running counter from 0, not by a position id.
        List<DynamicObject> positionObjs = new ArrayList<>(addOrUpdatePositionList.size());
        List<Long> idList = new  ArrayList(addOrUpdatePositionList.size());
        List<Map<String, String>> validPositionList = new ArrayList<>(addOrUpdatePositionList.size());
        long i = 0;
        for (Map<String, String> positionMap : addOrUpdatePositionList) {
            if (positionMap.get(ISMAINPOSIITON) != null && !"false".equals(positionMap.get(ISMAINPOSIITON))
                    && !"true".equals(positionMap.get(ISMAINPOSIITON))) {
                resultsMap.put(i++, ResManager.loadKDString("主要职位：请输入true或false。", "UserServiceImpl_16", SYSTEM_TYPE));
                continue;
            }
            validPositionList.add(positionMap);
            // Rows with an id are collected so that all existing positions load in one cache call.
            if (positionMap.get("id") == null) {
                continue;
            }
            long id = Long.parseLong(positionMap.get("id"));
            idList.add(id);
        }

        Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper.loadFromCache(BOS_POSITION, new QFilter[]{new QFilter("id", "in", idList)});

        for (Map<String, String> positionMap : validPositionList) {

            if (positionMap.get("id") == null) {
                buildPositionObjs(null, positionMap, positionObjs);
                continue;
            }
            long id = Long.parseLong(positionMap.get("id"));

            // An id not found in the cache leads to a new object that still carries that id.
            DynamicObject positionObj = positionObjMap.get(id);
            buildPositionObjs(positionObj, positionMap, positionObjs);
        }

        // All built objects are saved in one batch, and their outcomes are merged into resultsMap.
        execute(new HashSet(0), "save", BOS_POSITION, positionObjs.toArray(new DynamicObject[0]), resultsMap);
    }

    /**
     * Starts a new position with common fields from OrgViewUtils when none exists, then copies
     * only values that differ from the current object. The department is loaded when changed and
     * the superior position whenever given. modifier and modifytime are always refreshed.
     */
    private void buildPositionObjs(DynamicObject positionObj, Map<String, String> positionMap, List<DynamicObject> positionObjs) {
        if (positionObj == null) {
            positionObj = BusinessDataServiceHelper.newDynamicObject(BOS_POSITION);
            OrgViewUtils.genCommonField(positionObj, true);
        }
        if (positionMap.get("id") != null) {
            positionObj.set("id", Long.parseLong(positionMap.get("id")));
        }
        if (positionMap.get("number") != null && !positionMap.get("number")
                .equals(positionObj.get("number"))) {
            positionObj.set("number", positionMap.get("number"));
        }
        if (positionMap.get("name") != null && !positionMap.get("name")
                .equals(positionObj.get("name"))) {
            positionObj.set("name", positionMap.get("name"));
        }
        if (positionMap.get(DPTID) != null && !positionMap.get(DPTID).equals(positionObj.getString(DPT_ID))) {
            DynamicObject dptObj = BusinessDataServiceHelper.loadSingleFromCache("bos_adminorg",
                    new QFilter[]{new QFilter("id", "=",
                            Long.parseLong(positionMap.get(DPTID)))});
            positionObj.set("dpt", dptObj);
        }
        if (positionMap.get(ISMAINPOSIITON) != null
                && !positionMap.get(ISMAINPOSIITON).equals(positionObj.getString(ISMAINPOSIITON))) {
            positionObj.set(ISMAINPOSIITON, positionMap.get(ISMAINPOSIITON));
        }
        if (positionMap.get(SUPPOSITIONID) != null) {
            DynamicObject supPositionObj = BusinessDataServiceHelper.loadSingleFromCache(BOS_POSITION,
                    new QFilter[]{new QFilter("id", "=",
                            Long.parseLong(positionMap.get(SUPPOSITIONID)))});
            positionObj.set(SUPPOSITION, supPositionObj);
        }
        if (positionMap.get(REMARKS) != null && !positionMap.get(REMARKS).equals(positionObj.get(REMARKS))) {
            positionObj.set(REMARKS, positionMap.get(REMARKS));
        }
        long userId = RequestContext.get().getCurrUserId();
        positionObj.set("modifier", userId);
        positionObj.set("modifytime", new java.util.Date());
        positionObjs.add(positionObj);
    }

    /**
     * Runs one operation with the same option variables as the user batch; outcomes go into
     * operateResultMap, which is returned. With no ids and no objects it returns a new empty map
     * instead.
     */
    private Map<Long, String> execute(Set<Long> ids, String operation, String entityNumber, DynamicObject[] dynamicObjects, Map<Long, String> operateResultMap) {
        if (ids.isEmpty() && dynamicObjects == null) {
            return new HashMap<>(0);
        }
        try {
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", String.valueOf(Boolean.TRUE));
            // 跳过数据权限校验
            operateOption.setVariableValue("skipCheckDataPermission", String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("skipCheckSpecialDataPermission",
                    String.valueOf(Boolean.TRUE));
            OperationResult result = null;
            // Callers in this class pass either ids or objects, so only one of the two calls runs.
            if (!ids.isEmpty()) {
                result = OperationServiceHelper.executeOperate(operation, entityNumber,
                        ids.toArray(new Long[0]), operateOption);
            }
            if (dynamicObjects != null) {
                result = OperationServiceHelper.executeOperate(operation, entityNumber,
                        dynamicObjects, operateOption);
            }
            if (result == null) {
                String msg = "执行[" + entityNumber + "]操作[" + operation + "]失败：执行结果为空。";
                log.info(msg);
                // A null result or an exception marks every input with the same message.
                putFailure(ids, dynamicObjects, msg, operateResultMap);
            } else {
                getOperateResultMap(result, operateResultMap);
            }
        } catch (Exception e) {
            log.warn("执行[" + entityNumber + "]操作[" + operation + "]失败：" + e.getMessage(), e);
            putFailure(ids, dynamicObjects, e.getMessage(), operateResultMap);
        }
        return operateResultMap;
    }

    /** Maps each id and object the failed operation was given to the message. */
    private void putFailure(Set<Long> ids, DynamicObject[] dynamicObjects, String msg, Map<Long, String> operateResultMap) {
        ids.forEach(id -> operateResultMap.put(id, msg));
        if (dynamicObjects != null) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                operateResultMap.put(dynamicObject.getLong("id"), msg);
            }
        }
    }

    private void getOperateResultMap(OperationResult result, Map<Long, String> operateResultMap) {
        // Successful ids get an empty string first. Error messages are appended to any earlier
        // text for the same id with no separator, so messages "A" and "B" for id 5 give "AB".
        // Infos without a pk are skipped.
        for (Object successId : result.getSuccessPkIds()) {
            operateResultMap.put(Long.parseLong(successId.toString()), "");
        }
        for (IOperateInfo iOperateInfo : result.getAllErrorOrValidateInfo()) {
            if (iOperateInfo.getPkValue() == null) {
                continue;
            }
            long failId = Long.parseLong(iOperateInfo.getPkValue().toString());
            String failMsg = iOperateInfo.getMessage();
            String existMsg = operateResultMap.get(failId);
            if (StringUtils.isNotBlank(existMsg)) {
                failMsg = existMsg + failMsg;
            }
            operateResultMap.put(failId, failMsg);
        }
    }

    /**
     * 根据组织id和岗位id设置岗位为主要职位
     *
     * @param mainPositionIds
     */
    @Override
    @Deprecated
    public Map<Long, String> setMainPositionByDptIds(Map<Long, Long> mainPositionIds) {
        // Keys are department ids and values are position ids.
        if (mainPositionIds.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, String> opResult = new HashMap<>(8);
        Map<Long, String> result = new HashMap<>(8);
        // Loads positions whose id is among the values and whose department is among the keys; the
        // two conditions are not paired.
        QFilter idFilter = new QFilter("id", "in", mainPositionIds.values());
        QFilter orgQFilter = new QFilter("dpt", "in", mainPositionIds.keySet());
        Map<Object, DynamicObject> newMainPositionMap = BusinessDataServiceHelper.loadFromCache(BOS_POSITION, new QFilter[]
                {idFilter, orgQFilter});
        // With nothing loaded, a single error is returned under key 0.
        if (newMainPositionMap.isEmpty()) {
            result.put(0L, ResManager.loadKDString("您输入的岗位id不存在或部门id和岗位id不匹配。",
                    "UserServiceImpl_18", SYSTEM_TYPE));
            return result;
        }
        getMsg(newMainPositionMap, mainPositionIds, result);

        // Superiors come from relations of the preset report type.
        Map<Long, DynamicObject> positionToSPosition = getPositionToSPosition(mainPositionIds.values());

        for (Map.Entry<Object, DynamicObject> mainPositions : newMainPositionMap.entrySet()) {
            DynamicObject positionObj = mainPositions.getValue();
            // Each loaded position gets the superior from its preset relation, or null, and is
            // marked main.
            positionObj.set(SUPPOSITION, positionToSPosition.getOrDefault(positionObj.getLong("id"), null));
            positionObj.set(ISMAINPOSIITON, true);
        }
        // Saved with default options, without the permission-skip variables.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", BOS_POSITION,
                newMainPositionMap.values().toArray(new DynamicObject[0]), OperateOption.create());
        getOperateResultMap(operationResult, opResult);
        // Results are mapped back from the position masterid to the position's department id; the
        // Long key is unboxed for the comparison.
        for (Map.Entry<Long, String> entry : opResult.entrySet()) {
            for (DynamicObject dynamicObject : newMainPositionMap.values()) {
                if (entry.getKey() == dynamicObject.getLong("masterid")) {
                    result.put(Long.parseLong(dynamicObject.get("dpt.id").toString()), entry.getValue());
                }
            }
        }
        return result;
    }

    private void getMsg(Map<Object, DynamicObject> newMainPositionMap, Map<Long, Long> mainPositionIds, Map<Long, String> result) {
        // For each pair whose position id was not loaded, the department gets the not-found
        // message.
        for (Map.Entry<Long, Long> positionIdsMap : mainPositionIds.entrySet()) {
            if (!newMainPositionMap.containsKey(positionIdsMap.getValue())) {
                result.put(positionIdsMap.getKey(),
                        ResManager.loadKDString("您输入的岗位id不存在或部门id和岗位id不匹配。",
                        "UserServiceImpl_18", SYSTEM_TYPE));
                newMainPositionMap.remove(positionIdsMap.getKey());
            }
        }

    }

    private Map<Long, DynamicObject> getPositionToSPosition(Collection<Long> positionIds) {
        // Maps each position to its superior position object in the preset report type; the
        // superior may be null.
        QFilter positionFilter = new QFilter("position", "in", positionIds);
        QFilter reportTypeListFilter = new QFilter(REPORT_TYPE, "=", PRESET_TYPE_ID);
        Map<Object, DynamicObject> rRlObj = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                "position,superiorposition", new QFilter[]{reportTypeListFilter, positionFilter});

        if (rRlObj.isEmpty()) {
            return new HashMap<>(0);
        }

        Map<Long, DynamicObject> positionToSPosition = new HashMap<>(rRlObj.size());
        for (Map.Entry<Object, DynamicObject> entry : rRlObj.entrySet()) {
            DynamicObject rRl = entry.getValue();
            DynamicObject positionObj = rRl.getDynamicObject("position");
            if (positionObj == null) {
                continue;
            }
            positionToSPosition.put(positionObj.getLong("id"), rRl.getDynamicObject(SUPPOSITION));
        }

        return positionToSPosition;
    }

    /**
     * 根据组织id获得岗位id
     *
     * @param dptIds
     */
    @Override
    public Map<Long, Set<Long>> getPositionIdsByDptId(List<Long> dptIds) {
        // Groups position ids by department; positions without a department are skipped.
        Map<Long, Set<Long>> dptPositionMap = new HashMap<>(dptIds.size());
        QFilter idFilter = new QFilter("dpt", "in", dptIds);
        Set<Long> positionIds;
        Map<Object, DynamicObject> dptPositionMaps = BusinessDataServiceHelper.loadFromCache(BOS_POSITION, new QFilter[]{idFilter});
        for (DynamicObject dynamicObject : dptPositionMaps.values()) {
            if (dynamicObject.get("dpt") == null) {
                continue;
            }
            positionIds = dptPositionMap.computeIfAbsent(dynamicObject.getLong(DPT_ID), k -> new HashSet<>(8));
            positionIds.add(dynamicObject.getLong("id"));
            dptPositionMap.put(dynamicObject.getLong(DPT_ID), positionIds);

        }
        return dptPositionMap;
    }

    /**
     * 根据汇报类型id和岗位id删除对应的汇报关系
     *
     * @param relationMap
     * @return
     */
    @Override
    public Map<Long, Map<Long, String>> deleteReportRelation(Map<Long, Set<Long>> relationMap) {
        // Keys are report type ids, and values are the position ids whose relations should be
        // deleted.
        if (relationMap.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, Map<Long, String>> results = new HashMap<>(relationMap.size());
        List<DynamicObject> dynamicObjects = new ArrayList<>(relationMap.size());
        Map<Long, String> opResult = new HashMap<>(relationMap.size());
        Set<Long> ids = new HashSet<>(relationMap.size());
        for (Map.Entry<Long, Set<Long>> entry : relationMap.entrySet()) {
            ids.addAll(entry.getValue());
        }
        // The two in filters load every combination, so the pair check below drops extras. With
        // {1:[10], 2:[20]}, a relation of type 1 for position 20 is loaded but not deleted.
        QFilter reportTypeIdFilter = new QFilter(REPORT_TYPE_ID, "in", relationMap.keySet());
        QFilter positionIdFilter = new QFilter(POSITION_ID, "in", ids);
        Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                new QFilter[]{reportTypeIdFilter, positionIdFilter});
        for (Map.Entry<Object, DynamicObject> entry : reportRelationObjMap.entrySet()) {
            DynamicObject reportTypeObj = entry.getValue().getDynamicObject("reporttype");
            DynamicObject positionObj = entry.getValue().getDynamicObject("position");
            if (reportTypeObj == null || positionObj == null) {
                log.error("汇报类型或岗位为null。");
                continue;
            }
            if (relationMap.get(reportTypeObj.getLong("id")).contains(positionObj.getLong("id"))) {
                dynamicObjects.add(entry.getValue());
            }
        }
        // Deletes in one batch and maps each result back, by masterid, to its report type and
        // position.
        execute(new HashSet(0), "delete", BOS_REPORT_RELATION, dynamicObjects.toArray(new DynamicObject[0]), opResult);
        for (Map.Entry<Long, String> entry : opResult.entrySet()) {
            for (DynamicObject dynamicObject : dynamicObjects) {
                if (entry.getKey().equals(dynamicObject.getLong("masterid"))) {
                    results.computeIfAbsent(Long.parseLong(dynamicObject.get(REPORT_TYPE_ID).toString()), k -> new HashMap<>())
                            .put(Long.parseLong(dynamicObject.get(POSITION_ID).toString()), entry.getValue());
                }
            }
        }
        return results;
    }

    /**
     * 生成要保存的汇报关系对象
     *
     * @param relationList
     */
    @Override
    public Map<Long, String> addOrUpdateReportRelation(List<Map<String, Long>> relationList) {
        // An empty list returns an empty map; otherwise results are keyed by relation id, or by
        // type or position id when those are unknown.
        if (relationList.isEmpty()) {
            return new HashMap<>(0);
        }
        Map<Long, String> resultsMap = new HashMap<>(relationList.size());
        addOrUpdateReportRelation(relationList, resultsMap);
        return resultsMap;
    }

    /**
     * 根据岗位id集合，获取岗位对象
     * @param positionIds 岗位id
     * @param isIncludeSuperiorPosition 是否包含上级职位
     * @return 岗位id-岗位
     */
    @Override
    public Map<Long, Position> getPositions(List<Long> positionIds, boolean isIncludeSuperiorPosition) {
        if (CollectionUtils.isEmpty(positionIds)) {
            return new HashMap<>(0);
        }
        Map<Long, Position> positionMap = new HashMap<>(positionIds.size());
        QFilter positionIdFilter = new QFilter("id", "in", positionIds);

        // Loads id, number, name, department, main flag, enable and remarks for the given ids.
        Map<Object, DynamicObject> positionObjMap = getPositionByFilter(positionIdFilter);
        if (positionObjMap.isEmpty()) {
            return positionMap;
        }

        Map<Long, Map<String, Object>> positionToSupPositionMap = null;
        // Superiors always come from the preset report type.
        if (isIncludeSuperiorPosition) {
            // 获取上级岗位
            positionToSupPositionMap = getSuperiorPositions(PRESET_TYPE_ID, positionIds);
        }

        Position position;
        DynamicObject positionObj;
        for (Map.Entry<Object, DynamicObject> entry : positionObjMap.entrySet()) {
            // The cache map key is parsed back to a long position id.
            long positionId = Long.parseLong(entry.getKey().toString());
            positionObj = entry.getValue();
            position = positionMap.computeIfAbsent(positionId, k -> new Position());
            setPosition(position, positionObj, positionToSupPositionMap);
        }

        return positionMap;
    }

    @Override
    public Map<String, Position> getPositionsByNumber(List<String> positionNumberList, boolean isIncludeSuperiorPosition) {
        // Same as getPositions but keyed by number; superior ids are derived from the loaded map
        // keys.
        if (CollectionUtils.isEmpty(positionNumberList)) {
            return new HashMap<>(0);
        }
        Map<String, Position> positionMap = new HashMap<>(positionNumberList.size());
        QFilter positionNumberFilter = new QFilter("number", "in", positionNumberList);

        Map<Object, DynamicObject> positionObjMap = getPositionByFilter(positionNumberFilter);
        if (positionObjMap.isEmpty()) {
            return positionMap;
        }

        Map<Long, Map<String, Object>> positionToSupPositionMap = null;
        if (isIncludeSuperiorPosition) {
            // 获取上级岗位
            List<Long> positionIds = positionObjMap.keySet().stream().filter(Objects::nonNull)
                    .map(obj -> Long.parseLong(obj.toString())).collect(Collectors.toList());
            positionToSupPositionMap = getSuperiorPositions(PRESET_TYPE_ID, positionIds);
        }
        Position position;
        DynamicObject positionObj;
        for (Map.Entry<Object, DynamicObject> entry : positionObjMap.entrySet()) {
            positionObj = entry.getValue();
            String number = positionObj.getString("number");
            position = positionMap.computeIfAbsent(number, k -> new Position());
            setPosition(position, positionObj, positionToSupPositionMap);
        }

        return positionMap;
    }

    private Map<Object, DynamicObject> getPositionByFilter(QFilter positionFilter) {
        String selectFields = "id,number,name,dpt.id,ismainposition,enable,remarks";
        return BusinessDataServiceHelper.loadFromCache(BOS_POSITION,
                selectFields, new QFilter[] {positionFilter});
    }

    /**
     * 赋值岗位对象
     */
    private void setPosition(Position position, DynamicObject positionObj, Map<Long, Map<String, Object>> positionToSupPositionMap) {
        // The name keeps its locale values, while remarks is read as a plain string and wrapped in
        // a new LocaleString.
        long positionId = positionObj.getLong("id");
        position.setId(positionId);
        position.setNumber(positionObj.getString("number"));
        position.setName(positionObj.getLocaleString("name"));
        position.setEnable(positionObj.getBoolean("enable"));
        position.setMainPosition(positionObj.getBoolean(ISMAINPOSIITON));
        position.setRemarks(new LocaleString(positionObj.getString(REMARKS)));
        position.setDptId(positionObj.getLong(DPT_ID));

        if (positionToSupPositionMap != null) {
            // A relation without a superior id gives 0; with no relation, the superior id is left
            // unset.
            Map<String, Object> supPosition = positionToSupPositionMap.get(positionId);
            if (supPosition != null) {
                // 存储上级岗位的id
                Object supPositionId = supPosition.get("id");
                position.setSuperiorPositionId(supPositionId == null ? 0 : Long.parseLong(supPositionId.toString()));
            }
        }
    }

    /**
     * 根据是否包含停用数据，获取汇报类型
     * @param isIncludeDisable 是否包含停用的汇报类型
     * @return 汇报类型id-值
     */
    @Override
    public Map<Long,  Map<String, Object>> getReportType(boolean isIncludeDisable) {
        // When disabled types are not wanted, only enabled ones are queried.
        QFilter enableFilter = null;
        if (Boolean.FALSE.equals(isIncludeDisable)) {
            enableFilter = new QFilter("enable", "=", true);
        }
        Map<Long,  Map<String, Object>> reportTypeMap = new HashMap<>(16);
        // A query failure is logged, and the types read so far are returned.
        try {
            Map<String, Object> attribute;
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserServiceImpl.getReportType",
                    BOS_REPORT_TYPE, "id,number,name,enable", new QFilter[]{enableFilter}, null)) {
                while (ds.hasNext()) {
                    Row r = ds.next();
                    long reportTypeId = r.getLong("id");
                    attribute = reportTypeMap.computeIfAbsent(reportTypeId, k -> new HashMap<>(3));
                    attribute.put("number", r.getString("number"));
                    attribute.put("name", r.getString("name"));
                    attribute.put("enable", r.getString("enable"));
                }
            }
        } catch (Exception e) {
            log.warn("UserServiceImpl.getReportType is error：", e.getMessage(), e);
        }

        return reportTypeMap;
    }

    /**
     * 获取岗位的上级岗位
     * @param reportTypeId 汇报类型
     * @param positionIds 要查询岗位的id
     * @return 岗位id-上级岗位值（可能也是null）
     */
    @Override
    public Map<Long,  Map<String, Object>> getSuperiorPositions(long reportTypeId, List<Long> positionIds) {
        // Keys are the position ids; each value holds the superior's id, number, name, enable and
        // main flag.
        if (CollectionUtils.isEmpty(positionIds)) {
            return new HashMap<>(0);
        }
        Map<Long,  Map<String, Object>> positionToSup = new HashMap<>(positionIds.size());
        QFilter reportTypeIdFilter = new QFilter("reporttype.id", "=", reportTypeId);
        QFilter positionIdFilter = new QFilter(POSITION_ID, "in", positionIds);
        String selectFields = POSITION_ID + ",superiorposition.id,superiorposition.number,superiorposition.name," +
                "superiorposition.enable,superiorposition.ismainposition";
        try {
            Map<String, Object> attribute;
            try (DataSet ds = QueryServiceHelper.queryDataSet("UserServiceImpl.getSuperiorPositions",
                    BOS_REPORT_RELATION, selectFields, new QFilter[]{reportTypeIdFilter, positionIdFilter},
                    null)) {
                while (ds.hasNext()) {
                    Row r = ds.next();
                    long positionId = r.getLong(POSITION_ID);
                    // If a position has several relations of this type, later rows overwrite
                    // earlier values in the same map.
                    attribute = positionToSup.computeIfAbsent(positionId, k -> new HashMap<>(5));
                    attribute.put("id", r.getLong(SUPERIORPOSITIONID));
                    attribute.put("number", r.getString("superiorposition.number"));
                    attribute.put("name", r.getString("superiorposition.name"));
                    attribute.put("enable", r.getString("superiorposition.enable"));
                    attribute.put(ISMAINPOSIITON, r.getString("superiorposition.ismainposition"));
                }
            }
        } catch (Exception e) {
            log.warn("UserServiceImpl.getSuperiorPositions is error：", e.getMessage(), e);
        }
        return positionToSup;
    }

    /**
     * 获取岗位的上级岗位
     * @param reportTypeId 汇报类型
     * @param positionId 要查询岗位的id
     * @return 上级岗位id,没查询到返回提示信息
     */
    @Override
    public String getSuperiorPosition(long reportTypeId, long positionId) {
        // Returns the superior id as a string, or a message when no relation exists, so callers
        // must tell the two apart.
        List<Long> positionIds = new ArrayList<>(1);
        positionIds.add(positionId);
        Map<Long,  Map<String, Object>> positionToSup = getSuperiorPositions(reportTypeId, positionIds);
        Map<String, Object> superiorPosition = positionToSup.getOrDefault(positionId, new HashMap<>(0));
        if (superiorPosition.isEmpty()) {
            return ResManager.loadKDString("汇报关系不存在。",
                    "UserServiceImpl_21", SYSTEM_TYPE);
        }
        return superiorPosition.get("id").toString();
    }

    private void addOrUpdateReportRelation(List<Map<String, Long>> addOrUpdateReportRelationList,
                                           Map<Long, String> resultsMap) {
        if (addOrUpdateReportRelationList.isEmpty()) {
            return ;
        }
        List<DynamicObject> reportRelationObjs = new ArrayList<>(addOrUpdateReportRelationList.size());
        List<Long> idList = new ArrayList<>(addOrUpdateReportRelationList.size());
        List<Long> positionIdList = new ArrayList<>(addOrUpdateReportRelationList.size());
        List<Long> typeIdList = new ArrayList<>(addOrUpdateReportRelationList.size());

        // Collects relation ids and all referenced position and type ids, so each entity loads
        // once.
        buildIdList(idList, positionIdList, typeIdList, addOrUpdateReportRelationList);

        Map<Object, DynamicObject> reportRelationObjMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_RELATION,
                new QFilter[]{new QFilter("id", "in", idList)});
        Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper.loadFromCache(BOS_POSITION,
                new QFilter[]{new QFilter("id", "in", positionIdList)});
        Map<Object, DynamicObject> typeObjMap = BusinessDataServiceHelper.loadFromCache(BOS_REPORT_TYPE,
                new QFilter[]{new QFilter("id", "in", typeIdList)});

        for (Map<String, Long> reportRelationMap : addOrUpdateReportRelationList) {
            // An unknown type is reported under the type id and an unknown position under the
            // position id; either way the row is skipped.
            if (reportRelationMap.get(TYPEID) != null && typeObjMap.get(reportRelationMap.get(TYPEID)) == null) {
                String msg = ResManager.loadKDString("该汇报类型不存在。",
                        "UserServiceImpl_22", SYSTEM_TYPE);
                resultsMap.put(reportRelationMap.get(TYPEID), msg);
                continue;
            }

            if (reportRelationMap.get(POSITIONID) != null && positionObjMap.get(reportRelationMap.get(POSITIONID)) == null) {
                String msg = ResManager.loadKDString("该岗位不存在。",
                        "UserServiceImpl_23", SYSTEM_TYPE);
                resultsMap.put(reportRelationMap.get(POSITIONID), msg);
                continue;
            }

            // A row without an id builds a new relation. Otherwise the loaded relation is updated,
            // or a new object is built if it was not found.
            if (reportRelationMap.get("id") == null) {
                buildReportRelationObjs(null, reportRelationMap,
                        reportRelationObjs, positionObjMap, typeObjMap);
                continue;
            }

            long id = reportRelationMap.get("id");
            DynamicObject reportRelationObj = reportRelationObjMap.get(id);
            buildReportRelationObjs(reportRelationObj, reportRelationMap,
                    reportRelationObjs, positionObjMap, typeObjMap);
        }
        // All relations are saved in one batch.
        execute(new HashSet(0), "save", BOS_REPORT_RELATION,
                reportRelationObjs.toArray(new DynamicObject[0]), resultsMap);
    }

    private void buildIdList(List<Long> idList, List<Long> positionIdList, List<Long> typeIdList,
                             List<Map<String, Long>> addOrUpdateReportRelationList) {

        // Superior ids go into the same list as position ids so one load covers both. The superior
        // is not checked for existence, so an unknown one is set as null.
        for (Map<String, Long> reportRelationMap : addOrUpdateReportRelationList) {
            if (reportRelationMap.get(POSITIONID) != null) {
                positionIdList.add(reportRelationMap.get(POSITIONID));
            }
            if (reportRelationMap.get(SUPPOSITIONID) != null) {
                positionIdList.add(reportRelationMap.get(SUPPOSITIONID));
            }
            if (reportRelationMap.get(TYPEID) != null) {
                typeIdList.add(reportRelationMap.get(TYPEID));
            }
            if (reportRelationMap.get("id") == null) {
                continue;
            }
            long id = reportRelationMap.get("id");
            idList.add(id);
        }
    }

    private void buildReportRelationObjs(DynamicObject reportRelationObj, Map<String, Long> reportRelationMap,
                                         List<DynamicObject> reportRelationObjs, Map<Object, DynamicObject> positionObjMap,
                                         Map<Object, DynamicObject> typeObjMap) {
        if (reportRelationObj == null) {
            reportRelationObj = BusinessDataServiceHelper.newDynamicObject(BOS_REPORT_RELATION);
        }

        // Both id and masterid take the given id.
        if (reportRelationMap.get("id") != null) {
            reportRelationObj.set("id", reportRelationMap.get("id"));
            reportRelationObj.set("masterid", reportRelationMap.get("id"));
        }
        // The map value is a Long and getLong returns a long, so != unboxes and compares numbers;
        // only changed references are set.
        if (reportRelationMap.get(TYPEID) != null
                && reportRelationMap.get(TYPEID) != reportRelationObj.getLong(REPORT_TYPE_ID)) {
            reportRelationObj.set(REPORT_TYPE, typeObjMap.get(reportRelationMap.get(TYPEID)));
        }
        if (reportRelationMap.get(POSITIONID) != null
                && reportRelationMap.get(POSITIONID) != reportRelationObj.getLong(POSITION_ID)) {
            reportRelationObj.set("position", positionObjMap.get(reportRelationMap.get(POSITIONID)));
        }
        if (reportRelationMap.get(SUPPOSITIONID) != null
                && reportRelationMap.get(SUPPOSITIONID) != reportRelationObj.getLong(SUPERIORPOSITIONID)) {
            reportRelationObj.set(SUPPOSITION, positionObjMap.get(reportRelationMap.get(SUPPOSITIONID)));

        }
        reportRelationObjs.add(reportRelationObj);
    }

    /**
     * 修改密码
     *
     * @param userParamList 用户入参
     */
    @Override
    public void changePsw(List<UserParam> userParamList) {
        // Params with id 0 fail at once; the rest are keyed by id, and a repeated id keeps the
        // later param.
        if (CollectionUtils.isEmpty(userParamList)) {
            return;
        }

        Map<Long, UserParam> userParamMap = new HashMap<>(userParamList.size());
        for (UserParam userParam : userParamList) {
            if (userParam.getId() == 0) {
                userParam.setSuccess(false);
                userParam.setMsg(BaseMessage.getMessage("M00002"));
                continue;
            }
            userParamMap.put(userParam.getId(), userParam);
        }

        if (userParamMap.isEmpty()) {
            return;
        }

        // The worker removes every user it loads from the map, so those left afterwards were not
        // found and get the M00062 message.
        this.changePsw(userParamMap);

        // 未处理的人员输出错误结果
        for (Map.Entry<Long, UserParam> entry : userParamMap.entrySet()) {
            UserServiceUtils.genErrorMsg(entry.getValue(), BaseMessage.getMessage("M00062"));
        }
    }

    /**
     * 修改密码
     *
     * @param userParamMap 用户修改密码入参
     */
    private void changePsw(Map<Long, UserParam> userParamMap) {
        // Loads the password fields for all ids at once; if none load, every user stays in the
        // map.
        String selectFields = "id,password,pswhisstr,psweffectivedate,islocked,errcount,modifier,modifytime";
        QFilter[] filters = new QFilter[]{new QFilter("id", "in", userParamMap.keySet())};
        DynamicObject[] userObjArr = BusinessDataServiceHelper.load("bos_user", selectFields, filters);
        if (userObjArr == null || userObjArr.length == 0) {
            return;
        }
        long currUserId = RequestContext.get().getCurrUserId();
        java.util.Date currentDate = new java.util.Date();
        long userId;
        DynamicObject userObj;
        Map<String, Object> dataMap;
        UserParam userParam;
        String pswHisStr;
        // The admin test for the current user runs at most once per call, and its result is kept
        // in the Boolean.
        Boolean checkAdminUser = null;
        for (int i = 0, l = userObjArr.length; i < l; i++) {
            userObj = userObjArr[i];
            userId = userObj.getLong("id");
            // Removed before validation, so a user who fails a check here keeps that message
            // instead of the not-found one.
            userParam = userParamMap.remove(userId);

            dataMap = userParam.getDataMap() == null ? new HashMap<>(0) : userParam.getDataMap();

            // 验证旧密码是否正确
            Object oldPsw = dataMap.get("oldPsw");
            // A blank old password is accepted only when the current user is an admin or passes
            // PermCommonUtil.isCosmicUser.
            if (StringUtils.isBlank(oldPsw)) {
                if (checkAdminUser == null) {
                    checkAdminUser = PermissionServiceHelper.isAdminUser(currUserId) || PermCommonUtil.isCosmicUser(currUserId);
                }
                if (!checkAdminUser) {
                    UserServiceUtils.genErrorMsg(userParam,
                            ResManager.loadKDString("旧密码不能为空。",
                            "UserServiceImpl_24", SYSTEM_TYPE));
                    continue;
                }
            } else {
                if (!validateOldPsw(userParam, oldPsw.toString(), userObj.getString("password"))) {
                    continue;
                }
            }
            // 未传新密码则使用默认密码
            Object newPsw = dataMap.get("newPsw");
            String newPswStr;
            // A blank new password means the tenant default; otherwise the new password is
            // encrypted with a salt derived from the user id.
            if (StringUtils.isBlank(newPsw)) {
                newPswStr = getUserDefaultPsw();
            } else {
                newPswStr = PasswordEncryptUtil.getEncryptePasswordWithSalt(newPsw.toString(),
                        PasswordEncryptUtil.getCorrectUserIDSalt(String.valueOf(userId)));
            }
            //把新密码存入bizObj
            userObj.set("password", newPswStr);

            pswHisStr = userObj.getString(PSWHISSTR);

            if (StringUtils.isBlank(pswHisStr)) {
                userObj.set(PSWHISSTR, newPswStr);
            } else {
                // When the history already has ten or more entries, the oldest is dropped before
                // the new one is added. Blanking the first element and cutting the join's leading
                // comma turns h1..h10 into h2..h10,new. A longer list loses only one entry per
                // change.
                String[] pswHisStrArr = pswHisStr.split(",");
                if (pswHisStrArr.length >= 10) {
                    pswHisStrArr[0] = "";
                    pswHisStr = String.join(",", pswHisStrArr).substring(1);
                }
                userObj.set(PSWHISSTR, pswHisStr + "," + newPswStr);
            }
            //密码更新时间
            userObj.set("psweffectivedate", currentDate);
            userObj.set("islocked", "0");
            userObj.set("errcount", 0);
            userObj.set("modifier", currUserId);
            userObj.set("modifytime", currentDate);
        }

        // The whole array is saved, including users skipped by a failed check, whose fields were
        // not changed.
        SaveServiceHelper.save(userObjArr);
    }

    /**
     * 验证旧密码是否正确
     */
    private boolean validateOldPsw(UserParam userParam, String oldPsw, String dbPsw) {
        // The salted check comes first. Then equality with EncryptUtils.encryptPSW of the old
        // password is tried, so stored values in either form are accepted.
        if (PasswordEncryptUtil.checkPasswordWithSalt(
                PasswordEncryptUtil.getCorrectUserIDSalt(String.valueOf(userParam.getId())),
                oldPsw, dbPsw)) {
            return true;
        }
        String oldPswStr = EncryptUtils.encryptPSW(oldPsw);
        if (Objects.equals(dbPsw, oldPswStr)) {
            return true;
        }

        UserServiceUtils.genErrorMsg(userParam, ResManager.loadKDString("旧密码错误，请重新输入。",
                "UserServiceImpl_25", SYSTEM_TYPE));
        return false;
    }

    /**
     * 获取人员的部门（包括所在部门的所有上级部门）
     * @param userId 人员id
     * @return 部门id
     */
    @Override
    public Set<Long> getDepartmentIncludeSuperior(long userId) {
        // Every position's structure long number is split into organisation numbers, which are
        // then looked up in bos_org.
        Set<Long> orgIds = new HashSet<>();
        QFilter userFilter = new QFilter("user", "=", userId);
        QFilter [] filters = new QFilter[]{userFilter};
        Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper.loadFromCache("bos_userposition",
                "orgstructure", filters);
        if (CollectionUtils.isEmpty(positionObjMap)) {
            return orgIds;
        }
        DynamicObject structureObj;
        String longNumber;
        String [] numberArr;
        List<String> orgNumbers = new ArrayList<>();
        OrgSeparation orgSeparation = OrgUnitServiceHelper.getOrgSeparation();
        String longNumberSep = orgSeparation.getLongNumberSep();
        for (Map.Entry<Object, DynamicObject> entry : positionObjMap.entrySet()) {
            structureObj = entry.getValue().getDynamicObject("orgstructure");
            if (structureObj == null) {
                continue;
            }
            longNumber = structureObj.getString("longnumber");
            if (StringUtils.isBlank(longNumber)) {
                continue;
            }
            // String.split treats the separator from OrgSeparation as a regular expression; with
            // "!", the number "A!B!C" gives A, B and C.
            numberArr = longNumber.split(longNumberSep);
            for (String number : numberArr) {
                orgNumbers.add(number);
            }
        }
        if (orgNumbers.isEmpty()) {
            return orgIds;
        }
        QFilter numberFilter = new QFilter("number", "in", orgNumbers);
        filters = new QFilter[]{numberFilter};
        // The ids are the keys of the cache map, cast to Long.
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org",
                "id", filters);
        orgObjMap.keySet().forEach(id -> orgIds.add((Long) id));
        return orgIds;
    }

    /**
     * 根据用户ID获取所有部门
     *
     * @param userIds      用户ID列表
     * @param onlyMainJob  是否只获取主岗部门
     * @param onlyInCharge 是否只获取负责部门
     * @return key为用户ID，value为部门ID列表
     */
    @Override
    public Map<Long, List<Long>> getUserDepartments(List<Long> userIds, boolean onlyMainJob, boolean onlyInCharge) {
        // Builds one list of organisation ids per user from bos_userposition; a user with no
        // matching rows is absent, and repeats are kept.
        if (CollectionUtils.isEmpty(userIds)) {
            return new HashMap<>(0);
        }
        QFilter userFilter = new QFilter("user", "in", userIds);
        // onlyMainJob keeps rows that are not part-time and onlyInCharge keeps rows marked in
        // charge; both can apply.
        if (onlyMainJob) {
            userFilter = userFilter.and(new QFilter("ispartjob", "=", Boolean.FALSE));
        }
        if (onlyInCharge) {
            userFilter = userFilter.and(new QFilter("isincharge", "=", Boolean.TRUE));
        }
        QFilter[] filters = new QFilter[]{userFilter};
        String selectFields = "user,org";
        Map<Object, DynamicObject> positionObjMap = BusinessDataServiceHelper.loadFromCache("bos_userposition", selectFields, filters);
        if (CollectionUtils.isEmpty(positionObjMap)) {
            return new HashMap<>(0);
        }
        Map<Long, List<Long>> userDptMap = new HashMap<>(userIds.size());
        for (Map.Entry<Object, DynamicObject> entry : positionObjMap.entrySet()) {
            DynamicObject positionObj = entry.getValue();
            DynamicObject userObj = positionObj.getDynamicObject("user");
            DynamicObject orgObj = positionObj.getDynamicObject("org");
            if (userObj == null || orgObj == null) {
                continue;
            }
            userDptMap.computeIfAbsent(userObj.getLong("id"), v -> new ArrayList<>(16))
                    .add(orgObj.getLong("id"));
        }
        return userDptMap;
    }
}
