package cmd.support.api.care.dto;

import java.time.Instant;

/** CARE's answer to {@code GET /ping}: whether the key is valid and the TIN may file tickets. */
public class PingResponse {

    public boolean success;
    public boolean keyValid;
    public boolean tinRegistered;
    public boolean canCreateTickets;
    /** {@code FOUND}, {@code NOT_FOUND} or {@code UNAVAILABLE}. */
    public String lookupStatus = "";
    public String clientId = "";
    public String clientName = "";
    public String tradeName = "";
    public String clientStatus = "";
    public String rraTin = "";
    /** Null when CARE sent no readable time. */
    public Instant serverTime;
    public String message = "";

    /** A successful ping whose lookup found the client, and which may create tickets. */
    public boolean isReady() {
        // Key validity and TIN registration are not read here. NOT_FOUND, UNAVAILABLE, or FOUND
        // without permission to create tickets are all not ready.
        return success && "FOUND".equals(lookupStatus) && canCreateTickets;
    }
}
