// Stand-in for the kd.bos platform: an open transaction, closed by try-with-resources.
package kd.bos.db.tx;

import kd.bos.stub.Store;

/** Nested handles join the outermost one; the store is rolled back when any of them was marked. */
public class TXHandle implements AutoCloseable {
    private static int depth;
    private static Object snapshot;
    private static boolean rollbackMarked;
    private boolean closed;

    TXHandle() {
        synchronized (TXHandle.class) {
            if (depth++ == 0) {
                snapshot = Store.snapshot();
                rollbackMarked = false;
            }
        }
    }

    public void markRollback() {
        synchronized (TXHandle.class) {
            rollbackMarked = true;
        }
    }

    @Override
    public void close() {
        synchronized (TXHandle.class) {
            if (closed) {
                return;
            }
            closed = true;
            if (--depth == 0 && rollbackMarked) {
                Store.restore(snapshot);
            }
        }
    }
}
