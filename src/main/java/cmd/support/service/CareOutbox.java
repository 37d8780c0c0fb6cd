package cmd.support.service;

import cmd.support.SupportMessage;
import cmd.support.SupportStore;
import cmd.support.SupportTicket;
import cmd.support.api.care.CareApiClient;
import cmd.support.api.care.CareApiException;
import cmd.support.api.care.dto.CarePriority;
import cmd.support.api.care.dto.CareTicket;
import cmd.support.api.care.dto.CreateTicketRequest;
import cmd.support.api.care.dto.ReplyRequest;

import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Turns queued ticket work into CARE calls and records what came back.
 *
 * <p>The outbox holds unsent drafts and queued replies. Sending is best-effort and
 * retried by the poller.
 *
 * <p>Each draft carries an {@code idempotencyKey} that is minted once per draft and sent
 * with every attempt to create it.
 */
public class CareOutbox {

    /**
     * What one flush achieved. {@link #failure} carries the last CARE failure met, if any,
     * so the UI can say why a send did not go through rather than it simply not appearing.
     */
    public static class Outcome {
        public boolean changed;
        public CareApiException failure;

        /**
         * True when a retryable failure stopped the flush: everything behind it is still
         * queued.
         */
        public boolean stillQueued;

        /** Reference of a send CARE permanently refused, so the owner can be told which. */
        public String failedReference = "";
    }

    private final SupportStore store;
    private final CareApiClient client;

    public CareOutbox(SupportStore store, CareApiClient client) {
        this.store = store;
        this.client = client;
    }

    /**
     * Queue a new ticket as a draft. It is only stored here; the poller sends it later.
     *
     * @return the saved draft, or null when it could not be written
     */
    public SupportTicket draft(CreateTicketRequest request, String langue, String createdBy) {
        SupportTicket ticket = new SupportTicket();
        // clientRef and idempotencyKey are separate random values; only the key is sent to CARE on
        // create.
        ticket.clientRef = UUID.randomUUID().toString();
        ticket.idempotencyKey = UUID.randomUUID().toString();
        ticket.subject = request.title;
        ticket.body = request.message;
        ticket.priority = request.priority == null ? CarePriority.NORMAL.name() : request.priority.name();
        ticket.contactName = request.contactName;
        ticket.contactEmail = request.contactEmail;
        ticket.langue = langue;
        ticket.createdBy = createdBy;
        ticket.status = SupportTicket.STATUS_OPEN;
        ticket.syncState = SupportTicket.SYNC_PENDING;
        ticket.createdAt = Instant.now();
        ticket.updatedAt = ticket.createdAt;

        // A non-positive insert count means nothing was stored, so the draft is not returned.
        return store.insertCareTicket(ticket) > 0 ? ticket : null;
    }

    /**
     * Try to send everything queued. Safe to call on every poll: a successful send is
     * stored, and a permanent CARE-side rejection is recorded as failed so the poller
     * stops retrying it (see {@link #send}).
     */
    public Outcome flush() {
        Outcome out = new Outcome();
        // Drafts go first so that a new ticket exists remotely before any work queued behind it is
        // sent.
        for (SupportTicket draft : store.unsentCareTickets()) {
            merge(out, send(draft));
            // A retryable failure stops the whole flush, leaving every later item queued for the
            // next poll.
            if (out.stillQueued) {
                return out;
            }
        }
        for (SupportTicket ticket : store.ticketsWithQueuedReplies()) {
            merge(out, flushReplies(ticket));
            if (out.stillQueued) {
                return out;
            }
        }
        return out;
    }

    /** Send one draft and, once it exists remotely, its queued replies. */
    public Outcome send(SupportTicket draft) {
        Outcome result = new Outcome();
        // A draft with a remote id was already created, so creating it again is skipped; this
        // assumes remoteId is never null.
        if (draft == null || !draft.remoteId.isEmpty()) {
            return result; // already sent; nothing to do
        }

        CreateTicketRequest request = new CreateTicketRequest();
        request.title = draft.subject;
        request.message = draft.body;
        request.priority = CarePriority.fromString(draft.priority);
        request.contactName = draft.contactName;
        request.contactEmail = draft.contactEmail;
        // Identity is read at send time, not carried on the draft from whenever it was typed.
        CareIdentity.read(store).stampOnto(request);

        try {
            // The same key is sent on every retry of this draft, so a create that arrived but
            // whose answer was lost should not make a second ticket.
            CareTicket created = client.createTicket(request, draft.idempotencyKey);
            CareCache.copyRemoteState(created, draft);
            // Stored straight after creation, so a later reply failure cannot make the poller
            // create the ticket again.
            store.updateCareTicket(draft);
            result.changed = true;
        } catch (CareApiException e) {
            return failed(result, e, draft.reference(),
                    () -> store.markTicketFailed(draft.localId, "CARE refused the ticket: " + e.errorCode));
        }

        merge(result, flushReplies(draft));
        return result;
    }

    /** Send a ticket's queued replies, in the order they were written. */
    public Outcome flushReplies(SupportTicket ticket) {
        Outcome result = new Outcome();
        List<SupportMessage> pending = store.unsentCareMessages(ticket.localId);
        for (SupportMessage message : pending) {
            ReplyRequest request = new ReplyRequest();
            request.message = message.body;
            request.actorEmail = ticket.contactEmail;
            try {
                CareTicket updated = client.reply(ticket.remoteId, request);
                // Each reply is marked synced as soon as CARE accepts it, so a later failure does
                // not resend the ones before it.
                store.markMessageSynced(message.localId, null);
                CareCache.copyRemoteState(updated, ticket);
                store.updateCareTicket(ticket);
                result.changed = true;
            } catch (CareApiException e) {
                // Stop this ticket's replies: order matters within a ticket.
                return failed(result, e, ticket.reference(),
                        () -> store.markCareMessageFailed(message.localId));
            }
        }
        return result;
    }

    /**
     * A retryable failure leaves the work queued and stops the pass. Anything else is CARE
     * refusing the work for good: the item is marked failed so it is not retried, and the
     * owner is told which ticket it was.
     */
    private static Outcome failed(Outcome result, CareApiException e, String reference, Runnable giveUp) {
        result.failure = e;
        if (e.isRetryable()) {
            result.stillQueued = true;
        } else {
            giveUp.run();
            // Marking the item failed changes stored state, so the view must redraw even though
            // nothing was sent.
            result.changed = true;
            result.failedReference = reference == null ? "" : reference;
        }
        return result;
    }

    private static void merge(Outcome into, Outcome from) {
        // OR keeps any change or hold-back from earlier items; the latest failure and failed
        // reference replace older ones.
        into.changed |= from.changed;
        into.stillQueued |= from.stillQueued;
        if (from.failure != null) {
            into.failure = from.failure;
        }
        if (!from.failedReference.isEmpty()) {
            into.failedReference = from.failedReference;
        }
    }
}
