package cmd.support.api.care.dto;

import java.util.Locale;

/** Ticket priorities, as CARE and the local schema spell them. */
public enum CarePriority {
    LOW, NORMAL, URGENT, CRITICAL;

    /** Case and spaces ignored; null for a blank or unknown value, which keeps the local one. */
    public static CarePriority fromString(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        // Only spaces are removed, so " Urgent " matches but "VERY_URGENT" or a tab does not.
        String name = value.replace(" ", "").toUpperCase(Locale.ROOT);
        for (CarePriority priority : values()) {
            if (priority.name().equals(name)) {
                return priority;
            }
        }
        return null;
    }
}
