/*
 * Builds a modal Swing dialog that collects a username and password, hands them to
 * SpikeCredentials for storage, and then has SpikeCredentials push the stored values into
 * SpikeGenerator. The constructor creates the widgets, lays them out and only then pre-fills the
 * username from storage. That order matters because the fill writes into fields and the status
 * label that must already exist. Save and clear report their outcome only through the status
 * label. A successful save sets a flag that showDialog reads once the modal dialog has closed.
 */
package com.rentarix.browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Dialog for "Prime The Spike" - RentaRix credential entry and activation.
 */
public class SpikeAuthDialog extends JDialog {
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JButton saveButton;
    private JButton clearButton;
    private JButton cancelButton;
    private JLabel statusLabel;
    
    /**
     * Set only by a successful save and never reset, so it stays true even if Clear is pressed
     * before the delayed close; isCredentialsSaved reports it after the dialog is gone.
     */
    private boolean credentialsSaved = false;
    
    public SpikeAuthDialog(Frame parent) {
        // The third argument makes the dialog modal, so setVisible in showDialog blocks until the
        // dialog is hidden or disposed.
        super(parent, "Prime The Spike - RentaRix Authentication", true);
        initComponents();
        layoutComponents();
        // Runs last because it writes into usernameField and statusLabel, which initComponents
        // creates.
        loadExistingCredentials();
    }
    
    private void initComponents() {
        usernameField = new JTextField(30);
        passwordField = new JPasswordField(30);
        
        saveButton = new JButton("Prime The Spike");
        saveButton.setToolTipText("Save credentials and prime the spike");
        saveButton.addActionListener(e -> saveCredentials());
        
        clearButton = new JButton("Clear");
        clearButton.setToolTipText("Remove stored credentials");
        clearButton.addActionListener(e -> clearCredentials());
        
        cancelButton = new JButton("Cancel");
        // Cancel only disposes, so the saved flag stays false unless a save already succeeded.
        cancelButton.addActionListener(e -> dispose());
        
        // A single space gives the label a text height when pack sizes the dialog, so later status
        // messages fit without re-packing the fixed-size window.
        statusLabel = new JLabel(" ");
        statusLabel.setForeground(new Color(100, 150, 100));
        
        // Enter key saves
        passwordField.addActionListener(e -> saveCredentials());
        // Enter in the username field only moves focus; Enter in the password field then runs the
        // same save as the button.
        usernameField.addActionListener(e -> passwordField.requestFocus());
    }
    
    private void layoutComponents() {
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        
        // Header
        JPanel headerPanel = new JPanel(new BorderLayout());
        JLabel titleLabel = new JLabel("⚡ Prime The Spike", JLabel.CENTER);
        titleLabel.setFont(new Font("Arial", Font.BOLD, 18));
        titleLabel.setForeground(new Color(50, 100, 200));
        
        JLabel subtitleLabel = new JLabel(
            "<html><center>Enter your RentaRix credentials to access protected mirrors.<br>" +
            "Your password is encrypted and never stored in plain text.</center></html>",
            JLabel.CENTER
        );
        subtitleLabel.setFont(new Font("Arial", Font.PLAIN, 12));
        
        headerPanel.add(titleLabel, BorderLayout.NORTH);
        headerPanel.add(subtitleLabel, BorderLayout.SOUTH);
        
        // Form panel
        JPanel formPanel = new JPanel(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets = new Insets(5, 5, 5, 5);
        gbc.fill = GridBagConstraints.HORIZONTAL;
        
        // Username
        gbc.gridx = 0; gbc.gridy = 0;
        formPanel.add(new JLabel("Username/Email:"), gbc);
        // The same constraints object is reused for every cell, so each add must reset gridx,
        // gridy and weightx; weightx 1 gives the text fields the spare width while labels keep 0.
        gbc.gridx = 1; gbc.gridy = 0; gbc.weightx = 1;
        formPanel.add(usernameField, gbc);
        
        // Password
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0;
        formPanel.add(new JLabel("Password:"), gbc);
        gbc.gridx = 1; gbc.gridy = 1; gbc.weightx = 1;
        formPanel.add(passwordField, gbc);
        
        // Buttons
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 10, 10));
        buttonPanel.add(saveButton);
        buttonPanel.add(clearButton);
        buttonPanel.add(cancelButton);
        
        // Status
        JPanel statusPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        statusPanel.add(statusLabel);
        
        // Assemble
        mainPanel.add(headerPanel, BorderLayout.NORTH);
        mainPanel.add(formPanel, BorderLayout.CENTER);
        mainPanel.add(buttonPanel, BorderLayout.SOUTH);
        
        // Add status panel to south
        JPanel southPanel = new JPanel(new BorderLayout());
        // Nesting places the status line under the buttons inside mainPanel's single SOUTH slot.
        southPanel.add(buttonPanel, BorderLayout.CENTER);
        southPanel.add(statusPanel, BorderLayout.SOUTH);
        mainPanel.add(southPanel, BorderLayout.SOUTH);
        
        setContentPane(mainPanel);
        // pack must come before setLocationRelativeTo, which centres using the current size; with
        // resizing off, the packed size stays fixed.
        pack();
        setResizable(false);
        setLocationRelativeTo(getParent());
    }
    
    private void loadExistingCredentials() {
        // getStoredUsername decrypts the whole stored record; a null result (nothing stored or a
        // failed load) leaves the form empty and the status blank. The password field is never
        // pre-filled, so saving again needs the password retyped.
        String username = SpikeCredentials.getStoredUsername();
        if (username != null) {
            usernameField.setText(username);
            statusLabel.setText("Credentials loaded for: " + username);
            statusLabel.setForeground(new Color(100, 150, 100));
        }
    }
    
    private void saveCredentials() {
        // Only the username is trimmed; the password is hashed exactly as typed, so a password of
        // only spaces passes the empty check below.
        String username = usernameField.getText().trim();
        String password = new String(passwordField.getPassword());
        
        if (username.isEmpty()) {
            statusLabel.setText("Please enter your username");
            statusLabel.setForeground(Color.RED);
            return;
        }
        
        if (password.isEmpty()) {
            statusLabel.setText("Please enter your password");
            statusLabel.setForeground(Color.RED);
            return;
        }
        
        // Save credentials
        if (SpikeCredentials.saveCredentials(username, password)) {
            // Load into generator
            SpikeCredentials.loadIntoGenerator();
            
            // By now the generator was loaded by re-reading the record just written, so it holds
            // exactly what storage returns rather than the typed values.
            statusLabel.setText("✓ Spike primed for: " + username);
            statusLabel.setForeground(new Color(50, 150, 50));
            // Set before the delayed close so that showDialog reads true once the timer disposes
            // the dialog.
            credentialsSaved = true;
            
            // Clear password field for security
            passwordField.setText("");
            
            // Close dialog after short delay
            Timer timer = new Timer(1500, e -> dispose());
            // The Swing Timer fires on the event dispatch thread; without setRepeats(false) it
            // would fire every 1500 ms. The buttons stay active until it fires.
            timer.setRepeats(false);
            timer.start();
        } else {
            // saveCredentials returns false for any exception it catches while encrypting or
            // writing; the typed password is left in place so the user can retry.
            statusLabel.setText("Failed to save credentials");
            statusLabel.setForeground(Color.RED);
        }
    }
    
    private void clearCredentials() {
        int confirm = JOptionPane.showConfirmDialog(
            this,
            "Remove stored RentaRix credentials?",
            "Clear Credentials",
            JOptionPane.YES_NO_OPTION
        );
        
        // Any answer other than Yes, including closing the confirm box, leaves storage and fields
        // untouched.
        if (confirm == JOptionPane.YES_OPTION) {
            // A failed deletion leaves the credentials stored, so it is reported and nothing clears.
            if (!SpikeCredentials.deleteCredentials()) {
                statusLabel.setText("Failed to clear credentials");
                statusLabel.setForeground(Color.RED);
                return;
            }
            // Reached only after deleteCredentials has also cleared the generator's cached
            // credentials and token.
            usernameField.setText("");
            passwordField.setText("");
            statusLabel.setText("Credentials cleared");
            statusLabel.setForeground(new Color(150, 100, 100));
        }
    }
    
    public boolean isCredentialsSaved() {
        return credentialsSaved;
    }
    
    /**
     * Show a new modal dialog and report whether credentials were saved.
     */
    public static boolean showDialog(Frame parent) {
        // setVisible(true) returns only after Cancel, the window close button or the save timer
        // ends the modal loop, so the flag read next is final.
        SpikeAuthDialog dialog = new SpikeAuthDialog(parent);
        dialog.setVisible(true);
        return dialog.isCredentialsSaved();
    }
}
