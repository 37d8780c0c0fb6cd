/*
 * Drives CareApiClient against a CareStandIn server for the calls that no screen makes, and
 * against a bare JDK HttpServer for how an attachment's file name is read from the
 * Content-Disposition header. The first test creates two tickets, edits one and reads it back,
 * shows that rating needs a closed ticket, then closes one ticket and cancels the other. It also
 * checks the error codes the client raises in CareApiException. Each server is stopped in a
 * finally block, so a failed assertion does not leave its port bound.
 */
package cmd.support.api.care;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmd.support.api.care.dto.CarePriority;
import cmd.support.api.care.dto.CareTicket;
import cmd.support.api.care.dto.CreateTicketRequest;
import cmd.support.api.care.dto.RatingRequest;
import cmd.support.api.care.dto.UpdateTicketRequest;
import cmd.support.stubs.CareStandIn;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

/** The calls no screen makes: read, edit, close and cancel a ticket. */
class CareApiClientTest {

    @Test
    void ticketsAreReadEditedClosedAndCanceled() throws Exception {
        // Port 0 takes a free port, and the seed line carries the same key and number that the
        // client below is built with.
        CareStandIn care = CareStandIn.start(0, "KEY-1,100200300,Shop One");
        try {
            CareApiClient client = new CareApiClient(care.baseUrl(), "KEY-1", "100200300");
            // Two tickets are needed, one to close and one to cancel, because a closed ticket can
            // no longer be canceled.
            CareTicket first = client.createTicket(request("First"), "key-first");
            CareTicket second = client.createTicket(request("Second"), "key-second");

            UpdateTicketRequest edit = new UpdateTicketRequest();
            edit.title = "First, edited";
            edit.priority = CarePriority.URGENT;
            // Only the title and priority are set on the edit, and the read that follows checks
            // that both took effect.
            client.updateTicket(first.ticketId, edit);
            CareTicket read = client.getTicket(first.ticketId);
            assertEquals("First, edited", read.title);
            assertEquals(CarePriority.URGENT, read.priority);

            // Rating an open ticket is refused with TICKET_NOT_CLOSED, so a rating has to come
            // after close.
            CareApiException notResolved = assertThrows(CareApiException.class,
                    () -> client.rate(first.ticketId, rating(5)));
            assertEquals(CareErrorCode.TICKET_NOT_CLOSED, notResolved.errorCode);
            assertEquals("CLOSED", client.close(first.ticketId, "").ticketStatus);
            assertTrue(client.cancel(second.ticketId, "").canceled);
            // Once the first ticket is closed, cancelling it fails with TICKET_CLOSED.
            assertEquals(CareErrorCode.TICKET_CLOSED,
                    assertThrows(CareApiException.class, () -> client.cancel(first.ticketId, "")).errorCode);
            // An unknown id raises TICKET_NOT_FOUND rather than returning null.
            assertEquals(CareErrorCode.TICKET_NOT_FOUND,
                    assertThrows(CareApiException.class, () -> client.getTicket("nope")).errorCode);
        } finally {
            care.stop();
        }
    }

    @Test
    void anAttachmentNameEndsAtTheNextHeaderParameter() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/tickets/T1/attachment", exchange -> {
            // A size parameter follows the filename, so the name has to stop at its closing quote
            // instead of running to the end of the header.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"log.txt\"; size=3");
            // The length of 3 matches the three bytes written next.
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[] {1, 2, 3});
            exchange.close();
        });
        server.start();
        try {
            CareApiClient client = new CareApiClient(
                    "http://127.0.0.1:" + server.getAddress().getPort(), "KEY-1", "100200300");
            // The quotes around the name are dropped and the trailing "; size=3" is not part of
            // it.
            assertEquals("log.txt", client.downloadAttachment("T1", "M1").fileName);
        } finally {
            server.stop(0);
        }
    }

    private static CreateTicketRequest request(String title) {
        CreateTicketRequest request = new CreateTicketRequest();
        request.title = title;
        request.message = "body";
        return request;
    }

    private static RatingRequest rating(int score) {
        RatingRequest rating = new RatingRequest();
        rating.score = score;
        return rating;
    }
}
