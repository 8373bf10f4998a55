/*
 * Reacts to motion broadcasts by switching the speech-recognition service between listening and
 * paused, but only when the car-mode preference is on. A vehicle action starts phrase spotting and
 * posts a notification, and any other classified motion pauses it and cancels the notification.
 * The receiver holds the service given to its constructor and reads the service's audio source,
 * preferences and optional Main instance. Both actions save themselves in pref_last_motion before
 * the UI-visibility check, so the last motion is stored even while the app is showing.
 */
package com.belsatia.voicedial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;

//////////////////////////////////////////////////////////////////////////////

public class MotionReceiver extends BroadcastReceiver 
{
    /**
     * Only these two action strings are acted on; they are matched with equals against the
     * incoming intent's action.
     */
    public static final String OTHER		= "com.belsatia.voicedial.intent.action.OTHER";
    public static final String VEHICLE		= "com.belsatia.voicedial.intent.action.VEHICLE";
    
    /**
     * When this is null, or its mSource is null, every broadcast is ignored.
     */
    public RecogService	service	= null;
    
    //////////////////////////////////////////////////////////////////////////////
    
    public MotionReceiver(RecogService service) {
        this.service = service;
    }
    
    //////////////////////////////////////////////////////////////////////////////
    
    @Override
	public void onReceive(Context context, Intent intent) {
		// Gates the debug logs and the activity toast at the end; while it is false none of them
		// run.
		boolean logging = false;
        
        if (logging) Main.mylog.d("VoiceDial", "+ MotionReceiver");
        
        // An action matching neither constant skips both branches and reaches only the logging
        // block.
        String action = intent.getAction();
        
		// Don't do anything if the recognition service hasn't started
        if (service != null && service.mSource != null) {
            // With car mode off, motion intents change nothing, not even pref_last_motion.
            if (service.getPref("pref_carmode", false)) {
				if (action.equals(VEHICLE)) {
                    if (logging) Main.mylog.d("VoiceDial", "MotionReceiver: MOTION_VEHICLE");
                    service.setPref("pref_last_motion", VEHICLE);
                    
                    // If we're in car mode, and our UI is NOT displayed...
                    if ((service.main != null && !service.main.mAppVisible) || service.main == null) {
                        // Skipping when already recording means repeated VEHICLE broadcasts
                        // neither restart audio nor repost the notification.
                        if (!service.mSource.isRecording()) {
                            if (logging) Main.mylog.d("VoiceDial", "MSG_MOTION_VEHICLE: START LISTENING...");
                            
                            // Audio is resumed before the state change and notification are
                            // issued.
                            service.resumeAudio();
                            
                            service.setState(RecogService.AppState.PHRASESPOT, "99");
                            service.sendNotification();
                            
                            if (service.main != null) {
                                // The toast and the optional vibration both happen only when a
                                // Main instance exists.
                                service.main.sendMessage(Main.MainHandler.MSG_SHOW_TOAST, "IN-CAR MODE ACTIVATED");
                                
                                if (service.getPref("pref_vibrate", false)) {
                                    Vibrator vibrator = (Vibrator) service.getSystemService(Context.VIBRATOR_SERVICE);
                                    // Vibrates for 500 milliseconds.
                                    vibrator.vibrate(500);
                                }
                            }
                        }
                    }
                }
				else if (action.equals(OTHER)) {
                    if (logging) Main.mylog.d("VoiceDial", "MotionReceiver: MOTION_OTHER");
                    service.setPref("pref_last_motion", OTHER);
                    
                    // If we're in car mode, and our UI is NOT displayed...
                    if ((service.main != null && !service.main.mAppVisible) || service.main == null) {
                        // Only a recording source is paused, so OTHER while already paused does
                        // nothing.
                        if (service.mSource.isRecording()) {
                            if (logging) Main.mylog.d("VoiceDial", "MSG_MOTION_OTHER: STOPPED LISTENING...");
                            
                            // PAUSED state and cancelNotification undo the PHRASESPOT state and
                            // notification set by the VEHICLE branch.
                            service.setState(RecogService.AppState.PAUSED, "7");
                            service.cancelNotification();
                            
                            if (service.main != null)
                                service.main.sendMessage(Main.MainHandler.MSG_SHOW_TOAST, "IN-CAR MODE DEACTIVATED");
                        }
                    }
                }
				if (logging && service.main != null) {
                	// Reads the activityName and activityConfidence extras for a debug toast.
                	String actName  = intent.getExtras().getString("activityName");
                	int    actValue = intent.getExtras().getInt("activityConfidence");
                	service.main.sendMessage(Main.MainHandler.MSG_SHOW_TOAST, "Activity=" + actName + " ("+actValue+")");
				}
            }
        }
    }
}
