package cmd.support.app;

import cmd.support.HealthSnapshot;
import cmd.support.HealthSnapshotCollector;
import cmd.support.SupportConfig;
import cmd.support.SupportDb;
import cmd.support.SupportMigrations;
import cmd.support.SupportSession;
import cmd.support.SupportStore;
import cmd.support.SupportVersion;
import cmd.support.api.assistant.AssistantApiClient;
import cmd.support.api.care.CareApiClient;
import cmd.support.app.pg.PgRuntime;
import cmd.support.app.pg.PgUnavailableException;
import cmd.support.app.update.UpdateService;
import cmd.support.health.ProbeContext;
import cmd.support.health.StandardProbes;
import cmd.support.i18n.Messages;
import cmd.support.service.AssistantConversation;
import cmd.support.service.AssistantGate;
import cmd.support.service.CareActivation;
import cmd.support.service.CareIdentity;
import cmd.support.service.SupportDaemon;
import cmd.support.ui.AssistantIdentityDialog;
import cmd.support.ui.EdtExecutor;

import java.io.IOException;
import java.sql.SQLException;
import java.util.concurrent.Executor;

/**
 * Support desk entry point. Starts an embedded PostgreSQL server, then migrates the
 * support schema and mints a terminal UUID.
 *
 * <p><b>Graceful degradation</b>: if the database cannot start, the app reports it and
 * carries on without a store (degraded mode) instead of hanging or crashing.
 *
 * <p>Runs headless from the command line ({@code --no-ui}) so it can be exercised
 * without the UI; {@code --keep-alive} keeps such a run going.
 */
public final class SupportDeskApp {

    private SupportDeskApp() {
    }

    public static void main(String[] args) {
        boolean keepAlive = has(args, "--keep-alive");

        AppLifecycle lifecycle = new AppLifecycle();

        // Paths are resolved first because the log is installed under them.
        AppPaths paths = AppPaths.resolve();
        // Installed before any folder is prepared, so even that first failure is logged.
        DiagnosticLog.install(paths);
        DiagnosticLog.installCrashHandler();
        System.out.println("Ishyiga Support Desk - starting");
        System.out.println("  home: " + paths.base());
        System.out.println("  log : " + DiagnosticLog.pathIn(paths));
        DiagnosticLog.recordEnvironment(paths, args);

        AppConfig config;
        try {
            paths.ensureDirectories();
            config = AppConfig.load(paths);
            // The wizard's activation reads SupportConfig before the desk is wired.
            SupportConfig.use(config::get);
        } catch (IOException e) {
            DiagnosticLog.fatal("could not prepare the application folder at " + paths.base(), e);
            // Exit code 1: the application folder or its config could not be prepared.
            System.exit(1);
            return;
        }

        // First-run setup: with a screen, the wizard boots the store and activates the
        // terminal before the desk opens. An already activated terminal passes straight through.
        Boot boot;
        // The wizard runs only with a screen and without --no-ui; otherwise the same boot runs
        // inline on this thread.
        boolean withUi = !has(args, "--no-ui") && SupportDeskUi.available();
        if (withUi) {
            SetupWizard.Outcome setup = SetupWizard.run(
                    store -> new Messages(langueOf(store)),
                    () -> boot(paths, config, lifecycle));
            boot = setup.boot();
        } else {
            boot = boot(paths, config, lifecycle);
        }

        // A null boot arises only from the wizard path: closed early, failed or interrupted.
        if (boot == null) {
            // The boot did not complete; there is nothing to run.
            lifecycle.shutdown();
            return;
        }
        System.out.println();
        System.out.println("Status:");
        System.out.println("  database   : " + boot.dbStatus);
        System.out.println("  migrations : " + boot.migrationStatus);
        System.out.println("  terminal   : " + boot.terminalUuid);

        runHealthCheck(paths, config, boot.store, boot.terminalUuid);
        reportActivation(boot.store);

        SupportDaemon daemon = startDaemon(config, boot.store, lifecycle, withUi);
        AssistantConversation assistant = startAssistant(config, boot.store, lifecycle, withUi);
        startUpdateChecks(paths, config, lifecycle);

        // The window opens only when the daemon started, which needs a store; a degraded run with
        // a screen falls through to the headless handling below.
        if (withUi && daemon != null) {
            SupportDeskUi.show(newSession(paths, config, boot.store, daemon, assistant),
                    langueOf(boot.store), lifecycle);
            System.out.println();
            System.out.println("Support desk open. The daemon keeps polling while it is closed.");
            // Blocks main for good; the window's quit path ends the JVM with System.exit.
            awaitExit();
            return;
        }
        // Without --keep-alive the lifecycle is drained here, which also stops the daemon started
        // above.
        if (!keepAlive) {
            // A one-shot boot/diagnostic run; nothing else should keep the JVM alive.
            lifecycle.shutdown();
            return;
        }
        if (daemon != null) {
            System.out.println();
            System.out.println("Support daemon running - polling every 90s, draining the outbox.");
        }
        System.out.println();
        System.out.println("Running. Press Ctrl+C to stop.");
        awaitExit();
    }

    /**
     * What booting the store yields. A {@code null} store means the desk runs in
     * degraded mode (no local database).
     */
    record Boot(String dbStatus, String migrationStatus, String terminalUuid, SupportStore store) {
    }

    /**
     * Starts the local database, migrates the schema and opens the store - the part
     * of boot the wizard must be able to run before the desk exists. A missing
     * database ends in degraded mode, not in a blocked setup.
     */
    static Boot boot(AppPaths paths, AppConfig config, AppLifecycle lifecycle) {
        PgRuntime.Handle pg;
        try {
            pg = PgRuntime.start(paths, config, lifecycle);
        } catch (PgUnavailableException e) {
            System.err.println();
            System.err.println("The local database is not available:");
            System.err.println("  " + e.getMessage());
            // No database still returns a boot, so setup continues in degraded mode with a null
            // store.
            return new Boot("unavailable (degraded mode)", "skipped - database unavailable",
                    fileTerminalUuidOrPending(paths), null);
        }

        SupportDb db = SupportDb.postgres(pg.jdbcUrl(), pg.user(), pg.password());
        // Registered right after opening so the connection closes on any later shutdown, including
        // the migration failure below.
        lifecycle.onShutdown("support-db", db::close);

        final String migrationStatus;
        try {
            int applied = SupportMigrations.migrate(db);
            // With one script or more, the status also lists the migration history.
            migrationStatus = applied == 0 ? "up to date - nothing applied"
                    : applied + " script(s) applied: " + SupportMigrations.history(db);
        } catch (SQLException e) {
            // A half-known schema is worse than no app - crash fast & loud rather than
            // run against an unknown schema.
            System.err.println();
            System.err.println("FATAL: database migration failed - refusing to start on a half-known schema.");
            System.err.println("  " + e.getMessage());
            lifecycle.shutdown();
            // Exit code 2 marks a migration failure, distinct from the folder failure above.
            System.exit(2);
            // Only satisfies the compiler's need for migrationStatus to be assigned or the method
            // to end.
            throw new IllegalStateException(e); // unreachable
        }

        // The store is told when the lifecycle is shutting down.
        SupportStore store = new SupportStore(db, lifecycle::isShuttingDown);
        // The terminal id is minted or read only once the store exists.
        String terminalUuid = TerminalIdentity.ensure(paths, store);
        return new Boot("ready on 127.0.0.1:" + pg.port(), migrationStatus, terminalUuid, store);
    }

    /**
     * Says plainly when this terminal holds no support key, since polling does
     * nothing without it.
     */
    private static void reportActivation(SupportStore store) {
        if (store == null) {
            return;     // degraded mode - there is no key to look for
        }
        if (!CareActivation.isActivated(store)) {
            System.out.println();
            System.out.println("Not activated: no support key on this terminal.");
            System.out.println("  The health check above still works and the report can still be copied.");
            System.out.println("  Run with a screen to enter the key Orbiton gave you.");
        }
    }

    /** Starts the background daemon against care, or reports why it cannot run. */
    private static SupportDaemon startDaemon(AppConfig config, SupportStore store,
            AppLifecycle lifecycle, boolean withUi) {
        if (store == null) {
            System.err.println("Support daemon not started - no local database (degraded mode).");
            return null;
        }
        // The daemon is built even when no key is stored yet.
        String apiKey = SupportConfig.apiKey(store.readCareConfig());
        String rraTin = CareIdentity.read(store).rraTin;
        CareApiClient client = new CareApiClient(resolveApiBaseUrl(config), apiKey, rraTin);

        // The desk is open, so work hops to the EDT. A headless run has
        // no EDT - run inline so no Swing state is ever created.
        Executor callbacks = withUi ? EdtExecutor.INSTANCE : Runnable::run;
        SupportDaemon daemon = new SupportDaemon(store, client, callbacks, langueOf(store),
                "", careEnabled(config));
        lifecycle.onShutdown("support-daemon", daemon::stop);
        daemon.start();
        return daemon;
    }

    private static SupportSession newSession(AppPaths paths, AppConfig config, SupportStore store,
            SupportDaemon daemon, AssistantConversation assistant) {
        return new SupportSession(store, daemon, langueOf(store), "", resolveApiBaseUrl(config),
                SupportVersion.VERSION, paths.base(), assistant);
    }

    /**
     * Wires the assistant or reports why it is off.
     *
     * <p>Returns {@code null} when there is nothing to call: the assistant is switched
     * off by {@code assistant.enabled}, or {@code assistant.api.url} or
     * {@code assistant.api.token} is not set. The gate still sits in front of the client.
     */
    private static AssistantConversation startAssistant(AppConfig config, SupportStore store,
            AppLifecycle lifecycle, boolean withUi) {
        if (store == null) {
            return assistantOff("the local database is unavailable");
        }
        // Points SupportConfig at this config before any of its getters are read.
        SupportConfig.use(config::get);
        if (!SupportConfig.assistantEnabled()) {
            // The kill switch: nothing is wired, so the desk shows no assistant entry.
            return assistantOff("assistant.enabled is false");
        }
        String url = SupportConfig.assistantApiUrl();
        String token = SupportConfig.assistantApiToken();
        // Both missing is reported as one reason before each on its own.
        if (url.isEmpty() && token.isEmpty()) {
            return assistantOff("assistant.api.url and assistant.api.token are not set");
        }
        if (url.isEmpty()) {
            return assistantOff("assistant.api.url is not set");
        }
        if (token.isEmpty()) {
            return assistantOff("assistant.api.token is not set");
        }

        AssistantApiClient client = new AssistantApiClient(url, token);
        // Open: the bearer token is the credential.
        AssistantGate gate = new AssistantGate(true);
        Executor callbacks = withUi ? EdtExecutor.INSTANCE : Runnable::run;
        AssistantConversation conversation = new AssistantConversation(client, gate, callbacks,
                () -> new AssistantConversation.Identity(
                        settingOrEmpty(store, AssistantIdentityDialog.KEY_PHONE),
                        settingOrEmpty(store, AssistantIdentityDialog.KEY_NAME)),
                settingOrEmpty(store, "assistant.conversationId"),
                id -> store.writeSetting("assistant.conversationId", id, false));
        // Shut down with the rest of the app.
        lifecycle.onShutdown("support-assistant", conversation::shutdown);

        System.out.println();
        System.out.println("Assistant configured - " + url);
        System.out.println("  token: " + (config.isShipped(SupportConfig.KEY_ASSISTANT_API_TOKEN)
                ? "shipped with this build" : "set on this terminal"));
        return conversation;
    }

    /**
     * Says plainly that the assistant is off and why, with the way to turn it on.
     *
     * <p>Not a failure - a release may carry no service at all. It prints once at boot
     * and returns null; the desk simply has no assistant menu entry.
     */
    private static AssistantConversation assistantOff(String reason) {
        System.out.println();
        System.out.println("Assistant off - " + reason + ".");
        System.out.println("  Build with package.ps1 -AssistantUrl -AssistantToken to ship it,");
        System.out.println("  or set the keys in support-desk.properties on this terminal.");
        System.out.println("  See docs/RUNNING.md section 1.");
        return null;
    }

    private static String settingOrEmpty(SupportStore store, String key) {
        String value = store.readSetting(key);
        return value == null ? "" : value.trim();
    }

    /** Blocks the calling thread until it is interrupted. */
    private static void awaitExit() {
        try {
            // Joining its own thread never ends by itself; only an interrupt returns.
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * The desk language: the stored {@code langue} setting, or {@code ANG} when there is
     * no store or no setting. Used for both the window and the daemon.
     */
    static String langueOf(SupportStore store) {
        String stored = store == null ? null : store.readSetting("langue");
        // A stored value is trimmed; blank counts as unset, giving ANG.
        return (stored == null || stored.isBlank()) ? "ANG" : stored.trim();
    }

    /**
     * Checks for updates in the background; a staged update installs on the next launch.
     * Needs a manifest URL, so it does nothing when {@code care.update.manifest} is not set.
     */
    private static void startUpdateChecks(AppPaths paths, AppConfig config, AppLifecycle lifecycle) {
        String manifestUrl = config.get("care.update.manifest");
        if (manifestUrl == null || manifestUrl.isBlank()) {
            return;
        }
        UpdateService updates = new UpdateService(paths, manifestUrl, SupportVersion.VERSION);
        updates.setListener(manifest -> System.out.println(
                "An update is staged and will install on next launch: " + manifest.version));
        updates.start(lifecycle);
    }

    /**
     * {@code care.enabled} decides whether care reporting is on. Default is on: a
     * missing or blank value counts as enabled.
     */
    static boolean careEnabled(AppConfig config) {
        String value = config.get("care.enabled");
        // Any non-blank value other than true, case ignored, turns care off.
        return value == null || value.isBlank() || Boolean.parseBoolean(value.trim());
    }

    /**
     * Runs every probe once and prints a compact report, so the operator can see
     * the shape of the runtime without opening a window.
     */
    private static void runHealthCheck(AppPaths paths, AppConfig config, SupportStore store, String terminalId) {
        String apiBaseUrl = resolveApiBaseUrl(config);
        ProbeContext ctx = new ProbeContext(store, apiBaseUrl, SupportVersion.VERSION, terminalId, paths.base());

        System.out.println();
        System.out.println("Health check (" + apiBaseUrl + "):");
        HealthSnapshot snap = new HealthSnapshotCollector(StandardProbes.list())
                .collect(ctx, (key, state, detail) ->
                        System.out.printf("  %-9s %-8s %s%n", key, state, detail));

        if (!snap.signalTags.isEmpty()) {
            System.out.println("  signals  : " + String.join(", ", snap.signalTags));
        }
        System.out.println("  summary  : " + snap.countHealthy() + " up, "
                + snap.countCritical() + " down, " + snap.countAttention() + " unknown");
    }

    /** Resolves the desk's API base URL, routed through {@link SupportConfig}. */
    static String resolveApiBaseUrl(AppConfig config) {
        SupportConfig.use(config::get);
        return SupportConfig.desktopBaseUrl();
    }

    private static String fileTerminalUuidOrPending(AppPaths paths) {
        String fromFile = TerminalIdentity.fromFileOnly(paths);
        return fromFile != null ? fromFile : "pending - will be minted when the database is available";
    }

    private static boolean has(String[] args, String flag) {
        for (String a : args) {
            // Flags match without regard to case, e.g. --NO-UI.
            if (flag.equalsIgnoreCase(a)) {
                return true;
            }
        }
        return false;
    }
}
