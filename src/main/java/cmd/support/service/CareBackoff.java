package cmd.support.service;

import java.time.Duration;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.DoubleSupplier;

/**
 * Retry scheduler for the Care poller: exponential backoff with a ceiling and
 * jitter, so a panel that loses the connection stops hammering the server and
 * many panels do not retry in lockstep.
 *
 * <p>{@link #recordFailure} returns the same value {@link #currentDelay()}
 * reports afterwards, so the scheduler and the status line agree on the wait.
 *
 * <p>Not thread-safe.
 */
public class CareBackoff
{
    /** First failure waits about this long. */
    static final Duration DEFAULT_BASE = Duration.ofSeconds(30);

    /** Never wait longer than this, however many failures in a row. */
    static final Duration DEFAULT_CAP = Duration.ofMinutes(5);

    /**
     * The fraction of the computed delay randomly added or removed
     * (0.25 = ±25%).
     */
    private static final double JITTER_SPREAD = 0.25;

    /** Bounds the doubling so the shift cannot overflow. */
    private static final int MAX_SHIFT = 20;

    private final Duration base;
    private final Duration cap;
    private final DoubleSupplier jitter;

    private int consecutiveFailures;

    /** The jitter drawn at the last failure, so every later currentDelay() gives the same wait. */
    private double lastJitter;

    /** Default retry distance for the Care poller. */
    public CareBackoff()
    {
        // nextDouble gives [0,1), so the spread stays within ±25%.
        this(DEFAULT_BASE, DEFAULT_CAP, () -> ThreadLocalRandom.current().nextDouble());
    }

    /**
     * @param base   the wait after the first failure
     * @param cap    the longest wait, ever
     * @param jitter returns a value in [0,1); supplied so tests can pin the spread
     */
    public CareBackoff(final Duration base, final Duration cap, final DoubleSupplier jitter)
    {
        this.base = base;
        this.cap = cap;
        this.jitter = jitter;
    }

    /**
     * Records a failed attempt and returns how long to wait before the next one.
     */
    public Duration recordFailure()
    {
        // The count is not capped; MAX_SHIFT bounds the shift instead.
        consecutiveFailures++;
        lastJitter = jitter.getAsDouble();
        return currentDelay();
    }

    /** Resets the backoff after a successful contact. */
    public void recordSuccess()
    {
        consecutiveFailures = 0;
    }

    /** Consecutive failures since the last success. */
    public int consecutiveFailures()
    {
        return consecutiveFailures;
    }

    /**
     * @return {@code true} once at least one failure has been recorded since
     *         the last success
     */
    public boolean isBackingOff()
    {
        return consecutiveFailures > 0;
    }

    /**
     * The delay the current run of failures has earned; zero before any
     * failure.
     */
    public Duration currentDelay()
    {
        if (consecutiveFailures == 0)
            return Duration.ZERO;

        // With the defaults: 30s, 60s, 2m, 4m, then pinned at the 5-minute cap.
        final long shift = Math.min(consecutiveFailures - 1, MAX_SHIFT);
        // For example, 30 000 ms << 3 = 240 000 ms (4m), under the 300 000 ms cap; the next shift,
        // 480 000, is cut to 300 000.
        final long unjittered = Math.min(base.toMillis() << shift, cap.toMillis());

        // Spread by ±JITTER_SPREAD so a fleet's retries do not land together.
        final double spread = 1.0 + JITTER_SPREAD * 2 * (lastJitter - 0.5);
        final long jittered = Math.round(unjittered * spread);

        // Re-clamp: jitter must not push the wait above the cap.
        return Duration.ofMillis(Math.min(jittered, cap.toMillis()));
    }
}
