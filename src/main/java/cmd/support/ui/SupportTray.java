package cmd.support.ui;

import cmd.support.i18n.Translator;
import cmd.support.service.CareNotification;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.RenderingHints;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

import javax.swing.SwingUtilities;

/**
 * The system-tray presence for the desktop care runtime. A red badge on the tray
 * icon shows a count, and care notifications are shown as tray balloons. The menu
 * re-opens the window, opens the assistant, jumps to the activation flow, or quits.
 *
 * <p>Lifecycle: {@link #install} adds the icon (returns null where the platform
 * has no tray, so headless runs degrade); {@link #setBadge} redraws the badge;
 * {@link #notify} shows a {@link CareNotification}; {@link #remove} tears the
 * icon down on quit.
 */
public final class SupportTray {

    /** Badge cap: a count above this renders as "9+". */
    private static final int BADGE_CAP = 9;
    /** Edge of the square tray icon image we paint, in pixels. */
    private static final int ICON_SIZE = 16;

    private final Translator translator;
    private final TrayIcon icon;
    private final Runnable onOpen;
    private final Runnable onQuit;
    private final Runnable onActivation;
    /** Opens the assistant conversation, or null to omit that menu item. */
    private final Runnable onAssistant;
    /** Last badge count we actually drew, so we re-render only on change. */
    private int badge = -1;

    private SupportTray(Translator translator, TrayIcon icon, Runnable onOpen, Runnable onQuit,
                        Runnable onActivation, Runnable onAssistant) {
        this.translator = translator;
        this.icon = icon;
        this.onOpen = onOpen;
        this.onQuit = onQuit;
        this.onActivation = onActivation;
        this.onAssistant = onAssistant;
    }

    /** @return true where the running platform exposes a system tray. */
    public static boolean available() {
        try {
            return SystemTray.isSupported();
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Installs the tray icon. {@code onOpen} (re-open the window) is wired to the menu
     * and to left-click, {@code onQuit} (stop the runtime) to the menu.
     *
     * @return the live tray, or null when the platform has no tray or install fails.
     */
    public static SupportTray install(Translator translator, Runnable onOpen, Runnable onQuit) {
        return install(translator, onOpen, onQuit, null);
    }

    /** As above, with the activation action wired to its menu item. */
    public static SupportTray install(Translator translator, Runnable onOpen, Runnable onQuit,
                                      Runnable onActivation) {
        return install(translator, onOpen, onQuit, onActivation, null);
    }

    /** As above, with the assistant conversation wired to its menu item. */
    public static SupportTray install(Translator translator, Runnable onOpen, Runnable onQuit,
                                      Runnable onActivation, Runnable onAssistant) {
        if (!available()) {
            return null;
        }
        try {
            // The first image has no badge; install then calls setBadge(0) to record that state.
            TrayIcon icon = new TrayIcon(render(0), translator.t("V_SUPPORT_TITLE"));
            icon.setImageAutoSize(true);
            SupportTray tray = new SupportTray(translator, icon, onOpen, onQuit, onActivation, onAssistant);
            icon.setPopupMenu(tray.buildMenu());
            // left-click re-opens the window too
            icon.addActionListener(e -> tray.open());
            // Throws AWTException when the tray cannot be reached, which the catch below handles.
            SystemTray.getSystemTray().add(icon);
            tray.setBadge(0);
            System.out.println("support ui: tray icon installed");
            return tray;
        } catch (AWTException | RuntimeException e) {
            /** an unsupported platform leaves the app running without a tray; report why. */
            System.err.println("support ui: tray unavailable - " + e);
            return null;
        }
    }

    private PopupMenu buildMenu() {
        PopupMenu menu = new PopupMenu();
        MenuItem open = new MenuItem(translator.t("V_SUPPORT_TRAY_OPEN"));
        open.addActionListener(e -> open());
        menu.add(open);
        if (onAssistant != null) {
            MenuItem assistant = new MenuItem(translator.t("V_SUPPORT_TRAY_ASSISTANT"));
            // Tray menu actions arrive on the AWT thread, and invokeLater moves the Swing work
            // onto the event queue in order.
            assistant.addActionListener(e -> SwingUtilities.invokeLater(onAssistant));
            menu.add(assistant);
        }
        if (onActivation != null) {
            MenuItem activation = new MenuItem(translator.t("V_SUPPORT_TRAY_ACTIVATION"));
            activation.addActionListener(e -> SwingUtilities.invokeLater(onActivation));
            menu.add(activation);
        }
        menu.addSeparator();
        MenuItem quit = new MenuItem(translator.t("V_SUPPORT_TRAY_QUIT"));
        quit.addActionListener(e -> SwingUtilities.invokeLater(onQuit));
        menu.add(quit);
        return menu;
    }

    private void open() {
        SwingUtilities.invokeLater(onOpen);
    }

    /**
     * Sets the badge count. Zero hides the dot; a count above {@link #BADGE_CAP}
     * renders as "9+". Negative counts are treated as zero.
     */
    public void setBadge(int count) {
        // Example: -3 becomes 0 and hides the dot; 12 is drawn as "9+" but the tooltip still shows
        // 12.
        int value = Math.max(0, count);
        if (value == badge) {
            return;
        }
        badge = value;
        icon.setImage(render(value));
        icon.setToolTip(value == 0 ? translator.t("V_SUPPORT_TITLE")
                : translator.t("V_SUPPORT_TITLE") + " (" + value + ")");
    }

    /**
     * Shows a care notification as a tray balloon, its text translated from the
     * notification's message key.
     */
    public void notify(CareNotification notification) {
        if (notification == null) {
            return;
        }
        String body = translator.t(notification.messageKey());
        if (notification.isSummary()) {
            // A summary fills {0} with the count; any other notification fills it with its
            // reference.
            body = body.replace("{0}", String.valueOf(notification.totalChanged));
        } else {
            body = body.replace("{0}", notification.reference());
        }
        icon.displayMessage(translator.t("V_SUPPORT_TITLE"), body, messageType(notification));
    }

    private static TrayIcon.MessageType messageType(CareNotification notification) {
        return notification.kind == CareNotification.Kind.SEND_FAILED
                ? TrayIcon.MessageType.ERROR : TrayIcon.MessageType.INFO;
    }

    /** Removes the tray icon (called on quit). */
    public void remove() {
        try {
            SystemTray.getSystemTray().remove(icon);
        } catch (Throwable ignored) {
            // the tray may already be gone - nothing to do
        }
    }

    /**
     * Renders the tray image: the application icon scaled into the square, with a red
     * badge dot (and count) over it when badge > 0. Kept a square ARGB image so
     * {@code setImageAutoSize} can scale it to the platform's tray pixel size.
     */
    static BufferedImage render(int badge) {
        BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            /** the mark and the count are tiny, so they are antialiased. */
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            /** the shipped icon when available, otherwise a drawn speech-bubble mark. */
            BufferedImage mark = SupportIcons.at(ICON_SIZE);
            if (mark != null) {
                g.drawImage(mark, 0, 0, ICON_SIZE, ICON_SIZE, null);
            } else {
                g.setColor(SupportTheme.ACCENT);
                // The drawn mark is a rounded body with a tail at the lower left, within the
                // 16-pixel square.
                g.fillRoundRect(1, 2, ICON_SIZE - 2, ICON_SIZE - 6, 5, 5);
                g.fillPolygon(new int[] {4, 9, 4}, new int[] {ICON_SIZE - 4, ICON_SIZE - 4, ICON_SIZE - 1}, 3);
            }
            if (badge > 0) {
                String text = badge > BADGE_CAP ? "9+" : String.valueOf(badge);
                /** a fixed-diameter dot in the top-right corner. */
                int dot = 9;
                int dx = ICON_SIZE - dot;
                g.setColor(SupportTheme.DANGER);
                g.fillOval(dx, 0, dot, dot);
                // white count centred in the dot; the two-char "9+" uses a smaller face
                g.setColor(Color.WHITE);
                g.setFont(new Font("SansSerif", Font.BOLD, badge > BADGE_CAP ? 6 : 7));
                int textWidth = g.getFontMetrics().stringWidth(text);
                // The baseline at dot minus 2, which is 7, roughly centres the small digits in the
                // dot vertically.
                g.drawString(text, dx + dot / 2 - textWidth / 2, dot - 2);
            }
        } finally {
            // Graphics contexts hold native resources, so dispose runs even if drawing throws.
            g.dispose();
        }
        return image;
    }
}
