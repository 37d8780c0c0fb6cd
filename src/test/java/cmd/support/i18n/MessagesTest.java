/*
 * Checks that the message bundle covers the code. It scans every .java file under src/main/java
 * for quoted V_ keys and asserts that each one has non-blank text in the root-locale bundle. It
 * also checks that Messages built with an unrecognised language code returns the same text as that
 * bundle.
 */
package cmd.support.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

    /**
     * Group 1 is the key without its quotes; only uppercase letters, digits and underscores may
     * follow V_, so "V_SUPPORT_TITLE" matches but "V_title" or an unquoted V_SUPPORT_TITLE does
     * not.
     */
    private static final Pattern KEY = Pattern.compile("\"(V_[A-Z0-9_]+)\"");

    /**
     * Locale.ROOT loads the base bundle with no language suffix, which these tests treat as the
     * English text.
     */
    private static final ResourceBundle ENGLISH =
            ResourceBundle.getBundle("cmd.support.i18n.messages", Locale.ROOT);

    @Test
    void everyKeyInTheCodeHasEnglishText() throws IOException {
        Set<String> keys = keysInCode(Paths.get("src/main/java"));
        // Without this guard, an empty key set would let the loop below pass with nothing checked.
        assertFalse(keys.isEmpty(), "no V_ keys found under src/main/java");

        Set<String> missing = new TreeSet<>();
        for (String key : keys) {
            // A missing key comes back from text as "", so absent and blank entries end up in the
            // same report.
            if (text(key).isBlank()) {
                missing.add(key);
            }
        }
        assertTrue(missing.isEmpty(), "keys without English text: " + missing);
    }

    @Test
    void unknownLanguageFallsBackToEnglish() {
        assertEquals(ENGLISH.getString("V_SUPPORT_TITLE"), new Messages("XYZ").t("V_SUPPORT_TITLE"));
    }

    /** Every "V_..." literal outside comment lines, so javadoc examples do not count. */
    private static Set<String> keysInCode(Path root) throws IOException {
        // Sources are collected before reading so the directory stream is closed by
        // try-with-resources before any file is opened.
        List<Path> sources;
        try (Stream<Path> walk = Files.walk(root)) {
            sources = walk.filter(p -> p.toString().endsWith(".java")).collect(Collectors.toList());
        }
        Set<String> keys = new TreeSet<>();
        for (Path source : sources) {
            for (String line : Files.readAllLines(source, StandardCharsets.UTF_8)) {
                String code = line.trim();
                if (code.startsWith("//") || code.startsWith("*") || code.startsWith("/*")) {
                    continue;
                }
                Matcher m = KEY.matcher(code);
                // A line may hold several keys, so every match is taken and not only the first.
                while (m.find()) {
                    keys.add(m.group(1));
                }
            }
        }
        return keys;
    }

    private static String text(String key) {
        try {
            return ENGLISH.getString(key);
        } catch (MissingResourceException e) {
            // getString throws MissingResourceException for an absent key, and here that becomes
            // the same blank result as empty text.
            return "";
        }
    }
}
