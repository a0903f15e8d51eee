package com.rentarix.browser;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The dictionary lookup against a dictionary API started in the test, and the spell-check script. */
class PageScriptsTest {
    private static final String HOUSE = "[{\"word\":\"house\",\"phonetic\":\"/haʊs/\",\"phonetics\":[],"
        + "\"meanings\":[{\"partOfSpeech\":\"noun\",\"definitions\":[{\"definition\":\"A structure serving as "
        + "an abode of human beings.\",\"example\":\"This is my house & home\",\"synonyms\":[]}]}]}]";
    private HttpServer server;
    private String base;

    @BeforeEach
    void startApi() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            boolean known = exchange.getRequestURI().getPath().equals("/api/house");
            byte[] body = (known ? HOUSE : "{\"title\":\"No Definitions Found\"}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(known ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        System.setProperty("rentarix.dictionary.url", base);
    }

    @AfterEach
    void stopApi() {
        server.stop(0);
        System.clearProperty("rentarix.dictionary.url");
    }

    @Test
    void definitionIsFetchedAsHtml() {
        String html = DictionaryPopup.fetchDefinition("House");
        assertTrue(html.contains(">House <span style=\"color:#666;font-size:14px;\">/haʊs/</span></b>"), html);
        assertTrue(html.contains("font-style:italic;\">noun</div>"), html);
        assertTrue(html.contains("A structure serving as an abode of human beings."), html);
        assertTrue(html.contains("https://dictionary.cambridge.org/dictionary/english/house"), html);
    }

    @Test
    void unknownWordGivesNotFoundWithTheCambridgeLink() {
        String html = DictionaryPopup.fetchDefinition("qwzx");
        assertTrue(html.contains(">Not found</b>") && html.contains("english/qwzx\""), html);
    }

    @Test
    void injectedDictionaryScriptCallsTheConfiguredApi() {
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
            firstDicLine = new String(dic.readNBytes(200), StandardCharsets.UTF_8).split("\n")[0];
        }
        assertTrue(script.contains(typo.substring(0, 2000)));
        assertTrue(script.contains("var __ijDicData = `" + firstDicLine + "\n"));
        assertTrue(script.contains("new Typo('en_US', __ijAffData, __ijDicData, { platform: 'any' })"));
    }
}
