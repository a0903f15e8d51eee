/*
 * Builds one JavaScript string and caches it. When run in a page, the script spell-checks text
 * fields against an embedded English dictionary, draws wavy underlines on a canvas laid over each
 * field, and offers replacements from a right-click menu. getSpellCheckScript loads three
 * classpath resources through loadResource and wraps the two dictionary texts as template literals
 * with escapeJS. It then appends the in-page functions. In the page, fields are set up at load and
 * as they are added. Typing schedules a debounced check whose result, stored on the element as
 * __ijMisspelled, is what the context-menu handler reads to find the word under the caret or
 * pointer.
 */
package com.rentarix.browser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

/**
 * Spell-checker script: Typo.js engine + canvas misspelling highlights
 * + context menu suggestions.
 * Resources: /dict/typo.js, /dict/en_US.dic, /dict/en_US.aff
 */
public class SpellCheckPopup {

    /**
     * Holds the built script once a build has fully succeeded; a failed build leaves it null, so
     * the next call tries again.
     */
    private static String cachedSpellCheckJS = null;

    /**
     * Synchronized so concurrent first calls build the string once; later calls return the cached
     * text, and a failure at any step returns null.
     */
    public static synchronized String getSpellCheckScript() {
        if (cachedSpellCheckJS != null) return cachedSpellCheckJS;
        try {
            String typoJs = loadResource("/dict/typo.js");
            String dicData = loadResource("/dict/en_US.dic");
            String affData = loadResource("/dict/en_US.aff");

            // loadResource returns null both for a missing resource and for a read error, so any
            // one of the three aborts the build without caching.
            if (typoJs == null || dicData == null || affData == null) {
                System.err.println("[SpellCheck] Failed to load dictionary resources");
                return null;
            }

            StringBuilder script = new StringBuilder();
            script.append("(function() {\n");
            // A second injection into the same window returns at once. The flag is set before the
            // dictionary is built, so even a failed initialisation blocks a retry in that window.
            script.append("  if (window.__ijSpellCheck) return;\n");
            script.append("  window.__ijSpellCheck = true;\n\n");

            script.append("  // === Typo.js Engine ===\n");
            // The engine source is pasted in unchanged and must define the Typo constructor called
            // below.
            script.append(typoJs).append("\n\n");

            // The dictionary text becomes a template literal, so its newlines survive inside the
            // generated code.
            script.append("  var __ijDicData = ").append(escapeJS(dicData)).append(";\n\n");
            script.append("  var __ijAffData = ").append(escapeJS(affData)).append(";\n\n");

            script.append("  try {\n");
            // If the dictionary cannot be built, the whole function returns here, and no field
            // gets listeners or an observer.
            script.append("    var __ijDict = new Typo('en_US', __ijAffData, __ijDicData, { platform: 'any' });\n");
            script.append("  } catch(e) {\n");
            script.append("    console.error('[IJ Spell] Dictionary init failed:', e);\n");
            script.append("    return;\n");
            script.append("  }\n\n");

            // Check entire text for misspellings
            script.append("  function __ijCheckSpelling(text) {\n");
            script.append("    var results = [];\n");
            // Words are runs of ASCII letters and apostrophes, so "don't" is one word, while
            // digits, hyphens and accented letters split words.
            script.append("    var regex = /[a-zA-Z']+/g;\n");
            script.append("    var match;\n");
            script.append("    while ((match = regex.exec(text)) !== null) {\n");
            script.append("      var w = match[0].toLowerCase();\n");
            // Words of fewer than three characters are never flagged: "teh" is checked, "te" is
            // not.
            script.append("      if (w.length < 3) continue;\n");
            script.append("      if (/^\\d+$/.test(w)) continue;\n");
            // The word is checked as typed: Typo accepts a capitalised word through its lower-case
            // form, and a name such as "Paris" only as the dictionary spells it.
            script.append("      if (!__ijDict.check(match[0])) {\n");
            script.append("        results.push({word: match[0], start: match.index, end: match.index + match[0].length});\n");
            script.append("      }\n");
            script.append("    }\n");
            script.append("    return results;\n");
            script.append("  }\n\n");

            // suggest
            script.append("  function __ijSuggest(word) {\n");
            script.append("    try {\n");
            // Suggestions come from the lower-cased word, and only the first five are kept; an
            // engine error gives an empty list, so no menu opens.
            script.append("      var s = __ijDict.suggest(word.toLowerCase());\n");
            script.append("      return s ? s.slice(0, 5) : [];\n");
            script.append("    } catch(e) { return []; }\n");
            script.append("  }\n\n");

            // Canvas overlay for squiggly lines
            script.append("  var __ijCanvasOverlays = new WeakMap();\n\n");

            // Highlight misspellings on an element
            script.append("  function __ijHighlightMisspellings(el) {\n");
            // A field without a parent is skipped, because the canvas is attached to and
            // positioned inside the parent.
            script.append("    if (!el || !el.parentNode) return;\n");
            // A contenteditable element has no value; its text is innerText.
            script.append("    var text = (el.value !== undefined ? el.value : el.innerText) || '';\n");
            script.append("    var misspelled = __ijCheckSpelling(text);\n");
            script.append("    \n");
            // Each field gets one canvas, made on its first check and reused afterwards; the
            // WeakMap is keyed by the element itself.
            script.append("    var canvas = __ijCanvasOverlays.get(el);\n");
            script.append("    if (!canvas) {\n");
            script.append("      canvas = document.createElement('canvas');\n");
            // pointer-events:none lets clicks and right-clicks pass through the overlay to the
            // field below it.
            script.append("      canvas.style.cssText = 'position:absolute;pointer-events:none;z-index:999998;';\n");
            script.append("      canvas.className = '__ij-spell-canvas';\n");
            script.append("      __ijCanvasOverlays.set(el, canvas);\n");
            script.append("      if (el.parentNode) {\n");
            // Only a parent whose computed position is static is made relative, so the canvas left
            // and top are measured from it; one positioned by a stylesheet keeps its position.
            script.append("        if (window.getComputedStyle(el.parentNode).position === 'static')\n");
            script.append("          el.parentNode.style.position = 'relative';\n");
            script.append("        el.parentNode.appendChild(canvas);\n");
            script.append("      }\n");
            script.append("    }\n");
            script.append("    \n");
            // The canvas is placed at the field's offset inside its parent and resized on every
            // check, so it follows moves and resizes of the field.
            script.append("    var rect = el.getBoundingClientRect();\n");
            script.append("    var parentRect = el.parentNode.getBoundingClientRect();\n");
            script.append("    canvas.style.left = (rect.left - parentRect.left) + 'px';\n");
            script.append("    canvas.style.top = (rect.top - parentRect.top) + 'px';\n");
            script.append("    canvas.width = rect.width;\n");
            script.append("    canvas.height = rect.height;\n");
            script.append("    canvas.style.width = rect.width + 'px';\n");
            script.append("    canvas.style.height = rect.height + 'px';\n");
            script.append("    \n");
            script.append("    var ctx = canvas.getContext('2d');\n");
            script.append("    ctx.clearRect(0, 0, canvas.width, canvas.height);\n");
            script.append("    \n");
            // With no misspellings, the cleared canvas stays blank and the stored list is emptied,
            // so the context-menu lookup finds nothing.
            script.append("    if (misspelled.length === 0) { el.__ijMisspelled = []; return; }\n");
            script.append("    \n");
            // The measuring font is the field's own computed size and family, so measureText
            // widths follow the glyphs the field renders.
            script.append("    ctx.font = window.getComputedStyle(el).fontSize + ' ' + window.getComputedStyle(el).fontFamily;\n");
            script.append("    var cs = window.getComputedStyle(el);\n");
            script.append("    var padLeft = parseFloat(cs.paddingLeft) || 0;\n");
            // Left padding is subtracted for both sides: a width of 220 with 10px padding gives a
            // line width of 200.
            script.append("    var lineWidth = rect.width - padLeft * 2;\n");
            script.append("    var charWidths = [];\n");
            script.append("    var totalWidth = 0;\n");
            // charWidths[i] is the x offset of character i from the start of the text, with one
            // extra entry for the end, so m.end (exclusive) is always a valid index. For "abc" at
            // 7px per glyph it is [0, 7, 14, 21]. A line break moves on to the start of the next
            // line of the box, so an offset divided by lineWidth gives the line.
            script.append("    for (var i = 0; i < text.length; i++) {\n");
            script.append("      charWidths.push(totalWidth);\n");
            script.append("      totalWidth = text[i] === '\\n' ? (Math.floor(totalWidth / lineWidth) + 1) * lineWidth : totalWidth + ctx.measureText(text[i]).width;\n");
            script.append("    }\n");
            script.append("    charWidths.push(totalWidth);\n");
            script.append("    \n");
            script.append("    var padTop = parseFloat(cs.paddingTop) || 0;\n");
            script.append("    var scrollLeft = el.scrollLeft || 0;\n");
            script.append("    var scrollTop = el.scrollTop || 0;\n");
            // A line-height of "normal" parses to NaN and falls back to 1.2 times the font size,
            // so 16px gives 19.2.
            script.append("    var lineHeight = parseFloat(cs.lineHeight) || parseFloat(cs.fontSize) * 1.2;\n");
            script.append("    \n");
            script.append("    ctx.strokeStyle = 'rgba(220, 50, 50, 0.9)';\n");
            script.append("    ctx.lineWidth = 1.5;\n");
            script.append("    \n");
            script.append("    for (var i = 0; i < misspelled.length; i++) {\n");
            script.append("      var m = misspelled[i];\n");
            // Offsets are shifted by the field's horizontal scroll and moved right past the left
            // padding into canvas coordinates.
            script.append("      var startX = charWidths[m.start] - scrollLeft + padLeft;\n");
            script.append("      var endX = charWidths[m.end] - scrollLeft + padLeft;\n");
            script.append("      var y;\n");
            // Only textareas and contenteditable elements are treated as multi-line; other fields
            // draw every underline on the first line.
            script.append("      if (el.tagName === 'TEXTAREA' || el.contentEditable === 'true') {\n");
            // Estimates the wrapped line from the horizontal offset divided by the content width,
            // and takes the x back to that line. For an offset of 450, a width of 220 and 10px
            // padding: floor(450 / 200) = line 2, at x 50 + 10.
            script.append("        var lineNum = Math.floor((charWidths[m.start] - scrollLeft) / lineWidth);\n");
            script.append("        startX -= lineNum * lineWidth;\n");
            script.append("        endX -= lineNum * lineWidth;\n");
            script.append("        y = padTop + (lineNum * lineHeight) + lineHeight - 2 - scrollTop;\n");
            script.append("      } else {\n");
            // A single-line field draws at the bottom of its first line box, 2px up, with no
            // vertical scroll applied.
            script.append("        y = padTop + lineHeight - 2;\n");
            script.append("      }\n");
            // Words lying wholly left or right of the visible canvas are skipped; partly visible
            // ones are clipped by the two bounds below.
            script.append("      if (endX < 0 || startX > rect.width) continue;\n");
            script.append("      ctx.beginPath();\n");
            script.append("      var waveX = Math.max(0, startX);\n");
            script.append("      var waveEnd = Math.min(rect.width, endX);\n");
            script.append("      var wavePhase = 0;\n");
            // Points go every 3px with the phase stepping 0.5 radians and an amplitude of 2px, so
            // a 30px word gets 10 points. The first lineTo after beginPath starts the path.
            script.append("      while (waveX < waveEnd) {\n");
            script.append("        var yOff = Math.sin(wavePhase) * 2;\n");
            script.append("        ctx.lineTo(waveX, y + yOff);\n");
            script.append("        waveX += 3;\n");
            script.append("        wavePhase += 0.5;\n");
            script.append("      }\n");
            script.append("      ctx.stroke();\n");
            script.append("    }\n");
            script.append("    \n");
            // The list is stored only after drawing; it is what the right-click lookup reads until
            // the next check.
            script.append("    el.__ijMisspelled = misspelled;\n");
            script.append("  }\n\n");

            // Debounced check - per element timer
            script.append("  var __ijTimers = new WeakMap();\n");
            script.append("  function __ijScheduleCheck(el) {\n");
            // Each input restarts the field's own timer, so the check runs 500ms after the last
            // keystroke, and one field never cancels another's timer.
            script.append("    if (__ijTimers.has(el)) clearTimeout(__ijTimers.get(el));\n");
            script.append("    __ijTimers.set(el, setTimeout(function() { __ijHighlightMisspellings(el); }, 500));\n");
            script.append("  }\n\n");

            // Suggestion menu
            script.append("  var __ijSuggestMenu = null;\n");
            script.append("  function __ijShowSuggestions(el, word, wordStart, wordEnd, x, y) {\n");
            // Only one suggestion menu is kept open; opening another removes the previous one
            // first.
            script.append("    if (__ijSuggestMenu) __ijSuggestMenu.remove();\n");
            script.append("    var suggestions = __ijSuggest(word);\n");
            // Without suggestions no menu is built at all.
            script.append("    if (suggestions.length === 0) return;\n");
            script.append("    \n");
            script.append("    var menu = document.createElement('div');\n");
            // position:fixed matches the client coordinates passed from the mouse event, so the
            // menu opens at the pointer, 5px below it.
            script.append("    menu.style.cssText = 'position:fixed;z-index:999999;background:#2d2d32;border:1px solid #555;border-radius:4px;padding:2px 0;min-width:160px;box-shadow:0 4px 12px rgba(0,0,0,0.5);font:13px Segoe UI,sans-serif;';\n");
            script.append("    \n");
            script.append("    var header = document.createElement('div');\n");
            script.append("    header.style.cssText = 'padding:4px 12px;color:#888;font-size:11px;border-bottom:1px solid #444;';\n");
            script.append("    header.textContent = 'Spelling: ' + word;\n");
            script.append("    menu.appendChild(header);\n");
            script.append("    \n");
            script.append("    suggestions.forEach(function(s) {\n");
            script.append("      var item = document.createElement('div');\n");
            script.append("      item.style.cssText = 'padding:4px 12px;color:#64b4ff;cursor:pointer;';\n");
            script.append("      item.textContent = s;\n");
            script.append("      item.onmouseover = function() { this.style.background = '#4682c8'; this.style.color = '#fff'; };\n");
            script.append("      item.onmouseout = function() { this.style.background = 'transparent'; this.style.color = '#64b4ff'; };\n");
            script.append("      item.onclick = function() {\n");
            // The text is read again at click time because the field may have been edited while
            // the menu was open.
            script.append("        var val = (el.value !== undefined ? el.value : el.innerText) || '';\n");
            script.append("        var currentWord = val.substring(wordStart, wordEnd);\n");
            script.append("        if (currentWord !== word) {\n");
            script.append("          // Text changed since menu opened - find the word by content instead\n");
            // The fallback takes the first occurrence of the word in the text, which need not be
            // the occurrence that was right-clicked; if the word is gone, the menu just closes.
            script.append("          var idx = val.indexOf(word);\n");
            script.append("          if (idx === -1) { menu.remove(); return; }\n");
            script.append("          wordStart = idx;\n");
            script.append("          wordEnd = idx + word.length;\n");
            script.append("        }\n");
            script.append("        if (el.value !== undefined) el.value = val.substring(0, wordStart) + s + val.substring(wordEnd);\n");
            // In a contenteditable the word is changed in the text node that holds it, so the
            // markup around it stays.
            script.append("        else { var walker = document.createTreeWalker(el, NodeFilter.SHOW_TEXT), node;\n");
            // The walk stops at the first text node that contains the word, and only its first
            // occurrence there is replaced. If no node holds it, node is null and nothing changes.
            script.append("          while ((node = walker.nextNode()) && node.data.indexOf(word) === -1) {}\n");
            script.append("          if (node) node.data = node.data.replace(word, s); }\n");
            script.append("        el.__ijMisspelled = []; // Clear stale misspelled cache immediately\n");
            script.append("        var canvas = __ijCanvasOverlays.get(el);\n");
            script.append("        if (canvas) { var ctx = canvas.getContext('2d'); ctx.clearRect(0, 0, canvas.width, canvas.height); }\n");
            script.append("        // Dispatch input event so the field knows it changed\n");
            // The field's own input listener also receives this event, so a fresh check is
            // scheduled after the usual 500ms.
            script.append("        el.dispatchEvent(new Event('input', {bubbles:true}));\n");
            script.append("        menu.remove();\n");
            script.append("      };\n");
            script.append("      menu.appendChild(item);\n");
            script.append("    });\n");
            script.append("    \n");
            script.append("    var ignoreItem = document.createElement('div');\n");
            script.append("    ignoreItem.style.cssText = 'padding:4px 12px;color:#888;cursor:pointer;border-top:1px solid #444;';\n");
            script.append("    ignoreItem.textContent = 'Ignore';\n");
            script.append("    ignoreItem.onmouseover = function() { this.style.background = '#4682c8'; };\n");
            script.append("    ignoreItem.onclick = function() { menu.remove(); };\n");
            script.append("    menu.appendChild(ignoreItem);\n");
            script.append("    \n");
            // The menu is placed in the body so its fixed position is not offset by the field's
            // containers.
            script.append("    document.body.appendChild(menu);\n");
            script.append("    __ijSuggestMenu = menu;\n");
            script.append("    menu.style.left = x + 'px';\n");
            script.append("    menu.style.top = (y + 5) + 'px';\n");
            script.append("    \n");
            // The outside-click listener is only added after 100ms; a later click outside the menu
            // removes both the menu and the listener, while clicks inside leave it registered.
            script.append("    setTimeout(function() {\n");
            script.append("      document.addEventListener('click', function closeMenu(e) {\n");
            script.append("        if (!menu.contains(e.target)) { menu.remove(); document.removeEventListener('click', closeMenu); }\n");
            script.append("      });\n");
            script.append("    }, 100);\n");
            script.append("  }\n\n");

            // Get misspelled word at click position
            script.append("  function __ijGetMisspelledAtCaret(el, clickX, clickY) {\n");
            // Before the first debounced check has run, there is no list, so null is returned and
            // the browser's own menu shows.
            script.append("    if (!el.__ijMisspelled) return null;\n");
            script.append("    if (el.__ijMisspelled.length === 0) return null;\n");
            script.append("    // For input/textarea: use selectionStart (caret position)\n");
            // Inputs and textareas use the caret rather than the pointer. Both ends are inclusive,
            // so for a word at 4..7 a caret at 7 still selects it.
            script.append("    if (el.selectionStart !== undefined && el.selectionStart !== null) {\n");
            script.append("      var pos = el.selectionStart;\n");
            script.append("      for (var i = 0; i < el.__ijMisspelled.length; i++) {\n");
            script.append("        var m = el.__ijMisspelled[i];\n");
            script.append("        if (pos >= m.start && pos <= m.end) return m;\n");
            script.append("      }\n");
            script.append("      return null;\n");
            script.append("    }\n");
            script.append("    // For contenteditable: find the word at the click coordinates\n");
            // Contenteditable elements fall through to a point lookup, done only where the browser
            // provides caretRangeFromPoint; otherwise null is returned.
            script.append("    if (document.caretRangeFromPoint) {\n");
            script.append("      var range = document.caretRangeFromPoint(clickX, clickY);\n");
            script.append("      if (range) {\n");
            script.append("        var textNode = range.startContainer;\n");
            script.append("        var offset = range.startOffset;\n");
            script.append("        if (textNode && textNode.nodeType === 3) {\n");
            script.append("          var text = textNode.textContent;\n");
            script.append("          // Find word boundaries around the click position\n");
            script.append("          var wordStart = offset;\n");
            // Expands from the hit offset in both directions over letters and apostrophes to
            // recover the whole word inside that text node.
            script.append("          while (wordStart > 0 && /[a-zA-Z']/.test(text[wordStart - 1])) wordStart--;\n");
            script.append("          var wordEnd = offset;\n");
            script.append("          while (wordEnd < text.length && /[a-zA-Z']/.test(text[wordEnd])) wordEnd++;\n");
            script.append("          var clickedWord = text.substring(wordStart, wordEnd);\n");
            script.append("          if (clickedWord.length >= 3) {\n");
            script.append("            for (var i = 0; i < el.__ijMisspelled.length; i++) {\n");
            // Entries are matched by spelling, ignoring case, so the first listed occurrence of
            // that word is returned, with its own start and end.
            script.append("              if (el.__ijMisspelled[i].word.toLowerCase() === clickedWord.toLowerCase()) return el.__ijMisspelled[i];\n");
            script.append("            }\n");
            script.append("          }\n");
            script.append("        }\n");
            script.append("      }\n");
            script.append("    }\n");
            script.append("    return null;\n");
            script.append("  }\n\n");

            // Setup each text field
            script.append("  function __ijSetupField(el) {\n");
            // The flag keeps listeners from being added twice when the observer sees a field that
            // was already set up.
            script.append("    if (el.__ijSetup) return;\n");
            script.append("    el.__ijSetup = true;\n");
            script.append("    el.setAttribute('spellcheck', 'true');\n");
            script.append("    el.addEventListener('input', function() { __ijScheduleCheck(el); });\n");
            script.append("    el.addEventListener('contextmenu', function(e) {\n");
            script.append("      var m = __ijGetMisspelledAtCaret(el, e.clientX, e.clientY);\n");
            script.append("      if (m) {\n");
            // The browser's menu is suppressed only when a misspelled word was found; elsewhere
            // the normal context menu appears.
            script.append("        e.preventDefault();\n");
            script.append("        e.stopPropagation();\n");
            script.append("        __ijShowSuggestions(el, m.word, m.start, m.end, e.clientX, e.clientY);\n");
            script.append("      }\n");
            script.append("    });\n");
            // Scrolling redraws at once, without the debounce, so underlines stay aligned with the
            // scrolled text.
            script.append("    el.addEventListener('scroll', function() { __ijHighlightMisspellings(el); });\n");
            // Schedules a first check so text already in the field is underlined without any
            // typing.
            script.append("    __ijScheduleCheck(el);\n");
            script.append("  }\n\n");

            // Setup existing fields
            script.append("  document.querySelectorAll('input[type=text], input[type=search], input:not([type]), textarea, [contenteditable=true]').forEach(__ijSetupField);\n");

            // Observer
            script.append("  var __ijObserver = new MutationObserver(function(mutations) {\n");
            script.append("    mutations.forEach(function(m) {\n");
            script.append("      m.addedNodes.forEach(function(node) {\n");
            // Only element nodes are examined; added text nodes are ignored.
            script.append("        if (node.nodeType === 1) {\n");
            // An added element is set up if it is a field itself, and any fields among its
            // descendants are set up too, using the same selector as the initial scan.
            script.append("          if (node.matches && node.matches('input[type=text], input[type=search], input:not([type]), textarea, [contenteditable=true]')) __ijSetupField(node);\n");
            script.append("          var inputs = node.querySelectorAll ? node.querySelectorAll('input[type=text], input[type=search], input:not([type]), textarea, [contenteditable=true]') : [];\n");
            script.append("          inputs.forEach(__ijSetupField);\n");
            script.append("        }\n");
            script.append("      });\n");
            script.append("    });\n");
            script.append("  });\n");
            // Observes the body, or the root element when no body exists yet, across the whole
            // subtree.
            script.append("  __ijObserver.observe(document.body || document.documentElement, { childList: true, subtree: true });\n\n");

            script.append("  console.log('[IJ Spell] Typo.js spell checker initialized (per-element timers, position validation)');\n");
            script.append("})();\n");

            // Caching happens only here, after every part has been appended.
            cachedSpellCheckJS = script.toString();
            return cachedSpellCheckJS;

        } catch (Exception e) {
            // Any exception during the build is logged and returns null without caching, so a
            // later call rebuilds.
            System.err.println("[SpellCheck] Failed to build script: " + e.getMessage());
            return null;
        }
    }

    private static String loadResource(String path) {
        // The leading slash makes the path absolute on the classpath; try-with-resources closes
        // the stream on every path out.
        try (InputStream is = SpellCheckPopup.class.getResourceAsStream(path)) {
            if (is == null) { System.err.println("[SpellCheck] Resource not found: " + path); return null; }
            // Text is decoded as UTF-8, and lines are rejoined with "\n", so CRLF endings become
            // LF and a trailing newline is dropped.
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (Exception e) {
            System.err.println("[SpellCheck] Failed to load resource " + path + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Wraps the text in backticks as a template literal. Backslash, backtick and dollar are
     * escaped so the literal yields the exact text and no "${" is interpolated: a\b`$ becomes
     * `a\\b\`\$`. Null gives ''.
     */
    private static String escapeJS(String text) {
        if (text == null) return "''";
        StringBuilder sb = new StringBuilder();
        sb.append("`");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') sb.append("\\\\");
            else if (c == '`') sb.append("\\`");
            else if (c == '$') sb.append("\\$");
            else sb.append(c);
        }
        sb.append("`");
        return sb.toString();
    }
}
