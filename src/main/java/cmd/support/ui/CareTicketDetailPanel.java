/*
 * Shows one support ticket as a detail view and passes the user's actions to SupportDaemon.
 * openTicket makes the chosen ticket current, renders it at once from the local copy, then asks
 * the service to refresh the thread and renders again on success. Each render rebuilds the header
 * pills, the awaiting-input banner, the message bubbles and the rating card, and sets the
 * composer's state, all from the current ticket field. Reply, approve, reject and rate send the
 * ticket to the service with callbacks, and those callbacks call onDataChanged to swap in the
 * service's copy and redraw. All actions share one notice label, so the last notice written is the
 * one shown.
 */
package cmd.support.ui;

import cmd.support.SupportMessage;
import cmd.support.SupportTicket;
import cmd.support.api.care.CareApiException;
import cmd.support.api.care.CareErrorCode;
import cmd.support.api.care.dto.CareAttachment;
import cmd.support.api.care.dto.RatingResponse;
import cmd.support.i18n.Translator;
import cmd.support.service.CareCallback;
import cmd.support.service.SupportDaemon;
import cmd.support.service.TicketState;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Threaded conversation view for one ticket. Shows state and timing, a
 * read-only conversation, attachment download, quotation
 * approve/reject, satisfaction rating (only while the ticket can be
 * rated, read-only once rated), Send reply, and a notice line for
 * errors and status.
 *
 * <p>All data fetches go through {@link SupportDaemon}; this panel only
 * composes and renders those results.
 */
public class CareTicketDetailPanel extends JPanel {

    /**
     * Preferred column count for each bubble's text area, which sets the width that long messages
     * wrap at.
     */
    private static final int BUBBLE_COLUMNS = 42;

    private final Translator translator;
    private final SupportDaemon service;

    /**
     * The open ticket; null before openTicket and after close, and while null, render and
     * onDataChanged do nothing.
     */
    private SupportTicket ticket;

    private final JLabel reference = UiKit.title("");
    /**
     * Rebuilt on every render to hold the state pill and the ticket's age.
     */
    private final JPanel pillHolder = new JPanel(
            new FlowLayout(FlowLayout.RIGHT, 8, 0));
    /**
     * Empty unless the ticket is awaiting client input; renderAwaiting refills it.
     */
    private final JPanel awaitingHolder = UiKit.column();

    private final JPanel thread = new JPanel();
    private final JScrollPane threadScroll = new JScrollPane(thread);
    private final JTextField replyField = new JTextField();
    private final PillButton send;
    /**
     * Starts as a single space, as showNotice also writes for empty text, so the label keeps a
     * line's height instead of collapsing.
     */
    private final JLabel notice = UiKit.muted(" ");
    private final JPanel ratingHolder = UiKit.column();
    /**
     * Kept as fields and reused across renders, so a score or comment being entered survives a
     * redraw.
     */
    private final StarRatingWidget stars = new StarRatingWidget();
    private final JTextField ratingComment = new JTextField();

    public CareTicketDetailPanel(Translator translator, SupportDaemon service,
                                 Runnable onBack) {
        this.translator = translator;
        this.service = service;
        this.send = new PillButton(translator.t("V_SUPPORT_SEND"),
                new GlyphIcon(GlyphIcon.Kind.SEND, 14, Color.WHITE), PillButton.Variant.PRIMARY);
        // The Send button and Enter in the reply field both go through onReply.
        send.addActionListener(e -> onReply());

        setLayout(new BorderLayout());
        setBackground(SupportTheme.PAGE_BG);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));
        add(buildHeader(), BorderLayout.NORTH);
        add(buildThread(), BorderLayout.CENTER);
        add(buildFooter(onBack), BorderLayout.SOUTH);
    }

    /** Opens a ticket and pulls its full server thread before rendering. */
    public void openTicket(SupportTicket selected) {
        ticket = selected;
        // A comment or reply typed on the previous ticket is not carried over; render prefills
        // this one's stored comment.
        ratingComment.setText("");
        replyField.setText("");
        // Draws the locally held copy straight away so the view is filled before the server round
        // trip completes.
        render();
        // Tells the service which ticket is on screen; close pairs this with closeDetail.
        service.openDetail(selected);
        service.refreshThread(selected, new CareCallback<SupportTicket>() {
            // Re-renders from the ticket field and the service's message list; the callback's
            // result object is not read.
            @Override public void onSuccess(SupportTicket result) { render(); }

            @Override public void onFailure(CareApiException failure) {
                // On failure the locally rendered view stays as it is and only the notice changes.
                showNotice(CareFormat.messageFor(failure, translator), SupportTheme.WARN);
            }
        });
    }

    /** Reloads the open ticket from the service and re-renders it. */
    public void onDataChanged() {
        // Guards against callbacks that arrive after close has cleared the ticket.
        if (ticket != null) {
            // Reload must come first so render reads the service's latest copy rather than the
            // stale one.
            reload();
            render();
        }
    }

    /** Closes the detail view in the service and forgets the open ticket. */
    public void close() {
        service.closeDetail();
        ticket = null;
    }

    // --- layout ------------------------------------------------------

    private JPanel buildHeader() {
        pillHolder.setOpaque(false);

        JPanel titleRow = UiKit.spread(reference, pillHolder);
        titleRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        JPanel header = UiKit.column();
        header.add(titleRow);
        header.add(awaitingHolder);
        return header;
    }

    private JScrollPane buildThread() {
        // Stacks bubbles top to bottom; the glue added last in renderThread takes the leftover
        // height so a short thread sits at the top.
        thread.setLayout(new BoxLayout(thread, BoxLayout.Y_AXIS));
        thread.setBackground(SupportTheme.SUBTLE_BG);

        threadScroll.setBorder(BorderFactory.createLineBorder(SupportTheme.BORDER));
        threadScroll.getViewport().setBackground(SupportTheme.SUBTLE_BG);
        threadScroll.getVerticalScrollBar().setUnitIncrement(18);
        // With no horizontal scrolling, bubbles must wrap their text instead of widening the view.
        threadScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        return threadScroll;
    }

    private JPanel buildFooter(Runnable onBack) {
        replyField.setFont(SupportTheme.BODY);
        replyField.setForeground(SupportTheme.TEXT);
        replyField.setBackground(SupportTheme.CARD_BG);
        replyField.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(SupportTheme.BORDER_STRONG),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        // Enter in the field sends, the same as clicking Send.
        replyField.addActionListener(e -> onReply());

        // BorderLayout gives the field all the slack and the Send button its
        // natural size.
        JPanel composer = new JPanel(new BorderLayout(10, 0));
        composer.setOpaque(false);
        composer.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the composer at 40 pixels high so the footer column cannot stretch it vertically.
        composer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        composer.add(replyField, BorderLayout.CENTER);
        composer.add(send, BorderLayout.EAST);

        PillButton back = new PillButton(translator.t("V_SUPPORT_BACK"), PillButton.Variant.SECONDARY);
        // close runs before onBack so the service's detail state is cleared before the caller
        // navigates away.
        back.addActionListener(e -> { close(); onBack.run(); });
        JPanel backRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        backRow.setOpaque(false);
        backRow.setAlignmentX(LEFT_ALIGNMENT);
        backRow.add(back);

        JPanel footer = UiKit.column();
        footer.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        // Footer order, top to bottom: rating card, composer, notice line, back button.
        footer.add(ratingHolder);
        footer.add(composer);
        footer.add(UiKit.gap(6));
        footer.add(notice);
        footer.add(UiKit.gap(10));
        footer.add(backRow);
        return footer;
    }

    private void reload() {
        // Finds the service's current object with the same localId, for example replacing a stale
        // ticket with localId 7 by the service's ticket 7; if none matches, the old object stays
        // current.
        for (SupportTicket candidate : service.tickets()) {
            if (candidate.localId == ticket.localId) {
                ticket = candidate;
                return;
            }
        }
    }

    // --- rendering ---------------------------------------------------

    private void render() {
        if (ticket == null) return;
        TicketState state = TicketState.of(ticket);

        reference.setText(ticket.reference());
        // Cleared first so pills do not pile up across repeated renders.
        pillHolder.removeAll();
        pillHolder.add(CareFormat.statePill(state, translator));
        pillHolder.add(UiKit.muted(CareFormat.age(ticket.createdAt, translator)));

        renderAwaiting();
        renderThread();
        renderRating();
        renderComposer();
        // Children were swapped, so the panel needs a new layout pass and repaint to show them.
        revalidate();
        repaint();
    }

    private void renderAwaiting() {
        // Cleared on every render; for a ticket not awaiting input the holder stays empty and
        // takes no space.
        awaitingHolder.removeAll();
        if (!ticket.awaitingClientInput) return;

        RoundedPanel banner = UiKit.banner(SupportTheme.WARN_SOFT, SupportTheme.WARN);
        banner.setLayout(new BoxLayout(banner, BoxLayout.Y_AXIS));
        banner.add(UiKit.label(translator.t("V_SUPPORT_ATTENTION"),
                SupportTheme.SMALL_BOLD, SupportTheme.WARN));
        banner.add(UiKit.gap(6));
        banner.add(wrapped(ticket.awaitingPrompt, SupportTheme.TEXT));
        banner.add(UiKit.gap(10));

        // Buttons are recreated per render; their handlers act on whichever ticket the field holds
        // when clicked.
        PillButton approve = new PillButton(translator.t("V_CARE_APPROVE"),
                new GlyphIcon(GlyphIcon.Kind.CHECK, 14, Color.WHITE), PillButton.Variant.SUCCESS);
        approve.addActionListener(e -> onApprove());
        PillButton reject = new PillButton(translator.t("V_CARE_REJECT"), PillButton.Variant.SECONDARY);
        reject.addActionListener(e -> onReject());
        JPanel buttons = UiKit.row(10);
        buttons.add(approve);
        buttons.add(reject);
        banner.add(buttons);

        awaitingHolder.add(banner);
        awaitingHolder.add(UiKit.gap(12));
    }

    private void renderThread() {
        thread.removeAll();

        // Messages come from the service, not from the ticket object, so a redraw shows whatever
        // the service holds at that moment.
        List<SupportMessage> messages = service.messages(ticket);
        if (messages.isEmpty()) {
            // Mirror the client's own opening message before the first reply lands.
            thread.add(bubble(true, translator.t("V_SUPPORT_YOU"), ticket.body,
                    ticket.createdAt == null ? "" : CareFormat.clock(ticket.createdAt), true, null));
        }
        for (SupportMessage message : messages) {
            boolean fromClient = message.isFromClient();
            // A staff message whose authorName is empty falls back to the generic agent label.
            String who = fromClient ? translator.t("V_SUPPORT_YOU")
                    : (message.authorName.isEmpty() ? translator.t("V_SUPPORT_AGENT") : message.authorName);
            // Only a syncState equal to "PENDING" counts as unsent; any other value, including
            // null, is treated as sent.
            boolean sent = !"PENDING".equals(message.syncState);
            thread.add(bubble(fromClient, who, message.body,
                    CareFormat.clock(message.sentAt), sent, message));
        }
        thread.add(Box.createVerticalGlue());
        thread.revalidate();
        thread.repaint();
        // Deferred so it runs after the new bubbles are laid out; read now, the scrollbar maximum
        // would still be the old one and the view would not reach the bottom.
        SwingUtilities.invokeLater(() -> threadScroll.getVerticalScrollBar()
                .setValue(threadScroll.getVerticalScrollBar().getMaximum()));
    }

    private JPanel bubble(boolean fromClient, String who, String text,
                          String when, boolean sent, SupportMessage message) {
        // Give the bubble a real target width so long messages wrap inside it.
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setColumns(BUBBLE_COLUMNS);
        area.setFont(SupportTheme.BODY);
        area.setForeground(SupportTheme.TEXT);
        area.setOpaque(false);
        area.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

        // Client bubbles use the accent tint, staff bubbles the card colour.
        RoundedPanel bubble = new RoundedPanel(10,
                fromClient ? SupportTheme.ACCENT_SOFT : SupportTheme.CARD_BG, SupportTheme.BORDER);
        bubble.setLayout(new BoxLayout(bubble, BoxLayout.Y_AXIS));
        bubble.add(area);

        if (message != null && message.hasAttachment()) {
            bubble.add(attachmentRow(message));
        }

        // Builds "who", three spaces, then the time; an unsent client message also gets three
        // spaces, a dash and the offline text appended.
        StringBuilder meta = new StringBuilder(who).append("   ").append(when);
        if (fromClient && !sent) {
            meta.append("   -   ").append(translator.t("V_SUPPORT_SENT_OFFLINE"));
        }
        JLabel metaLabel = UiKit.label(meta.toString(), SupportTheme.SMALL,
                fromClient && !sent ? SupportTheme.WARN : SupportTheme.TEXT_FAINT);

        JPanel stack = new JPanel();
        stack.setLayout(new BoxLayout(stack, BoxLayout.Y_AXIS));
        stack.setOpaque(false);
        metaLabel.setAlignmentX(fromClient ? RIGHT_ALIGNMENT : LEFT_ALIGNMENT);
        bubble.setAlignmentX(fromClient ? RIGHT_ALIGNMENT : LEFT_ALIGNMENT);
        stack.add(metaLabel);
        stack.add(bubble);

        // The FlowLayout direction is what puts the bubble on the right or left; each row itself
        // stays left-aligned so all rows line up in the thread's BoxLayout.
        JPanel aligned = new JPanel(new FlowLayout(fromClient ? FlowLayout.RIGHT : FlowLayout.LEFT, 12, 8));
        aligned.setOpaque(false);
        aligned.setAlignmentX(LEFT_ALIGNMENT);
        aligned.add(stack);
        return aligned;
    }

    private JPanel attachmentRow(SupportMessage message) {
        // Button text is the download label, two spaces and the attachment name; clicking passes
        // this message to onDownload.
        PillButton download = new PillButton(
                translator.t("V_CARE_DOWNLOAD") + "  " + message.attachmentName,
                new GlyphIcon(GlyphIcon.Kind.DOCUMENT, 13, SupportTheme.ACCENT), PillButton.Variant.GHOST);
        download.addActionListener(e -> onDownload(message));
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        row.setOpaque(false);
        row.setAlignmentX(LEFT_ALIGNMENT);
        row.add(download);
        return row;
    }

    private void renderRating() {
        ratingHolder.removeAll();
        // The card is hidden only when the ticket can neither be rated nor has been rated.
        if (!ticket.canRate && !ticket.rated) return;

        RoundedPanel card = UiKit.card(14, 16, 14, 16);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));
        card.setMaximumSize(new Dimension(Integer.MAX_VALUE, 150));
        card.add(UiKit.label(translator.t(ticket.rated ? "V_CARE_RATED" : "V_CARE_RATE_TITLE"),
                SupportTheme.SECTION, SupportTheme.TEXT));
        card.add(UiKit.gap(10));

        stars.setScore(ticket.satisfactionScore);
        // Stars are editable only while the ticket can be rated, so a rated ticket shows its score
        // read-only.
        stars.setEditable(ticket.canRate);
        stars.setAlignmentX(LEFT_ALIGNMENT);
        card.add(stars);
        card.add(UiKit.gap(10));

        if (ticket.canRate) {
            ratingComment.setFont(SupportTheme.BODY);
            ratingComment.setForeground(SupportTheme.TEXT);
            ratingComment.setBackground(SupportTheme.CARD_BG);
            ratingComment.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createLineBorder(SupportTheme.BORDER_STRONG),
                    BorderFactory.createEmptyBorder(7, 10, 7, 10)));
            ratingComment.setAlignmentX(LEFT_ALIGNMENT);
            ratingComment.setMaximumSize(new Dimension(Integer.MAX_VALUE, 34));
            // Filled only when empty, so a redraw does not overwrite what the user is typing.
            if (ratingComment.getText().isEmpty()) {
                ratingComment.setText(ticket.satisfactionComment);
            }
            PillButton rate = new PillButton(translator.t("V_CARE_RATE_SEND"), PillButton.Variant.PRIMARY);
            rate.addActionListener(e -> onRate());
            JPanel row = UiKit.row(10);
            row.add(ratingComment);
            row.add(rate);
            card.add(row);
        } else {
            card.add(UiKit.muted(translator.t("V_CARE_RATE_LOCKED")));
        }

        ratingHolder.add(card);
        ratingHolder.add(UiKit.gap(12));
    }

    private void renderComposer() {
        // Replies are allowed only while the ticket is neither resolved nor canceled.
        boolean open = !ticket.resolved && !ticket.canceled;
        replyField.setEnabled(open);
        send.setEnabled(open);
        replyField.setBackground(open ? SupportTheme.CARD_BG : SupportTheme.SUBTLE_BG);
        if (!open) {
            // Runs on every render of a closed ticket, so it replaces whatever notice was showing
            // before that render.
            showNotice(translator.t("V_CARE_CLOSED_NO_REPLY"), SupportTheme.TEXT_MUTED);
        }
    }

    // --- actions -----------------------------------------------------

    private void onReply() {
        String text = replyField.getText().trim();
        // Blank input or no open ticket sends nothing.
        if (text.isEmpty() || ticket == null) return;
        // The field is cleared before the call, so the text is not put back if the reply fails.
        replyField.setText("");
        // Passes the offline text, which the callback shows only when the returned ticket has an
        // empty remoteId.
        service.reply(ticket, text, feedback(translator.t("V_SUPPORT_SENT_OFFLINE")));
    }

    private void onApprove() {
        // An empty queued message means a successful approve only refreshes the view, with no
        // extra notice.
        service.approve(ticket, feedback(""));
    }

    private void onReject() {
        String reason = JOptionPane.showInputDialog(this,
                translator.t("V_CARE_REJECT_REASON"), translator.t("V_CARE_REJECT"),
                JOptionPane.QUESTION_MESSAGE);
        // The dialog returns null on cancel; cancel or a blank reason sends nothing.
        if (reason == null || reason.trim().isEmpty()) return;
        service.reject(ticket, reason.trim(), feedback(""));
    }

    private void onRate() {
        // Without a chosen score nothing is sent; the rating title is shown again as a warning
        // prompt.
        if (!stars.hasScore()) {
            showNotice(translator.t("V_CARE_RATE_TITLE"), SupportTheme.WARN);
            return;
        }
        service.rate(ticket, stars.getScore(), ratingComment.getText().trim(),
                new CareCallback<RatingResponse>() {
                    @Override public void onSuccess(RatingResponse result) {
                        showNotice(translator.t("V_CARE_THANK_YOU"), SupportTheme.OK);
                        // Reloads after the thank-you so the card re-renders in its rated state.
                        onDataChanged();
                    }

                    @Override public void onFailure(CareApiException failure) {
                        // For an already-rated error the flags are set locally and the view
                        // redrawn; the error notice is still shown for every failure.
                        if (failure.is(CareErrorCode.ALREADY_RATED)) {
                            // Already rated server-side: reflect it locally so
                            // the form goes away.
                            ticket.canRate = false;
                            ticket.rated = true;
                            render();
                        }
                        showNotice(CareFormat.messageFor(failure, translator), SupportTheme.WARN);
                    }
                });
    }

    private void onDownload(SupportMessage message) {
        JFileChooser chooser = new JFileChooser();
        // Suggests the attachment's own name as the default file name.
        chooser.setSelectedFile(new File(message.attachmentName));
        // Any answer other than approve, such as cancel, stops before anything is fetched.
        if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) return;
        final File target = chooser.getSelectedFile();
        showNotice(translator.t("V_CARE_SENDING"), SupportTheme.TEXT_MUTED);
        service.downloadAttachment(ticket, message, new CareCallback<CareAttachment>() {
            @Override public void onSuccess(CareAttachment result) {
                try {
                    // With no options, Files.write creates the file or truncates an existing one
                    // before writing the bytes.
                    Files.write(target.toPath(), result.content);
                    // Success shows the saved file's name as the notice.
                    showNotice(target.getName(), SupportTheme.OK);
                } catch (Exception e) {
                    showNotice(translator.t("V_CARE_DOWNLOAD_FAILED"), SupportTheme.DANGER);
                }
            }

            @Override public void onFailure(CareApiException failure) {
                showNotice(CareFormat.messageFor(failure, translator), SupportTheme.WARN);
            }
        });
    }

    /**
     * Shared callback for reply, approve and reject. On success it reloads first and then may show
     * the queued message, so that render cannot overwrite that notice; a reply accepted with an
     * empty remoteId therefore ends with the offline warning shown.
     */
    private CareCallback<SupportTicket> feedback(String queuedMessage) {
        return new CareCallback<SupportTicket>() {
            @Override public void onSuccess(SupportTicket result) {
                onDataChanged();
                if (!queuedMessage.isEmpty() && result.remoteId.isEmpty()) {
                    showNotice(queuedMessage, SupportTheme.WARN);
                }
            }

            @Override public void onFailure(CareApiException failure) {
                showNotice(CareFormat.messageFor(failure, translator), SupportTheme.WARN);
                // Also reloads on failure so the view matches whatever state the service kept.
                onDataChanged();
            }
        };
    }

    private void showNotice(String text, Color colour) {
        // Empty text becomes a space so the label keeps its height.
        notice.setText(text.isEmpty() ? " " : text);
        notice.setForeground(colour);
    }

    /**
     * Like a bubble's text area but with no column count, so its wrap width comes from the
     * container it is placed in.
     */
    private static JTextArea wrapped(String text, Color colour) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(SupportTheme.BODY);
        area.setForeground(colour);
        area.setOpaque(false);
        area.setAlignmentX(LEFT_ALIGNMENT);
        return area;
    }
}
