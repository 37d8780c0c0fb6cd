package cmd.support.app;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Arrays;

/**
 * The desk's log file in the home folder: everything the program prints goes there too,
 * and so does any crash.
 */
public final class DiagnosticLog {

    private static final String FILE_NAME = "support-desk.log";

    private static PrintStream log;

    private DiagnosticLog() {
    }

    public static Path pathIn(AppPaths paths) {
        return paths.base().resolve(FILE_NAME);
    }

    /** Copies standard output and error into the log file, appending across runs. */
    public static synchronized void install(AppPaths paths) {
        // A second call returns at once, so the streams are never wrapped twice.
        if (log != null) {
            return;
        }
        try {
            Files.createDirectories(paths.base());
            // Opened in append mode with autoflush, so each run adds to the file and lines reach
            // it as they are printed.
            log = new PrintStream(new FileOutputStream(pathIn(paths).toFile(), true), true,
                    StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Output stays on the console only and log stays null, so recordEnvironment does
            // nothing. A later call tries again.
            System.err.println("diagnostic log unavailable at " + pathIn(paths) + " - " + e);
            return;
        }
        // System.out is read before being replaced, so the tee writes to the original console, not
        // to itself.
        System.setOut(new PrintStream(new Tee(System.out, log), true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(new Tee(System.err, log), true, StandardCharsets.UTF_8));
    }

    /** Any exception no thread caught is written out with its stack trace. */
    public static void installCrashHandler() {
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            System.err.println("CRASH in thread " + thread.getName() + ": " + error);
            // After install this goes through the tee on System.err, so the trace also lands in
            // the log.
            error.printStackTrace();
        });
    }

    /** Heads this run's part of the log with what it runs on; the console does not see it. */
    public static synchronized void recordEnvironment(AppPaths paths, String[] args) {
        if (log == null) {
            return;
        }
        // The blank line separates this run from the previous one in the appended file.
        log.println();
        log.println("=== run started " + Instant.now() + " args=" + Arrays.toString(args));
        log.println("    java " + System.getProperty("java.version") + ", "
                + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                + System.getProperty("os.arch") + ", user " + System.getProperty("user.name")
                + ", home " + paths.base());
    }

    public static void fatal(String message, Throwable cause) {
        System.err.println("FATAL: " + message);
        if (cause != null) {
            cause.printStackTrace();
        }
        System.err.flush();
    }

    /** Writes everything to two streams. */
    private static final class Tee extends OutputStream {
        private final OutputStream first;
        private final OutputStream second;

        Tee(OutputStream first, OutputStream second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public void write(int b) throws IOException {
            // Console first: if that write throws, the log misses the byte.
            first.write(b);
            second.write(b);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            first.write(bytes, offset, length);
            second.write(bytes, offset, length);
        }

        @Override
        public void flush() throws IOException {
            first.flush();
            second.flush();
        }
    }
}
