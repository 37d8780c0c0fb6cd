/*
 * Checks AppLifecycle's shutdown: actions run in reverse order of registration, an action that
 * throws does not stop the rest, isShuttingDown is already true while the actions run, and a
 * second shutdown runs nothing again.
 */
package cmd.support.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class AppLifecycleTest {

    @Test
    void actionsRunOnceInReverseOrderPastAFailure() {
        AppLifecycle lifecycle = new AppLifecycle();
        List<String> ran = new ArrayList<>();
        lifecycle.onShutdown("server", () -> ran.add("server"));
        lifecycle.onShutdown("connection", () -> {
            ran.add("connection");
            // This exception is expected to be swallowed, and server, which was registered first,
            // must still run last.
            throw new IllegalStateException("already closed");
        });
        lifecycle.onShutdown("daemon", () -> ran.add("daemon:" + lifecycle.isShuttingDown()));
        assertFalse(lifecycle.isShuttingDown());

        lifecycle.shutdown();
        // The repeated call must not run any action a second time, so the list holds exactly three
        // entries.
        lifecycle.shutdown();

        assertEquals(List.of("daemon:true", "connection", "server"), ran);
        assertTrue(lifecycle.isShuttingDown());
    }
}
