package cmd.support.app;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * The desk's settings: {@code support-desk.properties} shipped on the classpath (it may be
 * absent), overridden by {@code support-desk.properties} in the home folder; a system
 * property of the same key wins over both.
 */
public final class AppConfig {

    private static final String FILE_NAME = "support-desk.properties";

    private final Properties shipped;
    private final Properties local;

    private AppConfig(Properties shipped, Properties local) {
        this.shipped = shipped;
        this.local = local;
    }

    public static AppConfig load(AppPaths paths) throws IOException {
        Properties shipped = new Properties();
        // The stream is null when the resource is absent; shipped then stays empty.
        try (InputStream in = AppConfig.class.getResourceAsStream("/" + FILE_NAME)) {
            if (in != null) {
                shipped.load(in);
            }
        }
        Properties local = new Properties();
        Path file = paths.base().resolve(FILE_NAME);
        // A missing home file is allowed, but an unreadable one makes load throw.
        if (Files.exists(file)) {
            try (InputStream in = Files.newInputStream(file)) {
                local.load(in);
            }
        }
        return new AppConfig(shipped, local);
    }

    /** The value in force, or null when no source sets the key. */
    public String get(String key) {
        String property = System.getProperty(key);
        // A blank system property is ignored, yet a blank local value still overrides the shipped
        // one.
        if (property != null && !property.isBlank()) {
            return property;
        }
        String value = local.getProperty(key);
        return value != null ? value : shipped.getProperty(key);
    }

    /** True when the value in force came from the shipped file. */
    public boolean isShipped(String key) {
        String property = System.getProperty(key);
        // This must follow get's order. A local value, even a blank one, means the shipped value
        // is not in force.
        return (property == null || property.isBlank()) && local.getProperty(key) == null
                && shipped.getProperty(key) != null;
    }
}
