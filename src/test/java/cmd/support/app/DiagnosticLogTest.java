/*
 * Checks that once DiagnosticLog is installed for a home folder, the file at pathIn(paths) records
 * the start arguments, text printed to System.out, and an exception that escapes a worker thread.
 */
package cmd.support.app;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DiagnosticLogTest {

    @Test
    void theRunsOutputAndItsCrashesLandInTheLog(@TempDir Path home) throws Exception {
        // install and installCrashHandler change JVM-wide streams and the default handler, so the
        // originals are saved here and restored in the finally block before the log is read.
        PrintStream out = System.out;
        PrintStream err = System.err;
        AppPaths paths = new AppPaths(home);
        try {
            DiagnosticLog.install(paths);
            DiagnosticLog.installCrashHandler();
            DiagnosticLog.recordEnvironment(paths, new String[] { "--no-ui" });
            System.out.println("status printed");
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("worker crashed");
            });
            crashing.start();
            // join returns only after the thread has died, and an uncaught exception is handled
            // before that, so the crash is in the log by the time it is read.
            crashing.join();
        } finally {
            System.setOut(out);
            System.setErr(err);
            Thread.setDefaultUncaughtExceptionHandler(null);
        }
        String log = Files.readString(DiagnosticLog.pathIn(paths));
        assertTrue(log.contains("args=[--no-ui]"), log);
        assertTrue(log.contains("status printed"), log);
        assertTrue(log.contains("worker crashed"), log);
    }
}
