/*
 * On receiving a broadcast, reads the default shared preferences and starts Main with the extra
 * autoLaunch set to true, but only if the autostart preference is set, which is false by default.
 */
package com.belsatia.voicedial;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences sharedPrefs = PreferenceManager
                .getDefaultSharedPreferences(context);
        if (sharedPrefs == null ) {
            return;
        }

        if (sharedPrefs.getBoolean(Constants.KEY_PREF_AUTOSTART, Constants.defaultAutoStart)) {
            Main.mylog.d(Constants.TAG, "VoiceDial: auto starting...");
            Intent i = new Intent(context, Main.class);
            // NEW_TASK is required when an activity is started from a receiver's Context rather
            // than from an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.putExtra("autoLaunch", true);
            context.startActivity(i);
        }
    }
}
