package cmd.support.ui;

import java.awt.FlowLayout;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

/**
 * A single reusable chat bubble row: message text on a rounded
 * surface, aligned right for the client ({@code fromClient}) and left
 * for staff, with the author labelled above. Content is word-wrapped
 * ({@link #BUBBLE_COLUMNS} columns) so it stays inside the card.
 */
public final class ChatBubble extends JPanel {

    private static final int BUBBLE_COLUMNS = 42;

    public ChatBubble(boolean fromClient, String who, String text) {
        // Client rows use right-hand flow alignment and staff rows left, with 12 px horizontal and
        // 8 px vertical gaps.
        setLayout(new FlowLayout(fromClient ? FlowLayout.RIGHT : FlowLayout.LEFT, 12, 8));
        setOpaque(false);
        setAlignmentX(LEFT_ALIGNMENT);

        // Null text or author becomes an empty string, so the bubble still renders with no
        // content.
        JTextArea area = new JTextArea(text == null ? "" : text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        // A fixed column count gives the bubble a target width, so long text wraps instead of
        // widening the row.
        area.setColumns(BUBBLE_COLUMNS);
        area.setFont(SupportTheme.BODY);
        area.setForeground(SupportTheme.TEXT);
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        RoundedPanel bubble = new RoundedPanel(10,
                fromClient ? SupportTheme.ACCENT_SOFT : SupportTheme.CARD_BG, SupportTheme.BORDER);
        bubble.setLayout(new BoxLayout(bubble, BoxLayout.Y_AXIS));
        bubble.add(area);
        bubble.setAlignmentX(fromClient ? RIGHT_ALIGNMENT : LEFT_ALIGNMENT);

        JLabel meta = UiKit.label(who == null ? "" : who, SupportTheme.SMALL, SupportTheme.TEXT_FAINT);
        meta.setAlignmentX(fromClient ? RIGHT_ALIGNMENT : LEFT_ALIGNMENT);

        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.setOpaque(false);
        stack.add(meta);
        stack.add(bubble);
        add(stack);
    }
}
