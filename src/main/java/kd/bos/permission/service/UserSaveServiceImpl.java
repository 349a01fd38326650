/*
 * Adds or updates bos_user records, one UserParam at a time, and reports each outcome back on that
 * param. For each user it works out the id, copies the data-map keys onto the loaded or new
 * object, validates it, fills the new-user defaults, pinyin and password, then saves. The user row
 * and the t_sec_user_u login-name row are saved together in one transaction. Failures become the
 * param's error message through UserServiceUtils, and the loop carries on with the next user.
 */
package kd.bos.permission.service;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.PswStrategyUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.model.UserParam;
import kd.bos.permission.util.UserServiceUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.PasswordEncryptUtil;

/**
 * Adds or updates users (bos_user) from the data maps of UserParams: a param with an id (or a map with "id") updates
 * that user, any other adds one. Map keys are bos_user properties; an entry ("entryentity", "contactentity") is given
 * as a list of row maps and replaces the stored rows. Each user is validated and saved on its own, and its id,
 * success and message are written back.
 */
public class UserSaveServiceImpl {
    private static final Log log = LogFactory.getLog(UserSaveServiceImpl.class);
    private static final String SYSTEM_TYPE = "bos-mservice-permission";
    private static final String ENTITY_USER = "bos_user";
    private static final String[] UNIQUE_PROPS = {"number", "username", "phone", "email"};

    private final List<UserParam> userList;

    public UserSaveServiceImpl(List<UserParam> userList) {
        this.userList = userList;
    }

    /**
     * A null or empty list does nothing; each user's returned message or thrown exception is
     * attached to that param, and the remaining users are still processed.
     */
    public void save() {
        if (CollectionUtils.isEmpty(userList)) {
            return;
        }
        for (UserParam userParam : userList) {
            try {
                String msg = save(userParam);
                if (msg != null) {
                    UserServiceUtils.genErrorMsg(userParam, msg);
                }
            } catch (Exception e) {
                log.warn("保存人员失败：" + e.getMessage(), e);
                UserServiceUtils.genErrorMsg(userParam, e.getMessage());
            }
        }
    }

    /** Saves one user; the error message, or null when saved. */
    private String save(UserParam userParam) {
        Map<String, Object> dataMap = userParam.getDataMap();
        if (dataMap == null || dataMap.isEmpty()) {
            return ResManager.loadKDString("人员信息不能为空", "UserSaveServiceImpl_0", SYSTEM_TYPE);
        }
        // The param id wins when it is non-zero; with param id 0 and a map id of "123" the user
        // 123 is updated, and with neither a new user is added.
        long userId = userParam.getId() != 0 || StringUtils.isBlank(dataMap.get("id")) ? userParam.getId()
                : Long.parseLong(dataMap.get("id").toString());
        boolean isNew = userId == 0;
        DynamicObject user = isNew ? BusinessDataServiceHelper.newDynamicObject(ENTITY_USER)
                : BusinessDataServiceHelper.loadSingle(userId, ENTITY_USER);
        // If the user cannot be loaded, a message is returned and nothing is written.
        if (user == null) {
            return BaseMessage.getMessage("M00062");
        }
        for (Map.Entry<String, Object> entry : dataMap.entrySet()) {
            String key = entry.getKey();
            // "id" has already been used above, and "password" is handled only after the final id
            // is known, because that id is its salt.
            if ("id".equals(key) || "password".equals(key)) {
                continue;
            }
            DynamicProperty prop = user.getDataEntityType().findProperty(key);
            // An unknown key stops the save; keys already copied stay on the object but are never
            // stored.
            if (prop == null) {
                return String.format(ResManager.loadKDString("人员属性%s不存在。", "UserSaveServiceImpl_1", SYSTEM_TYPE), key);
            }
            if (prop.isKind("entry")) {
                // The value is cast to List, so a non-list value throws a ClassCastException,
                // which save() reports as this user's message.
                setEntry(user.getDynamicObjectCollection(key), (List<?>) entry.getValue());
            } else {
                user.set(key, entry.getValue());
            }
        }
        // Validation runs before a new id is generated, so a new user is checked against "id !=
        // 0", which excludes no real user.
        String msg = validate(user, userId);
        if (msg != null) {
            return msg;
        }

        long currUserId = RequestContext.get().getCurrUserId();
        Date now = new Date();
        if (isNew) {
            // The id is generated only after validation passes, and the password salt below
            // depends on it.
            userId = DB.genLongId("t_sec_user");
            user.set("id", userId);
            user.set("masterid", userId);
            user.set("enable", "1");
            user.set("status", "C");
            user.set("creator", currUserId);
            user.set("createtime", now);
            user.set("startdate", Utils.getDate(0));
            user.set("enddate", Utils.getEndDate());
            // The username is defaulted after validate ran, and validate skipped it while it was
            // blank, so uniqueness is checked again here.
            if (StringUtils.isBlank(user.get("username"))) {
                // 登录名默认取工号
                user.set("username", user.getString("number"));
                if (QueryServiceHelper.exists(ENTITY_USER,
                        new QFilter[]{new QFilter("username", "=", user.getString("username"))})) {
                    return String.format(ResManager.loadKDString("%1$s已被其他人员使用：%2$s", "UserSaveServiceImpl_5", SYSTEM_TYPE),
                            "username", user.getString("username"));
                }
            }
            if (StringUtils.isBlank(user.get("usertype"))) {
                // 默认内部用户
                user.set("usertype", "1");
            }
        }
        // Pinyin is recomputed only when a name is given or the user is new; otherwise the stored
        // values stay.
        if (dataMap.containsKey("name") || isNew) {
            String name = user.getString("name");
            user.set("simplepinyin", HZPinyin.getFirstSpell(name));
            user.set("fullpinyin", HZPinyin.getFullSpell(name));
        }
        // A given password is stored salted with the user's id; a new user without one gets the tenant's default.
        Object password = dataMap.get("password");
        // An existing user with no password in the map keeps the stored one, and its effective
        // date is left unchanged.
        if (StringUtils.isNotBlank(password)) {
            user.set("password", PasswordEncryptUtil.getEncryptePasswordWithSalt(password.toString(),
                    PasswordEncryptUtil.getCorrectUserIDSalt(String.valueOf(userId))));
            user.set("psweffectivedate", now);
        } else if (isNew) {
            user.set("password", PswStrategyUtils.getEncryptedUserDefaultPsw(RequestContext.get().getTenantId()));
            user.set("psweffectivedate", now);
        }
        user.set("modifier", currUserId);
        user.set("modifytime", now);

        try (TXHandle tx = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{user});
                // The login name lives in t_sec_user_u as well, one row per user.
                Object[] params = {user.getString("username"), userId};
                // Works as an upsert: when no row was updated, the row is inserted.
                if (DB.execute(DBRoute.base, "UPDATE t_sec_user_u SET fusername = ? WHERE fid = ?", params) == 0) {
                    DB.execute(DBRoute.base, "INSERT INTO t_sec_user_u (fusername, fid) VALUES (?, ?)", params);
                }
            } catch (RuntimeException e) {
                // The save and the login-name row roll back together; the rethrown exception
                // becomes this user's message.
                tx.markRollback();
                throw e;
            }
        }
        // Success and the id are set on the param only after the commit.
        userParam.setId(userId);
        userParam.setSuccess(true);
        userParam.setMsg("");
        return null;
    }

    /** Replaces the rows of an entry by the given row maps (a multi-reference also takes plain ids). */
    private static void setEntry(DynamicObjectCollection rows, List<?> values) {
        // The stored rows are always cleared first, so an empty list removes all rows of the
        // entry.
        rows.clear();
        for (Object value : values) {
            DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((k, v) -> row.set(k.toString(), v));
            } else {
                row.set("fbasedataid", value);
            }
            rows.add(row);
        }
    }

    /**
     * Returns the message of the first failing check, or null. It also sets orgstructure and seq
     * on each position row.
     */
    private static String validate(DynamicObject user, long userId) {
        if (StringUtils.isBlank(user.getString("name"))) {
            return ResManager.loadKDString("人员姓名不能为空。", "UserSaveServiceImpl_2", SYSTEM_TYPE);
        }
        if (StringUtils.isBlank(user.getString("number"))) {
            return ResManager.loadKDString("人员工号不能为空。", "UserSaveServiceImpl_3", SYSTEM_TYPE);
        }
        if (StringUtils.isBlank(user.getString("username")) && StringUtils.isBlank(user.getString("phone"))
                && StringUtils.isBlank(user.getString("email"))) {
            return ResManager.loadKDString("用户名、手机号、邮箱至少填写一项。", "UserSaveServiceImpl_4", SYSTEM_TYPE);
        }
        // Each non-blank value must not belong to another user; for a new user the id is 0 at this
        // point.
        for (String prop : UNIQUE_PROPS) {
            String value = user.getString(prop);
            if (StringUtils.isNotBlank(value) && QueryServiceHelper.exists(ENTITY_USER,
                    new QFilter[]{new QFilter(prop, "=", value), new QFilter("id", "!=", userId)})) {
                return String.format(ResManager.loadKDString("%1$s已被其他人员使用：%2$s", "UserSaveServiceImpl_5", SYSTEM_TYPE),
                        prop, value);
            }
        }
        // Rows are renumbered 1..n in the given order, so three rows get seq 1, 2 and 3.
        int seq = 0;
        for (DynamicObject position : user.getDynamicObjectCollection("entryentity")) {
            long dptId = position.getLong("dpt");
            // A department id of 0, or one not found in bos_org, fails the whole user.
            if (dptId == 0 || !QueryServiceHelper.exists("bos_org", dptId)) {
                return ResManager.loadKDString("任职部门不存在。", "UserSaveServiceImpl_6", SYSTEM_TYPE);
            }
            // 部门在行政组织视图中的位置
            DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "id",
                    new QFilter[]{new QFilter("view", "=", 1L), new QFilter("org", "=", dptId)});
            // When the department has no place in that view, orgstructure is cleared to null.
            position.set("orgstructure", structure == null ? null : structure.getLong("id"));
            position.set("seq", ++seq);
        }
        return null;
    }
}
