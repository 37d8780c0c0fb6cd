package cmd.support;

import cmd.support.api.care.dto.CarePriority;
import cmd.support.api.care.dto.CreateTicketRequest;

/**
 * Turns a ticket typed on the desk into the request sent to CARE, with the evidence behind
 * it: category, severity, the detected issue, the FAQ shown and the health report. The
 * identity fields are stamped later, at send time.
 */
public final class CareTicketComposer {

    private CareTicketComposer() {
    }

    public static CreateTicketRequest toRequest(SupportTicket ticket, HealthSnapshot snapshot,
                                                DetectedIssue issue) {
        CreateTicketRequest request = new CreateTicketRequest();
        request.title = ticket.subject;
        // The ticket's own body comes first and the evidence block is appended below it.
        StringBuilder message = new StringBuilder(ticket.body);
        message.append("\n\n--- Evidence ---");
        message.append("\nCategory       : ").append(ticket.category);
        message.append("\nSeverity       : ").append(ticket.severity);
        // A null issue and NONE both print "none". The detail follows a dash only when it is not
        // empty, e.g. "Title [TAG] - detail".
        message.append("\nDetected issue : ").append(issue != null && issue.isPresent()
                ? issue.fallbackTitle + " [" + issue.signalTag + "]"
                        + (issue.detail.isEmpty() ? "" : " - " + issue.detail)
                : "none");
        message.append("\nFAQ shown      : ").append(ticket.faqShown.isEmpty() ? "none" : ticket.faqShown);
        // With no snapshot the message ends at the FAQ line.
        if (snapshot != null) {
            message.append("\n\n").append(snapshot.describe());
        }
        request.message = message.toString();
        // Priority follows the severity typed on the ticket, not the severity the detected issue
        // suggests.
        request.priority = priorityFor(ticket.severity);
        request.contactName = ticket.contactName;
        request.contactEmail = ticket.contactEmail;
        return request;
    }

    /** BLOCKING is CRITICAL, HIGH is URGENT, LOW stays LOW, anything else is NORMAL. */
    static CarePriority priorityFor(String severity) {
        // Matches are exact and case-sensitive, so null or "blocking" gives NORMAL.
        if ("BLOCKING".equals(severity)) {
            return CarePriority.CRITICAL;
        }
        if ("HIGH".equals(severity)) {
            return CarePriority.URGENT;
        }
        return "LOW".equals(severity) ? CarePriority.LOW : CarePriority.NORMAL;
    }
}
