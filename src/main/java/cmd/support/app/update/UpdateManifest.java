package cmd.support.app.update;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Locale;

/**
 * What the server says about the newest release. Kept as its own tiny type so the fetch/download logic
 * and the manifest's shape can both be exercised without one dragging the other in.
 */
public final class UpdateManifest {

    /** {@code "2026.07.1"} — compared with {@link AppVersion#isNewer}, never with string compare. */
    public final String version;
    /** Where to download the installer. HTTPS, except for a loopback host (see {@link #isTrusted}). */
    public final String url;
    /** SHA-256 of the installer file, lower-case hex. Verifying it is not optional. */
    public final String sha256;
    /** A message-bundle <em>key</em> for the release notes — the notes are localised, not inline. */
    public final String notesKey;
    /** A build that must not keep running. */
    public final boolean mandatory;

    /**
     * Every field is trimmed and never null, so the checks below can use isEmpty and length
     * without null guards.
     */
    UpdateManifest(String version, String url, String sha256, String notesKey, boolean mandatory) {
        this.version = trim(version);
        this.url = trim(url);
        // Lower-cased with Locale.ROOT because download() compares it by equals against lower-case
        // hex from HexFormat; an upper-case digest in the manifest still matches.
        this.sha256 = trim(sha256).toLowerCase(Locale.ROOT);
        this.notesKey = trim(notesKey);
        this.mandatory = mandatory;
    }

    /**
     * Parses a manifest body. Returns {@code null} rather than throwing: an update server that is
     * returning HTML (a captive portal, a 404 page) must read as "nothing to update", not as an error.
     */
    public static UpdateManifest parse(ObjectMapper mapper, byte[] body) {
        // An empty body reads as "nothing to update", the same as a body that is not JSON.
        if (mapper == null || body == null || body.length == 0) {
            return null;
        }
        try {
            JsonNode root = mapper.readTree(body);
            // A JSON array, string or number parses without error but is not a manifest.
            if (root == null || !root.isObject()) {
                return null;
            }
            UpdateManifest manifest = new UpdateManifest(
                    text(root, "version"),
                    text(root, "url"),
                    text(root, "sha256"),
                    text(root, "notesKey"),
                    root.path("mandatory").asBoolean(false));
            // An incomplete manifest is dropped here, so callers of parse only ever see complete
            // ones or null.
            return manifest.isComplete() ? manifest : null;
        } catch (IOException notJson) {
            return null;
        }
    }

    /** A manifest with no version, no url or a digest of the wrong length cannot represent an update. */
    public boolean isComplete() {
        // 64 is the length of a SHA-256 digest in hex: 32 bytes times 2 characters. Only the
        // length is checked here; isTrusted also checks the characters.
        return !version.isEmpty() && !url.isEmpty() && sha256.length() == 64;
    }

    /**
     * Whether it is safe to download at all: a complete manifest with a hex digest, and an HTTPS url or a
     * plain-http url on a loopback address.
     */
    public boolean isTrusted() {
        if (!isComplete() || !sha256.matches("[0-9a-f]{64}")) {
            return false;
        }
        if (url.regionMatches(true, 0, "https://", 0, 8)) {
            return true;
        }
        return isLoopbackHttp();
    }

    private boolean isLoopbackHttp() {
        return url.regionMatches(true, 0, "http://127.0.0.1", 0, "http://127.0.0.1".length())
                || url.regionMatches(true, 0, "http://[::1]", 0, "http://[::1]".length());
    }

    /** Whether this release is actually newer than the build on the screen. */
    public boolean isNewerThan(String installedVersion) {
        return AppVersion.isNewer(version, installedVersion);
    }

    @Override
    public String toString() {
        return "UpdateManifest[" + version + (mandatory ? " mandatory" : "") + "]";
    }

    private static String text(JsonNode node, String field) {
        JsonNode value = node.path(field);
        // A missing or JSON-null field becomes "", which the constructor keeps as "" and
        // isComplete rejects.
        return value.isMissingNode() || value.isNull() ? "" : value.asText("");
    }

    private static String trim(String value) {
        return value == null ? "" : value.trim();
    }
}
