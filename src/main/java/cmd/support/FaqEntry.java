package cmd.support;

/** One FAQ answer, as stored in {@code app_support_faq}. */
public class FaqEntry {

    /**
     * Fields start empty, not null, so searching can join and split them without checks.
     */
    public String faqId = "";
    public String langue = "";
    public String category = "";
    public String question = "";
    public String answer = "";
    /** Comma-joined. */
    public String keywords = "";
    /** Comma-joined signal tags the entry answers. */
    public String signalTags = "";
    /**
     * Breaks ties between equal scores in FaqSearch.
     */
    public int helpfulCount;
    /** ISO instant, or empty. */
    public String updatedAt = "";
    /** Set on a synced batch entry that is to be removed. */
    public boolean deleted;
}
