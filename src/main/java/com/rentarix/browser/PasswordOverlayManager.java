package com.rentarix.browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.HashSet;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Inline password overlay — shows a subtle JDialog overlay at the top of the browser
 * with a "Save credentials for [website]" prompt when credentials are detected on a page.
 *
 * Uses a lightweight undecorated JDialog for the overlay, with a JOptionPane fallback
 * if the overlay cannot be shown.
 *
 * The overlay appears near the top of the browser frame, requires zero page modification,
 * and hides itself after 30 seconds.
 */
public class PasswordOverlayManager {

    private final RentaRixBrowser browser;
    private final SmartPasswordManager passwordManager;
    private JDialog overlayDialog;
    private JPanel overlayPanel;
    private JLabel overlayLabel;
    private JButton saveButton;
    private JButton neverButton;
    private JButton dismissButton;
    private ComponentListener frameMoveListener;

    // Current detected credentials
    private String detectedUsername;
    private String detectedPassword;
    private String detectedUserSelector;
    private String detectedPassSelector;
    private String detectedSite;

    // Sites the user has explicitly dismissed — never show for these
    private Set<String> neverSaveSites = new HashSet<>();

    public PasswordOverlayManager(RentaRixBrowser browser, SmartPasswordManager passwordManager) {
        this.browser = browser;
        this.passwordManager = passwordManager;
    }

    // ========== INJECTION SCRIPT ==========

    /**
     * JavaScript that monitors password field focus and form submissions.
     * Signals Java via cefQuery (no page modification).
     */
    private static final String PASSWORD_OVERLAY_JS = """
    (function() {
        if (window.__rentarix_password_overlay_installed) return;
        window.__rentarix_password_overlay_installed = true;

        console.log('[PasswordOverlay] Injection script running, cefQuery available: ' + (typeof window.cefQuery));

        // Helper: send credentials to Java via cefQuery
        function sendCredentials(username, password, userSelector, passSelector) {
            var data = {
                username: username || '',
                password: password,
                userSelector: userSelector || window.__rentarix_userSelector || null,
                passSelector: passSelector || window.__rentarix_passSelector || null,
                site: window.location.hostname
            };
            console.log('[PasswordOverlay] Sending credentials for: ' + data.site + ' user: ' + data.username);
            if (window.cefQuery) {
                window.cefQuery({
                    request: 'passwordDetected:' + JSON.stringify(data),
                    persistent: false,
                    onSuccess: function(response) {
                        console.log('[PasswordOverlay] cefQuery success: ' + response);
                    },
                    onFailure: function(error_code, error_message) {
                        console.log('[PasswordOverlay] cefQuery FAILED: code=' + error_code + ' msg=' + error_message);
                    }
                });
            } else {
                console.log('[PasswordOverlay] ERROR: window.cefQuery not available! Cannot send credentials.');
            }
        }

        // Helper: find the username field associated with a password field
        function findUsernameField(passwordField) {
            var form = passwordField.closest('form');
            var userInput = null;

            if (form) {
                var inputs = form.querySelectorAll('input');
                for (var i = 0; i < inputs.length; i++) {
                    var inp = inputs[i];
                    var type = (inp.type || 'text').toLowerCase();
                    var name = (inp.name || inp.id || '').toLowerCase();
                    if (type === 'email' || type === 'text' || type === 'tel') {
                        if (name.includes('user') || name.includes('email') ||
                            name.includes('login') || name.includes('name') ||
                            name.includes('account') || type === 'email') {
                            userInput = inp;
                            break;
                        }
                    }
                }
                // Fallback: first text-like field before the password field
                if (!userInput) {
                    for (var i = 0; i < inputs.length; i++) {
                        var inp = inputs[i];
                        if (inp === passwordField) break;
                        var type = (inp.type || 'text').toLowerCase();
                        if (type === 'text' || type === 'email' || type === 'tel') {
                            userInput = inp;
                        }
                    }
                }
            }

            // No form? Look for nearby inputs in the DOM
            if (!userInput && !form) {
                var parent = passwordField.parentElement;
                for (var depth = 0; depth < 5 && parent; depth++) {
                    var inputs = parent.querySelectorAll('input');
                    for (var i = 0; i < inputs.length; i++) {
                        var inp = inputs[i];
                        var type = (inp.type || 'text').toLowerCase();
                        if (type === 'email' || (type === 'text' && inp !== passwordField)) {
                            userInput = inp;
                            break;
                        }
                    }
                    if (userInput) break;
                    parent = parent.parentElement;
                }
            }

            return userInput;
        }

        // Helper: get CSS selector for an element
        function getSelector(el) {
            if (!el) return null;
            if (el.id) return '#' + el.id;
            if (el.name) return '[name="' + el.name + '"]';
            return null;
        }

        // Monitor all password fields for focus
        document.addEventListener('focusin', function(e) {
            if (e.target && e.target.type === 'password') {
                var userInput = findUsernameField(e.target);

                // Store the selectors for later auto-fill
                window.__rentarix_passSelector = getSelector(e.target);
                window.__rentarix_userSelector = getSelector(userInput);
                window.__rentarix_passElement = e.target;
                window.__rentarix_userElement = userInput;

                console.log('[PasswordOverlay] Password field focused, passSelector=' +
                    window.__rentarix_passSelector + ', userSelector=' + window.__rentarix_userSelector);
            }
        }, true);

        // Monitor form submissions to capture credentials
        document.addEventListener('submit', function(e) {
            var form = e.target;
            if (!form) return;

            var password = null;
            var username = null;
            var userSelector = null;
            var passSelector = null;

            var inputs = form.querySelectorAll('input');
            for (var i = 0; i < inputs.length; i++) {
                var inp = inputs[i];
                var type = (inp.type || 'text').toLowerCase();

                if (type === 'password' && inp.value) {
                    password = inp.value;
                    passSelector = getSelector(inp);
                } else if ((type === 'email' || type === 'text' || type === 'tel') && inp.value) {
                    var name = (inp.name || inp.id || '').toLowerCase();
                    if (name.includes('user') || name.includes('email') ||
                        name.includes('login') || name.includes('name') ||
                        name.includes('account') || type === 'email') {
                        username = inp.value;
                        userSelector = getSelector(inp);
                    }
                }
            }

            if (password) {
                sendCredentials(username, password, userSelector, passSelector);
            }
        }, true);

        // Also capture credentials when a button is clicked inside a form
        // (handles AJAX login forms that don't use traditional submit)
        document.addEventListener('click', function(e) {
            var btn = e.target.closest('button, input[type="submit"], input[type="button"]');
            if (!btn) return;
            var form = btn.closest('form');
            if (!form) return;

            var password = null;
            var username = null;
            var userSelector = null;
            var passSelector = null;

            var inputs = form.querySelectorAll('input');
            for (var i = 0; i < inputs.length; i++) {
                var inp = inputs[i];
                var type = (inp.type || 'text').toLowerCase();

                if (type === 'password' && inp.value) {
                    password = inp.value;
                    passSelector = getSelector(inp);
                } else if ((type === 'email' || type === 'text' || type === 'tel') && inp.value) {
                    var name = (inp.name || inp.id || '').toLowerCase();
                    if (name.includes('user') || name.includes('email') ||
                        name.includes('login') || name.includes('name') ||
                        name.includes('account') || type === 'email') {
                        username = inp.value;
                        userSelector = getSelector(inp);
                    }
                }
            }

            if (password) {
                sendCredentials(username, password, userSelector, passSelector);
            }
        }, true);

        // Monitor password field blur (for single-field password changes and AJAX forms)
        document.addEventListener('focusout', function(e) {
            if (e.target && e.target.type === 'password' && e.target.value) {
                var username = null;
                var userInput = findUsernameField(e.target);
                if (userInput && userInput.value) {
                    username = userInput.value;
                }

                sendCredentials(username, e.target.value,
                    getSelector(userInput), getSelector(e.target));
            }
        }, true);

        // Monitor Enter key in password fields (common for AJAX logins)
        document.addEventListener('keydown', function(e) {
            if (e.key === 'Enter' && e.target && e.target.type === 'password' && e.target.value) {
                var username = null;
                var userInput = findUsernameField(e.target);
                if (userInput && userInput.value) {
                    username = userInput.value;
                }

                sendCredentials(username, e.target.value,
                    getSelector(userInput), getSelector(e.target));
            }
        }, true);

        console.log('[PasswordOverlay] All event listeners installed successfully');
    })();
    """;

    /**
     * Get the full injection script string.
     */
    public String getInjectionScript() {
        // The script guards itself with a window flag, so injecting it more than once into a page
        // installs the listeners only once. It reports through cefQuery as "passwordDetected:"
        // followed by JSON with username, password, userSelector, passSelector and site (the page
        // hostname).
        return PASSWORD_OVERLAY_JS;
    }

    /**
     * Called when credentials are captured on a page (form submit, button click,
     * password field blur or Enter key).
     * Triggers the inline overlay unless the site is excluded or already saved.
     */
    public void onPasswordDetected(String site, String username, String password,
                                    String userSelector, String passSelector) {
        // The password value is never logged, only whether it is present.
        Main.log("[PasswordOverlay] onPasswordDetected called — site=" + site
                + " username=" + username + " password=" + (password != null ? "***" : "null")
                + " userSel=" + userSelector + " passSel=" + passSelector);

        // Without a manager there is nowhere to save to, so no prompt is shown.
        if (passwordManager == null) {
            Main.log("[PasswordOverlay] WARNING: passwordManager is null, cannot show overlay");
            return;
        }

        // Check if user has dismissed this site
        if (neverSaveSites.contains(site)) {
            Main.log("[PasswordOverlay] Site '" + site + "' is in never-save list, skipping");
            return;
        }

        // Check if we already have credentials for this site (vault unlocked)
        if (passwordManager.isUnlocked() && passwordManager.hasCredentialsFor("https://" + site)) {
            Main.log("[PasswordOverlay] Already have credentials for: " + site + " (vault unlocked)");
            return;
        }

        if (!passwordManager.isUnlocked()) {
            Main.log("[PasswordOverlay] Vault is locked — will prompt for master password on save");
        }

        // Store detected credentials
        this.detectedSite = site;
        // Each detection overwrites all five fields. Save, Never and the fallback act on these
        // latest values, not on the values the prompt was built from. The script reports on blur,
        // Enter, click and submit, so one login can arrive here several times, and each arrival
        // rebuilds the prompt.
        this.detectedUsername = username;
        this.detectedPassword = password;
        this.detectedUserSelector = userSelector;
        this.detectedPassSelector = passSelector;

        // Show the overlay, or the fallback prompt
        SwingUtilities.invokeLater(() -> showSaveOverlayWithFallback(site, username));
    }

    /**
     * Wrapper around showSaveOverlay with a fallback.
     * Tries JDialog overlay first; if it's not visible after 500ms, falls back to
     * a JOptionPane dialog.
     */
    private void showSaveOverlayWithFallback(String site, String username) {
        Main.log("[PasswordOverlay] showSaveOverlayWithFallback — site=" + site + " user=" + username);

        // Clean up any existing overlay first
        hideOverlay();

        JFrame frame = browser.getFrame();
        // The same null check exists in showSaveOverlay. It is handled here so that the fallback
        // prompt is used instead of that silent return.
        if (frame == null) {
            Main.log("[PasswordOverlay] frame is null — using JOptionPane fallback");
            showJOptionPaneFallback(site, username);
            return;
        }

        // Check that this runs on the EDT
        boolean onEventThread = java.awt.EventQueue.isDispatchThread();
        // Only logged; the code below runs on the current thread either way.
        if (!onEventThread) {
            Main.log("[PasswordOverlay] WARNING: not on EDT (thread=" +
                     Thread.currentThread().getName() + ")");
        }

        try {
            // Create the JDialog overlay
            showSaveOverlay(site, username);

            // Verify it was actually created and added
            Main.log("[PasswordOverlay] JDialog overlay created — will verify visibility in 500ms");

            // Schedule a verification check
            JDialog shown = overlayDialog;
            Timer verifyTimer = new Timer(500, e -> {
                // Checks the overlay built above. One that Save, Never or dismiss has already
                // closed, or a newer detection has replaced, needs no fallback; the JOptionPane
                // prompt is shown only when that overlay is still current but not visible,
                // including when showSaveOverlay returned early.
                if (overlayDialog != shown || (shown != null && shown.isVisible())) {
                    Main.log("[PasswordOverlay] JDialog verified visible or already closed — SUCCESS");
                } else {
                    Main.log("[PasswordOverlay] JDialog NOT visible after 500ms — falling back to JOptionPane");
                    hideOverlay();
                    showJOptionPaneFallback(site, username);
                }
            });
            verifyTimer.setRepeats(false);
            verifyTimer.start();

        } catch (Exception e) {
            // Tears down any half-built overlay before showing the fallback, so two prompts are
            // not shown at once.
            Main.log("[PasswordOverlay] JDialog threw exception: " + e.getMessage());
            hideOverlay();
            showJOptionPaneFallback(site, username);
        }
    }

    /**
     * Fallback: show a JOptionPane dialog for saving credentials.
     */
    private void showJOptionPaneFallback(String site, String username) {
        Main.log("[PasswordOverlay] Using JOptionPane fallback for: " + site);

        // Same wording as the overlay label in showSaveOverlay; keep both in step.
        String displayText = (username != null && !username.isEmpty())
                ? "Save credentials for " + site + " (" + username + ")?"
                : "Save credentials for " + site + "?";

        Object[] options = {"Save", "Never for this site", "Dismiss"};
        // The return value is an index into options: 0 Save, 1 Never, 2 Dismiss. Reordering the
        // array changes the meaning of the switch below.
        int choice = JOptionPane.showOptionDialog(
                browser.getFrame(),
                displayText,
                "Save Password — RentaRix",
                JOptionPane.YES_NO_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                options,
                options[0]
        );

        Main.log("[PasswordOverlay] JOptionPane choice: " + choice + " (0=Save, 1=Never, 2=Dismiss)");

        // Closing the dialog returns JOptionPane.CLOSED_OPTION (-1), which falls to the default
        // branch and is treated as Dismiss.
        switch (choice) {
            case 0 -> saveCredential();   // Save
            // Adds the stored detectedSite, not the site parameter shown in the prompt.
            case 1 -> neverSaveSites.add(detectedSite);  // Never
            default -> { /* Dismiss — do nothing */ }
        }
    }

    /**
     * Create and show a visual save overlay.
     * Uses a lightweight JDialog with POPUP window type, positioned at the top of the browser frame.
     */
    private void showSaveOverlay(String site, String username) {
        Main.log("[PasswordOverlay] showSaveOverlay called — site=" + site + " username=" + username);
        // Removes the previous dialog and its frame listener before the fields are reassigned;
        // otherwise the old listener would stay registered on the frame.
        hideOverlay();

        JFrame frame = browser.getFrame();
        if (frame == null) {
            Main.log("[PasswordOverlay] WARNING: frame is null, cannot show overlay!");
            return;
        }

        // Build the overlay panel (used inside the JDialog)
        overlayPanel = new JPanel(new BorderLayout(10, 0));
        overlayPanel.setBackground(new Color(30, 35, 50));
        overlayPanel.setBorder(BorderFactory.createCompoundBorder(
            new LineBorder(new Color(60, 100, 180), 1),
            new EmptyBorder(10, 15, 10, 15)
        ));

        // Icon/label
        JLabel iconLabel = new JLabel("🔐");
        iconLabel.setFont(new Font("Segoe UI Emoji", Font.PLAIN, 18));
        overlayPanel.add(iconLabel, BorderLayout.WEST);

        JPanel textPanel = new JPanel(new BorderLayout());
        textPanel.setOpaque(false);

        String displayText = (username != null && !username.isEmpty())
            ? "Save credentials for " + site + " (" + username + ")?"
            : "Save credentials for " + site + "?";

        overlayLabel = new JLabel(displayText);
        overlayLabel.setForeground(new Color(200, 220, 255));
        overlayLabel.setFont(new Font("Segoe UI", Font.PLAIN, 13));
        textPanel.add(overlayLabel, BorderLayout.CENTER);

        overlayPanel.add(textPanel, BorderLayout.CENTER);

        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 8, 0));
        buttonPanel.setOpaque(false);

        saveButton = new JButton("Save");
        saveButton.setBackground(new Color(50, 120, 80));
        saveButton.setForeground(Color.WHITE);
        saveButton.setFocusPainted(false);
        saveButton.setFont(new Font("Segoe UI", Font.BOLD, 11));
        saveButton.addActionListener(e -> {
            saveCredential();
            hideOverlay();
        });

        neverButton = new JButton("Never for this site");
        neverButton.setBackground(new Color(120, 50, 50));
        neverButton.setForeground(Color.WHITE);
        neverButton.setFocusPainted(false);
        neverButton.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        neverButton.addActionListener(e -> {
            neverSaveSites.add(detectedSite);
            hideOverlay();
        });

        dismissButton = new JButton("✕");
        dismissButton.setBackground(new Color(60, 60, 70));
        dismissButton.setForeground(new Color(180, 180, 190));
        dismissButton.setFocusPainted(false);
        dismissButton.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        dismissButton.setMargin(new Insets(2, 6, 2, 6));
        dismissButton.addActionListener(e -> hideOverlay());

        buttonPanel.add(saveButton);
        buttonPanel.add(neverButton);
        buttonPanel.add(dismissButton);
        overlayPanel.add(buttonPanel, BorderLayout.EAST);

        // Create a lightweight undecorated JDialog
        overlayDialog = new JDialog(frame);
        overlayDialog.setUndecorated(true);
        overlayDialog.setType(java.awt.Window.Type.POPUP);
        overlayDialog.setFocusableWindowState(false);        // Don't steal keyboard focus
        overlayDialog.setModal(false);
        overlayDialog.setResizable(false);
        overlayDialog.getContentPane().add(overlayPanel);
        overlayDialog.setBackground(new Color(0, 0, 0, 0));  // Allow transparency

        // Position and show
        positionOverlay(frame);
        overlayDialog.pack();
        positionOverlay(frame);  // Re-position after pack (size must be final)
        overlayDialog.setAlwaysOnTop(true);
        overlayDialog.setVisible(true);
        overlayDialog.toFront();

        // Schedule disabling alwaysOnTop so we don't block other popups (like JOptionPane)
        // after the overlay has had a moment to render and be visible.
        Timer resetTopTimer = new Timer(200, e -> {
            // Checks the field when the timer fires, so it acts on the current overlay, if any.
            if (overlayDialog != null && overlayDialog.isVisible()) {
                overlayDialog.setAlwaysOnTop(false);
                Main.log("[PasswordOverlay] Reset alwaysOnTop to false");
            }
        });
        resetTopTimer.setRepeats(false);
        resetTopTimer.start();

        Main.log("[PasswordOverlay] JDialog overlay created and visible — size=" + overlayDialog.getWidth() + "x" + overlayDialog.getHeight()
            + " location=" + overlayDialog.getX() + "," + overlayDialog.getY());

        // Keep dialog positioned relative to frame on move/resize
        frameMoveListener = new ComponentAdapter() {
            @Override
            public void componentMoved(ComponentEvent e) {
                positionOverlay(frame);
            }
            @Override
            public void componentResized(ComponentEvent e) {
                positionOverlay(frame);
            }
        };
        // Balanced by the removal in hideOverlay(). There is one listener per live overlay as long
        // as every new overlay goes through hideOverlay() first.
        frame.addComponentListener(frameMoveListener);

        // Auto-hide after 30 seconds
        JDialog shown = overlayDialog;
        Timer timer = new Timer(30000, e -> {
            if (overlayDialog == shown) hideOverlay();
        });
        // One-shot and never cancelled. It hides only the overlay it was started for, so an
        // overlay created after this timer keeps its own 30 s.
        timer.setRepeats(false);
        timer.start();
    }

    /**
     * Position the overlay dialog at the top of the browser frame.
     * Computes offset from frame location to content pane so the overlay lands
     * just below the tab bar, toolbar, and menu bar.
     */
    private void positionOverlay(JFrame frame) {
        // Places the dialog before it is shown, so it opens across the top of the browser frame;
        // later moves or resizes of the frame reposition it. Does nothing while the frame is not
        // showing.
        if (overlayDialog == null || !frame.isShowing()) return;

        // getLocationOnScreen throws IllegalComponentStateException when the frame is not showing.
        java.awt.Point frameLoc = frame.getLocationOnScreen();
        int topOffset = getTopOffset(frame);

        // Spans the full outer width of the frame, starting at the frame's screen x.
        int x = frameLoc.x;
        int y = frameLoc.y + topOffset;
        int width = frame.getWidth();
        int height = overlayDialog.getPreferredSize().height;
        // After pack() the preferred height is normally positive; 52 covers a zero or negative
        // result.
        if (height <= 0) {
            height = 52;  // Default height when no preferred size is available
        }

        overlayDialog.setBounds(x, y, width, height);
        Main.log("[PasswordOverlay] Positioned overlay at x=" + x + " y=" + y + " w=" + width + " h=" + height
            + " topOffset=" + topOffset);
    }

    /**
     * Calculate the Y offset from the top of the frame to just below the UI chrome.
     * Accounts for menu bar, toolbar/tab bar, and frame insets.
     */
    private int getTopOffset(JFrame frame) {
        try {
            // Add frame insets (title bar + decoration)
            int total = 0;
            Insets frameInsets = frame.getInsets();
            if (frameInsets != null) {
                // Offsets are measured from the frame's outer screen origin, so the top inset
                // (title bar and border) has to be included.
                total += frameInsets.top;
                Main.log("[PasswordOverlay] Frame insets.top=" + frameInsets.top);
            }
            // Add menu bar height
            JMenuBar menuBar = frame.getJMenuBar();
            if (menuBar != null && menuBar.isVisible()) {
                total += menuBar.getHeight();
                Main.log("[PasswordOverlay] MenuBar height=" + menuBar.getHeight());
            }
            // Add toolbar and tab bar heights from the content pane's main panel
            java.awt.Container contentPane = frame.getContentPane();
            if (contentPane != null && contentPane.getComponentCount() > 0) {
                // Relies on the first content-pane child being a JPanel with BorderLayout whose
                // North and South hold the toolbar and tab bar; any other structure adds nothing
                // here. Only visible components count, and their heights are 0 until the frame has
                // been laid out.
                Component mainComp = contentPane.getComponent(0);
                if (mainComp instanceof JPanel) {
                    JPanel mainPanel = (JPanel) mainComp;
                    java.awt.LayoutManager layout = mainPanel.getLayout();
                    if (layout instanceof BorderLayout) {
                        BorderLayout bl = (BorderLayout) layout;
                        Component northComp = bl.getLayoutComponent("North");
                        Component southComp = bl.getLayoutComponent("South");
                        int toolbarH = (northComp != null && northComp.isVisible()) ? northComp.getHeight() : 0;
                        int tabBarH = (southComp != null && southComp.isVisible()) ? southComp.getHeight() : 0;
                        total += toolbarH + tabBarH;
                        Main.log("[PasswordOverlay] Toolbar height=" + toolbarH + " TabBar height=" + tabBarH);
                    }
                }
            }
            // Totals of 30 or less are treated as a failed measurement and replaced by the fixed
            // estimate below. For example, insets 31 + menu bar 0 + toolbar 40 + tab bar 30 gives
            // 101, which is used as is.
            if (total > 30) {
                return total;
            }
        } catch (Exception e) {
            Main.log("[PasswordOverlay] Could not calculate top offset: " + e.getMessage());
        }
        // Fallback: general estimate (menu bar + toolbar + tab bar + decoration)
        Main.log("[PasswordOverlay] Using fallback top offset estimate");
        // Used when the measurement throws or totals 30 or less.
        return 120;
    }

    /**
     * Save the detected credentials to the password manager.
     * If the vault is locked, prompts the user for the master password first
     * and enables auto-unlock for future saves.
     */
    private void saveCredential() {
        Main.log("[PasswordOverlay] saveCredential called — site=" + detectedSite
                + " user=" + detectedUsername);

        // There is nothing to save without a manager or a captured password. The username may be
        // null and is passed on as is.
        if (passwordManager == null || detectedPassword == null) {
            Main.log("[PasswordOverlay] saveCredential ABORTED: passwordManager="
                    + (passwordManager != null) + " password="
                    + (detectedPassword != null ? "present" : "null"));
            return;
        }

        // If vault is locked, prompt for master password to unlock it first
        String masterPasswordUsed = null;
        if (!passwordManager.isUnlocked()) {
            JPasswordField masterField = new JPasswordField();
            // With a null parent the dialog is not tied to the browser frame.
            int result = JOptionPane.showConfirmDialog(
                    null, masterField,
                    "Enter Master Password",
                    JOptionPane.OK_CANCEL_OPTION,
                    JOptionPane.PLAIN_MESSAGE);
            // Cancel or closing the dialog yields null, which ends the save without touching the
            // vault. The password is copied into a String so it can be passed to unlock and
            // enableAutoUnlock.
            masterPasswordUsed = (result == JOptionPane.OK_OPTION)
                    ? new String(masterField.getPassword()) : null;

            if (masterPasswordUsed == null) {
                return; // User cancelled
            }
            // A wrong password aborts with nothing saved. The overlay is hidden by its Save
            // handler anyway, so retrying needs a new detection.
            if (!passwordManager.unlock(masterPasswordUsed)) {
                JOptionPane.showMessageDialog(null,
                    "Incorrect master password.", "Password Manager",
                    JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // Normalize site URL
        String siteUrl = detectedSite;
        if (!siteUrl.startsWith("http://") && !siteUrl.startsWith("https://")) {
            siteUrl = "https://" + siteUrl;
        }

        SmartPasswordManager.SavedCredential cred = passwordManager.saveCredential(siteUrl, detectedSite,
            detectedUsername, detectedPassword, detectedUserSelector, detectedPassSelector);

        // A null return means nothing was stored.
        if (cred != null) {
            Main.log("[PasswordOverlay] Saved credentials for: " + detectedSite);

            // Enable auto-unlock for future visits if the master password was just entered
            // and auto-unlock isn't already enabled
            if (masterPasswordUsed != null && !passwordManager.canAutoUnlock()) {
                // Runs only when the master password was typed during this call; a vault that was
                // already unlocked never enables auto-unlock here.
                passwordManager.enableAutoUnlock(masterPasswordUsed);
                Main.log("[PasswordOverlay] Auto-unlock ENABLED for future visits");
            }

            // Show brief confirmation
            SwingUtilities.invokeLater(() -> {
                // Queued to run after the current event. From the overlay's Save button it
                // therefore opens after hideOverlay() has run, and it reads detectedSite at that
                // time.
                JOptionPane.showMessageDialog(browser.getFrame(),
                    "Credentials saved for " + detectedSite + ".\n"
                    + "View them in Settings → Passwords.",
                    "RentaRix Password Manager",
                    JOptionPane.INFORMATION_MESSAGE);
            });
        } else {
            Main.log("[PasswordOverlay] ERROR: saveCredential returned null for: " + detectedSite);
            SwingUtilities.invokeLater(() -> {
                JOptionPane.showMessageDialog(browser.getFrame(),
                    "Failed to save credentials for " + detectedSite + ".\n"
                    + "The vault may be locked or encryption failed.",
                    "RentaRix Password Manager",
                    JOptionPane.ERROR_MESSAGE);
            });
        }
    }

    /**
     * Hide the overlay dialog.
     */
    public void hideOverlay() {
        // Can be called any number of times, because each step checks for null first. The timers,
        // the buttons and the start of each show rely on this.
        if (overlayDialog != null) {
            overlayDialog.setVisible(false);
            overlayDialog.dispose();
            overlayDialog = null;
            Main.log("[PasswordOverlay] Overlay dialog hidden and disposed");
        }
        // The listener is removed only while the frame is available.
        if (frameMoveListener != null && browser.getFrame() != null) {
            browser.getFrame().removeComponentListener(frameMoveListener);
            frameMoveListener = null;
        }
        overlayPanel = null;
    }
}
