package cmd.support.app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;

/** Where the desk keeps its files: the database, the log, the settings and the terminal id. */
public final class AppPaths {

    private final Path base;

    public AppPaths(Path base) {
        this.base = base;
    }

    /** The home folder under LOCALAPPDATA on Windows, under the user's home elsewhere. */
    public static AppPaths resolve() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        String localAppData = System.getenv("LOCALAPPDATA");
        // On Windows without LOCALAPPDATA this falls through to the user's home.
        if (os.contains("win") && localAppData != null && !localAppData.isBlank()) {
            return new AppPaths(Paths.get(localAppData, "SupportDesk"));
        }
        return new AppPaths(Paths.get(System.getProperty("user.home"), ".support-desk"));
    }

    public Path base() {
        return base;
    }

    public void ensureDirectories() throws IOException {
        // Does nothing when the folder already exists; it throws if a file sits at that path.
        Files.createDirectories(base);
    }
}
