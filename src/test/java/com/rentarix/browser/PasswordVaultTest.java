/*
 * Exercises the password vault three ways: through the Settings dialog's Passwords tab, through
 * the save-credentials overlay shown over a browser frame, and through direct calls to the vault's
 * API. Each test starts from an emptied data directory and a new vault, and any window left open
 * is disposed afterwards, so files written by one test never reach the next. Swing work goes
 * through the SwingSupport helpers, which run code on the event thread and answer modal dialogs by
 * their titles. Several tests build a second or third vault on the same data directory to check
 * what was persisted.
 */
package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.rentarix.ijl.IJLCore;
import com.rentarix.pan.PanAPI;

import java.awt.Container;
import java.awt.Window;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** SmartPasswordManager through the Passwords tab and PasswordOverlayManager, and its own rules. */
class PasswordVaultTest {
    /**
     * A new instance for each test; the overlay helper also uses it, so credentials the overlay
     * saves can be read back here.
     */
    private SmartPasswordManager vault;

    @BeforeEach
    void freshData() throws Exception {
        // The data directory is cleared before the vault is constructed, so the constructor cannot
        // pick up a vault file left by an earlier test.
        resetDataDirectory();
        vault = new SmartPasswordManager();
    }

    @AfterEach
    void closeWindows() {
        disposeAllWindows();
    }

    /**
     * Builds a real Settings dialog around the given vault, with a null browser and real settings,
     * wallet, Pan and card managers. It shows the dialog and returns the Passwords tab's
     * component, found by tab title rather than by position.
     */
    private Container openPasswordsTab(SmartPasswordManager manager) {
        SettingsManager settings = new SettingsManager();
        // Built on the event thread, where Swing components must be created.
        SettingsDialog dialog = onEdtGet(() -> new SettingsDialog(null, settings, new WalletManager(settings),
            null, new PanAPI(), manager, new CreditCardVault(new IJLCore())));
        onEdt(() -> dialog.setVisible(true));
        JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
        return onEdtGet(() -> (Container) tabs.getComponentAt(tabs.indexOfTab("Passwords")));
    }

    @Test
    void vaultIsCreatedFilledLockedAndUnlockedThroughTheTab() {
        Container tab = openPasswordsTab(vault);
        // rows(tab) reads the tab's list; a bracketed placeholder row is shown when there is
        // nothing to list.
        assertEquals("[No password vault exists yet]", rows(tab).get(0));
        clickLater(tab, "Create Vault");
        // The create dialog asks for the master password twice; both answers match, so the vault
        // is created and left unlocked.
        answer("Create Password Vault", "OK", "master-1", "master-1");
        assertEquals(List.of("[No saved passwords yet]"), rows(tab));

        clickLater(tab, "Add");
        answer("Add New Password", "OK", "https://a.test", "alice", "pw-a");
        clickLater(tab, "Add");
        answer("Add New Password", "OK", "https://b.test", "bob", "pw-b");
        // Passwords are masked in the list as a fixed run of dots whatever their length: "pw-a"
        // has four characters but shows as eight dots.
        assertEquals(List.of("https://a.test  -  alice  ........", "https://b.test  -  bob  ........"), rows(tab));

        // Index 1 is bob's row, so the details must show his username and his plaintext password.
        select(tab, 1);
        clickLater(tab, "View");
        String details = answer("Credential Details", "OK");
        assertTrue(details.contains("Username: bob") && details.contains("Password: pw-b"), details);

        // Index 0 is alice's row, since the entries were added in that order.
        select(tab, 0);
        clickLater(tab, "Delete");
        answer("Confirm Delete", "Yes");
        assertEquals(List.of("https://b.test  -  bob  ........"), rows(tab));

        // Uses click rather than clickLater because Lock opens no modal dialog that would block
        // the call.
        click(tab, "Lock");
        assertEquals("[Vault locked - enter master password to view]", rows(tab).get(0));
        clickLater(tab, "Unlock");
        // A wrong master password leaves the vault locked and raises a separate error dialog;
        // answer returns that dialog's message text.
        answer("Unlock Password Vault", "OK", "wrong");
        assertEquals("Incorrect password or vault corrupted.", answer("Unlock Failed", "OK"));
        clickLater(tab, "Unlock");
        answer("Unlock Password Vault", "OK", "master-1");
        assertEquals(List.of("https://b.test  -  bob  ........"), rows(tab));

        // A later start opens the tab unlocked through auto-unlock
        assertEquals(List.of("https://b.test  -  bob  ........"), rows(openPasswordsTab(new SmartPasswordManager())));
    }

    /**
     * Shows a real 800x600 frame and passes it to the overlay through a mocked browser, whose only
     * stubbed call is getFrame. The overlay saves into the test's vault.
     */
    private PasswordOverlayManager overlayOnAFrame() {
        JFrame frame = onEdtGet(() -> {
            JFrame f = new JFrame("RentaRix Browser");
            f.setSize(800, 600);
            f.setVisible(true);
            return f;
        });
        RentaRixBrowser browser = mock(RentaRixBrowser.class);
        when(browser.getFrame()).thenReturn(frame);
        return new PasswordOverlayManager(browser, vault);
    }

    /** Waits out the overlay's own 500 ms visibility check before the test clicks on it. */
    private static Window awaitOverlay() {
        // First waits for any overlay to appear, then sleeps 1.5 s, which is longer than the 500
        // ms check. The window is looked up again after the sleep.
        await("save overlay", () -> overlayShowing() != null);
        try { Thread.sleep(1500); } catch (InterruptedException e) { throw new RuntimeException(e); }
        return overlayShowing();
    }

    /**
     * Treats a window as the overlay when it is showing and holds a label starting with "Save
     * credentials for". Returns null when no such window is showing, which assertNoOverlayFor
     * relies on.
     */
    private static Window overlayShowing() {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && !findAll(window, JLabel.class,
                    l -> l.getText() != null && l.getText().startsWith("Save credentials for")).isEmpty()) {
                return window;
            }
        }
        return null;
    }

    @Test
    void capturedLoginIsSavedAfterTheMasterPasswordIsAsked() {
        // The vault exists but is locked, so saving from the overlay must first prompt for the
        // master password.
        vault.initialize("master-1");
        vault.lock();
        PasswordOverlayManager overlay = overlayOnAFrame();
        overlay.onPasswordDetected("127.0.0.1", "alice", "pw-1", "#username", "#password");
        Window shown = awaitOverlay();
        // Across the top of the browser frame, below its title bar
        assertEquals(800, shown.getWidth());
        assertTrue(shown.getY() > 0, shown.getBounds().toString());
        clickLater(shown, "Save");
        // After the master password is entered, a confirmation dialog titled with the product name
        // must be dismissed before the save is checked.
        answer("Enter Master Password", "OK", "master-1");
        answer("RentaRix Password Manager", "OK");

        assertOnly(vault, "https://127.0.0.1", "alice", "pw-1");
        // Already saved: no prompt for the same site again
        overlay.onPasswordDetected("127.0.0.1", "alice", "pw-1", "#username", "#password");
        // Waits 500 ms and then expects no overlay to be showing.
        assertNoOverlayFor(500);
    }

    @Test
    void neverForThisSiteStopsThePrompt() {
        // This vault stays unlocked, so any save here would not need a master password prompt.
        vault.initialize("master-1");
        PasswordOverlayManager overlay = overlayOnAFrame();
        // Null field selectors are accepted for a detected login.
        overlay.onPasswordDetected("site.test", "alice", "pw-1", null, null);
        // After "Never", a second detection for the same site with a different password must not
        // prompt, and neither detection saves anything.
        click(awaitOverlay(), "Never for this site");
        overlay.onPasswordDetected("site.test", "alice", "pw-2", null, null);
        assertNoOverlayFor(1000);
        assertTrue(vault.getAllCredentials().isEmpty());
    }

    /**
     * Sleeps off the event thread, then checks on the event thread that no save overlay is
     * showing.
     */
    private static void assertNoOverlayFor(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { throw new RuntimeException(e); }
        assertNull(onEdtGet(PasswordVaultTest::overlayShowing));
    }

    @Test
    void wrongPasswordAndDamagedVaultDoNotUnlock() throws Exception {
        // Before initialize there is no vault to open, so unlock fails whatever password is given.
        assertFalse(vault.unlock("anything"));
        vault.initialize("master-1");
        vault.saveCredential("https://a.test", "a.test", "alice", "pw-a", null, null);
        vault.lock();
        assertFalse(vault.unlock("master-2"));
        assertFalse(vault.isUnlocked());

        // Damages the vault file in place. The second line is split on "|" with limit -1 so that
        // empty fields are kept, the first four characters of the fifth field are replaced, and
        // the line is rejoined and written back. After that, even the right password must fail.
        Path file = Paths.get(DataDirectory.getFilePath("passwords.vault"));
        List<String> lines = Files.readAllLines(file);
        String[] parts = lines.get(1).split("\\|", -1);
        parts[4] = "AAAA" + parts[4].substring(4);
        lines.set(1, String.join("|", parts));
        Files.write(file, lines);
        assertFalse(vault.unlock("master-1"));
    }

    @Test
    void dataIsKeptAcrossInstancesAndAutoUnlockNeedsNoPassword() {
        vault.initialize("master-1");
        vault.saveCredential("https://a.test", "a.test", "alice", "pw-a", "#u", "#p");
        // Auto-unlock has not been enabled, so a new instance reports that it cannot auto-unlock.
        assertFalse(new SmartPasswordManager().canAutoUnlock());
        SmartPasswordManager restarted = new SmartPasswordManager();
        assertTrue(restarted.unlock("master-1"));
        assertOnly(restarted, "https://a.test", "alice", "pw-a");

        // Enabling auto-unlock takes the master password; a later instance then opens without one.
        restarted.enableAutoUnlock("master-1");
        SmartPasswordManager later = new SmartPasswordManager();
        assertTrue(later.canAutoUnlock() && later.autoUnlock());
        assertOnly(later, "https://a.test", "alice", "pw-a");
        assertTrue(later.hasCredentialsFor("https://a.test"));

        // Locking turns auto-unlock off for this instance. While it is locked, saving returns null
        // and a password lookup returns null, even for an id taken from another unlocked instance.
        later.lock();
        assertFalse(later.canAutoUnlock());
        assertNull(later.saveCredential("https://b.test", "b.test", "bob", "pw-b", null, null));
        assertNull(later.getPassword(restarted.getAllCredentials().get(0).id));
    }

    /**
     * Asserts that the vault holds exactly one credential with the given site, username and
     * password. The username and password are read through id lookups, not from fields of the
     * listed entry.
     */
    private static void assertOnly(SmartPasswordManager manager, String siteUrl, String username, String password) {
        List<SmartPasswordManager.SavedCredential> all = manager.getAllCredentials();
        assertEquals(1, all.size());
        assertEquals(siteUrl, all.get(0).siteUrl);
        assertEquals(username, manager.getUsername(all.get(0).id));
        assertEquals(password, manager.getPassword(all.get(0).id));
    }
}
