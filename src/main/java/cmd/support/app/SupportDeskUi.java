package cmd.support.app;

import cmd.support.SupportSession;
import cmd.support.i18n.Messages;
import cmd.support.i18n.Translator;
import cmd.support.service.SupportDaemon;
import cmd.support.ui.ActivationDialog;
import cmd.support.ui.SupportDialog;
import cmd.support.ui.SupportIcons;
import cmd.support.ui.SupportTray;

import com.formdev.flatlaf.FlatLightLaf;

import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * The desk window and its tray icon.
 *
 * <p>{@link SupportDeskApp#main} reaches it only after the store has booted and the
 * background daemon is running. FlatLaf supplies the look and feel.
 */
public final class SupportDeskUi {

    private SupportDeskUi() {
    }

    /** True when a window can be drawn; false in a headless run. */
    public static boolean available() {
        return !GraphicsEnvironment.isHeadless();
    }

    /**
     * Opens the desk window and installs the tray icon.
     *
     * <p>The lifecycle is passed in and drained on the quit path, so an embedded
     * PostgreSQL server is stopped rather than left running behind the desk.
     */
    public static void show(SupportSession session, String langue, AppLifecycle lifecycle) {
        // All window work runs on the event thread; this returns at once.
        SwingUtilities.invokeLater(() -> {
            installLookAndFeel();
            Translator translator = new Messages(langue);
            SupportDaemon daemon = session.daemon();

            // One desk window at a time. The references let the tray actions reach
            // whatever is currently open.
            JFrame owner = hiddenOwner(translator);
            AtomicReference<SupportDialog> current = new AtomicReference<>();
            AtomicReference<SupportTray> tray = new AtomicReference<>();
            // Held in a reference so the open and tray actions can take the quit action built
            // next.
            AtomicReference<Runnable> quit = new AtomicReference<>();

            quit.set(() -> {
                // The single exit path. Remove the tray icon first so it does not
                // linger after the JVM is gone, then drain the lifecycle.
                SupportTray installed = tray.get();
                if (installed != null) {
                    installed.remove();
                }
                SupportDialog existing = current.get();
                if (existing != null) {
                    existing.dispose();
                }
                owner.dispose();
                // The lifecycle is drained after the windows go, so the embedded database stops
                // before exit.
                lifecycle.shutdown();
                System.exit(0);
            });

            Runnable open = () -> {
                SupportDialog existing = current.get();
                // A disposed dialog is not displayable, so closing one lets the next open create a
                // new one.
                if (existing != null && existing.isDisplayable()) {
                    existing.toFront();
                    existing.requestFocus();
                    return;
                }
                // The quit action becomes the dialog's close handler: closing the desk window ends
                // the whole app.
                current.set(openDialog(owner, session, translator, quit.get()));
            };
            Runnable activation = () -> ActivationDialog.open(
                    owner, session.store(), daemon, translator, () -> refreshBadge(tray.get(), daemon));

            // The menu entry appears only when an assistant is configured. It opens the
            // desk and switches it to the assistant.
            Runnable assistant = session.assistant() == null ? null : () -> {
                open.run();
                SupportDialog dialog = current.get();
                if (dialog != null) {
                    dialog.showAssistant();
                }
            };
            // Without a tray the desk still runs; notifications and the badge are skipped.
            tray.set(SupportTray.install(translator, open, quit.get(), activation, assistant));
            // install can return null, for example where no system tray exists; the listener and
            // badge are then skipped.
            if (tray.get() != null) {
                // New support arrives in the background, so the icon is what gets attention.
                daemon.setNotificationListener(notification -> {
                    tray.get().notify(notification);
                    refreshBadge(tray.get(), daemon);
                });
                // Show the current count right away.
                refreshBadge(tray.get(), daemon);
            }
            open.run();
        });
    }

    /** Opens one desk window; {@code onClose} runs once that window is closed. */
    private static SupportDialog openDialog(Frame owner, SupportSession session, Translator translator,
            Runnable onClose) {
        SupportDialog dialog = SupportDialog.open(owner, session, translator);
        dialog.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                onClose.run();
            }
        });
        return dialog;
    }

    /** Shows the unread plus queued count on the tray icon. */
    private static void refreshBadge(SupportTray tray, SupportDaemon daemon) {
        if (tray == null) {
            return;
        }
        try {
            // Badge count example: 2 unread plus 3 queued shows 5.
            tray.setBadge(daemon.unreadCount() + daemon.queuedCount());
        } catch (Throwable t) {
            // A badge that cannot be read must never take the tray with it; the icon
            // keeps its last reading.
            System.err.println("support ui: could not refresh the tray badge - " + t);
        }
    }

    /** An undecorated, zero-size frame that owns the desk windows. */
    private static JFrame hiddenOwner(Translator translator) {
        JFrame frame = new JFrame(translator.t("V_SUPPORT_TITLE"));
        frame.setIconImages(SupportIcons.windowIcons());
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.setUndecorated(true);
        // Zero size and undecorated, yet visible, so it can own the dialogs without showing a
        // window of its own.
        frame.setSize(0, 0);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
        return frame;
    }

    /** Test hook for installing the look and feel. */
    public static void installLookAndFeelForTest() {
        installLookAndFeel();
    }

    static void installLookAndFeel() {
        try {
            // Called from both the wizard and the desk, on the event thread each time.
            UIManager.setLookAndFeel(new FlatLightLaf());
        } catch (Throwable t) {
            // A missing theme must never stop the desk from opening; the default
            // look-and-feel still works.
            System.err.println("support ui: FlatLaf unavailable, using the default - " + t);
        }
    }
}
