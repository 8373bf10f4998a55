/*
 * Bridges the Java wrapper classes to the fssdk native library, whose methods take and return long
 * handles for sessions, recognizers, searches, pronunciation networks and document databases. The
 * wrappers keep these handles in fields and pass them back on later calls. Most calls take the
 * session handle first, while destroy calls take only the object's handle, so DocumentDatabase
 * creates its session before its database and destroys the database before the session. The static
 * helpers turn the license expiration value into a flag or a printable date.
 */
package com.belsatia.fluentsdklibrary;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

class Native {
    private static final String TAG = "Native";

    static {
        // The static initializer runs on first use of the class, so every native method below
        // binds to this library; if loading fails, class initialization fails and none of them can
        // be called.
        System.loadLibrary("fssdk");
    }

    public static boolean sdkEvaluationLicense() {
        // Any nonzero expiration counts as an evaluation license, matching sdkExpirationDate,
        // which prints zero as never.
        return sfsGetLicenseExpiration() != 0;
    }

    public static String sdkExpirationDate() {
        Log.e(TAG, "sfsGetLicenseExpiration=" + sfsGetLicenseExpiration());
        String s;
        long expiration = sfsGetLicenseExpiration();
        // A negative value is thrown as an error with the text from sfsGetLastError, using session
        // handle 0 because no session is involved.
        if(expiration < 0)
            throw new RuntimeException(sfsGetLastError(0));
        else if(expiration == 0)
            s = "never";
        else {
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
            // The value is read as seconds since the epoch and scaled to milliseconds, so 1000
            // becomes 1,000,000 ms; the UTC calendar keeps the printed day independent of the
            // device time zone.
            cal.setTimeInMillis(sfsGetLicenseExpiration() * 1000L);
            s = (String) DateFormat.format("MM/dd/yyyy", cal.getTime());
        }
        return s;
    }

    public static String sdkVersion() {
        return sfsGetSdkVersion();
    }

    static native int	mkfifo(String pipeName);
    /* session */
    static native long	sfsSessionCreate();
    static native void	sfsSessionDestroy(long sfs);

    static native String sfsGetLastError(long sfs);
    static native String sfsGetSdkVersion();
    static native long   sfsGetLicenseExpiration();

    /* recog */
    static native long         sfsRecogCreateFromFile(long sfs, String nnet, int maxRecogMs, int maxProcessMs, Recognizer.RecogSdet sdet);
    static native long         sfsRecogCreateFromStream(long sfs, InputStream stream, int maxRecogMs, int maxProcessMs, Recognizer.RecogSdet sdet);
    static native long         sfsRecogCreateStub(long sfs, long dst_rate);
    static native void         sfsRecogDestroy(long rcg);
    static native Recognizer.Hybrid sfsRecogCreateHybrid(long sfs, long[] rcg, long[] sch, String[][] phone, String[][] phonemes);
    /**
     * The overload without a value reads the setting for the key; the one with a value writes it,
     * and the phraseSpot and search configure pairs follow the same pattern.
     */
    static native double       sfsRecogConfigure(long sfs, long rcg, Recognizer.RecogKey key);
    static native int          sfsRecogGetSampleRate(long sfs, long rcg);
    static native void         sfsRecogConfigure(long sfs, long rcg, Recognizer.RecogKey key, double value);
    /**
     * The wrappers call this after a search is created, passing the search handle and then
     * resetting.
     */
    static native void         sfsRecogInit(long sfs, long rcg, long sch, Recognizer.RecogKeep keep);
    static native void         sfsRecogReset(long sfs, long rcg);
    static native ByteBuffer   sfsRecogSampleConvert(long sfs, long rcg, long src_rate, ByteBuffer odata);
    static native void         sfsRecogSetPartialSearch(long sfs, long rcg, long sch);
    static native void         sfsRecogPrepSeq(long sfs, long rcg, long src_rcg);
    static native Recognizer.RecogState sfsRecogPipe(long sfs, long rcg, ByteBuffer wave_data, Recognizer.RecogMode mode);
    static native Recognizer.Result sfsRecogResult(long sfs, long rcg);

    /* phraseSpot */
    static native double    sfsPhrasespotConfigure(long sfs, long rcg, long sch, Recognizer.PhrasespotKey key);
    static native void      sfsPhrasespotConfigure(long sfs, long rcg, long sch, Recognizer.PhrasespotKey key, double value);

    /* pron modules */
    static native long		sfsPronunCreateFromFile(long sfs, String path, int dialect);
    static native void		sfsPronunDestroy(long prn);

    static native void		sfsPronunConfigSet(long sfs, long prn, String file, Pronunciation.PronunKey key, String value);

    /**
     * The context argument carries the phone set from GrammarRecognizer.computePronun, or an empty
     * string from Pronunciation.compute.
     */
    static native String	sfsPronunCompute(long sfs, long prn, String word, int alternate, String context, Pronunciation.PronunPos pos);
    static native String	sfsPronunExpand(long sfs, long rcg, long prn, String word, String pron);

    static native String	sfsTextNormalize(long sfs, long prn, String text, int condition_code);

    /* search */
    static native long      sfsSearchCreateFromFile(long sfs, long rcg, String path, int nbest);
    static native long      sfsSearchCreateFromStream(long sfs, long rcg, InputStream stream, int nbest);
    /**
     * GrammarRecognizer.createSearch treats any RuntimeException thrown here as failure and
     * returns false.
     */
    static native long      sfsSearchCreateFromGrammar(long sfs, long rcg, long prn, String path, String[] data, String[] carve_data, long nbest, boolean prune);
    static native long      sfsSearchCreateFromList(long sfs, long rcg, long prn, String[] words, String[] carve_data, int nbest);
    static native long      sfsSearchCreateFstFromGrammar(long sfs, long rcg, String path, String output_path);
    static native void      sfsSearchDestroy(long sch);
    static native void      sfsSearchSaveToFile(long sfs, long sch, String path);
    /**
     * Receives the current search handle and returns a handle that GrammarRecognizer stores in its
     * place.
     */
    static native long      sfsSearchCreateIncremental(long sfs, long rcg, long sch_input, long prn, String[] in_remove, String[] in_add, String[] out_remove, String[] out_add, long nbest);
    static native void      sfsSearchSetClass(long sfs, long sch, String clss, long id);
    static native long      sfsSearchGetClass(long sfs, long sch, String clss);
    static native void      sfsSearchAddClass(long sfs, long sch, String clss, long id);
    static native void      sfsSearchUpdateClasses(long sfs, long sch);
    static native double   sfsSearchConfigure(long sfs, long rcg, long sch, Recognizer.SearchKey key);
    static native void      sfsSearchConfigure(long sfs, long rcg, long sch, Recognizer.SearchKey key, double value);
    static native String[]  sfsSearchWordsFromGrammar(long sfs, String path);

    /* doc_db */
    static native long      sfsDocDbCreate(long sfs);
    static native void      sfsDocDbAdd(long sfs, long ddb, long id, String[] terms);
    /**
     * The batch form forwards the count exactly as the DocumentDatabase caller gave it.
     */
    static native void      sfsDocDbAdd(long sfs, long ddb, long[] ids, String[] terms_set, long count);
    static native double    sfsDocDbLength(long sfs, long ddb, long id);
    static native void      sfsDocDbRemove(long sfs, long ddb, long id);
    static native long      sfsDocDbSize(long sfs, long ddb);
    static native void      sfsDocDbDestroy(long ddb);
    /**
     * Weights may be null, as DocumentDatabase passes for unweighted queries; findBest takes
     * element 0 as the best match, so results are read as ordered by score.
     */
    static native DocumentDatabase.Document[] sfsDocDbFind(long sfs, long ddb, String[] terms, double[] weights);

    /* wave module */
    static native ByteBuffer sfsWaveFromFile(long sfs, String audio_file);
    static native void       sfsWaveSaveToFile(long sfs, String audio_file, long sampleRate, long num_shorts, ByteBuffer wave_data);
    static native long       sfsWaveRateFromFile(long sfs, String audioPath);
}
