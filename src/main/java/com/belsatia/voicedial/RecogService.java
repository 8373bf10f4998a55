/*
 * Reads the phone's contacts and builds, on a background thread, a contact grammar, a document
 * database and a trigger spotter from the current language pack's files. Listening then runs as a
 * state machine on the main looper: PHRASESPOT waits for the trigger, a trigger switches to
 * COMMAND, and a result or the timeout returns to PHRASESPOT. Both recognizers read the one
 * AndroidAudioSource, which speech output sets to return silence while it plays. A watchdog timer
 * thread checks when audio last arrived and starts recovery when it stalls. Main must bind and
 * call initRecogService before the audio, database and states are usable; results and progress
 * reach Main as messages.
 */
package com.belsatia.voicedial;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.belsatia.fluentsdklibrary.AndroidAudioSource;
import com.belsatia.fluentsdklibrary.DocumentDatabase;
import com.belsatia.fluentsdklibrary.GrammarRecognizer;
import com.belsatia.fluentsdklibrary.PhraseSpotRecognizer;
import com.belsatia.fluentsdklibrary.Recognizer;
import com.belsatia.fluentsdklibrary.RecognizerOnEventListener;
import com.google.android.gms.location.ActivityRecognition;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

/**
 * The recognition service that Main binds: it reads the contacts, builds the contact grammar and
 * the document database, listens for the trigger phrase and then for a command, and reports to
 * Main through its handler.
 */
public class RecogService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * setState records RESUME as PHRASESPOT, INIT is only the starting value, and REBUILD stays
     * current while the build thread runs.
     */
    public enum AppState { INIT, PHRASESPOT, COMMAND, PAUSED, RESUME, REBUILD }

    /**
     * onBind returns this binder, so a client bound in the same process gets the service object
     * itself.
     */
    public class MyBinder extends Binder {
        RecogService getService() {
            return RecogService.this;
        }
    }

    /**
     * A contact; numbers and types stay null until readPhoneData reads them. The first five
     * entries of contacts are the digit placeholders (id -1).
     */
    public static class ContactClass {
        /**
         * The digit placeholders use -1, and readPhoneData skips negative ids, so their number and
         * type lists stay empty.
         */
        public final long id;
        public String name;
        public ArrayList<String> numbers = null;
        public ArrayList<Integer> types = null;

        ContactClass(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    /**
     * The first five slots of contacts, and of the database and its lookup table, are digit
     * placeholders; getNumContacts subtracts them.
     */
    static final int DIGIT_ENTRIES = 5;
    /**
     * Milliseconds in COMMAND, or after the sound ends, before returning to PHRASESPOT.
     */
    static final int COMMAND_TIMEOUT = 6000;
    /**
     * The watchdog ticks every 1000 ms and reports a stall once a running recognizer has delivered
     * no audio for more than 3000 ms.
     */
    static final int WATCHDOG_PERIOD = 1000, WATCHDOG_STALL = 3000;
    static final int UPLOAD_PERIOD = 60000;
    static final int NOTIFICATION_ID = 1;

    /**
     * Replaced by build once a new database is ready; the old one is released first.
     */
    public static DocumentDatabase db = null;

    public Main main = null;
    public boolean initServiceRequired = true;
    /**
     * Written only at the end of setState, so a case that returns early leaves the previous state
     * in place.
     */
    public volatile AppState mCurrentState = AppState.INIT;
    public ArrayList<ContactClass> contacts = new ArrayList<ContactClass>();
    /** Maps a document id of db to an index of contacts. */
    public ArrayList<Long> contactLUT = new ArrayList<Long>();
    public ArrayList<String> skippedContacts = new ArrayList<String>();
    /**
     * Covers each contact's id and name; the contacts observer compares a fresh checksum with it.
     */
    public CRC32 checksum = new CRC32();
    public File uploadDir;
    public String devid;
    public String versionNum;
    public SharedPreferences mSharedPref;
    public AndroidAudioSource mSource;
    public ArrayList<LangPack> lpacks = new ArrayList<LangPack>();
    public volatile boolean isCalling = false;
    public volatile boolean bringToForeground = false;
    /**
     * True from a REBUILD request until build's posted runnable clears it. While set, spotting, a
     * second rebuild, the watchdog, updateNbest and observer rebuilds are all held back.
     */
    public volatile boolean mBuilding = false;
    public int currScreen = Constants.SCREEN_CONTACTS;
    /**
     * showStatus waits on this monitor; the wait ends on a notify or after 2000 ms.
     */
    public final Object mutex2 = new Object();

    private final IBinder mBinder = new MyBinder();
    private Handler mHandler;
    private PhraseSpotRecognizer mSpotter;
    private GrammarRecognizer mGrammar;
    private File mGrammarFile;
    private String[] mGrammarLines;
    private TextToSpeech mTts;
    /**
     * Set by the TextToSpeech init callback; speak does nothing until it is true.
     */
    private volatile boolean mTtsReady = false;
    /**
     * Incremented per utterance so each gets its own id.
     */
    private int mUtterance = 0;
    private MotionReceiver mMotionReceiver;
    private DataUpload mUpload;
    private boolean mUploadScheduled = false;
    private Timer mWatchdog;
    /**
     * Written by the recognizers' audio callbacks and by setState, and read by the watchdog's
     * timer thread.
     */
    private volatile long mLastAudio;
    private volatile long mLastVu;
    /**
     * Counts recoveries with no audio in between; heard resets it to zero.
     */
    private int mRecoveries = 0;
    private ContentObserver mContactsObserver;

    /**
     * Posted on entering COMMAND and again when the detector returns to IGNORE; stopAll and SOUND
     * remove it. The state check drops a run after COMMAND has already ended.
     */
    private final Runnable mCommandTimeout = new Runnable() {
        @Override
        public void run() {
            if (mCurrentState == AppState.COMMAND) {
                setState(AppState.PHRASESPOT, "timeout");
                toMain(Main.MainHandler.MSG_RESET_ACTION_BAR, null);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Bound to the main looper, so setState runs on the main thread even when
        // sendServiceMessage is called from another thread.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // For SERVICE_STATE, obj carries the AppState and the "txt" extra the reason.
                if (msg.what == Constants.SERVICE_STATE)
                    setState((AppState) msg.obj, msg.getData().getString("txt"));
            }
        };
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        // Recognizers stop before timers, observers and receivers are torn down; the audio is
        // released last.
        stopAll();
        if (mWatchdog != null)
            mWatchdog.cancel();
        if (mUploadScheduled)
            mUpload.cancel();
        if (mContactsObserver != null)
            getContentResolver().unregisterContentObserver(mContactsObserver);
        carMode(false);
        mSharedPref.unregisterOnSharedPreferenceChangeListener(this);
        if (mTts != null)
            mTts.shutdown();
        cancelNotification();
        releaseAudio();
        super.onDestroy();
    }

    /**
     * Called once by Main when it first connects: sets everything up, then builds the contact
     * grammar in the background and starts listening.
     */
    public void initRecogService() {
        // Cleared first, so a later check by Main skips a second setup.
        initServiceRequired = false;
        devid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            versionNum = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (Exception e) {
            // A version of "0" is used when the package info cannot be read.
            versionNum = "0";
        }
        uploadDir = new File(getFilesDir(), "upload");
        uploadDir.mkdirs();
        lpacks = LangPack.load(this);
        // Both recognizers are built on this 16000 samples/sec microphone source.
        mSource = new AndroidAudioSource(16000);
        mTts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // Speech stays disabled if the engine reports any status other than SUCCESS.
                mTtsReady = status == TextToSpeech.SUCCESS;
            }
        });
        db = new DocumentDatabase();
        // Runs on mHandler's main thread. It rereads the contacts only to get a new checksum and
        // discards the list; on a change outside a build, Main is asked about a stale grammar, or
        // without Main the service rebuilds at once.
        mContactsObserver = new ContentObserver(mHandler) {
            @Override
            public void onChange(boolean selfChange) {
                CRC32 now = new CRC32();
                readContacts(now);
                if (now.getValue() != checksum.getValue() && !mBuilding) {
                    if (main != null)
                        toMain(Main.MainHandler.MSG_REBUILD_STALE, null);
                    else
                        setState(AppState.REBUILD, "contacts");
                }
            }
        };
        // true also reports changes to URIs below the contacts URI.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true,
                mContactsObserver);
        carMode(getPref(Constants.KEY_PREF_CARMODE, Constants.defaultCarMode));
        // Upload is scheduled only if the preference read next enables it.
        mUpload = new DataUpload(this, this, UPLOAD_PERIOD);
        upload(getPref(Constants.KEY_PREF_UPLOAD, Constants.defaultUpload));
        mSharedPref.registerOnSharedPreferenceChangeListener(this);
        startWatchdogTimer();
        // The first build; when it ends the state is still REBUILD, so spotting starts.
        setState(AppState.REBUILD, "init");
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only the car mode and upload keys act here; other keys are ignored by this listener.
        if (Constants.KEY_PREF_CARMODE.equals(key))
            carMode(getPref(key, Constants.defaultCarMode));
        else if (Constants.KEY_PREF_UPLOAD.equals(key))
            upload(getPref(key, Constants.defaultUpload));
    }

    /**
     * mUploadScheduled makes schedule and cancel happen only on a change; turning upload on while
     * already scheduled does nothing.
     */
    private void upload(boolean on) {
        if (on && !mUploadScheduled)
            mUpload.schedule();
        else if (!on && mUploadScheduled)
            mUpload.cancel();
        mUploadScheduled = on;
    }

    /** Car mode on: motion broadcasts are received and Play services reports the activity. */
    private void carMode(boolean on) {
        // The same service intent is rebuilt on each call, so the PendingIntent passed to
        // removeActivityUpdates matches the one requested. From Android 12 a mutability flag is
        // required, and a mutable intent can receive the activity result.
        Intent intent = new Intent(this, ActivityRecognitionIntentService.class);
        PendingIntent activity = PendingIntent.getService(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        try {
            // The receiver field makes repeated calls with the same value do nothing.
            if (on && mMotionReceiver == null) {
                mMotionReceiver = new MotionReceiver(this);
                IntentFilter filter = new IntentFilter();
                filter.addAction(MotionReceiver.VEHICLE);
                filter.addAction(MotionReceiver.OTHER);
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                // From Android 13 a receiver must be registered as exported or not; this one is
                // not exported.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    registerReceiver(mMotionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                else
                    registerReceiver(mMotionReceiver, filter);
                // Asks Play services for activity updates about every 30000 ms.
                ActivityRecognition.getClient(this).requestActivityUpdates(30000, activity);
            } else if (!on && mMotionReceiver != null) {
                unregisterReceiver(mMotionReceiver);
                mMotionReceiver = null;
                ActivityRecognition.getClient(this).removeActivityUpdates(activity);
            }
        } catch (RuntimeException e) {
            // Failures are logged as warnings, so car mode errors do not stop the rest of setup.
            Main.mylog.w(Constants.TAG, "Activity recognition: " + e);
        }
    }

    public boolean getPref(String key, boolean def) {
        return mSharedPref.getBoolean(key, def);
    }

    public String getPref(String key, String def) {
        return mSharedPref.getString(key, def);
    }

    public void setPref(String key, String value) {
        // commit writes synchronously, so the value is stored when the call returns.
        mSharedPref.edit().putString(key, value).commit();
    }

    public void enableDemoMode(boolean on) {
        mSharedPref.edit().putBoolean(Constants.KEY_PREF_DEMO_MODE, on).commit();
    }

    private int getIntPref(String key, String def) {
        // Numeric list preferences are stored as strings; a value that is not a number makes
        // parseInt throw NumberFormatException.
        return Integer.parseInt(getPref(key, def));
    }

    public LangPack getCurrentLangPack() {
        int i = getIntPref(Constants.KEY_PREF_LPACK, Constants.defaultLpack);
        // Throws IndexOutOfBoundsException if no pack loaded or the stored index is out of range;
        // build catches it as a RuntimeException.
        return lpacks.get(i);
    }

    public int getNumContacts() {
        // Zero before readContacts has filled the list with its five placeholders.
        return Math.max(0, contacts.size() - DIGIT_ENTRIES);
    }

    private void toMain(int what, String text) {
        // Reads main once, so it cannot become null between the check and the call.
        Main m = main;
        if (m != null)
            m.sendMessage(what, text);
    }

    public void sendServiceMessage(int what, AppState state, String reason) {
        // obtainMessage puts the state in obj; the handler reads the reason back from the "txt"
        // extra.
        Message msg = mHandler.obtainMessage(what, state);
        msg.getData().putString("txt", reason);
        mHandler.sendMessage(msg);
    }

    /** Shows a step on Main's screen and waits until Main has shown it. */
    private void showStatus(String text) {
        // The lock is held while the status is sent, and wait releases it, so a notify from Main
        // cannot come before the wait begins. Without Main it returns at once.
        synchronized (mutex2) {
            if (main == null)
                return;
            toMain(Main.MainHandler.MSG_SHOW_STATUS_BAR, text);
            try {
                mutex2.wait(2000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Sets the listening state; runs on the main thread. */
    public void setState(AppState state, String reason) {
        Main.mylog.d(Constants.TAG, "setState " + mCurrentState + " -> " + state + " (" + reason + ")");
        switch (state) {
        case RESUME:
        case PHRASESPOT:
            // Spotting is refused during a build or before the first spotter exists; the state
            // stays as it was.
            if (mBuilding || mSpotter == null)
                return;
            stopAll();
            // If the microphone cannot start, resumeAudio has already asked Main to show the
            // recovery dialog.
            if (!resumeAudio())
                return;
            mSpotter.setOnEventListener(mSpotListener);
            mSpotter.startRecognition();
            state = AppState.PHRASESPOT;
            break;
        case COMMAND:
            stopAll();
            if (!resumeAudio())
                return;
            // Entering COMMAND relies on a built grammar; onTrigger only gets here from
            // PHRASESPOT, which needs a finished build.
            mGrammar.recogPrepareSequential(mSpotter);
            mGrammar.setOnEventListener(mCommandListener);
            mGrammar.startRecognition();
            // Returns to spotting after 6000 ms unless the detector hears sound first.
            mHandler.postDelayed(mCommandTimeout, COMMAND_TIMEOUT);
            break;
        case PAUSED:
            stopAll();
            // Only PAUSED also stops the microphone; the other states keep it recording.
            if (mSource != null)
                mSource.stopRecording();
            break;
        case REBUILD:
            // A rebuild already running absorbs this request, and the state does not change.
            if (mBuilding)
                return;
            stopAll();
            // Set before the thread starts, so a second REBUILD arriving meanwhile is ignored.
            mBuilding = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    build();
                }
            }, "VoiceDialBuild").start();
            break;
        default:
            break;
        }
        // The watchdog measures the stall from this change; otherwise a switch after 5 s of
        // silence would look like a stall at the next tick.
        mLastAudio = System.currentTimeMillis();
        mCurrentState = state;
    }

    /** Stops both recognizers; runs on the main thread, never on a recognizer's own. */
    public void stopAll() {
        // Removing the pending timeout keeps it from firing into a later state.
        mHandler.removeCallbacks(mCommandTimeout);
        if (mSpotter != null)
            mSpotter.stopRecognition();
        if (mGrammar != null)
            mGrammar.stopRecognition();
    }

    public void releaseAudio() {
        stopAll();
        // AndroidAudioSource.startRecording opens a new recorder when the old one was released, so
        // a later resumeAudio still works.
        if (mSource != null)
            mSource.release();
    }

    /** Starts the microphone if it is not recording; shows the recovery dialog if it cannot. */
    public boolean resumeAudio() {
        if (mSource == null)
            return false;
        // Clears the silence that speak left on when it was called with resume false.
        mSource.setDiscard(false);
        if (mSource.isRecording())
            return true;
        try {
            mSource.startRecording();
            return true;
        } catch (IOException e) {
            // The IOException text becomes the message of Main's recovery dialog.
            toMain(Main.MainHandler.MSG_RECOVERY_DIALOG, e.getMessage());
            return false;
        }
    }

    private final RecognizerOnEventListener mSpotListener = new RecognizerOnEventListener() {
        @Override
        public void onAudioRead(Recognizer rcg, ByteBuffer audio) {
            heard(audio);
        }

        @Override
        public boolean onRecognizerResult(Recognizer rcg, Recognizer.Result result) {
            // A null result is passed over without a state change.
            if (result == null)
                return true;
            // Posted to the main thread because setState and stopAll must not run on the
            // recognizer's own thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    onTrigger();
                }
            });
            return false;
        }
    };

    private final RecognizerOnEventListener mCommandListener = new RecognizerOnEventListener() {
        @Override
        public void onAudioRead(Recognizer rcg, ByteBuffer audio) {
            heard(audio);
        }

        @Override
        public boolean onSdetStateChange(Recognizer rcg, Recognizer.RecogState state, ByteBuffer audio) {
            // The timeout waits for silence; an utterance in progress is heard to its end.
            if (state == Recognizer.RecogState.SOUND)
                mHandler.removeCallbacks(mCommandTimeout);
            else if (state == Recognizer.RecogState.IGNORE)
                mHandler.postDelayed(mCommandTimeout, COMMAND_TIMEOUT);
            return true;
        }

        @Override
        public boolean onRecognizerResult(Recognizer rcg, Recognizer.Result result) {
            if (result == null)
                return true;
            final ArrayList<Recognizer.Result> results = new ArrayList<Recognizer.Result>();
            int nbest = getIntPref(Constants.KEY_PREF_NBEST, Constants.defaultNbest);
            // Takes the first result and then further ones from recogResult until none is left or
            // nbest are collected; with nbest 3 and five available, three are sent.
            for (Recognizer.Result r = result; r != null && results.size() < nbest; r = rcg.recogResult())
                results.add(r);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Results are dropped if the timeout or a pause has left COMMAND in the
                    // meantime.
                    if (mCurrentState != AppState.COMMAND)
                        return;
                    Main m = main;
                    if (m != null)
                        m.sendMessageArray(Main.MainHandler.MSG_RECOG_CONTACT, results);
                    setState(AppState.PHRASESPOT, "result");
                }
            });
            return false;
        }
    };

    private void onTrigger() {
        // A trigger posted just before a state change is ignored.
        if (mCurrentState != AppState.PHRASESPOT)
            return;
        toMain(Main.MainHandler.MSG_RECOG_TRIGGER, null);
        // When Main is not attached or not visible, its activity is started or brought to the
        // front; bringToForeground records why.
        if (main == null || !main.mAppVisible) {
            bringToForeground = true;
            Intent intent = new Intent(this, Main.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
        setState(AppState.COMMAND, "trigger");
    }

    /** Audio arrived: feeds the watchdog and, ten times a second, the VU meter. */
    private void heard(ByteBuffer audio) {
        long now = System.currentTimeMillis();
        mLastAudio = now;
        mRecoveries = 0;
        // The VU meter is updated at most every 100 ms; with callbacks every 30 ms at 0, 30, 60,
        // 90 and 120, only those at 0 and 120 send a level.
        if (now - mLastVu < 100)
            return;
        mLastVu = now;
        // duplicate leaves the caller's position and limit untouched; native order matches the
        // byte order AndroidAudioSource uses for its buffers.
        ByteBuffer b = audio.duplicate().order(ByteOrder.nativeOrder());
        int peak = 0;
        // Reads 16-bit samples by absolute index from 0 to the limit; a trailing odd byte is
        // skipped. The peak ranges from 0 to 32768.
        for (int i = 0; i + 1 < b.limit(); i += 2)
            peak = Math.max(peak, Math.abs(b.getShort(i)));
        Main m = main;
        if (m != null)
            m.sendMessage(Main.MainHandler.MSG_VU_MONITOR, peak);
    }

    public void startWatchdogTimer() {
        // Only one watchdog timer is ever started.
        if (mWatchdog != null)
            return;
        // The timer thread is a daemon and does not keep the process alive.
        mWatchdog = new Timer("VoiceDialWatchdog", true);
        mWatchdog.schedule(new TimerTask() {
            @Override
            public void run() {
                boolean listening = (mSpotter != null && mSpotter.isRunning())
                        || (mGrammar != null && mGrammar.isRunning());
                long now = System.currentTimeMillis();
                // A stall counts only while a recognizer runs outside a build and more than 3000
                // ms have passed since the last audio or state change.
                if (listening && !mBuilding && now - mLastAudio > WATCHDOG_STALL) {
                    // Resetting the time spaces reports at least 3 s apart instead of one per
                    // tick.
                    mLastAudio = now;
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With Main attached, Main gets MSG_RECOVAUDIO; without it the service
                            // recovers on its own.
                            if (main != null)
                                main.sendMessage(Main.MainHandler.MSG_RECOVAUDIO, null);
                            else
                                recoverAudio();
                        }
                    });
                }
            }
        }, WATCHDOG_PERIOD, WATCHDOG_PERIOD);
    }

    /** Restarts the microphone and the current state; when that did not help, asks the user. */
    public void recoverAudio() {
        // A second recovery with no audio since the first stops listening and asks the user. For
        // example, a first stall restarts the microphone; another 3 s of silence opens the dialog.
        if (++mRecoveries > 1) {
            mRecoveries = 0;
            stopAll();
            toMain(Main.MainHandler.MSG_RECOVERY_DIALOG, getString(R.string.audio_stalled));
            return;
        }
        // COMMAND is not resumed; recovery returns to spotting.
        AppState state = mCurrentState == AppState.COMMAND ? AppState.PHRASESPOT : mCurrentState;
        releaseAudio();
        // resumeAudio reopens the released recorder; setState then finds it already recording.
        if (resumeAudio())
            setState(state, "recover");
    }

    public void ttsSpeak(String text, boolean resume) {
        speak(text, resume);
    }

    /** Speaks and waits until the speech is done (or would have been). */
    public void ttsSpeakSync(String text, boolean resume) {
        CountDownLatch done = speak(text, resume);
        try {
            // Waits at most 1000 ms plus 80 ms per character, such as 3000 ms for 25 characters,
            // and returns earlier when the speech ends.
            done.await(1000 + 80 * text.length(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** While speaking the microphone gives silence, so the spotter does not hear the speech. */
    private CountDownLatch speak(String text, final boolean resume) {
        final CountDownLatch done = new CountDownLatch(1);
        // With speech off, not ready or absent, the latch is already at zero and callers do not
        // wait.
        if (!getPref(Constants.KEY_PREF_TTS, Constants.defaultTTS) || !mTtsReady || mTts == null) {
            done.countDown();
            return done;
        }
        // From here on the microphone delivers zeros until the speech ends.
        if (mSource != null)
            mSource.setDiscard(true);
        mTts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(String id) {
                finished();
            }

            @Override
            public void onError(String id) {
                finished();
            }

            private void finished() {
                // With resume false the silence stays on until resumeAudio clears it.
                if (resume && mSource != null)
                    mSource.setDiscard(false);
                done.countDown();
            }
        });
        // QUEUE_FLUSH drops any speech still queued; each utterance gets a new id.
        mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "voicedial" + (++mUtterance));
        return done;
    }

    public void sendNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From Android 8 a notification needs a channel; creating one with an existing id leaves
        // that channel as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(Constants.TAG, getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, Constants.TAG);
        } else {
            builder = new Notification.Builder(this);
        }
        Intent intent = new Intent(this, Main.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        builder.setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_text))
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE));
        // The fixed id makes each call replace the notification, and cancelNotification removes
        // it.
        nm.notify(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotification() {
        ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
    }

    /** Reads the contacts' names, adding each to crc; the digit placeholders come first. */
    private ArrayList<ContactClass> readContacts(CRC32 crc) {
        ArrayList<ContactClass> list = new ArrayList<ContactClass>();
        // Five placeholders with id -1, an empty name and empty number lists occupy the first
        // slots.
        for (int i = 0; i < DIGIT_ENTRIES; i++) {
            ContactClass digits = new ContactClass(-1, "");
            digits.numbers = new ArrayList<String>();
            digits.types = new ArrayList<Integer>();
            list.add(digits);
        }
        Cursor c = getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME },
                null, null, ContactsContract.Contacts.DISPLAY_NAME + " ASC");
        if (c != null) {
            while (c.moveToNext()) {
                // A null name becomes empty; build skips names that normalize to empty.
                String name = c.getString(1) == null ? "" : c.getString(1);
                list.add(new ContactClass(c.getLong(0), name));
                // Adding, deleting or renaming a contact changes the checksum; phone numbers are
                // not part of it.
                crc.update((c.getLong(0) + ":" + name + "\n").getBytes());
            }
            c.close();
        }
        return list;
    }

    /** Reads the numbers of a contact and their types. */
    public void readPhoneData(ContactClass contact) {
        // The digit placeholders have no contact row to read.
        if (contact.id < 0)
            return;
        ArrayList<String> numbers = new ArrayList<String>();
        ArrayList<Integer> types = new ArrayList<Integer>();
        Cursor c = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.NUMBER, Phone.TYPE },
                Phone.CONTACT_ID + " = ?", new String[] { String.valueOf(contact.id) }, null);
        if (c != null) {
            while (c.moveToNext()) {
                numbers.add(c.getString(0));
                types.add(c.getInt(1));
            }
            c.close();
        }
        // Both lists are assigned only after the query is done.
        contact.types = types;
        contact.numbers = numbers;
    }

    /** Copies a pack's file to the app's files, for the calls that take a path. */
    private File copy(LangPack pack, String key) throws IOException {
        // The copy goes to files/lpacks/ plus the pack's value for the key, replacing any earlier
        // copy.
        File f = new File(getFilesDir(), LangPack.FOLDER + "/" + pack.get(key));
        f.getParentFile().mkdirs();
        InputStream in = pack.open(key);
        OutputStream out = new FileOutputStream(f);
        byte[] buf = new byte[4096];
        // Copies until read returns -1 or 0.
        for (int n; (n = in.read(buf)) > 0;)
            out.write(buf, 0, n);
        out.close();
        in.close();
        return f;
    }

    /**
     * Reads the contacts and builds the contact grammar, the document database and the trigger
     * spotter; runs on its own thread (REBUILD).
     */
    private void build() {
        // Stays false unless createSearch succeeds.
        boolean ok = false;
        try {
            showStatus(getString(R.string.reading_contacts));
            CRC32 crc = new CRC32();
            ArrayList<ContactClass> list = readContacts(crc);
            // Checksum and contacts are replaced before the grammar exists, so the observer
            // already compares against the new contacts.
            checksum = crc;
            contacts = list;
            showStatus(getString(R.string.building_grammar));
            toMain(Main.MainHandler.MSG_BUILDING_DIALOG, getString(R.string.building_grammar));

            LangPack pack = getCurrentLangPack();
            GrammarRecognizer grammar = new GrammarRecognizer(pack.open("model"), mSource);
            grammar.loadPronun(copy(pack, "pronun").getPath(), 0);
            DocumentDatabase docs = new DocumentDatabase();
            ArrayList<Long> lut = new ArrayList<Long>();
            // Document ids are always lut.size(), so each id indexes contactLUT, which gives the
            // contacts index; the placeholders map 0 to 0 through 4 to 4.
            for (int i = 0; i < DIGIT_ENTRIES; i++) {
                docs.add(lut.size(), new String[] { "*digits-" + i });
                lut.add((long) i);
            }
            ArrayList<String> lines = new ArrayList<String>();
            ArrayList<String> skipped = new ArrayList<String>();
            for (int i = DIGIT_ENTRIES; i < list.size(); i++) {
                String name = grammar.textNormalize(list.get(i).name, 0);
                // Names that normalize to empty get no document and go to skippedContacts; if
                // contact 5 is skipped, document 5 maps to contact 6.
                if (name.isEmpty()) {
                    skipped.add(list.get(i).name);
                } else {
                    // The pack's "contact" template is filled with the normalized name to make a
                    // grammar line.
                    lines.add(String.format(pack.get("contact"), name));
                    ArrayList<String> terms = new ArrayList<String>();
                    terms.add(name);
                    // The full name and each of its words become terms, so one part of a name can
                    // also match.
                    terms.addAll(Arrays.asList(name.split(" ")));
                    docs.add(lut.size(), terms.toArray(new String[terms.size()]));
                    lut.add((long) i);
                }
                // The count includes the five placeholders, so the first contact reports 6.
                toMain(Main.MainHandler.MSG_PROGRESS_DIALOG, String.valueOf(i + 1));
            }
            // Lines from the pack's "digits" file are added after the contacts when that option is
            // on.
            if (getPref(Constants.KEY_PREF_DIGITS, Constants.defaultDigits)) {
                BufferedReader r = new BufferedReader(new InputStreamReader(pack.open("digits")));
                for (String line; (line = r.readLine()) != null;)
                    lines.add(line);
                r.close();
            }
            File grammarFile = copy(pack, "grammar");
            String[] grammarLines = lines.toArray(new String[lines.size()]);
            ok = grammar.createSearch(grammarFile.getPath(), grammarLines, null,
                    getIntPref(Constants.KEY_PREF_NBEST, Constants.defaultNbest), true);

            showStatus(getString(R.string.loading_trigger));
            // All new objects are built before the old ones are released; if anything before this
            // point throws, the old recognizers and database stay in use.
            PhraseSpotRecognizer spotter = new PhraseSpotRecognizer(pack.open("model"), mSource);
            if (mGrammar != null)
                mGrammar.release();
            if (mSpotter != null)
                mSpotter.release();
            if (db != null)
                db.release();
            mGrammar = grammar;
            mGrammarFile = grammarFile;
            mGrammarLines = grammarLines;
            mSpotter = spotter;
            db = docs;
            contactLUT = lut;
            skippedContacts = skipped;
            // Both settings are applied to the new recognizers right after they are published.
            loadPhrasespotSearches();
            configGrammarRecog();
        } catch (IOException | RuntimeException e) {
            Main.mylog.e(Constants.TAG, "Build failed: " + e);
            // A failure is logged and reported to Main as a failed build.
            ok = false;
        }
        // Main gets both messages whether the build succeeded or not.
        toMain(Main.MainHandler.MSG_DEAD_DIALOG, null);
        toMain(ok ? Main.MainHandler.MSG_BUILD_DONE : Main.MainHandler.MSG_BUILD_FAIL, null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Cleared on the main thread, after the swap, just before setState runs there;
                // spotting starts if still in REBUILD or when Main is visible.
                mBuilding = false;
                if (mCurrentState == AppState.REBUILD || (main != null && main.mAppVisible))
                    setState(AppState.PHRASESPOT, "built");
            }
        });
    }

    /** Reloads the trigger search and sets its tolerance from the trigger level. */
    public void loadPhrasespotSearches() {
        // Nothing to configure before the first build.
        if (mSpotter == null)
            return;
        try {
            mSpotter.loadSearch(getCurrentLangPack().open("trigger"));
        } catch (IOException e) {
            Main.mylog.e(Constants.TAG, "Cannot load the trigger: " + e);
        }
        // The trigger level preference becomes the spotter's ABSBEAM value.
        mSpotter.phraseSpotConfigure(Recognizer.PhrasespotKey.ABSBEAM,
                getIntPref(Constants.KEY_PREF_TRIGGER_LEVEL, Constants.defaultTriggerLevel));
    }

    /** Rebuilds the contact search for the n-best setting. */
    public void updateNbest() {
        // During a build nothing is done here; build reads the n-best setting itself.
        if (mGrammar == null || mBuilding)
            return;
        // Reuses the grammar file and lines that build kept.
        mGrammar.createSearch(mGrammarFile.getPath(), mGrammarLines, null,
                getIntPref(Constants.KEY_PREF_NBEST, Constants.defaultNbest), true);
        configGrammarRecog();
    }

    public void configGrammarRecog() {
        // The beam is set only once a search exists.
        if (mGrammar != null && mGrammar.hasSearch())
            mGrammar.searchConfigure(Recognizer.SearchKey.BEAM,
                    getIntPref(Constants.KEY_PREF_BEAM, Constants.defaultBeam));
    }

    /** Writes a log for DataUpload to send, keeping at most MAX_UPLOAD_FILES. */
    public void mkUpload(String prefix, String ext, String text) {
        // No file is written while upload is off or before initRecogService.
        if (!getPref(Constants.KEY_PREF_UPLOAD, Constants.defaultUpload) || uploadDir == null)
            return;
        // Millisecond timestamps with Locale.US digits give distinct names that sort in time order
        // for a given prefix.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        try {
            OutputStream out = new FileOutputStream(new File(uploadDir, prefix + stamp + ext));
            out.write(text.getBytes("UTF-8"));
            out.close();
        } catch (IOException e) {
            Main.mylog.e(Constants.TAG, "mkUpload: " + e);
        }
        File[] files = uploadDir.listFiles();
        if (files != null && files.length > Constants.MAX_UPLOAD_FILES) {
            // Deletes the first files in path order, the oldest for a single prefix; with
            // MAX_UPLOAD_FILES plus two files, the first two go.
            Arrays.sort(files);
            for (int i = 0; i < files.length - Constants.MAX_UPLOAD_FILES; i++)
                files[i].delete();
        }
    }
}
