/*
 * Drives the assistant chat screen by rendering an AssistantConversation transcript as chat
 * bubbles, sending composer text through the conversation's asynchronous send with an
 * AssistantCallback, and reflecting the conversation gate in a warning banner and the notice line.
 * The sending flag is the shared state that blocks repeat sends, disables the composer and adds a
 * temporary "thinking" bubble while a reply is pending. A send needs a saved phone and name, so
 * onSend opens the modal identity dialog and re-checks before going on. Escalation builds a
 * capped, newest-first transcript, previews it and passes it to the host only on OK. The host
 * should call onShown whenever the panel appears, because the constructor only builds components
 * and sets no enabled state.
 */
package cmd.support.ui;

import cmd.support.SupportStore;
import cmd.support.api.assistant.AssistantApiException;
import cmd.support.api.assistant.AssistantErrorCode;
import cmd.support.api.assistant.dto.AssistantLine;
import cmd.support.api.assistant.dto.AssistantReply;
import cmd.support.i18n.Translator;
import cmd.support.service.AssistantCallback;
import cmd.support.service.AssistantConversation;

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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * The AI assistant: one scrolling thread, a composer, a degraded-state banner and an escalation
 * action.
 *
 * <p>The disclaimer sits under the title, and every escalation shows the exact transcript first.
 * {@link #onEscalate} hands the confirmed transcript to the host.
 */
public final class AssistantPanel extends JPanel {

    /** Bubbles shown before older ones collapse behind the "earlier" link. */
    private static final int WINDOW = 60;

    /** Character cap on the escalation transcript, so a very long history still fits. */
    private static final int ESCALATION_CAP = 4000;

    /**
     * Collaborators from the constructor; store may be null, and then identity never counts as
     * complete, so sending stays disabled.
     */
    private final Translator translator;
    private final AssistantConversation conversation;
    private final SupportStore store;
    private final Consumer<String> onEscalate;

    /**
     * The thread panel is rebuilt from scratch on every renderThread call; threadScroll wraps it
     * and is scrolled to the bottom after each rebuild.
     */
    private final JPanel thread = new JPanel();
    private final JScrollPane threadScroll = new JScrollPane(thread);
    private final JTextField composer = new JTextField();
    private final PillButton send;
    private final PillButton escalate;
    /**
     * Notice and banner start as a single space, and showNotice maps empty text back to a space,
     * so the label keeps its height when idle.
     */
    private final JLabel notice = UiKit.muted(" ");
    private final JLabel banner = UiKit.muted(" ");
    private final JPanel bannerRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
    private final JLabel editIdentity = UiKit.label("", SupportTheme.SMALL_BOLD, SupportTheme.ACCENT);

    /**
     * showAll is true once the caller clicks the "earlier" link and is reset by onShown; sending
     * is true from dispatch until the callback fires.
     */
    private boolean showAll;
    private boolean sending;

    /**
     * onBack is run as given, while a null onEscalate is replaced by a no-op so the
     * confirmed-escalation path never needs a null check.
     */
    public AssistantPanel(Translator translator, AssistantConversation conversation,
            SupportStore store, Runnable onBack, Consumer<String> onEscalate) {
        this.translator = translator;
        this.conversation = conversation;
        this.store = store;
        this.onEscalate = onEscalate == null ? t -> {} : onEscalate;
        this.send = new PillButton(translator.t("V_ASSIST_SEND"),
                new GlyphIcon(GlyphIcon.Kind.SEND, 14, Color.WHITE), PillButton.Variant.PRIMARY);
        this.escalate = new PillButton(translator.t("V_ASSIST_ESCALATE"),
                new GlyphIcon(GlyphIcon.Kind.HEADSET, 13, SupportTheme.ACCENT), PillButton.Variant.GHOST);
        this.send.addActionListener(e -> onSend());
        this.escalate.addActionListener(e -> onEscalateClicked());

        setLayout(new BorderLayout());
        setBackground(SupportTheme.PAGE_BG);
        setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));
        add(buildHeader(), BorderLayout.NORTH);
        add(buildThread(), BorderLayout.CENTER);
        add(buildFooter(onBack), BorderLayout.SOUTH);
    }

    /** Refresh on show — the transcript, the banner and the identity line can all have changed. */
    public void onShown() {
        // Each time the panel is shown it collapses back to the last WINDOW bubbles before
        // redrawing.
        showAll = false;
        renderThread();
        refreshComposerState();
        refreshBanner();
    }

    private JPanel buildHeader() {
        editIdentity.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        editIdentity.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // The dialog is application-modal; after a save, refreshComposerState updates both
                // the identity label and whether the composer is enabled.
                AssistantIdentityDialog.open(SwingUtilities.getWindowAncestor(AssistantPanel.this),
                        store, translator, AssistantPanel.this::refreshComposerState);
            }
        });
        refreshIdentityLabel();

        JPanel titleRow = UiKit.spread(UiKit.title(translator.t("V_ASSIST_TITLE")), editIdentity);
        titleRow.setBorder(BorderFactory.createEmptyBorder(0, 0, 6, 0));

        // The disclaimer stays visible under the title.
        JTextArea subtitle = new JTextArea(translator.t("V_ASSIST_SUBTITLE"));
        subtitle.setEditable(false);
        subtitle.setLineWrap(true);
        subtitle.setWrapStyleWord(true);
        subtitle.setOpaque(false);
        subtitle.setFont(SupportTheme.SMALL);
        subtitle.setForeground(SupportTheme.TEXT_MUTED);
        subtitle.setAlignmentX(LEFT_ALIGNMENT);
        subtitle.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));

        bannerRow.setOpaque(false);
        bannerRow.add(new JLabel(new GlyphIcon(GlyphIcon.Kind.ALERT, 14, SupportTheme.WARN)));
        bannerRow.add(banner);
        // Hidden until refreshBanner finds a non-empty gate message key.
        bannerRow.setVisible(false);

        JPanel header = UiKit.column();
        header.add(titleRow);
        header.add(subtitle);
        header.add(bannerRow);
        return header;
    }

    private JScrollPane buildThread() {
        thread.setLayout(new BoxLayout(thread, BoxLayout.Y_AXIS));
        thread.setBackground(SupportTheme.SUBTLE_BG);
        threadScroll.setBorder(BorderFactory.createLineBorder(SupportTheme.BORDER));
        threadScroll.getViewport().setBackground(SupportTheme.SUBTLE_BG);
        threadScroll.getVerticalScrollBar().setUnitIncrement(18);
        // No horizontal scrolling, so bubble width follows the viewport.
        threadScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        return threadScroll;
    }

    private JPanel buildFooter(Runnable onBack) {
        composer.setFont(SupportTheme.BODY);
        composer.setForeground(SupportTheme.TEXT);
        composer.setBackground(SupportTheme.CARD_BG);
        composer.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(SupportTheme.BORDER_STRONG),
                BorderFactory.createEmptyBorder(8, 10, 8, 10)));
        // Pressing Enter in the composer takes the same path as the send button, including the
        // sending and empty-text guards.
        composer.addActionListener(e -> onSend());

        JPanel composerRow = new JPanel(new BorderLayout(10, 0));
        composerRow.setOpaque(false);
        composerRow.setAlignmentX(LEFT_ALIGNMENT);
        // Caps the row's height so the column layout does not stretch the composer vertically.
        composerRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, 40));
        composerRow.add(composer, BorderLayout.CENTER);
        composerRow.add(send, BorderLayout.EAST);

        PillButton back = new PillButton(translator.t("V_SUPPORT_BACK"), PillButton.Variant.SECONDARY);
        back.addActionListener(e -> onBack.run());
        JPanel actions = new JPanel(new BorderLayout());
        actions.setOpaque(false);
        actions.setAlignmentX(LEFT_ALIGNMENT);
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(back);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.setOpaque(false);
        right.add(escalate);
        actions.add(left, BorderLayout.WEST);
        actions.add(right, BorderLayout.EAST);

        JPanel footer = UiKit.column();
        footer.setBorder(BorderFactory.createEmptyBorder(12, 0, 0, 0));
        footer.add(composerRow);
        footer.add(UiKit.gap(6));
        footer.add(notice);
        footer.add(UiKit.gap(10));
        footer.add(actions);
        return footer;
    }

    /**
     * Rebuilds the whole thread on each call rather than appending, so the transcript from the
     * conversation is always the single source of what is shown.
     */
    private void renderThread() {
        thread.removeAll();
        List<AssistantLine> lines = conversation.transcript();
        int from = 0;
        if (!showAll && lines.size() > WINDOW) {
            from = lines.size() - WINDOW;
            thread.add(earlierLink());
        }
        for (AssistantLine line : lines.subList(from, lines.size())) {
            boolean fromClient = line.isFromClient();
            String who = fromClient ? translator.t("V_SUPPORT_YOU") : translator.t("V_ASSIST_TITLE");
            // The origin rides as a label, never as prose inside the body.
            thread.add(new ChatBubble(fromClient, who, line.text));
        }
        // The placeholder bubble exists only while sending and disappears on the next render after
        // the callback clears the flag.
        if (sending) {
            thread.add(new ChatBubble(false, translator.t("V_ASSIST_TITLE"),
                    translator.t("V_ASSIST_THINKING")));
        }
        // The trailing glue takes up spare height, so a short thread sits at the top instead of
        // spreading out.
        thread.add(Box.createVerticalGlue());
        thread.revalidate();
        thread.repaint();
        // Deferred so the scroll bar's maximum reflects the layout after revalidate.
        SwingUtilities.invokeLater(() -> threadScroll.getVerticalScrollBar()
                .setValue(threadScroll.getVerticalScrollBar().getMaximum()));
    }

    private JComponent earlierLink() {
        JLabel link = UiKit.label(translator.t("V_ASSIST_EARLIER"), SupportTheme.SMALL_BOLD, SupportTheme.ACCENT);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
        link.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                // Expands to the full transcript until the next onShown.
                showAll = true;
                renderThread();
            }
        });
        JPanel row = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
        row.setOpaque(false);
        row.add(link);
        return row;
    }

    private void onSend() {
        // Ignores Enter or clicks while a request is pending, so at most one send is in flight.
        if (sending) {
            return;
        }
        String text = composer.getText().trim();
        if (text.isEmpty()) {
            return;
        }
        // askForIdentity blocks until the modal dialog closes, so the second check sees whatever
        // the caller saved or sees that they backed out.
        if (!AssistantIdentityDialog.isComplete(store)) {
            askForIdentity();
            // Still incomplete after the modal → do not send.
            if (!AssistantIdentityDialog.isComplete(store)) {
                return;
            }
        }
        // The order matters: the flag is set before refreshComposerState and renderThread so the
        // composer is disabled and the thinking bubble appears before the request starts.
        sending = true;
        showNotice(translator.t("V_ASSIST_THINKING"), SupportTheme.TEXT_MUTED);
        refreshComposerState();
        renderThread();
        conversation.send(text, new AssistantCallback<AssistantReply>() {
            @Override public void onSuccess(AssistantReply reply) {
                sending = false;
                // The composer is cleared only on success; on failure the typed text stays for
                // another try.
                composer.setText("");
                showNotice("", SupportTheme.TEXT_MUTED);
                renderThread();
                refreshComposerState();
                refreshBanner();
            }

            @Override public void onFailure(AssistantApiException failure) {
                // Clearing the flag and re-rendering removes the thinking bubble before the
                // failure notice is shown.
                sending = false;
                renderThread();
                refreshBanner();
                // Offline or misconfigured failures disable the composer; other failures leave it live.
                boolean offlineOrMisconfigured = failure.is(AssistantErrorCode.NETWORK_UNAVAILABLE)
                        || failure.isConfigurationError();
                // Network-unavailable and configuration errors disable input and show in the
                // danger colour; any other failure keeps the composer enabled and uses the warning
                // colour.
                composerEnabled(!offlineOrMisconfigured);
                showNotice(
                        translator.t(conversation.gate().messageKey()),
                        offlineOrMisconfigured ? SupportTheme.DANGER : SupportTheme.WARN);
            }
        });
    }

    /** Shows the exact transcript and hands it on only after the caller confirms. */
    private void onEscalateClicked() {
        // The same string is shown in the preview and handed to onEscalate, so the caller confirms
        // exactly what is sent.
        String transcript = escalationTranscript();
        // An empty transcript previews the subtitle text instead, but the empty transcript is what
        // gets passed on.
        JTextArea preview = new JTextArea(transcript.isEmpty()
                ? translator.t("V_ASSIST_SUBTITLE") : transcript);
        preview.setEditable(false);
        preview.setLineWrap(true);
        preview.setWrapStyleWord(true);
        preview.setFont(SupportTheme.BODY);
        preview.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(preview);
        scroll.setPreferredSize(new Dimension(520, 320));

        Object[] message = {
                UiKit.muted(translator.t("V_ASSIST_ESCALATE_CONFIRM")),
                scroll,
        };
        int choice = JOptionPane.showConfirmDialog(this, message,
                translator.t("V_ASSIST_ESCALATE"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        // Cancel, closing the dialog or any non-OK result passes nothing on.
        if (choice == JOptionPane.OK_OPTION) {
            onEscalate.accept(transcript);
        }
    }

    /**
     * Blocks because the identity dialog is application-modal.
     */
    private void askForIdentity() {
        AssistantIdentityDialog.open(SwingUtilities.getWindowAncestor(this), store, translator,
                this::refreshComposerState);
    }

    /**
     * Enabling needs three things: not sending, a complete identity and a configured gate; the
     * identity hint is shown only while identity is missing, and the notice is otherwise left as
     * it is.
     */
    private void refreshComposerState() {
        refreshIdentityLabel();
        if (sending) {
            composerEnabled(false);
            return;
        }
        boolean ready = AssistantIdentityDialog.isComplete(store) && conversation.gate().isConfigured();
        composerEnabled(ready);
        if (!AssistantIdentityDialog.isComplete(store)) {
            showNotice(translator.t("V_ASSIST_IDENTITY_HINT"), SupportTheme.TEXT_MUTED);
        }
    }

    private void refreshIdentityLabel() {
        // A missing or blank saved name shows the phone / name prompt as the link text instead.
        String name = store == null ? "" : store.readSetting(AssistantIdentityDialog.KEY_NAME);
        editIdentity.setText(name == null || name.isBlank()
                ? translator.t("V_ASSIST_PHONE") + " / " + translator.t("V_ASSIST_NAME")
                : name.trim());
    }

    private void composerEnabled(boolean enabled) {
        composer.setEnabled(enabled);
        send.setEnabled(enabled);
        // The background change makes a disabled composer stand out visibly.
        composer.setBackground(enabled ? SupportTheme.CARD_BG : SupportTheme.SUBTLE_BG);
    }

    private void refreshBanner() {
        String key = conversation.gate().messageKey();
        // An empty message key from the gate means the assistant is healthy; stale banner text is
        // left in place but hidden.
        boolean degraded = !key.isEmpty();
        if (degraded) {
            banner.setText(translator.t(key));
            banner.setForeground(SupportTheme.WARN);
        }
        bannerRow.setVisible(degraded);
        bannerRow.revalidate();
        bannerRow.repaint();
    }

    private void showNotice(String text, Color color) {
        // Null or empty becomes a single space so the label keeps its height.
        notice.setText((text == null || text.isEmpty()) ? " " : text);
        notice.setForeground(color);
    }

    /**
     * Every line of the transcript with its author, newest first, capped at {@link #ESCALATION_CAP}
     * characters; older lines past the cap are replaced by an "omitted" note.
     */
    String escalationTranscript() {
        return formatForEscalation(conversation.transcript());
    }

    /**
     * Walks from the newest line back, so when the cap is reached it is the older lines that are
     * dropped.
     */
    private String formatForEscalation(List<AssistantLine> lines) {
        StringBuilder sb = new StringBuilder();
        for (int i = lines.size() - 1; i >= 0; i--) {
            AssistantLine line = lines.get(i);
            String who = line.isFromClient() ? translator.t("V_SUPPORT_YOU")
                    : translator.t("V_ASSIST_TITLE");
            String entry = who + ": " + line.text + "\n";
            // Example: with 3990 characters built and a 20-character entry, 4010 exceeds the cap
            // of 4000, so the omitted note is added and the loop stops.
            if (sb.length() + entry.length() > ESCALATION_CAP) {
                sb.append("(earlier messages omitted)\n");
                break;
            }
            sb.append(entry);
        }
        // Trim removes the last entry's trailing newline; an empty list gives an empty string.
        return sb.toString().trim();
    }
}
