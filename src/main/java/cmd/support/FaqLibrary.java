package cmd.support;

import java.util.List;

/** The FAQ of the local store, searched for the issue at hand. */
public class FaqLibrary {

    private final SupportStore store;

    public FaqLibrary(SupportStore store) {
        this.store = store;
    }

    /** The language's entries ranked by {@link FaqSearch}, at most {@code limit}. */
    public List<FaqSearch.Hit> suggest(String langue, String issueText, List<String> signalTags, int limit) {
        // Only the given language's entries are searched. A limit of zero or less gives an empty
        // list.
        return FaqSearch.rank(store.loadFaq(langue), issueText, signalTags, limit);
    }
}
