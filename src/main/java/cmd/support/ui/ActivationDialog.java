/*
 * Shows the activation form in an application-modal dialog of 520 by 400 pixels, centred on the
 * owner. Every finished check calls onChanged, but the dialog closes only when the result says a
 * key was stored, so a refused or failed check leaves the form open for another try. Skip closes
 * it directly. A terminal that is already activated gets no skip button.
 */
package cmd.support.ui;

import cmd.support.SupportStore;
import cmd.support.i18n.Translator;
import cmd.support.service.CareActivation;
import cmd.support.service.SupportDaemon;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Modal dialog hosting an {@link ActivationPanel}. It closes once a key is stored or the
 * operator skips.
 */
public final class ActivationDialog extends JDialog {

    private ActivationDialog(Window owner, SupportStore store, SupportDaemon daemon,
                             Translator translator, Runnable onChanged) {
        super(owner, translator.t("V_SETUP_ACTIVATION_TITLE"), Dialog.ModalityType.APPLICATION_MODAL);

        boolean activated = CareActivation.isActivated(store);

        ActivationPanel panel = new ActivationPanel(store, daemon, translator)
                .onDone(result -> {
                    // The caller hears about every outcome, including refusals and skips, because
                    // the daemon's gate may have moved even when nothing new was stored.
                    onChanged.run();
                    if (result.stored) {
                        dispose();
                    }
                })
                .onSkip(this::dispose);
        if (activated) {
            panel.withoutSkip(); // an already activated terminal is not offered to skip
        }

        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(SupportTheme.PAGE_BG);
        root.setBorder(BorderFactory.createEmptyBorder(18, 22, 18, 22));
        root.add(panel, BorderLayout.CENTER);

        setContentPane(root);
        setSize(520, 400);
        setLocationRelativeTo(owner);

        panel.focusKey();
    }

    /** Opens the dialog and blocks until it is closed. */
    public static void open(Window owner, SupportStore store, SupportDaemon daemon,
                            Translator translator, Runnable onChanged) {
        // A null onChanged becomes a no-op so the done handler can run it without a check. Because
        // the dialog is modal, setVisible returns only after dispose.
        new ActivationDialog(owner, store, daemon, translator,
                onChanged == null ? () -> {
                } : onChanged).setVisible(true);
    }
}
