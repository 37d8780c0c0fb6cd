package cmd.support;

import java.time.Instant;

/**
 * One ticket in the desk's local mirror, keyed by {@link #localId}.
 * A non-blank {@link #remoteId} means the ticket is known to the server.
 */
public class SupportTicket {

    /**
     * Sync markers are compared with equals, so any other value counts as not synced.
     */
    public static final String SYNC_PENDING = "PENDING";
    public static final String SYNC_SYNCED  = "SYNCED";
    public static final String SYNC_FAILED  = "FAILED";

    /**
     * RESOLVED and CLOSED both make isClosed true; only OPEN leaves a ticket open.
     */
    public static final String STATUS_OPEN = "OPEN";
    public static final String STATUS_RESOLVED = "RESOLVED";
    public static final String STATUS_CLOSED = "CLOSED";

    /**
     * Option lists for the pickers; the field defaults below (OTHER, NORMAL) are members of these
     * lists.
     */
    public static final String[] CATEGORIES = {
            "FISCAL", "SALES", "STOCK", "PRINTING", "NETWORK", "LICENSE", "OTHER" };
    public static final String[] SEVERITIES = {
            "LOW", "NORMAL", "HIGH", "BLOCKING" };
    public static final String[] PRIORITIES = {
            "LOW", "NORMAL", "URGENT", "CRITICAL" };

    /** Local row id. 0 for a never-persisted draft. */
    public long localId;

    /** Client-generated reference for the ticket. */
    public String clientRef = "";

    /** Server identifier. Blank until synced. */
    public String remoteId = "";

    /** Reference number returned by the server. Blank until synced. */
    public String ticketNumber = "";

    public String subject = "";

    public String body = "";

    public String category = "OTHER";

    public String severity = "NORMAL";

    public String status = STATUS_OPEN;

    /** Preferred customer language. */
    public String langue = "ANG";

    /** Terminal that created the ticket. */
    public String terminalId = "";

    public String businessId = "";

    /** Operator who started the ticket. */
    public String createdBy = "";

    public String faqShown = "";

    public String healthSnapshot = "";

    public String signalTags = "";

    /** Local synchronisation marker. */
    public String syncState = SYNC_PENDING;

    /** Number of unread items. */
    public int unreadCount;

    /** Display-only queue state; -1 when unknown. */
    public int queuePosition = -1;
    /**
     * -1 means unknown, as for queuePosition; 0 is a real estimate.
     */
    public int etaMinutes = -1;
    public String assignedAgent = "";

    /**
     * Both stamps take the construction time, so a fresh object starts with them nearly equal.
     */
    public Instant createdAt = Instant.now();
    public Instant updatedAt = Instant.now();

    /** Key for idempotent retries. */
    public String idempotencyKey = "";

    public String priority = "NORMAL";
    public String contactName = "";
    public String contactEmail = "";
    public boolean resolved;
    public boolean canceled;
    public boolean awaitingClientInput;
    public String awaitingInputType = "";
    public String awaitingPrompt = "";
    public boolean canRate;
    public boolean rated;
    public int satisfactionScore;
    public String satisfactionComment = "";
    /**
     * Null until the server reports a time, unlike the local stamps above.
     */
    public Instant serverUpdatedAt;

    /** Most recent synchronisation error. */
    public String syncError = "";

    /**
     * Both conditions are required: a SYNCED marker with a blank remoteId still reports false.
     */
    public boolean isSynced() {
        return SYNC_SYNCED.equals(syncState) && remoteId != null && !remoteId.isEmpty();
    }

    /**
     * Checks status only; the resolved and canceled flags are not consulted here.
     */
    public boolean isClosed() {
        return STATUS_CLOSED.equals(status) || STATUS_RESOLVED.equals(status);
    }

    /** Human-facing reference, preferring the server-assigned number. */
    public String reference() {
        // Falls back to remoteId, then to the local id, e.g. "#42" for localId 42, or "#0" for a
        // draft.
        if (ticketNumber != null && !ticketNumber.isEmpty()) return ticketNumber;
        if (remoteId != null && !remoteId.isEmpty()) return remoteId;
        return "#" + localId;
    }
}
