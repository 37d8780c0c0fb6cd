/*
 * Checks FaqSearch.rank over four fixed entries, where typed words, the current signal tags and
 * the helpful count decide the order and the limit cuts the list. ids runs one search and keeps
 * only the FAQ ids in rank order, so each assertion compares orderings.
 */
package cmd.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FaqSearchTest {

    private final List<FaqEntry> entries = List.of(
            entry("printer", "The receipt printer does not print", "printer,paper", "", 5),
            entry("paper", "Paper jams in the printer", "paper,jam", "", 9),
            entry("network", "No internet connection", "router,cable", "NET_DOWN", 1),
            entry("stock", "Stock quantity is wrong", "stock,inventory", "", 50));

    @Test
    void textMatchesRankByWordsThenHelpfulness() {
        // "receipt printer" hits two words of the printer entry but only one of the paper entry,
        // so printer leads even though paper's helpful count is higher, 9 against 5.
        assertEquals(List.of("printer", "paper"), ids("receipt printer", List.of(), 5));
        // With one word each, the tie goes to helpfulness: paper (9) comes before printer (5), and
        // a limit of 1 keeps only paper.
        assertEquals(List.of("paper", "printer"), ids("printer", List.of(), 5));
        assertEquals(List.of("paper"), ids("printer", List.of(), 1));
    }

    @Test
    void aCurrentSignalOutranksTheText() {
        // The network entry matches none of the words but carries the NET_DOWN tag, so it is
        // placed ahead of both text matches.
        assertEquals(List.of("network", "printer", "paper"), ids("receipt printer paper", List.of("NET_DOWN"), 5));
    }

    @Test
    void nothingMatchedGivesNothing() {
        // "does" and "the" both appear in the printer question, yet nothing is expected back, so
        // such common words must not count as hits; LOW_DISK is a tag that no entry carries.
        assertTrue(ids("does the zebra", List.of("LOW_DISK"), 5).isEmpty());
        assertTrue(ids("", List.of(), 5).isEmpty());
    }

    private List<String> ids(String text, List<String> signals, int limit) {
        return FaqSearch.rank(entries, text, signals, limit).stream()
                .map(hit -> hit.entry.faqId).collect(Collectors.toList());
    }

    private static FaqEntry entry(String id, String question, String keywords, String tags, int helpful) {
        FaqEntry entry = new FaqEntry();
        entry.faqId = id;
        entry.question = question;
        entry.keywords = keywords;
        entry.signalTags = tags;
        entry.helpfulCount = helpful;
        return entry;
    }
}
