package cmd.support.app;

import cmd.support.SupportStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

/**
 * The terminal's UUID, minted once and kept both in the store and in a file in the home
 * folder, so a rebuilt database keeps the same terminal.
 */
public final class TerminalIdentity {

    private static final String FILE_NAME = "terminal-id";

    private TerminalIdentity() {
    }

    /** The store's UUID, else the file's, else a new one; it ends up in both. */
    public static String ensure(AppPaths paths, SupportStore store) {
        // When the store and the file both hold valid but different UUIDs, the store wins and the
        // file is rewritten.
        String stored = valid(store.readSetting(SupportStore.KEY_TERMINAL_UUID));
        String fromFile = fromFileOnly(paths);
        String uuid = stored != null ? stored : fromFile != null ? fromFile : UUID.randomUUID().toString();
        // valid() normalises both sides, so a value differing only in case or spacing is not
        // rewritten.
        if (!uuid.equals(stored)) {
            store.writeSetting(SupportStore.KEY_TERMINAL_UUID, uuid, false);
        }
        if (!uuid.equals(fromFile)) {
            try {
                // A failed write is only reported; the store still holds the UUID, and the file is
                // retried next run.
                Files.writeString(file(paths), uuid + System.lineSeparator(), StandardCharsets.UTF_8);
            } catch (IOException e) {
                System.err.println("terminal id: could not write " + file(paths) + " - " + e);
            }
        }
        return uuid;
    }

    /** The UUID kept in the home folder, or null when there is none. */
    public static String fromFileOnly(AppPaths paths) {
        try {
            // A missing or unreadable file gives null. Trimming in valid() removes the line
            // separator written above.
            return valid(Files.readString(file(paths), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    private static Path file(AppPaths paths) {
        return paths.base().resolve(FILE_NAME);
    }

    private static String valid(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Returns the canonical lower-case form, so comparisons see one spelling.
            return UUID.fromString(value.trim()).toString();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
