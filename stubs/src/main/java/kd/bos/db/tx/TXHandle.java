// Stand-in for the host platform: one level of transaction scope; close() commits or (after markRollback) rolls back what it owns.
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
        if (tx != null) {
            tx.rollback = true;
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.pop(this);
    }
}
