package cmd.support.service;

import cmd.support.SupportTicket;
import cmd.support.api.care.CareApiClient;
import cmd.support.api.care.CareApiException;
import cmd.support.api.care.dto.CareTicket;
import cmd.support.api.care.dto.MessageThread;
import cmd.support.api.care.dto.TicketPage;
import cmd.support.api.care.dto.TicketQuery;

import java.time.Duration;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps the local CARE cache warm without the user doing anything.
 *
 * <h3>The cadence</h3>
 * <ul>
 *   <li>an idle inbox refreshes every {@link #IDLE_INTERVAL};</li>
 *   <li>an open conversation tightens to {@link #DETAIL_INTERVAL}, only while it stays
 *       in view.</li>
 * </ul>
 * <p>After failures the gap between calls widens - see {@link CareBackoff}.
 *
 * <h3>One task, sequential</h3>
 * <p>A tick runs and only then schedules the next one, and a guard refuses overlapping
 * ticks, so two ticks are never in flight at once.
 */
public class CarePoller {

    /**
     * An open conversation is polled about four times as often as the idle list.
     */
    static final Duration IDLE_INTERVAL = Duration.ofSeconds(90);
    static final Duration DETAIL_INTERVAL = Duration.ofSeconds(20);

    /** Tickets asked for in one list call. */
    private static final int PAGE_SIZE = 200;

    private final ScheduledExecutorService executor;
    private final CareApiClient client;
    private final CareCache cache;
    private final CareOutbox outbox;
    private final CareBackoff backoff;
    private final CareGate gate;

    /**
     * Guards runTick against overlap when a reschedule starts a new tick while another is still
     * running.
     */
    private final AtomicBoolean ticking = new AtomicBoolean();
    private volatile Listener listener;
    private volatile StateListener stateListener;
    private volatile NotificationListener notificationListener;
    private volatile String detailRemoteId = "";
    private volatile boolean running;
    private volatile ScheduledFuture<?> scheduled;
    /**
     * Counts every schedule; a tick whose number is no longer the newest was superseded by a
     * reschedule, and leaves the next tick to the one that replaced it.
     */
    private long generation;

    /** The last failure seen, so the UI can say "outdated: …" instead of guessing. */
    private volatile CareApiException lastFailure;

    public CarePoller(ScheduledExecutorService executor, CareApiClient client, CareCache cache,
                      CareOutbox outbox, CareBackoff backoff, CareGate gate) {
        this.executor = executor;
        this.client = client;
        this.cache = cache;
        this.outbox = outbox;
        this.backoff = backoff;
        this.gate = gate;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Where the failure each tick ended with is reported. */
    public void setStateListener(StateListener stateListener) {
        this.stateListener = stateListener;
    }

    /**
     * Where a discrete, worth-interrupting-for change is announced. Kept apart from the data
     * listener because the two fire on different tests: the data listener fires whenever the
     * cache changed, this one only when a tick produced a notification.
     */
    public void setNotificationListener(NotificationListener notificationListener) {
        this.notificationListener = notificationListener;
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        // First pass immediately: the owner should not wait out a full interval.
        schedule(Duration.ZERO);
    }

    public void stop() {
        running = false;
        ScheduledFuture<?> pending = scheduled;
        if (pending != null) {
            // false leaves a tick already running alone; schedule() checks running, so it
            // schedules no further tick.
            pending.cancel(false);
        }
    }

    /**
     * Tighten (or release) the cadence for the ticket actually on screen. Empty means the
     * owner is on the list, where the slow interval is right.
     */
    public void watchDetail(String remoteId) {
        detailRemoteId = remoteId == null ? "" : remoteId;
        if (running) {
            // Cancels the slow wait and polls at once, so opening a ticket fetches its thread
            // without waiting out the idle interval.
            reschedule(Duration.ZERO);
        }
    }

    /** Pull once, now. */
    public void pollNow() {
        if (running) {
            reschedule(Duration.ZERO);
        }
    }

    /** Null when the last pass succeeded. */
    public CareApiException lastFailure() {
        return lastFailure;
    }

    Duration nextDelay() {
        if (backoff.isBackingOff()) {
            // While backing off, that delay replaces both intervals, even for an open
            // conversation.
            return backoff.currentDelay();
        }
        return detailRemoteId.isEmpty() ? IDLE_INTERVAL : DETAIL_INTERVAL;
    }

    private synchronized void schedule(Duration delay) {
        if (!running) {
            return;
        }
        // Keeps only the newest future; reschedule cancels that one, so at most one waiting tick
        // is known.
        long number = ++generation;
        scheduled = executor.schedule(() -> runTick(number), delay.toMillis(), TimeUnit.MILLISECONDS);
    }

    private void reschedule(Duration delay) {
        ScheduledFuture<?> pending = scheduled;
        if (pending != null) {
            pending.cancel(false);
        }
        schedule(delay);
    }

    private void runTick(long number) {
        if (!ticking.compareAndSet(false, true)) {
            // Another tick is still running: try again later instead of overlapping.
            schedule(nextDelay());
            return;
        }
        boolean changed = false;
        try {
            changed = tick();
        } catch (Throwable t) {
            // A poll failing must never take the scheduler down with it.
            System.err.println("care poll failed: " + t);
        } finally {
            // Cleared before the listener runs and before the next tick is scheduled, so a slow
            // listener cannot block the next tick.
            ticking.set(false);
        }
        if (changed) {
            Listener current = listener;
            if (current != null) {
                // tick() has already published its state, so this repaints notices and banners too.
                current.onCareDataChanged();
            }
        }
        // Rescheduled even after a Throwable, so one bad tick never ends polling; a tick that a
        // reschedule superseded while it ran leaves that to the newer one.
        synchronized (this) {
            if (number == generation) {
                schedule(nextDelay());
            }
        }
    }

    /**
     * One pass. Returns true when something a view should be redrawn for came back.
     *
     * <p>Outgoing work is flushed before anything is read.
     *
     * <p>Wrapped around {@link #pass()} so that every exit publishes the failure it ended with.
     */
    boolean tick() {
        try {
            return pass();
        } finally {
            fireState();
        }
    }

    private boolean pass() {
        boolean changed = false;

        // Resolve the gate before anything else. Once it is ready the ping is not asked again.
        refreshGate();

        // The tallies live for this tick alone: they describe what this pass saw change.
        CareNotification.Tick tick = new CareNotification.Tick();

        CareOutbox.Outcome flushed = outbox.flush();
        changed |= flushed.changed;
        // A permanent refusal does not stop the pass; the rest is read as usual and the failure
        // goes to the notice.
        if (flushed.failure != null && !flushed.stillQueued) {
            // CARE permanently refused this work and the outbox has marked it failed, so it
            // will not be retried - but the owner needs to hear about it.
            tick.sendFailed(flushed.failedReference);
        }
        if (flushed.stillQueued) {
            // A retryable failure holds the rest of the queue back, and that has to be reported.
            recordFailure(flushed.failure);
            notify(tick);
            // Returns before any read: nothing is read while outgoing work is stuck.
            return changed;
        }

        try {
            changed |= readChangedTickets(tick);
            changed |= readOpenThread();
            backoff.recordSuccess();
            // Cleared only after both reads succeed, so the state listener sees null only for a
            // fully good pass.
            lastFailure = null;
        } catch (CareApiException e) {
            // The failure is recorded and the next tick tries again; the watermark only
            // advances after a successful read, so nothing is skipped.
            recordFailure(e);
        }
        // The tick is summarised even when reading failed, so a refused send found earlier is
        // still announced.
        notify(tick);
        return changed;
    }

    /** Tell the state listener how this tick ended. Never lets a listener's failure break the pass. */
    private void fireState() {
        StateListener current = stateListener;
        if (current == null) {
            return;
        }
        try {
            current.onPollFinished(lastFailure);
        } catch (Throwable t) {
            System.err.println("care poll state listener failed: " + t);
        }
    }

    /** One notification is sent for the whole tick. */
    private void notify(CareNotification.Tick tick) {
        NotificationListener current = notificationListener;
        // Checking isEmpty first avoids building a summary no one will hear.
        if (current == null || tick.isEmpty()) {
            return;
        }
        CareNotification notification = tick.summarise();
        if (notification == null) {
            return;
        }
        try {
            current.onCareNotification(notification);
        } catch (Throwable t) {
            System.err.println("care notification listener failed: " + t);
        }
    }

    /** Read what changed since the watermark and fold it in. Returns true when anything did. */
    private boolean readChangedTickets(CareNotification.Tick tick) throws CareApiException {
        TicketQuery query = TicketQuery.all(cache.watermark());
        query.size = PAGE_SIZE;
        TicketPage page = client.listTickets(query);

        boolean changed = false;
        for (CareTicket remote : page.tickets) {
            // Compare before storing: apply() overwrites the cached row, and afterwards the
            // two are the same thing.
            if (cache.isNewerThanCached(remote)) {
                changed = true;
                SupportTicket before = cache.find(remote.ticketId);
                // before is read before apply() overwrites it; null means the ticket was not
                // cached, which still allows awaiting or closed but never a reply.
                classify(before, remote, tick);
            }
            cache.apply(remote);
        }
        // Advanced only after every ticket on the page was applied; a failed list call throws
        // before this, so the watermark stays put.
        cache.advanceWatermark(page.newestServerChange());
        return changed;
    }

    /**
     * Decide what, if anything, to say about one ticket, by comparing the cached state
     * before the change with the remote one.
     *
     * <p>The order is the point: newly awaiting input wins over newly closed, and a reply is
     * only reported for a known ticket that is not closed.
     */
    private static void classify(SupportTicket before, CareTicket remote, CareNotification.Tick tick) {
        String reference = remote.reference();
        boolean wasAwaiting = before != null && before.awaitingClientInput;
        boolean wasTerminal = before != null && (before.resolved || before.canceled);

        if (remote.awaitingClientInput && !wasAwaiting) {
            tick.nowAwaitingInput(reference);
            return;
        }
        if (remote.isTerminal() && !wasTerminal) {
            tick.nowClosed(reference);
            return;
        }
        // A change on a known, still-open ticket that is neither newly awaiting nor newly closed
        // is reported as an agent reply.
        if (before != null && !remote.isTerminal()) {
            tick.agentReplied(reference);
        }
    }

    /** Fetch the conversation behind the open ticket, if it is known to the cache. */
    private boolean readOpenThread() throws CareApiException {
        String remoteId = detailRemoteId;
        if (remoteId.isEmpty()) {
            return false;
        }
        SupportTicket ticket = cache.find(remoteId);
        // A ticket the cache does not know yet is skipped until a list read has stored it.
        if (ticket == null) {
            return false;
        }
        MessageThread thread = client.listMessages(remoteId);
        cache.applyThread(ticket, thread);
        return true;
    }

    private void recordFailure(CareApiException failure) {
        lastFailure = failure;
        backoff.recordFailure();
    }

    /** Ping the gate only while it is not ready, so a ready gate costs no call. */
    private void refreshGate() {
        // Null means no gate is in use.
        if (gate == null || gate.isReady()) {
            return;
        }
        gate.refresh(client);
    }

    /** Run on the scheduler thread when the local cache has changed; repaint from it, do not fetch. */
    public interface Listener {
        void onCareDataChanged();
    }

    /** Told how each tick ended, including when it ended early. */
    public interface StateListener {
        void onPollFinished(CareApiException failure);
    }

    /** An interruptible event, reduced to one message for the tick that produced it. */
    public interface NotificationListener {
        /** Runs on the scheduler thread. */
        void onCareNotification(CareNotification notification);
    }
}
