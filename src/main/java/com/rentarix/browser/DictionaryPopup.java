/*
 * Looks up word definitions in two ways: a JavaScript snippet that, once injected into a page,
 * fetches the double-clicked word and shows the result in a positioned popup, and a blocking Java
 * call that returns a similar HTML fragment. Both query the dictionary API at getApiBaseUrl with
 * the lowercased word, and both fall back to a Cambridge Dictionary link when no definition comes
 * back or the request fails. The Java path reads the JSON by plain string search, and escapeHtml
 * runs on every value it puts into markup.
 */
package com.rentarix.browser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/**
 * DictionaryPopup - Double-click word lookup with Cambridge Dictionary fallback
 * 
 * Features:
 * - Double-click any word to see popup with definition
 * - Uses dictionaryapi.dev for API definitions
 * - Falls back to Cambridge Dictionary link if API fails
 * - Shows pronunciation, part of speech, and definition
 */
public class DictionaryPopup {
    
    /**
     * Base URL of the dictionary API; the word is appended. Set rentarix.dictionary.url to use
     * another server.
     */
    private static String getApiBaseUrl() {
        // Read on each call, so a changed property applies to the next script built or lookup
        // made.
        return System.getProperty("rentarix.dictionary.url", "https://api.dictionaryapi.dev/api/v2/entries/en/");
    }
    
    /**
     * Generate JavaScript to inject dictionary functionality into web pages
     */
    public static String getDictionaryInjectionScript() {
        // Builds one self-invoking script as a single string; all popup work happens inside the
        // dblclick listener it registers.
        StringBuilder js = new StringBuilder();
        
        js.append("(function() {");
        // The window flag makes a repeated injection into the same page return early, so at most
        // one dblclick listener is added per page.
        js.append("if (window.__rentarix_dict_enabled) return;");
        js.append("window.__rentarix_dict_enabled = true;");
        
        // Look up the double-clicked word
        js.append("document.addEventListener('dblclick', function(e) {");
        js.append("var selection = window.getSelection();");
        js.append("var word = selection.toString().trim();");
        
        // Ignore selections that are too short or too long
        js.append("if (word.length < 2 || word.length > 50) return;");
        // The length limits apply to the raw selection and again after cleaning, e.g. "word."
        // becomes "word", while "42" passes the first check, cleans to "" and is ignored. After
        // this, word holds only letters, apostrophes and hyphens, and that is all the later HTML
        // and URL concatenations of word contain.
        js.append("word = word.replace(/[^a-zA-Z'-]/g, '');");  // Clean non-word chars
        js.append("if (word.length < 2) return;");
        
        // Get selection bounds for positioning
        js.append("var range = selection.getRangeAt(0);");
        // getRangeAt(0) takes the first range of the selection; its viewport rectangle is shifted
        // by the scroll offsets below into page coordinates for the absolutely positioned popup.
        js.append("var rect = range.getBoundingClientRect();");
        
        // Remove existing popup
        js.append("var existingPopup = document.getElementById('__rentarix_dict_popup');");
        // At most one popup exists at a time, found by its fixed id.
        js.append("if (existingPopup) existingPopup.remove();");
        
        // Create popup
        js.append("var popup = document.createElement('div');");
        js.append("popup.id = '__rentarix_dict_popup';");
        // The z-index is the largest 32-bit signed integer, placing the popup above page content.
        js.append("popup.style.cssText = 'position:absolute;z-index:2147483647;background:#fffef5;border:1px solid #d4a574;border-radius:8px;box-shadow:0 4px 20px rgba(0,0,0,0.3);padding:12px 16px;max-width:320px;font-family:Georgia,serif;font-size:14px;color:#333;cursor:default;';");
        
        // Position below the word
        js.append("var left = rect.left + window.scrollX - 100;");
        // Starts 100px left of the word and clamps at 10px, e.g. a word at x=60 gives -40 and then
        // 10; the top sits 10px below the word.
        js.append("if (left < 10) left = 10;");
        js.append("popup.style.left = left + 'px';");
        js.append("popup.style.top = (rect.bottom + window.scrollY + 10) + 'px';");
        
        // Initial loading content
        js.append("popup.innerHTML = '<div style=\"color:#8b6914;font-style:italic;\">Looking up \"' + word + '\"...</div>';");
        js.append("document.body.appendChild(popup);");
        
        // Fetch from dictionary API
        js.append("fetch('" + getApiBaseUrl() + "' + word.toLowerCase())");
        // A body that is not JSON rejects here and reaches the catch branch; a JSON reply without
        // a first element goes to the else branch instead.
        js.append(".then(response => response.json())");
        js.append(".then(data => {");
        // Only the first entry, its first meaning and that meaning's first definition are shown.
        js.append("if (data && data[0]) {");
        // Escapes API text before it goes into the page
        js.append("var esc = function(s) { return String(s).replace(/&/g, '&amp;').replace(/</g, '&lt;').replace(/>/g, '&gt;').replace(/\"/g, '&quot;'); };");
        js.append("var entry = data[0];");
        js.append("var html = '<div style=\"font-family:Georgia,serif;\">';");
        js.append("html += '<b style=\"color:#1565c0;font-size:18px;\">' + word + '</b> ';");
        
        // Phonetic
        js.append("if (entry.phonetic) {");
        js.append("html += '<span style=\"color:#666;font-size:14px;\">' + esc(entry.phonetic) + '</span>';");
        js.append("}");
        
        // Part of speech and meaning
        js.append("if (entry.meanings && entry.meanings[0]) {");
        js.append("var meaning = entry.meanings[0];");
        js.append("html += '<div style=\"color:#888;font-style:italic;margin-top:4px;\">' + esc(meaning.partOfSpeech) + '</div>';");
        
        // Definition
        js.append("if (meaning.definitions && meaning.definitions[0]) {");
        js.append("html += '<div style=\"margin-top:8px;\">' + esc(meaning.definitions[0].definition) + '</div>';");
        // The example line appears only when the API supplies one.
        js.append("if (meaning.definitions[0].example) {");
        js.append("html += '<div style=\"margin-top:6px;color:#555;font-style:italic;\">\"' + esc(meaning.definitions[0].example) + '\"</div>';");
        js.append("}");
        // Closes both the definitions check and the meanings check.
        js.append("}}");
        
        // Cambridge link
        js.append("html += '<div style=\"margin-top:10px;border-top:1px solid #ddd;padding-top:8px;\">';");
        js.append("html += '<a href=\"https://dictionary.cambridge.org/dictionary/english/' + word.toLowerCase() + '\" target=\"_blank\" style=\"color:#1565c0;font-size:12px;\">Cambridge Dictionary</a></div></div>';");
        
        js.append("popup.innerHTML = html;");
        js.append("} else {");
        // No definition found - show Cambridge link
        js.append("popup.innerHTML = '<div style=\"font-family:Georgia,serif;\"><b style=\"color:#c62828;\">' + word + '</b><div style=\"margin-top:8px;\">No definition found</div><div style=\"margin-top:8px;\"><a href=\"https://dictionary.cambridge.org/dictionary/english/' + word.toLowerCase() + '\" target=\"_blank\" style=\"color:#1565c0;\">Search Cambridge</a></div></div>';");
        js.append("}");
        // Network failures and JSON parse errors both end here.
        js.append("}).catch(err => {");
        // Network error - show Cambridge link
        js.append("popup.innerHTML = '<div style=\"font-family:Georgia,serif;\"><b>' + word + '</b><div style=\"margin-top:8px;\"><a href=\"https://dictionary.cambridge.org/dictionary/english/' + word.toLowerCase() + '\" target=\"_blank\" style=\"color:#1565c0;\">Search Cambridge</a></div></div>';");
        js.append("});");
        
        // Click outside to close
        js.append("setTimeout(function() {");
        // Registered after a 100ms delay. A click outside the popup removes it along with both
        // close listeners, while clicks inside leave it open.
        js.append("document.addEventListener('click', function closePopup(e) {");
        js.append("if (!popup.contains(e.target)) { popup.remove(); document.removeEventListener('click', closePopup); document.removeEventListener('keydown', escHandler); }");
        js.append("});}, 100);");
        
        // Escape key to close. A declaration, so the click handler above can remove it as well.
        js.append("function escHandler(e) {");
        // After Escape the click listener is still registered; the next outside click calls remove
        // on the detached popup, which has no effect, and then unregisters itself.
        js.append("if (e.key === 'Escape') { popup.remove(); document.removeEventListener('keydown', escHandler); }");
        js.append("}");
        js.append("document.addEventListener('keydown', escHandler);");
        
        js.append("});"); // End dblclick listener
        
        js.append("console.log('[RentaRix] Dictionary popup enabled');");
        js.append("})();");
        
        return js.toString();
    }
    
    /**
     * Fetch definition from dictionary API (for sync use in Java)
     */
    public static String fetchDefinition(String word) {
        // Waits up to 5s to connect and 5s per read, and returns an HTML fragment from either
        // parseResponse or notFound.
        try {
            // An HTTP error status makes getInputStream throw, and the catch turns it into notFound.
            String apiUrl = getApiBaseUrl() + word.toLowerCase();
            URL url = new URL(apiUrl);
            URLConnection conn = url.openConnection();
            conn.setRequestProperty("User-Agent", "RentaRixBrowser/1.0");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            
            StringBuilder json = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined without separators; the string search in parseResponse does
                    // not depend on them.
                    json.append(line);
                }
            }
            
            // Parse response
            return parseResponse(json.toString(), word);
            
        } catch (Exception e) {
            return notFound(word);
        }
    }
    
    /**
     * Takes the first "phonetic", "partOfSpeech" and "definition" string values found anywhere in
     * the text, each read up to the next double quote. The offsets 12, 16 and 14 are the lengths
     * of the search keys, e.g. "\"phonetic\":\"" has 12 chars. Only the definition is required;
     * without one, or when a closing quote is missing and substring throws, the result is
     * notFound.
     */
    private static String parseResponse(String json, String word) {
        try {
            String phonetic = null;
            String partOfSpeech = null;
            String definition = null;
            
            // Find phonetic
            int pidx = json.indexOf("\"phonetic\":\"");
            if (pidx > 0) {
                int s = pidx + 12;
                phonetic = json.substring(s, json.indexOf("\"", s));
            }
            
            // Find partOfSpeech
            int posidx = json.indexOf("\"partOfSpeech\":\"");
            if (posidx > 0) {
                int s = posidx + 16;
                partOfSpeech = json.substring(s, json.indexOf("\"", s));
            }
            
            // Find definition
            int didx = json.indexOf("\"definition\":\"");
            if (didx > 0) {
                int s = didx + 14;
                definition = json.substring(s, json.indexOf("\"", s));
            }
            
            if (definition != null) {
                StringBuilder h = new StringBuilder();
                h.append("<div style=\"font-family:Georgia,serif;\">");
                h.append("<b style=\"color:#1565c0;font-size:18px;\">").append(escapeHtml(word));
                // An empty phonetic is left out, and so is a missing partOfSpeech below.
                if (phonetic != null && !phonetic.isEmpty()) {
                    h.append(" <span style=\"color:#666;font-size:14px;\">").append(escapeHtml(phonetic)).append("</span>");
                }
                h.append("</b>");
                if (partOfSpeech != null) {
                    h.append("<div style=\"color:#888;font-style:italic;\">").append(escapeHtml(partOfSpeech)).append("</div>");
                }
                h.append("<div style=\"margin-top:8px;\">").append(escapeHtml(definition)).append("</div>");
                h.append("<div style=\"margin-top:8px;border-top:1px solid #ddd;padding-top:8px;\">");
                h.append("<a href=\"https://dictionary.cambridge.org/dictionary/english/").append(escapeHtml(word.toLowerCase()));
                h.append("\" target=\"_blank\" style=\"color:#1565c0;font-size:12px;\">Cambridge Dictionary</a></div></div>");
                return h.toString();
            }
        } catch (Exception e) {
            // Parse error
        }
        return notFound(word);
    }
    
    /**
     * Builds a fragment with a Cambridge search link for the lowercased word. word must be
     * non-null, because toLowerCase runs on it outside any catch.
     */
    private static String notFound(String word) {
        return "<div style=\"font-family:Georgia,serif;\"><b style=\"color:#c62828;\">Not found</b>" +
               "<div style=\"margin-top:8px;\"><a href=\"https://dictionary.cambridge.org/dictionary/english/" +
               escapeHtml(word.toLowerCase()) + "\" target=\"_blank\" style=\"color:#1565c0;\">Search Cambridge</a></div></div>";
    }
    
    // Escapes text before it is placed into generated HTML; Settings uses it for credential details
    static String escapeHtml(String text) {
        // & is replaced first, so the entities made by the later replacements are not escaped
        // again, e.g. "<" becomes "&lt;" and not "&amp;lt;". null gives an empty string.
        if (text == null) return "";
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
