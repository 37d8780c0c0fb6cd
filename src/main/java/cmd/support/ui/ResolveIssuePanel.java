/*
 * Builds the "resolve the issue" wizard page: it shows the problem detected from a health
 * snapshot, offers remedy cards, lists related FAQ entries and collects a category plus free-text
 * details that are handed to an escalation callback on Continue. The constructor only builds the
 * layout once; the issue card, remedy grid and FAQ list stay at their initial state until
 * refresh(snapshot) runs detection and repopulates all three. The current FAQ hits are shared
 * state: they feed the FAQ list, the "open guide" remedy and the id list sent on Continue. The
 * details area shows a hint while empty, and the hint is recognised only by its faint foreground
 * colour, which issueText and the focus listener both rely on.
 */
package cmd.support.ui;

import cmd.support.DetectedIssue;
import cmd.support.FaqSearch;
import cmd.support.HealthSnapshot;
import cmd.support.IssueDetector;
import cmd.support.Remedy;
import cmd.support.RemedyCatalog;
import cmd.support.SupportSession;
import cmd.support.SupportTicket;
import cmd.support.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

/**
 * "Resolve the Issue" page of the troubleshooting wizard.
 * Shows the detected problem, fix cards, a related-FAQ card and the
 * "still need help" description form with a back/continue footer.
 */
public class ResolveIssuePanel extends JPanel
{
    /** Hook invoked when the user hits Continue. */
    public interface Escalation
    {
        /**
         * Receives the trimmed details text (empty while the hint is showing), the chosen or
         * detected category, and the ids of the FAQ hits currently listed, all read at the moment
         * Continue is clicked.
         */
        void escalate(String issueText, String category, List<String> faqIds);
    }

    /**
     * The two result limits that the "view all" link toggles between; the active one is held in
     * faqLimit and passed to the FAQ search.
     */
    private static final int FAQ_PREVIEW = 3;
    private static final int FAQ_ALL = 12;

    private final Translator translator;
    private final SupportSession session;
    /**
     * Run by every RECHECK remedy card, so the owner can take a new snapshot and call refresh
     * again.
     */
    private final Runnable onRecheck;

    private final RoundedPanel issueCard;
    private final JLabel issueTitle = UiKit.rowTitle("");
    private final JLabel issueDetail = UiKit.muted("");
    private final JLabel issueIcon = new JLabel();
    private final StatusPill severityPill;
    /**
     * One row with 12px gaps; because the row count is fixed at 1, GridLayout derives the column
     * count from how many remedy cards are added, so a fourth remedy adds a column rather than
     * wrapping.
     */
    private final JPanel remedyGrid = new JPanel(new GridLayout(1, 3, 12, 0));
    /**
     * Index 0 is a "select problem" prompt; indices from 1 map to SupportTicket.CATEGORIES shifted
     * by one, so problemOptions must keep the same order as that array.
     */
    private final JComboBox<String> problemCombo;
    private final JTextArea detailsArea;
    private final JPanel faqList = new JPanel();

    /**
     * Starts as NONE so category(), severity() and searchText() have values before the first
     * refresh; hits is replaced on each FAQ search and stays empty until then.
     */
    private DetectedIssue issue = DetectedIssue.NONE;
    private List<FaqSearch.Hit> hits = new java.util.ArrayList<>();
    private int faqLimit = FAQ_PREVIEW;

    public ResolveIssuePanel(Translator translator, SupportSession session,
                             Runnable onBack, Escalation onEscalate, Runnable onRecheck)
    {
        this.translator = translator;
        this.session = session;
        this.onRecheck = onRecheck;

        setLayout(new BorderLayout());
        setBackground(SupportTheme.PAGE_BG);

        // The pill must exist before buildIssueCard adds it, and the combo and text area must
        // exist before buildBody places them, because all of them are final fields read by those
        // builders.
        severityPill = new StatusPill("", SupportTheme.DANGER, SupportTheme.DANGER_SOFT);
        issueCard = buildIssueCard();
        problemCombo = UiKit.combo(problemOptions());
        detailsArea = UiKit.textArea(4, null);

        add(UiKit.pageScroll(buildBody()), BorderLayout.CENTER);
        add(buildFooter(onBack, onEscalate), BorderLayout.SOUTH);
    }

    /** Re-detect against a fresh snapshot and re-run the FAQ search. */
    public void refresh(HealthSnapshot snapshot)
    {
        // Detection runs first because all three render steps read the new issue; the FAQ search
        // runs last since, with no typed details, it searches by issue.fallbackTitle.
        this.issue = IssueDetector.detect(snapshot);
        renderIssue();
        renderRemedies();
        refreshFaq();
    }

    /** Free text typed into the details area (placeholder excluded). */
    public String issueText()
    {
        // Faint foreground means installPlaceholder's hint is displayed, so the hint text is never
        // used as a search query or sent with the escalation.
        if (detailsArea.getForeground().equals(SupportTheme.TEXT_FAINT))
        {
            return "";
        }
        return detailsArea.getText().trim();
    }

    /** The selected ticket category, falling back to the detected one. */
    public String category()
    {
        int index = problemCombo.getSelectedIndex();
        // A selection of -1 (none) or 0 (the prompt) falls back to the detected category; for
        // example index 3, the option from V_SUPPORT_CAT_STOCK, returns CATEGORIES[2].
        return index <= 0 ? issue.category : SupportTicket.CATEGORIES[index - 1];
    }

    public String severity()
    {
        // Returns the detected severity even when no issue is present, unlike the pill, which then
        // shows "OK".
        return issue.severity;
    }

    public List<String> faqShown()
    {
        // Ids follow the order of the last search, so there are at most faqLimit of them, and none
        // before the first refresh.
        List<String> ids = new java.util.ArrayList<>();
        for (FaqSearch.Hit hit : hits)
        {
            ids.add(hit.entry.faqId);
        }
        return ids;
    }

    // layout

    private JPanel buildBody()
    {
        JPanel body = UiKit.column();
        body.setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));
        body.setBackground(SupportTheme.PAGE_BG);
        body.setOpaque(true);

        body.add(UiKit.title(translator.t("V_SUPPORT_RESOLVE_TITLE")));
        body.add(UiKit.gap(4));
        body.add(UiKit.muted(translator.t("V_SUPPORT_RESOLVE_SUB")));
        body.add(UiKit.gap(16));

        body.add(issueCard);
        body.add(UiKit.gap(18));

        body.add(UiKit.section(translator.t("V_SUPPORT_TRY_SOLUTIONS")));
        body.add(UiKit.gap(10));
        remedyGrid.setOpaque(false);
        remedyGrid.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Caps the remedy row at 186px so the vertical column cannot stretch the cards.
        body.add(UiKit.capHeight(remedyGrid, 186));
        body.add(UiKit.gap(14));
        body.add(buildOrDivider());
        body.add(UiKit.gap(14));

        body.add(UiKit.section(translator.t("V_SUPPORT_STILL_NEED")));
        body.add(UiKit.gap(10));
        body.add(UiKit.label(translator.t("V_SUPPORT_WHAT_HAPPENED"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT));
        body.add(UiKit.gap(4));
        body.add(UiKit.capHeight(problemCombo, 34));
        body.add(UiKit.gap(12));
        body.add(UiKit.label(translator.t("V_SUPPORT_MORE_DETAILS"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT));
        body.add(UiKit.gap(4));
        installPlaceholder(detailsArea, translator.t("V_SUPPORT_DETAILS_HINT_TEXT"));
        body.add(UiKit.inputShell(detailsArea, 92));
        body.add(UiKit.gap(4));
        body.add(UiKit.muted(translator.t("V_SUPPORT_DETAILS_HINT")));
        body.add(UiKit.gap(16));

        body.add(buildFaqCard());
        body.add(UiKit.gap(8));

        return body;
    }

    private RoundedPanel buildIssueCard()
    {
        // The red styling and the FISCAL icon below are only initial values; renderIssue replaces
        // fill, line colour and icon on every refresh.
        RoundedPanel card = UiKit.banner(SupportTheme.DANGER_SOFT, new Color(0xFECACA));
        card.setLayout(new BorderLayout(14, 0));

        issueIcon.setIcon(new GlyphIcon(GlyphIcon.Kind.FISCAL, 26, SupportTheme.DANGER, 1.8f));
        issueIcon.setVerticalAlignment(SwingConstants.TOP);

        JPanel text = UiKit.column();
        JLabel caption = UiKit.label(translator.t("V_SUPPORT_DETECTED"), SupportTheme.SMALL_BOLD, SupportTheme.DANGER);
        text.add(caption);
        text.add(UiKit.gap(3));
        text.add(issueTitle);
        text.add(UiKit.gap(2));
        text.add(issueDetail);

        JPanel pillHolder = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        pillHolder.setOpaque(false);
        pillHolder.add(severityPill);

        card.add(issueIcon, BorderLayout.WEST);
        card.add(text, BorderLayout.CENTER);
        card.add(pillHolder, BorderLayout.EAST);
        return card;
    }

    private void renderIssue()
    {
        // One flag picks the whole palette: red fill, border and ALERT icon when an issue is
        // present, green with a CHECK icon otherwise.
        boolean present = issue.isPresent();
        Color fill = present ? SupportTheme.DANGER_SOFT : SupportTheme.OK_SOFT;
        Color line = present ? new Color(0xFECACA) : new Color(0xBBF7D0);
        Color accent = present ? SupportTheme.DANGER : SupportTheme.OK;

        issueCard.setFillColour(fill);
        issueCard.setLineColour(line);
        issueIcon.setIcon(new GlyphIcon(present ? GlyphIcon.Kind.ALERT : GlyphIcon.Kind.CHECK,
            26, accent, 1.8f));
        issueTitle.setText(translator.t(issue.titleKey));
        issueTitle.setForeground(present ? new Color(0x7F1D1D) : new Color(0x14532D));
        issueDetail.setText(issue.detail);
        severityPill.setText(present ? issue.severity : "OK");
    }

    private void renderRemedies()
    {
        // Cards are rebuilt from scratch on each refresh; revalidate and repaint are needed
        // because Swing does not lay out again on its own after children are removed and added.
        remedyGrid.removeAll();
        for (Remedy remedy : RemedyCatalog.forIssue(issue))
        {
            remedyGrid.add(buildRemedyCard(remedy));
        }
        remedyGrid.revalidate();
        remedyGrid.repaint();
    }

    private RoundedPanel buildRemedyCard(Remedy remedy)
    {
        RoundedPanel card = UiKit.card(16, 12, 14, 12);
        card.setLayout(new BoxLayout(card, BoxLayout.Y_AXIS));

        JLabel icon = new JLabel(new GlyphIcon(iconFor(remedy), 24, SupportTheme.ACCENT, 1.8f));
        icon.setAlignmentX(Component.CENTER_ALIGNMENT);

        JLabel title = UiKit.label(translator.t(remedy.titleKey), SupportTheme.ROW_TITLE, SupportTheme.TEXT);
        title.setAlignmentX(Component.CENTER_ALIGNMENT);

        JTextArea description = new JTextArea(translator.t(remedy.descriptionKey));
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        description.setOpaque(false);
        description.setFont(SupportTheme.SMALL);
        description.setForeground(SupportTheme.TEXT_MUTED);

        // fixed-height holder so every card's description takes the same space
        JPanel descriptionHolder = new JPanel(new BorderLayout());
        descriptionHolder.setOpaque(false);
        descriptionHolder.setAlignmentX(Component.CENTER_ALIGNMENT);
        // BoxLayout honours the maximum size, so the holder stays 68px high whatever the
        // description length, which keeps titles and action buttons lined up across cards.
        descriptionHolder.setMaximumSize(new Dimension(Integer.MAX_VALUE, 68));
        descriptionHolder.setPreferredSize(new Dimension(180, 68));
        descriptionHolder.add(description, BorderLayout.CENTER);

        PillButton action = new PillButton(translator.t(remedy.actionKey), PillButton.Variant.SECONDARY);
        action.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The listener captures this card's remedy, so each button dispatches its own kind through
        // runRemedy.
        action.addActionListener(e -> runRemedy(remedy));

        card.add(icon);
        card.add(UiKit.gap(8));
        card.add(title);
        card.add(UiKit.gap(6));
        card.add(descriptionHolder);
        card.add(UiKit.gap(10));
        card.add(action);
        return card;
    }

    /**
     * Mirrors runRemedy's dispatch: RECHECK remedies get LINK when their id is "cable" or "router"
     * and REFRESH otherwise, OPEN_GUIDE gets DOCUMENT, and every other kind, which copies the
     * report, gets UPLOAD.
     */
    private static GlyphIcon.Kind iconFor(Remedy remedy)
    {
        switch (remedy.kind)
        {
            case RECHECK:
                return "cable".equals(remedy.id) || "router".equals(remedy.id)
                    ? GlyphIcon.Kind.LINK : GlyphIcon.Kind.REFRESH;
            case OPEN_GUIDE:
                return GlyphIcon.Kind.DOCUMENT;
            default:
                return GlyphIcon.Kind.UPLOAD;
        }
    }

    private void runRemedy(Remedy remedy)
    {
        switch (remedy.kind)
        {
            case RECHECK:
                onRecheck.run();
                break;
            case OPEN_GUIDE:
                openBestGuide();
                break;
            default:
                copyReport();
        }
    }

    private void openBestGuide()
    {
        // Uses the hits from the last FAQ search; with none, an information dialog says no FAQ was
        // found instead of opening anything.
        if (hits.isEmpty())
        {
            JOptionPane.showMessageDialog(this, translator.t("V_SUPPORT_NO_FAQ"),
                translator.t("V_SUPPORT_TITLE"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // Opens the first hit in the order the session's search returned it.
        showAnswer(hits.get(0));
    }

    private void copyReport()
    {
        // Before the session holds any snapshot there is nothing to copy, so the action silently
        // does nothing.
        HealthSnapshot snapshot = session.lastSnapshot();
        if (snapshot == null)
        {
            return;
        }
        try
        {
            // Any failure here, such as a headless environment or a clipboard that is unavailable,
            // is logged to stderr and the confirmation dialog is skipped.
            Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(snapshot.describe()), null);
            JOptionPane.showMessageDialog(this, translator.t("V_SUPPORT_COPIED"),
                translator.t("V_SUPPORT_TITLE"), JOptionPane.INFORMATION_MESSAGE);
        }
        catch (Throwable t)
        {
            System.err.println("could not copy support report: " + t);
        }
    }

    // horizontal "or" divider with the word centred on a rule

    private OrDivider buildOrDivider()
    {
        return new OrDivider(translator.t("V_SUPPORT_OR"));
    }

    /**
     * Draws centred text with a horizontal rule on each side; its maximum size lets it span the
     * column width at a fixed 18px height.
     */
    private static class OrDivider extends JComponent
    {
        private final String text;

        OrDivider(String text)
        {
            this.text = text;
            setFont(SupportTheme.SMALL_BOLD);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
            setPreferredSize(new Dimension(400, 18));
        }

        @Override
        protected void paintComponent(Graphics g)
        {
            // Painting on a copy of the Graphics keeps the hint, font and colours from leaking to
            // other components; the finally block disposes it even if drawing throws.
            Graphics2D g2 = (Graphics2D) g.create();
            try
            {
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g2.setFont(getFont());
                FontMetrics fm = g2.getFontMetrics();
                int centreY = getHeight() / 2;
                int textWidth = fm.stringWidth(text);
                // Centres the text horizontally and stops each rule 12px short of it; for a 400px
                // width and 20px text, textX is 190, and the rules run 0 to 178 and 222 to 400.
                int textX = (getWidth() - textWidth) / 2;

                g2.setColor(SupportTheme.BORDER);
                g2.drawLine(0, centreY, textX - 12, centreY);
                g2.drawLine(textX + textWidth + 12, centreY, getWidth(), centreY);

                g2.setColor(SupportTheme.TEXT_FAINT);
                // Places the baseline half the ascent below the centre line so the glyphs sit
                // visually centred; with height 18 and ascent 12 the baseline is 9 + 6 - 1 = 14.
                g2.drawString(text, textX, centreY + fm.getAscent() / 2 - 1);
            }
            finally
            {
                g2.dispose();
            }
        }
    }

    private RoundedPanel buildFaqCard()
    {
        RoundedPanel card = new RoundedPanel(10, SupportTheme.SUBTLE_BG, SupportTheme.BORDER);
        card.setLayout(new BorderLayout());
        card.setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));
        card.setAlignmentX(Component.LEFT_ALIGNMENT);

        JLabel heading = UiKit.label(translator.t("V_SUPPORT_RELATED_FAQ"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT);
        JLabel viewAll = UiKit.label(translator.t("V_SUPPORT_VIEW_ALL") + "  >", SupportTheme.SMALL_BOLD, SupportTheme.ACCENT);
        viewAll.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        viewAll.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Flips between 3 and 12 results and searches again, so a second click shrinks the
                // list back to the preview.
                faqLimit = faqLimit == FAQ_PREVIEW ? FAQ_ALL : FAQ_PREVIEW;
                refreshFaq();
            }
        });

        faqList.setLayout(new BoxLayout(faqList, BoxLayout.Y_AXIS));
        faqList.setOpaque(false);
        faqList.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));

        card.add(UiKit.spread(heading, viewAll), BorderLayout.NORTH);
        card.add(faqList, BorderLayout.CENTER);
        return card;
    }

    private void refreshFaq()
    {
        // The search runs only on refresh and when the limit is toggled, not while the user types,
        // so new details affect the list only on the next of those calls.
        hits = session.suggestFaq(searchText(), faqLimit);
        faqList.removeAll();
        if (hits.isEmpty())
        {
            faqList.add(UiKit.muted(translator.t("V_SUPPORT_NO_FAQ")));
        }
        else
        {
            for (FaqSearch.Hit hit : hits)
            {
                faqList.add(buildFaqRow(hit));
            }
        }
        faqList.revalidate();
        faqList.repaint();
    }

    private String searchText()
    {
        String typed = issueText();
        // Typed details take priority; otherwise the detected issue's fallback title drives the
        // search.
        return typed.isEmpty() ? issue.fallbackTitle : typed;
    }

    private JPanel buildFaqRow(FaqSearch.Hit hit)
    {
        JPanel row = new JPanel(new BorderLayout(8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Fixed 26px maximum height stops the vertical BoxLayout from stretching a short list of
        // rows to fill the card.
        row.setMaximumSize(new Dimension(Integer.MAX_VALUE, 26));
        row.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));

        JLabel icon = new JLabel(new GlyphIcon(GlyphIcon.Kind.DOCUMENT, 14, SupportTheme.ACCENT));
        JLabel question = UiKit.label(hit.entry.question, SupportTheme.BODY, SupportTheme.TEXT);
        row.add(icon, BorderLayout.WEST);
        row.add(question, BorderLayout.CENTER);

        row.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // Each row captures its own hit, so clicking opens that entry's answer, as the
                // "open guide" remedy does for the first hit.
                showAnswer(hit);
            }
        });
        return row;
    }

    private void showAnswer(FaqSearch.Hit hit)
    {
        JTextArea area = new JTextArea(hit.entry.answer);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setFont(SupportTheme.BODY);
        area.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        JScrollPane scroll = new JScrollPane(area);
        // A fixed preferred size bounds the dialog; long answers wrap and scroll instead of
        // widening it.
        scroll.setPreferredSize(new Dimension(460, 260));
        JOptionPane.showMessageDialog(this, scroll, hit.entry.question, JOptionPane.INFORMATION_MESSAGE);
    }

    private String[] problemOptions()
    {
        // The first entry is the prompt, and the remaining seven must stay in the same order as
        // SupportTicket.CATEGORIES, because category() maps by index minus one.
        return new String[]
        {
            translator.t("V_SUPPORT_SELECT_PROBLEM"),
            translator.t("V_SUPPORT_CAT_FISCAL"),
            translator.t("V_SUPPORT_CAT_SALES"),
            translator.t("V_SUPPORT_CAT_STOCK"),
            translator.t("V_SUPPORT_CAT_PRINTING"),
            translator.t("V_SUPPORT_CAT_NETWORK"),
            translator.t("V_SUPPORT_CAT_LICENSE"),
            translator.t("V_SUPPORT_CAT_OTHER")
        };
    }

    private JPanel buildFooter(Runnable onBack, Escalation onEscalate)
    {
        JPanel footer = new JPanel(new BorderLayout());
        footer.setBackground(SupportTheme.PAGE_BG);
        footer.setBorder(BorderFactory.createEmptyBorder(12, 24, 16, 24));

        PillButton back = new PillButton(translator.t("V_SUPPORT_BACK"), PillButton.Variant.SECONDARY);
        back.addActionListener(e -> onBack.run());

        PillButton next = new PillButton(translator.t("V_SUPPORT_CONTINUE"),
            new GlyphIcon(GlyphIcon.Kind.CHEVRON_RIGHT, 14, Color.WHITE), PillButton.Variant.PRIMARY);
        // LEADING places the label before the chevron icon, so the arrow sits on the right of
        // "Continue".
        next.setHorizontalTextPosition(SwingConstants.LEADING);
        // Values are collected at click time, so they reflect the latest typing, combo choice and
        // FAQ search.
        next.addActionListener(e -> onEscalate.escalate(issueText(), category(), faqShown()));

        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(back);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.setOpaque(false);
        right.add(next);

        footer.add(left, BorderLayout.WEST);
        footer.add(right, BorderLayout.EAST);
        return footer;
    }

    private void installPlaceholder(JTextArea area, String hint)
    {
        // The hint is marked only by the faint colour; gaining focus clears it, and losing focus
        // with blank or whitespace-only text puts the hint back, which also discards that
        // whitespace.
        area.setText(hint);
        area.setForeground(SupportTheme.TEXT_FAINT);
        area.addFocusListener(new FocusAdapter()
        {
            @Override
            public void focusGained(FocusEvent e)
            {
                if (area.getForeground().equals(SupportTheme.TEXT_FAINT))
                {
                    area.setText("");
                    area.setForeground(SupportTheme.TEXT);
                }
            }

            @Override
            public void focusLost(FocusEvent e)
            {
                if (area.getText().trim().isEmpty())
                {
                    area.setText(hint);
                    area.setForeground(SupportTheme.TEXT_FAINT);
                }
            }
        });
    }
}
