/*
 * NamePlay's rules: curated profiles by name and alias, meaning-based play from the first keyword
 * family in the meaning's leading clause, and the gates that give the placeholder instead.
 */
package art.letscreate.nameorigins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NamePlayTest {
    private static NameEntry entry(String name, String meaning, String source, boolean online) {
        return new NameEntry(name, "", meaning, "", source, "", List.of(), online);
    }

    private static String sense(String meaning) {
        NamePlay.Profile play = NamePlay.forEntry(entry("Ada", meaning, "https://example.org/ada", false));
        return play.meaningBased ? play.explanation.replaceAll(".*recorded (.*) sense.*", "$1") : "none";
    }

    @Test
    public void curatedProfilesFollowTheNameAndItsSpelling() {
        NamePlay.Profile mairin = NamePlay.forEntry(entry("Máirín", "", "", false));
        assertTrue(mairin.explanation.startsWith("Maureen is the English spelling of Irish Máirín"));
        assertEquals("Máirín: little Mary in the name. Nothing little about the entrance.", mairin.wordplay.get(0));
        assertFalse(mairin.meaningBased);
        NamePlay.Profile onlineLeo = NamePlay.forEntry(entry("Leo", "Lion.", "https://example.org/leo", true));
        assertTrue(onlineLeo.meaningBased);
        assertEquals("Leo: Lion roots. A carefully rationed roar.", onlineLeo.wordplay.get(0));
    }

    @Test
    public void theFirstKeywordFamilyInTheLeadingClauseDecides() {
        assertEquals("pearl", sense("Pearl of light."));
        assertEquals("star", sense("Bright star."));
        assertEquals("light or brightness", sense("Noble and bright."));
        assertEquals("nobility", sense("Noble strength."));
        assertEquals("strength or courage", sense("Might and main."));
        assertEquals("freedom", sense("Free-spirited."));
        assertEquals("none", sense("Wanderer; a star."));
        assertEquals("none", sense("Starling."));
    }

    @Test
    public void hedgedUnsourcedOrUnexplainedMeaningsGetThePlaceholder() {
        assertEquals("none", sense("Star, possibly."));
        assertEquals("none", sense("It might be a star."));
        NamePlay.Profile unsourced = NamePlay.forEntry(entry("Ada", "Star.", "http://example.org", false));
        assertEquals("No name-specific wordplay has been written for Ada yet. Start with the sourced meaning "
                + "and language route above.", unsourced.explanation);
        assertTrue(unsourced.wordplay.isEmpty());
        NameEntry unexplained = entry("Ada", "A female given name.", "https://example.org", false);
        assertTrue(NamePlay.forEntry(unexplained).wordplay.isEmpty());
        assertTrue(NamePlay.forEntry(null).explanation.contains("for Your name yet"));
    }
}
