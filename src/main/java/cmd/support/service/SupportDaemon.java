package cmd.support.service;

import cmd.support.SupportConfig;
import cmd.support.SupportMessage;
import cmd.support.SupportStore;
import cmd.support.SupportTicket;
import cmd.support.api.care.CareApiClient;
import cmd.support.api.care.CareApiException;
import cmd.support.api.care.CareErrorCode;
import cmd.support.api.care.dto.CareAttachment;
import cmd.support.api.care.dto.CareTicket;
import cmd.support.api.care.dto.CreateTicketRequest;
import cmd.support.api.care.dto.RatingRequest;
import cmd.support.api.care.dto.RatingResponse;
import cmd.support.api.care.dto.ReplyRequest;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Desktop support service. It owns the poll executor, the ticket cache, the outbox and the
 * availability gate, runs remote work on its own executor and delivers results and change
 * notifications through the callback executor.
 *
 * State transitions are written to {@code stderr} by {@link #report}, once per change.
 * {@link #stop} stops the poller and waits for the executor to drain before it returns.
 * {@link #isAvailable} reflects the {@link CareGate}.
 */
public class SupportDaemon {

    private static final int POOL_SIZE = 2;
    private static final long STOP_TIMEOUT_SECONDS = 20L;

    private final SupportStore store;
    private final CareApiClient client;
    private final CareCache cache;
    private final CareOutbox outbox;
    private final CareGate gate;
    private final CarePoller poller;
    private final ScheduledExecutorService executor;
    private final Executor callbacks;
    private final String langue;
    private final String createdBy;

    private final AtomicReference<String> reportedState = new AtomicReference<>("");
    private final AtomicReference<String> reportedGate = new AtomicReference<>("");

    private volatile ChangeListener changeListener;
    private volatile boolean started;
    private volatile boolean stopped;

    /**
     * Wires the cache, outbox, gate and poller around the given store and client. A null callback
     * executor runs callbacks inline; a null or blank language falls back to {@code "ANG"}.
     */
    public SupportDaemon(SupportStore store, CareApiClient client,
                         Executor callbackExecutor, String langue, String createdBy, boolean enabled) {
        this.store = store;
        this.client = client;
        // A null executor runs callbacks on whichever thread fires them, often the poll executor,
        // so listeners must then tolerate non-UI threads.
        this.callbacks = callbackExecutor == null ? Runnable::run : callbackExecutor;
        this.langue = langue == null || langue.isBlank() ? "ANG" : langue;
        this.createdBy = createdBy == null ? "" : createdBy;

        this.executor = newPollExecutor();
        this.cache = new CareCache(store, this.langue, this.createdBy);
        this.outbox = new CareOutbox(store, client);
        // The gate starts from the stored activation flag; a remote check waits for start() and
        // runs on the executor.
        this.gate = new CareGate(enabled, CareActivation.isActivated(store));
        this.poller = new CarePoller(executor, client, cache, outbox, new CareBackoff(), gate);

        // Poller changes go through fireChanged, so they reach the listener on the callback
        // executor like every other notification.
        poller.setListener(this::fireChanged);
        poller.setStateListener(this::onPollFinished);
    }

    private void onPollFinished(CareApiException lastFailure) {
        // The state includes the error code, so two different failures in a row are each written
        // once, while a repeat of the same one is silent.
        report(lastFailure == null ? "reachable" : "unreachable: " + lastFailure.errorCode);
        publishGateState();
    }

    /** The Help button's label and tooltip move with the gate; fire only when the verdict changes. */
    private void publishGateState() {
        String verdict = gate.state() + "/" + gate.messageKey();
        // getAndSet records the new verdict and compares against the old one in one step, so two
        // threads finishing together cannot both fire for one change.
        if (!verdict.equals(reportedGate.getAndSet(verdict))) {
            fireChanged();
        }
    }

    /** Shutdown drops delayed tasks that have not started yet. */
    private static ScheduledExecutorService newPollExecutor() {
        ScheduledThreadPoolExecutor pool =
                new ScheduledThreadPoolExecutor(POOL_SIZE, daemonThreads("care-support"));
        // Without this, a delayed poll queued before stop() would still run after shutdown and
        // keep awaitTermination waiting.
        pool.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        // Cancelled polls leave the queue at once instead of sitting there until their delay runs
        // out.
        pool.setRemoveOnCancelPolicy(true);
        return pool;
    }

    private static ThreadFactory daemonThreads(String prefix) {
        AtomicInteger seq = new AtomicInteger();
        return runnable -> {
            Thread thread = new Thread(runnable, prefix + "-" + seq.incrementAndGet());
            // Daemon threads keep a stuck remote call from holding the JVM open after the app
            // exits.
            thread.setDaemon(true);
            return thread;
        };
    }

    public synchronized void start() {
        // start() is one-shot: a second call, or a call after stop(), does nothing, so a stopped
        // daemon cannot be restarted.
        if (started || stopped) {
            return;
        }
        started = true;
        // Read the gate on the executor, not on the caller's thread.
        executor.execute(() -> {
            gate.refresh(client);
            report(gate.isReady() ? "ready" : "degraded: " + gate.messageKey());
            // The verdict is set here without a comparison, so the first publishGateState after
            // start fires only if the gate moves again.
            reportedGate.set(gate.state() + "/" + gate.messageKey());
            fireChanged();
        });
        poller.start();
    }

    /**
     * Stops the poller and waits up to {@value #STOP_TIMEOUT_SECONDS} seconds for the executor to
     * drain, then forces it down.
     */
    public void stop() {
        // Only the flag flip is synchronized; the drain below can take up to the timeout and must
        // not block start() or other synchronized callers.
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        // The poller stops before shutdown so it queues no new work while the executor drains.
        poller.stop();
        executor.shutdown();
        try {
            if (!executor.awaitTermination(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // The interrupt is restored after forcing shutdown so the caller still sees that it
            // was interrupted.
            executor.shutdownNow();
            Thread.currentThread().interrupt();
        }
        report("stopped");
    }

    public void setChangeListener(ChangeListener listener) {
        this.changeListener = listener;
    }

    public boolean isRunning() {
        // False both before start() and after stop().
        return started && !stopped;
    }

    // ---- the gate ----

    /** Runs one poll on the caller's thread and answers what the poller answers. */
    boolean tick() {
        return poller.tick();
    }

    /** {@code true} when the gate is not blocked. */
    public boolean isAvailable() {
        return !gate.isBlocked();
    }

    public String unavailableMessageKey() {
        return gate.messageKey();
    }

    public String clientName() {
        return gate.clientName();
    }

    public CareGate.GateState gateState() {
        return gate.state();
    }

    /**
     * Switches the gate open or closed without restarting the app; when activated while running,
     * the gate is refreshed on the executor.
     */
    public void setActivated(boolean activated) {
        // Give the shared client the stored identity, or clear it, then move the gate.
        if (activated) {
            // The identity is set before the gate moves, so a refresh that follows already sends
            // the new key and TIN.
            client.setIdentity(SupportConfig.apiKey(store.readCareConfig()),
                    store.readSetting(CareActivation.KEY_RRA_TIN));
        } else {
            client.setIdentity("", "");
        }
        gate.setActivated(activated);
        // Deactivation needs no remote check, and before start() the refresh in start() covers it.
        if (activated && isRunning()) {
            executor.execute(() -> {
                gate.refresh(client);
                report(gate.isReady() ? "ready" : "degraded: " + gate.messageKey());
                publishGateState();
            });
        }
    }

    // ---- reads ----

    public List<SupportTicket> tickets() {
        // The list is capped at 200 tickets.
        return cache.tickets(200);
    }

    public List<SupportMessage> messages(SupportTicket ticket) {
        return cache.messages(ticket);
    }

    public TicketState stateOf(SupportTicket ticket) {
        return TicketState.of(ticket);
    }

    public CareApiException lastFailure() {
        return poller.lastFailure();
    }

    /** The detail view is open on this ticket: mark it read and point the poller at it. */
    public void openDetail(SupportTicket ticket) {
        // A null ticket closes the detail, the same as closeDetail(), but still marks read and
        // fires a change.
        String remoteId = ticket == null ? "" : ticket.remoteId;
        cache.openTicket(remoteId);
        cache.markRead(ticket);
        poller.watchDetail(remoteId);
        fireChanged();
    }

    public void closeDetail() {
        cache.openTicket("");
        poller.watchDetail("");
    }

    public int unreadCount() {
        return cache.unreadCount();
    }

    public int queuedCount() {
        return store.countQueued();
    }

    /** Forwards poller notifications to the listener on the callback executor. */
    public void setNotificationListener(CarePoller.NotificationListener listener) {
        // The listener is wrapped so it runs on the callback executor; null clears it on the
        // poller.
        poller.setNotificationListener(listener == null ? null
                : n -> callbacks.execute(() -> listener.onCareNotification(n)));
    }

    public void refreshNow() {
        poller.pollNow();
    }

    // ---- active actions ----

    public void raiseTicket(CreateTicketRequest request, CareCallback<SupportTicket> callback) {
        executor.execute(() -> {
            // The draft is stored locally before any network call, so a failed send leaves it in
            // the outbox.
            SupportTicket draft = outbox.draft(request, langue, createdBy);
            if (draft == null) {
                fail(callback, new CareApiException(0, CareErrorCode.LOCAL_STORE_FAILED,
                        "The ticket could not be saved on this terminal", "", "", null));
                return;
            }
            CareOutbox.Outcome outcome = outbox.send(draft);
            fireChanged();
            // A failure that left the item queued still counts as success: the outbox retries it
            // later.
            if (outcome.failure != null && !outcome.stillQueued) {
                fail(callback, outcome.failure);
                return;
            }
            // The draft is the answer either way: stored, and filed or queued.
            succeed(callback, draft);
        });
    }

    public void reply(SupportTicket ticket, String body, CareCallback<SupportTicket> callback) {
        executor.execute(() -> {
            // The reply is stored locally first; the first change shows it queued, the second
            // after the flush shows the sent or still-queued state.
            if (cache.queueReply(ticket, body) == null) {
                fail(callback, new CareApiException(0, CareErrorCode.LOCAL_STORE_FAILED,
                        "The message could not be saved on this terminal", "", "", null));
                return;
            }
            fireChanged();
            CareOutbox.Outcome outcome = outbox.flushReplies(ticket);
            fireChanged();
            if (outcome.failure != null && !outcome.stillQueued) {
                fail(callback, outcome.failure);
                return;
            }
            succeed(callback, ticket);
        });
    }

    /** Approves or rejects a quote as the ticket's contact; a server failure is passed to the callback. */
    public void approve(SupportTicket ticket, CareCallback<SupportTicket> callback) {
        // The server's answer replaces the local ticket state through call(); the local ticket is
        // untouched on failure.
        call(callback, () -> client.approve(ticket.remoteId, ticket.contactEmail), ticket);
    }

    public void reject(SupportTicket ticket, String reason, CareCallback<SupportTicket> callback) {
        ReplyRequest r = new ReplyRequest();
        r.message = reason;
        r.actorEmail = ticket.contactEmail;
        call(callback, () -> client.reject(ticket.remoteId, r), ticket);
    }

    /** Rates a ticket as its contact; the local copy changes only after the server answers. */
    public void rate(SupportTicket ticket, int score, String comment, CareCallback<RatingResponse> callback) {
        executor.execute(() -> {
            RatingRequest r = new RatingRequest();
            r.score = score;
            r.comment = comment;
            r.actorEmail = ticket.contactEmail;
            try {
                RatingResponse response = client.rate(ticket.remoteId, r);
                // Mirror the server state locally so the panel reflects it immediately.
                ticket.rated = response.rated;
                ticket.canRate = response.canRate;
                ticket.satisfactionScore = response.satisfactionScore;
                ticket.satisfactionComment = response.satisfactionComment;
                store.updateCareTicket(ticket);
                fireChanged();
                succeed(callback, response);
            } catch (CareApiException e) {
                fail(callback, e);
            }
        });
    }

    /** Downloads an attachment's bytes on the executor. */
    public void downloadAttachment(SupportTicket ticket, SupportMessage message, CareCallback<CareAttachment> callback) {
        executor.execute(() -> {
            try {
                succeed(callback, client.downloadAttachment(ticket.remoteId, message.remoteId));
            } catch (CareApiException e) {
                fail(callback, e);
            }
        });
    }

    /**
     * Re-fetches the ticket's thread and updates it in place. On failure the cached thread stays
     * and the error reaches the callback.
     */
    public void refreshThread(SupportTicket ticket, CareCallback<SupportTicket> callback) {
        executor.execute(() -> {
            try {
                cache.applyThread(ticket, client.listMessages(ticket.remoteId));
                fireChanged();
                succeed(callback, ticket);
            } catch (CareApiException e) {
                fail(callback, e);
            }
        });
    }

    private interface TicketCall {
        CareTicket run() throws CareApiException;
    }

    /**
     * Shared path for server actions that return a ticket: copy the remote state, persist it,
     * notify, then answer.
     */
    private void call(CareCallback<SupportTicket> callback, TicketCall work, SupportTicket ticket) {
        executor.execute(() -> {
            try {
                CareCache.copyRemoteState(work.run(), ticket);
                store.updateCareTicket(ticket);
                fireChanged();
                succeed(callback, ticket);
            } catch (CareApiException e) {
                fail(callback, e);
            }
        });
    }

    // ---- state reporting ----

    /**
     * Forwards a transition to {@code stderr} and says nothing on a repeat. Returns whether
     * anything was written.
     */
    boolean report(String state) {
        String next = state == null ? "" : state;
        // Null counts as the empty state; the first non-empty state always prints, because the
        // stored state starts empty.
        if (next.equals(reportedState.getAndSet(next))) {
            return false;
        }
        System.err.println("care: " + next);
        return true;
    }

    String reportedState() {
        return reportedState.get();
    }

    // ---- callback dispatch ----

    private void fireChanged() {
        // Read once so a concurrent setChangeListener cannot null it between the check and the
        // call.
        ChangeListener listener = changeListener;
        if (listener != null) {
            callbacks.execute(listener::onSupportDataChanged);
        }
    }

    private <T> void succeed(CareCallback<T> callback, T result) {
        if (callback != null) {
            callbacks.execute(() -> callback.onSuccess(result));
        }
    }

    private <T> void fail(CareCallback<T> callback, CareApiException failure) {
        if (callback != null) {
            callbacks.execute(() -> callback.onFailure(failure));
        }
    }

    public interface ChangeListener {
        void onSupportDataChanged();
    }
}
