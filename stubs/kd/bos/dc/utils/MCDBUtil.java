// Stand-in for the host platform: connections to an account's database (here the one shared H2 database).
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.db.DB;
import kd.bos.dc.api.model.Account;

public final class MCDBUtil {
    public static Connection getConnection(Account account, Properties dbInfo) throws SQLException {
        return DB.newConnection();
    }
}
