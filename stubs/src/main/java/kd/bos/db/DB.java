/*
 * Stand-in for the host platform's database access (kd.bos): one H2 database per JVM, in memory by
 * default. Set the system property "cvp.h2.url" to a JDBC URL (for example
 * "jdbc:h2:./target/cvpdb;DB_CLOSE_DELAY=-1") to keep the data in a file between runs. Statements
 * run in the current thread's transaction (TX.requiresNew) if there is one, else each call is its
 * own transaction. Ids come from one database sequence. The example program shuts the database
 * down (shutdown) before it exits.
 */
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DB {

    /** System property holding the JDBC URL of the database to use instead of the in-memory one. */
    public static final String URL_PROPERTY = "cvp.h2.url";
    private static final String MEMORY_URL = "jdbc:h2:mem:cvp;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
    private static boolean started;

    /** Work done with a JDBC connection. */
    public interface Work<T> {
        T run(Connection connection) throws SQLException;
    }

    /**
     * A new connection to the database. The first one creates the id sequence and then the tables
     * of every app schema, so that given SQL finds them.
     */
    public static Connection open() throws SQLException {
        Connection connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, MEMORY_URL), "sa", "");
        boolean first = false;
        synchronized (DB.class) {
            if (!started) {
                try (Statement st = connection.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS cvp_id_seq START WITH 100000000");
                }
                started = true;
                first = true;
            }
        }
        if (first) {
            EntityMetadataCache.createAllTables();
        }
        return connection;
    }

    /** Runs the work in the current transaction, or else in a transaction of its own. */
    public static <T> T inConnection(Work<T> work) {
        try {
            Connection current = TXHandle.currentConnection();
            if (current != null) {
                return work.run(current);
            }
            try (Connection connection = open()) {
                connection.setAutoCommit(false);
                try {
                    T result = work.run(connection);
                    connection.commit();
                    return result;
                } catch (SQLException | RuntimeException e) {
                    connection.rollback();
                    throw e;
                }
            }
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db", e.getMessage()));
        }
    }

    /** Closes the database at the end of a run, a file database written out whole. */
    public static synchronized void shutdown() {
        try (Connection connection = open(); Statement st = connection.createStatement()) {
            st.execute("SHUTDOWN");
        } catch (SQLException e) {
            throw new KDException(e, new ErrorCode("bos.db", e.getMessage()));
        }
    }

    public static long genLongId(String name) {
        return genLongIds(name, 1)[0];
    }

    public static long[] genLongIds(String name, int count) {
        return inConnection(connection -> {
            long[] ids = new long[count];
            try (Statement st = connection.createStatement()) {
                for (int i = 0; i < count; i++) {
                    try (ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR cvp_id_seq")) {
                        rs.next();
                        ids[i] = rs.getLong(1);
                    }
                }
            }
            return ids;
        });
    }

    /** Runs an update, insert or delete statement with its parameters; returns the rows changed. */
    public static int update(DBRoute route, String sql, Object[] params) {
        return inConnection(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (int i = 0; params != null && i < params.length; i++) {
                    Object value = params[i];
                    ps.setObject(i + 1, value instanceof Date && !(value instanceof Timestamp)
                            ? new Timestamp(((Date) value).getTime()) : value);
                }
                return ps.executeUpdate();
            }
        });
    }
}
