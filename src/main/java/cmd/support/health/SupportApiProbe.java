/*
 * Sends a GET to the support API base url with redirects off and the body discarded, and grades
 * the status code: 500 or above is DOWN tagged API_DOWN, anything lower is UP, both carrying an
 * http_code fact and the round-trip latency. Any exception is DOWN with API_DOWN and the exception
 * message. It reads the "internet" result recorded earlier in the same context and makes no call
 * when that result is DOWN.
 */
package cmd.support.health;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

/**
 * Sends a GET to the support API base url.
 *
 * <p><em>Any</em> HTTP answer below 500, including 401/403, means the service is running and counts as
 * UP. It is skipped when {@link InternetProbe} already said the network is gone.
 */
public final class SupportApiProbe implements HealthProbe {

    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(4);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(6);

    @Override
    public String key() {
        return "api";
    }

    @Override
    public String labelKey() {
        return "V_SUPPORT_SERVICE";
    }

    @Override
    public String subtitleKey() {
        return "V_SUPPORT_SUB_SERVICE";
    }

    @Override
    public ProbeResult run(ProbeContext ctx) {
        ProbeResult internet = ctx.priorResult("internet");
        // Only DOWN skips the call; a missing internet result or an UNKNOWN one, such as from an
        // unparseable url, still lets this probe try.
        if (internet != null && ProbeResult.DOWN.equals(internet.state())) {
            return ProbeResult.unknown("not probed - no network");
        }

        long started = System.currentTimeMillis();
        try {
            // A fresh client is built on every run, so nothing is kept between health checks.
            HttpClient client = HttpClient.newBuilder()
                    .connectTimeout(CONNECT_TIMEOUT)
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
            HttpRequest request = HttpRequest.newBuilder(URI.create(ctx.apiBaseUrl()))
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<Void> response = client.send(request, HttpResponse.BodyHandlers.discarding());
            long tookMs = System.currentTimeMillis() - started;

            int code = response.statusCode();
            // The boundary is exact: 499 is UP, 500 is DOWN.
            if (code >= 500) {
                return ProbeResult.down("HTTP " + code, "API_DOWN")
                        .withTechnical("round trip " + tookMs + " ms")
                        .withLatency(tookMs)
                        .withFact("http_code", Integer.toString(code));
            }
            return ProbeResult.up("HTTP " + code)
                    .withTechnical("round trip " + tookMs + " ms — any answer means the host is alive")
                    .withLatency(tookMs)
                    .withFact("http_code", Integer.toString(code));
        } catch (Exception e) {
            long tookMs = System.currentTimeMillis() - started;
            // getMessage can be null; String.valueOf turns that into the text "null" instead of
            // failing.
            return ProbeResult.down(String.valueOf(e.getMessage()), "API_DOWN")
                    .withTechnical("round trip " + tookMs + " ms")
                    .withLatency(tookMs);
        }
    }
}
