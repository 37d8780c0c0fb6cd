/*
 * Builds Swing widgets already styled with SupportTheme fonts and colours, so every screen shares
 * one look. Screens are put together by stacking the left-aligned labels, rounded cards, rows and
 * inputs inside column() panels. Each widget gets LEFT_ALIGNMENT because BoxLayout lines children
 * up by their alignmentX, and inputs get a capped maximum height because a vertical BoxLayout
 * stretches children up to their maximum size. Every factory returns a new component and no state
 * is shared, so the calls can come in any order.
 */
package cmd.support.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * Small shared constructors for labels, the rounded card panel, layout rows
 * and styled input widgets.
 */
public final class UiKit {

    /**
     * Holds only static factories, so the class is never instantiated.
     */
    private UiKit() {
    }

    // --- Text ----------------------------------------------------------
    public static JLabel title(String text) {
        return label(text, SupportTheme.TITLE, SupportTheme.TEXT);
    }

    public static JLabel section(String text) {
        return label(text, SupportTheme.SECTION, SupportTheme.TEXT);
    }

    public static JLabel rowTitle(String text) {
        return label(text, SupportTheme.ROW_TITLE, SupportTheme.TEXT);
    }

    public static JLabel body(String text) {
        return label(text, SupportTheme.BODY, SupportTheme.TEXT);
    }

    public static JLabel muted(String text) {
        return label(text, SupportTheme.SMALL, SupportTheme.TEXT_MUTED);
    }

    /**
     * Each text helper above comes through here and differs only in font and colour. Left
     * alignment stops a label from sitting off-centre against the other widgets in a column.
     */
    public static JLabel label(String text, Font font, Color colour) {
        JLabel l = new JLabel(text);
        l.setFont(font);
        l.setForeground(colour);
        l.setAlignmentX(Component.LEFT_ALIGNMENT);
        return l;
    }

    // --- Surfaces ------------------------------------------------------
    /** Rounded card with an inner padding border. */
    public static RoundedPanel card(int padTop, int padLeft, int padBottom, int padRight) {
        // Cards and banners share the same first argument and the CARD_BG or explicit fill, so
        // they paint alike. The empty border only adds inner padding, so children start inside the
        // rounded edge.
        RoundedPanel p = new RoundedPanel(10, SupportTheme.CARD_BG, SupportTheme.BORDER);
        p.setBorder(BorderFactory.createEmptyBorder(padTop, padLeft, padBottom, padRight));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    /** Rounded banner in an explicit tone. */
    public static RoundedPanel banner(Color fill, Color line) {
        RoundedPanel p = new RoundedPanel(10, fill, line);
        // Banners use fixed padding of 14 vertical and 16 horizontal pixels, unlike card, whose
        // padding the caller picks.
        p.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    // --- Layout helpers ------------------------------------------------
    /** Transparent vertical BoxLayout stack, left aligned. */
    public static JPanel column() {
        JPanel p = new JPanel();
        // BoxLayout needs the panel it lays out, so the panel must exist before the layout is set.
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));
        // Being transparent lets the fill of an enclosing card or page show through.
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    /** Horizontal row of buttons/controls. */
    public static JPanel row(int gap) {
        // The vertical gap is 0 so a row adds no height. FlowLayout also puts the horizontal gap
        // before the first control, so a gap of 8 indents the row by 8 pixels.
        JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, gap, 0));
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        return p;
    }

    /** Left/right split row; either side may be null. */
    public static JPanel spread(JComponent west, JComponent east) {
        JPanel p = new JPanel(new BorderLayout());
        p.setOpaque(false);
        p.setAlignmentX(Component.LEFT_ALIGNMENT);
        // A null side is skipped and that edge stays empty. The centre is never filled, so the
        // space between the two sides stays blank.
        if (west != null) {
            p.add(west, BorderLayout.WEST);
        }
        if (east != null) {
            p.add(east, BorderLayout.EAST);
        }
        return p;
    }

    public static Component gap(int height) {
        // The 1-pixel width adds next to nothing sideways, so only the fixed vertical spacing
        // counts in a column.
        return Box.createRigidArea(new Dimension(1, height));
    }

    // --- Inputs --------------------------------------------------------
    /** Multi-line wrapping text area; a non-null placeholder is shown in the faint colour. */
    public static JTextArea textArea(int rows, String placeholder) {
        // The 20 columns only set the preferred width, and word wrapping breaks lines at spaces.
        JTextArea a = new JTextArea(rows, 20);
        a.setLineWrap(true);
        a.setWrapStyleWord(true);
        a.setFont(SupportTheme.BODY);
        a.setForeground(SupportTheme.TEXT);
        a.setBackground(SupportTheme.CARD_BG);
        a.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
        if (placeholder != null) {
            // The placeholder becomes the area's real text, so getText returns it until the text
            // changes. Only the faint colour marks it as a hint.
            a.setText(placeholder);
            a.setForeground(SupportTheme.TEXT_FAINT);
        }
        return a;
    }

    /** Styles a single-line input with a line border and inner padding. */
    public static JTextField input(JTextField f) {
        f.setFont(SupportTheme.BODY);
        f.setForeground(SupportTheme.TEXT);
        f.setBackground(SupportTheme.CARD_BG);
        // The outer line border is drawn first and the empty border pads the text 7 by 10 pixels
        // inside it.
        f.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(SupportTheme.BORDER_STRONG),
                BorderFactory.createEmptyBorder(7, 10, 7, 10)));
        f.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unbounded width with a 34-pixel height cap lets a column widen the field but never make
        // it taller.
        f.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        return f;
    }

    /** Wrap any component in a line-bordered scroll box of fixed height. */
    public static JScrollPane inputShell(JComponent inner, int height) {
        JScrollPane s = new JScrollPane(inner);
        s.setBorder(BorderFactory.createLineBorder(SupportTheme.BORDER_STRONG));
        s.getViewport().setBackground(SupportTheme.CARD_BG);
        // The width of 100 is only a preferred floor, because the maximum size lets the layout
        // widen the shell to the full column.
        s.setPreferredSize(new Dimension(100, height));
        s.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        s.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Moves 16 pixels per wheel or arrow step instead of the default, which is much smaller.
        s.getVerticalScrollBar().setUnitIncrement(16);
        return s;
    }

    /** Styled combo box. */
    public static JComboBox<String> combo(String[] items) {
        JComboBox<String> c = new JComboBox<>(items);
        c.setFont(SupportTheme.BODY);
        c.setBackground(SupportTheme.CARD_BG);
        c.setForeground(SupportTheme.TEXT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        return c;
    }

    /** Keep a component from growing vertically inside a BoxLayout column. */
    public static <T extends JComponent> T capHeight(T c, int height) {
        // Returns the same typed component so the call can wrap a constructor inline.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, height));
        return c;
    }

    /** Borderless, vertical-only scroll page on the page background. */
    public static JScrollPane pageScroll(JComponent content) {
        JScrollPane s = new JScrollPane(content);
        s.setBorder(BorderFactory.createEmptyBorder());
        s.getViewport().setBackground(SupportTheme.PAGE_BG);
        // Content wider than the viewport is clipped instead of scrolled sideways.
        s.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        s.getVerticalScrollBar().setUnitIncrement(18);
        return s;
    }
}
