/*
 * Builds the final review step of a support flow as a Swing panel. The constructor lays out a
 * scrollable body and a footer once. `prepare` then loads the detected issue, snapshot, issue
 * text, category and FAQ ids, and refreshes the summary labels, the snapshot grid and the
 * remembered e-mail. Submitting does four things in order: it composes a body from the issue text
 * and the typed message, rejects an empty body or a malformed non-empty e-mail, stores the e-mail
 * in the session settings, and calls `raiseTicket` with a callback. Success hands the ticket to
 * the host consumer, and failure shows a message in the footer notice.
 */
package cmd.support.ui;

import cmd.support.DetectedIssue;
import cmd.support.HealthCheckItem;
import cmd.support.HealthSnapshot;
import cmd.support.SupportSession;
import cmd.support.SupportTicket;
import cmd.support.api.care.CareApiException;
import cmd.support.i18n.Translator;
import cmd.support.service.CareCallback;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

/**
 * The final step: shows what will be reported (issue summary + the diagnostic
 * snapshot + the client's own message + an optional contact e-mail) and the
 * two exits - back to edit, or raise the ticket. On success it hands the saved
 * ticket to the host.
 *
 * <p>The ticket body is the issue text followed by the client's own message.
 */
public class ReviewSubmitPanel extends JPanel {

    private final Translator translator;
    private final SupportSession session;
    private final Consumer<SupportTicket> onSubmitted;

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private final JLabel summaryTitle = UiKit.rowTitle("");
    private final JLabel summaryMeta = UiKit.muted("");
    /**
     * Zero rows with two columns lets the grid grow downward as items are added, placing two
     * diagnostic rows side by side with a 24px horizontal gap.
     */
    private final JPanel snapshotGrid = new JPanel(new GridLayout(0, 2, 24, 0));
    /**
     * Shows a hint in the faint colour until focused; `messageText` treats that colour as "nothing
     * typed".
     */
    private final JTextArea messageArea = UiKit.textArea(3, null);
    private final JTextField emailField = UiKit.input(new JTextField());
    /**
     * A single space rather than an empty string keeps a text line's height reserved, so the
     * footer does not jump when a notice appears.
     */
    private final JLabel footerNotice = UiKit.muted(" ");
    private final PillButton submitButton;

    /**
     * These defaults apply until `prepare` runs; before then the snapshot grid stays empty because
     * only `prepare` renders it.
     */
    private DetectedIssue issue = DetectedIssue.NONE;
    private HealthSnapshot snapshot;
    private String issueText = "";
    private String category = "OTHER";
    private List<String> faqShown = new ArrayList<>();

    /** Settings key for the remembered e-mail. */
    static final String KEY_CONTACT_EMAIL = "contactEmail";

    public ReviewSubmitPanel(Translator translator, SupportSession session,
                             Runnable onBack, Consumer<SupportTicket> onSubmitted) {
        this.translator = translator;
        this.session = session;
        this.onSubmitted = onSubmitted;

        setLayout(new BorderLayout());
        setBackground(SupportTheme.PAGE_BG);

        // Must be assigned before `buildFooter` at the end of the constructor, which places this
        // button in the footer.
        submitButton = new PillButton(translator.t("V_SUPPORT_RAISE"),
                new GlyphIcon(GlyphIcon.Kind.SEND, 14, Color.WHITE), PillButton.Variant.SUCCESS);
        submitButton.setHorizontalTextPosition(SwingConstants.TRAILING);
        submitButton.addActionListener(e -> submit());

        add(UiKit.pageScroll(buildBody()), BorderLayout.CENTER);
        add(buildFooter(onBack), BorderLayout.SOUTH);
    }

    /**
     * Loads the data the step renders: the detected issue, the snapshot, the
     * issue text, the category and the FAQ entries already shown.
     */
    public void prepare(DetectedIssue detected, HealthSnapshot latest, String text,
                        String ticketCategory, List<String> shownFaqIds) {
        // The issue must be made non-null first, because the category fallback below reads
        // `issue.category`.
        this.issue = detected == null ? DetectedIssue.NONE : detected;
        this.snapshot = latest;
        this.issueText = text == null ? "" : text;
        // With no explicit category, the ticket takes the detected issue's own category, or
        // `DetectedIssue.NONE`'s when nothing was detected.
        this.category = ticketCategory == null ? issue.category : ticketCategory;
        this.faqShown = shownFaqIds == null ? new ArrayList<>() : shownFaqIds;

        // Overwrites whatever e-mail was typed earlier with the stored setting, or "" when none is
        // stored.
        emailField.setText(rememberedEmail());
        summaryTitle.setText(subject());
        summaryMeta.setText(translator.t("V_SUPPORT_CATEGORY") + ": " + category
                + "   -   " + translator.t("V_SUPPORT_SEVERITY") + ": " + issue.severity);
        renderSnapshotGrid();
        // Clears a leftover "sending" or error notice and re-enables submit, since a successful
        // submit leaves the button disabled.
        footerNotice.setText(" ");
        submitButton.setEnabled(true);
    }

    // ===== Body ===============================================================================

    private JPanel buildBody() {
        JPanel body = UiKit.column();
        body.setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));
        body.setBackground(SupportTheme.PAGE_BG);
        body.setOpaque(true);

        body.add(UiKit.title(translator.t("V_SUPPORT_REVIEW_TITLE")));
        body.add(UiKit.gap(4));
        body.add(UiKit.muted(translator.t("V_SUPPORT_REVIEW_SUB")));
        body.add(UiKit.gap(16));

        body.add(UiKit.label(translator.t("V_SUPPORT_ISSUE_SUMMARY"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT));
        body.add(UiKit.gap(6));
        body.add(UiKit.capHeight(buildSummaryCard(), 78));
        body.add(UiKit.gap(18));

        JLabel snapshotHeading = UiKit.label(translator.t("V_SUPPORT_SNAPSHOT_TITLE"),
                SupportTheme.SMALL_BOLD, SupportTheme.TEXT);
        JLabel viewReport = UiKit.label(translator.t("V_SUPPORT_VIEW_REPORT"),
                SupportTheme.SMALL_BOLD, SupportTheme.ACCENT);
        viewReport.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // Clicking opens the full report dialog; `showFullReport` does nothing while no snapshot
        // is loaded.
        viewReport.addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) { showFullReport(); }
        });
        body.add(UiKit.capHeight(UiKit.spread(snapshotHeading, viewReport), 22));
        body.add(UiKit.gap(6));
        body.add(buildSnapshotCard());
        body.add(UiKit.gap(18));

        body.add(UiKit.label(translator.t("V_SUPPORT_YOUR_MESSAGE"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT));
        body.add(UiKit.gap(6));
        // Installed before the area is added to the body, so it first appears showing the hint in
        // the faint colour.
        installPlaceholder(messageArea, translator.t("V_SUPPORT_MESSAGE_HINT"));
        body.add(UiKit.inputShell(messageArea, 78));
        body.add(UiKit.gap(18));

        body.add(UiKit.label(translator.t("V_CARE_CONTACT_EMAIL") + "  "
                + translator.t("V_CARE_OPTIONAL"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT));
        body.add(UiKit.gap(6));
        body.add(emailField);
        body.add(UiKit.gap(18));
        return body;
    }

    /** The red "what will be reported" summary card. */
    private RoundedPanel buildSummaryCard() {
        RoundedPanel card = UiKit.banner(SupportTheme.DANGER_SOFT, new Color(0xFE, 0xCA, 0xCA));
        card.setLayout(new BorderLayout(14, 0));

        JLabel icon = new JLabel(new GlyphIcon(GlyphIcon.Kind.ALERT, 26, SupportTheme.DANGER, 1.8f));
        icon.setVerticalAlignment(SwingConstants.TOP);

        // Only the colour is set here; `prepare` later replaces the text of this shared label.
        summaryTitle.setForeground(new Color(0x7F, 0x1D, 0x1D));

        JPanel text = UiKit.column();
        text.add(summaryTitle);
        text.add(UiKit.gap(4));
        text.add(summaryMeta);

        card.add(icon, BorderLayout.WEST);
        card.add(text, BorderLayout.CENTER);
        return card;
    }

    /** Card listing the diagnostic rows (icon, label, status pill). */
    private RoundedPanel buildSnapshotCard() {
        RoundedPanel card = new RoundedPanel(10, SupportTheme.SUBTLE_BG, SupportTheme.BORDER);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(12, 14, 12, 14));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);
        snapshotGrid.setOpaque(false);
        card.add(snapshotGrid, BorderLayout.CENTER);
        return card;
    }

    /**
     * Rebuilds the grid from scratch on each `prepare`; `removeAll` keeps rows from piling up
     * across calls, and `revalidate` plus `repaint` are needed because the children change while
     * the panel may be displayed.
     */
    private void renderSnapshotGrid() {
        snapshotGrid.removeAll();
        if (snapshot == null) {
            // With no snapshot, a single muted label fills the first grid cell instead of rows.
            snapshotGrid.add(UiKit.muted(translator.t("V_SUPPORT_NO_SNAPSHOT")));
            snapshotGrid.revalidate();
            snapshotGrid.repaint();
            return;
        }
        for (HealthCheckItem item : snapshot.items()) {
            snapshotGrid.add(buildSnapshotRow(item));
        }
        snapshotGrid.revalidate();
        snapshotGrid.repaint();
    }

    private JPanel buildSnapshotRow(HealthCheckItem item) {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setBorder(BorderFactory.createEmptyBorder(6, 0, 6, 0));

        // `item.key` only selects the icon, while `labelKey` goes through the translator for the
        // visible name.
        JLabel icon = new JLabel(new GlyphIcon(iconFor(item.key), 16, SupportTheme.TEXT_MUTED));
        JLabel name = UiKit.label(translator.t(item.labelKey), SupportTheme.BODY, SupportTheme.TEXT);

        JPanel pillHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        pillHolder.setOpaque(false);
        pillHolder.add(new StatusPill(item.pillText()));

        row.add(icon, BorderLayout.WEST);
        row.add(name, BorderLayout.CENTER);
        row.add(pillHolder, BorderLayout.EAST);
        return row;
    }

    /**
     * Any key outside the listed ones gets the same LICENCE glyph as "licence".
     */
    private static GlyphIcon.Kind iconFor(String key) {
        switch (key) {
            case "terminal":  return GlyphIcon.Kind.TERMINAL;
            case "database":  return GlyphIcon.Kind.DATABASE;
            case "config":    return GlyphIcon.Kind.CONFIG;
            case "internet":  return GlyphIcon.Kind.GLOBE;
            case "api":       return GlyphIcon.Kind.HEADSET;
            case "invoice":   return GlyphIcon.Kind.INVOICE;
            case "fiscal":    return GlyphIcon.Kind.FISCAL;
            case "hie":       return GlyphIcon.Kind.HEALTH;
            case "licence":   return GlyphIcon.Kind.LICENCE;
            default:          return GlyphIcon.Kind.LICENCE;
        }
    }

    /** Pops the full {@link HealthSnapshot#describe()} report in a scrollable dialog. */
    private void showFullReport() {
        if (snapshot == null) return;
        JTextArea area = new JTextArea(snapshot.describe());
        area.setEditable(false);
        area.setFont(new Font("Consolas", Font.PLAIN, 11));
        area.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(area);
        // The preferred size bounds the dialog, so a long report scrolls instead of growing the
        // window.
        scroll.setPreferredSize(new Dimension(560, 380));
        JOptionPane.showMessageDialog(this, scroll,
                translator.t("V_SUPPORT_VIEW_REPORT"), JOptionPane.INFORMATION_MESSAGE);
    }

    // ===== Submit =============================================================================

    private void submit() {
        // The body check runs before the e-mail check; either failure goes through `showError` and
        // leaves all fields as they were.
        String body = buildBodyText();
        if (body.isEmpty()) {
            showError(translator.t("V_SUPPORT_EMPTY_BODY"));
            return;
        }
        String email = emailField.getText().trim();
        // The e-mail is optional, so an empty field passes, and only a non-empty one must match
        // EMAIL.
        if (!email.isEmpty() && !EMAIL.matcher(email).matches()) {
            showError(translator.t("V_CARE_EMAIL_INVALID"));
            return;
        }

        // Disabled while the request is outstanding so a second click cannot raise a second
        // ticket; it is re-enabled on failure or by the next `prepare`.
        submitButton.setEnabled(false);
        footerNotice.setText(translator.t("V_CARE_SENDING"));
        footerNotice.setForeground(SupportTheme.TEXT_MUTED);
        // Stored before the request is made, so the address is remembered even if raising the
        // ticket fails; a blank address leaves the stored value untouched.
        rememberEmail(email);

        // The subject and severity come from the detected issue, and `faqShown` is passed as the
        // same list `prepare` received.
        session.raiseTicket(subject(), body, category, issue.severity, faqShown, email,
                new CareCallback<SupportTicket>() {
                    @Override public void onSuccess(SupportTicket ticket) {
                        // On success the button stays disabled and the "sending" notice remains;
                        // the host decides what is shown next.
                        onSubmitted.accept(ticket);
                    }

                    @Override public void onFailure(CareApiException failure) {
                        submitButton.setEnabled(true);
                        // Maps the API failure to localized text via `CareFormat`, shown in the
                        // danger colour.
                        showError(CareFormat.messageFor(failure, translator));
                    }
                });
    }

    /**
     * Shared by the validation errors and the API failures; it re-enables submit in every case.
     */
    private void showError(String text) {
        submitButton.setEnabled(true);
        footerNotice.setText(text);
        footerNotice.setForeground(SupportTheme.DANGER);
    }

    /**
     * Returns "" when there is no session, no store or no stored value, and trims any stored
     * value.
     */
    private String rememberedEmail() {
        if (session == null || session.store() == null) return "";
        String stored = session.store().readSetting(KEY_CONTACT_EMAIL);
        return stored == null ? "" : stored.trim();
    }

    /**
     * Writes only non-blank addresses, trimmed, so clearing the field never erases the saved one.
     */
    private void rememberEmail(String email) {
        if (session != null && session.store() != null
                && email != null && !email.isBlank()) {
            session.store().writeSetting(KEY_CONTACT_EMAIL, email.trim(), false);
        }
    }

    /** What the ticket is about. */
    private String subject() {
        // The translated title, with the detail in parentheses when it is non-empty: title "Title"
        // and detail "x" give "Title (x)".
        String title = translator.t(issue.titleKey);
        return issue.detail.isEmpty() ? title : title + " (" + issue.detail + ")";
    }

    /**
     * The ticket body: the issue text first, then the client's own message.
     */
    private String buildBodyText() {
        // Issue text "A" and message "B" give "A\n\nB"; only a message gives "B"; with neither and
        // an issue present, the fallback below applies; with neither and no issue, the result is
        // "", which submit rejects.
        StringBuilder sb = new StringBuilder();
        if (!issueText.isEmpty()) sb.append(issueText);

        String message = messageText();
        if (!message.isEmpty()) {
            if (sb.length() > 0) sb.append("\n\n");
            sb.append(message);
        }

        // If nothing was typed, fall back to the detected issue so the ticket is not empty.
        if (sb.length() == 0 && issue.isPresent()) {
            sb.append(issue.fallbackTitle).append(" - ").append(issue.detail);
        }
        // The final trim also strips the fallback's trailing space when the detail is empty:
        // "Title - " becomes "Title -".
        return sb.toString().trim();
    }

    /** The optional extra message textarea, empty if untouched. */
    private String messageText() {
        // A faint foreground means the hint is still displayed, so it returns "" instead of
        // sending the hint text; this must stay in step with the colours in `installPlaceholder`.
        if (messageArea.getForeground().equals(SupportTheme.TEXT_FAINT)) return "";
        return messageArea.getText().trim();
    }

    // ===== Footer =============================================================================

    private JPanel buildFooter(Runnable onBack) {
        // Stacks the button row, the notice line and the privacy line vertically.
        JPanel footer = new JPanel();
        footer.setLayout(new BoxLayout(footer, BoxLayout.Y_AXIS));
        footer.setBackground(SupportTheme.PAGE_BG);
        footer.setBorder(BorderFactory.createEmptyBorder(12, 24, 12, 24));

        PillButton back = new PillButton(translator.t("V_SUPPORT_BACK"), PillButton.Variant.SECONDARY);
        // Runs the host's callback directly without resetting anything here; `prepare` does not
        // clear `messageArea`, so a typed message survives going back and returning.
        back.addActionListener(e -> onBack.run());

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(back);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.setOpaque(false);
        right.add(submitButton);

        JPanel buttons = new JPanel(new BorderLayout());
        buttons.setOpaque(false);
        buttons.add(left, BorderLayout.WEST);
        buttons.add(right, BorderLayout.EAST);

        JPanel privacy = new JPanel(new FlowLayout(FlowLayout.CENTER, 6, 0));
        privacy.setOpaque(false);
        privacy.add(new JLabel(new GlyphIcon(GlyphIcon.Kind.LICENCE, 12, SupportTheme.TEXT_FAINT)));
        privacy.add(UiKit.label(translator.t("V_SUPPORT_PRIVACY"), SupportTheme.SMALL, SupportTheme.TEXT_FAINT));

        footer.add(buttons);
        footer.add(UiKit.gap(6));
        footer.add(footerNotice);
        footer.add(UiKit.gap(4));
        footer.add(privacy);
        return footer;
    }

    private void installPlaceholder(final JTextArea area, final String hint) {
        area.setText(hint);
        area.setForeground(SupportTheme.TEXT_FAINT);
        area.addFocusListener(new FocusAdapter() {
            @Override public void focusGained(FocusEvent e) {
                // Clears the area only while the hint is showing, so real text is kept when focus
                // returns.
                if (area.getForeground().equals(SupportTheme.TEXT_FAINT)) {
                    area.setText("");
                    area.setForeground(SupportTheme.TEXT);
                }
            }

            @Override public void focusLost(FocusEvent e) {
                // Text made only of whitespace counts as empty, and the hint and faint colour are
                // restored.
                if (area.getText().trim().isEmpty()) {
                    area.setText(hint);
                    area.setForeground(SupportTheme.TEXT_FAINT);
                }
            }
        });
    }
}
