package cmd.support.health;

import cmd.support.SupportStore;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Everything a probe may look at, including the results earlier probes in the same run recorded — the
 * API probe backs down when the internet probe has already said the network is gone.
 */
public final class ProbeContext {

    private final SupportStore store;
    private final String apiBaseUrl;
    private final String appVersion;
    private final String terminalId;
    private final Path dataDir;
    /**
     * Concurrent so probes that record and read results from different threads see a consistent
     * map.
     */
    private final Map<String, ProbeResult> prior = new ConcurrentHashMap<>();

    public ProbeContext(SupportStore store, String apiBaseUrl, String appVersion, String terminalId,
                        Path dataDir) {
        this.store = store;
        this.apiBaseUrl = apiBaseUrl == null ? "" : apiBaseUrl;
        this.appVersion = appVersion == null ? "" : appVersion;
        this.terminalId = terminalId == null ? "" : terminalId;
        // Falls back to the working directory so dataDir() is never null.
        this.dataDir = dataDir != null ? dataDir : Paths.get(System.getProperty("user.dir", "."));
    }

    /** May be {@code null} in degraded mode. */
    public SupportStore store() {
        return store;
    }

    public String apiBaseUrl() {
        return apiBaseUrl;
    }

    public String appVersion() {
        return appVersion;
    }

    public String terminalId() {
        return terminalId;
    }

    public Path dataDir() {
        return dataDir;
    }

    /** The result an earlier probe in this run reported, or {@code null} if it has not run yet. */
    public ProbeResult priorResult(String probeKey) {
        return prior.get(probeKey);
    }

    public void recordResult(String probeKey, ProbeResult result) {
        // Null keys or results are ignored instead of thrown, since ConcurrentHashMap rejects
        // nulls.
        if (probeKey != null && result != null) {
            prior.put(probeKey, result);
        }
    }
}
