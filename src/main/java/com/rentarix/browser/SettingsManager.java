/*
 * Holds settings, history and bookmarks in memory, loads them from three files in the constructor,
 * and rewrites all three files on every change through save(). Each record is one line of
 * tab-separated fields. clean() turns tabs and line breaks into spaces, so a saved line always
 * splits back into the same fields. Most public methods, and save(), synchronize on the manager.
 * The bookmarks list is handed out directly and saves itself when cleared.
 */
package com.rentarix.browser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * SettingsManager - settings, browsing history and bookmarks, kept in DataDirectory as
 * tab-separated lines (settings.dat, history.dat, bookmarks.dat). Every change is written at once.
 */
public class SettingsManager {

    private static final String SETTINGS_FILE = "settings.dat";
    private static final String HISTORY_FILE = "history.dat";
    private static final String BOOKMARKS_FILE = "bookmarks.dat";

    /**
     * Insertion order keeps the order of settings.dat the same from one save to the next.
     */
    private final Map<String, String> settings = new LinkedHashMap<>();
    /** Newest first. */
    private final List<HistoryEntry> history = new ArrayList<>();
    /** Handed out live: the Data tab empties it with clear(), which must be saved as well. */
    private final List<Bookmark> bookmarks = new ArrayList<>() {
        @Override
        public void clear() {
            super.clear();
            // Calls the synchronized save() of the enclosing manager, so all three files are
            // rewritten.
            save();
        }
    };

    public static class HistoryEntry {
        public final String url;
        public final String title;
        public final long timestamp;

        HistoryEntry(String url, String title, long timestamp) {
            this.url = url;
            this.title = title;
            this.timestamp = timestamp;
        }
    }

    public static class Bookmark {
        public final String title;
        public final String url;

        Bookmark(String title, String url) {
            this.title = title;
            this.url = url;
        }
    }

    public SettingsManager() {
        // Files that do not exist leave their collection empty.
        load();
    }

    public synchronized String getSetting(String key) {
        return settings.get(key);
    }

    public synchronized void setSetting(String key, String value) {
        settings.put(key, value);
        save();
    }

    public synchronized List<HistoryEntry> getHistory() {
        // A copy, so callers cannot change the stored history.
        return new ArrayList<>(history);
    }

    /** Called by the browser for each page loaded in the main frame. */
    public synchronized void addHistoryEntry(String url, String title) {
        // Inserted at index 0 to keep newest first. A null or empty title is replaced by the URL.
        history.add(0, new HistoryEntry(url, title != null && !title.isEmpty() ? title : url,
            System.currentTimeMillis()));
        save();
    }

    public synchronized void clearHistory() {
        history.clear();
        save();
    }

    /**
     * Returns the live list without locking.
     */
    public List<Bookmark> getBookmarks() {
        return bookmarks;
    }

    public synchronized void addBookmark(String title, String url) {
        bookmarks.add(new Bookmark(title, url));
        save();
    }

    public synchronized void removeBookmark(int index) {
        // Indexes out of range are ignored and nothing is saved.
        if (index >= 0 && index < bookmarks.size()) {
            bookmarks.remove(index);
            save();
        }
    }

    public String getDownloadFolder() {
        String folder = getSetting("downloadFolder");
        // Used when no downloadFolder setting exists, giving the Downloads folder under user.home.
        return folder != null ? folder : System.getProperty("user.home") + File.separator + "Downloads";
    }

    public void setDownloadFolder(String path) {
        setSetting("downloadFolder", path);
    }

    /** Persist all three files. */
    public synchronized void save() {
        List<String> lines = new ArrayList<>();
        // A null value is written as an empty string, so "key" with null becomes "key\t".
        settings.forEach((key, value) -> lines.add(clean(key) + "\t" + clean(value)));
        write(SETTINGS_FILE, lines);

        lines.clear();
        for (HistoryEntry entry : history) {
            // Timestamp first, then URL and title; read(HISTORY_FILE, 3) expects this order.
            lines.add(entry.timestamp + "\t" + clean(entry.url) + "\t" + clean(entry.title));
        }
        write(HISTORY_FILE, lines);

        lines.clear();
        for (Bookmark bookmark : bookmarks) {
            lines.add(clean(bookmark.title) + "\t" + clean(bookmark.url));
        }
        write(BOOKMARKS_FILE, lines);
    }

    private void load() {
        // "key\t" splits into ["key", ""], so an empty value still loads.
        for (String[] parts : read(SETTINGS_FILE, 2)) {
            settings.put(parts[0], parts[1]);
        }
        for (String[] parts : read(HISTORY_FILE, 3)) {
            try {
                // A line whose timestamp is not a number is skipped; the other lines still load.
                history.add(new HistoryEntry(parts[1], parts[2], Long.parseLong(parts[0])));
            } catch (NumberFormatException ignored) {}
        }
        for (String[] parts : read(BOOKMARKS_FILE, 2)) {
            bookmarks.add(new Bookmark(parts[0], parts[1]));
        }
    }

    private String clean(String value) {
        return value == null ? "" : value.replace("\t", " ").replace("\n", " ").replace("\r", " ");
    }

    private void write(String name, List<String> lines) {
        try {
            // Replaces the whole file. On failure the in-memory data stays unchanged and only a
            // log line records it.
            Files.write(Paths.get(DataDirectory.getFilePath(name)), lines, StandardCharsets.UTF_8);
        } catch (IOException e) {
            Main.log("[Settings] Save failed for " + name + ": " + e.getMessage());
        }
    }

    /** Lines with fewer than {@code fields} tab-separated fields are skipped. */
    private List<String[]> read(String name, int fields) {
        List<String[]> rows = new ArrayList<>();
        Path path = Paths.get(DataDirectory.getFilePath(name));
        if (!Files.exists(path)) return rows;
        try {
            for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
                // The limit puts any extra fields into the last one: "a\tb\tc" with 2 fields gives
                // ["a", "b\tc"]. A line without a tab gives one part and is dropped.
                String[] parts = line.split("\t", fields);
                if (parts.length == fields) rows.add(parts);
            }
        } catch (IOException e) {
            // readAllLines fails before any row is added, so a read error returns an empty list.
            Main.log("[Settings] Load failed for " + name + ": " + e.getMessage());
        }
        return rows;
    }
}
