package cmd.support;

import cmd.support.health.ProbeResult;

/** One probe's result as the health screen shows it. */
public class HealthCheckItem {

    /** The probe's key, such as {@code internet}. */
    public final String key;
    /** Message-bundle key of the check's name. */
    public final String labelKey;
    /** UP, DOWN or UNKNOWN. */
    public final String state;
    public final String detail;
    /**
     * Extra report line, empty when there is none. It must not be null, since describe calls
     * isEmpty on it.
     */
    public final String technical;

    public HealthCheckItem(String key, String labelKey, String state, String detail, String technical) {
        this.key = key;
        this.labelKey = labelKey;
        this.state = state;
        this.detail = detail;
        this.technical = technical;
    }

    /** The state, which {@code SupportTheme.statusColour} colours. */
    public String pillText() {
        return state;
    }

    /**
     * Only DOWN is critical; UNKNOWN is not.
     */
    public boolean isCritical() {
        return ProbeResult.DOWN.equals(state);
    }
}
