package cmd.support.service;

import cmd.support.SupportConfig;
import cmd.support.SupportStore;
import cmd.support.api.care.CareApiClient;
import cmd.support.api.care.CareApiException;
import cmd.support.api.care.CareErrorCode;
import cmd.support.api.care.dto.PingResponse;

/**
 * First-run activation of the Care account: an activation key and an RRA TIN,
 * checked with a {@code PING} before they are kept.
 *
 * <p>Outcomes, as {@link CareGate.GateState}:
 *
 * <ul>
 *   <li><b>READY</b> — the server accepted the account and both values were
 *       stored.</li>
 *   <li><b>UNREACHABLE</b> — the server could not give a verdict; the values
 *       are stored so the panel can try again later.</li>
 *   <li><b>BLOCKED</b> — the server rejected the account; nothing is stored.</li>
 *   <li><b>NOT_ACTIVATED</b> — a field was missing, the activation was
 *       skipped, or the values could not be written.</li>
 * </ul>
 */
public final class CareActivation
{
    /** Inputs that must be present before any network call is made. */
    public static final String MSG_KEY_REQUIRED = "V_CARE_KEY_REQUIRED";
    /**
     * Checked in order key then TIN, so with both blank only the key message is shown.
     */
    public static final String MSG_TIN_REQUIRED = "V_CARE_TIN_REQUIRED";

    /** No activation exists. */
    public static final String MSG_NOT_ACTIVATED = "V_CARE_NOT_ACTIVATED";

    /** The setting key holding the RRA TIN, beside the activation token. */
    public static final String KEY_RRA_TIN = "rraTin";

    /**
     * The activation outcome.
     *
     * <p>Carries a {@link CareGate.GateState} rather than a separate verdict
     * set, so the UI switches on one vocabulary.
     */
    public static final class Result
    {
        /** The gate state the activation ended in. */
        public final CareGate.GateState state;

        /** Key of the operator-facing message; empty only when READY. */
        public final String messageKey;

        /** The account name the server reported, for the confirmation line. */
        public final String clientName;

        /**
         * Whether the credentials were persisted.
         *
         * <p>When the server accepted the activation but a write failed, the
         * state is NOT_ACTIVATED with {@code V_CARE_CONFIG_ERROR}, so the
         * operator is told plainly instead of seeing a panel that forgets on
         * restart.
         */
        public final boolean stored;

        /** The underlying error, for the log. Null unless a call failed. */
        public final CareApiException failure;

        Result(final CareGate.GateState state, final String messageKey,
            final String clientName, final boolean stored, final CareApiException failure)
        {
            this.state = state;
            this.messageKey = messageKey;
            this.clientName = clientName == null ? "" : clientName;
            this.stored = stored;
            this.failure = failure;
        }

        /** {@code true} when the activation is READY. */
        public boolean isReady()
        {
            return state == CareGate.GateState.READY;
        }

        /**
         * {@code true} when a ticket may be created.
         *
         * <p>UNREACHABLE is "go on and try", so it must not be silently
         * treated as "may not file" by a caller that only checks READY.
         */
        public boolean canFile()
        {
            return state == CareGate.GateState.READY
                || state == CareGate.GateState.UNREACHABLE;
        }
    }

    private CareActivation()
    {
    }

    /** {@code true} once a non-blank activation key has been stored. */
    public static boolean isActivated(final SupportStore store)
    {
        // Only the key is checked; a stored key with no TIN still counts as activated.
        return store != null && !SupportConfig.apiKey(store.readCareConfig()).isEmpty();
    }

    /**
     * Verifies a Care activation with a {@code PING} and persists it on READY
     * or UNREACHABLE. BLOCKED outcomes persist nothing.
     *
     * @param store   the panel's settings store
     * @param client  an API client
     * @param key     the activation key as entered
     * @param rraTin  the RRA TIN as entered
     */
    public static Result activate(final SupportStore store, final CareApiClient client,
        final String key, final String rraTin)
    {
        final String cleanKey = trim(key);
        final String cleanTin = trim(rraTin);

        // Validate locally, before any network call: an empty field is a
        // different message from an unreachable server.
        if (cleanKey.isEmpty())
            return new Result(CareGate.GateState.NOT_ACTIVATED,
                MSG_KEY_REQUIRED, "", false, null);
        if (cleanTin.isEmpty())
            return new Result(CareGate.GateState.NOT_ACTIVATED,
                MSG_TIN_REQUIRED, "", false, null);

        final PingResponse ping;
        try
        {
            // The PING is sent through the given client; key and TIN are only trimmed here and go
            // into the store.
            ping = client.ping();
        }
        catch (final CareApiException e)
        {
            // Configuration errors block before the code checks, so a configuration error that
            // also carries one of those codes reports as a configuration error.
            if (e.isConfigurationError())
                return new Result(CareGate.GateState.BLOCKED,
                    "V_CARE_CONFIG_ERROR", "", false, e);
            if (e.is(CareErrorCode.TIN_NOT_REGISTERED))
                return new Result(CareGate.GateState.BLOCKED,
                    "V_CARE_NOT_REGISTERED", "", false, e);
            if (e.is(CareErrorCode.CLIENT_BLOCKED))
                return new Result(CareGate.GateState.BLOCKED,
                    "V_CARE_ACCOUNT_BLOCKED", "", false, e);
            // Everything else is "go on and try": a passing network problem
            // must not be reported as a blocked account.
            final boolean stored = store(store, cleanKey, cleanTin);
            // The result says stored=false when a write fails, but the state stays UNREACHABLE.
            return new Result(CareGate.GateState.UNREACHABLE,
                "V_CARE_UNREACHABLE", "", stored, e);
        }

        // The server's verdict on the TIN lookup.
        if ("NOT_FOUND".equals(ping.lookupStatus))
            return new Result(CareGate.GateState.BLOCKED,
                "V_CARE_NOT_REGISTERED", "", false, null);
        if ("UNAVAILABLE".equals(ping.lookupStatus))
        {
            final boolean stored = store(store, cleanKey, cleanTin);
            return new Result(CareGate.GateState.UNREACHABLE,
                "V_CARE_UNREACHABLE", ping.clientName, stored, null);
        }

        // Checked after the lookup, so an UNAVAILABLE lookup is UNREACHABLE even when tickets are
        // not allowed.
        if (!ping.canCreateTickets)
            return new Result(CareGate.GateState.BLOCKED,
                "V_CARE_ACCOUNT_BLOCKED", ping.clientName, false, null);

        final boolean stored = store(store, cleanKey, cleanTin);
        // A server-accepted activation that could not be written ends NOT_ACTIVATED with a
        // config-error message, never READY.
        return new Result(stored ? CareGate.GateState.READY : CareGate.GateState.NOT_ACTIVATED,
            stored ? "" : "V_CARE_CONFIG_ERROR", ping.clientName, stored, null);
    }

    /**
     * Discards a stored activation — both the key and the TIN.
     *
     * @return {@code true} only if both writes succeeded
     */
    public static boolean deactivate(final SupportStore store)
    {
        // The key is written with true and the TIN with false as the third argument, the same as
        // in store below.
        boolean ok = store.writeSetting(SupportStore.KEY_ACTIVATION_TOKEN, "", true);
        // The TIN is cleared even when the key write failed; the second write is on the left so &&
        // does not skip it.
        ok = store.writeSetting(KEY_RRA_TIN, "", false) && ok;
        return ok;
    }

    /**
     * The explicit exit from the activation gate: no credentials, no network
     * call, the NOT_ACTIVATED state.
     */
    public static Result skip()
    {
        return new Result(CareGate.GateState.NOT_ACTIVATED,
            MSG_NOT_ACTIVATED, "", false, null);
    }

    /** Writes both credentials; {@code true} only if both persisted. */
    private static boolean store(final SupportStore store, final String key, final String rraTin)
    {
        // With no store nothing is written and the activation reports stored=false.
        if (store == null)
            return false;
        final boolean keyOk = store.writeSetting(SupportStore.KEY_ACTIVATION_TOKEN, key, true);
        // The TIN is written even if the key write failed.
        final boolean tinOk = store.writeSetting(KEY_RRA_TIN, rraTin, false);
        return keyOk && tinOk;
    }

    private static String trim(final String value)
    {
        return value == null ? "" : value.trim();
    }
}
