package cmd.support;

import cmd.support.health.ProbeResult;

import java.time.Instant;
import java.util.List;

/** One finished health check: every probe's item, the signals they raised, and who ran it. */
public class HealthSnapshot {

    public final Instant capturedAt;
    /** Every tag of every result, each once, in probe order. */
    public final List<String> signalTags;
    public final String terminalId;
    /** The TIN the config probe read, else empty. */
    public final String businessId;
    private final List<HealthCheckItem> items;

    public HealthSnapshot(Instant capturedAt, List<HealthCheckItem> items, List<String> signalTags,
                          String terminalId, String businessId) {
        this.capturedAt = capturedAt;
        // Copied, so later changes to the caller's lists do not show here. List.copyOf throws on a
        // null list or element.
        this.items = List.copyOf(items);
        this.signalTags = List.copyOf(signalTags);
        this.terminalId = terminalId;
        this.businessId = businessId;
    }

    public List<HealthCheckItem> items() {
        return items;
    }

    public boolean hasTag(String tag) {
        return signalTags.contains(tag);
    }

    /** The detail of the probe's item, or null when there is no such item. */
    public String detailOf(String probeKey) {
        for (HealthCheckItem item : items) {
            if (item.key.equals(probeKey)) {
                return item.detail;
            }
        }
        return null;
    }

    public int countHealthy() {
        return count(ProbeResult.UP);
    }

    public int countCritical() {
        return count(ProbeResult.DOWN);
    }

    /** Items neither up nor down. */
    public int countAttention() {
        // UNKNOWN and any other state land here. For example, 7 items with 4 up and 1 down give 2.
        return items.size() - countHealthy() - countCritical();
    }

    private int count(String state) {
        return (int) items.stream().filter(item -> state.equals(item.state)).count();
    }

    /** The plain-text support report: time, terminal, each check and the signals. */
    public String describe() {
        StringBuilder sb = new StringBuilder("Support report\n");
        sb.append("Captured : ").append(capturedAt).append('\n');
        sb.append("Terminal : ").append(terminalId).append('\n');
        // businessId must not be null; when it is empty, "-" is printed instead.
        sb.append("TIN      : ").append(businessId.isEmpty() ? "-" : businessId).append("\n\n");
        for (HealthCheckItem item : items) {
            // The key is padded to 9 and the state to 8, and %n is the platform line separator.
            sb.append(String.format("%-9s %-8s %s%n", item.key, item.state, item.detail));
            if (!item.technical.isEmpty()) {
                // 18 blank columns plus the space put the technical line under the detail column:
                // 9 + 1 + 8 + 1 = 19.
                sb.append(String.format("%-18s %s%n", "", item.technical));
            }
        }
        sb.append("\nSignals  : ").append(signalTags.isEmpty() ? "none" : String.join(", ", signalTags));
        return sb.append('\n').toString();
    }
}
