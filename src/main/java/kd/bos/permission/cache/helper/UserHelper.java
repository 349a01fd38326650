package kd.bos.permission.cache.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.model.User;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/** Users (bos_user) as the permission module reads them. */
public class UserHelper {

    /** The users whose property (number, name ...) has one of the values, by that value. */
    public static Map<String, Set<User>> getUserMap(Set<String> values, String field) {
        Map<String, Set<User>> map = new HashMap<>(8);
        for (DynamicObject row : QueryServiceHelper.query("bos_user", "id, number, name, " + field + " fieldvalue",
                new QFilter[]{new QFilter(field, "in", values)})) {
            map.computeIfAbsent(row.getString("fieldvalue"), k -> new HashSet<>(1))
                    .add(user(row.getLong("id"), row.getString("number"), row.getString("name")));
        }
        return map;
    }

    /** The users with the ids, by id, with their names in the language (the request's when null). */
    public static Map<Long, User> getUserInfoMapByIds(Set<Long> userIds, String lang) {
        SqlBuilder sql = new SqlBuilder().append("SELECT u.fid, u.fnumber, l.ftruename FROM t_sec_user u LEFT JOIN t_sec_user_l l"
                + " ON l.fid = u.fid AND l.flocaleid = ? WHERE", null == lang ? RequestContext.get().getLang().name() : lang)
                .appendIn(" u.fid", userIds.toArray());
        return DB.query(DBRoute.base, sql, rs -> {
            Map<Long, User> map = new HashMap<>(8);
            while (rs.next()) {
                map.put(rs.getLong(1), user(rs.getLong(1), rs.getString(2), rs.getString(3)));
            }
            return map;
        });
    }

    /** Ids of the users (of the user type when given) but the excluded ones. */
    public static Set<Long> getUserIdSet(String userType, Set<Long> excludeUserIds) {
        Set<Long> ids = new HashSet<>(16);
        QFilter filter = new QFilter("id", "not in", excludeUserIds);
        if (StringUtils.isNotEmpty(userType)) {
            filter.and(new QFilter("usertype", "=", userType));
        }
        QueryServiceHelper.query("bos_user", "id", new QFilter[]{filter}).forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    private static User user(Long id, String number, String trueName) {
        User user = new User();
        user.setFid(id);
        user.setFnumber(number);
        user.setFtruename(trueName);
        return user;
    }
}
