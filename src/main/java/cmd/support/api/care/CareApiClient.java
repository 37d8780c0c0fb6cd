package cmd.support.api.care;

import cmd.support.api.care.dto.CareAttachment;
import cmd.support.api.care.dto.CareMessage;
import cmd.support.api.care.dto.CarePriority;
import cmd.support.api.care.dto.CareTicket;
import cmd.support.api.care.dto.CreateTicketRequest;
import cmd.support.api.care.dto.ErrorDetail;
import cmd.support.api.care.dto.MessageThread;
import cmd.support.api.care.dto.PingResponse;
import cmd.support.api.care.dto.RatingRequest;
import cmd.support.api.care.dto.RatingResponse;
import cmd.support.api.care.dto.ReplyRequest;
import cmd.support.api.care.dto.TicketPage;
import cmd.support.api.care.dto.TicketQuery;
import cmd.support.api.care.dto.UpdateTicketRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Calls CARE's client-desktop API.
 *
 * <p>Every request carries the API key as {@code X-Desktop-Api-Key} and the
 * RRA TIN as {@code X-Desktop-Tin}; the identity headers are set by
 * {@link #setIdentity} and ride every request.</p>
 *
 * <p>The client never retries (the caller decides) and never caches - it
 * simply turns every non-2xx answer into a {@link CareApiException} carrying
 * CARE's output exactly as CARE wrote it.</p>
 *
 * <p>Fields CARE reports as ignored on a write come back in
 * {@link CareTicket#ignoredFields} and are logged as a warning.</p>
 */
public class CareApiClient {

    /**
     * The connect budget is set on the shared HttpClient, while the read budget is applied per
     * request in baseRequest.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    static final Duration READ_TIMEOUT = Duration.ofSeconds(15);

    private static final String HEADER_API_KEY = "X-Desktop-Api-Key";
    private static final String HEADER_TIN = "X-Desktop-Tin";
    private static final String HEADER_IDEMPOTENCY = "Idempotency-Key";
    private static final String JSON = "application/json";

    /**
     * One mapper and one HttpClient are shared by every instance. Only the identity fields differ
     * between clients.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    /**
     * Redirects are followed under NORMAL policy, so a redirect from HTTPS to HTTP is not
     * followed.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private final String baseUrl;
    /**
     * These fields are volatile so that setIdentity on one thread is seen by requests built on
     * another thread. setIdentity and baseRequest hold the client's lock, so a request never pairs
     * a new key with the old TIN.
     */
    private volatile String apiKey;
    private volatile String rraTin;

    public CareApiClient(String baseUrl, String apiKey, String rraTin) {
        this.baseUrl = stripTrailingSlash(baseUrl);
        // A null value becomes an empty header value. This means a missing key is still sent, and
        // CARE is left to reject it.
        this.apiKey = nullToEmpty(apiKey);
        this.rraTin = nullToEmpty(rraTin);
    }

    /**
     * Replaces the identity headers, so a corrected TIN or rotated key takes
     * effect without reconstructing the client.
     */
    public synchronized void setIdentity(String apiKey, String rraTin) {
        this.apiKey = nullToEmpty(apiKey);
        this.rraTin = nullToEmpty(rraTin);
    }

    // =========================================================================
    //  Reads
    // =========================================================================

    /**
     * Checks the API key and the TIN against CARE.
     *
     * @throws CareApiException carrying CARE's error verbatim
     */
    public PingResponse ping() throws CareApiException {
        Exchange exchange = send("GET", "/ping", null, null);
        PingResponse ping = new PingResponse();
        // Every absent field falls back to false, empty or null, so a sparse success body still
        // yields a PingResponse.
        ping.success = exchange.body.path("success").asBoolean(false);
        ping.keyValid = exchange.body.path("keyValid").asBoolean(false);
        ping.tinRegistered = exchange.body.path("tinRegistered").asBoolean(false);
        ping.canCreateTickets = exchange.body.path("canCreateTickets").asBoolean(false);
        ping.lookupStatus = text(exchange.body, "lookupStatus");
        ping.clientId = text(exchange.body, "clientId");
        ping.clientName = text(exchange.body, "clientName");
        ping.tradeName = text(exchange.body, "tradeName");
        ping.clientStatus = text(exchange.body, "clientStatus");
        ping.rraTin = text(exchange.body, "rraTin");
        ping.serverTime = CareTimestamps.parse(text(exchange.body, "serverTime"));
        ping.message = text(exchange.body, "message");
        return ping;
    }

    /** Returns one ticket. */
    public CareTicket getTicket(String id) throws CareApiException {
        return readTicket(send("GET", "/tickets/" + segment(id), null, null).body);
    }

    /**
     * Pages a bounded slice of the client's own tickets. A {@code null}
     * {@code query.updatedSince} omits the parameter entirely.
     */
    public TicketPage listTickets(TicketQuery query) throws CareApiException {
        // The status parameter is always sent. A null status is encoded as an empty value, not
        // omitted.
        StringBuilder path = new StringBuilder("/tickets?status=").append(encode(query.status));
        if (query.updatedSince != null) {
            path.append("&updatedSince=").append(encode(CareTimestamps.format(query.updatedSince)));
        }
        // A negative page is sent as 0. The size is clamped to 1..200, so size 0 sends 1 and size
        // 500 sends 200.
        path.append("&page=").append(Math.max(0, query.page));
        path.append("&size=").append(Math.min(Math.max(1, query.size), 200));

        JsonNode body = send("GET", path.toString(), null, null).body;

        TicketPage page = new TicketPage();
        page.success = body.path("success").asBoolean(false);
        page.total = body.path("total").asInt(0);
        page.count = body.path("count").asInt(0);
        page.page = body.path("page").asInt(0);
        page.size = body.path("size").asInt(0);
        page.totalPages = body.path("totalPages").asInt(0);
        page.filter = text(body, "filter");
        // If "tickets" is absent, path() yields a missing node, which iterates as empty. The page
        // then has no rows.
        for (JsonNode row : body.path("tickets")) {
            page.tickets.add(readTicket(row));
        }
        return page;
    }

    /** Lists a ticket's client-visible messages. */
    public MessageThread listMessages(String id) throws CareApiException {
        JsonNode body = send("GET", "/tickets/" + segment(id) + "/messages", null, null).body;

        MessageThread thread = new MessageThread();
        thread.success = body.path("success").asBoolean(false);
        thread.ticketId = text(body, "ticketId");
        thread.ticketNumber = text(body, "ticketNumber");
        thread.awaitingClientInput = body.path("awaitingClientInput").asBoolean(false);
        thread.awaitingInputType = text(body, "awaitingInputType");
        thread.awaitingPrompt = text(body, "awaitingPrompt");
        thread.count = body.path("count").asInt(0);

        for (JsonNode row : body.path("messages")) {
            CareMessage message = new CareMessage();
            message.author = text(row, "author");
            message.type = text(row, "type");
            message.messageId = text(row, "messageId");
            message.text = text(row, "text");
            message.at = CareTimestamps.parse(text(row, "at"));
            message.from = text(row, "from");
            message.attachmentAvailable = row.path("attachmentAvailable").asBoolean(false);
            message.attachmentName = text(row, "attachmentName");
            thread.messages.add(message);
        }
        return thread;
    }

    // =========================================================================
    //  Writes
    // =========================================================================

    /**
     * Files a ticket and returns the persisted ticket. The write is sent with
     * an {@code Idempotency-Key}, so replaying the same request can be
     * recognised by CARE; {@link CareTicket#idempotentReplay} reports it.
     *
     * @throws IllegalArgumentException if {@code idempotencyKey} is blank -
     *         the call is refused before it is sent
     */
    public CareTicket createTicket(CreateTicketRequest request, String idempotencyKey)
            throws CareApiException {
        // The key is checked before the body is built, so a blank key never reaches the network.
        if (idempotencyKey == null || idempotencyKey.isBlank()) {
            throw new IllegalArgumentException("createTicket requires an Idempotency-Key");
        }
        ObjectNode body = MAPPER.createObjectNode();
        putIfPresent(body, "title", request.title);
        putIfPresent(body, "message", request.message);
        if (request.priority != null) {
            body.put("priority", request.priority.name());
        }
        putIfPresent(body, "contactName", request.contactName);
        putIfPresent(body, "contactEmail", request.contactEmail);
        putIfPresent(body, "rraTin", request.rraTin);
        putIfPresent(body, "clientCompany", request.clientCompany);
        putIfPresent(body, "contractId", request.contractId);
        putIfPresent(body, "assigned", request.assigned);
        // Blank addresses are dropped and the rest are trimmed. A list of only blanks still sends
        // an empty "assignedEmails" array.
        if (request.assignedEmails != null && !request.assignedEmails.isEmpty()) {
            ArrayNode array = body.putArray("assignedEmails");
            for (String email : request.assignedEmails) {
                if (email != null && !email.isBlank()) {
                    array.add(email.trim());
                }
            }
        }

        Exchange exchange = send("POST", "/tickets", body, idempotencyKey);
        CareTicket ticket = readTicket(exchange.body);
        ticket.location = exchange.location;
        // When CARE omits the flag, a 200 is taken as a replay and any other 2xx (for example 201)
        // as a new ticket.
        ticket.idempotentReplay = exchange.body.path("idempotentReplay")
                .asBoolean(exchange.statusCode == 200);
        warnIgnoredFields("POST /tickets", ticket);
        return ticket;
    }

    /** Sends a client message into the client-visible thread. */
    public CareTicket reply(String id, ReplyRequest request) throws CareApiException {
        ObjectNode body = MAPPER.createObjectNode();
        // "message" is always sent, even as "", while the optional actor email is left out when
        // blank.
        body.put("message", nullToEmpty(request.message));
        putIfPresent(body, "actorEmail", request.actorEmail);
        return readTicket(send("POST", "/tickets/" + segment(id) + "/reply", body, null).body);
    }

    /** Edits a ticket's content; blank fields are left out of the request. */
    public CareTicket updateTicket(String id, UpdateTicketRequest request) throws CareApiException {
        ObjectNode body = MAPPER.createObjectNode();
        putIfPresent(body, "title", request.title);
        putIfPresent(body, "message", request.message);
        if (request.priority != null) {
            body.put("priority", request.priority.name());
        }
        putIfPresent(body, "contactName", request.contactName);
        // Only non-blank fields are sent. Blanking a field therefore leaves its server value
        // unchanged rather than clearing it.
        CareTicket ticket = readTicket(send("PUT", "/tickets/" + segment(id), body, null).body);
        warnIgnoredFields("PUT /tickets/{id}", ticket);
        return ticket;
    }

    /** Approves a ticket. */
    public CareTicket approve(String id, String actorEmail) throws CareApiException {
        return readTicket(send("POST", "/tickets/" + segment(id) + "/approve",
                actorBody(actorEmail), null).body);
    }

    /** Rejects a pending ticket with a message. */
    public CareTicket reject(String id, ReplyRequest request) throws CareApiException {
        ObjectNode body = MAPPER.createObjectNode();
        body.put("message", nullToEmpty(request.message));
        putIfPresent(body, "actorEmail", request.actorEmail);
        return readTicket(send("POST", "/tickets/" + segment(id) + "/reject", body, null).body);
    }

    /** Confirms resolution and closes the ticket. */
    public CareTicket close(String id, String actorEmail) throws CareApiException {
        return readTicket(send("POST", "/tickets/" + segment(id) + "/close",
                actorBody(actorEmail), null).body);
    }

    /** Cancels a ticket. */
    public CareTicket cancel(String id, String actorEmail) throws CareApiException {
        return readTicket(send("POST", "/tickets/" + segment(id) + "/cancel",
                actorBody(actorEmail), null).body);
    }

    /**
     * Rates a ticket. A score that is not valid is refused locally as
     * {@code INVALID_RATING} before anything is sent.
     */
    public RatingResponse rate(String id, RatingRequest request) throws CareApiException {
        // A status of 0 marks a local refusal. The same 0 is also used for network faults.
        if (!RatingRequest.isValidScore(request.score)) {
            // Refused locally so an invalid score is never sent to CARE.
            throw new CareApiException(0, CareErrorCode.INVALID_RATING,
                    "score must be between 1 and 5", "score",
                    String.valueOf(request.score), null);
        }
        ObjectNode body = MAPPER.createObjectNode();
        body.put("score", request.score);
        putIfPresent(body, "comment", request.comment);
        putIfPresent(body, "actorEmail", request.actorEmail);

        JsonNode node = send("POST", "/tickets/" + segment(id) + "/rating", body, null).body;

        RatingResponse rating = new RatingResponse();
        rating.success = node.path("success").asBoolean(false);
        rating.ticketNumber = text(node, "ticketNumber");
        rating.satisfactionScore = node.path("satisfactionScore").asInt(0);
        rating.satisfactionComment = text(node, "satisfactionComment");
        rating.ratedAt = CareTimestamps.parse(text(node, "ratedAt"));
        rating.rated = node.path("rated").asBoolean(false);
        rating.canRate = node.path("canRate").asBoolean(false);
        rating.message = text(node, "message");
        return rating;
    }

    /**
     * Downloads the bytes of the attachment on {@code messageId}.
     *
     * <p>Any non-2xx answer fails with code {@code ATTACHMENT_FAILED} and the
     * HTTP status.</p>
     */
    public CareAttachment downloadAttachment(String id, String messageId)
            throws CareApiException {
        // This uses its own request rather than send() because the body is raw bytes, not JSON,
        // and errors carry no CARE error shape.
        String path = "/tickets/" + segment(id) + "/attachment?messageId="
                + encode(messageId);
        HttpResponse<byte[]> response;
        try {
            response = HTTP.send(baseRequest(path)
                            .header("Accept", "*/*")
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw CareApiException.network("interrupted", interrupted);
        } catch (IOException io) {
            throw CareApiException.network(String.valueOf(io.getMessage()), io);
        }
        // A non-2xx body is discarded here, so CARE's own error code is not available to the
        // caller.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new CareApiException(response.statusCode(), CareErrorCode.ATTACHMENT_FAILED,
                    "The attachment could not be downloaded", "", "", null);
        }
        CareAttachment attachment = new CareAttachment();
        // A missing Content-Type or Content-Disposition header becomes "". The content becomes an
        // empty array, never null.
        attachment.content = response.body() == null ? new byte[0] : response.body();
        attachment.contentType = response.headers().firstValue("Content-Type").orElse("");
        attachment.fileName = fileNameOf(response.headers()
                .firstValue("Content-Disposition").orElse(""));
        return attachment;
    }

    // =========================================================================
    //  Transport
    // =========================================================================

    /** A 2xx answer: the parsed body plus the response's {@code Location}. */
    private static class Exchange {
        int statusCode;
        JsonNode body;
        String location = "";
    }

    /**
     * Begins a request carrying the identity headers and the read budget. The
     * URI is parsed from the whole string; ids are percent-encoded by the
     * callers so they stay inside their path segment.
     */
    private synchronized HttpRequest.Builder baseRequest(String path) {
        return HttpRequest.newBuilder(URI.create(baseUrl + path))
                .timeout(READ_TIMEOUT)
                .header(HEADER_API_KEY, apiKey)
                .header(HEADER_TIN, rraTin);
    }

    /**
     * Every non-2xx status, and every 2xx whose body is not a JSON object, ends in a
     * CareApiException.
     */
    private Exchange send(String method, String path, ObjectNode body, String idempotencyKey)
            throws CareApiException {
        HttpRequest.Builder builder = baseRequest(path).header("Accept", JSON);

        HttpRequest.BodyPublisher publisher;
        if (body == null) {
            publisher = HttpRequest.BodyPublishers.noBody();
        } else {
            try {
                // Any failure to serialise is reported as MALFORMED_JSON with status 0, and
                // nothing is sent.
                publisher = HttpRequest.BodyPublishers.ofByteArray(MAPPER.writeValueAsBytes(body));
            } catch (Exception serialise) {
                throw new CareApiException(0, CareErrorCode.MALFORMED_JSON,
                        "The request body could not be serialised", "", "", null);
            }
            builder.header("Content-Type", JSON);
        }
        // Only createTicket passes a key. Every other write sends none.
        if (idempotencyKey != null && !idempotencyKey.isBlank()) {
            builder.header(HEADER_IDEMPOTENCY, idempotencyKey);
        }

        HttpResponse<byte[]> response;
        try {
            response = HTTP.send(builder.method(method, publisher).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored so that callers further up the stack still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw CareApiException.network("interrupted", interrupted);
        } catch (IOException io) {
            throw CareApiException.network(String.valueOf(io.getMessage()), io);
        }

        JsonNode parsed = null;
        byte[] raw = response.body();
        // An empty or unparseable body leaves parsed as null. The status code alone then decides
        // the outcome.
        if (raw != null && raw.length > 0) {
            try {
                parsed = MAPPER.readTree(raw);
            } catch (IOException ignored) {
                // Non-JSON body; handled below by status.
            }
        }

        if (response.statusCode() >= 200 && response.statusCode() < 300) {
            // A 204, or a 2xx whose body is a JSON array or scalar, is treated as malformed,
            // because every caller reads fields from an object.
            if (parsed == null || !parsed.isObject()) {
                throw new CareApiException(response.statusCode(), CareErrorCode.MALFORMED_RESPONSE,
                        "CARE answered " + response.statusCode() + " without a readable body", "", "", null);
            }
            Exchange exchange = new Exchange();
            exchange.statusCode = response.statusCode();
            exchange.body = parsed;
            exchange.location = response.headers().firstValue("Location").orElse("");
            return exchange;
        }

        throw readError(response.statusCode(), parsed);
    }

    /**
     * Lifts CARE's structured error into a {@link CareApiException},
     * transcribing {@code errorCode}, {@code message}, {@code field},
     * {@code received} and {@code details} without rewording any of them.
     */
    private static CareApiException readError(int statusCode, JsonNode body) {
        // An error page that is not a JSON object, such as an HTML response from a proxy, still
        // becomes an exception, with its status and MALFORMED_RESPONSE.
        if (body == null || !body.isObject()) {
            return new CareApiException(statusCode, CareErrorCode.MALFORMED_RESPONSE,
                    "CARE answered " + statusCode + " without a readable body", "", "", null);
        }
        List<ErrorDetail> details = new ArrayList<>();
        // A missing "details" field iterates as empty, giving an empty list rather than null.
        for (JsonNode node : body.path("details")) {
            ErrorDetail detail = new ErrorDetail();
            detail.field = text(node, "field");
            detail.errorCode = text(node, "errorCode");
            detail.message = text(node, "message");
            detail.received = text(node, "received");
            details.add(detail);
        }
        return new CareApiException(statusCode,
                text(body, "errorCode"),
                text(body, "message"),
                text(body, "field"),
                text(body, "received"),
                details);
    }

    /** Reads a ticket object, tolerating absent fields and keeping the fields CARE reports as ignored. */
    private static CareTicket readTicket(JsonNode node) {
        CareTicket ticket = new CareTicket();
        ticket.success = node.path("success").asBoolean(false);
        ticket.ticketNumber = text(node, "ticketNumber");
        ticket.ticketId = text(node, "ticketId");
        ticket.stage = text(node, "stage");
        ticket.ticketStatus = text(node, "ticketStatus");
        ticket.priority = CarePriority.fromString(text(node, "priority"));
        ticket.title = text(node, "title");
        ticket.message = text(node, "message");
        ticket.resolved = node.path("resolved").asBoolean(false);
        ticket.canceled = node.path("canceled").asBoolean(false);
        ticket.awaitingClientInput = node.path("awaitingClientInput").asBoolean(false);
        ticket.awaitingInputType = text(node, "awaitingInputType");
        ticket.awaitingPrompt = text(node, "awaitingPrompt");
        ticket.canRate = node.path("canRate").asBoolean(false);
        ticket.rated = node.path("rated").asBoolean(false);
        ticket.satisfactionScore = node.path("satisfactionScore").asInt(0);
        ticket.satisfactionComment = text(node, "satisfactionComment");
        ticket.ratedAt = CareTimestamps.parse(text(node, "ratedAt"));
        ticket.createdAt = CareTimestamps.parse(text(node, "createdAt"));
        ticket.updatedAt = CareTimestamps.parse(text(node, "updatedAt"));
        List<String> ignored = new ArrayList<>();
        for (JsonNode field : node.path("ignoredFields")) {
            ignored.add(field.asText(""));
        }
        // This field is never null, so warnIgnoredFields can read its length without a check.
        ticket.ignoredFields = ignored.toArray(new String[0]);
        return ticket;
    }

    private static void warnIgnoredFields(String operation, CareTicket ticket) {
        if (ticket.ignoredFields.length > 0) {
            System.err.println("WARN care api: CARE ignored unknown fields on " + operation
                    + " - " + String.join(", ", ticket.ignoredFields));
        }
    }

    private static ObjectNode actorBody(String actorEmail) {
        ObjectNode body = MAPPER.createObjectNode();
        putIfPresent(body, "actorEmail", actorEmail);
        return body;
    }

    private static void putIfPresent(ObjectNode body, String name, String value) {
        if (value != null && !value.isBlank()) {
            body.put(name, value);
        }
    }

    private static String text(JsonNode node, String name) {
        JsonNode value = node.path(name);
        // Both an absent field and JSON null map to "". Callers cannot tell the two apart from the
        // result.
        return value.isMissingNode() || value.isNull() ? "" : value.asText("");
    }

    /** Percent-encodes a value for a query parameter. */
    private static String encode(String value) {
        return URLEncoder.encode(nullToEmpty(value), StandardCharsets.UTF_8);
    }

    /**
     * Percent-encodes a value that lands in a <em>path segment</em>. Form
     * encoding would turn an id like {@code TICK 001} into {@code TICK+001},
     * so spaces are sent as {@code %20} instead.
     */
    private static String segment(String value) {
        // Form encoding leaves a literal "+" as %2B, so every "+" here came from a space. For
        // example, "TICK 001" becomes "TICK%20001", and "A+B" becomes "A%2BB".
        return encode(value).replace("+", "%20");
    }

    /** Pulls the filename out of a {@code Content-Disposition} value, if present. */
    private static String fileNameOf(String contentDisposition) {
        // This matches the first "filename=", so a "filename*=" parameter is not picked up.
        // The value ends at the next ";", so a following "; size=1" is dropped, and every quote is
        // removed.
        int marker = contentDisposition.indexOf("filename=");
        if (marker < 0) {
            return "";
        }
        String value = contentDisposition.substring(marker + "filename=".length());
        int end = value.indexOf(';');
        return (end < 0 ? value : value.substring(0, end))
                .trim()
                .replace("\"", "");
    }

    private static String stripTrailingSlash(String value) {
        String base = nullToEmpty(value);
        // Only one trailing slash is removed, so "h//" becomes "h/".
        return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
    }

    private static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }
}
