// Stand-in for the host platform: the SQL layer, run on one shared H2 in-memory database.
package kd.bos.db;

import java.io.File;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.h2.jdbcx.JdbcConnectionPool;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.db.tx.TX;

public final class DB {
    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;MODE=MSSQLServer"
            + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    private static final Pattern DROP_IDX = Pattern.compile(
            "(?is)EXEC\\s+p_DropIdx\\s+'([^']+)'\\s*,\\s*'([^']+)'");
    private static final Pattern IF_NO_IDX = Pattern.compile(
            "(?is)IF\\s+NOT\\s+EXISTS\\s*\\(\\s*SELECT\\s+1\\s+FROM\\s+KSQL_INDEXES\\s+WHERE\\s+KSQL_INDNAME\\s*=\\s*'([^']+)'\\s*\\)\\s*(CREATE\\s.*)");
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000_000L);
    private static volatile JdbcConnectionPool pool;

    /** A new connection on the shared database; the schema is loaded on first use. */
    public static Connection newConnection() throws SQLException {
        if (pool == null) {
            synchronized (DB.class) {
                if (pool == null) {
                    JdbcConnectionPool p = JdbcConnectionPool.create(URL, "sa", "");
                    p.setMaxConnections(64);
                    try (Connection con = p.getConnection(); Statement st = con.createStatement()) {
                        for (String file : schemaFiles()) {
                            st.execute("RUNSCRIPT FROM 'classpath:/schema/" + file + "' CHARSET 'UTF-8'");
                        }
                    }
                    pool = p;
                }
            }
        }
        return pool.getConnection();
    }

    private static TreeSet<String> schemaFiles() {
        TreeSet<String> names = new TreeSet<>();
        try {
            Enumeration<URL> urls = DB.class.getClassLoader().getResources("schema");
            while (urls.hasMoreElements()) {
                names.addAll(Arrays.asList(new File(urls.nextElement().toURI()).list((d, n) -> n.endsWith(".sql"))));
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot list the schema files", e);
        }
        return names;
    }

    @FunctionalInterface
    private interface Work<T> {
        T run(Connection con) throws Exception;
    }

    /** Runs the work on the thread's transaction connection, or on a connection of its own. */
    private static <T> T withConnection(String sql, Work<T> work) {
        try {
            Connection txCon = TX.currentConnection();
            if (txCon != null) {
                return work.run(txCon);
            }
            try (Connection con = newConnection()) {
                return work.run(con);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [SQL: " + sql + "]", e);
        }
    }

    private static PreparedStatement prepare(Connection con, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object v = params[i];
            if (v instanceof java.util.Date && !(v instanceof java.sql.Date) && !(v instanceof Timestamp)
                    && !(v instanceof java.sql.Time)) {
                v = new Timestamp(((java.util.Date) v).getTime());
            }
            ps.setObject(i + 1, v);
        }
    }

    /** The host dialect forms of the given SQL, as the host's SQL layer runs them. */
    private static String translate(Connection con, String sql) throws SQLException {
        String s = sql.trim();
        if (s.endsWith(";")) {
            s = s.substring(0, s.length() - 1).trim();
        }
        Matcher m = DROP_IDX.matcher(s);
        if (m.matches()) {
            return "DROP INDEX IF EXISTS " + m.group(1);
        }
        m = IF_NO_IDX.matcher(s);
        if (m.matches()) {
            try (PreparedStatement ps = con.prepareStatement(
                    "SELECT 1 FROM INFORMATION_SCHEMA.INDEXES WHERE UPPER(INDEX_NAME) = UPPER(?)")) {
                ps.setString(1, m.group(1));
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? null : m.group(2);
                }
            }
        }
        return s;
    }

    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, SqlBuilder sql, ResultSetHandler<T> handler) {
        return query(route, sql.getSQL(), sql.getParams(), handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        return withConnection(sql, con -> {
            try (PreparedStatement ps = prepare(con, translate(con, sql), params); ResultSet rs = ps.executeQuery()) {
                return handler.handle(rs);
            }
        });
    }

    /** Reads the whole result into a data set; the field names are the column labels as the SQL writes them. */
    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, rs -> {
            ResultSetMetaData md = rs.getMetaData();
            String[] fields = new String[md.getColumnCount()];
            for (int i = 0; i < fields.length; i++) {
                fields[i] = md.getColumnLabel(i + 1);
            }
            List<Object[]> rows = new ArrayList<>();
            while (rs.next()) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < fields.length; i++) {
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
            return new ListDataSet(fields, rows);
        });
    }

    public static int execute(DBRoute route, String sql) {
        return execute(route, sql, null);
    }

    public static int execute(DBRoute route, SqlBuilder sql) {
        return execute(route, sql.getSQL(), sql.getParams());
    }

    public static int execute(DBRoute route, String sql, Object[] params) {
        return withConnection(sql, con -> {
            String s = translate(con, sql);
            if (s == null) {
                return 0;
            }
            try (PreparedStatement ps = prepare(con, s, params)) {
                ps.execute();
                return Math.max(ps.getUpdateCount(), 0);
            }
        });
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        return withConnection(sql, con -> {
            try (PreparedStatement ps = con.prepareStatement(translate(con, sql))) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return Long.toString(IDS.incrementAndGet(), 36).toUpperCase();
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genStringId(tableName);
        }
        return ids;
    }
}
