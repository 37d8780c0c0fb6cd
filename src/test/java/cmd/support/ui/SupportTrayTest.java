/*
 * Installs the real tray icon with four actions that record their names in a list, sets a badge of
 * 3, and checks the icon's tooltip and the labels of its popup menu. The test is skipped where no
 * system tray is available, and the icon is removed in finally.
 */
package cmd.support.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import cmd.support.i18n.Messages;

import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Needs a desktop with a system tray; skipped without. */
class SupportTrayTest {

    @Test
    void theIconCarriesTheBadgeAndTheMenu() {
        assumeTrue(SupportTray.available());
        Messages english = new Messages("ANG");
        List<String> ran = new ArrayList<>();
        SupportTray tray = SupportTray.install(english, () -> ran.add("open"), () -> ran.add("quit"),
                () -> ran.add("activation"), () -> ran.add("assistant"));
        assertNotNull(tray);
        try {
            tray.setBadge(3);
            // The first icon in the tray is taken as this one, so the test expects no other icon
            // from the same process.
            TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
            // A badge of 3 appends " (3)" to the title text in the tooltip.
            assertEquals(english.t("V_SUPPORT_TITLE") + " (3)", icon.getToolTip());
            PopupMenu menu = icon.getPopupMenu();
            List<String> items = new ArrayList<>();
            for (int i = 0; i < menu.getItemCount(); i++) {
                items.add(menu.getItem(i).getLabel());
            }
            // The expected order is open, assistant, activation, a separator whose AWT label is
            // "-", then quit.
            assertEquals(List.of(english.t("V_SUPPORT_TRAY_OPEN"), english.t("V_SUPPORT_TRAY_ASSISTANT"),
                    english.t("V_SUPPORT_TRAY_ACTIVATION"), "-", english.t("V_SUPPORT_TRAY_QUIT")), items);
        } finally {
            // The icon is removed even when an assertion fails, so it does not stay in the tray.
            tray.remove();
        }
    }
}
