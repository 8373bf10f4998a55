/*
 * Runs the voice-dial screen: it binds to RecogService, turns recognition results into a contact
 * search, shows contacts or ranked matches in an expandable list, and dials the chosen number,
 * optionally after an auto-dial countdown. Work reaches the UI as Message codes posted to
 * MainHandler, which runs on the UI thread and holds the activity weakly, so the sendMessage
 * helpers need onCreate to have run. The service gets a back-reference on connect and loses it on
 * disconnect or destroy, and onResume defers safeResume until the service is initialized.
 * drawScreen, two timers and performClick on the action buttons link the list screens to calling.
 */
package com.belsatia.voicedial;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatia.fluentsdklibrary.DocumentDatabase;
import com.belsatia.fluentsdklibrary.Recognizer;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

public class Main extends Activity {

    /**
     * Each helper forwards to android.util.Log only when Log.isLoggable reports that level enabled
     * for the tag. With the platform default level of INFO, v and d print nothing unless the tag's
     * level is lowered through the log.tag system property, so most tracing in this file is silent
     * by default.
     */
    public final static class mylog {
        public static void v(String tag, String msg) {
            if (Log.isLoggable(tag, Log.VERBOSE)) {
                Log.v(tag, msg);
            }
        }

        public static void d(String tag, String msg) {
            if (Log.isLoggable(tag, Log.DEBUG)) {
                Log.d(tag, msg);
            }
        }

        public static void i(String tag, String msg) {
            if (Log.isLoggable(tag, Log.INFO)) {
                Log.i(tag, msg);
            }
        }

        public static void w(String tag, String msg) {
            if (Log.isLoggable(tag, Log.WARN)) {
                Log.w(tag, msg);
            }
        }

        public static void e(String tag, String msg) {
            if (Log.isLoggable(tag, Log.ERROR)) {
                Log.e(tag, msg);
            }
        }
    }

    /**
     * Static handle to the current instance, set first thing in onCreate and cleared in onDestroy;
     * it is null whenever no activity is alive.
     */
    public static Main sMain = null;
    /**
     * Created in onCreate before anything can post to it; every sendMessage helper dereferences
     * it.
     */
    public MainHandler mainHandler;
    /**
     * Null until onServiceConnected hands over the binder's service, and reset on disconnect and
     * in onDestroy; code that can run before the connection has to test it.
     */
    public RecogService mRecogService = null;

    // TVs
    private TextView mainTV = null;
    private TextView helpTV = null;

    // Huli results UI
    private ActionBar actionBar = null;
    private Button buttonMain1 = null;
    private Button buttonMain2 = null;
    public Button buttonHelp = null;

    private ProgressBar vu = null;
    public Context context = null;
    /**
     * True from the end of onResume until onPause; build results, closeSettings and background
     * toasts consult it.
     */
    public boolean mAppVisible = false;
    /**
     * Default shared preferences, read directly for the auto-dial seconds and the digits flag.
     */
    SharedPreferences mSharedPref = null;

    /**
     * Captured in onCreateOptionsMenu; until then they are null, which lockMenu and unlockMenu
     * tolerate by logging instead of failing.
     */
    MenuItem mSettingMenuItem = null;
    MenuItem mHelpMenuItem = null;
    MenuItem mEulaMenuItem = null;
    MenuItem mAboutMenuItem = null;
    MenuItem mLangMenuItem = null;

    public LinearLayout contactsLayout = null;
    public TextView statusBar = null;
    public TextView statusBar2 = null;
    public ExpandableListView nbestList = null;
    public ExpandableList nbestListAdapter = null;
    /**
     * Backing list handed to nbestListAdapter in onCreate; drawScreen appends one Group per row
     * after resetting the adapter.
     */
    public ArrayList<Group> groups = null;
    private ProgressDialog progress = null;

    /**
     * Non-null while an auto-dial countdown is pending; cancelCountdown nulls it and isCountdown
     * reports it.
     */
    public CountDownTimer countdown = null;
    /**
     * Screen timeout: startScreenTimer schedules timerTask on timer to leave the n-best screen; a
     * cancelled Timer cannot schedule again, so a fresh one is made each time.
     */
    public TimerTask timerTask = null;
    public Timer timer = null;

    public CharSequence[] selectItems = null;
    public int selectItem = 0;

    /**
     * Set when onResume runs before the service is ready; onServiceConnected then calls
     * safeResume, which clears it.
     */
    public boolean resumeRequired = false;
    public String tag = "VoiceDial";
    /**
     * Created once in onCreate and swapped into android.R.id.content by the settings menu item;
     * isVisible on it tells whether the settings screen is up.
     */
    public PrefFragment mSettings = null;

    /**
     * Taken from the launching intent's autoLaunch extra; consumed once, the first time the
     * service finishes initializing, to send the app to the background.
     */
    boolean wasAutoLaunch = false;
    /**
     * True between onSaveInstanceState and the next onResume; closeSettings skips popBackStack
     * then, since fragment-manager operations after state is saved throw IllegalStateException.
     */
    boolean savedInstance = false;
    /**
     * Result of bindService; onDestroy unbinds only when this is true.
     */
    boolean mBound = false;
    /**
     * Counts touch events on the About dialog text; reaching ten unlocks demo mode.
     */
    int touchCount = 0;
    AlertDialog aboutDialog = null;

    FrameLayout mFrame = null;
    /**
     * Help overlay inflated by initHelp and stacked on mFrame; helpScreen is its page, 0 to 2
     * while shown and -1 after closeHelp.
     */
    View helpView = null;
    int helpScreen = 0;

    ColorDrawable myBlue;
    ColorDrawable myGreen;


    /**
     * One row of the expandable list: string is the header, a contact name or a formatted number,
     * and children holds display strings of the form "label: number" whose order follows the
     * contact's numbers.
     */
    public class Group {
        int currChild = 0;
        public final ArrayList<String> children = new ArrayList<String>();
        public String string;

        public Group(String string) {
            this.string = string;
        }
    }


    /**
     * Shared by the call, cancel and help buttons. The auto-dial countdown and MainHandler reach
     * these same paths by calling performClick on the buttons, so a change here also changes
     * auto-dial, screen timeout and CALL_NOW behaviour.
     */
    View.OnClickListener actionBarButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.buttonMain1:
                String number = null;

                // Both indexes can be -1 or stale after the list was rebuilt, so they are
                // bounds-checked against the adapter before use.
                int groupIdx = nbestListAdapter.getCurrentGroupIdx();
                int childIdx = nbestListAdapter.getCurrentChildIdx(groupIdx);
                if (groupIdx >= 0 && groupIdx < nbestListAdapter.getGroupCount()) {
                    if (childIdx >= 0 && childIdx < nbestListAdapter.getChildrenCount(groupIdx)) {
                        number = (String) nbestListAdapter.getChild(groupIdx, childIdx);
                    } else {
                        // With no child selected the header itself may be a number, as for digit
                        // entries: "(555)123-4567" becomes "5551234567" once dashes and
                        // parentheses are removed, and is accepted.
                        Group g = (Group) nbestListAdapter.getGroup(groupIdx);
                        String groupText = g.string;
                        if (TextUtils.isDigitsOnly(groupText.replaceAll("[-\\(\\)]", ""))) {
                            number = groupText;
                        }
                    }
                }

                if (number != null) {
                    // The greedy pattern drops everything through the last colon, so the child
                    // "Mobile: (555)123-4567" dials " (555)123-4567", while a bare header number
                    // passes unchanged.
                    call(number.replaceFirst(".*:", ""));
                } else {
                    // Nothing dialable is selected: tell the user and go back to listening for the
                    // trigger.
                    sendMessage(MainHandler.MSG_SHOW_TOAST, getStr(R.string.select_entry));
                    mRecogService.setState(RecogService.AppState.PHRASESPOT, "7");
                }
                break;
            case R.id.buttonMain2:
                // statusBar2 is visible only while a countdown is shown, so a press then just
                // stops auto-dial and rearms the screen timeout, leaving the matches on screen; a
                // press with no countdown returns to the contacts screen.
                if (statusBar2.isShown()) {
                    cancelCountdown();
                    startScreenTimer(Constants.SCREEN_TIMEOUT);
                } else {
                    cancelScreenTimer();
                    drawScreen(Constants.SCREEN_CONTACTS, mRecogService.contacts, null, false);
                }
                mRecogService.setState(RecogService.AppState.PHRASESPOT, "4");

                // If the service had brought the app forward, cancelling sends it back to the
                // background.
                if (mRecogService.bringToForeground) {
                    sendMessage(MainHandler.MSG_BRING_TO_BACKGROUND, null);
                }
                break;
            case R.id.buttonHelp:
                // Advancing past the last page makes updateHelp close help.
                helpScreen++;
                updateHelp();
                break;
            }
        }
    };

    /**
     * Links activity and service both ways. On the first connection that needs initialization it
     * initializes the service, unlocks the menu and, for an auto-launch, sends the app to the
     * background; otherwise it runs the resume that onResume postponed. The init path does not
     * call safeResume.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            mylog.d(tag, "Successful connected to Recog service.");
            // The binder is cast to RecogService.MyBinder; any other binder type would throw
            // ClassCastException here.
            mRecogService = ((RecogService.MyBinder) binder).getService();
            mRecogService.main = Main.this;
            if (mRecogService.initServiceRequired) {
                mRecogService.initRecogService();
                unlockMenu();

                // When auto-launched, go to the background once the service is initialized.
                if (wasAutoLaunch) {
                    wasAutoLaunch = false;
                    sendMessage(MainHandler.MSG_BRING_TO_BACKGROUND, null);
                }
            }
            else if(resumeRequired) {
                safeResume();
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Dropping the back-reference stops the service from reaching a Main it is no longer
            // bound to.
            mylog.d(tag, "Disconnected Recog service.");
            if (mRecogService != null) {
                mRecogService.main = null;
            }
            mRecogService = null;
        }
    };

    /**
     * Returns the number of contacts entry idx whose phone type equals type, reading the contact's
     * numbers first if they were never loaded. Type -1 picks the first number; when no number has
     * the type the first number is returned anyway, and null comes back only when the contact has
     * no numbers. Example: types [HOME, MOBILE] with MOBILE gives index 1; with WORK it falls back
     * to index 0. Relies on readPhoneData leaving numbers and types non-null and of equal length.
     */
    public String getPhone(int idx, int type)
    {
        String res = null;

        RecogService.ContactClass contact = mRecogService.contacts.get(idx);
        if(contact.numbers == null) {
            mRecogService.readPhoneData(contact);
        }

        mylog.d(tag, "getPhone: contact=" + contact.name + " numphones="+ contact.numbers.size() + " type="+type);
        for(int j=0; j <contact.numbers.size(); j++) {
            mylog.d(tag, "getPhone: phone# " + j + "=" + contact.numbers.get(j));
            // With -1 the first pass already sets res, so the loop ends after one iteration.
            if(type == -1) {
                res = contact.numbers.get(0);
                mylog.d(tag, "getPhone: MATCH0");
            } else if(contact.types.get(j) == type) {
                res = contact.numbers.get(j);
                mylog.d(tag, "getPhone: MATCH1");
            }
            if(res != null) {
                break;
            }
        }

        // fall back
        if(res == null && contact.numbers.size() > 0) {
            mylog.d(tag, "getPhone: force default");
            res = contact.numbers.get(0);
        }
        return res;
    }

    public String getStr(int resId) {
        return getResources().getString(resId);
    }

    /**
     * The text travels in the message's data bundle under key "txt", which the handler reads back
     * with getData().getString("txt"); with null text no bundle is attached.
     */
    void sendMessageDelayed(int what, String text, long ms) {
        Message message = new Message();
        message.what = what;
        if (text != null) {
            Bundle bundle = new Bundle();
            bundle.putString("txt", text);
            message.setData(bundle);
        }
        mainHandler.sendMessageDelayed(message, ms);
    }

    void sendMessage(int what, String text) {
        Message message = new Message();
        message.what = what;
        if (text != null) {
            Bundle bundle = new Bundle();
            bundle.putString("txt", text);
            message.setData(bundle);
        }
        mainHandler.sendMessage(message);
    }

    /**
     * Stores an int under the same key "txt"; only receivers that call getInt, such as the VU
     * meter case, read it as a number.
     */
    void sendMessage(int what, int val) {
        Message message = new Message();
        message.what = what;
        Bundle bundle = new Bundle();
        bundle.putInt("txt", val);
        message.setData(bundle);
        mainHandler.sendMessage(message);
    }

    /**
     * The list rides in obj rather than a bundle; MSG_RECOG_CONTACT casts obj back to
     * ArrayList<Recognizer.Result> and calls size on it.
     */
    void sendMessageArray(int what, ArrayList<Recognizer.Result> reslist) {
        Message message = new Message();
        message.what = what;
        if (reslist != null) {
            message.obj = reslist;
        }
        mainHandler.sendMessage(message);
    }

    /**
     * Dials number through ACTION_CALL, which needs the CALL_PHONE permission. The steps run in
     * order: speak synchronously so the announcement ends before the dialer takes the audio, stop
     * countdown, screen timer and recognition, release audio, then mark isCalling so safeResume
     * redraws the contacts and restarts listening when the user returns.
     */
    public void call(String number) {
        // Make sure Phrasespot is done speaking before asking
        // the phone to call the selected number.
        mRecogService.ttsSpeakSync("Calling", false);
        mylog.d(tag, "+ Calling: " + number);

        // Cancel the countdown timer and stop the recognizer, since the call can be
        // triggered manually or by auto-dial.
        cancelCountdown();
        cancelScreenTimer();
        mRecogService.stopAll();
        // Releasing audio frees the recording path for the phone call; safeResume calls
        // resumeAudio to take it back.
        mRecogService.releaseAudio();

        mRecogService.isCalling = true;

        Intent intent = new Intent(Intent.ACTION_CALL);
        // context is the base context, not an activity, and starting an activity from such a
        // context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setData(Uri.parse("tel:" + number));
        context.startActivity(intent);
    }


    private String[] splitResult(String text)
    {
        String[] res = new String[2];

        String trimmed = text.trim();
        String[] parts = trimmed.split(" ");
        if (parts.length > 1 && parts[parts.length-1].startsWith("@")) {
            // Cutting at the last space keeps the name's inner spacing as it was instead of
            // rejoining the split parts.
            res[0] = trimmed.substring(0, trimmed.lastIndexOf(" "));
            res[1] = parts[parts.length-1];
        } else {
            res[0] = trimmed;
            res[1] = "";
        }
        return res;
    }


    private String parsePhone(int idx, String loc)
    {
        int whereIdx = -1;
        if (loc.length() > 1) {
            if (loc.equals("@mobile")) whereIdx = Phone.TYPE_MOBILE;
            else if (loc.equals("@home")) whereIdx = Phone.TYPE_HOME;
            else if (loc.equals("@work")) whereIdx = Phone.TYPE_WORK;
            else if (loc.equals("@main")) whereIdx = Phone.TYPE_MAIN;
            else mylog.e(tag, "Unexpected location: loc=" + loc);
        }
        mylog.d(tag, "parsePhone: whereIdx=" + whereIdx);

        return getPhone(idx, whereIdx);
    }

    public boolean isCountdown() {
        return countdown == null ? false : true;
    }

    /**
     * Hides statusBar2 as well, since that bar carries the countdown text.
     */
    public void cancelCountdown() {
        if (countdown != null) {
            statusBar2.setVisibility(View.GONE);
            countdown.cancel();
            countdown = null;
        }
    }


    /**
     * Starts an auto-dial countdown of tm milliseconds that ticks once a second; a negative tm
     * starts nothing. who, phone and contactIdx are only logged: on finish the call button is
     * clicked, so the number dialed is whatever the list selection is at that moment.
     */
    private void callCountdown(final int contactIdx, final String who, final String phone, int tm) {
        mylog.d(tag, "COUNTDOWN: who=" + who + ", phone=" + phone + ", contactIdx=" + contactIdx);
        if (tm >= 0) {
            // Stopped so the screen timeout cannot leave the n-best screen while the countdown
            // runs.
            cancelScreenTimer();
            countdown = new CountDownTimer(tm, 1000) {
                    @Override
                    public void onTick(long ms) {
                        StringBuffer sb = new StringBuffer();
                        sb.append(getResources().getString(R.string.calling_in));
                        sb.append(" 00:");
                        // Integer division truncates, so 4999 ms left shows "00:04", the single
                        // digit "4" being padded to "04".
                        String seconds = String.valueOf(ms / 1000);
                        if (seconds.length() == 1) {
                            sb.append("0");
                        }
                        sb.append(seconds);
                        updateStatusBar2(sb.toString(), Color.RED);
                    }
                    @Override
                    public void onFinish() {
                        updateStatusBar2(getResources().getString(R.string.calling), Color.RED);

                        // Clicking reuses the manual call path, which also cancels this countdown
                        // through call().
                        buttonMain1.performClick();
                    }
                }.start();
        }
    }


    /**
     * Tolerates a null timer; a cancelled Timer can never schedule again, so the field is always
     * dropped.
     */
    private void cancelScreenTimer() {
        if(timer != null) {
            timer.cancel();
        }
        timer = null;
    }


    /**
     * Arms a one-shot tm-millisecond timeout that leaves the n-best screen. The task runs on the
     * Timer's own thread, so it touches no views and instead posts MSG_CANCEL_NBEST, which
     * MainHandler handles on the UI thread by clicking the cancel button.
     */
    private void startScreenTimer(int tm) {
        if (timer != null) {
            cancelScreenTimer();
        }

        timer = new Timer();
        timerTask = new TimerTask() {
                @Override
                public void run() {

                    // Only return to the contacts screen if we are still on the nbest screen.
                    if (mRecogService != null && mRecogService.currScreen == Constants.SCREEN_NBEST) {
                        mylog.d(tag, "Timer: canceling Nbest screen");
                        sendMessage(MainHandler.MSG_CANCEL_NBEST, null);
                    }
                }
            };
        timer.schedule(timerTask, tm);
    }


    /**
     * Colors the buttons and status bar green (0xFF009900) while a command is expected, and
     * translucent black (0x66000000, alpha 0x66 out of 0xFF) otherwise.
     */
    private void updateActionBar(boolean active) {
        if (active) {
            buttonMain1.setBackgroundColor(0xFF009900);
            buttonMain2.setBackgroundColor(0xFF009900);
            updateStatusBarColor(0xFF009900);
        } else {
            buttonMain1.setBackgroundColor(0x66000000);
            buttonMain2.setBackgroundColor(0x66000000);
            updateStatusBarColor(Color.TRANSPARENT);
        }

        // Toggle the title display to refresh the action bar
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
    }


    /**
     * Strips spaces and punctuates by length: 7 digits "5551234" become "555-1234", 10 become
     * "(555)123-4567", 11 become "1-555-123-4567". Any other length returns the input unchanged,
     * spaces included.
     */
    private String formatDigits(String digits)
    {
        String res = digits;

        String tmp = digits.replaceAll(" ", "");
        if (tmp.length() == 7) {
            res = tmp.substring(0, 3) + "-" + tmp.substring(3, 7);
        } else if (tmp.length() == 10) {
            res = "(" + tmp.substring(0, 3) + ")" + tmp.substring(3, 6) + "-" + tmp.substring(6, 10);
        } else if (tmp.length() == 11) {
            res = tmp.substring(0, 1) + "-" + tmp.substring(1, 4) + "-" + tmp.substring(4, 7) + "-" + tmp.substring(7, 11);
        }

        return res;
    }

    /**
     * Binds first, so onServiceConnected follows asynchronously, and also starts the service,
     * which keeps it running after the activity unbinds in onDestroy until it is stopped.
     */
    private void startRecogService(Main main)
    {
        Intent intent = new Intent(main, RecogService.class);
        main.mBound = main.bindService(intent, main.mConnection, Context.BIND_AUTO_CREATE);
        main.context.startService(intent);
    }


    /**
     * Acts only while the help text is on screen. It removes the overlay, marks help closed with
     * -1, restores the menu, then either starts the service if none is connected or tells the
     * service to resume with caller tag "11".
     */
    public void closeHelp() {
        if (helpTV != null && helpTV.isShown()) {
            mFrame.removeView(helpView);
            helpTV = null;

            helpScreen = -1;
            actionBar.setDisplayHomeAsUpEnabled(false);
            unlockMenu();

            if (mRecogService == null) {
                sendMessage(MainHandler.MSG_INIT_SERVICE, null);
            } else {
                // "11" indicates that the caller is help
                mRecogService.sendServiceMessage(Constants.SERVICE_STATE, RecogService.AppState.RESUME, "11");
            }
        }
    }

    /**
     * Acts only while the settings fragment is visible. pop is true when the caller must remove
     * the fragment itself; back presses pass false because Activity.onBackPressed pops it.
     * Afterwards phrase spotting resumes if the app is visible, background listening is on, or car
     * mode is on with VEHICLE as the last detected motion; any other state leaves recognition
     * stopped.
     */
    public void closeSettings(boolean pop) {

        // Only act when the settings screen is actually visible.
        if (mSettings != null && mSettings.isVisible()) {
            if (pop && !savedInstance) {
                getFragmentManager().popBackStack();
            }
            actionBar.setDisplayHomeAsUpEnabled(false);
            unlockMenu();

            boolean flag = false;

            if (mRecogService != null) {

                if (mAppVisible) {
                    flag = true;

                } else if (mRecogService.getPref("pref_bg", false)) {
                    flag = true;

                } else if (mRecogService.getPref("pref_carmode", false)) {
                    // Only resume if the last motion detection was for IN vehicle
                    String lastMotion = mRecogService.getPref("pref_last_motion",
                                                              "com.belsatia.voicedial.intent.action.OTHER");

                    // A missing motion preference defaults to OTHER, which does not resume.
                    if (lastMotion.equals("com.belsatia.voicedial.intent.action.VEHICLE")) {
                        flag = true;
                    }
                }

                if (flag) {
                    mRecogService.sendServiceMessage(Constants.SERVICE_STATE,
                                                     RecogService.AppState.PHRASESPOT, "17");
                }
            }
        }
    }

    /**
     * Back steps through layers in order: previous help page (page 0 goes to -1 and closes help),
     * then the n-best screen back to contacts, then settings and the default back behavior.
     */
    @Override
    public void onBackPressed() {
        mylog.d(tag, "BACK BUTTON PRESSED");

        if (helpTV != null && helpTV.isShown()) {
            helpScreen--;
            updateHelp();
        }
        else if (mRecogService != null && mRecogService.currScreen == Constants.SCREEN_NBEST) {
            sendMessage(MainHandler.MSG_CANCEL_NBEST, null);
        }
        else {
            if (mSettings != null && mSettings.isVisible()) {
                closeSettings(false);
            }
            super.onBackPressed();
        }
    }

    /**
     * The home (up) arrow steps back through help pages or closes settings; the settings, help,
     * EULA and About items open their screens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
        case android.R.id.home:
            if (helpTV != null && helpTV.isShown() && helpScreen >= 0) {
                helpScreen--;
                updateHelp();
            }

            // The action bar home button exits Settings mode.
            else if (mSettings != null && mSettings.isVisible()) {
                closeSettings(true);
            }
            break;
        case R.id.action_settings:
            if (mRecogService != null) {
                // Recognition stops before preferences change; closeSettings later decides whether
                // to restart it.
                mRecogService.stopAll(); // Stop phrasespot before changing preferences
            }

            android.app.FragmentTransaction trans = getFragmentManager().beginTransaction();
            // Settings replace the whole content root and go on the back stack, which is what
            // onBackPressed and closeSettings(true) pop.
            trans.replace(android.R.id.content, mSettings);
            trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            trans.addToBackStack(null);
            trans.commit();

            // Make sure menu is properly setup
            updateActionBar(false);
            actionBar.setDisplayHomeAsUpEnabled(true); // To enable automatic 'back button' item
            // The menu stays locked while settings show; onPrepareOptionsMenu unlocks it once
            // settings and help are both gone.
            lockMenu();
            break;
        case R.id.action_help:
            mRecogService.stopAll();
            updateActionBar(false);

            // Help is built by MSG_DISPLAY_HELP on the handler rather than inline.
            sendMessage(MainHandler.MSG_DISPLAY_HELP, null);
            break;
        case R.id.action_eula:
            sendMessage(MainHandler.MSG_RETURN_EULA, null);
            break;
        case R.id.action_about:
            // The About text lists the contact count and id from the service, or "unknown" for
            // both when it is not connected, plus the recognizer SDK version and expiry.
            String count = "unknown";
            String devid = "unknown";

            if (mRecogService != null) {
                count = String.valueOf(mRecogService.getNumContacts());
                devid = String.valueOf(mRecogService.devid);
            }

            StringBuffer sb = new StringBuffer();
            sb.append("Num contacts: ");
            sb.append(count);
            sb.append("\n");

            sb.append("ID: ");
            sb.append(devid);
            sb.append("\n");

            sb.append("SDK: ");
            sb.append(Recognizer.sdkVersion());
            sb.append("\n");

            sb.append("Expires: ");
            sb.append(Recognizer.sdkExpirationDate());

            if (mRecogService != null && mRecogService.getPref("pref_demo", false)) {
                sb.append("\n\n*** DEMO MODE ***\n");
            }

            aboutDialog = new AlertDialog.Builder(this).create();

            String ver = "?";
            try {
                PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
                ver = pi.versionName;
            } catch(PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }


            aboutDialog.setTitle("VoiceDial v" + ver);
            aboutDialog.setIcon(R.drawable.ic_launcher);
            // Reset for each new dialog, so the ten-touch count starts over each time About opens.
            touchCount = 0;

            TextView tv = new TextView(this);
            tv.setText(sb.toString());
            tv.setTextSize(20);
            tv.setPadding(5, 5, 5, 5);
            tv.setOnTouchListener(new View.OnTouchListener() {
                    @SuppressLint("ClickableViewAccessibility")
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Every MotionEvent counts, down, move and up alike, so a single tap adds
                        // at least two and ten can be reached in fewer than ten taps.
                        touchCount++;
                        mylog.d(tag, "TOUCH: touchCount=" + touchCount);

                        // Only the tenth event acts; later events pass ten and do nothing. Demo
                        // mode is enabled only when not already on, and the dialog closes either
                        // way.
                        if (touchCount == 10) {
                            if (mRecogService != null && !mRecogService.getPref("pref_demo", false)) {
                                sendMessage(MainHandler.MSG_SHOW_TOAST, "Demo Mode unlocked");
                                mRecogService.enableDemoMode(true);

                                // Force menu to update
                                sendMessage(MainHandler.MSG_UPDATE_MENU, null);

                                // Mimic the Back Button press
                                closeSettings(true);
                            }
                            aboutDialog.dismiss();
                        }

                        // Cascade touch event
                        return false;
                    }
                });

            aboutDialog.setView(tv);
            aboutDialog.setCanceledOnTouchOutside(true);
            aboutDialog.setButton(AlertDialog.BUTTON_POSITIVE, getStr(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
            aboutDialog.show();
            break;

        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Disables the settings, help and EULA items; About and language are left enabled.
     */
    private void lockMenu() {
        mylog.d(tag, "lockMenu");
        if (mSettingMenuItem != null) mSettingMenuItem.setEnabled(false);
        else mylog.d(tag, "lock1 failed");
        if (mHelpMenuItem != null) mHelpMenuItem.setEnabled(false);
        else mylog.d(tag, "lock2 failed");
        if (mEulaMenuItem != null) mEulaMenuItem.setEnabled(false);
        else mylog.d(tag, "lock3 failed");
    }

    void unlockMenu() {
        mylog.d(tag, "unlockMenu");
        if (mSettingMenuItem != null) mSettingMenuItem.setEnabled(true);
        else mylog.d(tag, "unlock1 failed");
        if (mHelpMenuItem != null) mHelpMenuItem.setEnabled(true);
        else mylog.d(tag, "unlock2 failed");
        if (mEulaMenuItem != null) mEulaMenuItem.setEnabled(true);
        else mylog.d(tag, "unlock3 failed");
    }

    /*
     * onCreateOptionsMenu: Will be called once when the menu item
     * is created, typically on startup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mylog.d(tag, "+ onCreateOptionsMenu");

        getMenuInflater().inflate(R.menu.main, menu);

        mSettingMenuItem = menu.findItem(R.id.action_settings);
        mHelpMenuItem = menu.findItem(R.id.action_help);
        mEulaMenuItem = menu.findItem(R.id.action_eula);
        mAboutMenuItem = menu.findItem(R.id.action_about);
        mLangMenuItem = menu.findItem(R.id.action_lang);

        // The menu starts locked; onPrepareOptionsMenu unlocks it once the service has finished
        // initializing.
        lockMenu();
        return true;
    }

    /*
     * onPrepareOptionsMenu: Will be called every time a menu is
     * displayed, allowing the back-end processing to make
     * modification to the contents of the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mylog.d(tag, "+ onPrepareOptionsMenu");

        // Enable menu items only when neither settings nor help is showing.
        if ( (mSettings == null || !mSettings.isVisible()) && (helpView == null || !helpView.isShown()) ) {
            // Settings and help must both be hidden, and the service connected and initialized,
            // before the items are re-enabled.
            if (mRecogService != null && !mRecogService.initServiceRequired) {
                unlockMenu();
            }
        }

        return true;
    }

    /*
     * getOverflowMenu: Used to enable the 'Overflow' contents
     * when running on Devices with NO Physical/Capacative 'menu' button.
     */
    private void getOverflowMenu() {
        // Uses reflection to set ViewConfiguration's private static sHasPermanentMenuKey to false,
        // which makes the action bar show its overflow button even on devices with a hardware menu
        // key. Any failure, such as the field being absent on the running platform, is printed and
        // ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * myToast: Shows a customized toast to display on screen
     * for user information and feedback.
     */
    public void myToast(String msg) {
        // Shows a long, vertically centred toast with the app icon, "VoiceDial v<versionName>" as
        // title and msg as body; the version becomes "?" if the package lookup fails.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast_layout,
                                       (ViewGroup) findViewById(R.id.toast_layout_root));

        ImageView image = (ImageView) layout.findViewById(R.id.toast_image);
        image.setImageResource(R.drawable.ic_launcher);

        // Get version number printed
        TextView title = (TextView) layout.findViewById(R.id.toast_title);
        String ver = "?";
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            ver = pi.versionName;
        } catch(PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        title.setText("VoiceDial v" + ver + " ");

        TextView text = (TextView) layout.findViewById(R.id.toast_text);
        text.setText(msg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
        toast.show();
    }

    /*
     * initHelp: Modifies the UI to display the Help Screen.
     */
    void initHelp() {
        // Adds the help layout to mFrame after the main layout, so the FrameLayout draws it on
        // top. It must be attached before findViewById, which searches the activity's view tree,
        // can find helpText and buttonHelp.
        helpView = LayoutInflater.from(getBaseContext()).inflate(R.layout.help, null);
        mFrame.addView(helpView);

        helpTV = (TextView) findViewById(R.id.helpText);
        helpTV.setMovementMethod(new ScrollingMovementMethod());
        buttonHelp =  (Button) findViewById(R.id.buttonHelp);
        buttonHelp.setOnClickListener(actionBarButtonListener);

        actionBar.setDisplayHomeAsUpEnabled(true); // To enable automatic 'back button' item
        lockMenu();

        // Help always opens at the first page.
        helpScreen = 0;
        updateHelp();
    }


    /**
     * Pages 0 to 2 each set HTML text, a button label and scroll back to the top; any other value,
     * 3 after the last forward press or -1 after back on page 0, closes help.
     */
    void updateHelp() {
        Resources res = getResources();

        if (helpScreen == 0) {
            helpTV.setText(Html.fromHtml(res.getString(R.string.help1)));
            buttonHelp.setText(R.string.helpbutton1);
            helpTV.scrollTo(0,0);

        } else if (helpScreen == 1) {
            helpTV.setText(Html.fromHtml(res.getString(R.string.help2)));
            buttonHelp.setText(R.string.helpbutton2);
            helpTV.scrollTo(0, 0);

        } else if (helpScreen == 2) {
            helpTV.setText(Html.fromHtml(res.getString(R.string.help3)));
            buttonHelp.setText(R.string.helpbutton3);
            helpTV.scrollTo(0, 0);
        } else {
            closeHelp();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        sMain = this;
        super.onCreate(savedInstanceState);

        // The base context is what call() and startRecogService use to start activities and the
        // service.
        context = getBaseContext();
        mylog.d(tag, "ONCREATE - " + this);

        // Check for any extra values that may be passed from Intent
        Bundle extras = getIntent().getExtras();
        // An autoLaunch=true extra marks a launch that should drop to the background once the
        // service is ready.
        if (extras != null && extras.getBoolean("autoLaunch")) {
            wasAutoLaunch = true;
            mylog.d(tag, "AUTO LAUNCHED");
        } else {
            mylog.d(tag, "NOT AUTO LAUNCHED");
        }

        // The main layout sits inside an extra FrameLayout so initHelp can stack, and closeHelp
        // remove, the help overlay without replacing the content.
        mFrame = new FrameLayout(this);
        mFrame.addView(LayoutInflater.from(getBaseContext()).inflate(R.layout.activity_main, null));
        setContentView(mFrame);

        // Created here on the UI thread, so its messages are handled on the UI thread; it must
        // exist before anything calls sendMessage.
        mainHandler = new MainHandler(this);

        actionBar = getActionBar();
        myBlue = (ColorDrawable) getResources().getDrawable(R.color.sensory_blue);
        myGreen = (ColorDrawable) getResources().getDrawable(R.color.sensory_green);
        actionBar.setBackgroundDrawable(myBlue); // Set initial actionBar color.

        // Set Typeface of the actionBar title.
        int actionTitleID = getResources().getIdentifier("action_bar_title", "id", "android");
        // Finds the platform's own action-bar title view by the resource name "action_bar_title"
        // to change its typeface, which depends on that view existing on the running platform.
        TextView actionTV = (TextView) findViewById(actionTitleID);
        actionTV.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // Initialize UI defaults
        vu = (ProgressBar) findViewById(R.id.progressBar1);
        // The VU meter runs from 0 to 32000; MSG_VU_MONITOR colors it red above 30000.
        vu.setMax(32000);

        // Create the contact screen
        groups = new ArrayList<Group>();
        contactsLayout = (LinearLayout) findViewById(R.id.contacts_layout);
        statusBar = (TextView) findViewById(R.id.status_bar);
        statusBar2 = (TextView) findViewById(R.id.status_bar2);
        nbestList = (ExpandableListView) findViewById(R.id.listView);
        // Adapter and activity share the groups list, so drawScreen's additions show after
        // notifyDataSetChanged.
        nbestListAdapter = new ExpandableList(this, groups);
        nbestList.setAdapter(nbestListAdapter);

        // Create the main screen
        mainTV = (TextView) findViewById(R.id.main_init);
        mainTV.setTextColor(Color.WHITE);
        mainTV.setText(R.string.init);

        buttonMain1 = (Button) findViewById(R.id.buttonMain1);
        buttonMain1.setOnClickListener(actionBarButtonListener);
        buttonMain1.setBackgroundColor(0x66000000);

        buttonMain2 = (Button) findViewById(R.id.buttonMain2);
        buttonMain2.setOnClickListener(actionBarButtonListener);
        buttonMain2.setBackgroundColor(0x66000000);

        // UI progress bar for rebuilding
        progress = new ProgressDialog(this);

        // Request the Overflow menu
        getOverflowMenu();

        // Prepare the settings screen
        mSettings = new PrefFragment();
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // With readAgain false, defaults from preferences.xml are written only if they have not
        // been applied before, leaving user choices intact.
        PreferenceManager.setDefaultValues(this, R.xml.preferences, false);

        // Show the EULA
        Eula eula = new Eula(this);
        // The EULA is shown at creation; nothing in onCreate itself binds or starts the service.
        eula.show();

        mylog.d(tag, "ONCREATE: done");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        mylog.d(tag, "++ ONPOSTCREATE");
        super.onPostCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        mylog.d(tag, "++ ON START ++");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        mylog.d(tag, "+ onSaveInstanceState");
        // Marks that fragment transactions must wait until the next onResume clears the flag.
        savedInstance = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mylog.d(tag, "++ ON RESUME ++");

        // Resumes now only if the service is connected and initialized; otherwise the connection
        // callback resumes later.
        if (mRecogService != null && !mRecogService.initServiceRequired) {
            safeResume();
        } else {
            resumeRequired = true;
            mylog.d(tag, "no RecogService; resume postponed");
        }
        mAppVisible = true;
        savedInstance = false;
    }

    /**
     * Brings recognition back after the activity is shown: retakes audio, redraws contacts after a
     * call, and either shows the command state when the service brought the app forward or
     * restarts the watchdog and phrase spotting. It then clears the notification, draws contacts
     * if the list is still empty, restores the settings up arrow, and clears isCalling and
     * resumeRequired. Does nothing without a service.
     */
    public void safeResume() {
        mylog.d(tag, "++ safeResume ++");
        if (mRecogService != null) {
            mRecogService.resumeAudio();

            // We are returning from call
            if (mRecogService.isCalling) {
                // Returning from a call lands on the contacts screen with spotting restarted under
                // tag "17".
                drawScreen(Constants.SCREEN_CONTACTS, mRecogService.contacts, null, false);

                mRecogService.setState(RecogService.AppState.PHRASESPOT, "17");
            }

            if (mRecogService.bringToForeground) {
                mylog.d(tag, "onResume: currentState=" +  mRecogService.mCurrentState);
                if (mRecogService.mCurrentState == RecogService.AppState.COMMAND) {
                    updateActionBar(true);
                }
            } else {
                mRecogService.startWatchdogTimer();
                // INIT means the service has not finished starting, so spotting is not forced on.
                if (mRecogService.mCurrentState != RecogService.AppState.INIT) {
                    mRecogService.setState(RecogService.AppState.PHRASESPOT, "6");
                }
            }

            // Cancel current notification
            mRecogService.cancelNotification();

            // Draw the contacts only if they have been loaded and are not drawn yet.
            if (mRecogService.contacts != null && mRecogService.contacts.size() > 0 &&
                nbestListAdapter.getGroupCount() < 1) {
                // Draws only when contacts are loaded and the adapter holds no groups, so an
                // existing list is not rebuilt on every resume.
                drawScreen(mRecogService.currScreen,  mRecogService.contacts, null, false);
            }

            // Restore the Back-Button style action bar
            if (mSettings != null && mSettings.isVisible() && actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                mylog.d(tag, "actionBar: Up enabled");
            }

            nbestListAdapter.notifyDataSetChanged();

            // Cleared last, after the isCalling branch above has used it.
            mRecogService.isCalling = false;
            resumeRequired = false;
        }
    }

    /**
     * Keeps listening in the background: shows the spoken-command instructions, digit or no-digit
     * variant by pref_digits, unless the pause comes from placing a call, and posts the service
     * notification in every case.
     */
    private void bgListen() {
        String msg = getStr(R.string.bg_listen) + ":\n\n";
        if (!mRecogService.isCalling) {
            if (mSharedPref.getBoolean("pref_digits", false)) {
                sendMessage(MainHandler.MSG_SHOW_TOAST, msg + getStr(R.string.instructions_digits));
            } else {
                sendMessage(MainHandler.MSG_SHOW_TOAST, msg + getStr(R.string.instructions_no_digits));
            }
        }
        mRecogService.sendNotification();
    }

    /**
     * Chooses what recognition does while hidden: background mode keeps listening; car mode keeps
     * listening unless the last motion is OTHER, in which case it pauses; with neither it pauses
     * under tag "7".
     */
    @Override
    public void onPause() {
        mylog.d(tag, "-- ON PAUSE --");

        if (mRecogService != null) {

            if (mRecogService.getPref("pref_bg", false)) {
                mylog.d(tag, "--> APP RUNNING IN BACKGROUND");
                mRecogService.bringToForeground = false;
                bgListen();

            } else if (mRecogService.getPref("pref_carmode", false)) {
                String lastMotion = mRecogService.getPref("pref_last_motion",
                                                          "com.belsatia.voicedial.intent.action.OTHER");

                // Not in a vehicle: pause.
                if (lastMotion.equals("com.belsatia.voicedial.intent.action.OTHER")) {
                    mylog.d(tag, "--> CAR MODE: PAUSE");
                    mRecogService.setState(RecogService.AppState.PAUSED, "6");
                } else {
                    // In a vehicle: keep listening in the background.
                    mylog.d(tag, "--> CAR MODE: BG LISTEN");
                    bgListen();
                }
            } else {
                mRecogService.setState(RecogService.AppState.PAUSED, "7");
                mylog.d(tag, "--> APP PAUSED");
            }

            mRecogService.bringToForeground = false;
        }

        // Reset ActionBar and buttons
        updateActionBar(false);

        mAppVisible = false;

        super.onPause();
    }

    @Override
    public void onStop() {
        mylog.d(tag, "-- ON STOP --");
        // Closing both overlays on stop means the activity comes back to its main screen;
        // closeHelp may also start or resume the service.
        closeSettings(true);
        closeHelp();
        super.onStop();
    }

    /**
     * Tears down in order: timers first so no tick or timeout fires later, then the service's
     * back-reference, the binding, and the static handle. The countdown is cancelled directly,
     * without touching its status bar.
     */
    @Override
    public void onDestroy() {
        mylog.d(tag, "- ON DESTROY - " + this);

        if (countdown != null) {
            countdown.cancel();
        }
        cancelScreenTimer();

        if (mRecogService != null) {
            mRecogService.main = null;
        }
        if (mBound && mConnection != null) {
            unbindService(mConnection);
        }
        mRecogService = null;
        mConnection = null;
        sMain = null;
        super.onDestroy();
    }

    /**
     * A transparent background gets gray text, any other color white.
     */
    public void updateStatusBarColor(int bg) {
        statusBar.setBackgroundColor(bg);
        if (bg == Color.TRANSPARENT) {
            statusBar.setTextColor(Color.GRAY);
        } else {
            statusBar.setTextColor(Color.WHITE);
        }
    }

    /**
     * null hides the bar; other text shows it with the same color rule as updateStatusBarColor.
     */
    public void updateStatusBar(String text, int bg) {

        if (text == null) {
            statusBar.setVisibility(View.GONE);
        } else {
            statusBar.setVisibility(View.VISIBLE);
            statusBar.setText(text);

            // mSelected is required to start status bar marquee.
            statusBar.setSelected(true);

            statusBar.setBackgroundColor(bg);
            if (bg == Color.TRANSPARENT) {
                statusBar.setTextColor(Color.GRAY);
            } else {
                statusBar.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Works like updateStatusBar, but the text rule turns on red: red gets white text, anything
     * else gray.
     */
    public void updateStatusBar2(String text, int bg) {
        if (text == null) {
            statusBar2.setVisibility(View.GONE);
        } else {
            statusBar2.setVisibility(View.VISIBLE);
            statusBar2.setText(text);

            // mSelected is required to start status bar marquee.
            statusBar2.setSelected(true);

            statusBar2.setBackgroundColor(bg);
            if (bg == Color.RED) {
                statusBar2.setTextColor(Color.WHITE);
            } else {
                statusBar2.setTextColor(Color.GRAY);
            }
        }
    }

    /**
     * The n-best screen hides the action bar and the contacts screen shows it.
     */
    public void actionBarVisible(boolean show) {
        if (show) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }


    /**
     * Builds a list row for contact. Unread numbers give one "Loading..." child and an empty
     * number list one "dial: <name>" child. Otherwise each number becomes "<type label>:
     * <formatted>", e.g. a MOBILE "5551234567" gives "<mobile label>: (555)123-4567", and child j
     * matches numbers[j], which drawScreen's childIdx depends on.
     */
    public Group createGroup(RecogService.ContactClass contact) {

        Group group = new Group(contact.name);
        if (contact.numbers == null) {
            group.children.add("Loading...");
        } else {
            if (contact.numbers.size() == 0) {
                group.children.add("dial: " + contact.name);
            }
            for (int j = 0; j < contact.numbers.size(); j++) {
                int type = contact.types.get(j);
                String num = formatDigits(contact.numbers.get(j));
                if (type == Phone.TYPE_MOBILE) {
                    group.children.add(getStr(R.string.phone_type_mobile) + ": " + num);
                } else if (type == Phone.TYPE_HOME) {
                    group.children.add(getStr(R.string.phone_type_home) + ": " + num);
                } else if (type == Phone.TYPE_WORK) {
                    group.children.add(getStr(R.string.phone_type_work) + ": " + num);
                } else if (type == Phone.TYPE_MAIN) {
                    group.children.add(getStr(R.string.phone_type_main) + ": " + num);
                } else {
                    group.children.add(getStr(R.string.phone_type_other) + ": " + num);
                }
            }
        }

        return group;
    }

    /**
     * Rebuilds the list from data and switches to nextScreen. With scores true (n-best) it reads
     * each contact's phones, selects in group 0 the child matching loc, defaulting to child 0, and
     * expands it; with scores false (contacts) it skips the first DIGIT_ENTRIES entries. An empty
     * n-best request falls back to the contacts screen but still builds a single "no contacts"
     * row. It ends by recording nextScreen in the service.
     */
    void drawScreen(int nextScreen, ArrayList<RecogService.ContactClass> data, String loc, boolean scores) {
        mylog.d(tag, "**** drawScreen START: nbest=" + scores + " datasz=" + (data == null ? 0 : data.size()));
        long startTime = System.currentTimeMillis();

        // Fall back to the contacts screen when there is nothing for the nbest screen.
        if (nextScreen == Constants.SCREEN_NBEST && (data == null || data.size() == 0)) {
            nextScreen = Constants.SCREEN_CONTACTS;
            mylog.d(tag, "Ignoring NBEST screen request; Empty");
        }

        // -1 means no location match. loc is read only for i == 0, which the contacts path never
        // reaches while DIGIT_ENTRIES is positive, so callers pass a null loc there.
        int childIdx = -1;
        nbestListAdapter.reset();
        if (data != null) {
            for (int i = 0; i < data.size(); i++) {
                // The first five entries are reserved for digit results; skip them on the contacts screen.
                if (!scores && i < RecogService.DIGIT_ENTRIES) {
                    continue;
                } else {
                    RecogService.ContactClass contact = data.get(i);
                    if (scores) {
                        // Reading phones here lets createGroup label real numbers instead of
                        // showing "Loading...".
                        mRecogService.readPhoneData(contact);
                    }
                    Group group = createGroup(contact);

                    // Select the phone of the first group that matches the requested location
                    if (i == 0) {
                        // Picks the first number of the top contact whose type matches loc;
                        // "@other" matches any type, so it selects number 0. Example: loc "@work"
                        // with types [MOBILE, WORK] gives childIdx 1, while an empty loc matches
                        // nothing.
                        for (int j = 0; j < contact.numbers.size(); j++) {
                            int type = contact.types.get(j);
                            if (type == Phone.TYPE_MOBILE && loc.equals("@mobile")) {
                                childIdx = j;
                            } else if (type == Phone.TYPE_HOME && loc.equals("@home")) {
                                childIdx = j;
                            } else if (type == Phone.TYPE_WORK && loc.equals("@work")) {
                                childIdx = j;
                            } else if (type == Phone.TYPE_MAIN && loc.equals("@main")) {
                                childIdx = j;
                            } else if (loc.equals("@other")) {
                                childIdx = j;
                            }

                            if (childIdx != -1) break;
                        }
                    }

                    groups.add(group);
                }
            }

            // In an unlikely case where the user does not have any contacts
            if (groups.size() == 0) {
                // This row has no children; it keeps the list from being blank.
                Group group = new Group(getStr(R.string.no_contacts));
                groups.add(group);
            }

            if (scores) {
                if (childIdx < 0) { // When no locations specified, load the first drop down item
                    childIdx = 0;
                }
                // Group 0 is the top match, and the child selected in it is what the call button
                // reads when dialing.
                nbestListAdapter.selectPhone(0, childIdx);
                nbestListAdapter.expandGroup(0);
            }

            nbestListAdapter.notifyDataSetChanged();
        }

        switch(nextScreen) {
        // The contacts screen hides both buttons and re-posts the auto-dial instruction text,
        // which the handler applies after drawScreen returns.
        case Constants.SCREEN_CONTACTS:
            actionBarVisible(true);
            mainTV.setVisibility(View.GONE);
            contactsLayout.setVisibility(View.VISIBLE);
            buttonMain1.setText(getResources().getString(R.string.call_now));
            buttonMain2.setVisibility(View.GONE);
            buttonMain1.setVisibility(View.GONE);
            statusBar2.setVisibility(View.GONE);

            // Restore the auto-dial status bar message
            sendMessage(MainHandler.MSG_AUTO_DIAL_STATUS_BAR, null);

            break;

        case Constants.SCREEN_NBEST:
            // The n-best screen hides the action bar and shows the call and cancel buttons.
            actionBarVisible(false);

            mainTV.setVisibility(View.GONE);
            contactsLayout.setVisibility(View.VISIBLE);

            buttonMain1.setText(getResources().getString(R.string.call_now));
            buttonMain1.setVisibility(View.VISIBLE);
            buttonMain2.setVisibility(View.VISIBLE);

            break;
        }

        // The screen timer and onBackPressed read currScreen to tell whether the n-best list
        // is still showing.
        mRecogService.currScreen = nextScreen;

        // The elapsed milliseconds are only logged.
        long elapsedTime = System.currentTimeMillis() - startTime;
        mylog.d(tag, "*** DRAWSCREEN TIME: " + String.valueOf(elapsedTime) + "ms");
    }

    /**
     * Static, holding Main only through a WeakReference, so queued messages do not keep a
     * destroyed activity alive; messages arriving after it is collected are logged and dropped.
     * Cases that use main.mRecogService without a null test expect a connected service.
     */
    static final class MainHandler extends Handler {
        private final WeakReference<Main> wmain;
        private MainHandler(Main main) {
            wmain = new WeakReference<Main>(main);
        }

        /**
         * Codes for the what field; all 29 values are distinct, and a new one must not reuse any
         * because the switch dispatches on what alone.
         */
        public static final int MSG_SHOW_TOAST = 5, MSG_RECOG_TRIGGER = 1, MSG_RECOG_CONTACT = 2;

        public static final int MSG_CALL_NOW = 3, MSG_INIT_SERVICE = 40, MSG_OOV_UPDATE = 4;
        public static final int MSG_AUTO_DIAL_STATUS_BAR = 39, MSG_BUILD_DONE = 49, MSG_BUILD_FAIL = 50;
        public static final int MSG_UPDATE_NBEST = 8, MSG_LOAD_SEARCHERS = 7, MSG_START_TRIGGER = 22;
        public static final int MSG_CONFIG_GRAMMAR = 9;

        // UI progress bar for rebuilding
        public static final int MSG_BUILDING_DIALOG = 17, MSG_PROGRESS_DIALOG = 18;
        public static final int MSG_DEAD_DIALOG = 19;

        public static final int MSG_SHOW_STATUS_BAR = 35, MSG_VU_MONITOR = 20;


        public static final int MSG_RECOVERY_DIALOG = 21, MSG_RESET_ACTION_BAR = 25;
        public static final int MSG_RECOVAUDIO = 32, MSG_WATCHDOG_COUNTDOWN = 36, MSG_BRING_TO_BACKGROUND = 48;

        public static final int MSG_CANCEL_NBEST = 37, MSG_UPDATE_MENU = 6, MSG_DISPLAY_HELP = 38;
        public static final int MSG_RECHECK_CONTACTS = 41, MSG_RETURN_EULA = 51, MSG_REBUILD_STALE = 16;


        @Override
        public void handleMessage(Message message) {
            // get returns null once the activity has been garbage-collected.
            final Main main = wmain.get();
            if (main == null)
                {mylog.d("VoiceDial", "handleMessage called, but Main is null."); return; }

            switch(message.what) {

            // Trigger
            case MSG_START_TRIGGER:
                // The start-trigger message is only logged.
                mylog.d("VoiceDial", "MSG_START_TRIGGER");
                break;

            case MSG_UPDATE_NBEST:
                main.mRecogService.updateNbest();
                break;

            // A spotted trigger turns the bar green and stops any auto-dial countdown and screen
            // timeout, so the screen does not change while the command is spoken.
            case MSG_RECOG_TRIGGER:
                mylog.d("VoiceDial", "MSG_RECOG_TRIGGER");
                main.updateActionBar(true);
                if (main.countdown != null) {
                    main.cancelCountdown();
                }
                main.cancelScreenTimer();
                break;

            // Turns a recognition n-best list into a contact search: builds weighted query terms,
            // looks them up in the document database, maps hits to contacts, drops repeats, shows
            // them as the n-best screen and uploads a log, then arms auto-dial, speaks the best
            // name and toasts it when the app is hidden.
            case MSG_RECOG_CONTACT:
                {
                    mylog.d("VoiceDial", "MSG_RECOG_CONTACT");

                    // The timeout is armed before any early exit, so even an empty or cancelled
                    // result returns to contacts later.
                    main.startScreenTimer(Constants.SCREEN_TIMEOUT);

                    String ttsStr = null;
                    String phone = null;
                    int contactIdx = -1;

                    main.updateActionBar(false);

                    @SuppressWarnings("unchecked")
                    final ArrayList<Recognizer.Result> results = (ArrayList<Recognizer.Result>)message.obj;

                    // An empty list leaves the screen as it is, with no speech or auto-dial.
                    if (results.size() == 0) {
                        break;
                    }

                    // For the cancel or none-of-the-above phrase nothing is searched; phone and
                    // ttsStr stay null, so the auto-dial and speech steps below are skipped.
                    String best = results.get(0).text;
                    if (best.equals(main.getStr(R.string.result_cancel)) ||
                        best.equals(main.getStr(R.string.result_nota))) {
                        // Do nothing for CANCEL and NOTA.
                    } else {
                        // The log text collects the settings in effect, each recognition result
                        // and each kept match, and is uploaded after drawing.
                        StringBuffer saveLog = new StringBuffer();
                        // Location token of the top result only; it stays "" when there is none
                        // and is passed on as loc to parsePhone and drawScreen.
                        String resLoc = "";
                        main.nbestListAdapter.reset();

                        // Save configuration information as well
                        saveLog.append("Config: lpack=" + main.mRecogService.getCurrentLangPack().getName());
                        saveLog.append("\n");
                        saveLog.append("Config: trigLevel=" + main.mRecogService.getPref("pref_trigger_level", "6"));
                        saveLog.append("\n");
                        saveLog.append("Config: nbest=" + main.mRecogService.getPref("pref_nbest", "3"));
                        saveLog.append("\n");
                        saveLog.append("Config: beam=" + main.mRecogService.getPref("pref_beam", "150"));
                        saveLog.append("\n");
                        saveLog.append("Config: autodial=" + main.mRecogService.getPref("pref_autodial", "-1"));
                        saveLog.append("\n");
                        saveLog.append("Config: digits=" + main.mRecogService.getPref("pref_digits", false));
                        saveLog.append("\n");
                        saveLog.append("Config: tts=" + main.mRecogService.getPref("pref_tts", true));
                        saveLog.append("\n");
                        saveLog.append("Config: vibrate=" + main.mRecogService.getPref("pref_vibrate", false));
                        saveLog.append("\n");
                        saveLog.append("Config: carmode=" + main.mRecogService.getPref("pref_carmode", false));
                        saveLog.append("\n");
                        saveLog.append("Config: bgmode=" + main.mRecogService.getPref("pref_bg", false));
                        saveLog.append("\n");
                        saveLog.append("Config: autostart=" + main.mRecogService.getPref("pref_autostart", false));
                        saveLog.append("\n");
                        saveLog.append("Config: upload=" + main.mRecogService.getPref("pref_upload", true));
                        saveLog.append("\n");
                        saveLog.append("Config: demomode=" + main.mRecogService.getPref("pref_demo", false));
                        saveLog.append("\n");

                        // Parallel lists: term i of queryT carries weight i of queryW.
                        ArrayList<String> queryT = new ArrayList<String>();
                        ArrayList<Double> queryW = new ArrayList<Double>();

                        for (int i = 0; i < results.size(); i++) {
                            String res = results.get(i).text;
                            saveLog.append("Recog " + i + ": " + res + " (" + results.get(i).score + ")" + "\n");

                            // Each digit result is looked up through a "*digits-i" placeholder,
                            // and its formatted number overwrites the name of contacts entry i.
                            // This relies on contacts holding a digit placeholder at every index a
                            // result can reach. drawScreen and the contactIdx < DIGIT_ENTRIES test
                            // treat the indexes below DIGIT_ENTRIES as those placeholders.
                            if (TextUtils.isDigitsOnly(res.replaceAll(" ", ""))) {
                                // Digits are looked up through a placeholder entry
                                queryT.add("*digits-" + i);
                                queryW.add((double) results.get(i).score);
                                main.mRecogService.contacts.get(i).name = main.formatDigits(res);
                                mylog.d("VoiceDial", "isDigits: idx=" + i);
                            } else {
                                // Example: results "john smith @mobile" (0.9) and "jon smith"
                                // (0.5) give terms ["john smith", "jon smith"], weights [0.9, 0.5]
                                // and resLoc "@mobile".
                                String[] split = main.splitResult(results.get(i).text);
                                queryT.add(split[0]);
                                queryW.add((double) results.get(i).score);
                                if (i == 0) { // We are interested in only one location
                                    resLoc = split[1];
                                }
                            }
                        }

                        // Do search
                        DocumentDatabase.Document[] docRes = null;
                        // With no terms docRes stays null and the match loop below runs zero
                        // times.
                        if (queryT.size() > 0) {
                            docRes = RecogService.db.find(queryT.toArray(new String[queryT.size()]),
                                                              queryW.toArray(new Double[queryW.size()]));
                            mylog.d("VoiceDial", "HULI: # matches=" + docRes.length);
                        }

                        // Skip duplicate contacts in the nbest list
                        ArrayList<Integer> dup = new ArrayList<Integer>();
                        ArrayList<RecogService.ContactClass> nbestArray = new ArrayList<RecogService.ContactClass>();
                        for (int i = 0; docRes != null && i < docRes.length; i++) {

                            // Each hit maps a document id to a contacts index through contactLUT;
                            // the first hit is treated as the best match.
                            int docID = (int) docRes[i].doc;
                            long contactID = main.mRecogService.contactLUT.get(docID);
                            double score = docRes[i].score;
                            RecogService.ContactClass who = main.mRecogService.contacts.get((int)contactID);

                            mylog.d("VoiceDial", "DB " + i + ": " + docID + "->" + contactID + " (" + score + ") : " + who.name);

                            // A contact hit by several terms is kept once, at its first position;
                            // later hits are only logged.
                            if (Collections.frequency(dup, (int)contactID) > 0) { // Contact already in the list?
                                mylog.d("VoiceDial", "     -> Skipping: duplicate match");
                            } else {
                                dup.add((int)contactID);
                                nbestArray.add(who);

                                saveLog.append("Huli " + i + ": " + who.name + " (" + score + ")" + "\n");

                                // i counts hits, not kept contacts, and hit 0 is never a
                                // duplicate, so this branch runs for the first hit only.
                                if (i == 0) {
                                    // This is the top of the menu
                                    ttsStr = who.name;
                                    contactIdx = (int) contactID;

                                    // Indexes below DIGIT_ENTRIES are digit placeholders whose
                                    // name was replaced above by the formatted number, so that
                                    // string is the phone, e.g. "(555)123-4567".
                                    if (contactIdx < RecogService.DIGIT_ENTRIES) { // Digit entries carry the number as their name
                                        phone = who.name;
                                    } else {
                                        phone = main.parsePhone(contactIdx, resLoc);
                                    }

                                    mylog.d("VoiceDial", "contaxtIdx=" + contactIdx + ", who=" + who.name + ", phone=" + phone);
                                }
                            }
                        }

                        // Draw the nbest screen
                        main.drawScreen(Constants.SCREEN_NBEST, nbestArray, resLoc, true);

                        // Upload the recognition log
                        if (saveLog.length() > 0) {
                            // The service receives the log as a ".txt" payload.
                            main.mRecogService.mkUpload("", ".txt", saveLog.toString());
                        }
                    }

                    // Start the auto-dial countdown if enabled
                    if (phone != null) {
                        // pref_autodial holds seconds as a string: "5" gives 5000 ms, "0" gives 0
                        // ms and dials as soon as the countdown finishes, and the default "-1"
                        // gives -1000 and disables auto-dial. A non-numeric value throws
                        // NumberFormatException.
                        int ms = Integer.parseInt(main.mSharedPref.getString("pref_autodial", "-1")) * 1000;

                        String prefix;
                        if (main.mSharedPref.getBoolean("pref_digits", false)) {
                            prefix = main.getStr(R.string.instructions_digits_extra);
                        } else {
                            prefix = main.getStr(R.string.instructions_no_digits_extra);
                        }

                        if (ms >= 0) { // -1 is no autodial
                            main.updateStatusBar(prefix + main.getStr(R.string.auto_dial_enabled), Color.TRANSPARENT);
                            main.callCountdown(contactIdx, ttsStr, phone, ms);
                        } else {
                            // With no countdown, its bar is hidden explicitly.
                            main.statusBar2.setVisibility(View.GONE);
                            main.updateStatusBar(prefix + main.getStr(R.string.auto_dial_disabled),
                                                 Color.TRANSPARENT);
                        }
                    }

                    // Speak the best match
                    if (ttsStr != null) {
                        main.mRecogService.ttsSpeak(ttsStr, true);
                    }

                    // Show the match when the app is running in the background
                    if (!main.mAppVisible) {
                        // A hidden app gets the top name as a toast; with no match ttsStr is null
                        // and no text bundle is attached.
                        main.sendMessage(MSG_SHOW_TOAST, ttsStr);
                    }
                    break;
                }
            case MSG_AUTO_DIAL_STATUS_BAR:
                // Same seconds-to-milliseconds rule as above, but with the plain instruction
                // strings; drawScreen posts this for every contacts screen.
                int ms = Integer.parseInt(main.mSharedPref.getString("pref_autodial", "-1")) * 1000;

                String prefix;
                if (main.mSharedPref.getBoolean("pref_digits", false)) {
                    prefix = main.getStr(R.string.instructions_digits);
                } else {
                    prefix = main.getStr(R.string.instructions_no_digits);
                }

                if (ms >= 0) {
                    main.updateStatusBar(prefix + main.getStr(R.string.auto_dial_enabled), Color.TRANSPARENT);
                } else {
                    main.updateStatusBar(prefix + main.getStr(R.string.auto_dial_disabled),
                                         Color.TRANSPARENT);
                }
                break;

            case MSG_CANCEL_NBEST:
                mylog.d("VoiceDial", "MSG_CANCEL_NBEST");
                // Clicking cancel reuses its listener: it stops a running countdown, or otherwise
                // returns to contacts.
                main.buttonMain2.performClick();
                break;

            case MSG_CALL_NOW:
                mylog.d("VoiceDial", "CALL NOW");
                // Dials the current selection through the call button.
                main.buttonMain1.performClick();
                break;

            case MSG_SHOW_TOAST:
                String toastText = message.getData().getString("txt");
                main.myToast(toastText);
                mylog.d("VoiceDial", "MSG_SHOW_TOAST: " + toastText);
                break;

            case MSG_BRING_TO_BACKGROUND:
                // Fall back to the home screen if the task can't be moved to the back.
                if (!main.moveTaskToBack(true)) {
                    // moveTaskToBack(true) moves the task even when this activity is not its root;
                    // if it still returns false, launching the home screen puts the app behind it.
                    Intent i = new Intent();
                    i.setAction(Intent.ACTION_MAIN);
                    i.addCategory(Intent.CATEGORY_HOME);
                    main.startActivity(i);
                }

                break;

            case MSG_UPDATE_MENU:
                // In demo mode, show the current language in red in the menu.
                if (main.mRecogService != null && main.mRecogService.getPref("pref_demo", false) &&
                    main.mLangMenuItem != null) {
                    // In demo mode the current language appears in red via an HTML font tag.
                    String lang = main.mRecogService.getCurrentLangPack().getLang();
                    main.mLangMenuItem.setTitle(Html.fromHtml("<font color='#ff0000'>" + lang + "</font>"));
                }
                break;

            case MSG_RESET_ACTION_BAR:
                main.updateActionBar(false);
                break;

            case MSG_LOAD_SEARCHERS:
                main.mRecogService.loadPhrasespotSearches();
                break;

            case MSG_CONFIG_GRAMMAR:
                main.mRecogService.configGrammarRecog();
                break;

            case MSG_INIT_SERVICE:
                // Binding completes later, in onServiceConnected.
                main.startRecogService(main);
                break;

            case MSG_REBUILD_STALE:
                main.mRecogService.setState(RecogService.AppState.REBUILD, "5");
                break;

            case MSG_OOV_UPDATE:
                // This code is accepted and ignored.
                break;

            // Opens a non-cancelable horizontal progress dialog titled by "txt", showing the
            // language pack name, with one step per contact; MSG_PROGRESS_DIALOG advances it and
            // MSG_DEAD_DIALOG closes it.
            case MSG_BUILDING_DIALOG:
                {
                    String lpack = main.mRecogService.getCurrentLangPack().getName();
                    main.progress.setMessage(lpack);
                    main.progress.setTitle(message.getData().getString("txt"));
                    main.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    main.progress.setMax(main.mRecogService.contacts.size());
                    main.progress.setCancelable(false);
                    main.progress.setCanceledOnTouchOutside(false);
                    main.progress.show();
                    main.progress.setProgress(0);
                    break;
                }
            case MSG_PROGRESS_DIALOG:
                {
                    // Progress arrives as a decimal string, e.g. "12"; Integer.valueOf throws on
                    // anything else.
                    main.progress.setProgress(Integer.valueOf(message.getData().getString("txt")));
                    break;
                }

            case MSG_DEAD_DIALOG:
                main.progress.setProgress(0);
                main.progress.cancel();
                break;

            case MSG_VU_MONITOR:
                // The level comes from the int overload of sendMessage, so it is read with getInt.
                int val = message.getData().getInt("txt");
                main.vu.setProgress(val);

                Drawable drawable = main.vu.getProgressDrawable();
                // Above 30000 of the 32000 maximum the bar turns red, otherwise green. The filter
                // multiplies RGB by zero and adds the color, so the drawable becomes that solid
                // color.
                if (val > 30000) {
                    drawable.setColorFilter(new LightingColorFilter(0xFF000000, 0xFFFF0000));
                } else {
                    drawable.setColorFilter(new LightingColorFilter(0xFF000000, 0xFF00FF00));
                }
                break;

            // Stops recognition and shows the service's message; the Reset button restarts audio
            // from scratch and returns to phrase spotting with tag "1". Dismissing the dialog
            // without pressing Reset leaves recognition stopped.
            case MSG_RECOVERY_DIALOG:
                {
                    main.mRecogService.stopAll();

                    AlertDialog recoverDialog = new AlertDialog.Builder(main).create();
                    recoverDialog.setTitle(main.getStr(R.string.app_recovery));
                    recoverDialog.setMessage(message.getData().getString("txt"));
                    recoverDialog.setButton(AlertDialog.BUTTON_POSITIVE, main.getStr(R.string.reset), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Restart audio and return to phrasespot
                                main.mRecogService.stopAll();
                                main.mRecogService.releaseAudio();
                                main.mRecogService.resumeAudio();
                                main.mRecogService.setState(RecogService.AppState.PHRASESPOT, "1");
                            }
                        });
                    recoverDialog.show();
                    break;
                }

            case MSG_RECOVAUDIO:
                // Audio recovery is handed to the service.
                main.mRecogService.recoverAudio();
                break;

            case MSG_SHOW_STATUS_BAR:
                // Shows service status text on the main text view, then wakes one thread waiting
                // on the service's mutex2; notify must be called while holding that monitor, hence
                // the synchronized block.
                String text = message.getData().getString("txt");

                main.mainTV.setText(text);
                main.mainTV.invalidate(); // force it to refresh itself

                // Wake up the thread waiting on mutex2.
                if (main.mRecogService != null) {
                    synchronized(main.mRecogService.mutex2) {
                        main.mRecogService.mutex2.notify();
                    }
                }
                break;

            case MSG_WATCHDOG_COUNTDOWN:
                // The watchdog ends any countdown and rearms the screen timeout, so the n-best
                // screen returns to contacts after SCREEN_TIMEOUT.
                if (main.countdown != null) {
                    main.cancelCountdown();
                }
                main.startScreenTimer(Constants.SCREEN_TIMEOUT);
                break;

            case MSG_DISPLAY_HELP:
                main.initHelp();
                break;

            case MSG_RETURN_EULA:
                // Reopens the EULA through reshow rather than show.
                Eula eula = new Eula(main);
                eula.reshow();
                break;

            case MSG_RECHECK_CONTACTS:
                // stage is only logged.
                String stage = message.getData().getString("txt");
                mylog.d("VoiceDial", "Refresh contacts..." + stage);
                main.mainTV.setText(main.getStr(R.string.drawing_contacts));

                main.drawScreen(Constants.SCREEN_CONTACTS, main.mRecogService.contacts, null, false);
                break;

            case MSG_BUILD_DONE:
                // The toast and re-enabling the digits preference happen only when settings exist
                // and the app is visible; the contacts redraw is queued regardless.
                if (main.mSettings != null && main.mAppVisible) {
                    main.sendMessage(MSG_SHOW_TOAST, main.getStr(R.string.build_done));
                    if (main.mSettings.isVisible()) {
                        main.mSettings.mDigits.setEnabled(true);
                    }
                }

                main.sendMessage(MSG_RECHECK_CONTACTS, "1");
                break;

            case MSG_BUILD_FAIL:
                // Same as build done, with the failure toast.
                if (main.mSettings != null && main.mAppVisible) {
                    main.sendMessage(MSG_SHOW_TOAST, main.getStr(R.string.build_failed));
                    if (main.mSettings.isVisible()) {
                        main.mSettings.mDigits.setEnabled(true);
                    }
                }

                main.sendMessage(MSG_RECHECK_CONTACTS, "1");
                break;

            default:
                // Unhandled codes are logged at warn level.
                mylog.w("VoiceDial", "Unknown message #: " + message.what);
            }
        }
    }
}
