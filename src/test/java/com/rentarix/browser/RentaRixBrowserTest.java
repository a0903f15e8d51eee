/*
 * Drives the main browser window with CEF replaced by Mockito mocks, and plays CEF's part by
 * calling the handlers the window registered on the mocked client. Setup wires the mock chain from
 * app to client to browser to UI panel, and mocks the static CefMessageRouter.create only while
 * the window is being built. The captured helper recovers a handler by verifying its registration
 * call and capturing the argument; loadPage uses it to simulate a page finishing. Tests then check
 * the side effects: URLs loaded, scripts injected, history and settings files written, request
 * headers set, and dialogs opened from the toolbar.
 */
package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JWindow;

import org.cef.CefApp;
import org.cef.CefClient;
import org.cef.browser.CefBrowser;
import org.cef.browser.CefFrame;
import org.cef.browser.CefMessageRouter;
import org.cef.callback.CefBeforeDownloadCallback;
import org.cef.callback.CefQueryCallback;
import org.cef.handler.CefDisplayHandler;
import org.cef.handler.CefDownloadHandler;
import org.cef.handler.CefLoadHandler;
import org.cef.handler.CefMessageRouterHandler;
import org.cef.handler.CefRequestHandler;
import org.cef.network.CefRequest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/** The main window with Mockito standing in for CEF: its handlers are called as CEF would call them. */
class RentaRixBrowserTest {
    /**
     * Stubbed in openWindow and kept as fields, so tests can verify the calls the window makes on
     * each mock.
     */
    private final CefApp cefApp = mock(CefApp.class);
    private final CefClient client = mock(CefClient.class);
    private final CefBrowser cefBrowser = mock(CefBrowser.class);
    private final CefMessageRouter router = mock(CefMessageRouter.class);
    /**
     * Answers isMain with true and, after loadPage, getURL with the loaded page's URL.
     */
    private final CefFrame mainFrame = mock(CefFrame.class);
    private JFrame frame;
    private JTextField urlField;

    @BeforeEach
    void openWindow() throws Exception {
        resetDataDirectory();
        // Clears any stored Spike credentials, so requests start without the Spike header.
        SpikeCredentials.deleteCredentials();
        when(cefApp.createClient()).thenReturn(client);
        when(client.createBrowser(anyString(), anyBoolean(), anyBoolean())).thenReturn(cefBrowser);
        // The browser's UI component is a real JPanel, so Swing code that receives it gets an
        // actual component instead of a mock.
        when(cefBrowser.getUIComponent()).thenReturn(new JPanel());
        when(mainFrame.isMain()).thenReturn(true);
        // The static mock is only in force inside this try-with-resources, so the router must be
        // created while the window is being constructed; later tests verify calls on this router.
        try (MockedStatic<CefMessageRouter> routers = mockStatic(CefMessageRouter.class)) {
            routers.when(CefMessageRouter::create).thenReturn(router);
            frame = new RentaRixBrowser(cefApp).getFrame();
        }
        // The first text field found in the frame is taken as the address field.
        urlField = find(frame, JTextField.class, f -> true);
    }

    @AfterEach
    void closeWindows() {
        disposeAllWindows();
        // Generator credentials are static state, so they are cleared to keep them out of the next
        // test.
        SpikeGenerator.clearCredentials();
    }

    /**
     * Verifies that the given registration method was called once on the client and returns the
     * handler that was passed. For example, captured(CefLoadHandler.class,
     * CefClient::addLoadHandler) yields the window's load handler.
     */
    private <T> T captured(Class<T> type, java.util.function.BiConsumer<CefClient, T> registration) {
        ArgumentCaptor<T> captor = ArgumentCaptor.forClass(type);
        registration.accept(verify(client), captor.capture());
        return captor.getValue();
    }

    /**
     * Simulates a page load in CEF's order: the title change comes first, then the main frame's
     * URL is stubbed and onLoadEnd fires with HTTP status 200.
     */
    private void loadPage(String url, String title) {
        captured(CefDisplayHandler.class, CefClient::addDisplayHandler).onTitleChange(cefBrowser, title);
        when(mainFrame.getURL()).thenReturn(url);
        captured(CefLoadHandler.class, CefClient::addLoadHandler).onLoadEnd(cefBrowser, mainFrame, 200);
    }

    @Test
    void typedAddressLoadsAndTheTitleShowsInTheFrame() {
        onEdt(() -> {
            urlField.setText("127.0.0.1:8000/index.html");
            urlField.postActionEvent();
        });
        verify(cefBrowser).loadURL("http://127.0.0.1:8000/index.html");
        captured(CefDisplayHandler.class, CefClient::addDisplayHandler).onTitleChange(cefBrowser, "Local Home");
        await("frame title", () -> frame.getTitle().startsWith("Local Home"));
    }

    @Test
    void loadedPageIsRecordedScriptedAndOfferedAgain() {
        loadPage("http://127.0.0.1:8000/first.html", "First Page");

        ArgumentCaptor<String> scripts = ArgumentCaptor.forClass(String.class);
        verify(cefBrowser, times(3)).executeJavaScript(scripts.capture(), eq("http://127.0.0.1:8000/first.html"), eq(0));
        assertTrue(scripts.getAllValues().get(0).contains("passwordDetected:"));
        assertTrue(scripts.getAllValues().get(1).contains("__rentarix_dict_enabled"));
        assertTrue(scripts.getAllValues().get(2).contains("new Typo("));
        // The visit is persisted: a new settings manager reads it back, with its title.
        assertEquals("First Page", new SettingsManager().getHistory().get(0).title);

        // Typing shows the visit under the URL field; Down and Enter load it
        onEdt(() -> {
            urlField.requestFocusInWindow();
            urlField.setText("127.0.0.1:8000/f");
            // A key release with a typed character triggers the suggestion lookup against the
            // history.
            urlField.dispatchEvent(new KeyEvent(urlField, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_F, 'f'));
        });
        // The suggestion popup is taken to be the frame's first owned window.
        JWindow suggestions = (JWindow) frame.getOwnedWindows()[0];
        await("suggestions", suggestions::isShowing);
        assertEquals("http://127.0.0.1:8000/first.html", find(suggestions, JList.class, l -> true).getModel().getElementAt(0));
        onEdt(() -> {
            // Down selects the first suggestion, and the action event then loads that URL instead
            // of the partial text that was typed.
            urlField.dispatchEvent(new KeyEvent(urlField, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DOWN, KeyEvent.CHAR_UNDEFINED));
            urlField.postActionEvent();
        });
        verify(cefBrowser).loadURL("http://127.0.0.1:8000/first.html");

        // Pan was told of the page
        click(frame, "Settings");
        // Pan's chat is reached through Settings; asking it for statistics must count the one page
        // loaded above.
        clickLater(awaitDialog("Settings"), "💬 Open Pan Chat");
        JDialog chat = awaitDialog("Pan Chat");
        onEdt(() -> find(chat, JTextField.class, f -> true).setText("statistics"));
        click(chat, "Send");
        assertTrue(find(chat, JTextArea.class, a -> true).getText().contains("1 page(s) loaded"));
    }

    @Test
    void aboutPagesAreNotRecorded() {
        loadPage("about:blank", "");
        // about: URLs are skipped: no script is injected and nothing is added to the history.
        verify(cefBrowser, never()).executeJavaScript(anyString(), anyString(), anyInt());
        assertTrue(new SettingsManager().getHistory().isEmpty());
    }

    @Test
    void passwordQueryReachesTheSaveOverlay() {
        ArgumentCaptor<CefMessageRouterHandler> captor = ArgumentCaptor.forClass(CefMessageRouterHandler.class);
        // The window registered its router handler with the second argument true and attached the
        // router to the client.
        verify(router).addHandler(captor.capture(), eq(true));
        verify(client).addMessageRouter(router);
        CefMessageRouterHandler handler = captor.getValue();
        CefQueryCallback callback = mock(CefQueryCallback.class);

        // A query made of the passwordDetected: prefix followed by JSON (username, password,
        // selectors, site) is answered with success and brings up the overlay naming the site and
        // the user.
        assertTrue(handler.onQuery(cefBrowser, mainFrame, 1, "passwordDetected:{\"username\":\"alice\",\"password\":\"pw1\","
            + "\"userSelector\":\"#username\",\"passSelector\":null,\"site\":\"127.0.0.1\"}", false, callback));
        verify(callback).success(anyString());
        await("save overlay", () -> java.util.Arrays.stream(java.awt.Window.getWindows()).anyMatch(w -> w.isShowing()
            && !findAll(w, JLabel.class, l -> "Save credentials for 127.0.0.1 (alice)?".equals(l.getText())).isEmpty()));

        CefQueryCallback badCallback = mock(CefQueryCallback.class);
        // Malformed JSON after the prefix is still claimed as handled (true) but answered with
        // failure. A query without the prefix returns false, leaving it for other handlers.
        assertTrue(handler.onQuery(cefBrowser, mainFrame, 2, "passwordDetected:{not json", false, badCallback));
        verify(badCallback).failure(anyInt(), anyString());
        assertFalse(handler.onQuery(cefBrowser, mainFrame, 3, "somethingElse", false, badCallback));
    }

    @Test
    void requestsCarrySpikeHeadersOnceCredentialsAreSet() {
        // Every resource request passes through this handler. Before credentials exist, only a
        // User-Agent containing "RentaRixBrowser/" is set.
        CefRequestHandler requests = captured(CefRequestHandler.class, CefClient::addRequestHandler);
        CefRequest request = mock(CefRequest.class);
        requests.getResourceRequestHandler(cefBrowser, mainFrame, request, true, false, "", null)
            .onBeforeResourceLoad(cefBrowser, mainFrame, request);
        verify(request).setHeaderByName(eq("User-Agent"), contains("RentaRixBrowser/"), eq(true));
        verify(request, never()).setHeaderByName(eq("X-RentaRix-Spike"), anyString(), anyBoolean());

        // Once credentials are stored and loaded into the generator, the next request also gets
        // the X-RentaRix-Spike header, with the overwrite flag set to true.
        SpikeCredentials.saveCredentials("alice", "pw");
        SpikeCredentials.loadIntoGenerator();
        requests.getResourceRequestHandler(cefBrowser, mainFrame, request, true, false, "", null)
            .onBeforeResourceLoad(cefBrowser, mainFrame, request);
        verify(request).setHeaderByName(eq("X-RentaRix-Spike"), anyString(), eq(true));
    }

    @Test
    void downloadsGoToTheFolderChosenInSettings() throws Exception {
        // A real folder is created under the home directory for the file chooser to select.
        File folder = Files.createTempDirectory(new File(System.getProperty("user.home")).toPath(), "dl").toFile();
        click(frame, "Settings");
        JDialog settings = awaitDialog("Settings");
        clickLater(settings, "Browse...");
        JDialog chooserDialog = awaitDialog("Select Download Folder");
        onEdt(() -> {
            JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
            chooser.setSelectedFile(folder);
            chooser.approveSelection();
        });
        // Choosing the folder saves the settings at once and confirms this with a dialog.
        answer("Settings Saved", "OK");

        CefBeforeDownloadCallback callback = mock(CefBeforeDownloadCallback.class);
        // The download handler returns true and continues with the file's path inside the chosen
        // folder; false means no save dialog is shown.
        assertTrue(captured(CefDownloadHandler.class, CefClient::addDownloadHandler)
            .onBeforeDownload(cefBrowser, null, "file.bin", callback));
        verify(callback).Continue(new File(folder, "file.bin").getPath(), false);
    }

    @Test
    void toolbarButtonsOpenTheirDialogs() {
        // The Update button exists but is hidden at startup.
        assertFalse(button(frame, "Update").isVisible());
        click(frame, "Settings");
        awaitDialog("Settings");
        click(frame, "FTP");
        awaitDialog("FTP Client - RentaRix");
        // Uses clickLater because this dialog is modal; Cancel closes it so the test can finish.
        clickLater(frame, "Prime The Spike");
        click(awaitDialog("Prime The Spike - RentaRix Authentication"), "Cancel");
    }

    @Test
    void closingSavesAndDisposesCef() {
        loadPage("http://127.0.0.1:8000/first.html", "First Page");
        // Closing the frame disposes CEF, makes the frame undisplayable and writes the URL history
        // file.
        onEdt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        verify(cefApp).dispose();
        assertFalse(frame.isDisplayable());
        assertTrue(new File(DataDirectory.getFilePath("url_history.dat")).exists());
    }
}
