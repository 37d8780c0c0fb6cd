/*
 * Serves a manifest and an installer from a loopback HttpServer and checks that
 * UpdateService.checkNow stages the installer in the home's updates folder only when the download
 * matches the manifest's sha256. The manifest is rebuilt on each request from the digest field, so
 * each test sets digest before calling checkNow. A fresh server is started before each test and
 * stopped after it.
 */
package cmd.support.app.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import cmd.support.app.AppPaths;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateServiceTest {

    /**
     * These are the served installer bytes; the first test computes its expected SHA-256 from
     * them.
     */
    private static final byte[] INSTALLER = "installer bytes".getBytes(StandardCharsets.UTF_8);

    @TempDir
    Path home;
    private HttpServer server;
    private String digest;

    @BeforeEach
    void serve() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/installer", exchange -> send(exchange, INSTALLER));
        // The JSON names a version newer than 1.0.0-SNAPSHOT, and its url points back at this
        // server's /installer path.
        server.createContext("/manifest", exchange -> send(exchange, ("{\"version\":\"2026.07.1\","
                + "\"url\":\"" + base() + "/installer\",\"sha256\":\"" + digest + "\"}")
                .getBytes(StandardCharsets.UTF_8)));
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    @Test
    void aNewerVerifiedInstallerIsStaged() throws Exception {
        // The lowercase hex SHA-256 of exactly the bytes that are served.
        digest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(INSTALLER));
        UpdateService updates = new UpdateService(new AppPaths(home), base() + "/manifest", "1.0.0-SNAPSHOT");
        AtomicReference<UpdateManifest> told = new AtomicReference<>();
        // The listener is expected to receive the same manifest that checkNow returns.
        updates.setListener(told::set);

        UpdateManifest staged = updates.checkNow();

        assertNotNull(staged);
        assertEquals(staged, told.get());
        // The staged file's name is taken from fileNameFor, so the test does not depend on how
        // that name is built.
        assertArrayEquals(INSTALLER,
                Files.readAllBytes(home.resolve("updates").resolve(UpdateService.fileNameFor(staged))));
    }

    @Test
    void aChecksumMismatchStagesNothing() throws Exception {
        // A well-formed digest that differs from the installer's, so checkNow must return null.
        digest = "0".repeat(64);
        UpdateService updates = new UpdateService(new AppPaths(home), base() + "/manifest", "1.0.0-SNAPSHOT");

        assertNull(updates.checkNow());
        // The updates folder must exist yet hold nothing, not even a partial download.
        try (var files = Files.list(home.resolve("updates"))) {
            assertFalse(files.findAny().isPresent());
        }
    }

    private String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Sends the whole body with its exact length and then closes the stream, which ends the
     * exchange.
     */
    private static void send(com.sun.net.httpserver.HttpExchange exchange, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
