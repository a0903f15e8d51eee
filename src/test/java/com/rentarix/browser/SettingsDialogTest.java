/*
 * Opens the Settings dialog on real settings, wallet, card and password managers backed by a
 * freshly reset data directory, with only the CEF browser mocked, and exercises one tab per test.
 * open builds and shows a new dialog and selects a tab by title; tab selects a tab again on the
 * current dialog. Persistence is checked by constructing new managers on the same files after each
 * change. Static CEF calls that the dialog makes on the event thread are mocked on that thread.
 */
package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.rentarix.ijl.IJLCore;
import com.rentarix.pan.PanAPI;

import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;

import org.cef.browser.CefBrowser;
import org.cef.browser.CefDevToolsClient;
import org.cef.network.CefCookieManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;

/** The Settings tabs on real managers; CefBrowser is mocked. */
class SettingsDialogTest {
    /**
     * Receives the tabs' loadURL, getURL, getDevToolsClient and print calls.
     */
    private final CefBrowser browser = mock(CefBrowser.class);
    private SettingsManager settings;
    private CreditCardVault cards;
    private SmartPasswordManager passwords;
    /**
     * Replaced on each call to open; tab always reads from the latest dialog.
     */
    private SettingsDialog dialog;

    @BeforeEach
    void freshData() throws Exception {
        resetDataDirectory();
        settings = new SettingsManager();
        cards = new CreditCardVault(new IJLCore());
        passwords = new SmartPasswordManager();
    }

    @AfterEach
    void closeWindows() {
        disposeAllWindows();
    }

    /** Opens a new dialog, as the toolbar button does, on the named tab; returns that tab. */
    private Container open(String tabName) {
        dialog = onEdtGet(() -> new SettingsDialog(null, settings, new WalletManager(settings), browser,
            new PanAPI(), passwords, cards));
        onEdt(() -> dialog.setVisible(true));
        return tab(tabName);
    }

    /**
     * Selects the named tab on the event thread and returns the selected component. Tests call
     * this again after a dialog closes, to get the tab as it then stands.
     */
    private Container tab(String tabName) {
        JTabbedPane tabs = find(dialog, JTabbedPane.class, t -> true);
        return onEdtGet(() -> {
            tabs.setSelectedIndex(tabs.indexOfTab(tabName));
            return (Container) tabs.getSelectedComponent();
        });
    }

    /**
     * Gives local-time epoch milliseconds for the given hour, with a zero-based month as Calendar
     * uses (Calendar.DECEMBER is 11). set does not clear the millisecond field, which does not
     * matter for grouping by day.
     */
    private static long at(int year, int month, int day, int hour) {
        Calendar cal = Calendar.getInstance();
        cal.set(year, month, day, hour, 0, 0);
        return cal.getTimeInMillis();
    }

    @Test
    void historyIsGroupedByMonthAndDayAndOpensPages() throws Exception {
        // Writes the history file directly, one entry per line: epoch milliseconds, URL and title
        // separated by tabs, newest first. The settings manager is then rebuilt so that it reads
        // this file.
        Files.write(Paths.get(DataDirectory.getFilePath("history.dat")), List.of(
            at(2026, Calendar.DECEMBER, 1, 15) + "\thttp://a.test/3\tThird",
            at(2026, Calendar.DECEMBER, 1, 9) + "\thttp://a.test/2\tSecond",
            at(2026, Calendar.NOVEMBER, 3, 10) + "\thttp://a.test/1\tFirst"));
        settings = new SettingsManager();
        Container history = open("History");
        JTree tree = find(history, JTree.class, t -> true);
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        // The root's children are months, newest first. Each month holds day nodes labelled with
        // the weekday, and each day holds page nodes whose text starts with the title followed by
        // " [".
        assertEquals("December 2026", root.getChildAt(0).toString());
        assertEquals("Tuesday, December 1", root.getChildAt(0).getChildAt(0).toString());
        assertEquals(2, root.getChildAt(0).getChildAt(0).getChildCount());
        assertTrue(root.getChildAt(0).getChildAt(0).getChildAt(0).toString().startsWith("Third ["));
        assertEquals("November 2026", root.getChildAt(1).toString());

        // Rows: December, its day, Third, Second, November
        onEdt(() -> {
            tree.expandRow(1);
            tree.setSelectionRow(3);
        });
        click(history, "Open Selected");
        verify(browser).loadURL("http://a.test/2");
        onEdt(() -> {
            // A click event with a count of 2 inside row 2's bounds opens Third directly.
            Rectangle row = tree.getRowBounds(2);
            tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 5, row.y + 5, 2, false));
        });
        verify(browser).loadURL("http://a.test/3");

        clickLater(history, "Clear History");
        answer("Confirm", "Yes");
        // Clearing empties both the tree and the stored history.
        assertEquals(0, onEdtGet(() -> root.getChildCount()));
        assertTrue(new SettingsManager().getHistory().isEmpty());
    }

    @Test
    void bookmarksAreAddedOpenedDeletedAndKept() {
        // Stored before the dialog opens, so the list starts with it; its title contains " - ",
        // the same text that separates title and URL in a row.
        settings.addBookmark("Old - one", "http://old.test/");
        when(browser.getURL()).thenReturn("http://b.test/page");
        Container bookmarks = open("Bookmarks");
        clickLater(bookmarks, "Add Current Page");
        // The Input dialog supplies the bookmark's title, and its URL comes from the browser's
        // current URL.
        answer("Input", "OK", "Mine");
        assertEquals(List.of("Old - one - http://old.test/", "Mine - http://b.test/page"), rows(bookmarks));

        select(bookmarks, 0);
        click(bookmarks, "Delete");
        assertEquals(List.of("Mine - http://b.test/page"), rows(bookmarks));
        // The deletion is persisted: a new manager reads one bookmark, titled Mine.
        List<SettingsManager.Bookmark> kept = new SettingsManager().getBookmarks();
        assertEquals(1, kept.size());
        assertEquals("Mine", kept.get(0).title);

        // An index outside the list changes nothing
        settings.removeBookmark(5);
        assertEquals(1, new SettingsManager().getBookmarks().size());

        select(bookmarks, 0);
        click(bookmarks, "Open");
        verify(browser).loadURL("http://b.test/page");
        // Opening a bookmark loads it in the browser and closes the dialog.
        assertFalse(dialog.isDisplayable());
    }

    @Test
    void downloadFolderResetsToDefault() {
        settings.setDownloadFolder("/elsewhere");
        clickLater(open("Downloads"), "Reset to Default (Downloads folder)");
        answer("Settings Reset", "OK");
        // The default is the Downloads folder under the user's home directory, and resetting also
        // saves it.
        assertEquals(System.getProperty("user.home") + File.separator + "Downloads",
            new SettingsManager().getDownloadFolder());
    }

    @Test
    void dataTabDeletesHistoryCookiesAndCacheThenTickedBookmarksAndPasswordsForGood() {
        // With only the default boxes ticked, the first deletion removes history, cookies and
        // cache, while bookmarks and saved passwords stay.
        settings.addHistoryEntry("http://a.test/", "A");
        settings.addBookmark("B", "http://b.test/");
        passwords.initialize("master");
        passwords.saveCredential("https://s.test", "s.test", "sam", "pw", null, null);
        // Cookies are cleared through the global cookie manager, mocked statically below, and the
        // cache through the browser's DevTools client.
        CefCookieManager cookies = mock(CefCookieManager.class);
        CefDevToolsClient devTools = mock(CefDevToolsClient.class);
        when(browser.getDevToolsClient()).thenReturn(devTools);
        // The Delete button runs on the event thread, where a static mock must be registered
        MockedStatic<CefCookieManager> globalCookies = onEdtGet(() -> mockStatic(CefCookieManager.class));
        onEdt(() -> globalCookies.when(CefCookieManager::getGlobalManager).thenReturn(cookies));
        try {
            Container data = open("Data");
            clickLater(data, "Delete Selected Data");
            answer("Confirm Delete", "Yes");
            answer("Message", "OK");
            assertTrue(new SettingsManager().getHistory().isEmpty());
            assertEquals(1, new SettingsManager().getBookmarks().size());
            assertEquals(1, passwords.getAllCredentials().size());
            // Both arguments are empty, which in CEF deletes every cookie.
            verify(cookies).deleteCookies("", "");
            verify(devTools).executeDevToolsMethod("Network.clearBrowserCache");

            // Ticking these two boxes extends the next deletion to bookmarks and saved passwords.
            for (String box : List.of("Bookmarks", "Saved Passwords")) {
                JCheckBox check = find(data, JCheckBox.class, c -> c.getText().equals(box));
                onEdt(() -> check.setSelected(true));
            }
            clickLater(data, "Delete Selected Data");
            answer("Confirm Delete", "Yes");
            answer("Message", "OK");
            assertTrue(new SettingsManager().getBookmarks().isEmpty());
            // The password deletion is checked on a new instance: the master password still
            // unlocks the vault, which now holds no credentials.
            SmartPasswordManager reopened = new SmartPasswordManager();
            assertTrue(reopened.unlock("master"));
            assertTrue(reopened.getAllCredentials().isEmpty());

            // Saved Passwords ticked with the vault locked: nothing is deleted or reported deleted
            reopened.saveCredential("https://s.test", "s.test", "sam", "pw", null, null);
            passwords.lock();
            settings.addHistoryEntry("http://c.test/", "C");
            clickLater(data, "Delete Selected Data");
            answer("Vault Locked", "OK");
            assertEquals(1, new SettingsManager().getHistory().size());
            // The credential saved through the other instance is still there after unlocking, so
            // the vault file was not cleared.
            assertTrue(passwords.unlock("master"));
            assertEquals(1, passwords.getAllCredentials().size());
        } finally {
            // Closed on the thread that created it, since a Mockito static mock is registered only
            // for the thread it was made on.
            onEdt(globalCookies::close);
        }
    }

    @Test
    void walletStaysConnectedAfterRestart() {
        // A 42-character 0x address; the label shows its first 20 characters followed by "...".
        String address = "0x1234567890abcdef1234567890abcdef12345678";
        Container wallet = open("Wallet");
        find(wallet, JLabel.class, l -> l.getText().equals("No IJC wallet connected"));
        clickLater(wallet, "Connect IJC Wallet");
        answer("Input", "OK", address);
        answer("Message", "OK");
        // find fails when no label matches, so these calls act as assertions.
        find(tab("Wallet"), JLabel.class, l -> l.getText().equals("Connected: 0x1234567890abcdef12..."));

        // The dialogs are closed and the settings are read again from disk, so the connected state
        // must come from the saved file.
        disposeAllWindows();
        settings = new SettingsManager();
        find(open("Wallet"), JLabel.class, l -> l.getText().equals("Connected: 0x1234567890abcdef12..."));
    }

    @Test
    void creditCardsUnlockAddViewAndDelete() {
        Container cardsTab = open("Credit Cards");
        clickLater(cardsTab, "Unlock Vault");
        // The unlock dialog contains a password field, which is answered with "master".
        find(awaitDialog("Unlock Credit Card Vault"), JPasswordField.class, f -> true);
        answer("Unlock Credit Card Vault", "OK", "master");
        answer("Message", "OK");

        clickLater(tab("Credit Cards"), "Add Card");
        // The number mixes spaces and a hyphen, yet it is shown as 16 digits in the details and as
        // the brand with its last four digits in the list. The final empty answer leaves the last
        // field blank.
        answer("Add Credit Card", "OK", "Ann Lee", "4111 1111-1111 1111", "12", "2030", "123", "");
        assertEquals("Card added: Visa **** **** **** 1111", answer("Message", "OK"));
        cardsTab = tab("Credit Cards");
        assertEquals("Visa **** **** **** 1111 - **** **** **** 1111", rows(cardsTab).get(0));
        // Adding a card writes the card vault file.
        assertTrue(new File(DataDirectory.getFilePath("cards.vault")).exists());

        select(cardsTab, 0);
        clickLater(cardsTab, "View Details");
        String details = answer("Card Details", "OK");
        // The details show the full number, the CVV and the expiry as month/year.
        assertTrue(details.contains("Number: 4111111111111111") && details.contains("CVV: 123")
            && details.contains("Expires: 12/2030"), details);

        clickLater(cardsTab, "Delete");
        answer("Confirm Delete", "Yes");
        // After the deletion the tab lists no cards.
        assertTrue(rows(tab("Credit Cards")).isEmpty());
    }

    @Test
    void askPanQuickActionOpensTheChatWithItsTopicAnswered() {
        // The quick action opens Pan Chat with the topic already asked: the transcript shows
        // "statistics" from You and Pan's reply of 0 pages, as no page was loaded.
        click(open("Ask Pan"), "📊 View Session Statistics");
        JTextArea transcript = find(awaitDialog("Pan Chat"), JTextArea.class, a -> true);
        String text = onEdtGet(transcript::getText);
        assertTrue(text.contains("You: statistics\nPan: Session statistics: 0 page(s) loaded"), text);
    }

    @Test
    void printPrintsTheCurrentPage() {
        click(open("Print"), "🖨️ Print Current Page");
        // Printing goes to the mocked browser.
        verify(browser).print();
    }
}
