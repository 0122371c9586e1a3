/*
 * NameEntry's rules: which text summary() takes as the explanation of a name's roots, the
 * Wiktionary path with its circular-borrowing check, and the JSON round trip.
 */
package art.letscreate.nameorigins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NameEntryTest {
    private static final String PROMPT = "This saved reference does not explain the name’s roots or literal "
            + "meaning. Search for a fuller origin here.";

    private static NameEntry entry(String meaning, String story) {
        return new NameEntry("Lucia", "Latin", meaning, story, "https://example.org/lucia", "", List.of(), false);
    }

    private static NameEntry dictionary(String story) {
        return new NameEntry("Luc", "", "Light.", story, "https://en.wiktionary.org/w/index.php?title=Luc",
                "", List.of(), true);
    }

    @Test
    public void aMeaningThatExplainsTheRootsIsTheSummary() {
        assertEquals("Light, from Latin lux.", entry("  Light,  from Latin lux. ", "").summary());
        assertEquals("A given name meaning light.", entry("A given name meaning light.", "").summary());
    }

    @Test
    public void placeholderMeaningsFallBackToTheStorysRootSentences() {
        String story = "Lucia is popular in Italy. From Latin lux. Meaning light. Origin uncertain.\n\n"
                + "Wikipedia contributors, “Lucia”.";
        for (String meaning : new String[] {"A female given name.", "Uncertain.", "Latin origin.",
                "Italian; Latin", "Multiple origins.", "See the origin notes", "Ranked in the census."}) {
            assertEquals(meaning, "From Latin lux. Origin uncertain.", entry(meaning, story).summary());
        }
    }

    @Test
    public void withoutARootSentenceTheSummaryAsksForResearch() {
        NameEntry unexplained = entry("Uncertain.", "Lucia is a popular name. Its origin is uncertain.");
        assertEquals(PROMPT, unexplained.summary());
        assertFalse(unexplained.hasUsefulSummary());
        assertTrue(unexplained.needsOriginResearch());
    }

    @Test
    public void aRetrievedDictionaryEntryPrefersItsEnglishSection() {
        NameEntry entry = dictionary("Latin entry:\nOrigin: From Latin lux.\nName definition: A male given "
                + "name.\n\nEnglish entry:\nOrigin: From French.\nName definition: A diminutive of Lucas."
                + "\n\nWiktionary contributors, “Luc”.");
        assertEquals("English: A diminutive of Lucas.", entry.summary());
        assertEquals("Light.", entry.withReviewedSummary(true).summary());
    }

    @Test
    public void aCircularBorrowingIsNoExplanation() {
        assertTrue(NameEntry.circularBorrowing("Luc", "Borrowed from French “Luc”."));
        assertTrue(NameEntry.circularBorrowing("Luc", "From English Luc."));
        assertFalse(NameEntry.circularBorrowing("Luc", "Borrowed from French Luc, from Latin Lucas."));
        NameEntry circular = dictionary("English entry:\nOrigin: Borrowed from French Luc.\n"
                + "Name definition: A male given name.");
        assertEquals(PROMPT, circular.summary());
        assertFalse(circular.hasUsefulSummary());
    }

    @Test
    public void jsonKeepsEveryFieldAndRejectsANamelessEntry() throws JSONException {
        NameEntry original = new NameEntry("Lucia", "Latin", "Light.", "Story.", "https://example.org",
                "Documented", List.of("Lucy"), List.of("A joke."), List.of("Lucia Joyce"), true)
                .withConnections(List.of("Lucy")).withReviewedSummary(true);
        NameEntry copy = NameEntry.fromJson(new JSONObject(original.toJson().toString()));
        assertEquals(original.toJson().toString(), copy.toJson().toString());
        assertEquals(List.of("Lucy"), copy.connections);
        assertTrue(copy.summaryReviewed);
        NameEntry sparse = NameEntry.fromJson(new JSONObject("{'name':' Ada ','aliases':[' Addy ','',7],"
                + "'jokes':['Ha.',3,' ']}"));
        assertEquals("Ada", sparse.name);
        assertEquals(List.of("Addy", "7"), sparse.aliases);
        assertEquals(List.of("Ha."), sparse.jokes);
        assertThrows(JSONException.class, () -> NameEntry.fromJson(new JSONObject("{'name':'  '}")));
        assertThrows(JSONException.class, () -> NameEntry.fromJson(new JSONObject("{'meaning':'x'}")));
    }
}
