package cmd.support.api.care.dto;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/** One page of {@code GET /tickets}. */
public class TicketPage {

    public boolean success;
    public int total;
    public int count;
    public int page;
    public int size;
    public int totalPages;
    public String filter = "";
    public List<CareTicket> tickets = new ArrayList<>();

    /** The newest server change over the page's tickets, or null when there is none. */
    public Instant newestServerChange() {
        // Tickets with no server time are skipped. An empty page gives null, which as updatedSince
        // asks for every ticket.
        Instant newest = null;
        for (CareTicket ticket : tickets) {
            Instant at = ticket.lastServerChange();
            if (at != null && (newest == null || at.isAfter(newest))) {
                newest = at;
            }
        }
        return newest;
    }
}
