/*
 * Exercises SupportSession against the shared DeskFixture store: a full health check with its
 * progress callback, the low-disk case and FAQ suggestions. The first test empties the rraTin
 * setting and passes a loopback URL on a port where nothing listens. The callback is expected to
 * report five checks in a fixed order, and the resulting snapshot then drives detectedIssue,
 * RemedyCatalog and suggestFaq.
 */
package cmd.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmd.support.app.DeskFixture;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SupportSessionTest {

    @Test
    void healthCheckCountsTagsAndDetectsTheNetworkIssue() throws Exception {
        SupportStore store = DeskFixture.store();
        store.writeSetting("rraTin", "", false);
        SupportSession session = new SupportSession(store, null, "ANG", "", closedLoopbackUrl(), "test",
                DeskFixture.home());
        List<String> steps = new ArrayList<>();

        HealthSnapshot snapshot = session.runHealthCheck((key, state, detail) -> steps.add(key + "=" + state));

        // api ends up UNKNOWN rather than DOWN because it is not probed while internet is down, as
        // the detail checked below states.
        assertEquals(List.of("terminal=UP", "database=UP", "config=UP", "internet=DOWN", "api=UNKNOWN"), steps);
        // The three UP checks count as healthy, the one DOWN check as critical, and the one
        // UNKNOWN check as needing attention.
        assertEquals(3, snapshot.countHealthy());
        assertEquals(1, snapshot.countCritical());
        assertEquals(1, snapshot.countAttention());
        // Only the internet check failed, yet MISSING_TIN is tagged as well, so tags are not just
        // the names of failed checks.
        assertEquals(List.of("MISSING_TIN", "NET_DOWN"), snapshot.signalTags);
        assertEquals("not probed - no network", snapshot.detailOf("api"));
        DetectedIssue issue = session.detectedIssue();
        // NET_DOWN is chosen over MISSING_TIN, which itself outranks LOW_DISK and API_DOWN in the
        // detector's rule order.
        assertEquals("NET_DOWN", issue.signalTag);
        assertEquals("router", RemedyCatalog.forIssue(issue).get(0).id);
        // The network answer comes first whatever the text says, while NET_DOWN stands.
        assertEquals("net-offline", session.suggestFaq("a sale is missing from the report", 3).get(0).entry.faqId);
    }

    @Test
    void aDataDiskWithNoRoomLeftIsTaggedLowDisk() {
        // procfs reports no free space at all, as a full disk does.
        SupportSession session = new SupportSession(DeskFixture.store(), null, "ANG", "", "", "test",
                Path.of("/proc/support-desk"));

        // A null progress callback is accepted.
        HealthSnapshot snapshot = session.runHealthCheck(null);

        assertTrue(snapshot.signalTags.contains("LOW_DISK"), snapshot.signalTags.toString());
    }

    @Test
    void faqSuggestionsFollowTheTypedText() {
        SupportSession session = new SupportSession(DeskFixture.store(), null, "ANG", "", "", "test",
                DeskFixture.home());

        assertEquals("printer-receipts",
                session.suggestFaq("the printer does not print receipts", 3).get(0).entry.faqId);
        // Words that match no entry give an empty list rather than fallback answers.
        assertTrue(session.suggestFaq("zebra quartz", 3).isEmpty());
    }

    /**
     * Binds a free loopback port and closes it again on return, so the URL names a port where
     * nothing is listening when the check runs.
     */
    private static String closedLoopbackUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }
}
