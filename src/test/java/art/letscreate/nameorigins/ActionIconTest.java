/*
 * ActionIcon.forLabel's order of rules: the first matching rule decides a label's icon.
 */
package art.letscreate.nameorigins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActionIconTest {
    @Test
    public void theFirstMatchingRuleWins() {
        // Leading and trailing spaces around the label must not stop the Back rule from matching.
        assertEquals(ActionIcon.Kind.BACK, ActionIcon.forLabel(" Back to favourites "));
        // Unfavourite contains the word favourite, and the expected HEART shows the favourite rule
        // claims it.
        assertEquals(ActionIcon.Kind.HEART, ActionIcon.forLabel("Unfavourite"));
        assertEquals(ActionIcon.Kind.CANCEL, ActionIcon.forLabel("Cancel search"));
        assertEquals(ActionIcon.Kind.PLUS, ActionIcon.forLabel("Next name"));
        assertEquals(ActionIcon.Kind.REFRESH, ActionIcon.forLabel("Try again later"));
        // This label and the next both start with Explore but expect different icons, so the rule
        // for the whole phrase must come before the general Explore rule.
        assertEquals(ActionIcon.Kind.SPARKLES, ActionIcon.forLabel("Explore this name"));
        assertEquals(ActionIcon.Kind.SPROUT, ActionIcon.forLabel("Explore Mary"));
        assertEquals(ActionIcon.Kind.BOOK, ActionIcon.forLabel("Open the source"));
        assertEquals(ActionIcon.Kind.SHARE, ActionIcon.forLabel("Share this free app"));
        assertEquals(ActionIcon.Kind.STOP, ActionIcon.forLabel("Stop reading"));
        // The label contains Stop yet expects SPEAKER, so the Stop rule must not claim it.
        assertEquals(ActionIcon.Kind.SPEAKER, ActionIcon.forLabel("Preparing voice… Stop"));
        assertEquals(ActionIcon.Kind.DIRECTORY, ActionIcon.forLabel("Your directory · 77 names"));
        assertEquals(ActionIcon.Kind.SEARCH, ActionIcon.forLabel("Search web inside Name Roots"));
        // The word Search alone is not enough for the SEARCH icon. A null label yields null rather
        // than throwing.
        assertNull(ActionIcon.forLabel("Search options"));
        assertNull(ActionIcon.forLabel(null));
    }
}
