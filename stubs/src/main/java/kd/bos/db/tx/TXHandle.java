/*
 * Stand-in for the host platform's transaction handle (kd.bos): a JDBC transaction that the
 * statements of its thread run in until it is closed; closing commits it, or rolls it back if
 * markRollback was called.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TXHandle implements AutoCloseable {

    /** Open transactions of each thread, innermost first. */
    private static final ThreadLocal<Deque<TXHandle>> OPEN = ThreadLocal.withInitial(ArrayDeque::new);

    private final Connection connection;
    private boolean rollback;

    TXHandle(Connection connection) {
        this.connection = connection;
        OPEN.get().push(this);
    }

    /** The connection of the thread's innermost open transaction, or null. */
    public static Connection currentConnection() {
        TXHandle handle = OPEN.get().peek();
        return handle == null ? null : handle.connection;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        OPEN.get().remove(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db", e.getMessage()));
        }
    }
}
