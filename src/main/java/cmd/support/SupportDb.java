package cmd.support;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Database connection for the support desk, opened lazily and reopened after
 * it is lost.
 *
 * <p>A connection is opened on first use and reused while it stays open. A
 * connection that has been closed is discarded and re-opened on the next use.</p>
 *
 * <p>Failed attempts are rate-limited by {@link #RETRY_INTERVAL_MILLIS}: inside
 * that window {@link #connection()} throws immediately without trying to open.
 * {@link #allowImmediateRetry()} clears the window.</p>
 */
public class SupportDb implements AutoCloseable {

    /** Minimum spacing between open attempts after a failure. */
    private static final long RETRY_INTERVAL_MILLIS = 30_000L;

    /** JDBC connect timeout, in seconds. */
    private static final String CONNECT_TIMEOUT_SECONDS = "5";

    /** JDBC socket read timeout, in seconds. */
    private static final String SOCKET_TIMEOUT_SECONDS = "15";

    /** Opens a new connection, throwing an SQLException when the database cannot be opened. */
    @FunctionalInterface
    public interface ConnectionFactory {
        Connection open() throws SQLException;
    }

    private final ConnectionFactory factory;

    private Connection conn;
    private long lastAttemptMillis;
    private boolean everConnected;

    public SupportDb(ConnectionFactory factory) {
        this.factory = factory;
    }

    /** A PostgreSQL-backed instance with connect/socket timeouts and TCP keep-alive, in auto-commit mode. */
    public static SupportDb postgres(String url, String user, String password) {
        Properties props = new Properties();
        if (user != null) {
            props.setProperty("user", user);
        }
        if (password != null) {
            props.setProperty("password", password);
        }
        // Timeouts are in seconds: 5 s to connect, 15 s per socket read.
        props.setProperty("connectTimeout", CONNECT_TIMEOUT_SECONDS);
        props.setProperty("socketTimeout", SOCKET_TIMEOUT_SECONDS);
        props.setProperty("ApplicationName", "pos-support-desk");
        props.setProperty("tcpKeepAlive", "true");
        return new SupportDb(() -> {
            Connection c = DriverManager.getConnection(url, props);
            c.setAutoCommit(true);
            return c;
        });
    }

    /**
     * Returns a ready connection, opening one on first use or after the cached
     * connection was closed.
     *
     * @throws SQLException when the database cannot be opened or still inside
     *                      the retry interval after a failure
     */
    public synchronized Connection connection() throws SQLException {
        // A live cached connection is returned without touching the back-off timer.
        if (isUsable()) {
            return conn;
        }
        long now = System.currentTimeMillis();
        // The previous connection is known bad: reap it so we never leak a
        // half-open handle.
        if (conn != null || everConnected) {
            discard();
        }
        // Back-off: don't retry a failed open on every call.
        if (lastAttemptMillis != 0
                && now - lastAttemptMillis < RETRY_INTERVAL_MILLIS) {
            throw new SQLException("Support database unavailable; next attempt in "
                    + (RETRY_INTERVAL_MILLIS - (now - lastAttemptMillis)) / 1000
                    + "s", "08003");
        }
        // Recorded before the open, so a failed open starts the 30 s window; success resets it to
        // 0 below.
        lastAttemptMillis = now;
        Connection opened;
        try {
            opened = factory.open();
        } catch (SQLException e) {
            System.err.println("support db: connect failed - " + e.getMessage());
            throw e;
        }
        // A factory returning null is treated as a failed open and also starts the back-off.
        if (opened == null) {
            SQLException e = new SQLException("Support database connect returned no connection",
                    "08001");
            System.err.println("support db: connect failed - " + e.getMessage());
            throw e;
        }
        conn = opened;
        lastAttemptMillis = 0;
        // everConnected picks the message and makes later discards log a lost connection.
        System.out.println(everConnected ? "support db: reconnected" : "support db: connected");
        everConnected = true;
        return conn;
    }

    /** True while a connection is held and not closed. */
    public synchronized boolean isUsable() {
        try {
            return conn != null && !conn.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /** Clears the retry back-off so the next {@link #connection()} attempts an open immediately. */
    public synchronized void allowImmediateRetry() {
        lastAttemptMillis = 0;
    }

    @Override
    public synchronized void close() {
        discard();
        // Closing also resets back-off and history, so the next use opens at once as a first
        // connect.
        lastAttemptMillis = 0;
        everConnected = false;
    }

    private void discard() {
        if (conn == null) {
            return;
        }
        if (everConnected) {
            System.err.println("support db: connection lost, will reconnect");
        }
        try {
            conn.close();
        } catch (SQLException ignored) {
            // best effort; the handle is already unusable
        }
        conn = null;
    }
}
