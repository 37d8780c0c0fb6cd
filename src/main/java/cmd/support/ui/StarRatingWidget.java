/*
 * Paints five stars and turns mouse input into a score from 0 to 5. Moving the mouse sets a hover
 * count, which `paintComponent` draws in place of the score as a preview; leaving the component
 * clears it. Clicking a star sets the score and runs the change listener. `setEditable(false)`
 * stops clicks from changing the score and stops the hover preview, and `hasScore` defers to
 * `RatingRequest`'s validity rule.
 */
package cmd.support.ui;

import cmd.support.api.care.dto.RatingRequest;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Path2D;

import javax.swing.JComponent;
import javax.swing.event.MouseInputAdapter;

/** Clickable five-star rating control. */
public class StarRatingWidget extends JComponent {

    private static final int STAR_SIZE = 26;
    private static final int GAP = 4;
    private static final Color FILLED = new Color(0xF5, 0x9E, 0x0B);
    private static final Color EMPTY = new Color(0xD1, 0xD5, 0xDB);

    /**
     * 0 means no rating; `setScore` keeps it within 0 to 5.
     */
    private int score;
    /**
     * The star count under the mouse for the preview; 0 means no preview.
     */
    private int hovered;
    private boolean editable = true;
    private Runnable onChange;

    public StarRatingWidget() {
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override public void mouseExited(MouseEvent e) {
                hovered = 0;
                repaint();
            }

            // `starAt` returns 0 past the fifth star, and such clicks are ignored; `onChange` runs
            // only for clicks, never for `setScore` calls.
            @Override public void mouseClicked(MouseEvent e) {
                int picked = starAt(e.getX());
                if (editable && picked > 0) {
                    setScore(picked);
                    if (onChange != null) {
                        onChange.run();
                    }
                }
            }
        });
        addMouseMotionListener(new MouseInputAdapter() {
            @Override public void mouseMoved(MouseEvent e) {
                if (editable) {
                    hovered = starAt(e.getX());
                    repaint();
                }
            }
        });
    }

    public int getScore() {
        return score;
    }

    /**
     * Clamps without notifying `onChange`: 7 becomes 5 and -2 becomes 0.
     */
    public final void setScore(int value) {
        score = clamp(value);
        repaint();
    }

    public void setEditable(boolean value) {
        editable = value;
        // Dropping the hover keeps an old preview from staying painted once the control is locked.
        hovered = 0;
        setCursor(Cursor.getPredefinedCursor(value ? Cursor.HAND_CURSOR : Cursor.DEFAULT_CURSOR));
        repaint();
    }

    public void setOnChange(Runnable listener) {
        onChange = listener;
    }

    public boolean hasScore() {
        return RatingRequest.isValidScore(score);
    }

    @Override public Dimension getPreferredSize() {
        // 5 × (26 + 4) − 4 = 146, because no gap follows the last star.
        int width = 5 * (STAR_SIZE + GAP) - GAP;
        return new Dimension(width, STAR_SIZE);
    }

    @Override public Dimension getMaximumSize() {
        return getPreferredSize();
    }

    @Override public Dimension getMinimumSize() {
        return getPreferredSize();
    }

    @Override
    protected void paintComponent(Graphics g) {
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // While hovering, the preview count is lit instead of the saved score.
            int lit = hovered > 0 ? hovered : score;
            for (int i = 1; i <= 5; i++) {
                int x = (i - 1) * (STAR_SIZE + GAP);
                g2.setColor(i <= lit ? FILLED : EMPTY);
                g2.fill(starShape(x, 0, STAR_SIZE));
            }
        } finally {
            g2.dispose();
        }
    }

    private static int clamp(int value) {
        if (value < 0) {
            return 0;
        }
        return Math.min(value, 5);
    }

    /**
     * Each star plus its gap spans 30px: x = 35 gives 35 / 30 + 1 = 2; x in 26–29, the gap after
     * the first star, still counts as star 1; x = 150 gives 6, which becomes 0.
     */
    private static int starAt(int x) {
        int step = STAR_SIZE + GAP;
        int star = (x / step) + 1;
        return (star >= 1 && star <= 5) ? star : 0;
    }

    /**
     * Ten vertices alternate between the outer radius and an inner radius 0.42 times as large,
     * spaced 36° apart and starting at −90°, so the first point is at the top.
     */
    private static Path2D starShape(int x, int y, int size) {
        double outer = size / 2.0;
        double inner = outer * 0.42;
        double cx = x + outer;
        double cy = y + outer;
        Path2D path = new Path2D.Double();
        for (int point = 0; point < 10; point++) {
            double radius = (point % 2 == 0) ? outer : inner;
            double angle = (Math.PI / 5.0) * point - Math.PI / 2.0;
            double px = cx + Math.cos(angle) * radius;
            double py = cy + Math.sin(angle) * radius;
            if (point == 0) {
                path.moveTo(px, py);
            } else {
                path.lineTo(px, py);
            }
        }
        path.closePath();
        return path;
    }
}
