package cmd.support.health;

import cmd.support.SupportStore;

/**
 * Asks the local PostgreSQL which version it is.
 *
 * <p>In degraded mode there is no store at all, which is itself the answer — the database did not come
 * up this session — and is reported as such.
 */
public final class DatabaseProbe implements HealthProbe {

    @Override
    public String key() {
        return "database";
    }

    @Override
    public String labelKey() {
        return "V_SUPPORT_DATABASE";
    }

    @Override
    public String subtitleKey() {
        return "V_SUPPORT_SUB_DATABASE";
    }

    @Override
    public ProbeResult run(ProbeContext ctx) {
        SupportStore store = ctx.store();
        if (store == null) {
            return ProbeResult.down("the local database is not running", "DB_DOWN")
                    .withTechnical("degraded mode — PostgreSQL did not start this session");
        }
        // Timed even on failure, so a slow "no answer" shows its latency too.
        long started = System.currentTimeMillis();
        String version = store.probeDatabase();
        long tookMs = System.currentTimeMillis() - started;
        // A blank version string is treated the same as no answer.
        if (version == null || version.isBlank()) {
            return ProbeResult.down("no answer from the database", "DB_DOWN")
                    .withTechnical("probe took " + tookMs + " ms")
                    .withLatency(tookMs);
        }
        return ProbeResult.up("PostgreSQL " + version.trim())
                .withTechnical("probe took " + tookMs + " ms")
                .withLatency(tookMs);
    }
}
