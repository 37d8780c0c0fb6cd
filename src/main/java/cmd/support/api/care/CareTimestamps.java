package cmd.support.api.care;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * The desktop API's clock contract: {@code Africa/Kigali} local time, without
 * an offset.
 *
 * <p>A timestamp is accepted with an explicit offset (or {@code Z}), as a bare
 * date taken at start-of-day, or as an unqualified date-time. The unqualified
 * forms are interpreted as {@code Africa/Kigali} <strong>unconditionally</strong>;
 * the host zone is never used.</p>
 */
public final class CareTimestamps {

    /**
     * A fixed zone is used so that parsing and formatting give the same instants on any host,
     * whatever its default zone.
     */
    public static final ZoneId CARE_ZONE = ZoneId.of("Africa/Kigali");

    /** Sent form: local date-time with a {@code T} separator, no offset, no fraction. */
    private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    private CareTimestamps() {
    }

    /**
     * Parses a CARE timestamp, or returns {@code null} for a blank or
     * unparseable value.
     */
    public static Instant parse(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        String text = value.trim();

        if (hasZone(text)) {
            try {
                return OffsetDateTime.parse(text).toInstant();
            } catch (Exception ignored) {
                return null;
            }
        }
        // A length of 10 selects the bare date form yyyy-MM-dd. For example, "2024-01-31" becomes
        // midnight Kigali time, which is 22:00 UTC on the day before.
        if (text.length() == 10) {
            try {
                return LocalDate.parse(text).atStartOfDay(CARE_ZONE).toInstant();
            } catch (Exception ignored) {
                return null;
            }
        }
        try {
            // Anything unparseable yields null rather than an exception, so a bad timestamp is
            // indistinguishable from an absent one.
            return LocalDateTime.parse(text).atZone(CARE_ZONE).toInstant();
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Formats an instant in CARE's local form, for use as {@code updatedSince}.
     * Returns an empty string for {@code null}.
     */
    public static String format(Instant instant) {
        if (instant == null) {
            return "";
        }
        // This is the inverse of the unqualified branch of parse, so formatting and then parsing
        // an instant gives it back to the second.
        return LOCAL.format(instant.atZone(CARE_ZONE));
    }

    /**
     * True for forms that carry their own zone: {@code Z}, or a numeric offset.
     * The minus sign is sought only in the time portion, never the date, so
     * the date's own hyphens are not mistaken for an offset.
     */
    private static boolean hasZone(String text) {
        // Only an uppercase Z is recognised. A lowercase "z" falls through and fails to parse,
        // returning null.
        if (text.endsWith("Z")) {
            return true;
        }
        int t = text.indexOf('T');
        if (t < 0) {
            return false;
        }
        String time = text.substring(t);
        return time.indexOf('+') >= 0 || time.indexOf('-') >= 0;
    }
}
