/*
 * Shows the service's tickets as a column of clickable cards and passes the clicked ticket to
 * onOpen; the new-ticket and back buttons only run their callbacks. The constructor builds just
 * the frame, so refresh must be called to fill the rows and again whenever the ticket list
 * changes. Each card's style, state pill and age or sync text come from TicketState and the
 * ticket's sync fields as they stood at the last refresh.
 */
package cmd.support.ui;

import cmd.support.SupportTicket;
import cmd.support.i18n.Translator;
import cmd.support.service.SupportDaemon;
import cmd.support.service.TicketState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * My Tickets: a reference, short subject, state pill (tickets needing
 * attention stand out) and age or sync status per row, click to open.
 * +New Ticket sits in the header.
 */
public class CareTicketListPanel extends JPanel {

    /**
     * Subjects longer than this many characters are cut to this length and get "..." appended.
     */
    private static final int SUBJECT_LIMIT = 64;

    private final Translator translator;
    private final SupportDaemon service;
    private final Consumer<SupportTicket> onOpen;
    /**
     * Rebuilt from scratch by each refresh.
     */
    private final JPanel rows = UiKit.column();

    public CareTicketListPanel(Translator translator, SupportDaemon service,
                               Consumer<SupportTicket> onOpen, Runnable onNew, Runnable onBack) {
        this.translator = translator;
        this.service = service;
        this.onOpen = onOpen;

        setLayout(new BorderLayout());
        setBackground(SupportTheme.PAGE_BG);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));

        add(buildHeader(onNew), BorderLayout.NORTH);

        JScrollPane scroll = UiKit.pageScroll(rows);
        add(scroll, BorderLayout.CENTER);

        PillButton back = new PillButton(translator.t("V_SUPPORT_BACK"), PillButton.Variant.SECONDARY);
        back.addActionListener(e -> onBack.run());
        JPanel south = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        south.setOpaque(false);
        south.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        south.add(back);
        add(south, BorderLayout.SOUTH);
    }

    public void refresh() {
        // Clears old rows so a refresh replaces the list rather than adding to it; each ticket
        // card is followed by an 8-pixel gap.
        rows.removeAll();
        List<SupportTicket> tickets = service.tickets();
        if (tickets.isEmpty()) {
            rows.add(UiKit.muted(translator.t("V_CARE_NO_TICKETS")));
        }
        for (SupportTicket ticket : tickets) {
            rows.add(row(ticket));
            rows.add(UiKit.gap(8));
        }
        rows.revalidate();
        rows.repaint();
    }

    private JPanel buildHeader(Runnable onNew) {
        PillButton create = new PillButton(translator.t("V_CARE_NEW_TICKET"),
                new GlyphIcon(GlyphIcon.Kind.TICKET, 14, Color.WHITE), PillButton.Variant.PRIMARY);
        create.addActionListener(e -> onNew.run());

        JPanel header = UiKit.spread(UiKit.title(translator.t("V_SUPPORT_MY_TICKETS")), create);
        header.setBorder(BorderFactory.createEmptyBorder(0, 0, 14, 0));
        return header;
    }

    private JPanel row(SupportTicket ticket) {
        TicketState state = TicketState.of(ticket);

        // States flagged as prominent get the warning banner style instead of a plain card.
        RoundedPanel card = state.prominent
                ? UiKit.banner(SupportTheme.WARN_SOFT, SupportTheme.WARN)
                : UiKit.card(12, 14, 12, 14);
        card.setLayout(new BorderLayout(12, 0));
        card.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Caps each card at 64 pixels high so the column cannot stretch rows to fill spare space.
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 64));
        card.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Hands over the ticket object captured when this row was built at refresh time.
                onOpen.accept(ticket);
            }
        });

        JPanel left = UiKit.column();
        left.add(UiKit.rowTitle(ticket.reference()));
        left.add(UiKit.gap(2));
        left.add(UiKit.muted(shorten(ticket.subject)));

        JPanel right = UiKit.column();
        right.setAlignmentX(RIGHT_ALIGNMENT);
        StatusPill pill = CareFormat.statePill(state, translator);
        pill.setAlignmentX(RIGHT_ALIGNMENT);
        right.add(pill);
        right.add(UiKit.gap(4));
        JLabel age = UiKit.muted(ageOf(ticket));
        age.setAlignmentX(RIGHT_ALIGNMENT);
        right.add(age);

        card.add(left, BorderLayout.CENTER);
        card.add(right, BorderLayout.EAST);
        return card;
    }

    private String ageOf(SupportTicket ticket) {
        // Checks sync failure first, then a missing remoteId, and only then shows the age; a
        // failed ticket with no remoteId therefore shows the not-sent text.
        if (SupportTicket.SYNC_FAILED.equals(ticket.syncState)) return translator.t("V_SUPPORT_NOT_SENT");
        if (ticket.remoteId.isEmpty()) return translator.t("V_SUPPORT_SENT_OFFLINE");
        return CareFormat.age(ticket.createdAt, translator);
    }

    private static String shorten(String subject) {
        // A null subject counts as empty and is trimmed before its length is checked; a
        // 70-character subject becomes its first 64 characters plus "...", 67 in all.
        String s = subject == null ? "" : subject.trim();
        return s.length() <= SUBJECT_LIMIT ? s : s.substring(0, SUBJECT_LIMIT) + "...";
    }
}
