/*
 * Checks that IssueDetector.detect picks one issue by a fixed rule order, not by the order in
 * which the tags are listed. snapshot builds a snapshot that holds the given tags and a single UP
 * terminal check whose detail is "120 MB free".
 */
package cmd.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class IssueDetectorTest {

    @Test
    void theFirstRuleWhoseSignalIsPresentWins() {
        // DB_DOWN wins even though it is listed last, and MISSING_TIN beats LOW_DISK and API_DOWN.
        assertEquals("DB_DOWN", IssueDetector.detect(snapshot("API_DOWN", "MISSING_TIN", "DB_DOWN")).signalTag);
        assertEquals("MISSING_TIN", IssueDetector.detect(snapshot("LOW_DISK", "API_DOWN", "MISSING_TIN")).signalTag);

        // LOW_DISK beats API_DOWN and takes its detail from the terminal check, with HIGH
        // severity.
        DetectedIssue disk = IssueDetector.detect(snapshot("API_DOWN", "LOW_DISK"));
        assertEquals("LOW_DISK", disk.signalTag);
        assertEquals("120 MB free", disk.detail);
        assertEquals("HIGH", disk.severity);

        // A tag that no rule knows and a null snapshot both give the shared NONE instance, so
        // callers can compare by identity.
        assertSame(DetectedIssue.NONE, IssueDetector.detect(snapshot("NO_SALES_TODAY")));
        assertSame(DetectedIssue.NONE, IssueDetector.detect(null));
    }

    private static HealthSnapshot snapshot(String... tags) {
        return new HealthSnapshot(Instant.now(),
                List.of(new HealthCheckItem("terminal", "V_SUPPORT_TERMINAL", "UP", "120 MB free", "")),
                List.of(tags), "terminal-1", "");
    }
}
