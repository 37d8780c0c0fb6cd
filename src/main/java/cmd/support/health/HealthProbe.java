package cmd.support.health;

/**
 * One check in the health screen.
 *
 * <p>{@link StandardProbes#list()} builds fresh probes on each call. {@link SupportApiProbe} reads the
 * internet result out of {@link ProbeContext#priorResult(String)} so the two can never argue.
 */
public interface HealthProbe {

    /** Stable id, used to key results and to let one probe read another's. */
    String key();

    /** Message-bundle key for the check's name. */
    String labelKey();

    /** Message-bundle key for a one-line explanation a customer can read. */
    String subtitleKey();

    /**
     * Earlier results are available through ctx only if the caller recorded them with
     * recordResult.
     */
    ProbeResult run(ProbeContext ctx);
}
