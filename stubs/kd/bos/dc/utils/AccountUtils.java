// Stand-in for the host platform: the data-center accounts; every account of this machine lives in the shared database,
// its eid is the setting account.eid.<accountId>.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public class AccountUtils {
    public static Account getAccountById(String accountId) {
        return getCorrectAccount(accountId, RequestContext.get().getTenantId());
    }

    public static Account getCorrectAccount(String accountId, String tenantId) {
        return new Account(System.getProperty("account.eid." + accountId, ""));
    }

    /** The connection settings of the account's database: its url and user. */
    public static Properties getTenantDBInfo(Account account) {
        try (Connection con = DB.newConnection()) {
            Properties p = new Properties();
            p.setProperty("url", con.getMetaData().getURL());
            p.setProperty("user", con.getMetaData().getUserName());
            return p;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
