/*
 * Opens a plain TCP connection to the host and port taken from the support API base url and
 * reports UP with the connect time, or DOWN tagged NET_DOWN when the connect fails; a url with no
 * usable host gives UNKNOWN. Its key "internet" is the one SupportApiProbe reads from the context
 * to skip its HTTP call.
 */
package cmd.support.health;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;

/**
 * Plain TCP reachability to the support host, no HTTP and no authentication.
 *
 * <p>Reachability is answered by the network layer alone; {@link SupportApiProbe} speaks for the
 * service.
 */
public final class InternetProbe implements HealthProbe {

    private static final int TCP_TIMEOUT_MS = 3000;

    @Override
    public String key() {
        return "internet";
    }

    @Override
    public String labelKey() {
        return "V_SUPPORT_INTERNET";
    }

    @Override
    public String subtitleKey() {
        return "V_SUPPORT_SUB_INTERNET";
    }

    @Override
    public ProbeResult run(ProbeContext ctx) {
        String host;
        int port;
        try {
            URI uri = URI.create(ctx.apiBaseUrl());
            host = uri.getHost();
            // A string such as a bare relative path parses without error but has no host; throwing
            // sends it to the same UNKNOWN result as a syntax error.
            if (host == null) {
                throw new IllegalArgumentException("no host");
            }
            port = uri.getPort() > 0 ? uri.getPort() : ("http".equalsIgnoreCase(uri.getScheme()) ? 80 : 443);
        } catch (RuntimeException bad) {
            return ProbeResult.unknown("support URL is not a valid address: " + ctx.apiBaseUrl());
        }

        long started = System.currentTimeMillis();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), TCP_TIMEOUT_MS);
            long tookMs = System.currentTimeMillis() - started;
            return ProbeResult.up("reached " + host + ":" + port)
                    .withTechnical("round trip " + tookMs + " ms")
                    .withLatency(tookMs);
        } catch (Exception e) {
            // Timed on failure too, so a connect timeout shows up as roughly 3000 ms of latency.
            long tookMs = System.currentTimeMillis() - started;
            return ProbeResult.down("cannot reach " + host + ":" + port + " - " + e.getMessage(), "NET_DOWN")
                    .withTechnical("round trip " + tookMs + " ms")
                    .withLatency(tookMs);
        }
    }
}
