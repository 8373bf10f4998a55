/*
 * Grammar searches are built from a command grammar plus contact rules, then saved and reloaded,
 * extended one step at a time, or given a class slot filled from another recognizer. Each
 * recognizer runs on the shared microphone through the base class's listen queue. results()
 * gathers one utterance's results, best first.
 */
package com.belsatia.fluentsdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.belsatia.stubs.Handset;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

/** Grammar searches loaded every way, recognized from the microphone with n-best results. */
public class GrammarRecognizerTest extends LibraryTestBase {
    static final String COMMANDS = "<place> = home {@home} | work {@work} ;\n<main> = cancel ;\n";
    /**
     * Each contact rule is an optional "call", a name, then an optional "at" with a <place>. The
     * empty {} tags keep those words out of the result.
     */
    static final String[] CONTACTS = { "[call {}] ( john smith ) [at {} <place>]",
            "[call {}] ( jon smyth ) [at {} <place>]", "[call {}] ( jane smith ) [at {} <place>]",
            "[call {}] ( mary jones ) [at {} <place>]" };

    GrammarRecognizer recognizer() throws Exception {
        GrammarRecognizer g = new GrammarRecognizer(model(), mic);
        // Gives every recognizer built here the pronunciation of "call" before a search is
        // created.
        g.loadPronun(file("call k ao l\n"), 0);
        return g;
    }

    /** The results of one utterance, best first, skipping segmentation states. */
    static List<String> results(LinkedBlockingQueue<String> heard, int wait) throws InterruptedException {
        List<String> res = new ArrayList<String>();
        // The first result gets the full wait, and each later one only 100 ms. The first timeout
        // ends the utterance, and state lines are dropped.
        for (String s; (s = next(heard, res.isEmpty() ? wait : 100)) != null;)
            if (!s.startsWith("state:"))
                res.add(s);
        return res;
    }

    @Test
    public void recognizesTheSpokenContactWithTheCloseOnesAfterIt() throws Exception {
        GrammarRecognizer g = recognizer();
        // With a count of 3, the spoken contact comes first and the similar-sounding names follow,
        // three results in all.
        assertTrue(g.createSearch(file(COMMANDS), CONTACTS, null, 3, true));
        LinkedBlockingQueue<String> heard = listen(g);
        Handset.say("call john smith at home");
        List<String> res = results(heard, 3000);
        assertEquals("john smith @home", res.get(0));
        assertEquals("jon smyth @home", res.get(1));
        assertEquals(3, res.size());
        Handset.say("cancel");
        assertEquals("cancel", results(heard, 3000).get(0));
    }

    @Test
    public void savedIncrementalAndClassSearches() throws Exception {
        GrammarRecognizer g = recognizer();
        // The fourth contact, passed in the third array, comes back as NOTA from the saved and
        // reloaded search.
        assertTrue(g.createSearch(file(COMMANDS), CONTACTS, new String[] { CONTACTS[3] }, 1, true));
        File saved = File.createTempFile("search", ".grm");
        g.searchSave(saved.getPath());

        GrammarRecognizer loaded = new GrammarRecognizer(model(), mic);
        loaded.loadSearch(saved.getPath(), 1);
        // Adds one contact and a new rule, and rewrites "bob brown" so that the result reads
        // "robert brown".
        assertTrue(g.createSearchIncremental(new String[] { CONTACTS[0] }, new String[] { "call ( bob brown )" },
                null, new String[] { "robert brown" }, 1));

        // a class slot filled from another recognizer's search
        GrammarRecognizer names = new GrammarRecognizer(model(), "alice wong\nbob brown\n", "");
        GrammarRecognizer slot = new GrammarRecognizer(model(), mic);
        slot.loadSearch(new java.io.ByteArrayInputStream("call <name>\n".getBytes()));
        // The slot's class must be updated after it is added before the search can recognize the
        // names.
        slot.searchAddClass("name", names);
        slot.searchUpdateClasses();

        LinkedBlockingQueue<String> heardLoaded = listen(loaded);
        Handset.say("call mary jones");
        assertEquals("[NOTA]", results(heardLoaded, 3000).toString());
        Handset.say("call jon smyth at work");
        assertEquals("[jon smyth @work]", results(heardLoaded, 3000).toString());
        loaded.stopRecognition();

        LinkedBlockingQueue<String> heardNew = listen(g);
        Handset.say("call bob brown");
        assertEquals("[robert brown]", results(heardNew, 3000).toString());
        g.stopRecognition();

        LinkedBlockingQueue<String> heardSlot = listen(slot);
        Handset.say("call alice wong");
        assertEquals("[call alice wong]", results(heardSlot, 3000).toString());
    }

    @Test
    public void aMissingFileOrAnEmptySearchFailsWithTheEnginesError() throws Exception {
        GrammarRecognizer g = recognizer();
        // A missing grammar file or an empty contact list makes createSearch return false and
        // leaves no search loaded.
        assertFalse(g.createSearch("/no/such/file.grm", CONTACTS, null, 1, true));
        assertFalse(g.hasSearch());
        assertFalse(g.createSearch(file("<place> = home ;\n"), new String[0], null, 1, true));
        try {
            g.loadSearch("/no/such/search.grm");
            throw new AssertionError("loaded a missing search");
        } catch (RuntimeException e) {
            assertEquals("cannot read /no/such/search.grm", e.getMessage());
        }
    }
}
