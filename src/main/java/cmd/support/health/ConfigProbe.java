package cmd.support.health;

import cmd.support.SupportStore;

import java.util.Map;

/**
 * Reads the local connection settings — the things that, when they are wrong, look like a network
 * fault.
 *
 * <p>Reports every setting it read as a fact, and tags a missing TIN.
 */
public final class ConfigProbe implements HealthProbe {

    @Override
    public String key() {
        return "config";
    }

    @Override
    public String labelKey() {
        return "V_SUPPORT_CONFIG";
    }

    @Override
    public String subtitleKey() {
        return "V_SUPPORT_SUB_CONFIG";
    }

    @Override
    public ProbeResult run(ProbeContext ctx) {
        SupportStore store = ctx.store();
        if (store == null) {
            return ProbeResult.unknown("settings are not available in degraded mode");
        }
        Map<String, String> vars = store.readSupportVariables();
        // The first non-blank of three possible key names counts as the TIN.
        String tin = firstNonBlank(vars.get("rraTin"), vars.get("tinRRA"), vars.get("tin"));

        // No settings at all is UNKNOWN rather than DOWN: nothing was read, so nothing can be
        // judged.
        String state = vars.isEmpty() ? ProbeResult.UNKNOWN : ProbeResult.UP;
        ProbeResult r = ProbeResult.of(state, vars.size() + " setting(s) read")
                .withTechnical(describe(vars));
        for (Map.Entry<String, String> e : vars.entrySet()) {
            // Each setting is both a fact and part of the technical line, keeping map iteration
            // order.
            r = r.withFact(e.getKey(), e.getValue());
        }

        // A missing TIN is not "DOWN" — everything else works — so it is reported as a tag.
        if (tin == null || tin.isBlank()) {
            r = r.withTag("MISSING_TIN");
        }
        return r;
    }

    private static String describe(Map<String, String> vars) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : vars.entrySet()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }

    private static String firstNonBlank(String... values) {
        for (String v : values) {
            if (v != null && !v.isBlank()) {
                return v;
            }
        }
        return null;
    }
}
