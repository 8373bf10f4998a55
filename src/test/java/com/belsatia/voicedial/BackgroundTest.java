/*
 * Exercises what RecogService does while the activity is not in front: background listening with
 * its toast and notification, car mode driven by activity-recognition results, start on boot, dock
 * broadcasts, and recovery when the microphone stops delivering audio. Each test sets its
 * preferences with accept before startListening. It then drives the lifecycle through controller
 * and speech, sensor or microphone events through Handset, and waits on the service's
 * mCurrentState with runUntil.
 */
package com.belsatia.voicedial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

import com.belsatia.stubs.Handset;
import com.google.android.gms.location.DetectedActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Background listening, car mode, autostart, dock, the audio watchdog. */
public class BackgroundTest extends AppTestBase {

    /**
     * Counts every posted notification; the tests expect one while listening away from the front
     * and none once the app is back or paused.
     */
    int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().size();
    }

    boolean in(RecogService.AppState state) {
        return main.mRecogService.mCurrentState == state;
    }

    @Test
    public void backgroundListeningBringsTheAppBackAndSendsItAwayAgain() {
        accept("pref_bg", true);
        startListening();
        // With pref_bg on, pausing the activity leaves the service in PHRASESPOT instead of
        // PAUSED, as the next assertions show.
        controller.pause();
        Handset.run(100);
        assertTrue(toastText().startsWith("VoiceDial is listening in the background"));
        assertEquals(1, notifications());
        assertTrue(in(RecogService.AppState.PHRASESPOT));
        // The trigger heard in the background moves the state to COMMAND and starts Main again,
        // checked through the queued activity start.
        Handset.say("hello voice dial");
        assertTrue(Handset.runUntil(3000, () -> in(RecogService.AppState.COMMAND)));
        // Taking this start off the queue keeps it from being seen by later call() lookups.
        Intent front = shadowOf(app).getNextStartedActivity();
        assertEquals(Main.class.getName(), front.getComponent().getClassName());
        controller.resume();
        Handset.run(100);
        assertEquals(0, notifications());
        Handset.say("call mary jones");
        assertTrue(Handset.runUntil(5000, this::nbestShown));
        // buttonMain2 is the n-best Cancel; after a wake-up from the background it sends the task
        // back instead of staying open.
        main.findViewById(R.id.buttonMain2).performClick();
        Handset.run(100);
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void carModeListensInTheVehicleAndPausesOutOfIt() {
        accept("pref_carmode", true);
        accept("pref_vibrate", true);
        startListening();
        controller.pause();
        Handset.run(100);
        // With car mode on and no vehicle detected yet, a paused activity pauses listening.
        assertTrue(in(RecogService.AppState.PAUSED));
        // A vehicle result at confidence 80 is ignored and one at 90 activates car mode, so the
        // cut-off lies above 80 and at or below 90.
        Handset.activity(ActivityRecognitionIntentService.class, DetectedActivity.IN_VEHICLE, 80);
        Handset.run(300);
        assertTrue(in(RecogService.AppState.PAUSED));
        Handset.activity(ActivityRecognitionIntentService.class, DetectedActivity.IN_VEHICLE, 90);
        assertTrue(Handset.runUntil(2000, () -> in(RecogService.AppState.PHRASESPOT)));
        assertEquals(1, notifications());
        assertEquals("IN-CAR MODE ACTIVATED", toastText());
        // Activation vibrates for 500 ms because pref_vibrate was set.
        assertEquals(500, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
        Handset.say("hello voice dial");
        assertTrue(Handset.runUntil(3000, () -> in(RecogService.AppState.COMMAND)));
        Handset.run(6500);
        // A STILL result deactivates car mode, removes the notification and pauses listening
        // again.
        Handset.activity(ActivityRecognitionIntentService.class, DetectedActivity.STILL, 100);
        assertTrue(Handset.runUntil(2000, () -> in(RecogService.AppState.PAUSED)));
        assertEquals(0, notifications());
        assertEquals("IN-CAR MODE DEACTIVATED", toastText());

        // car mode off: activity results change nothing
        accept("pref_carmode", false);
        Handset.activity(ActivityRecognitionIntentService.class, DetectedActivity.IN_VEHICLE, 95);
        Handset.run(500);
        assertTrue(in(RecogService.AppState.PAUSED));
    }

    @Test
    public void bootStartsTheAppOnlyWithAutostartAndItGoesToTheBackground() {
        // Without pref_autostart the boot broadcast starts no activity.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Handset.run(100);
        assertNull(shadowOf(app).getNextStartedActivity());
        accept("pref_autostart", true);
        accept("eula_3", true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Handset.run(100);
        Intent start = shadowOf(app).getNextStartedActivity();
        // The boot start carries autoLaunch, and an activity built from that intent moves its own
        // task to the back within 3000 ms.
        assertTrue(start.getBooleanExtra("autoLaunch", false));
        controller = Robolectric.buildActivity(Main.class, start).setup();
        main = controller.get();
        assertTrue(Handset.runUntil(3000, () -> shadowOf(main).isTaskMovedToBack()));
    }

    @Test
    public void dockingShowsTheMode() {
        // Dock broadcasts produce plain text toasts, read with getTextOfLatestToast because
        // toastText only reads custom views.
        app.sendBroadcast(new Intent(UiModeManager.ACTION_ENTER_CAR_MODE));
        Handset.run(50);
        assertEquals("Entered Car Mode", ShadowToast.getTextOfLatestToast());
        app.sendBroadcast(new Intent(UiModeManager.ACTION_EXIT_DESK_MODE));
        Handset.run(50);
        assertEquals("Exited Desk Mode", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aStalledMicrophoneIsRecoveredOrTheUserIsAsked() {
        startListening();
        // The count of microphone openings is taken before the stall so a reopen can be detected.
        int opened = Handset.opened();
        // With false the app reopens the microphone by itself, shown by opened() growing, and the
        // trigger still works afterwards; with true it asks the user through the Audio recovery
        // dialog.
        Handset.stallMicrophone(false);
        assertTrue(Handset.runUntil(10000, () -> Handset.opened() > opened));
        Handset.run(200);
        Handset.say("hello voice dial");
        assertTrue(Handset.runUntil(3000, () -> in(RecogService.AppState.COMMAND)));
        Handset.run(6500);

        Handset.stallMicrophone(true);
        assertTrue(Handset.runUntil(15000, () -> dialog() != null && dialog().isShowing()
                && "Audio recovery".equals(shadowOf(dialog()).getTitle().toString())));
        AlertDialog recovery = dialog();
        assertEquals("The microphone stopped delivering audio.", shadowOf(recovery).getMessage().toString());
        Handset.microphone();
        // The positive button of the recovery dialog resumes listening, and the final check shows
        // that no grammar build is left running.
        recovery.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Handset.run(100);
        Handset.say("hello voice dial");
        assertTrue(Handset.runUntil(3000, () -> in(RecogService.AppState.COMMAND)));
        assertFalse(main.mRecogService.mBuilding);
    }
}
