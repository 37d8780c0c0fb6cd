package cmd.support.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * Rounded rectangular button used for the support wizard's action buttons. Visual variants:
 * <ul>
 *   <li>{@link Variant#PRIMARY} — solid accent background, white label.
 *   <li>{@link Variant#SECONDARY} — card background with a thin outline.
 *   <li>{@link Variant#SUCCESS} — solid success-colour background, white label.
 *   <li>{@link Variant#GHOST} — no background until hovered, accent label.
 * </ul>
 *
 * <p>Hover and disabled states are derived while painting from the button's enabled and
 * rollover flags.</p>
 */
public class PillButton extends JButton {

    /** Visual variant. Each variant maps to a fixed set of fill, border, and label colours. */
    public enum Variant { PRIMARY, SECONDARY, SUCCESS, GHOST }

    private static final int RADIUS = 8;

    private final Variant variant;
    private boolean hovered;

    public PillButton(String text, Variant variant) {
        this(text, null, variant);
    }

    public PillButton(String text, Icon icon, Variant variant) {
        super(text, icon);
        this.variant = variant;
        setFont(SupportTheme.BUTTON);
        setFocusPainted(false);
        setBorderPainted(false);
        // The rounded shape is painted in paintComponent. Without this, the look and feel would
        // paint its own rectangle under it.
        setContentAreaFilled(false);
        setRolloverEnabled(true);
        setCursor(java.awt.Cursor.getPredefinedCursor(java.awt.Cursor.HAND_CURSOR));
        setIconTextGap(6);
        // Padding inside the rounded fill; the actual shape is drawn manually below.
        setMargin(new Insets(8, 16, 8, 16));
        setForeground(foreground());
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // Slightly wider than the default so labels do not press against the rounded ends.
        return new Dimension(d.width + 24, Math.max(d.height + 10, 34));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            ButtonModel model = getModel();
            // hovered is refreshed on every paint, and fill() reads it, so fill() must be called
            // after this line.
            hovered = model.isRollover() && isEnabled();
            Color fill = fill();
            if (fill != null) {
                g2.setColor(fill);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), RADIUS, RADIUS);
            }
            Color border = line();
            if (border != null) {
                g2.setColor(border);
                // Drawing at width−1 and height−1 keeps the one-pixel outline inside the component
                // bounds.
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, RADIUS, RADIUS);
            }
        } finally {
            g2.dispose();
        }
        // Label colour follows the enabled state.
        setForeground(isEnabled() ? foreground() : SupportTheme.TEXT_FAINT);
        super.paintComponent(g);
    }

    private Color fill() {
        // Disabled buttons of every variant, GHOST included, get the same subtle fill, and hover
        // is ignored.
        if (!isEnabled()) return SupportTheme.SUBTLE_BG;
        return switch (variant) {
            case PRIMARY -> hovered ? SupportTheme.ACCENT_DARK : SupportTheme.ACCENT;
            case SECONDARY -> hovered ? SupportTheme.SUBTLE_BG : SupportTheme.CARD_BG;
            case SUCCESS -> hovered ? SupportTheme.SUCCESS_BUTTON_DARK : SupportTheme.SUCCESS_BUTTON;
            case GHOST -> hovered ? SupportTheme.ACCENT_SOFT : null;
        };
    }

    private Color line() {
        // Only SECONDARY draws an outline. The other variants rely on their fill alone.
        if (variant == Variant.SECONDARY) {
            return isEnabled() ? SupportTheme.BORDER_STRONG : SupportTheme.BORDER;
        }
        return null;
    }

    private Color foreground() {
        return switch (variant) {
            case PRIMARY, SUCCESS -> Color.WHITE;
            case SECONDARY -> SupportTheme.TEXT;
            case GHOST -> SupportTheme.ACCENT;
        };
    }
}
