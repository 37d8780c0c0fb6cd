/*
 * Paints one of a fixed set of line-art symbols as a square Swing icon of a given pixel size,
 * colour and stroke width. paintIcon prepares a private copy of the Graphics (antialiasing, origin
 * moved to the icon's corner, colour, round-capped stroke) and hands it to draw. draw picks the
 * glyph by kind and lays it out from the size alone, through a padding and an inner width, so
 * every shape scales with the icon. Fields are final, so one instance can be painted repeatedly
 * and always gives the same result.
 */
package cmd.support.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class GlyphIcon implements Icon {
    public enum Kind {
        TERMINAL, DATABASE, CONFIG, GLOBE, HEADSET, INVOICE, FISCAL,
        HEALTH, LICENCE, CHECK, ALERT, WARNING, REFRESH, LINK, NETWORK,
        UPLOAD, DOCUMENT, SEND, CHEVRON_DOWN, CHEVRON_RIGHT, CLOSE,
        TICKET
    }

    private final Kind kind;
    private final int size;
    private final Color colour;
    private final float stroke;

    public GlyphIcon(Kind kind, int size, Color colour) {
        // Shorter constructor that uses a 1.6 pixel stroke.
        this(kind, size, colour, 1.6f);
    }

    /**
     * Nothing is checked here; a null kind only fails later, when the switch in draw throws
     * NullPointerException.
     */
    public GlyphIcon(Kind kind, int size, Color colour, float stroke) {
        this.kind = kind;
        this.size = size;
        this.colour = colour;
        this.stroke = stroke;
    }

    /**
     * Width and height are both size, and every glyph in draw is laid out inside that same square.
     */
    @Override public int getIconWidth() { return size; }
    @Override public int getIconHeight() { return size; }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
        // Drawing on a copy keeps the hints, translation, colour and stroke set below out of the
        // caller's Graphics; the finally disposes the copy even if drawing throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            // After this shift draw can work in local coordinates running from 0 to size.
            g2.translate(x, y);
            g2.setColor(colour);
            g2.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
            draw(g2, size);
        } finally {
            g2.dispose();
        }
    }

    private void draw(Graphics2D g2, int s) {
        // padding scales with the icon size, but never drops below 2px
        int p = Math.max(2, s / 8);
        // For s=16, p=2 and inner=12; for s=12, s/8 is 1, so p stays 2 and inner is 8.
        int inner = s - p * 2;
        switch (kind) {
            case TERMINAL:
                // The screen takes 68% of inner; with s=16 its height is (int) 8.16 = 8, so it
                // spans y=2..10 and the stand runs from 10 to the base at 14.
                g2.drawRoundRect(p, p, inner, (int) (inner * 0.68), 3, 3);
                g2.drawLine(s / 2, p + (int) (inner * 0.68), s / 2, s - p);
                g2.drawLine(p + inner / 4, s - p, s - p - inner / 4, s - p);
                break;
            case DATABASE:
                // The top ellipse is at least 4 pixels tall so the lid stays visible at small
                // sizes; with s=16, inner/3 is exactly 4.
                g2.drawOval(p, p, inner, Math.max(4, inner / 3));
                g2.drawLine(p, p + inner / 6, p, s - p - inner / 6);
                g2.drawLine(p + inner, p + inner / 6, p + inner, s - p - inner / 6);
                g2.drawArc(p, s - p - inner / 3, inner, Math.max(4, inner / 3), 180, 180);
                g2.drawArc(p, p + inner / 3, inner, Math.max(4, inner / 3), 180, 180);
                break;
            case CONFIG:
                g2.drawOval(s / 2 - inner / 4, s / 2 - inner / 4, inner / 2, inner / 2);
                // Eight spokes, one every 45 degrees, run from 0.32 to 0.50 of inner out from the
                // centre; the hub circle has radius inner/4, so spokes begin just outside it, e.g.
                // radius 3 hub and spokes from 3.84 to 6 for s=16, truncated by the int casts.
                for (int i = 0; i < 8; i++) {
                    double angle = Math.PI * i / 4.0;
                    int x1 = (int) (s / 2 + Math.cos(angle) * inner * 0.32);
                    int y1 = (int) (s / 2 + Math.sin(angle) * inner * 0.32);
                    int x2 = (int) (s / 2 + Math.cos(angle) * inner * 0.50);
                    int y2 = (int) (s / 2 + Math.sin(angle) * inner * 0.50);
                    g2.drawLine(x1, y1, x2, y2);
                }
                break;
            case GLOBE:
            // GLOBE and NETWORK share one drawing: a circle, a narrow vertical ellipse and a
            // horizontal equator.
            case NETWORK:
                g2.drawOval(p, p, inner, inner);
                g2.drawOval(p + inner / 3, p, inner / 3, inner);
                g2.drawLine(p, s / 2, s - p, s / 2);
                break;
            case HEADSET:
                // Upper half-circle band from 0 to 180 degrees; the two ear pads below it are at
                // least 3 pixels wide and mirror each other about the centre.
                g2.drawArc(p, p + inner / 6, inner, inner, 0, 180);
                g2.drawRoundRect(p, s / 2, Math.max(3, inner / 5), inner / 2 - p, 2, 2);
                g2.drawRoundRect(s - p - Math.max(3, inner / 5), s / 2, Math.max(3, inner / 5), inner / 2 - p, 2, 2);
                break;
            case INVOICE:
            // INVOICE and DOCUMENT share one drawing: a sheet 75% of inner wide with three text
            // lines, the last one shorter.
            case DOCUMENT:
                g2.drawRoundRect(p + inner / 8, p, (int) (inner * 0.75), inner, 2, 2);
                g2.drawLine(p + inner / 3, p + inner / 3, s - p - inner / 3, p + inner / 3);
                g2.drawLine(p + inner / 3, s / 2, s - p - inner / 3, s / 2);
                g2.drawLine(p + inner / 3, s - p - inner / 4, s / 2, s - p - inner / 4);
                break;
            case FISCAL:
                g2.drawRoundRect(p, p + inner / 4, inner, (int) (inner * 0.62), 2, 2);
                g2.drawLine(p + inner / 4, p, p + inner / 4, p + inner / 4);
                g2.drawLine(s - p - inner / 4, p, s - p - inner / 4, p + inner / 4);
                g2.drawLine(p + inner / 4, s / 2, s - p - inner / 4, s / 2);
                break;
            case HEALTH:
                // Two upper half-circles side by side, closed by two lines that meet at the bottom
                // centre.
                g2.drawArc(p, p + inner / 5, inner / 2, inner / 2, 0, 180);
                g2.drawArc(s / 2, p + inner / 5, inner / 2, inner / 2, 0, 180);
                g2.drawLine(p, p + inner / 2, s / 2, s - p);
                g2.drawLine(s - p, p + inner / 2, s / 2, s - p);
                break;
            case LICENCE:
                // Six segments, each starting where the previous one ends, form a closed outline
                // that returns to the top centre.
                g2.drawLine(s / 2, p, p, p + inner / 4);
                g2.drawLine(p, p + inner / 4, p + inner / 8, s / 2 + inner / 5);
                g2.drawLine(p + inner / 8, s / 2 + inner / 5, s / 2, s - p);
                g2.drawLine(s / 2, s - p, s - p - inner / 8, s / 2 + inner / 5);
                g2.drawLine(s - p - inner / 8, s / 2 + inner / 5, s - p, p + inner / 4);
                g2.drawLine(s - p, p + inner / 4, s / 2, p);
                break;
            case CHECK:
                g2.drawLine(p + inner / 6, s / 2, s / 2 - inner / 8, s - p - inner / 5);
                g2.drawLine(s / 2 - inner / 8, s - p - inner / 5, s - p - inner / 8, p + inner / 5);
                break;
            case ALERT:
                g2.drawOval(p, p, inner, inner);
                g2.drawLine(s / 2, p + inner / 4, s / 2, s / 2 + inner / 8);
                // A 2 by 2 filled dot centred on s/2 serves as the point under the stroke.
                g2.fillOval(s / 2 - 1, s - p - inner / 5, 2, 2);
                break;
            case WARNING:
                // The first three lines close a triangle with its apex at the top centre; the
                // stroke and dot inside follow the ALERT layout.
                g2.drawLine(s / 2, p, s - p, s - p);
                g2.drawLine(s - p, s - p, p, s - p);
                g2.drawLine(p, s - p, s / 2, p);
                g2.drawLine(s / 2, p + inner / 3, s / 2, s / 2 + inner / 8);
                g2.fillOval(s / 2 - 1, s - p - inner / 5, 2, 2);
                break;
            case REFRESH:
                // The arc starts at 40 degrees and sweeps 280, leaving an 80 degree gap at the
                // upper right where the arrowhead lines sit.
                g2.drawArc(p, p, inner, inner, 40, 280);
                g2.drawLine(s - p - inner / 5, p, s - p, p + inner / 5);
                g2.drawLine(s - p, p + inner / 5, s - p - inner / 3, p + inner / 4);
                break;
            case LINK:
                // Two half-circles opening in opposite directions, one at 45 and one at 225
                // degrees, joined by a short horizontal bar.
                g2.drawArc(p, s / 2 - inner / 4, inner / 2, inner / 2, 45, 180);
                g2.drawArc(s / 2, s / 2 - inner / 4, inner / 2, inner / 2, 225, 180);
                g2.drawLine(p + inner / 3, s / 2, s - p - inner / 3, s / 2);
                break;
            case UPLOAD:
                g2.drawLine(s / 2, s - p - inner / 4, s / 2, p + inner / 6);
                g2.drawLine(s / 2, p + inner / 6, s / 2 - inner / 4, p + inner / 2);
                g2.drawLine(s / 2, p + inner / 6, s / 2 + inner / 4, p + inner / 2);
                g2.drawLine(p, s - p, s - p, s - p);
                break;
            case SEND:
                // The first three lines form a closed triangle pointing to the upper right; the
                // fourth adds a tail down from its inner corner.
                g2.drawLine(s - p, p, p, s / 2);
                g2.drawLine(p, s / 2, s / 2, s / 2 + inner / 6);
                g2.drawLine(s / 2, s / 2 + inner / 6, s - p, p);
                g2.drawLine(s / 2, s / 2 + inner / 6, s / 2 + inner / 8, s - p);
                break;
            case CHEVRON_DOWN:
                g2.drawLine(p + inner / 6, s / 2 - inner / 6, s / 2, s / 2 + inner / 6);
                g2.drawLine(s / 2, s / 2 + inner / 6, s - p - inner / 6, s / 2 - inner / 6);
                break;
            case CHEVRON_RIGHT:
                g2.drawLine(s / 2 - inner / 6, p + inner / 6, s / 2 + inner / 6, s / 2);
                g2.drawLine(s / 2 + inner / 6, s / 2, s / 2 - inner / 6, s - p - inner / 6);
                break;
            case CLOSE:
                g2.drawLine(p + inner / 5, p + inner / 5, s - p - inner / 5, s - p - inner / 5);
                g2.drawLine(s - p - inner / 5, p + inner / 5, p + inner / 5, s - p - inner / 5);
                break;
            case TICKET:
                g2.drawRoundRect(p, p + inner / 5, inner, (int) (inner * 0.60), 3, 3);
                g2.drawLine(p + inner / 4, p + inner / 2, s - p - inner / 4, p + inner / 2);
                g2.drawLine(p + inner / 4, s / 2 + inner / 6, s / 2, s / 2 + inner / 6);
                break;
            // Every current constant has its own case, so this plain circle is reached only by a
            // constant added without one.
            default:
                g2.drawOval(p, p, inner, inner);
                break;
        }
    }
}
