package cmd.support.api.care.dto;

import java.time.Instant;

/** What {@code GET /tickets} is asked for. */
public class TicketQuery {

    /** Every status. */
    public static final String ALL = "ALL";

    public String status = ALL;
    /** Null asks for every ticket, whenever it changed. */
    public Instant updatedSince;
    /**
     * The first page is 0, the default.
     */
    public int page;
    public int size = 50;

    /** Every status changed since {@code updatedSince}, first page. */
    public static TicketQuery all(Instant updatedSince) {
        // Only updatedSince is set; status, page and size keep their defaults.
        TicketQuery query = new TicketQuery();
        query.updatedSince = updatedSince;
        return query;
    }
}
