/*
 * Opens HTTPS web addresses by first targeting one specific browser package and then any handler,
 * and builds the search address used for a name. The open method validates the URL and tries a
 * package-restricted ACTION_VIEW Intent. If that launch fails, it retries the same Intent without
 * the package, and the returned enum tells the caller which path worked.
 */
package art.letscreate.nameorigins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Opens HTTPS web searches in Obis first and an ordinary browser only when needed. */
public final class BrowserSearch {
    public static final String OBIS_PACKAGE = "art.akana.obisastra";

    public enum OpenResult { OBIS, OTHER_BROWSER, UNAVAILABLE }

    private BrowserSearch() {
    }

    /**
     * Tries the HTTPS web Intent directly in Obis first. Falling back removes the package
     * restriction while leaving the destination unchanged, only after the targeted launch fails.
     */
    public static OpenResult open(Context context, String url) {
        if (context == null || url == null) return OpenResult.UNAVAILABLE;
        Uri uri = Uri.parse(url);
        // Rejects non-HTTPS schemes, addresses with no host and any with user info, so neither
        // launch is attempted for them.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getHost().isEmpty()
                || uri.getUserInfo() != null) return OpenResult.UNAVAILABLE;
        Intent obis = webIntent(context, uri).setPackage(OBIS_PACKAGE);
        try {
            context.startActivity(obis);
            return OpenResult.OBIS;
        } catch (ActivityNotFoundException | SecurityException ignored) {
        }
        try {
            context.startActivity(webIntent(context, uri));
            return OpenResult.OTHER_BROWSER;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return OpenResult.UNAVAILABLE;
        }
    }

    /** Builds a fixed HTTPS search URL from one name plus fixed etymology context. */
    public static String nameSearchUrl(String name) {
        // A null name still yields a valid search containing only the fixed context text.
        String query = (name == null ? "" : name.trim())
                + " name origin meaning etymology "
                + "(site:behindthename.com OR site:en.wiktionary.org OR site:en.wikipedia.org)";
        // Uri.encode percent-encodes the spaces, parentheses and colons so the whole query stays
        // inside the single q parameter.
        return "https://duckduckgo.com/?q=" + Uri.encode(query);
    }

    private static Intent webIntent(Context context, Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE);
        // Starting an activity from a non-Activity context requires the new-task flag.
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
