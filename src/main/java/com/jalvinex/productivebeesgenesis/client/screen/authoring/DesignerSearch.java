/*
 * Builds folded, pinyin-augmented search text for names and answers space-separated queries
 * against it by substring. indexed folds a name and appends Latin readings of each Han run,
 * caching results in a bounded, access-ordered map. compile folds a query into terms that
 * Query.matches checks against namespace, searchable text and tags. Index stores entries in
 * insertion order and keeps one- and two-character gram lists per channel to choose a small
 * candidate set. It verifies each candidate with Query.matches and caches the last eight results.
 * The name cache, syllable cache and transliterator are static and shared by every caller; clear
 * empties only the two caches.
 */
package com.jalvinex.productivebeesgenesis.client.screen.authoring;

import com.ibm.icu.text.Transliterator;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class DesignerSearch {
    /**
     * Access-ordered, so get moves a name to the end and the first key is always the least
     * recently used one, which indexed evicts.
     */
    private static final Map<String, String> NAMES = new LinkedHashMap<>(256, 0.75F, true);
    private static final int NAME_CACHE_LIMIT = 8_192;
    private static final Pattern HAN_RUN = Pattern.compile("\\p{IsHan}+");
    /**
     * Latin reading per code point, filled lazily by latin for runs transliterated one character
     * at a time.
     */
    private static final Int2ObjectOpenHashMap<String> SYLLABLES = new Int2ObjectOpenHashMap<>();
    /**
     * Filled once by latin from the rule text with every character written as a {x} context.
     */
    private static final Set<Integer> CONTEXT_HAN = new HashSet<>();
    private static Transliterator pinyin;
    /**
     * Set when the rules contain braces but no single-character context was extracted, which
     * forces whole-run transliteration for every run.
     */
    private static boolean contextualRules;

    private DesignerSearch() {
    }

    static boolean matches(String query, String namespace, String searchable, List<String> tags) {
        return compile(query).matches(namespace, searchable, tags);
    }

    /**
     * Lowercases, strips accents and splits on whitespace; a blank query yields one empty term,
     * which matches everything because every string contains the empty string.
     */
    static Query compile(String text) {
        return new Query(fold(text).strip().split("\\s+"));
    }

    static String indexed(String text) {
        var cached = NAMES.get(text);
        if (cached != null)
            return cached;
        var result = new StringBuilder(fold(text));
        var matcher = HAN_RUN.matcher(text);
        while (matcher.find()) {
            // Append spaced pinyin, joined pinyin, initials and the joined form with v spelled as u.
            var latin = latin(matcher.group());
            var compact = new StringBuilder();
            var initials = new StringBuilder();
            for (var word : latin.split("[^a-z0-9v]+"))
                if (!word.isEmpty()) {
                    compact.append(word);
                    initials.append(word.charAt(0));
                }
            // Example: a run read as "lv se" appends " lv se lvse ls luse", so queries spelled
            // with v or u for ü both match.
            result.append(' ').append(latin).append(' ').append(compact).append(' ').append(initials);
            result.append(' ').append(compact.toString().replace('v', 'u'));
        }
        // Once the cache holds the limit, the least recently accessed name is evicted before the
        // insert, so the cache never exceeds 8,192 entries.
        if (NAMES.size() >= NAME_CACHE_LIMIT)
            NAMES.remove(NAMES.keySet().iterator().next());
        var indexed = result.toString();
        NAMES.put(text, indexed);
        return indexed;
    }

    private static String latin(String text) {
        // The first call creates the transliterator and scans its rule text a single time.
        if (pinyin == null) {
            pinyin = Transliterator.getInstance("Han-Latin");
            // Characters whose reading depends on context must be transliterated as a whole run.
            var rules = pinyin.toRules(false);
            var context = Pattern.compile("\\{(.)}").matcher(rules);
            while (context.find()) {
                CONTEXT_HAN.add(context.group(1).codePointAt(0));
            }
            contextualRules = rules.indexOf('{') >= 0 && CONTEXT_HAN.isEmpty();
        }
        if (contextualRules || text.codePoints().anyMatch(CONTEXT_HAN::contains))
            return fold(pinyin.transliterate(text));
        // Otherwise each code point is transliterated alone and cached, and the readings are
        // joined with spaces so indexed can derive the joined and initial forms.
        var result = new StringBuilder();
        text.codePoints().forEach(code -> {
            var latin = SYLLABLES.get(code);
            if (latin == null) {
                latin = fold(pinyin.transliterate(new String(Character.toChars(code))));
                SYLLABLES.put(code, latin);
            }
            if (!result.isEmpty())
                result.append(' ');
            result.append(latin);
        });
        return result.toString();
    }

    /**
     * Example: "Lǘ" lowercases to "lǘ" and decomposes to l, u, diaeresis, acute; u plus diaeresis
     * becomes v and the acute is stripped, giving "lv". A "u:" spelling also becomes v.
     */
    static String fold(String text) {
        return Normalizer.normalize(text.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replace("u\u0308", "v").replace("u:", "v")
                .replaceAll("\\p{M}+", "");
    }

    /**
     * The transliterator and the context set stay in place; only cached results are dropped.
     */
    static void clear() {
        NAMES.clear();
        SYLLABLES.clear();
    }

    static final class Index<T> {
        private final List<Indexed<T>> entries = new ArrayList<>();
        private final List<T> all = new ArrayList<>();
        /**
         * Keys are a channel letter (n namespace, s searchable, t tag) followed by a gram; values
         * are entry positions in ascending order.
         */
        private final Map<String, IntArrayList> grams = new HashMap<>();
        /**
         * Holds at most eight recent query results, least recently used first; cleared whenever
         * entries or ordering change.
         */
        private final Map<String, List<T>> recent = new LinkedHashMap<>(8, 0.75F, true);
        private final Comparator<T> order;

        Index(Comparator<T> order) {
            this.order = order;
        }

        void add(T value, String namespace, String searchable, List<String> tags) {
            var index = entries.size();
            // An entry's position in entries is its id in every gram list.
            entries.add(new Indexed<>(value, namespace, searchable, List.copyOf(tags)));
            all.add(value);
            indexText('n', namespace, index);
            indexText('s', searchable, index);
            for (var tag : tags)
                indexText('t', tag, index);
            recent.clear();
        }

        /**
         * Must run after the last add, so that an empty query returns all values in comparator
         * order.
         */
        void finish() {
            all.sort(order);
            recent.clear();
        }

        List<T> search(String query) {
            var parsed = compile(query);
            var key = String.join(" ", parsed.terms());
            // A blank query returns the live all list itself, not a copy.
            if (key.isBlank())
                return all;
            var cached = recent.get(key);
            if (cached != null)
                return cached;

            // Narrow the candidates to the shortest posting list among the terms' grams.
            IntArrayList smallest = null;
            for (var term : parsed.terms()) {
                int channel = 's';
                var text = term;
                if (term.startsWith("@")) {
                    channel = 'n';
                    text = term.substring(1);
                } else if (term.startsWith("#")) {
                    channel = 't';
                    text = term.substring(1);
                }
                if (text.isEmpty())
                    continue;
                // A one-character term is looked up by its single gram and a longer term by each
                // of its two-character grams; the term "@ab" looks up "nab".
                var size = Math.min(2, text.length());
                for (var offset = 0; offset + size <= text.length(); offset++) {
                    var matches = grams.get((char) channel + text.substring(offset, offset + size));
                    // If no entry has this gram, no entry can contain the term, so an empty result
                    // is cached and returned at once.
                    if (matches == null)
                        return remember(key, List.of());
                    // Example: if "sab" lists 40 entries and "tx" lists 5, only those 5 are
                    // checked. Terms that are only "@" or "#" add no gram.
                    if (smallest == null || matches.size() < smallest.size())
                        smallest = matches;
                }
            }
            var result = new ArrayList<T>();
            // With no gram, every entry is scanned. Each candidate is checked in full, because
            // sharing one gram proves neither the whole term nor the other terms.
            var count = smallest == null ? entries.size() : smallest.size();
            for (var position = 0; position < count; position++) {
                var index = smallest == null ? position : smallest.getInt(position);
                var entry = entries.get(index);
                if (parsed.matches(entry.namespace(), entry.searchable(), entry.tags()))
                    result.add(entry.value());
            }
            result.sort(order);
            return remember(key, List.copyOf(result));
        }

        private List<T> remember(String query, List<T> result) {
            // Evicts the least recently used query before a ninth is stored.
            if (recent.size() == 8)
                recent.remove(recent.keySet().iterator().next());
            recent.put(query, result);
            return result;
        }

        // Records every one- and two-character gram of the text under the given channel prefix.
        private void indexText(char channel, String text, int index) {
            // For "abc" under channel s this records sa, sb, sc, sab and sbc.
            for (var offset = 0; offset < text.length(); offset++) {
                put(channel + text.substring(offset, offset + 1), index);
                if (offset + 1 < text.length())
                    put(channel + text.substring(offset, offset + 2), index);
            }
        }

        private void put(String gram, int index) {
            var indices = grams.computeIfAbsent(gram, value -> new IntArrayList());
            // Ids arrive in ascending order, so comparing with the last id is enough to skip a
            // repeat when a gram occurs twice in one entry's text.
            if (indices.isEmpty() || indices.getInt(indices.size() - 1) != index)
                indices.add(index);
        }

        private record Indexed<T>(T value, String namespace, String searchable, List<String> tags) {
        }
    }

    record Query(String[] terms) {
        /**
         * True when some plain, non-empty term has to be checked against the searchable text.
         */
        boolean needsName() {
            for (var term : terms)
                if (!term.isEmpty() && !term.startsWith("@") && !term.startsWith("#"))
                    return true;
            return false;
        }

        boolean needsTags() {
            for (var term : terms)
                if (term.startsWith("#"))
                    return true;
            return false;
        }

        /**
         * Every term must match: @ terms by substring of the namespace, # terms by substring of
         * any tag, and the rest by substring of the searchable text. A bare @ or # has an empty
         * remainder and always matches.
         */
        boolean matches(String namespace, String searchable, List<String> tags) {
            for (var term : terms)
                if (term.startsWith("@")) {
                    if (!namespace.contains(term.substring(1)))
                        return false;
                } else if (term.startsWith("#")) {
                    var tag = term.substring(1);
                    var found = false;
                    for (var value : tags)
                        if (value.contains(tag)) {
                            found = true;
                            break;
                        }
                    if (!found)
                        return false;
                } else if (!searchable.contains(term))
                    return false;
            return true;
        }
    }
}
