package cmd.support.health;

import java.io.File;
import java.net.InetAddress;

/**
 * Reports where this terminal is and how much disk room it has.
 */
public final class HostProbe implements HealthProbe {

    private static final long LOW_DISK_MB = 500;

    @Override
    public String key() {
        return "terminal";
    }

    @Override
    public String labelKey() {
        return "V_SUPPORT_TERMINAL";
    }

    @Override
    public String subtitleKey() {
        return "V_SUPPORT_SUB_TERMINAL";
    }

    @Override
    public ProbeResult run(ProbeContext ctx) {
        String os = System.getProperty("os.name", "") + " " + System.getProperty("os.version", "");
        String javaVersion = System.getProperty("java.version", "");
        String host = resolveHostName();
        long freeDiskMb = usableSpaceMb(ctx);

        ProbeResult r = ProbeResult.up(host + " - " + freeDiskMb + " MB free")
                .withTechnical(os + ", Java " + javaVersion + ", terminal " + ctx.terminalId())
                .withFact("host_name", host)
                .withFact("os", os)
                .withFact("java", javaVersion)
                .withFact("free_disk_mb", Long.toString(freeDiskMb));

        // -1 means the space could not be measured, so only a value from 0 up to under 500 MB gets
        // the tag.
        if (freeDiskMb >= 0 && freeDiskMb < LOW_DISK_MB) {
            r = r.withTag("LOW_DISK");
        }
        return r;
    }

    private static long usableSpaceMb(ProbeContext ctx) {
        try {
            // walk up to an extant ancestor, as the data directory does not have to exist yet
            File existing = ctx.dataDir().toFile();
            // Stops at the filesystem root, whose parent is null; the current directory is the
            // last fallback.
            while (existing != null && !existing.exists()) {
                existing = existing.getParentFile();
            }
            long bytes = (existing != null ? existing : new File(".")).getUsableSpace();
            // Integer division rounds down: 1,572,864 bytes gives 1 MB.
            return bytes / (1024 * 1024);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static String resolveHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            // Environment variable fallback for Windows, used when local host lookup fails.
            String env = System.getenv("COMPUTERNAME");
            return (env != null && !env.isBlank()) ? env : "unknown-host";
        }
    }
}
