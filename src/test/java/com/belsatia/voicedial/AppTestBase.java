/*
 * Shared JUnit base for the Robolectric tests: before each test it loads a fixed contact list into
 * Handset and starts RecogService through it, and after each test it tears down the activity, if
 * one was built, and then the service. Subclasses call accept to write preferences before launch
 * or startListening, so the values are in place when the app starts. They then use the small
 * readers here to inspect dialogs, toasts, the n-best list, started call intents, spoken text and
 * the status bar colour.
 */
package com.belsatia.voicedial;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.preference.PreferenceManager;

import com.belsatia.stubs.Handset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Arrays;
import java.util.List;

/** Starts the app as the host does, on the phone stand-in, and stops it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;
    RecogService service;
    ActivityController<Main> controller;
    Main main;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        // The six contacts cover distinct cases: one with three numbers, a near-identical
        // spelling, a shared surname, a name made only of punctuation and one with no number.
        // Subclasses rely on their sorted order: group 0 is the punctuation name, group 2 the
        // three-number contact and group 5 the one without numbers.
        Handset.setContacts(Arrays.asList("John Smith | home: 5551234567 | mobile: 5559876543 | work: 5550102030",
                "Jon Smyth | mobile: 5550001111", "Jane Smith | work: 5552223333", "Mary Jones | home: 5554445555",
                "!!! | mobile: 5556667777", "Nobody Home"));
        // The third argument is false here; Start passes true only when upload or wifi is
        // requested.
        service = Handset.start(app, RecogService.class, false);
    }

    @After
    public void stopApp() {
        // controller stays null when a test never launched the activity; the lifecycle is unwound
        // in order before the service is destroyed.
        if (controller != null)
            controller.pause().stop().destroy();
        service.onDestroy();
    }

    /**
     * Boolean values are stored as booleans and anything else is cast to String, so passing
     * another type throws ClassCastException.
     */
    void accept(String key, Object value) {
        android.content.SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean)
            e.putBoolean(key, (Boolean) value);
        else
            e.putString(key, (String) value);
        // commit writes synchronously, so the value is readable as soon as the activity or service
        // starts afterwards.
        e.commit();
    }

    Main launch() {
        // setup drives the activity through create, start and resume, so the returned Main is in
        // the foreground.
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        return main;
    }

    AlertDialog dialog() {
        // This is the latest dialog ever created, which may already be dismissed, so callers check
        // isShowing or its type.
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    void click(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Lets the work posted by the click run for 50 ms before the test checks its effect.
        Handset.run(50);
    }

    /** Starts the app with the EULA accepted earlier and waits until it listens for the trigger. */
    Main startListening() {
        // With eula_3 already true the licence dialog is skipped and the service starts straight
        // away.
        accept("eula_3", true);
        launch();
        // Both the bound service and the PHRASESPOT state are required; the test fails if they are
        // not reached within 15000 ms.
        assertTrue("listening", Handset.runUntil(15000, () -> main.mRecogService != null
                && main.mRecogService.mCurrentState == RecogService.AppState.PHRASESPOT));
        return main;
    }

    static final int AGREE = DialogInterface.BUTTON_POSITIVE, DISAGREE = DialogInterface.BUTTON_NEGATIVE;

    String toastText() {
        android.widget.Toast t = org.robolectric.shadows.ShadowToast.getLatestToast();
        // Returns null when there is no toast or it has no custom view; otherwise it reads the
        // toast_text view of the app's own layout.
        if (t == null || t.getView() == null)
            return null;
        android.widget.TextView tv = t.getView().findViewById(R.id.toast_text);
        return tv.getText().toString();
    }

    boolean nbestShown() {
        // Both checks are needed: the screen flag alone could be set while the list is still
        // empty.
        return main.mRecogService.currScreen == Constants.SCREEN_NBEST && main.nbestListAdapter.getGroupCount() > 0;
    }

    String group(int i) {
        return ((Main.Group) main.nbestListAdapter.getGroup(i)).string;
    }

    String selectedChild() {
        // Returns the number row that the adapter currently marks as selected in the first group.
        return (String) main.nbestListAdapter.getChild(0, main.nbestListAdapter.getCurrentChildIdx(0));
    }

    Intent call() {
        // Drains the started-activity queue and discards every non-call intent on the way, so
        // those intents are gone for later calls.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null;)
            if (Intent.ACTION_CALL.equals(i.getAction()))
                return i;
        return null;
    }

    List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return shadowOf(tts).getSpokenTextList();
    }

    int statusColor() {
        // Assumes the status bar background is a ColorDrawable; the tests compare it with
        // 0xFF009900, the colour shown after the trigger.
        return ((ColorDrawable) main.statusBar.getBackground()).getColor();
    }
}
