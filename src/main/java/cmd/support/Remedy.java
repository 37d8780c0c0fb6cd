package cmd.support;

/**
 * One concrete thing the customer should try, with a button they can press.
 *
 * <p>For example, "Database not responding — what to try": [Try now] [View guide]
 * [Copy report].</p>
 */
public class Remedy {

    /**
     * What pressing the remedy's button does; several remedies can share one kind.
     */
    public enum Kind {
        /** Re-runs the health check. */
        RECHECK,
        /** Opens the matching guide. */
        OPEN_GUIDE,
        /** Copies the plain-text support report. */
        COPY_REPORT
    }

    public final String id;
    public final String titleKey;
    public final String descriptionKey;
    public final String actionKey;
    public final Kind kind;

    /**
     * Package-private so remedies are only defined in this package's catalog.
     */
    Remedy(String id, String titleKey, String descriptionKey, String actionKey, Kind kind) {
        this.id = id;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.actionKey = actionKey;
        this.kind = kind;
    }
}
