package cmd.support.ui;

import cmd.support.SupportStore;
import cmd.support.i18n.Translator;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The AI-assistant identity capture: the caller's phone number and name, stored under the
 * {@code assistant.} settings keys.
 *
 * <p>Application-modal, so the caller either identifies themselves or backs out before doing anything
 * else. The save button enables as soon as both fields are non-blank; a phone number of the wrong
 * shape gets a warning on save rather than a disabled button.
 */
public final class AssistantIdentityDialog extends JDialog {

    /** Settings key for the phone number. */
    public static final String KEY_PHONE = "assistant.phone";
    /** Settings key for the caller's name. */
    public static final String KEY_NAME = "assistant.name";

    /** Lenient phone check — at least seven digits in any common formatting qualify. */
    private static final Pattern PHONE =
            Pattern.compile("[+()\\-\\s]*(?:\\d[+()\\-\\s]*){7,}");

    private final SupportStore store;
    private final Translator translator;
    private final Runnable onSaved;

    private final JTextField phoneField = UiKit.input(new JTextField());
    private final JTextField nameField = UiKit.input(new JTextField());
    private final JLabel notice = UiKit.muted(" ");
    private final PillButton save;

    private AssistantIdentityDialog(Window owner, SupportStore store, Translator translator,
            Runnable onSaved) {
        super(owner, translator.t("V_ASSIST_IDENTITY_TITLE"), Dialog.ModalityType.APPLICATION_MODAL);
        this.store = store;
        this.translator = translator;
        // A null callback becomes a no-op, so onSave can run it unconditionally.
        this.onSaved = onSaved == null ? () -> {} : onSaved;
        this.save = new PillButton(translator.t("V_SUPPORT_SEND"), PillButton.Variant.PRIMARY);
        save.addActionListener(e -> onSave());
        // Stored values are shown trimmed, and a missing store or setting shows as an empty field.
        phoneField.setText(setting(KEY_PHONE));
        nameField.setText(setting(KEY_NAME));

        // One listener serves both fields, so any insert, removal or attribute change re-evaluates
        // the save button.
        DocumentListener refreshOnEdit = onEdit(this::refreshEnabled);
        phoneField.getDocument().addDocumentListener(refreshOnEdit);
        nameField.getDocument().addDocumentListener(refreshOnEdit);

        setContentPane(buildBody());
        setSize(460, 320);
        setLocationRelativeTo(owner);
        // Runs once here because the pre-filled text was set before the listeners were added and
        // fired nothing.
        refreshEnabled();
    }

    /** Show the dialog; it closes itself once the identity is saved. */
    public static void open(Window owner, SupportStore store, Translator translator, Runnable onSaved) {
        new AssistantIdentityDialog(owner, store, translator, onSaved).setVisible(true);
    }

    /** True when both fields are already saved, so the caller can skip straight to sending. */
    public static boolean isComplete(SupportStore store) {
        // A null store counts as incomplete; a whitespace-only setting counts as missing.
        return store != null
                && !blank(store.readSetting(KEY_PHONE))
                && !blank(store.readSetting(KEY_NAME));
    }

    private JPanel buildBody() {
        JPanel body = UiKit.column();
        body.setBorder(BorderFactory.createEmptyBorder(18, 22, 16, 22));
        body.setOpaque(true);
        body.setBackground(SupportTheme.PAGE_BG);

        body.add(UiKit.title(translator.t("V_ASSIST_IDENTITY_TITLE")));
        body.add(UiKit.gap(4));
        body.add(UiKit.muted(translator.t("V_ASSIST_IDENTITY_HINT")));
        body.add(UiKit.gap(16));

        body.add(UiKit.label(translator.t("V_ASSIST_PHONE"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT));
        body.add(UiKit.gap(6));
        body.add(phoneField);
        body.add(UiKit.gap(12));
        body.add(UiKit.label(translator.t("V_ASSIST_NAME"), SupportTheme.SMALL_BOLD, SupportTheme.TEXT));
        body.add(UiKit.gap(6));
        body.add(nameField);
        body.add(UiKit.gap(12));
        body.add(notice);
        body.add(UiKit.gap(12));

        PillButton cancel = new PillButton(translator.t("V_SUPPORT_BACK"), PillButton.Variant.SECONDARY);
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
        buttons.setOpaque(false);
        buttons.setAlignmentX(LEFT_ALIGNMENT);
        buttons.add(save);
        buttons.add(cancel);
        body.add(buttons);

        // Pin the body to the top so a resize of the modal leaves the form anchored.
        JPanel root = new JPanel(new BorderLayout());
        root.setBackground(SupportTheme.PAGE_BG);
        // Body in NORTH with glue in CENTER keeps the form at its preferred height, with extra
        // height going below it.
        root.add(body, BorderLayout.NORTH);
        root.add(Box.createVerticalGlue(), BorderLayout.CENTER);
        return root;
    }

    private void onSave() {
        String phone = phoneField.getText().trim();
        String name = nameField.getText().trim();
        // The phone shape is checked only on save; a failure keeps the dialog open and shows a
        // warning instead of disabling the button.
        if (!PHONE.matcher(phone).matches()) {
            notice.setText(translator.t("V_ASSIST_PHONE_INVALID"));
            notice.setForeground(SupportTheme.DANGER);
            return;
        }
        // No message is shown here: a blank name or null store already keeps the button disabled,
        // so this only guards direct calls.
        if (name.isEmpty() || store == null) {
            return;
        }
        // Both values are written trimmed, matching what the fields show when reopened.
        store.writeSetting(KEY_PHONE, phone, false);
        store.writeSetting(KEY_NAME, name, false);
        // The callback runs before dispose, while the dialog is still the modal window.
        onSaved.run();
        dispose();
    }

    /**
     * Enables on non-blank text only; the phone pattern is deliberately not checked here.
     */
    private void refreshEnabled() {
        save.setEnabled(store != null
                && !phoneField.getText().trim().isEmpty()
                && !nameField.getText().trim().isEmpty());
    }

    private String setting(String key) {
        String value = store == null ? null : store.readSetting(key);
        return value == null ? "" : value.trim();
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static DocumentListener onEdit(Runnable action) {
        return new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e) { action.run(); }
            @Override public void removeUpdate(DocumentEvent e) { action.run(); }
            @Override public void changedUpdate(DocumentEvent e) { action.run(); }
        };
    }
}
