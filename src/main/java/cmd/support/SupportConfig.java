package cmd.support;

import java.util.Locale;
import java.util.Map;

/**
 * Where the care-api client looks for its endpoint and key.
 *
 * <ul>
 *   <li>base URL: in-app override → {@code care.api.base.url} → {@code support.api.base.url}
 *       → {@link #DEFAULT_DESKTOP_BASE_URL}.</li>
 *   <li>API key: {@code care.api.key} → the stored {@code activationToken}.</li>
 *   <li>assigned contact emails: the stored {@code careAssignedEmails} value.</li>
 * </ul>
 *
 * <p>Each key is read from the system property first, then from the environment variable
 * of the same name upper-cased with '.' and '-' replaced by '_'.</p>
 */
public final class SupportConfig {

    /** The gateway the desktop client talks to by default. */
    public static final String DEFAULT_DESKTOP_BASE_URL = "https://helpdesk.example/care/api/desktop";

    public static final String KEY_API_BASE_URL = "care.api.base.url";
    public static final String KEY_API_BASE_URL_FALLBACK = "support.api.base.url";
    /** API key for the care API. */
    public static final String KEY_API_KEY = "care.api.key";

    // ----- AI assistant config -----
    /** Base URL of the assistant gateway. */
    public static final String KEY_ASSISTANT_API_URL = "assistant.api.url";
    /** Optional bearer for the assistant gateway. */
    public static final String KEY_ASSISTANT_API_TOKEN = "assistant.api.token";
    /** "false" disables the assistant. */
    public static final String KEY_ASSISTANT_ENABLED = "assistant.enabled";

    /** Pluggable property reader (production: prop→env; tests: in-memory). */
    @FunctionalInterface
    public interface Reader {
        String get(String key);
    }

    private static final Reader SYSTEM = key -> {
        String v = System.getProperty(key);
        // A blank system property is ignored so the environment variable can still supply the
        // value.
        if (v != null && !v.isBlank()) {
            return v;
        }
        // env: care.api.base.url → CARE_API_BASE_URL
        return System.getenv(key.toUpperCase(Locale.ROOT)
                .replace('.', '_').replace('-', '_'));
    };

    /**
     * Volatile so a reader swapped by use() is seen by other threads without locking.
     */
    private static volatile Reader reader = SYSTEM;
    /** In-app override; wins over props/env. */
    private static volatile String baseUrlOverride;

    private SupportConfig() {
    }

    /** Test/CLI seam: swap the config source (null restores props/env). */
    public static void use(Reader configReader) {
        reader = configReader == null ? SYSTEM : configReader;
    }

    /** Resolved desktop-API base: in-app override → props/env → built-in default. */
    public static String desktopBaseUrl() {
        String override = baseUrlOverride;
        // A blank override counts as unset, which is how setBaseUrlOverride clears it; a non-blank
        // one is trimmed.
        if (override != null && !override.isBlank()) {
            return override.trim();
        }
        String v = read(KEY_API_BASE_URL);
        // read() trims and maps null to "", so a blank property falls through to the fallback key
        // and then the default.
        if (!v.isEmpty()) {
            return v;
        }
        v = read(KEY_API_BASE_URL_FALLBACK);
        return v.isEmpty() ? DEFAULT_DESKTOP_BASE_URL : v;
    }

    /**
     * Sets the base URL override (wins over props/env/default). A null or blank value
     * clears it, so the configured or default URL applies again.
     */
    public static void setBaseUrlOverride(String url) {
        baseUrlOverride = url;
    }

    /** Resolved API key: prop/env wins, else the stored activation token (may be empty). */
    public static String apiKey(Map<String, String> careConfig) {
        String v = read(KEY_API_KEY);
        if (!v.isEmpty()) {
            return v;
        }
        String token = careConfig == null ? null : careConfig.get(SupportStore.KEY_ACTIVATION_TOKEN);
        // The configured key wins even over a stored token; the token is trimmed and missing
        // yields "".
        return token == null ? "" : token.trim();
    }

    /** Assigned contact emails from the stored care config ("" when unset). */
    public static String assignedEmails(Map<String, String> careConfig) {
        String v = careConfig == null ? null : careConfig.get(SupportStore.KEY_ASSIGNED_EMAILS);
        return v == null ? "" : v.trim();
    }

    /** Resolved assistant-gateway base URL ("" when unset). */
    public static String assistantApiUrl() {
        return read(KEY_ASSISTANT_API_URL);
    }

    /** Optional bearer for the assistant gateway ("" when unset). */
    public static String assistantApiToken() {
        return read(KEY_ASSISTANT_API_TOKEN);
    }

    /** True unless explicitly set to "false". */
    public static boolean assistantEnabled() {
        String v = read(KEY_ASSISTANT_ENABLED);
        // Only a case-insensitive "false" disables the assistant; unset or any other value enables
        // it.
        return v.isEmpty() || !v.equalsIgnoreCase("false");
    }

    private static String read(String key) {
        String v;
        try {
            v = reader.get(key);
        } catch (Throwable ignored) {
            return ""; // a failing reader counts as unset
        }
        return v == null ? "" : v.trim();
    }
}
