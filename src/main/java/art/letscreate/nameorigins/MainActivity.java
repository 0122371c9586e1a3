/*
 * Runs the whole name-origin app as one activity that builds every view in code. Startup reads
 * favourites and the cached directory from shared preferences on a worker thread, then creates the
 * repository and hands both to the main thread. From then on `render()` throws away the view tree
 * and rebuilds it from fields such as `tab`, `current`, `referenceUrl` and `loading`. Lookups,
 * voice preparation and startup run on a two-thread executor and post back to the main thread,
 * where generation or session counters drop answers from cancelled or replaced work. Source pages
 * open in a restricted in-app WebView, and lifecycle callbacks stop speech, lookups and page
 * loads.
 */
package art.letscreate.nameorigins;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Every user action changes a few fields and then calls render(), or patches views still on
 * screen. Any view field may therefore point at a view from an older tree, or be null, when an
 * asynchronous callback reaches it.
 */
public class MainActivity extends Activity {
    /**
     * Request code that lets onActivityResult pick out the dictation result from any other result
     * returned to this activity.
     */
    private static final int VOICE_REQUEST = 501;
    /**
     * Quick-pick names shown three per page by renderExamples. With fourteen entries that gives
     * five pages, and the last page holds two buttons.
     */
    private static final String[] FAMILY_EXAMPLES = {
            "Norman", "Maureen", "Lester", "Steven", "Shaun", "Nick", "Vinny",
            "Emma", "Audrey", "Oscar", "Linda", "Fran", "Peggy", "Margaret"};

    /**
     * Startup, network lookups and voice setup all share these two threads, so a voice engine can
     * be prepared while a lookup is still waiting. onDestroy calls shutdownNow, which interrupts
     * whatever is still running.
     */
    private final ExecutorService worker = Executors.newFixedThreadPool(2);
    /**
     * Main-thread handler for every timeout and for posting worker results to views. Timeouts are
     * removed by reference when the work they guard finishes first.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Favourites keyed by normalized name. The LinkedHashMap keeps insertion order, so the
     * Favourites tab lists names in the order they were added.
     */
    private final Map<String, NameEntry> saved = new LinkedHashMap<>();
    /**
     * Online finds and researched notes keyed by normalized name. One online find can sit under
     * two keys, the typed spelling and the spelling the reference returned.
     */
    private final Map<String, NameEntry> cache = new LinkedHashMap<>();

    /**
     * Zero-based page of FAMILY_EXAMPLES. renderExamples clamps it, so a restored value that is
     * out of range still shows a valid page.
     */
    private int examplePage;
    /**
     * Stays null until startup commits on the main thread. render, onSaveInstanceState and
     * onBackPressed test it to tell whether the library has opened yet.
     */
    private NameRepository repository;
    private SharedPreferences prefs;
    private Button backButton;

    private LinearLayout root;
    private LinearLayout content;
    private LinearLayout list;
    private LinearLayout directoryList;
    private LinearLayout examplesHost;
    private LinearLayout nav;
    private LinearLayout headerActions;
    private LinearLayout errorOptions;
    private ScrollView searchScroll;
    private EditText query;
    private TextView status;
    private TextView activityStatus;
    private Button browseButton;
    private Button findButton;
    private Button readButton;
    /**
     * Engine adopted from a VoiceAttempt only after it has initialised and accepted the UK locale.
     * It is reused for later readings until onDestroy, or a stop that throws, shuts it down.
     */
    TextToSpeech speech;
    /**
     * True once an adopted engine exists. It is cleared when stop() throws, so the next Read aloud
     * tap builds a new engine.
     */
    private boolean speechReady;
    /**
     * True while a VoiceAttempt is initialising or configuring. toggleSpeech treats a tap in this
     * state as Stop.
     */
    private boolean speechPreparing;
    /**
     * Incremented by every stopSpeech and every readCurrent. Utterance ids embed the value, so
     * progress callbacks from an older reading fail the prefix check and are ignored.
     */
    volatile int speechSession;
    private Runnable voiceTimeout;
    /**
     * The attempt currently being prepared. voiceCurrent requires the callback's attempt to be
     * this same object.
     */
    private VoiceAttempt voiceAttempt;
    /**
     * True from submitting a network lookup until finishLookup runs. Back, typing, tab switches
     * and onStop all check it to decide whether they must cancel a search first.
     */
    private boolean loading;
    private NameRepository.LookupControl lookupControl;
    private Runnable lookupTimeout;
    /**
     * Future of the running lookup. cancelLookup cancels it with interruption.
     */
    private Future<?> lookupTask;
    /**
     * The entry shown on the detail screen. Null means one of the three tab screens is shown
     * instead.
     */
    private NameEntry current;
    /**
     * Short header notice, while searchMessage is the longer status text under the search field.
     * Both outlive re-renders and are written to the saved instance state.
     */
    private String searchNotice = "";
    private String searchMessage = "";
    /**
     * Copy of the saved instance state, applied by restoreScreen only after the asynchronous
     * startup succeeds.
     */
    private Bundle startupRestore;
    private boolean startupLoading;
    /**
     * Incremented by each startup attempt and each cancellation. A worker callback whose captured
     * launch no longer matches does nothing.
     */
    private int startupGeneration;
    private Runnable startupTimeout;
    private Future<?> startupTask;
    private TextView startupStatus;
    /**
     * One of "Search", "Saved" or "Access". render uses it only when no detail entry or reference
     * page is open.
     */
    private String tab = "Search";
    /**
     * The tab that opened the current detail entry. Back returns there.
     */
    private String returnTab = "Search";
    private String lastQuery = "";
    /** A name dictated before startup committed, searched once it does. */
    private String dictatedQuery;
    /**
     * Lookup generation. cancelLookup increments it, so a result from a superseded search is
     * dropped on arrival.
     */
    private int generation;
    /**
     * Index of the party line on show. partyLine takes it modulo the number of lines, so any value
     * stays usable.
     */
    private int jokeIndex;
    /**
     * detailsOpen and nuanceOpen are always set together. readCurrent reads nuanceOpen for the
     * wordplay section and detailsOpen for the connections and story.
     */
    private boolean detailsOpen;
    private boolean speaking;

    private boolean bigger;
    private boolean contrast;
    private boolean nuanceOpen;
    /**
     * Stack of entries the user left through an Explore button. Back pops the newest one, and
     * exploreConnection keeps at most twelve.
     */
    private final List<NameEntry> connectionTrail = new ArrayList<>();

    private WebView referenceView;
    private TextView referenceStatus;
    private Button webStop;
    /**
     * Non-null means the web reference screen is shown. onPageStarted updates it, so a recreated
     * activity reopens the last page that began loading.
     */
    private String referenceUrl;
    /**
     * Name shown above the web page and used by the Search options dialog. openUrl sets it only on
     * entering the reference screen, so later navigations keep the original name.
     */
    private String referenceName = "";
    private String referenceMessage = "";
    private Runnable webTimeout;
    /**
     * Set first thing in onDestroy. Posted callbacks check it before they touch views or state.
     */
    boolean destroyed;
    /**
     * True between onResume and onPause. Speech starts and continues only while it is true.
     */
    private boolean resumed;

    /**
     * Palette recomputed by colors() on every render, so a contrast change takes effect on the
     * next rebuild.
     */
    private int bg, paper, ink, muted, accent, line;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);

        // A copy is kept so the saved screen state can still be applied after the asynchronous
        // startup finishes. onSaveInstanceState hands it back if the activity is recreated again
        // before then.
        startupRestore = state == null ? null : new Bundle(state);
        beginStartup();
    }

    private void beginStartup() {
        // Cancelling first increments the generation, so the launch number taken next is always
        // newer than any task still in flight.
        cancelStartup();
        final int launch = ++startupGeneration;
        startupLoading = true;
        renderStartup("Opening your saved names and offline directory…", false);

        // The timeout acts only if this same launch is still loading. If startup has finished,
        // been retried or been cancelled, the check returns at once.
        startupTimeout = () -> {
            if (destroyed || launch != startupGeneration || !startupLoading) return;
            cancelStartup();
            renderStartup("Your name library took too long to open. Tap Retry, or close the app and try again.", true);
        };
        // Twenty-second limit on the whole startup, covering the preference reads and the
        // repository construction.
        ui.postDelayed(startupTimeout, 20000);

        // All disk reads and repository construction happen here, off the main thread. Nothing is
        // assigned to activity fields until the final posted block.
        startupTask = worker.submit(() -> {
            try {
                SharedPreferences nextPreferences = getSharedPreferences("name-roots", MODE_PRIVATE);
                Map<String, NameEntry> nextSaved = new LinkedHashMap<>();
                Map<String, NameEntry> nextCache = new LinkedHashMap<>();
                // "cache" entries are loaded first and "directory" entries with the same key
                // replace them. This class writes the directory only under "directory", and only
                // removes "cache".
                readEntries(nextPreferences, "saved", nextSaved);
                readEntries(nextPreferences, "cache", nextCache);
                readEntries(nextPreferences, "directory", nextCache);
                // cancelStartup cancels this task with interruption. A cancelled task stops here
                // before posting anything.
                if (Thread.currentThread().isInterrupted()) return;

                // Progress update for the still-visible startup screen. It is skipped if a newer
                // launch has replaced this one.
                runOnUiThread(() -> {
                    if (destroyed || launch != startupGeneration) return;
                    if (startupStatus != null) {
                        startupStatus.setText("Preparing your offline names and search suggestions…");
                    }
                });
                // The repository is built on the worker, so any slow loading it does keeps the
                // main thread free.
                NameRepository nextRepository = new NameRepository(getApplicationContext());
                boolean nextContrast = nextPreferences.getBoolean("contrast", false);
                boolean nextBigger = nextPreferences.getBoolean("bigger", false);
                String nextQuery = nextPreferences.getString("lastQuery", "");

                // Commit step: every loaded value is swapped in together on the main thread, and
                // only for the launch that is still current.
                runOnUiThread(() -> {
                    if (destroyed || isFinishing() || launch != startupGeneration) return;
                    clearStartupTimeout();
                    startupTask = null;
                    startupLoading = false;
                    prefs = nextPreferences;
                    repository = nextRepository;
                    saved.clear();
                    saved.putAll(nextSaved);
                    cache.clear();
                    cache.putAll(nextCache);
                    contrast = nextContrast;
                    bigger = nextBigger;
                    lastQuery = nextQuery;
                    // The saved screen state is applied only after the maps and preferences are in
                    // place. restoreScreen can then build on what was just loaded.
                    restoreScreen(startupRestore);
                    startupRestore = null;
                    // A name dictated during startup opens a fresh search screen, as it does later.
                    if (dictatedQuery != null) { current = null; tab = "Search"; lastQuery = dictatedQuery; }
                    // A restored entry is replaced by the repository's entry for the same spelling
                    // when one exists, so bundled data takes precedence over the copy in the saved
                    // state.
                    if (current != null) {
                        NameEntry existing = repository.findForSpelling(current.name);
                        if (existing != null) current = existing;
                    }
                    render();
                    if (dictatedQuery != null) { dictatedQuery = null; lookup(); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (destroyed || isFinishing() || launch != startupGeneration) return;
                    clearStartupTimeout();
                    startupTask = null;
                    startupLoading = false;
                    renderStartup("The offline name library could not open. Your saved names have not been changed. Tap Retry to try again.", true);
                });
            }
        });
    }

    /**
     * Reads the keys written by onSaveInstanceState, with defaults for any that are missing. A
     * null bundle means a fresh launch, and the values loaded from preferences stay as they are.
     */
    private void restoreScreen(Bundle state) {
        if (state == null) return;
        lastQuery = state.getString("query", lastQuery);
        tab = state.getString("tab", "Search");
        returnTab = state.getString("returnTab", "Search");
        jokeIndex = state.getInt("jokeIndex", 0);
        examplePage = state.getInt("examplePage", 0);
        // The details flag counts as open if either of the two saved flags is set. Both fields
        // then receive the same value.
        detailsOpen = state.getBoolean("detailsOpen", false) || state.getBoolean("nuanceOpen", false);
        nuanceOpen = detailsOpen;
        referenceUrl = state.getString("referenceUrl");
        // Falls back to the last query when no reference name was saved.
        referenceName = state.getString("referenceName", lastQuery);
        searchMessage = state.getString("searchMessage", "");
        searchNotice = state.getString("searchNotice", "");
        try {
            // An entry that fails to parse is dropped, and the screen opens without a detail view.
            String currentJson = state.getString("current");
            if (currentJson != null) current = NameEntry.fromJson(new JSONObject(currentJson));
        } catch (Exception ignored) {
            current = null;
        }
        try {
            // The trail is all or nothing: if any element fails to parse, the whole list is
            // cleared.
            JSONArray trail = new JSONArray(state.getString("connectionTrail", "[]"));
            for (int index = 0; index < trail.length(); index++) {
                connectionTrail.add(NameEntry.fromJson(trail.getJSONObject(index)));
            }
        } catch (Exception ignored) {
            connectionTrail.clear();
        }
    }

    private void clearStartupTimeout() {
        if (startupTimeout != null) ui.removeCallbacks(startupTimeout);
        startupTimeout = null;
    }

    /**
     * Incrementing the generation first makes any callback already posted by the old task see a
     * mismatch and do nothing.
     */
    private void cancelStartup() {
        startupGeneration++;
        clearStartupTimeout();
        startupLoading = false;
        if (startupTask != null) startupTask.cancel(true);
        startupTask = null;
    }

    /**
     * Builds a minimal screen that needs neither the repository nor any loaded data. recovery
     * swaps the spinner for a Retry button.
     */
    private void renderStartup(String message, boolean recovery) {
        colors();
        LinearLayout screen = column();
        screen.setBackgroundColor(bg);
        // From API 35 the window draws edge to edge, so the screen pads itself by the system-bar
        // and display-cutout insets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            screen.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsets;
            });
        }

        ScrollView scroller = new ScrollView(this);
        scroller.setFillViewport(true);
        LinearLayout body = column();
        body.setPadding(dp(24), dp(30), dp(24), dp(24));
        body.addView(iconText("Quince", 27, accent, true, ActionIcon.Kind.PEAR));
        addGap(body, 4);
        body.addView(text("Name Roots · A Quince world", 16, muted, false));
        addGap(body, 18);
        body.addView(text(recovery ? "Let’s try that again" : "Opening your name library", 23, ink, true));
        addGap(body, 12);
        startupStatus = text(message, 18, ink, false);
        startupStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        body.addView(startupStatus);
        if (!recovery) {
            addGap(body, 14);
            ProgressBar spinner = new ProgressBar(this);
            spinner.setContentDescription("Opening the offline name library");
            body.addView(spinner, new LinearLayout.LayoutParams(dp(48), dp(48)));
        }
        addGap(body, 20);
        if (recovery) {
            // Retry calls beginStartup, which cancels any previous attempt before it starts a new
            // launch.
            body.addView(button("Retry", this::beginStartup, true));
            addGap(body, 8);
        }
        body.addView(button("Close app", () -> {
            cancelStartup();
            finish();
        }, false));
        scroller.addView(body);
        screen.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        setContentView(screen);
    }

    /**
     * Each colour depends only on the contrast flag. paper stays white in both modes.
     */
    private void colors() {
        bg = contrast ? Color.WHITE : Color.parseColor("#f7f3e9");
        paper = Color.WHITE;
        ink = contrast ? Color.BLACK : Color.parseColor("#272d2a");
        muted = contrast ? Color.parseColor("#222222") : Color.parseColor("#555e56");
        accent = contrast ? Color.parseColor("#421531") : Color.parseColor("#69364a");
        line = contrast ? Color.BLACK : Color.parseColor("#d4d8cc");
    }

    /**
     * Rebuilds the whole screen from state. Call it after changing tab, current, referenceUrl or
     * the display settings.
     */
    private void render() {
        // Before startup commits there is nothing to render. The startup screen offers Retry only
        // when no startup is still running.
        if (repository == null) {
            renderStartup("Your name library is still opening. Retry if it could not finish.",
                    !startupLoading);
            return;
        }
        // The old WebView is destroyed, and fields that point at old views are set to null.
        // Helpers that check those fields then skip views no longer on screen.
        releaseWebView();
        query = null;
        status = null;
        list = null;
        directoryList = null;
        cancelButton = null;
        searchScroll = null;
        colors();
        readButton = null;
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(bg);
        // On API 35 and later the bottom padding also covers the on-screen keyboard, so the search
        // field and nav bar stay above it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            root.setOnApplyWindowInsetsListener((view, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                Insets keyboard = windowInsets.getInsets(WindowInsets.Type.ime());
                view.setPadding(insets.left, insets.top, insets.right,
                        Math.max(insets.bottom, keyboard.bottom));
                return windowInsets;
            });
        }

        LinearLayout header = column();
        header.setPadding(dp(22), dp(14), dp(22), dp(10));
        LinearLayout title = new LinearLayout(this);
        title.setGravity(Gravity.CENTER_VERTICAL);
        title.addView(iconText("Quince", 20, accent, true, ActionIcon.Kind.PEAR),
                new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        title.addView(text("0.4.4 · free", 12, muted, false));
        header.addView(title);
        addGap(header, 3);
        header.addView(text("Name Roots · A Quince world", 13, muted, false));

        addGap(header, 6);
        // Assigned inline so lookup and finishLookup can later relabel the same button between
        // "Cancel search" and the back destination.
        headerActions = buttonRow(
                backButton = button(backDestinationLabel(), this::backToDestination, false),
                button("Next name", this::nextName, true));
        updateHeaderActions();
        header.addView(headerActions);

        activityStatus = text(searchNotice, 15, accent, true);
        activityStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // The header notice is visible only on the plain Search tab, with no detail entry, no web
        // page and a non-empty notice. searchFeedback applies the same rule.
        activityStatus.setVisibility(current == null && referenceUrl == null
                && "Search".equals(tab) && !searchNotice.isEmpty() ? View.VISIBLE : View.GONE);
        header.addView(activityStatus);
        root.addView(header);

        content = column();
        content.setPadding(dp(20), dp(10), dp(20), dp(14));
        // The reference screen puts content straight into the weighted slot without a ScrollView,
        // so the WebView added later can fill the remaining height.
        if (referenceUrl != null) {
            root.addView(content, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            renderReference();
        } else {
            ScrollView scroller = new ScrollView(this);
            scroller.setFillViewport(true);
            scroller.addView(content);
            searchScroll = scroller;
            root.addView(scroller, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            // A detail entry takes precedence over the tab choice. The Saved and Access tabs come
            // next, and anything else falls back to Search.
            if (current != null) renderDetail();
            else if ("Saved".equals(tab)) renderSaved();
            else if ("Access".equals(tab)) renderAccess();
            else renderSearch();
        }

        nav = new LinearLayout(this);
        nav.setPadding(dp(12), dp(6), dp(12), dp(8));
        nav.setBackgroundColor(paper);
        for (String item : new String[]{"Search", "Saved", "Access"}) {
            // The "Saved" tab is labelled Favourites. The button for the active tab is drawn as
            // the filled primary style.
            Button navButton = button(item.equals("Saved") ? "Favourites" : item,
                    () -> switchTab(item), item.equals(tab));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(dp(3), 0, dp(3), 0);
            nav.addView(navButton, params);
        }
        root.addView(nav);
        setContentView(root);
        // Loading starts after setContentView, because renderReference only created and configured
        // the WebView.
        if (referenceView != null) referenceView.loadUrl(referenceUrl);
    }

    private void renderSearch() {
        // These views belong to the previous tree. Setting them to null stops clearSearchErrors
        // from removing something that is no longer attached.
        widerSearch = null;
        errorOptions = null;
        content.addView(iconText("Search a name", 25, ink, true, ActionIcon.Kind.SEARCH));
        addGap(content, 8);
        query = new EditText(this);
        query.setSingleLine(true);
        query.setTextColor(ink);
        query.setHintTextColor(muted);
        query.setTextSize(bigger ? 24 : 20);
        query.setPadding(dp(15), dp(12), dp(15), dp(12));
        query.setBackground(shape(paper, line));
        query.setHint("Type a name, e.g. Maureen");
        query.setContentDescription("Name to look up");
        query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        query.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // The text is restored before the watcher below is attached, so restoring does not clear
        // messages or reset browsing.
        query.setText(lastQuery);
        content.addView(query, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // The keyboard's search action behaves the same as tapping Reveal.
        query.setOnEditorActionListener((view, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                lookup();
                return true;
            }
            return false;
        });

        addGap(content, 8);
        findButton = button("Reveal the name", this::lookup, true);
        content.addView(findButton);
        addGap(content, 6);
        // Shown only while a lookup runs. It cancels the lookup and puts the Reveal button and
        // status back.
        cancelButton = button("Cancel search", () -> {
            cancelLookup();
            findButton.setEnabled(true);
            findButton.setText("Reveal the name");
            cancelButton.setVisibility(View.GONE);
            searchFeedback("Search cancelled. Try again, change the name, or tap Next name.",
                    "Cancelled · ready when you are");
        }, false);
        cancelButton.setVisibility(View.GONE);
        content.addView(cancelButton);
        // A stored message (from a failure, cancellation or pause) takes precedence over the
        // default count of offline origins.
        status = text(searchMessage.isEmpty() ? directoryEntries().size()
                + " origins offline · new finds save automatically." : searchMessage, 16, muted, false);
        status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addGap(content, 8);
        content.addView(status);
        addGap(content, 6);
        content.addView(buttonRow(button("Say a name", this::dictate, false),
                button("Surprise me", this::surpriseName, false)));
        list = column();
        content.addView(list);

        addGap(content, 18);
        examplesHost = column();
        content.addView(examplesHost);
        renderExamples();
        addGap(content, 14);
        content.addView(button("Share this free app", this::shareApp, false));

        addGap(content, 8);
        browseButton = button(browsing ? "Hide the directory"
                : "Your directory · " + directoryEntries().size() + " names", () -> {
            // Toggling always goes back to the first directory page.
            browsing = !browsing;
            directoryPage = 0;
            // Clearing the field fires the text watcher, which resets browsing to false. Browsing
            // is therefore set back to true afterwards.
            if (browsing && query.getText().length() > 0) {
                query.setText("");
                browsing = true;
            }
            updateBrowse(query.getText().toString());
        }, false);
        content.addView(browseButton);

        addGap(content, 6);
        content.addView(button("Search web inside Name Roots", this::searchNameWeb, false));

        directoryList = column();
        content.addView(directoryList);
        updateBrowse(lastQuery);

        // Each edit cancels a running lookup, clears the error options and notices, leaves browse
        // mode and refreshes the suggestions for the new text.
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            @Override public void onTextChanged(CharSequence s, int i, int b, int count) {
                // Changing the name while a search runs abandons that search instead of letting it
                // finish for the old spelling.
                if (loading) {
                    cancelLookup();
                    findButton.setEnabled(true);
                    findButton.setText("Reveal the name");
                    cancelButton.setVisibility(View.GONE);
                    status.setText("Ready for the new name. Tap Reveal the name.");
                }
                clearSearchErrors();
                searchNotice = "";
                searchMessage = "";
                activityStatus.setVisibility(View.GONE);
                updateHeaderActions();
                browsing = false;
                directoryPage = 0;
                lastQuery = s.toString();
                status.setText(lastQuery.trim().isEmpty()
                        ? directoryEntries().size() + " origins offline · new finds save automatically"
                        : "Reveal searches for exactly “" + lastQuery.trim() + "”.");
                updateBrowse(lastQuery);
            }
            @Override public void afterTextChanged(Editable edited) {}
        });
    }

    private boolean browsing;
    private int directoryPage;

    /**
     * Fills either the suggestion list (up to three names matching the typed text) or the paged
     * full directory (twenty names per page). Which one depends on browsing.
     */
    private void updateBrowse(String typed) {
        // list is null whenever the search screen is not the one on display, so there is nothing
        // to update.
        if (list == null) return;
        list.removeAllViews();
        directoryList.removeAllViews();
        browseButton.setText(browsing ? "Hide the directory" : "Your directory · " + directoryEntries().size() + " names");
        String prefix = NameRepository.normalize(typed);
        // An empty field shows nothing unless the full directory was asked for.
        if (typed.trim().isEmpty() && !browsing) return;
        List<String> matches = new ArrayList<>();
        if (browsing) {
            for (NameEntry entry : directoryEntries().values()) matches.add(entry.name);
            Collections.sort(matches, String::compareToIgnoreCase);
        } else {
            // A LinkedHashSet merges cached names, repository entries and repository name
            // suggestions without duplicates. They are then ordered by suggestionRank, with ties
            // broken alphabetically ignoring case.
            Set<String> suggestions = new LinkedHashSet<>();
            for (NameEntry cached : cache.values()) {
                if (NameRepository.normalize(cached.name).startsWith(prefix)) suggestions.add(cached.name);
            }
            for (NameEntry local : repository.suggest(typed, 5)) suggestions.add(local.name);
            suggestions.addAll(repository.suggestNames(typed, 5));
            matches.addAll(suggestions);
            Collections.sort(matches, (left, right) -> {
                int order = Integer.compare(suggestionRank(prefix, left), suggestionRank(prefix, right));
                return order == 0 ? left.compareToIgnoreCase(right) : order;
            });
        }
        if (matches.isEmpty()) return;
        LinearLayout target = browsing ? directoryList : list;
        addGap(target, 8);
        if (!browsing) {
            target.addView(text("Other spellings · tap to choose", 14, muted, false));
        }
        int first = 0;
        // Suggestion mode shows only the three best-ranked matches.
        int last = Math.min(3, matches.size());
        if (browsing) {
            // Ceiling division by twenty: 45 names give (45 + 19) / 20 = 3 pages. Max(1, …) keeps
            // at least one page.
            int pages = Math.max(1, (matches.size() + 19) / 20);
            // Clamps a page that has become too high, for example after additions were removed.
            directoryPage = Math.min(directoryPage, pages - 1);
            target.addView(text("Directory · " + (directoryPage + 1) + " of " + pages, 16, muted, true));
            addGap(target, 6);
            Button previous = button("Previous", () -> {
                directoryPage--;
                updateBrowse(typed);
            }, false);
            Button next = button("Next", () -> {
                directoryPage++;
                updateBrowse(typed);
            }, false);
            previous.setEnabled(directoryPage > 0);
            next.setEnabled(directoryPage + 1 < pages);
            target.addView(buttonRow(previous, next));
            // Page index 1 shows matches 20 to 39, and the last page stops at the list size.
            first = directoryPage * 20;
            last = Math.min(first + 20, matches.size());
        }
        for (int index = first; index < last; index++) {
            String name = matches.get(index);
            // Offline means a repository, cache or favourite entry exists for this spelling. Other
            // names trigger a fresh lookup when tapped.
            final NameEntry downloaded = findDownloaded(name);
            String label = name + (downloaded == null ? " · search online" : " · offline");
            addGap(target, 6);
            target.addView(button(label, () -> {
                // Entries whose roots still need research go through lookup, so the reference is
                // checked again instead of showing the incomplete entry.
                if (downloaded != null && !downloaded.needsOriginResearch()) showDetail(downloaded, "Search");
                else { query.setText(name); lookup(); }
            }, false));
        }
    }

    private void renderExamples() {
        if (examplesHost == null) return;
        examplesHost.removeAllViews();
        // Ceiling division by three: (14 + 2) / 3 = 5 pages.
        int pages = (FAMILY_EXAMPLES.length + 2) / 3;
        // Clamped on both ends, so a restored or stepped-past page index still lands on a real
        // page.
        examplePage = Math.max(0, Math.min(examplePage, pages - 1));
        TextView heading = text("Try a name · " + (examplePage + 1) + " of " + pages, 18, ink, true);
        heading.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        examplesHost.addView(heading);
        LinearLayout row = new LinearLayout(this);
        // Page p shows indexes 3p to 3p + 2, cut off at the end of the array.
        for (int index = examplePage * 3; index < Math.min(FAMILY_EXAMPLES.length, examplePage * 3 + 3); index++) {
            String example = FAMILY_EXAMPLES[index];
            Button exampleButton = button(example, () -> {
                query.setText(example);
                lookup();
            }, false);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
            params.setMargins(dp(2), dp(6), dp(2), dp(6));
            row.addView(exampleButton, params);
        }
        examplesHost.addView(row);
        Button previous = button("Previous names", () -> {
            examplePage--;
            renderExamples();
        }, false);
        Button more = button("More names", () -> {
            examplePage++;
            renderExamples();
        }, false);
        previous.setEnabled(examplePage > 0);
        more.setEnabled(examplePage + 1 < pages);
        examplesHost.addView(buttonRow(previous, more));
    }

    /**
     * The plain entry point offers related spellings. The dialog's own choice then calls
     * lookup(false), so the dialog does not come back.
     */
    private void lookup() { lookup(true); }

    private void lookup(boolean offerChoices) {
        // Without a search field on screen, the last query is used instead.
        String typed = query == null ? lastQuery : query.getText().toString();
        typed = typed.trim();
        if (typed.isEmpty()) {
            toast("Enter or dictate a name first.");
            if (query != null) query.requestFocus();
            return;
        }
        // Accepts up to 80 characters that include at least one letter and no control characters,
        // angle brackets or slashes. For example, "Emma" passes, while "123" and "a/b" are
        // rejected.
        if (typed.length() > 80 || !typed.matches(".*\\p{L}.*")
                || typed.matches(".*[\\p{Cntrl}<>/\\\\].*")) {
            toast("Please enter a name using up to 80 characters.");
            return;
        }
        hideKeyboard();
        stopSpeech();
        lastQuery = typed;
        // Any earlier lookup is cancelled before this one starts, so only one can be loading at a
        // time.
        cancelLookup();
        clearSearchErrors();
        // The query is remembered in preferences and reappears on the next launch.
        prefs.edit().putString("lastQuery", lastQuery).apply();
        // A local entry with established roots opens at once, with no network request.
        NameEntry downloaded = findDownloaded(typed);
        if (downloaded != null && !downloaded.needsOriginResearch()) {
            showDetail(downloaded, "Search");
            return;
        }

        // Spelling choices are requested only when the normalized name equals "shan". Every other
        // name gets an empty list and goes straight to the search.
        List<String> choices = NameRepository.normalize(typed).equals("shan")
                ? repository.spellingChoices(typed) : Collections.emptyList();
        if (offerChoices && !choices.isEmpty()) {
            List<String> names = new ArrayList<>();
            names.add("Search exactly “" + typed + "”");
            for (String choice : choices) names.add(choice + " · related Irish spelling");
            new AlertDialog.Builder(this)
                    .setTitle("“" + typed + "” · choose the name you mean")
                    .setItems(names.toArray(new String[0]), (dialog, which) -> {
                        if (which != 0) query.setText(choices.get(which - 1));
                        lookup(false);
                    })
                    .setNegativeButton("Keep typing", (dialog, which) -> {
                        searchFeedback("Edit the name, then tap Reveal. Other spellings are optional choices.",
                                "Ready for your spelling");
                        if (query != null) {
                            query.requestFocus();
                            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                                    .showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
                        }
                    })
                    .setOnCancelListener(dialog -> searchFeedback("Tap Reveal to search this spelling, or keep editing the name.",
                            "Ready for your spelling"))
                    .show();
            // Sets the status text behind the dialog, so the screen explains the choice if the
            // dialog is dismissed.
            searchFeedback("Choose a related spelling, search exactly “" + typed + "”, or keep typing.",
                    "Choose the name you mean");
            return;
        }

        // The generation taken here marks this search. Every callback below compares it against
        // the current value.
        final int launch = ++generation;
        loading = true;
        findButton.setEnabled(false);
        findButton.setText("Looking online…");
        cancelButton.setVisibility(View.VISIBLE);
        searchFeedback("Looking up “" + typed + "”. Online lookup stops within 20 seconds. "
                + "You can cancel or start a new name at any time.", "Searching · Cancel or Next name is above");
        backButton.setText("Cancel search");
        updateHeaderActions();
        showSearchTop();
        final String requestedName = typed;
        NameRepository.LookupControl control = new NameRepository.LookupControl();
        // The repository reports each source it checks. Updates from a cancelled or finished
        // search are ignored.
        control.setProgressListener(sourceName -> runOnUiThread(() -> {
            if (destroyed || launch != generation || !loading) return;
            searchFeedback("Checking " + sourceName + " for “" + requestedName
                    + "”…\nCancel or Next name is always available above.",
                    "Checking " + sourceName + "…");
        }));
        lookupControl = control;
        // Twenty-second limit. It cancels the network work and shows the retry options with the
        // requested name.
        lookupTimeout = () -> {
            if (destroyed || launch != generation || !loading) return;
            cancelLookup();
            lookupFailed("The reference search took too long. Try again, search the web here, or start a new name.",
                    requestedName);
        };
        ui.postDelayed(lookupTimeout, 20000);
        lookupTask = worker.submit(() -> {
            try {
                NameEntry entry = repository.lookupOnline(requestedName, control);
                runOnUiThread(() -> {
                    // cancelLookup increments the generation, so a result that arrives after a
                    // timeout, cancel or newer search stops here.
                    if (destroyed || launch != generation) return;
                    finishLookup();
                    // With no reference found, the wider web search opens inside the app, with a
                    // message saying the results are unverified.
                    if (entry == null) {
                        referenceMessage = "No clear reference yet. Wider results below are research, not verified name meanings.";
                        searchMessage = "No clear reference was found for “" + requestedName
                                + "”. The wider search stays inside Name Roots. You can retry or start a new name.";
                        searchNotice = "No clear reference · research stays here";
                        openUrl(nameWebUrl(requestedName));
                    } else if (entry.needsOriginResearch()) {
                        showDetail(entry, "Search");
                        toast("The reference does not explain the roots yet. Find the roots here opens a wider search inside the app.");
                    } else {
                        // Stored under the typed key and the returned name's key. If the reference
                        // answers with another spelling, both spellings then hit offline.
                        cache.put(NameRepository.normalize(requestedName), entry);
                        cache.put(NameRepository.normalize(entry.name), entry);
                        persistEntries("directory", cache);
                        showDetail(entry, "Search");
                        toast("Added to your name directory. Ready offline next time.");
                    }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    if (destroyed || launch != generation) return;
                    // A socket timeout gets its own wording. Every other exception is reported as
                    // the reference being unreachable.
                    boolean timedOut = error instanceof SocketTimeoutException;
                    lookupFailed(timedOut
                            ? "The search for “" + requestedName + "” timed out. Try again or search the web here. Your offline names still work."
                            : "The online reference for “" + requestedName + "” could not be reached. Try again or search the web here. Your offline names still work.", requestedName);
                });
            }
        });
    }

    private Button widerSearch;
    private Button cancelButton;

    /**
     * Resets the search controls and inserts retry options directly below the status line.
     * clearSearchErrors removes them on the next edit or lookup.
     */
    private void lookupFailed(String message, String name) {
        finishLookup();
        clearSearchErrors();
        findButton.setEnabled(true);
        findButton.setText("Reveal the name");
        searchFeedback(message, "Search stopped · retry below or Next name");
        showSearchTop();
        widerSearch = button("Search web here for “" + name + "”", () -> openUrl(nameWebUrl(name)), true);
        LinearLayout options = column();
        addGap(options, 8);
        options.addView(widerSearch);
        addGap(options, 6);
        options.addView(button("Try reference lookup again", () -> lookup(), false));
        addGap(options, 6);
        errorOptions = options;
        // Inserting after the status text keeps the options next to the message that explains
        // them.
        content.addView(options, content.indexOfChild(status) + 1);
    }

    /**
     * Clears lookup state without changing the generation. Success and failure paths use it once
     * the result has already been accepted.
     */
    private void finishLookup() {
        if (lookupTimeout != null) ui.removeCallbacks(lookupTimeout);
        lookupTimeout = null;
        lookupControl = null;
        lookupTask = null;
        loading = false;
        if (cancelButton != null) cancelButton.setVisibility(View.GONE);
        if (backButton != null) backButton.setText(backDestinationLabel());
        updateHeaderActions();
    }

    /**
     * Stores both texts, so they survive a re-render, and updates the on-screen views if they
     * exist.
     */
    private void searchFeedback(String message, String notice) {
        searchMessage = message;
        searchNotice = notice;
        if (status != null) status.setText(message);
        if (activityStatus != null) {
            activityStatus.setText(searchNotice);
            activityStatus.setVisibility(current == null && referenceUrl == null
                    && "Search".equals(tab) && !searchNotice.isEmpty() ? View.VISIBLE : View.GONE);
        }
        updateHeaderActions();
    }

    /**
     * Scrolls the search screen to the top after layout. If render has replaced the ScrollView by
     * then, the posted scroll does nothing.
     */
    private void showSearchTop() {
        ScrollView target = searchScroll;
        if (target != null) {
            target.post(() -> {
                if (target == searchScroll) target.smoothScrollTo(0, 0);
            });
        }
    }

    /**
     * The generation is incremented before the repository and future are cancelled, so a result
     * already posted to the main thread is discarded.
     */
    private void cancelLookup() {
        generation++;
        NameRepository.LookupControl control = lookupControl;
        if (control != null) control.cancel();
        Future<?> task = lookupTask;
        if (task != null) task.cancel(true);
        finishLookup();
    }

    /**
     * Opening an entry directly starts a new exploration, so the back trail is emptied first.
     */
    private void showDetail(NameEntry entry, String from) {
        connectionTrail.clear();
        displayDetail(entry, from, false);
    }

    /**
     * Every way of showing an entry passes through here. It cancels lookups and speech, leaves the
     * web view and re-renders with the entry as current.
     */
    private void displayDetail(NameEntry entry, String from, boolean keepExploration) {
        cancelLookup();
        referenceUrl = null;
        stopSpeech();
        hideKeyboard();
        // The repository's entry for the same spelling takes precedence over the one passed in.
        NameEntry local = repository.findForSpelling(entry.name);
        current = local == null ? entry : local;
        searchNotice = "";
        searchMessage = "";
        jokeIndex = 0;
        // keepExploration is true only when going back through the trail, so the exploration panel
        // stays open on return.
        detailsOpen = keepExploration;
        nuanceOpen = keepExploration;
        returnTab = from;
        tab = from;
        render();
    }

    /**
     * Pushes the entry being left onto the trail before showing the connected one, so Back can
     * return to it.
     */
    private void exploreConnection(NameEntry entry) {
        if (current == null) return;
        // At twelve entries the oldest is dropped before the push, so the size never goes past
        // twelve.
        if (connectionTrail.size() >= 12) connectionTrail.remove(0);
        connectionTrail.add(current);
        displayDetail(entry, returnTab, false);
    }

    private void renderDetail() {
        content.addView(text(current.name, 36, accent, true));
        addGap(content, 4);
        content.addView(iconText(current.needsOriginResearch() ? "ROOTS NOT ESTABLISHED YET" : "MEANING & ROOTS", 12,
                accent, true, ActionIcon.Kind.SPROUT));
        addGap(content, 4);
        content.addView(text(quickMeaning(), 21, ink, true));
        addGap(content, 5);
        // Online entries show a source note instead of their origin text.
        content.addView(text(current.online ? "Source-based summary · available offline" : current.origin, 14, muted, false));
        if (current.needsOriginResearch()) {
            addGap(content, 8);
            content.addView(button("Find the roots here", () -> {
                referenceMessage = "This reference did not establish the roots. Wider results below are research, not verified meanings.";
                openUrl(nameWebUrl(current.name));
            }, true));
        }

        // Party lines come from the wordplay, or from the entry's jokes when there is none.
        // Without any, the joke card and the Another line button are left out.
        final boolean hasJoke = !partyLines().isEmpty();
        if (hasJoke) {
            addGap(content, 14);
            LinearLayout joke = column();
            joke.setPadding(dp(17), dp(15), dp(17), dp(15));
            joke.setBackground(shape(contrast ? paper : Color.parseColor("#f4e6be"), line));
            NamePlay.Profile profile = NamePlay.forEntry(current);
            joke.addView(iconText(profile.meaningBased ? "MEANING-BASED PLAY · JUST FOR FUN"
                    : "PARTY LINE · JUST FOR FUN", 13, accent, true,
                    ActionIcon.Kind.SPARKLES));
            addGap(joke, 7);
            jokeView = text("“" + partyLine() + "”", 24, ink, true);
            jokeView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
            joke.addView(jokeView);
            content.addView(joke);
        }

        addGap(content, 10);
        Button next = button("Next name", this::nextName, true);
        next.setContentDescription("Next name — start a new search");
        if (hasJoke) {
            Button another = button("Another line", () -> {
                stopSpeech();
                // Cycles through the lines: with three, the index goes 0, 1, 2 and back to 0. Only
                // the joke text is replaced, without a full re-render.
                jokeIndex = (jokeIndex + 1) % partyLines().size();
                jokeView.setText("“" + partyLine() + "”");
            }, false);
            another.setContentDescription("Another line for " + current.name + " — another joke for this name");
            content.addView(buttonRow(next, another));
        } else {
            content.addView(next);
        }

        addGap(content, 7);
        final String currentKey = NameRepository.normalize(current.name);
        // Toggles the favourite, saves the map and re-renders so the label flips.
        Button favourite = button(saved.containsKey(currentKey) ? "Unfavourite" : "Favourite", () -> {
            if (saved.containsKey(currentKey)) {
                saved.remove(currentKey);
                toast("Removed from favourites. It stays in your directory.");
            } else {
                saved.put(currentKey, current);
                toast("Added to favourites.");
            }
            persistEntries("saved", saved);
            stopSpeech();
            render();
        }, false);
        readButton = button("Read aloud", this::toggleSpeech, false);
        content.addView(buttonRow(readButton, favourite));

        addGap(content, 10);
        LinearLayout exploration = column();
        // The listener is a placeholder. It is replaced below once toggleExploration exists,
        // because that Runnable refers back to this button.
        Button exploreToggle = button(detailsOpen ? "Close exploration" : "Explore this name", () -> {}, false);
        exploreToggle.setContentDescription(exploreToggle.getText() + ", " + (detailsOpen ? "expanded" : "collapsed"));
        // Shows or hides the panel in place without a re-render, so the scroll position and the
        // joke view stay as they are.
        Runnable toggleExploration = () -> {
            stopSpeech();
            detailsOpen = !detailsOpen;
            nuanceOpen = detailsOpen;
            exploration.setVisibility(detailsOpen ? View.VISIBLE : View.GONE);
            exploreToggle.setText(detailsOpen ? "Close exploration" : "Explore this name");
            exploreToggle.setContentDescription(exploreToggle.getText() + ", " + (detailsOpen ? "expanded" : "collapsed"));
            if (!detailsOpen) {
                showSearchTop();
            }
        };
        exploreToggle.setOnClickListener(view -> toggleExploration.run());
        content.addView(exploreToggle);
        content.addView(exploration);
        NamePlay.Profile play = NamePlay.forEntry(current);
        if (!play.nuances.isEmpty() || !play.wordplay.isEmpty()) {
            addGap(exploration, 12);
            exploration.addView(iconText(play.meaningBased ? "Meaning-based play" : "Nuances & name play", 20, ink,
                    true, ActionIcon.Kind.SPARKLES));
            addGap(exploration, 8);
            exploration.addView(text(play.explanation, 17, ink, false));
        }
        if (!play.nuances.isEmpty()) {
            addGap(exploration, 9);
            exploration.addView(text("WHAT THE MEANING CAN SUGGEST", 13, accent, true));
            for (String nuance : play.nuances) {
                addGap(exploration, 6);
                exploration.addView(text("• " + nuance, 17, ink, false));
            }
        }
        if (!play.wordplay.isEmpty()) {
            addGap(exploration, 10);
            exploration.addView(text("WORDPLAY · CREATIVE, NOT ETYMOLOGY", 13, accent, true));
            for (String wordplay : play.wordplay) {
                addGap(exploration, 6);
                exploration.addView(text("• " + wordplay, 18, ink, true));
            }
        }
        if (!current.connections.isEmpty()) {
            addGap(exploration, 16);
            exploration.addView(iconText("Connected names to explore", 20, ink, true, ActionIcon.Kind.SPROUT));
            addGap(exploration, 6);
            exploration.addView(text("These are documented naming connections. Your family’s naming story can help identify which route fits.", 17, ink, false));
            for (String connection : current.connections) {
                // A connection gets a button only if the repository knows it and it is not the
                // entry on screen.
                NameEntry connected = repository.findForSpelling(connection);
                if (connected == null
                        || NameRepository.normalize(connection).equals(NameRepository.normalize(current.name))) continue;
                addGap(exploration, 7);
                exploration.addView(button("Explore " + connection, () -> exploreConnection(connected), false));
            }
        }
        addGap(exploration, 12);
        if (hasJoke) {
            exploration.addView(buttonRow(button("Copy line", () -> {
                ClipboardManager manager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                manager.setPrimaryClip(ClipData.newPlainText("Name Roots party line", current.name + ": " + partyLine()));
                toast("Party line copied.");
            }, false), button("Share the name", this::shareCurrent, false)));
        } else {
            exploration.addView(button("Share the name", this::shareCurrent, false));
        }

        addGap(exploration, 18);
        exploration.addView(iconText("History & sources", 20, ink, true, ActionIcon.Kind.BOOK));
        addGap(exploration, 8);
        exploration.addView(text(current.certainty, 15, accent, true));
        addGap(exploration, 6);
        exploration.addView(text(current.story, 18, ink, false));
        if (!current.famous.isEmpty()) {
            addGap(exploration, 12);
            exploration.addView(text("Names you might know", 20, ink, true));
            for (String person : current.famous) {
                addGap(exploration, 6);
                exploration.addView(text(person, 18, ink, false));
            }
        }
        addGap(exploration, 10);
        exploration.addView(button("Open the source", () -> openUrl(current.source), false));
        addGap(exploration, 7);
        exploration.addView(button("Search more here", () -> {
            referenceMessage = "Explore more sources for this name. Wider results are research, not verified meanings.";
            openUrl(nameWebUrl(current.name));
        }, false));
        addGap(exploration, 14);
        exploration.addView(button("Done exploring", toggleExploration, false));
        // Visibility is set after the panel is filled, so a restored open state shows the panel
        // straight away.
        exploration.setVisibility(detailsOpen ? View.VISIBLE : View.GONE);
    }

    private void renderSaved() {
        content.addView(iconText("Your favourites", 27, ink, true, ActionIcon.Kind.HEART));
        addGap(content, 8);
        content.addView(text("Your directory grows automatically. Keep your favourites here for a quick return.", 16, muted, false));
        addGap(content, 12);
        if (saved.isEmpty()) content.addView(text("Reveal a name, then tap Favourite.", 20, ink, false));
        else for (NameEntry favourite : saved.values()) {
            // Each favourite is shown with the repository's current version of that spelling when
            // there is one, not the copy stored when it was saved.
            NameEntry upToDate = repository.findForSpelling(favourite.name);
            final NameEntry shown = upToDate == null ? favourite : upToDate;
            content.addView(button(shown.name + "  ·  " + shown.summary(), () -> showDetail(shown, "Saved"), false));
            addGap(content, 8);
        }
    }

    private TextView jokeView;

    private String quickMeaning() {
        return current.summary();
    }

    /**
     * Picks a random bundled entry (not one marked online), leaving out the entry on screen. If
     * there is nothing to pick, nothing happens.
     */
    private void surpriseName() {
        List<NameEntry> bundled = new ArrayList<>();
        for (NameEntry entry : repository.all()) {
            if (!entry.online && (current == null || !entry.name.equals(current.name))) bundled.add(entry);
        }
        if (bundled.isEmpty()) return;
        NameEntry surprise = bundled.get(new Random().nextInt(bundled.size()));
        lastQuery = surprise.name;
        showDetail(surprise, "Search");
    }

    private void renderAccess() {
        content.addView(iconText("Make yourself comfortable", 26, ink, true, ActionIcon.Kind.ACCESS));
        addGap(content, 12);
        content.addView(button("Share this free app", this::shareApp, false));
        addGap(content, 8);
        // Display toggles are saved and followed by a full render, because the colours and sizes
        // are read only while views are built.
        content.addView(button("Text size: " + (bigger ? "Extra large" : "Standard"), () -> {
            bigger = !bigger;
            prefs.edit().putBoolean("bigger", bigger).apply();
            render();
        }, false));
        addGap(content, 8);
        content.addView(button("Strong contrast: " + (contrast ? "On" : "Off"), () -> {
            contrast = !contrast;
            prefs.edit().putBoolean("contrast", contrast).apply();
            render();
        }, false));
        addGap(content, 8);
        content.addView(button("Reading speed: " + speedLabel(), () -> {
            // The chosen index (0, 1 or 2) is stored as "rate". readCurrent and speedLabel use it
            // to index their three-element arrays, with 1 as the default.
            String[] labels = {"Slower · 0.8×", "Natural · 1×", "Quicker · 1.2×"};
            new AlertDialog.Builder(this).setTitle("Reading speed")
                    .setSingleChoiceItems(labels, prefs.getInt("rate", 1), (dialog, which) -> {
                        prefs.edit().putInt("rate", which).apply();
                        dialog.dismiss();
                        render();
                    }).setNegativeButton("Cancel", null).show();
        }, false));
        addGap(content, 18);
        content.addView(text("You are in control", 20, ink, true));
        addGap(content, 6);
        content.addView(text("Reading and dictation start only when you tap their buttons. Reading stops when you leave the app. Your phone’s speech service handles dictation and may use its own internet connection.", 17, ink, false));
        addGap(content, 16);
        content.addView(text("About Name Roots", 20, ink, true));
        addGap(content, 6);
        content.addView(text("Version 0.4.4 · Free · Quince Labs · by Rowan Vale.\n\n"
                + "A little history. A little mischief. " + repository.all().size() + " name origins bundled, local suggestions, meaning "
                + "nuances and original party lines. This is source-based retrieval, with no separately trained AI model.\n\n"
                + "Back and Next name stay at the top. Searches can be cancelled and have a time limit. Unknown names are checked "
                + "against Wikipedia and Wiktionary. If there is no clear reference, a wider web search opens inside Name Roots. "
                + "Successful reference finds join your offline directory automatically. Web search pages are not saved as verified meanings.\n\n"
                + "Share this free app opens your phone’s sharing menu with the signed installer attached. It shares the app, not "
                + "your saved names or preferences. Recipients choose whether to install it.\n\n"
                + "Typing stays on this device. A new lookup sends the name to Wikimedia services. Wider searches send it to the "
                + "chosen search engine (DuckDuckGo by default; Google is optional), and opened source sites receive normal web requests. "
                + "The in-app source viewer needs Android System WebView. It has no JavaScript bridge, microphone, location or file access.\n\n"
                + "Figurative nuances and sound-alike jokes are labelled separately from historical roots. Name roots do not determine "
                + "personality or identity. No app account, adverts or analytics.\n\n"
                + "Favourites, your growing directory and preferences stay in app storage on this device. Android backup is disabled. "
                + "Uninstalling or clearing app data removes additions. Updating preserves them.", 17, ink, false));

        addGap(content, 14);
        content.addView(button("Remove your downloaded additions", () -> new AlertDialog.Builder(this)
                .setTitle("Remove directory additions?")
                .setMessage("This removes online finds and your researched notes from this device. Bundled names and favourites stay.")
                .setNegativeButton("Keep directory", null)
                .setPositiveButton("Remove additions", (dialog, which) -> {
                    // Removes the additions from memory and storage. "cache" is deleted and
                    // "directory" is written as an empty list; favourites are kept.
                    cache.clear();
                    prefs.edit().remove("cache").putString("directory", "[]").apply();
                    toast("Your additions were removed. Bundled names remain.");
                }).show(), false));
        addGap(content, 8);
        content.addView(button("Delete all saved names", () -> new AlertDialog.Builder(this)
                .setTitle("Delete saved names?")
                .setMessage("This removes your saved collection from this device.")
                .setNegativeButton("Keep names", null)
                .setPositiveButton("Delete saved names", (dialog, which) -> {
                    saved.clear();
                    persistEntries("saved", saved);
                    toast("Saved names deleted.");
                }).show(), false));
    }

    /**
     * Starts the system speech recognizer for a single result. A missing or blocked recognizer
     * produces a message instead of a crash.
     */
    private void dictate() {
        stopSpeech();
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Say the name you want to explore");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try { startActivityForResult(intent, VOICE_REQUEST); }
        catch (ActivityNotFoundException missing) { toast("Dictation is unavailable on this phone. You can type the name."); }
        catch (SecurityException blocked) { toast("Your phone has blocked its dictation service. You can type the name."); }
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Accepts only a successful result for this activity's dictation request.
        if (request != VOICE_REQUEST || result != RESULT_OK || data == null) return;
        ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        if (words != null && !words.isEmpty()) {
            // Switches to a fresh search screen showing the dictated text. lookup then reads it
            // from the search field that render just filled in.
            current = null;
            tab = "Search";
            lastQuery = words.get(0).trim();
            // Before startup commits, the dictated name waits, and the commit step searches it.
            if (repository == null) { dictatedQuery = lastQuery; return; }
            render();
            lookup();
        }
    }

    /**
     * A tap while reading or preparing stops. Otherwise the tap reads at once with an adopted
     * engine, or starts preparing one.
     */
    private void toggleSpeech() {
        if (speaking || speechPreparing) {
            stopSpeech();
            return;
        }
        // Speech starts only for a shown entry while the activity is resumed.
        if (current == null || !resumed) return;
        if (speechReady && speech != null) {
            readCurrent();
            return;
        }

        // Clears any leftover attempt, and increments the session, before a new attempt takes the
        // next session number.
        stopSpeech();
        speechPreparing = true;
        // The attempt records the session and the entry. If either changes before the engine is
        // ready, the attempt is abandoned.
        VoiceAttempt attempt = new VoiceAttempt(++speechSession, current);
        voiceAttempt = attempt;
        if (readButton != null) readButton.setText("Preparing voice… Stop");
        // Ten-second limit on preparing the voice. After that the attempt is discarded and the
        // user is told.
        voiceTimeout = () -> {
            if (!voiceCurrent(attempt)) return;
            stopSpeech();
            toast("The reading voice took too long to prepare. Tap Read aloud to retry, or check Android text-to-speech settings.");
        };
        ui.postDelayed(voiceTimeout, 10000);
        attempt.task = worker.submit(() -> {
            try {
                // The init callback may run before the constructor returns, so completeVoice is
                // called from both places. It waits until both the engine and the status are set.
                attempt.engine = new TextToSpeech(getApplicationContext(), status -> {
                    attempt.result = status;
                    ui.post(() -> completeVoice(attempt));
                });
                ui.post(() -> completeVoice(attempt));
            } catch (RuntimeException ignored) {
                ui.post(() -> voiceFailed(attempt));
            }
        });
    }

    /**
     * An attempt counts only while the activity is alive and resumed, still preparing, still the
     * latest attempt, and still for the entry on screen.
     */
    private boolean voiceCurrent(VoiceAttempt attempt) {
        return !destroyed && resumed && speechPreparing && voiceAttempt == attempt
                && attempt.session == speechSession && current == attempt.entry;
    }

    /**
     * Called once from the constructor path and once from the init callback. It proceeds only
     * after both the engine and the status have arrived, and only once.
     */
    private void completeVoice(VoiceAttempt attempt) {
        if (!voiceCurrent(attempt)) {
            discardVoice(attempt);
            return;
        }
        if (attempt.engine == null || attempt.result == null) return;
        if (attempt.result != TextToSpeech.SUCCESS) {
            voiceFailed(attempt);
            return;
        }
        // The flag lets the second call return here, so the language is configured only once.
        if (attempt.configuring) return;
        attempt.configuring = true;
        // Setting the language runs on the worker. The result then comes back to the main thread,
        // where the attempt is checked once more.
        attempt.task = worker.submit(() -> {
            boolean ready = false;
            try {
                // The UK locale counts as ready unless the engine reports missing data or no
                // support for it.
                int language = attempt.engine.setLanguage(Locale.UK);
                ready = language != TextToSpeech.LANG_MISSING_DATA
                        && language != TextToSpeech.LANG_NOT_SUPPORTED;
                if (ready) attempt.engine.setOnUtteranceProgressListener(new SpeechProgressListener(this, attempt));
            } catch (RuntimeException ignored) {
                // Treat unexpected engine behaviour as an unavailable voice.
            }
            // Copied into a final local so the posted lambda can capture it.
            boolean voiceReady = ready;
            ui.post(() -> {
                if (!voiceCurrent(attempt)) {
                    discardVoice(attempt);
                    return;
                }
                if (!voiceReady) {
                    voiceFailed(attempt);
                    return;
                }
                // Adoption: the timeout is cleared and the attempt becomes the shared engine. The
                // adopted flag keeps discardVoice from shutting it down.
                clearVoiceTimeout();
                voiceAttempt = null;
                speechPreparing = false;
                attempt.adopted = true;
                attempt.task = null;
                speech = attempt.engine;
                speechReady = true;
                readCurrent();
            });
        });
    }

    private void voiceFailed(VoiceAttempt attempt) {
        if (!voiceCurrent(attempt)) {
            discardVoice(attempt);
            return;
        }
        stopSpeech();
        toast("The phone’s English reading voice is unavailable. Check Android text-to-speech settings, then tap Read aloud to retry.");
    }

    private void clearVoiceTimeout() {
        if (voiceTimeout != null) ui.removeCallbacks(voiceTimeout);
        voiceTimeout = null;
    }

    /**
     * Shuts down an engine that was never adopted. The disposed flag stops a second shutdown when
     * both the timeout and a callback discard the same attempt.
     */
    private void discardVoice(VoiceAttempt attempt) {
        if (attempt == null || attempt.adopted || attempt.disposed) return;
        if (attempt.task != null) attempt.task.cancel(true);
        if (attempt.engine != null) {
            attempt.disposed = true;
            shutdownVoice(attempt.engine);
        }
    }

    /**
     * stop and shutdown run on a separate daemon thread, so the main thread does not wait on the
     * engine and the thread does not keep the process alive. A stop that throws still lets
     * shutdown run.
     */
    private void shutdownVoice(TextToSpeech textToSpeech) {
        Thread cleanup = new Thread(() -> {
            try {
                textToSpeech.stop();
            } catch (RuntimeException ignored) {
                // The engine is shut down below all the same.
            }
            try {
                textToSpeech.shutdown();
            } catch (RuntimeException ignored) {
                // Nothing else can be done for an engine that is already gone.
            }
        }, "name-roots-voice-cleanup");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    /**
     * Builds one spoken text from the shown parts of the entry and queues it in chunks under a new
     * session. Sections hidden in the UI are left out.
     */
    private void readCurrent() {
        if (destroyed || !resumed || current == null || !speechReady || speech == null) return;
        // The stored rate index 0, 1 or 2 selects 0.8, 1 or 1.2 times speed.
        speech.setSpeechRate(new float[]{0.8f, 1f, 1.2f}[prefs.getInt("rate", 1)]);
        NamePlay.Profile speechPlay = NamePlay.forEntry(current);
        String spoken = current.name + ". " + quickMeaning();
        if (!partyLines().isEmpty()) {
            spoken += ". Party line, just for fun: " + partyLine();
        }
        if (nuanceOpen && (!speechPlay.nuances.isEmpty() || !speechPlay.wordplay.isEmpty())) {
            spoken += ". " + speechPlay.explanation + ". Meaning nuances. "
                    + TextUtils.join(". ", speechPlay.nuances)
                    + ". Creative wordplay, not etymology. " + TextUtils.join(". ", speechPlay.wordplay);
        }
        if (detailsOpen && !current.connections.isEmpty()) {
            spoken += ". Connected names to explore: " + TextUtils.join(", ", current.connections)
                    + ". Your family’s naming story can help identify which route fits.";
        }
        if (detailsOpen) spoken += ". History and source notes: " + current.story;
        // A new session number makes every id from this reading unique and invalidates callbacks
        // from earlier readings.
        final int utteranceSession = ++speechSession;
        speaking = true;
        if (readButton != null) readButton.setText("Stop reading");
        // Chunk size is the engine's input limit minus 100, but never below 500. A limit of 4000
        // gives chunks of at most 3900 characters.
        int limit = Math.max(500, TextToSpeech.getMaxSpeechInputLength() - 100);
        int start = 0;
        for (int part = 0; start < spoken.length(); part++) {
            int end = Math.min(start + limit, spoken.length());
            if (end < spoken.length()) {
                // A chunk that does not reach the end is cut at the last space before the limit.
                // If there is no space after the start, it is cut at the limit itself.
                int boundary = spoken.lastIndexOf(' ', end);
                if (boundary > start) end = boundary;
            }
            // The first chunk flushes whatever was queued before, and later chunks append.
            int queue = part == 0 ? TextToSpeech.QUEUE_FLUSH : TextToSpeech.QUEUE_ADD;
            if (speech.speak(spoken.substring(start, end), queue, null,
                    "speech-" + utteranceSession + "-" + part
                            + (end == spoken.length() ? "-last" : "")) == TextToSpeech.ERROR) {
                stopSpeech();
                toast("The phone could not start reading.");
                return;
            }
            start = end;
        }
    }

    /**
     * Increments the session first, so pending utterance callbacks and preparation results see a
     * mismatch. It then drops any attempt still preparing and halts the adopted engine.
     */
    final void stopSpeech() {
        speechSession++;
        clearVoiceTimeout();
        speechPreparing = false;
        VoiceAttempt attempt = voiceAttempt;
        voiceAttempt = null;
        discardVoice(attempt);
        if (speech != null) {
            // If stop throws, the engine is treated as unusable and shut down, and the next Read
            // aloud tap builds a new one.
            try { speech.stop(); }
            catch (RuntimeException stale) { speechReady = false; shutdownVoice(speech); speech = null; }
        }
        speaking = false;
        if (readButton != null) readButton.setText("Read aloud");
    }

    private void shareCurrent() {
        if (current == null) return;
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        String body = current.name + "\n" + quickMeaning()
                + (current.online ? "" : " · " + current.origin);
        if (!partyLines().isEmpty()) body += "\n\nParty line (just for fun):\n“" + partyLine() + "”";
        // Attribution is picked from a substring of the source URL: Wiktionary first, then
        // Wikipedia, otherwise none.
        String attribution = current.source.contains("wiktionary.org")
                ? "\nWiktionary contributors, CC BY-SA 4.0"
                : current.source.contains("wikipedia.org")
                ? "\nWikipedia contributors, CC BY-SA 4.0" : "";
        intent.putExtra(Intent.EXTRA_TEXT, body + "\n\nSource: " + current.source + attribution + "\nName Roots · Quince Labs · by Rowan Vale");
        try { startActivity(Intent.createChooser(intent, "Share name meaning")); }
        catch (ActivityNotFoundException missing) { toast("No sharing app is available."); }
    }

    private void shareApp() {
        stopSpeech();
        // The installer is shared through a content URI. Putting it in both EXTRA_STREAM and the
        // ClipData, with the read-grant flag, gives the receiving app temporary read access.
        Uri installer = Uri.parse(InstallerShareProvider.URI);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(InstallerShareProvider.MIME_TYPE);
        intent.putExtra(Intent.EXTRA_STREAM, installer);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Name Roots · free app");
        intent.putExtra(Intent.EXTRA_TEXT,
                "Try Name Roots — a free app for name meanings, playful nuances and cheeky party lines. "
                        + "A Quince world — by Rowan Vale at Quince Labs. Signed Android installer attached.");
        intent.setClipData(ClipData.newUri(getContentResolver(), "Name Roots installer", installer));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(intent, "Share this free app"));
        } catch (ActivityNotFoundException missing) {
            toast("No app is available to share the installer. Your download is also in Proton Drive.");
        } catch (SecurityException blocked) {
            toast("Android blocked this sharing action. Your installer is also available in Proton Drive.");
        }
    }

    /**
     * Enters the in-app reference screen for any URL that passes safeWebUrl. It cancels the lookup
     * and speech first, because render replaces the whole screen.
     */
    private void openUrl(String url) {
        if (!safeWebUrl(url)) {
            toast("This HTTPS reference link is unavailable.");
            return;
        }
        // The displayed name is captured only on entering the reference screen, from the shown
        // entry or else the last query.
        if (referenceUrl == null) referenceName = current != null ? current.name : lastQuery;
        cancelLookup();
        stopSpeech();
        hideKeyboard();
        referenceUrl = url;
        render();
    }

    /**
     * Accepts only HTTPS with a non-empty host and no user-info part. For example, an http URL or
     * one with credentials before the host is refused.
     */
    private boolean safeWebUrl(String url) {
        if (url == null) return false;
        Uri parsed = Uri.parse(url);
        return "https".equalsIgnoreCase(parsed.getScheme()) && parsed.getHost() != null
                && !parsed.getHost().isEmpty() && parsed.getUserInfo() == null;
    }

    /**
     * Quotes the trimmed name, adds fixed search terms and encodes all of it as the q parameter of
     * a search URL.
     */
    private String nameWebUrl(String name) {
        return "https://html.duckduckgo.com/html/?q="
                + Uri.encode("\"" + name.trim() + "\" name origin meaning etymology");
    }

    /**
     * Builds the header, the Stop or Reload button and a WebView configured without scripts,
     * storage, file or content access. Main-frame errors and timeouts are shown in the status
     * line.
     */
    private void renderReference() {
        content.addView(text("Sources for “" + referenceName + "”", 17, accent, true));
        if (!referenceMessage.isEmpty()) {
            addGap(content, 5);
            content.addView(text(referenceMessage, 14, muted, false));
        }
        referenceStatus = text("Loading online source…", 14, muted, false);
        referenceStatus.setMaxLines(3);
        referenceStatus.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        addGap(content, 5);
        content.addView(referenceStatus);
        webStop = button("Stop loading", () -> {
            if (referenceView == null) return;
            // The one button does both jobs. Its current label decides whether a tap stops the
            // load or reloads the page.
            if ("Stop loading".contentEquals(webStop.getText())) {
                referenceView.stopLoading();
                clearWebTimeout();
                webStop.setText("Reload");
                referenceStatus.setText("Stopped. Reload, choose Search options, or tap Next name.");
            } else referenceView.reload();
        }, false);
        addGap(content, 5);
        content.addView(buttonRow(button("Search options", this::referenceOptions, false), webStop));
        addGap(content, 5);

        // Creating a WebView throws when the system WebView provider is unavailable. The page then
        // opens in a browser outside the app, and the status line says where.
        try {
            referenceView = new WebView(this);
            referenceView.setBackgroundColor(paper);
            WebSettings settings = referenceView.getSettings();
            settings.setJavaScriptEnabled(false);
            settings.setAllowFileAccess(false);
            settings.setAllowContentAccess(false);
            settings.setDomStorageEnabled(false);
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            settings.setSupportMultipleWindows(false);
            settings.setJavaScriptCanOpenWindowsAutomatically(false);
            settings.setBuiltInZoomControls(true);
            settings.setDisplayZoomControls(false);
            CookieManager.getInstance().setAcceptThirdPartyCookies(referenceView, false);
            referenceView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) ->
                    referenceStatus.setText("This viewer is for reading name sources. Downloads are not opened."));
            referenceView.setWebViewClient(new WebViewClient() {
                // Returning false lets the WebView follow links that pass safeWebUrl. Other links
                // are blocked, and the status line explains only for main-frame navigations.
                @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if (safeWebUrl(request.getUrl().toString())) return false;
                    if (request.isForMainFrame()) {
                        referenceStatus.setText("Only HTTPS source pages open here. Choose another source or Next name.");
                    }
                    return true;
                }
                // The view check ignores events from a WebView that render has already released.
                @Override public void onPageStarted(WebView view, String url, Bitmap icon) {
                    if (view != referenceView) return;
                    referenceUrl = url;
                    clearWebTimeout();
                    referenceStatus.setText("Loading " + Uri.parse(url).getHost() + "…");
                    webStop.setText("Stop loading");
                    // Each page start gets a fresh twenty-second limit, cleared when the page
                    // finishes or fails.
                    webTimeout = () -> {
                        if (view == referenceView) {
                            view.stopLoading();
                            webStop.setText("Reload");
                            referenceStatus.setText("This page took too long. Reload, choose Search options, or tap Next name.");
                        }
                    };
                    ui.postDelayed(webTimeout, 20000);
                }
                @Override public void onPageFinished(WebView view, String url) {
                    if (view != referenceView) return;
                    clearWebTimeout();
                    webStop.setText("Reload");
                    String host = Uri.parse(url).getHost();
                    // The host label replaces only the loading message, so an HTTP error message
                    // set during the load stays visible.
                    if (referenceStatus.getText().toString().startsWith("Loading")) {
                        referenceStatus.setText(host + " · online source, check its evidence");
                    }
                }
                @Override public void onReceivedError(WebView view, WebResourceRequest request,
                        WebResourceError error) {
                    if (view != referenceView || !request.isForMainFrame()) return;
                    clearWebTimeout();
                    webStop.setText("Reload");
                    referenceStatus.setText("This page could not load. Check your connection, choose Search options, or tap Next name.");
                }
                @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                        WebResourceResponse response) {
                    if (view != referenceView || !request.isForMainFrame()) return;
                    referenceStatus.setText("This source returned an error ("
                            + response.getStatusCode() + "). Choose Search options or Next name.");
                }
            });
            content.addView(referenceView, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        } catch (RuntimeException androidWebViewUnavailable) {
            referenceView = null;
            BrowserSearch.OpenResult opened = BrowserSearch.open(this, referenceUrl);
            if (opened == BrowserSearch.OpenResult.UNAVAILABLE) {
                referenceStatus.setText("The phone’s web viewer is unavailable. Update "
                        + "Android System WebView in Google Play. You can still use offline names and retry the reference lookup.");
            } else {
                referenceStatus.setText("The phone’s web viewer is unavailable, so this page opened in "
                        + (opened == BrowserSearch.OpenResult.OBIS ? "Obis." : "another browser."));
            }
        }
    }

    private void referenceOptions() {
        String name = referenceName;
        new AlertDialog.Builder(this).setTitle("Search for “" + name + "” here")
                .setItems(new String[]{"Search DuckDuckGo", "Search Google", "Look in Wiktionary",
                        "Try origin lookup again", "Save a researched note", "Return to name"}, (dialog, which) -> {
                    // Items map by index: 0 and 1 open web searches, 2 opens Wiktionary, 3 retries
                    // the reference lookup, 4 opens the note dialog and 5 closes the reference
                    // screen.
                    referenceMessage = "";
                    if (which == 0) openUrl(nameWebUrl(name));
                    else if (which == 1) openUrl("https://www.google.com/search?q="
                            + Uri.encode("\"" + name + "\" name origin meaning"));
                    else if (which == 2) openUrl("https://en.wiktionary.org/wiki/"
                            + Uri.encode(name.trim().replace(' ', '_')));
                    else if (which == 3) { referenceUrl = null; current = null; tab = "Search"; lastQuery = name; render(); lookup(); }
                    else if (which == 4) addResearchedName(name);
                    else closeReference();
                }).setNegativeButton("Close", null).show();
    }

    private void clearWebTimeout() { if (webTimeout != null) ui.removeCallbacks(webTimeout); webTimeout = null; }

    /**
     * Detaches the WebView from its parent before destroying it. The field is set to null first,
     * so callbacks from the old view fail their referenceView check.
     */
    private void releaseWebView() {
        clearWebTimeout();
        WebView view = referenceView;
        referenceView = null;
        if (view == null) return;
        view.stopLoading();
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
    }

    private void closeReference() {
        referenceUrl = null;
        referenceMessage = "";
        // Returning to an empty search screen leaves a hint to retry, so the user sees where the
        // search stands.
        if (current == null && "Search".equals(tab)) {
            searchMessage = "Back in Name Roots. Tap Reveal to retry this spelling, "
                    + "or Next name to start again.";
            searchNotice = "Ready · retry or Next name";
        }
        render();
    }

    private void clearSearchErrors() {
        if (errorOptions != null) content.removeView(errorOptions);
        errorOptions = null;
        widerSearch = null;
    }

    /**
     * Builds a fresh merged map on each call. A bundled entry takes precedence over a cached one,
     * and a cached one over a favourite with the same normalized name.
     */
    private Map<String, NameEntry> directoryEntries() {
        Map<String, NameEntry> directory = new LinkedHashMap<>();
        for (NameEntry bundled : repository.all()) directory.put(NameRepository.normalize(bundled.name), bundled);
        for (NameEntry online : cache.values()) {
            if (!directory.containsKey(NameRepository.normalize(online.name))) directory.put(NameRepository.normalize(online.name), online);
        }
        for (NameEntry entry : saved.values()) {
            if (!directory.containsKey(NameRepository.normalize(entry.name))) directory.put(NameRepository.normalize(entry.name), entry);
        }
        return directory;
    }

    /**
     * Looks in the repository first, then the cached additions, then favourites. It returns null
     * only when none of them has the spelling.
     */
    private NameEntry findDownloaded(String name) {
        NameEntry verified = repository.findForSpelling(name);
        String key = NameRepository.normalize(name);
        NameEntry entry = verified != null ? verified : cache.get(key);
        return entry == null ? saved.get(key) : entry;
    }

    /**
     * Lower ranks sort first. An exact match is 0, a prefix match 1000 plus the length difference
     * (100 less if available offline), a substring match 2000 plus the difference, anything else
     * 3000. For the prefix "em", "emma" scores 1002, or 902 if offline, and "gemma" scores 2003.
     */
    private int suggestionRank(String typed, String name) {
        String candidate = NameRepository.normalize(name);
        if (candidate.equals(typed)) return 0;
        if (candidate.startsWith(typed)) return 1000 + Math.abs(candidate.length() - typed.length())
                - (findDownloaded(name) != null ? 100 : 0);
        if (candidate.contains(typed)) return 2000 + Math.abs(candidate.length() - typed.length());
        return 3000;
    }

    private void searchNameWeb() {
        // Uses the text in the field when there is one, or the last query.
        String name = query == null ? lastQuery : query.getText().toString().trim();
        if (name.isEmpty()) { toast("Type or say a name first, then search its sources."); return; }
        referenceMessage = "Wider web results are research, not a verified name meaning. Open a source to read its evidence.";
        openUrl(nameWebUrl(name));
    }

    private EditText noteField(String hint, String value) {
        EditText field = new EditText(this);
        field.setTextSize(18); field.setHint(hint); field.setContentDescription(hint);
        field.setText(value); field.setTextColor(ink); field.setHintTextColor(muted);
        field.setSingleLine(false); field.setPadding(dp(12), dp(10), dp(12), dp(10));
        return field;
    }

    /**
     * Dialog for saving the user's own sourced finding into the cached directory, where it behaves
     * like any other addition.
     */
    private void addResearchedName(String initialName) {
        stopSpeech();
        LinearLayout noteLayout = column();
        noteLayout.setPadding(dp(16), dp(4), dp(16), dp(8));
        noteLayout.addView(text("Save a finding from your research. It will be labelled as your sourced note.", 16, muted, false));
        EditText name = noteField("Name", initialName);
        EditText meaning = noteField("Meaning", "");
        EditText origin = noteField("Language or origin", "");
        EditText source = noteField("Source link · https://", "");
        source.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        noteLayout.addView(name); noteLayout.addView(meaning);
        noteLayout.addView(origin); noteLayout.addView(source);
        ScrollView scroller = new ScrollView(this); scroller.addView(noteLayout);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("Add to your directory")
                .setView(scroller).setNegativeButton("Cancel", null).setPositiveButton("Add name", null).create();
        // The positive button's listener is replaced after the dialog shows, so invalid input
        // leaves the dialog open instead of dismissing it.
        dialog.setOnShowListener(ignored -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            String typedName = name.getText().toString().trim();
            String typedMeaning = meaning.getText().toString().trim();
            String typedOrigin = origin.getText().toString().trim();
            String typedSource = source.getText().toString().trim();
            Uri parsed = Uri.parse(typedSource);
            // Needs a name with a letter and at most 80 characters, a meaning, an origin, and an
            // HTTPS link with a host and no user-info part.
            if (typedName.isEmpty() || typedName.length() > 80 || !typedName.matches(".*\\p{L}.*")
                    || typedMeaning.isEmpty() || typedOrigin.isEmpty() || !"https".equals(parsed.getScheme())
                    || parsed.getHost() == null || parsed.getHost().isEmpty() || parsed.getUserInfo() != null) {
                toast("Add a name, meaning, origin and a full HTTPS source link.");
                return;
            }
            // A spelling already known from the repository, the cache or favourites is not added
            // again.
            if (findDownloaded(typedName) != null) { toast("That spelling is already in your directory."); return; }
            NameEntry newEntry = new NameEntry(typedName, typedOrigin, typedMeaning,
                    "Your research note. Check the linked source for its explanation and any alternative origins.",
                    typedSource, "Your sourced note", Collections.emptyList(), false);
            // The note is stored under its normalized name and written to the "directory"
            // preference before the new entry is shown.
            cache.put(NameRepository.normalize(typedName), newEntry);
            persistEntries("directory", cache); dialog.dismiss(); showDetail(newEntry, "Search");
            toast("Added to your directory.");
        }));
        dialog.show();
    }

    /**
     * Resets every piece of navigation and search state, including the remembered query, and
     * renders an empty search screen.
     */
    private void newName() {
        cancelLookup();
        stopSpeech();
        hideKeyboard();
        referenceUrl = null;
        referenceMessage = "";
        referenceName = "";
        current = null;
        connectionTrail.clear();
        tab = "Search";
        returnTab = "Search";
        lastQuery = "";
        browsing = false;
        directoryPage = 0;
        searchNotice = "";
        searchMessage = "";
        detailsOpen = false;
        nuanceOpen = false;
        prefs.edit().putString("lastQuery", "").apply();
        render();
    }

    private void nextName() {
        newName();
        // Set after newName's render, so the visible header view is updated directly instead of
        // waiting for another render.
        searchNotice = "Type the next name";
        if (activityStatus != null) {
            activityStatus.setText(searchNotice);
            activityStatus.setVisibility(View.VISIBLE);
        }
        focusNameInput(false);
    }

    /**
     * Focuses the search field and opens the keyboard after layout. If the screen has changed by
     * then, the posted step does nothing.
     */
    private void focusNameInput(boolean selectText) {
        EditText target = query;
        if (target == null) return;
        target.requestFocus();
        if (selectText) target.selectAll();
        target.post(() -> {
            if (query != target || current != null || referenceUrl != null || destroyed) return;
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                    .showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
        });
    }

    /**
     * The label follows the order backToDestination checks: cancel a search, leave the web page,
     * step back along the trail, then return to favourites or search.
     */
    private String backDestinationLabel() {
        if (loading) return "Cancel search";
        if (referenceUrl != null) return current == null ? "Back to search" : "Back to name";
        if (current != null && !connectionTrail.isEmpty()) {
            return "Back to " + connectionTrail.get(connectionTrail.size() - 1).name;
        }
        return current != null && "Saved".equals(returnTab)
                ? "Back to favourites" : "Back to search";
    }

    /**
     * The Back and Next name row is hidden on an idle Search screen when there is no query or no
     * notice to act on.
     */
    private void updateHeaderActions() {
        if (headerActions == null) return;
        boolean idleSearch = !loading && current == null && referenceUrl == null
                && "Search".equals(tab)
                && (lastQuery.trim().isEmpty() || searchNotice.isEmpty());
        headerActions.setVisibility(idleSearch ? View.GONE : View.VISIBLE);
    }

    /**
     * Handles the header Back button in priority order: close the web page, cancel a search, pop
     * the exploration trail, close the entry, and otherwise start a new name.
     */
    private void backToDestination() {
        if (referenceUrl != null) {
            detailsOpen = false;
            nuanceOpen = false;
            closeReference();
            return;
        }
        if (loading) {
            cancelLookup();
            searchNotice = "Search cancelled";
            searchMessage = "Ready to try this name again, or type another.";
            render();
            focusNameInput(true);
            return;
        }
        if (current != null && !connectionTrail.isEmpty()) {
            NameEntry previous = connectionTrail.remove(connectionTrail.size() - 1);
            // Returning through the trail keeps the exploration panel open, unlike a direct open.
            displayDetail(previous, returnTab, true);
            return;
        }
        if (current != null) {
            cancelLookup();
            stopSpeech();
            current = null;
            detailsOpen = false;
            nuanceOpen = false;
            tab = returnTab;
            render();
            if ("Search".equals(tab)) focusNameInput(true);
            return;
        }
        nextName();
    }

    /**
     * Handles the system back key: WebView history comes first, then cancelling a search, closing
     * the exploration panel, leaving the entry and clearing the search.
     */
    private void goBack() {
        if (referenceUrl != null) {
            if (referenceView != null && referenceView.canGoBack()) referenceView.goBack();
            else closeReference();
        } else if (loading) {
            cancelLookup();
            searchNotice = "Search cancelled";
            searchMessage = "Cancelled. Keep this spelling and try again, or tap Next name.";
            render();
        } else if (current != null && detailsOpen) {
            stopSpeech(); detailsOpen = false; nuanceOpen = false; render();
        } else if (current != null) {
            backToDestination();
        } else if ("Search".equals(tab) && lastQuery.isEmpty() && !browsing) {
            toast("You’re at the start. Type or say a name.");
        } else {
            newName();
        }
    }

    /**
     * Tapping Search while already there only focuses the field, or cancels a running search. From
     * anywhere else it starts a new name. Other tabs reset the detail and web state before
     * switching.
     */
    private void switchTab(String selected) {
        if ("Search".equals(selected)) {
            if (current == null && referenceUrl == null && "Search".equals(tab)) {
                if (loading) backToDestination();
                else focusNameInput(false);
            } else {
                nextName();
            }
            return;
        }
        cancelLookup();
        stopSpeech();
        hideKeyboard();
        referenceUrl = null;
        referenceMessage = "";
        searchNotice = "";
        searchMessage = "";
        current = null;
        connectionTrail.clear();
        tab = selected;
        render();
    }

    /**
     * Reads a JSON array of {key, entry} objects stored under the given preference name. Any parse
     * failure clears the whole target map, including entries an earlier call put there.
     */
    private static void readEntries(SharedPreferences preferences, String name, Map<String, NameEntry> target) {
        try {
            JSONArray values = new JSONArray(preferences.getString(name, "[]"));
            for (int index = 0; index < values.length(); index++) {
                JSONObject item = values.getJSONObject(index);
                NameEntry entry = NameEntry.fromJson(item.getJSONObject("entry"));
                target.put(item.getString("key"), entry);
            }
        } catch (Exception ignored) {
            target.clear();
        }
    }

    /**
     * Writes the map as a JSON array of {key, entry} objects under the given preference name. If
     * encoding fails, nothing is written and the user is told.
     */
    private void persistEntries(String name, Map<String, NameEntry> values) {
        JSONArray array = new JSONArray();
        try {
            for (Map.Entry<String, NameEntry> item : values.entrySet()) {
                JSONObject object = new JSONObject();
                object.put("key", item.getKey());
                object.put("entry", item.getValue().toJson());
                array.put(object);
            }
            prefs.edit().putString(name, array.toString()).apply();
        } catch (Exception failed) { toast("This change could not be saved."); }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Before startup commits, the bundle still waiting to be restored is passed on unchanged,
        // so a second recreation loses nothing.
        if (repository == null) {
            if (startupRestore != null) state.putAll(startupRestore);
            super.onSaveInstanceState(state);
            return;
        }
        state.putString("query", lastQuery);
        state.putString("tab", tab);
        state.putString("returnTab", returnTab);
        state.putInt("jokeIndex", jokeIndex);
        state.putBoolean("detailsOpen", detailsOpen);
        state.putInt("examplePage", examplePage);
        state.putBoolean("nuanceOpen", nuanceOpen);
        state.putString("referenceName", referenceName);
        // A running lookup does not survive recreation, so the saved text says it was paused
        // instead of still searching.
        state.putString("searchMessage", loading
                ? "Search paused. Tap Reveal to retry." : searchMessage);
        state.putString("searchNotice", loading ? "Search paused · ready to retry" : searchNotice);
        if (referenceUrl != null) state.putString("referenceUrl", referenceUrl);
        if (current != null) {
            try { state.putString("current", current.toJson().toString()); }
            catch (Exception ignored) { /* The screen then reopens without the current name. */ }
        }
        try {
            JSONArray encodedTrail = new JSONArray();
            for (NameEntry entry : connectionTrail) encodedTrail.put(entry.toJson());
            state.putString("connectionTrail", encodedTrail.toString());
        } catch (Exception ignored) {
            // The rest of the state is still saved if the trail cannot be encoded.
        }
        super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() {
        // Back during startup cancels the load and closes the activity.
        if (repository == null) {
            cancelStartup();
            finish();
            return;
        }
        // Back leaves the activity only from an idle, empty Search screen. Any other state is
        // first unwound by goBack.
        if (referenceUrl != null || loading || current != null || !"Search".equals(tab)
                || !lastQuery.isEmpty() || browsing) {
            goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Leaving the app stops speech, pauses any search with a retry message and stops the web page
     * from loading.
     */
    @Override protected void onStop() {
        stopSpeech();
        if (loading) {
            cancelLookup();
            if (findButton != null) {
                findButton.setEnabled(true);
                findButton.setText("Reveal the name");
            }
            searchFeedback("Search paused while you left the app. Tap Reveal to try again.",
                    "Search paused · ready to retry");
        }
        if (referenceView != null) {
            referenceView.stopLoading();
            referenceView.onPause();
            clearWebTimeout();
            if (webStop != null) webStop.setText("Reload");
            if (referenceStatus != null) referenceStatus.setText("Page paused. Tap Reload to continue, or Next name to start again.");
        }
        super.onStop();
    }

    @Override protected void onResume() {
        super.onResume();
        // Set after super, so speech may start again only once the activity is fully resumed.
        resumed = true;
        if (referenceView != null) referenceView.onResume();
    }

    @Override protected void onPause() {
        // Cleared before stopSpeech, so any voice callback that still arrives fails voiceCurrent.
        resumed = false;
        stopSpeech();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Set first so every posted callback checks it before the cleanup below changes state.
        destroyed = true;
        cancelStartup();
        cancelLookup();
        stopSpeech();
        releaseWebView();
        worker.shutdownNow();
        if (speech != null) {
            shutdownVoice(speech);
            speech = null;
        }
        super.onDestroy();
    }

    private void hideKeyboard() {
        if (query != null) ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(query.getWindowToken(), 0);
    }

    private String speedLabel() {
        return new String[]{"Slower", "Natural", "Quicker"}[prefs.getInt("rate", 1)];
    }

    /**
     * Wordplay from NamePlay comes first. The entry's jokes are used only when there is no
     * wordplay and the roots are established.
     */
    private List<String> partyLines() {
        List<String> lines = new ArrayList<>();
        if (current != null) {
            NamePlay.Profile play = NamePlay.forEntry(current);
            lines.addAll(play.wordplay);
            if (lines.isEmpty() && !current.needsOriginResearch()) lines.addAll(current.jokes);
        }
        return lines;
    }

    private String partyLine() {
        List<String> lines = partyLines();
        if (lines.isEmpty()) return "";
        return lines.get(Math.floorMod(jokeIndex, lines.size()));
    }

    /**
     * Two equal-width buttons with a small gap between them.
     */
    private LinearLayout buttonRow(Button first, Button second) {
        LinearLayout row = new LinearLayout(this);
        LinearLayout.LayoutParams firstParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        firstParams.setMargins(0, 0, dp(3), 0);
        LinearLayout.LayoutParams secondParams = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        secondParams.setMargins(dp(3), 0, 0, 0);
        row.addView(first, firstParams);
        row.addView(second, secondParams);
        return row;
    }

    final void toast(String message) { Toast.makeText(this, message, Toast.LENGTH_LONG).show(); }

    /**
     * Converts density-independent units to whole pixels for this display.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private LinearLayout column() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * The height is in dp and is converted by dp().
     */
    private void addGap(LinearLayout parent, int heightDp) {
        parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(heightDp)));
    }

    /**
     * Extra-large mode scales every text by 1.18, so 20 sp becomes 23.6 sp.
     */
    private TextView text(String value, float sp, int color, boolean bold) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(sp * (bigger ? 1.18f : 1f));
        view.setTextColor(color);
        view.setLineSpacing(dp(3), 1.05f);
        if (bold) view.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        return view;
    }

    private TextView iconText(String value, float sp, int color, boolean bold,
                              ActionIcon.Kind kind) {
        TextView view = text(value, sp, color, bold);
        // Text under 16 sp gets a 16 dp icon, larger text a 24 dp icon.
        int size = dp(sp < 16 ? 16 : 24);
        ActionIcon icon = new ActionIcon(kind, size, iconColor(kind, false));
        icon.setBounds(0, 0, size, size);
        view.setCompoundDrawablePadding(dp(7));
        view.setCompoundDrawablesRelative(icon, null, null, null);
        return view;
    }

    /**
     * Icons on filled buttons are white, and in strong contrast black. Otherwise the colour is
     * chosen by icon kind, with the accent colour as the fallback.
     */
    private int iconColor(ActionIcon.Kind kind, boolean onFilledButton) {
        if (onFilledButton) return Color.WHITE;
        if (contrast) return Color.BLACK;
        switch (kind) {
            case PEAR:
            case SPROUT:
            case HOME:
            case SEARCH:
                return Color.parseColor("#3C7347");
            case HEART:
                return Color.parseColor("#8E3B5A");
            case SPARKLES:
            case DICE:
                return Color.parseColor("#946100");
            case SPEAKER:
            case BOOK:
            case ACCESS:
                return Color.parseColor("#2E6F70");
            default:
                return accent;
        }
    }

    private boolean navigationLabel(String label) {
        return label.equals("Search") || label.equals("Favourites")
                || label.equals("Access");
    }

    /**
     * Chooses an icon from the button label. Nav buttons put it above the text, and other buttons
     * put it at the start only if text, padding and icon fit the current width.
     */
    private void actionIcon(Button button, boolean onFilledButton) {
        String label = button.getText().toString();
        ActionIcon.Kind kind = ActionIcon.forLabel(label);
        if (kind == null) {
            button.setCompoundDrawablesRelative(null, null, null, null);
            return;
        }
        int requestedSize = dp(bigger ? 22 : 20);
        ActionIcon icon = new ActionIcon(kind, requestedSize,
                iconColor(kind, onFilledButton));
        boolean navigation = navigationLabel(label);
        icon.setBounds(0, 0, requestedSize, requestedSize);
        button.setCompoundDrawablePadding(dp(navigation ? 4 : 7));
        if (navigation) {
            button.setPadding(dp(6), dp(7), dp(6), dp(7));
            button.setMinHeight(dp(bigger ? 76 : 68));
            button.setCompoundDrawablesRelative(null, icon, null, null);
        } else {
            float neededWidth = button.getPaint().measureText(label)
                    + button.getPaddingLeft() + button.getPaddingRight()
                    + requestedSize + dp(7);
            // A width of 0 means the button has not been laid out yet. The icon is then shown, and
            // fitActionIcon checks again after layout.
            boolean fits = button.getWidth() == 0 || neededWidth <= button.getWidth();
            button.setCompoundDrawablesRelative(fits ? icon : null, null, null, null);
        }
    }

    /**
     * Runs after each layout and rebuilds the icon only when its presence must change. Calling
     * actionIcon only on change avoids a loop of layout passes.
     */
    private void fitActionIcon(Button button, boolean onFilledButton) {
        if (navigationLabel(button.getText().toString()) || button.getWidth() == 0) return;
        if (ActionIcon.forLabel(button.getText().toString()) == null) return;
        int requestedSize = dp(bigger ? 22 : 20);
        float neededWidth = button.getPaint().measureText(button.getText().toString())
                + button.getPaddingLeft() + button.getPaddingRight()
                + requestedSize + dp(7);
        boolean shouldShowIcon = neededWidth <= button.getWidth();
        boolean isShowingIcon = button.getCompoundDrawablesRelative()[0] != null;
        if (shouldShowIcon != isShowingIcon) actionIcon(button, onFilledButton);
    }

    private GradientDrawable shape(int fill, int stroke) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(fill); drawable.setCornerRadius(dp(14));
        drawable.setStroke(dp(1), stroke);
        return drawable;
    }

    /**
     * Every button in the app comes from here. It styles the button as primary or plain, adds an
     * icon that follows the label, and runs the action on click.
     */
    private Button button(String label, Runnable action, boolean primary) {
        final Button button = new FriendlyButton();
        button.setText(label);
        button.setTextSize(bigger ? 19 : 16);
        button.setAllCaps(false);
        button.setTextColor(primary ? Color.WHITE : accent);
        button.setGravity(Gravity.CENTER);
        button.setMinHeight(dp(52));
        button.setMinimumHeight(dp(52));
        button.setPadding(dp(12), dp(10), dp(12), dp(10));
        int ripple = primary ? Color.argb(55, 255, 255, 255) : Color.argb(35, 105, 54, 74);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(ripple),
                shape(primary ? accent : paper, primary ? accent : line), shape(Color.WHITE, Color.WHITE)));
        actionIcon(button, primary);
        // Labels change at run time (for example "Read aloud" to "Stop reading"), so the icon is
        // chosen again for each new text.
        button.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                actionIcon(button, primary);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        button.addOnLayoutChangeListener((view, left, top, right, bottom,
                oldLeft, oldTop, oldRight, oldBottom) ->
                fitActionIcon(button, primary));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    /**
     * Replaces the screen with one plain message. It uses raw pixel padding and the default
     * colours instead of the app's palette.
     */
    private void fatalError() {
        TextView view = new TextView(this);
        view.setPadding(32, 64, 32, 32);
        view.setTextSize(22);
        view.setText("Name Roots could not load its offline collection. Please reinstall the app.");
        setContentView(view);
    }

    /**
     * Dims a disabled button to 48% opacity, so disabled actions such as a busy Reveal are visibly
     * inactive.
     */
    private final class FriendlyButton extends Button {
        FriendlyButton() { super(MainActivity.this); }

        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);
            setAlpha(enabled ? 1f : 0.48f);
        }
    }

    /**
     * State of one voice preparation. The engine and result are written by worker and engine
     * threads and read on the main thread. The flags record configuring, adoption into the
     * activity, or shutdown.
     */
    static final class VoiceAttempt {
        final int session;
        final NameEntry entry;
        volatile TextToSpeech engine;
        volatile Integer result;
        boolean configuring;
        boolean adopted;
        boolean disposed;
        Future<?> task;

        VoiceAttempt(int session, NameEntry entry) {
            this.session = session;
            this.entry = entry;
        }
    }
}
