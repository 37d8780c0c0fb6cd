package cmd.support.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * A small rounded badge with a short status text. Built from the text alone, it takes its
 * colours from {@link SupportTheme#statusColour} and follows {@link #setText}; built with
 * colours, it keeps them.
 */
public class StatusPill extends JComponent {

    private static final int PAD_X = 8;
    private static final int HEIGHT = 20;

    private final boolean themed;
    private String text;
    private Color fg;
    private Color bg;

    /** Coloured by the status the text names. */
    public StatusPill(String text) {
        // Set before setText, which reads it to decide whether to recolour.
        this.themed = true;
        // Set before the first layout, because the preferred width is measured in this font.
        setFont(SupportTheme.PILL);
        setText(text);
    }

    /** Fixed colours, whatever the text. */
    public StatusPill(String text, Color fg, Color bg) {
        this.themed = false;
        // Set before setText; since themed is false, they are never replaced afterwards.
        this.fg = fg;
        this.bg = bg;
        setFont(SupportTheme.PILL);
        setText(text);
    }

    public void setText(String text) {
        // Null reads as empty, which paints nothing and takes no width.
        this.text = text == null ? "" : text;
        if (themed) {
            fg = SupportTheme.statusColour(this.text);
            bg = SupportTheme.statusBackground(this.text);
        }
        // The width depends on the text, so the layout must be redone and not only repainted.
        revalidate();
        repaint();
    }

    @Override
    public Dimension getPreferredSize() {
        // An empty pill takes no width, so a row without a state shows nothing.
        if (text.isEmpty()) {
            return new Dimension(0, HEIGHT);
        }
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(fm.stringWidth(text) + 2 * PAD_X, HEIGHT);
    }

    @Override
    protected void paintComponent(Graphics g) {
        if (text.isEmpty()) {
            return;
        }
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setColor(bg);
            // An arc equal to the height gives fully round ends.
            g2.fillRoundRect(0, 0, getWidth(), getHeight(), getHeight(), getHeight());
            g2.setColor(fg);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();
            // At the preferred width, text width plus 16, this comes to PAD_X, 8.
            int x = (getWidth() - fm.stringWidth(text)) / 2;
            // Puts the baseline so the glyphs sit centred: with height 20, ascent 12 and descent
            // 3, y = (20 + 12 - 3) / 2 = 14.
            int y = (getHeight() + fm.getAscent() - fm.getDescent()) / 2;
            g2.drawString(text, x, y);
        } finally {
            g2.dispose();
        }
    }
}
