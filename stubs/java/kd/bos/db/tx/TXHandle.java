// Stand-in for the host platform's transaction handle: the outermost handle keeps a snapshot of the store and
// puts it back when the transaction is marked for rollback.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Object snapshot;
    private boolean rollback;

    TXHandle(boolean outermost) {
        this.snapshot = outermost ? Store.snapshot() : null;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        TX.closed(this);
        if (rollback && snapshot != null) {
            Store.restore(snapshot);
        }
    }
}
