/*
 * Keeps an in-memory list of the URLs passed to observePageLoad and answers chat messages by
 * keyword, working out the statistics, suggestion and security answers afresh from that list each
 * time. Both public methods are synchronized on the instance, so the list is not read while a page
 * load is being added, and the private helpers run only inside ask, under that lock. Pages are
 * grouped by host through siteOf, which falls back to the whole URL.
 */
package com.rentarix.pan;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * PanAPI - Pan, the browser's behavioural observation assistant. The main window reports each page
 * loaded to it, and Pan answers chat messages from what it observed in this session: statistics,
 * a UX suggestion, and security observations.
 */
public class PanAPI {

    /**
     * Captured once, at construction; statistics measures the session length from here.
     */
    private final long sessionStart = System.currentTimeMillis();
    private final List<String> pagesLoaded = new ArrayList<>();

    public synchronized void observePageLoad(String url) {
        pagesLoaded.add(url);
    }

    /** Answers one chat message; the topic is found by keyword. */
    public synchronized String ask(String message) {
        String question = message.toLowerCase();
        // Keywords are matched as substrings in this order, so a message holding both "stat" and
        // "secur" gets the statistics answer.
        if (question.contains("stat")) return statistics();
        if (question.contains("suggest")) return suggestion();
        if (question.contains("secur")) return security();
        return "I can answer about your session statistics, UX suggestions and security observations.";
    }

    private String statistics() {
        // Integer division: 125000 ms gives 125 s, shown as 2 min 5 s.
        long seconds = (System.currentTimeMillis() - sessionStart) / 1000;
        return "Session statistics: " + pagesLoaded.size() + " page(s) loaded, "
            + visitsBySite().size() + " distinct site(s), session length "
            + (seconds / 60) + " min " + (seconds % 60) + " s.";
    }

    private String suggestion() {
        Map.Entry<String, Integer> top = null;
        for (Map.Entry<String, Integer> site : visitsBySite().entrySet()) {
            // Strict greater-than keeps the site first reached, in insertion order, when two sites
            // tie.
            if (top == null || site.getValue() > top.getValue()) top = site;
        }
        if (top == null) return "No pages loaded yet. Browse a little and ask again.";
        return "Your most visited site is " + top.getKey() + " (" + top.getValue()
            + " page(s)). Bookmark it in Settings > Bookmarks to reach it faster.";
    }

    private String security() {
        // Insertion-ordered set lists each plain-http host once, in the order it was first seen.
        Set<String> plainSites = new LinkedHashSet<>();
        int plainPages = 0;
        for (String url : pagesLoaded) {
            // Case-sensitive prefix test, so https URLs are not counted.
            if (url.startsWith("http://")) {
                plainPages++;
                plainSites.add(siteOf(url));
            }
        }
        if (plainPages == 0) return "Security: no page in this session was loaded over plain http.";
        return "Security: " + plainPages + " page(s) loaded over plain http, without encryption, from "
            + String.join(", ", plainSites) + ".";
    }

    private Map<String, Integer> visitsBySite() {
        Map<String, Integer> visits = new LinkedHashMap<>();
        for (String url : pagesLoaded) {
            // Starts each host at 1 and adds 1 for each further page.
            visits.merge(siteOf(url), 1, Integer::sum);
        }
        return visits;
    }

    private String siteOf(String url) {
        try {
            // URI.create reports a malformed URL as IllegalArgumentException; a URL with no host,
            // such as about:blank, or one that fails to parse is counted under the whole URL
            // string.
            String host = URI.create(url).getHost();
            return host != null ? host : url;
        } catch (IllegalArgumentException e) {
            return url;
        }
    }
}
