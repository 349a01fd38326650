// Stand-in for the host platform: JDBC clean-up.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public final class SQLUtils {
    /** Closes what is not null, ignoring failures. */
    public static void cleanup(ResultSet rs, Statement statement, Connection conn) {
        for (AutoCloseable c : new AutoCloseable[]{rs, statement, conn}) {
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception ignored) {
                // closing only
            }
        }
    }
}
