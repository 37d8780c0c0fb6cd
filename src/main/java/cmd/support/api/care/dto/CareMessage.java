package cmd.support.api.care.dto;

import java.time.Instant;

/** One entry of a ticket's thread. */
public class CareMessage {

    /** {@code CLIENT}, {@code AGENT} or {@code SYSTEM}. */
    public String author = "";
    public String type = "";
    public String messageId = "";
    public String text = "";
    public Instant at;
    public String from = "";
    public boolean attachmentAvailable;
    public String attachmentName = "";

    /** True when the client wrote it. */
    public boolean isFromClient() {
        // Trimmed and case-ignored, so " client " counts. A null author would throw.
        return "CLIENT".equalsIgnoreCase(author.trim());
    }
}
