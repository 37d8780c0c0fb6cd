/*
 * Tests CareActivation against a CareStandIn seeded with a registered, a blocked and an
 * unregistered account. Each test starts from a deactivated store, activates with a key and TIN,
 * and checks the resulting gate state, message key and stored settings. The last test drives
 * ActivationPanel on the Swing thread beside a running daemon and checks that a refused retry
 * leaves the daemon's gate and shared client on the earlier identity. find walks a component tree
 * and is reused by CareJobsTest.
 */
package cmd.support.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cmd.support.SupportConfig;
import cmd.support.SupportStore;
import cmd.support.api.care.CareApiClient;
import cmd.support.app.DeskFixture;
import cmd.support.i18n.Messages;
import cmd.support.stubs.CareStandIn;
import cmd.support.ui.ActivationPanel;

import java.awt.Component;
import java.awt.Container;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CareActivationTest {

    private CareStandIn care;
    private SupportStore store;

    @BeforeEach
    void start() throws Exception {
        // Each entry gives a key, a TIN, a client name and, for two of them, a status that the
        // tests below see as blocked and not registered.
        care = CareStandIn.start(0, "KEY-1,100200300,Shop One", "KEY-2,200300400,Blocked Shop,blocked",
                "KEY-3,300400500,New Shop,unregistered");
        store = DeskFixture.store();
        // Each test starts unactivated, whatever the fixture store held before.
        CareActivation.deactivate(store);
    }

    @AfterEach
    void stop() {
        care.stop();
    }

    @Test
    void aRegisteredKeyAndTinArePingedAndStored() {
        CareActivation.Result result = activate("KEY-1", "100200300");

        assertEquals(CareGate.GateState.READY, result.state);
        assertEquals("Shop One", result.clientName);
        assertTrue(CareActivation.isActivated(store));
        assertEquals("100200300", store.readSetting("rraTin"));
    }

    @Test
    void eachRefusalGivesItsOwnMessageAndStoresNothing() {
        // A single space counts as no key; the five refusals are blank key, empty TIN, unknown
        // key, unregistered and blocked, and none of them activates the store.
        assertEquals("V_CARE_KEY_REQUIRED", activate(" ", "100200300").messageKey);
        assertEquals("V_CARE_TIN_REQUIRED", activate("KEY-1", "").messageKey);
        assertEquals("V_CARE_CONFIG_ERROR", activate("WRONG", "100200300").messageKey);
        assertEquals("V_CARE_NOT_REGISTERED", activate("KEY-3", "300400500").messageKey);
        assertEquals("V_CARE_ACCOUNT_BLOCKED", activate("KEY-2", "200300400").messageKey);
        assertFalse(CareActivation.isActivated(store));
    }

    @Test
    void anUnreachableCareStoresTheKeyToTryLater() {
        care.stop();

        CareActivation.Result result = activate("KEY-1", "100200300");

        assertEquals(CareGate.GateState.UNREACHABLE, result.state);
        assertEquals("V_CARE_UNREACHABLE", result.messageKey);
        assertTrue(result.stored);
    }

    @Test
    void aRefusedRetryOnAnActivatedTerminalKeepsTheDaemonsIdentity() throws Exception {
        activate("KEY-1", "100200300");
        // The daemon uses this KEY-1 client; the final ping through it shows it still answers as
        // Shop One after the WRONG attempt.
        CareApiClient shared = new CareApiClient(care.baseUrl(), "KEY-1", "100200300");
        SupportDaemon daemon = new SupportDaemon(store, shared, Runnable::run, "ANG", "", true);
        // The base URL override is cleared in finally so later tests do not inherit it.
        SupportConfig.setBaseUrlOverride(care.baseUrl());
        try {
            daemon.start();
            Messages english = new Messages("ANG");
            CompletableFuture<CareActivation.Result> done = new CompletableFuture<>();
            // The panel is built and clicked on the event thread; its result arrives later through
            // onDone, so the wait happens on the future below.
            SwingUtilities.invokeAndWait(() -> {
                ActivationPanel panel = new ActivationPanel(store, daemon, english).onDone(done::complete);
                // A null text matches the first password field found, whatever it holds.
                find(panel, JPasswordField.class, null).setText("WRONG");
                find(panel, AbstractButton.class, english.t("V_SETUP_ACTIVATE")).doClick();
            });

            assertEquals("V_CARE_CONFIG_ERROR", done.get(30, TimeUnit.SECONDS).messageKey);
            assertNotEquals(CareGate.GateState.NOT_ACTIVATED, daemon.gateState());
            assertEquals("Shop One", shared.ping().clientName);
        } finally {
            SupportConfig.setBaseUrlOverride(null);
            daemon.stop();
        }
    }

    /**
     * Depth-first search in component order that returns the first match, or null when nothing
     * matches; a non-null text casts the candidate to AbstractButton, so text is only for button
     * types.
     */
    static <T extends Component> T find(Container container, Class<T> type, String text) {
        for (Component child : container.getComponents()) {
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            // Nested containers are searched before the remaining siblings.
            T found = child instanceof Container inner ? find(inner, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private CareActivation.Result activate(String key, String tin) {
        // A new client is built for each call with the same key and TIN that activate receives.
        return CareActivation.activate(store, new CareApiClient(care.baseUrl(), key, tin), key, tin);
    }
}
