package cmd.support.api.assistant.dto;

import java.util.Locale;

/** One transcript entry: who said it, and what was said. */
public class AssistantLine {

    public String from = "";
    public String text = "";

    public AssistantLine() { }

    public AssistantLine(String from, String text) {
        this.from = from == null ? "" : from;
        this.text = text == null ? "" : text;
    }

    /** True for the client's own words, whatever case the endpoint answered with. */
    public boolean isFromClient() {
        // Trimmed and lower-cased with ROOT so " User " matches; any other sender counts as the
        // assistant.
        final String f = from == null ? "" : from.trim().toLowerCase(Locale.ROOT);
        return f.equals("user") || f.equals("client") || f.equals("customer") || f.equals("me");
    }
}
