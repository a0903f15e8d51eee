/*
 * Builds a non-modal settings window whose nine tabs are created once, in the constructor, from
 * the injected managers: a Pan assistant launcher, wallet, password vault, card vault, history,
 * bookmarks, downloads, data deletion and print. Each tab comes from its own factory method, and
 * its buttons talk directly to the managers and the browser. Some handlers rebuild their own tab
 * by calling tabbedPane.setComponentAt with a fixed position, 1 for the Wallet tab and 3 for the
 * Credit Cards tab, so those positions depend on the addTab order in initializeUI. The password
 * and card lists map each row by position to the manager's credential or card list, and their View
 * and Delete actions rely on that mapping. Handlers check the browser, password manager and card
 * vault for null. The settings manager and wallet manager are used without checks while the tabs
 * are built.
 */
package com.rentarix.browser;

import com.rentarix.pan.PanAPI;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.cef.browser.CefBrowser;
import org.cef.network.CefCookieManager;

/**
 * Settings dialog with multiple tabs.
 * Features: IJC Wallet, Password vault, History, Bookmarks, Data management.
 */
public class SettingsDialog extends JDialog {
    /**
     * Holds the tabs in the order they are added in initializeUI, from 0 (Ask Pan) to 8 (Print).
     * setSelectedTab and the tab-rebuilding handlers index into it by those positions.
     */
    private JTabbedPane tabbedPane;
    /**
     * Must be non-null, because the history, bookmarks and downloads tabs call it while they are
     * being built.
     */
    private SettingsManager settingsManager;
    /**
     * Must be non-null, because createWalletTab reads the address from it with no null check.
     */
    private WalletManager walletManager;
    /**
     * May be null; every handler that loads, prints or clears through the browser checks it first.
     */
    private CefBrowser browser;
    private PanAPI panAPI;
    /**
     * May be null; the Passwords tab then shows a placeholder row, and every handler returns
     * early.
     */
    private SmartPasswordManager passwordManager;
    /**
     * May be null; the card tab treats a null vault the same as a locked one.
     */
    private CreditCardVault cardVault;
    
    /**
     * All collaborators are stored before initializeUI runs, because every tab factory reads these
     * fields while it builds its panel.
     */
    public SettingsDialog(Frame parent, SettingsManager settingsManager, WalletManager walletManager, CefBrowser browser, PanAPI panAPI, SmartPasswordManager passwordManager, CreditCardVault cardVault) {
        super(parent, "Settings", false); // Non-modal
        this.settingsManager = settingsManager;
        this.walletManager = walletManager;
        this.browser = browser;
        this.panAPI = panAPI;
        this.passwordManager = passwordManager;
        this.cardVault = cardVault;
        
        // Builds the tabs last, since they need the fields assigned above.
        initializeUI();
    }
    
    /**
     * Every tab is built now, so history, bookmarks and vault contents are read once when the
     * dialog opens. Only handlers that rebuild or edit their own tab update what is shown later.
     */
    private void initializeUI() {
        setSize(550, 450);
        // Runs after setSize so that the window is centered over its owner using its final 550 by
        // 450 size.
        setLocationRelativeTo(getParent());
        setLayout(new BorderLayout());
        
        // Create tabbed pane
        tabbedPane = new JTabbedPane();
        
        // Pan tab - talk to Pan directly
        tabbedPane.addTab("Ask Pan", createPanTab());
        
        // Wallet tab
        tabbedPane.addTab("Wallet", createWalletTab());
        
        // Password tab
        tabbedPane.addTab("Passwords", createPasswordsTab());
        
        // Credit cards tab
        tabbedPane.addTab("Credit Cards", createCreditCardsTab());
        
        // History tab
        tabbedPane.addTab("History", createHistoryTab());
        
        // Bookmarks tab
        tabbedPane.addTab("Bookmarks", createBookmarksTab());
        
        // Download settings tab
        tabbedPane.addTab("Downloads", createDownloadsTab());
        
        // Data deletion tab
        tabbedPane.addTab("Data", createDataTab());
        
        // Print tab
        tabbedPane.addTab("Print", createPrintTab());
        
        // The tabs take the CENTER region, so they get all the space left after the bottom button
        // row.
        add(tabbedPane, BorderLayout.CENTER);
        
        // Close button at bottom
        JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        JButton closeButton = new JButton("Close");
        // Close disposes the window instead of hiding it, releasing all the tab panels built
        // above.
        closeButton.addActionListener(e -> dispose());
        bottomPanel.add(closeButton);
        add(bottomPanel, BorderLayout.SOUTH);
    }
    
    /**
     * Switch to a specific tab by index.
     */
    public void setSelectedTab(int index) {
        // Indexes outside the tab range are ignored without any message. With nine tabs, 0 to 8
        // are accepted, while 9 or -1 leave the current selection unchanged.
        if (index >= 0 && index < tabbedPane.getTabCount()) {
            tabbedPane.setSelectedIndex(index);
        }
    }
    
    /**
     * Offers three shortcuts into PanChatDialog. Statistics and Suggestions open a new chat window
     * on top of this one, while Open Pan Chat closes this dialog first.
     */
    private JPanel createPanTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel desc = new JLabel("<html><b>Talk directly to Pan</b><br><br>" +
            "Pan is your behavioral observation assistant. " +
            "Ask about your session statistics, get UX suggestions, or check security observations.</html>");
        panel.add(desc, BorderLayout.NORTH);
        
        // Quick actions
        JPanel actions = new JPanel(new GridLayout(3, 1, 10, 10));
        actions.setBorder(BorderFactory.createTitledBorder("Quick Actions"));
        
        // Statistics button
        JButton statsBtn = new JButton("📊 View Session Statistics");
        // The topic keyword is passed unchanged to PanChatDialog.ask through showPanChat.
        statsBtn.addActionListener(e -> showPanChat("statistics"));
        actions.add(statsBtn);
        
        // Suggestions button
        JButton suggestBtn = new JButton("💡 Get UX Suggestions");
        suggestBtn.addActionListener(e -> showPanChat("suggestions"));
        actions.add(suggestBtn);
        
        // Chat button
        JButton chatBtn = new JButton("💬 Open Pan Chat");
        chatBtn.addActionListener(e -> {
            // This dialog is disposed before the chat opens. The cast relies on the owner given to
            // the constructor being a Frame.
            dispose();
            new PanChatDialog((Frame) getParent(), panAPI).setVisible(true);
        });
        actions.add(chatBtn);
        
        panel.add(actions, BorderLayout.CENTER);
        return panel;
    }
    
    /**
     * A fresh chat dialog is made on each click, so repeated clicks open separate windows. The
     * question is asked before the window is made visible.
     */
    private void showPanChat(String topic) {
        PanChatDialog chat = new PanChatDialog((Frame) getParent(), panAPI);
        chat.ask(topic);
        chat.setVisible(true);
    }
    
    /**
     * Shows the stored wallet address and lets the user replace it. The connect handler saves the
     * new address in both the wallet manager and the settings under the key ijcWalletAddress, then
     * swaps in a rebuilt copy of this tab at position 1 so the label shows the new value.
     */
    private JPanel createWalletTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        // IJC Wallet section
        JPanel ijcPanel = new JPanel(new BorderLayout(5, 5));
        ijcPanel.setBorder(BorderFactory.createTitledBorder("IJC Wallet"));
        
        String walletAddr = walletManager.getIJCWalletAddress();
        // Null and empty addresses are both treated as no wallet connected.
        if (walletAddr != null && !walletAddr.isEmpty()) {
            // Shows at most the first 20 characters, always followed by "...". A 42-character
            // address shows 20 characters, and an 8-character address shows all 8. Math.min keeps
            // substring from throwing on addresses shorter than 20.
            JLabel addrLabel = new JLabel("Connected: " + walletAddr.substring(0, Math.min(20, walletAddr.length())) + "...");
            ijcPanel.add(addrLabel, BorderLayout.NORTH);
        } else {
            JLabel noWallet = new JLabel("No IJC wallet connected");
            noWallet.setForeground(Color.GRAY);
            ijcPanel.add(noWallet, BorderLayout.NORTH);
        }
        
        JButton connectIJC = new JButton("Connect IJC Wallet");
        connectIJC.addActionListener(e -> {
            // showInputDialog returns null on Cancel. That case and a whitespace-only entry are
            // both ignored below.
            String addr = JOptionPane.showInputDialog(this, "Enter your IJC wallet address:");
            if (addr != null && !addr.trim().isEmpty()) {
                // The trimmed address is written to both stores, so the wallet manager and the
                // saved setting hold the same string.
                walletManager.setIJCWalletAddress(addr.trim());
                settingsManager.setSetting("ijcWalletAddress", addr.trim());
                // After this message the tab at position 1 is replaced. That position has to
                // remain the Wallet tab for the refresh to land on it.
                JOptionPane.showMessageDialog(this, "Wallet connected!");
                // Refresh this tab
                tabbedPane.setComponentAt(1, createWalletTab());
            }
        });
        ijcPanel.add(connectIJC, BorderLayout.CENTER);
        panel.add(ijcPanel, BorderLayout.NORTH);
        
        // Other wallets section
        JPanel externalPanel = new JPanel(new BorderLayout(5, 5));
        externalPanel.setBorder(BorderFactory.createTitledBorder("External Wallets"));
        
        String[] walletTypes = {"MetaMask", "WalletConnect", "CoinBase", "Phantom", "Trust Wallet"};
        JComboBox<String> walletCombo = new JComboBox<>(walletTypes);
        externalPanel.add(walletCombo, BorderLayout.NORTH);
        
        JButton connectExternal = new JButton("Connect External Wallet");
        connectExternal.addActionListener(e -> {
            String selected = (String) walletCombo.getSelectedItem();
            // This would integrate with Web3 wallet APIs
            JOptionPane.showMessageDialog(this, 
                "Connecting to " + selected + "...\n\nThis feature requires Web3 integration.",
                "Connect Wallet", JOptionPane.INFORMATION_MESSAGE);
        });
        externalPanel.add(connectExternal, BorderLayout.CENTER);
        panel.add(externalPanel, BorderLayout.CENTER);
        
        return panel;
    }
    
    /**
     * Builds the password vault view. Two local Runnables are shared by all six button handlers:
     * refreshList rebuilds the rows and the header count from the vault state, and updateButtons
     * shows, hides or enables the buttons to match that state. Every handler that changes vault
     * state calls refreshList first and updateButtons second. The initial run at the end can
     * auto-unlock the vault while the dialog is still being built.
     */
    private JPanel createPasswordsTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));

        JLabel statusLabel = new JLabel(
            "<html><b>Password Manager</b> — LMNA3.2 Encryption</html>");
        statusLabel.setFont(new Font("SansSerif", Font.BOLD, 13));
        panel.add(statusLabel, BorderLayout.NORTH);

        // Password list (no revealed text — only site/username visible)
        DefaultListModel<String> model = new DefaultListModel<>();
        // The View and Delete handlers read this list's selected index and use it as a position in
        // getAllCredentials.
        final JList<String> passwordList = new JList<>(model);
        passwordList.setFont(new Font("Monospaced", Font.PLAIN, 12));
        JScrollPane scrollPane = new JScrollPane(passwordList);
        panel.add(scrollPane, BorderLayout.CENTER);

        // Helper to refresh list
        // Rebuilds the list from the vault state. Each list row maps by position to
        // getAllCredentials(), and View and Delete depend on that. When the vault is locked,
        // missing or empty, one or two placeholder rows are shown instead. The checks run in this
        // order: no manager, then auto-unlock when possible, then an existing but locked vault,
        // then no vault at all.
        Runnable refreshList = () -> {
            // Clears the rows first, so placeholder rows and credential rows never appear
            // together.
            model.clear();
            if (passwordManager == null) {
                model.addElement("[Password Manager not available]");
                return;
            }
            if (!passwordManager.isUnlocked()) {
                // If auto-unlock succeeds, control falls through to list the credentials, just as
                // it does for a vault that was already unlocked.
                if (passwordManager.canAutoUnlock()) {
                    // Try auto-unlock
                    boolean unlocked = passwordManager.autoUnlock();
                    if (!unlocked) {
                        model.addElement("[Vault locked - auto-unlock failed]");
                        model.addElement("Click 'Unlock' to enter your master password");
                        return;
                    }
                } else if (passwordManager.vaultExists()) {
                    model.addElement("[Vault locked - enter master password to view]");
                    model.addElement("Click 'Unlock' to unlock the vault");
                    return;
                } else {
                    model.addElement("[No password vault exists yet]");
                    model.addElement("Click 'Create Vault' to set up a master password");
                    return;
                }
            }
            // Only reached when the vault is unlocked, either from the start or by the auto-unlock
            // just above.
            List<SmartPasswordManager.SavedCredential> creds = passwordManager.getAllCredentials();
            if (creds.isEmpty()) {
                model.addElement("[No saved passwords yet]");
            } else {
                for (SmartPasswordManager.SavedCredential cred : creds) {
                    // Show only site and username — password is hidden until View is clicked
                    String username = passwordManager.getUsername(cred.id);
                    // A row looks like "siteA  -  bob  ........", with two spaces on each side of
                    // the hyphen and a fixed run of dots in place of the password.
                    String display = cred.siteName + "  -  " +
                        (username != null ? username : "(no username)") + "  ........";
                    model.addElement(display);
                }
            }
            // The header count is rewritten on every unlocked refresh, so deleting the last
            // credential shows 0. The Lock handler resets it separately, because a locked refresh
            // returns before this.
            statusLabel.setText("<html><b>Password Manager</b> - " + creds.size() + " credential(s) saved - LMNA3.2 Encryption</html>");
        };

        // Action buttons
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 5));
        final JButton unlockBtn = new JButton("Unlock");
        final JButton createBtn = new JButton("Create Vault");
        final JButton viewBtn = new JButton("View");
        final JButton addBtn = new JButton("Add");
        final JButton deleteBtn = new JButton("Delete");
        final JButton lockBtn = new JButton("Lock");

        // Function to update button states based on vault status
        Runnable updateButtons = () -> {
            // With no manager, both flags are false. Only Create Vault is then visible, and its
            // handler returns at once.
            boolean unlocked = passwordManager != null && passwordManager.isUnlocked();
            boolean vaultExists = passwordManager != null && passwordManager.vaultExists();
            
            // Unlock and Create are never shown together. A locked existing vault shows Unlock
            // only, a missing vault shows Create only, and an unlocked vault hides both and shows
            // Lock.
            unlockBtn.setVisible(!unlocked && vaultExists);
            createBtn.setVisible(!unlocked && !vaultExists);
            // View, Add and Delete stay in the layout but are disabled while locked, whereas
            // Unlock, Create and Lock are hidden or shown instead.
            viewBtn.setEnabled(unlocked);
            addBtn.setEnabled(unlocked);
            deleteBtn.setEnabled(unlocked);
            lockBtn.setVisible(unlocked);
        };

        buttons.add(unlockBtn);
        buttons.add(createBtn);
        buttons.add(viewBtn);
        buttons.add(addBtn);
        buttons.add(deleteBtn);
        buttons.add(lockBtn);
        panel.add(buttons, BorderLayout.SOUTH);

        // Unlock button
        unlockBtn.addActionListener(e -> {
            // Returns early so that a null manager never reaches the password prompt.
            if (passwordManager == null) return;
            JPasswordField masterField = new JPasswordField();
            int result = JOptionPane.showConfirmDialog(this,
                new Object[]{"Enter master password:", masterField},
                "Unlock Password Vault", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result == JOptionPane.OK_OPTION) {
                // getPassword returns a char array, which is turned into a String for the unlock
                // and auto-unlock calls.
                String masterPwd = new String(masterField.getPassword());
                if (passwordManager.unlock(masterPwd)) {
                    // Also enable auto-unlock for next time
                    if (!passwordManager.canAutoUnlock()) {
                        passwordManager.enableAutoUnlock(masterPwd);
                    }
                    // The list is rebuilt before the buttons are updated, so both reflect the
                    // newly unlocked vault.
                    refreshList.run();
                    updateButtons.run();
                } else {
                    // A false result from unlock covers both a wrong password and an unreadable
                    // vault, so the message names both.
                    JOptionPane.showMessageDialog(this, "Incorrect password or vault corrupted.", "Unlock Failed", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // Create button (for new users)
        createBtn.addActionListener(e -> {
            // Returns early so that a null manager never reaches the create prompt.
            if (passwordManager == null) return;
            JPasswordField createField = new JPasswordField();
            JPasswordField confirmField = new JPasswordField();
            JPanel createPanel = new JPanel(new GridLayout(4, 1));
            createPanel.add(new JLabel("Create a master password:"));
            createPanel.add(createField);
            createPanel.add(new JLabel("Confirm master password:"));
            createPanel.add(confirmField);
            int result = JOptionPane.showConfirmDialog(this, createPanel, "Create Password Vault", 
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result == JOptionPane.OK_OPTION) {
                String p1 = new String(createField.getPassword());
                String p2 = new String(confirmField.getPassword());
                // The empty check comes before the match check, so two empty fields report "cannot
                // be empty" instead of passing as a match.
                if (p1.isEmpty()) {
                    JOptionPane.showMessageDialog(this, "Password cannot be empty.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                if (!p1.equals(p2)) {
                    JOptionPane.showMessageDialog(this, "Passwords do not match.", "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
                // On success, auto-unlock is enabled with the same password. The refresh then
                // lists whatever the vault holds after initialize, or a placeholder if it is still
                // locked.
                if (passwordManager.initialize(p1)) {
                    // Enable auto-unlock for future sessions
                    passwordManager.enableAutoUnlock(p1);
                    refreshList.run();
                    updateButtons.run();
                } else {
                    JOptionPane.showMessageDialog(this, "Failed to create vault.", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });

        // View button - shows password only after explicit request
        viewBtn.addActionListener(e -> {
            // The button is disabled while locked, but the state is checked again because the
            // vault can change between refreshes.
            if (passwordManager == null || !passwordManager.isUnlocked()) return;
            // The selected row number is used as a position in getAllCredentials. This holds
            // because refreshList built the rows in that same order.
            int idx = passwordList.getSelectedIndex();
            if (idx < 0) {
                JOptionPane.showMessageDialog(this, "Select a password entry to view.", "View", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            List<SmartPasswordManager.SavedCredential> creds = passwordManager.getAllCredentials();
            // An unlocked but empty vault shows the single row "[No saved passwords yet]".
            // Selecting it gives position 0 against a list of size 0, so the handler returns
            // without any message.
            if (idx >= creds.size()) return;
            SmartPasswordManager.SavedCredential cred = creds.get(idx);
            String username = passwordManager.getUsername(cred.id);
            // The password is fetched only here, when the user asks for it; the list rows never
            // contain it.
            String password = passwordManager.getPassword(cred.id);
            
            // Show password in a dialog (not in the list)
            JOptionPane.showMessageDialog(this,
                "<html><b>" + DictionaryPopup.escapeHtml(cred.siteName) + "</b><br><br>" +
                "URL: " + DictionaryPopup.escapeHtml(cred.siteUrl) + "<br>" +
                "Username: " + (username != null ? DictionaryPopup.escapeHtml(username) : "N/A") + "<br>" +
                "Password: " + (password != null ? DictionaryPopup.escapeHtml(password) : "N/A") + "<br><br>" +
                "Added: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(cred.addedDate)) + "<br>" +
                "Last used: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(cred.lastUsedDate)) + "<br>" +
                "Use count: " + cred.useCount + "</html>",
                "Credential Details", JOptionPane.INFORMATION_MESSAGE);
        });

        // Add button
        addBtn.addActionListener(e -> {
            // Returns early if the manager is missing or the vault is locked.
            if (passwordManager == null || !passwordManager.isUnlocked()) return;
            JTextField siteField = new JTextField(25);
            JTextField userField = new JTextField(25);
            JPasswordField passField = new JPasswordField(25);
            JPanel addPanel = new JPanel(new GridLayout(3, 2, 5, 5));
            addPanel.add(new JLabel("Site URL:"));
            addPanel.add(siteField);
            addPanel.add(new JLabel("Username:"));
            addPanel.add(userField);
            addPanel.add(new JLabel("Password:"));
            addPanel.add(passField);
            int result = JOptionPane.showConfirmDialog(this, addPanel, "Add New Password",
                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            if (result == JOptionPane.OK_OPTION) {
                // The site and username are trimmed, but the password is kept exactly as typed,
                // including any leading or trailing spaces.
                String site = siteField.getText().trim();
                String user = userField.getText().trim();
                String pass = new String(passField.getPassword());
                // All three fields are required. If any is empty, the entry is dropped without a
                // message.
                if (!site.isEmpty() && !user.isEmpty() && !pass.isEmpty()) {
                    // The same site string goes in as both of the first two arguments, and the
                    // last two arguments are null.
                    passwordManager.saveCredential(site, site, user, pass, null, null);
                    // Only the list is refreshed, because adding an entry does not change the
                    // locked or unlocked state that the buttons follow.
                    refreshList.run();
                }
            }
        });

        // Delete button
        deleteBtn.addActionListener(e -> {
            // Returns early if the manager is missing or the vault is locked.
            if (passwordManager == null || !passwordManager.isUnlocked()) return;
            int idx = passwordList.getSelectedIndex();
            if (idx < 0) {
                JOptionPane.showMessageDialog(this, "Select a password entry to delete.", "Delete", JOptionPane.INFORMATION_MESSAGE);
                return;
            }
            List<SmartPasswordManager.SavedCredential> creds = passwordManager.getAllCredentials();
            // This is the same bounds check as in View, so selecting the "[No saved passwords
            // yet]" row does nothing.
            if (idx >= creds.size()) return;
            SmartPasswordManager.SavedCredential cred = creds.get(idx);
            int confirm = JOptionPane.showConfirmDialog(this,
                "Delete saved password for " + cred.siteName + "?",
                "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (confirm == JOptionPane.YES_OPTION) {
                // The credential is removed by id, and the list is rebuilt so that row positions
                // line up with getAllCredentials again.
                passwordManager.removeCredential(cred.id);
                refreshList.run();
            }
        });

        // Lock button
        lockBtn.addActionListener(e -> {
            // With no manager there is nothing to lock, so the handler returns.
            if (passwordManager == null) return;
            passwordManager.lock();
            refreshList.run();
            updateButtons.run();
            statusLabel.setText("<html><b>Password Manager</b> - Vault locked - LMNA3.2 Encryption</html>");
        });

        // The refresh runs before updateButtons, so any auto-unlock it performs is already
        // reflected in the first button states.
        refreshList.run();
        updateButtons.run();
        return panel;
    }
    
    /**
     * Shows the history list read once from the settings as a tree of month, day and visit nodes.
     * Months and days appear in the order they are first met in that list, because both maps keep
     * insertion order. Clicking a folder toggles it, and double-clicking a visit loads its URL in
     * the browser.
     */
    private JPanel createHistoryTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel title = new JLabel("Browsing History (Grouped by Month)");
        title.setFont(new Font("SansSerif", Font.BOLD, 14));
        panel.add(title, BorderLayout.NORTH);
        
        List<SettingsManager.HistoryEntry> history = settingsManager.getHistory();
        
        // Create tree structure for grouping
        DefaultMutableTreeNode root = new DefaultMutableTreeNode("History");
        // The month key is the full month name plus a four-digit year, and the day key is the
        // weekday, month name and day of month. All three formats use the default locale and time
        // zone.
        SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
        SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm a");
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM d");
        
        // Group by month, then by day
        Map<String, DefaultMutableTreeNode> monthNodes = new LinkedHashMap<>();
        // The outer map is only used for lookups, so a plain HashMap is enough. The order shown
        // comes from monthNodes and from the order nodes are added to the tree.
        Map<String, Map<String, DefaultMutableTreeNode>> dayNodes = new HashMap<>();
        
        for (SettingsManager.HistoryEntry entry : history) {
            // A new Calendar is made for each entry, so visits are grouped by local date in the
            // default time zone.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(entry.timestamp);
            
            String monthKey = monthFormat.format(cal.getTime());
            // The day key has no year in it. It is stored under its month's map, and the month key
            // does include the year, so the same date in two different years never shares a node.
            String dayKey = dateFormat.format(cal.getTime());
            String timeStr = timeFormat.format(cal.getTime());
            
            // Get or create month node
            if (!monthNodes.containsKey(monthKey)) {
                DefaultMutableTreeNode monthNode = new DefaultMutableTreeNode(monthKey);
                monthNodes.put(monthKey, monthNode);
                root.add(monthNode);
                dayNodes.put(monthKey, new LinkedHashMap<>());
            }
            
            // Get or create day node
            Map<String, DefaultMutableTreeNode> monthDays = dayNodes.get(monthKey);
            // A day node is created under its month node the first time that date appears.
            if (!monthDays.containsKey(dayKey)) {
                DefaultMutableTreeNode dayNode = new DefaultMutableTreeNode(dayKey);
                monthDays.put(dayKey, dayNode);
                monthNodes.get(monthKey).add(dayNode);
            }
            
            // Add entry node (title + time on same line)
            String displayText = entry.title + " [" + timeStr + "]";
            DefaultMutableTreeNode entryNode = new DefaultMutableTreeNode(
                new HistoryItem(displayText, entry.url, entry.title, timeStr)
            );
            // Each visit is added as a leaf under its day node, in the order it appears in the
            // history list.
            monthDays.get(dayKey).add(entryNode);
        }
        
        JTree historyTree = new JTree(root);
        // The root node is hidden, so month nodes become the top-level rows, each with its own
        // expand handle.
        historyTree.setRootVisible(false);
        historyTree.setShowsRootHandles(true);
        // Folders toggle in the listener below on the first click, so the tree's own double-click
        // toggle is switched off; it would undo that toggle on the second click.
        historyTree.setToggleClickCount(0);
        
        // Expand the first month
        if (root.getChildCount() > 0) {
            // With the root hidden, row 0 is the first month. Expanding it shows that month's day
            // nodes.
            historyTree.expandRow(0);
        }
        
        // Single click: expand/collapse folders, double-click: open page
        historyTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The path is null when the click lands below or beside every row, and such clicks
                // are ignored.
                TreePath path = historyTree.getPathForLocation(e.getX(), e.getY());
                if (path == null) return;
                
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                
                // A double click first arrives as an event with click count 1 and then as one with
                // count 2. On a folder, the first event toggles it and the second is ignored. On a
                // visit, the first event does nothing and the second opens the page.
                if (e.getClickCount() == 1) {
                    // Single click - expand/collapse if it's a folder
                    if (!(node.getUserObject() instanceof HistoryItem)) {
                        if (historyTree.isExpanded(path)) {
                            historyTree.collapsePath(path);
                        } else {
                            historyTree.expandPath(path);
                        }
                    }
                } else if (e.getClickCount() == 2) {
                    // Double-click - open page if it's a history item
                    if (node.getUserObject() instanceof HistoryItem) {
                        HistoryItem item = (HistoryItem) node.getUserObject();
                        if (browser != null) {
                            // The dialog stays open after a page loads from history.
                            browser.loadURL(item.url);
                        }
                    }
                }
            }
        });
        
        panel.add(new JScrollPane(historyTree), BorderLayout.CENTER);
        
        // Buttons
        JPanel buttons = new JPanel(new FlowLayout());
        JButton openBtn = new JButton("Open Selected");
        openBtn.addActionListener(e -> {
            // Uses the current selection rather than a click position, and ignores the button when
            // a folder is selected.
            TreePath path = historyTree.getSelectionPath();
            if (path != null) {
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) path.getLastPathComponent();
                if (node.getUserObject() instanceof HistoryItem) {
                    HistoryItem item = (HistoryItem) node.getUserObject();
                    if (browser != null) {
                        browser.loadURL(item.url);
                    }
                }
            }
        });
        
        JButton clearBtn = new JButton("Clear History");
        clearBtn.addActionListener(e -> {
            int confirm = JOptionPane.showConfirmDialog(this,
                "Clear all browsing history?", "Confirm", JOptionPane.YES_NO_OPTION);
            if (confirm == JOptionPane.YES_OPTION) {
                // The stored history is cleared first, then the tree is emptied. reload is needed
                // because removing children from a node does not notify the tree model.
                settingsManager.clearHistory();
                root.removeAllChildren();
                ((DefaultTreeModel) historyTree.getModel()).reload();
            }
        });
        
        buttons.add(openBtn);
        buttons.add(clearBtn);
        panel.add(buttons, BorderLayout.SOUTH);
        
        return panel;
    }
    
    // Helper class for history items
    private static class HistoryItem {
        String displayText;
        String url;
        String title;
        String time;
        
        HistoryItem(String displayText, String url, String title, String time) {
            this.displayText = displayText;
            this.url = url;
            this.title = title;
            this.time = time;
        }
        
        @Override
        public String toString() {
            return displayText;
        }
    }
    
    /**
     * Lists the stored bookmarks as "title - url" rows built once. Add appends to both the
     * settings and the list, and Delete removes the same index from both. This works only while
     * the row order matches the order returned by getBookmarks.
     */
    private JPanel createBookmarksTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel title = new JLabel("Bookmarks");
        title.setFont(new Font("SansSerif", Font.BOLD, 14));
        panel.add(title, BorderLayout.NORTH);
        
        List<SettingsManager.Bookmark> bookmarks = settingsManager.getBookmarks();
        DefaultListModel<String> model = new DefaultListModel<>();
        for (SettingsManager.Bookmark bm : bookmarks) {
            model.addElement(bm.title + " - " + bm.url);
        }
        
        JList<String> bookmarkList = new JList<>(model);
        panel.add(new JScrollPane(bookmarkList), BorderLayout.CENTER);
        
        // Buttons
        JPanel buttons = new JPanel(new FlowLayout());
        JButton addBtn = new JButton("Add Current Page");
        addBtn.addActionListener(e -> {
            if (browser != null) {
                // Reads the URL of the page the browser shows at the moment of the click.
                String url = browser.getURL();
                // The URL is offered as the default name
                String bookmarkName = JOptionPane.showInputDialog(this, "Bookmark name:", url);
                if (bookmarkName != null && !bookmarkName.trim().isEmpty()) {
                    settingsManager.addBookmark(bookmarkName.trim(), url);
                    // The row uses the same "name - url" form as the rows built above, so Open can
                    // split it the same way.
                    model.addElement(bookmarkName + " - " + url);
                }
            }
        });
        
        JButton openBtn = new JButton("Open");
        openBtn.addActionListener(e -> {
            String selected = bookmarkList.getSelectedValue();
            if (selected != null && browser != null) {
                // Extract URL from selection (the title itself may contain " - ")
                String url = selected.substring(selected.lastIndexOf(" - ") + 3);
                browser.loadURL(url);
                // The dialog is closed after a bookmark is opened.
                dispose();
            }
        });
        
        JButton deleteBtn = new JButton("Delete");
        deleteBtn.addActionListener(e -> {
            int idx = bookmarkList.getSelectedIndex();
            if (idx >= 0) {
                // The list index is used as the position in the stored bookmarks, then the same
                // row is removed from the view.
                settingsManager.removeBookmark(idx);
                model.remove(idx);
            }
        });
        
        buttons.add(addBtn);
        buttons.add(openBtn);
        buttons.add(deleteBtn);
        panel.add(buttons, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Deletes whichever of four data kinds are checked, after a single confirmation. History and
     * cache are checked by default; bookmarks and passwords are not.
     */
    private JPanel createDataTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel title = new JLabel("<html><b>Delete Browser Data</b><br><br>" +
            "This will permanently delete your browsing data. This action cannot be undone.</html>");
        panel.add(title, BorderLayout.NORTH);
        
        JPanel options = new JPanel(new GridLayout(4, 1, 5, 5));
        options.setBorder(BorderFactory.createTitledBorder("Select data to delete"));
        
        JCheckBox historyCheck = new JCheckBox("Browsing History", true);
        JCheckBox bookmarksCheck = new JCheckBox("Bookmarks", false);
        JCheckBox passwordsCheck = new JCheckBox("Saved Passwords", false);
        JCheckBox cacheCheck = new JCheckBox("Cache and Cookies", true);
        
        options.add(historyCheck);
        options.add(bookmarksCheck);
        options.add(passwordsCheck);
        options.add(cacheCheck);
        
        panel.add(options, BorderLayout.CENTER);
        
        JButton deleteBtn = new JButton("Delete Selected Data");
        deleteBtn.setForeground(Color.RED);
        deleteBtn.addActionListener(e -> {
            // A locked vault holds no credentials to remove, so nothing is deleted until it is
            // unlocked, rather than reporting saved passwords deleted that are still stored.
            if (passwordsCheck.isSelected() && passwordManager != null && !passwordManager.isUnlocked()) {
                JOptionPane.showMessageDialog(this, "Unlock the password vault in the Passwords tab first.",
                    "Vault Locked", JOptionPane.WARNING_MESSAGE);
                return;
            }
            // The confirmation comes after the vault check, so a locked vault with passwords
            // checked never reaches this prompt.
            int confirm = JOptionPane.showConfirmDialog(this,
                "Are you sure you want to delete the selected data?\nThis cannot be undone!",
                "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            
            if (confirm == JOptionPane.YES_OPTION) {
                if (historyCheck.isSelected()) {
                    settingsManager.clearHistory();
                }
                if (bookmarksCheck.isSelected()) {
                    // Bookmarks are removed by clearing the list object returned by getBookmarks.
                    settingsManager.getBookmarks().clear();
                }
                // With no password manager, the passwords option is skipped without a message.
                if (passwordsCheck.isSelected() && passwordManager != null) {
                    // Each credential in the vault's list is removed by its id.
                    for (SmartPasswordManager.SavedCredential cred : passwordManager.getAllCredentials()) {
                        passwordManager.removeCredential(cred.id);
                    }
                }
                if (cacheCheck.isSelected() && browser != null) {
                    // Cookies are deleted through the global cookie manager, and then the cache is
                    // cleared through a DevTools network method. Both happen only when a browser
                    // is present.
                    CefCookieManager.getGlobalManager().deleteCookies("", "");
                    browser.getDevToolsClient().executeDevToolsMethod("Network.clearBrowserCache");
                }
                JOptionPane.showMessageDialog(this, "Data deleted successfully!");
            }
        });
        
        panel.add(deleteBtn, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Builds the card vault view from the vault state at build time. Unlock, Add and Delete each
     * replace this tab at position 3 with a freshly built copy, so the rows and their order always
     * come from a new getAllCards call. When the vault is locked or missing, a single message row
     * is shown, and View and Delete guard against selecting it.
     */
    private JPanel createCreditCardsTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel title = new JLabel("<html><b>Credit Card Vault</b><br><small>Secured with LMNA3.2 Encryption</small></html>");
        title.setFont(new Font("SansSerif", Font.BOLD, 14));
        panel.add(title, BorderLayout.NORTH);
        
        // List of saved cards
        DefaultListModel<String> model = new DefaultListModel<>();
        if (cardVault != null && cardVault.isUnlocked()) {
            for (CreditCardVault.CreditCard card : cardVault.getAllCards()) {
                // Each row shows the nickname and a masked form of the card number, which is
                // fetched from the vault by id.
                model.addElement(card.nickname + " - " + CreditCardVault.CreditCard.maskNumber(cardVault.getCardNumber(card.id)));
            }
        } else {
            model.addElement("Vault is locked. Enter master password to unlock.");
        }
        
        JList<String> cardList = new JList<>(model);
        panel.add(new JScrollPane(cardList), BorderLayout.CENTER);
        
        // Buttons
        JPanel buttons = new JPanel(new FlowLayout());
        
        JButton unlockBtn = new JButton("Unlock Vault");
        unlockBtn.addActionListener(e -> {
            JPasswordField masterField = new JPasswordField();
            int choice = JOptionPane.showConfirmDialog(this, new Object[]{"Enter master password:", masterField},
                "Unlock Credit Card Vault", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
            // Cancel gives a null password, which skips the unlock attempt, as does a missing
            // vault.
            String password = choice == JOptionPane.OK_OPTION ? new String(masterField.getPassword()) : null;
            if (password != null && cardVault != null) {
                // On success, the tab at position 3 is rebuilt, so the new panel lists the cards
                // now readable in the unlocked vault.
                if (cardVault.unlock(password)) {
                    JOptionPane.showMessageDialog(this, "Vault unlocked!");
                    // Refresh the tab
                    tabbedPane.setComponentAt(3, createCreditCardsTab());
                } else {
                    JOptionPane.showMessageDialog(this, "Failed to unlock. Wrong password?", "Error", JOptionPane.ERROR_MESSAGE);
                }
            }
        });
        
        JButton addBtn = new JButton("Add Card");
        addBtn.addActionListener(e -> {
            // Adding a card requires an unlocked vault; otherwise a warning is shown.
            if (cardVault == null || !cardVault.isUnlocked()) {
                JOptionPane.showMessageDialog(this, "Please unlock the vault first.", "Locked", JOptionPane.WARNING_MESSAGE);
                return;
            }
            
            JTextField nameField = new JTextField(20);
            JTextField numberField = new JTextField(20);
            JTextField monthField = new JTextField(2);
            JTextField yearField = new JTextField(4);
            JTextField cvvField = new JTextField(4);
            JTextField nickField = new JTextField(20);
            
            JPanel cardPanel = new JPanel(new GridLayout(6, 2, 5, 5));
            cardPanel.add(new JLabel("Cardholder Name:"));
            cardPanel.add(nameField);
            cardPanel.add(new JLabel("Card Number:"));
            cardPanel.add(numberField);
            cardPanel.add(new JLabel("Expiry Month (MM):"));
            cardPanel.add(monthField);
            cardPanel.add(new JLabel("Expiry Year (YYYY):"));
            cardPanel.add(yearField);
            cardPanel.add(new JLabel("CVV:"));
            cardPanel.add(cvvField);
            cardPanel.add(new JLabel("Nickname (optional):"));
            cardPanel.add(nickField);
            
            int result = JOptionPane.showConfirmDialog(this, cardPanel, "Add Credit Card", JOptionPane.OK_CANCEL_OPTION);
            if (result == JOptionPane.OK_OPTION) {
                // Every non-digit is removed from the number, so "1234 5678-9012" is passed as
                // "123456789012". The other fields are passed exactly as typed, without trimming.
                CreditCardVault.CreditCard addedCard = cardVault.addCard(
                    nameField.getText(),
                    numberField.getText().replaceAll("[^0-9]", ""),
                    monthField.getText(),
                    yearField.getText(),
                    cvvField.getText(),
                    nickField.getText()
                );
                // A null result means the vault did not add the card. No message is shown in that
                // case, and the tab is left unchanged.
                if (addedCard != null) {
                    JOptionPane.showMessageDialog(this, "Card added: " + addedCard.nickname);
                    tabbedPane.setComponentAt(3, createCreditCardsTab());
                }
            }
        });
        
        JButton viewBtn = new JButton("View Details");
        viewBtn.addActionListener(e -> {
            // The selection is checked before the vault state. This means the locked-message row,
            // at position 0, reaches the lock check and gets the unlock warning.
            int idx = cardList.getSelectedIndex();
            if (idx < 0) {
                JOptionPane.showMessageDialog(this, "Select a card first.");
                return;
            }
            if (cardVault == null || !cardVault.isUnlocked()) {
                JOptionPane.showMessageDialog(this, "Please unlock the vault first.", "Locked", JOptionPane.WARNING_MESSAGE);
                return;
            }
            List<CreditCardVault.CreditCard> cards = cardVault.getAllCards();
            if (idx < cards.size()) {
                CreditCardVault.CreditCard card = cards.get(idx);
                // The full number and CVV are fetched by id only at this point, when the details
                // are shown.
                String number = cardVault.getCardNumber(card.id);
                String cvv = cardVault.getCVV(card.id);
                JOptionPane.showMessageDialog(this, 
                    "Card: " + card.nickname + "\n" +
                    "Type: " + card.cardType + "\n" +
                    "Number: " + number + "\n" +
                    "Expires: " + card.expiryMonth + "/" + card.expiryYear + "\n" +
                    "CVV: " + cvv,
                    "Card Details", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        
        JButton deleteBtn = new JButton("Delete");
        deleteBtn.addActionListener(e -> {
            int idx = cardList.getSelectedIndex();
            // A missing selection or a locked vault makes Delete do nothing, with no message.
            if (idx >= 0 && cardVault != null && cardVault.isUnlocked()) {
                List<CreditCardVault.CreditCard> cards = cardVault.getAllCards();
                if (idx < cards.size()) {
                    int confirm = JOptionPane.showConfirmDialog(this, 
                        "Delete " + cards.get(idx).nickname + "?", 
                        "Confirm Delete", JOptionPane.YES_NO_OPTION);
                    if (confirm == JOptionPane.YES_OPTION) {
                        // The card is removed by id, and then the whole tab is rebuilt so the rows
                        // match the vault again.
                        cardVault.removeCard(cards.get(idx).id);
                        tabbedPane.setComponentAt(3, createCreditCardsTab());
                    }
                }
            }
        });
        
        buttons.add(unlockBtn);
        buttons.add(addBtn);
        buttons.add(viewBtn);
        buttons.add(deleteBtn);
        panel.add(buttons, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Shows the download folder in a read-only field. Both Browse and Reset save the new path
     * through the settings manager and copy it into the field, so the field always shows the last
     * path saved from this tab.
     */
    private JPanel createDownloadsTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel title = new JLabel("<html><b>Download Settings</b><br><br>" +
            "Configure where files are saved when downloading.</html>");
        panel.add(title, BorderLayout.NORTH);
        
        JPanel content = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        gbc.gridx = 0; gbc.gridy = 0;
        content.add(new JLabel("Download Folder:"), gbc);
        
        // Weight 1 gives the text field all the extra width. It is set back to 0 for the button in
        // the next column.
        gbc.gridx = 1; gbc.weightx = 1.0;
        JTextField folderField = new JTextField(settingsManager.getDownloadFolder());
        folderField.setColumns(30);
        folderField.setEditable(false);
        content.add(folderField, gbc);
        
        gbc.gridx = 2; gbc.weightx = 0;
        JButton browseBtn = new JButton("Browse...");
        browseBtn.addActionListener(e -> {
            // The chooser opens at the current download folder.
            JFileChooser chooser = new JFileChooser(settingsManager.getDownloadFolder());
            // Only directories can be picked, so the approved selection is always a folder path.
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            chooser.setDialogTitle("Select Download Folder");
            
            int result = chooser.showOpenDialog(this);
            if (result == JFileChooser.APPROVE_OPTION) {
                String selectedPath = chooser.getSelectedFile().getAbsolutePath();
                settingsManager.setDownloadFolder(selectedPath);
                folderField.setText(selectedPath);
                JOptionPane.showMessageDialog(this, 
                    "Download folder updated to:\n" + selectedPath, 
                    "Settings Saved", JOptionPane.INFORMATION_MESSAGE);
            }
        });
        content.add(browseBtn, gbc);
        
        // The reset button spans all three columns of the second row.
        gbc.gridx = 0; gbc.gridy = 1; gbc.gridwidth = 3;
        JButton resetBtn = new JButton("Reset to Default (Downloads folder)");
        resetBtn.addActionListener(e -> {
            // The default is the user's home directory followed by Downloads. For a home of
            // /home/u, that gives /home/u/Downloads. The folder is not checked to exist.
            String defaultPath = System.getProperty("user.home") + File.separator + "Downloads";
            settingsManager.setDownloadFolder(defaultPath);
            folderField.setText(defaultPath);
            JOptionPane.showMessageDialog(this, 
                "Download folder reset to default:\n" + defaultPath, 
                "Settings Reset", JOptionPane.INFORMATION_MESSAGE);
        });
        content.add(resetBtn, gbc);
        
        panel.add(content, BorderLayout.CENTER);
        
        JLabel info = new JLabel("<html><i>Files will automatically save to this folder " +
            "without prompting.</i></html>");
        panel.add(info, BorderLayout.SOUTH);
        
        return panel;
    }
    
    /**
     * Sends the current page to the browser's print function. The PDF button only shows a message
     * pointing to the print dialog.
     */
    private JPanel createPrintTab() {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        
        JLabel title = new JLabel("<html><b>Print Page</b><br><br>" +
            "Print the current page or save as PDF.</html>");
        panel.add(title, BorderLayout.NORTH);
        
        JPanel options = new JPanel(new GridLayout(2, 1, 10, 10));
        
        JButton printBtn = new JButton("🖨️ Print Current Page");
        printBtn.addActionListener(e -> {
            if (browser != null) {
                // Printing is skipped without a message when there is no browser.
                browser.print();
            }
        });
        
        JButton pdfBtn = new JButton("📄 Save as PDF");
        pdfBtn.addActionListener(e -> {
            JOptionPane.showMessageDialog(this, 
                "PDF export requires additional setup.\nFor now, use Print and select 'Save as PDF'.",
                "PDF Export", JOptionPane.INFORMATION_MESSAGE);
        });
        
        options.add(printBtn);
        options.add(pdfBtn);
        
        panel.add(options, BorderLayout.CENTER);
        
        return panel;
    }
}
