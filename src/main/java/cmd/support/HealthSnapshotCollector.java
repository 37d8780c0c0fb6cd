package cmd.support;

import cmd.support.health.HealthProbe;
import cmd.support.health.ProbeContext;
import cmd.support.health.ProbeResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Runs the probes in order and gathers their results into a {@link HealthSnapshot}. */
public class HealthSnapshotCollector {

    /** Told each step as it finishes. */
    @FunctionalInterface
    public interface ProgressListener {
        void onStep(String key, String state, String detail);
    }

    private final List<HealthProbe> probes;

    public HealthSnapshotCollector(List<HealthProbe> probes) {
        // The list is kept, not copied. Its order is the run order.
        this.probes = probes;
    }

    /**
     * Each result is recorded in the context before the next probe runs, so a later probe can
     * read an earlier one's answer.
     */
    public HealthSnapshot collect(ProbeContext ctx, ProgressListener listener) {
        // Taken before the first probe runs, so it marks the start of the check.
        Instant capturedAt = Instant.now();
        List<HealthCheckItem> items = new ArrayList<>();
        // Keeps each tag once, in the order first raised, as HealthSnapshot documents.
        Set<String> tags = new LinkedHashSet<>();
        for (HealthProbe probe : probes) {
            // A probe's exception is not caught: it ends the collection and no snapshot is
            // returned.
            ProbeResult result = probe.run(ctx);
            // Stored under the probe's key, the same key tinOf uses to read config.
            ctx.recordResult(probe.key(), result);
            items.add(new HealthCheckItem(probe.key(), probe.labelKey(), result.state(),
                    result.detail(), result.technical()));
            tags.addAll(result.signalTags());
            if (listener != null) {
                listener.onStep(probe.key(), result.state(), result.detail());
            }
        }
        return new HealthSnapshot(capturedAt, items, new ArrayList<>(tags), ctx.terminalId(),
                tinOf(ctx.priorResult("config")));
    }

    /** The TIN among the config probe's facts, under the same names it looks for. */
    private static String tinOf(ProbeResult config) {
        if (config != null) {
            // The first non-blank value in this order wins, and it is trimmed.
            for (String key : new String[] { "rraTin", "tinRRA", "tin" }) {
                String value = config.facts().get(key);
                if (value != null && !value.isBlank()) {
                    return value.trim();
                }
            }
        }
        return "";
    }
}
