// Stand-in for the host platform: thread-bound transactions on the shared H2 database.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.DB;

public final class TX {
    static final class Tx {
        final Connection con;
        boolean rollback;

        Tx(Connection con) {
            this.con = con;
        }
    }

    private static final ThreadLocal<Deque<Tx>> STACK = ThreadLocal.withInitial(ArrayDeque::new);

    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        Tx cur = STACK.get().peek();
        return cur != null ? new TXHandle(cur, false) : requiresNew();
    }

    /** Begins a transaction of its own on a second connection; the outer one waits until it ends. */
    public static TXHandle requiresNew() {
        try {
            Connection con = DB.newConnection();
            con.setAutoCommit(false);
            Tx tx = new Tx(con);
            STACK.get().push(tx);
            return new TXHandle(tx, true);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the thread's current transaction, or null. */
    public static Connection currentConnection() {
        Tx cur = STACK.get().peek();
        return cur == null ? null : cur.con;
    }

    static void end(TXHandle h) {
        if (!h.owner) {
            return;
        }
        STACK.get().remove(h.tx);
        try (Connection con = h.tx.con) {
            if (h.tx.rollback) {
                con.rollback();
            } else {
                con.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
