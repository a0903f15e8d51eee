/*
 * Tests the update manager against a loopback HTTP server started for each test on a free port.
 * The server serves byte arrays from the files map by request path. The update URL property points
 * at that server before an UpdateManager is built with a fresh frame and an Update button. Each
 * test picks a version with serveVersion, triggers a check, and then inspects the button, any
 * dialog, the downloaded jar, the generated script and the local timestamp file. After each test
 * the server stops, the property is repointed, and all windows are disposed.
 */
package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** UpdateManager against a small update server started in the test (rentarix.update.url). */
class UpdateManagerTest {
    /**
     * Served as timestamp.txt; the same-version test expects it back in the local timestamp file.
     */
    private static final String TIMESTAMP = "202612180930";
    private static final byte[] JAR = "a new browser jar".getBytes(StandardCharsets.UTF_8);
    private final Map<String, byte[]> files = new HashMap<>();
    /**
     * Resolved against the working directory, so each test deletes it first and the script is
     * checked for its absolute form.
     */
    private final Path localTimestamp = Paths.get(".ij_timestamp");
    private HttpServer server;
    private UpdateManager updates;
    private JButton updateButton;

    @BeforeEach
    void startServer() throws Exception {
        resetDataDirectory();
        Files.deleteIfExists(localTimestamp);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The leading slash is dropped, so "/latest.jar" looks up "latest.jar". Any unknown
            // name gets a 404.
            byte[] body = files.get(exchange.getRequestURI().getPath().substring(1));
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            if (body != null) exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("rentarix.update.url", "http://127.0.0.1:" + server.getAddress().getPort());
        files.put("timestamp.txt", (TIMESTAMP + "\n").getBytes(StandardCharsets.UTF_8));
        files.put("latest.jar", JAR);
        // Lowercase hex SHA-256 of JAR, two spaces, then the file name, as sha256sum writes it.
        files.put("checksum.sha256", (HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(JAR))
            + "  latest.jar\n").getBytes(StandardCharsets.UTF_8));

        // The frame is created on the dispatch thread through onEdtGet.
        updates = new UpdateManager(onEdtGet(JFrame::new));
        updateButton = new JButton("Update");
        updates.setUpdateButton(updateButton);
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        System.setProperty("rentarix.update.url", "http://127.0.0.1:9");
        disposeAllWindows();
    }

    /**
     * version.txt is not served until a test calls this, so each test must call it before
     * checkForUpdates.
     */
    private void serveVersion(String version) {
        files.put("version.txt", (version + "\n").getBytes(StandardCharsets.UTF_8));
    }

    private Path download() {
        return new File(DataDirectory.getDataDirectory(), "updates/RentaRix-Browser-update.jar").toPath();
    }

    @Test
    void newerVersionShowsTheButtonAndInstallsAfterVerifying() throws Exception {
        serveVersion("1.0.81");
        updates.checkForUpdates();
        // The button can become visible after checkForUpdates returns, so the test polls for it.
        await("update button", updateButton::isVisible);
        assertEquals("Update to v1.0.81 available!", updateButton.getToolTipText());

        updates.installUpdate();
        // Answering "No" declines the prompt; the returned text is that dialog's message.
        String question = answer("Update Ready", "No");
        assertTrue(question.startsWith("Update v1.0.81 downloaded successfully!"), question);
        assertArrayEquals(JAR, Files.readAllBytes(download()));
        String script = Files.readString(new File(DataDirectory.getDataDirectory(), "updates/update.sh").toPath());
        // The script copies from the exact path of the verified download.
        assertTrue(script.contains("cp \"" + download() + "\""), script);
        // Declined: the update is offered again at the next check; a failed copy drops the timestamp
        assertFalse(Files.exists(localTimestamp));
        // The copy command is chained with a removal of the absolute timestamp path, which runs
        // only if the copy fails.
        assertTrue(script.contains("|| rm -f \"" + localTimestamp.toAbsolutePath() + "\"\n"), script);
    }

    @Test
    void sameVersionOnlyKeepsTheTimestamp() throws Exception {
        // Serving the running version means the check should find nothing newer.
        serveVersion(UpdateManager.VERSION);
        updates.checkForUpdates();
        await("timestamp saved", () -> Files.exists(localTimestamp));
        assertEquals(TIMESTAMP, Files.readString(localTimestamp).trim());
        assertFalse(updateButton.isVisible());
        assertFalse(updates.isUpdateAvailable());
    }

    @Test
    void badChecksumFailsVerificationAndDropsTheDownload() throws Exception {
        serveVersion("1.0.81");
        // Replaces the checksum with a digest that does not match JAR, so verification must reject
        // the download.
        files.put("checksum.sha256", "0000000000000000000000000000000000000000000000000000000000000000".getBytes());
        updates.checkForUpdates();
        await("update button", updateButton::isVisible);
        updates.installUpdate();
        assertTrue(answer("Verification Failed", "OK").startsWith("Checksum verification failed!"));
        assertFalse(Files.exists(download()));
        assertFalse(Files.exists(localTimestamp));
    }
}
