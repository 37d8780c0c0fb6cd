package cmd.support.ui;

import java.awt.Color;
import java.awt.Font;

/**
 * The support surface's design tokens: neutral white panels with a blue accent
 * for active states, links and the action pills.
 *
 * <p>Every component takes its colours from here rather than hard-coding hex, so a
 * token edit is a design-system change, not a find-and-replace.
 */
public final class SupportTheme {

    // --- surfaces -------------------------------------------------------------------------
    /** The page background. */
    public static final Color PAGE_BG       = Color.WHITE;
    /** White card / panel. */
    public static final Color CARD_BG       = Color.WHITE;
    /** Barely-there neutral fill. */
    public static final Color SUBTLE_BG     = new Color(249, 250, 251);   // #F9FAFB

    // --- borders --------------------------------------------------------------------------
    public static final Color BORDER        = new Color(229, 231, 235);   // #E5E7EB
    /** Darker border for inputs at rest (a clear edge). */
    public static final Color BORDER_STRONG = new Color(209, 213, 219);   // #D1D5DB

    // --- text -----------------------------------------------------------------------------
    public static final Color TEXT          = new Color(17, 24, 39);      // #111827 gray-900
    public static final Color TEXT_MUTED    = new Color(107, 114, 128);   // #6B7280 gray-500
    public static final Color TEXT_FAINT    = new Color(156, 163, 175);   // #9CA3AF gray-400

    // --- blue accent ----------------------------------------------------------------------
    public static final Color ACCENT        = new Color(37, 99, 235);     // #2563EB blue-600
    public static final Color ACCENT_DARK   = new Color(29, 78, 216);     // #1D4ED8 blue-700
    public static final Color ACCENT_SOFT   = new Color(239, 246, 255);   // #EFF6FF highlight

    // --- semantic -------------------------------------------------------------------------
    public static final Color OK            = new Color(22, 163, 74);     // #16A34A green-600
    public static final Color OK_SOFT       = new Color(240, 253, 244);   // #F0FDF4
    public static final Color DANGER        = new Color(220, 38, 38);     // #DC2626 red-600
    public static final Color DANGER_SOFT   = new Color(254, 242, 242);   // #FEF2F2
    public static final Color WARN          = new Color(217, 119, 6);     // #D97706 amber-600
    public static final Color WARN_SOFT     = new Color(255, 251, 235);   // #FFFBEB

    /** The green action pill and its pressed shade. */
    public static final Color SUCCESS_BUTTON      = new Color(22, 163, 74);
    public static final Color SUCCESS_BUTTON_DARK = new Color(21, 128, 61);

    // --- type -----------------------------------------------------------------------------
    private static final String FAMILY = "Segoe UI";

    public static final Font TITLE      = new Font(FAMILY, Font.BOLD, 18);
    public static final Font SECTION    = new Font(FAMILY, Font.BOLD, 14);
    public static final Font ROW_TITLE  = new Font(FAMILY, Font.BOLD, 13);
    public static final Font BODY       = new Font(FAMILY, Font.PLAIN, 12);
    public static final Font SMALL      = new Font(FAMILY, Font.PLAIN, 11);
    public static final Font SMALL_BOLD = new Font(FAMILY, Font.BOLD, 11);
    public static final Font PILL       = new Font(FAMILY, Font.BOLD, 10);
    public static final Font BUTTON     = new Font(FAMILY, Font.BOLD, 12);

    private SupportTheme() {
    }

    /** The colour for a daemon status string: green UP/CONNECTED/ACTIVE/TRIAL, amber
     * UNKNOWN/GRACE_PERIOD/NOT_CONFIGURED, faint for a missing status, red otherwise. */
    public static Color statusColour(String state) {
        // A null state is mapped to the empty-string case, which avoids a NullPointerException in
        // the switch.
        switch (state == null ? "" : state) {
            case "UP":
            case "CONNECTED":
            case "ACTIVE":
            case "TRIAL":
                return OK;
            case "UNKNOWN":
            case "GRACE_PERIOD":
            case "NOT_CONFIGURED":
                return WARN;
            case "":
                return TEXT_FAINT;
            // Any state not listed, including an unknown one, is shown as danger.
            default:
                return DANGER;
        }
    }

    /** A soft background companion for a status colour (the badge fill). */
    public static Color statusBackground(String state) {
        // Compares by colour value, so it relies on OK, WARN and DANGER being distinct; TEXT_FAINT
        // gets the subtle fill.
        Color fg = statusColour(state);
        // SUCCESS_BUTTON has the same RGB value as OK, so the two should be changed together.
        if (fg.equals(OK)) {
            return OK_SOFT;
        }
        if (fg.equals(DANGER)) {
            return DANGER_SOFT;
        }
        if (fg.equals(WARN)) {
            return WARN_SOFT;
        }
        return SUBTLE_BG;
    }
}
