// Stand-in for the host platform's TX: each requiresNew opens a savepoint on the thread's connection; the
// outermost close commits.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;

public class TX {

    private static final ThreadLocal<int[]> DEPTH = ThreadLocal.withInitial(() -> new int[1]);

    public static TXHandle requiresNew() {
        return requiresNew(null);
    }

    /**
     * Nested calls share one transaction here, unlike platform's requiresNew.
     */
    public static TXHandle requiresNew(String name) {
        Connection conn = DB.connection();
        try {
            if (DEPTH.get()[0]++ == 0) {
                conn.setAutoCommit(false);
            }
            return new TXHandle(conn, conn.setSavepoint());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    static boolean leave() {
        return --DEPTH.get()[0] == 0;
    }
}
