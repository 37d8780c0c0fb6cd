package cmd.support.app;

import cmd.support.SupportStore;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/** One desk booted the way {@link SupportDeskApp} boots it, shared by the tests of a run. */
public final class DeskFixture {

    private static AppPaths paths;
    private static SupportStore store;

    private DeskFixture() {
    }

    /** The booted store; its server stops with the JVM. */
    public static synchronized SupportStore store() {
        if (store == null) {
            try {
                // A fresh temporary home for each JVM run.
                paths = new AppPaths(Files.createTempDirectory("support-desk-test"));
                paths.ensureDirectories();
                store = SupportDeskApp.boot(paths, AppConfig.load(paths), new AppLifecycle()).store();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return store;
    }

    public static Path home() {
        // Boots first so that paths is set.
        store();
        return paths.base();
    }
}
