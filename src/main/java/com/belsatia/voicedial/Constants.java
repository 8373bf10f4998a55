/*
 * Shared constants for the app: SharedPreferences keys, most paired with a default value, plus
 * screen type codes, integer message codes and service state codes. Other classes read and write
 * stored settings under these key strings, so changing a key's text leaves any value already saved
 * under the old text unread. Numeric settings such as trigger level, n-best and beam keep their
 * defaults as strings, so readers must parse them into numbers.
 */
package com.belsatia.voicedial;

/**
 * Constants used in VoiceDial
 */
class Constants {
    public static final String TAG = "VoiceDial";


    // preference settings
    public static final String KEY_PREF_TRIGGER_LEVEL = "pref_trigger_level";
    /**
     * The trigger level, n-best count and beam width defaults are decimal strings rather than
     * ints, so whoever reads them has to convert the text to a number before use.
     */
    public static final String defaultTriggerLevel = "6";
    public static final String KEY_PREF_NBEST = "pref_nbest";
    public static final String defaultNbest = "3";
    public static final String KEY_PREF_BEAM = "pref_beam";
    public static final String defaultBeam = "150";
    public static final String KEY_PREF_CARMODE = "pref_carmode";
    public static final boolean defaultCarMode = false;
    public static final String KEY_PREF_AUTODIAL = "pref_autodial";
    // how long to wait before autodial
    public static final String defaultAutodial = "-1";
    public static final String KEY_PREF_TTS = "pref_tts";
    // false: no TTS, true: TTS
    public static final boolean defaultTTS = true;
    /**
     * The language pack default is likewise held as the string "0" rather than as an int.
     */
    public static final String KEY_PREF_LPACK = "pref_lpack";
    public static final String defaultLpack = "0";
    public static final String KEY_PREF_AUTOSTART = "pref_autostart";
    public static final boolean defaultAutoStart = false;
    public static final String KEY_PREF_VIBRATE = "pref_vibrate";
    public static final boolean defaultVibrate = false;
    public static final String KEY_PREF_DIGITS = "pref_digits";
    public static final boolean defaultDigits = false;
    public static final String KEY_PREF_BACKGROUND = "pref_bg";
    public static final boolean defaultBackgroundMode = false;
    public static final String KEY_PREF_DEMO_MODE = "pref_demo";
    public static final boolean defaultDemoMode = false;
    /**
     * The last-motion key has no default constant here, unlike most preference keys above.
     */
    public static final String KEY_PREF_LAST_MOTION = "pref_last_motion";
    public static final String KEY_PREF_UPLOAD = "pref_upload";

    /**
     * This checksum key has no default of its own; defaultUpload, declared just below, matches
     * KEY_PREF_UPLOAD by name instead.
     */
    public static final String KEY_PREF_UPLOAD_CHECKSUM = "pref_upload_checksum";

    public static final boolean defaultUpload = true;

    // user name
    public static final String KEY_PREF_USERNAME = "pref_user_name";
    // prefix for EULA preference keys
    public static final String eula_prefix = "eula_";

    /**
     * Unlike the keys above, this stored name carries no "pref_" prefix.
     */
    public static final String KEY_LAST_RECOG_TIME = "key_last_recog_time";

    // screen types
    public static final int SCREEN_CONTACTS = 1;
    /**
     * Screen types are the small integers 1 for contacts and 2 for the n-best list, and they are
     * told apart by value alone.
     */
    public static final int SCREEN_NBEST = 2;


    // auto close the contacts screen after inactivity
    public static final int SCREEN_TIMEOUT = 7000;


    // messages
    public static final int MSG_RECOG_TRIGGER = 1;
    /**
     * Message codes are plain ints, so each must stay distinct from all the others; the values
     * skip from 9 to 16, from 25 to 32 and from 41 to 48, and any new code has to avoid every
     * value already listed.
     */
    public static final int MSG_RECOG_CONTACT = 2;
    public static final int MSG_CALL_NOW = 3;
    public static final int MSG_CONTACTS_CHANGED = 4;
    public static final int MSG_SHOW_TOAST = 5;
    public static final int MSG_UPDATE_LANG_ID = 6;
    public static final int MSG_TRIGGER_LEVEL_CHANGE = 7;
    public static final int MSG_NBEST_CHANGE = 8;
    public static final int MSG_BEAM_CHANGE = 9;
    public static final int MSG_REBUILD = 16;
    public static final int MSG_PROGRESS_START = 17;
    public static final int MSG_PROGRESS_UPDATE = 18;
    public static final int MSG_PROGRESS_CANCEL = 19;
    public static final int MSG_UPDATE_VU = 20;
    public static final int MSG_RESTART_APP = 21;
    public static final int MSG_START_TRIGGER = 22;
    public static final int MSG_START_TRIGGER2 = 23;
    public static final int MSG_RECOG_TRIGGER2 = 24;
    public static final int MSG_RECOG_TIMEOUT = 25;

    public static final int MSG_RECOVER_AUDIO = 32;
    public static final int MSG_MOTION_VEHICLE = 33;
    public static final int MSG_MOTION_OTHER = 34;
    public static final int MSG_INIT = 35;
    public static final int MSG_CANCEL_COUNTDOWN = 36;
    public static final int MSG_CANCEL_NBEST = 37;
    public static final int MSG_SHOW_HELP = 38;
    public static final int MSG_UPDATE_STATUS_BAR = 39;
    public static final int MSG_START_RECOG_SERVICE = 40;
    public static final int MSG_CONTACTS_REFRESH = 41;
    public static final int MSG_FORCE_BG = 48;
    public static final int MSG_BUILD_DONE = 49;
    public static final int MSG_BUILD_FAILED = 50;
    public static final int MSG_SHOW_EULA = 51;

    // service state changes
    public static final int SERVICE_STATE = 0x1000;
    /**
     * Service state codes sit at 0x1000 (4096) and 0x1001 (4097), far above the highest MSG_ value
     * of 51, so the two sets of codes cannot collide.
     */
    public static final int SERVICE_CONTACTS_CHANGED = 0x1001;

    /**
     * Upper bound of 100 on the number of upload files.
     */
    public static final int MAX_UPLOAD_FILES = 100;
    // upload server
    public static final String server = "http://voicedial-upload.example/public/voicedial/3/server.tcl";


}
