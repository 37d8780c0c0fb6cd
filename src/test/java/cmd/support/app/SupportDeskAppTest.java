/*
 * Boots the desk twice on one home folder. The first boot starts PostgreSQL on loopback, applies
 * both migration scripts and creates a terminal id; the second applies nothing and keeps the id
 * and the stored setting. A separate test blocks the data folder and expects degraded mode with no
 * store.
 */
package cmd.support.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SupportDeskAppTest {

    @Test
    void bootStartsTheServerMigratesAndKeepsTheTerminal(@TempDir Path home) throws Exception {
        AppPaths paths = new AppPaths(home);
        AppLifecycle first = new AppLifecycle();
        // Each boot gets its own AppLifecycle, and that lifecycle is shut down before the next
        // boot, so the server on this home is stopped first.
        SupportDeskApp.Boot boot = SupportDeskApp.boot(paths, AppConfig.load(paths), first);
        assertTrue(boot.dbStatus().startsWith("ready on 127.0.0.1:"), boot.dbStatus());
        // On an empty data folder both scripts are applied, in version order.
        assertEquals("2 script(s) applied: [V1__support_desk.sql, V2__faq_seed.sql]", boot.migrationStatus());
        assertTrue(boot.store().writeSetting("langue", "ANG", false));
        assertEquals("ANG", boot.store().readSetting("langue"));
        // The terminal id is expected to match the one saved in the home folder's file.
        assertEquals(boot.terminalUuid(), TerminalIdentity.fromFileOnly(paths));
        first.shutdown();

        AppLifecycle second = new AppLifecycle();
        SupportDeskApp.Boot again = SupportDeskApp.boot(paths, AppConfig.load(paths), second);
        // The second boot finds both scripts already recorded and applies none, while the setting
        // written by the first boot is still there.
        assertEquals("up to date - nothing applied", again.migrationStatus());
        assertEquals(boot.terminalUuid(), again.terminalUuid());
        assertEquals("ANG", again.store().readSetting("langue"));
        second.shutdown();
    }

    @Test
    void withoutADatabaseTheDeskRunsDegraded(@TempDir Path home) throws Exception {
        // A file where the data folder belongs keeps PostgreSQL from starting.
        Files.writeString(home.resolve("pgdata"), "not a folder");
        AppPaths paths = new AppPaths(home);
        AppLifecycle lifecycle = new AppLifecycle();

        SupportDeskApp.Boot boot = SupportDeskApp.boot(paths, AppConfig.load(paths), lifecycle);

        // The boot still completes, with this status text and a null store that callers have to
        // check for.
        assertEquals("unavailable (degraded mode)", boot.dbStatus());
        assertNull(boot.store());
        lifecycle.shutdown();
    }
}
