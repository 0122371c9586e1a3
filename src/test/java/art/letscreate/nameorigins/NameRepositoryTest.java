/*
 * NameRepository's rules: lookups by name, alias and spelling, ranked suggestions with typos and
 * the length cap, loading the library assets, and the online lookup's stages, fallbacks,
 * cancellation and deadline, with the parsing of Wikipedia's and Wiktionary's answers.
 */
package art.letscreate.nameorigins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NameRepositoryTest {
    private static final String LIBRARY = "["
            + "{'name':'Hannah','meaning':'Grace, from Hebrew.','aliases':['Ana','Hanna']},"
            + "{'name':'Anna','meaning':'Grace, from Hebrew channah.','aliases':['Ana']},"
            + "{'name':'John','meaning':'God is gracious, from Hebrew.','aliases':['Jon']},"
            + "{'name':'José','meaning':'He will add, from Hebrew.'},"
            + "{'name':'Joanna','meaning':'God is gracious, from Hebrew.'},"
            + "{'name':'Mary-Jane','meaning':'Mary and Jane joined.'},"
            + "{'name':'Sean','meaning':'God is gracious, from Irish Seán.','aliases':['Shawn']}]";
    private static final String EXPLAINED = "{'query':{'pages':[{'ns':0,'title':'Quill (given name)',"
            + "'extract':'Quill is a given name. It comes from Old English cwill, a feather.'}]}}";

    private static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static NameRepository library() throws IOException {
        return new NameRepository(stream(LIBRARY));
    }

    /** Parses the JSON that a test's reference client answers with; MainActivityTest uses it too. */
    static JSONObject json(String text) {
        try { return new JSONObject(text); } catch (Exception e) { throw new AssertionError(e); }
    }

    @Test
    public void findIgnoresCaseAccentsAndSpacingAndTheFirstNameClaimsASharedAlias() throws IOException {
        NameRepository names = library();
        assertEquals("José", names.find("  JOSE ").name);
        assertEquals("Anna", names.find("ana").name);
        assertEquals("Hannah", names.find("Hanna").name);
        assertNull(names.find("Jo"));
    }

    @Test
    public void findForSpellingShowsAnAliasUnderTheTypedSpellingWithANote() throws IOException {
        NameRepository names = library();
        NameEntry jon = names.findForSpelling(" Jon ");
        assertEquals("Jon", jon.name);
        assertEquals("John name family · ", jon.origin);
        assertTrue(jon.story.startsWith("Spelling note: “Jon” shares the documented name family of “John”."));
        assertTrue(jon.aliases.contains("John"));
        assertSame(names.find("John"), names.findForSpelling("John"));
        NameEntry jose = names.findForSpelling("jose");
        assertEquals("jose", jose.name);
        assertEquals("", jose.story);
        assertEquals(List.of("Sean", "Shawn"), names.spellingChoices("Shan"));
        assertEquals(List.of("Sean"), names.spellingChoices("Sea"));
    }

    @Test
    public void suggestionsRankExactPrefixSubstringThenTypos() throws IOException {
        NameRepository names = library();
        assertEquals(List.of("John", "José", "Joanna", "Jon"), names.suggestNames("jo", 10));
        assertEquals(List.of("John", "Jon"), names.suggestNames("jhon", 5));
        assertEquals(List.of(), names.suggestNames("jn", 5));
        assertEquals(List.of(), names.suggestNames("mary jane", 5));
        assertEquals(List.of("Ana", "Anna"), names.suggestNames("", 2));
        assertEquals(List.of(), names.suggestNames("jo", 0));
        List<String> found = new ArrayList<>();
        for (NameEntry entry : names.suggest("ann", 5)) found.add(entry.name);
        assertEquals(List.of("Anna", "Hannah", "Joanna"), found);
        assertEquals("John", names.suggest("jhon", 5).get(0).name);
    }

    @Test
    public void overlongQueriesAreNotMatched() throws IOException {
        String pasted = String.join("", Collections.nCopies(81, "a"));
        assertEquals(List.of(), library().suggestNames(pasted, 5));
        assertEquals(List.of(), library().suggest(pasted, 5));
    }

    @Test
    public void theLibraryLoadsAllOrNothingAndKeepsDetailedEntriesFirst() throws IOException {
        assertThrows(IOException.class, () -> new NameRepository(stream("[{'name':'Ada'},{'name':' '}]")));
        assertThrows(IOException.class, () -> new NameRepository(stream("not json")));
        NameRepository names = new NameRepository(stream(LIBRARY),
                stream("[{'name':'anna','meaning':'Common copy.'},{'name':'Zara','meaning':'Princess.'}]"),
                stream("['Zed', 5, 'Zara']"));
        assertEquals("Grace, from Hebrew channah.", names.find("Anna").meaning);
        assertEquals(8, names.all().size());
        assertEquals(List.of("Zed", "Zara"), names.suggestNames("z", 5));
        NameRepository withBadCommon = new NameRepository(stream(LIBRARY), stream("[{'meaning':'x'}]"), null);
        assertEquals(7, withBadCommon.all().size());
    }

    @Test
    public void theLookupTriesTitlesThenWiktionaryThenTheTitleSearch() throws IOException {
        List<String> requests = new ArrayList<>();
        List<String> stages = new ArrayList<>();
        NameRepository names = new NameRepository(stream(LIBRARY), (endpoint, query, control) -> {
            String asked = URLDecoder.decode(query, StandardCharsets.UTF_8);
            requests.add(asked.replaceAll("&.*(titles|page|srsearch)=", " $1="));
            if (asked.contains("action=parse")) return json("{'error':{'code':'missingtitle'}}");
            if (asked.contains("list=search")) {
                return json("{'query':{'search':[{'title':'Other'},{'title':'Quill (given name)'}]}}");
            }
            return json(asked.endsWith("titles=Quill (given name)") ? EXPLAINED : "{'query':{'pages':[]}}");
        });
        NameRepository.LookupControl control = new NameRepository.LookupControl();
        control.setProgressListener(stages::add);
        assertEquals("It comes from Old English cwill, a feather.", names.lookupOnline(" quill ", control).summary());
        assertEquals(List.of("action=query titles=Quill (given name)|Quill (name)|Quill (surname)|"
                        + "Quill (first name)|Quill",
                "action=parse page=Quill",
                "action=query srsearch=intitle:\"quill\" (\"given name\" OR \"surname\")",
                "action=query titles=Quill (given name)"), requests);
        assertEquals(List.of("Wikipedia", "Wiktionary", "wider name index", "Wikipedia"), stages);
    }

    @Test
    public void anExplainingArticleEndsTheLookupAndAShallowOneSurvivesAFailedDictionary() throws IOException {
        List<String> requests = new ArrayList<>();
        NameRepository direct = new NameRepository(stream(LIBRARY), (endpoint, query, control) -> {
            requests.add(query);
            return json(EXPLAINED);
        });
        assertEquals("Quill", direct.lookupOnline("Quill").name);
        assertEquals(1, requests.size());
        NameRepository shallow = new NameRepository(stream(LIBRARY), (endpoint, query, control) -> {
            if (query.contains("action=parse")) throw new IOException("Dictionary down");
            return json("{'query':{'pages':[{'ns':0,'title':'Kit','extract':'Kit is a given name. "
                    + "It is a diminutive of Christopher.'}]}}");
        });
        assertEquals("It is a diminutive of Christopher.", shallow.lookupOnline("Kit").summary());
    }

    @Test
    public void failuresInvalidNamesCancellationAndTheDeadlineAreReported() throws IOException {
        List<String> requests = new ArrayList<>();
        NameRepository down = new NameRepository(stream(LIBRARY), (endpoint, query, control) -> {
            requests.add(query);
            throw new IOException("Service down " + requests.size());
        });
        assertEquals("Service down 3", assertThrows(IOException.class, () -> down.lookupOnline("Quill")).getMessage());
        requests.clear();
        assertNull(down.lookupOnline("R2D2"));
        assertNull(down.lookupOnline("  "));
        assertNull(down.lookupOnline(String.join("", Collections.nCopies(81, "a"))));
        NameRepository.LookupControl cancelled = new NameRepository.LookupControl();
        cancelled.setProgressListener(stage -> cancelled.cancel());
        assertThrows(InterruptedIOException.class, () -> down.lookupOnline("Quill", cancelled));
        NameRepository.LookupControl expired = new NameRepository.LookupControl(0);
        assertThrows(SocketTimeoutException.class, () -> down.lookupOnline("Quill", expired));
        assertEquals(List.of(), requests);
    }

    @Test
    public void parseOnlineResultSkipsDisambiguationAndFollowsRedirects() {
        JSONObject response = json("{'query':{'redirects':[{'from':'Katelyn','to':'Caitlin'}],'pages':["
                + "{'ns':0,'title':'Katelyn','pageprops':{'disambiguation':''},'extract':'Katelyn is a given "
                + "name. It means pure.'},"
                + "{'ns':0,'title':'Katelyn (surname)','extract':'Katelyn is a surname. It comes from Irish.'},"
                + "{'ns':0,'title':'Caitlin','lastrevid':42,'extract':'Caitlin is a given name. It is the "
                + "Irish form of Cateline.'}]}}");
        NameEntry entry = NameRepository.parseOnlineResult("Katelyn", response);
        assertEquals("Katelyn", entry.name);
        assertTrue(entry.story.startsWith("The reference redirects “Katelyn” to “Caitlin”."));
        assertEquals("https://en.wikipedia.org/w/index.php?title=Caitlin&oldid=42", entry.source);
        JSONObject surnameOnly = json("{'query':{'pages':[{'ns':0,'title':'Quill (surname)','extract':"
                + "'Quill is a surname. It comes from Old English cwill.'},{'ns':0,'title':'Quill','extract':"
                + "'A quill is a feather pen.'}]}}");
        assertEquals("Surname origin reference", NameRepository.parseOnlineResult("Quill", surnameOnly).origin);
        assertNull(NameRepository.parseOnlineResult("Quill", json("{'query':{'pages':[{'ns':0,'title':"
                + "'Quill','extract':'A quill is a feather pen. It comes from Old English cwill.'}]}}")));
    }

    @Test
    public void parseDictionaryResultPrefersEnglishAndKeepsEachEtymologyToItsSection() {
        String html = "<h2>Dutch</h2><h3>Proper noun</h3><ol><li>A male given name from Dutch, meaning "
                + "bold.</li></ol><h2>English</h2><h3>Etymology</h3><p>From Old English cwill, a feather.</p>"
                + "<h3>Proper noun</h3><ol><li>A male given name.<ul><li>A quotation, derived from nothing.</li>"
                + "</ul></li></ol>";
        NameEntry entry = NameRepository.parseDictionaryResult("quill",
                json("{'parse':{'title':'Quill','revid':9,'text':" + JSONObject.quote(html) + "}}"));
        assertEquals("English: From Old English cwill, a feather.", entry.meaning);
        assertEquals("English name usage", entry.origin);
        assertEquals("https://en.wiktionary.org/w/index.php?title=Quill&oldid=9", entry.source);
        String numbered = html.replace("Etymology<", "Etymology 1<");
        assertNull(NameRepository.parseDictionaryResult("Quill",
                json("{'parse':{'title':'Quill','text':" + JSONObject.quote(numbered) + "}}")));
        assertNull(NameRepository.parseDictionaryResult("Quillon",
                json("{'parse':{'title':'Quill','text':" + JSONObject.quote(html) + "}}")));
    }
}
