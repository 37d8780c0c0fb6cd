package cmd.support.i18n;

/**
 * The message-lookup contract, implemented by {@link Messages}. It looks a
 * message key up and nothing more.
 */

public interface Translator
{
    /** Returns the message text for {@code key}. */
    String t(String key);
}
