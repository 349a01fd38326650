// Stand-in for the host platform: a handle on the thread's transaction.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    final TX.Tx tx;
    final boolean owner;
    private boolean closed;

    TXHandle(TX.Tx tx, boolean owner) {
        this.tx = tx;
        this.owner = owner;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            TX.end(this);
        }
    }
}
