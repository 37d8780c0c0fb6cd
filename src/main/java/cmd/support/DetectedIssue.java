package cmd.support;

/** The single clear issue a health snapshot represents, as {@link IssueDetector} finds it. */
public class DetectedIssue {

    /** No issue found: no signal, its own title, category OTHER, severity NORMAL. */
    public static final DetectedIssue NONE = new DetectedIssue("", "V_SUPPORT_ISSUE_NONE",
            "No issue found", "", "OTHER", "NORMAL");

    /** The signal tag that raised it; empty for {@link #NONE}. */
    public final String signalTag;
    /**
     * Key of the translated title; fallbackTitle stands in when no translation exists.
     */
    public final String titleKey;
    /** English title for when no translation is available. */
    public final String fallbackTitle;
    /** The detail of the probe behind it, or empty. */
    public final String detail;
    /** The ticket category it suggests. */
    public final String category;
    /** The ticket severity it suggests. */
    public final String severity;

    /**
     * Nothing here is checked for null, and isPresent would throw on a null signal tag.
     */
    public DetectedIssue(String signalTag, String titleKey, String fallbackTitle, String detail,
                         String category, String severity) {
        this.signalTag = signalTag;
        this.titleKey = titleKey;
        this.fallbackTitle = fallbackTitle;
        this.detail = detail;
        this.category = category;
        this.severity = severity;
    }

    /**
     * Presence rests only on the tag, so an issue built with an empty tag counts as none, whatever
     * its title.
     */
    public boolean isPresent() {
        return !signalTag.isEmpty();
    }
}
