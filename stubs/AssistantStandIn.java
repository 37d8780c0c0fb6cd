// STAND-IN: a small local replacement for the assistant gateway, which cannot be had here.
// It is for local runs and tests only; it is NOT the real service and NOT an AI - it answers
// every turn with a short plain line that reflects what was said.
//
// Run: java -cp target/support-desk.jar stubs/AssistantStandIn.java PORT TOKEN
package cmd.support.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An in-memory stand-in for the assistant gateway, listening on 127.0.0.1 only.
 *
 * <p>It answers {@code POST /assistant} as {@code AssistantApiClient} expects: a bearer token,
 * a body {@code {message, phone, name, conversationId?}}, and an answer
 * {@code {ok, reply, conversationId, lines[{from, text}]}} carrying the whole conversation so far.
 * Conversations are kept by id; a turn without a known id starts a new one.</p>
 */
public class AssistantStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String PATH = "/assistant";

    private final String token;
    /** Conversation id to its lines, each line being {from, text}. */
    private final Map<String, List<String[]>> conversations = new HashMap<>();
    private final HttpServer server;

    private AssistantStandIn(HttpServer server, String token) {
        this.server = server;
        this.token = token;
    }

    /** Command line: {@code PORT TOKEN}. Prints the URL, then serves until the process is killed. */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: AssistantStandIn PORT TOKEN");
            System.exit(2);
        }
        AssistantStandIn assistant = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("Assistant stand-in (not the real service) listening on " + assistant.baseUrl());
        System.out.println("  token: " + args[1]);
    }

    /**
     * Starts a stand-in on 127.0.0.1.
     *
     * @param port  the port, or 0 for any free one
     * @param token the bearer token every call must carry
     */
    public static AssistantStandIn start(int port, String token) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        AssistantStandIn assistant = new AssistantStandIn(server, token == null ? "" : token.trim());
        server.createContext(PATH, assistant::handle);
        server.start();
        return assistant;
    }

    /** The URL to use as {@code assistant.api.url}, e.g. {@code http://127.0.0.1:8092/assistant}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    /** Closes the HTTP server. */
    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        ObjectNode answer;
        String path = exchange.getRequestURI().getPath();
        if (!path.equals(PATH) && !path.equals(PATH + "/")) {
            status = 404;
            answer = error("NOT_FOUND", "No route for " + path);
        } else if (!exchange.getRequestMethod().equalsIgnoreCase("POST")) {
            status = 405;
            answer = error("METHOD_NOT_ALLOWED", "Use POST");
        } else if (token.isEmpty() || !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            status = 401;
            answer = error("UNAUTHORIZED", "A valid bearer token is required");
        } else {
            JsonNode body = null;
            try {
                body = MAPPER.readTree(exchange.getRequestBody().readAllBytes());
            } catch (IOException malformed) {
                // Reported below.
            }
            if (body == null || !body.isObject()) {
                status = 400;
                answer = error("BAD_REQUEST", "The body must be a JSON object");
            } else if (text(body, "message").isEmpty()) {
                status = 400;
                answer = error("BAD_REQUEST", "message is required");
            } else {
                // The operator's line is kept exactly as typed.
                answer = turn(body.path("message").asText(), text(body, "name"), text(body, "conversationId"));
            }
        }
        byte[] bytes = MAPPER.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Records one turn and its answer, and returns the whole conversation. */
    private synchronized ObjectNode turn(String message, String name, String conversationId) {
        String id = conversationId;
        List<String[]> lines = conversations.get(id);
        if (lines == null) {
            // No id, or one this stand-in never issued: start a new conversation.
            id = UUID.randomUUID().toString();
            lines = new ArrayList<>();
            conversations.put(id, lines);
        }
        int turn = lines.size() / 2 + 1;
        String reply = "(" + turn + ") " + (name.isEmpty() ? "" : "Thanks, " + name + ". ")
                + "You said: \"" + shorten(message) + "\". "
                + "If this still needs attention, raise a support ticket from the desk so an agent can look at it.";
        lines.add(new String[] {"user", message});
        lines.add(new String[] {"assistant", reply});

        ObjectNode node = MAPPER.createObjectNode();
        node.put("ok", true);
        node.put("reply", reply);
        node.put("conversationId", id);
        ArrayNode array = node.putArray("lines");
        for (String[] line : lines) {
            array.addObject().put("from", line[0]).put("text", line[1]);
        }
        return node;
    }

    private static ObjectNode error(String code, String message) {
        return MAPPER.createObjectNode().put("ok", false).put("errorCode", code).put("message", message);
    }

    private static String shorten(String text) {
        return text.length() <= 120 ? text : text.substring(0, 117) + "...";
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        return value.isMissingNode() || value.isNull() ? "" : value.asText("").trim();
    }
}
