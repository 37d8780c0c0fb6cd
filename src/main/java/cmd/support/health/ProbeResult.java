/*
 * Holds one probe's verdict: state, detail, a technical line, latency, tags and facts. The
 * factories start with an empty technical line, zero latency and no facts, and each with... method
 * copies every field into a new instance with one change, so calls chain. The constructor turns
 * null strings into "" (state into UNKNOWN), clamps latency and copies the tag list and fact map
 * into unmodifiable wrappers, so changing the caller's collection afterwards does not alter the
 * result.
 */
package cmd.support.health;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One check's verdict. Immutable: every {@code with...} method returns a new result.
 *
 * <p>{@code signalTags} are machine-stable identifiers (e.g. {@code NET_DOWN}); {@code facts} carry
 * structured values for the diagnosis.
 */
public final class ProbeResult {

    public static final String UP = "UP";
    public static final String DOWN = "DOWN";
    public static final String UNKNOWN = "UNKNOWN";

    private final String state;
    private final String detail;
    private final String technical;
    private final long latencyMs;
    private final List<String> signalTags;
    private final Map<String, String> facts;

    private ProbeResult(String state, String detail, String technical, long latencyMs,
                        List<String> signalTags, Map<String, String> facts) {
        this.state = state == null ? UNKNOWN : state;
        this.detail = detail == null ? "" : detail;
        this.technical = technical == null ? "" : technical;
        // Negative latency is stored as 0, e.g. withLatency(-5) reports 0.
        this.latencyMs = Math.max(0, latencyMs);
        this.signalTags = Collections.unmodifiableList(new ArrayList<>(signalTags));
        this.facts = Collections.unmodifiableMap(new LinkedHashMap<>(facts));
    }

    public static ProbeResult up(String detail) {
        return new ProbeResult(UP, detail, "", 0, List.of(), Map.of());
    }

    public static ProbeResult down(String detail, String... signalTags) {
        // List.of rejects null elements, so a null tag passed to down, unknown or of throws
        // NullPointerException, whereas withTag simply ignores null.
        return new ProbeResult(DOWN, detail, "", 0, List.of(signalTags), Map.of());
    }

    public static ProbeResult unknown(String detail, String... signalTags) {
        return new ProbeResult(UNKNOWN, detail, "", 0, List.of(signalTags), Map.of());
    }

    public static ProbeResult of(String state, String detail, String... signalTags) {
        // The state is taken as given, so a string other than the three constants is kept
        // unchanged and isUp is false for it.
        return new ProbeResult(state, detail, "", 0, List.of(signalTags), Map.of());
    }

    public ProbeResult withTechnical(String line) {
        return new ProbeResult(state, detail, line, latencyMs, signalTags, facts);
    }

    public ProbeResult withLatency(long millis) {
        return new ProbeResult(state, detail, technical, millis, signalTags, facts);
    }

    public ProbeResult withTag(String tag) {
        List<String> more = new ArrayList<>(signalTags);
        // A null, blank or repeated tag is skipped but a new instance is still returned;
        // withTag("LOW_DISK") twice leaves one tag.
        if (tag != null && !tag.isBlank() && !more.contains(tag)) {
            more.add(tag);
        }
        return new ProbeResult(state, detail, technical, latencyMs, more, facts);
    }

    public ProbeResult withFact(String key, String value) {
        Map<String, String> more = new LinkedHashMap<>(facts);
        // A null or blank key is ignored and a null value becomes ""; reusing a key replaces its
        // value while keeping its original position in the LinkedHashMap.
        if (key != null && !key.isBlank()) {
            more.put(key, value == null ? "" : value);
        }
        return new ProbeResult(state, detail, technical, latencyMs, signalTags, more);
    }

    public String state() {
        return state;
    }

    public String detail() {
        return detail;
    }

    public String technical() {
        return technical;
    }

    public long latencyMs() {
        return latencyMs;
    }

    public List<String> signalTags() {
        return signalTags;
    }

    public Map<String, String> facts() {
        return facts;
    }

    /**
     * Only the exact string UP counts; DOWN and UNKNOWN are both false.
     */
    public boolean isUp() {
        return UP.equals(state);
    }
}
