/*
 * Checks AppVersion.isNewer across numeric parts, suffixes, missing parts and input it cannot
 * read.
 */
package cmd.support.app.update;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AppVersionTest {

    @Test
    void comparesDottedPartsAsNumbers() {
        assertTrue(AppVersion.isNewer("2026.07.1", "1.0.0-SNAPSHOT"));
        assertTrue(AppVersion.isNewer("1.10", "1.9"));
        // A missing part counts as 0, so 1.0.1 is newer than 1.0 while 1.0.0 is not.
        assertTrue(AppVersion.isNewer("1.0.1", "1.0"));
        assertFalse(AppVersion.isNewer("1.9", "1.10"));
        assertFalse(AppVersion.isNewer("1.0.0", "1.0"));
        assertFalse(AppVersion.isNewer("", "1.0"));
        // "latest" has no leading digits, so it cannot be read and is never newer; a null
        // installed version is not read either.
        assertFalse(AppVersion.isNewer("latest", "1.0"));
        assertFalse(AppVersion.isNewer("2.0", null));
    }
}
