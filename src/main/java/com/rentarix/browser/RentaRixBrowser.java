/*
 * Hosts the CEF browser in a Swing window and connects it to the data managers and dialogs. CEF's
 * display and load callbacks update the address field and title, and pass each finished main-frame
 * load to onPageLoaded. That method records the page and runs the page scripts, and those scripts
 * answer through cefQuery into handleQuery. Every request gets extra headers, and downloads are
 * saved without a prompt. Closing the window saves state and disposes the CefApp, which Main's
 * handler turns into process exit once CEF reports TERMINATED.
 */
package com.rentarix.browser;

import com.google.gson.Gson;
import com.rentarix.ijl.IJLCore;
import com.rentarix.pan.PanAPI;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefDownloadItem;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDisplayHandlerAdapter;
import org.cef.handler.CefDownloadHandlerAdapter;
import org.cef.handler.CefLoadHandlerAdapter;
import org.cef.handler.CefMessageRouterHandlerAdapter;
import org.cef.handler.CefRequestHandlerAdapter;
import org.cef.handler.CefResourceRequestHandler;
import org.cef.handler.CefResourceRequestHandlerAdapter;
import org.cef.misc.BoolRef;
import org.cef.network.CefRequest;

/**
 * RentaRixBrowser - the main window around the JCEF browser. It creates the managers, dialogs and
 * page scripts of the browser and joins them to CEF's handlers.
 */
public class RentaRixBrowser {
    /**
     * Parses the JSON part of password queries.
     */
    private static final Gson GSON = new Gson();
    /**
     * Prefix that routes a cefQuery to the password overlay; the rest of the request is a JSON
     * object.
     */
    private static final String PASSWORD_QUERY = "passwordDetected:";

    private final CefApp cefApp;
    private final CefBrowser browser;
    private final JFrame frame = new JFrame("RentaRix Browser");
    private final JTextField urlField = new JTextField();
    private final DefaultListModel<String> suggestionModel = new DefaultListModel<>();
    private final JList<String> suggestionList = new JList<>(suggestionModel);
    /**
     * Owned by frame, so it stays above the main window.
     */
    private final JWindow suggestionWindow = new JWindow(frame);

    /**
     * Field initializers run in declaration order before the constructor body, so settingsManager
     * exists before walletManager receives it.
     */
    private final SettingsManager settingsManager = new SettingsManager();
    private final WalletManager walletManager = new WalletManager(settingsManager);
    private final PanAPI panAPI = new PanAPI();
    private final SmartPasswordManager passwordManager = new SmartPasswordManager();
    private final CreditCardVault cardVault = new CreditCardVault(new IJLCore());
    private final UrlAutocompleteManager urlAutocomplete = new UrlAutocompleteManager();
    /**
     * Receives this while construction is still running; the browser field is not yet assigned at
     * this point.
     */
    private final PasswordOverlayManager passwordOverlay = new PasswordOverlayManager(this, passwordManager);
    private final UpdateManager updateManager = new UpdateManager(frame);
    /** The title CEF last reported; recorded with the page when its load ends. */
    private volatile String pageTitle = "";

    /** Adds SpikeGenerator's headers to every request the browser sends. */
    private final CefResourceRequestHandler spikeHeaders = new CefResourceRequestHandlerAdapter() {
        // CEF calls this for each resource the browser loads, on a CEF thread rather than the
        // Swing thread.
        @Override
        public boolean onBeforeResourceLoad(CefBrowser b, CefFrame f, CefRequest request) {
            // The third argument lets each header replace any existing header with the same name
            // instead of adding a second one.
            SpikeGenerator.getSpikeHeadersMap().forEach((name, value) -> request.setHeaderByName(name, value, true));
            // Returning false lets the request continue; true would cancel it.
            return false;
        }
    };

    public RentaRixBrowser(CefApp cefApp) {
        this.cefApp = cefApp;
        // Runs before the client and browser are created, so it comes before any request the
        // browser sends.
        SpikeCredentials.loadIntoGenerator();

        CefClient client = cefApp.createClient();
        client.addDisplayHandler(new CefDisplayHandlerAdapter() {
            @Override
            public void onAddressChange(CefBrowser b, CefFrame f, String url) {
                // Sub-frame address changes are ignored. The field is set on the Swing event
                // thread because this callback comes from CEF.
                if (f.isMain()) SwingUtilities.invokeLater(() -> urlField.setText(url));
            }

            @Override
            public void onTitleChange(CefBrowser b, String title) {
                // Written here on a CEF thread and read later by onPageLoaded; volatile makes the
                // latest title visible there.
                pageTitle = title;
                SwingUtilities.invokeLater(() -> frame.setTitle(title + " - RentaRix Browser"));
            }
        });
        client.addLoadHandler(new CefLoadHandlerAdapter() {
            @Override
            public void onLoadEnd(CefBrowser b, CefFrame f, int httpStatusCode) {
                // Iframe loads also end here and are skipped, so each page is recorded and
                // scripted once.
                if (f.isMain()) onPageLoaded(f.getURL());
            }
        });
        client.addRequestHandler(new CefRequestHandlerAdapter() {
            @Override
            public CefResourceRequestHandler getResourceRequestHandler(CefBrowser b, CefFrame f,
                    CefRequest request, boolean isNavigation, boolean isDownload, String requestInitiator,
                    BoolRef disableDefaultHandling) {
                // The same handler instance serves every request, including navigations and
                // downloads.
                return spikeHeaders;
            }
        });
        client.addDownloadHandler(new CefDownloadHandlerAdapter() {
            @Override
            public boolean onBeforeDownload(CefBrowser b, CefDownloadItem item, String suggestedName,
                    CefBeforeDownloadCallback callback) {
                // Saved straight into the chosen folder, without a prompt
                File folder = new File(settingsManager.getDownloadFolder());
                // Creates the folder if it is missing, so the first download into a new folder
                // does not fail.
                folder.mkdirs();
                // With the default folder and suggestedName "report.pdf", the target is
                // ~/Downloads/report.pdf. false skips the save dialog.
                callback.Continue(new File(folder, suggestedName).getPath(), false);
                // true tells CEF this handler has taken charge of the download.
                return true;
            }
        });
        CefMessageRouter router = CefMessageRouter.create();
        router.addHandler(new CefMessageRouterHandlerAdapter() {
            @Override
            public boolean onQuery(CefBrowser b, CefFrame f, long queryId, String request,
                    boolean persistent, CefQueryCallback callback) {
                return handleQuery(request, callback);
            }
        }, true);
        client.addMessageRouter(router);

        // Starts on about:blank, which onPageLoaded ignores. The two false flags select windowed
        // rather than off-screen, non-transparent rendering.
        browser = client.createBrowser("about:blank", false, false);
        // Must follow createBrowser, because buildWindow embeds browser.getUIComponent().
        buildWindow();
        // Runs after buildWindow, which has already given the update button to updateManager.
        updateManager.checkForUpdates();
    }

    public JFrame getFrame() {
        return frame;
    }

    /**
     * A page finished loading in the main frame: it is recorded for autocomplete, history and Pan,
     * and the page scripts are run in it.
     */
    private void onPageLoaded(String url) {
        // Also skips the starting about:blank page.
        if (url == null || url.startsWith("about:")) return;
        // Reads the volatile title once, so history and autocomplete get the same value even if a
        // new title arrives meanwhile.
        String title = pageTitle;
        urlAutocomplete.recordVisit(url, title);
        settingsManager.addHistoryEntry(url, title);
        panAPI.observePageLoad(url);
        String[] scripts = {passwordOverlay.getInjectionScript(),
            DictionaryPopup.getDictionaryInjectionScript(), SpellCheckPopup.getSpellCheckScript()};
        for (String script : scripts) {
            // A null script is skipped. The page URL is passed as the script's URL and 0 as its
            // start line.
            if (script != null) browser.executeJavaScript(script, url, 0);
        }
    }

    /** cefQuery from the page scripts: "passwordDetected:" + JSON comes from the password script. */
    private boolean handleQuery(String request, CefQueryCallback callback) {
        // Returning false leaves requests without the prefix to other router handlers.
        if (!request.startsWith(PASSWORD_QUERY)) return false;
        try {
            // For "passwordDetected:{"site":"a.com"}", the JSON after the prefix is parsed and
            // missing keys come back as null. Malformed JSON, a JSON null, or a non-string value
            // throws a RuntimeException that the catch below handles.
            Map<?, ?> data = GSON.fromJson(request.substring(PASSWORD_QUERY.length()), Map.class);
            passwordOverlay.onPasswordDetected((String) data.get("site"), (String) data.get("username"),
                (String) data.get("password"), (String) data.get("userSelector"),
                (String) data.get("passSelector"));
            callback.success("ok");
        } catch (RuntimeException e) {
            Main.log("[Browser] Bad password query: " + e.getMessage());
            callback.failure(400, "Bad request: " + e.getMessage());
        }
        // Reports the query handled in both branches, since the callback has already been
        // answered.
        return true;
    }

    private void buildWindow() {
        JButton settingsButton = new JButton("Settings");
        // Builds a new dialog on each click.
        settingsButton.addActionListener(e -> new SettingsDialog(frame, settingsManager, walletManager,
            browser, panAPI, passwordManager, cardVault).setVisible(true));
        JButton ftpButton = new JButton("FTP");
        ftpButton.addActionListener(e -> new FtpClientDialog(frame, this).setVisible(true));
        JButton spikeButton = new JButton("Prime The Spike");
        spikeButton.addActionListener(e -> SpikeAuthDialog.showDialog(frame));
        JButton updateButton = new JButton("Update");
        updateButton.addActionListener(e -> updateManager.installUpdate());
        // updateManager keeps the button, so it can change it when an update is found.
        updateManager.setUpdateButton(updateButton);

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        buttons.add(settingsButton);
        buttons.add(ftpButton);
        buttons.add(spikeButton);
        buttons.add(updateButton);

        JPanel toolbar = new JPanel(new BorderLayout(5, 0));
        toolbar.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        toolbar.add(urlField, BorderLayout.CENTER);
        toolbar.add(buttons, BorderLayout.EAST);

        // PasswordOverlayManager measures this panel: toolbar in NORTH, browser in CENTER
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.add(toolbar, BorderLayout.NORTH);
        mainPanel.add(browser.getUIComponent(), BorderLayout.CENTER);
        frame.getContentPane().add(mainPanel);

        setUpAutocomplete();

        // Window close is left entirely to windowClosing.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Saves before cefApp.dispose(), because CEF reaching TERMINATED makes Main exit
                // the process.
                urlAutocomplete.save();
                settingsManager.save();
                cefApp.dispose();
                frame.dispose();
            }
        });
        frame.setSize(1200, 800);
        frame.setLocationRelativeTo(null);
        frame.setVisible(true);
    }

    /** Suggestions show in a window under the URL field while typing; choosing one loads it. */
    private void setUpAutocomplete() {
        // A non-focusable window leaves keyboard focus in urlField while the list is shown.
        suggestionWindow.setFocusableWindowState(false);
        suggestionWindow.add(new JScrollPane(suggestionList));
        suggestionList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (suggestionList.getSelectedValue() != null) loadUrl(suggestionList.getSelectedValue());
            }
        });
        // Enter loads the highlighted suggestion only while the list is visible and something is
        // selected; otherwise it loads the typed text.
        urlField.addActionListener(e -> loadUrl(suggestionWindow.isVisible() && suggestionList.getSelectedValue() != null
            ? suggestionList.getSelectedValue() : urlField.getText()));
        urlField.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                // Down moves by +1 and Up by -1; any other key gives 0.
                int step = e.getKeyCode() == KeyEvent.VK_DOWN ? 1 : e.getKeyCode() == KeyEvent.VK_UP ? -1 : 0;
                if (step != 0 && !suggestionModel.isEmpty()) {
                    // floorMod wraps around the list. With 5 entries, Down from index 4 gives 5
                    // mod 5 = 0, and Up from 0 gives -1 mod 5 = 4.
                    int index = Math.floorMod(suggestionList.getSelectedIndex() + step, suggestionModel.size());
                    suggestionList.setSelectedIndex(index);
                } else if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    suggestionWindow.setVisible(false);
                }
            }

            @Override
            public void keyReleased(KeyEvent e) {
                // Only typing updates the list; addresses set by page loads do not open it
                if (!e.isActionKey() && e.getKeyCode() != KeyEvent.VK_ENTER && e.getKeyCode() != KeyEvent.VK_ESCAPE) {
                    showSuggestions();
                }
            }
        });
    }

    private void showSuggestions() {
        // Rebuilt from scratch on each keystroke for the current text.
        suggestionModel.clear();
        for (UrlAutocompleteManager.Suggestion suggestion : urlAutocomplete.getSuggestions(urlField.getText())) {
            suggestionModel.addElement(suggestion.url);
        }
        // getLocationOnScreen throws when the field is not showing, so that case hides the list
        // instead.
        if (suggestionModel.isEmpty() || !urlField.isShowing()) {
            suggestionWindow.setVisible(false);
            return;
        }
        Point location = urlField.getLocationOnScreen();
        suggestionWindow.setBounds(location.x, location.y + urlField.getHeight(), urlField.getWidth(),
            suggestionList.getPreferredSize().height + 4);
        suggestionWindow.setVisible(true);
    }

    private void loadUrl(String text) {
        suggestionWindow.setVisible(false);
        String url = text.trim();
        if (url.isEmpty()) return;
        if (!url.contains("://") && !url.startsWith("about:")) url = "http://" + url;
        urlField.setText(url);
        browser.loadURL(url);
    }
}
