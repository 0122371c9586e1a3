/*
 * One short test for each job that MainActivity offers, driven as a user does: type, tap buttons
 * found by their text, answer dialogs, and read the screen, the toast, the intent handed on, the
 * clipboard, the spoken text or the stored preferences. Robolectric stands in for the phone.
 */
package art.letscreate.nameorigins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static art.letscreate.nameorigins.NameRepositoryTest.json;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** An application whose assets can't be opened, so the name library fails to load. */
    public static class BrokenLibraryApp extends Application {
        /**
         * Static, so a test sets it before each start. The test that uses it clears it again at
         * its end.
         */
        static boolean broken = true;

        /**
         * While broken is true, every asset open fails, names.json included. Otherwise the normal
         * assets are returned.
         */
        @Override public AssetManager getAssets() {
            if (broken) throw new IllegalStateException("No assets");
            return super.getAssets();
        }
    }

    /** A phone without a working WebView: creating one throws, as Android does then. */
    @Implements(WebView.class)
    public static class NoWebView {
        /**
         * Replacing the Context constructor makes every new WebView(context) throw.
         */
        @Implementation
        protected void __constructor__(Context context) {
            throw new IllegalStateException("WebView provider unavailable");
        }
    }

    /**
     * Tests read settings and stored lists straight from this preference file, so its name must
     * match the one the app writes.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("name-roots", Context.MODE_PRIVATE);
    }

    private static AppScreen reveal(String name) {
        AppScreen screen = AppScreen.start();
        screen.type(name);
        screen.tap("Reveal the name");
        return screen;
    }

    /** Starts the app with a library whose online lookup answers through the client, and reveals the name. */
    private static AppScreen revealOnline(String name, NameRepository.ReferenceClient client) throws IOException {
        AppScreen screen = AppScreen.start();
        // The activity's private repository field is replaced after startup, with the bundled
        // names.json and the given client. The next reveal then goes online through that client
        // instead of the network.
        ReflectionHelpers.setField(screen.activity, "repository",
                new NameRepository(screen.activity.getAssets().open("names.json"), client));
        screen.type(name);
        screen.tap("Reveal the name");
        return screen;
    }

    @Test
    public void startShowsTheSearchScreenWithTheOfflineCount() {
        AppScreen screen = AppScreen.start();
        // The failure message lists the screen texts. 77 is the bundled count, and later tests
        // build on it: 78 after one addition, and 4 directory pages of 20.
        assertTrue(screen.texts().toString(), screen.shows("77 origins offline"));
        assertTrue(screen.shows("Try a name · 1 of 5"));
    }

    @Test
    @Config(application = BrokenLibraryApp.class)
    public void aLibraryThatCannotOpenOffersRetryAndCloseApp() {
        // The first start fails to load. Clearing the flag before Retry lets the second load
        // succeed.
        BrokenLibraryApp.broken = true;
        AppScreen screen = AppScreen.start();
        assertTrue(screen.shows("The offline name library could not open"));
        BrokenLibraryApp.broken = false;
        screen.tap("Retry");
        screen.waitFor("origins offline");
        BrokenLibraryApp.broken = true;
        // A fresh start with the flag set again fails once more, this time to test Close app.
        AppScreen failed = AppScreen.start();
        failed.tap("Close app");
        assertTrue(failed.activity.isFinishing());
        BrokenLibraryApp.broken = false;
    }

    @Test
    public void revealShowsTheNameWithItsRootsOriginAndPartyLine() {
        AppScreen screen = reveal("Maureen");
        assertTrue(screen.shows("MEANING & ROOTS"));
        // These texts come from the bundled entry for Maureen, so editing names.json changes what
        // this test expects.
        assertTrue(screen.shows("Little Mary: the English spelling of Irish Máirín"));
        assertTrue(screen.shows("Irish, from Hebrew via Latin"));
        assertTrue(screen.shows("“Maureen: little Mary in the name. Nothing little about the entrance.”"));
    }

    @Test
    public void theKeyboardSearchKeyRevealsAndBadInputIsTold() {
        AppScreen screen = AppScreen.start();
        // With the field empty, Reveal only shows a toast.
        screen.tap("Reveal the name");
        assertEquals("Enter or dictate a name first.", AppScreen.toast());
        // A slash makes the name invalid, and the toast given is the message that mentions the
        // 80-character limit.
        screen.type("a/b");
        screen.tap("Reveal the name");
        assertEquals("Please enter a name using up to 80 characters.", AppScreen.toast());
        screen.type("Emma");
        // Calling onEditorAction with IME_ACTION_SEARCH stands in for the keyboard's search key.
        // Idling the looper then lets the reveal run.
        screen.field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.shows("Whole or great"));
    }

    @Test
    public void shanOffersTheRelatedSpellingsAndKeepTypingGoesBack() {
        AppScreen screen = reveal("Shan");
        // The dialog offers the exact spelling first, then three related spellings, in this order.
        assertEquals(List.of("Search exactly “Shan”", "Sean · related Irish spelling",
                "Shaun · related Irish spelling", "Shawn · related Irish spelling"),
                List.of(shadowOf(AppScreen.dialog()).getItems()).stream().map(Object::toString).toList());
        // The negative button leaves the dialog and hands the field back for editing.
        AppScreen.press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(screen.shows("Edit the name, then tap Reveal."));
        // Revealing Shan again reopens the spellings dialog, so Shawn can be picked from it.
        screen.tap("Reveal the name");
        screen.choose("Shawn");
        assertTrue(screen.shows("Shawn"));
        assertTrue(screen.shows("God is gracious"));
    }

    @Test
    public void typingSuggestsUpToThreeNamesAndTappingOneOpensIt() {
        AppScreen screen = AppScreen.start();
        screen.type("Ma");
        // Suggestions are the texts ending in " · offline". Exactly three checks the cap on
        // suggestions.
        List<String> offered = screen.texts().stream().filter(text -> text.endsWith(" · offline")).toList();
        assertEquals(3, offered.size());
        screen.type("Maur");
        // Narrowing the field to Maur puts Maureen among the suggestions, and tapping it opens the
        // name.
        screen.tap("Maureen · offline");
        assertTrue(screen.shows("Little Mary"));
    }

    @Test
    public void theDirectoryPagesTwentyNamesAtATime() {
        AppScreen screen = AppScreen.start();
        // 77 names at 20 a page gives 4 pages: 20, 20, 20 and 17.
        screen.tap("Your directory · 77 names");
        assertTrue(screen.shows("Directory · 1 of 4"));
        assertTrue(screen.shows("Aaron · offline"));
        assertFalse(screen.shows("Florence · offline"));
        screen.tap("Next");
        assertTrue(screen.shows("Directory · 2 of 4"));
        assertTrue(screen.shows("Florence · offline"));
        screen.tap("Previous");
        assertTrue(screen.shows("Directory · 1 of 4"));
    }

    @Test
    public void everyExampleNameOpensOfflineThreeAPage() {
        AppScreen screen = AppScreen.start();
        // Fourteen example names, three a page, leave two on the fifth page. The order here must
        // match the order the app shows.
        String[][] pages = {{"Norman", "Maureen", "Lester"}, {"Steven", "Shaun", "Nick"},
                {"Vinny", "Emma", "Audrey"}, {"Oscar", "Linda", "Fran"}, {"Peggy", "Margaret"}};
        for (int page = 0; page < pages.length; page++) {
            assertTrue(screen.shows("Try a name · " + (page + 1) + " of 5"));
            for (String name : pages[page]) {
                // tap picks the first enabled button whose text starts with the name, so an
                // earlier button sharing that prefix would be tapped instead.
                screen.tap(name);
                assertTrue(name, screen.shows("MEANING & ROOTS"));
                // The name heading sits directly before MEANING & ROOTS in screen order, which
                // proves the tapped name is the one opened.
                assertEquals(name, screen.texts().get(screen.texts().indexOf("MEANING & ROOTS") - 1));
                screen.tap("Back to search");
            }
            // The last page has no further page, so More names is tapped only before it.
            if (page + 1 < pages.length) screen.tap("More names");
        }
        // From page 5, Previous names returns to page 4.
        screen.tap("Previous names");
        assertTrue(screen.shows("Try a name · 4 of 5"));
    }

    @Test
    public void surpriseMeOpensABundledName() {
        AppScreen screen = AppScreen.start();
        screen.tap("Surprise me");
        // The heading just before MEANING & ROOTS is the chosen name. A non-null find shows it is
        // in the library.
        String name = screen.texts().get(screen.texts().indexOf("MEANING & ROOTS") - 1);
        assertNotNull(ReflectionHelpers.<NameRepository>getField(screen.activity, "repository").find(name));
    }

    @Test
    public void aDictatedNameIsSearchedAndMissingDictationIsTold() {
        AppScreen screen = AppScreen.start();
        screen.tap("Say a name");
        // started() takes the next launched intent, so the dictation request is caught here rather
        // than run.
        Intent request = screen.started();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, request.getAction());
        // Spaces around the recognised text must not stop the lookup.
        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of(" Audrey ")));
        // receiveResult delivers the answer to the activity as a recogniser would.
        shadowOf(screen.activity).receiveResult(request, Activity.RESULT_OK, result);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.shows("Noble strength"));
        // Recreated while dictating, the result can come before the library has opened.
        Bundle state = new Bundle();
        // The saved state feeds a new activity whose startup is still running. The result then
        // arrives before the library has loaded.
        screen.controller.saveInstanceState(state);
        AppScreen reopened = AppScreen.opening(state);
        // onActivityResult is called directly, with the request code read from the private
        // VOICE_REQUEST field.
        ReflectionHelpers.callInstanceMethod(reopened.activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, ReflectionHelpers.<Integer>getStaticField(MainActivity.class, "VOICE_REQUEST")),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_OK),
                ReflectionHelpers.ClassParameter.from(Intent.class, new Intent().putStringArrayListExtra(
                        RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("Carys")))));
        // The name must still open once loading finishes, so the early result has to be held until
        // then.
        reopened.waitFor("MEANING & ROOTS");
        assertTrue(reopened.shows("Love, from Welsh"));
        // From here, starting an activity that nothing handles throws, which stands for a phone
        // without dictation.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // The test returns to the Search tab first, since Say a name is tapped there.
        screen.tap("Search");
        screen.tap("Say a name");
        assertEquals("Dictation is unavailable on this phone. You can type the name.", AppScreen.toast());
    }

    @Test
    public void anOnlineFindOpensJoinsTheDirectoryAndOpensOfflineNextTime() throws IOException {
        AtomicInteger requests = new AtomicInteger();
        AppScreen screen = revealOnline("Bronwen", (endpoint, query, control) -> {
            requests.incrementAndGet();
            // Only the extracts query gets an article; any other query gets an empty object.
            return json(query.contains("prop=extracts") ? "{'query':{'pages':[{'ns':0,"
                    + "'title':'Bronwen (given name)','lastrevid':7,'extract':'Bronwen is a Welsh feminine "
                    + "given name. It comes from the Welsh words bron, breast, and gwen, white.'}]}}" : "{}");
        });
        screen.waitFor("MEANING & ROOTS");
        assertTrue(screen.shows("It comes from the Welsh words bron, breast, and gwen, white."));
        assertEquals("Added to your name directory. Ready offline next time.", AppScreen.toast());
        // A single request shows the client was asked only once for this name.
        assertEquals(1, requests.get());
        AppScreen restarted = AppScreen.start();
        // A fresh start reads the saved directory, so 77 becomes 78.
        assertTrue(restarted.shows("Your directory · 78 names"));
        restarted.type("Bronwen");
        restarted.tap("Reveal the name");
        // The restarted app uses its own repository rather than the counting client, so this text
        // comes from the saved addition.
        assertTrue(restarted.shows("It comes from the Welsh words"));
    }

    @Test
    public void noClearReferenceOpensTheWiderSearchInTheApp() throws IOException {
        AppScreen screen = revealOnline("Quillon", (endpoint, query, control) ->
                json("{'query':{'pages':[{'title':'Quillon','missing':true}]}}"));
        screen.waitFor("Sources for “Quillon”");
        assertTrue(screen.shows("No clear reference yet."));
        // The wider search loads DuckDuckGo's HTML page with the query in q.
        assertTrue(screen.webAddress().startsWith("https://html.duckduckgo.com/html/?q="));
    }

    @Test
    public void anUnreachableReferenceOffersTheWebAndARetry() {
        // This reveal uses the app's own repository. The test expects its online lookup not to
        // reach the reference here, so it ends at the retry screen.
        AppScreen screen = reveal("Quillon");
        screen.waitFor("Try reference lookup again");
        assertTrue(screen.shows("The online reference for “Quillon” could not be reached."));
        screen.tap("Search web here for “Quillon”");
        assertTrue(screen.shows("Sources for “Quillon”"));
    }

    @Test
    public void aSearchShowsProgressCanBeCancelledAndHasATimeLimit() throws IOException {
        AppScreen screen = revealOnline("Quillon", (endpoint, query, control) -> {
            // The client blocks until the search is cancelled, sleeping 5 ms between checks. An
            // interrupt also ends the wait.
            while (!control.isCancelled()) {
                try { Thread.sleep(5); } catch (InterruptedException e) { break; }
            }
            // Either way the client throws InterruptedIOException, as a broken-off request would.
            throw new InterruptedIOException("Search cancelled.");
        });
        screen.waitFor("Checking Wikipedia for “Quillon”");
        // The texts are the failure message, which shows what did appear.
        assertTrue(screen.texts().toString(), screen.shows("Looking online…"));
        screen.tap("Cancel search");
        assertTrue(screen.shows("Ready to try this name again, or type another."));
        screen.tap("Reveal the name");
        // Advancing the main looper's clock by 21 seconds runs anything posted for that span, so
        // the search's time limit fires without a real wait. The client then stays blocked until
        // the search is cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertTrue(screen.shows("The reference search took too long."));
        assertTrue(screen.shows("Try reference lookup again"));
    }

    @Test
    public void anotherLineCyclesThePartyLinesAndNextNameStartsOver() {
        AppScreen screen = reveal("Peggy");
        String first = "“Peggy: a pearl at the root. Try not to peg me down.”";
        assertTrue(screen.texts().toString(), screen.shows(first));
        screen.tap("Another line");
        // The second tap brings the first line back, so Peggy's lines cycle with length two.
        assertFalse(screen.shows(first));
        screen.tap("Another line");
        assertTrue(screen.shows(first));
        screen.tap("Next name");
        // Next name clears the way for a new search and returns to the Search tab.
        assertTrue(screen.shows("Type the next name"));
        assertTrue(screen.shows("Search a name"));
    }

    @Test
    public void aFavouriteIsListedUnderFavouritesAndOpensFromThere() {
        AppScreen screen = reveal("Margaret");
        screen.tap("Favourite");
        assertEquals("Added to favourites.", AppScreen.toast());
        screen.tap("Favourites");
        // Favourites entries join the name and its meaning with a dot between two spaces on each
        // side.
        screen.tap("Margaret  ·  Pearl");
        // Opened from favourites, the back button names favourites as where it returns.
        assertTrue(screen.shows("Back to favourites"));
        screen.tap("Unfavourite");
        screen.tap("Favourites");
        // Unfavourite removed the only entry, so the list shows its empty hint.
        assertTrue(screen.shows("Reveal a name, then tap Favourite."));
    }

    @Test
    public void readAloudReadsTheNameAtTheChosenSpeedAndStops() {
        // Stored before start, speed choice 2 must reach the engine as 120 in its rate parameter.
        prefs().edit().putInt("rate", 2).apply();
        AppScreen screen = reveal("Emma");
        // UK English is made available so the voice passes the language check.
        // aVoiceWithoutEnglishIsTold leaves it out.
        ShadowTextToSpeech.addLanguageAvailability(Locale.UK);
        screen.tap("Read aloud");
        screen.waitFor("Preparing voice… Stop");
        TextToSpeech engine = waitForEngine();
        // The shadow engine does not initialise by itself, so onInit is called directly.
        shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Up to 500 rounds are allowed, each idling the looper until either button label shows, so
        // speech posted in chunks can reach the engine.
        for (int tries = 0; tries < 500 && shadowOf(engine).getLastSpokenText() == null; tries++) {
            screen.waitFor("Read aloud", "Stop reading");
        }
        assertTrue(shadowOf(engine).getLastSpokenText().startsWith("Emma. Whole or great"));
        // The rate is read from the engine's private mParams bundle.
        assertEquals(120, ReflectionHelpers.<Bundle>getField(engine, "mParams").getInt("rate"));
        // The stand-in engine finishes each utterance by itself, and its last chunk resets the button.
        screen.waitFor("Read aloud");
        // The button is clicked without idling the looper, so the screen is read before any queued
        // work runs.
        screen.button("Read aloud").performClick();
        assertTrue(screen.shows("Stop reading"));
        // The id follows the form the test expects the activity to give its last chunk: the
        // current speechSession, chunk 0, and last. An error on it must reset the button and show
        // a toast.
        shadowOf(engine).getUtteranceProgressListener().onError("speech-" + screen.activity.speechSession + "-0-last");
        screen.waitFor("Read aloud");
        assertEquals("Your phone could not read this aloud.", AppScreen.toast());
    }

    @Test
    public void aVoiceWithoutEnglishIsTold() {
        AppScreen screen = reveal("Emma");
        screen.tap("Read aloud");
        screen.waitFor("Preparing voice… Stop");
        // With no language made available, initialising succeeds but the English voice check
        // fails.
        shadowOf(waitForEngine()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        screen.waitFor("Read aloud");
        assertTrue(AppScreen.toast().startsWith("The phone’s English reading voice is unavailable."));
    }

    private static TextToSpeech waitForEngine() {
        // The engine may be created off the main thread, so this polls up to 500 times at 10 ms,
        // about 5 seconds, and returns null if none appears.
        for (int tries = 0; tries < 500 && ShadowTextToSpeech.getLastTextToSpeechInstance() == null; tries++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        return ShadowTextToSpeech.getLastTextToSpeechInstance();
    }

    @Test
    public void exploringShowsPlayConnectionsSourcesAndSharing() {
        AppScreen screen = reveal("Maureen");
        screen.tap("Explore this name");
        assertTrue(screen.shows("Nuances & name play"));
        assertTrue(screen.shows("WORDPLAY · CREATIVE, NOT ETYMOLOGY"));
        assertTrue(screen.shows("Maureen O'Hara"));
        assertTrue(screen.shows("Maureen spread from Ireland"));
        screen.tap("Copy line");
        ClipboardManager clipboard = (ClipboardManager) screen.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard holds the name, a colon, then the party line without its curly quotes,
        // which itself starts with the name.
        assertEquals("Maureen: Maureen: little Mary in the name. Nothing little about the entrance.",
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        screen.tap("Share the name");
        // Shared text starts with the name, a newline and its meaning.
        assertTrue(screen.started().getStringExtra(Intent.EXTRA_TEXT).startsWith("Maureen\nLittle Mary"));
        screen.tap("Explore Mary");
        // Exploring a related name opens that name's own roots, and the back button names the name
        // left behind.
        assertTrue(screen.shows("Unsettled in its oldest meaning"));
        screen.tap("Back to Maureen");
        assertTrue(screen.shows("Little Mary"));
        // Going back keeps the exploration open.
        assertTrue(screen.shows("Close exploration"));
        screen.tap("Open the source");
        // The source opens in the in-app viewer at its exact address.
        assertEquals("https://www.behindthename.com/name/maureen", screen.webAddress());
        screen.tap("Back to name");
        screen.tap("Explore this name");
        screen.tap("Search more here");
        // Search more here loads an address carrying the name.
        assertTrue(screen.webAddress().contains("Maureen"));
    }

    @Test
    public void findTheRootsHereSearchesANameWithoutEstablishedRoots() throws IOException {
        AppScreen screen = revealOnline("Quillon", (endpoint, query, control) ->
                json(query.contains("prop=extracts") ? "{'query':{'pages':[{'ns':0,'title':'Quillon','extract':"
                        + "'Quillon is a given name. Its origin is not recorded.'}]}}" : "{}"));
        screen.waitFor("ROOTS NOT ESTABLISHED YET");
        screen.tap("Find the roots here");
        assertTrue(screen.shows("This reference did not establish the roots."));
        assertTrue(screen.webAddress().contains("Quillon"));
    }

    @Test
    public void theReferenceViewerStopsReloadsAndOffersSearchOptions() {
        AppScreen screen = reveal("Linda");
        screen.tap("Explore this name");
        screen.tap("Open the source");
        assertTrue(screen.shows("Sources for “Linda”"));
        screen.tap("Stop loading");
        assertTrue(screen.shows("Stopped. Reload, choose Search options, or tap Next name."));
        screen.tap("Reload");
        // Reload asks the WebView to reload exactly once.
        assertEquals(1, shadowOf(screen.webView()).getReloadInvocations());
        screen.tap("Search options");
        screen.choose("Search Google");
        // Each search option loads its own engine or dictionary in the same viewer.
        assertTrue(screen.webAddress().startsWith("https://www.google.com/search?q="));
        screen.tap("Search options");
        screen.choose("Look in Wiktionary");
        assertEquals("https://en.wiktionary.org/wiki/Linda", screen.webAddress());
        screen.tap("Search options");
        screen.choose("Search DuckDuckGo");
        assertTrue(screen.webAddress().startsWith("https://html.duckduckgo.com/"));
        screen.tap("Search options");
        screen.choose("Return to name");
        // Return to name leaves the viewer for Linda's entry.
        assertTrue(screen.shows("Pretty or beautiful"));
        screen.tap("Open the source");
        screen.tap("Search options");
        // Trying the lookup again for a bundled name ends on the same entry.
        screen.choose("Try origin lookup again");
        assertTrue(screen.shows("Pretty or beautiful"));
    }

    @Test
    public void aResearchedNoteIsCheckedAddedToTheDirectoryAndOpened() {
        AppScreen screen = AppScreen.start();
        screen.type("Quillon");
        // The web search runs on the typed name without revealing it first.
        screen.tap("Search web inside Name Roots");
        screen.tap("Search options");
        screen.choose("Save a researched note");
        // The fields are filled in screen order: name, meaning, origin, source link. An http link
        // is rejected.
        screen.fillDialog("Quillon", "Sword guard", "French", "http://example.org");
        AppScreen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Add a name, meaning, origin and a full HTTPS source link.", AppScreen.toast());
        // After a rejection the dialog stays open, so the entries can be corrected.
        assertTrue(AppScreen.dialog().isShowing());
        screen.fillDialog("Quillon", "Sword guard", "French", "https://example.org/quillon");
        AppScreen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Added to your directory.", AppScreen.toast());
        assertTrue(screen.shows("Sword guard"));
        screen.tap("Back to search");
        // The note joins the directory, taking it from 77 to 78.
        assertTrue(screen.shows("Your directory · 78 names"));
    }

    @Test
    public void accessSettingsAreKeptAndAdditionsAndFavouritesCanBeRemoved() {
        AppScreen screen = reveal("Emma");
        screen.tap("Favourite");
        screen.tap("Access");
        // Each toggle is written to preferences at once, before leaving the Access screen.
        screen.tap("Text size: Standard");
        screen.tap("Strong contrast: Off");
        assertTrue(prefs().getBoolean("bigger", false));
        assertTrue(prefs().getBoolean("contrast", false));
        screen.tap("Reading speed: Natural");
        // Item 0 of the speed dialog is Slower.
        shadowOf(AppScreen.dialog()).clickOnItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.shows("Reading speed: Slower"));
        assertTrue(screen.shows("77 name origins bundled"));
        screen.tap("Remove your downloaded additions");
        AppScreen.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Your additions were removed. Bundled names remain.", AppScreen.toast());
        // Removing additions stores an empty JSON list under directory, while bundled names stay.
        assertEquals("[]", prefs().getString("directory", null));
        screen.tap("Delete all saved names");
        AppScreen.press(AlertDialog.BUTTON_POSITIVE);
        // Deleting saved names stores an empty JSON list under saved.
        assertEquals("[]", prefs().getString("saved", null));
    }

    @Test
    public void shareThisFreeAppHandsOnTheInstallerAddress() {
        AppScreen screen = AppScreen.start();
        screen.tap("Share this free app");
        Intent share = screen.started();
        // The stream handed on is the provider's installer address, typed as an APK.
        assertEquals(Uri.parse(InstallerShareProvider.URI), share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertEquals(InstallerShareProvider.MIME_TYPE, share.getType());
        // The read grant lets the receiving app open that address.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backUnwindsTheScreenAndTheSearchTabStartsOver() {
        AppScreen screen = reveal("Oscar");
        screen.tap("Explore this name");
        // Back unwinds one screen at a time: from exploration to the name, then to search.
        screen.activity.onBackPressed();
        assertTrue(screen.shows("Explore this name"));
        screen.activity.onBackPressed();
        assertTrue(screen.shows("Search a name"));
        // With the field still holding Oscar, Reveal opens it again, and Back to search returns.
        screen.tap("Reveal the name");
        screen.tap("Back to search");
        assertTrue(screen.shows("Search a name"));
        screen.tap("Norman");
        // After an example name opens, the Search tab starts over with an empty prompt instead of
        // the last name.
        screen.tap("Search");
        assertTrue(screen.shows("Type the next name"));
        assertFalse(screen.activity.isFinishing());
        // On the Search screen, Back finishes the activity.
        screen.activity.onBackPressed();
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void theScreenSurvivesRecreationAndSavedDataARestart() {
        AppScreen screen = reveal("Audrey");
        screen.tap("Explore this name");
        screen.tap("Favourite");
        // Recreation must keep both the revealed name and the open exploration.
        screen.recreate();
        assertTrue(screen.shows("Audrey"));
        assertTrue(screen.shows("Close exploration"));
        screen.tap("Access");
        screen.tap("Strong contrast: Off");
        // A fresh start reads the stored contrast setting and favourite.
        AppScreen restarted = AppScreen.start();
        restarted.tap("Access");
        assertTrue(restarted.shows("Strong contrast: On"));
        restarted.tap("Favourites");
        assertTrue(restarted.shows("Audrey  ·  Noble strength"));
    }

    @Test
    public void searchWebInsideNameRootsOpensTheTypedName() {
        AppScreen screen = AppScreen.start();
        screen.tap("Search web inside Name Roots");
        assertEquals("Type or say a name first, then search its sources.", AppScreen.toast());
        screen.type("Quillon");
        screen.tap("Search web inside Name Roots");
        assertTrue(screen.shows("Sources for “Quillon”"));
        // The quoted name and search words are encoded into q.
        assertEquals("https://html.duckduckgo.com/html/?q=" + Uri.encode("\"Quillon\" name origin meaning etymology"),
                screen.webAddress());
    }

    @Test
    @Config(shadows = NoWebView.class)
    public void withoutAWebViewTheReferenceOpensInObisFirst() {
        AppScreen screen = AppScreen.start();
        screen.type("Quillon");
        screen.tap("Search web inside Name Roots");
        // With no WebView, Obis is tried first, and Robolectric lets that launch succeed.
        Intent opened = screen.started();
        assertEquals(BrowserSearch.OBIS_PACKAGE, opened.getPackage());
        assertEquals("https://html.duckduckgo.com/html/?q=" + Uri.encode("\"Quillon\" name origin meaning etymology"),
                opened.getDataString());
        // The screen tells the user why the page left the app.
        assertTrue(screen.shows("The phone’s web viewer is unavailable, so this page opened in Obis."));
    }
}
