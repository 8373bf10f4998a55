/*
 * Drives the settings fragment and the options menu while the service listens. openSettings opens
 * the fragment through the menu, and dial runs one trigger-and-command round and reduces the
 * n-best screen to "best match/count". This lets settings changes to n-best size, beam, trigger
 * level, digits and language pack be checked by what recognition returns. The menu tests cover
 * help, the about dialog and the ten-touch gesture that unlocks demo mode.
 */
package com.belsatia.voicedial;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.belsatia.stubs.Handset;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and the menu. */
public class SettingsMenuTest extends AppTestBase {

    /**
     * Returns the fragment Main keeps in mSettings, after 100 ms for the menu action to take
     * effect.
     */
    PrefFragment openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Handset.run(100);
        return main.mSettings;
    }

    /** Says the trigger and a command, and returns what the n-best screen lists first (or null). */
    String dial(String command) {
        // The 300 ms pause lets the previous round settle before the trigger; the result is null
        // when no n-best list appears within 4000 ms.
        Handset.run(300);
        Handset.say("hello voice dial");
        Handset.say(command);
        if (!Handset.runUntil(4000, this::nbestShown))
            return null;
        String best = group(0) + "/" + main.nbestListAdapter.getGroupCount();
        // Cancel closes the list so the next dial waits for a fresh one.
        main.findViewById(R.id.buttonMain2).performClick();
        return best;
    }

    @Test
    public void settingsReachTheRecognizersAndLeavingThemResumesListening() {
        startListening();
        PrefFragment settings = openSettings();
        Handset.say("hello voice dial");
        Handset.run(1000);
        // A trigger said while settings are open is ignored: the fragment stays and the state
        // remains PHRASESPOT.
        assertTrue(main.mSettings.isVisible());
        assertEquals(RecogService.AppState.PHRASESPOT, main.mRecogService.mCurrentState);
        assertArrayEquals(new CharSequence[] { "English (US)" }, settings.mLpack.getEntries());
        // pref_bg is absent from settings outside demo mode; the demo test shows it present with
        // pref_demo on.
        assertNull(settings.findPreference("pref_bg"));

        // n-best and beam
        settings.mNbest.setValue("5");
        // N-best 5 with beam 300 lists five matches for the three-number contact's name; lowering
        // the beam to 50 cuts the same command to two.
        settings.mBeam.setValue("300");
        main.onBackPressed();
        assertEquals("John Smith/5", dial("call john smith"));
        openSettings().mBeam.setValue("50");
        main.onBackPressed();
        assertEquals("John Smith/2", dial("call john smith"));

        // the trigger level sets how closely the trigger must be said
        assertEquals("Mary Jones/1", dial("call mary jones"));
        // At trigger level 1 the misspelt trigger leaves the state unchanged, while level 6
        // accepts it and moves to COMMAND.
        openSettings().mTriggerLevel.setValue("1");
        main.onBackPressed();
        Handset.say("hello voice dail");
        Handset.run(1000);
        assertEquals(RecogService.AppState.PHRASESPOT, main.mRecogService.mCurrentState);
        openSettings().mTriggerLevel.setValue("6");
        main.onBackPressed();
        Handset.say("hello voice dail");
        assertTrue(Handset.runUntil(2000, () -> main.mRecogService.mCurrentState == RecogService.AppState.COMMAND));
        Handset.run(6500);

        // digits rebuild the grammar with the progress dialog
        ShadowToast.reset();
        PrefFragment settings2 = openSettings();
        // Checking digits rebuilds the grammar with the progress dialog, after which a spoken
        // digit string dials as one match.
        settings2.mDigits.setChecked(true);
        assertTrue(Handset.runUntil(5000, () -> "Contacts are ready".equals(toastText())));
        assertTrue(settings2.mDigits.isEnabled());
        assertTrue(dialog() instanceof android.app.ProgressDialog);
        main.onBackPressed();
        assertTrue(Handset.runUntil(5000, () -> !main.mRecogService.mBuilding));
        assertEquals("555-1234/1", dial("five five five one two three four"));
    }

    @Test
    public void demoModeListsTheDemoPackWhoseGrammarIsBuiltWhenChosen() {
        accept("pref_demo", true);
        startListening();
        PrefFragment settings = openSettings();
        assertArrayEquals(new CharSequence[] { "English (US)", "English (US, demo)" }, settings.mLpack.getEntries());
        assertNotNull(settings.findPreference("pref_bg"));
        // Entry "1" is the demo pack; choosing it rebuilds the grammar, and in it "ring" is taken
        // as the call command, giving two matches.
        settings.mLpack.setValue("1");
        Handset.run(50);
        main.onBackPressed();
        assertTrue(Handset.runUntil(5000, () -> !main.mRecogService.mBuilding
                && main.mRecogService.mCurrentState == RecogService.AppState.PHRASESPOT));
        assertEquals("English (US, demo)", main.mRecogService.getCurrentLangPack().getName());
        assertEquals("Mary Jones/2", dial("ring mary jones"));
    }

    @Test
    public void helpAboutAndTenTouchesUnlockingDemoMode() {
        startListening();
        shadowOf(main).clickMenuItem(R.id.action_help);
        Handset.run(50);
        assertTrue(((TextView) main.findViewById(R.id.helpText)).getText().toString().startsWith("Welcome"));
        main.findViewById(R.id.buttonHelp).performClick();
        main.findViewById(R.id.buttonHelp).performClick();
        // Three presses page past the last help page, and listening carries on without a restart.
        main.findViewById(R.id.buttonHelp).performClick();
        Handset.run(50);
        assertEquals(RecogService.AppState.PHRASESPOT, main.mRecogService.mCurrentState);

        shadowOf(main).clickMenuItem(R.id.action_about);
        AlertDialog about = main.aboutDialog;
        TextView text = (TextView) shadowOf(about).getView();
        // The about text reports the six contacts and the service's devid.
        assertEquals("Num contacts: 6\nID: " + main.mRecogService.devid + "\nSDK: fssdk stand-in 1.0 (Java)\nExpires: never",
                text.getText().toString());
        for (int i = 0; i < 10; i++) {
            long t = SystemClock.uptimeMillis();
            // Ten events alternate DOWN on even i and UP on odd i, giving five taps at the same
            // point; they store pref_demo and show the language menu title en-US in red.
            text.dispatchTouchEvent(MotionEvent.obtain(t, t, i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 5, 5, 0));
        }
        Handset.run(100);
        assertTrue(main.mRecogService.getPref("pref_demo", false));
        assertEquals("Demo Mode unlocked", toastText());
        Spanned lang = (Spanned) main.mLangMenuItem.getTitle();
        assertEquals("en-US", lang.toString());
        assertEquals(0xFFFF0000, lang.getSpans(0, lang.length(), ForegroundColorSpan.class)[0].getForegroundColor());
    }
}
