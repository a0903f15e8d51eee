package com.rentarix.browser;

import static com.rentarix.browser.SwingSupport.*;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.mock;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FtpClientDialog driven through its own fields and buttons against Apache MINA FtpServer on 127.0.0.1. */
class FtpClientDialogTest {
    /**
     * JUnit gives each test a new empty folder, which is served as the FTP root.
     */
    @TempDir
    Path remote;
    /**
     * Downloads land here and uploads are read from here; this is the real home folder, not a
     * temporary one.
     */
    private final Path local = new File(System.getProperty("user.home")).toPath();
    private FtpServer server;
    /**
     * Read from the listener after start, as the server binds a free port; commandsEndWithCrLf
     * replaces it with its own socket's port.
     */
    private int port;
    private FtpClientDialog dialog;

    @BeforeEach
    void startServer() throws Exception {
        // Clears the saved FTP sessions and other data left by earlier tests.
        resetDataDirectory();
        // Removes leftovers from earlier runs, so each download is checked against a fresh file
        // and each upload source is written anew.
        for (String name : new String[] {"hello.txt", "folder", "upload-me.txt", "up-dir", "dropped.txt", "big.bin"}) {
            deleteTree(local.resolve(name));
        }
        Files.createDirectories(remote.resolve("folder/sub"));
        Files.writeString(remote.resolve("hello.txt"), "hello from ftp");
        Files.writeString(remote.resolve("folder/sub/deep.txt"), "deep");

        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        // Port 0 lets the system pick a free port.
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName("user");
        user.setPassword("pass");
        // The server's root folder maps to the temporary folder.
        user.setHomeDirectory(remote.toString());
        // Downloads at 64 KB/s, so a larger file is still coming in while the test browses
        user.setAuthorities(List.of(new WritePermission(), new TransferRatePermission(64 * 1024, 0)));
        users.save(user);
        factory.setUserManager(users);
        // A folder named "locked" cannot be entered
        factory.setFtplets(new java.util.HashMap<>(Map.of("locked", new DefaultFtplet() {
            @Override
            public FtpletResult beforeCommand(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, java.io.IOException {
                // Only a CWD whose argument ends in locked is refused, whether it is given as a
                // bare name or as a full path; every other command passes to the server.
                if (!request.getCommand().equals("CWD") || !request.getArgument().endsWith("locked")) return FtpletResult.DEFAULT;
                session.write(new DefaultFtpReply(550, "Permission denied."));
                // SKIP stops the server from running the command once the 550 reply has been sent.
                return FtpletResult.SKIP;
            }
        })));
        server = factory.createServer();
        server.start();
        // Read after start, when the listener holds the port it actually bound.
        port = factory.getListener("default").getPort();
        // The browser argument is a Mockito mock, and a new frame is the owner.
        dialog = onEdtGet(() -> new FtpClientDialog(new JFrame(), mock(RentaRixBrowser.class)));
        onEdt(() -> dialog.setVisible(true));
    }

    @AfterEach
    void stopServer() {
        disposeAllWindows();
        server.stop();
    }

    private static void deleteTree(Path path) throws Exception {
        if (!Files.exists(path)) return;
        try (var paths = Files.walk(path)) {
            // Reverse path order puts each child before its parent, so folders are already empty
            // when they are deleted; a failed delete is ignored.
            paths.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    private void connect(String password) {
        // Relies on the dialog's first four text fields being host, user, password and port, in
        // that order.
        List<JTextField> fields = onEdtGet(() -> findAll(dialog, JTextField.class, f -> true));
        onEdt(() -> {
            fields.get(0).setText("127.0.0.1");
            fields.get(1).setText("user");
            fields.get(2).setText(password);
            fields.get(3).setText(String.valueOf(port));
        });
        click(dialog, "▶ GO");
    }

    private JTable remoteTable() {
        // The remote table is told apart by having three columns.
        return find(dialog, JTable.class, t -> t.getColumnCount() == 3);
    }

    private JTable localTable() {
        // The local table has two columns, the second headed Size; a two-column table headed Host
        // is excluded.
        return find(dialog, JTable.class, t -> t.getColumnCount() == 2 && t.getColumnName(1).equals("Size")
            && !t.getColumnName(0).equals("Host"));
    }

    private static List<String> names(JTable table) {
        return onEdtGet(() -> {
            List<String> names = new ArrayList<>();
            // Column 0 holds the entry name; the values are read on the event thread.
            for (int i = 0; i < table.getRowCount(); i++) names.add(table.getValueAt(i, 0).toString());
            return names;
        });
    }

    private static int row(JTable table, String name) {
        int row = names(table).indexOf(name);
        // Fails and shows the current names when the entry is missing, instead of going on with
        // -1.
        assertTrue(row >= 0, name + " not in " + names(table));
        return row;
    }

    private static void doubleClick(JTable table, String name) {
        int row = row(table, name);
        onEdt(() -> {
            Rectangle cell = table.getCellRect(row, 0, true);
            // A synthetic click with a click count of 2, five pixels inside the name cell, reaches
            // the table's mouse listeners without a real mouse.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_CLICKED, 0, 0, cell.x + 5, cell.y + 5, 2, false));
        });
    }

    /** Opens the table's context menu on the row and picks the item (later, as it may ask to confirm). */
    private static void menu(JTable table, String name, String item) {
        int row = row(table, name);
        onEdt(() -> {
            Rectangle cell = table.getCellRect(row, 0, true);
            // The final true marks the press as a popup trigger, which opens the context menu.
            table.dispatchEvent(new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 5, cell.y + 5, 1, true));
        });
        List<JMenuItem> items = new ArrayList<>();
        // Every window is searched, since the popup may not sit in the dialog's own window; only
        // showing items with the exact text count, and get(0) below fails if none is found.
        for (Window window : onEdtGet(Window::getWindows)) {
            items.addAll(onEdtGet(() -> findAll(window, JMenuItem.class, m -> m.isShowing() && item.equals(m.getText()))));
        }
        // Clicked later, so the test thread is not blocked if the item opens a modal confirmation,
        // which the caller then answers.
        SwingUtilities.invokeLater(items.get(0)::doClick);
    }

    private String log() {
        // The dialog's first text area is its log.
        return onEdtGet(() -> find(dialog, JTextArea.class, a -> true).getText());
    }

    @Test
    void connectsListsAndChangesFolders() {
        connect("pass");
        // Awaited, as the listing arrives after the connection; the expected order puts the folder
        // before the file.
        await("listing", () -> names(remoteTable()).equals(List.of("folder", "hello.txt")));
        assertTrue(log().contains("Connected and logged in successfully!"));

        doubleClick(remoteTable(), "folder");
        // Inside a folder, a .. row comes first and leads back up.
        assertEquals(List.of("..", "sub"), names(remoteTable()));
        doubleClick(remoteTable(), "..");
        assertEquals(List.of("folder", "hello.txt"), names(remoteTable()));
        // The remote path field is the one showing / at the root; pressing Enter in it jumps
        // straight to a typed path.
        JTextField path = find(dialog, JTextField.class, f -> f.getText().equals("/"));
        onEdt(() -> {
            path.setText("/folder/sub");
            path.postActionEvent();
        });
        assertEquals(List.of("..", "deep.txt"), names(remoteTable()));

        click(dialog, "✖ Disconnect");
        await("disconnected", () -> log().contains("Disconnected"));
        // Disconnecting empties the remote table.
        assertTrue(names(remoteTable()).isEmpty());
    }

    @Test
    void wrongPasswordFailsToLogIn() {
        connect("wrong");
        // 530 is the server's reply to a bad password, shown in the log.
        await("login failure", () -> log().contains("Login failed: 530"));
        assertTrue(names(remoteTable()).isEmpty());
    }

    @Test
    void commandsEndWithCrLf() throws Exception {
        // A one-connection loopback socket plays the server, so the test sees the exact bytes the
        // client sends.
        try (java.net.ServerSocket strict = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            port = strict.getLocalPort();
            StringBuilder received = new StringBuilder();
            Thread peer = new Thread(() -> {
                try (java.net.Socket socket = strict.accept()) {
                    // The 220 greeting makes the client send its USER command.
                    socket.getOutputStream().write("220 ready\r\n".getBytes());
                    int b;
                    while ((b = socket.getInputStream().read()) != -1 && b != '\n') received.append((char) b);
                    // Answering 530 ends the login attempt.
                    socket.getOutputStream().write("530 no\r\n".getBytes());
                } catch (Exception ignored) {}
            });
            peer.start();
            connect("pass");
            // Waits at most five seconds for the peer to finish.
            peer.join(5000);
            // USER user followed by CR means the command ended in CRLF, not in a bare LF.
            assertEquals("USER user\r", received.toString());
        }
    }

    @Test
    void downloadsFilesAndFolders() throws Exception {
        // The ftplet refuses entry to this folder during the recursive download.
        Files.createDirectories(remote.resolve("folder/locked"));
        connect("pass");
        // Double-clicking a remote file downloads it into the local folder.
        doubleClick(remoteTable(), "hello.txt");
        await("download", () -> log().contains("Downloaded: hello.txt"));
        assertEquals("hello from ftp", Files.readString(local.resolve("hello.txt")));

        menu(remoteTable(), "folder", "Download folder (recursive)");
        await("folder download", () -> log().contains("Folder download complete: folder"));
        // The nested file shows the whole tree was copied.
        assertEquals("deep", Files.readString(local.resolve("folder/sub/deep.txt")));
        // The folder it could not enter is skipped, not searched again inside itself
        assertFalse(Files.exists(local.resolve("folder/locked/locked")));
    }

    @Test
    void browsingWaitsForARunningDownload() throws Exception {
        // 192 KB at the 64 KB/s limit takes about three seconds, so the download is still running
        // when the folder is double-clicked.
        byte[] big = new byte[192 * 1024];
        // A fixed seed gives the same bytes on each run.
        new Random(1).nextBytes(big);
        Files.write(remote.resolve("big.bin"), big);
        connect("pass");
        doubleClick(remoteTable(), "big.bin");
        doubleClick(remoteTable(), "folder");
        await("download", () -> log().contains("Downloaded: big.bin"));
        assertArrayEquals(big, Files.readAllBytes(local.resolve("big.bin")));
        // The listing is still the root, so the double-click made during the download did not
        // change folder.
        assertEquals(List.of("folder", "big.bin", "hello.txt"), names(remoteTable()));

        doubleClick(remoteTable(), "folder");
        // Once the download is done, the same double-click enters the folder.
        assertEquals(List.of("..", "sub"), names(remoteTable()));
    }

    @Test
    void uploadsFromTheButtonTheLocalPaneAndADrop() throws Exception {
        Files.writeString(local.resolve("upload-me.txt"), "up");
        Files.createDirectories(local.resolve("up-dir/inner"));
        Files.writeString(local.resolve("up-dir/inner/x.txt"), "x");
        Files.writeString(local.resolve("dropped.txt"), "dropped");
        connect("pass");

        // Two buttons read ⬆ Upload; the remote one has no tooltip.
        javax.swing.JButton remoteUpload = find(dialog, javax.swing.JButton.class,
            b -> b.getText().equals("⬆ Upload") && b.getToolTipText() == null);
        // Clicked later, as the file chooser it opens is modal and would block the test thread.
        SwingUtilities.invokeLater(remoteUpload::doClick);
        // Found by its title once it shows.
        javax.swing.JDialog chooserDialog = awaitDialog("Select file(s) or folder(s) to upload");
        onEdt(() -> {
            JFileChooser chooser = find(chooserDialog, JFileChooser.class, c -> true);
            chooser.setSelectedFiles(new File[] {local.resolve("up-dir").toFile()});
            chooser.approveSelection();
        });
        // The nested file on the server shows the folder was uploaded with its subfolders.
        await("folder upload", () -> Files.exists(remote.resolve("up-dir/inner/x.txt")));

        // Double-clicking a local file uploads it.
        doubleClick(localTable(), "upload-me.txt");
        assertEquals("up", Files.readString(remote.resolve("upload-me.txt")));

        // A file dropped on the remote pane
        Transferable files = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] {DataFlavor.javaFileListFlavor}; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return flavor.equals(DataFlavor.javaFileListFlavor); }
            // The drop carries the one local file dropped.txt.
            public Object getTransferData(DataFlavor flavor) { return List.of(local.resolve("dropped.txt").toFile()); }
        };
        // The drop target sits on the nearest panel around the remote table.
        DropTarget target = ((JPanel) SwingUtilities.getAncestorOfClass(JPanel.class, remoteTable())).getDropTarget();
        boolean[] completed = new boolean[1];
        // An event built by hand has no real drag behind it, so the methods the drop handler calls
        // are overridden to serve the file list and record the outcome.
        DropTargetDropEvent drop = new DropTargetDropEvent(target.getDropTargetContext(), new Point(5, 5),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            @Override public Transferable getTransferable() { return files; }
            @Override public boolean isDataFlavorSupported(DataFlavor flavor) { return files.isDataFlavorSupported(flavor); }
            @Override public void acceptDrop(int action) {}
            // The handler's success flag is kept in a one-element array, which the anonymous class
            // can write.
            @Override public void dropComplete(boolean success) { completed[0] = success; }
        };
        // Run on the event thread; the result is checked right after, without waiting.
        onEdt(() -> target.drop(drop));
        assertTrue(completed[0]);
        assertEquals("dropped", Files.readString(remote.resolve("dropped.txt")));
        assertTrue(names(remoteTable()).containsAll(List.of("up-dir", "upload-me.txt", "dropped.txt")));
    }

    @Test
    void deletesFilesAndFolders() {
        connect("pass");
        // The Delete item asks for confirmation, which answer handles.
        menu(remoteTable(), "hello.txt", "Delete");
        answer("Confirm Delete", "Yes");
        await("file deleted", () -> !Files.exists(remote.resolve("hello.txt")));
        menu(remoteTable(), "folder", "Delete");
        answer("Confirm Delete", "Yes");
        // The folder goes together with its subfolder and file.
        await("folder deleted", () -> !Files.exists(remote.resolve("folder")));
        // Awaited, as the listing refreshes after the deletes.
        await("listing", () -> names(remoteTable()).isEmpty());
    }

    @Test
    void sessionsAreSavedSelectedAndDeleted() throws Exception {
        // No connection is made; the fields only supply the values to save.
        List<JTextField> fields = onEdtGet(() -> findAll(dialog, JTextField.class, f -> true));
        onEdt(() -> {
            fields.get(0).setText("ftp.example.com");
            fields.get(1).setText("user");
            fields.get(2).setText("pass");
            fields.get(3).setText("2121");
        });
        // Clicked later, as the name prompt is modal.
        clickLater(dialog, "+");
        // answer returns the prompt's message; OK is pressed without typing a name, and the line
        // checked below expects the name Example.
        assertEquals("Session name:", answer("Input", "OK"));
        Path saved = new File(DataDirectory.getDataDirectory(), "ftp_sessions.dat").toPath();
        await("sessions file", () -> Files.exists(saved));
        // Tab-separated name, host, user, password, port and a starting path of /.
        assertTrue(Files.readString(saved).contains("Example\tftp.example.com\tuser\tpass\t2121\t/"));

        disposeAllWindows();
        // A new dialog reads the saved sessions file back.
        dialog = onEdtGet(() -> new FtpClientDialog(new JFrame(), mock(RentaRixBrowser.class)));
        onEdt(() -> dialog.setVisible(true));
        // The sessions table is the one whose first column is headed Name.
        JTable sessions = find(dialog, JTable.class, t -> t.getColumnName(0).equals("Name"));
        assertEquals(List.of("Example"), names(sessions));
        onEdt(() -> {
            fields.clear();
            // The field list is refilled, as the new dialog has its own fields.
            fields.addAll(findAll(dialog, JTextField.class, f -> true));
            // Selecting the session row fills the connection fields from it.
            sessions.setRowSelectionInterval(0, 0);
        });
        assertEquals("ftp.example.com", onEdtGet(fields.get(0)::getText));
        assertEquals("2121", onEdtGet(fields.get(3)::getText));

        // The delete button's label is a minus sign, not a hyphen; it too opens a modal
        // confirmation.
        clickLater(dialog, "−");
        answer("Delete Session", "Yes");
        await("session deleted", () -> names(sessions).isEmpty());
    }
}
