/*
 * Builds an immutable Profile of explanation, nuance and wordplay text for one NameEntry. forEntry
 * handles a null entry, sends online entries straight to associationsFor, and otherwise looks the
 * normalized name up in a table of hand-written profiles. Names without a curated case also go to
 * associationsFor. That method only produces generic keyword-based play when the entry has an
 * https source, needs no origin research, and has an unhedged meaning; otherwise it returns the
 * placeholder from unknown. The class holds no mutable state: the compiled patterns are shared
 * constants and every call builds a fresh Profile.
 */
package art.letscreate.nameorigins;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** Curated explanation, nuances and wordplay for one name. */
public final class NamePlay {
    /**
     * Hedging vocabulary that disqualifies a meaning from generated wordplay. It is the only
     * pattern compiled CASE_INSENSITIVE, because it runs on the untrimmed-case summary text; the
     * keyword patterns below run on a lower-cased copy. Bare "might" is not listed, only "might
     * be" or "might mean". So "might and main" passes this check and later reaches STRENGTH, while
     * "might mean war" is rejected here. Short words such as "no" and "not" also count, so a
     * meaning like "no fear" yields the placeholder profile.
     */
    private static final Pattern CAUTION = Pattern.compile(
            "\\b(?:uncertain|unknown|disputed|debated|possibly|perhaps|proposal|proposed|not|never|no|" +
            "separate|different|depends|depending|several|multiple)\\b|\\bmight (?:be|mean)\\b",
            Pattern.CASE_INSENSITIVE);
    /**
     * The keyword patterns have no case flag and rely on associationsFor lower-casing the sense
     * with Locale.ROOT first. The \b anchors stop partial-word hits: "pearls" matches, but
     * "pearly" does not, because "l" continues the word after "pearl".
     */
    private static final Pattern PEARL = Pattern.compile("\\b(?:pearl|pearls)\\b");
    private static final Pattern CROWN = Pattern.compile("\\b(?:crown|wreath)\\b");
    /**
     * Because a hyphen is a word boundary, "free-spirited" matches on "free". "freely" does not
     * match, since "free" is followed by a word character there.
     */
    private static final Pattern FREEDOM = Pattern.compile("\\b(?:freedom|liberty|free)\\b");
    private static final Pattern LION = Pattern.compile("\\b(?:lion|lioness)\\b");
    /**
     * "starling" does not match, because there is no boundary after "star". STAR is tested before
     * LIGHT in associationsFor, so a sense such as "bright star" is classed as star, not
     * brightness.
     */
    private static final Pattern STAR = Pattern.compile("\\b(?:star|stars)\\b");
    /**
     * Overlaps in meaning with STAR and NOBLE texts. Only the first pattern that matches, in the
     * order associationsFor tests them, decides the profile. A sense containing both "noble" and
     * "bright" therefore lands on LIGHT, since LIGHT is checked before NOBLE.
     */
    private static final Pattern LIGHT = Pattern.compile("\\b(?:light|bright|brightness|shining|radiant)\\b");
    private static final Pattern NOBLE = Pattern.compile("\\b(?:noble|nobility|nobleman|noblewoman)\\b");
    /**
     * Checked last among the keyword families. "noble strength" is therefore classed as nobility,
     * because NOBLE is tested first. The "might" listed here only survives when CAUTION has not
     * already rejected the text through "might be" or "might mean".
     */
    private static final Pattern STRENGTH = Pattern.compile("\\b(?:strength|strong|might|brave|hardy|courage)\\b");

    /**
     * The result handed to callers. explanation is always non-null text. The nuances and wordplay
     * lists are unmodifiable: they hold two items each for curated and generated profiles, and
     * none for the unknown placeholder. Callers can use an empty wordplay list to tell that
     * nothing name-specific was produced.
     */
    public static final class Profile {
        public final String explanation;
        /**
         * Empty only for profiles built by unknown; every other factory supplies exactly two
         * entries.
         */
        public final List<String> nuances;
        public final List<String> wordplay;
        /** True when the wordplay is derived from the entry's recorded meaning. */
        public final boolean meaningBased;

        /**
         * Used by curated and unknown, so curated and placeholder profiles both report meaningBased
         * false. Only association passes true.
         */
        private Profile(String explanation, String[] nuances, String[] wordplay) {
            this(explanation, nuances, wordplay, false);
        }

        /**
         * All construction goes through this constructor. Both arrays are dereferenced, so null
         * arrays are not accepted; the factories in this class always pass literal arrays.
         */
        private Profile(String explanation, String[] nuances, String[] wordplay,
                        boolean meaningBased) {
            this.explanation = explanation;
            // The clone detaches the list from the caller's array before Arrays.asList wraps it,
            // and unmodifiableList then blocks add, remove and set. Without the clone, a later
            // write to the original array would show through the list.
            this.nuances = Collections.unmodifiableList(Arrays.asList(nuances.clone()));
            this.wordplay = Collections.unmodifiableList(Arrays.asList(wordplay.clone()));
            this.meaningBased = meaningBased;
        }
    }

    /**
     * Shorthand for curated entries: it fixes the shape at two nuances and two wordplay lines and
     * leaves meaningBased false. A case that needs a different count would have to call the
     * Profile constructor directly.
     */
    private static Profile curated(String explanation, String nuance1, String nuance2,
                                   String wordplay1, String wordplay2) {
        return new Profile(explanation,
                new String[]{nuance1, nuance2},
                new String[]{wordplay1, wordplay2});
    }

    /**
     * Never returns null. A null entry gives the "Your name" placeholder. An entry flagged online
     * skips the curated table entirely, so even an online "leo" gets generated or placeholder text
     * rather than the lion profile. Every other entry is matched by its normalized name against
     * the case labels below, and falls through to associationsFor when no label matches.
     */
    public static Profile forEntry(NameEntry e) {
        // Handled before any field access, so the normalize call and the online flag are never
        // read on null.
        if (e == null) return unknown("Your name");
        // The online check runs before the switch, so curated text is reserved for entries without
        // that flag.
        if (e.online) return associationsFor(e);

        // Curated profiles keyed by normalized name; other names fall back to meaning-based play.
        switch (NameRepository.normalize(e.name)) {
            // The leo and leon cases return identical text through separate curated calls. Wording
            // changes must be made in both, or the two spellings will drift apart.
            case "leo":
                // The first wordplay line interpolates e.name, so the bearer's own spelling and
                // capitalisation appear rather than the normalized key.
                return curated("Leo is Latin for lion; Leon uses the corresponding Greek word. Lion imagery is " +
                                "an association with the animal, not evidence of anyone's temperament.",
                        "A lion can suggest courage or grandeur; a lion's share is the largest portion, " +
                                "not a special dietary requirement.",
                        "Pride means both a group of lions and satisfaction in something. The English double sense makes the joke.",
                        e.name + ": lion by origin. A pride to be reckoned with.",
                        "The lion's share? I assumed that was my portion.");

            case "leon":
                return curated("Leo is Latin for lion; Leon uses the corresponding Greek word. Lion imagery is " +
                                "an association with the animal, not evidence of anyone's temperament.",
                        "A lion can suggest courage or grandeur; a lion's share is the largest portion, " +
                                "not a special dietary requirement.",
                        "Pride means both a group of lions and satisfaction in something. The English double sense makes the joke.",
                        e.name + ": lion by origin. A pride to be reckoned with.",
                        "The lion's share? I assumed that was my portion.");

            // Stacked labels fall through to one shared return, so Vincent, Vinny and Vinnie all
            // get the same profile. Only the e.name prefix in the wordplay differs.
            case "vincent":
            case "vinny":
            case "vinnie":
                return curated("Vincent and its familiar form Vinny come through Latin Vincentius from vincens, " +
                                "conquering. The ongoing action is a useful nuance: conquering, not a certificate that everything is conquered.",
                        "Conquering a fear or a difficult task can be personal progress. It doesn't need someone else to lose.",
                        "Conquering the world is theatrical exaggeration. Conquering the laundry is a perfectly respectable start.",
                        e.name + ": conquering. Currently negotiating with the duvet.",
                        "World domination can wait. I've conquered the laundry.");

            case "maureen":
            case "mairin":
                return curated("Maureen is the English spelling of Irish M\u00e1ir\u00edn: M\u00e1ire (Mary) plus the affectionate " +
                                "diminutive -\u00edn, so little Mary. Mary's oldest meaning is uncertain.",
                        "Little here marks an affectionate form of a name. It says nothing about height, age or how much space someone may take up.",
                        "More in Maureen is an English sound joke in some accents, not the meaning of the Irish name. Sea or bitter is not a settled translation.",
                        e.name + ": little Mary in the name. Nothing little about the entrance.",
                        "Less? No thanks. I'm more-een. English sound play; Irish roots.");

            // Labels are matched as plain ASCII. The accented spelling in the explanation is only
            // display text written as a Unicode escape.
            case "lukman":
            case "luqman":
                return curated("This record traces Lukman through Indonesian to Arabic Luqm\u0101n and lists Luqman as a " +
                                "variant. Its literal English meaning is not established here.",
                        "A name can tell a journey through languages even when there isn't a single settled English translation.",
                        "Look, man is English sound play in some accents, not an Arabic translation or a guide to pronunciation.",
                        e.name + ": look, man \u2014 history first, mischief second.",
                        "My name crossed languages. I still take the scenic route to the buffet.");

            case "nick":
            case "nicholas":
            case "nickolas":
            case "nicolas":
            case "nikolas":
                return curated("Nick is commonly short for Nicholas, from Greek Nikolaos: nike, victory, and laos, people. " +
                                "Victory of the people is the traditional combined meaning.",
                        "Victory can mean a shared achievement rather than defeating someone. The people part makes a natural starting point for teamwork imagery.",
                        "A campaign or coalition makes a modern English joke around a people's victory. No political allegiance is supplied by the name.",
                        e.name + ": victory of the people. My campaign promised better biscuits.",
                        "A winning name. Coalition talks over the last slice continue.");

            // Here e.name appears in the second wordplay line, not the first. The first line is
            // fixed text, so both spellings see "Crowned at birth." unchanged.
            case "steven":
            case "stephen":
                return curated("Crown or wreath points to a token of honour. It needn't mean a hereditary monarch; " +
                                "a winner's wreath is part of the same imagery.",
                        "Crowning someone can mean honouring them; a crowning achievement is their high point.",
                        "The modern joke is choosing what deserves a crown: kindness, creativity, or surviving a group chat.",
                        "Crowned at birth. Still waiting for the parking space.",
                        e.name + ": a crowning achievement with occasional bed hair.");

            // A single-label case can hard-code the name inside its text, as "Noah:" does here.
            // Cases shared by several labels interpolate e.name instead, so each spelling shows
            // its own form.
            case "noah":
                return curated("Rest or repose is the recorded biblical root. Repose suggests calm or stillness, rather than laziness.",
                        "Rest can be recovery, a pause or a place to put something: English senses to play with.",
                        "Noah and know-a make a sound joke in some accents; that is not a linguistic origin.",
                        "Noah: a name that takes rest seriously. Finally, some good advice.",
                        "Know a good place to sit? Noah does. Sound joke, not scholarship.");

            // The explanation hard-codes all three spellings. Only the wordplay prefix changes
            // with the entry, so a Shawn sees "Shawn: gracious by name."
            case "sean":
            case "shaun":
            case "shawn":
                return curated("This name family comes through Irish Se\u00e1n from the John family, with the Hebrew " +
                                "meaning God is gracious. Shaun and Shawn are English spelling forms.",
                        "Gracious can suggest kindness, generosity or giving someone a little room to be human: modern shades of the religious root.",
                        "English sound play can make Sean sound like shone in some accents. It isn't a light-root translation, and Shan is not automatically the same name.",
                        e.name + ": gracious by name. Gratuitous cheek by arrangement.",
                        "I brought grace. The grand entrance was an optional extra.");

            case "elizabeth":
                return curated("My God is an oath points to a solemn pledge in the recorded Hebrew name. The name isn't " +
                                "simply the everyday word promise.",
                        "An oath can suggest commitment, trust or giving your word: modern associations with the root.",
                        "Swearing an oath and using a swear word make a useful English pun; they are different senses.",
                        "Elizabeth: a solemn oath, delivered with unscheduled swearing.",
                        "I give you my word. Several, if the train is cancelled.");

            case "robert":
                return curated("Bright fame combines elements for renown and brightness. Fame is being known; brightness " +
                                "supplies an image of radiance.",
                        "A bright reputation can suggest doing something well, not necessarily being on television.",
                        "Fame and notoriety aren't identical. The root doesn't grade the reviews.",
                        "Robert: bright fame. My biggest audience is still the kettle.",
                        "A shining reputation, with occasional fingerprints.");

            case "sarah":
                return curated("Princess or noblewoman is the recorded Hebrew sense. It describes status, not a demand " +
                                "to behave like a fairy-tale character.",
                        "Princely can suggest generosity or grandeur: modern associations rather than extra roots.",
                        "The princess treatment makes a party joke; everyone's dignity deserves more than a title.",
                        "Sarah: royal roots. Still carrying my own shopping.",
                        "Princess by name. Constitutional menace by choice.");

            case "victor":
                return curated("Victor is the Latin word for a conqueror or winner. Victory is the root; kindness and losing graciously are choices made by people.",
                        "A small victory can mean getting one difficult thing done. It needn't come with a trophy or anyone else's defeat.",
                        "A moral victory is a satisfying result without the practical win. Often best celebrated with actual cake.",
                        "Victor: winner by origin. Board-game rules still apply.",
                        "I accept this small victory. Where's the enormous trophy?");

            case "george":
                return curated("Farmer or worker of the earth is the recorded meaning. It is about working the land, rather than owning a country estate.",
                        "Grounded can mean practical and steady: an English metaphor inspired by the earth connection.",
                        "Growing an idea is another metaphor; no actual gardening ability is guaranteed.",
                        "George: down to earth, occasionally down to the last crisp.",
                        "Cultivating good ideas. Houseplants remain a separate department.");

            case "peter":
                return curated("Peter comes from Greek Petros, rock or stone. Its biblical use translates the Aramaic name Kepha; rock is the root, rock star is a modern joke.",
                        "A rock can suggest steadiness or support: someone you can rely on. That is a metaphor, not a prediction about Peter.",
                        "Rock also names a music style. A solid reputation and an electric guitar are different kinds of rocking it.",
                        "Peter: rock by origin. Star subject to rehearsal.",
                        "A rock-solid name. Still rolling my eyes.");

            case "adam":
                return curated("Adam connects with Hebrew words for a human being and the ground. The biblical earth " +
                                "imagery gives the name its well-known link with humankind.",
                        "Down to earth can mean practical or unpretentious. It is an English metaphor inspired by the earth connection.",
                        "Adam and atom sound similar in many accents. That is wordplay, not a scientific or linguistic derivation.",
                        "Adam: down-to-earth roots. Occasionally lofty opinions.",
                        "Adam, not atom. Still capable of splitting opinions.");

            case "alice":
                return curated("Of noble kind is the recorded historical sense. Noble can describe social rank, but also " +
                                "generous or principled behaviour in modern English.",
                        "A noble act is admirable; it doesn't require a title or a very expensive gate.",
                        "Alice's adventures are a literary association, not the source of the name's meaning.",
                        "Noble by name. Queue-jumping would rather spoil it.",
                        "Alice: aristocratic roots, democratic biscuit policy.");

            case "andrew":
                return curated("Andrew comes through Andreas from a Greek word for man. Manly is the traditional gloss; " +
                                "brave and courageous are related interpretations, not rules about gender.",
                        "Courage can be quiet: asking for help or saying something difficult can count. It isn't a competition in looking tough.",
                        "Man up is an English command, not advice supplied by the name. We can keep the courage and lose the instruction manual.",
                        "Andrew: traditionally manly. Secure enough to skip the macho soundtrack.",
                        "Courage in the interpretation. Comfort in the footwear.");

            case "david":
                return curated("Beloved means dearly loved. It describes being cherished, rather than proving someone is universally popular.",
                        "Beloved can be intimate and personal: someone matters to someone else.",
                        "Being beloved doesn't require winning every argument. Mercifully.",
                        "David: beloved. The family group chat may submit amendments.",
                        "Dearly loved, reasonably priced, occasionally available.");

            case "matthew":
                return curated("Gift of God describes the Hebrew name's religious meaning. A gift can also mean a talent " +
                                "or something offered freely: those are modern associations.",
                        "A gift might be generosity, a knack for something, or simply being glad someone exists.",
                        "God's gift to football, flirting or finding the biscuits is a joke, not a certificate of excellence.",
                        "God's gift? Lovely. Has anyone kept the receipt?",
                        "God's gift to football. The five-a-side panel is still reviewing the evidence.");

            case "joseph":
                return curated("He will add is the recorded Hebrew sense. Adding may suggest increase or contribution, but those are broad associations.",
                        "Adding to a conversation can mean bringing something useful, not simply speaking for longer.",
                        "An added bonus is an easy party pun; the name doesn't guarantee a maths qualification.",
                        "Joseph: an added bonus. Batteries occasionally required.",
                        "I bring something extra. Usually another anecdote.");

            case "daniel":
                return curated("God is my judge is the recorded Hebrew meaning. Judge here belongs to that religious statement, not an automatic legal qualification.",
                        "Judgement can suggest discernment or fairness; judgemental is a less flattering modern turn.",
                        "A playful courtroom metaphor is fine, as long as no one mistakes it for the literal name's whole history.",
                        "Daniel: judgement reserved until after pudding.",
                        "God is my judge. The comments section has not been appointed.");

            // One of the few curated explanations that presents competing routes instead of one
            // root; the nuance lines repeat that the alternatives stay separate.
            case "linda":
                return curated("Linda has several routes. Spanish and Portuguese linda means pretty or beautiful; " +
                                "Germanic explanations connect lind with soft or tender. Family and language context matter.",
                        "Pretty can describe beauty; in pretty sure it means fairly or quite. That English double sense makes a pun, not another name origin.",
                        "Gentle doesn't mean weak. The Germanic name element is a different explanation from the Spanish adjective; keep the alternatives visible.",
                        "Linda: pretty in Spanish. Pretty sure there's more to me.",
                        "Gentle or lovely roots. A very firm return policy.");

            case "laura":
                return curated("Laurel is the recorded plant connection. Laurel wreaths supply an association with victory and honour.",
                        "Resting on your laurels means relying on past achievements: an English idiom built on that wreath imagery.",
                        "A plant root and a cultural symbol can both enrich a name without being the same kind of meaning.",
                        "Laura: laurels earned. Rest break booked.",
                        "A victory wreath would really improve this outfit.");

            case "amelia":
                return curated("This record links the name to vigour, persistence and bravery, while noting that " +
                                "interpretations of the old element vary.",
                        "Vigour is lively energy; persistence is keeping going; bravery is acting despite fear. They aren't identical.",
                        "A gentle person can be brave. Loudness isn't an entry requirement.",
                        "Amelia: bold enough to begin, stubborn enough to finish the snacks.",
                        "Vigour, persistence, bravery. And occasionally a sit-down.");

            case "fatima":
                return curated("The recorded root concerns weaning or abstaining. Weaning describes a transition away from " +
                                "milk; abstaining means choosing to refrain.",
                        "Both ideas can suggest a change or a boundary, but those are interpretations, not extra literal meanings.",
                        "A name's religious and family significance can matter more to its bearer than a dictionary gloss.",
                        "Fatima: a name with history. My boundaries have a history too.",
                        "I can refrain. I just prefer a compelling reason.");

            case "sophia":
                return curated("Wisdom is the recorded Greek word. Wisdom is judgement informed by experience; it isn't identical to knowing every fact.",
                        "A wise decision might be restraint, kindness or knowing when to ask for help.",
                        "Wise and wisecrack make a useful pun: good judgement doesn't exclude a cheeky remark.",
                        "Sophia: wisdom, with a generous serving of wisecracks.",
                        "Wise enough to know better. Curious enough to ask anyway.");

            case "oliver":
            case "olivia":
                return curated("The olive connection is familiar, but this record does not treat it as a single certain explanation of every use of the name.",
                        "An olive branch can symbolise peace: a cultural association with the tree, not the literal translation peacekeeper.",
                        "Olive and I-live or all-of-you offer sound play in some accents; they don't establish a root.",
                        "An olive branch with a firm return policy.",
                        "Peace offering? Lovely. Is it edible?");

            // The hannah and grace cases return word-for-word the same text, so edits to one
            // should be copied to the other.
            case "hannah":
                return curated("Grace and favour can mean kindness freely offered. In modern English, grace can also suggest elegance or allowing someone room to make mistakes.",
                        "Giving someone grace is about patience, not grading their manners.",
                        "Graceful movement is a playful extra association; the root doesn't promise perfect coordination.",
                        "Grace in the name. The furniture and I are still negotiating.",
                        "Full of grace. Occasionally full of biscuits.");

            case "freya":
                return curated("Lady is the recorded Norse meaning. The goddess is a cultural namesake; her many associations aren't separate translations of the name.",
                        "Lady can suggest status or courtesy, but it doesn't prescribe anyone's gender expression or behaviour.",
                        "The modern wordplay can put grand titles beside very ordinary daily life.",
                        "Freya: Lady of the realm. Also keeper of the Wi-Fi password.",
                        "A grand name. A very ungrand laundry pile.");

            case "oscar":
                return curated("Deer friend is one proposed Irish explanation. Germanic connections are also recorded, so the origin remains a choice of theories.",
                        "Deer and dear sound alike in many English accents: affectionate wordplay, not a shared etymology.",
                        "The Oscar film award is a modern cultural association, not this name's ancient meaning.",
                        "Oscar: a dear friend. Deer credentials under review.",
                        "Award-worthy entrance. Acceptance speech mercifully short.");

            // Identical to the william case further down, including the two wordplay lines passed
            // on one source line. Both must be changed together.
            case "liam":
                return curated("The recorded elements concern will or desire, and a helmet or protection. Resolute protector is a freer interpretation of that combination.",
                        "Will can be determination or a wish; strong-willed and willing aren't quite the same thing.",
                        "Protection can be gentle and practical. A name doesn't require armour or taking charge of everyone.",
                        "Strong will. Protective instincts. Still defeated by cling film.",  "Resolute protector of the last biscuit.");

            case "arthur":
                return curated("Arthur's literal origin is uncertain. Bear connections and the Roman name Artorius are " +
                                "proposals, not a settled translation.",
                        "King Arthur offers rich storytelling material; a famous namesake doesn't prove an etymology.",
                        "You can play with bears and round tables, provided you call them associations rather than facts about the root.",
                        "Arthur: legendary entrance. Round-table booking not included.",
                        "Arthur: once and future king of the snack table.");

            case "mary":
                return curated("Mary's literal meaning is unsettled. Bitterness, rebellion and a wished-for child are proposed explanations, not a menu of proven translations.",
                        "Mary and merry sound alike in some accents: a cheerful English pun, not the name's origin.",
                        "Mary had a little lamb is a nursery-rhyme association. Familiar stories can inspire a line without explaining the root.",
                        "Mary: merry by sound, mysterious by origin.",
                        "Mary had a little lamb. I brought a large opinion.");

            case "emma":
                return curated("Whole or great is the recorded Germanic connection. Whole concerns completeness; great can concern size, importance or admiration.",
                        "A whole person can contain contradictions. Complete doesn't mean flawless.",
                        "The whole package is a modern compliment, not a literal ancient description of Emma.",
                        "Emma: the whole package. Some assembly still ongoing.",
                        "Great by origin. Available for very small adventures.");

            case "ava":
                return curated("The Persian use connects Ava with voice or sound. Other uses have different histories; spelling alone doesn't tell us which one applies.",
                        "Voice can mean a sound, a way of expressing yourself, or a say in a decision: modern layers around the Persian meaning.",
                        "Check the bearer's language or family story before picking a single root.",
                        "Ava: finding my voice. Volume control by negotiation.",
                        "A short name. A fully developed point of view.");

            case "muhammad":
                return curated("Praised or commendable is the recorded sense. Praised describes recognition; commendable means worthy of approval.",
                        "Praise can be public applause or quiet appreciation; neither requires celebrity.",
                        "A meaningful religious namesake and the word's literal root are related parts of a story, not interchangeable definitions.",
                        "Muhammad: a commendable name. The reviews of my cooking remain mixed.",
                        "Praise warmly received. Detailed notes by appointment.");

            case "ruby":
                return curated("Ruby is an English gemstone name, from a word for the red precious stone. Precious can " +
                                "mean valued; it doesn't mean someone owes us special treatment.",
                        "A gem of a person is a warm English compliment. A rough day doesn't cancel it.",
                        "Polished can mean smooth or accomplished. Neither that metaphor nor the gemstone name demands a flawless person.",
                        "Ruby: a gem. Please handle the opinions with care.",
                        "A precious stone by name. A sparkling remark by choice.");

            case "zoe":
                return curated("Life is the recorded Greek meaning. In modern English, life can suggest existence, liveliness or the things that make a day feel worthwhile.",
                        "The life of the party is an English expression, not a job assigned at birth.",
                        "A quiet, thoughtful life counts just as much as a spectacular entrance.",
                        "Zoe: life itself. Admin still applies.",
                        "Life of the party, when the party has somewhere to sit.");

            case "peggy":
                return curated("Peggy comes via Meggy, a diminutive of Margaret, whose Greek root means pearl. Meg and Peg belong to a rhyming nickname family, but why M became P is uncertain. It is not a clothes-peg root.",
                        "A pearl can suggest something precious or a pearl of wisdom. Those are modern associations, not rules for being Peggy.",
                        "Pegging someone down can mean fixing a label on them. It's an English peg pun; the name's historical route runs through Margaret and Meggy.",
                        "Peggy: a pearl at the root. Try not to peg me down.",
                        "Margaret to Meggy to Peggy: a pearl with a few name changes.");

            case "niamh":
                return curated("Bright is the recorded meaning. Bright can describe light, vividness or quick understanding in modern English.",
                        "A bright idea and a bright colour are different figurative uses; neither proves someone's personality.",
                        "Light imagery offers possibility: sparkle, clarity or a welcome glow rather than compulsory cheerfulness.",
                        "Niamh: bright name. Dimmer switch unavailable.",
                        "A bright idea with excellent shoes.");

            case "grace":
                return curated("Grace and favour can mean kindness freely offered. In modern English, grace can also suggest elegance or allowing someone room to make mistakes.",
                        "Giving someone grace is about patience, not grading their manners.",
                        "Graceful movement is a playful extra association; the root doesn't promise perfect coordination.",
                        "Grace in the name. The furniture and I are still negotiating.",
                        "Full of grace. Occasionally full of biscuits.");

            case "mable":
            case "mabel":
                return curated("Mabel and Mable belong to the Latin amabilis family: lovable. Mae and May can be familiar forms, but those short spellings have other documented routes too.",
                        "Lovable means capable of being loved. It isn't a duty to please everyone or a guarantee that everyone will agree with you.",
                        "Mabel/Mable and may-be-able provide English sound play. The historical root is amabilis, not the English word able.",
                        e.name + ": lovable by origin. Available by appointment.",
                        "May be able to charm. No warranty on the dance moves.");

            // This case also interpolates e.name into the explanation itself, so "English Mae" or
            // "English May" follows the bearer's spelling throughout.
            case "mae":
            case "may":
                return curated("English " + e.name + " has several documented routes: May the month or hawthorn, or a " +
                                "familiar form of Mary, Margaret or Mabel. Mary's oldest meaning is uncertain; Margaret gives pearl and Mabel gives lovable.",
                        "The right route comes from the bearer's naming story. A short form need not secretly stand for a longer name at all.",
                        "May I? suggests possibility or permission. Mae/May and mayhem offer English sound play, not a translation or a prediction of chaos.",
                        e.name + ": I may be brief. The mayhem is optional.",
                        "May I? A name with possibilities \u2014 and no automatic permission slip.");

            case "isaac":
                return curated("He will laugh is the recorded Hebrew sense. The wording is part of the historical name; it doesn't set rules for who may bear it.",
                        "Laughter can be joy, surprise, relief or sharing a joke; context changes its flavour.",
                        "A laughter name doesn't oblige anyone to be the entertainment on demand.",
                        "Isaac: laughter is in the name. Material sold separately.",
                        "I was named for laughter. No pressure, audience.");

            case "rose":
            case "rosie":
                return curated("This record connects the name with the rose flower. Rosie is an affectionate form of Rose; the flower supplies the imagery, not a personality description.",
                        "A rosy outlook means hopeful; rose-tinted glasses can mean seeing only the good. Optimism and wishful thinking aren't the same thing.",
                        "Thorns make useful boundary imagery. A name connected with a flower does not require permanent sweetness.",
                        e.name + ": floral roots. Thorns available when required.",
                        "Rose-tinted glasses? Mine are prescription sarcasm.");

            case "lester":
                return curated("Lester comes from the surname connected with Leicester, the English place name. It is a place-rooted name, rather than a word describing someone's character.",
                        "From Leicester explains the surname route. It doesn't require every Lester to come from Leicester themselves.",
                        "Lester reflects how Leicester is pronounced in English: the place name has kept more letters than it says aloud.",
                        "Lester: Leicester roots. The spelling took a shortcut.",
                        "My name travelled from Leicester. It left the spare letters there.");

            case "patrick":
                return curated("Patrician or nobleman describes historical status. Modern noble can also mean honourable or generous.",
                        "Nobility of behaviour is an interpretation you can choose; inherited rank isn't a personality test.",
                        "Pat and trick can be split for a modern English joke. That isn't the Latin derivation.",
                        "Patrick: noble roots, common sense sold separately.",
                        "Pat-trick: a round of applause, then something up my sleeve. Wordplay only.");

            case "joshua":
                return curated("God is salvation is the recorded religious meaning. Salvation can suggest rescue or deliverance, rather than everyday expertise at fixing things.",
                        "Saving the day is a modern metaphor drawn from rescue language.",
                        "Saved seats, saved files and saved leftovers are English wordplay, not different translations of Joshua.",
                        "Joshua: saving the day, after I've found my keys.",
                        "Salvation in the name. Saved you a seat in practice.");

            case "aisha":
                return curated("Living or alive is the recorded meaning. Alive can describe literal life, alertness, or an atmosphere full of energy.",
                        "Feeling alive can mean curiosity or delight, not constant excitement.",
                        "Lively is a playful association, not a prediction about everyone with this name.",
                        "Aisha: alive and taking an interest. Especially in the dessert menu.",
                        "Living up to my name. No acrobatics promised.");

            case "calvin":
                return curated("The recorded root is bald, meaning without hair. The following English expressions are wordplay, not extra translations of Calvin.",
                        "A bald statement is plain and unadorned: straight to the point, with no verbal wig.",
                        "Bald-faced cheek suggests unashamed nerve. Bold means confident or daring: a sound-alike, not the same root.",
                        "Bald by etymology. Bold by choice.",
                        "Calvin: no hair-splitting. Straight to the cheek.");

            // Duplicate of the liam profile. Neither wordplay line includes e.name, so William and
            // Liam bearers see the same text.
            case "william":
                return curated("The recorded elements concern will or desire, and a helmet or protection. Resolute protector is a freer interpretation of that combination.",
                        "Will can be determination or a wish; strong-willed and willing aren't quite the same thing.",
                        "Protection can be gentle and practical. A name doesn't require armour or taking charge of everyone.",
                        "Strong will. Protective instincts. Still defeated by cling film.",  "Resolute protector of the last biscuit.");

            case "shakespeare":
                return curated("The surname's recorded interpretation involves shaking a spear. It isn't evidence for the origin of anyone's chosen name Sh\u0101k\u0113s.",
                        "Shaking things up can suggest challenging a routine: an English metaphor, not an additional historical root.",
                        "A spear and a sharp line make a theatrical comparison; neither requires imitation Elizabethan language.",
                        "Shakespeare: shaking things up. Crockery to a minimum, please.",
                        "A pointed name. A very personal delivery.");

            case "chloe":
                return curated("Chloe comes from a Greek word for a young green shoot or fresh growth. Its plant imagery can suggest beginnings without assigning anyone a fixed personality.",
                        "Green shoots can mean early signs of recovery or progress. Small growth still counts.",
                        "Green can also mean inexperienced in English. That extra sense is wordplay, not a second translation of Chloe.",
                        "Chloe: fresh growth. Please don't overwater the advice.",
                        "Green shoots, grand plans. Still reading the seed packet.");

            // Unlike the other cases, the arguments after the explanation sit at a shallower
            // indent. It is still one curated call with two nuances and two wordplay lines.
            case "emily":
                return curated("Rival or emulator is the traditional explanation here. Emulator means someone who tries to " +
                        "equal another, not someone running a games console.",
                "Rival can suggest competition; emulation can suggest admiration and learning from someone.",
                "Striving to excel is a friendly modern interpretation, not a word-for-word ancient translation.",
                "Emily: friendly competition. Emphasis on competition.",
                "I don't copy. I provide an ambitious second opinion.");

            case "lily":
                return curated("Lily is an English flower name. Cultural ideas about lilies, such as purity, are " +
                                "associations with the flower rather than a test of its bearer's character.",
                        "Gilding the lily means adding needless decoration to something already lovely. Sometimes enough sparkle is enough sparkle.",
                        "Flowering can suggest growth or a good moment arriving: a modern metaphor, not an extra ancient translation.",
                        "Lily: no gilding required. Accessories still welcome.",
                        "They said don't gild the lily. I heard a challenge.");

            case "owen":
                return curated("Owen has no single secure literal meaning in this record. The proposed Latin and Celtic " +
                                "connections remain theories.",
                        "Owain's stories and notable namesakes can inspire associations without proving a dictionary meaning.",
                        "Owen and owing can make a sound pun in some accents. It is a joke about words, not the root.",
                        "Owen: owing you an explanation. The etymologists are on it.",
                        "Owen it to myself to ask better questions. Sound play only.");

            case "fran":
                return curated("Fran is a short form used for names including Francis and Frances. In that family, the route is Latin Franciscus, French person; Fran alone doesn't identify a full name or gender.",
                        "A shortened name can belong to several longer names. Ask the bearer rather than deciding which one their Fran must represent.",
                        "Frank means candid or straightforward in English. Playing Fran against frank is modern wordplay, not the literal translation of this short form.",
                        "Fran: French in this name route. Frank when required.",
                        "A short name. A frank answer may take longer.");

            case "james":
                return curated("The heel-holder and supplanter explanations are traditional; this record also notes a proposed older protection meaning.",
                        "Supplant means to take another's place, not to own an impressive collection of houseplants.",
                        "Heel is a body part and, in modern English, a teasing term for a scoundrel: wordplay, not a personality verdict.",
                        "James: taking my place. Possibly your place if the view is better.",
                        "A heel-holder with sole ambition. Shoe joke; scholarly footwear optional.");

            // John and Siobhan share this profile. None of its lines contains e.name, so the
            // output is the same text for both.
            case "john":
            case "siobhan":
                return curated("God is gracious is the recorded meaning in this name family. Gracious can suggest kindness, generosity or considerate treatment.",
                        "Graciousness is about how someone treats others; it needn't be formal or posh.",
                        "Good gracious is a modern English exclamation, useful for a pun but not another ancient translation.",
                        "Good gracious. The name arrived before the manners tutorial.",
                        "Gracious by origin. Grumpy before breakfast is a modern development.");

            case "rhys":
                return curated("Ardour or enthusiasm is the usual proposed meaning here. Ardour suggests warm intensity, " +
                                "rather than simply being noisy.",
                        "Enthusiasm may be passionate attention, curiosity or quiet dedication.",
                        "Rhys and release can inspire a playful near-sound link; they are not historically related words.",
                        "Rhys: enthusiasm with a proper name badge.",
                        "Full of ardour. Running low on phone battery.");

            case "margaret":
                return curated("Margaret comes through Latin Margarita from Greek margarites, pearl. It shares a name family with forms such as Meg and Peggy, though their spelling journeys differ.",
                        "A pearl can be a valued gem; a pearl of wisdom is a useful thought. Precious doesn't have to mean fragile or expensive.",
                        "Stringing pearls is literal jewellery-making; stringing someone along is an English expression. The joke plays with that contrast, not the root's translation.",
                        "Margaret: pearl by origin. Pearls of wisdom available after tea.",
                        "A pearl at the root. Stringing everyone along is entirely optional.");

            case "audrey":
                return curated("Audrey comes from Old English \u00c6thelthryth, joining noble and strength. Noble strength is the combined meaning, not a requirement for aristocratic ancestry or physical power.",
                        "Noble can mean high social rank historically, or admirable conduct in modern English. Those senses aren't identical.",
                        "Strength can be resolve, patience or support as well as muscle. The figurative possibilities are choices, not a personality forecast.",
                        "Audrey: noble strength. No gym membership included.",
                        "Noble roots. Strong views. Coat of arms entirely optional.");

            case "norman":
                return curated("Norman comes from an old word for a northman, associated with the people called Normans. " +
                                "It tells a historical direction and people, not a modern personality type.",
                        "North can suggest a direction or a home region. The name alone doesn't establish where its bearer was born or lives.",
                        "Finding your direction is a modern metaphor to play with; it isn't an extra translation of Norman.",
                        "Norman: north in the name. Satnav still recommended.",
                        "Northman by origin. Direction in life sold separately.");

            case "thomas":
                return curated("Twin is the recorded Aramaic meaning. It describes a relationship; bearing the name doesn't mean someone has a twin.",
                        "A twin can be a close match or paired thing in modern usage: think twin ideas, not identical personalities.",
                        "Double trouble is playful metaphor, not a prediction or a literal translation.",
                        "Thomas: double the name lore, single the bar bill. Ideally.",
                        "Twin by etymology. One of a kind by arrangement.");

            case "luke":
                return curated("From Lucania is the usual explanation in this record; a connection with Lucius is also proposed. Luke doesn't simply translate as light here.",
                        "A place-name root can be a starting point for travel and belonging imagery.",
                        "Luke and look may sound alike in some accents; look-at-me jokes are sound play, not the origin.",
                        "Luke: a name with somewhere to be from and somewhere better to be going.",
                        "Luke who's arrived. Accent-dependent cheek, not etymology.");

            case "neil":
                return curated("Neil's source name Niall has an uncertain literal meaning. Passion, a hero and a cloud are proposals in this record.",
                        "Cloud imagery can make a lovely metaphor, provided it stays labelled as one possible association.",
                        "Don't choose the most flattering proposal and quietly promote it to a fact.",
                        "Neil: partly cloudy, with a chance of a grand entrance.",
                        "Neil: cloud theory unconfirmed. Tea forecast looking excellent.");

            case "aaron":
                return curated("Aaron's literal origin is uncertain. High mountain and exalted are proposed explanations, not settled translations.",
                        "A lofty image can be enjoyable while keeping its proposed status visible.",
                        "High standards can be a metaphor; there is no evidence that the name determines them.",
                        "Aaron: elevated expectations, ground-floor practicality.",
                        "Aaron: lofty theories. No altitude certificate.");

            case "carys":
                return curated("Love is the recorded Welsh connection. Love can be affection, friendship, care or delight in doing something.",
                        "Romance is only one kind of love; a loving act can be practical and quiet.",
                        "Caru is about loving. No name can guarantee romantic compatibility.",
                        "Carys: love in the name, standards in the small print.",
                        "My name means love. It doesn't mean lend you my charger forever.");

            case "daisy":
                return curated("Daisy is a flower name, from Old English words meaning day's eye. That vivid old image is the root; being bright-eyed is modern wordplay.",
                        "The day's-eye image connects the flower with daylight. It doesn't promise that every Daisy likes an early start.",
                        "Fresh as a daisy means lively or refreshed. It is an idiom, not a condition for using the name.",
                        "Daisy: day's eye. Snooze button enthusiast.",
                        "Fresh as a daisy. After the second cup.");

            case "dylan":
                return curated("Toward the tide or flow is the traditional analysis recorded here. The sea imagery can be explored without turning it into a fixed personality.",
                        "Flow can suggest movement or finding a rhythm; going with the flow can also be a choice.",
                        "Tides come and go: a good metaphor for change, rather than a claim that Dylan must be changeable.",
                        "Dylan: going with the flow, subject to snack stops.",
                        "A tide of possibility. A puddle of unread emails.");

            case "felix":
                return curated("Felix comes from Latin felix, happy or fortunate. Fortunate concerns good fortune; feeling happy is an experience, not an obligation set by a name.",
                        "Lucky can mean a welcome chance. It doesn't make every success an accident or every difficult day a contradiction.",
                        "Happy-go-lucky is an English expression to play with, rather than a forecast of how Felix will behave.",
                        "Felix: fortunate by name. Raffle results may vary.",
                        "Happy or fortunate? I'll take both; please keep the receipt.");

            case "theodore":
                return curated("Theodore combines Greek elements for god and gift: gift of God. The English wordplay is about gifts, not proof of a divine endorsement.",
                        "A gift can be something freely given or a talent. Neither sense guarantees being brilliant at everything.",
                        "God's gift is also a teasing English expression for someone rather pleased with themselves. Context makes the cheek.",
                        "Theodore: gift of God. Gift wrapping was extra.",
                        "A divine gift. Please read the care instructions.");

            case "florence":
                return curated("Flourishing or prosperous evokes doing well and growing. Prosperity needn't be measured only in money.",
                        "To flourish can mean to thrive, or to make a lively decorative gesture: an English double sense.",
                        "A flourish of handwriting is a playful association; the name doesn't literally mean fancy signature.",
                        "Florence: flourishing, with a signature to match.",
                        "Born to flourish. Currently watering the possibilities.");

            // Any name without a curated label, including a null-free but unmatched key, falls to
            // the same meaning-based path that online entries take.
            default:
                return associationsFor(e);
        }
    }

    /**
     * Returns generated play only when every gate passes. The entry must be non-null and not
     * flagged for origin research. Its source must be an https URL. Its meaning must be non-blank
     * and equal to the summary. The summary must contain no hedging word. After that, the first
     * keyword family found in the leading clause decides the text, and no match gives the
     * placeholder.
     */
    private static Profile associationsFor(NameEntry entry) {
        // Gates are ordered cheapest first. The null test guards the method calls behind it,
        // because forEntry's online branch reaches this method without its own null check.
        if (entry == null || entry.needsOriginResearch() || !hasSource(entry.source)) {
            // The null case repeats unknown's "Your name" default. A non-null entry passes its
            // name, which unknown trims or replaces if blank.
            return unknown(entry == null ? "Your name" : entry.name);
        }
        // A null meaning becomes the empty string, so the isEmpty test below rejects it without a
        // NullPointerException.
        String rawMeaning = entry.meaning == null ? "" : entry.meaning.trim();
        String senseText = entry.summary();
        // All three conditions lead to the same placeholder. The equals test means a summary that
        // adds to, reorders or reformats the trimmed meaning disqualifies the entry. CAUTION scans
        // the whole summary, not just its first clause. So "lion; possibly brave" is rejected
        // here, even though its leading clause "lion" would match LION.
        if (rawMeaning.isEmpty() || !senseText.equals(rawMeaning) || CAUTION.matcher(senseText).find()) {
            return unknown(entry.name);
        }
        // Keeps only the text before the first clause break, which is a spaced dash or any period
        // or semicolon. The limit of 2 stops splitting after that break. Worked example: "Lion —
        // king of beasts" becomes "lion", and "bright; shining" becomes "bright". A summary that
        // starts with a period leaves an empty first part; no pattern matches it, so the method
        // ends in unknown.
        String sense = senseText.split("\\s+[\u2014\u2013]\\s+|[.;]", 2)[0]
                .toLowerCase(Locale.ROOT);
        // The keyword families are tested in a fixed priority order: pearl, crown, freedom, lion,
        // star, light, noble, strength. The first hit returns at once. Reordering these checks
        // changes the result for any sense that contains words from two families.
        if (word(sense, PEARL)) return association(entry, "pearl",
                "A pearl is a gem; a pearl of wisdom is a helpful thought. That second sense is an English metaphor.",
                "Polished can describe a surface or a practised performance. Neither promises a flawless person.",
                "A pearl of wisdom. The oyster has asked for a writing credit.",
                "Pearl roots, occasional rough drafts. Polishing is an ongoing service.");
        // Matches "crown" or "wreath". The sense label passed in, "crown or wreath", is what the
        // explanation quotes, not the matched word itself.
        if (word(sense, CROWN)) return association(entry, "crown or wreath",
                "A crown can mark an honour; a crowning achievement is a high point, rather than inherited rank.",
                "A wreath can celebrate effort. The association doesn't appoint anyone a monarch.",
                "A crowning achievement. Bed hair remains outside the honours system.",
                "Crown imagery, democratic biscuit policy.");
        if (word(sense, FREEDOM)) return association(entry, "freedom",
                "Freedom can mean room to choose or independence; free of charge is a different English sense.",
                "Free-spirited is an association, not a personality diagnosis. Quiet people get freedom too.",
                "Freedom in the name. Free delivery is a separate negotiation.",
                "At liberty to leave. Choosing to stay for pudding.");
        // "lioness" is in LION too, so "lioness" gets the same lion text.
        if (word(sense, LION)) return association(entry, "lion",
                "Lions suggest roaring or courage in familiar imagery. An animal image doesn't prescribe anyone's temperament.",
                "The lion's share means the largest portion; it isn't a zoological naming rule.",
                "Lion roots. A carefully rationed roar.",
                "The lion's share? I was hoping that included the chips.");
        if (word(sense, STAR)) return association(entry, "star",
                "A star can be a light in the sky or an admired performer. The performance sense is a modern English association.",
                "Star quality needn't mean being loud; there is room for a quiet constellation.",
                "Star in the name. Dressing-room rider still under negotiation.",
                "A star turn, with a sensible bedtime for the constellation.");
        // Because STAR is checked just before, "shining star" returns the star profile, and this
        // branch only sees light words with no star word in the same clause.
        if (word(sense, LIGHT)) return association(entry, "light or brightness",
                "Light can illuminate a room; a bright idea is an English metaphor for something promising.",
                "Radiance is an image, not an obligation to be cheerful or brilliant every minute.",
                "A bright idea. Now to find where I left it.",
                "Light in the roots. Dimmer switch by personal choice.");
        if (word(sense, NOBLE)) return association(entry, "nobility",
                "Noble can describe inherited status or an honourable act. The modern ethical sense doesn't require a title.",
                "A noble gesture can be small and practical, rather than a grand entrance.",
                "Noble roots. Still entitled to absolutely no queue-jumping.",
                "Aristocratic imagery, democratic kettle duties.");
        // Last keyword branch. It also catches "might" when CAUTION did not consume it as "might
        // be" or "might mean".
        if (word(sense, STRENGTH)) return association(entry, "strength or courage",
                "Strength can mean physical power, persistence or the nerve to ask for help. Those are different modern associations.",
                "Bravery can be quiet. The root doesn't require muscles, fearlessness or being strong all the time.",
                "Strength in the roots. Jar lids remain a team sport.",
                "Brave enough to begin. Sensible enough to take a sit-down.");
        // The meaning passed every gate but mentioned none of the keyword families, so the caller
        // gets the placeholder with empty lists rather than invented play.
        return unknown(entry.name);
    }

    /**
     * Uses find, so the match may sit anywhere in the text. Whole-word behaviour comes from the \b
     * anchors inside each pattern, not from this helper.
     */
    private static boolean word(String text, Pattern pattern) {
        return pattern.matcher(text).find();
    }

    /**
     * Accepts only an absolute https URI with a host and no user-info part. Any parse failure
     * counts as no source.
     */
    private static boolean hasSource(String source) {
        try {
            // A null source makes the URI constructor throw NullPointerException, and malformed
            // text throws URISyntaxException. Both land in the catch below and yield false.
            URI value = new URI(source);
            return "https".equalsIgnoreCase(value.getScheme())
                    && value.getHost() != null && value.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Builds the generated profile: the explanation quotes the sense label, and only the first
     * wordplay line gets the "name: " prefix. The fourth constructor argument sets meaningBased to
     * true, which is how callers can tell generated play from curated text.
     */
    private static Profile association(NameEntry entry, String sense, String nuance1, String nuance2,
                                       String wordplay1, String wordplay2) {
        // The explanation is shared by all eight keyword families and differs only in the quoted
        // sense label, for example "the recorded lion sense".
        return new Profile("Meaning-based play using the recorded " + sense + " sense. These English " +
                        "associations are not extra etymologies or personality claims.",
                new String[]{nuance1, nuance2},
                new String[]{entry.name + ": " + wordplay1, wordplay2}, true);
    }

    /**
     * Placeholder profile with empty nuance and wordplay lists. It is used for null entries, for
     * entries that fail associationsFor's gates, and for meanings with no keyword hit.
     */
    private static Profile unknown(String name) {
        // Null or whitespace-only names fall back to "Your name". Other names are trimmed, so "
        // Ada " is shown as "Ada".
        String displayName = name == null || name.trim().isEmpty() ? "Your name" : name.trim();
        return new Profile("No name-specific wordplay has been written for " + displayName +
                " yet. Start with the sourced meaning and language route above.",
                new String[0], new String[0]);
    }

    /**
     * Private and empty, so the class is used only through its static forEntry method and is never
     * instantiated.
     */
    private NamePlay() {}
}
