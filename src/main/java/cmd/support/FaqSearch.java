package cmd.support;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Ranks FAQ entries for an issue text and the current signal tags: each word of the text
 * found in an entry's question or keywords counts once, a current signal among the entry's
 * tags counts far more, and ties go to the more helpful entry. An entry that matches neither
 * is left out.
 */
public final class FaqSearch {

    /** What one current signal among an entry's tags is worth, against one for a word. */
    static final int SIGNAL_BOOST = 10;

    /** Words too common to tell entries apart. */
    private static final Set<String> COMMON = Set.of("the", "and", "for", "not", "does", "with",
            "this", "that", "are", "was", "can", "has", "have", "from", "you", "your", "but");

    /** One ranked entry. */
    public static final class Hit {
        public final FaqEntry entry;
        public final int score;

        Hit(FaqEntry entry, int score) {
            this.entry = entry;
            this.score = score;
        }
    }

    private FaqSearch() {
    }

    /** The best entries first, at most {@code limit}. */
    public static List<Hit> rank(List<FaqEntry> entries, String issueText, List<String> signalTags,
                                 int limit) {
        Set<String> words = words(issueText);
        List<Hit> hits = new ArrayList<>();
        for (FaqEntry entry : entries) {
            // This is a substring match, so "print" also hits "printer". A word scores at most
            // once per entry, however often it appears.
            String haystack = (entry.question + " " + entry.keywords).toLowerCase(Locale.ROOT);
            int score = 0;
            for (String word : words) {
                if (haystack.contains(word)) {
                    score++;
                }
            }
            // Each current tag adds 10, so two words plus one signal score 12. A null tag list
            // adds nothing.
            for (String tag : SupportStore.splitTags(entry.signalTags)) {
                if (signalTags != null && signalTags.contains(tag)) {
                    score += SIGNAL_BOOST;
                }
            }
            if (score > 0) {
                hits.add(new Hit(entry, score));
            }
        }
        // List.sort is stable, so entries equal on both score and helpfulness keep their stored
        // order.
        hits.sort(Comparator.comparingInt((Hit hit) -> hit.score).reversed()
                .thenComparing(Comparator.comparingInt((Hit hit) -> hit.entry.helpfulCount).reversed()));
        // The limit is clamped to 0..size. The copy keeps the returned list apart from the sorted
        // one.
        return new ArrayList<>(hits.subList(0, Math.min(Math.max(0, limit), hits.size())));
    }

    private static Set<String> words(String text) {
        Set<String> words = new LinkedHashSet<>();
        if (text != null) {
            // Splitting on anything that is neither a letter nor a digit can yield an empty
            // leading word. The length check drops it, along with two-letter words. The set counts
            // a repeated word once.
            for (String word : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")) {
                if (word.length() >= 3 && !COMMON.contains(word)) {
                    words.add(word);
                }
            }
        }
        return words;
    }
}
