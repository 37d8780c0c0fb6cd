package cmd.support.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message lookup over the {@code cmd/support/i18n/messages*.properties}
 * resource bundles.
 *
 * <p>Lookup tries the configured language, then English. A key missing from
 * both is rendered as readable text rather than shown as the raw key.
 */
public final class Messages implements Translator
{
    /**
     * Base name of the properties bundles; a language file adds a suffix such as _fr to it.
     */
    private static final String BUNDLE = "cmd.support.i18n.messages";

    /** Supported languages, labels and ISO 639-1 codes. */
    private static final String[][] CODES =
    {
        { "ANG", "en" },
        { "KIN", "rw" },
        { "FRA", "fr" },
        { "POR", "pt" },
        { "SPA", "es" },
        { "SWA", "sw" }
    };

    private final ResourceBundle bundle;
    private final ResourceBundle english;

    /** Resolves messages for the {@code LANGUE} setting, defaulting to English. */
    public Messages(final String langue)
    {
        // A language without its own file resolves to the base bundle, so lookup in this bundle
        // may already return base-bundle text.
        this.bundle = load(localeOf(langue));
        // Kept separately so a key missing from the chosen language can still come from English
        // before being humanised.
        this.english = load(Locale.ENGLISH);
    }

    /** Maps a {@code LANGUE} label or ISO code to a locale; English otherwise. */
    public static Locale localeOf(final String langue)
    {
        if (langue == null || langue.isBlank())
            return Locale.ENGLISH;
        // Labels and codes are compared case-insensitively after trimming, so " fra " and "FR"
        // both resolve to French.
        final String needle = langue.trim();
        for (final String[] row : CODES)
        {
            if (row[0].equalsIgnoreCase(needle) || row[1].equalsIgnoreCase(needle))
                return Locale.forLanguageTag(row[1]);
        }
        // An unknown label falls back to English instead of failing, so a mistyped setting still
        // gives readable text.
        return Locale.ENGLISH;
    }

    /**
     * Returns the translated text for {@code key}. Lookup falls back
     * language-then-English; a key absent everywhere degrades to a readable
     * rendering of the key, and a blank or null key to the empty string.
     */
    @Override
    public String t(final String key)
    {
        if (key == null || key.isBlank())
            return "";
        // Either bundle may be null when no properties file is found; lookup then returns null and
        // the next step applies.
        String text = lookup(bundle, key);
        if (text == null)
            text = lookup(english, key);
        // For example, a missing "V_ASSIST_BUSY" is shown as "ASSIST BUSY".
        return text != null ? text : humanise(key);
    }

    /**
     * The last line of defence: render an untranslated key as readable text
     * (strip any {@code V_} prefix, {@code _} to space) instead of leaking the
     * raw token.
     */
    static String humanise(final String key)
    {
        // Only one leading "V_" is stripped, so "V_V_X" becomes "V X".
        final String base = key.startsWith("V_") ? key.substring(2) : key;
        return base.replace('_', ' ');
    }

    private static String lookup(final ResourceBundle rb, final String key)
    {
        if (rb == null)
            return null;
        try
        {
            // getString throws on an absent key; the catch turns that into null so the caller can
            // fall back.
            return rb.getString(key);
        }
        catch (final MissingResourceException absent)
        {
            return null;
        }
    }

    private static ResourceBundle load(final Locale locale)
    {
        try
        {
            // No fallback to the machine's default locale: a language without
            // its own file resolves to the base bundle instead.
            return ResourceBundle.getBundle(BUNDLE, locale,
                ResourceBundle.Control.getNoFallbackControl(
                    ResourceBundle.Control.FORMAT_PROPERTIES));
        }
        catch (final MissingResourceException missing)
        {
            // Last resort: the base bundle; null when even that is missing.
            try
            {
                // Locale.ROOT with no fallback loads only the base file, with no language suffix.
                return ResourceBundle.getBundle(BUNDLE, Locale.ROOT,
                    ResourceBundle.Control.getNoFallbackControl(
                        ResourceBundle.Control.FORMAT_PROPERTIES));
            }
            catch (final MissingResourceException none)
            {
                return null;
            }
        }
    }
}
