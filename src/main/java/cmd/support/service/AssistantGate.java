package cmd.support.service;

import cmd.support.api.assistant.AssistantApiException;
import cmd.support.api.assistant.AssistantErrorCode;

/**
 * Tells the panel whether the assistant is usable, based on the outcome of the
 * last attempted conversation turn.
 *
 * <p>This is not a health check: no request is issued to read it. It only
 * records the last turn's outcome, and it says nothing until a turn has failed.
 */

public final class AssistantGate
{
    /** Whether the assistant is configured. */
    private final boolean configured;

    /** The most recent failure, cleared by the next success. */
    private volatile AssistantApiException lastFailure;

    /** @param configured {@code true} when the assistant is configured */
    public AssistantGate(final boolean configured)
    {
        this.configured = configured;
    }

    /** {@code true} when the assistant is configured. */
    public boolean isConfigured()
    {
        return configured;
    }

    /** Records a successful turn, clearing any earlier failure. */
    public void recordSuccess()
    {
        // A single success clears any earlier failure; the gate keeps no failure count.
        lastFailure = null;
    }

    /**
     * Records a failed turn, kept so the UI can say which kind of failure it
     * was.
     */
    public void recordFailure(final AssistantApiException failure)
    {
        lastFailure = failure;
    }

    /**
     * The message key describing the assistant's current state, or empty when
     * it is not configured or the last turn did not fail.
     *
     * <ul>
     *   <li>{@code V_ASSIST_UNREACHABLE} — the network was unavailable.</li>
     *   <li>{@code V_ASSIST_CONFIG_ERROR} — a configuration error.</li>
     *   <li>{@code V_ASSIST_BUSY} — any other failure.</li>
     * </ul>
     */
    public String messageKey()
    {
        // Read once into a local so the checks below all see the same failure while another thread
        // writes it.
        final AssistantApiException failure = lastFailure;
        // An unconfigured assistant shows no message here, whatever the last turn did.
        if (!configured || failure == null)
            return "";
        // The network check comes first, so a failure that is both a network and a configuration
        // error reports as unreachable.
        if (failure.is(AssistantErrorCode.NETWORK_UNAVAILABLE))
            return "V_ASSIST_UNREACHABLE";
        if (failure.isConfigurationError())
            return "V_ASSIST_CONFIG_ERROR";
        return "V_ASSIST_BUSY";
    }
}
