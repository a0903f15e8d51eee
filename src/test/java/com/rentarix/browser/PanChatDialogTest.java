/*
 * Feeds page loads straight into a PanAPI, asks it questions through PanChatDialog, and checks the
 * transcript text each message adds.
 */
package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.rentarix.pan.PanAPI;

import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Pan's answers, asked through the chat dialog, from the pages the browser reported. */
class PanChatDialogTest {
    private final PanAPI pan = new PanAPI();
    private PanChatDialog chat;

    @AfterEach
    void closeWindows() {
        disposeAllWindows();
    }

    private void visit(String... urls) {
        for (String url : urls) pan.observePageLoad(url);
    }

    /** Sends the message through the dialog and returns Pan's answer. */
    private String ask(String message) {
        // Built on first use with no owner, so one dialog serves every question in a test.
        if (chat == null) chat = onEdtGet(() -> new PanChatDialog(null, pan));
        JTextArea transcript = find(chat, JTextArea.class, a -> true);
        // Only the text added after this point is returned, which isolates one exchange.
        String before = onEdtGet(transcript::getText);
        onEdt(() -> find(chat, JTextField.class, f -> true).setText(message));
        click(chat, "Send");
        return onEdtGet(transcript::getText).substring(before.length());
    }

    @Test
    void statisticsCountPagesAndSites() {
        visit("http://a.test/1", "http://a.test/2", "https://b.test/");
        String answer = ask("Show my statistics");
        // Three pages on two hosts; only the prefix is checked, as the seconds vary.
        assertTrue(answer.startsWith("You: Show my statistics\nPan: Session statistics: 3 page(s) loaded, "
            + "2 distinct site(s), session length 0 min "), answer);
    }

    @Test
    void suggestionNamesTheMostVisitedSite() {
        // With no pages observed, the suggestion asks the user to browse first.
        assertTrue(ask("suggestions?").contains("No pages loaded yet"));
        visit("https://b.test/", "http://a.test/1", "http://a.test/2");
        // a.test has two pages against one for b.test.
        assertTrue(ask("suggestions?").contains("Your most visited site is a.test (2 page(s))"));
    }

    @Test
    void securityReportsPlainHttpPages() {
        visit("https://b.test/");
        assertTrue(ask("security").contains("no page in this session was loaded over plain http"));
        visit("http://a.test/1", "http://c.test/");
        // The https page is left out, and hosts are listed in the order first seen.
        assertTrue(ask("security").contains("2 page(s) loaded over plain http, without encryption, from a.test, c.test."));
    }

    @Test
    void otherQuestionsGetTheTopicsAndEmptyMessagesSendNothing() {
        assertTrue(ask("hello").contains("Pan: I can answer about your session statistics"));
        // A blank message adds nothing to the transcript.
        assertEquals("", ask("   "));
    }
}
