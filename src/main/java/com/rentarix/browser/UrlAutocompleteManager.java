package com.rentarix.browser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * UrlAutocompleteManager — frequency/recency-ranked URL autocomplete database.
 *
 * Each visited URL is stored with a visit count, last-visit timestamp, and page title.
 * Suggestions are ranked by a combination of:
 *   - Visit frequency (higher = more likely to suggest)
 *   - Recency (recent visits score higher)
 *   - Match quality (prefix match beats substring match)
 *
 * Memory-efficient design:
 *   - Bounded capacity (5000 entries)
 *   - Score-based eviction when full (lowest frequency/recency score goes first)
 *   - Persistent: loaded from disk on startup, saved periodically
 */
public class UrlAutocompleteManager {

  private static final String HISTORY_FILE = DataDirectory.getFilePath("url_history.dat");
  private static final int MAX_ENTRIES = 5000;
  private static final int MAX_SUGGESTIONS = 8;

  /** In-memory store: URL -> entry */
  private final Map<String, UrlEntry> entries = new ConcurrentHashMap<>();

  /** Dirty flag for periodic save */
  private volatile boolean dirty = false;

  public UrlAutocompleteManager() {
    load();

    Thread saver = new Thread(() -> {
      while (true) {
        try { Thread.sleep(30_000); } catch (InterruptedException e) { return; }
        if (dirty) save();
      }
    }, "UrlAutocompleteSaver");
    saver.setDaemon(true);
    saver.start();
  }

  /** Record a URL visit. */
  public synchronized void recordVisit(String url, String title) {
    if (url == null || url.isEmpty() || url.startsWith("about:") || url.startsWith("data:"))
      return;

    UrlEntry entry = entries.get(url);
    if (entry != null) {
      entry.visitCount++;
      entry.lastVisited = System.currentTimeMillis();
      if (title != null && !title.isEmpty()) entry.title = title;
    } else {
      entries.put(url, new UrlEntry(url, title));
    }
    dirty = true;

    // Evict if over capacity
    if (entries.size() > MAX_ENTRIES) {
      trimToSize();
    }
  }

  /** Get autocomplete suggestions for the given input */
  public List<Suggestion> getSuggestions(String query) {
    if (query == null || query.isEmpty()) return Collections.emptyList();

    String lowerQuery = query.toLowerCase().trim();
    // Also strip common protocols for matching
    String matchQuery = stripProtocol(lowerQuery);

    ArrayList<Suggestion> results = new ArrayList<>();

    for (UrlEntry entry : entries.values()) {
      String matchUrl = stripProtocol(entry.url.toLowerCase());
      String lowerTitle = entry.title.toLowerCase();

      // Score the match quality
      double matchBonus = 0;
      if (matchUrl.startsWith(matchQuery)) {
        matchBonus = 50; // prefix match — best
      } else if (lowerTitle.startsWith(matchQuery)) {
        matchBonus = 30; // title prefix
      } else if (matchUrl.contains(matchQuery)) {
        matchBonus = 10; // url contains
      } else if (lowerTitle.contains(matchQuery)) {
        matchBonus = 5;  // title contains
      } else {
        continue; // no match
      }

      double baseScore = entry.getBaseScore();
      results.add(new Suggestion(entry.url, entry.title, entry.visitCount, baseScore + matchBonus));
    }

    // Sort by score descending
    results.sort((a, b) -> Double.compare(b.score, a.score));

    return results.stream().limit(MAX_SUGGESTIONS).collect(Collectors.toList());
  }

  private String stripProtocol(String url) {
    String s = url;
    if (s.startsWith("https://")) s = s.substring(8);
    else if (s.startsWith("http://")) s = s.substring(7);
    if (s.startsWith("www.")) s = s.substring(4);
    return s;
  }

  /** Remove all history entries */
  public synchronized void clearHistory() {
    entries.clear();
    dirty = true;
    save();
  }

  /** Remove a specific URL from history */
  public synchronized void removeFromHistory(String url) {
    entries.remove(url);
    dirty = true;
  }

  /** Get total number of stored URLs */
  public int size() {
    return entries.size();
  }

  /** Persist to disk */
  public synchronized void save() {
    if (!dirty) return;
    try {
      File file = new File(HISTORY_FILE);
      File parent = file.getParentFile();
      if (parent != null && !parent.exists()) parent.mkdirs();

      try (BufferedWriter writer = new BufferedWriter(
              new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
        for (UrlEntry entry : entries.values()) {
          writer.write(entry.visitCount + "\t" + entry.lastVisited + "\t"
                  + entry.url.replace("\t", " ") + "\t" + entry.title.replace("\t", " "));
          writer.newLine();
        }
      }
      dirty = false;
      Main.log("[UrlAutocomplete] Saved " + entries.size() + " entries");
    } catch (IOException e) {
      Main.log("[UrlAutocomplete] Save failed: " + e.getMessage());
    }
  }

  /** Evict lowest-scored entries to get back under cap */
  private void trimToSize() {
    ArrayList<UrlEntry> sorted = new ArrayList<>(entries.values());
    sorted.sort((a, b) -> Double.compare(b.getBaseScore(), a.getBaseScore()));

    // Keep top 75% of MAX_ENTRIES. The rest are removed one by one, so a lookup on another
    // thread never finds the map emptied.
    int keep = (int)(MAX_ENTRIES * 0.75);
    for (int i = keep; i < sorted.size(); i++) {
      entries.remove(sorted.get(i).url);
    }
  }

  /** Load from disk */
  private void load() {
    File file = new File(HISTORY_FILE);
    if (!file.exists()) return;

    try (BufferedReader reader = new BufferedReader(
            new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
      String line;
      while ((line = reader.readLine()) != null) {
        try {
          String[] parts = line.split("\t", 4);
          if (parts.length < 3) continue;
          UrlEntry entry = new UrlEntry(parts[2], parts.length > 3 ? parts[3] : "");
          entry.visitCount = Integer.parseInt(parts[0]);
          entry.lastVisited = Long.parseLong(parts[1]);
          entries.put(entry.url, entry);
        } catch (Exception ignored) {}
      }
      Main.log("[UrlAutocomplete] Loaded " + entries.size() + " entries");
    } catch (IOException e) {
      Main.log("[UrlAutocomplete] Load failed: " + e.getMessage());
    }
  }

  // ========== Inner Classes ==========

  private static class UrlEntry {
    String url;
    String title;
    int visitCount;
    long lastVisited;

    UrlEntry(String url, String title) {
      this.url = url;
      this.title = title != null ? title : "";
      this.visitCount = 1;
      this.lastVisited = System.currentTimeMillis();
    }

    /** Frequency score + recency decay */
    double getBaseScore() {
      // Frequency: linear, capped so very frequent doesn't dominate
      double freqScore = Math.min(visitCount * 10, 500);

      // Recency: decay over time. Full score within 1 hour, decays over days
      long ageMs = System.currentTimeMillis() - lastVisited;
      long ageHours = ageMs / (60L * 60 * 1000);
      double recencyScore = Math.max(0, 100.0 - ageHours * 0.5);

      return freqScore + recencyScore;
    }
  }

  public static class Suggestion {
    public final String url;
    public final String title;
    public final int visitCount;
    public final double score;

    Suggestion(String url, String title, int visitCount, double score) {
      this.url = url;
      this.title = title;
      this.visitCount = visitCount;
      this.score = score;
    }
  }
}
