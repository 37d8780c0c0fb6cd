package cmd.support.api.care.dto;

import java.util.ArrayList;
import java.util.List;

/** Body of {@code POST /tickets}; the identity fields are stamped at send time. */
public class CreateTicketRequest {

    public String title = "";
    public String message = "";
    /** Null leaves the priority to CARE. */
    public CarePriority priority;
    public String contactName = "";
    public String contactEmail = "";
    /**
     * The composer leaves these identity fields empty. They are filled at send time.
     */
    public String rraTin = "";
    public String clientCompany = "";
    public String contractId = "";
    public String assigned = "";
    public List<String> assignedEmails = new ArrayList<>();
}
