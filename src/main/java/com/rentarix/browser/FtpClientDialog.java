/*
 * A Swing dialog that works as a plain FTP client: it opens the control connection itself over a
 * Socket, sends commands such as USER, PASS, PASV, LIST, RETR, STOR, MKD, CWD, DELE and RMD, and
 * opens a new passive-mode data socket for each listing or transfer. Saved connections are read
 * from and written to a tab-separated file under the user's home folder and shown in a left-hand
 * table. After login, that table is swapped for a local file browser, so uploads go from the local
 * folder to the current remote folder and downloads land in the local folder. The control socket,
 * its reader and writer, connected and currentRemoteDir are shared by every operation, so each
 * command must be followed by readResponse before the next one is sent, or the replies fall out of
 * step. Most work runs on the event thread; a single-file download runs in a SwingWorker, and
 * while it runs downloadRunning makes sendCommand refuse commands from the event thread.
 */
package com.rentarix.browser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DropMode;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.TransferHandler;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Holds one FTP control connection at a time, with all connection state in instance fields, so one
 * dialog is one client. The dialog is non-modal (false is passed to super), so the owner frame
 * stays usable while it is open.
 */
public class FtpClientDialog extends JDialog {

    private final RentaRixBrowser browser;
    /**
     * Saved connections in file order. Row i of sessionTable is sessions.get(i), because
     * refreshSessionTable adds rows in list order and the table has no sorter. This lets
     * selectSession and deleteSelectedSession index the list directly with a table row.
     */
    private List<FtpSession> sessions;
    /**
     * Last session picked in the table. connect uses its remoteDir as the start folder and stores
     * the folder it ends in back into it. It is only assigned in selectSession, so a later connect
     * made from hand-edited fields still writes into this session.
     */
    private FtpSession selectedSession;
    /**
     * Points to RentaRix/ftp_sessions.dat under the home folder and is set once in the
     * constructor. loadSessions reads it at start-up, and saveSessionsToFile rewrites the whole
     * file on every change.
     */
    private File sessionsFile;
    /**
     * Control connection: created in connect, closed and set to null in disconnect. Every command
     * goes out through controlWriter and every reply comes back through controlReader, one
     * complete reply per command. Every sendCommand must therefore be paired with a readResponse,
     * or later commands read earlier replies.
     */
    private Socket controlSocket;
    private BufferedReader controlReader;
    private PrintWriter controlWriter;
    /**
     * True only between a successful login and disconnect. Most remote operations return at once
     * when it is false, and the drop handlers show a message instead of uploading.
     */
    private boolean connected = false;
    /**
     * Client-side copy of the server's working folder, refreshed from PWD after each successful
     * CWD in changeRemoteDir. Paths for RETR, SIZE, DELE and MKD are built by appending a name to
     * it. The upload helpers change it while they are inside a subfolder and put it back when they
     * leave. disconnect does not reset it.
     */
    private String currentRemoteDir = "/";

    private JTable sessionTable;
    private DefaultTableModel sessionTableModel;
    private JTextArea logArea;
    private JTable remoteFileTable;
    private DefaultTableModel remoteFileModel;
    private JLabel statusLabel;
    private JProgressBar progressBar;
    private JButton goButton;
    private JButton disconnectButton;
    private JTextField hostField;
    private JTextField userField;
    /**
     * Built below as a JPasswordField, so the typed characters are masked. getText still returns
     * the plain text, which is how connect and saveCurrentAsSession read the password.
     */
    private JTextField passField;
    private JTextField portField;
    private JTextField remotePathField;
    /**
     * The left side holds sessionsPanel while disconnected and localBrowserPanel while connected.
     * connect and disconnect swap them.
     */
    private JSplitPane centerSplit;
    private JPanel sessionsPanel;
    private JPanel localBrowserPanel;
    private JTable localFileTable;
    private DefaultTableModel localFileModel;
    /**
     * Folder the local browser shows. Downloads are written into it, and local upload actions
     * resolve row names against it. It starts at the user's home folder and changes only through
     * the local browser's navigation.
     */
    private File currentLocalDir = new File(System.getProperty("user.home"));
    private JLabel localPathLabel;
    /**
     * Checked by the batch upload loops, the folder walks and the copy loops. Each single-file
     * copy sets it back to false just before its loop starts. A true value stops the current copy
     * and breaks the surrounding batch loop.
     */
    private volatile boolean transferCancelled = false;
    /** Set while the download worker owns the control connection; commands from the event thread are refused until it is done. */
    private volatile boolean downloadRunning = false;

    /**
     * Dark theme palette shared by all panels and renderers. FG_ACCENT marks folders, the path
     * label and the current drive; FG_DIM marks secondary columns and unfocused input fields.
     */
    private static final Color BG_DARK = new Color(30, 30, 38);
    private static final Color BG_PANEL = new Color(38, 38, 48);
    private static final Color BG_INPUT = new Color(45, 45, 55);
    private static final Color FG_BRIGHT = new Color(220, 230, 255);
    private static final Color FG_DIM = new Color(130, 140, 160);
    private static final Color FG_ACCENT = new Color(100, 180, 255);
    private static final Color FG_SUCCESS = new Color(80, 200, 120);
    private static final Color FG_ERROR = new Color(255, 100, 100);
    private static final Color FG_WARNING = new Color(255, 180, 60);
    private static final Color BORDER_COLOR = new Color(60, 60, 75);
    /**
     * Fill of the GO button and its hover shade, swapped by the button's mouse listener on enter
     * and exit.
     */
    private static final Color BG_GO = new Color(30, 120, 50);
    private static final Color BG_GO_HOVER = new Color(40, 150, 65);

    /**
     * 16x16 icons drawn in createIcons. folderIcon, parentIcon and driveIcon mark folder rows,
     * '..' rows and drive rows. fileIcon is the fallback for any extension without a badge icon.
     */
    private Icon folderIcon;
    private Icon fileIcon;
    private Icon parentIcon;
    private Icon driveIcon;
    /**
     * Maps a lower-case extension without the dot to its badge icon. createFileTypeIcon fills it
     * and getFileIcon reads it.
     */
    private Map<String, Icon> fileTypeIcons;

    /**
     * Creates the settings folder if needed, then loads sessions, draws icons, builds the UI and
     * fills the session table, in that order. The table model only exists once setupUI has run, so
     * refreshSessionTable must come last. The icons must exist before any row is built.
     */
    public FtpClientDialog(JFrame owner, RentaRixBrowser browser) {
        super(owner, "FTP Client - RentaRix", false);
        this.browser = browser;

        String home = System.getProperty("user.home");
        File ijDir = new File(home, "RentaRix");
        // The mkdirs result is not checked. If the folder cannot be made, loadSessions finds no
        // file and starts empty, and a later save logs the write error.
        if (!ijDir.exists()) ijDir.mkdirs();
        this.sessionsFile = new File(ijDir, "ftp_sessions.dat");

        // A read error here goes through log, which posts the append with invokeLater. When the
        // constructor runs on the event thread, that append runs after setupUI below has created
        // logArea.
        loadSessions();
        createIcons();
        setupUI();
        refreshSessionTable();
    }

    /**
     * Builds the whole window: a top bar with quick-connect fields, a horizontal split with
     * sessions or local files on the left and remote files above a log on the right, and a status
     * bar at the bottom. Nearly every other method uses the fields assigned here, so setupUI must
     * run before any connect, log or refresh.
     */
    private void setupUI() {
        setSize(950, 650);
        setLocationRelativeTo(getOwner());
        setMinimumSize(new Dimension(750, 500));

        JPanel mainPanel = new JPanel(new BorderLayout(0, 0));
        mainPanel.setBackground(BG_DARK);
        mainPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

        JPanel topBar = new JPanel(new BorderLayout(8, 0));
        topBar.setBackground(new Color(25, 25, 32));
        topBar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
            new EmptyBorder(8, 12, 8, 12)
        ));

        JLabel titleLabel = new JLabel("📱 FTP Client");
        titleLabel.setFont(new Font("Segoe UI", Font.BOLD, 16));
        titleLabel.setForeground(FG_ACCENT);
        topBar.add(titleLabel, BorderLayout.WEST);

        JPanel quickPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        quickPanel.setOpaque(false);

        // The fields start with placeholder words. saveCurrentAsSession treats exactly 'hostname',
        // 'username' and 'password' as empty values, while connectToServer filters only the host
        // placeholder and sends the user and password fields as typed.
        hostField = new JTextField("hostname");
        hostField.setPreferredSize(new Dimension(160, 28));
        styleTextField(hostField);
        quickPanel.add(hostField);

        userField = new JTextField("username");
        userField.setPreferredSize(new Dimension(100, 28));
        styleTextField(userField);
        quickPanel.add(userField);

        passField = new JPasswordField("password");
        passField.setPreferredSize(new Dimension(100, 28));
        styleTextField(passField);
        quickPanel.add(passField);

        // Parsed with parseInt when connecting. Text that is not a number falls back to port 21.
        portField = new JTextField("21");
        portField.setPreferredSize(new Dimension(50, 28));
        styleTextField(portField);
        quickPanel.add(portField);

        goButton = new JButton("▶ GO");
        goButton.setBackground(BG_GO);
        goButton.setForeground(Color.WHITE);
        goButton.setFont(new Font("Segoe UI", Font.BOLD, 13));
        goButton.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 20));
        goButton.setFocusPainted(false);
        goButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // connectToServer runs on the event thread. connect then blocks it for up to 15 seconds
        // while the TCP connection opens and for up to 30 seconds on each reply read.
        goButton.addActionListener(e -> connectToServer());
        goButton.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) { goButton.setBackground(BG_GO_HOVER); }
            public void mouseExited(MouseEvent e) { goButton.setBackground(BG_GO); }
        });
        quickPanel.add(goButton);

        disconnectButton = new JButton("✖ Disconnect");
        disconnectButton.setBackground(new Color(120, 40, 40));
        disconnectButton.setForeground(Color.WHITE);
        disconnectButton.setFont(new Font("Segoe UI", Font.PLAIN, 11));
        disconnectButton.setBorder(BorderFactory.createEmptyBorder(5, 12, 5, 12));
        disconnectButton.setFocusPainted(false);
        disconnectButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Starts disabled. connect enables it after a successful login, and disconnect disables it
        // again.
        disconnectButton.setEnabled(false);
        disconnectButton.addActionListener(e -> disconnect());
        quickPanel.add(disconnectButton);

        topBar.add(quickPanel, BorderLayout.EAST);
        mainPanel.add(topBar, BorderLayout.NORTH);

        centerSplit = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        centerSplit.setDividerLocation(280);
        centerSplit.setBackground(BG_DARK);
        centerSplit.setBorder(null);

        sessionsPanel = new JPanel(new BorderLayout());
        sessionsPanel.setBackground(BG_PANEL);
        sessionsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR),
            new EmptyBorder(0, 0, 0, 0)
        ));

        JPanel sessionHeader = new JPanel(new BorderLayout());
        sessionHeader.setBackground(new Color(28, 28, 35));
        sessionHeader.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
            new EmptyBorder(6, 10, 6, 10)
        ));

        JLabel sessionLabel = new JLabel("Saved Connections");
        sessionLabel.setFont(new Font("Segoe UI", Font.BOLD, 11));
        sessionLabel.setForeground(FG_DIM);
        sessionHeader.add(sessionLabel, BorderLayout.WEST);

        JPanel sessionBtnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        sessionBtnPanel.setOpaque(false);

        JButton addSessionBtn = new JButton("+");
        addSessionBtn.setBackground(new Color(40, 80, 50));
        addSessionBtn.setForeground(Color.WHITE);
        addSessionBtn.setFont(new Font("Segoe UI", Font.BOLD, 12));
        addSessionBtn.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        addSessionBtn.setFocusPainted(false);
        addSessionBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        addSessionBtn.setToolTipText("Save current connection as new session");
        // Saves the current quick-connect fields as a new session, or updates the session with the
        // same name.
        addSessionBtn.addActionListener(e -> saveCurrentAsSession());
        sessionBtnPanel.add(addSessionBtn);

        JButton removeSessionBtn = new JButton("−");
        removeSessionBtn.setBackground(new Color(100, 40, 40));
        removeSessionBtn.setForeground(Color.WHITE);
        removeSessionBtn.setFont(new Font("Segoe UI", Font.BOLD, 12));
        removeSessionBtn.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        removeSessionBtn.setFocusPainted(false);
        removeSessionBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        removeSessionBtn.setToolTipText("Delete selected session");
        removeSessionBtn.addActionListener(e -> deleteSelectedSession());
        sessionBtnPanel.add(removeSessionBtn);

        sessionHeader.add(sessionBtnPanel, BorderLayout.EAST);
        sessionsPanel.add(sessionHeader, BorderLayout.NORTH);

        // Read-only model showing only the name and host. The rest of each session stays in the
        // sessions list and is reached through the row index.
        sessionTableModel = new DefaultTableModel(new Object[]{"Name", "Host"}, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
        };
        sessionTable = new JTable(sessionTableModel);
        sessionTable.setBackground(BG_INPUT);
        sessionTable.setForeground(FG_BRIGHT);
        sessionTable.setFont(new Font("Consolas", Font.PLAIN, 12));
        sessionTable.setSelectionBackground(new Color(55, 80, 130));
        sessionTable.setSelectionForeground(Color.WHITE);
        sessionTable.setRowHeight(28);
        sessionTable.setShowGrid(false);
        sessionTable.setIntercellSpacing(new Dimension(0, 0));
        sessionTable.setBorder(new EmptyBorder(4, 4, 4, 4));
        sessionTable.getColumnModel().getColumn(0).setPreferredWidth(120);
        sessionTable.getColumnModel().getColumn(1).setPreferredWidth(140);
        // A single click copies the row into the quick-connect fields. A double click also
        // connects with the stored host, user, password and port, and the session's saved remote
        // folder becomes the start folder.
        sessionTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = sessionTable.rowAtPoint(e.getPoint());
                if (row < 0) return;
                selectSession(row);
                if (e.getClickCount() == 2) connectToServer();
            }
        });
        // Keeps the fields in step when the selection moves by keyboard. Checking
        // getValueIsAdjusting skips the intermediate events of a drag, so the fields are filled
        // once per change.
        sessionTable.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                int row = sessionTable.getSelectedRow();
                if (row >= 0) selectSession(row);
            }
        });

        JScrollPane sessionScroll = new JScrollPane(sessionTable);
        sessionScroll.setBorder(null);
        sessionScroll.getViewport().setBackground(BG_INPUT);
        sessionsPanel.add(sessionScroll, BorderLayout.CENTER);

        // === Local File Browser (hidden until connected) ===
        localBrowserPanel = new JPanel(new BorderLayout());
        // Built now but placed in the split pane only by connect. disconnect puts sessionsPanel
        // back, and both panels keep their state across swaps.
        localBrowserPanel.setBackground(BG_PANEL);
        localBrowserPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 1, BORDER_COLOR),
            new EmptyBorder(0, 0, 0, 0)
        ));

        JPanel localHeader = new JPanel(new BorderLayout());
        localHeader.setBackground(new Color(28, 28, 35));
        localHeader.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
            new EmptyBorder(6, 10, 6, 10)
        ));

        JLabel localLabel = new JLabel("Local Files");
        localLabel.setFont(new Font("Segoe UI", Font.BOLD, 11));
        localLabel.setForeground(FG_DIM);
        localHeader.add(localLabel, BorderLayout.WEST);

        // Updated by refreshLocalFileTable each time the local folder changes.
        localPathLabel = new JLabel(currentLocalDir.getAbsolutePath());
        localPathLabel.setFont(new Font("Consolas", Font.PLAIN, 10));
        localPathLabel.setForeground(FG_ACCENT);
        localHeader.add(localPathLabel, BorderLayout.CENTER);

        JPanel localBtnPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
        localBtnPanel.setOpaque(false);

        JButton driveBtn = new JButton("🖥 Drives");
        driveBtn.setBackground(new Color(55, 55, 80));
        driveBtn.setForeground(FG_BRIGHT);
        driveBtn.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        driveBtn.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        driveBtn.setFocusPainted(false);
        driveBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        driveBtn.setToolTipText("Switch to a different drive");
        // Opens a popup of filesystem roots just below this button. See showDriveSelector.
        driveBtn.addActionListener(e -> showDriveSelector(driveBtn));
        localBtnPanel.add(driveBtn);

        JButton localUploadBtn = new JButton("⬆ Upload");
        localUploadBtn.setBackground(new Color(30, 90, 50));
        localUploadBtn.setForeground(Color.WHITE);
        localUploadBtn.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        localUploadBtn.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        localUploadBtn.setFocusPainted(false);
        localUploadBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        localUploadBtn.setToolTipText("Upload selected file(s) to remote server");
        localUploadBtn.addActionListener(e -> uploadSelectedLocalFiles());
        localBtnPanel.add(localUploadBtn);

        JButton localHomeBtn = new JButton("⌂");
        localHomeBtn.setBackground(new Color(45, 55, 75));
        localHomeBtn.setForeground(FG_BRIGHT);
        localHomeBtn.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        localHomeBtn.setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));
        localHomeBtn.setFocusPainted(false);
        localHomeBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        localHomeBtn.setToolTipText("Go to home directory");
        // Goes back to the home folder and reloads the local table. The remote side is not
        // touched.
        localHomeBtn.addActionListener(e -> {
            currentLocalDir = new File(System.getProperty("user.home"));
            refreshLocalFileTable();
        });
        localBtnPanel.add(localHomeBtn);

        localHeader.add(localBtnPanel, BorderLayout.EAST);
        localBrowserPanel.add(localHeader, BorderLayout.NORTH);

        // Column 0 holds IconNamePair values so the renderer can draw an icon beside the name. The
        // click handlers can then tell folders from files without asking the disk.
        localFileModel = new DefaultTableModel(new Object[]{"Name", "Size"}, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
            @Override public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? IconNamePair.class : String.class;
            }
        };
        localFileTable = new JTable(localFileModel);
        localFileTable.setBackground(BG_INPUT);
        localFileTable.setForeground(FG_BRIGHT);
        localFileTable.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        localFileTable.setSelectionBackground(new Color(55, 80, 130));
        localFileTable.setSelectionForeground(Color.WHITE);
        localFileTable.setRowHeight(22);
        localFileTable.setShowGrid(false);
        localFileTable.setIntercellSpacing(new Dimension(0, 0));
        localFileTable.setBorder(new EmptyBorder(4, 4, 4, 4));
        localFileTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        localFileTable.getColumnModel().getColumn(0).setPreferredWidth(200);
        localFileTable.getColumnModel().getColumn(1).setPreferredWidth(80);

        // Registered for Object.class. It also serves column 0, whose class is IconNamePair,
        // because JTable looks up a renderer by walking up the column class's superclasses when
        // none is registered for the class itself.
        localFileTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                // Replacing the border with noFocusBorder hides the focus rectangle on the clicked
                // cell.
                setBorder(noFocusBorder);
                if (column == 0 && value instanceof IconNamePair) {
                    IconNamePair pair = (IconNamePair) value;
                    setIcon(pair.icon);
                    setText(pair.name);
                    // Colors are set only for unselected rows, so a selected row keeps the table's
                    // white selection foreground.
                    if (!isSelected) {
                        setForeground(pair.isDir ? FG_ACCENT : FG_BRIGHT);
                    }
                } else {
                    setIcon(null);
                    if (!isSelected) setForeground(FG_DIM);
                }
                return this;
            }
        });

        // Double-clicks navigate or upload. A right-click menu offers a file or folder upload.
        localFileTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Single clicks only change the selection; only a double click acts.
                if (e.getClickCount() != 2) return;
                int row = localFileTable.rowAtPoint(e.getPoint());
                if (row < 0) return;
                Object nameObj = localFileModel.getValueAt(row, 0);
                if (nameObj instanceof IconNamePair) {
                    IconNamePair pair = (IconNamePair) nameObj;
                    if (pair.isDir) {
                        // '..' moves to the parent folder. At a filesystem root getParentFile is
                        // null, so the '..' row labelled <DRIVES> does nothing here, and the drive
                        // rows listed below it are used to switch instead.
                        if (pair.name.equals("..")) {
                            File parent = currentLocalDir.getParentFile();
                            if (parent != null) {
                                currentLocalDir = parent;
                                refreshLocalFileTable();
                            }
                        } else if (pair.name.endsWith(":\\") || pair.name.endsWith(":/")) {
                            File driveRoot = new File(pair.name);
                            if (driveRoot.exists()) {
                                currentLocalDir = driveRoot;
                                refreshLocalFileTable();
                            }
                        } else {
                            // Other folder names are resolved under currentLocalDir. The
                            // isDirectory check ignores a row whose folder has gone since the last
                            // refresh.
                            File child = new File(currentLocalDir, pair.name);
                            if (child.isDirectory()) {
                                currentLocalDir = child;
                                refreshLocalFileTable();
                            }
                        }
                    } else {
                        // Double-click on file = upload it
                        uploadLocalFile(pair.name);
                    }
                }
            }

            // The popup trigger is checked on both press and release, because platforms differ in
            // which of the two events carries it.
            public void mousePressed(MouseEvent e) { showLocalPopup(e); }
            public void mouseReleased(MouseEvent e) { showLocalPopup(e); }

            private void showLocalPopup(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = localFileTable.rowAtPoint(e.getPoint());
                if (row < 0) return;

                // Selects the row under the pointer first, so the menu acts on the row that was
                // right-clicked.
                localFileTable.setRowSelectionInterval(row, row);

                Object nameObj = localFileModel.getValueAt(row, 0);
                if (!(nameObj instanceof IconNamePair)) return;
                IconNamePair pair = (IconNamePair) nameObj;
                final String entryName = pair.name;
                final boolean isDir = pair.isDir;

                JPopupMenu popup = new JPopupMenu();
                popup.setBackground(BG_PANEL);
                popup.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, 1));

                // Folders other than '..' get a recursive upload item and plain files get a single
                // upload item. '..' gets no item, so the menu stays empty and is not shown.
                if (isDir && !entryName.equals("..")) {
                    JMenuItem uploadDirItem = new JMenuItem("Upload folder to server");
                    uploadDirItem.setForeground(FG_BRIGHT);
                    uploadDirItem.setBackground(BG_INPUT);
                    uploadDirItem.addActionListener(ev -> {
                        File localDir = new File(currentLocalDir, entryName);
                        if (localDir.isDirectory()) {
                            progressBar.setValue(0);
                            progressBar.setString("Uploading " + entryName);
                            progressBar.setVisible(true);
                            // Runs on the event thread. uploadDirectory returns the number of
                            // files stored, and the remote table is relisted only when at least
                            // one file went up.
                            int count = uploadDirectory(localDir, currentRemoteDir);
                            progressBar.setVisible(false);
                            if (count > 0) {
                                listDirectory();
                                log("Uploaded folder: " + entryName + " (" + count + " files)");
                                statusLabel.setText("Uploaded folder: " + entryName);
                            }
                        }
                    });
                    popup.add(uploadDirItem);
                } else if (!isDir) {
                    JMenuItem uploadItem = new JMenuItem("Upload to server");
                    uploadItem.setForeground(FG_BRIGHT);
                    uploadItem.setBackground(BG_INPUT);
                    uploadItem.addActionListener(ev -> uploadLocalFile(entryName));
                    popup.add(uploadItem);
                }

                if (popup.getComponentCount() > 0) {
                    popup.show(localFileTable, e.getX(), e.getY());
                }
            }
        });

        JScrollPane localScroll = new JScrollPane(localFileTable);
        localScroll.setBorder(null);
        localScroll.getViewport().setBackground(BG_INPUT);
        localBrowserPanel.add(localScroll, BorderLayout.CENTER);

        // Default: show sessions panel (will swap to local browser on connect)
        centerSplit.setLeftComponent(sessionsPanel);

        // Remote file list above, log below.
        JSplitPane rightSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        rightSplit.setDividerLocation(280);
        rightSplit.setBackground(BG_DARK);
        rightSplit.setBorder(null);

        JPanel remotePanel = new JPanel(new BorderLayout());
        remotePanel.setBackground(BG_PANEL);

        JPanel remoteHeader = new JPanel(new BorderLayout());
        remoteHeader.setBackground(new Color(28, 28, 35));
        remoteHeader.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
            new EmptyBorder(6, 10, 6, 10)
        ));

        JLabel remoteLabel = new JLabel("Remote Files");
        remoteLabel.setFont(new Font("Segoe UI", Font.BOLD, 11));
        remoteLabel.setForeground(FG_DIM);
        remoteHeader.add(remoteLabel, BorderLayout.WEST);

        remotePathField = new JTextField("/");
        remotePathField.setBackground(BG_INPUT);
        remotePathField.setForeground(FG_BRIGHT);
        remotePathField.setCaretColor(FG_ACCENT);
        remotePathField.setFont(new Font("Consolas", Font.PLAIN, 12));
        remotePathField.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR, 1),
            new EmptyBorder(3, 8, 3, 8)
        ));
        // Enter sends CWD with the typed text. On failure the field keeps the typed text while
        // currentRemoteDir stays as it was.
        remotePathField.addActionListener(e -> changeRemoteDir(remotePathField.getText()));

        JPanel pathPanel = new JPanel(new BorderLayout(5, 0));
        pathPanel.setOpaque(false);
        pathPanel.add(new JLabel("Path:"), BorderLayout.WEST);
        pathPanel.add(remotePathField, BorderLayout.CENTER);

        remoteHeader.add(pathPanel, BorderLayout.CENTER);

        JButton uploadBtn = new JButton("⬆ Upload");
        uploadBtn.setBackground(new Color(45, 70, 110));
        uploadBtn.setForeground(FG_BRIGHT);
        uploadBtn.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        uploadBtn.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        uploadBtn.setFocusPainted(false);
        uploadBtn.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Opens a file chooser and uploads the chosen files and folders into the current remote
        // folder.
        uploadBtn.addActionListener(e -> uploadFile());
        remoteHeader.add(uploadBtn, BorderLayout.EAST);

        remotePanel.add(remoteHeader, BorderLayout.NORTH);

        // Three columns: an IconNamePair for the name, the size text or <DIR>, and the date text
        // taken from the listing line.
        remoteFileModel = new DefaultTableModel(new Object[]{"Name", "Size", "Modified"}, 0) {
            @Override public boolean isCellEditable(int row, int col) { return false; }
            @Override public Class<?> getColumnClass(int columnIndex) {
                return columnIndex == 0 ? IconNamePair.class : String.class;
            }
        };
        remoteFileTable = new JTable(remoteFileModel);
        remoteFileTable.setBackground(BG_INPUT);
        remoteFileTable.setForeground(FG_BRIGHT);
        remoteFileTable.setFont(new Font("Segoe UI", Font.PLAIN, 12));
        remoteFileTable.setSelectionBackground(new Color(55, 80, 130));
        remoteFileTable.setSelectionForeground(Color.WHITE);
        remoteFileTable.setRowHeight(22);
        remoteFileTable.setShowGrid(false);
        remoteFileTable.setIntercellSpacing(new Dimension(0, 0));
        remoteFileTable.setBorder(new EmptyBorder(4, 4, 4, 4));

        // Same drawing rules as the local table's renderer: icon plus name in column 0, accent
        // color for folders, dim color for the other columns.
        remoteFileTable.setDefaultRenderer(Object.class, new DefaultTableCellRenderer() {
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value,
                    boolean isSelected, boolean hasFocus, int row, int column) {
                super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                setBorder(noFocusBorder);
                if (column == 0 && value instanceof IconNamePair) {
                    IconNamePair pair = (IconNamePair) value;
                    setIcon(pair.icon);
                    setText(pair.name);
                    if (!isSelected) {
                        setForeground(pair.isDir ? FG_ACCENT : FG_BRIGHT);
                    }
                } else {
                    setIcon(null);
                    if (!isSelected) {
                        setForeground(FG_DIM);
                    }
                }
                return this;
            }
        });

        remoteFileTable.getColumnModel().getColumn(0).setPreferredWidth(280);
        remoteFileTable.getColumnModel().getColumn(1).setPreferredWidth(80);
        remoteFileTable.getColumnModel().getColumn(2).setPreferredWidth(150);

        // Double-clicks navigate or download. A right-click menu offers open, download and delete.
        remoteFileTable.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                int row = remoteFileTable.rowAtPoint(e.getPoint());
                if (row < 0) return;
                // Folders and '..' are opened, and files are downloaded. See
                // handleRemoteFileDoubleClick.
                if (e.getClickCount() == 2) handleRemoteFileDoubleClick(row);
            }

            public void mousePressed(MouseEvent e) { showPopupMenu(e); }
            public void mouseReleased(MouseEvent e) { showPopupMenu(e); }

            private void showPopupMenu(MouseEvent e) {
                if (!e.isPopupTrigger()) return;
                int row = remoteFileTable.rowAtPoint(e.getPoint());
                if (row < 0) return;
                remoteFileTable.setRowSelectionInterval(row, row);

                // listDirectory puts an IconNamePair in every name cell it adds. The else branch
                // covers any other cell value by reading the <DIR> marker from the size column.
                Object nameObj = remoteFileModel.getValueAt(row, 0);
                String name;
                boolean isDir;
                if (nameObj instanceof IconNamePair) {
                    IconNamePair pair = (IconNamePair) nameObj;
                    name = pair.name;
                    isDir = pair.isDir;
                } else {
                    name = nameObj.toString();
                    String size = (String) remoteFileModel.getValueAt(row, 1);
                    isDir = size.equals("<DIR>");
                }

                JPopupMenu popup = new JPopupMenu();
                popup.setBackground(BG_PANEL);
                popup.setBorder(BorderFactory.createLineBorder(BORDER_COLOR, 1));

                // Folders get an open item and a recursive download item, files get a single
                // download item, and every row, '..' included, gets Delete.
                if (isDir) {
                    JMenuItem navItem = new JMenuItem("Open folder");
                    navItem.setForeground(FG_BRIGHT);
                    navItem.setBackground(BG_INPUT);
                    navItem.addActionListener(ev -> {
                        // Joins without doubling the slash: '/' plus 'www' gives '/www', and
                        // '/home' plus 'www' gives '/home/www'.
                        String newPath = currentRemoteDir.endsWith("/") ? 
                            currentRemoteDir + name : 
                            currentRemoteDir + "/" + name;
                        changeRemoteDir(newPath);
                    });
                    popup.add(navItem);

                    JMenuItem dlDirItem = new JMenuItem("Download folder (recursive)");
                    dlDirItem.setForeground(FG_BRIGHT);
                    dlDirItem.setBackground(BG_INPUT);
                    // The recursive download runs on the event thread. The status text and log
                    // line below are set once it returns, and per-file errors appear only in the
                    // log.
                    dlDirItem.addActionListener(ev -> {
                        progressBar.setValue(0);
                        progressBar.setString("Downloading " + name);
                        progressBar.setVisible(true);
                        // Files land in a folder of the same name under currentLocalDir, which
                        // downloadDirectory creates if needed.
                        downloadDirectory(name, currentLocalDir);
                        progressBar.setVisible(false);
                        statusLabel.setText("Downloaded folder: " + name);
                        log("Folder download complete: " + name);
                        refreshLocalFileTable();
                    });
                    popup.add(dlDirItem);
                } else {
                    JMenuItem dlItem = new JMenuItem("Download file");
                    dlItem.setForeground(FG_BRIGHT);
                    dlItem.setBackground(BG_INPUT);
                    dlItem.addActionListener(ev -> downloadFile(name));
                    popup.add(dlItem);
                }

                JMenuItem deleteItem = new JMenuItem("Delete");
                deleteItem.setForeground(FG_ERROR);
                deleteItem.setBackground(BG_INPUT);
                // isDir chooses between a single DELE and a recursive delete. deleteRemoteEntry
                // asks for confirmation first.
                deleteItem.addActionListener(ev -> deleteRemoteEntry(name, isDir));
                popup.add(deleteItem);

                popup.show(remoteFileTable, e.getX(), e.getY());
            }
        });

        JScrollPane remoteScroll = new JScrollPane(remoteFileTable);
        remoteScroll.setBorder(null);
        remoteScroll.getViewport().setBackground(BG_INPUT);

        // File drag-and-drop from local file browsers to remote panel
        remoteFileTable.setDropMode(DropMode.ON);
        // Receives file lists dropped on the table and uploads each entry into the current remote
        // folder, folders recursively.
        remoteFileTable.setTransferHandler(new TransferHandler() {
            @Override
            public boolean canImport(TransferSupport support) {
                // Only lists of local files are accepted. Other data such as plain text is
                // refused, so the drop is not offered.
                if (!support.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) return false;
                support.setShowDropLocation(true);
                return true;
            }

            @Override
            public boolean importData(TransferSupport support) {
                // Re-checks the flavor before reading the data.
                if (!canImport(support)) return false;

                Transferable transferable = support.getTransferable();
                List<File> droppedFiles;
                try {
                    // Unchecked cast. javaFileListFlavor is defined to carry a java.util.List of
                    // File objects.
                    droppedFiles = (List<File>) transferable.getTransferData(DataFlavor.javaFileListFlavor);
                } catch (Exception ex) {
                    log("Drop error: " + ex.getMessage());
                    return false;
                }

                if (droppedFiles == null || droppedFiles.isEmpty()) {
                    log("No files received from drop");
                    return false;
                }

                // The connection is checked only after the list has been read, so a drop while
                // disconnected ends with this message instead of an upload.
                if (!connected) {
                    log("Not connected - connect to an FTP server first before dropping files");
                    JOptionPane.showMessageDialog(FtpClientDialog.this,
                        "Connect to an FTP server first,\nthen drag and drop files to upload.",
                        "Not Connected", JOptionPane.INFORMATION_MESSAGE);
                    return false;
                }

                // Folders add only their count of stored files. Failures inside folders are logged
                // by uploadDirectory but are not counted in failed here.
                int uploaded = 0;
                int failed = 0;
                for (File file : droppedFiles) {
                    if (file.isDirectory()) {
                        uploaded += uploadDirectory(file, currentRemoteDir);
                    } else {
                        progressBar.setValue(0);
                        progressBar.setString(file.getName());
                        progressBar.setVisible(true);
                        if (uploadFileDirect(file)) uploaded++;
                        else failed++;
                        progressBar.setVisible(false);
                    }
                }

                log("Drop complete: " + uploaded + " uploaded" + (failed > 0 ? ", " + failed + " failed" : ""));
                if (uploaded > 0) listDirectory();
                // Reports the drop as done only when at least one file was uploaded.
                return uploaded > 0;
            }
        });

        // Also wrap remotePanel with DropTarget for visual feedback
        new DropTarget(remotePanel, new DropTargetAdapter() {
            // Panel-level drop target. It draws an accent border while a file list is dragged over
            // the panel, and runs the same upload loop as the table's handler for drops that reach
            // the panel itself.
            @Override
            public void dragEnter(DropTargetDragEvent dtde) {
                if (dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.acceptDrag(DnDConstants.ACTION_COPY);
                    remotePanel.setBorder(BorderFactory.createLineBorder(FG_ACCENT, 2));
                } else {
                    dtde.rejectDrag();
                }
            }

            @Override
            public void dragExit(DropTargetEvent dte) {
                // Clears the highlight when the drag leaves without dropping.
                remotePanel.setBorder(null);
            }

            @Override
            public void drop(DropTargetDropEvent dtde) {
                // The border is cleared first, so it disappears whatever the outcome of the drop.
                remotePanel.setBorder(null);
                if (!dtde.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
                    dtde.rejectDrop();
                    return;
                }
                // The drop is accepted before its data is read. dropComplete is then called on
                // each path below, including the catch, to end the drag session.
                dtde.acceptDrop(DnDConstants.ACTION_COPY);
                try {
                    List<File> droppedFiles = (List<File>) dtde.getTransferable()
                        .getTransferData(DataFlavor.javaFileListFlavor);
                    if (droppedFiles == null || droppedFiles.isEmpty()) {
                        dtde.dropComplete(false);
                        return;
                    }

                    if (!connected) {
                        log("Not connected - connect to an FTP server first before dropping files");
                        JOptionPane.showMessageDialog(FtpClientDialog.this,
                            "Connect to an FTP server first,\nthen drag and drop files to upload.",
                            "Not Connected", JOptionPane.INFORMATION_MESSAGE);
                        dtde.dropComplete(false);
                        return;
                    }

                    int uploaded = 0;
                    int failed = 0;
                    for (File file : droppedFiles) {
                        if (file.isDirectory()) {
                            uploaded += uploadDirectory(file, currentRemoteDir);
                        } else {
                            progressBar.setValue(0);
                            progressBar.setString(file.getName());
                            progressBar.setVisible(true);
                            if (uploadFileDirect(file)) uploaded++;
                            else failed++;
                            progressBar.setVisible(false);
                        }
                    }

                    log("Drop complete: " + uploaded + " uploaded" + (failed > 0 ? ", " + failed + " failed" : ""));
                    if (uploaded > 0) listDirectory();
                    dtde.dropComplete(uploaded > 0);
                } catch (Exception ex) {
                    log("Drop error: " + ex.getMessage());
                    dtde.dropComplete(false);
                }
            }
        });

        remotePanel.add(remoteScroll, BorderLayout.CENTER);

        rightSplit.setTopComponent(remotePanel);

        JPanel logPanel = new JPanel(new BorderLayout());
        logPanel.setBackground(BG_PANEL);

        JPanel logHeader = new JPanel(new BorderLayout());
        logHeader.setBackground(new Color(28, 28, 35));
        logHeader.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 1, 0, BORDER_COLOR),
            new EmptyBorder(6, 10, 6, 10)
        ));

        JLabel logLabel = new JLabel("Log");
        logLabel.setFont(new Font("Segoe UI", Font.BOLD, 11));
        logLabel.setForeground(FG_DIM);
        logHeader.add(logLabel, BorderLayout.WEST);

        JButton clearLogBtn = new JButton("Clear");
        clearLogBtn.setBackground(new Color(55, 55, 70));
        clearLogBtn.setForeground(FG_BRIGHT);
        clearLogBtn.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        clearLogBtn.setBorder(BorderFactory.createEmptyBorder(3, 10, 3, 10));
        clearLogBtn.setFocusPainted(false);
        clearLogBtn.addActionListener(e -> logArea.setText(""));
        logHeader.add(clearLogBtn, BorderLayout.EAST);

        logPanel.add(logHeader, BorderLayout.NORTH);

        // Read-only and filled through log. The Clear button in the header empties it.
        logArea = new JTextArea();
        logArea.setBackground(new Color(20, 20, 28));
        logArea.setForeground(FG_BRIGHT);
        logArea.setFont(new Font("Consolas", Font.PLAIN, 11));
        logArea.setCaretColor(FG_ACCENT);
        logArea.setEditable(false);
        logArea.setBorder(new EmptyBorder(8, 10, 8, 10));
        JScrollPane logScroll = new JScrollPane(logArea);
        logScroll.setBorder(null);
        logScroll.getViewport().setBackground(new Color(20, 20, 28));
        logPanel.add(logScroll, BorderLayout.CENTER);

        rightSplit.setBottomComponent(logPanel);

        centerSplit.setRightComponent(rightSplit);
        mainPanel.add(centerSplit, BorderLayout.CENTER);

        JPanel statusBar = new JPanel(new BorderLayout());
        statusBar.setBackground(new Color(25, 25, 32));
        statusBar.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, BORDER_COLOR),
            new EmptyBorder(4, 12, 4, 12)
        ));

        // Status line. Connection state, transfer progress text and results all write here.
        statusLabel = new JLabel("Not connected");
        statusLabel.setForeground(FG_DIM);
        statusLabel.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        statusBar.add(statusLabel, BorderLayout.WEST);

        // Hidden until a transfer starts. With the string painted, it shows file names and
        // percentages.
        progressBar = new JProgressBar();
        progressBar.setVisible(false);
        progressBar.setPreferredSize(new Dimension(200, 16));
        progressBar.setBackground(new Color(25, 25, 32));
        progressBar.setForeground(FG_ACCENT);
        progressBar.setBorderPainted(false);
        progressBar.setStringPainted(true);
        progressBar.setFont(new Font("Segoe UI", Font.PLAIN, 9));
        statusBar.add(progressBar, BorderLayout.CENTER);

        JLabel versionLabel = new JLabel("RentaRix FTP Client v1.0.72");
        versionLabel.setForeground(FG_DIM);
        versionLabel.setFont(new Font("Segoe UI", Font.PLAIN, 10));
        statusBar.add(versionLabel, BorderLayout.EAST);

        mainPanel.add(statusBar, BorderLayout.SOUTH);

        setContentPane(mainPanel);
    }

    /**
     * Brightens and selects all text when a field gains focus, so one keystroke replaces the
     * placeholder, and dims it again on focus loss.
     */
    private void styleTextField(JTextField field) {
        field.setBackground(BG_INPUT);
        field.setForeground(FG_DIM);
        field.setCaretColor(FG_ACCENT);
        field.setFont(new Font("Consolas", Font.PLAIN, 11));
        field.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createLineBorder(BORDER_COLOR, 1),
            new EmptyBorder(3, 6, 3, 6)
        ));
        field.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                field.setForeground(FG_BRIGHT);
                field.selectAll();
            }
            public void focusLost(FocusEvent e) {
                field.setForeground(FG_DIM);
            }
        });
    }

    /**
     * Reads one session per line, skipping blank lines and lines starting with '#'. Each line is
     * first split on tabs into at most six fields. With fewer than four, it is read as the older
     * pipe-separated form, whose fields are URL-decoded. A line still short of four fields is
     * skipped, and a read error is logged with the sessions parsed so far kept.
     */
    private void loadSessions() {
        sessions = new ArrayList<>();
        if (!sessionsFile.exists()) return;
        try (BufferedReader reader = new BufferedReader(new FileReader(sessionsFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) continue;
                // Try tab-delimited first
                String[] parts = line.split("\t", 6);
                boolean isOldPipeFormat = false;
                // If tab split gives wrong count, try pipe for backward compatibility
                if (parts.length < 4) {
                    parts = line.split("\\|", 6);
                    isOldPipeFormat = true;
                }
                if (parts.length >= 4) {
                    FtpSession session = new FtpSession();
                    if (isOldPipeFormat) {
                        // Pipe-delimited format: fields are URL-encoded
                        session.name = unescapeField(parts[0]);
                        session.host = unescapeField(parts[1]);
                        session.username = unescapeField(parts[2]);
                        session.password = unescapeField(parts[3]);
                        // A missing or non-numeric port falls back to 21, and a missing folder
                        // falls back to '/'.
                        session.port = parts.length > 4 ? parseIntSafe(unescapeField(parts[4]), 21) : 21;
                        session.remoteDir = parts.length > 5 ? unescapeField(parts[5]) : "/";
                    } else {
                        // Tab-delimited format: fields are used as-is
                        session.name = parts[0];
                        session.host = parts[1];
                        session.username = parts[2];
                        session.password = parts[3];
                        session.port = parts.length > 4 ? parseIntSafe(parts[4], 21) : 21;
                        session.remoteDir = parts.length > 5 ? parts[5] : "/";
                    }
                    sessions.add(session);
                }
            }
        } catch (Exception e) {
            log("Error loading sessions: " + e.getMessage());
        }
    }

    /**
     * Rewrites the whole file from the sessions list: three '#' header lines, which loadSessions
     * skips, then one tab-separated line per session with all six fields. Every line written here
     * is therefore read back by the tab branch. A write error is logged, and the list in memory
     * stays as it is.
     */
    private void saveSessionsToFile() {
        try (PrintWriter writer = new PrintWriter(new FileWriter(sessionsFile))) {
            writer.println("# RentaRix FTP Sessions - v1.0.72");
            writer.println("# Format: name<TAB>host<TAB>username<TAB>password<TAB>port<TAB>remotedir");
            writer.println("# Tab-delimited — no encoding needed (tabs never appear in field values)");
            for (FtpSession s : sessions) {
                writer.println(s.name + "\t" + s.host + "\t" + s.username + "\t" + s.password + "\t" + s.port + "\t" + s.remoteDir);
            }
        } catch (Exception e) {
            log("Error saving sessions: " + e.getMessage());
        }
    }

    /**
     * Decodes %XX escapes and '+' as UTF-8. Null gives an empty string, and a malformed escape
     * such as a lone '%' makes decode throw, in which case the raw text is returned.
     */
    private String unescapeField(String value) {
        if (value == null) return "";
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }

    /**
     * Trims and parses the value. Any failure, including null input, whose trim call throws, gives
     * defaultVal. For example, ' 2121 ' gives 2121 and 'abc' gives the default.
     */
    private int parseIntSafe(String value, int defaultVal) {
        try {
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            return defaultVal;
        }
    }

    /**
     * Rebuilds the table from the sessions list in order, which keeps row and list indexes equal.
     */
    private void refreshSessionTable() {
        sessionTableModel.setRowCount(0);
        for (FtpSession s : sessions) {
            sessionTableModel.addRow(new Object[]{s.name, s.host});
        }
    }

    /**
     * Rebuilds the local table from disk: an optional '..' row, then the other drive roots when at
     * a root on a system with several roots, then visible folders and visible files, each group
     * sorted by name ignoring case. Hidden entries are skipped. An unreadable folder, for which
     * listFiles returns null, keeps only the rows added before that point.
     */
    private void refreshLocalFileTable() {
        localFileModel.setRowCount(0);
        localPathLabel.setText(currentLocalDir.getAbsolutePath());

        File[] roots = File.listRoots();
        // A File with no parent is a filesystem root such as '/' or 'C:\'.
        boolean isAtRoot = currentLocalDir.getParentFile() == null;
        boolean hasMultipleRoots = roots != null && roots.length > 1;

        // At a root with several drives, the '..' row is labelled <DRIVES>. At the only root there
        // is no '..' row.
        if (isAtRoot && hasMultipleRoots) {
            // We're at a drive root with multiple drives — show ".." as drives list
            localFileModel.addRow(new Object[]{new IconNamePair(parentIcon, "..", true), "<DRIVES>"});
        } else if (!isAtRoot) {
            // Normal directory — show ".." for parent navigation
            localFileModel.addRow(new Object[]{new IconNamePair(parentIcon, "..", true), "<DIR>"});
        }

        // Show other drives at root (when at root, only skip current drive)
        if (isAtRoot && hasMultipleRoots) {
            for (File root : roots) {
                if (!root.equals(currentLocalDir)) {
                    String label = root.getAbsolutePath();
                    long free = root.getFreeSpace();
                    // Free space in whole gigabytes: 53687091200 bytes gives '50 GB free'. A zero
                    // count leaves the cell blank.
                    String freeStr = free > 0 ? String.format("%.0f GB free", free / (1024.0 * 1024 * 1024)) : "";
                    localFileModel.addRow(new Object[]{new IconNamePair(driveIcon, label, true), freeStr});
                }
            }
        }

        // listFiles returns null for an unreadable or vanished folder, and the method stops there.
        File[] files = currentLocalDir.listFiles();
        if (files == null) return;

        ArrayList<File> dirs = new ArrayList<>();
        ArrayList<File> regularFiles = new ArrayList<>();
        for (File f : files) {
            if (f.isHidden()) continue;
            if (f.isDirectory()) dirs.add(f);
            else regularFiles.add(f);
        }

        // Case-insensitive order, so 'apple' sorts before 'Banana'.
        dirs.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        regularFiles.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));

        for (File d : dirs) {
            localFileModel.addRow(new Object[]{new IconNamePair(folderIcon, d.getName(), true), "<DIR>"});
        }
        for (File f : regularFiles) {
            // Size column text comes from formatFileSize, for example 1536 bytes gives '1 KB'.
            localFileModel.addRow(new Object[]{new IconNamePair(getFileIcon(f.getName()), f.getName(), false), formatFileSize(f.length())});
        }
    }

    /**
     * Lists every root with its free and total space and opens the one picked. With one root or
     * none, it only shows a message. The entry equal to currentLocalDir is drawn bold in the
     * accent color.
     */
    private void showDriveSelector(Component invoker) {
        File[] roots = File.listRoots();
        if (roots == null || roots.length <= 1) {
            JOptionPane.showMessageDialog(this, "No other drives found.", "Drives", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        JPopupMenu driveMenu = new JPopupMenu();
        driveMenu.setBackground(BG_INPUT);

        for (File root : roots) {
            String label = root.getAbsolutePath();
            long free = root.getFreeSpace();
            long total = root.getTotalSpace();
            if (total > 0) {
                // Adds free and total space, for example '  (50 GB free / 200 GB)'. A root
                // reporting a total of 0 shows only its path.
                label += String.format("  (%.0f GB free / %.0f GB)", free / (1024.0 * 1024 * 1024), total / (1024.0 * 1024 * 1024));
            }
            JMenuItem item = new JMenuItem(label);
            item.setFont(new Font("Consolas", Font.PLAIN, 11));
            item.setForeground(FG_BRIGHT);
            item.setBackground(BG_INPUT);
            if (root.equals(currentLocalDir)) {
                item.setFont(new Font("Consolas", Font.BOLD, 11));
                item.setForeground(FG_ACCENT);
            }
            item.addActionListener(ev -> {
                // exists is checked at click time, so a root that has gone since the menu was
                // built is ignored.
                if (root.exists()) {
                    currentLocalDir = root;
                    refreshLocalFileTable();
                }
            });
            driveMenu.add(item);
        }

        // Opened just below the invoking button.
        driveMenu.show(invoker, 0, invoker.getHeight());
    }

    /**
     * Copies the session's host, user, password and port into the quick-connect fields and
     * brightens them. Rows outside the list are ignored. The saved remote folder is not shown;
     * connect reads it from selectedSession.
     */
    private void selectSession(int row) {
        if (row < 0 || row >= sessions.size()) return;
        selectedSession = sessions.get(row);
        hostField.setText(selectedSession.host);
        hostField.setForeground(FG_BRIGHT);
        userField.setText(selectedSession.username);
        userField.setForeground(FG_BRIGHT);
        passField.setText(selectedSession.password);
        passField.setForeground(FG_BRIGHT);
        portField.setText(String.valueOf(selectedSession.port));
        portField.setForeground(FG_BRIGHT);
        log("Selected session: " + selectedSession.name + " (" + selectedSession.host + ")");
    }

    /**
     * Saves the quick-connect fields under a name the user confirms. The suggested name comes from
     * the host: a leading 'ftp.' is cut, one known or two-letter suffix is cut from the end, and
     * the first letter is capitalised. A name equal to an existing one updates that session in
     * place and keeps its remote folder; otherwise a new session starting at '/' is appended. The
     * file is rewritten and the table rebuilt.
     */
    private void saveCurrentAsSession() {
        String host = hostField.getText().trim();
        String user = userField.getText().trim();
        if (host.isEmpty() || host.equals("hostname")) {
            JOptionPane.showMessageDialog(this, "Enter a hostname first", "No Host", JOptionPane.WARNING_MESSAGE);
            return;
        }

        String suggestedName = host;
        if (suggestedName.toLowerCase().startsWith("ftp.")) suggestedName = suggestedName.substring(4);
        // Only the last suffix goes: 'example.com' gives 'example', 'files.co.uk' gives 'files',
        // and 'a.b.com' gives 'a.b'.
        suggestedName = suggestedName.replaceAll("\\.(com|net|org|io|co\\.[a-z]{2}|[a-z]{2})$", "");
        if (suggestedName.length() > 0) suggestedName = Character.toUpperCase(suggestedName.charAt(0)) + suggestedName.substring(1);

        String name = JOptionPane.showInputDialog(this, "Session name:", suggestedName);
        // Cancel returns null, and both null and a blank name end without saving.
        if (name == null || name.trim().isEmpty()) return;
        name = name.trim();

        FtpSession existing = null;
        for (FtpSession s : sessions) {
            // Names are compared case-sensitively, so 'Work' and 'work' are two separate sessions.
            if (s.name.equals(name)) {
                existing = s;
                break;
            }
        }

        if (existing != null) {
            existing.host = host;
            // Placeholder words are stored as empty strings, so a saved session never carries
            // them.
            existing.username = user.equals("username") ? "" : user;
            existing.password = passField.getText().equals("password") ? "" : passField.getText();
            existing.port = parseIntSafe(portField.getText(), 21);
            log("Updated session: " + name);
        } else {
            FtpSession session = new FtpSession();
            session.name = name;
            session.host = host;
            session.username = user.equals("username") ? "" : user;
            session.password = passField.getText().equals("password") ? "" : passField.getText();
            session.port = parseIntSafe(portField.getText(), 21);
            session.remoteDir = "/";
            sessions.add(session);
            log("Saved session: " + name);
        }

        saveSessionsToFile();
        refreshSessionTable();
    }

    /**
     * Removes the selected row's session after confirmation. The row index is also the list index,
     * because refreshSessionTable keeps both in the same order.
     */
    private void deleteSelectedSession() {
        int row = sessionTable.getSelectedRow();
        if (row < 0) return;
        FtpSession session = sessions.get(row);
        int confirm = JOptionPane.showConfirmDialog(this,
            "Delete session \"" + session.name + "\"?", "Delete Session",
            JOptionPane.YES_NO_OPTION);
        if (confirm == JOptionPane.YES_OPTION) {
            sessions.remove(row);
            saveSessionsToFile();
            refreshSessionTable();
            log("Deleted session: " + session.name);
        }
    }

    /**
     * Reads the quick-connect fields, uses port 21 for non-numeric input, and refuses an empty or
     * placeholder host. It closes any open connection before connecting again, so only one control
     * socket exists at a time. The password is trimmed, so leading and trailing spaces are not
     * sent.
     */
    private void connectToServer() {
        String host = hostField.getText().trim();
        String user = userField.getText().trim();
        String pass = passField.getText().trim();
        int port = 21;
        try {
            port = Integer.parseInt(portField.getText().trim());
        } catch (NumberFormatException e) {
            port = 21;
        }

        if (host.isEmpty() || host.equals("hostname")) {
            log("Please enter a hostname");
            return;
        }

        if (connected) disconnect();
        connect(host, port, user, pass);
    }

    /**
     * Opens the control socket with a 15-second connect timeout and a 30-second read timeout,
     * expects a 2xx greeting, then logs in. USER must answer 3xx, which leads to PASS and then a
     * required 2xx, or answer 2xx directly when no password is needed. Any other reply, a timeout
     * or an I/O error is logged and ends in disconnect. On success, the left panel becomes the
     * local browser and the start folder is entered and listed.
     */
    private void connect(String host, int port, String username, String password) {
        try {
            log("Connecting to " + host + ":" + port + "...");
            statusLabel.setText("Connecting to " + host + "...");
            goButton.setEnabled(false);

            controlSocket = new Socket();
            // The host name is resolved when the address is built. An unknown host raises an
            // exception that the generic catch below logs.
            controlSocket.connect(new InetSocketAddress(host, port), 15000);
            controlSocket.setSoTimeout(30000);
            controlReader = new BufferedReader(new InputStreamReader(controlSocket.getInputStream()));
            // autoFlush only takes effect for println. sendCommand uses print and flushes itself.
            controlWriter = new PrintWriter(controlSocket.getOutputStream(), true);

            String response = readResponse();
            // For example, '220 Service ready' passes and '421 Too many users' fails.
            if (!response.startsWith("2")) {
                log("Server refused connection: " + response);
                disconnect();
                return;
            }
            log(response);

            sendCommand("USER " + username);
            response = readResponse();
            log(response);

            // A 331 reply asks for the password, and a 230 reply means the login already
            // succeeded.
            if (response.startsWith("3")) {
                sendCommand("PASS " + password);
                response = readResponse();
                log(response);

                if (!response.startsWith("2")) {
                    log("Login failed: " + response);
                    disconnect();
                    return;
                }
            } else if (!response.startsWith("2")) {
                log("Login failed: " + response);
                disconnect();
                return;
            }

            // Set only after login succeeds. From here on, listDirectory, changeRemoteDir and the
            // upload methods stop returning early.
            connected = true;
            log("Connected and logged in successfully!");
            statusLabel.setText("Connected to " + host);
            statusLabel.setForeground(FG_SUCCESS);
            goButton.setEnabled(false);
            disconnectButton.setEnabled(true);

            // Refresh local file browser and switch to it
            refreshLocalFileTable();
            // Switches the left side to the local browser, freshly filled from currentLocalDir.
            centerSplit.setLeftComponent(localBrowserPanel);
            centerSplit.setDividerLocation(centerSplit.getDividerLocation());

            // The reply is only logged. Each listing and transfer sends its own PASV and opens its
            // own data socket.
            sendCommand("PASV");
            response = readResponse();
            log(response);

            // A session with a saved folder other than '/' goes there through changeRemoteDir,
            // which also lists it. Otherwise PWD gives the login folder, for example '257
            // "/home/me"' gives /home/me, and that folder is listed.
            if (selectedSession != null && selectedSession.remoteDir != null && !selectedSession.remoteDir.equals("/")) {
                changeRemoteDir(selectedSession.remoteDir);
            } else {
                sendCommand("PWD");
                response = readResponse();
                if (response.startsWith("2")) {
                    currentRemoteDir = parsePWD(response);
                    remotePathField.setText(currentRemoteDir);
                }
                listDirectory();
            }

            // Whatever currentRemoteDir holds at this point is stored in the session and the file
            // is rewritten, so the next connect to it starts there.
            if (selectedSession != null) {
                selectedSession.remoteDir = currentRemoteDir;
                saveSessionsToFile();
            }

        } catch (SocketTimeoutException e) {
            log("Connection timed out");
            disconnect();
        } catch (ConnectException e) {
            log("Connection refused: " + host + ":" + port);
            disconnect();
        } catch (Exception e) {
            log("Connection error: " + e.getMessage());
            disconnect();
        } finally {
            // Runs last on every path, success included, so GO is always enabled when connect
            // returns.
            goButton.setEnabled(true);
        }
    }

    /**
     * Clears connected first, so remote operations return early from now on. It sends QUIT without
     * reading the reply, closes writer, reader and socket while ignoring errors, sets them to
     * null, empties the remote table, puts the sessions panel back and resets the buttons. Each
     * close is guarded by a null check, so it also runs when nothing was ever opened.
     */
    private void disconnect() {
        connected = false;
        try {
            if (controlWriter != null) {
                // QUIT can throw, for example the IllegalStateException from sendCommand during a
                // download. The inner catch drops it so the streams and socket are still closed.
                try { sendCommand("QUIT"); } catch (Exception e) {}
                controlWriter.close();
            }
            if (controlReader != null) controlReader.close();
            if (controlSocket != null) controlSocket.close();
        } catch (Exception e) {}

        controlSocket = null;
        controlReader = null;
        controlWriter = null;

        // Only the table is cleared. currentRemoteDir keeps its last value.
        remoteFileModel.setRowCount(0);

        // Swap back to sessions panel
        centerSplit.setLeftComponent(sessionsPanel);
        centerSplit.setDividerLocation(centerSplit.getDividerLocation());

        statusLabel.setText("Disconnected");
        statusLabel.setForeground(FG_DIM);
        disconnectButton.setEnabled(false);
        goButton.setEnabled(true);
        log("Disconnected");
    }

    /**
     * Writes one command line and returns the command text. It does not read the reply, so the
     * caller must call readResponse next.
     */
    private String sendCommand(String cmd) {
        // A command from the event thread during a download would take the download's replies
        if (downloadRunning && SwingUtilities.isEventDispatchThread()) {
            throw new IllegalStateException("Wait for the download to finish");
        }
        // FTP ends every command with CRLF, whatever the platform's line separator
        controlWriter.print(cmd + "\r\n");
        controlWriter.flush();
        return cmd;
    }

    /**
     * Reads one complete reply. A first line whose fourth character is '-' starts a multi-line
     * reply, which ends at a line starting with the same three-digit code and a space. The lines
     * are joined with newlines, so '211-Features', ' SIZE', '211 End' come back as one string. End
     * of stream on the first line throws IOException, and no line within the read timeout throws
     * SocketTimeoutException.
     */
    private String readResponse() throws IOException {
        StringBuilder sb = new StringBuilder();
        String line = controlReader.readLine();
        if (line == null) throw new IOException("Server closed connection");
        sb.append(line);
        // Lines shorter than four characters are taken as single-line replies.
        if (line.length() >= 4 && line.charAt(3) == '-') {
            String code = line.substring(0, 3);
            while ((line = controlReader.readLine()) != null) {
                sb.append("\n").append(line);
                if (line.startsWith(code + " ")) break;
            }
        }
        return sb.toString();
    }

    /**
     * Lists the server's current folder into the remote table. The steps are PASV, connect the
     * data socket, LIST, read the preliminary reply, read listing lines until the server closes
     * the data stream, then read the final reply. Errors are logged and leave the table either
     * unchanged or emptied, depending on whether the clearing step was reached.
     */
    private void listDirectory() {
        if (!connected) return;
        try {
            sendCommand("PASV");
            String pasvResponse = readResponse();
            log(pasvResponse);

            // In passive mode the client connects to the address and port the server announced, so
            // the data socket is opened before LIST is sent.
            Socket dataSocket = parsePassiveConnection(pasvResponse);
            if (dataSocket == null) {
                log("Failed to parse passive mode response");
                return;
            }

            ArrayList<Object[]> rows = new ArrayList<>();
            // The try-with-resources closes the data socket and its reader when the listing ends,
            // before the final reply is read.
            try (dataSocket; BufferedReader dataReader = new BufferedReader(new InputStreamReader(dataSocket.getInputStream()))) {
                sendCommand("LIST");
                String listResponse = readResponse();
                log(listResponse);

                remoteFileModel.setRowCount(0);
                String line;
                while ((line = dataReader.readLine()) != null) {
                    Object[] row = parseFtpLine(line);
                    if (row != null) rows.add(row);
                }
            }

            // The completion reply, usually 226, must be read here, or the next command would take
            // it as its own reply.
            String completeResponse = readResponse();
            log(completeResponse);

            // Sort: directories first, then files, both alphabetically (case-insensitive)
            rows.sort((a, b) -> {
                IconNamePair pa = (IconNamePair) a[0];
                IconNamePair pb = (IconNamePair) b[0];
                // Folders sort before files, then names compare ignoring case, so 'docs' comes
                // before 'a.txt' and 'B.txt' after 'a.txt'.
                if (pa.isDir != pb.isDir) {
                    return pa.isDir ? -1 : 1; // dirs first
                }
                return pa.name.compareToIgnoreCase(pb.name);
            });

            // Add parent navigation entry
            if (!currentRemoteDir.equals("/")) {
                // Added before the sorted rows, so '..' is always the first row of any folder
                // other than '/'.
                remoteFileModel.addRow(new Object[]{new IconNamePair(parentIcon, "..", true), "<DIR>", ""});
            }

            for (Object[] row : rows) {
                remoteFileModel.addRow(row);
            }

        } catch (Exception e) {
            log("Error listing directory: " + e.getMessage());
        }
    }

    /**
     * Turns one Unix-style LIST line into a table row, or returns null to skip it. Splitting on
     * whitespace, field 0 gives the type, field 4 the size, fields 5 to 7 the date, and fields 8
     * onward, rejoined with single spaces, the name. '-rw-r--r-- 1 me grp 2048 Jan 5 10:00 a
     * b.txt' gives name 'a b.txt', size '2 KB' and modified 'Jan 5 10:00'. Lines with fewer than
     * nine fields, such as a 'total 12' header, are dropped.
     */
    private Object[] parseFtpLine(String line) {
        if (line == null || line.trim().isEmpty()) return null;
        char typeChar = line.charAt(0);
        boolean isDir = (typeChar == 'd');
        boolean isLink = (typeChar == 'l');

        String[] parts = line.trim().split("\\s+");
        if (parts.length < 9) return null;

        // Runs of spaces inside a name become one space, so 'a  b' is shown and later requested as
        // 'a b'.
        String name = String.join(" ", Arrays.copyOfRange(parts, 8, parts.length));
        // A link 'docs -> /var/docs' is shown as 'docs' and treated as a folder. A link line
        // without ' -> ' keeps isDir false and is shown as a file.
        if (isLink && name.contains(" -> ")) {
            name = name.substring(0, name.indexOf(" -> ")).trim();
            isDir = true;
        }
        if (name.equals(".") || name.equals("..")) return null;

        // For plain files the size field must be a number, or the line is skipped. This drops
        // lines whose columns do not line up with the nine-field layout.
        if (!isDir && !isLink) {
            try { Long.parseLong(parts[4]); } catch (NumberFormatException e) { return null; }
        }

        String size = isDir ? "<DIR>" : formatFileSize(Long.parseLong(parts[4]));
        String modified = parts[5] + " " + parts[6] + " " + parts[7];

        Icon icon = isDir ? folderIcon : getFileIcon(name);
        return new Object[]{new IconNamePair(icon, name, isDir), size, modified};
    }

    /**
     * Sends CWD. On a 2xx reply it asks PWD for the resulting absolute path, updates
     * currentRemoteDir and the path field, and relists. On any other reply currentRemoteDir stays
     * as it was, which downloadDirectory checks to detect a folder it could not enter.
     */
    private void changeRemoteDir(String path) {
        if (!connected) return;
        try {
            sendCommand("CWD " + path);
            String response = readResponse();
            log(response);
            if (response.startsWith("2")) {
                sendCommand("PWD");
                response = readResponse();
                // The path comes from PWD rather than the request, so relative paths and '..'
                // become the server's absolute form. CWD 'www' from '/home/me' gives
                // '/home/me/www'.
                currentRemoteDir = parsePWD(response);
                remotePathField.setText(currentRemoteDir);
                listDirectory();
            } else {
                log("Failed to change directory: " + response);
            }
        } catch (Exception e) {
            log("Error changing directory: " + e.getMessage());
        }
    }

    /**
     * Double-click on a remote row: '..' goes to the parent folder, folders are entered, and files
     * are downloaded into currentLocalDir.
     */
    private void handleRemoteFileDoubleClick(int row) {
        if (row < 0 || !connected) return;
        Object nameObj = remoteFileModel.getValueAt(row, 0);
        String name;
        boolean isDirEntry = false;
        if (nameObj instanceof IconNamePair) {
            IconNamePair pair = (IconNamePair) nameObj;
            name = pair.name;
            isDirEntry = pair.isDir;
        } else {
            name = nameObj.toString();
        }

        if (name.equals("..")) {
            // '/a/b/' is trimmed to '/a/b' and cut at its last slash to '/a'. For '/a', the last
            // slash is at index 0, so the result is '/'.
            String parent = currentRemoteDir;
            if (parent.endsWith("/") && parent.length() > 1) parent = parent.substring(0, parent.length() - 1);
            int lastSlash = parent.lastIndexOf('/');
            parent = lastSlash > 0 ? parent.substring(0, lastSlash) : "/";
            changeRemoteDir(parent);
        } else if (isDirEntry) {
            String newPath = currentRemoteDir.endsWith("/") ?
                currentRemoteDir + name : currentRemoteDir + "/" + name;
            changeRemoteDir(newPath);
        } else {
            downloadFile(name);
        }
    }

    /**
     * Downloads one file from the current remote folder into currentLocalDir. The target check and
     * any overwrite prompt run on the event thread. The FTP exchange runs in a SwingWorker so the
     * dialog keeps repainting, with the percentage going through setProgress and status text
     * through publish and process. downloadRunning is set just before execute and cleared in done;
     * while it is set, sendCommand refuses event-thread commands that would take the worker's
     * replies.
     */
    private void downloadFile(String filename) {
        if (!connected) return;

        File localFile;
        try {
            localFile = resolveLocalChild(currentLocalDir, filename);
        } catch (IOException e) {
            log("Download error: " + e.getMessage());
            return;
        }
        if (localFile.exists()) {
            int confirm = JOptionPane.showConfirmDialog(this,
                "File already exists:\n" + localFile.getName() + "\n\nOverwrite?",
                "File Exists", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
            if (confirm != JOptionPane.YES_OPTION) return;
        }

        // Returns true when the file arrived in full and false when a step was refused or
        // cancelled. Exceptions reach done through get.
        SwingWorker<Boolean, String> worker = new SwingWorker<Boolean, String>() {
            @Override
            protected Boolean doInBackground() throws Exception {
                // SIZE is sent first so a percentage can be shown. It gives -1 when the reply is
                // not 213, and then only the byte count is shown.
                long fileSize = getRemoteFileSize(filename);
                publish("Connecting...");

                sendCommand("PASV");
                String pasvResponse = readResponse();
                Socket dataSocket = parsePassiveConnection(pasvResponse);
                if (dataSocket == null) {
                    publish("Failed to establish data connection");
                    return false;
                }

                sendCommand("TYPE I");
                readResponse();

                // Full path built from currentRemoteDir, for example 'a.zip' in '/pub' gives
                // '/pub/a.zip'.
                String remotePath = currentRemoteDir.endsWith("/") ?
                    currentRemoteDir + filename : currentRemoteDir + "/" + filename;
                sendCommand("RETR " + remotePath);
                String response = readResponse();

                // RETR must answer with a 1xx preliminary reply, such as 150, before data flows.
                // Any other reply means the server refused, and the unused data socket is closed.
                if (!response.startsWith("1")) {
                    publish("Download failed: " + response);
                    dataSocket.close();
                    return false;
                }

                try (dataSocket; InputStream dataIn = dataSocket.getInputStream();
                     FileOutputStream fileOut = new FileOutputStream(localFile)) {
                    byte[] buffer = new byte[8192];
                    int bytesRead;
                    long totalReceived = 0;
                    // Cleared here, so a cancel request left over from an earlier transfer does
                    // not stop this one.
                    transferCancelled = false;

                    while ((bytesRead = dataIn.read(buffer)) != -1) {
                        // On cancel, the streams and socket are closed and the partial local file
                        // is deleted, so no truncated file remains.
                        if (transferCancelled) {
                            fileOut.close();
                            dataIn.close();
                            dataSocket.close();
                            localFile.delete();
                            publish("Download cancelled");
                            return false;
                        }
                        fileOut.write(buffer, 0, bytesRead);
                        totalReceived += bytesRead;
                        if (fileSize > 0) {
                            // 4096 of 8192 bytes gives 50. The product is computed in long, so
                            // files over about 21 MB do not overflow the multiplication.
                            int percent = (int) ((totalReceived * 100) / fileSize);
                            setProgress(percent);
                            publish(formatFileSize(totalReceived) + " / " + formatFileSize(fileSize));
                        } else {
                            publish(formatFileSize(totalReceived) + " downloaded");
                        }
                    }
                }

                // Reads the final transfer reply, usually 226, after the data socket has closed,
                // so the control stream is in step for the next command.
                readResponse();
                return true;
            }

            // Runs on the event thread with the messages batched by publish. Each one replaces the
            // status text, so only the latest stays visible.
            @Override
            protected void process(List<String> chunks) {
                for (String msg : chunks) {
                    statusLabel.setText(msg);
                }
            }

            // Runs on the event thread after doInBackground returns or throws. downloadRunning is
            // cleared first, so event-thread commands are allowed again even when get throws. A
            // false result has already put its reason in the status text through publish.
            @Override
            protected void done() {
                downloadRunning = false;
                progressBar.setVisible(false);
                try {
                    boolean success = get();
                    if (success) {
                        log("Downloaded: " + filename + " -> " + localFile.getAbsolutePath());
                        statusLabel.setText("Downloaded: " + filename);
                        refreshLocalFileTable();
                    }
                } catch (Exception e) {
                    log("Download error: " + e.getMessage());
                    statusLabel.setText("Download failed: " + filename);
                }
            }
        };

        // SwingWorker fires its 'progress' property changes on the event thread, where they move
        // the bar.
        worker.addPropertyChangeListener(evt -> {
            if ("progress".equals(evt.getPropertyName())) {
                progressBar.setValue((Integer) evt.getNewValue());
            }
        });

        progressBar.setValue(0);
        progressBar.setString("Downloading " + filename);
        progressBar.setVisible(true);
        statusLabel.setText("Downloading: " + filename + "...");
        // Set before execute so that no event-thread command can slip in between the worker's
        // first command and its reply.
        downloadRunning = true;
        worker.execute();
    }

    /**
     * Returns the byte count from a '213 <n>' SIZE reply, for example '213 10485760' gives
     * 10485760, and -1 for any other reply or error. It is called from the download worker as well
     * as from the event thread through downloadRemoteFile.
     */
    private long getRemoteFileSize(String filename) {
        try {
            String remotePath = currentRemoteDir.endsWith("/") ?
                currentRemoteDir + filename : currentRemoteDir + "/" + filename;
            sendCommand("SIZE " + remotePath);
            String response = readResponse();
            if (response.startsWith("213 ")) {
                String sizeStr = response.substring(4).trim();
                return Long.parseLong(sizeStr);
            }
        } catch (Exception e) {}
        return -1;
    }

    /**
     * The chooser allows several files and folders at once. Files go up one by one through
     * uploadFileDirect and folders through uploadDirectory, then the remote folder is relisted
     * once. Totals are logged only when more than one item was chosen.
     */
    private void uploadFile() {
        if (!connected) {
            log("Not connected - please connect first");
            return;
        }

        JFileChooser chooser = new JFileChooser();
        chooser.setDialogTitle("Select file(s) or folder(s) to upload");
        chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        chooser.setMultiSelectionEnabled(true);

        int result = chooser.showOpenDialog(this);
        if (result != JFileChooser.APPROVE_OPTION) return;

        File[] selectedFiles = chooser.getSelectedFiles();
        // If the array is empty, the single selected file is used. With no selection at all, the
        // method ends here.
        if (selectedFiles.length == 0) {
            File single = chooser.getSelectedFile();
            if (single == null) return;
            selectedFiles = new File[]{ single };
        }

        int uploaded = 0;
        int failed = 0;

        progressBar.setVisible(true);

        for (File selected : selectedFiles) {
            // A cancel request stops the remaining items. Items already sent stay on the server.
            if (transferCancelled) break;
            if (selected.isDirectory()) {
                // Recursive directory upload
                uploaded += uploadDirectory(selected, currentRemoteDir);
            } else {
                progressBar.setValue(0);
                progressBar.setString(selected.getName());
                if (uploadFileDirect(selected)) {
                    uploaded++;
                } else {
                    failed++;
                }
            }
        }

        progressBar.setVisible(false);
        listDirectory();

        if (selectedFiles.length > 1) {
            log("Batch upload complete: " + uploaded + " uploaded, " + failed + " failed");
            statusLabel.setText("Upload complete: " + uploaded + " files");
        }
    }

    /**
     * Uploads one file from currentLocalDir into the current remote folder. A missing file or a
     * folder name is skipped without a message.
     */
    private void uploadLocalFile(String fileName) {
        if (!connected) {
            log("Not connected - please connect first");
            return;
        }
        File localFile = new File(currentLocalDir, fileName);
        if (!localFile.exists() || localFile.isDirectory()) return;

        progressBar.setValue(0);
        progressBar.setString("Uploading " + fileName);
        progressBar.setVisible(true);

        boolean ok = uploadFileDirect(localFile);

        progressBar.setVisible(false);
        if (ok) {
            log("Uploaded: " + fileName);
            statusLabel.setText("Uploaded: " + fileName);
            listDirectory();
        } else {
            log("Upload failed: " + fileName);
            statusLabel.setText("Upload failed: " + fileName);
        }
    }

    /**
     * Uploads every selected row of the local table. '..' rows and names that no longer exist are
     * skipped, folders go through uploadDirectory and files through uploadFileDirect, and the
     * remote folder is relisted only when something went up.
     */
    private void uploadSelectedLocalFiles() {
        if (!connected) {
            log("Not connected - please connect first");
            return;
        }

        int[] rows = localFileTable.getSelectedRows();
        if (rows.length == 0) {
            log("No files selected - click a file or folder to select it");
            return;
        }

        int uploaded = 0;
        int failed = 0;

        progressBar.setVisible(true);

        for (int row : rows) {
            if (transferCancelled) break;
            Object nameObj = localFileModel.getValueAt(row, 0);
            if (!(nameObj instanceof IconNamePair)) continue;
            IconNamePair pair = (IconNamePair) nameObj;

            File localFile = new File(currentLocalDir, pair.name);
            if (!localFile.exists()) continue;
            // '..' exists on disk, so it passes the exists check and has to be filtered by name
            // here.
            if (pair.isDir && pair.name.equals("..")) continue;

            if (pair.isDir) {
                // Recursive directory upload
                int count = uploadDirectory(localFile, currentRemoteDir);
                uploaded += count;
            } else {
                progressBar.setValue(0);
                progressBar.setString(pair.name);
                if (uploadFileDirect(localFile)) {
                    uploaded++;
                } else {
                    failed++;
                }
            }
        }

        progressBar.setVisible(false);
        if (uploaded > 0) {
            listDirectory();
        }
        log("Upload complete: " + uploaded + " uploaded" + (failed > 0 ? ", " + failed + " failed" : ""));
        statusLabel.setText("Uploaded: " + uploaded + " files");
    }

    /**
     * Upload a single file to the remote server.
     * Returns true on success, false on failure.
     */
    private boolean uploadFileDirect(File localFile) {
        // Passing null skips the CWD step, so STOR writes into the server's current folder. The
        // folder uploaders CWD into their target first and then call this overload.
        return uploadFileDirect(localFile, null);
    }

    /**
     * Upload a single file to a remote subdirectory.
     * Changes to remoteSubDir on server, uploads, then restores original dir.
     */
    private boolean uploadFileDirect(File localFile, String remoteSubDir) {
        // Checks the connection and that the path is an existing regular file before any command
        // is sent.
        if (!connected) {
            log("Not connected - cannot upload " + localFile.getName());
            return false;
        }
        if (!localFile.exists() || !localFile.isFile()) {
            log("File not found: " + localFile.getAbsolutePath());
            return false;
        }

        // Remembered so the finally block can return the server and currentRemoteDir to it after a
        // subfolder upload.
        String originalDir = currentRemoteDir;
        try {
            // Change remote directory if needed
            if (remoteSubDir != null && !remoteSubDir.isEmpty()) {
                // Absolute subfolders are used as given and relative ones are joined to
                // currentRemoteDir: 'img' from '/www' gives '/www/img', and from '/' gives '/img'.
                String targetDir = remoteSubDir.startsWith("/") ?
                    remoteSubDir :
                    (currentRemoteDir.equals("/") ? "/" + remoteSubDir : currentRemoteDir + "/" + remoteSubDir);
                sendCommand("CWD " + targetDir);
                String cwdResponse = readResponse();
                if (!cwdResponse.startsWith("2")) {
                    log("Failed to change to directory " + targetDir + ": " + cwdResponse);
                    return false;
                }
                currentRemoteDir = targetDir;
            }

            sendCommand("PASV");
            String pasvResponse = readResponse();
            Socket dataSocket = parsePassiveConnection(pasvResponse);
            if (dataSocket == null) {
                log("Failed to establish data connection for upload");
                return false;
            }

            sendCommand("TYPE I");
            readResponse();

            // STOR uses the bare local file name, so the file is created in the server's current
            // folder under that name.
            sendCommand("STOR " + localFile.getName());
            String response = readResponse();

            // A 1xx reply must come before any data is sent. Otherwise the data socket is closed
            // unused and false is returned.
            if (!response.startsWith("1")) {
                log("Upload failed: " + response);
                dataSocket.close();
                return false;
            }

            long totalBytes = localFile.length();
            // Copies in 8 KB blocks and updates the bar directly, because this method is called on
            // the event thread.
            try (dataSocket; FileInputStream fileIn = new FileInputStream(localFile);
                 OutputStream dataOut = dataSocket.getOutputStream()) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                long sentBytes = 0;
                transferCancelled = false;

                while ((bytesRead = fileIn.read(buffer)) != -1) {
                    if (transferCancelled) {
                        fileIn.close();
                        dataOut.close();
                        dataSocket.close();
                        return false;
                    }
                    dataOut.write(buffer, 0, bytesRead);
                    sentBytes += bytesRead;
                    if (totalBytes > 0) {
                        // 3 MB sent of a 12 MB file gives 25, so the bar reads 'name 25%'.
                        int percent = (int) ((sentBytes * 100) / totalBytes);
                        progressBar.setValue(percent);
                        progressBar.setString(localFile.getName() + " " + percent + "%");
                    }
                }
            }

            // Reads the final reply after the data socket has closed. The server needs that close
            // to know the file has ended.
            String completeResponse = readResponse();
            log(completeResponse);

            log("Uploaded: " + localFile.getName() + " (" + formatFileSize(totalBytes) + ")" +
                (remoteSubDir != null ? " to " + remoteSubDir : ""));
            statusLabel.setText("Uploaded: " + localFile.getName());
            return true;

        } catch (Exception e) {
            log("Upload error for " + localFile.getName() + ": " + e.getMessage());
            return false;
        } finally {
            // Restore original directory if we changed
            if (remoteSubDir != null && !remoteSubDir.isEmpty() && !originalDir.equals(currentRemoteDir)) {
                try {
                    sendCommand("CWD " + originalDir);
                    readResponse();
                    currentRemoteDir = originalDir;
                } catch (Exception ex) {
                    // ignore
                }
            }
        }
    }

    /**
     * Recursively upload a local directory to the remote server.
     * Creates all subdirectories on the server (MKD) and uploads all files
     * preserving the folder structure.
     * @param localDir the local directory to upload
     * @param remoteBaseDir the remote directory path to create/upload into
     * @return count of files uploaded
     */
    private int uploadDirectory(File localDir, String remoteBaseDir) {
        // A path that is not a folder sends nothing and returns 0.
        if (!localDir.isDirectory()) return 0;
        int uploaded = 0;
        int failed = 0;

        String dirName = localDir.getName();
        // Local 'site' into '/pub' gives '/pub/site'; into '/' or an empty base it gives '/site'.
        String remoteDir = remoteBaseDir.isEmpty() || remoteBaseDir.equals("/") ?
            "/" + dirName :
            remoteBaseDir + "/" + dirName;

        // Create the remote directory
        log("Creating remote directory: " + remoteDir);
        try {
            sendCommand("MKD " + remoteDir);
            String mkdResponse = readResponse();
            // 257 means the folder was created. A 550 reply, which servers also send when the
            // folder already exists, passes without a warning. Any other reply is logged, and the
            // code still goes on to try CWD.
            if (!mkdResponse.startsWith("257") && !mkdResponse.startsWith("550")) {
                log("Warning: MKD response: " + mkdResponse);
            }
        } catch (Exception e) {
            log("Warning: Could not create directory " + remoteDir + ": " + e.getMessage());
        }

        // Saved so the server and currentRemoteDir can return to it after the folder has been
        // filled.
        String savedDir = currentRemoteDir;
        try {
            sendCommand("CWD " + remoteDir);
            String cwdResponse = readResponse();
            // CWD into the new folder must succeed, because every later STOR uses bare names
            // relative to it. Otherwise nothing is uploaded and 0 is returned.
            if (cwdResponse.startsWith("2")) {
                currentRemoteDir = remoteDir;
            } else {
                log("Warning: Could not CWD to " + remoteDir + ": " + cwdResponse);
                return 0;
            }
        } catch (Exception e) {
            log("Warning: CWD error: " + e.getMessage());
            return 0;
        }

        // An unreadable local folder returns the server to savedDir and counts nothing.
        File[] children = localDir.listFiles();
        if (children == null) {
            try {
                sendCommand("CWD " + savedDir);
                readResponse();
                currentRemoteDir = savedDir;
            } catch (Exception ex) {}
            return 0;
        }

        for (File child : children) {
            if (transferCancelled) break;
            if (child.isDirectory()) {
                // Subfolders are created and filled under the folder just entered, and their
                // counts are added to this folder's totals.
                int[] results = uploadDirectoryRecursive(child, currentRemoteDir);
                uploaded += results[0];
                failed += results[1];
            } else if (child.isFile()) {
                statusLabel.setText("Uploading: " + child.getName() + "...");
                progressBar.setValue(0);
                progressBar.setString(child.getName());
                progressBar.setVisible(true);
                // No subfolder argument is given, so STOR goes into the folder just entered.
                if (uploadFileDirect(child)) {
                    uploaded++;
                } else {
                    failed++;
                }
            }
        }

        // Returns to the folder that was current before this call. Errors are ignored so the count
        // can still be returned.
        try {
            sendCommand("CWD " + savedDir);
            readResponse();
            currentRemoteDir = savedDir;
        } catch (Exception ex) {}
        progressBar.setVisible(false);
        log("Directory " + dirName + ": " + uploaded + " uploaded" + (failed > 0 ? ", " + failed + " failed" : ""));
        // Only successes are returned. The failure count appears only in the log line above.
        return uploaded;
    }

    /**
     * Same steps as uploadDirectory for a nested folder, but it returns {uploaded, failed} so the
     * parent can add both counts, and it logs no summary line. remoteParentDir is the parent's
     * absolute remote path, which is also the server's working folder at the time of the call.
     */
    private int[] uploadDirectoryRecursive(File localDir, String remoteParentDir) {
        int uploaded = 0;
        int failed = 0;

        String dirName = localDir.getName();
        String remoteDir = remoteParentDir.equals("/") ?
            "/" + dirName :
            remoteParentDir + "/" + dirName;

        try {
            sendCommand("MKD " + remoteDir);
            String mkdResponse = readResponse();
            if (!mkdResponse.startsWith("257") && !mkdResponse.startsWith("550")) {
                log("Warning: MKD response: " + mkdResponse);
            }
        } catch (Exception e) {
            log("Warning: Could not create directory " + remoteDir + ": " + e.getMessage());
        }

        String savedDir = currentRemoteDir;
        try {
            sendCommand("CWD " + remoteDir);
            String cwdResponse = readResponse();
            if (cwdResponse.startsWith("2")) {
                currentRemoteDir = remoteDir;
            } else {
                log("Warning: Could not CWD to " + remoteDir + ": " + cwdResponse);
                return new int[]{0, 0};
            }
        } catch (Exception e) {
            log("Warning: CWD error: " + e.getMessage());
            return new int[]{0, 0};
        }

        File[] children = localDir.listFiles();
        if (children == null) {
            try {
                sendCommand("CWD " + savedDir);
                readResponse();
                currentRemoteDir = savedDir;
            } catch (Exception ex) {}
            return new int[]{0, 0};
        }

        for (File child : children) {
            if (transferCancelled) break;
            if (child.isDirectory()) {
                int[] results = uploadDirectoryRecursive(child, currentRemoteDir);
                uploaded += results[0];
                failed += results[1];
            } else if (child.isFile()) {
                statusLabel.setText("Uploading: " + child.getName() + "...");
                progressBar.setValue(0);
                progressBar.setString(child.getName());
                progressBar.setVisible(true);
                if (uploadFileDirect(child)) {
                    uploaded++;
                } else {
                    failed++;
                }
            }
        }

        try {
            sendCommand("CWD " + savedDir);
            readResponse();
            currentRemoteDir = savedDir;
        } catch (Exception ex) {}
        return new int[]{ uploaded, failed };
    }

    /**
     * Download a remote directory recursively to a local path.
     * Uses LIST to enumerate remote entries, then downloads files
     * and recursively downloads subdirectories.
     */
    private void downloadDirectory(String dirName, File localParentDir) {
        // Remote path of the folder, joined to currentRemoteDir, for example 'logs' in '/var'
        // gives '/var/logs'.
        String remoteDir = currentRemoteDir.endsWith("/") ?
            currentRemoteDir + dirName :
            currentRemoteDir + "/" + dirName;
        File localDir;
        try {
            // The local folder name must stay inside localParentDir. mkdirs then creates it along
            // with any missing parents.
            localDir = resolveLocalChild(localParentDir, dirName);
        } catch (IOException e) {
            log("Error downloading directory " + dirName + ": " + e.getMessage());
            return;
        }
        if (!localDir.exists()) {
            localDir.mkdirs();
        }

        log("Downloading directory: " + dirName + " -> " + localDir.getAbsolutePath());

        try {
            String savedDir = currentRemoteDir;
            // changeRemoteDir also relists the remote table, so the table follows the walk into
            // each folder and back out again.
            changeRemoteDir(remoteDir);
            // Still in the parent: listing it here would find this folder again, without end
            if (currentRemoteDir.equals(savedDir)) {
                log("Error downloading directory " + dirName + ": cannot enter " + remoteDir);
                return;
            }

            // Get listing of items in this remote directory
            sendCommand("PASV");
            // The first reply read after LIST is the preliminary one. The listing is then read to
            // the end of the data stream, and the reply read after that is the completion reply.
            String pasvResponse = readResponse();
            Socket dataSocket = parsePassiveConnection(pasvResponse);
            if (dataSocket == null) {
                log("Failed to list directory: " + remoteDir);
                changeRemoteDir(savedDir);
                return;
            }

            sendCommand("LIST");
            readResponse();

            BufferedReader dataReader = new BufferedReader(new InputStreamReader(dataSocket.getInputStream()));
            String line;
            ArrayList<String> entries = new ArrayList<>();
            while ((line = dataReader.readLine()) != null) {
                entries.add(line);
            }
            dataReader.close();
            dataSocket.close();

            readResponse();

            for (String entry : entries) {
                if (transferCancelled) break;
                // Parsed like parseFtpLine, but only a 'd' type counts as a folder, so link
                // entries are fetched as files.
                String[] parts = entry.trim().split("\\s+");
                if (parts.length < 9) continue;
                boolean isDir = parts[0].startsWith("d");
                String entryName = String.join(" ", Arrays.copyOfRange(parts, 8, parts.length));
                if (entryName.equals(".") || entryName.equals("..")) continue;

                // The recursion goes through changeRemoteDir, so currentRemoteDir is the child
                // folder while its entries are fetched, and this folder again afterward.
                if (isDir) {
                    // Recursively download subdirectories
                    downloadDirectory(entryName, localDir);
                } else {
                    downloadRemoteFile(entryName, localDir);
                }
            }

            // Returns to the folder that was current when this call began, so the caller's next
            // RETR paths are built from the right folder.
            changeRemoteDir(savedDir);

        } catch (Exception e) {
            log("Error downloading directory " + dirName + ": " + e.getMessage());
        }
    }

    /**
     * Download a single remote file to a local directory.
     * Used by downloadDirectory for recursive downloads.
     */
    private void downloadRemoteFile(String filename, File localDir) {
        // Same exchange as the worker in downloadFile, but run directly on the calling thread. It
        // writes into localDir without an overwrite prompt and without a cancel check. Errors are
        // logged per file, so a folder walk goes on with the next entry.
        try {
            long fileSize = getRemoteFileSize(filename);

            sendCommand("PASV");
            String pasvResponse = readResponse();
            Socket dataSocket = parsePassiveConnection(pasvResponse);
            if (dataSocket == null) return;

            sendCommand("TYPE I");
            readResponse();

            String remotePath = currentRemoteDir.endsWith("/") ?
                currentRemoteDir + filename : currentRemoteDir + "/" + filename;
            sendCommand("RETR " + remotePath);
            String response = readResponse();

            if (!response.startsWith("1")) {
                dataSocket.close();
                return;
            }

            // The name is checked only after RETR has been accepted. When the name is rejected,
            // the data socket is closed and the exception is rethrown to the outer catch, which
            // logs it.
            File localFile;
            try {
                localFile = resolveLocalChild(localDir, filename);
            } catch (IOException e) {
                dataSocket.close();
                throw e;
            }
            long totalReceived = 0;
            try (dataSocket; InputStream dataIn = dataSocket.getInputStream();
                 FileOutputStream fileOut = new FileOutputStream(localFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;

                while ((bytesRead = dataIn.read(buffer)) != -1) {
                    fileOut.write(buffer, 0, bytesRead);
                    totalReceived += bytesRead;
                    if (fileSize > 0) {
                        int percent = (int) ((totalReceived * 100) / fileSize);
                        progressBar.setValue(percent);
                        progressBar.setString(filename + " " + percent + "%");
                    }
                }
            }
            // Reads the completion reply once the data stream has ended.
            readResponse();

            log("Downloaded: " + filename + " (" + formatFileSize(totalReceived) + ")");
        } catch (Exception e) {
            log("Download error for " + filename + ": " + e.getMessage());
        }
    }

    /**
     * Returns baseDir/name only when its canonical path lies inside baseDir's canonical path, and
     * throws IOException otherwise. For example, 'x.txt' passes and '../x.txt' throws. Both
     * downloadFile and the folder download use it for names that come from the server.
     */
    private File resolveLocalChild(File baseDir, String name) throws IOException {
        File child = new File(baseDir, name);
        String basePath = baseDir.getCanonicalPath();
        // A separator is added to the prefix, so a sibling such as '/data/ab' does not count as
        // inside '/data/a'.
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!child.getCanonicalPath().startsWith(prefix)) {
            throw new IOException("Invalid file name: " + name);
        }
        return child;
    }

    private Socket parsePassiveConnection(String pasvResponse) throws Exception {
        int start = pasvResponse.indexOf("(");
        int end = pasvResponse.indexOf(")");
        if (start >= 0 && end >= 0) {
            String[] parts = pasvResponse.substring(start + 1, end).split(",");
            if (parts.length < 6) throw new Exception("Invalid PASV response format");
            String host = parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3];
            // The high byte is shifted left by 8, which is the same as multiplying it by 256.
            int port = (Integer.parseInt(parts[4].trim()) << 8) + Integer.parseInt(parts[5].trim());
            return new Socket(host, port);
        }
        throw new Exception("Invalid PASV response");
    }

    /**
     * Takes the text between the first two double quotes, so '257 "/home/me" is current directory'
     * gives /home/me. A reply without a quoted part gives '/'.
     */
    private String parsePWD(String response) {
        int start = response.indexOf("\"");
        int end = response.indexOf("\"", start + 1);
        if (start >= 0 && end > start) {
            return response.substring(start + 1, end);
        }
        return "/";
    }

    /**
     * Asks for confirmation, builds the absolute path from currentRemoteDir, deletes a file with
     * DELE or a folder recursively, then relists. Errors are logged, and the folder walk stops at
     * the first one.
     */
    private void deleteRemoteEntry(String name, boolean isDir) {
        int confirm = JOptionPane.showConfirmDialog(this,
            "Delete " + (isDir ? "directory" : "file") + " \"" + name + "\"?\n" +
            (isDir ? "This will delete all contents recursively." : ""),
            "Confirm Delete", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (confirm != JOptionPane.YES_OPTION) return;

        try {
            String remotePath;
            if (currentRemoteDir.endsWith("/")) {
                remotePath = currentRemoteDir + name;
            } else {
                remotePath = currentRemoteDir + "/" + name;
            }

            // Folders go through the recursive delete. A file needs a single DELE, whose reply
            // decides the log line.
            if (isDir) {
                deleteRemoteDirRecursive(remotePath);
            } else {
                sendCommand("DELE " + remotePath);
                String response = readResponse();
                if (response.startsWith("2")) {
                    log("Deleted: " + name);
                } else {
                    log("Delete failed: " + response);
                }
            }
            listDirectory();
        } catch (Exception e) {
            log("Delete error: " + e.getMessage());
        }
    }

    /**
     * Deletes a remote folder depth-first. It lists the folder by path, deletes each file with
     * DELE and each subfolder by recursion, then removes the folder itself with RMD. The whole
     * listing and its completion reply are read before any DELE, because the control connection
     * carries one exchange at a time. Any exception stops the walk and rises to deleteRemoteEntry.
     */
    private void deleteRemoteDirRecursive(String remoteDir) throws Exception {
        sendCommand("PASV");
        String pasvResponse = readResponse();
        Socket dataSocket = parsePassiveConnection(pasvResponse);
        if (dataSocket == null) throw new Exception("Failed to list directory for deletion");

        // LIST is given the path, so the server's working folder does not change during the walk.
        sendCommand("LIST " + remoteDir);
        readResponse();

        BufferedReader dataReader = new BufferedReader(new InputStreamReader(dataSocket.getInputStream()));
        String line;
        ArrayList<String> entries = new ArrayList<>();
        while ((line = dataReader.readLine()) != null) entries.add(line);
        dataReader.close();
        dataSocket.close();
        readResponse();

        // Entries are parsed like the download walk's: only a 'd' type counts as a folder, and '.'
        // and '..' are skipped.
        for (String entry : entries) {
            String[] parts = entry.trim().split("\\s+");
            if (parts.length < 9) continue;
            boolean isDir = parts[0].startsWith("d");
            String entryName = String.join(" ", Arrays.copyOfRange(parts, 8, parts.length));
            if (entryName.equals(".") || entryName.equals("..")) continue;

            String entryPath;
            if (remoteDir.endsWith("/")) {
                entryPath = remoteDir + entryName;
            } else {
                entryPath = remoteDir + "/" + entryName;
            }

            if (isDir) {
                deleteRemoteDirRecursive(entryPath);
            } else {
                sendCommand("DELE " + entryPath);
                readResponse();
                log("Deleted file: " + entryName);
            }
        }

        // RMD only succeeds once the folder is empty, which is why it comes after every entry has
        // been handled. A failure is logged, not thrown.
        sendCommand("RMD " + remoteDir);
        String rmdResponse = readResponse();
        if (rmdResponse.startsWith("2")) {
            log("Deleted directory: " + remoteDir);
        } else {
            log("RMD failed: " + rmdResponse);
        }
    }

    /**
     * Uses integer division, which truncates: 1536 gives '1 KB', 5000000 gives '4 MB', and
     * 3221225472 gives '3 GB'.
     */
    private String formatFileSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return (bytes / 1024) + " KB";
        if (bytes < 1024L * 1024 * 1024) return (bytes / (1024 * 1024)) + " MB";
        return (bytes / (1024L * 1024 * 1024)) + " GB";
    }

    /**
     * Posts the append to the event thread, so it can be called from the download worker. Moving
     * the caret to the end scrolls the view to the newest line.
     */
    private void log(String message) {
        SwingUtilities.invokeLater(() -> {
            logArea.append(message + "\n");
            logArea.setCaretPosition(logArea.getDocument().getLength());
        });
    }

    // ========================================================================
    // Icon creation
    // ========================================================================

    private void createIcons() {
        // Draws four base 16x16 icons on transparent ARGB images, then one badge icon per known
        // extension into fileTypeIcons. Several extensions share a color and label, for example
        // jpg and png both show 'Im'.
        fileTypeIcons = new HashMap<>();

        // Folder icon — warm yellow folder with tab
        int size = 16;
        BufferedImage folderImg = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = folderImg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(210, 160, 60));
        // The body covers rows 3 to 14 and the darker tab covers rows 1 to 4, so the tab sticks
        // out above the body on the left.
        g.fillRect(0, 3, 16, 12);        // folder body
        g.setColor(new Color(190, 140, 40));
        g.fillRect(0, 1, 7, 4);           // tab
        g.setColor(new Color(230, 180, 70));
        g.fillRect(1, 5, 14, 9);          // inner face
        g.dispose();
        folderIcon = new ImageIcon(folderImg);

        // Generic file icon — page with folded corner
        BufferedImage fileImg = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        g = fileImg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(180, 190, 210));
        g.fillRect(2, 1, 11, 14);         // page body
        g.setColor(new Color(140, 150, 170));
        // Folded corner triangle
        int[] xPts = {10, 13, 10};
        int[] yPts = {1, 4, 4};
        g.fillPolygon(xPts, yPts, 3);
        // Text lines
        g.setColor(new Color(120, 130, 150));
        g.drawLine(4, 7, 11, 7);
        g.drawLine(4, 9, 11, 9);
        g.drawLine(4, 11, 9, 11);
        g.dispose();
        fileIcon = new ImageIcon(fileImg);

        // Parent folder icon — same folder with up arrow
        BufferedImage parentImg = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        g = parentImg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(210, 160, 60));
        g.fillRect(0, 3, 16, 12);
        g.setColor(new Color(190, 140, 40));
        g.fillRect(0, 1, 7, 4);
        g.setColor(new Color(230, 180, 70));
        g.fillRect(1, 5, 14, 9);
        // Up arrow
        g.setColor(new Color(60, 60, 70));
        g.drawLine(8, 7, 8, 13);
        g.drawLine(5, 10, 8, 7);
        g.drawLine(11, 10, 8, 7);
        g.dispose();
        parentIcon = new ImageIcon(parentImg);

        // Drive icon — hard drive box
        BufferedImage driveImg = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        g = driveImg.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(new Color(120, 130, 155));
        g.fillRoundRect(0, 4, 16, 10, 2, 2);  // drive body
        g.setColor(new Color(150, 160, 185));
        g.fillRoundRect(0, 3, 16, 7, 2, 2);   // top surface
        g.setColor(new Color(80, 200, 120));
        g.fillOval(12, 9, 3, 3);               // activity LED
        g.setColor(new Color(90, 95, 110));
        g.fillRect(2, 5, 9, 2);                // label slot
        g.dispose();
        driveIcon = new ImageIcon(driveImg);

        // --- File type specific icons ---

        // HTML — orange page with "H" badge
        createFileTypeIcon("html", new Color(228, 120, 30), "H");
        // Both spellings map to the same look. Each call draws its own image, so they are separate
        // objects.
        createFileTypeIcon("htm", new Color(228, 120, 30), "H");

        // CSS — blue page with "C" badge
        createFileTypeIcon("css", new Color(40, 100, 200), "C");

        // JS/Script — yellow page with "JS" badge
        createFileTypeIcon("js", new Color(210, 180, 30), "JS");
        createFileTypeIcon("mjs", new Color(210, 180, 30), "JS");
        createFileTypeIcon("json", new Color(160, 140, 40), "{ }");

        // PHP — purple page
        createFileTypeIcon("php", new Color(140, 60, 180), "P");

        // Python — green page
        createFileTypeIcon("py", new Color(50, 130, 80), "Py");
        createFileTypeIcon("pyw", new Color(50, 130, 80), "Py");

        // Java — red page
        createFileTypeIcon("java", new Color(180, 50, 50), "J");
        createFileTypeIcon("jar", new Color(180, 50, 50), "J");
        createFileTypeIcon("class", new Color(180, 50, 50), "C");

        // Perl/Ruby — dark red
        createFileTypeIcon("pl", new Color(180, 60, 120), "Pl");
        createFileTypeIcon("rb", new Color(180, 40, 50), "Rb");

        // Shell scripts — dark green
        createFileTypeIcon("sh", new Color(60, 140, 60), "Sh");
        createFileTypeIcon("bash", new Color(60, 140, 60), "Sh");
        createFileTypeIcon("bat", new Color(60, 140, 60), "Bt");
        createFileTypeIcon("cmd", new Color(60, 140, 60), "Cm");

        // Images — teal/cyan page with image badge
        createFileTypeIcon("png", new Color(30, 160, 160), "Im");
        createFileTypeIcon("jpg", new Color(30, 160, 160), "Im");
        createFileTypeIcon("jpeg", new Color(30, 160, 160), "Im");
        createFileTypeIcon("gif", new Color(30, 160, 160), "Im");
        createFileTypeIcon("svg", new Color(30, 160, 160), "Im");
        createFileTypeIcon("webp", new Color(30, 160, 160), "Im");
        createFileTypeIcon("ico", new Color(30, 160, 160), "Im");
        createFileTypeIcon("bmp", new Color(30, 160, 160), "Im");
        createFileTypeIcon("tiff", new Color(30, 160, 160), "Im");
        createFileTypeIcon("tif", new Color(30, 160, 160), "Im");

        // Video — red page
        createFileTypeIcon("mp4", new Color(200, 60, 60), "Vd");
        createFileTypeIcon("avi", new Color(200, 60, 60), "Vd");
        createFileTypeIcon("mkv", new Color(200, 60, 60), "Vd");
        createFileTypeIcon("mov", new Color(200, 60, 60), "Vd");
        createFileTypeIcon("wmv", new Color(200, 60, 60), "Vd");
        createFileTypeIcon("flv", new Color(200, 60, 60), "Vd");
        createFileTypeIcon("webm", new Color(200, 60, 60), "Vd");

        // Audio — green page
        createFileTypeIcon("mp3", new Color(60, 160, 80), "Au");
        createFileTypeIcon("wav", new Color(60, 160, 80), "Au");
        createFileTypeIcon("flac", new Color(60, 160, 80), "Au");
        createFileTypeIcon("ogg", new Color(60, 160, 80), "Au");
        createFileTypeIcon("aac", new Color(60, 160, 80), "Au");
        createFileTypeIcon("wma", new Color(60, 160, 80), "Au");
        createFileTypeIcon("m4a", new Color(60, 160, 80), "Au");

        // Text documents — light blue page
        createFileTypeIcon("txt", new Color(100, 150, 210), "Tx");
        createFileTypeIcon("md", new Color(100, 150, 210), "Md");
        createFileTypeIcon("rtf", new Color(100, 150, 210), "Rt");

        // Word — dark blue page
        createFileTypeIcon("doc", new Color(40, 90, 180), "Wd");
        createFileTypeIcon("docx", new Color(40, 90, 180), "Wd");

        // PDF — dark red page
        createFileTypeIcon("pdf", new Color(200, 50, 50), "Pd");

        // Excel — dark green page
        createFileTypeIcon("xls", new Color(40, 140, 60), "Xl");
        createFileTypeIcon("xlsx", new Color(40, 140, 60), "Xl");

        // PowerPoint — orange page
        createFileTypeIcon("ppt", new Color(200, 100, 30), "Pt");
        createFileTypeIcon("pptx", new Color(200, 100, 30), "Pt");

        // Archives — brown/amber page
        createFileTypeIcon("zip", new Color(150, 110, 50), "Zp");
        createFileTypeIcon("rar", new Color(150, 110, 50), "Rr");
        createFileTypeIcon("gz", new Color(150, 110, 50), "Gz");
        createFileTypeIcon("tar", new Color(150, 110, 50), "Tr");
        createFileTypeIcon("7z", new Color(150, 110, 50), "7z");
        createFileTypeIcon("bz2", new Color(150, 110, 50), "Bz");

        // XML/Config — gray page
        createFileTypeIcon("xml", new Color(130, 130, 160), "Xm");
        createFileTypeIcon("yml", new Color(130, 130, 160), "Ym");
        createFileTypeIcon("yaml", new Color(130, 130, 160), "Ym");
        createFileTypeIcon("ini", new Color(130, 130, 160), "In");
        createFileTypeIcon("cfg", new Color(130, 130, 160), "Cf");
        createFileTypeIcon("conf", new Color(130, 130, 160), "Cf");
        createFileTypeIcon("properties", new Color(130, 130, 160), "Pr");

        // CSV — green page
        createFileTypeIcon("csv", new Color(60, 140, 60), "Cv");

        // SQL — blue page
        createFileTypeIcon("sql", new Color(60, 100, 160), "Sq");

        // Database — blue page
        createFileTypeIcon("db", new Color(60, 100, 160), "Db");

        // Log — gray page
        createFileTypeIcon("log", new Color(130, 130, 130), "Lg");

        // Font files — purple page
        createFileTypeIcon("ttf", new Color(120, 100, 160), "Ft");
        createFileTypeIcon("otf", new Color(120, 100, 160), "Ft");
        createFileTypeIcon("woff", new Color(120, 100, 160), "Ft");
        createFileTypeIcon("woff2", new Color(120, 100, 160), "Ft");
    }

    /**
     * Create a file-type icon: a white page with a colored badge using 1-3 characters.
     */
    private void createFileTypeIcon(String ext, Color badgeColor, String label) {
        // Each call draws a new 16x16 page with a colored band across rows 10 to 14 and centres
        // the label in it. Calling it again for the same extension replaces the earlier icon in
        // the map.
        int size = 16;
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

        // White page body
        g.setColor(new Color(220, 225, 235));
        g.fillRect(2, 1, 11, 14);
        // Folded corner
        g.setColor(new Color(180, 185, 200));
        int[] xp = {10, 13, 10};
        int[] yp = {1, 4, 4};
        g.fillPolygon(xp, yp, 3);
        // Faint text lines
        g.setColor(new Color(160, 165, 180));
        g.drawLine(4, 6, 9, 6);
        g.drawLine(4, 8, 9, 8);

        // Colored badge at bottom
        g.setColor(badgeColor);
        // The band is 11 pixels wide from x=2 and 5 pixels high from y=10, covering the bottom of
        // the page.
        g.fillRect(2, 10, 11, 5);
        // Badge text
        g.setColor(Color.WHITE);
        g.setFont(new Font("SansSerif", Font.BOLD, 7));
        FontRenderContext frc = g.getFontRenderContext();
        Rectangle2D bounds = g.getFont().getStringBounds(label, frc);
        // Centres the label in the 11-pixel band starting at x=2: a 7-pixel-wide label gives 2 +
        // (11-7)/2 = 4. A label wider than 11 pixels starts left of the band.
        int textX = 2 + (11 - (int) bounds.getWidth()) / 2;
        // Baseline near the bottom of the band, nudged down by a quarter of the text height.
        int textY = 14 + (int) (bounds.getHeight() / 4);
        g.drawString(label, textX, textY);

        g.dispose();
        // Stored under the lower-case extension, matching the lower-case lookup in getFileIcon.
        fileTypeIcons.put(ext.toLowerCase(), new ImageIcon(img));
    }

    /**
     * Get the appropriate icon for a filename based on its extension.
     */
    private Icon getFileIcon(String filename) {
        // Uses the text after the last dot, in lower case: 'site.tar.gz' gives gz and 'PHOTO.JPG'
        // gives jpg. No dot, a trailing dot, null or an extension with no entry gives the generic
        // page icon.
        if (filename == null) return fileIcon;
        int dot = filename.lastIndexOf('.');
        if (dot < 0 || dot == filename.length() - 1) return fileIcon;
        String ext = filename.substring(dot + 1).toLowerCase();
        Icon icon = fileTypeIcons.get(ext);
        return icon != null ? icon : fileIcon;
    }

    /**
     * Wrapper for table cells that carry both an icon and a name.
     */
    private static class IconNamePair {
        /**
         * Immutable cell value for the name columns. isDir tells the renderer which color to use
         * and tells the click handlers whether to navigate or transfer.
         */
        final Icon icon;
        final String name;
        final String display;
        final boolean isDir;

        IconNamePair(Icon icon, String name, boolean isDir) {
            this.icon = icon;
            this.name = name;
            this.isDir = isDir;
            this.display = name;
        }

        /**
         * Gives just the name wherever the cell value is turned into text.
         */
        public String toString() {
            return name;
        }
    }

    /**
     * Closing the window disconnects first, which sends QUIT and closes the sockets, then lets
     * JDialog release its resources.
     */
    @Override
    public void dispose() {
        if (connected) disconnect();
        super.dispose();
    }

    /**
     * Record for one saved connection. Its fields map one-to-one to the six columns of the
     * sessions file, in name, host, username, password, port, remoteDir order. The defaults match
     * the values loadSessions uses for missing columns.
     */
    private static class FtpSession {
        String name;
        String host;
        String username;
        String password;
        int port = 21;
        String remoteDir = "/";
    }
}
