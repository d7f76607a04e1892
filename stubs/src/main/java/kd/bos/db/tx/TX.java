/*
 * Stand-in for the host platform's transaction starter (kd.bos).
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;

import kd.bos.db.DB;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class TX {

    /** Starts a new transaction of its own on this thread, ended by closing the handle. */
    public static TXHandle requiresNew() {
        try {
            Connection connection = DB.open();
            connection.setAutoCommit(false);
            return new TXHandle(connection);
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db", e.getMessage()));
        }
    }
}
