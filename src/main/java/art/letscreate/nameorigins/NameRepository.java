/*
 * Loads an offline library of name entries from bundled JSON, answers exact, prefix, substring and
 * typo-tolerant lookups against it, and falls back to online Wikipedia and Wiktionary lookups that
 * return the same NameEntry type. The constructor builds three structures in a fixed order: the
 * sorted entry list, a map from normalized names and aliases to entries, and a sorted autocomplete
 * directory. After construction these structures are only read. An online lookup chains several
 * requests through the ReferenceClient under one LookupControl, which holds the shared deadline,
 * the cancel flag, the progress listener and the connection currently open.
 */
package art.letscreate.nameorigins;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NameRepository {
    /**
     * Base endpoint for title queries and full-text search; requestNetwork appends the format
     * parameters and a query string to it. The system properties nameroots.wikipedia.api and
     * nameroots.wiktionary.api point both endpoints elsewhere, such as the stand-in in stubs/.
     */
    private static final String API = System.getProperty("nameroots.wikipedia.api",
            "https://en.wikipedia.org/w/api.php");
    private static final String DICTIONARY_API = System.getProperty("nameroots.wiktionary.api",
            "https://en.wiktionary.org/w/api.php");
    /**
     * Byte cap for one downloaded response (256 KiB); parseDictionaryResult also compares HTML
     * character length against it.
     */
    private static final int MAX_RESPONSE_BYTES = 256 * 1024;
    /**
     * Byte cap for each bundled JSON asset (16 MiB); a larger asset fails with IOException instead
     * of loading part of it.
     */
    private static final int MAX_LIBRARY_BYTES = 16 * 1024 * 1024;
    /**
     * Group 1 captures the heading level and group 2 its inner HTML; the backreference makes the
     * closing tag match the same level, and DOTALL lets a heading span lines.
     */
    private static final Pattern HTML_HEADING = Pattern.compile("<h([2-6])\\b[^>]*>(.*?)</h\\1>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern NAME_DEFINITION = Pattern.compile("\\b(?:given name|first name|forename|surname|family name|personal name)\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Strips the combining marks that NFD splits off, so "é" compares as "e".
     */
    private static final Pattern NAME_MARKS = Pattern.compile("\\p{M}+");
    private static final Pattern NAME_WHITESPACE = Pattern.compile("\\s+");
    /**
     * Matches every letter and mark; removing them leaves only spaces, hyphens, apostrophes and
     * other separators, which form the boundary signature.
     */
    private static final Pattern NAME_BOUNDARY_LETTERS = Pattern.compile("[\\p{L}\\p{M}]");
    /**
     * Has no case-insensitive flag, so it is only matched against extract text that has already
     * been lower-cased.
     */
    private static final Pattern NAME_DESCRIPTION = Pattern.compile("\\b(?:given name|first name|forename|surname|family name|personal name|unisex name|feminine name|masculine name|male name|female name)\\b");
    /**
     * Also lower-case only; parseOnlineResult uses it as a fallback when no reference summary
     * could be built.
     */
    private static final Pattern ORIGIN_CONTENT = Pattern.compile("\\b(?:origin|origins|originated|derived|derives|derivation|etymology|etymological|meaning|means|meant|translates|translation|root|roots)\\b");

    /** Receives the name of each lookup stage as it starts. */
    public interface ProgressListener {
        void onProgress(String stage);
    }

    /**
     * Per-lookup state shared by every request of one lookupOnline call. The deadline is fixed at
     * construction, so a control created early already has less time left when its lookup starts.
     */
    public static final class LookupControl {
        private final long deadlineNanos;
        /**
         * Volatile so a cancel issued from another thread is seen by checkActive without taking
         * the lock.
         */
        private volatile boolean cancelled;
        private volatile ProgressListener progressListener;
        /**
         * Guarded by the control's monitor; attach, detach and cancel only touch it inside
         * synchronized code.
         */
        private HttpURLConnection connection;

        /**
         * Sixteen seconds for the whole lookup, across all of its requests, not per request.
         */
        public LookupControl() { this(16_000L); }

        /**
         * Converts milliseconds to nanoseconds against nanoTime, which is monotonic and does not
         * move with wall-clock changes.
         */
        LookupControl(long millis) { deadlineNanos = System.nanoTime() + millis * 1_000_000L; }

        public void cancel() {
            HttpURLConnection active;
            // Setting the flag and taking the connection under one lock orders cancel against
            // attach: if cancel locks first, attach throws; if attach locks first, cancel gets
            // that connection and disconnects it.
            synchronized (this) { cancelled = true; active = connection; connection = null; }
            if (active == null) return;
            try {
                final HttpURLConnection target = active;
                // disconnect runs on a separate daemon thread, so cancel returns without waiting
                // for it and that thread cannot keep the process alive.
                Thread cleanup = new Thread(new Runnable() {
                    @Override public void run() {
                        try { target.disconnect(); } catch (RuntimeException ignored) { }
                    }
                }, "name-reference-cancel");
                cleanup.setDaemon(true);
                cleanup.start();
            } catch (RuntimeException ignored) { }
        }
        public boolean isCancelled() { return cancelled; }

        public void setProgressListener(ProgressListener listener) { progressListener = listener; }

        /**
         * Checks before and after the callback, so a cancel issued inside the listener, or a
         * deadline reached while it ran, stops the lookup before the next request. Listener
         * exceptions are swallowed so that a faulty listener cannot end the lookup.
         */
        void reportStage(String stage) throws IOException {
            checkActive();
            ProgressListener listener = progressListener;
            if (listener != null) {
                try { listener.onProgress(stage); } catch (RuntimeException ignored) { }
            }
            checkActive();
        }

        /**
         * Cancellation or interruption raises InterruptedIOException and an expired deadline
         * raises SocketTimeoutException. The second is a subclass of the first, so a catch of
         * InterruptedIOException sees both.
         */
        void checkActive() throws IOException {
            if (cancelled || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Search cancelled.");
            }
            if (System.nanoTime() >= deadlineNanos) {
                throw new SocketTimeoutException("The name search took too long. Try again or use in-app research.");
            }
        }

        /**
         * Never returns less than 1, because HttpURLConnection treats a timeout of 0 as waiting
         * forever; with 0.4 ms left the division gives 0, which is clamped to 1.
         */
        int remainingMillis() throws IOException {
            checkActive();
            long remaining = (deadlineNanos - System.nanoTime()) / 1_000_000L;
            return (int) Math.max(1L, remaining);
        }

        /**
         * The check runs inside the lock, so after cancel has run no connection can be stored that
         * nothing would disconnect.
         */
        synchronized void attach(HttpURLConnection value) throws IOException {
            checkActive();
            connection = value;
        }

        /**
         * Clears the field only if it still holds this connection, so a late detach cannot erase
         * the connection of a newer request.
         */
        synchronized void detach(HttpURLConnection value) { if (connection == value) connection = null; }
    }

    /**
     * Takes an endpoint and an already URL-encoded query string and returns parsed JSON, throwing
     * IOException on any failure; the default implementation is requestNetwork.
     */
    interface ReferenceClient {
        JSONObject request(String endpoint, String query, LookupControl control) throws IOException;
    }

    /**
     * One autocomplete directory item whose normalized key, boundary signature and code-point
     * length are computed once here, so suggestNames does not recompute them on every keystroke.
     */
    private static final class IndexedName {
        final String name;
        final String key;
        /**
         * True when the name came only from an entry's alias list; aliases score lower in both
         * direct and fuzzy ranking.
         */
        final boolean alias;
        final String boundaries;
        final int letters;

        IndexedName(String name, String key, boolean alias) {
            this.name = name;
            this.key = key;
            this.boundaries = boundarySignature(key);
            // Counts code points, not chars, so a letter outside the Basic Multilingual Plane
            // counts as one.
            this.letters = key.codePointCount(0, key.length());
            this.alias = alias;
        }
    }

    /**
     * Sorted case-insensitively by display name and unmodifiable once the constructor returns.
     */
    private final List<NameEntry> entries;
    /**
     * Maps normalized names and aliases to entries. Every primary name goes in before any alias,
     * so an alias never displaces a name.
     */
    private final Map<String, NameEntry> byName = new LinkedHashMap<>();
    /**
     * Sorted by normalized key; this order also decides the default suggestions for an empty
     * query.
     */
    private final List<IndexedName> nameIndex;
    /**
     * Not final because the package-private constructor may swap in another client.
     */
    private ReferenceClient referenceClient = new ReferenceClient() {
        @Override public JSONObject request(String endpoint, String query, LookupControl control) throws IOException {
            return requestNetwork(endpoint, query, control);
        }
    };

    /**
     * names.json is required and opening it throws when it is absent; the other two assets become
     * null when they cannot be opened, and the main constructor treats null as absent.
     */
    public NameRepository(Context context) throws IOException { this(context.getAssets().open("names.json"), optionalAsset(context, "common-names.json"), optionalAsset(context, "name-index.json")); }

    public NameRepository(InputStream input) throws IOException { this(input, null, null); }

    public NameRepository(InputStream detailedInput, InputStream commonInput, InputStream indexInput) throws IOException {
        // The finally block closes all three streams even when loading fails or is interrupted
        // partway.
        try {
            List<NameEntry> all = readEntries(detailedInput);
            Map<String, NameEntry> allByName = new LinkedHashMap<>();
            for (NameEntry entry : all) {
                // Every loop polls the thread's interrupt flag, so a background load can be
                // stopped midway; the stop surfaces as InterruptedIOException.
                checkInterrupted();
                // If two detailed entries normalize alike, the later one wins in this map, but
                // both stay in the list.
                allByName.put(normalize(entry.name), entry);
            }
            if (commonInput != null) {
                // Interruption is rethrown. Any other failure on the common asset is dropped and
                // the detailed library is kept; because readEntries parses the whole asset before
                // this loop runs, such a failure adds none of its entries.
                try {
                    for (NameEntry entry : readEntries(commonInput)) {
                        checkInterrupted();
                        String key = normalize(entry.name);
                        // Detailed entries take precedence: a common entry is added only when no
                        // entry with the same normalized name exists yet.
                        if (!allByName.containsKey(key)) { all.add(entry); allByName.put(key, entry); }
                    }
                } catch (InterruptedIOException interrupted) { throw interrupted; }
                catch (IOException ignored) { /* The bundled detailed library remains usable. */ }
            }
            checkInterrupted();
            // Case-insensitive sort by display name; ties keep insertion order because
            // Collections.sort is stable.
            Collections.sort(all, new Comparator<NameEntry>() {
                @Override public int compare(NameEntry a, NameEntry b) { return a.name.compareToIgnoreCase(b.name); }
            });
            for (NameEntry entry : all) {
                checkInterrupted();
                // Refills the lookup map in sorted order, with names before aliases.
                byName.put(normalize(entry.name), entry);
            }
            for (NameEntry entry : all) {
                for (String alias : entry.aliases) {
                    checkInterrupted();
                    String key = normalize(alias);
                    // The first entry in sorted order claims a shared alias. For example, if both
                    // "Anna" and "Hannah" list "Ana", find("ana") returns Anna.
                    if (!byName.containsKey(key)) byName.put(key, entry);
                }
            }
            entries = Collections.unmodifiableList(all);

            // Keyed by normalized form, and the first value seen for a key wins. Names therefore
            // go in before aliases and aliases before index names, so a key is marked as an alias
            // only when no entry uses it as its primary name.
            Map<String, IndexedName> directory = new LinkedHashMap<>();
            for (NameEntry entry : all) addIndexed(directory, entry.name, false);
            for (NameEntry entry : all) for (String alias : entry.aliases) addIndexed(directory, alias, true);
            if (indexInput != null) {
                try {
                    // The index asset is a plain JSON array; items that are not strings are
                    // skipped.
                    JSONArray names = readArray(indexInput);
                    for (int i = 0; i < names.length(); i++) {
                        checkInterrupted();
                        Object value = names.opt(i);
                        if (value instanceof String) addIndexed(directory, (String) value, false);
                    }
                } catch (InterruptedIOException interrupted) { throw interrupted; }
                catch (IOException ignored) { /* Exact and fuzzy detailed matching still work. */ }
            }
            checkInterrupted();
            List<IndexedName> indexed = new ArrayList<>(directory.values());
            // Ordinal comparison of normalized keys, unlike the case-insensitive display-name sort
            // used for entries.
            Collections.sort(indexed, new Comparator<IndexedName>() {
                @Override public int compare(IndexedName left, IndexedName right) { return left.key.compareTo(right.key); }
            });
            checkInterrupted();
            nameIndex = Collections.unmodifiableList(indexed);
        } finally {
            closeAsset(detailedInput);
            closeAsset(commonInput);
            closeAsset(indexInput);
        }
    }

    /**
     * Replaces the network client after the single-stream load; a null client keeps the default
     * network client.
     */
    NameRepository(InputStream input, ReferenceClient client) throws IOException {
        this(input);
        if (client != null) referenceClient = client;
    }

    private static InputStream optionalAsset(Context context, String name) {
        try { return context.getAssets().open(name); } catch (IOException ignored) { return null; }
    }

    /**
     * Reads the whole stream within MAX_LIBRARY_BYTES and always closes it; a JSON syntax error
     * becomes an IOException, so callers handle one exception type.
     */
    private static JSONArray readArray(InputStream rawInput) throws IOException {
        String text;
        try { text = readBounded(rawInput, MAX_LIBRARY_BYTES); }
        finally { rawInput.close(); }
        checkInterrupted();
        try { JSONArray result = new JSONArray(text); checkInterrupted(); return result; }
        catch (JSONException ex) { throw new IOException("The offline name library could not be read.", ex); }
    }

    /**
     * All or nothing: one malformed object makes the whole asset fail, and no partial list is
     * returned.
     */
    private static List<NameEntry> readEntries(InputStream rawInput) throws IOException {
        List<NameEntry> all = new ArrayList<>();
        JSONArray array = readArray(rawInput);
        try {
            for (int i = 0; i < array.length(); i++) {
                checkInterrupted();
                all.add(NameEntry.fromJson(array.getJSONObject(i)));
            }
        } catch (JSONException ex) { throw new IOException("The offline name library could not be read.", ex); }
        return all;
    }

    /**
     * The trimmed, whitespace-collapsed value becomes the display name. Null, empty and
     * over-80-char values are skipped, and an existing key is never overwritten.
     */
    private static void addIndexed(Map<String, IndexedName> directory, String value, boolean alias)
            throws IOException {
        checkInterrupted();
        String normalized = value == null ? "" : NAME_WHITESPACE.matcher(value.trim()).replaceAll(" ");
        if (normalized.isEmpty() || normalized.length() > 80) return;
        String key = normalize(normalized);
        if (!directory.containsKey(key)) directory.put(key, new IndexedName(normalized, key, alias));
    }

    public List<NameEntry> all() { return entries; }
    public int directorySize() { return nameIndex.size(); }

    /**
     * Lightweight autocomplete directory built from the detailed local
     * library, its aliases and the optional common and index names.
     */
    public List<String> suggestNames(String prefix, int limit) {
        // A zero or negative limit returns nothing before any normalization or scanning.
        if (limit <= 0) return Collections.emptyList();
        // A null prefix normalizes to "", which takes the default-list branch below.
        String query = normalize(prefix);
        // Never run typo alignment for arbitrary pasted documents during
        // autocomplete. Legitimate names in this directory are short.
        if (query.length() > 80) return Collections.emptyList();
        if (query.isEmpty()) {
            List<String> defaults = new ArrayList<>();
            // An empty query returns the first limit names in key order; for example, limit 3
            // gives the three smallest keys.
            for (int i = 0; i < Math.min(limit, nameIndex.size()); i++) defaults.add(nameIndex.get(i).name);
            return defaults;
        }
        final Map<IndexedName, Integer> ranks = new LinkedHashMap<>();
        List<IndexedName> matches = new ArrayList<>();
        // Direct pass: exact name 0, exact alias 1, prefixes from 1000 and substrings from 2000.
        // Every candidate that matches is kept.
        for (IndexedName candidate : nameIndex) {
            int rank = directRank(query, candidate.key, candidate.alias);
            if (rank != Integer.MAX_VALUE) {
                matches.add(candidate);
                ranks.put(candidate, rank);
            }
        }

        int queryLength = query.codePointCount(0, query.length());
        // The fuzzy pass runs only while direct hits are fewer than limit, and never for queries
        // under three code points, where a single edit would match too many short names.
        if (matches.size() < limit && queryLength >= 3) {
            String querySignature = boundarySignature(query);
            // Queries of three or four code points allow one edit; five or more allow two.
            int allowedTypos = queryLength < 5 ? 1 : 2;
            for (IndexedName candidate : nameIndex) {
                if (ranks.containsKey(candidate) || Math.abs(candidate.letters - queryLength) > allowedTypos) continue;
                // The length and signature filters reject most candidates before the quadratic
                // distance computation.
                if (!querySignature.equals(candidate.boundaries)) continue;
                int typos = typoDistance(query, candidate.key);
                if (typos <= allowedTypos) {
                    matches.add(candidate);
                    // Fuzzy ranks start at 3000, so they sort after every direct hit. For example,
                    // "jhon" against "john" has distance 1 and equal length, giving 3100, or 3120
                    // if the candidate is an alias.
                    ranks.put(candidate, 3000 + typos * 100 + (candidate.alias ? 20 : 0)
                            + Math.abs(candidate.letters - queryLength));
                }
            }
        }

        // Equal ranks are ordered by key, so the same query always gives the same list.
        Collections.sort(matches, new Comparator<IndexedName>() {
            @Override public int compare(IndexedName left, IndexedName right) {
                int rankComparison = Integer.compare(ranks.get(left), ranks.get(right));
                return rankComparison == 0 ? left.key.compareTo(right.key) : rankComparison;
            }
        });
        List<String> result = new ArrayList<>();
        for (int i = 0; i < Math.min(limit, matches.size()); i++) result.add(matches.get(i).name);
        return result;
    }

    /**
     * Exact lookup on the normalized form only, with no fuzzy matching; case, accent and
     * curly-quote differences still match.
     */
    public NameEntry find(String name) { return byName.get(normalize(name)); }

    /**
     * Returns the matching entry under the typed spelling. When the spelling
     * was reached through another name of the family, the entry carries a
     * spelling note and names the family in its origin.
     */
    public NameEntry findForSpelling(String spelling) {
        NameEntry found = find(spelling);
        if (found == null) return null;
        // Collapses whitespace like the directory does, so an identical spelling matches the
        // stored display name exactly.
        String cleanSpelling = spelling == null ? "" : spelling.trim().replaceAll("\\s+", " ");
        // An exact display spelling returns the stored entry itself, not a copy.
        if (cleanSpelling.equals(found.name)) return found;
        List<String> displayAliases = new ArrayList<>(found.aliases);
        // The entry's own name is added to the copy's aliases so it stays listed under the typed
        // spelling.
        if (!displayAliases.contains(found.name)) displayAliases.add(found.name);
        // The note appears only when the normalized forms differ, meaning the spelling reached the
        // entry through an alias. A case or accent difference alone, such as "jose" for "José",
        // gets the typed display name but no note.
        String qualificationHeader = normalize(cleanSpelling).equals(normalize(found.name)) ? ""
                : "Spelling note: “" + cleanSpelling + "” shares the documented name family of “"
                        + found.name + "”.\n\n";
        return new NameEntry(cleanSpelling, qualificationHeader.isEmpty() ? found.origin : found.name
                + " name family · " + found.origin, found.meaning, qualificationHeader + found.story,
                found.source, found.certainty, displayAliases, found.jokes, found.famous, found.online)
                .withConnections(found.connections)
                .withReviewedSummary(found.summaryReviewed);
    }

    /** Similarly written local names used only to offer a choice, never to substitute one. */
    public List<String> spellingChoices(String spelling) {
        // A normalized "shan" offers only those of the three listed spellings that exist locally,
        // which may be an empty list, instead of directory suggestions.
        if (normalize(spelling).equals("shan")) {
            List<String> choices = new ArrayList<>();
            for (String candidate : new String[] { "Sean", "Shaun", "Shawn" }) {
                if (find(candidate) != null) choices.add(candidate);
            }
            return choices;
        }
        // Every other spelling gets up to five directory suggestions, fuzzy ones included.
        return suggestNames(spelling, 5);
    }

    /**
     * Uses the library size as the limit, so every matching entry is returned in rank order.
     */
    public List<NameEntry> search(String query) { return suggest(query, entries.size()); }

    public List<NameEntry> suggest(String query, int limit) {
        if (limit <= 0) return Collections.emptyList();
        String normalizedQuery = normalize(query);
        // Keep the blocking path bounded before attempting fuzzy matching.
        if (normalizedQuery.length() > 80) return Collections.emptyList();
        final Map<NameEntry, Integer> ranks = new LinkedHashMap<>();
        List<NameEntry> matches = new ArrayList<>();
        for (NameEntry entry : entries) {
            // Normalizes every name and alias on each call, unlike suggestNames, which uses
            // precomputed keys.
            int best = matchRank(normalizedQuery, normalize(entry.name), false);
            for (String alias : entry.aliases) {
                int aliasRank = matchRank(normalizedQuery, normalize(alias), true);
                // An entry's score is the best of its name and all of its aliases.
                best = Math.min(best, aliasRank);
            }
            if (best != Integer.MAX_VALUE) { matches.add(entry); ranks.put(entry, best); }
        }
        Collections.sort(matches, new Comparator<NameEntry>() {
            @Override public int compare(NameEntry left, NameEntry right) {
                int rankCompare = Integer.compare(ranks.get(left), ranks.get(right));
                if (rankCompare != 0) return rankCompare;
                return normalize(left.name).compareTo(normalize(right.name));
            }
        });
        // Returns a copy, so callers may change the list without affecting anything here.
        return new ArrayList<>(matches.subList(0, Math.min(limit, matches.size())));
    }

    // Lower is better. Exact names and names beginning with the query outrank
    // aliases and later substring hits.
    private static int matchRank(String query, String candidate, boolean alias) {
        // A direct hit short-circuits, so fuzzy scores apply only when the query is not a
        // substring of the candidate.
        int exactPrefixOrContains = directRank(query, candidate, alias);
        if (exactPrefixOrContains != Integer.MAX_VALUE) return exactPrefixOrContains;

        // Bounded fuzzy matching for short misspellings; queries under three
        // letters get none.
        int queryLength = query.codePointCount(0, query.length());
        int lengthDelta = Math.abs(candidate.codePointCount(0, candidate.length()) - queryLength);
        // The length is computed before this check but used only after it; short queries stop
        // here.
        if (queryLength < 3) return Integer.MAX_VALUE;
        int allowedTypos = queryLength < 5 ? 1 : 2;
        if (lengthDelta <= allowedTypos) {
            // Candidates must keep the query's non-letter characters (spaces,
            // hyphens, apostrophes), which avoids distance checks against most
            // of the library.
            if (!boundarySignature(query).equals(boundarySignature(candidate))) return Integer.MAX_VALUE;
            int distance = typoDistance(query, candidate);
            // For example, with query "marie" and candidate alias "mary": distance 2 is allowed
            // for five letters, so the rank is 3000 + 200 + 20 + 1 = 3221.
            if (distance <= allowedTypos) return 3000 + distance * 100 + (alias ? 20 : 0) + lengthDelta;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * An empty query matches everything with rank 0; both arguments must already be normalized.
     */
    private static int directRank(String query, String candidate, boolean alias) {
        if (query.isEmpty()) return 0;
        if (candidate.equals(query)) return alias ? 1 : 0;
        int lengthDelta = Math.abs(candidate.codePointCount(0, candidate.length()) - query.codePointCount(0, query.length()));
        // Capping the length term at 80 keeps prefix ranks between 1000 and 1180, always below
        // substring ranks. For example, "ann" against the name "anna" gives 1001.
        if (candidate.startsWith(query)) return 1000 + Math.min(80, lengthDelta) + (alias ? 100 : 0);
        int contains = candidate.indexOf(query);
        // For example, "ann" inside "joanna" is at index 2 with a length difference of 3, giving
        // 2005, or 2105 for an alias.
        if (contains >= 0) return 2000 + Math.min(80, contains + lengthDelta) + (alias ? 100 : 0);
        return Integer.MAX_VALUE;
    }

    /**
     * Keeps only the non-letter characters; "mary-jane" gives "-" and "o'neil" gives "'".
     */
    private static String boundarySignature(String name) {
        return NAME_BOUNDARY_LETTERS.matcher(name).replaceAll("");
    }

    /**
     * Optimal string alignment distance over code points, in which swapping two adjacent letters
     * costs 1; "ab" against "ba" gives 1, not 2. It allocates (m+1)×(n+1) ints, which is why
     * callers cap the query length.
     */
    private static int typoDistance(String left, String right) {
        int[] a = left.codePoints().toArray();
        int[] b = right.codePoints().toArray();
        int[][] distance = new int[a.length + 1][b.length + 1];
        for (int i = 0; i <= a.length; i++) distance[i][0] = i;
        for (int j = 0; j <= b.length; j++) distance[0][j] = j;
        for (int i = 1; i <= a.length; i++) for (int j = 1; j <= b.length; j++) {
            int deletion = distance[i - 1][j] + 1;
            int insertion = distance[i][j - 1] + 1;
            int substitution = distance[i - 1][j - 1] + (a[i - 1] == b[j - 1] ? 0 : 1);
            distance[i][j] = Math.min(Math.min(deletion, insertion), substitution);
            // Adds the adjacent transposition step on top of deletion, insertion and substitution.
            if (i > 1 && j > 1 && a[i - 1] == b[j - 2] && a[i - 2] == b[j - 1]) {
                distance[i][j] = Math.min(distance[i][j], distance[i - 2][j - 2] + 1);
            }
        }
        return distance[a.length][b.length];
    }

    /**
     * Trims, strips accents, unifies curly apostrophes and Unicode hyphens, collapses whitespace
     * and lower-cases; " José  Ramírez " becomes "jose ramirez". Null becomes "".
     */
    public static String normalize(String value) {
        if (value == null) return "";
        String nfd = Normalizer.normalize(value.trim(), Normalizer.Form.NFD);
        // Common mobile keyboards and sharing apps often use curly/non-hyphen
        // punctuation in otherwise equivalent names. Collapse those variants
        // before display casing, autocomplete, and local lookup so users do
        // not receive a false "unknown name" or miss an exact directory match.
        String stableQuotes = NAME_MARKS.matcher(nfd).replaceAll("")
                .replace('\u2019', '\'')
                .replace('\u2018', '\'')
                .replace('\u2010', '-')
                .replace('\u2011', '-');
        return NAME_WHITESPACE.matcher(stableQuotes).replaceAll(" ").toLowerCase(Locale.ROOT);
    }

    /** Unauthenticated online name-reference lookup. */
    public NameEntry lookupOnline(String name) throws IOException {
        // Uses a fresh control, so the default sixteen-second deadline starts now.
        return lookupOnline(name, new LookupControl());
    }

    public NameEntry lookupOnline(String name, LookupControl control) throws IOException {
        // Collapses whitespace and trims, so the later checks and the request titles see one
        // canonical spelling.
        String cleanName = name == null ? "" : name.trim().replaceAll("\\s+", " ");
        // Rejects empty, over-80-char or non-name input, such as anything with digits, by
        // returning null with no network call; only letters, marks, spaces, dots, hyphens and
        // apostrophe variants pass.
        if (cleanName.isEmpty() || cleanName.length() > 80 || !cleanName.matches("[\\p{L}\\p{M} .\\-'‘’‐‑]+")) return null;
        // A null control gets the default deadline, so every path below can use it.
        if (control == null) control = new LookupControl();
        control.checkActive();

        // The title built below packs five pipe-separated titles into one query; parseOnlineResult
        // reorders the returned pages by titlePriority, so their order here does not decide the
        // result.
        String displayName = uppercaseFirst(cleanName);
        // The qualified name articles and the bare title in one request.
        String title = displayName + " (given name)|" + displayName + " (name)|" + displayName
                + " (surname)|" + displayName + " (first name)|" + displayName;
        // Holds the first non-null result that lacked a useful summary, returned only if nothing
        // better turns up.
        NameEntry fallback = null;
        // Set when Wikipedia gave a useful but shallow summary; it is returned if the dictionary
        // adds nothing.
        NameEntry usefulWikipediaResult = null;
        // Holds the most recent failure from any stage, rethrown only when no result at all was
        // found.
        IOException lookupProblem = null;
        try {
            NameEntry wikipediaResult = queryTitles(cleanName, title, control);
            // A useful summary that only calls the name a variant or diminutive still sends the
            // lookup on to the dictionary for depth.
            boolean dictionaryDepth = wikipediaResult != null && wikipediaResult.hasUsefulSummary()
                    && needsDictionaryDepth(wikipediaResult);
            if (wikipediaResult != null && wikipediaResult.hasUsefulSummary()
                    && !dictionaryDepth) return wikipediaResult;
            if (dictionaryDepth) usefulWikipediaResult = wikipediaResult;
            fallback = wikipediaResult;
        } catch (IOException recoverable) {
            // Rethrows if the failure came from cancellation or the deadline; otherwise the error
            // is kept and the dictionary is still tried.
            control.checkActive();
            lookupProblem = recoverable;
        }
        // Wiktionary is a secondary source. Keep a useful Wikipedia result
        // when the dictionary leg fails; user cancellation still has
        // precedence.
        try {
            control.reportStage("Wiktionary");
            // Fetches the page text and revision of the Wiktionary page for the capitalized name;
            // a missing page comes back as JSON, not as an exception.
            JSONObject dictionaryResponse = referenceClient.request(DICTIONARY_API,
                    "action=parse&prop=text%7Crevid&redirects=1&page=" + encode(displayName), control);
            control.checkActive();
            NameEntry dictionaryResult = parseDictionaryResult(cleanName, dictionaryResponse);
            if (dictionaryResult != null && dictionaryResult.hasUsefulSummary()) return dictionaryResult;
            // A dictionary result without a useful summary only becomes the fallback when
            // Wikipedia gave nothing.
            if (fallback == null) fallback = dictionaryResult;
        } catch (IOException recoverable) {
            lookupProblem = recoverable;
            // The shallow Wikipedia result still wins over a failed dictionary request unless the
            // user cancelled or the thread was interrupted; the deadline is not checked before
            // this return.
            if (usefulWikipediaResult != null && !control.isCancelled() && !Thread.currentThread().isInterrupted()) {
                return usefulWikipediaResult;
            }
            control.checkActive();
        }
        // A shallow Wikipedia result outranks the wider search, so that stage is skipped.
        if (usefulWikipediaResult != null) {
            control.checkActive();
            return usefulWikipediaResult;
        }

        try {
            // Search stage: runs only when neither title lookup nor dictionary gave a useful
            // answer.
            control.reportStage("wider name index");
            // Search for article titles containing the name among given-name
            // and surname articles.
            String nameIndexQuery = "intitle:\"" + cleanName.replace("\"", "") + "\" (\"given name\" OR \"surname\")";
            // Asks for up to five main-namespace search hits with no snippet properties; only
            // their titles are used.
            JSONObject searchResponse = referenceClient.request(API,
                    "action=query&list=search&srnamespace=0&srlimit=5&srprop=&srsearch=" + encode(nameIndexQuery), control);
            control.checkActive();
            JSONObject query = searchResponse.optJSONObject("query");
            JSONArray results = query == null ? null : query.optJSONArray("search");
            List<String> matchingTitles = new ArrayList<>();
            // Only hits whose title, minus a name qualifier, normalizes to the requested name are
            // kept; others are ignored.
            if (results != null) for (int i = 0; i < results.length(); i++) {
                // Common mobile-browser hyphens must not make equivalent
                // punctuation look like a different article title.
                String candidate = results.optJSONObject(i) == null ? "" :
                        results.optJSONObject(i).optString("title", "");
                if (sameBaseTitle(cleanName, candidate)) matchingTitles.add(candidate);
            }
            if (!matchingTitles.isEmpty()) {
                // The matching titles are fetched in one extracts query and go through the same
                // filtering as the first stage.
                NameEntry searchedResult = queryTitles(cleanName, join(matchingTitles, "|"), control);
                if (searchedResult != null && searchedResult.hasUsefulSummary()) return searchedResult;
                if (fallback == null) fallback = searchedResult;
            }
        } catch (IOException recoverable) {
            lookupProblem = recoverable;
            control.checkActive();
        }
        // Cancellation and the deadline take precedence over any partial result.
        control.checkActive();
        // A partial result is preferred over reporting an error.
        if (fallback != null) return fallback;
        // With no result at all, the last recorded failure is thrown; with neither result nor
        // failure, null means nothing was found.
        if (lookupProblem != null) throw lookupProblem;
        return null;
    }

    /** True when a summary only calls the name a variant or diminutive without explaining its origin. */
    private static boolean needsDictionaryDepth(NameEntry entry) {
        // Works on the lower-cased summary, so the keyword patterns need no case flag.
        String body = entry.summary().toLowerCase(Locale.ROOT);
        // For example, "a diminutive of elizabeth" counts as a dictionary subject and has no
        // origin wording, so this returns true.
        boolean dictionarySubject = body.matches("(?s).*\\b(?:variant of|form of|diminutive|hypocoristic|pet (?:name|form))\\b.*");
        boolean substantiveOrigin = body.matches("(?s).*\\b(?:means|meaning|translates|translation|uncertain|unknown|disputed|debated|elements|composed|containing|ultimately|root)\\b.*");
        return dictionarySubject && !substantiveOrigin;
    }

    /**
     * One extracts request for the pipe-separated titles, then parsing; the stage report lets a
     * cancel take effect before the request goes out.
     */
    private NameEntry queryTitles(String requestedName, String title, LookupControl control)
            throws IOException {
        control.reportStage("Wikipedia");
        // Plain-text extracts of up to 4000 characters for up to ten pages.
        JSONObject response = referenceClient.request(API,
                "action=query&prop=extracts%7Cpageprops%7Cinfo&inprop=url&explaintext=1&exchars=4000&exlimit=10&redirects=1&titles=" + encode(title), control);
        control.checkActive();
        return parseOnlineResult(requestedName, response);
    }

    /**
     * Returns the first page in priority order that passes every filter and has a useful summary.
     * Failing that, it returns the first page that passed the filters, or null.
     */
    static NameEntry parseOnlineResult(String requestedName, JSONObject response) {
        JSONObject query = response.optJSONObject("query");
        JSONArray pages = query == null ? null : query.optJSONArray("pages");
        if (pages == null) return null;

        // The JSON pages are copied to a list so they can be sorted; null items are dropped.
        List<JSONObject> disambiguationSafeOrder = new ArrayList<>();
        for (int i = 0; i < pages.length(); i++) {
            if (pages.optJSONObject(i) != null) disambiguationSafeOrder.add(pages.optJSONObject(i));
        }
        // Pages sort by qualifier: given name 0, name 1, first name 2, bare title 3, surname 4.
        // The sort is stable, so equal priorities keep response order.
        Collections.sort(disambiguationSafeOrder, new Comparator<JSONObject>() {
            @Override public int compare(JSONObject left, JSONObject right) {
                return Integer.compare(titlePriority(left.optString("title", "")),
                        titlePriority(right.optString("title", "")));
            }
        });
        NameEntry firstSafeUnqualified = null;
        for (JSONObject page : disambiguationSafeOrder) {
            // Skips missing and invalid titles and anything outside the main namespace, where ns
            // is 0.
            if (page == null || page.has("missing") || page.has("invalid") || page.optInt("ns", -1) != 0) continue;
            // Never auto-present a disambiguation page or its list as though it
            // were a sourced answer.
            JSONObject pageprops = page.optJSONObject("pageprops");
            if (pageprops != null && pageprops.has("disambiguation")) continue;
            String title = page.optString("title", "");
            // Accept a page whose base title matches the requested name, or one
            // that the query's redirects resolve to from it.
            boolean sameTitle = sameBaseTitle(requestedName, title);
            // The redirect table is consulted only when the title itself differs from the
            // requested name.
            boolean redirectedName = !sameTitle && resolvedRedirectMatches(requestedName, title, query);
            if (!sameTitle && !redirectedName) continue;
            String extract = page.optString("extract", "").trim();
            String normalizedExtract = extract.toLowerCase(Locale.ROOT);
            // A genuine encyclopedia name entry starts with name context. Do
            // not search the entire article for it.
            String leadDescription = normalizedExtract.substring(0,
                    Math.min(normalizedExtract.length(), 500));
            // Name wording must appear within the first 500 characters of the lower-cased extract.
            if (!NAME_DESCRIPTION.matcher(leadDescription).find()) continue;
            // Require either a reference summary or origin wording in the extract.
            String cleanSummary = NameEntry.referenceSummary(extract);
            // Pages that yield neither a summary nor origin wording are skipped.
            if (cleanSummary.isEmpty()
                    && !ORIGIN_CONTENT.matcher(normalizedExtract).find()) continue;

            String canonicalUrl = page.optString("canonicalurl", page.optString("fullurl", ""));
            // Any URL that is not on en.wikipedia.org is replaced with one built from the title,
            // with spaces turned into underscores.
            if (!canonicalUrl.startsWith("https://en.wikipedia.org/")) {
                canonicalUrl = "https://en.wikipedia.org/wiki/" + encode(title.replace(' ', '_'));
            }
            long revisionId = page.optLong("lastrevid", 0L);
            // With a revision id the link pins that exact revision; without one it falls back to
            // the canonical URL.
            String historicalUrl = revisionId > 0L ? "https://en.wikipedia.org/w/index.php?title="
                    + encode(title.replace(' ', '_')) + "&oldid=" + revisionId : canonicalUrl;
            String credit = "\n\nWikipedia contributors, “" + title + "”. Reference excerpt; not "
                    + "independently verified. CC BY-SA 4.0: https://creativecommons.org/licenses/by-sa/4.0/";
            String redirectNote = redirectedName
                    ? "The reference redirects “" + requestedName + "” to “" + title + "”.\n\n" : "";
            // A redirected page keeps the requested spelling, capitalized; otherwise the title
            // loses its name qualifier, so "Anna (given name)" becomes "Anna". The origin label
            // says surname only when the extract mentions surname but never given name.
            NameEntry entry = new NameEntry(
                    redirectedName ? uppercaseFirst(requestedName) : title.replaceAll(" \\((?:given name|name|surname|first name)\\)$", ""),
                    normalizedExtract.contains("surname") && !normalizedExtract.contains("given name")
                            ? "Surname origin reference" : "Online name reference",
                    cleanSummary,
                    redirectNote + extract + credit,
                    historicalUrl, "Online reference", Collections.<String>emptyList(), true);
            if (entry.hasUsefulSummary()) return entry;
            if (firstSafeUnqualified == null) firstSafeUnqualified = entry;
        }
        return firstSafeUnqualified;
    }

    /**
     * Follows redirects outward from the requested name, up to eight rounds. For example, with
     * redirects A→B and B→C and title C: the first round adds B, the second reaches C and returns
     * true.
     */
    private static boolean resolvedRedirectMatches(String requestedName, String title, JSONObject query) {
        JSONArray redirects = query == null ? null : query.optJSONArray("redirects");
        if (redirects == null) return false;
        List<String> names = new ArrayList<>();
        names.add(requestedName);
        // Follow a short bounded redirect chain without revisiting names.
        for (int steps = 0; steps < 8; steps++) {
            boolean added = false;
            for (int i = 0; i < redirects.length(); i++) {
                JSONObject redirect = redirects.optJSONObject(i);
                if (redirect == null) continue;
                String from = redirect.optString("from", "");
                String to = redirect.optString("to", "");
                for (int n = 0; n < names.size(); n++) {
                    // The names list grows only with unseen targets, so a cycle such as A→B→A
                    // cannot loop; the loop also stops when a round adds nothing.
                    if (sameBaseTitle(names.get(n), from) && !to.isEmpty()) {
                        if (sameBaseTitle(to, title)) return true;
                        if (!names.contains(to)) {
                            names.add(to);
                            added = true;
                        }
                    }
                }
            }
            if (!added) break;
        }
        return false;
    }

    /**
     * Builds an entry from the proper-noun name definitions and etymology of
     * a Wiktionary page, preferring its English section when there is one.
     */
    static NameEntry parseDictionaryResult(String requestedName, JSONObject response) {
        JSONObject parse = response.optJSONObject("parse");
        // The parsed page title must normalize to the requested name, so a redirect to a different
        // spelling yields no result.
        if (parse == null || !normalize(requestedName).equals(normalize(parse.optString("title", "")))) return null;
        Object textValue = parse.opt("text");
        // Text arrives either as a plain string or as an object holding it under "*"; anything
        // else counts as empty.
        String html = textValue instanceof String ? (String) textValue
                : textValue instanceof JSONObject ? ((JSONObject) textValue).optString("*", "") : "";
        // Empty HTML or HTML longer than MAX_RESPONSE_BYTES characters yields no result.
        if (html.isEmpty() || html.length() > MAX_RESPONSE_BYTES) return null;
        // Widget markup is stripped first, so heading offsets and section bodies below refer to
        // the cleaned HTML.
        html = withoutDictionaryWidgets(html);

        List<Integer> headingStarts = new ArrayList<>();
        List<Integer> headingEnds = new ArrayList<>();
        List<String> headingTexts = new ArrayList<>();
        List<Integer> headingLevels = new ArrayList<>();
        Matcher headings = HTML_HEADING.matcher(html);
        boolean hasEnglish = false;
        // First pass: records each heading's span, plain text and level, and whether a level-2
        // English heading exists.
        while (headings.find()) {
            headingStarts.add(headings.start());
            headingEnds.add(headings.end());
            String heading = plainHtml(headings.group(2));
            int level = Integer.parseInt(headings.group(1));
            headingTexts.add(heading);
            headingLevels.add(level);
            if (level == 2 && heading.equalsIgnoreCase("English")) hasEnglish = true;
        }

        List<DictionaryName> sections = new ArrayList<>();
        String currentLanguage = "";
        String currentEtymology = "";
        int currentEtymologyEnd = -1;
        // Second pass: level-2 headings switch the current language; within a language, an
        // Etymology heading sets the text used by later Proper noun sections.
        for (int index = 0; index < headingStarts.size(); index++) {
            int level = headingLevels.get(index);
            String heading = headingTexts.get(index);
            if (level == 2) {
                currentLanguage = heading;
                currentEtymology = "";
                currentEtymologyEnd = -1;
                continue;
            }
            // Headings before the first language are skipped, and when an English section exists,
            // every other language is skipped.
            if (currentLanguage.isEmpty() || hasEnglish && !currentLanguage.equalsIgnoreCase("English")) continue;
            // A section body runs from the end of its heading to the start of the next heading of
            // any level.
            int sectionEnd = index + 1 < headingStarts.size() ? headingStarts.get(index + 1) : html.length();
            String sectionBody = html.substring(headingEnds.get(index), sectionEnd);
            // The range is set to the rest of the page first and then narrowed to where the
            // etymology stops applying.
            if (heading.matches("(?i)Etymology(?: [0-9]+)?")) {
                currentEtymologyEnd = html.length();
                boolean numbered = heading.matches("(?i)Etymology [0-9]+");
                // A numbered etymology ends at the next heading of the same or a higher level; an
                // unnumbered one ends at the next language or the next etymology heading of the
                // same or a higher level.
                for (int next = index + 1; next < headingStarts.size(); next++) {
                    if (headingLevels.get(next) == 2
                            || numbered && headingLevels.get(next) <= level
                            || headingTexts.get(next).matches("(?i)Etymology(?: [0-9]+)?")
                                    && headingLevels.get(next) <= level) {
                        currentEtymologyEnd = headingStarts.get(next);
                        break;
                    }
                }
                currentEtymology = sectionBody;
                continue;
            }
            // Only Proper noun sections produce name definitions.
            if (!heading.equalsIgnoreCase("Proper noun")) continue;
            List<String> definitions = dictionaryDefinitions(sectionBody);
            List<String> specifiedGiven = new ArrayList<>();
            List<String> specifiedSurname = new ArrayList<>();
            List<String> abbreviatedOrAmbiguous = new ArrayList<>();
            for (String definition : definitions) {
                String lowerDefinition = definition.toLowerCase(Locale.ROOT);
                // A definition goes to the first group it matches, in this order: given name, then
                // surname, then a leading "diminutive of" or similar.
                if (lowerDefinition.matches(".*\\b(?:given name|first name|forename|personal name)\\b.*")) specifiedGiven.add(definition);
                else if (lowerDefinition.matches(".*\\b(?:surname|family name)\\b.*")) specifiedSurname.add(definition);
                else if (lowerDefinition.matches("^(?:a |an )?(?:diminutive|hypocoristic|pet name|pet form|short form|shortened form) of .+"))
                    abbreviatedOrAmbiguous.add(definition);
            }
            // Diminutive forms count as given-name usage; surname usage applies only when neither
            // given nor diminutive definitions exist.
            boolean givenNameUsage = !specifiedGiven.isEmpty() || !abbreviatedOrAmbiguous.isEmpty();
            if (!specifiedGiven.isEmpty() || !specifiedSurname.isEmpty() || !abbreviatedOrAmbiguous.isEmpty()) {
                List<String> selectedDefinitions = new ArrayList<>();
                if (givenNameUsage) {
                    selectedDefinitions.addAll(abbreviatedOrAmbiguous);
                    selectedDefinitions.addAll(specifiedGiven);
                } else {
                    selectedDefinitions.addAll(specifiedSurname);
                }
                String definition = join(selectedDefinitions, " ");
                String summary = NameEntry.referenceSummary(definition);
                // The etymology applies only when this Proper noun heading starts before the end
                // of its range.
                String etymologyForName = headingStarts.get(index) < currentEtymologyEnd
                        ? plainHtml(currentEtymology) : "";
                String lowerEtymology = etymologyForName.toLowerCase(Locale.ROOT);
                // An etymology that speaks only of the other kind of name is dropped, for example
                // one mentioning surname but not given name under a given-name definition.
                if (givenNameUsage && lowerEtymology.contains("surname") && !lowerEtymology.contains("given name")
                        || !givenNameUsage && lowerEtymology.contains("given name") && !lowerEtymology.contains("surname"))
                    etymologyForName = "";
                // Fall back to the etymology when the definitions give no summary.
                if (summary.isEmpty()) summary = NameEntry.referenceSummary(etymologyForName);
                // Skip empty or circular summaries.
                if (summary.isEmpty() || NameEntry.circularBorrowing(requestedName, summary)) continue;
                // The note keeps the full definitions and etymology, while the summary holds only
                // the condensed reference summary.
                String note = currentLanguage + " entry:\n"
                        + (etymologyForName.isEmpty() ? "" : "Origin: " + etymologyForName + "\n")
                        + "Name definition: " + definition;
                sections.add(new DictionaryName(currentLanguage, summary, note, givenNameUsage));
            }
        }

        if (sections.isEmpty()) return null;
        boolean groupGivenNames = false;
        // The first surviving section fixes the language, and given-name usage wins if any section
        // in that language has it.
        String primaryLanguage = sections.get(0).language;
        for (DictionaryName section : sections) {
            if (section.language.equals(primaryLanguage) && section.given) groupGivenNames = true;
        }
        List<String> origins = new ArrayList<>();
        List<String> notes = new ArrayList<>();
        for (DictionaryName section : sections) {
            // Only sections matching that language and usage are merged; identical summaries are
            // kept once.
            if (!section.language.equals(primaryLanguage) || section.given != groupGivenNames) continue;
            if (!origins.contains(section.summary)) origins.add(section.summary);
            notes.add(section.note);
            // At most two notes are kept, so the story holds at most two sections.
            if (notes.size() == 2) break;
        }
        long revisionId = parse.optLong("revid", 0L);
        String pageTitle = parse.optString("title", "");
        String canonicalUrl = "https://en.wiktionary.org/wiki/" + encode(pageTitle.replace(' ', '_'));
        String historicalUrl = revisionId > 0L ? "https://en.wiktionary.org/w/index.php?title="
                + encode(pageTitle.replace(' ', '_')) + "&oldid=" + revisionId : canonicalUrl;
        String usage = groupGivenNames ? "name usage" : "surname usage";
        // A page without an English section is labelled with the language used and says so.
        String familyName = primaryLanguage.equalsIgnoreCase("English")
                ? "English " + usage : primaryLanguage + " " + usage + "; no English name section in this reference";
        String credit = "\n\nWiktionary contributors, “" + pageTitle + "”. Dictionary excerpts; not "
                + "independently verified. A language's borrowing of a name is not necessarily the "
                + "name's oldest origin or literal meaning. CC BY-SA 4.0: https://"
                + "creativecommons.org/licenses/by-sa/4.0/";
        // The meaning is prefixed with the language, e.g. "English: ..." followed by the
        // de-duplicated summaries.
        return new NameEntry(uppercaseFirst(requestedName), familyName,
                primaryLanguage + ": " + join(origins, " "),
                join(notes, "\n\n") + credit, historicalUrl, "Online dictionary reference",
                Collections.<String>emptyList(), true);
    }

    /**
     * One qualifying Proper noun section: its language, summary, note text and whether it
     * describes given-name usage.
     */
    private static final class DictionaryName {
        final String language;
        final String summary;
        final String note;
        final boolean given;
        DictionaryName(String language, String summary, String note, boolean given) {
            this.language = language;
            this.summary = summary;
            this.note = note;
            this.given = given;
        }
    }

    /**
     * Collects the text of each top-level li of the first ol, cutting it at the first nested list
     * so quotations and usage notes are left out. Parsing stops when that ol closes.
     */
    private static List<String> dictionaryDefinitions(String body) {
        List<String> definitions = new ArrayList<>();
        Matcher tag = Pattern.compile("(?is)<(/?)(ol|li|ul|dl)\\b[^>]*>").matcher(body);
        int listDepth = 0;
        int itemDepth = 0;
        int itemStart = -1;
        int childListStart = -1;
        while (tag.find()) {
            boolean closing = !tag.group(1).isEmpty();
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            if (name.equals("ol")) {
                if (!closing) {
                    listDepth++;
                    // A nested ol inside an open item marks where that item's own text ends.
                    if (listDepth > 1 && itemStart >= 0 && childListStart < 0) childListStart = tag.start();
                } else if (--listDepth == 0) break;
                continue;
            }
            // Only direct top-level list items are definitions. Nested ul/dl
            // content is commonly quotation, citation, or usage-note markup.
            if (listDepth == 1 && name.equals("li")) {
                if (!closing) {
                    itemDepth++;
                    // Only the outermost li opening starts a definition; the child-list marker is
                    // reset for it.
                    if (itemDepth == 1) {
                        itemStart = tag.end();
                        childListStart = -1;
                    }
                } else if (--itemDepth == 0 && itemStart >= 0) {
                    // Takes the item text up to its first nested list, or up to the closing li
                    // when there is none.
                    String definition = plainHtml(body.substring(itemStart,
                            childListStart >= 0 ? childListStart : tag.start()));
                    if (!definition.isEmpty()) definitions.add(definition);
                    itemStart = -1;
                    childListStart = -1;
                }
            } else if (listDepth == 1 && !closing && (name.equals("ul") || name.equals("dl"))
                    && itemStart >= 0 && childListStart < 0) {
                // A ul or dl opened inside the current item also cuts the item text at that point.
                childListStart = tag.start();
            }
        }
        return definitions;
    }

    /**
     * Copies the HTML while dropping script and style elements and elements with the listed
     * classes, contents included. Nesting depth is tracked only for tags of the same name as the
     * dropped element, so its matching close tag ends the removal.
     */
    private static String withoutDictionaryWidgets(String html) {
        Matcher tag = Pattern.compile("(?is)<(/?)([a-z][a-z0-9:-]*)\\b([^>]*)>").matcher(html);
        // Scripts, styles, edit links, sister-project boxes, etymology trees
        // and non-printing blocks are dropped together with their content.
        Pattern removedContent = Pattern.compile("(?i)(?:class\\s*=\\s*[\"'][^\"']*\\b(?:mw-editsection|interproject-box|etytree|noprint)\\b)");
        StringBuilder cleaned = new StringBuilder();
        int copyStart = 0;
        int removedDepth = 0;
        String removedName = "";
        while (tag.find()) {
            boolean closing = !tag.group(1).isEmpty();
            String name = tag.group(2).toLowerCase(Locale.ROOT);
            String attributes = tag.group(3);
            // Inside a removed element, tags with other names are ignored; only same-name opens
            // and closes change the depth.
            if (removedDepth > 0) {
                if (name.equals(removedName)) {
                    if (closing) {
                        removedDepth--;
                        if (removedDepth == 0) copyStart = tag.end();
                    } else if (!attributes.trim().endsWith("/")) {
                        // A nested opening tag of the same name is counted unless it is
                        // self-closing, so it needs its own close before removal ends.
                        removedDepth++;
                    }
                }
                continue;
            }
            // Text up to the tag is kept and the tag itself is always skipped.
            if (!closing && (name.equals("script") || name.equals("style") || removedContent.matcher(attributes).find())) {
                cleaned.append(html, copyStart, tag.start());
                copyStart = tag.end();
                // A self-closing tag has no content to drop; only the tag goes.
                if (attributes.trim().endsWith("/")) removedDepth = 0;
                else {
                    removedDepth = 1;
                    removedName = name;
                }
                continue;
            }
        }
        // The tail is appended only when no removal is still open; an unclosed removed element
        // drops everything after it.
        if (removedDepth == 0) cleaned.append(html.substring(copyStart));
        return cleaned.toString();
    }

    private static String boundedText(String value, int maximumCharacters) {
        if (value.length() <= maximumCharacters) return value;
        int boundary = value.lastIndexOf(' ', maximumCharacters);
        return value.substring(0, boundary > maximumCharacters / 2 ? boundary : maximumCharacters) + "…";
    }

    /**
     * Strips widgets, comments, scripts, styles, footnote superscripts, edit-section spans and
     * then all remaining tags, each replaced by a space so neighbouring words do not join.
     */
    private static String plainHtml(String html) {
        String text = withoutDictionaryWidgets(html)
                .replaceAll("(?is)<!--.*?-->|<(?:script|style)\\b[^>]*>.*?</(?:script|style)>", " ")
                .replaceAll("(?is)<sup\\b[^>]*>.*?</sup>", " ")
                .replaceAll("(?is)<span\\b[^>]*class=[\"'][^\"']*mw-editsection[^\"']*[\"'][^>]*>.*?</span>", " ")
                .replaceAll("(?is)<[^>]+>", " ");
        // Decodes decimal and hex numeric entities, such as "&#233;" to "é"; invalid or control
        // code points become a space.
        Matcher entity = Pattern.compile("&#(x[0-9a-fA-F]+|[0-9]+);").matcher(text);
        StringBuffer decoded = new StringBuffer();
        while (entity.find()) {
            String codePoint = entity.group(1);
            String replacement;
            try {
                int value = codePoint.startsWith("x") ? Integer.parseInt(codePoint.substring(1), 16)
                        : Integer.parseInt(codePoint);
                // Character.toChars keeps code points above U+FFFF as surrogate pairs.
                replacement = Character.isValidCodePoint(value) && !Character.isISOControl(value)
                        ? new String(Character.toChars(value)) : " ";
            } catch (NumberFormatException ignored) {
                replacement = " ";
            }
            entity.appendReplacement(decoded, Matcher.quoteReplacement(replacement));
        }
        entity.appendTail(decoded);
        // "&amp;" is replaced last, so "&amp;lt;" yields the literal "&lt;" instead of "<".
        // Leftover "[edit]" markers go, space before punctuation is removed and whitespace
        // collapses.
        return decoded.toString().replace("&nbsp;", " ").replace("&#160;", " ")
                .replace("&quot;", "\"").replace("&apos;", "'").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&amp;", "&")
                .replaceAll("\\[\\s*edit\\s*\\]", " ")
                .replaceAll("\\s+([,.;:!?])", "$1").replaceAll("\\s+", " ").trim();
    }

    /**
     * Lower values are tried first; surname articles come after even the bare title.
     */
    private static int titlePriority(String title) {
        if (title.endsWith(" (given name)")) return 0;
        if (title.endsWith(" (name)")) return 1;
        if (title.endsWith(" (first name)")) return 2;
        if (title.endsWith(" (surname)")) return 4;
        return 3;
    }

    /**
     * Removes a trailing name qualifier from both sides before normalizing; "Anna (given name)"
     * matches "anna".
     */
    private static boolean sameBaseTitle(String requestedName, String candidate) {
        String candidateBase = candidate.replaceAll(" \\((?:given name|name|surname|first name)\\)$", "");
        // Compare without the name qualifier, ignoring case, accents and
        // punctuation variants.
        return normalize(requestedName.replaceAll(" \\((?:given name|name|surname|first name)\\)$", ""))
                .equals(normalize(candidateBase));
    }

    /**
     * Title-cases the first code point, so "émile" becomes "Émile". An empty string throws, so
     * callers pass only non-empty text.
     */
    private static String uppercaseFirst(String value) {
        int first = value.codePointAt(0);
        return new String(Character.toChars(Character.toTitleCase(first))) + value.substring(Character.charCount(first));
    }

    /**
     * Returns "" for an empty list and puts the separator only between values.
     */
    private static String join(List<String> values, String separator) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (result.length() > 0) result.append(separator);
            result.append(value);
        }
        return result.toString();
    }

    /**
     * Form encoding turns spaces into "+" and a literal "+" into "%2B", so replacing "+" with
     * "%20" changes only the spaces.
     */
    private static String encode(String value) { try { return URLEncoder.encode(value, "UTF-8").replace("+", "%20"); } catch (UnsupportedEncodingException ex) { throw new AssertionError(ex); } }

    /**
     * Sends a GET with JSON format version 2 appended; the parsing code reads pages as an array.
     * Any non-200 status, any API error other than a missing dictionary page, and malformed JSON
     * all become IOException.
     */
    private static JSONObject requestNetwork(String endpoint, String query, LookupControl control) throws IOException {
        control.checkActive();
        HttpURLConnection connection = (HttpURLConnection) new URL(endpoint
                + "?format=json&formatversion=2&" + query).openConnection();
        // Each timeout is the smaller of 4.5 seconds and the time left before the deadline, so a
        // single request cannot wait past the deadline.
        connection.setConnectTimeout(Math.min(4_500, control.remainingMillis()));
        connection.setReadTimeout(Math.min(4_500, control.remainingMillis()));
        connection.setRequestProperty("User-Agent", "ShakesNameOrigins/0.4 (https://app.example; Android name reference app)");
        connection.setRequestProperty("Accept", "application/json");
        // Redirects are not followed, so any 3xx status ends up as the non-200 error below.
        connection.setInstanceFollowRedirects(false);
        // Registered before connecting, so a cancel during the connect or the read can disconnect
        // it.
        control.attach(connection);
        try {
            // The response code is read first; this is where connecting and waiting for headers
            // happen.
            int status = connection.getResponseCode();
            control.checkActive();
            // Status 429 or 503 gets its own busy message; every other non-200 status reports the
            // code.
            if (status == 429 || status == HttpURLConnection.HTTP_UNAVAILABLE) throw new IOException("The name reference service is busy. Try again later.");
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("An online name reference could not be reached (HTTP " + status + ").");
        // The body is read in chunks under MAX_RESPONSE_BYTES and the stream is always closed.
        InputStream input = connection.getInputStream();
            String text;
            try { text = readBounded(input, MAX_RESPONSE_BYTES, control, connection); }
            finally { input.close(); }
            try {
                JSONObject json = new JSONObject(text);
                JSONObject error = json.optJSONObject("error");
                // A missing Wiktionary page only means there is no dictionary
                // result. Any other API error is a failed lookup.
                boolean toleratedMissing = endpoint.equals(DICTIONARY_API)
                        && error != null && error.optString("code", "").equals("missingtitle");
                if (error != null && !toleratedMissing) {
                    throw new IOException("The online name reference could not complete this lookup.");
                }
                return json;
            } catch (JSONException ex) { throw new IOException("The online reference returned an unreadable response.", ex); }
        } finally {
            // Always deregisters and disconnects, whether the request succeeded, failed or was
            // cancelled.
            control.detach(connection);
            connection.disconnect();
        }
    }

    /**
     * Reads until end of stream, checking cancel and deadline around every read and decoding the
     * bytes as UTF-8 at the end.
     */
    private static String readBounded(InputStream input, int maximum, LookupControl control, HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            control.checkActive();
            // The read timeout is renewed before each chunk, so a slow read cannot outlast the
            // lookup's deadline.
            connection.setReadTimeout(Math.min(4_500, control.remainingMillis()));
            int count = input.read(buffer);
            control.checkActive();
            if (count == -1) return new String(output.toByteArray(), StandardCharsets.UTF_8);
            // Throws as soon as the total would pass the cap; for example, at 256 KiB a body of
            // exactly 262144 bytes is accepted and one more byte is not.
            if (output.size() + count > maximum) {
                throw new IOException("The reference response was too large.");
            }
            output.write(buffer, 0, count);
        }
    }

    /**
     * Reads the bundled library: the same byte cap logic, but it checks only thread interruption
     * because there is no deadline.
     */
    private static String readBounded(InputStream input, int maximum) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (true) {
            checkInterrupted();
            int count = input.read(buffer);
            checkInterrupted();
            if (count == -1) return new String(output.toByteArray(), StandardCharsets.UTF_8);
            if (output.size() + count > maximum) throw new IOException("The reference response was too large.");
            output.write(buffer, 0, count);
        }
    }

    /**
     * Used by the library loading code so a background load can be stopped by interrupting its
     * thread.
     */
    private static void checkInterrupted() throws InterruptedIOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("Name library loading cancelled.");
    }

    /**
     * Closing an already closed or null stream is harmless; close failures are ignored because the
     * data has already been read.
     */
    private static void closeAsset(InputStream input) {
        if (input == null) return;
        try { input.close(); } catch (IOException ignored) { }
    }

}
