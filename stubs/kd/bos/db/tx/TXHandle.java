// Stand-in for the host platform's TXHandle: one savepoint on the thread's connection.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Unlike a real requires-new transaction, work commits only when the outermost handle closes.
 */
public class TXHandle implements AutoCloseable {

    private final Connection conn;
    private final Savepoint savepoint;
    private boolean rollback;
    private boolean closed;

    TXHandle(Connection conn, Savepoint savepoint) {
        this.conn = conn;
        this.savepoint = savepoint;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        try {
            if (rollback) {
                conn.rollback(savepoint);
            }
            if (TX.leave()) {
                conn.commit();
                conn.setAutoCommit(true);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
