/*
 * Shows a long toast that names the change when the system broadcasts entering or leaving desk or
 * car mode, and ignores every other action.
 */
package com.belsatia.voicedial;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class DockReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction may be null; calling equals on the constants keeps that from throwing.
        String intentAction = intent.getAction();

        // The outer test admits only the four mode actions, and the chain below maps each of them
        // to its own message.
        if(UiModeManager.ACTION_ENTER_DESK_MODE.equals(intentAction)
                || UiModeManager.ACTION_ENTER_CAR_MODE.equals(intentAction)
                || UiModeManager.ACTION_EXIT_DESK_MODE.equals(intentAction)
                || UiModeManager.ACTION_EXIT_CAR_MODE.equals(intentAction)
                )
        {
            String msg;
            if(UiModeManager.ACTION_ENTER_DESK_MODE.equals(intentAction))
                msg = "Entered Desk Mode";
            else if(UiModeManager.ACTION_EXIT_DESK_MODE.equals(intentAction))
                msg = "Exited Desk Mode";
            else if(UiModeManager.ACTION_ENTER_CAR_MODE.equals(intentAction))
                msg = "Entered Car Mode";
            else if(UiModeManager.ACTION_EXIT_CAR_MODE.equals(intentAction))
                msg = "Exited Car Mode";
            else
                msg = "Unknown mode detected";

            Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
