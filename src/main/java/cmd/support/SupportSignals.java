package cmd.support;

/**
 * The signal tags the probes emit, gathered in one place. {@link IssueDetector}
 * and {@link RemedyCatalog} match on them.
 */
public final class SupportSignals {

    private SupportSignals() {
    }

    // -- connectivity -------------------------------------------------------
    public static final String NET_DOWN = "NET_DOWN";
    public static final String API_DOWN = "API_DOWN";

    // -- the local database -------------------------------------------------
    public static final String DB_DOWN = "DB_DOWN";

    // -- VSDC: the fiscal device --------------------------------------------
    /** VSDC not reachable. */
    public static final String VSDC_DOWN = "VSDC_DOWN";
    /** No VSDC configured. */
    public static final String VSDC_NOT_CONFIGURED = "VSDC_NOT_CONFIGURED";

    // -- HIE / RRA upstream -------------------------------------------------
    public static final String HIE_DOWN = "HIE_DOWN";
    public static final String HIE_AUTH = "HIE_AUTH";

    // -- sales / device -----------------------------------------------------
    public static final String NO_SALES_TODAY = "NO_SALES_TODAY";
    /** A pending invoice has been waiting longer than {@link #STALE_INVOICE_MINUTES}. */
    public static final String STALE_INVOICE = "STALE_INVOICE";

    // -- licence / configuration --------------------------------------------
    public static final String MISSING_MRC = "MISSING_MRC";
    public static final String MISSING_SDC = "MISSING_SDC";
    public static final String LICENSE_EXPIRED = "LICENSE_EXPIRED";
    public static final String LICENSE_UNKNOWN = "LICENSE_UNKNOWN";
    public static final String MISSING_TIN = "MISSING_TIN";

    // -- terminal resources -------------------------------------------------
    public static final String LOW_DISK = "LOW_DISK";

    /** Minutes a pending invoice may wait before it counts as stale. */
    public static final long STALE_INVOICE_MINUTES = 240;
}
