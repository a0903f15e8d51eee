/*
 * Stand-in for the dictionary API behind DictionaryPopup (setting rentarix.dictionary.url).
 * Answers GET {base}{word} in the JSON shape DictionaryPopup reads, compact as the real API sends
 * it, with Access-Control-Allow-Origin: * for the script injected into pages (the browser's
 * X-RentaRix-Spike header makes those fetches send a CORS preflight first). Definitions come
 * from WordNet (Debian package wordnet, `wn WORD -over`): the first sense of each part of speech.
 * A word WordNet does not know gets 404.
 *
 * Run:  java stubs/dictionary-api/DictionaryApiStub.java [PORT]      (default 8091)
 * Then: java -Drentarix.dictionary.url=http://127.0.0.1:PORT/ -jar target/RentaRixBrowser.jar
 */
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DictionaryApiStub {

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8091;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
            if (exchange.getRequestMethod().equals("OPTIONS")) {
                exchange.getResponseHeaders().set("Access-Control-Allow-Methods", "GET");
                exchange.getResponseHeaders().set("Access-Control-Allow-Headers", "*");
                exchange.sendResponseHeaders(204, -1);
                exchange.close();
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String word = path.substring(path.lastIndexOf('/') + 1).toLowerCase();
            String json = word.matches("[a-z][a-z'-]*") ? lookUp(word) : null;
            byte[] body = (json != null ? json : "{\"title\":\"No Definitions Found\"}")
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(json != null ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            System.out.println("[DictionaryApiStub] " + word + " -> " + (json != null ? 200 : 404));
        });
        server.start();
        System.out.println("[DictionaryApiStub] Serving on http://127.0.0.1:" + port + "/");
    }

    /**
     * `wn WORD -over` prints one "Overview of POS WORD" block per part of speech, whose sense lines
     * read "1. (157) house -- (gloss; "example"; ...)". Returns null when there is none.
     */
    private static String lookUp(String word) throws IOException {
        Process wn = new ProcessBuilder("wn", word, "-over").redirectErrorStream(true).start();
        String output = new String(wn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        StringBuilder meanings = new StringBuilder();
        String partOfSpeech = null;
        for (String line : output.split("\n")) {
            if (line.startsWith("Overview of ")) {
                partOfSpeech = line.split(" ")[2];
            } else if (partOfSpeech != null && line.startsWith("1. ") && line.contains(" -- (")) {
                String gloss = line.substring(line.indexOf(" -- (") + 5, line.lastIndexOf(')'));
                String[] parts = gloss.split("; \"", 2);
                StringBuilder definition = new StringBuilder("{\"definition\":\"" + escape(parts[0]) + "\"");
                if (parts.length > 1) {
                    definition.append(",\"example\":\"").append(escape(parts[1].split("\"", 2)[0])).append("\"");
                }
                if (meanings.length() > 0) meanings.append(",");
                meanings.append("{\"partOfSpeech\":\"").append(partOfSpeech)
                    .append("\",\"definitions\":[").append(definition).append("}]}");
                partOfSpeech = null;
            }
        }
        if (meanings.length() == 0) return null;
        return "[{\"word\":\"" + escape(word) + "\",\"meanings\":[" + meanings + "]}]";
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
