package cmd.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Native issue-detection engine.
 *
 * <p>Decides which single issue a health snapshot represents. Rules are checked
 * in order and the first rule whose signal tag is present in the snapshot wins.</p>
 *
 * <h3>Two operating modes</h3>
 *
 * <b>1. Default mode — just call {@code detect} (uses the built-in rules).</b>
 * <pre>
 *   DetectedIssue issue = IssueDetector.detect(snapshot);   // uses RULES
 * </pre>
 *
 * <b>2. Custom mode — pass your own rule list (or add to the built-ins).</b>
 * Pass your own precedence list to {@link #detect(HealthSnapshot, List)}, or start
 * from {@link #RULES} and append your app-specific rules. A rule maps a health
 * signal tag to a title key, a detail probe, a ticket category and a severity:
 * <pre>
 *   List&lt;IssueDetector.Rule&gt; mine = new ArrayList&lt;&gt;(IssueDetector.RULES);
 *   mine.add(new IssueDetector.Rule("HR_LICENSE_EXPIRED",
 *           "V_SUPPORT_ISSUE_LICENSE", "Your licence has expired",
 *           "license", "COMMERCIAL", "BLOCKING"));
 *   DetectedIssue issue = IssueDetector.detect(snapshot, mine);
 * </pre>
 *
 * <h3>Rule {@code category} / {@code severity}</h3>
 * These label the support <b>ticket</b> opened for the issue.
 *
 * <p>The built-in {@link #RULES} order defines precedence between overlapping
 * signals (for example {@code DB_DOWN} outranks every other issue).</p>
 */
public final class IssueDetector {

    /**
     * A rule: when {@link #signalTag} is present in the snapshot, the issue is
     * {@link #titleKey}, described by the detail of {@link #detailProbeKey},
     * categorized and severity-graded for the ticket.
     */
    public static final class Rule {
        /** A signal tag emitted by one of the probes. */
        public final String signalTag;
        /** Translation key for the issue title, e.g. {@code "V_SUPPORT_ISSUE_DB"}. */
        public final String titleKey;
        /** English fallback title shown when no translation is available. */
        public final String fallbackTitle;
        /** Probe key whose detail is attached to the issue, or "" for none. */
        public final String detailProbeKey;
        /** The support ticket category for this issue. */
        public final String category;
        /** The severity used to grade the ticket for this issue. */
        public final String severity;

        public Rule(String signalTag, String titleKey, String fallbackTitle,
                    String detailProbeKey, String category, String severity) {
            this.signalTag = signalTag;
            this.titleKey = titleKey;
            this.fallbackTitle = fallbackTitle;
            // A null probe key is stored as "" so detailFor can test isEmpty without a null check.
            this.detailProbeKey = detailProbeKey == null ? "" : detailProbeKey;
            this.category = category;
            this.severity = severity;
        }
    }

    /** Default precedence for the built-in probes; the first matching rule wins. */
    public static final List<Rule> RULES = List.of(
            // Local DB down — outranks every other finding.
            new Rule(SupportSignals.DB_DOWN, "V_SUPPORT_ISSUE_DB",
                    "The local database is not responding", "database",
                    "OTHER", "BLOCKING"),
            // No internet at all.
            new Rule(SupportSignals.NET_DOWN, "V_SUPPORT_ISSUE_NET",
                    "This terminal has no internet connection", "internet",
                    "NETWORK", "HIGH"),
            // No TIN configured.
            new Rule(SupportSignals.MISSING_TIN, "V_SUPPORT_ISSUE_CONFIG",
                    "This terminal has no RRA TIN configured", "config",
                    "OTHER", "HIGH"),
            // Low disk space on the terminal.
            new Rule(SupportSignals.LOW_DISK, "V_SUPPORT_ISSUE_DISK",
                    "This terminal is running out of disk space", "terminal",
                    "OTHER", "HIGH"),
            // Support service unreachable.
            new Rule(SupportSignals.API_DOWN, "V_SUPPORT_ISSUE_API",
                    "The support service is unreachable", "api",
                    "NETWORK", "NORMAL")
    );

    /**
     * Static utility; not instantiable.
     */
    private IssueDetector() {
    }

    /** First matching rule wins, using the built-in {@link #RULES}. Never returns null. */
    public static DetectedIssue detect(HealthSnapshot snapshot) {
        return detect(snapshot, RULES);
    }

    /**
     * First matching rule wins, using your own precedence {@code rules} list.
     * Never returns null; returns {@link DetectedIssue#NONE} when nothing matched.
     */
    public static DetectedIssue detect(HealthSnapshot snapshot, List<Rule> rules) {
        // A null snapshot or rule list means no issue rather than an exception, so callers before
        // the first health check get NONE.
        if (snapshot == null || rules == null) {
            return DetectedIssue.NONE;
        }
        // Order of the list is the precedence: with DB_DOWN and NET_DOWN both present, only the
        // DB_DOWN issue is returned because it comes first.
        for (Rule rule : rules) {
            if (snapshot.hasTag(rule.signalTag)) {
                return new DetectedIssue(rule.signalTag, rule.titleKey,
                        rule.fallbackTitle, detailFor(snapshot, rule),
                        rule.category, rule.severity);
            }
        }
        return DetectedIssue.NONE;
    }

    /** Every issue a snapshot represents, in built-in rule order. */
    public static List<DetectedIssue> detectAll(HealthSnapshot snapshot) {
        // Unlike detect, this reports every matching rule, not just the first, and always uses the
        // built-in RULES.
        List<DetectedIssue> found = new ArrayList<>();
        // A null snapshot yields an empty list rather than null.
        if (snapshot == null) {
            return found;
        }
        for (Rule rule : RULES) {
            if (snapshot.hasTag(rule.signalTag)) {
                found.add(new DetectedIssue(rule.signalTag, rule.titleKey,
                        rule.fallbackTitle, detailFor(snapshot, rule),
                        rule.category, rule.severity));
            }
        }
        return found;
    }

    private static String detailFor(HealthSnapshot snapshot, Rule rule) {
        // Rules with no detail probe attach an empty detail; a probe with no recorded detail also
        // maps to "".
        if (rule.detailProbeKey.isEmpty()) {
            return "";
        }
        String detail = snapshot.detailOf(rule.detailProbeKey);
        return detail == null ? "" : detail;
    }

    /** The signal tags the built-in rules look for (for diagnostics). */
    public static List<String> knownSignals() {
        List<String> tags = new ArrayList<>();
        for (Rule rule : RULES) {
            tags.add(rule.signalTag);
        }
        // The copy is fixed-size: callers can replace entries but adding or removing throws.
        return Arrays.asList(tags.toArray(new String[0]));
    }
}
