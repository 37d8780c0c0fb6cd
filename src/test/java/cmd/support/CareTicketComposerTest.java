/*
 * Checks how CareTicketComposer turns a SupportTicket, a HealthSnapshot and the issue detected in
 * it into a CreateTicketRequest, how severities map to CarePriority, and how CarePriority reads
 * names. The first test builds one ticket and one snapshot with a DOWN internet check and the
 * NET_DOWN tag, runs IssueDetector on that same snapshot, and then checks the request's message
 * piece by piece. The other two tests call the static mappings directly.
 */
package cmd.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmd.support.api.care.dto.CarePriority;
import cmd.support.api.care.dto.CreateTicketRequest;

import java.time.Instant;
import java.util.List;

import org.junit.jupiter.api.Test;

class CareTicketComposerTest {

    @Test
    void theRequestCarriesTheBodyThenTheEvidence() {
        SupportTicket ticket = new SupportTicket();
        ticket.subject = "No internet";
        ticket.body = "Since this morning";
        ticket.category = "NETWORK";
        ticket.severity = "BLOCKING";
        ticket.faqShown = "net-offline,printer-receipts";
        ticket.contactName = "Ama";
        ticket.contactEmail = "ama@shop.example";
        HealthSnapshot snapshot = new HealthSnapshot(Instant.now(),
                List.of(new HealthCheckItem("internet", "V_SUPPORT_INTERNET", "DOWN", "cannot reach", "")),
                List.of("NET_DOWN"), "terminal-1", "100200300");

        // The issue is detected from the same snapshot, so the message can quote its tag together
        // with the detail of the internet check ("cannot reach").
        CreateTicketRequest request = CareTicketComposer.toRequest(ticket, snapshot,
                IssueDetector.detect(snapshot));

        assertEquals("No internet", request.title);
        assertTrue(request.message.startsWith("Since this morning\n"), request.message);
        assertTrue(request.message.contains("NETWORK"), request.message);
        assertTrue(request.message.contains("[NET_DOWN] - cannot reach"), request.message);
        assertTrue(request.message.contains("net-offline,printer-receipts"), request.message);
        // The snapshot's own description must close the message, so anything the composer adds has
        // to go before it.
        assertTrue(request.message.endsWith(snapshot.describe()), request.message);
        // A BLOCKING severity is expected to become CRITICAL; the next test covers the other three
        // severities.
        assertEquals(CarePriority.CRITICAL, request.priority);
        assertEquals("Ama", request.contactName);
        assertEquals("ama@shop.example", request.contactEmail);
    }

    @Test
    void severityMapsToPriority() {
        assertEquals(CarePriority.URGENT, CareTicketComposer.priorityFor("HIGH"));
        assertEquals(CarePriority.LOW, CareTicketComposer.priorityFor("LOW"));
        assertEquals(CarePriority.NORMAL, CareTicketComposer.priorityFor("NORMAL"));
    }

    @Test
    void priorityNamesIgnoreCaseAndSpaces() {
        assertEquals(CarePriority.URGENT, CarePriority.fromString(" urgent "));
        // Spaces inside the name are dropped as well as those around it, so "Crit ical" still
        // reads as CRITICAL; an empty or unknown name gives null rather than a default.
        assertEquals(CarePriority.CRITICAL, CarePriority.fromString("Crit ical"));
        assertNull(CarePriority.fromString(""));
        assertNull(CarePriority.fromString("HIGHEST"));
    }
}
