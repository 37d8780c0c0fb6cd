/*
 * Builds the support tool's health-check page and keeps it in step with a running check. The
 * constructor creates the cards, banner and buttons first, then lays out a body that holds nine
 * rows, each registered in a map under a probe key. While a check runs, onStep finds a row by key
 * and changes only its pill and detail. When the check ends, onComplete stores the snapshot,
 * rewrites every row from the final items, sets the three counts and the banner, and enables the
 * buttons. reset returns the rows, counts, banner and buttons to their pre-check state so a new
 * run can start. The copy action uses the stored snapshot.
 */
package cmd.support.ui;

import cmd.support.HealthCheckItem;
import cmd.support.HealthSnapshot;
import cmd.support.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * The health-overview page. Renders one row per {@link cmd.support.HealthCheckItem}, plus three
 * summary count cards at the top, a critical-issues banner below the rows, and footer actions.
 * Each row's pill and detail are updated live through {@link #onStep} and finalised by
 * {@link #onComplete}.
 *
 * <p>Layout pieces:
 * <ul>
 *   <li>Header — title and last-check timestamp.
 *   <li>Summary cards — 3 large count cards (Healthy / Critical / Need attention).
 *   <li>Item table — 9 rows, each with icon, name + subtitle, status pill, detail.
 *   <li>Critical banner — only visible when at least one item is critical.
 *   <li>Footer — Backup-report and Continue buttons.
 * </ul></p>
 */
public class HealthOverviewPanel extends JPanel {

    /** Compact timestamp format for the "last check" label. */
    private static final DateTimeFormatter CLOCK =
            DateTimeFormatter.ofPattern("dd/MM HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Supplies every visible string: at construction, and again in onComplete, reset and the
     * critical-banner text.
     */
    private final Translator translator;
    /**
     * Shows the "checking" text until onComplete replaces it with a timestamp; reset puts the
     * "checking" text back.
     */
    private final JLabel lastCheckLabel = UiKit.muted("");
    private final CountCard healthyCard;
    private final CountCard criticalCard;
    private final CountCard attentionCard;
    private final JPanel rowsHolder = new JPanel();
    /**
     * Keys must match the stepKey given to onStep and each HealthCheckItem.key; any other key is
     * ignored. Row display order comes from the order rows are added to rowsHolder, not from this
     * map.
     */
    private final Map<String, Row> rows = new LinkedHashMap<>();
    private final RoundedPanel criticalBanner;
    private final JLabel criticalText;
    private final PillButton continueButton;
    private final PillButton copyButton;
    /**
     * Stays null until onComplete runs and is replaced on each call, even with null; reset does
     * not clear it, so snapshot() keeps returning the last result.
     */
    private HealthSnapshot snapshot;

    /**
     * @param translator active translator.
     * @param onContinue callback fired when the operator presses Continue.
     */
    public HealthOverviewPanel(Translator translator, Runnable onContinue) {
        this.translator = translator;
        setLayout(new BorderLayout());
        setBackground(SupportTheme.PAGE_BG);

        // Each card shows "0" until onComplete or reset sets its count.
        healthyCard = new CountCard(translator.t("V_SUPPORT_HEALTHY"), SupportTheme.OK,
                SupportTheme.OK_SOFT, GlyphIcon.Kind.CHECK);
        criticalCard = new CountCard(translator.t("V_SUPPORT_CRITICAL"), SupportTheme.DANGER,
                SupportTheme.DANGER_SOFT, GlyphIcon.Kind.ALERT);
        attentionCard = new CountCard(translator.t("V_SUPPORT_ATTENTION"), SupportTheme.WARN,
                SupportTheme.WARN_SOFT, GlyphIcon.Kind.WARNING);

        // Must be created before buildCriticalBanner, which places this label inside the banner;
        // onComplete later fills it with the first critical item.
        criticalText = UiKit.body("");
        criticalText.setForeground(new Color(127, 29, 29));
        criticalBanner = buildCriticalBanner();
        // Stays hidden until onComplete finds a critical count above zero.
        criticalBanner.setVisible(false);

        copyButton = new PillButton(translator.t("V_SUPPORT_BACKUP_REPORT"),
                new GlyphIcon(GlyphIcon.Kind.DOCUMENT, 14, SupportTheme.TEXT),
                PillButton.Variant.SECONDARY);
        // Stays disabled until onComplete receives a non-null snapshot, so copyReport normally has
        // something to copy.
        copyButton.setEnabled(false);
        copyButton.addActionListener(e -> copyReport());

        continueButton = new PillButton(translator.t("V_SUPPORT_CONTINUE"),
                new GlyphIcon(GlyphIcon.Kind.CHEVRON_RIGHT, 14, Color.WHITE),
                PillButton.Variant.PRIMARY);
        continueButton.setHorizontalTextPosition(SwingConstants.LEADING);
        // Stays disabled until onComplete runs, whether or not the result is null.
        continueButton.setEnabled(false);
        continueButton.addActionListener(e -> onContinue.run());

        // buildBody adds the already-built cards and banner to the page, so those fields must
        // exist before this call; the same holds for the buttons and buildFooter.
        add(UiKit.pageScroll(buildBody()), BorderLayout.CENTER);
        add(buildFooter(), BorderLayout.SOUTH);
    }

    // ---------------- live updates ----------------

    /**
     * Updates one row from a running probe.
     * Only the dynamic columns (status pill, detail) change; title and subtitle stay.
     */
    public void onStep(String stepKey, String state, String detail) {
        // An unknown key does nothing. The empty technical argument makes Row.update keep any
        // technical text the row already holds.
        Row r = rows.get(stepKey);
        if (r != null) r.update(state, detail, "");
    }

    /** Finalises the panel with the finished snapshot and refreshes counts. */
    public void onComplete(HealthSnapshot result) {
        snapshot = result;
        // Continue is enabled even for a null result; copying needs a real result.
        continueButton.setEnabled(true);
        copyButton.setEnabled(result != null);
        // With a null result, the rows keep their live values, the counts stay as they were, and
        // the label keeps its "checking" text.
        if (result == null) return;
        // The label shows the day/month and 24-hour time of capturedAt, in the system time zone.
        lastCheckLabel.setText(translator.t("V_SUPPORT_LAST_CHECK") + ": "
                + CLOCK.format(result.capturedAt));
        // Refresh rows using the final status (detail/technical may be richer than the live update).
        List<HealthCheckItem> items = result.items();
        // Items whose key has no row are skipped. Items are processed in list order, so if two
        // items share a key, the later one wins.
        for (HealthCheckItem it : items) {
            Row r = rows.get(it.key);
            if (r != null) r.update(it.pillText(), it.detail, it.technical);
        }
        healthyCard.setCount(result.countHealthy());
        criticalCard.setCount(result.countCritical());
        attentionCard.setCount(result.countAttention());
        // When no item is critical the banner is hidden, but its old text is left in place because
        // nothing visible shows it.
        boolean hasCritical = result.countCritical() > 0;
        criticalBanner.setVisible(hasCritical);
        if (hasCritical) criticalText.setText(firstCriticalDescription(items));
        // Changing the banner's visibility changes the page height, so the layout has to be
        // recomputed, not just repainted.
        revalidate();
        repaint();
    }

    public HealthSnapshot snapshot() { return snapshot; }

    /**
     * Resets every row to an empty state, clears the counts and disables the action buttons.
     */
    public void reset() {
        // Row.reset also collapses any expanded row, so technical panels from the previous run
        // disappear.
        rows.values().forEach(Row::reset);
        criticalBanner.setVisible(false);
        continueButton.setEnabled(false);
        copyButton.setEnabled(false);
        // Puts back the caption that copyReport changes to the "copied" text after a successful
        // copy.
        copyButton.setText(translator.t("V_SUPPORT_BACKUP_REPORT"));
        healthyCard.setCount(0);
        criticalCard.setCount(0);
        attentionCard.setCount(0);
        lastCheckLabel.setText(translator.t("V_SUPPORT_CHECKING"));
    }

    // ---------------- layout ----------------

    private JPanel buildBody() {
        JPanel body = UiKit.column();
        body.setBorder(BorderFactory.createEmptyBorder(20, 24, 16, 24));
        body.setBackground(SupportTheme.PAGE_BG);
        body.setOpaque(true);

        // Uses the same text that reset restores, so a fresh panel and a reset panel look the
        // same.
        lastCheckLabel.setText(translator.t("V_SUPPORT_CHECKING"));
        body.add(UiKit.capHeight(UiKit.spread(UiKit.title(translator.t("V_SUPPORT_HEALTH_TITLE")),
                lastCheckLabel), 30));
        body.add(UiKit.gap(4));
        body.add(UiKit.muted(translator.t("V_SUPPORT_HEALTH_SUB")));
        body.add(UiKit.gap(16));

        // A 1×3 grid gives the three cards equal widths with 12-pixel gaps.
        JPanel cards = new JPanel(new GridLayout(1, 3, 12, 0));
        cards.setOpaque(false);
        cards.setAlignmentX(Component.LEFT_ALIGNMENT);
        cards.add(healthyCard);
        cards.add(criticalCard);
        cards.add(attentionCard);
        body.add(UiKit.capHeight(cards, 74));
        body.add(UiKit.gap(16));

        // Rows stack vertically. BoxLayout honours each Row's left alignment and maximum size, so
        // rows stretch to the full width.
        rowsHolder.setLayout(new BoxLayout(rowsHolder, BoxLayout.Y_AXIS));
        rowsHolder.setOpaque(false);
        rowsHolder.setAlignmentX(Component.LEFT_ALIGNMENT);
        // The layout must be set before this call, because each addRow adds its component straight
        // into rowsHolder.
        buildRows();

        RoundedPanel rowCard = new RoundedPanel(10, SupportTheme.CARD_BG, SupportTheme.BORDER);
        rowCard.setLayout(new BorderLayout());
        rowCard.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        rowCard.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowCard.add(rowsHolder, BorderLayout.CENTER);
        body.add(rowCard);
        body.add(UiKit.gap(16));
        body.add(criticalBanner);
        body.add(UiKit.gap(8));
        return body;
    }

    /** Adds one empty row per health-check item; values are filled in by {@link #onStep}. */
    private void buildRows() {
        // The first argument of each call is the probe key matched by onStep and onComplete. The
        // call order here is the order rows appear on screen.
        addRow("terminal", "V_SUPPORT_TERMINAL", "V_SUPPORT_SUB_TERMINAL",
                GlyphIcon.Kind.TERMINAL);
        addRow("database", "V_SUPPORT_DATABASE", "V_SUPPORT_SUB_DATABASE",
                GlyphIcon.Kind.DATABASE);
        addRow("config", "V_SUPPORT_CONFIG", "V_SUPPORT_SUB_CONFIG", GlyphIcon.Kind.CONFIG);
        addRow("internet", "V_SUPPORT_INTERNET", "V_SUPPORT_SUB_INTERNET", GlyphIcon.Kind.GLOBE);
        addRow("api", "V_SUPPORT_SERVICE", "V_SUPPORT_SUB_SERVICE", GlyphIcon.Kind.HEADSET);
        addRow("invoice", "V_SUPPORT_LAST_INVOICE", "V_SUPPORT_SUB_INVOICE",
                GlyphIcon.Kind.INVOICE);
        addRow("fiscal", "V_SUPPORT_FISCAL", "V_SUPPORT_SUB_FISCAL", GlyphIcon.Kind.FISCAL);
        addRow("hie", "V_SUPPORT_HIE", "V_SUPPORT_SUB_HIE", GlyphIcon.Kind.HEALTH);
        addRow("licence", "V_SUPPORT_LICENSE", "V_SUPPORT_SUB_LICENSE", GlyphIcon.Kind.LICENCE);
    }

    private void addRow(String key, String titleKey, String subKey, GlyphIcon.Kind icon) {
        // Only the row added while the map is still empty counts as first; it is the only row
        // without a top divider.
        boolean isFirst = rows.isEmpty();
        Row row = new Row(translator.t(titleKey), translator.t(subKey), icon, isFirst);
        // If a key is reused, the map keeps only the newer Row while both stay on screen, so
        // updates reach only the newer one.
        rows.put(key, row);
        rowsHolder.add(row);
    }

    private RoundedPanel buildCriticalBanner() {
        RoundedPanel r = UiKit.banner(SupportTheme.DANGER_SOFT, new Color(254, 202, 202));
        r.setLayout(new BorderLayout(12, 0));
        JLabel icon = new JLabel(new GlyphIcon(GlyphIcon.Kind.WARNING, 22, SupportTheme.DANGER,
                2.0f));
        icon.setVerticalAlignment(SwingConstants.TOP);
        JPanel text = UiKit.column();
        JLabel head = UiKit.rowTitle(translator.t("V_SUPPORT_CRITICAL_FOUND"));
        head.setForeground(new Color(153, 27, 27));
        text.add(head);
        text.add(UiKit.gap(3));
        text.add(criticalText);
        r.add(icon, BorderLayout.WEST);
        r.add(text, BorderLayout.CENTER);
        return r;
    }

    private JPanel buildFooter() {
        JPanel bar = new JPanel(new BorderLayout());
        bar.setBackground(SupportTheme.PAGE_BG);
        bar.setBorder(BorderFactory.createEmptyBorder(12, 24, 16, 24));
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        left.setOpaque(false);
        left.add(copyButton);
        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
        right.setOpaque(false);
        right.add(continueButton);
        bar.add(left, BorderLayout.WEST);
        bar.add(right, BorderLayout.EAST);
        return bar;
    }

    /**
     * Picks the first critical item in list order and formats it as "translated label: detail".
     * For example, with items [ok, critical A, critical B] only A is shown. It returns "" when no
     * item is critical, though onComplete calls it only when the count is above zero.
     */
    private String firstCriticalDescription(List<HealthCheckItem> items) {
        return items.stream().filter(HealthCheckItem::isCritical)
                .map(i -> translator.t(i.labelKey) + ": " + i.detail)
                .findFirst()
                .orElse("");
    }

    private void copyReport() {
        // Guards against a click before any result arrives; normally the button is disabled in
        // that state anyway.
        if (snapshot == null) return;
        try {
            // describe() supplies the whole report text. The null owner means no callback is made
            // when another program takes over the clipboard.
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
                    new StringSelection(snapshot.describe()), null);
            // The caption keeps the "copied" text until reset restores the original label.
            copyButton.setText(translator.t("V_SUPPORT_COPIED"));
        } catch (Throwable t) {
            // Clipboard access can fail (e.g. headless); copying is best-effort, so only log it.
            System.err.println("could not copy support report: " + t);
        }
    }

    // ---------------- rows ----------------

    /**
     * Row in the health table. Two stacked components:
     * <ul>
     *   <li>The status row: name and subtitle on the left, pill + detail in the middle, chevron
     *       at the far right. Clicking the row or the chevron toggles the technical-detail panel.
     *   <li>The technical-detail panel (hidden by default). When expanded, shows the technical
     *       reason in faint text, indented under the row.
     * </ul>
     */
    private static class Row extends JPanel {
        private final StatusPill pill = new StatusPill("");
        private final JLabel detailLabel = UiKit.muted("");
        private final JLabel technicalLabel = UiKit.muted("");
        private final JLabel chevron;
        private final JPanel technicalHolder = new JPanel(new BorderLayout());
        private final RoundedPanel surface;
        /**
         * Records the toggle state separately from the technical panel's visibility, because an
         * expanded row with no technical text stays hidden.
         */
        private boolean expanded;

        Row(String title, String sub, GlyphIcon.Kind icon, boolean first) {
            setLayout(new BorderLayout());
            setOpaque(false);
            setAlignmentX(Component.LEFT_ALIGNMENT);
            // A 200-pixel height cap stops the vertical BoxLayout from stretching rows to fill
            // spare height, while the unlimited width lets them span the card.
            setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));

            surface = new RoundedPanel(8, SupportTheme.CARD_BG, null);
            surface.setLayout(new BorderLayout());
            surface.setBorder(BorderFactory.createEmptyBorder(10, 12, 10, 12));

            JLabel iconLabel = new JLabel(new GlyphIcon(icon, 20, SupportTheme.TEXT_MUTED));
            iconLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));

            JPanel names = UiKit.column();
            names.add(UiKit.rowTitle(title));
            names.add(UiKit.gap(1));
            names.add(UiKit.muted(sub));
            JPanel nameHolder = new JPanel(new BorderLayout());
            nameHolder.setOpaque(false);
            nameHolder.add(iconLabel, BorderLayout.WEST);
            nameHolder.add(names, BorderLayout.CENTER);
            // A fixed preferred width in the WEST region puts every row's pill at the same
            // horizontal position.
            nameHolder.setPreferredSize(new Dimension(210, 38));

            JPanel center = new JPanel(new BorderLayout(14, 0));
            center.setOpaque(false);
            JPanel pillHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
            pillHolder.setOpaque(false);
            // A fixed pill-column width lines up the detail text across rows, however long each
            // pill's text is.
            pillHolder.setPreferredSize(new Dimension(78, 26));
            pillHolder.add(pill);
            center.add(pillHolder, BorderLayout.WEST);
            center.add(detailLabel, BorderLayout.CENTER);

            chevron = new JLabel(new GlyphIcon(GlyphIcon.Kind.CHEVRON_RIGHT, 16,
                    SupportTheme.TEXT_FAINT));
            chevron.setCursor(java.awt.Cursor.getPredefinedCursor(
                    java.awt.Cursor.HAND_CURSOR));

            surface.add(nameHolder, BorderLayout.WEST);
            surface.add(center, BorderLayout.CENTER);
            surface.add(chevron, BorderLayout.EAST);

            // Hidden technical detail, indented under the row.
            technicalHolder.setOpaque(false);
            // The large left inset places the technical text under the row's text, clear of the
            // icon column.
            technicalHolder.setBorder(BorderFactory.createEmptyBorder(0, 56, 8, 12));
            technicalLabel.setForeground(SupportTheme.TEXT_FAINT);
            technicalHolder.add(technicalLabel, BorderLayout.CENTER);
            technicalHolder.setVisible(false);

            JPanel stack = new JPanel(new BorderLayout());
            stack.setOpaque(false);
            stack.add(surface, BorderLayout.CENTER);
            stack.add(technicalHolder, BorderLayout.SOUTH);
            add(stack, BorderLayout.CENTER);

            // The first row draws no divider, so the card's own outline is not doubled at the top.
            if (!first) {
                setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, SupportTheme.BORDER));
            }

            // Click handlers on both the chevron and the row body.
            java.awt.event.MouseAdapter toggle = new java.awt.event.MouseAdapter() {
                @Override public void mouseClicked(java.awt.event.MouseEvent e) {
                    toggleExpanded();
                }
            };
            // The chevron sits inside surface. Swing delivers a mouse event to the deepest
            // component that has mouse listeners, so a chevron click toggles once, not twice.
            chevron.addMouseListener(toggle);
            surface.addMouseListener(toggle);
            surface.setCursor(java.awt.Cursor.getPredefinedCursor(
                    java.awt.Cursor.HAND_CURSOR));
        }

        /**
         * The pill and detail always change. Technical text is replaced only when non-empty, so
         * live updates, which pass "", keep text from an earlier final update.
         */
        void update(String state, String detail, String technical) {
            pill.setText(state);
            detailLabel.setText(detail);
            if (!technical.isEmpty()) technicalLabel.setText(technical);
            // Use a faint red wash when the row is critical to visually emphasise the failure.
            boolean critical = SupportTheme.statusColour(state).equals(SupportTheme.DANGER);
            surface.setFillColour(critical ? SupportTheme.DANGER_SOFT : SupportTheme.CARD_BG);
            surface.setLineColour(critical ? new Color(254, 202, 202) : null);
        }

        /** Resets this row to its empty, collapsed state. */
        void reset() {
            pill.setText("");
            detailLabel.setText("");
            technicalLabel.setText("");
            surface.setFillColour(SupportTheme.CARD_BG);
            surface.setLineColour(null);
            // Calls toggle only when expanded, so the row always ends collapsed with a
            // right-pointing chevron; the technical text is already cleared by then.
            if (expanded) toggleExpanded();
        }

        private void toggleExpanded() {
            expanded = !expanded;
            // The panel shows only when expanded and there is technical text. An expanded row with
            // empty text shows a down chevron and no panel.
            technicalHolder.setVisible(expanded && !technicalLabel.getText().isEmpty());
            chevron.setIcon(new GlyphIcon(expanded
                    ? GlyphIcon.Kind.CHEVRON_DOWN
                    : GlyphIcon.Kind.CHEVRON_RIGHT, 16, SupportTheme.TEXT_FAINT));
            // Showing or hiding the technical panel changes the row's height, so the parent layout
            // must be redone.
            revalidate();
            repaint();
        }
    }

    // ---------------- count cards ----------------

    /** Top summary card showing a big integer count and a small accent caption. */
    private static class CountCard extends RoundedPanel {
        private final JLabel count;

        CountCard(String caption, Color accent, Color soft, GlyphIcon.Kind icon) {
            super(10, SupportTheme.CARD_BG, SupportTheme.BORDER);
            setLayout(new BorderLayout(12, 0));
            setBorder(BorderFactory.createEmptyBorder(14, 16, 14, 16));

            RoundedPanel badge = new RoundedPanel(18, soft, null);
            badge.setLayout(new BorderLayout());
            badge.setPreferredSize(new Dimension(34, 34));
            JLabel glyph = new JLabel(new GlyphIcon(icon, 18, accent, 2f));
            glyph.setHorizontalAlignment(SwingConstants.CENTER);
            badge.add(glyph, BorderLayout.CENTER);

            // Starts at "0", the same value that reset sets, so a new card and a reset card look
            // the same.
            count = UiKit.label("0", SupportTheme.TITLE, SupportTheme.TEXT);
            JPanel text = UiKit.column();
            text.add(count);
            JLabel cap = UiKit.label(caption, SupportTheme.SMALL_BOLD, accent);
            text.add(cap);

            JPanel badgeHolder = new JPanel(new BorderLayout());
            badgeHolder.setOpaque(false);
            badgeHolder.add(badge, BorderLayout.CENTER);
            // Fixes the holder at the badge's size, so the BorderLayout WEST region does not
            // stretch the badge to the card's full height.
            badgeHolder.setPreferredSize(new Dimension(34, 34));
            add(badgeHolder, BorderLayout.WEST);
            add(text, BorderLayout.CENTER);
        }

        /**
         * Only changes the label text; the caller is responsible for revalidating if the number's
         * width changes the layout.
         */
        void setCount(int value) {
            count.setText(String.valueOf(value));
        }
    }

    /** Returns the continue button. */
    public JComponent continueAction() {
        return continueButton;
    }
}
