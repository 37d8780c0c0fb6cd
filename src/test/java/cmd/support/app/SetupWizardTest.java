/*
 * Runs the SetupWizard on a real screen and presses its buttons through Swing, checking that it
 * hands back the very Boot it was given. It does this once for a terminal holding an activation
 * token and once for one that skips activation. wizard runs SetupWizard.run off the test thread,
 * because the Outcome only arrives after the buttons are pressed. click polls the showing windows
 * on the event thread for an enabled button with the translated text.
 */
package cmd.support.app;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import cmd.support.SupportStore;
import cmd.support.i18n.Messages;
import cmd.support.service.CareActivation;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Needs a screen (a real one or Xvfb); skipped without. */
class SetupWizardTest {

    /**
     * Button texts come from the same ANG messages the wizard is given, so the search follows any
     * change to a translation.
     */
    private final Messages english = new Messages("ANG");

    @Test
    void anActivatedTerminalPassesThroughAndANewOneCanSkip() throws Exception {
        assumeFalse(GraphicsEnvironment.isHeadless());
        SupportStore store = DeskFixture.store();
        // This Boot is built by hand, and assertSame checks that the wizard passes this exact
        // instance back.
        SupportDeskApp.Boot boot = new SupportDeskApp.Boot("ready", "up to date", "terminal", store);

        // With an activationToken stored, a single press of Next is enough to end the wizard.
        store.writeSetting("activationToken", "KEY-1", true);
        CompletableFuture<SetupWizard.Outcome> activated = wizard(boot);
        click("V_SETUP_NEXT");
        assertSame(boot, activated.get(30, TimeUnit.SECONDS).boot());

        // After deactivation the wizard needs Next and then Skip, and skipping must leave the
        // terminal not activated.
        CareActivation.deactivate(store);
        CompletableFuture<SetupWizard.Outcome> skipped = wizard(boot);
        click("V_SETUP_NEXT");
        click("V_SETUP_SKIP");
        assertSame(boot, skipped.get(30, TimeUnit.SECONDS).boot());
        assertFalse(CareActivation.isActivated(store));
    }

    private CompletableFuture<SetupWizard.Outcome> wizard(SupportDeskApp.Boot boot) {
        // The language function ignores its argument, and the boot supplier returns the prepared
        // Boot.
        return CompletableFuture.supplyAsync(() -> SetupWizard.run(s -> english, () -> boot));
    }

    /** Presses the showing button with that text once it appears. */
    private void click(String key) throws Exception {
        String text = english.t(key);
        // Up to 200 tries 100 ms apart gives the button about 20 seconds to appear.
        for (int i = 0; i < 200; i++) {
            AbstractButton[] found = new AbstractButton[1];
            // Components are searched and clicked on the event thread, and the one-element array
            // carries the found button out of the lambda.
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Only the first button found is clicked, even when several showing windows
                    // hold one.
                    if (window.isShowing() && found[0] == null) {
                        found[0] = find(window, text);
                    }
                }
                if (found[0] != null) {
                    found[0].doClick();
                }
            });
            if (found[0] != null) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no button " + text);
    }

    private static AbstractButton find(Container container, String text) {
        for (Component child : container.getComponents()) {
            // Hidden or disabled buttons are passed over, so a button on a page that is not shown
            // or not yet enabled is never pressed.
            if (child instanceof AbstractButton button && child.isShowing() && button.isEnabled()
                    && text.equals(button.getText())) {
                return button;
            }
            // The search is depth-first, so a match inside a nested container is returned before
            // later siblings are looked at.
            if (child instanceof Container inner) {
                AbstractButton found = find(inner, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
