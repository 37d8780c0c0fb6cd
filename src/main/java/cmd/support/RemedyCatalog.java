/*
 * Maps a detected issue to the ordered remedies offered to the customer. forIssue switches on the
 * issue's signal tag and builds a new list from five shared Remedy constants, three per list. A
 * null or absent issue, or a tag with no case, gets recheck, guide, report.
 */
package cmd.support;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Proposes concrete remedies for the detected issue.
 *
 * <p>The titles and descriptions are translation keys resolved by the UI.
 * The list order is the order in which the remedies are offered.</p>
 */
public final class RemedyCatalog {

    private static final Remedy RECHECK = new Remedy("recheck",
            "V_SUPPORT_REMEDY_RECHECK", "V_SUPPORT_REMEDY_RECHECK_DESC",
            "V_SUPPORT_ACTION_TRY_NOW", Remedy.Kind.RECHECK);

    private static final Remedy GUIDE = new Remedy("guide",
            "V_SUPPORT_REMEDY_GUIDE", "V_SUPPORT_REMEDY_GUIDE_DESC",
            "V_SUPPORT_ACTION_VIEW", Remedy.Kind.OPEN_GUIDE);

    private static final Remedy REPORT = new Remedy("report",
            "V_SUPPORT_REMEDY_REPORT", "V_SUPPORT_REMEDY_REPORT_DESC",
            "V_SUPPORT_ACTION_COPY", Remedy.Kind.COPY_REPORT);

    /**
     * Kind RECHECK means pressing this button re-runs the health check, just as the plain recheck
     * does; only the texts differ.
     */
    private static final Remedy CHECK_CABLE = new Remedy("cable",
            "V_SUPPORT_REMEDY_CABLE", "V_SUPPORT_REMEDY_CABLE_DESC",
            "V_SUPPORT_ACTION_CHECK", Remedy.Kind.RECHECK);

    private static final Remedy CHECK_ROUTER = new Remedy("router",
            "V_SUPPORT_REMEDY_ROUTER", "V_SUPPORT_REMEDY_ROUTER_DESC",
            "V_SUPPORT_ACTION_CHECK", Remedy.Kind.RECHECK);

    private RemedyCatalog() {
    }

    /**
     * Each call returns a new ArrayList, so a caller may reorder or extend it without affecting
     * later calls. Example: NET_DOWN yields router, recheck, guide.
     */
    public static List<Remedy> forIssue(DetectedIssue issue) {
        // With no issue, or NONE from the detector, the customer gets the plain order.
        if (issue == null || !issue.isPresent()) {
            return new ArrayList<>(Arrays.asList(RECHECK, GUIDE, REPORT));
        }
        switch (issue.signalTag) {
            // With the database down, copying the report comes before the recheck.
            case SupportSignals.DB_DOWN:
                return new ArrayList<>(Arrays.asList(REPORT, RECHECK, GUIDE));
            // Both connectivity signals fall through to the router check.
            case SupportSignals.NET_DOWN:
            case SupportSignals.API_DOWN:
                return new ArrayList<>(Arrays.asList(CHECK_ROUTER, RECHECK, GUIDE));
            case SupportSignals.VSDC_DOWN:
                return new ArrayList<>(Arrays.asList(CHECK_CABLE, RECHECK, GUIDE));
            case SupportSignals.VSDC_NOT_CONFIGURED:
            case SupportSignals.MISSING_MRC:
            case SupportSignals.MISSING_SDC:
            case SupportSignals.LICENSE_EXPIRED:
            case SupportSignals.LICENSE_UNKNOWN:
                // Configuration/licensing: guide first, report as the fallback.
                return new ArrayList<>(Arrays.asList(GUIDE, RECHECK, REPORT));
            case SupportSignals.MISSING_TIN:
                return new ArrayList<>(Arrays.asList(GUIDE, RECHECK, REPORT));
            default:
                return new ArrayList<>(Arrays.asList(RECHECK, GUIDE, REPORT));
        }
    }
}
