// Stand-in for the host platform: a launcher that opens the stand-in host and runs jobs A1, A2 and D4.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.permission.util.PhoneI18nValidator;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * Arguments: telephone numbers for A1, and {@code users=name,name,...} for A2 (the login names the
 * user table holds before the upgrade; one more row without a user is added as an orphan). D4: the
 * first of those users is made a super user, and the permission service tells who is one.
 */
public final class Example {
    private static final String UPGRADE_SERVICE = "kd.bos.permission.servicehelper.UserNameIndexUpgradeServiceImpl";

    public static void main(String[] args) throws Exception {
        List<String> phones = new ArrayList<>();
        List<String> users = Arrays.asList("zhangsan", "lisi");
        for (String arg : args) {
            if (arg.startsWith("users=")) {
                users = Arrays.asList(arg.substring(6).split(","));
            } else {
                phones.add(arg);
            }
        }
        if (phones.isEmpty()) {
            phones = Arrays.asList("13800138000", "+44-7400123456", "12345", "abc");
        }
        RequestContext.create("example", "example", 1L, 100L);

        System.out.println("A1 phone validation (PhoneI18nValidator):");
        for (String phone : phones) {
            PhoneI18nValidator v = new PhoneI18nValidator(phone, false);
            System.out.printf("  %-16s formatted=%s store=%s error=%s%n", phone, v.getFormattedPhone(), v.getStore(),
                    v.getErrorMsg());
        }
        System.out.println("  batchCheck: " + new PhoneI18nValidator(phones).batchCheck());

        List<Long> userIds = new ArrayList<>();
        for (String name : users) {
            long id = DB.genLongId("t_sec_user");
            userIds.add(id);
            DB.execute(DBRoute.basedata, "INSERT INTO t_sec_user (fid, fnumber) VALUES (?, ?)", new Object[]{id, name});
            DB.execute(DBRoute.basedata, "INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)", new Object[]{id, name});
        }
        DB.execute(DBRoute.basedata, "INSERT INTO t_sec_user_u (fid, fusername) VALUES (?, ?)",
                new Object[]{DB.genLongId("t_sec_user"), "orphan"});
        IUpgradeService upgrade = (IUpgradeService) Class.forName(UPGRADE_SERVICE).getDeclaredConstructor().newInstance();
        UpgradeResult result = upgrade.beforeExecuteSqlWithResult("1.0", "1", "sys", "t_sec_user_u.sql");
        System.out.println("A2 user-name index upgrade (" + UPGRADE_SERVICE + ") on users " + users + " and one orphan:");
        System.out.println("  success=" + result.isSuccess() + " log=" + result.getLog());
        System.out.println("  user names left: " + DB.query(DBRoute.basedata,
                "SELECT fusername FROM t_sec_user_u ORDER BY fusername", rs -> {
                    List<String> names = new ArrayList<>();
                    while (rs.next()) {
                        names.add(rs.getString(1));
                    }
                    return names;
                }));
        System.out.println("  unique index UX_T_SEC_User_U_UserName made: " + DB.query(DBRoute.basedata,
                "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = UPPER(?)",
                new Object[]{"UX_T_SEC_User_U_UserName"}, rs -> rs.next()));

        DB.execute(DBRoute.permission, "INSERT INTO t_perm_superuser (fid, fuserid) VALUES (?, ?)",
                new Object[]{DB.genLongId("t_perm_superuser"), userIds.get(0)});
        System.out.println("D4 user kind (PermissionServiceHelper), " + users.get(0) + " made a super user:");
        for (int i = 0; i < users.size(); i++) {
            long id = userIds.get(i);
            System.out.printf("  %-10s superUser=%s admin=%s adminType=%s%n", users.get(i), PermissionServiceHelper.isSuperUser(id),
                    PermissionServiceHelper.isAdminUser(id), PermissionServiceHelper.getAdminType(id));
        }
    }
}
