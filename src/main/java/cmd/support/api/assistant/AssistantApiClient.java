/*
 * Sends one chat turn to an assistant HTTP endpoint and returns either an AssistantReply or an
 * AssistantApiException carrying a stable error code. The constructor trims the URL and token and
 * validates the URL once. send then checks configuration, builds a JSON body and posts it with a
 * bearer header. It sorts the outcome into a transport failure, a non-2xx status, an unreadable
 * 2xx body, an ok:false envelope, or a usable reply. A single static HttpClient and ObjectMapper
 * are shared by every instance.
 */
package cmd.support.api.assistant;

import cmd.support.api.assistant.dto.AssistantLine;
import cmd.support.api.assistant.dto.AssistantReply;
import cmd.support.api.assistant.dto.AssistantRequest;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Talks to the assistant endpoint so an operator can chat with the support agent
 * from the desk. Authenticates with a bearer token.
 */
public class AssistantApiClient {

    /**
     * Applies on the shared client only while the connection is being established; READ_TIMEOUT is
     * set per request in baseRequest.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(5);
    /** Timeout for a whole assistant turn. */
    static final Duration READ_TIMEOUT = Duration.ofSeconds(45);

    private static final String JSON = "application/json";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * The NORMAL redirect policy follows redirects except from https to http.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /**
     * The raw text is kept so send can quote the bad URL even when endpoint is null.
     */
    private final String endpointUrl;
    private final URI endpoint;
    private final String bearerToken;

    public AssistantApiClient(String endpointUrl, String bearerToken) {
        this.endpointUrl = endpointUrl == null ? "" : endpointUrl.trim();
        this.bearerToken = bearerToken == null ? "" : bearerToken.trim();
        // A null result does not fail construction; send reports it when called.
        this.endpoint = parseEndpoint(this.endpointUrl);
    }

    /**
     * Parses and validates the endpoint. Parsing alone is not enough: {@code URI}
     * accepts {@code localhost:4000} (scheme {@code localhost}) and {@code mailto:a@b} as
     * absolute URIs. Anything that is not an {@code http(s)} URL with a host yields null.
     */
    static URI parseEndpoint(String raw) {
        if (raw == null || raw.isBlank()) return null;
        final URI uri;
        try {
            uri = URI.create(raw.trim());
        } catch (IllegalArgumentException malformed) {
            return null;
        }
        // For example, "localhost:4000" counts as absolute with scheme "localhost" but has no
        // host, so it is rejected here before the scheme check.
        if (!uri.isAbsolute() || uri.getHost() == null || uri.getHost().isBlank()) return null;
        final String scheme = uri.getScheme();
        return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) ? uri : null;
    }

    /**
     * Sends one turn synchronously.
     *
     * @throws AssistantApiException on any failure, with a stable {@code errorCode}
     */
    public AssistantReply send(AssistantRequest req) throws AssistantApiException {
        // This runs before the null-endpoint check, so a blank URL gets the generic message rather
        // than the broken-URL one.
        if (endpointUrl.isEmpty() || bearerToken.isEmpty()) {
            throw AssistantApiException.notConfigured();
        }
        // A URL is set but unusable: report the broken URL itself.
        if (endpoint == null) {
            throw new AssistantApiException(0, AssistantErrorCode.NOT_CONFIGURED,
                    "assistant.api.url is not a usable http(s) URL: " + endpointUrl);
        }

        final ObjectNode body = MAPPER.createObjectNode();
        // A null request still sends message, phone and name, each as an empty string.
        body.put("message", req == null ? "" : nullToEmpty(req.message));
        body.put("phone",   req == null ? "" : nullToEmpty(req.phone));
        body.put("name",    req == null ? "" : nullToEmpty(req.name));
        // Sent only when a conversation is already open.
        if (req != null && req.conversationId != null && !req.conversationId.isBlank()) {
            body.put("conversationId", req.conversationId.trim());
        }
        final byte[] payload;
        try {
            payload = MAPPER.writeValueAsBytes(body);
        } catch (Exception ex) {
            // A serialisation failure reuses MALFORMED_RESPONSE, with status 0 because no request
            // was sent.
            throw new AssistantApiException(0, AssistantErrorCode.MALFORMED_RESPONSE,
                    "The request body could not be serialised");
        }

        final HttpRequest httpRequest = baseRequest()
                .header("Accept", JSON)
                .header("Content-Type", JSON)
                .POST(HttpRequest.BodyPublishers.ofByteArray(payload))
                .build();
        final HttpResponse<byte[]> resp;
        try {
            resp = HTTP.send(httpRequest, HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so that code further up the stack still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw AssistantApiException.network("interrupted", ex);
        } catch (IOException ex) {
            throw AssistantApiException.network(String.valueOf(ex.getMessage()), ex);
        }

        JsonNode parsed = null;
        final byte[] raw = resp.body();
        if (raw != null && raw.length > 0) {
            // An unparseable body stays null, and the status then decides which error it becomes.
            try { parsed = MAPPER.readTree(raw); } catch (IOException ignored) { }
        }
        final int status = resp.statusCode();

        // Non-2xx maps to a coded error; a 2xx without a JSON object body is malformed.
        if (status < 200 || status >= 300) throw readError(status, parsed);
        if (parsed == null || !parsed.isObject()) {
            throw new AssistantApiException(status, AssistantErrorCode.MALFORMED_RESPONSE,
                    "The assistant answered " + status + " without a readable body");
        }
        // 2xx with ok:false is the endpoint's own failure envelope.
        if (!parsed.path("ok").asBoolean(true)) {
            throw new AssistantApiException(status,
                    firstNonBlank(text(parsed, "errorCode"), AssistantErrorCode.SERVICE_ERROR),
                    firstNonBlank(text(parsed, "message"), "The assistant could not answer"));
        }
        return readReply(parsed);
    }

    private HttpRequest.Builder baseRequest() {
        return HttpRequest.newBuilder(endpoint)
                .timeout(READ_TIMEOUT)
                .header("Authorization", "Bearer " + bearerToken);
    }

    private static AssistantApiException readError(int status, JsonNode body) {
        final String serverCode = body != null && body.isObject() ? text(body, "errorCode") : "";
        final String serverMessage = body != null && body.isObject() ? text(body, "message") : "";
        final String code;
        // Exact statuses are tested before the ranges so that 401, 403 and 429 are not classed as
        // BAD_REQUEST. For example, 503 maps to SERVICE_BUSY, and a 3xx that was not followed maps
        // to SERVICE_ERROR.
        if (status == 401 || status == 403) code = AssistantErrorCode.UNAUTHORIZED;
        else if (status == 429)             code = AssistantErrorCode.RATE_LIMITED;
        else if (status >= 500)             code = AssistantErrorCode.SERVICE_BUSY;
        else if (status >= 400)             code = AssistantErrorCode.BAD_REQUEST;
        else                                code = AssistantErrorCode.SERVICE_ERROR;
        // For example, a 404 with body {"errorCode":"X"} and no message yields "The assistant
        // answered 404 (X)".
        final String message = firstNonBlank(serverMessage,
                "The assistant answered " + status + (serverCode.isBlank() ? "" : " (" + serverCode + ")"));
        return new AssistantApiException(status, code, message);
    }

    private static AssistantReply readReply(JsonNode body) {
        final AssistantReply reply = new AssistantReply();
        reply.ok = body.path("ok").asBoolean(true);
        reply.reply = text(body, "reply");
        reply.conversationId = text(body, "conversationId");
        // When "lines" is absent, path returns a missing node that iterates as empty, so
        // reply.lines stays empty.
        for (JsonNode l : body.path("lines")) {
            final AssistantLine line = new AssistantLine();
            line.from = text(l, "from");
            line.text = text(l, "text");
            reply.lines.add(line);
        }
        return reply;
    }

    private static String text(JsonNode node, String field) {
        final JsonNode v = node.path(field);
        // Missing fields and JSON null both become "", while other values are rendered through
        // asText.
        return v.isMissingNode() || v.isNull() ? "" : v.asText("");
    }

    private static String firstNonBlank(String a, String b) {
        // A null or blank first value falls back to b, which may itself be blank.
        return (a != null && !a.isBlank()) ? a : b;
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
