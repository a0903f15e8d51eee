/*
 * Checks a remote update server for a newer build and installs it by swapping the running jar
 * through an external script. checkForUpdates polls a timestamp and a version text on a background
 * thread; it flags an update only when a well-formed remote timestamp differs from the local one
 * and the remote version differs from VERSION. installUpdate reads the version that check stored,
 * downloads the jar into the data directory's updates folder with a progress dialog, and compares
 * its SHA-256 against the server's checksum file. It then writes a batch, batch-plus-VBS or shell
 * script that copies the download over the running jar and relaunches. After the user confirms, it
 * saves the new timestamp, starts that script and exits the JVM.
 */
package com.rentarix.browser;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class UpdateManager {
    /**
     * Compared to the remote version text by plain equality, so any difference counts as an
     * update, including an older or differently formatted remote version; also sent in the
     * User-Agent header.
     */
    public static final String VERSION = "1.0.80";
    /**
     * Read from the rentarix.update.url system property when each instance is built, otherwise the
     * default; every remote file is fetched as this base plus "/" plus its name.
     */
    private final String UPDATE_BASE_URL = System.getProperty("rentarix.update.url", "https://updates.example/browser/updates");
    private static final String TIMESTAMP_FILE = "timestamp.txt";
    private static final String VERSION_FILE = "version.txt";
    private static final String JAR_FILE = "latest.jar";
    private static final String CHECKSUM_FILE = "checksum.sha256";
    /**
     * A relative path, so it resolves against the process working directory rather than the data
     * directory; the update scripts embed its absolute form at the moment they are written.
     */
    private static final String LOCAL_TIMESTAMP_FILE = ".ij_timestamp";
    /**
     * downloadJar writes to this name and installUpdate hashes and deletes the same path, both
     * through getDownloadFilePath.
     */
    private static final String DOWNLOAD_FILE = "RentaRix-Browser-update.jar";
    
    // Get the update download directory, creating it if needed
    private File getUpdateDownloadDir() {
        // Runs on every path lookup, so the updates folder is recreated if it was removed between
        // steps.
        File updateDir = new File(DataDirectory.getDataDirectory(), "updates");
        if (!updateDir.exists()) {
            updateDir.mkdirs();
        }
        return updateDir;
    }
    
    private Path getDownloadFilePath() {
        return new File(getUpdateDownloadDir(), DOWNLOAD_FILE).toPath();
    }
    
    private JFrame parentFrame;
    private JButton updateButton;
    /**
     * Filled only by the check thread; installUpdate uses it in its messages and expects a prior
     * check to have found an update, otherwise the text shows null.
     */
    private String availableVersion = null;
    /**
     * Set to true once a differing version is found and never reset in this class.
     */
    private boolean updateAvailable = false;

    public UpdateManager(JFrame parentFrame) {
        this.parentFrame = parentFrame;
    }

    public void setUpdateButton(JButton button) {
        this.updateButton = button;
        // The button stays hidden until a check finds an update, so this should be called before
        // checkForUpdates, or a later call would hide a button the check already showed.
        this.updateButton.setVisible(false);
    }

    public void checkForUpdates() {
        // The network calls, each with ten-second timeouts, run on a separate "UpdateChecker"
        // thread so the caller never waits; UI changes are posted back with invokeLater.
        new Thread(() -> {
            try {
                System.out.println("[Update] Checking for updates...");
                
                // Fetch remote timestamp
                String remoteTimestamp = fetchUrl(UPDATE_BASE_URL + "/" + TIMESTAMP_FILE);
                // fetchUrl returns null on a non-200 response or any exception, and the check then
                // ends without touching the UI.
                if (remoteTimestamp == null) {
                    System.out.println("[Update] Could not fetch remote timestamp");
                    return;
                }
                remoteTimestamp = remoteTimestamp.trim();
                
                // Try to fetch version from version.txt
                String remoteVersion = fetchUrl(UPDATE_BASE_URL + "/" + VERSION_FILE);
                if (remoteVersion == null) {
                    // A missing version text becomes "unknown", which never equals VERSION, so a
                    // changed timestamp alone is enough to offer an update.
                    remoteVersion = "unknown";
                } else {
                    remoteVersion = remoteVersion.trim();
                }
                
                // Null when the local file is absent or unreadable, which the comparison below
                // treats as a mismatch.
                String localTimestamp = getLocalTimestamp();
                
                System.out.println("[Update] Local: " + localTimestamp + " | Remote: " + remoteTimestamp + " (v" + remoteVersion + ")");
                
                // Check if there's an update available
                // Simple check: if timestamps don't match, there's an update
                boolean validRemoteTimestamp = remoteTimestamp != null && remoteTimestamp.matches("\\d{12}");
                // Example: remote "000000000001" with no local file passes the twelve-digit rule
                // and differs, so versions are compared next; a remote "12345" fails the pattern
                // and falls to the up-to-date branch even though it differs.
                if (validRemoteTimestamp && (localTimestamp == null || !localTimestamp.equals(remoteTimestamp))) {
                    // Compare versions
                    // If they're the same, it's just a timestamp file sync, not a real update
                    if (!VERSION.equals(remoteVersion)) {
                        availableVersion = remoteVersion;
                        updateAvailable = true;
                        String finalVersion = remoteVersion;
                        
                        // The button is changed only on the event dispatch thread; finalVersion is
                        // an effectively final copy for the lambda.
                        SwingUtilities.invokeLater(() -> {
                            if (updateButton != null) {
                                updateButton.setVisible(true);
                                updateButton.setToolTipText("Update to v" + finalVersion + " available!");
                            }
                            System.out.println("[Update] ✨ Update available: v" + finalVersion);
                        });
                    } else {
                        // Same version, just update local timestamp quietly
                        System.out.println("[Update] Same version, saving timestamp...");
                        // Storing the remote timestamp makes the next check take the up-to-date
                        // branch instead of comparing versions again.
                        saveLocalTimestamp(remoteTimestamp);
                    }
                } else {
                    // Also reached when the remote timestamp is not exactly twelve digits.
                    System.out.println("[Update] ✓ Browser is up to date (v" + VERSION + ")");
                }
                
            } catch (Exception e) {
                // Any other exception ends the check with only a log line; no dialog is shown.
                System.err.println("[Update] Check failed: " + e.getMessage());
            }
        }, "UpdateChecker").start();
    }

    public void installUpdate() {
        JProgressDialog progressDialog = new JProgressDialog(parentFrame, "Updating RentaRix Browser");
        progressDialog.setMessage("Downloading update...");
        // Modal dialog: show it later so this call does not block before the worker starts
        SwingUtilities.invokeLater(() -> progressDialog.setVisible(true));

        // Each failure branch below disposes the dialog and shows its error on the event dispatch
        // thread, then returns without saving a timestamp.
        new Thread(() -> {
            try {
                // Download JAR
                progressDialog.setMessage("Downloading v" + availableVersion + "...");
                // Always use a dedicated file
                Path downloadPath = getDownloadFilePath();
                
                // Returns false when the server reports no usable content length or when any
                // exception occurs.
                if (!downloadJar(progressDialog)) {
                    SwingUtilities.invokeLater(() -> {
                        progressDialog.dispose();
                        JOptionPane.showMessageDialog(parentFrame,
                            "Failed to download update.\nPlease try again later.",
                            "Download Failed", JOptionPane.ERROR_MESSAGE);
                    });
                    return;
                }

                // Verify checksum
                progressDialog.setMessage("Verifying download...");
                System.out.println("[Update] Verifying checksum...");
                // The checksum file is fetched after the download; fetchUrl joins its lines with
                // no separators.
                String expectedChecksum = fetchUrl(UPDATE_BASE_URL + "/" + CHECKSUM_FILE);
                
                System.out.println("[Update] Expected checksum from server: " + (expectedChecksum != null ? expectedChecksum.trim() : "null"));
                
                if (expectedChecksum == null) {
                    SwingUtilities.invokeLater(() -> {
                        progressDialog.dispose();
                        JOptionPane.showMessageDialog(parentFrame,
                            "Could not retrieve the update checksum.\nPlease try again later.",
                            "Verification Failed", JOptionPane.ERROR_MESSAGE);
                    });
                    // The unverified jar is removed so a later script cannot copy it.
                    Files.deleteIfExists(downloadPath);
                    return;
                }
                
                if (expectedChecksum != null) {
                    // Parse the checksum - handle both "checksum" and "checksum filename" formats
                    expectedChecksum = expectedChecksum.trim().split("\\s+")[0];
                    
                    // Example: a server text of "ABC123  latest.jar" trims and splits to "ABC123",
                    // and the case-insensitive compare accepts it against the lowercase hex from
                    // calculateSHA256.
                    String actualChecksum = calculateSHA256(downloadPath);
                    if (!expectedChecksum.equalsIgnoreCase(actualChecksum)) {
                        String expected = expectedChecksum;
                        SwingUtilities.invokeLater(() -> {
                            progressDialog.dispose();
                            JOptionPane.showMessageDialog(parentFrame,
                                "Checksum verification failed!\n\n" +
                                "Expected: " + expected + "\n" +
                                "Got: " + actualChecksum + "\n\n" +
                                "Download may be corrupted.",
                                "Verification Failed", JOptionPane.ERROR_MESSAGE);
                        });
                        // A mismatched file is deleted before returning, like the missing-checksum
                        // case.
                        Files.deleteIfExists(downloadPath);
                        return;
                    }
                    System.out.println("[Update] ✓ Checksum verified");
                }

                // Get current JAR path
                System.out.println("[Update] Getting current JAR path...");
                // Null when running from an executable with neither the jar nor a classes folder
                // beside it, or when the location cannot be resolved and the fallback jar is
                // absent.
                String currentJarPath = getCurrentJarPath();
                if (currentJarPath == null) {
                    SwingUtilities.invokeLater(() -> {
                        progressDialog.dispose();
                        JOptionPane.showMessageDialog(parentFrame,
                            "Cannot determine current JAR location.\nManual update required.",
                            "Update Error", JOptionPane.ERROR_MESSAGE);
                    });
                    return;
                }

                // The new timestamp is saved only once the restart is agreed to, and the update
                // script drops it again if its copy fails, so a declined or failed update is
                // offered again
                String newTimestamp = fetchUrl(UPDATE_BASE_URL + "/" + TIMESTAMP_FILE);

                // Create update script
                progressDialog.setMessage("Installing update...");
                System.out.println("[Update] Creating update script...");
                // Both paths are baked into the script text here, so the download must stay at
                // this path until the script runs.
                createUpdateScript(downloadPath.toString(), currentJarPath);
                System.out.println("[Update] Update script created");

                // Choosing No leaves the script and download on disk and the timestamp unsaved, so
                // the next check offers the update again.
                SwingUtilities.invokeLater(() -> {
                    progressDialog.dispose();
                    int result = JOptionPane.showConfirmDialog(parentFrame,
                        "Update v" + availableVersion + " downloaded successfully!\n\n" +
                        "The browser will now restart to complete the update.\n\n" +
                        "Continue?",
                        "Update Ready", JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE);

                    if (result == JOptionPane.YES_OPTION) {
                        // If the timestamp fetch failed, the local file is left unchanged and the
                        // update is offered again on the next check.
                        if (newTimestamp != null) {
                            saveLocalTimestamp(newTimestamp.trim());
                            System.out.println("[Update] Saved new timestamp: " + newTimestamp.trim());
                        }
                        // On success executeUpdate ends the process, so nothing after this runs.
                        executeUpdate();
                    }
                });

            } catch (Exception e) {
                // Exceptions from hashing, file deletion or script writing end up here.
                e.printStackTrace();
                SwingUtilities.invokeLater(() -> {
                    progressDialog.dispose();
                    JOptionPane.showMessageDialog(parentFrame,
                        "Update failed: " + e.getMessage(),
                        "Update Error", JOptionPane.ERROR_MESSAGE);
                });
            }
        }, "UpdateInstaller").start();
    }

    private boolean downloadJar(JProgressDialog dialog) {
        try {
            URL url = new URL(UPDATE_BASE_URL + "/" + JAR_FILE);
            System.out.println("[Update] Downloading from: " + url);
            // This connection sets no User-Agent, unlike fetchUrl, and allows longer timeouts for
            // the large file.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(60000);

            // getContentLength returns -1 when the length is unknown or too large for an int, so
            // such responses are rejected below.
            int fileSize = conn.getContentLength();
            System.out.println("[Update] File size: " + fileSize + " bytes");
            
            if (fileSize <= 0) {
                System.err.println("[Update] Invalid file size, aborting");
                return false;
            }

            // Always use a dedicated file
            Path outPath = getDownloadFilePath();
            
            // Files.newOutputStream truncates an existing file, so a leftover download from an
            // earlier attempt is overwritten.
            try (InputStream in = conn.getInputStream(); OutputStream out = Files.newOutputStream(outPath)) {
                byte[] buffer = new byte[8192];
                int totalRead = 0;
                int read;
                
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    totalRead += read;
                    
                    if (fileSize > 0) {
                        // The long multiply keeps totalRead * 100 from overflowing int on large
                        // files; example: 3,000,000 of 6,000,000 bytes gives 50.
                        int percent = (int) ((totalRead * 100L) / fileSize);
                        SwingUtilities.invokeLater(() -> dialog.setProgress(percent));
                    }
                }
                System.out.println("[Update] Download complete: " + totalRead + " bytes");
            } finally {
                // The connection is released whether the copy finishes or throws.
                conn.disconnect();
            }
            return true;

        } catch (Exception e) {
            System.err.println("[Update] Download failed: " + e.getMessage());
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the whole body as lines and joins them with no separator, so a multi-line reply
     * becomes one string; null on a non-200 status or any exception.
     */
    private String fetchUrl(String urlStr) {
        try {
            URL url = new URL(urlStr);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setRequestProperty("User-Agent", "RentaRix-Browser/" + VERSION);

            if (conn.getResponseCode() != 200) {
                return null;
            }

            try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(conn.getInputStream()))) {
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            }
        } catch (Exception e) {
            System.err.println("[Update] Failed to fetch " + urlStr + ": " + e.getMessage());
            return null;
        }
    }

    private String getLocalTimestamp() {
        try {
            // Resolved against the working directory, the same file the update scripts delete on a
            // failed copy.
            Path timestampPath = Paths.get(LOCAL_TIMESTAMP_FILE);
            if (!Files.exists(timestampPath)) {
                return null;
            }
            return new String(Files.readAllBytes(timestampPath)).trim();
        } catch (Exception e) {
            return null;
        }
    }

    private void saveLocalTimestamp(String timestamp) {
        try {
            // Overwrites any previous value; a write failure is only logged.
            Files.write(Paths.get(LOCAL_TIMESTAMP_FILE), timestamp.getBytes());
        } catch (Exception e) {
            System.err.println("[Update] Failed to save timestamp: " + e.getMessage());
        }
    }

    private String calculateSHA256(Path file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Reads in 8 KB chunks so memory use does not grow with the jar size.
        try (InputStream is = Files.newInputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = is.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        byte[] hash = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (byte b : hash) {
            // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64
            // characters; example: byte -1 becomes "ff".
            hexString.append(String.format("%02x", b));
        }
        return hexString.toString();
    }

    private String getCurrentJarPath() {
        try {
            // The code source location is the jar, the classes folder, or the wrapper executable,
            // depending on how the program was started.
            URI uri = getClass().getProtectionDomain().getCodeSource().getLocation().toURI();
            String path = new File(uri).getAbsolutePath();
            
            Main.log("[Update] Code source location: " + path);
            
            // Check if this is a Launch4j wrapper EXE
            if (path.toLowerCase().endsWith(".exe")) {
                // Look for the JAR in the same directory
                File exeDir = new File(path).getParentFile();
                // A fixed jar name is looked up next to the executable.
                File jarFile = new File(exeDir, "RentaRixBrowser.jar");
                if (jarFile.exists()) {
                    Main.log("[Update] Detected Launch4j wrapper, using JAR: " + jarFile.getAbsolutePath());
                    return jarFile.getAbsolutePath();
                }
                
                // If JAR not found, use classes directory
                File classesDir = new File(exeDir, "classes");
                // Returning the classes folder makes the script copy the jar onto that folder's
                // path.
                if (classesDir.exists()) {
                    Main.log("[Update] Using classes directory: " + classesDir.getAbsolutePath());
                    return classesDir.getAbsolutePath();
                }
                // The jar is inside the executable, and copying a jar over it would break it
                return null;
            }
            
            // A non-executable location is returned as is, which may be a classes directory when
            // run from an unpacked build.
            return path;
        } catch (Exception e) {
            Main.log("[Update] Failed to determine JAR path: " + e.getMessage());
            // Fallback: try the default JAR name in the working directory
            File fallback = new File("RentaRixBrowser.jar");
            // Resolved against the working directory.
            if (fallback.exists()) {
                Main.log("[Update] Using fallback JAR path: " + fallback.getAbsolutePath());
                return fallback.getAbsolutePath();
            }
        }
        return null;
    }

    private void createUpdateScript(String downloadPath, String targetPath) throws IOException {
        // Any OS name containing "win" after lowercasing takes the Windows branch.
        String os = System.getProperty("os.name").toLowerCase();
        
        if (os.contains("win")) {
            // Check if target path requires elevation (Program Files or Windows directory)
            boolean needsElevation = isProtectedPath(targetPath);
            
            Main.log("[Update] Target path: " + targetPath + " (needs elevation: " + needsElevation + ")");
            
            // The batch waits for this JVM to exit, copies with overwrite, and on a copy error
            // deletes the local timestamp and itself; on success it deletes the download,
            // relaunches the target, then removes the launcher and itself through %~dp0 and %~f0.
            if (needsElevation) {
                // Create an elevated update script using a VBS launcher
                String script = "@echo off\r\n" +
                    "echo RentaRix Browser Update (Elevated)\r\n" +
                    "timeout /t 3 /nobreak >nul\r\n" +
                    "copy /Y \"" + downloadPath + "\" \"" + targetPath + "\"\r\n" +
                    "if errorlevel 1 (\r\n" +
                    "    del \"" + Paths.get(LOCAL_TIMESTAMP_FILE).toAbsolutePath() + "\"\r\n" +
                    "    echo ERROR: Failed to copy update file!\r\n" +
                    "    timeout /t 5 /nobreak >nul\r\n" +
                    "    del \"%~f0\"\r\n" +
                    "    exit /b 1\r\n" +
                    ")\r\n" +
                    "del \"" + downloadPath + "\"\r\n" +
                    "echo Update complete!\r\n" +
                    "timeout /t 2 /nobreak >nul\r\n" +
                    "start \"\" \"" + targetPath + "\"\r\n" +
                    "del \"%~dp0update_elevate.vbs\"\r\n" +
                    "del \"%~f0\"\r\n";
                
                // The batch must sit in the same folder as the launcher, because the launcher
                // builds the batch path from its own location.
                File scriptFile = new File(getUpdateDownloadDir(), "update.bat");
                Files.write(scriptFile.toPath(), script.getBytes());
                
                // Create VBS launcher for elevation
                String vbs = "Set UAC = CreateObject(\"Shell.Application\")\r\n" +
                    "UAC.ShellExecute \"cmd.exe\", \"/c \"\"\" & Replace(WScript.ScriptFullName, WScript.ScriptName, \"\") & \"update.bat\"\"\"\", \"\", \"runas\", 0\r\n";
                
                // The launcher asks the shell for the "runas" verb to run cmd on update.bat with
                // window style 0, so the copy runs with elevated rights in a hidden window.
                File vbsFile = new File(getUpdateDownloadDir(), "update_elevate.vbs");
                Files.write(vbsFile.toPath(), vbs.getBytes());
                
            } else {
                // Normal update without elevation
                String script = "@echo off\r\n" +
                    "echo RentaRix Browser Update\r\n" +
                    "timeout /t 2 /nobreak >nul\r\n" +
                    "copy /Y \"" + downloadPath + "\" \"" + targetPath + "\"\r\n" +
                    "if errorlevel 1 (\r\n" +
                    "    del \"" + Paths.get(LOCAL_TIMESTAMP_FILE).toAbsolutePath() + "\"\r\n" +
                    "    echo ERROR: Failed to copy update file!\r\n" +
                    "    timeout /t 5 /nobreak >nul\r\n" +
                    "    del \"%~f0\"\r\n" +
                    "    exit /b 1\r\n" +
                    ")\r\n" +
                    "del \"" + downloadPath + "\"\r\n" +
                    "echo Update complete!\r\n" +
                    "timeout /t 2 /nobreak >nul\r\n" +
                    "start \"\" \"" + targetPath + "\"\r\n" +
                    "del \"%~f0\"\r\n";
                
                // Same steps as the elevated script, with a shorter start delay and no launcher to
                // delete.
                File scriptFile = new File(getUpdateDownloadDir(), "update.bat");
                Files.write(scriptFile.toPath(), script.getBytes());
            }
            
        } else {
            // A failed cp removes the local timestamp so the update is offered again; the download
            // is then deleted and the target restarted with java -jar in the background before the
            // script deletes itself.
            String script = "#!/bin/bash\n" +
                "sleep 2\n" +
                "cp \"" + downloadPath + "\" \"" + targetPath + "\" || rm -f \"" + Paths.get(LOCAL_TIMESTAMP_FILE).toAbsolutePath() + "\"\n" +
                "rm \"" + downloadPath + "\"\n" +
                "java -jar \"" + targetPath + "\" &\n" +
                "rm \"$0\"\n";
            
            File scriptFile = new File(getUpdateDownloadDir(), "update.sh");
            Files.write(scriptFile.toPath(), script.getBytes());
            // Needed because executeUpdate runs the script path directly, relying on its shebang
            // line.
            scriptFile.setExecutable(true);
        }
    }
    
    /**
     * Case-insensitive prefix match against ProgramFiles, ProgramFiles(x86) and SystemRoot,
     * skipping any that are unset; example: a target under "C:\Program Files\App" with
     * ProgramFiles "C:\Program Files" returns true.
     */
    private boolean isProtectedPath(String path) {
        String lowerPath = path.toLowerCase();
        String programFiles = System.getenv("ProgramFiles");
        String programFilesX86 = System.getenv("ProgramFiles(x86)");
        String windir = System.getenv("SystemRoot");
        
        // Check if path is in Program Files or Windows directory
        if (programFiles != null && lowerPath.startsWith(programFiles.toLowerCase())) {
            return true;
        }
        if (programFilesX86 != null && lowerPath.startsWith(programFilesX86.toLowerCase())) {
            return true;
        }
        if (windir != null && lowerPath.startsWith(windir.toLowerCase())) {
            return true;
        }
        
        return false;
    }

    private void executeUpdate() {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                File vbsFile = new File(getUpdateDownloadDir(), "update_elevate.vbs");
                // The presence of the launcher file alone picks the elevated route.
                if (vbsFile.exists()) {
                    // Use elevated script
                    Main.log("[Update] Launching elevated update script...");
                    Runtime.getRuntime().exec("wscript \"" + new File(getUpdateDownloadDir(), "update_elevate.vbs").getAbsolutePath() + "\"");
                } else {
                    // Use normal script
                    Runtime.getRuntime().exec("cmd /c start \"\" \"" + new File(getUpdateDownloadDir(), "update.bat").getAbsolutePath() + "\"");
                }
            } else {
                Runtime.getRuntime().exec(new String[] { new File(getUpdateDownloadDir(), "update.sh").getAbsolutePath() });
            }
            // Exiting right after spawning lets the script's start delay cover JVM shutdown, so
            // the copy finds the jar no longer in use.
            System.exit(0);
        } catch (Exception e) {
            Main.log("[Update] Failed to execute update script: " + e.getMessage());
            // Runs on the event dispatch thread, since this is called from the confirm dialog
            // callback.
            JOptionPane.showMessageDialog(parentFrame,
                "Failed to execute update script: " + e.getMessage(),
                "Update Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public boolean isUpdateAvailable() {
        return updateAvailable;
    }

    public String getAvailableVersion() {
        return availableVersion;
    }

    private static class JProgressDialog extends JDialog {
        private JProgressBar progressBar;
        private JLabel messageLabel;

        public JProgressDialog(Frame parent, String title) {
            // Modal; together with DO_NOTHING_ON_CLOSE the user cannot dismiss it, and only the
            // install worker's dispose calls close it.
            super(parent, title, true);
            setLayout(new BorderLayout(10, 10));
            
            setSize(300, 120);
            setLocationRelativeTo(parent);
            setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);

            JPanel panel = new JPanel(new BorderLayout(5, 5));
            panel.setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));

            messageLabel = new JLabel("Please wait...");
            
            progressBar = new JProgressBar(0, 100);
            // Shown as indeterminate until the first setProgress call gives a real percentage.
            progressBar.setIndeterminate(true);
            
            panel.add(messageLabel, BorderLayout.NORTH);
            panel.add(progressBar, BorderLayout.CENTER);
            
            add(panel);
        }

        public void setMessage(String message) {
            // Posts to the event dispatch thread so the worker thread can update the label.
            SwingUtilities.invokeLater(() -> messageLabel.setText(message));
        }

        public void setProgress(int percent) {
            SwingUtilities.invokeLater(() -> {
                // Switches to a determinate bar with a percent label on the first update.
                progressBar.setIndeterminate(false);
                progressBar.setValue(percent);
                progressBar.setString(percent + "%");
                progressBar.setStringPainted(true);
            });
        }
    }
}
