/*
 * Reads an activation key and a TIN, runs the check off the event thread through
 * CareActivation.activate, and shows the outcome back on the event thread. Each check result and
 * each skip goes through fire(), which tells the daemon whether the store now holds an activation
 * and then hands the result to onDone. The owner sets onDone and onSkip through chained setters
 * before the form is shown. With no store, the inputs and the activate button are disabled and a
 * danger message is shown instead.
 */
package cmd.support.ui;

import cmd.support.SupportConfig;
import cmd.support.SupportStore;
import cmd.support.api.care.CareApiClient;
import cmd.support.i18n.Translator;
import cmd.support.service.CareActivation;
import cmd.support.service.SupportDaemon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

/**
 * The activation form: a key field, a TIN field, an activate button, a skip button, and the
 * message from the last check.
 *
 * The activation itself is {@code CareActivation}; this class only draws the form and runs it
 * on a worker thread.
 */
public final class ActivationPanel extends JPanel {

    /** The message shown when there is no local store. */
    public static final String MSG_DB_UNAVAILABLE = "V_SETUP_DB_UNAVAILABLE";

    private final SupportStore store;
    private final SupportDaemon daemon;
    private final Translator translator;

    private final JPasswordField keyField = new JPasswordField();
    private final JTextField tinField = new JTextField();
    private final JLabel message = UiKit.muted("");
    private final PillButton activate;
    private final PillButton skip;

    /**
     * Both callbacks default to no-ops, and the setters turn null back into a no-op, so fire() and
     * the skip handler can call them without a null check.
     */
    private Consumer<CareActivation.Result> onDone = r -> {};
    private Runnable onSkip = () -> {};

    public ActivationPanel(SupportStore store, SupportDaemon daemon, Translator translator) {
        this.store = store;
        this.daemon = daemon;
        this.translator = translator;
        this.activate = new PillButton(translator.t("V_SETUP_ACTIVATE"), PillButton.Variant.PRIMARY);
        this.skip = new PillButton(translator.t("V_SETUP_SKIP"), PillButton.Variant.GHOST);

        setLayout(new BorderLayout());
        setBackground(SupportTheme.PAGE_BG);
        setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));

        add(buildBody(), BorderLayout.CENTER);
        activate.addActionListener(e -> submit());
        skip.addActionListener(e -> {
            // Skip passes the skip result through fire(), so the daemon is told what the store
            // holds before onSkip closes the dialog.
            fire(CareActivation.skip());
            onSkip.run();
        });

        // Skip stays enabled here, so the operator can still leave a form that cannot activate.
        if (store == null) {
            keyField.setEnabled(false);
            tinField.setEnabled(false);
            activate.setEnabled(false);
            say(MSG_DB_UNAVAILABLE, SupportTheme.DANGER);
        } else {
            // The TIN is prefilled from the stored setting, so a retry usually needs only the key.
            tinField.setText(nullToEmpty(store.readSetting(CareActivation.KEY_RRA_TIN)));
        }
    }

    public ActivationPanel onDone(Consumer<CareActivation.Result> listener) {
        this.onDone = listener == null ? r -> {} : listener;
        return this;
    }

    public ActivationPanel onSkip(Runnable listener) {
        this.onSkip = listener == null ? () -> {} : listener;
        return this;
    }

    public ActivationPanel withoutSkip() {
        skip.setVisible(false);
        return this;
    }

    /** Focuses the key field for a freshly shown form. */
    public void focusKey() {
        keyField.requestFocusInWindow();
    }

    private JComponent buildBody() {
        JPanel column = UiKit.column();

        column.add(wrap(UiKit.section(translator.t("V_SETUP_ACTIVATION_TITLE"))));
        column.add(UiKit.gap(4));
        column.add(wrap(UiKit.muted(translator.t("V_SETUP_ACTIVATION_HINT"))));

        column.add(UiKit.gap(14));
        column.add(wrap(UiKit.rowTitle(translator.t("V_SETUP_ACTIVATION_KEY"))));
        column.add(UiKit.gap(4));
        // Masks the key with bullet characters.
        keyField.setEchoChar('\u2022');
        column.add(UiKit.capHeight(UiKit.inputShell(keyField, 34), 34));

        column.add(UiKit.gap(12));
        column.add(wrap(UiKit.rowTitle(translator.t("V_SETUP_ACTIVATION_TIN"))));
        column.add(UiKit.gap(4));
        column.add(UiKit.capHeight(UiKit.inputShell(UiKit.input(tinField), 34), 34));
        column.add(UiKit.gap(4));
        column.add(wrap(UiKit.muted(translator.t("V_SETUP_ACTIVATION_TIN_HINT"))));

        column.add(UiKit.gap(12));
        column.add(wrap(message));

        column.add(UiKit.gap(12));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
        buttons.setOpaque(false);
        buttons.setAlignmentX(Component.LEFT_ALIGNMENT);
        buttons.add(activate);
        buttons.add(skip);
        column.add(UiKit.capHeight(buttons, 40));

        return column;
    }

    /**
     * Lets the component stretch in width but caps its height at its preferred height plus 20. For
     * example, a 16-pixel label gets a maximum of 36, so the column layout cannot stretch it
     * vertically.
     */
    private static JComponent wrap(JComponent c) {
        c.setAlignmentX(Component.LEFT_ALIGNMENT);
        c.setMaximumSize(new Dimension(Integer.MAX_VALUE, c.getPreferredSize().height + 20));
        return c;
    }

    /**
     * The checks run in a fixed order: store, then key, then TIN. The first failure shows its
     * message and returns before the form is locked or any network work starts.
     */
    private void submit() {
        // The key is trimmed, so a key made only of spaces counts as empty.
        String key = new String(keyField.getPassword()).trim();
        String tin = tinField.getText() == null ? "" : tinField.getText().trim();

        if (store == null) {
            say(MSG_DB_UNAVAILABLE, SupportTheme.DANGER);
            return;
        }
        if (key.isEmpty()) {
            say(CareActivation.MSG_KEY_REQUIRED, SupportTheme.DANGER);
            return;
        }
        if (tin.isEmpty()) {
            say(CareActivation.MSG_TIN_REQUIRED, SupportTheme.DANGER);
            return;
        }

        // Every input, including skip, is disabled while the worker runs, so a second submit or a
        // skip cannot overlap the check.
        setBusy(true);
        say("V_SETUP_CHECKING", SupportTheme.TEXT_MUTED);

        new SwingWorker<CareActivation.Result, Void>() {
            @Override
            protected CareActivation.Result doInBackground() {
                // The check uses a new client built from the typed values, not the daemon's shared
                // client. The shared client only receives the stored identity later, through
                // fire().
                CareApiClient candidate = new CareApiClient(
                        SupportConfig.desktopBaseUrl(), key, tin);
                return CareActivation.activate(store, candidate, key, tin);
            }

            @Override
            protected void done() {
                // Runs on the event thread. The form is unlocked first, so every path, including
                // an exception, re-enables it.
                setBusy(false);
                CareActivation.Result result;
                try {
                    result = get();
                } catch (Exception e) {
                    say("V_CARE_UNREACHABLE", SupportTheme.WARN);
                    return;
                }

                if (result.stored) {
                    keyField.setText(""); // the stored key is not kept in the form
                }
                // An empty message key leaves the current text in place. Otherwise the colour is a
                // warning when the result can still file and danger when it cannot.
                if (!result.messageKey.isEmpty()) {
                    say(result.messageKey, result.canFile() ? SupportTheme.WARN : SupportTheme.DANGER);
                }
                fire(result);
            }
        }.execute();
    }

    private void fire(CareActivation.Result result) {
        if (daemon != null) {
            // The daemon is told whether the store now holds a key: true installs the stored
            // identity, so a refused retry leaves a working one in place; false clears it.
            daemon.setActivated(CareActivation.isActivated(store));
        }
        onDone.accept(result);
    }

    /**
     * Locks or unlocks all four controls together. The message label is left alone so it stays
     * readable while the form is busy.
     */
    private void setBusy(boolean busy) {
        activate.setEnabled(!busy);
        skip.setEnabled(!busy);
        keyField.setEnabled(!busy);
        tinField.setEnabled(!busy);
    }

    /**
     * Translates the key when it is shown, and uses the colour to mark the message's severity.
     */
    private void say(String messageKey, Color colour) {
        message.setText(translator.t(messageKey));
        message.setForeground(colour);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}
