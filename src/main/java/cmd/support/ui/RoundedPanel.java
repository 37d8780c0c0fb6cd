package cmd.support.ui;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A panel painted as a rounded fill with an optional one-pixel outline. It is not opaque, so
 * its corners show what lies behind it.
 */
public class RoundedPanel extends JPanel {

    private final int radius;
    private Color fill;
    private Color line;

    /** A null {@code line} draws no outline. */
    public RoundedPanel(int radius, Color fill, Color line) {
        // Used as both arc width and arc height, so a radius of 12 rounds each corner over 12
        // pixels each way.
        this.radius = radius;
        this.fill = fill;
        this.line = line;
        setOpaque(false);
    }

    public void setFillColour(Color fill) {
        this.fill = fill;
        repaint();
    }

    public void setLineColour(Color line) {
        this.line = line;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // Paints on a copy so that the hint and colour changes do not reach the caller's Graphics;
        // dispose frees only the copy.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            if (fill != null) {
                g2.setColor(fill);
                g2.fillRoundRect(0, 0, getWidth(), getHeight(), radius, radius);
            }
            if (line != null) {
                g2.setColor(line);
                // Width−1 and height−1 keep the outline inside the component bounds.
                g2.drawRoundRect(0, 0, getWidth() - 1, getHeight() - 1, radius, radius);
            }
        } finally {
            g2.dispose();
        }
        // Runs after the shapes are drawn; because the panel is not opaque, it paints no
        // background over the fill.
        super.paintComponent(g);
    }
}
