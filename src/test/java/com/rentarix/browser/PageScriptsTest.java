/*
 * Checks DictionaryPopup and SpellCheckPopup against working collaborators. A JDK HttpServer on a
 * free loopback port plays the dictionary API, and its address reaches the code through the
 * rentarix.dictionary.url system property, which is set before each test and cleared after it. The
 * spell-check tests compare the built script with the packaged dictionary resources and run it
 * under Node.js against a stubbed DOM, reading back which words were marked and where the
 * underlines were drawn.
 */
package com.rentarix.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dictionary lookup against a dictionary API started in the test, and the spell-check script. */
class PageScriptsTest {
    /**
     * One dictionary entry in the API's JSON shape: the word, its phonetic and a single noun
     * meaning.
     */
    private static final String HOUSE = "[{\"word\":\"house\",\"phonetic\":\"/haʊs/\",\"phonetics\":[],"
        + "\"meanings\":[{\"partOfSpeech\":\"noun\",\"definitions\":[{\"definition\":\"A structure serving as "
        + "an abode of human beings.\",\"example\":\"This is my house & home\",\"synonyms\":[]}]}]}]";
    private HttpServer server;
    private String base;

    @BeforeEach
    void startApi() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            // Only the exact path /api/house is known, so the lookup must ask for the word in
            // lower case; any other path gets a 404 with a not-found body.
            boolean known = exchange.getRequestURI().getPath().equals("/api/house");
            byte[] body = (known ? HOUSE : "{\"title\":\"No Definitions Found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        // The popup reads its API address from this property.
        System.setProperty("rentarix.dictionary.url", base);
    }

    @AfterEach
    void stopApi() {
        server.stop(0);
        // Cleared so the address does not carry over into later tests.
        System.clearProperty("rentarix.dictionary.url");
    }

    @Test
    void definitionIsFetchedAsHtml() {
        // House is capitalised but is served by /api/house; the heading keeps the word as asked,
        // with the phonetic beside it.
        String html = DictionaryPopup.fetchDefinition("House");
        assertTrue(html.contains(">House <span style=\"color:#666;font-size:14px;\">/haʊs/</span></b>"), html);
        assertTrue(html.contains("font-style:italic;\">noun</div>"), html);
        assertTrue(html.contains("A structure serving as an abode of human beings."), html);
        // The external dictionary page is addressed by the lower-cased word.
        assertTrue(html.contains("https://dictionary.cambridge.org/dictionary/english/house"), html);
    }

    @Test
    void unknownWordGivesNotFoundWithTheCambridgeLink() {
        String html = DictionaryPopup.fetchDefinition("qwzx");
        // A 404 still yields HTML: a Not found heading and the external page for the word.
        assertTrue(html.contains(">Not found</b>") && html.contains("english/qwzx\""), html);
    }

    @Test
    void injectedDictionaryScriptCallsTheConfiguredApi() {
        // The injected page script must fetch from the configured base plus the lower-cased word.
        assertTrue(DictionaryPopup.getDictionaryInjectionScript().contains("fetch('" + base + "' + word.toLowerCase())"));
    }

    @Test
    void spellCheckScriptIsBuiltFromThePackagedDictionary() throws Exception {
        String script = SpellCheckPopup.getSpellCheckScript();
        assertNotNull(script);
        String typo;
        String firstDicLine;
        try (InputStream engine = SpellCheckPopup.class.getResourceAsStream("/dict/typo.js");
             InputStream dic = SpellCheckPopup.class.getResourceAsStream("/dict/en_US.dic")) {
            typo = new String(engine.readAllBytes(), StandardCharsets.UTF_8);
            // The first line of the dictionary file is taken from its first 200 bytes.
            firstDicLine = new String(dic.readNBytes(200), StandardCharsets.UTF_8).split("\n")[0];
        }
        // The script embeds the Typo engine; its first 2000 characters are checked.
        assertTrue(script.contains(typo.substring(0, 2000)));
        // The dictionary text is embedded in a JavaScript template literal that begins with its
        // first line.
        assertTrue(script.contains("var __ijDicData = `" + firstDicLine + "\n"));
        // A Typo checker is built from the embedded affix and dictionary data.
        assertTrue(script.contains("new Typo('en_US', __ijAffData, __ijDicData, { platform: 'any' })"));
    }

    /** A page of three watched fields for the spell-check script, 7px a glyph, 200px wide, 20px lines. */
    private static final String SPELL_PAGE = """
        var fields = [];
        var document = { querySelectorAll: function() { return fields; }, body: {}, createElement: function() {
          var strokes = [];
          return { style: {}, strokes: strokes, getContext: function() { return { clearRect: function() {},
            measureText: function() { return { width: 7 }; }, beginPath: function() { strokes.push([]); },
            lineTo: function(x, y) { strokes[strokes.length - 1].push(y); }, stroke: function() {} }; } }; } };
        var window = { getComputedStyle: function(el) { return el.css; } };
        function MutationObserver() { this.observe = function() {}; }
        function setTimeout(f) { f(); }
        function clearTimeout() {}
        function field(tagName, text, parentPosition) {
          var el = { tagName: tagName, setAttribute: function() {}, addEventListener: function() {},
            css: { fontSize: '14px', paddingLeft: '0', paddingTop: '0', lineHeight: '20px' },
            getBoundingClientRect: function() { return { left: 0, top: 0, width: 200, height: 60 }; },
            parentNode: { style: { position: '' }, css: { position: parentPosition },
              appendChild: function(c) { el.canvas = c; }, getBoundingClientRect: function() { return { left: 0, top: 0 }; } } };
          if (tagName === 'DIV') { el.contentEditable = 'true'; el.innerText = text; } else { el.value = text; }
          fields.push(el);
        }
        field('INPUT', 'Paris is beautifull', 'absolute');
        field('DIV', 'a wrng word', 'static');
        field('TEXTAREA', 'the cat sat on the mat and the dog ran off wrng\\nzzzq', 'static');
        """;

    /**
     * In the stub page, setTimeout runs its callback at once, so any delayed check finishes before
     * the report line. getComputedStyle returns each element's css object, and lineTo records only
     * the y of each point.
     */
    @Test
    void spellCheckMarksMisspellingsWhereTheyStandInEachKindOfField(@TempDir Path dir) throws Exception {
        Path page = dir.resolve("page.js");
        // The page stubs run first, then the script, then a line that prints, for each field, the
        // flagged words, the first y of each underline stroke and the parent's inline position.
        Files.writeString(page, SPELL_PAGE + SpellCheckPopup.getSpellCheckScript()
            + "\nconsole.log('REPORT ' + JSON.stringify(fields.map(function(el) { return [el.__ijMisspelled.map("
            + "function(m) { return m.word; }), el.canvas.strokes.map(function(s) { return s[0]; }), el.parentNode.style.position]; })));\n");
        // Needs node on the PATH; stderr is merged in, so script errors appear in the failure
        // message.
        Process node = new ProcessBuilder("node", page.toString()).redirectErrorStream(true).start();
        String out = new String(node.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 means the script ran without throwing.
        assertEquals(0, node.waitFor(), out);
        // Words, the y of each underline, and the parent's inline position: a name as the dictionary
        // spells it passes, a contenteditable is read, later lines are underlined on their own line, and
        // a parent positioned by a stylesheet is left alone.
        assertTrue(out.contains("REPORT [[[\"beautifull\"],[18],\"\"],[[\"wrng\"],[18],\"relative\"],"
            + "[[\"wrng\",\"zzzq\"],[38,58],\"relative\"]]"), out);
    }
}
