package cmd.support.service;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmd.support.SupportMessage;
import cmd.support.SupportSession;
import cmd.support.SupportStore;
import cmd.support.SupportTicket;
import cmd.support.api.care.CareApiClient;
import cmd.support.api.care.CareApiException;
import cmd.support.api.care.dto.CareAttachment;
import cmd.support.api.care.dto.CreateTicketRequest;
import cmd.support.api.care.dto.RatingResponse;
import cmd.support.app.DeskFixture;
import cmd.support.i18n.Messages;
import cmd.support.stubs.CareStandIn;
import cmd.support.ui.CareTicketDetailPanel;

import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The CARE jobs of the desk, run through the daemon and its real client against the stand-in. */
class CareJobsTest {

    private CareStandIn care;
    private SupportStore store;
    private SupportDaemon daemon;
    private SupportSession session;

    @BeforeEach
    void activatedDesk() throws Exception {
        care = CareStandIn.start(0, "KEY-1,100200300,Shop One");
        store = DeskFixture.store();
        // The key and TIN match the seeded account, so the daemon starts on an activated store.
        store.writeSetting("activationToken", "KEY-1", true);
        store.writeSetting("rraTin", "100200300", false);
        // With Runnable::run the daemon's jobs run on the calling thread, so most callbacks have
        // fired by the time a call returns.
        daemon = new SupportDaemon(store, new CareApiClient(care.baseUrl(), "KEY-1", "100200300"),
                Runnable::run, "ANG", "", true);
        session = new SupportSession(store, daemon, "ANG", "Ama", care.baseUrl(), "test", DeskFixture.home());
        // One pass of the daemon's work runs before any test acts.
        daemon.tick();
    }

    @AfterEach
    void stop() {
        daemon.stop();
        care.stop();
    }

    @Test
    void aRaisedTicketReachesCareWithItsEvidence() throws Exception {
        // The health check gives lastSnapshot a value, whose description must later appear in the
        // ticket message.
        session.runHealthCheck(null);
        SupportTicket ticket = raise("The printer stopped");

        Map<String, Object> sent = care.ticketFields(ticket.remoteId);
        assertEquals("Printer", sent.get("title"));
        String message = (String) sent.get("message");
        assertTrue(message.startsWith("The printer stopped"), message);
        assertTrue(message.contains(session.lastSnapshot().describe()), message);
        assertEquals("URGENT", sent.get("priority"));
        assertEquals("100200300", sent.get("rraTin"));
        assertEquals("ama@shop.example", sent.get("contactEmail"));
        SupportTicket stored = store.findCareTicket(ticket.localId);
        assertTrue(stored.ticketNumber.startsWith("CARE-"), stored.ticketNumber);
        // After a successful send, the stored copy carries a CARE- number and SYNC_SYNCED.
        assertEquals(SupportTicket.SYNC_SYNCED, stored.syncState);
        assertTrue(daemon.tickets().stream().anyMatch(t -> t.localId == ticket.localId));
    }

    @Test
    void aTicketRaisedOfflineIsQueuedAndSentByALaterPoll() throws Exception {
        care.stop();
        SupportTicket ticket = raise("Raised while offline");
        assertTrue(ticket.remoteId.isEmpty());
        assertTrue(store.unsentCareTickets().stream().anyMatch(t -> t.localId == ticket.localId));

        care.restart();
        // One tick after the restart is enough to send the queued ticket and record its remote id.
        daemon.tick();

        String remoteId = store.findCareTicket(ticket.localId).remoteId;
        assertFalse(remoteId.isEmpty());
        assertEquals("Printer", care.ticketFields(remoteId).get("title"));
    }

    @Test
    void aTicketRefusedForGoodIsMarkedFailed() throws Exception {
        CreateTicketRequest request = new CreateTicketRequest();
        request.title = "Bad contact";
        request.message = "body";
        request.contactEmail = "not-an-email";

        CareApiException refused = CareJobsTest.<SupportTicket>failure(cb -> daemon.raiseTicket(request, cb));

        assertEquals("INVALID_EMAIL", refused.errorCode);
        assertTrue(store.loadCareTickets(5).stream().anyMatch(t -> "Bad contact".equals(t.subject)
                && SupportTicket.SYNC_FAILED.equals(t.syncState)));
    }

    @Test
    void anAgentReplyIsNotifiedOnceAndShownInTheThread() throws Exception {
        SupportTicket ticket = raise("Waiting for help");
        care.agentReply(ticket.remoteId, "We are on it");
        List<CareNotification> notes = new ArrayList<>();
        // The listener is set after the reply exists, so any note comes from the ticks below.
        daemon.setNotificationListener(notes::add);

        daemon.tick();
        // A second tick over the same reply must not notify again, so exactly one note is
        // expected.
        daemon.tick();

        assertEquals(1, notes.size());
        assertEquals(CareNotification.Kind.AGENT_REPLY, notes.get(0).kind);
        assertEquals(ticket.ticketNumber, notes.get(0).reference());
        // The thread must be refreshed before daemon.messages shows the agent's reply.
        CareJobsTest.<SupportTicket>result(cb -> daemon.refreshThread(ticket, cb));
        assertTrue(daemon.messages(ticket).stream().anyMatch(m -> "We are on it".equals(m.body)));
    }

    @Test
    void aPollAskedForDuringATickLeavesOneTickWaiting() throws Exception {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1);
        CareApiClient client = new CareApiClient(care.baseUrl(), "KEY-1", "100200300");
        CarePoller poller = new CarePoller(executor, client, new CareCache(store, "ANG", ""),
                new CareOutbox(store, client), new CareBackoff(), new CareGate(true));
        // The count starts at 2: the first state call sees 2, asks pollNow while that tick is
        // still running and drops the count to 1, and the second call drops it to 0.
        CountDownLatch ticks = new CountDownLatch(2);
        poller.setStateListener(failure -> {
            if (ticks.getCount() == 2) {
                poller.pollNow();
            }
            ticks.countDown();
        });
        try {
            poller.start();
            assertTrue(ticks.await(20, TimeUnit.SECONDS));
            // The pause gives the poller time to schedule its next tick before the queue is
            // counted.
            Thread.sleep(500);

            // One waiting task means the poll asked for mid-tick did not leave an extra task
            // beside the regular one.
            assertEquals(1, executor.getQueue().size());
        } finally {
            poller.stop();
            executor.shutdownNow();
        }
    }

    @Test
    void aReplyWrittenOfflineIsSentOnceCareIsBack() throws Exception {
        SupportTicket ticket = raise("Reply later");
        care.stop();
        // Replying offline still succeeds through the callback; the text stays in the store as one
        // unsent message.
        CareJobsTest.<SupportTicket>result(cb -> daemon.reply(ticket, "Any news?", cb));
        assertEquals(1, store.unsentCareMessages(ticket.localId).size());

        care.restart();
        daemon.tick();

        assertTrue(store.unsentCareMessages(ticket.localId).isEmpty());
        assertTrue(care.messages(ticket.remoteId).stream().anyMatch(m -> "Any news?".equals(m.get("text"))));
    }

    @Test
    void anApprovedQuoteTakesTheServerState() throws Exception {
        SupportTicket ticket = raise("Needs a part");
        care.askClient(ticket.remoteId, "APPROVAL", "The part costs 20 000");
        // An APPROVAL question from CARE sets awaitingClientInput on the stored ticket after a
        // tick.
        daemon.tick();
        SupportTicket awaiting = store.findCareTicket(ticket.localId);
        assertTrue(awaiting.awaitingClientInput);

        SupportTicket approved = CareJobsTest.<SupportTicket>result(cb -> daemon.approve(awaiting, cb));

        assertFalse(approved.awaitingClientInput);
        assertFalse(store.findCareTicket(ticket.localId).awaitingClientInput);
        assertEquals("APPROVED", care.ticket(ticket.remoteId).get("stage"));
    }

    @Test
    void aResolvedTicketIsRatedOnce() throws Exception {
        SupportTicket ticket = raise("Rate me");
        care.resolve(ticket.remoteId);
        daemon.tick();
        SupportTicket resolved = store.findCareTicket(ticket.localId);
        assertTrue(resolved.canRate);

        RatingResponse rating = CareJobsTest.<RatingResponse>result(cb -> daemon.rate(resolved, 5, "Quick", cb));

        assertTrue(rating.rated);
        assertTrue(store.findCareTicket(ticket.localId).rated);
        assertEquals(5, store.findCareTicket(ticket.localId).satisfactionScore);
        // Both checks reuse the pre-rating copy; a repeat rating and a score of 0 each get their
        // own error code.
        assertEquals("ALREADY_RATED", CareJobsTest.<RatingResponse>failure(cb -> daemon.rate(resolved, 4, "", cb)).errorCode);
        assertEquals("INVALID_RATING", CareJobsTest.<RatingResponse>failure(cb -> daemon.rate(resolved, 0, "", cb)).errorCode);
    }

    @Test
    void aRatingCommentTypedOnOneTicketStaysWithIt() throws Exception {
        SupportTicket first = raise("Rate the first");
        SupportTicket second = raise("Rate the second");
        care.resolve(first.remoteId);
        care.resolve(second.remoteId);
        daemon.tick();
        Messages english = new Messages("ANG");
        AtomicReference<String> shown = new AtomicReference<>();

        SwingUtilities.invokeAndWait(() -> {
            CareTicketDetailPanel panel = new CareTicketDetailPanel(english, daemon, () -> { });
            panel.openTicket(store.findCareTicket(first.localId));
            AbstractButton rate = CareActivationTest.find(panel, AbstractButton.class, english.t("V_CARE_RATE_SEND"));
            // The comment field is taken as the first child of the send button's parent, so this
            // line depends on that layout.
            JTextField comment = (JTextField) rate.getParent().getComponent(0);
            comment.setText("Too slow");
            panel.openTicket(store.findCareTicket(second.localId));
            shown.set(comment.getText());
        });

        // Opening the second ticket must clear the text typed for the first.
        assertEquals("", shown.get());
    }

    @Test
    void anAttachmentIsDownloaded() throws Exception {
        SupportTicket ticket = raise("Send the log");
        byte[] log = "line one\n".getBytes(StandardCharsets.UTF_8);
        // This overload attaches a file named log.txt with the given bytes to the agent's reply.
        care.agentReply(ticket.remoteId, "Here is the log", "log.txt", log);
        CareJobsTest.<SupportTicket>result(cb -> daemon.refreshThread(ticket, cb));
        SupportMessage withFile = daemon.messages(ticket).stream()
                .filter(SupportMessage::hasAttachment).findFirst().orElseThrow();
        assertEquals("log.txt", withFile.attachmentName);

        // The downloaded bytes must equal the bytes attached, one for one.
        assertArrayEquals(log, CareJobsTest.<CareAttachment>result(cb -> daemon.downloadAttachment(ticket, withFile, cb)).content);
    }

    private SupportTicket raise(String body) throws Exception {
        return result(cb -> session.raiseTicket("Printer", body, "PRINTING", "HIGH",
                List.of("printer-receipts"), "ama@shop.example", cb));
    }

    static <T> T result(Consumer<CareCallback<T>> call) throws Exception {
        // A failure reaches the test as an ExecutionException and a stalled call as a
        // TimeoutException.
        return outcome(call).get(20, TimeUnit.SECONDS);
    }

    /**
     * Returns the CareApiException behind a failed call; if the call succeeds, control falls
     * through to the AssertionError.
     */
    static <T> CareApiException failure(Consumer<CareCallback<T>> call) throws Exception {
        try {
            outcome(call).get(20, TimeUnit.SECONDS);
        } catch (ExecutionException e) {
            return (CareApiException) e.getCause();
        }
        throw new AssertionError("the call succeeded");
    }

    /**
     * The future may already be complete on return when the call ran its work inline.
     */
    private static <T> CompletableFuture<T> outcome(Consumer<CareCallback<T>> call) {
        CompletableFuture<T> future = new CompletableFuture<>();
        call.accept(new CareCallback<>() {
            @Override public void onSuccess(T value) {
                future.complete(value);
            }

            @Override public void onFailure(CareApiException error) {
                future.completeExceptionally(error);
            }
        });
        return future;
    }
}
