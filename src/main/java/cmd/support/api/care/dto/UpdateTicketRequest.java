package cmd.support.api.care.dto;

/** Body of {@code PUT /tickets/{id}}; blank fields are left out. */
public class UpdateTicketRequest {

    /**
     * Empty is the blank that gets left out, so a field cannot be cleared this way.
     */
    public String title = "";
    public String message = "";
    /** Null keeps the priority. */
    public CarePriority priority;
    public String contactName = "";
}
