/*
 * BrowserSearch's rules: unsafe addresses are refused before any launch, Obis is tried first and
 * any browser only after it fails, and the name search address keeps the query in one parameter.
 */
package art.letscreate.nameorigins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BrowserSearchTest {
    /**
     * Launches go through this application context, so started intents are read back from its
     * shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void unsafeAddressesAreRefusedWithoutALaunch() {
        // Each address breaks a different rule: plain http, user info before the host, an empty
        // host, a non-web scheme, and null.
        for (String url : new String[] {"http://example.org", "https://user@example.org", "https:///path",
                "javascript:alert(1)", null}) {
            assertEquals(BrowserSearch.OpenResult.UNAVAILABLE, BrowserSearch.open(app, url));
        }
        // No refused address may have started any activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void obisIsTriedFirstAndAnyBrowserOnlyAfterItFails() {
        // Robolectric lets any startActivity succeed by default, so the first attempt lands on
        // Obis.
        assertEquals(BrowserSearch.OpenResult.OBIS, BrowserSearch.open(app, "https://example.org/a"));
        Intent obis = shadowOf(app).getNextStartedActivity();
        assertEquals(BrowserSearch.OBIS_PACKAGE, obis.getPackage());
        // The launch comes from an application context rather than an activity, which is why it
        // needs a new task.
        assertTrue((obis.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // From here on, intents that nothing resolves throw. The Obis launch now fails, and with
        // no browser registered the result is UNAVAILABLE.
        shadowOf(app).checkActivities(true);
        assertEquals(BrowserSearch.OpenResult.UNAVAILABLE, BrowserSearch.open(app, "https://example.org/a"));
        Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // A resolver entry for a browsable VIEW intent makes a browser available to the fallback.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.browser";
        info.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(browser, info);
        assertEquals(BrowserSearch.OpenResult.OTHER_BROWSER, BrowserSearch.open(app, "https://example.org/a"));
        // The fallback intent names no package, so the system chooses the browser.
        assertNull(shadowOf(app).getNextStartedActivity().getPackage());
    }

    @Test
    public void theNameSearchKeepsTheWholeQueryInOneParameter() {
        // The padded name comes back trimmed inside q.
        Uri search = Uri.parse(BrowserSearch.nameSearchUrl(" Ana María "));
        assertEquals("duckduckgo.com", search.getHost());
        // The site filter decodes whole from the single q parameter, spaces, parentheses and OR
        // terms included.
        assertEquals("Ana María name origin meaning etymology (site:behindthename.com OR site:en.wiktionary.org "
                + "OR site:en.wikipedia.org)", search.getQueryParameter("q"));
    }
}
