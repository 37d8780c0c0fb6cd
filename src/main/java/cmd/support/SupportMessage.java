package cmd.support;

import java.time.Instant;

/** One message in a ticket conversation — agent note, customer reply, or system entry. */
public class SupportMessage {

    public static final String AUTHOR_CLIENT = "CLIENT";
    public static final String AUTHOR_AGENT = "AGENT";
    public static final String AUTHOR_SYSTEM = "SYSTEM";

    public long localId;
    public long ticketLocalId;
    /** Stable client-generated reference. */
    public String clientRef = "";
    public String remoteId = "";
    /**
     * New messages default to a customer author with sync state PENDING.
     */
    public String authorType = AUTHOR_CLIENT;
    public String authorName = "";
    public String body = "";
    /**
     * Defaults to creation time; set it explicitly when loading stored messages.
     */
    public Instant sentAt = Instant.now();
    public String syncState = "PENDING";
    /** Attachment kind, or empty. */
    public String messageType = "";
    public String attachmentName = "";
    /** Service id of the attachment, or empty. */
    public String attachmentId = "";
    /** Last delivery error, empty when none. */
    public String syncError = "";

    public boolean hasAttachment() {
        // Presence is judged by the attachment name only, not the attachment id.
        return attachmentName != null && !attachmentName.isEmpty();
    }

    /** True when the customer wrote this message (agent/system messages are not). */
    public boolean isFromClient() {
        // Compared against the constant so a null author type reads as not from the client.
        return AUTHOR_CLIENT.equals(authorType);
    }

    public boolean isSystem() {
        return AUTHOR_SYSTEM.equals(authorType);
    }
}
