package cmd.support.app.update;

import cmd.support.app.AppLifecycle;
import cmd.support.app.AppPaths;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.HexFormat;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * The portable core of the support pod's self-updater.
 *
 * <p>It fetches the manifest, decides, downloads and checksums. Running the staged installer is left to
 * whoever listens via {@link #setListener}.
 *
 * <p>Does nothing unless a manifest url is configured: no scheduled check, no outbound call.
 */
public final class UpdateService {

    /** Checked once a day. */
    static final Duration CHECK_INTERVAL = Duration.ofHours(24);

    /**
     * Connect timeout for both manifest and installer requests; the per-request timeouts below
     * bound the whole exchange.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration MANIFEST_TIMEOUT = Duration.ofSeconds(20);
    /**
     * The installer can be up to 400 MB, hence a much longer limit than the manifest's.
     */
    private static final Duration DOWNLOAD_TIMEOUT = Duration.ofMinutes(10);

    /** Caps a runaway or hostile response body. */
    private static final long MAX_DOWNLOAD_BYTES = 400L * 1024 * 1024;

    private final AppPaths paths;
    private final String manifestUrl;
    private final String installedVersion;
    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient http;
    private final ScheduledExecutorService executor;

    /** The version the operator last said "not now" to — never re-prompted for that one. */
    private final AtomicReference<String> declined = new AtomicReference<>("");

    private volatile Consumer<UpdateManifest> listener;

    public UpdateService(AppPaths paths, String manifestUrl, String installedVersion) {
        this.paths = paths;
        this.manifestUrl = manifestUrl == null ? "" : manifestUrl.trim();
        this.installedVersion = installedVersion == null ? "" : installedVersion.trim();
        this.http = HttpClient.newBuilder()
                .connectTimeout(CONNECT_TIMEOUT)
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        // A single thread means checks never overlap; scheduleAtFixedRate waits for a slow check
        // before starting the next.
        this.executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "support-update");
            thread.setDaemon(true); // a pending 24h check must never hold the process open at shutdown
            return thread;
        });
    }

    /** Called with a manifest once a newer, checksum-verified installer has been downloaded and staged. */
    public void setListener(Consumer<UpdateManifest> listener) {
        this.listener = listener;
    }

    /** Starts the scheduled check. A no-op when no update url is configured. */
    public void start(AppLifecycle lifecycle) {
        // Without a manifest url nothing is scheduled and no shutdown hook is registered.
        if (manifestUrl.isEmpty()) {
            return;
        }
        if (lifecycle != null) {
            lifecycle.onShutdown("support-update", executor::shutdownNow);
        }
        // An initial delay of 0 runs the first check right away. The interval is 24 h = 1440
        // minutes.
        executor.scheduleAtFixedRate(this::checkQuietly, 0, CHECK_INTERVAL.toMinutes(), TimeUnit.MINUTES);
    }

    public void stop() {
        executor.shutdownNow();
    }

    /** The operator declined this version. It is not offered again until something newer appears. */
    public void decline(String version) {
        // Only one version is remembered; declining a new one forgets the previous.
        declined.set(version == null ? "" : version.trim());
    }

    /** Always true: this build never applies a PostgreSQL major upgrade. */
    public boolean refusesPostgresMajorUpgrade() {
        return true;
    }

    /**
     * Fetch the manifest and decide. Returns the manifest once its installer is downloaded and verified,
     * otherwise {@code null}.
     */
    UpdateManifest checkNow() {
        UpdateManifest manifest = fetchManifest();
        // An untrusted manifest is dropped before any version comparison or download.
        if (manifest == null || !manifest.isTrusted()) {
            return null;
        }
        if (!manifest.isNewerThan(installedVersion)) {
            return null; // up to date
        }
        // Compared after trimming on both sides, so whitespace cannot defeat the match.
        if (manifest.version.equals(declined.get())) {
            return null; // they said no to this exact version; don't re-prompt
        }
        Path staged = download(manifest);
        if (staged == null) {
            return null; // failed or corrupt — never offer an installer we could not verify
        }
        // Read once into a local, since the volatile field may change between the null check and
        // the call.
        Consumer<UpdateManifest> current = listener;
        if (current != null) {
            try {
                current.accept(manifest);
            } catch (Throwable t) {
                System.err.println("support update: listener failed - " + t);
            }
        }
        return manifest;
    }

    /**
     * Catches Throwable because an exception escaping a scheduleAtFixedRate task cancels all later
     * runs.
     */
    private void checkQuietly() {
        try {
            checkNow();
        } catch (Throwable t) {
            // a customer network that forbids the update host is a normal fact, not an incident
            System.err.println("support update: check failed - " + t);
        }
    }

    /** Retrieves the manifest, or {@code null} if the server is unreachable or does not say anything useful. */
    UpdateManifest fetchManifest() {
        if (manifestUrl.isEmpty()) {
            return null;
        }
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(manifestUrl))
                    .timeout(MANIFEST_TIMEOUT)
                    .header("Accept", "application/json")
                    .GET()
                    .build();
            HttpResponse<byte[]> response = http.send(request, HttpResponse.BodyHandlers.ofByteArray());
            // Redirects are followed first, so this is the final response's status; any other
            // status counts as "no manifest".
            if (response.statusCode() != 200) {
                return null;
            }
            return UpdateManifest.parse(mapper, response.body());
        } catch (InterruptedException e) {
            // Restores the interrupt flag so shutdownNow can still stop the executor thread.
            Thread.currentThread().interrupt();
            return null;
        } catch (Exception unreachable) {
            // an air-gapped customer, a sleeping laptop, a captive portal — all look the same from here
            return null;
        }
    }

    /**
     * Downloads the installer named by {@code manifest} and verifies its SHA-256 before it is kept. A
     * checksum mismatch discards the file and returns {@code null}.
     */
    Path download(UpdateManifest manifest) {
        Path partial = null;
        try {
            Path directory = paths.base().resolve("updates");
            Files.createDirectories(directory);
            // Written under a temporary ".part" name so a half-finished download never carries the
            // installer's name.
            partial = Files.createTempFile(directory, "download-", ".part");

            HttpRequest request = HttpRequest.newBuilder(URI.create(manifest.url))
                    .timeout(DOWNLOAD_TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<InputStream> response =
                    http.send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() != 200) {
                response.body().close();
                Files.deleteIfExists(partial);
                return null;
            }

            String digest;
            try (InputStream in = response.body()) {
                digest = copyAndDigest(in, partial);
            }
            // A null digest means the size cap was hit; it is discarded the same way as a
            // mismatch.
            if (digest == null || !digest.equals(manifest.sha256)) {
                System.err.println("support update: checksum mismatch, discarding the download");
                Files.deleteIfExists(partial);
                return null;
            }

            Path staged = directory.resolve(fileNameFor(manifest));
            // Only a verified file is moved into place; REPLACE_EXISTING overwrites an earlier
            // download of the same version.
            Files.move(partial, staged, StandardCopyOption.REPLACE_EXISTING);
            return staged;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            deleteQuietly(partial);
            return null;
        } catch (Exception failed) {
            System.err.println("support update: download failed - " + failed);
            deleteQuietly(partial);
            return null;
        }
    }

    /** Streams to {@code target}, hashing as it goes. Null if the body outgrows {@link #MAX_DOWNLOAD_BYTES}. */
    private static String copyAndDigest(InputStream in, Path target) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        try (OutputStream out = Files.newOutputStream(target)) {
            int read;
            // Hashing and writing use the same byte counts, so the digest covers exactly what
            // lands on disk.
            while ((read = in.read(buffer)) > 0) {
                total += read;
                // Checked before the write, so at most MAX_DOWNLOAD_BYTES ever reach the file.
                if (total > MAX_DOWNLOAD_BYTES) {
                    return null;
                }
                sha.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
        }
        return HexFormat.of().formatHex(sha.digest());
    }

    /** {@code IshyigaSupportDesk-<version>.<ext>} — the version part keeps successive downloads side by side. */
    static String fileNameFor(UpdateManifest manifest) {
        // Any character outside letters, digits, dot, underscore and hyphen becomes "_", so the
        // version cannot add path separators; "2026/07" becomes "2026_07".
        String safe = manifest.version.replaceAll("[^A-Za-z0-9._-]", "_");
        return "IshyigaSupportDesk-" + safe + installerSuffix();
    }

    private static String installerSuffix() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Java names macOS "Mac OS X", which the "win" test does not catch; any OS that is
        // neither Windows nor Mac gets ".deb".
        if (os.contains("win")) {
            return ".msi";
        }
        if (os.contains("mac")) {
            return ".pkg";
        }
        return ".deb";
    }

    private static void deleteQuietly(Path path) {
        if (path == null) {
            return;
        }
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
        }
    }
}
