package cmd.support.ui;

import cmd.support.api.care.CareApiException;
import cmd.support.i18n.Translator;
import cmd.support.service.TicketState;

import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

/**
 * Presentation-only formatting shared by the Issue & Care flows.
 *
 * <p>Nothing here decides anything: it only turns states, errors and times into words, colours and
 * relative times.
 */
public final class CareFormat {

    /** Day/month with a 24-hour clock, in the system time zone. */
    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

    private CareFormat() {}

    /** Absolute timestamp for a record. */
    public static String clock(Instant instant) {
        return instant == null ? "" : CLOCK.format(instant);
    }

    /** Relative age for a record, in minutes, hours or days. Presentation only. */
    public static String age(Instant since, Translator translator) {
        if (since == null) {
            return "";
        }
        // A timestamp in the future gives a negative count and so reads as now.
        long minutes = Duration.between(since, Instant.now()).toMinutes();
        if (minutes < 1) {
            return translator.t("V_CARE_AGE_NOW");
        }
        if (minutes < 60) {
            return minutes + " " + translator.t("V_CARE_AGE_MIN");
        }
        // Hours are used up to 47, then whole days; 2,900 minutes is 48 hours and shows as 2 days.
        long hours = minutes / 60;
        if (hours < 48) {
            return hours + " " + translator.t("V_CARE_AGE_HOUR");
        }
        // Integer division truncates, so 71 hours reads as 2 days.
        return (hours / 24) + " " + translator.t("V_CARE_AGE_DAY");
    }

    /** Colours the pill by state; states without a colour of their own use the accent. */
    public static StatusPill statePill(TicketState state, Translator translator) {
        // The state must be non-null; the switch and label lookup both dereference it.
        String label = translator.t(state.labelKey);
        switch (state) {
            case ACTION_NEEDED:
                return new StatusPill(label, SupportTheme.WARN, SupportTheme.WARN_SOFT);
            case CLOSED:
                return new StatusPill(label, SupportTheme.OK, SupportTheme.OK_SOFT);
            case WITHDRAWN:
                return new StatusPill(label, SupportTheme.TEXT_MUTED, SupportTheme.SUBTLE_BG);
            default:
                return new StatusPill(label, SupportTheme.ACCENT, SupportTheme.ACCENT_SOFT);
        }
    }

    /**
     * Map an API failure to caller-facing copy. Keyed on the machine error code so the client
     * never branches on message text.
     */
    public static String messageFor(CareApiException failure, Translator translator) {
        if (failure == null) {
            return "";
        }
        // Any unlisted code, including a new one from the server, falls back to the generic
        // failure text.
        switch (failure.errorCode) {
            case "TIN_NOT_REGISTERED":
                return translator.t("V_CARE_NOT_REGISTERED");
            case "CLIENT_BLOCKED":
                return translator.t("V_CARE_ACCOUNT_BLOCKED");
            // Key and tax-identifier errors share one configuration message since the caller
            // cannot correct them.
            case "INVALID_API_KEY":
            case "MISSING_TIN_HEADER":
            case "INVALID_TIN":
            case "TIN_MISMATCH":
                return translator.t("V_CARE_CONFIG_ERROR");
            case "LOCAL_STORE_FAILED":
                return translator.t("V_CARE_SAVE_FAILED");
            case "TICKET_CLOSED":
            case "TICKET_CANCELED":
                return translator.t("V_CARE_CLOSED_NO_REPLY");
            case "ALREADY_RATED":
                return translator.t("V_CARE_RATE_LOCKED");
            case "ATTACHMENT_FAILED":
                return translator.t("V_CARE_DOWNLOAD_FAILED");
            case "CLIENT_LOOKUP_UNAVAILABLE":
            case "DATABASE_UNAVAILABLE":
            case "NETWORK_UNAVAILABLE":
                return translator.t("V_CARE_UNREACHABLE");
            default:
                return translator.t("V_SUPPORT_FAILED");
        }
    }
}
