/*
 * Tests URL suggestions for ranking, reading saved history back, and trimming history once it
 * grows large. Each test first empties the data directory, so history saved by one test cannot
 * leak into another.
 */
package com.rentarix.browser;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UrlAutocompleteManagerTest {

    @BeforeEach
    void freshData() throws Exception {
        SwingSupport.resetDataDirectory();
    }

    /**
     * Keeps only the URLs, in the order getSuggestions returns them.
     */
    private static List<String> urls(UrlAutocompleteManager manager, String query) {
        return manager.getSuggestions(query).stream().map(s -> s.url).collect(Collectors.toList());
    }

    @Test
    void urlPrefixRanksBeforeTitleBeforeSubstringAndFrequencyCounts() {
        UrlAutocompleteManager manager = new UrlAutocompleteManager();
        manager.recordVisit("http://z.test/", "Zed example page");
        manager.recordVisit("http://docs.test/example", "Example docs");
        manager.recordVisit("https://www.example.com/a", "Alpha");
        manager.recordVisit("about:blank", "");
        manager.recordVisit("data:text/html,example", "");
        // The order follows the test name: a URL starting with the query, then a title starting
        // with it, then a title only containing it. The capitalised query still matches lowercase
        // text. The about: and data: entries are absent even though the data URL contains
        // "example".
        assertEquals(List.of("https://www.example.com/a", "http://docs.test/example", "http://z.test/"),
            urls(manager, "Example"));
        assertTrue(urls(manager, "").isEmpty());

        // Ten more visits with a null title lift z.test to the top, so visit count can outrank
        // match kind. The null title leaves the stored title in place.
        for (int i = 0; i < 10; i++) manager.recordVisit("http://z.test/", null);
        assertEquals("http://z.test/", urls(manager, "example").get(0));
        assertEquals("Zed example page", manager.getSuggestions("z.test").get(0).title);
    }

    @Test
    void savedHistoryIsReadBackByANewInstance() {
        UrlAutocompleteManager manager = new UrlAutocompleteManager();
        manager.recordVisit("http://127.0.0.1:8000/first.html", "First");
        manager.recordVisit("http://127.0.0.1:8000/first.html", "First");
        manager.save();
        // A fresh instance finds the entry only through what save wrote, with the title and the
        // count of two visits.
        UrlAutocompleteManager.Suggestion read = new UrlAutocompleteManager().getSuggestions("127.0.0.1").get(0);
        assertEquals("http://127.0.0.1:8000/first.html", read.url);
        assertEquals("First", read.title);
        assertEquals(2, read.visitCount);
    }

    @Test
    void passingFiveThousandEntriesKeepsTheBestThreeQuarters() {
        UrlAutocompleteManager manager = new UrlAutocompleteManager();
        manager.recordVisit("http://keep.test/", "Keep");
        manager.recordVisit("http://keep.test/", "Keep");
        for (int i = 0; i < 5000; i++) manager.recordVisit("http://site" + i + ".test/", "");
        // keep.test plus 5000 sites makes 5001 distinct URLs, one over 5000. History drops to
        // 3750, three quarters of 5000, and the twice-visited entry survives.
        assertEquals(3750, manager.size());
        assertEquals(List.of("http://keep.test/"), urls(manager, "keep.test"));
    }
}
