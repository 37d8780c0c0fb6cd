// STAND-IN: a small local replacement for the CARE helpdesk desktop API, which cannot be
// had here. It is for local runs and tests only; it is NOT the real service. Everything it
// knows lives in memory and is gone when the process ends.
//
// Run: java -cp target/support-desk.jar stubs/CareStandIn.java PORT "KEY,TIN,NAME[,blocked][,unregistered]" ...
package cmd.support.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * An in-memory stand-in for CARE's client-desktop API, listening on 127.0.0.1 only.
 *
 * <p>It answers the calls {@code CareApiClient} makes - same paths, headers, JSON fields and
 * error codes - and keeps real state: registered clients, their tickets, threads, ratings and
 * idempotency keys. An agent is played through the Java methods ({@link #agentReply},
 * {@link #askClient}, {@link #resolve}) or the loopback routes under {@code /agent/...}.</p>
 *
 * <p>{@link #stop()} closes the HTTP server but keeps the state, and {@link #restart()} binds
 * the same port again, so a test can show that work queued while CARE was down is sent once
 * it is back.</p>
 */
public class CareStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final ZoneId KIGALI = ZoneId.of("Africa/Kigali");
    /** Written times: Kigali offset date-time with milliseconds, e.g. 2026-12-12T16:05:03.123+02:00. */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");
    private static final Set<String> PRIORITIES = Set.of("LOW", "NORMAL", "URGENT", "CRITICAL");
    private static final Set<String> CREATE_FIELDS = Set.of("title", "message", "priority", "contactName",
            "contactEmail", "rraTin", "clientCompany", "contractId", "assigned", "assignedEmails");
    private static final Set<String> UPDATE_FIELDS = Set.of("title", "message", "priority", "contactName");
    private static final Set<String> DESKTOP_ROUTES = Set.of("GET /ping", "GET /tickets", "POST /tickets",
            "GET /tickets/{id}", "PUT /tickets/{id}", "GET /tickets/{id}/messages",
            "POST /tickets/{id}/reply", "POST /tickets/{id}/approve", "POST /tickets/{id}/reject",
            "POST /tickets/{id}/close", "POST /tickets/{id}/cancel", "POST /tickets/{id}/rating",
            "GET /tickets/{id}/attachment");
    private static final String AGENT_NAME = "Care agent";

    // The state, guarded by this object's monitor.
    private final Map<String, Client> clients = new LinkedHashMap<>();
    private final Map<String, Ticket> tickets = new LinkedHashMap<>();
    /** "apiKey|Idempotency-Key" to ticket id, so a repeated create returns the same ticket. */
    private final Map<String, String> idempotency = new HashMap<>();
    private int ticketSeq;
    private int messageSeq;
    private Instant lastStamp = Instant.EPOCH;

    // The server, guarded by its own lock so stopping never waits on the state.
    private final Object lifecycle = new Object();
    private HttpServer server;
    private volatile int port;

    private CareStandIn() {
    }

    /**
     * Command line: {@code PORT CLIENT...}, each client spec being {@code key,tin,name[,flags]}.
     * Prints the base URL and the clients, then keeps serving until the process is killed.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: CareStandIn PORT \"KEY,TIN,NAME[,blocked][,unregistered]\" ...");
            System.exit(2);
        }
        CareStandIn care = start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("CARE stand-in (not the real service) listening on " + care.baseUrl());
        synchronized (care) {
            for (Client client : care.clients.values()) {
                System.out.println("  client key=" + client.key + " tin=" + client.tin + " name=" + client.name
                        + (client.blocked ? " [blocked]" : "") + (client.registered ? "" : " [unregistered]"));
            }
        }
        // The HTTP server's dispatcher thread keeps the JVM running.
    }

    /**
     * Starts a stand-in on 127.0.0.1.
     *
     * @param port    the port, or 0 for any free one
     * @param clients client specs {@code key,tin,name[,blocked][,unregistered]}
     */
    public static CareStandIn start(int port, String... clients) throws IOException {
        CareStandIn care = new CareStandIn();
        for (String spec : clients) {
            Client client = Client.parse(spec, care.clients.size() + 1);
            care.clients.put(client.key, client);
        }
        care.port = port;
        care.bind();
        return care;
    }

    /** The base URL to use as {@code care.api.base.url}, e.g. {@code http://127.0.0.1:8091}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** Closes the HTTP server. The in-memory state is kept for {@link #restart()}. */
    public void stop() {
        synchronized (lifecycle) {
            if (server != null) {
                server.stop(0);
                server = null;
            }
        }
    }

    /** Binds a new server on the same port, serving the same state. */
    public void restart() throws IOException {
        synchronized (lifecycle) {
            stop();
            bind();
        }
    }

    private void bind() throws IOException {
        synchronized (lifecycle) {
            HttpServer created = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            created.createContext("/", this::handle);
            created.start();
            server = created;
            port = created.getAddress().getPort();
        }
    }

    // =========================================================================
    //  Agent side and inspection (Java)
    // =========================================================================

    /** Adds an agent message to a ticket. Returns the new message's id. */
    public String agentReply(String ticketId, String text) {
        return agentReply(ticketId, text, null, null);
    }

    /**
     * Adds an agent message, with an attachment when {@code attachmentName} is not blank.
     * Returns the new message's id (the {@code messageId} to download the attachment with).
     */
    public synchronized String agentReply(String ticketId, String text, String attachmentName, byte[] content) {
        Ticket ticket = find(ticketId);
        boolean hasFile = attachmentName != null && !attachmentName.isBlank();
        if ((text == null || text.isBlank()) && !hasFile) {
            throw new ApiError(400, "MISSING_REQUIRED_FIELD", "message is required", "message", "");
        }
        Message message = addMessage(ticket, "AGENT", "reply", text == null ? "" : text, AGENT_NAME);
        if (hasFile) {
            message.attachmentName = attachmentName.trim();
            message.attachment = content == null ? new byte[0] : content.clone();
        }
        return message.id;
    }

    /** Puts a ticket into "awaiting client input" ({@code APPROVAL} or {@code INFO}) with a prompt. */
    public synchronized void askClient(String ticketId, String type, String prompt) {
        Ticket ticket = find(ticketId);
        String kind = type == null ? "" : type.trim().toUpperCase(Locale.ROOT);
        if (!kind.equals("APPROVAL") && !kind.equals("INFO")) {
            throw new ApiError(400, "VALIDATION_FAILED", "type must be APPROVAL or INFO", "type", type);
        }
        if (prompt == null || prompt.isBlank()) {
            throw new ApiError(400, "MISSING_REQUIRED_FIELD", "prompt is required", "prompt", "");
        }
        ticket.awaiting = true;
        ticket.awaitingType = kind;
        ticket.awaitingPrompt = prompt;
        addMessage(ticket, "AGENT", kind.equals("APPROVAL") ? "approval_request" : "info_request", prompt, AGENT_NAME);
    }

    /** Resolves a ticket: status RESOLVED, rateable until rated, with an agent message. */
    public synchronized void resolve(String ticketId) {
        Ticket ticket = find(ticketId);
        ticket.resolved = true;
        ticket.status = "RESOLVED";
        clearAwaiting(ticket);
        addMessage(ticket, "AGENT", "resolution", "This ticket has been resolved.", AGENT_NAME);
    }

    /** The ticket as the API shows it (same fields as {@code GET /tickets/{id}}), or null. */
    public synchronized Map<String, Object> ticket(String ticketId) {
        Ticket ticket = tickets.get(ticketId);
        return ticket == null ? null : toMap(ticketJson(ticket));
    }

    /** The create request's body exactly as it arrived (title, message, priority, identity...), or null. */
    public synchronized Map<String, Object> ticketFields(String ticketId) {
        Ticket ticket = tickets.get(ticketId);
        return ticket == null ? null : toMap(ticket.fields);
    }

    /** A ticket's thread as the API shows it, oldest first; empty for an unknown ticket. */
    public synchronized List<Map<String, Object>> messages(String ticketId) {
        List<Map<String, Object>> list = new ArrayList<>();
        Ticket ticket = tickets.get(ticketId);
        if (ticket != null) {
            ticket.messages.forEach(message -> list.add(toMap(messageJson(message))));
        }
        return list;
    }

    // =========================================================================
    //  HTTP dispatch
    // =========================================================================

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            answer = dispatch(exchange);
        } catch (ApiError error) {
            answer = Answer.json(error.status, error.toJson());
        } catch (RuntimeException unexpected) {
            answer = Answer.json(500, new ApiError(500, "INTERNAL_ERROR", String.valueOf(unexpected), "", "").toJson());
        }
        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Type", answer.contentType);
        answer.headers.forEach(headers::set);
        exchange.sendResponseHeaders(answer.status, answer.body.length == 0 ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer.body);
        }
    }

    private Answer dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
        List<String> path = segments(exchange.getRequestURI().getRawPath());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] raw = exchange.getRequestBody().readAllBytes();

        // The route's shape, with the ticket id replaced: "POST /tickets/{id}/reply".
        boolean agent = !path.isEmpty() && path.get(0).equals("agent");
        List<String> shape = new ArrayList<>(agent ? path.subList(1, path.size()) : path);
        String id = "";
        if (shape.size() > 1 && shape.get(0).equals("tickets")) {
            id = shape.get(1);
            shape.set(1, "{id}");
        }
        String route = method + " /" + String.join("/", shape);

        if (!agent && route.equals("GET /")) {
            ObjectNode health = MAPPER.createObjectNode().put("success", true).put("service", "care stand-in");
            return Answer.json(200, health);
        }
        if (agent) {
            return agentRoute(route, id, raw);
        }
        if (!DESKTOP_ROUTES.contains(route)) {
            throw new ApiError(404, "NOT_FOUND", "No route for " + method + " " + exchange.getRequestURI().getPath(), "", "");
        }
        Client client = authenticate(exchange.getRequestHeaders());
        if (route.equals("GET /ping")) {
            return Answer.json(200, ping(client));
        }
        if (!client.registered) {
            throw new ApiError(403, "TIN_NOT_REGISTERED", "TIN " + client.tin + " is not registered with CARE", "", client.tin);
        }
        switch (route) {
            case "GET /tickets":
                return Answer.json(200, list(client, query));
            case "POST /tickets":
                return create(client, exchange.getRequestHeaders().getFirst("Idempotency-Key"), body(raw));
            case "GET /tickets/{id}":
                return Answer.json(200, getTicket(client, id));
            case "PUT /tickets/{id}":
                return Answer.json(200, update(client, id, body(raw)));
            case "GET /tickets/{id}/messages":
                return Answer.json(200, thread(client, id));
            case "POST /tickets/{id}/reply":
                return Answer.json(200, reply(client, id, body(raw)));
            case "POST /tickets/{id}/approve":
                return Answer.json(200, approve(client, id));
            case "POST /tickets/{id}/reject":
                return Answer.json(200, reject(client, id, body(raw)));
            case "POST /tickets/{id}/close":
                return Answer.json(200, close(client, id));
            case "POST /tickets/{id}/cancel":
                return Answer.json(200, cancel(client, id));
            case "POST /tickets/{id}/rating":
                return Answer.json(200, rate(client, id, body(raw)));
            default: // GET /tickets/{id}/attachment
                return attachment(client, id, query.get("messageId"));
        }
    }

    /** The {@code /agent/...} routes: no desktop auth, loopback only, answering the ticket. */
    private Answer agentRoute(String route, String id, byte[] raw) {
        synchronized (this) {
            switch (route) {
                case "GET /tickets": {
                    ObjectNode node = MAPPER.createObjectNode().put("success", true).put("count", tickets.size());
                    ArrayNode rows = node.putArray("tickets");
                    for (Ticket ticket : tickets.values()) {
                        rows.add(ticketJson(ticket).put("clientName", ticket.owner.name).put("rraTin", ticket.owner.tin));
                    }
                    return Answer.json(200, node);
                }
                case "POST /tickets/{id}/reply": {
                    ObjectNode body = body(raw);
                    String name = text(body, "attachmentName");
                    byte[] content = text(body, "attachmentText").getBytes(StandardCharsets.UTF_8);
                    String messageId = agentReply(id, text(body, "message"), name, content);
                    return Answer.json(200, ticketJson(find(id)).put("messageId", messageId));
                }
                case "POST /tickets/{id}/ask": {
                    ObjectNode body = body(raw);
                    askClient(id, text(body, "type"), text(body, "prompt"));
                    return Answer.json(200, ticketJson(find(id)));
                }
                case "POST /tickets/{id}/resolve":
                    resolve(id);
                    return Answer.json(200, ticketJson(find(id)));
                default:
                    throw new ApiError(404, "NOT_FOUND", "No agent route for " + route, "", "");
            }
        }
    }

    /** Checks the identity headers: the key first, then the TIN, then that they belong together. */
    private Client authenticate(Headers headers) {
        String key = trim(headers.getFirst("X-Desktop-Api-Key"));
        String tin = trim(headers.getFirst("X-Desktop-Tin"));
        Client client;
        synchronized (this) {
            client = clients.get(key);
        }
        if (key.isEmpty() || client == null) {
            throw new ApiError(401, "INVALID_API_KEY", "The API key is missing or not recognised", "X-Desktop-Api-Key", "");
        }
        if (tin.isEmpty()) {
            throw new ApiError(400, "MISSING_TIN_HEADER", "The X-Desktop-Tin header is required", "X-Desktop-Tin", "");
        }
        if (!tin.equals(client.tin)) {
            throw new ApiError(403, "TIN_MISMATCH", "The TIN does not match this API key", "X-Desktop-Tin", tin);
        }
        return client;
    }

    // =========================================================================
    //  Desktop operations
    // =========================================================================

    private ObjectNode ping(Client client) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("success", true);
        node.put("keyValid", true);
        node.put("tinRegistered", client.registered);
        node.put("canCreateTickets", client.registered && !client.blocked);
        node.put("lookupStatus", client.registered ? "FOUND" : "NOT_FOUND");
        node.put("clientId", client.registered ? client.id : "");
        node.put("clientName", client.registered ? client.name : "");
        node.put("tradeName", client.registered ? client.name : "");
        node.put("clientStatus", !client.registered ? "" : client.blocked ? "BLOCKED" : "ACTIVE");
        node.put("rraTin", client.tin);
        node.put("serverTime", STAMP.format(Instant.now().atZone(KIGALI)));
        node.put("message", !client.registered ? "The TIN is not found in CARE's registry"
                : client.blocked ? "The client is blocked and may not file tickets" : "The client is active");
        return node;
    }

    private synchronized ObjectNode list(Client client, Map<String, String> query) {
        String status = trim(query.get("status"));
        boolean all = status.isEmpty() || status.equalsIgnoreCase("ALL");
        Instant since = since(trim(query.get("updatedSince")));
        int page = Math.max(0, intParam(query, "page", 0));
        int size = Math.min(Math.max(1, intParam(query, "size", 20)), 200);

        List<Ticket> matches = new ArrayList<>();
        for (Ticket ticket : tickets.values()) {
            if (ticket.owner == client && (all || ticket.status.equalsIgnoreCase(status))
                    && (since == null || !ticket.updatedAt.isBefore(since))) {
                matches.add(ticket);
            }
        }
        matches.sort(Comparator.comparing((Ticket t) -> t.updatedAt).reversed());
        int from = (int) Math.min((long) page * size, matches.size());
        List<Ticket> slice = matches.subList(from, Math.min(from + size, matches.size()));

        ObjectNode node = MAPPER.createObjectNode();
        node.put("success", true);
        node.put("total", matches.size());
        node.put("count", slice.size());
        node.put("page", page);
        node.put("size", size);
        node.put("totalPages", (matches.size() + size - 1) / size);
        node.put("filter", all ? "ALL" : status.toUpperCase(Locale.ROOT));
        ArrayNode rows = node.putArray("tickets");
        slice.forEach(ticket -> rows.add(ticketJson(ticket)));
        return node;
    }

    private synchronized Answer create(Client client, String idempotencyKey, ObjectNode body) {
        if (client.blocked) {
            throw new ApiError(403, "CLIENT_BLOCKED", "This client is blocked and may not file tickets", "", client.tin);
        }
        String key = trim(idempotencyKey);
        if (key.isEmpty()) {
            throw new ApiError(400, "MISSING_REQUIRED_FIELD", "The Idempotency-Key header is required", "Idempotency-Key", "");
        }
        String known = idempotency.get(client.key + "|" + key);
        if (known != null) {
            Ticket ticket = tickets.get(known);
            return Answer.json(200, ticketJson(ticket).put("idempotentReplay", true)).with("Location", location(ticket));
        }
        String title = required(body, "title");
        String message = required(body, "message");
        String priority = priority(body, "NORMAL");
        String email = text(body, "contactEmail");
        if (!email.isEmpty() && !email.contains("@")) {
            throw new ApiError(400, "INVALID_EMAIL", "contactEmail is not an email address", "contactEmail", email);
        }

        Ticket ticket = new Ticket();
        ticket.id = UUID.randomUUID().toString();
        ticket.number = String.format("CARE-%04d", ++ticketSeq);
        ticket.owner = client;
        ticket.fields = body.deepCopy();
        ticket.title = title;
        ticket.message = message;
        ticket.priority = priority;
        ticket.contactName = text(body, "contactName");
        ticket.contactEmail = email;
        addMessage(ticket, "CLIENT", "submission", message, actor(client, ticket, body));
        ticket.createdAt = ticket.updatedAt;
        tickets.put(ticket.id, ticket);
        idempotency.put(client.key + "|" + key, ticket.id);

        ObjectNode node = ticketJson(ticket).put("idempotentReplay", false);
        ignoredFields(node, body, CREATE_FIELDS);
        return Answer.json(201, node).with("Location", location(ticket));
    }

    private synchronized ObjectNode getTicket(Client client, String id) {
        return ticketJson(own(client, id));
    }

    private synchronized ObjectNode update(Client client, String id, ObjectNode body) {
        Ticket ticket = own(client, id);
        ensureOpen(ticket);
        String priority = priority(body, ticket.priority);
        if (!text(body, "title").isEmpty()) {
            ticket.title = text(body, "title");
        }
        if (!text(body, "message").isEmpty()) {
            ticket.message = text(body, "message");
        }
        if (!text(body, "contactName").isEmpty()) {
            ticket.contactName = text(body, "contactName");
        }
        ticket.priority = priority;
        touch(ticket);
        ObjectNode node = ticketJson(ticket);
        ignoredFields(node, body, UPDATE_FIELDS);
        return node;
    }

    private synchronized ObjectNode thread(Client client, String id) {
        Ticket ticket = own(client, id);
        ObjectNode node = MAPPER.createObjectNode();
        node.put("success", true);
        node.put("ticketId", ticket.id);
        node.put("ticketNumber", ticket.number);
        node.put("awaitingClientInput", ticket.awaiting);
        node.put("awaitingInputType", ticket.awaitingType);
        node.put("awaitingPrompt", ticket.awaitingPrompt);
        node.put("count", ticket.messages.size());
        ArrayNode rows = node.putArray("messages");
        ticket.messages.forEach(message -> rows.add(messageJson(message)));
        return node;
    }

    private synchronized ObjectNode reply(Client client, String id, ObjectNode body) {
        Ticket ticket = own(client, id);
        String message = required(body, "message");
        ensureOpen(ticket);
        // A reply is the answer to a request for information.
        if (ticket.awaiting && ticket.awaitingType.equals("INFO")) {
            clearAwaiting(ticket);
        }
        addMessage(ticket, "CLIENT", "reply", message, actor(client, ticket, body));
        return ticketJson(ticket);
    }

    private synchronized ObjectNode approve(Client client, String id) {
        Ticket ticket = awaiting(own(client, id));
        clearAwaiting(ticket);
        ticket.stage = "APPROVED";
        touch(ticket);
        return ticketJson(ticket);
    }

    private synchronized ObjectNode reject(Client client, String id, ObjectNode body) {
        Ticket ticket = awaiting(own(client, id));
        clearAwaiting(ticket);
        ticket.stage = "REJECTED";
        String reason = text(body, "message");
        if (reason.isEmpty()) {
            touch(ticket);
        } else {
            addMessage(ticket, "CLIENT", "rejection", reason, actor(client, ticket, body));
        }
        return ticketJson(ticket);
    }

    private synchronized ObjectNode close(Client client, String id) {
        Ticket ticket = own(client, id);
        ensureOpen(ticket);
        ticket.status = "CLOSED";
        ticket.resolved = true;
        clearAwaiting(ticket);
        touch(ticket);
        return ticketJson(ticket);
    }

    private synchronized ObjectNode cancel(Client client, String id) {
        Ticket ticket = own(client, id);
        if (ticket.resolved || ticket.status.equals("CLOSED")) {
            throw new ApiError(409, "TICKET_CLOSED", "The ticket is already closed", "", ticket.status);
        }
        if (ticket.canceled) {
            throw new ApiError(409, "TICKET_CANCELED", "The ticket is already canceled", "", ticket.status);
        }
        ticket.canceled = true;
        ticket.status = "CANCELED";
        clearAwaiting(ticket);
        touch(ticket);
        return ticketJson(ticket);
    }

    private synchronized ObjectNode rate(Client client, String id, ObjectNode body) {
        Ticket ticket = own(client, id);
        JsonNode score = body.path("score");
        int value = score.isIntegralNumber() ? score.asInt() : 0;
        if (value < 1 || value > 5) {
            throw new ApiError(400, "INVALID_RATING", "score must be between 1 and 5", "score", score.asText(""));
        }
        if (ticket.canceled) {
            throw new ApiError(409, "TICKET_WAS_CANCELED", "A canceled ticket cannot be rated", "", ticket.status);
        }
        if (!ticket.resolved) {
            throw new ApiError(409, "TICKET_NOT_CLOSED", "Only a resolved ticket can be rated", "", ticket.status);
        }
        if (ticket.rated) {
            throw new ApiError(409, "ALREADY_RATED", "The ticket is already rated", "", String.valueOf(ticket.score));
        }
        ticket.rated = true;
        ticket.score = value;
        ticket.comment = text(body, "comment");
        touch(ticket);
        ticket.ratedAt = ticket.updatedAt;

        ObjectNode node = MAPPER.createObjectNode();
        node.put("success", true);
        node.put("ticketNumber", ticket.number);
        node.put("satisfactionScore", ticket.score);
        node.put("satisfactionComment", ticket.comment);
        node.put("ratedAt", stamp(ticket.ratedAt));
        node.put("rated", true);
        node.put("canRate", false);
        node.put("message", "Thank you for rating ticket " + ticket.number);
        return node;
    }

    private synchronized Answer attachment(Client client, String id, String messageId) {
        Ticket ticket = own(client, id);
        if (trim(messageId).isEmpty()) {
            throw new ApiError(400, "MISSING_REQUIRED_FIELD", "messageId is required", "messageId", "");
        }
        for (Message message : ticket.messages) {
            if (message.id.equals(messageId.trim()) && message.attachmentName != null) {
                String type = URLConnection.guessContentTypeFromName(message.attachmentName);
                Answer answer = new Answer(200, message.attachment, type == null ? "application/octet-stream" : type);
                return answer.with("Content-Disposition",
                        "attachment; filename=\"" + message.attachmentName.replace("\"", "'") + "\"");
            }
        }
        throw new ApiError(404, "ATTACHMENT_NOT_FOUND", "That message has no attachment", "messageId", messageId);
    }

    // =========================================================================
    //  State helpers (called with the monitor held)
    // =========================================================================

    private Ticket find(String id) {
        Ticket ticket = tickets.get(id);
        if (ticket == null) {
            throw new ApiError(404, "TICKET_NOT_FOUND", "No ticket " + id, "ticketId", id);
        }
        return ticket;
    }

    /** The ticket, if it belongs to the caller; another client's ticket is "not found". */
    private Ticket own(Client client, String id) {
        Ticket ticket = tickets.get(id);
        if (ticket == null || ticket.owner != client) {
            throw new ApiError(404, "TICKET_NOT_FOUND", "No ticket " + id, "ticketId", id);
        }
        return ticket;
    }

    private static void ensureOpen(Ticket ticket) {
        if (ticket.canceled) {
            throw new ApiError(409, "TICKET_CANCELED", "The ticket was canceled", "", ticket.status);
        }
        if (ticket.status.equals("CLOSED")) {
            throw new ApiError(409, "TICKET_CLOSED", "The ticket is closed", "", ticket.status);
        }
    }

    private static Ticket awaiting(Ticket ticket) {
        if (!ticket.awaiting) {
            throw new ApiError(409, "NOT_AWAITING_INPUT", "The ticket is not waiting on the client", "", ticket.status);
        }
        return ticket;
    }

    private static void clearAwaiting(Ticket ticket) {
        ticket.awaiting = false;
        ticket.awaitingType = "";
        ticket.awaitingPrompt = "";
    }

    /** Appends a message; the ticket's updatedAt moves to the message's time. */
    private Message addMessage(Ticket ticket, String author, String type, String text, String from) {
        Message message = new Message();
        message.id = "MSG-" + (++messageSeq);
        message.author = author;
        message.type = type;
        message.text = text;
        message.from = from;
        touch(ticket);
        message.at = ticket.updatedAt;
        ticket.messages.add(message);
        return message;
    }

    /** Moves updatedAt to now, always strictly later than any earlier stamp, to the millisecond. */
    private void touch(Ticket ticket) {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        lastStamp = now.isAfter(lastStamp) ? now : lastStamp.plusMillis(1);
        ticket.updatedAt = lastStamp;
    }

    private static String actor(Client client, Ticket ticket, ObjectNode body) {
        String email = text(body, "actorEmail");
        return !email.isEmpty() ? email : !ticket.contactName.isEmpty() ? ticket.contactName : client.name;
    }

    private String location(Ticket ticket) {
        return baseUrl() + "/tickets/" + ticket.id;
    }

    // =========================================================================
    //  JSON
    // =========================================================================

    private static ObjectNode ticketJson(Ticket ticket) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("success", true);
        node.put("ticketNumber", ticket.number);
        node.put("ticketId", ticket.id);
        node.put("stage", ticket.stage);
        node.put("ticketStatus", ticket.status);
        node.put("priority", ticket.priority);
        node.put("title", ticket.title);
        node.put("message", ticket.message);
        node.put("contactName", ticket.contactName);
        node.put("contactEmail", ticket.contactEmail);
        node.put("resolved", ticket.resolved);
        node.put("canceled", ticket.canceled);
        node.put("awaitingClientInput", ticket.awaiting);
        node.put("awaitingInputType", ticket.awaitingType);
        node.put("awaitingPrompt", ticket.awaitingPrompt);
        node.put("canRate", ticket.resolved && !ticket.canceled && !ticket.rated);
        node.put("rated", ticket.rated);
        node.put("satisfactionScore", ticket.score);
        node.put("satisfactionComment", ticket.comment);
        node.put("ratedAt", ticket.ratedAt == null ? null : stamp(ticket.ratedAt));
        node.put("createdAt", stamp(ticket.createdAt));
        node.put("updatedAt", stamp(ticket.updatedAt));
        return node;
    }

    private static ObjectNode messageJson(Message message) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put("author", message.author);
        node.put("type", message.type);
        node.put("messageId", message.id);
        node.put("text", message.text);
        node.put("at", stamp(message.at));
        node.put("from", message.from);
        node.put("attachmentAvailable", message.attachmentName != null);
        node.put("attachmentName", message.attachmentName == null ? "" : message.attachmentName);
        return node;
    }

    /** Lists the body's fields this route does not know, as CARE does. */
    private static void ignoredFields(ObjectNode node, ObjectNode body, Set<String> known) {
        ArrayNode ignored = node.putArray("ignoredFields");
        body.fieldNames().forEachRemaining(name -> {
            if (!known.contains(name)) {
                ignored.add(name);
            }
        });
    }

    private static ObjectNode body(byte[] raw) {
        if (raw.length == 0) {
            return MAPPER.createObjectNode();
        }
        try {
            JsonNode node = MAPPER.readTree(raw);
            if (node != null && node.isObject()) {
                return (ObjectNode) node;
            }
        } catch (IOException ignored) {
            // Reported below.
        }
        throw new ApiError(400, "MALFORMED_JSON", "The body is not a JSON object", "", "");
    }

    private static String required(ObjectNode body, String field) {
        String value = text(body, field);
        if (value.isEmpty()) {
            throw new ApiError(400, "MISSING_REQUIRED_FIELD", field + " is required", field, "");
        }
        return value;
    }

    private static String priority(ObjectNode body, String fallback) {
        String value = text(body, "priority");
        if (value.isEmpty()) {
            return fallback;
        }
        if (!PRIORITIES.contains(value.toUpperCase(Locale.ROOT))) {
            throw new ApiError(400, "INVALID_PRIORITY", "priority must be LOW, NORMAL, URGENT or CRITICAL", "priority", value);
        }
        return value.toUpperCase(Locale.ROOT);
    }

    /** Reads updatedSince: Kigali local time (yyyy-MM-dd'T'HH:mm:ss), or a date-time with an offset. */
    private static Instant since(String value) {
        if (value.isEmpty()) {
            return null;
        }
        try {
            return LocalDateTime.parse(value).atZone(KIGALI).toInstant();
        } catch (RuntimeException notLocal) {
            try {
                return OffsetDateTime.parse(value).toInstant();
            } catch (RuntimeException unreadable) {
                throw new ApiError(400, "INVALID_TIMESTAMP", "updatedSince must look like 2026-01-31T14:05:00",
                        "updatedSince", value);
            }
        }
    }

    private static int intParam(Map<String, String> query, String name, int fallback) {
        String value = trim(query.get(name));
        try {
            return value.isEmpty() ? fallback : Integer.parseInt(value);
        } catch (NumberFormatException notANumber) {
            throw new ApiError(400, "INVALID_FILTER", name + " must be a number", name, value);
        }
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? "" : value.asText("").trim();
    }

    private static String stamp(Instant instant) {
        return STAMP.format(instant.atZone(KIGALI));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> toMap(JsonNode node) {
        return MAPPER.convertValue(node, Map.class);
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }

    private static List<String> segments(String rawPath) {
        List<String> list = new ArrayList<>();
        for (String part : (rawPath == null ? "" : rawPath).split("/")) {
            if (!part.isEmpty()) {
                list.add(URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8));
            }
        }
        return list;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    // =========================================================================
    //  Types
    // =========================================================================

    /** A registered desktop client: its API key, TIN, name and flags. */
    private static final class Client {
        String key;
        String tin;
        String name;
        String id;
        boolean blocked;
        boolean registered = true;

        /** Parses {@code key,tin,name[,blocked][,unregistered]}. */
        static Client parse(String spec, int number) {
            String[] parts = spec.split(",");
            if (parts.length < 3 || parts[0].isBlank() || parts[1].isBlank()) {
                throw new IllegalArgumentException("client spec must be key,tin,name[,flags]: " + spec);
            }
            Client client = new Client();
            client.key = parts[0].trim();
            client.tin = parts[1].trim();
            client.name = parts[2].trim();
            client.id = String.format("CLI-%03d", number);
            for (int i = 3; i < parts.length; i++) {
                String flag = parts[i].trim().toLowerCase(Locale.ROOT);
                if (flag.equals("blocked")) {
                    client.blocked = true;
                } else if (flag.equals("unregistered")) {
                    client.registered = false;
                } else if (!flag.isEmpty()) {
                    throw new IllegalArgumentException("unknown client flag '" + flag + "' in " + spec);
                }
            }
            return client;
        }
    }

    /** A ticket and its thread. */
    private static final class Ticket {
        String id;
        String number;
        Client owner;
        /** The create request's body, kept whole. */
        ObjectNode fields;
        String stage = "NEW";
        String status = "OPEN";
        String priority;
        String title;
        String message;
        String contactName;
        String contactEmail;
        boolean resolved;
        boolean canceled;
        boolean awaiting;
        String awaitingType = "";
        String awaitingPrompt = "";
        boolean rated;
        int score;
        String comment = "";
        Instant ratedAt;
        Instant createdAt;
        Instant updatedAt;
        final List<Message> messages = new ArrayList<>();
    }

    /** One thread entry; an attachment is present when attachmentName is not null. */
    private static final class Message {
        String id;
        String author;
        String type;
        String text;
        String from;
        Instant at;
        String attachmentName;
        byte[] attachment;
    }

    /** A refusal in CARE's error shape. */
    private static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final String code;
        final String text;
        final String field;
        final String received;

        ApiError(int status, String code, String text, String field, String received) {
            super(code + ": " + text);
            this.status = status;
            this.code = code;
            this.text = text;
            this.field = field;
            this.received = received == null ? "" : received;
        }

        ObjectNode toJson() {
            ObjectNode node = MAPPER.createObjectNode();
            node.put("success", false);
            node.put("errorCode", code);
            node.put("message", text);
            node.put("field", field);
            node.put("received", received);
            node.putArray("details");
            return node;
        }
    }

    /** One HTTP answer: status, body, content type and extra headers. */
    private static final class Answer {
        final int status;
        final byte[] body;
        final String contentType;
        final Map<String, String> headers = new LinkedHashMap<>();

        Answer(int status, byte[] body, String contentType) {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        static Answer json(int status, JsonNode node) {
            try {
                return new Answer(status, MAPPER.writeValueAsBytes(node), "application/json; charset=utf-8");
            } catch (IOException impossible) {
                throw new IllegalStateException(impossible);
            }
        }

        Answer with(String header, String value) {
            headers.put(header, value);
            return this;
        }
    }
}
