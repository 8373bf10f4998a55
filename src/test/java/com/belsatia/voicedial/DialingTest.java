/*
 * Covers what follows the trigger and a command: the n-best list for a spoken name, the number
 * picked by a spoken place, text-to-speech of the best match, the recognition log file and the
 * auto-dial call intent. It also checks the spoken cancel, dialling spoken digits, and an unknown
 * name that leaves the contacts screen in place.
 */
package com.belsatia.voicedial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.belsatia.stubs.Handset;

import org.junit.Test;

import java.io.File;

/** Voice dialing, digit dialing and manual calling. */
public class DialingTest extends AppTestBase {

    @Test
    public void aSpokenContactIsListedSpokenLoggedAndCalledAtTheSpokenPlace() {
        // With pref_autodial set to "0" the call intent appears without pressing Call; the next
        // test shows that without this preference no call is made.
        accept("pref_autodial", "0");
        startListening();
        Handset.say("hello voice dial");
        // The trigger turns the status bar 0xFF009900 before the command is said.
        assertTrue("trigger", Handset.runUntil(3000, () -> statusColor() == 0xFF009900));
        Handset.say("call john smith at home");
        assertTrue("n-best", Handset.runUntil(5000, this::nbestShown));
        assertEquals("John Smith", group(0));
        // The contact with the near-identical spelling ranks second, behind the exact name.
        assertEquals("Jon Smyth", group(1));
        assertTrue(selectedChild().endsWith("(555)123-4567"));
        assertTrue(Handset.runUntil(5000, () -> spoken().contains("John Smith")));
        // Each recognition leaves a .txt log in uploadDir; one command gives exactly one.
        File[] logs = main.mRecogService.uploadDir.listFiles((d, n) -> n.endsWith(".txt"));
        assertEquals(1, logs.length);
        Intent call = call();
        assertEquals("tel: (555)123-4567", call.getData().toString());
    }

    @Test
    public void withoutAutoDialNothingIsCalledAndCancelChangesNothing() {
        startListening();
        Handset.say("hello voice dial");
        Handset.say("call jane smith");
        assertTrue(Handset.runUntil(5000, this::nbestShown));
        assertEquals("Jane Smith", group(0));
        assertTrue(main.statusBar.getText().toString().endsWith("Auto-dial: OFF"));
        Handset.say("hello voice dial");
        // Cancel said after a fresh trigger leaves the shown list unchanged and places no call.
        Handset.say("cancel");
        Handset.run(2500);
        assertEquals("Jane Smith", group(0));
        assertNull(call());
    }

    @Test
    public void spokenDigitsAreDialledAsANumber() {
        accept("pref_digits", true);
        accept("pref_tts", false);
        startListening();
        Handset.say("hello voice dial");
        Handset.say("five five five one two three four");
        assertTrue(Handset.runUntil(5000, this::nbestShown));
        // The seven spoken digits become 555-1234, with a dash after the first three; with
        // pref_tts off nothing is spoken, and Call dials the formatted number.
        assertEquals("555-1234", group(0));
        assertTrue(spoken().isEmpty());
        main.findViewById(R.id.buttonMain1).performClick();
        assertEquals("tel: 555-1234", call().getData().toString());
    }

    /** The rule the n-best screen rests on: the spoken place picks the number, else the first. */
    @Test
    public void theSpokenPlacePicksTheNumber() {
        startListening();
        // A spoken place that the contact has selects that number, no place selects the first, and
        // a place the contact lacks also falls back to the first, its home number.
        String[][] cases = { { "call john smith at work", "Work: (555)010-2030" },
                { "call john smith on mobile", "Mobile: (555)987-6543" },
                { "call john smith", "Home: (555)123-4567" },
                { "call mary jones at work", "Home: (555)444-5555" } };
        for (String[] c : cases) {
            Handset.say("hello voice dial");
            Handset.say(c[0]);
            assertTrue(c[0], Handset.runUntil(5000, this::nbestShown));
            assertEquals(c[0], c[1], selectedChild());
            // Cancel returns to the contacts screen, so nbestShown is false again and the next
            // case waits for a fresh list.
            main.findViewById(R.id.buttonMain2).performClick();
        }
    }

    @Test
    public void anUnknownNameGivesNothingToCall() {
        startListening();
        Handset.say("hello voice dial");
        Handset.say("call zachary quinn");
        Handset.run(2500);
        // An unknown name never opens the n-best screen, and the contacts layout stays visible.
        assertFalse(main.mRecogService.currScreen == Constants.SCREEN_NBEST);
        assertEquals(View.VISIBLE, main.contactsLayout.getVisibility());
    }
}
