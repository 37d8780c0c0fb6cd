package cmd.support.service;

import cmd.support.api.care.CareApiClient;
import cmd.support.api.care.CareApiException;
import cmd.support.api.care.CareErrorCode;
import cmd.support.api.care.dto.PingResponse;

/**
 * Whether the CARE portal will accept work for this company, decided by a ping.
 *
 * <p>The ping answers in two facts:
 * <ul>
 *   <li>a refusal from the ping is reported through the failure it carries.</li>
 *   <li>success carries a lookup status; {@code canCreateTickets} decides whether a found
 *       client may file.</li>
 * </ul>
 *
 * <p>Before the module has been activated no ping is sent.
 */
public class CareGate {

    /** What the owner should be sent to do next. */
    public enum GateState {
        /** CARE answered and accepts this tin. */
        READY,
        /** The tin has never been activated, so there is nothing to ping with. */
        NOT_ACTIVATED,
        /** The module is switched off, or CARE refused this client. */
        BLOCKED,
        /** No usable answer yet. Retry later. */
        UNREACHABLE
    }

    /**
     * Fixed for the gate's lifetime; every state check tests it first, so a disabled gate is
     * BLOCKED and never pings.
     */
    private final boolean enabled;
    private volatile boolean activated;
    private volatile PingResponse ping;
    private volatile CareApiException failure;
    private volatile boolean checked;

    public CareGate(boolean enabled) {
        this(enabled, true);
    }

    /**
     * The one-argument constructor treats the module as already activated.
     */
    public CareGate(boolean enabled, boolean activated) {
        this.enabled = enabled;
        this.activated = activated;
    }

    /**
     * Record the activation state and throw away whatever was known before, so an
     * answer cached under the old state is not shown after it changed.
     */
    public void setActivated(boolean activated) {
        this.activated = activated;
        // Cleared together so no answer from before the change survives, and checked drops back so
        // the message says "checking" until the next ping.
        this.ping = null;
        this.failure = null;
        this.checked = false;
    }

    public boolean isActivated() {
        return activated;
    }

    /**
     * True once CARE has actually been asked. Distinguishes "not yet checked" (show a
     * wait) from "checked and unavailable" (show the reason) - both are {@link #isReady()
     * false}.
     */
    public boolean checked() {
        return checked;
    }

    /** Ping CARE when the module is enabled and activated; otherwise do nothing. */
    public void refresh(CareApiClient client) {
        if (!enabled || !activated) {
            return;
        }
        try {
            // Exactly one of ping and failure is set after a refresh, so readers can trust
            // whichever is non-null.
            this.ping = client.ping();
            this.failure = null;
        } catch (CareApiException e) {
            this.ping = null;
            this.failure = e;
        } finally {
            // Set in finally so even an unchecked exception from the client counts as asked,
            // leaving the message off "checking".
            this.checked = true;
        }
    }

    /** The one state the screen should be about to show. */
    public GateState state() {
        if (!enabled) {
            return GateState.BLOCKED;
        }
        if (!activated) {
            return GateState.NOT_ACTIVATED;
        }
        // Ready is tested before blocked, so a successful ping that allows filing wins over any
        // older reasoning.
        if (isReady()) {
            return GateState.READY;
        }
        // A failure that is not a refusal, or no answer at all, comes out UNREACHABLE so the owner
        // is told to retry.
        return isBlocked() ? GateState.BLOCKED : GateState.UNREACHABLE;
    }

    /**
     * True only when a successful ping says the activated tin may file tickets.
     * An absent or failed ping is deliberately NOT ready.
     */
    public boolean isReady() {
        // Read once into a local so the null test and the call use the same answer even if a
        // refresh replaces it meanwhile. activated is tested too, as a ping that was in flight
        // when the module was deactivated may still be stored after the clear.
        PingResponse current = ping;
        return enabled && activated && current != null && current.isReady();
    }

    /**
     * True when this client is not entitled to file and waiting will not change it. A
     * missing answer is not blocked: retrying could succeed.
     */
    public boolean isBlocked() {
        if (!enabled) {
            return true;
        }
        if (!activated) {
            return true;
        }
        CareApiException refusal = failure;
        if (refusal != null) {
            return refusal.isRefusal();
        }
        PingResponse answer = ping;
        if (answer == null) {
            return false;
        }
        // A lookup status other than NOT_FOUND or FOUND is not treated as blocked.
        if ("NOT_FOUND".equals(answer.lookupStatus)) {
            return true;
        }
        return "FOUND".equals(answer.lookupStatus) && !answer.canCreateTickets;
    }

    /**
     * Resource key for the most specific reason the tin cannot file yet, or an empty
     * string when CARE has accepted it. "Not activated", "not registered" and "blocked"
     * need different advice, so they are kept apart.
     */
    public String messageKey() {
        // Checked first so a ready tin never gets a reason, whatever else is set.
        if (isReady()) {
            return "";
        }
        if (!enabled) {
            return "V_CARE_CONFIG_ERROR";
        }
        if (!activated) {
            return CareActivation.MSG_NOT_ACTIVATED;
        }
        // Before the first ping there is neither failure nor answer, so this keeps "checking"
        // apart from "unreachable".
        if (!checked) {
            return "V_CARE_CHECKING";
        }
        CareApiException refusal = failure;
        if (refusal != null) {
            if (refusal.is(CareErrorCode.TIN_NOT_REGISTERED)) {
                return "V_CARE_NOT_REGISTERED";
            }
            if (refusal.is(CareErrorCode.CLIENT_BLOCKED)) {
                return "V_CARE_ACCOUNT_BLOCKED";
            }
            return refusal.isConfigurationError() ? "V_CARE_CONFIG_ERROR" : "V_CARE_UNREACHABLE";
        }
        PingResponse answer = ping;
        if (answer == null) {
            return "V_CARE_UNREACHABLE";
        }
        if ("NOT_FOUND".equals(answer.lookupStatus)) {
            return "V_CARE_NOT_REGISTERED";
        }
        // Reached only when FOUND but not ready, that is, a found client that may not file
        // tickets.
        if ("FOUND".equals(answer.lookupStatus)) {
            return "V_CARE_ACCOUNT_BLOCKED";
        }
        return "V_CARE_UNREACHABLE";
    }

    /** Name CARE resolved, or an empty string when it did not. */
    public String clientName() {
        PingResponse current = ping;
        // Reads the same field as the ping itself, so a failed ping also gives "".
        return current == null ? "" : current.clientName;
    }

    /** The last successful ping, or null when none has succeeded. */
    public PingResponse ping() {
        return ping;
    }
}
