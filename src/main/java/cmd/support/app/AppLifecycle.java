package cmd.support.app;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * What must be stopped when the desk ends, and the one place that stops it.
 *
 * <p>Actions run once, in reverse order of registration, so the daemon stops before the
 * database connection closes and the connection before the embedded server. A failing action
 * is reported and the rest still run. A JVM shutdown hook drains whatever is left on Ctrl+C.
 */
public final class AppLifecycle {

    private record Action(String name, Runnable action) {
    }

    private final Deque<Action> actions = new ArrayDeque<>();
    private volatile boolean shuttingDown;

    public AppLifecycle() {
        // Every instance adds its own hook.
        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "support-shutdown"));
    }

    /** Registers an action to run at shutdown; the last registered runs first. */
    public synchronized void onShutdown(String name, Runnable action) {
        // Pushed on the front, so draining runs actions last-in, first-out.
        actions.push(new Action(name, action));
    }

    /** Runs every registered action once; later calls find nothing left to run. */
    public void shutdown() {
        shuttingDown = true;
        Action next;
        // Each action is taken under the lock but run outside it. When the hook and an explicit
        // call drain together, no action runs twice.
        while ((next = poll()) != null) {
            try {
                next.action().run();
            } catch (Throwable t) {
                System.err.println("shutdown: " + next.name() + " failed - " + t);
            }
        }
    }

    /** True from the start of {@link #shutdown()}. */
    public boolean isShuttingDown() {
        return shuttingDown;
    }

    private synchronized Action poll() {
        return actions.poll();
    }
}
