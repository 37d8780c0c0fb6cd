/*
 * Runs a modal first-run dialog through four cards: welcome, preparing, activation and ready. The
 * static run method builds the dialog on the event thread. It then blocks the calling thread on a
 * latch until the window closes, and returns whatever boot result the wizard stored. Pressing next
 * runs the supplied boot task in a SwingWorker. Its done callback, back on the event thread,
 * records the boot and store, picks a translator for that store and rebuilds the stepper. An
 * activated store closes the dialog at once; otherwise the activation card is added, and its
 * result fills the ready card.
 */
package cmd.support.app;

import cmd.support.SupportStore;
import cmd.support.i18n.Translator;
import cmd.support.service.CareActivation;
import cmd.support.ui.ActivationPanel;
import cmd.support.ui.PillButton;
import cmd.support.ui.StepperBar;
import cmd.support.ui.SupportTheme;
import cmd.support.ui.UiKit;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

/**
 * The first-run face of the desk: welcome → preparing → activation → ready.
 *
 * <p>It boots the store itself, because that decides whether there is anything
 * to do at all. A terminal that already holds a key closes the wizard as soon as
 * the boot is done - the activated store carries straight through and the desk opens.
 *
 * <p>The boot runs off the EDT in a {@link SwingWorker}; its result is applied
 * back on the EDT.
 */
final class SetupWizard extends JDialog {

    /**
     * These are indices in display order; show adds one for the stepper, so STEP_READY (3) becomes
     * stepper step 4.
     */
    private static final int STEP_WELCOME = 0;
    private static final int STEP_PREPARING = 1;
    private static final int STEP_ACTIVATION = 2;
    private static final int STEP_READY = 3;

    /**
     * Maps a store, or null before the boot, to a translator. The constructor calls it with null,
     * and done calls it again with the booted store so the labels can change language.
     */
    private final Function<SupportStore, Translator> translatorFor;
    /**
     * Called on the SwingWorker thread, not the event thread. A null return and a thrown exception
     * both leave boot null.
     */
    private final Supplier<SupportDeskApp.Boot> bootTask;

    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel();
    private final JPanel head = new JPanel(new BorderLayout());
    /**
     * Registered once as the ready card and refilled in place by onActivationResult, so a repeated
     * activation replaces its contents.
     */
    private final JPanel readyBody = UiKit.column();
    private final JLabel prepareStatus = UiKit.muted("");

    private Translator translator;
    private StepperBar stepper;
    /**
     * Read by the windowClosed listener in run; it stays null unless the worker finished with a
     * result.
     */
    private SupportDeskApp.Boot boot;
    private SupportStore store;

    private SetupWizard(Function<SupportStore, Translator> translatorFor,
            Supplier<SupportDeskApp.Boot> bootTask) {
        // The super call comes before any field is set, so translatorFor is applied directly here;
        // the title keeps the pre-boot language.
        super((Frame) null, translatorFor.apply(null).t("V_SETUP_TITLE"), true);
        this.translatorFor = translatorFor;
        this.translator = translatorFor.apply(null);
        this.bootTask = bootTask;
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        buildFrame();
        setSize(560, 470);
        setLocationRelativeTo(null);
    }

    /** The booted state the wizard ended with, or {@code null} when the boot failed or never ran. */
    record Outcome(SupportDeskApp.Boot boot) {
    }

    /** Shows the wizard on the event thread and blocks the caller until it closes. */
    static Outcome run(Function<SupportStore, Translator> translatorFor,
            Supplier<SupportDeskApp.Boot> bootTask) {
        // Carries the outcome from the event thread to the caller. Setting it before countDown and
        // reading it after await makes the value visible.
        AtomicReference<Outcome> result = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        SwingUtilities.invokeLater(() -> {
            SupportDeskUi.installLookAndFeel();
            SetupWizard wizard = new SetupWizard(translatorFor, bootTask);
            wizard.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    result.set(new Outcome(wizard.boot));
                    done.countDown();
                }
            });
            wizard.setVisible(true);   // modal: returns once a card disposes it
        });
        try {
            // The caller must not be the event thread, because the listener that counts the latch
            // down runs there.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // After an interrupt the latch may still be up and result unset. That case maps to an
        // Outcome with no boot.
        return result.get() == null ? new Outcome(null) : result.get();
    }

    private void buildFrame() {
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(SupportTheme.PAGE_BG);
        root.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));

        head.setOpaque(false);
        head.setBorder(BorderFactory.createEmptyBorder(0, 0, 16, 0));
        head.add(UiKit.title(translator.t("V_SETUP_TITLE")), BorderLayout.NORTH);
        installStepper();
        root.add(head, BorderLayout.NORTH);

        body.setLayout(cards);
        body.setOpaque(false);
        body.add(welcomeCard(), "welcome");
        body.add(preparingCard(), "preparing");
        body.add(readyBody, "ready");
        root.add(body, BorderLayout.CENTER);
        setContentPane(root);
        // show writes to the stepper, so installStepper must run before this line.
        show(STEP_WELCOME, "welcome");
    }

    /** (Re)builds the stepper - its labels follow the current translator. */
    private void installStepper() {
        if (stepper != null) {
            head.remove(stepper);
        }
        // The old stepper is removed first because BorderLayout.SOUTH holds one component, so a
        // rebuild would otherwise stack a second one.
        stepper = new StepperBar(new String[] {
                translator.t("V_SETUP_STEP_WELCOME"),
                translator.t("V_SETUP_STEP_PREPARING"),
                translator.t("V_SETUP_STEP_ACTIVATION"),
                translator.t("V_SETUP_STEP_READY")});
        head.add(stepper, BorderLayout.SOUTH);
        head.revalidate();
    }

    private JComponent welcomeCard() {
        JPanel column = UiKit.column();
        column.add(fill(UiKit.section(translator.t("V_SETUP_WELCOME_TITLE"))));
        column.add(UiKit.gap(8));
        column.add(fill(UiKit.body(translator.t("V_SETUP_WELCOME_BODY"))));
        column.add(UiKit.gap(20));
        PillButton next = new PillButton(translator.t("V_SETUP_NEXT"), PillButton.Variant.PRIMARY);
        next.addActionListener(e -> startBoot());
        column.add(UiKit.capHeight(buttonRow(next), 40));
        return column;
    }

    private JComponent preparingCard() {
        JPanel column = UiKit.column();
        column.add(fill(UiKit.section(translator.t("V_SETUP_PREPARING_TITLE"))));
        column.add(UiKit.gap(8));
        column.add(fill(UiKit.body(translator.t("V_SETUP_PREPARING_BODY"))));
        column.add(UiKit.gap(16));
        column.add(fill(prepareStatus));
        return column;
    }

    private void startBoot() {
        show(STEP_PREPARING, "preparing");
        prepareStatus.setText(translator.t("V_SETUP_PREPARING_BODY"));
        new SwingWorker<SupportDeskApp.Boot, Void>() {
            @Override
            protected SupportDeskApp.Boot doInBackground() {
                return bootTask.get();
            }

            @Override
            protected void done() {
                try {
                    // get rethrows a failure from doInBackground wrapped in an exception. Any such
                    // failure, or an interruption, counts as a failed boot.
                    boot = get();
                } catch (Exception e) {
                    boot = null;
                }
                store = boot == null ? null : boot.store();
                translator = translatorFor.apply(store);
                installStepper();
                prepareStatus.setText(translator.t("V_SETUP_PREPARING_DONE"));
                // Disposing here fires windowClosed, so run returns the boot without the
                // activation or ready cards ever showing.
                if (store != null && CareActivation.isActivated(store)) {
                    dispose();          // re-install: the stored key carries straight through
                    return;
                }
                // A degraded boot with a null store still reaches this point and passes that null
                // store to the activation panel.
                showActivation();
            }
        }.execute();
    }

    private void showActivation() {
        // A new panel is built on each call, including when the change-company button leads back
        // here.
        ActivationPanel panel = new ActivationPanel(store, null, translator)
                .onDone(this::onActivationResult)
                .onSkip(this::dispose);
        body.add(panel, "activation");
        show(STEP_ACTIVATION, "activation");
        panel.focusKey();
    }

    private void onActivationResult(CareActivation.Result result) {
        // An unstored result leaves the activation card showing.
        if (!result.stored) {
            return;                     // the panel surfaced the reason; stay on it
        }
        readyBody.removeAll();
        readyBody.add(fill(UiKit.section(translator.t("V_SETUP_READY_TITLE"))));
        readyBody.add(UiKit.gap(10));
        // Without a client name, the ready card shows the result's message key, or
        // V_CARE_UNREACHABLE when that key is empty.
        if (result.clientName.isEmpty()) {
            readyBody.add(fill(UiKit.body(translator.t(
                    result.messageKey.isEmpty() ? "V_CARE_UNREACHABLE" : result.messageKey))));
        } else {
            readyBody.add(fill(UiKit.body(translator.t("V_SETUP_READY_AS"))));
            readyBody.add(UiKit.gap(6));
            readyBody.add(fill(UiKit.title(result.clientName)));
        }
        readyBody.add(UiKit.gap(20));

        PillButton finish = new PillButton(translator.t("V_SETUP_FINISH"), PillButton.Variant.SUCCESS);
        finish.addActionListener(e -> dispose());
        PillButton change = new PillButton(translator.t("V_SETUP_CHANGE_COMPANY"), PillButton.Variant.GHOST);
        change.addActionListener(e -> {
            // Going back clears this terminal's activation first, then builds a fresh activation
            // card.
            CareActivation.deactivate(store);     // this terminal only
            showActivation();
        });
        readyBody.add(UiKit.capHeight(buttonRow(finish, change), 40));
        show(STEP_READY, "ready");
        // Components were swapped after the card may already have been laid out, so it needs
        // revalidate and repaint to show them.
        readyBody.revalidate();
        readyBody.repaint();
    }

    private JPanel buttonRow(PillButton... buttons) {
        JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        row.setOpaque(false);
        row.setAlignmentX(Component.LEFT_ALIGNMENT);
        for (PillButton b : buttons) {
            row.add(b);
        }
        return row;
    }

    private static JComponent fill(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        // Unbounded width lets the component stretch across the column. The height cap stops it
        // from taking extra vertical space: a 20-pixel label may grow to at most 44.
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height + 24));
        return c;
    }

    private void show(int step, String card) {
        // The step constants count from 0; the stepper counts from 1.
        stepper.setCurrentStep(step + 1);
        cards.show(body, card);
    }
}
