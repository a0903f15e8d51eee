package com.rentarix.browser;

import com.rentarix.pan.PanAPI;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * Chat with Pan: a transcript, an input field and a Send button. Enter or Send shows the question
 * and Pan's answer.
 */
public class PanChatDialog extends JDialog {
    private final PanAPI panAPI;
    private final JTextArea transcript = new JTextArea();
    private final JTextField inputField = new JTextField();

    public PanChatDialog(Frame owner, PanAPI panAPI) {
        super(owner, "Pan Chat", false);
        this.panAPI = panAPI;

        transcript.setEditable(false);
        // Keeps the focus in the input field
        transcript.setFocusable(false);
        transcript.setLineWrap(true);
        transcript.setWrapStyleWord(true);
        transcript.setText("Pan: Ask me about your session statistics, UX suggestions or security.\n\n");

        JButton sendButton = new JButton("Send");
        sendButton.addActionListener(e -> send());
        inputField.addActionListener(e -> send());

        JPanel inputPanel = new JPanel(new BorderLayout(5, 5));
        inputPanel.add(inputField, BorderLayout.CENTER);
        inputPanel.add(sendButton, BorderLayout.EAST);

        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(new JScrollPane(transcript), BorderLayout.CENTER);
        panel.add(inputPanel, BorderLayout.SOUTH);
        setContentPane(panel);

        setSize(450, 400);
        setLocationRelativeTo(owner);
    }

    /** Asks topic as if the user had typed it. */
    public void ask(String topic) {
        inputField.setText(topic);
        send();
    }

    private void send() {
        String message = inputField.getText().trim();
        // An empty message sends nothing
        if (message.isEmpty()) return;
        transcript.append("You: " + message + "\n");
        transcript.append("Pan: " + panAPI.ask(message) + "\n\n");
        inputField.setText("");
    }
}
