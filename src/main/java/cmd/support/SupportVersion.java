package cmd.support;

/**
 * The desk's own version banner.
 */
public final class SupportVersion {

    /** Version of the desk. */
    public static final String VERSION = "1.0.0-SNAPSHOT";

    /**
     * User-Agent identifying the desk build.
     */
    public static final String USER_AGENT = "IshyigaSupportDesk/" + VERSION;

    /**
     * Holds only constants and is never instantiated.
     */
    private SupportVersion() { }
}
