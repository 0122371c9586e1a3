/*
 * Holds one saved name record as an immutable value and decides whether its stored reference text
 * explains the name's roots. Records move to and from JSON through fromJson and toJson, and the
 * with methods return changed copies instead of altering fields. summary() tries sources in a
 * fixed order: a trimmed dictionary entry for unreviewed online Wiktionary records, otherwise the
 * meaning field if usefulExplicit accepts it, otherwise root sentences pulled from the story by
 * referenceSummary, and last a prompt to search further. The regex constants sort sentences into
 * root details, classifications, uncertainty notes and trivia for these steps.
 */
package art.letscreate.nameorigins;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NameEntry {
    private static final Pattern WHITESPACE = Pattern.compile("\\s+");
    /**
     * Splits after sentence-ending punctuation followed by whitespace, or at any run of newlines,
     * so "From Latin. Means light.\nSee also" gives three pieces.
     */
    private static final Pattern SENTENCES = Pattern.compile("(?<=[.!?])\\s+|\\n+");
    // These patterns tell explanations of a name's roots apart from bare classifications,
    // uncertainty notes and trivia.
    private static final Pattern CLASSIFICATION = Pattern.compile(
            "\\b(?:given name|first name|forename|surname|family name|personal name|female name|male name|"
                    + "feminine name|masculine name|unisex name)\\b|\\bis (?:a|an) .{0,65}name\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern ROOT_DETAIL = Pattern.compile(
            "\\b(?:mean(?:s|ing|t)?|translat(?:es|ed|ion)|etymolog(?:y|ical)|deriv(?:ed|es|ation)|"
                    + "diminutive|hypocoristic|cognate|anglici[sz]ed|comes? from|borrowed from|form of|"
                    + "variant of|variants? (?:of|include)|shortened (?:form|version)|pet (?:name|form)|"
                    + "composed of|formed from|containing (?:the )?(?:words|elements)|"
                    + "belongs to .{1,65}(?:family|names)|roots? (?:are|is|involve|involving|refer|in|for))\\b"
                    + "|^(?:origin: )?(?:(?:ultimately|originally) )?from\\s+\\p{L}",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern UNCERTAINTY = Pattern.compile(
            "\\b(?:uncertain|unknown|disputed|debated|not (?:securely |fully )?(?:established|settled|known)|"
                    + "no (?:single|secure|established))\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern TRIVIA = Pattern.compile(
            "\\b(?:notable people|notable bearers|popular(?:ity)?|census|ranked|actress|actor|footballer|"
                    + "singer|songwriter|people with (?:the|this) name|born in|best.known bearer)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * Used with matches(), so the whole value must be language labels only, such as "Old English;
     * Latin origin". Each label may have a period prefix and an "origin", "root(s)" or "language"
     * suffix, and must be followed by separators or the end of the text.
     */
    private static final Pattern LANGUAGE_ONLY = Pattern.compile(
            "(?:(?:(?:old|middle|ancient|biblical|modern) )?"
                    + "(?:english|irish|welsh|scottish|gaelic|breton|french|german|germanic|latin|greek|"
                    + "hebrew|arabic|persian|turkish|sanskrit|hindi|bengali|punjabi|urdu|japanese|chinese|"
                    + "korean|spanish|portuguese|italian|russian|slavic|polish|czech|danish|swedish|norwegian|"
                    + "norse|finnish|dutch|indonesian|malay|swahili|igbo|yoruba|armenian|celtic)"
                    + "(?: (?:origin|roots?|language))?(?:[;,/ ]+|$))+",
            Pattern.CASE_INSENSITIVE);

    /**
     * Every string field is non-null because the constructor turns null into an empty string.
     */
    public final String name;
    public final String origin;
    public final String meaning;
    public final String story;
    public final String source;
    public final String certainty;
    /**
     * The list fields are unmodifiable copies, so later changes to a caller's list never reach the
     * entry.
     */
    public final List<String> aliases;
    public final List<String> jokes;
    public final List<String> famous;
    public final List<String> connections;
    /**
     * Together with summaryReviewed and a Wiktionary source, this flag decides whether summary()
     * takes the dictionary path.
     */
    public final boolean online;
    public final boolean summaryReviewed;

    /**
     * The public constructors chain downward, filling omitted lists with empty lists and
     * summaryReviewed with false; only fromJson and the with copies can set connections or
     * summaryReviewed.
     */
    public NameEntry(String name, String origin, String meaning, String story, String source,
                     String certainty, List<String> aliases, boolean online) {
        this(name, origin, meaning, story, source, certainty, aliases, Collections.emptyList(), online);
    }

    public NameEntry(String name, String origin, String meaning, String story, String source,
                     String certainty, List<String> aliases, List<String> jokes, boolean online) {
        this(name, origin, meaning, story, source, certainty, aliases, jokes, Collections.emptyList(),
                online);
    }

    public NameEntry(String name, String origin, String meaning, String story, String source,
                     String certainty, List<String> aliases, List<String> jokes, List<String> famous,
                     boolean online) {
        this(name, origin, meaning, story, source, certainty, aliases, jokes, famous, online,
                Collections.emptyList(), false);
    }

    private NameEntry(String name, String origin, String meaning, String story, String source,
                      String certainty, List<String> aliases, List<String> jokes, List<String> famous,
                      boolean online, List<String> connections, boolean summaryReviewed) {
        this.name = safe(name);
        this.origin = safe(origin);
        this.meaning = safe(meaning);
        this.story = safe(story);
        this.source = safe(source);
        this.certainty = safe(certainty);
        // A null list becomes empty, and a non-null one is copied before wrapping so the entry
        // does not share it.
        this.aliases = Collections.unmodifiableList(new ArrayList<>(aliases == null
                ? Collections.<String>emptyList() : aliases));
        this.jokes = Collections.unmodifiableList(new ArrayList<>(jokes == null
                ? Collections.<String>emptyList() : jokes));
        this.famous = Collections.unmodifiableList(new ArrayList<>(famous == null
                ? Collections.<String>emptyList() : famous));
        this.connections = Collections.unmodifiableList(new ArrayList<>(connections == null
                ? Collections.<String>emptyList() : connections));
        this.online = online;
        this.summaryReviewed = summaryReviewed;
    }

    /**
     * Returns a new entry with every other field carried over; the original is unchanged.
     */
    public NameEntry withConnections(List<String> connections) {
        return new NameEntry(name, origin, meaning, story, source, certainty, aliases, jokes, famous,
                online, connections, summaryReviewed);
    }

    /**
     * Marking an entry reviewed turns off the dictionary path in summary(), so meaning and story
     * are used instead even for a Wiktionary source.
     */
    public NameEntry withReviewedSummary(boolean reviewed) {
        return new NameEntry(name, origin, meaning, story, source, certainty, aliases, jokes, famous,
                online, connections, reviewed);
    }

    /**
     * Only "name" is required: getString throws when it is absent, and a blank name is rejected.
     * Missing text fields become empty strings and missing flags false.
     */
    public static NameEntry fromJson(JSONObject object) throws JSONException {
        List<String> aliases = new ArrayList<>();
        JSONArray parsedAliases = object.optJSONArray("aliases");
        if (parsedAliases != null) {
            for (int i = 0; i < parsedAliases.length(); i++) {
                // Aliases are read with optString, so a non-string item such as a number is kept
                // as its text, while the other lists keep only real strings; blank items are
                // dropped and all are trimmed.
                String alias = parsedAliases.optString(i, "").trim();
                if (!alias.isEmpty()) aliases.add(alias);
            }
        }
        List<String> jokes = new ArrayList<>();
        JSONArray parsedJokes = object.optJSONArray("jokes");
        if (parsedJokes != null) {
            for (int i = 0; i < parsedJokes.length(); i++) {
                Object item = parsedJokes.opt(i);
                if (item instanceof String && !((String) item).trim().isEmpty()) {
                    jokes.add(((String) item).trim());
                }
            }
        }
        List<String> famous = new ArrayList<>();
        JSONArray parsedFamous = object.optJSONArray("famous");
        if (parsedFamous != null) {
            for (int i = 0; i < parsedFamous.length(); i++) {
                Object item = parsedFamous.opt(i);
                if (item instanceof String && !((String) item).trim().isEmpty()) {
                    famous.add(((String) item).trim());
                }
            }
        }
        String parsedName = object.getString("name").trim();
        if (parsedName.isEmpty()) throw new JSONException("Name entry has no name");
        List<String> connections = new ArrayList<>();
        JSONArray parsedConnections = object.optJSONArray("connections");
        if (parsedConnections != null) {
            for (int i = 0; i < parsedConnections.length(); i++) {
                Object item = parsedConnections.opt(i);
                if (item instanceof String && !((String) item).trim().isEmpty()) {
                    connections.add(((String) item).trim());
                }
            }
        }
        return new NameEntry(parsedName,
                object.optString("origin", ""), object.optString("meaning", ""),
                object.optString("story", ""), object.optString("source", ""),
                object.optString("certainty", ""),
                aliases, jokes, famous, object.optBoolean("online", false), connections,
                object.optBoolean("summaryReviewed", false));
    }

    /**
     * Writes every field under the same keys fromJson reads, so a round trip keeps the entry's
     * content.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("name", name);
            object.put("origin", origin);
            object.put("meaning", meaning);
            object.put("story", story);
            object.put("source", source);
            object.put("certainty", certainty);
            object.put("aliases", new JSONArray(aliases));
            object.put("jokes", new JSONArray(jokes));
            object.put("famous", new JSONArray(famous));
            object.put("connections", new JSONArray(connections));
            object.put("online", online);
            object.put("summaryReviewed", summaryReviewed);
            return object;
        } catch (JSONException unexpected) {
            throw new IllegalStateException("Unable to store name entry", unexpected);
        }
    }

    // A saved origin is a summary derived from retained reference text.
    public String summary() {
        if (isRetrievedDictionary()) {
            String dictionary = storedDictionarySummary();
            // A Wiktionary record with no usable entry falls back to the search prompt and never
            // to meaning or story.
            return dictionary.isEmpty() ? incompleteSummary() : dictionary;
        }
        // Whitespace is collapsed first so the prefix and pattern checks see one-line text.
        String explicit = clean(meaning);
        if (usefulExplicit(explicit)) return explicit;
        String derived = referenceSummary(story);
        if (!derived.isEmpty()) return derived;
        return incompleteSummary();
    }

    /**
     * Follows the same order as summary() without building text; it is false exactly when
     * summary() would return the search prompt.
     */
    public boolean hasUsefulSummary() {
        if (isRetrievedDictionary()) return !storedDictionarySummary().isEmpty();
        return usefulExplicit(clean(meaning)) || !referenceSummary(story).isEmpty();
    }

    public boolean needsOriginResearch() {
        return !hasUsefulSummary();
    }

    private static String incompleteSummary() {
        // The prompt starts with "This saved reference", which usefulExplicit rejects, so if it is
        // ever saved as meaning it is not taken as a real explanation.
        return "This saved reference does not explain the name’s roots or literal meaning. "
                + "Search for a fuller origin here.";
    }

    private boolean isRetrievedDictionary() {
        return online && !summaryReviewed && source.startsWith("https://en.wiktionary.org/");
    }

    private String storedDictionarySummary() {
        // The attribution footer is dropped first so it is not read as part of the last language
        // section.
        String body = story.split("\\n\\nWiktionary contributors", 2)[0];
        // Headings are lines such as "Latin entry:" of at most 70 characters without a colon; each
        // marks the start of one language section.
        Matcher heading = Pattern.compile("(?m)^([^:\\n]{1,70}) entry:\\s*\\n").matcher(body);
        List<String> languages = new ArrayList<>();
        List<String> bodies = new ArrayList<>();
        List<Integer> starts = new ArrayList<>();
        List<Integer> ends = new ArrayList<>();
        boolean hasEnglish = false;
        while (heading.find()) {
            String language = cleanReferenceText(heading.group(1));
            languages.add(language);
            starts.add(heading.start());
            ends.add(heading.end());
            // When any section is English, only English sections are considered later; otherwise
            // every language is tried in order.
            hasEnglish |= language.equalsIgnoreCase("English");
        }
        for (int i = 0; i < starts.size(); i++) {
            // A section body runs from the end of its heading to the start of the next heading, or
            // to the end of the text for the last one.
            int next = i + 1 < starts.size() ? starts.get(i + 1) : body.length();
            bodies.add(body.substring(ends.get(i), next));
        }
        for (int i = 0; i < bodies.size(); i++) {
            String language = languages.get(i);
            if (hasEnglish && !language.equalsIgnoreCase("English")) continue;
            String entry = bodies.get(i);
            int markerIndex = entry.indexOf("Name definition:");
            String definition = markerIndex >= 0
                    ? cleanReferenceText(entry.substring(markerIndex + 16)) : "";
            String origin = markerIndex >= 0 ? entry.substring(0, markerIndex) : entry;
            origin = cleanReferenceText(origin.replaceFirst("^\\s*Origin:\\s*", ""));
            String summary = referenceSummary(definition);
            String lowerDefinition = definition.toLowerCase(Locale.ROOT);
            String lowerOrigin = origin.toLowerCase(Locale.ROOT);
            boolean definitionOnlyGiven = lowerDefinition.matches(
                    "(?s).*\\b(?:given name|first name|forename|personal name|diminutive|hypocoristic)\\b.*");
            boolean definitionOnlyFamily = lowerDefinition.matches(
                    "(?s).*\\b(?:surname|family name)\\b.*");
            // Ignore an origin section that describes the other kind of name than the definition.
            if (definitionOnlyGiven && !definitionOnlyFamily && lowerOrigin.contains("surname")
                    && !lowerOrigin.contains("given name")) {
                origin = "";
            } else if (definitionOnlyFamily && !definitionOnlyGiven && lowerOrigin.contains("given name")
                    && !lowerOrigin.contains("surname")) {
                origin = "";
            }
            // The definition is preferred, and the origin is used only when the definition gives
            // no root sentence.
            if (summary.isEmpty()) summary = referenceSummary(origin);
            // The first section with a non-circular summary wins and comes back as, for example,
            // "English: From Latin lux."
            if (!summary.isEmpty() && !circularBorrowing(name, summary)) {
                return language + ": " + summary;
            }
        }
        return "";
    }

    static String cleanReferenceText(String text) {
        // Removes "[edit]" markers and leading "edit" words and closes the space before
        // punctuation, so "Latin [ edit ] , meaning light" becomes "Latin, meaning light".
        return clean(text)
                .replaceAll("(?i)\\[\\s*edit\\s*\\]", " ")
                .replaceFirst("(?i)^(?:edit\\s+)+", "")
                .replaceAll("\\s+([,.;:!?])", "$1")
                .trim();
    }

    /**
     * True when the summary only says the name was borrowed from some language as the same name,
     * as in "borrowed from <language> <name>" or "from english <name>", optionally quoted, after
     * both sides pass NameRepository.normalize. An empty normalized name counts as circular, so no
     * summary is accepted for it.
     */
    static boolean circularBorrowing(String name, String summary) {
        String text = NameRepository.normalize(cleanReferenceText(summary));
        String key = NameRepository.normalize(name);
        if (key.isEmpty()) return true;
        String quoted = "[\\\"'\u201c\u201d\u2018\u2019]?" + Pattern.quote(key)
                + "[\\\"'\u201c\u201d\u2018\u2019]?";
        return text.matches("^(?:origin: )?(?:(?:ultimately|directly) )?(?:borrowed|borrowing) from [\\p{L} -]+ "
                + quoted + "[.!;]?$")
                || text.matches("^(?:origin: )?(?:ultimately )?from english " + quoted + "[.!;]?$");
    }

    private static boolean usefulExplicit(String value) {
        if (value.isEmpty()) return false;
        String lower = value.toLowerCase(Locale.ROOT);
        // Rejects placeholder wording and bare statements that the meaning is unknown or that
        // there are several origins, such as "Uncertain." or "Multiple origins."
        if (lower.startsWith("see the origin") || lower.startsWith("see origin")
                || lower.startsWith("see the notes") || lower.startsWith("an origin reference")
                || lower.startsWith("online name reference") || lower.startsWith("downloaded name reference")
                || lower.startsWith("this saved reference")
                || lower.startsWith("origin not") || lower.matches("(?:literal meaning )?"
                + "(?:uncertain|unknown|disputed|not known)\\.?")
                || lower.matches("(?:multiple|several|various|different|many) (?:origins|roots|naming traditions)\\.?")) {
            return false;
        }
        if (LANGUAGE_ONLY.matcher(value).matches()) return false;
        // A bare origin label such as "An Irish origin." names a source without explaining it.
        if (lower.matches("(?:a |an |the )?[\\p{L} -]+ origin\\.?")) return false;
        // A classification is kept only with a root detail: "A female given name." is rejected,
        // but "A given name meaning light" is kept.
        if (CLASSIFICATION.matcher(value).find() && !ROOT_DETAIL.matcher(value).find()) return false;
        // Trivia such as popularity or famous bearers is likewise kept only when the same text
        // also explains the roots.
        return !TRIVIA.matcher(value).find() || ROOT_DETAIL.matcher(value).find();
    }

    static String referenceSummary(String story) {
        if (story == null || story.trim().isEmpty()) return "";
        // Drop the attribution footer, then keep up to two root sentences and at most one
        // uncertainty note.
        String summaryText = story.split("\\n\\n(?:Wikipedia|Wiktionary) contributors", 2)[0];
        List<String> sentences = new ArrayList<>();
        List<String> candidates = new ArrayList<>();
        for (String sentence : SENTENCES.split(summaryText)) {
            candidates.add(sentence);
        }
        // The first pass keeps up to two sentences with root detail, skipping notes, attribution
        // lines and trivia.
        for (String raw : candidates) {
            String sentence = cleanReferenceText(raw);
            if (sentence.isEmpty() || sentence.startsWith("Spelling note:")
                    || sentence.startsWith("The reference redirects")
                    || sentence.startsWith("Name definition:")
                    || sentence.startsWith("CC BY") || sentence.startsWith("Wikipedia contributors")
                    || sentence.startsWith("Wiktionary contributors") || TRIVIA.matcher(sentence).find()) continue;
            if (ROOT_DETAIL.matcher(sentence).find()) {
                sentences.add(sentence);
                if (sentences.size() == 2) break;
            }
        }
        // An uncertainty note alone is never returned; at least one root sentence is required.
        if (sentences.isEmpty()) return "";
        // The second pass adds the first uncertainty note not already kept, replacing the second
        // root sentence if two were found, so the result never exceeds two sentences. For "From
        // Latin lux. Meaning light. Origin uncertain." it gives "From Latin lux. Origin
        // uncertain."
        for (String raw : candidates) {
            String candidate = cleanReferenceText(raw);
            if (candidate.isEmpty() || !UNCERTAINTY.matcher(candidate).find()
                    || TRIVIA.matcher(candidate).find()
                    || candidate.startsWith("Wikipedia contributors")
                    || candidate.startsWith("Wiktionary contributors")
                    || sentences.contains(candidate)) continue;
            if (sentences.size() == 2) {
                sentences.set(1, candidate);
            } else {
                sentences.add(candidate);
            }
            break;
        }
        StringBuilder builder = new StringBuilder();
        // Kept sentences are joined with single spaces in the order they were chosen, root
        // sentences first.
        for (String sentence : sentences) {
            if (builder.length() > 0) builder.append(' ');
            builder.append(sentence);
        }
        return builder.toString();
    }

    private static String clean(String value) {
        return value == null ? "" : WHITESPACE.matcher(value).replaceAll(" ").trim();
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
