/*
 * Draws a horizontal row of steps, each a coloured circle followed by its label, with a grey
 * chevron between neighbours. The 1-based `current` decides each step's look: earlier steps show a
 * tick in the OK colour, the current one uses the accent, and later ones are grey with their
 * number. `getPreferredSize` adds up the same advances that `paintComponent` moves x by, so the
 * two must change together.
 */
package cmd.support.ui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JComponent;

/**
 * Dotted step indicator: a circled number per step, a chevron between them,
 * done steps show a tick in {@link SupportTheme#OK}, the active step uses
 * {@link SupportTheme#ACCENT}.
 */
public class StepperBar extends JComponent {

    private static final int DOT = 20;
    private static final int GAP = 10;
    private static final int ARROW = 22;

    /**
     * Cloned, so later changes to the caller's array do not alter the bar.
     */
    private final String[] labels;
    private int current = 1;   // 1-based index of the active step

    public StepperBar(String[] labels) {
        this.labels = labels.clone();
        setFont(SupportTheme.SMALL_BOLD);
    }

    /** Marks {@code step} (1-based) as current; everything before it is done. */
    public void setCurrentStep(int step) {
        // There is no range check: 0 or less marks no step done or active, and a value above the
        // label count marks every step done.
        current = step;
        repaint();
    }

    @Override public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        int width = 0;
        for (int i = 0; i < labels.length; i++) {
            // Each step adds 20 + 5 + the label width, and each join adds 22 + 2 × 10 = 42; two
            // labels 40px wide give 65 + 42 + 65 = 172, plus 8 makes 180.
            width += DOT + 5 + fm.stringWidth(labels[i]);
            if (i < labels.length - 1) width += ARROW + GAP * 2;
        }
        return new Dimension(width + 8, 32);
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g2.setFont(getFont());
            FontMetrics fm = g2.getFontMetrics();

            int x = 2;
            // Circles, text and chevrons are all centred on half the component's height.
            int centreY = getHeight() / 2;
            for (int i = 0; i < labels.length; i++) {
                int step = i + 1;
                boolean done = step < current;
                boolean active = step == current;

                // circle
                Color dotColour = done ? SupportTheme.OK
                        : active ? SupportTheme.ACCENT : new Color(0xCB, 0xD5, 0xE1);
                g2.setColor(dotColour);
                g2.fillOval(x, centreY - DOT / 2, DOT, DOT);

                // circle content: tick for done, number otherwise
                g2.setColor(Color.WHITE);
                if (done) {
                    new GlyphIcon(GlyphIcon.Kind.CHECK, DOT, Color.WHITE, 2f)
                            .paintIcon(this, g2, x, centreY - DOT / 2);
                } else {
                    String number = String.valueOf(step);
                    // Centres the number horizontally in the circle; the baseline at half the
                    // ascent minus 1 roughly centres it vertically.
                    g2.drawString(number, x + (DOT - fm.stringWidth(number)) / 2,
                            centreY + fm.getAscent() / 2 - 1);
                }
                x += DOT + 5;

                // label
                g2.setColor(done ? SupportTheme.OK : active ? SupportTheme.ACCENT : SupportTheme.TEXT_MUTED);
                g2.drawString(labels[i], x, centreY + fm.getAscent() / 2 - 1);
                x += fm.stringWidth(labels[i]);

                // chevron to the next step
                if (i < labels.length - 1) {
                    x += GAP;
                    g2.setColor(new Color(0xCB, 0xD5, 0xE1));
                    // A 16px shaft, with two strokes from 4px back and 3px above and below meeting
                    // at its tip.
                    g2.drawLine(x, centreY, x + ARROW - 6, centreY);
                    g2.drawLine(x + ARROW - 10, centreY - 3, x + ARROW - 6, centreY);
                    g2.drawLine(x + ARROW - 10, centreY + 3, x + ARROW - 6, centreY);
                    x += ARROW + GAP;
                }
            }
        } finally {
            g2.dispose();
        }
    }
}
