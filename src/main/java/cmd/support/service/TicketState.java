package cmd.support.service;

import cmd.support.SupportTicket;

/**
 * The state a ticket shows in the list, derived from the {@link SupportTicket} flags and
 * expressed as a translation key.
 */
public enum TicketState {

    WITHDRAWN("V_CARE_STATE_WITHDRAWN", false),
    CLOSED("V_CARE_STATE_CLOSED", false),
    /**
     * The only prominent state, marking tickets that wait on the client.
     */
    ACTION_NEEDED("V_CARE_STATE_ACTION", true),
    IN_PROGRESS("V_CARE_STATE_PROGRESS", false);

    /** The {@code V_CARE_STATE_*} key, resolved against the caller's {@code Translator}. */
    public final String labelKey;

    /** Whether the state is shown prominently. */
    public final boolean prominent;

    TicketState(String labelKey, boolean prominent) {
        this.labelKey = labelKey;
        this.prominent = prominent;
    }

    public static TicketState of(SupportTicket ticket) {
        // A null ticket shows as in progress.
        if (ticket == null) {
            return IN_PROGRESS;
        }
        // The order of checks is the precedence: withdrawn wins over closed, and both win over a
        // pending client action.
        if (ticket.canceled) {
            return WITHDRAWN;
        }
        if (ticket.resolved) {
            return CLOSED;
        }
        if (ticket.awaitingClientInput) {
            return ACTION_NEEDED;
        }
        return IN_PROGRESS;
    }
}
