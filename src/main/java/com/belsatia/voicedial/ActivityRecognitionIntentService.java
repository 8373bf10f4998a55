/*
 * Turns activity recognition results into app broadcasts. onHandleIntent takes the most probable
 * activity from the intent, names it with getNameFromType, and picks an action: VEHICLE when the
 * activity is in-vehicle with confidence above 80, OTHER when a different activity reaches
 * confidence of at least 100, and none otherwise. When an action is chosen, it broadcasts an
 * intent in the default category carrying the name, type and confidence as extras.
 */
package com.belsatia.voicedial;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Received updates from the Activity Recognition Service.
 * 
 */
public class ActivityRecognitionIntentService extends IntentService {
	public ActivityRecognitionIntentService() {
		super("ActivityRecognitionIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String mode = null;
        boolean verbose = false;

        // inThresh is exclusive and outThresh inclusive: in-vehicle at 81 gives VEHICLE but at 80
        // gives nothing, while walking needs at least 100 for OTHER, so walking at 99 gives
        // nothing; targetType equals IN_VEHICLE, so the OTHER branch never fires for vehicle
        // results.
        int inThresh = 80;
        int outThresh = 100;
        int targetType = DetectedActivity.IN_VEHICLE;

		int activityType;
		int confidence;

		String activityName;

		// Intents that carry no recognition result are ignored and send nothing.
		if (ActivityRecognitionResult.hasResult(intent)) {
			ActivityRecognitionResult result = ActivityRecognitionResult
					.extractResult(intent);
			DetectedActivity probableActivity = result.getMostProbableActivity();
			confidence = probableActivity.getConfidence();
			activityType = probableActivity.getType();
			activityName = getNameFromType(activityType);
			if (activityType == DetectedActivity.IN_VEHICLE && confidence > inThresh) {
				mode = "com.belsatia.voicedial.intent.action.VEHICLE";

			} else if (activityType != targetType && confidence >= outThresh) {
				mode = "com.belsatia.voicedial.intent.action.OTHER";
			} else if (verbose) {
                String msg = "Motion=" + activityName + " (" + confidence + ")";
                Main.mylog.d(Constants.TAG, msg);
            }

			// A null mode means neither threshold was met, so no broadcast goes out.
			if (mode != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(mode);
				broadcastIntent.putExtra("activityName", activityName);
				broadcastIntent.putExtra("activityType", activityType);
				broadcastIntent.putExtra("activityConfidence", confidence);

				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				sendBroadcast(broadcastIntent);
			}
		}

	}
	/**
	 * Maps an activity type to a lowercase label; any type not listed falls to "other".
	 */
	private String getNameFromType(int activityType) {
		String name;
		switch (activityType) {
			case DetectedActivity.IN_VEHICLE:
				name = "in_vehicle";
				break;
			case DetectedActivity.ON_BICYCLE:
				name = "on_bicycle";
				break;
			case DetectedActivity.ON_FOOT:
				name = "on_foot";
				break;
			case DetectedActivity.STILL:
				name = "still";
				break;
			case DetectedActivity.UNKNOWN:
				name = "unknown";
				break;
			case DetectedActivity.TILTING:
				name = "tilting";
				break;
			case DetectedActivity.WALKING:
				name = "walking";
				break;
			case DetectedActivity.RUNNING:
				name = "running";
				break;
			default:
				name = "other";
				break;

	}
		return name;
	}
}
