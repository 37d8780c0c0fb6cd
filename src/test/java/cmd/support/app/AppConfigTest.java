/*
 * Checks the three layers that AppConfig.load merges for one home folder: a JVM system property
 * first, then support-desk.properties in that home, then the shipped file under the test
 * resources. It also checks how isShipped tells apart a value that still comes from the shipped
 * file.
 */
package cmd.support.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    @Test
    void systemPropertyBeatsTheHomeFileWhichBeatsTheShippedOne(@TempDir Path home) throws Exception {
        // The shipped file is src/test/resources/support-desk.properties.
        Files.writeString(home.resolve("support-desk.properties"),
                "test.local=home\ntest.property=home\n");
        // This is a JVM-wide property, so the finally block clears it and later tests do not see
        // it.
        System.setProperty("test.property", "system");
        try {
            AppConfig config = AppConfig.load(new AppPaths(home));
            assertEquals("system", config.get("test.property"));
            assertEquals("home", config.get("test.local"));
            assertEquals("shipped", config.get("test.shipped"));
            assertNull(config.get("test.absent"));
            // test.shipped is set only in the shipped file, so isShipped is true for it; the keys
            // set in the home file or as a property give false.
            assertTrue(config.isShipped("test.shipped"));
            assertFalse(config.isShipped("test.local"));
            assertFalse(config.isShipped("test.property"));
        } finally {
            System.clearProperty("test.property");
        }
    }
}
