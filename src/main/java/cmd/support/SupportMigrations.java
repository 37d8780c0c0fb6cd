package cmd.support;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Versioned schema migrations for the support store.
 *
 * <p>Scripts live as SQL resources under {@code /db/migration/} and are applied
 * in order. Each script runs once in its own transaction and is recorded in
 * {@code app_support_schema_history}. A PostgreSQL advisory lock serializes
 * concurrent migrations.</p>
 *
 * <p><b>Rule:</b> never edit an applied script — add {@code V<n>__*.sql}.</p>
 */
public final class SupportMigrations {

    /** Fixed advisory-lock key guarding schema migration. */
    private static final long ADVISORY_LOCK_KEY = 93939524698113L;

    /** Applied in order; new schema changes are appended, old scripts never edited. */
    private static final List<String> SCRIPTS = List.of(
            "V1__support_desk.sql",
            "V2__faq_seed.sql");

    private static final String RESOURCE_DIR = "/db/migration/";

    private SupportMigrations() {
    }

    /** Applies every pending script in order; returns how many ran (0 when up to date). */
    public static int migrate(SupportDb db) throws SQLException {
        Connection conn = db.connection();
        // Captured before any script changes it so the caller's mode is restored in the finally
        // block.
        boolean previousAutoCommit = conn.getAutoCommit();
        // Taken before reading history so two processes cannot both see a script as pending and
        // run it twice.
        lock(conn);
        try {
            ensureHistoryTable(conn);
            Set<String> applied = appliedScripts(conn);
            int count = 0;
            for (String script : SCRIPTS) {
                // Applied scripts are matched by file name, so renaming an applied script makes it
                // run again.
                if (applied.contains(script)) {
                    continue;
                }
                apply(conn, script, previousAutoCommit);
                System.out.println("support db: applied " + script);
                count++;
            }
            return count;
        } finally {
            // Restores auto-commit and then releases the lock even when a script failed.
            conn.setAutoCommit(previousAutoCommit);
            unlock(conn);
        }
    }

    /** Scripts recorded as applied, in schema-history order (diagnostics and tests). */
    public static List<String> history(SupportDb db) throws SQLException {
        List<String> out = new ArrayList<>();
        try (PreparedStatement ps = db.connection().prepareStatement(
                "SELECT script FROM app_support_schema_history ORDER BY applied_at, script");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }

    private static void apply(Connection conn, String script, boolean restoreAutoCommit)
            throws SQLException {
        String sql = read(script);
        // The script and its history row share one transaction, so a script is recorded only if it
        // fully committed.
        conn.setAutoCommit(false);
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT INTO app_support_schema_history (script) VALUES (?)")) {
                ps.setString(1, script);
                ps.executeUpdate();
            }
            conn.commit();
        } catch (SQLException e) {
            rollbackQuietly(conn);
            // The SQL state is kept so callers can still classify the original failure.
            throw new SQLException("support db: migration " + script + " failed: "
                    + e.getMessage(), e.getSQLState(), e);
        } finally {
            // Each script restores the caller's mode, and the next script switches auto-commit off
            // again.
            conn.setAutoCommit(restoreAutoCommit);
        }
    }

    private static void ensureHistoryTable(Connection conn) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute("CREATE TABLE IF NOT EXISTS app_support_schema_history ("
                    + "script VARCHAR(128) PRIMARY KEY, "
                    + "applied_at TIMESTAMPTZ NOT NULL DEFAULT now())");
        }
    }

    private static Set<String> appliedScripts(Connection conn) throws SQLException {
        Set<String> out = new LinkedHashSet<>();
        try (Statement st = conn.createStatement();
             ResultSet rs = st.executeQuery(
                     "SELECT script FROM app_support_schema_history")) {
            while (rs.next()) {
                out.add(rs.getString(1));
            }
        }
        return out;
    }

    private static String read(String script) throws SQLException {
        String path = RESOURCE_DIR + script;
        try (InputStream in = SupportMigrations.class.getResourceAsStream(path)) {
            // A script listed in SCRIPTS but absent from resources fails the migration as an
            // SQLException.
            if (in == null) {
                throw new SQLException("support db: migration resource missing: " + path);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("support db: migration resource unreadable: " + path, e);
        }
    }

    /**
     * pg_advisory_lock blocks until any other session holding this key releases it.
     */
    private static void lock(Connection conn) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT pg_advisory_lock(?)")) {
            ps.setLong(1, ADVISORY_LOCK_KEY);
            ps.execute();
        }
    }

    private static void unlock(Connection conn) {
        try (PreparedStatement ps = conn.prepareStatement("SELECT pg_advisory_unlock(?)")) {
            ps.setLong(1, ADVISORY_LOCK_KEY);
            ps.execute();
        } catch (SQLException ignored) {
            // Best effort: the lock is session-scoped and drops with the connection.
        }
    }

    private static void rollbackQuietly(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException ignored) {
            // Best effort after a failed migration script.
        }
    }
}
