package cmd.support.ui;

import cmd.support.HealthSnapshot;
import cmd.support.IssueDetector;
import cmd.support.SupportSession;
import cmd.support.SupportTicket;
import cmd.support.i18n.Translator;
import cmd.support.service.CareActivation;
import cmd.support.service.SupportDaemon;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingWorker;

/**
 * The Technical Support window: a non-modal Swing dialog that walks the care flow
 * step by step - check the connection, then solve the problem (FAQs and the
 * assistant), then review and submit a ticket - with My tickets reachable at any
 * time. It listens to the support daemon and refreshes its cards and banner when
 * the support data changes.
 */
public class SupportDialog extends JDialog implements SupportDaemon.ChangeListener {

    /**
     * Card names are keys into the CardLayout below; each must match the name used in body.add and
     * cards.show, and must stay distinct so one card does not replace another.
     */
    private static final String CARD_HEALTH   = "health";
    private static final String CARD_RESOLVE  = "resolve";
    private static final String CARD_REVIEW   = "review";
    private static final String CARD_DETAIL   = "detail";
    private static final String CARD_TICKETS  = "tickets";
    private static final String CARD_ASSISTANT = "assistant";

    private final Translator translator;
    private final SupportSession session;
    private final SupportDaemon daemon;

    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);

    private final StepperBar stepper;

    private final HealthOverviewPanel healthPanel;
    private final ResolveIssuePanel   resolvePanel;
    private final ReviewSubmitPanel   reviewPanel;
    private final CareTicketListPanel listPanel;
    private final CareTicketDetailPanel detailPanel;
    private final AssistantPanel      assistantPanel;

    /** Degraded banner keyed off the daemon's stated unavailability. */
    private final JLabel banner = UiKit.muted(" ");
    /** The banner row itself, toggled visible only while the daemon is degraded. */
    private final JPanel bannerRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));

    /** The Enter activation key entry point, shown while not activated. */
    private final PillButton enterKey;

    private SupportDialog(Frame owner, SupportSession session, Translator translator) {
        // The final false makes the dialog non-modal, so the owner frame stays usable while
        // support is open.
        super(owner, translator.t("V_SUPPORT_TECHNICAL"), false);
        this.session = session;
        this.daemon = session.daemon();
        this.translator = translator;

        this.enterKey = new PillButton(translator.t("V_CARE_ENTER_KEY"), PillButton.Variant.PRIMARY);
        // The banner refresh is passed as the completion callback, so an activation made here can
        // hide the not-activated banner.
        this.enterKey.addActionListener(e -> ActivationDialog.open(this, session.store(), daemon,
                translator, this::refreshBanner));

        // Three labels map to steps 1 to 3; the setCurrentStep calls below use that 1-based
        // numbering.
        this.stepper = new StepperBar(new String[] {
                translator.t("V_SUPPORT_STEP_CHECK"),
                translator.t("V_SUPPORT_STEP_FAQ"),
                translator.t("V_SUPPORT_STEP_TICKET") });

        this.healthPanel  = new HealthOverviewPanel(translator, this::showResolve);
        this.resolvePanel = new ResolveIssuePanel(translator, session,
                this::showHealth, this::showReview, this::recheck);
        this.reviewPanel  = new ReviewSubmitPanel(translator, session,
                this::showResolve, this::onTicketRaised);
        // Both trailing callbacks lead back to the health card.
        this.listPanel    = new CareTicketListPanel(translator, daemon, this::showDetail,
                this::showHealth, this::showHealth);
        this.detailPanel  = new CareTicketDetailPanel(translator, daemon, this::showTicketList);
        // With no assistant in the session the panel stays null; every later use checks for null
        // first, and no card or header button is added.
        this.assistantPanel = session.assistant() == null ? null : new AssistantPanel(translator,
                session.assistant(), session.store(), this::showHealth,
                /** an assistant conversation can become a ticket: the review screen opens
                 * with the transcript as the issue text and no preselected category */
                transcript -> showReview(transcript, null, List.of()));

        // Disposing, rather than hiding, is what fires windowClosed, which unbinds the daemon
        // listener.
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        setLayout(new BorderLayout());
        getContentPane().setBackground(SupportTheme.PAGE_BG);

        add(buildHeader(), BorderLayout.NORTH);

        body.setBackground(SupportTheme.PAGE_BG);
        body.add(healthPanel, CARD_HEALTH);
        body.add(resolvePanel, CARD_RESOLVE);
        body.add(reviewPanel, CARD_REVIEW);
        body.add(detailPanel, CARD_DETAIL);
        body.add(listPanel, CARD_TICKETS);
        if (assistantPanel != null) {
            body.add(assistantPanel, CARD_ASSISTANT);
        }
        add(body, BorderLayout.CENTER);

        /** a large window sized to a share of the usable display, clamped to sensible bounds
         * and always within it, then centred on the owner. */
        sizeToScreen(owner);
        // Run after sizing, because centring uses the final size.
        setLocationRelativeTo(owner);

        /** drop the change listener and release the open ticket detail when the window closes,
         * so a reopened dialog re-binds cleanly to the daemon. */
        addWindowListener(new WindowAdapter() {
            @Override public void windowClosed(WindowEvent e) {
                // The daemon holds one listener; clearing it stops events from reaching a disposed
                // dialog.
                SupportDialog.this.daemon.setChangeListener(null);
                SupportDialog.this.daemon.closeDetail();
            }
        });
    }

    /** Sizes the window to a fraction of the usable display, clamped to minimum/maximum
     * bounds and kept away from the edges. */
    private void sizeToScreen(Frame owner) {
        Rectangle usable = usableBounds(owner);
        /** about six tenths of the width and nine tenths of the height. */
        int width = clamp(Math.round(usable.width * 0.62f), 760, 1180);
        int height = clamp(Math.round(usable.height * 0.88f), 560, 980);
        // The 40-pixel margin overrides the lower clamp bounds, so a small display still fits the
        // window.
        width = Math.min(width, usable.width - 40);
        height = Math.min(height, usable.height - 40);
        setSize(width, height);
        // The minimum size also respects the margin, so it never exceeds what the display can
        // show.
        setMinimumSize(new Dimension(Math.min(700, usable.width - 40), Math.min(500, usable.height - 40)));
        setResizable(true);
    }

    /** The usable (non-task-bar) bounds of the monitor that hosts the owner, or the primary
     * display as a fallback, so the window never lands off-screen or behind the task bar. */
    private static Rectangle usableBounds(Frame owner) {
        try {
            // A null owner or an owner not yet on a screen falls back to the default screen
            // device.
            GraphicsConfiguration config = owner != null && owner.getGraphicsConfiguration() != null
                    ? owner.getGraphicsConfiguration()
                    : GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
                            .getDefaultConfiguration();
            // Screen insets cover the task bar and similar reserved areas.
            Rectangle bounds = config.getBounds();
            Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(config);
            return new Rectangle(bounds.x + insets.left, bounds.y + insets.top,
                    bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
        } catch (Throwable t) {
            /** headless or no screen info: fall back to the primary toolkit size at the origin. */
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            // This fallback may still cover the task bar because insets are unknown here.
            return new Rectangle(0, 0, screen.width, screen.height);
        }
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The only way to build the dialog, because the constructor is private.
     */
    public static SupportDialog open(Frame owner, SupportSession session, Translator translator) {
        SupportDialog dialog = new SupportDialog(owner, session, translator);
        /** bind to the daemon and show its availability before the first health check. */
        session.daemon().setChangeListener(dialog);
        dialog.refreshBanner();
        dialog.setVisible(true);
        // Started after setVisible, so the health card is on screen while steps stream in.
        dialog.runHealthCheck(true);
        return dialog;
    }

    /**
     * May be called more than once per change; each call reloads the detail, list and banner.
     */
    @Override
    public void onSupportDataChanged() {
        /** a daemon event landed: reload the ticket detail and list and the banner. */
        detailPanel.onDataChanged();
        listPanel.refresh();
        refreshBanner();
    }

    private JPanel buildHeader() {
        JPanel header = new JPanel();
        header.setLayout(new BoxLayout(header, BoxLayout.Y_AXIS));
        header.setBackground(SupportTheme.PAGE_BG);
        header.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, SupportTheme.BORDER));

        JPanel titleRow = new JPanel(new BorderLayout());
        titleRow.setOpaque(false);
        titleRow.setBorder(BorderFactory.createEmptyBorder(14, 20, 10, 16));
        JPanel titleLeft = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        titleLeft.setOpaque(false);
        titleLeft.add(new JLabel(new GlyphIcon(GlyphIcon.Kind.HEADSET, 22, SupportTheme.TEXT, 1.8f)));
        titleLeft.add(UiKit.label(translator.t("V_SUPPORT_TECHNICAL"),
                SupportTheme.TITLE, SupportTheme.TEXT));
        JLabel close = new JLabel(new GlyphIcon(GlyphIcon.Kind.CLOSE, 18, SupportTheme.TEXT_MUTED, 1.8f));
        close.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        close.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 6));
        close.addMouseListener(new MouseAdapter() {
            // Dispose goes through the same windowClosed path as the frame close button.
            @Override public void mouseClicked(MouseEvent e) { SupportDialog.this.dispose(); }
        });
        titleRow.add(titleLeft, BorderLayout.WEST);
        titleRow.add(close, BorderLayout.EAST);

        JPanel stepRow = new JPanel(new BorderLayout());
        stepRow.setOpaque(false);
        stepRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 14, 16));
        PillButton myTickets = new PillButton(translator.t("V_SUPPORT_MY_TICKETS"),
                new GlyphIcon(GlyphIcon.Kind.TICKET, 14, SupportTheme.ACCENT),
                PillButton.Variant.SECONDARY);
        myTickets.setForeground(SupportTheme.ACCENT);
        myTickets.addActionListener(e -> showTicketList());
        JPanel stepperHolder = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        stepperHolder.setOpaque(false);
        stepperHolder.add(stepper);
        JPanel goTo = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        goTo.setOpaque(false);
        if (assistantPanel != null) {
            PillButton assistant = new PillButton(translator.t("V_ASSIST_TITLE"),
                    new GlyphIcon(GlyphIcon.Kind.HEADSET, 14, SupportTheme.ACCENT),
                    PillButton.Variant.SECONDARY);
            assistant.setForeground(SupportTheme.ACCENT);
            assistant.addActionListener(e -> showAssistant());
            goTo.add(assistant);
        }
        goTo.add(myTickets);
        stepRow.add(stepperHolder, BorderLayout.WEST);
        stepRow.add(goTo, BorderLayout.EAST);

        /** degraded banner: hidden until refreshBanner finds the daemon unavailable. */
        bannerRow.setOpaque(false);
        bannerRow.setBorder(BorderFactory.createEmptyBorder(0, 20, 10, 16));
        bannerRow.add(new JLabel(new GlyphIcon(GlyphIcon.Kind.ALERT, 14, SupportTheme.WARN)));
        bannerRow.add(banner);
        /** the Enter activation key entry point lives in the banner row; its visibility is
         * driven by refreshBanner. */
        bannerRow.add(enterKey);
        // Starts hidden; only refreshBanner shows it.
        bannerRow.setVisible(false);

        header.add(titleRow);
        header.add(stepRow);
        header.add(bannerRow);
        return header;
    }

    /** Runs the health walk on a background worker, streaming each step to the overview panel.
     * @param showStep when true, switch to the health card first (used on open). */
    private void runHealthCheck(boolean showStep) {
        if (showStep) {
            // Always sets step 1 and the health card, then reset clears the previous results.
            stepper.setCurrentStep(1);
            cards.show(body, CARD_HEALTH);
        }
        healthPanel.reset();
        new SwingWorker<HealthSnapshot, Void>() {
            @Override protected HealthSnapshot doInBackground() {
                // The step callback runs on the worker thread, not the event thread, so
                // healthPanel.onStep must handle calls from off the event thread.
                return session.runHealthCheck(healthPanel::onStep);
            }
            @Override protected void done() {
                // Failure or cancellation leaves the snapshot null, and both panels still get
                // onComplete and refresh with that null.
                HealthSnapshot snapshot = null;
                try {
                    snapshot = get();
                } catch (Exception e) {
                    /** a walk that ends exceptionally leaves a null snapshot; report the cause. */
                    System.err.println("health check failed: " + e);
                }
                // done runs on the event thread, so the panels are updated here directly.
                healthPanel.onComplete(snapshot);
                resolvePanel.refresh(snapshot);
            }
        }.execute();
    }

    private void recheck() {
        // A recheck keeps the current card and stepper; only the health data is refreshed.
        runHealthCheck(false);
    }

    // --- navigation --------------------------------------------------------------------------

    private void showHealth() {
        stepper.setCurrentStep(1);
        cards.show(body, CARD_HEALTH);
    }

    private void showResolve() {
        stepper.setCurrentStep(2);
        // Uses the session's last snapshot, so it shows the latest finished check rather than a
        // new one.
        resolvePanel.refresh(session.lastSnapshot());
        cards.show(body, CARD_RESOLVE);
    }

    /**
     * Category may be null and faqShown may be empty, as in the assistant path.
     */
    private void showReview(String issueText, String category, List<String> faqShown) {
        stepper.setCurrentStep(3);
        /** seed the review with the issues detected in the latest snapshot, the snapshot itself,
         * the issue text, the chosen category and the FAQs shown. */
        reviewPanel.prepare(IssueDetector.detect(session.lastSnapshot()),
                session.lastSnapshot(), issueText, category, faqShown);
        cards.show(body, CARD_REVIEW);
    }

    private void onTicketRaised(SupportTicket ticket) {
        // A new ticket opens straight into its detail view.
        showDetail(ticket);
    }

    private void showDetail(SupportTicket ticket) {
        stepper.setCurrentStep(3);
        detailPanel.openTicket(ticket);
        cards.show(body, CARD_DETAIL);
    }

    private void showTicketList() {
        /** leaving a ticket detail for the list tells the daemon the detail is closed. */
        daemon.closeDetail();
        listPanel.refresh();
        cards.show(body, CARD_TICKETS);
    }

    /** Opens the assistant conversation panel. A no-op when no assistant is wired. */
    public void showAssistant() {
        if (assistantPanel == null) {
            return;
        }
        assistantPanel.onShown();
        cards.show(body, CARD_ASSISTANT);
    }

    /** Reads the daemon's stated availability as a message key: an empty key means available,
     * any other key is shown in the banner. */
    private void refreshBanner() {
        // The key must not be null; an empty string means the daemon is available.
        String key = daemon.unavailableMessageKey();
        boolean degraded = !key.isEmpty();
        // Text is set only when degraded; when recovered, the old text stays but the row is
        // hidden.
        if (degraded) {
            banner.setText(translator.t(key));
            banner.setForeground(SupportTheme.WARN);
        }
        /** the Enter activation entry is shown only while the deployment is not activated. */
        boolean notActivated = CareActivation.MSG_NOT_ACTIVATED.equals(key);
        enterKey.setVisible(notActivated);
        /** show or hide the banner row so a daemon recovery clears the degraded state. */
        bannerRow.setVisible(degraded);
        // Revalidate lets the header change height when the row appears or disappears.
        bannerRow.revalidate();
        bannerRow.repaint();
    }

    /** The page background colour, for styling an owner window. */
    public static Color pageBackground() {
        return SupportTheme.PAGE_BG;
    }
}
