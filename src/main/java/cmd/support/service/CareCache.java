package cmd.support.service;

import cmd.support.SupportMessage;
import cmd.support.SupportStore;
import cmd.support.SupportTicket;
import cmd.support.api.care.CareTimestamps;
import cmd.support.api.care.dto.CareMessage;
import cmd.support.api.care.dto.CareTicket;
import cmd.support.api.care.dto.MessageThread;

import java.time.Instant;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Merges the server's view of Care tickets and their messages into the
 * panel's local store, and tracks unread counts and the sync watermark.
 */
public class CareCache
{
    /**
     * Suffix of the locally-minted id for a first submission that arrives
     * without an id of its own; it is namespaced by the ticket's remote id.
     */
    private static final String SUBMISSION_SUFFIX = ":submission";

    /** Backing store. */
    private final SupportStore store;

    /** Language stamped on tickets created from the server. */
    private final String langue;

    /** Panel identity stamped on tickets created from the server. */
    private final String createdBy;

    /**
     * The ticket the operator is looking at, or empty. Volatile because it is
     * written and read from different threads.
     */
    private volatile String openRemoteId = "";

    /**
     * @param store     the already-open panel store
     * @param langue    the configured {@code LANGUE} label; {@code "ANG"} when blank
     * @param createdBy the panel identity stamped on created rows
     */
    public CareCache(final SupportStore store, final String langue, final String createdBy)
    {
        this.store = store;
        // Tickets from the server are stamped with this label as given, not with a resolved
        // locale.
        this.langue = langue == null || langue.isBlank() ? "ANG" : langue;
        this.createdBy = createdBy == null ? "" : createdBy;
    }

    // ----------------------------------------------------------------------
    // Unread tracking
    // ----------------------------------------------------------------------

    /**
     * Records which ticket is open and marks it read.
     *
     * @param remoteId the opened ticket's {@code ticketId}; blank for none
     */
    public void openTicket(final String remoteId)
    {
        // Set before marking read, so a concurrent applyThread for this ticket already keeps its
        // unread count at zero.
        openRemoteId = remoteId == null ? "" : remoteId;
        if (!openRemoteId.isEmpty())
            markRead(store.findCareTicketByRemoteId(openRemoteId));
    }

    /**
     * Marks one ticket read.
     *
     * @param ticket the ticket being opened; {@code null} tolerated
     */
    public void markRead(final SupportTicket ticket)
    {
        // A zero count causes no write; a negative count is reset and written back.
        if (ticket == null || ticket.unreadCount == 0)
            return;
        ticket.unreadCount = 0;
        store.updateCareTicket(ticket);
    }

    /**
     * Counts the panel's unread messages — the sum of the cached tickets'
     * {@link SupportTicket#unreadCount}, over at most 200 tickets.
     *
     * @return the unread total; negative counts are ignored
     */
    public int unreadCount()
    {
        int count = 0;
        // Tickets past the first 200 are not counted, so the total can be lower than the real one.
        for (final SupportTicket ticket : store.loadCareTickets(200))
            count += Math.max(0, ticket.unreadCount);
        return count;
    }

    /** The cached tickets, up to {@code limit}. */
    public List<SupportTicket> tickets(final int limit)
    {
        return store.loadCareTickets(limit);
    }

    /** The cached thread for one ticket; empty for {@code null}. */
    public List<SupportMessage> messages(final SupportTicket ticket)
    {
        return ticket == null ? List.of() : store.loadCareMessages(ticket.localId);
    }

    /** Resolves one cached ticket by its remote id. */
    public SupportTicket find(final String remoteId)
    {
        return store.findCareTicketByRemoteId(remoteId);
    }

    // ----------------------------------------------------------------------
    // Watermark
    // ----------------------------------------------------------------------

    /** The stored sync watermark, parsed from the store. */
    public Instant watermark()
    {
        return CareTimestamps.parse(store.readCareWatermark());
    }

    /**
     * Records the sync high-water from a server timestamp, only moving it
     * forward.
     *
     * @param serverInstant the server's timestamp; {@code null} records nothing
     */
    public void advanceWatermark(final Instant serverInstant)
    {
        if (serverInstant == null)
            return;
        final Instant current = watermark();
        // An unreadable stored watermark parses to null and is overwritten; an older or equal
        // timestamp is ignored.
        if (current == null || serverInstant.isAfter(current))
            store.writeCareWatermark(CareTimestamps.format(serverInstant));
    }

    // ----------------------------------------------------------------------
    // Ticket merge
    // ----------------------------------------------------------------------

    /**
     * Merges one ticket from a response, inserting it if unknown and refreshing
     * its server-owned state otherwise.
     *
     * @param remote one ticket from the server
     * @return the local row, or {@code null} when {@code remote} carries no
     *         {@code ticketId} or the insert failed
     */
    public SupportTicket apply(final CareTicket remote)
    {
        // ticketId is used without a null check, so this relies on the DTO giving a non-null
        // string.
        if (remote == null || remote.ticketId.isEmpty())
            return null;

        SupportTicket local = store.findCareTicketByRemoteId(remote.ticketId);
        if (local == null)
        {
            // A ticket not yet cached locally.
            local = new SupportTicket();
            local.clientRef = remote.ticketId;
            local.langue = langue;
            local.createdBy = createdBy;
            local.subject = remote.title;
            local.body = remote.message;
            // The server creation time is used for both timestamps when present; now() is used
            // only when it is absent.
            local.createdAt = remote.createdAt == null ? Instant.now() : remote.createdAt;
            local.updatedAt = local.createdAt;
            copyRemoteState(remote, local);
            // An insert that returns no positive row id gives null, so the caller does not keep a
            // row that was never saved.
            return store.insertCareTicket(local) > 0L ? local : null;
        }

        copyRemoteState(remote, local);
        store.updateCareTicket(local);
        return local;
    }

    /**
     * Decides whether a ticket from the server would change anything in the
     * cache.
     *
     * @return {@code true} when the ticket is unknown locally, either side has
     *         no server change time, or the server's last change is strictly
     *         newer than the cached one
     */
    public boolean isNewerThanCached(final CareTicket remote)
    {
        if (remote == null || remote.ticketId.isEmpty())
            return false;
        final SupportTicket local = store.findCareTicketByRemoteId(remote.ticketId);
        if (local == null)
            return true;
        final Instant remoteAt = remote.lastServerChange();
        // A missing change time on either side counts as newer, so the ticket is merged again
        // rather than missed.
        return remoteAt == null || local.serverUpdatedAt == null
            || remoteAt.isAfter(local.serverUpdatedAt);
    }

    // ----------------------------------------------------------------------
    // Transcript merge
    // ----------------------------------------------------------------------

    /**
     * Merges one message thread, replacing the synced messages already cached
     * for the ticket, and updates the ticket's awaiting-input state and unread
     * count.
     *
     * @param ticket the local ticket the thread belongs to
     * @param thread the message thread; {@code null} tolerated
     * @return the number of messages stored
     */
    public int applyThread(final SupportTicket ticket, final MessageThread thread)
    {
        if (ticket == null || thread == null)
            return 0;

        // Remember which agent messages were already cached, so only genuinely
        // new ones count as unread.
        final Set<String> alreadySeen = new HashSet<>();
        // Only agent messages are remembered; client messages never add to the unread count.
        for (final SupportMessage cached : store.loadCareMessages(ticket.localId))
            if (SupportMessage.AUTHOR_AGENT.equals(cached.authorType))
                alreadySeen.add(cached.remoteId);

        // The server's thread replaces the synced copy rather than adding to it.
        store.deleteSyncedCareMessages(ticket.localId);

        int newFromAgent = 0;
        int stored = 0;
        int position = 0;

        // Keeps ids unique within this one response.
        final Set<String> usedIds = new HashSet<>();

        for (final CareMessage remote : thread.messages)
        {
            position++;

            final SupportMessage message = new SupportMessage();
            message.ticketLocalId = ticket.localId;
            // Built from the server's message id when it has one, so an agent message already seen
            // keeps its id and is not counted again.
            message.remoteId = uniqueId(messageIdOf(ticket, remote, position), usedIds);
            message.authorType = remote.isFromClient() ? SupportMessage.AUTHOR_CLIENT : SupportMessage.AUTHOR_AGENT;
            message.authorName = remote.from;
            message.body = remote.text;
            message.sentAt = remote.at == null ? Instant.now() : remote.at;
            message.syncState = "SYNCED";
            message.messageType = remote.type;
            // The attachment name is kept only when it can be fetched by id.
            message.attachmentName = remote.attachmentAvailable && !remote.messageId.isEmpty()
                ? remote.attachmentName : "";
            // A failed insert is not counted as stored or unread; it stays missing until the next
            // sync.
            if (store.insertCareMessage(message) > 0L)
            {
                stored++;
                if (SupportMessage.AUTHOR_AGENT.equals(message.authorType)
                    && !alreadySeen.contains(message.remoteId))
                    newFromAgent++;
            }
        }

        // Always take the latest awaiting-input state.
        ticket.awaitingClientInput = thread.awaitingClientInput;
        ticket.awaitingInputType = thread.awaitingInputType;
        ticket.awaitingPrompt = thread.awaitingPrompt;
        // The ticket on screen stays read; others accumulate new agent messages.
        final boolean isOpen = !openRemoteId.isEmpty()
            && openRemoteId.equals(ticket.remoteId);
        // For example, 2 unread plus 3 new agent messages gives 5, unless the ticket is open,
        // which gives 0.
        ticket.unreadCount = isOpen ? 0 : ticket.unreadCount + newFromAgent;
        store.updateCareTicket(ticket);
        return stored;
    }

    /**
     * Queues a client reply in {@code PENDING} for the flush to send.
     *
     * @param ticket the ticket being replied to
     * @param body   the reply; trimmed
     * @return the queued message, or {@code null} for blank input or a failed
     *         insert
     */
    public SupportMessage queueReply(final SupportTicket ticket, final String body)
    {
        if (ticket == null || body == null || body.isBlank())
            return null;
        final SupportMessage message = new SupportMessage();
        message.ticketLocalId = ticket.localId;
        message.authorType = SupportMessage.AUTHOR_CLIENT;
        message.authorName = createdBy;
        message.body = body.trim();
        message.sentAt = Instant.now();
        message.syncState = "PENDING";
        // remoteId is left unset until CareOutbox.flushReplies sends the reply.
        message.messageType = "message";
        return store.insertCareMessage(message) > 0L ? message : null;
    }

    // ----------------------------------------------------------------------
    // Helpers
    // ----------------------------------------------------------------------

    /**
     * The id a thread entry is cached under — its own id when it has one,
     * otherwise one derived from the ticket, its {@code type} and {@code at}.
     * A first submission without an id gets {@code ticketId:submission}.
     *
     * @param position 1-based index within this response, used only when the
     *        entry has no {@code at}
     */
    private static String messageIdOf(final SupportTicket ticket, final CareMessage remote,
        final int position)
    {
        if (!remote.messageId.isEmpty())
            return remote.messageId;
        if ("submission".equals(remote.type))
            return ticket.remoteId + SUBMISSION_SUFFIX;

        final String type = remote.type.isEmpty() ? "message" : remote.type;
        // Using the position only when there is no timestamp keeps ids stable across syncs
        // whenever the server sends at.
        final String when = remote.at == null ? "#" + position : remote.at.toString();
        // For example, "T1:note:2024-01-02T03:04:05Z", or "T1:message:#3" when at is missing.
        return ticket.remoteId + ":" + type + ":" + when;
    }

    /** Guarantees {@code id} is not already in {@code used}, suffixing {@code #n}. */
    private static String uniqueId(final String id, final Set<String> used)
    {
        String candidate = id;
        int n = 2;
        // Set.add returns false on a duplicate, so a repeated "X" becomes "X#2", then "X#3".
        while (!used.add(candidate))
            candidate = id + "#" + n++;
        return candidate;
    }

    /** Copies the server-owned fields from {@code remote} onto {@code local}. */
    static void copyRemoteState(final CareTicket remote, final SupportTicket local)
    {
        local.remoteId = remote.ticketId;
        local.ticketNumber = remote.ticketNumber;
        local.status = remote.ticketStatus;
        local.syncState = SupportTicket.SYNC_SYNCED;
        // A null priority keeps the local value rather than clearing it.
        if (remote.priority != null)
            local.priority = remote.priority.name();

        local.resolved = remote.resolved;
        local.canceled = remote.canceled;
        local.awaitingClientInput = remote.awaitingClientInput;
        local.awaitingInputType = remote.awaitingInputType;
        local.awaitingPrompt = remote.awaitingPrompt;
        local.canRate = remote.canRate;
        local.rated = remote.rated;
        local.satisfactionScore = remote.satisfactionScore;
        local.satisfactionComment = remote.satisfactionComment;
        // This is the value isNewerThanCached compares against on the next sync.
        local.serverUpdatedAt = remote.lastServerChange();

        // A blank server title keeps the subject already cached.
        if (!remote.title.isEmpty())
            local.subject = remote.title;
    }

}
