package com.belsatia.fluentsdklibrary;

import android.text.format.DateFormat;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class representing a speech recognizer.
 * <p>
 * A <code>Recognizer</code> object contains a recognizer model, a search space
 * of words or phrases, and object to resample or extract features from audio
 * data.
 * </p>
 * <p>
 * To recognize audio data, a AudioSource object must be provided to an
 * Recognizer object using <code>setAudioSource</code>. Attaching a listener
 * object with <code>setOnEventListener</code> allows a client to receive
 * audio data from the microphone and the result of a recognition.
 * </p>
 */
public class Recognizer extends Thread {
    /** Duration of audio data recorded between recognition evaluations. */
    static final double RECOG_LATENCY = 10.0;
    /** Duration of audio data buffered between recognition evaluations */
    static final int RECOG_BACKOFF = 65535;
    /** Maximum size, in bytes, of an audio block read for recognition */
    final static int RECOG_MAXBUF = 65535;
    final public static boolean SDEBUG = false;

    /**
     * Class representing a result when a recognizer object is created from a
     * file.
     * <p>
     * This class stores information generated when a speech recognizer
     * processes an audio signal. Results are returned and processed by the
     * listener object in OnEventListener.
     * </p>
     * 
     * @see OnEventListener
     */
    public static class Result {
        public float score;
        public float svScore;
        public String text;
        public String wordAlignment;
        public String phoneAlignment;
        public ByteBuffer inSpeech;
        public ByteBuffer sdetSpeech;
        /**
         * Filled in by run(), never by the constructors: cumulative milliseconds in the read and
         * pipe stage since startRecognition, milliseconds spent fetching this result, and samples
         * derived from bytes.
         */
        public long recogPipeTime;
        public long resultTime;
        public double samplesProcessed;

        /**
         * svScore, the alignments and both buffers keep their defaults (0 and null) with this
         * constructor.
         */
        public Result(float score, String result) {
            this.score = score;
            this.text = result;
        }

        public Result(float score, float svScore, String result,
                String wordAlignment, String phoneAlignment, ByteBuffer inSpeech,
                ByteBuffer sdetSpeech) {
            this.score = score;
            this.svScore = svScore;
            this.text = result;
            this.wordAlignment = wordAlignment;
            this.phoneAlignment = phoneAlignment;
            // order() changes the byte order of the passed buffer itself and returns it, so the
            // caller's buffer is reordered too; a null buffer throws NullPointerException here.
            this.inSpeech = inSpeech.order(ByteOrder.nativeOrder());
            this.sdetSpeech = sdetSpeech.order(ByteOrder.nativeOrder());

            recogPipeTime = 0;
            resultTime = 0;
            samplesProcessed = 0.0;
        }
    };

    /** A list of keys to configure a search space */
    public enum SearchKey {
        /**
         * Score penalty between 0 and 256 to non-word vocabulary strings.
         * Higher score avoids unknown words, lower scores allow more unknown
         * words.
         */
        ANY,
        /**
         * Forward pass beam width. Higher values allow more hypotheses to be
         * considered in each frame, lower values allow fewer.
         */
        BEAM,
        /**
         * Score penalty between 0 and 256 to out-of-vocabulary strings. Higher
         * score removes garbage words, lower scores allow more garbage words.
         */
        GARBAGE,
        /**
         * Score penalty between 0 and 256 to NOTA words (when dynamic noTa is
         * enabled).
         */
        LONGPEN,
        /**
         * Score penalty between 0 and 256 to all words (when dynamic noTa is
         * enabled).
         */
        NOTA,
        /**
         * Pruning parameter between 0 and 256. Higher values allow more
         * alternative paths through the grammar, lower values allow fewer.
         */
        PRUNING,
        /** Minimum duration, in frames, between words. Range: 0 to 20. */
        ANY_MINDUR,
        /** Maximum duration, in frames, between words. Range 0 to 16777216. */
        ANY_MAXDUR,
        /** Minimum duration, in frames, of a garbage word. Range: 0 to 20. */
        GARBAGE_MINDUR,
        /**
         * Maximum duration, in frames, of a garbage word.Range 0 to 16777216.
         */
        GARBAGE_MAXDUR,
        /** Minimum duration, in frames, of a NOTA word. Range: 0 to 20. */
        NOTA_MINDUR,
        /** Maximum duration, in frames, of a NOTA word.Range 0 to 16777216. */
        NOTA_MAXDUR,
        /**
         * Absolute beam width. Allow all partial matches with score less than
         * the best score plus this amount, in the score domain of the
         * recognition network. Range: 0.0 to 256.0.
         */
        BEAM_ABS,
        /**
         * Relative beam width. Allow all partial matches with score less than
         * the best score times this amount, in the logprob domain of the
         * recognition network. Range: 1.0 to 100.0.
         */
        BEAM_REL,
        /**
         * Semantic equivalent to array-style search. If non-zero, will force
         * return of words to be a repetition of the input word list words.
         */
        CROSSWORD,
        /**
         * If non-zero, will set the internal SDET parameter to trim the
         * n-frames before the segmentation sound onset.
         */
        SDET_TRIM,
        /**
         * If enabled with the setting one, words without sufficient acoustic
         * evidence are dropped. If set to one, dropped words are marked with
         * the string "NONE", if set to -1, dropped words are marked by removing
         * them from the output string.
         */
        GHOST_WORDS,
        /**
         * If non-zero, the search network is built with grammar semantics.
         */
        USE_SEMANTICS,
        /** If non-zero and if USE_SEMANTICS is set, constructs Dynamic noTa. */
        FRAME_NOTA,
        /**
         * Total number of samples processed by the search so far in the current
         * file.
         */
        AUDIO_SAMPLES_PROCESSED,
        /** Language model weight. */
        LANGMODEL_WEIGHT,
        /** If non-zero, use NAiL. */
        USE_NAIL,
        /**
         * If non-zero, the search network used silence models to generate logic
         * paths for cFSR.
         */
        SHOW_SILENCE,
        /**
         * Set to non-zero to use fast-hashing for pruning on lexicalized-tree
         * searches (default is zero). Mode 0 is used for keyword and semantic
         * searches, mode 1 is used for crossword searches.
         */
        HASH_MODE,
        /**
         * If non-zero and if USE_SEMANTICS is true, search will wait for
         * keyword locks before returning results.
         */
        SIP,
        /** Minimum duration penalty. Range 0 to 256. */
        MINDUR_PEN,
        /** Maximum duration penalty. Range 0 to 256.*/
        MAXDUR_PEN;
    };

    /** Recognizer preprocessing settings */
    public enum RecogKey {
        /**
         * (Required) Minimum duration of speech, as a percentage of the audio
         * buffer, to detect a slurred sound. Range 0 to 100. Decrease this
         * value to loosen constraints, increase this value to tighten
         * constraints.
         */
        LSILENCE,
        /** Minimum leading silence before speech onset. Range 0 to 32. */
        TSILENCE,
        /** Maximum allowed duration of speech in an utterance. Range 0 to 32.*/
        MAXREC,
        /**
         * (Required) Minimum duration of speech, as a percentage of the audio
         * buffer, to detect a sound. Range 0 to 100. Decrease this value to
         * loosen constraints, increase this value to tighten constraints.
         */
        MINDUR,
        /**
         * (Required) Minimum duration of trailing silence used for relative
         * timing. Range 0 to 32.
         */
        ESILENCET,
        /** Minimum duration of leading speech before onset. Range 0 to 32.*/
        ESPEECHT,
        /** Short-term mean threshold. Range 0 to 255.*/
        SHORTTERMMS,
        /** Long-term mean threshold. Range 0 to 255. */
        LONGTERMMS,
        /** Backoff samples between search look-ahead and look-behind for CFSR grammars. */
        BACKOFF,
        /** Minimum feature energy before use in defining frame quality. */
        THI,
        /**
         * If non-zero, enables adaptive timing using the relative ms Am
         * thresholds. Range 0 to 32.
         */
        SDET_EDIFF,
        /**
         * Value between 0 and 20 used to delay the effect of the initial audio
         * vector on the SDET state. Increase this value to allow more time for
         * the background threshold to be calculated before an algorithm can
         * enter SOUND state.
         */
        SDET_INITIAL_DELAY,
        /** Length of time before background threshold calculation. Range 0 to 32. */
        SDET_STEM,
        /** Length of time after onset before background threshold calculation. Range 0 to 32. */
        SDET_LTEM,
        /** If non-zero, build and store Segmentation History. */
        KEEP_SDET_HISTORY,
        /** If non-zero, save feature history to be retrieved later. */
        KEEP_FEATURE_HISTORY,
        /** If non-zero, compute and return the recognition feature vectors. Range 0 to 32.*/
        KEEP_FEATURES,
        /** If non-zero, enable energy-based frame quality. */
        EPQ_ENABLE,
        /** Minimum SNR, in dB, of an utterance. Range 0 to 50. */
        EPQ_MINSNR,

        /** Minimum acceptable peak signal level (in dB) when doing filter studio quality checks */
        CHECK_ENERGY_MIN,
        /** Minimum acceptable speech energy (standard deviation) when doing filter studio quality checks. */
        CHECK_ENERGY_STD_DEV,
        /** Maximum length of leading silence before speech onset when doing filter studio quality checks. */
        CHECK_SIL_BEG_MSEC,
        /** Minimum length of background silence after speech onset when doing filter studio quality checks. */
        CHECK_SIL_END_MSEC,
        /** Minimum SNR, in dB, of an utterance when doing filter studio quality checks. */
        CHECK_SNR,
        /** Maximum signal level difference between speech and background threshold when doing filter studio quality checks. */
        CHECK_RECORDING_VARIANCE,
        /** Percent of clipped samples (in database quality checks) when doing filter studio quality checks.*/
        CHECK_CLIPPING_PERCENT,
        /** Length of consecutive samples to count clipping in filter studio quality checks. */
        CHECK_CLIPPING_MSEC,
        /** Bad Recordings under some constraints are flagged when doing filter studio quality checks.*/
        CHECK_POOR_RECORDINGS,
        /** Flag all speech that is shorter than this when doing filter studio quality checks.*/
        CHECK_SPOT,
        /** Specifies the amount of time a low-energy utterance qualifies for the vowel check.*/
        CHECK_VOWEL_DUR,
        /** Restricts recognition to the nBest active hypotheses during detailed flag checks. */
        EARLYSTOP_NBEST;

    };

    /** Describes the process details for which to save audio data for inspection */
    public enum RecogKeep {
        /** Do not save any audio data */
        NONE,
        /** Store the audio buffer data */
        WAVE,
        /** Save audio only during active segmentation (recommended) */
        WAVE_WORD,
        /** Save audio data subsampled once every 10ms */
        WAVE_WORD_PHONEME
    };

    /** Phrase spotter settings */
    public enum PhrasespotKey {
        /** Score penalty applied to phrases that are narrowly beaten. */
        ABSBEAM,
        /** Score penalty applied to phrases that are beaten. */
        BEAM,
        /**
         * Delay (in samples) to add to SDET offset to compensate for processing
         * delays. Range 0 to 20.
         */
        DELAY,
        /** Long-pen value. */
        LONGPEN,
        /** Additional offset of the parameter vector stream in samples. Range 0 to 1024. */
        PARAMA_OFFSET,
        /** Sequential phrase spotting rolling buffer size in samples. Range 0 to 12000.*/
        SEQ_BUFFER,
        /** Positive for non-mandatory triggers. Negative for mandatory trigger. */
        SEQ_SPOT_OPTIONAL,
        /**
         * Positive to include words in sequence in the output. Negative to only
         * include the first & last words.
         */
        SEQ_SPOT_INCLUDED,
        /** Number of audio samples to add after a sequential trigger. Range 0 to 153600. */
        SEQ_SAMPLES;
    }

    /** Sequential Recognition State */
    public enum RecogState {
        /** No speech has been detected */
        QUIET,
        /** Single-frame speech detected, transitional state */
        SILENCE,
        /** Sound is ongoing */
        SOUND,
        /** Speech has been detected followed by a brief period of silence below a threshold that indicates the end of the utterance. */
        DONE,
        /** Maximum duration of speech is detected. */
        MAXREC,
        /** Too short or slurred a sound present */
        IGNORE,
        /** Unexpectedly reached the end of the audio stream */
        NODATA,
        /** A low-level audio library has failed; this error state indicates operation cannot continue */
        ERROR;
    }

    /** Running mode for the sequential recognizer */
    public enum RecogMode {
        /** Run segmentation only */
        SDET_ONLY,
        /** Run recognition only*/
        RECOG_ONLY,
        /** Run segmentation and recognition*/
        SDET_RECOG,
    }

    /** The recognizer must be created, optionally using segmentation */
    public enum RecogSdet {
        /** Create a recognizer without segmentation */
        NO_SDET,
        /** Create a recognizer with segmentation */
        USE_SDET
    }

    /** List of valid event states in which recognition may exit */
    static final public List<RecogState> FINAL_STATES = Arrays.asList(
            RecogState.DONE, RecogState.IGNORE, RecogState.MAXREC,
            RecogState.SILENCE);

    /**
     * All callbacks run on the recognition thread started by startRecognition, not on the caller's
     * thread, so they must not block for long.
     */
    public interface OnEventListener {
        /**
         * Reports the state of the segmentation engine
         * 
         * @param engine
         *            the sending object
         * @param state
         *            the segmentation return state
         * @param samples
         *            the audio buffer associated with the state change
         * @return true to continue running recognition, false to terminate
         */
        public boolean onSdetStateChange(Recognizer engine, RecogState state,
                ByteBuffer samples);

        /**
         * Reports the result of a recognition
         * 
         * @param engine
         *            the sending object
         * @param result
         *            handler result
         * @return true to continue running recognition, false to terminate
         */
        public boolean onRecognizerResult(Recognizer engine, Result result);

        /**
         * Reports that recognition is receiving a read event
         * 
         * @param engine
         *            the sending object
         * @param audioData
         *            the audio data
         */
        public void onAudioRead(Recognizer engine, ByteBuffer audioData);
    }

    /** object used to store references to both an Recog and a Phrasespot handler */
    public static class Hybrid {
        long rcg, phn;

        /** constructor for a hybrid object */
        public Hybrid(long r, long p) {
            rcg = r;
            phn = p;
        }
    }

    private static final String TAG = "Recognizer";

    private Thread mRecognitionThread;
    /**
     * Cleared either by stopRecognition or by a listener returning false. Both writes happen under
     * this object's monitor so that the read-and-AND in run() cannot interleave with a stop.
     */
    private volatile boolean mRunLoop;
    protected OnEventListener mOnEventListener;
    protected AudioSource mAudioSource;
    private double mRecogLatency;
    /**
     * Native handles. 0 means none is held. The session is created once in the constructor.
     * Recognizer and search handles are created within it and must be destroyed before it.
     */
    protected long mRcg,mSfs,mSch;
    /**
     * run() checks this list, not FINAL_STATES. Arrays.asList is fixed-size, so add or remove
     * throws UnsupportedOperationException; assign a new list to change the states that fetch a
     * result.
     */
    public List<RecogState> mFinalRecogStates = Arrays.asList(
            RecogState.DONE, RecogState.MAXREC);
    private RecogMode mRecogMode;
    private double mBytesProcessed;
    private long mRecogPipeTime;
    private long mResultTime;

    /**
     * Gets information about library expiration date
     * 
     * @return a string object containing the date on which the SDK expires.
     */
    public static String sdkExpirationDate() {

        Log.e(TAG,
                "sfsGetLicenseExpiration="
                        + Native.sfsGetLicenseExpiration());
        long licenseExpiryDate = Native.sfsGetLicenseExpiration();

        String strExpirationDate = null;
        // Negative means the native call failed, 0 means no expiration, and any other value is
        // treated as seconds since the epoch.
        if (licenseExpiryDate < 0)
        {
            String cause = Native.sfsGetLastError(0);
            throw new RuntimeException(cause);
        }
        else if (licenseExpiryDate == 0)
        {
            strExpirationDate = "never";
        }
        else
        {
        // Formatted in UTC with an English locale so the string does not depend on device time
        // zone or language settings.
        Calendar cal = Calendar.getInstance(
                TimeZone.getTimeZone("UTC"), Locale.ENGLISH);
        // Seconds are converted to milliseconds, e.g. 86400 seconds becomes 86400000 ms, one day
        // after the epoch.
        cal.setTimeInMillis(1000 * Native.sfsGetLicenseExpiration());
        strExpirationDate = (String) DateFormat
                .format("MM/dd/yyyy", cal.getTime());
        }

        return strExpirationDate;
    }

    /**
     * Gets version information from the Sensory recognition library.
     * 
     * @return a string object containing the name and version of the currently
     *         loaded native-code library;
     */
    public static String sdkVersion() {
        return Native.sfsGetSdkVersion();
    }

    /**
     * Constructs a <code>Recognizer</code> object.
     */
    public Recognizer() {
        // Search and recognizer handles stay 0 until searchCreate and recogCreate are called. The
        // latency defaults to RECOG_LATENCY, 10 ms.
        mRcg = 0;
        mSch = 0;
        
        mRecogMode = RecogMode.SDET_RECOG;
        mSfs = Native.sfsSessionCreate();
        
        setRecognitionLatency(RECOG_LATENCY);
    }

    /**
     * Construct an <code>Recognizer</code> object.
     * 
     * @param audioSource
     *            a audio source
     */
    public Recognizer(AudioSource audioSource) {
        this();
        mAudioSource = audioSource;
    }

    /**
     * Gets the recognition mode for the sequential recognizer
     * 
     * @return the recognition mode
     */
    public RecogMode getRecognitionMode() {
        return mRecogMode;
    }

    /**
     * Indicates whether the recognizer continuously listens for speech
     * 
     * @return boolean value indicating the recognizer is running
     */
    public boolean isRunning() {
        return mRunLoop;
    }

    /**
     * Loads a partial search specification into a Fluent hybrid engine.
     * 
     * @param searchFile
     *            name of an .fsg file
     */
    public void loadPartialSearch(String searchFile) {
    	// Uses the current recognizer handle, so call this after recogCreate. The temporary search
    	// handle is destroyed before returning and is never stored in mSch.
    	long partial = Native.sfsSearchCreateFromFile(mSfs, mRcg, searchFile, 1);
    	Native.sfsRecogSetPartialSearch(mSfs,mRcg,partial);
    	Native.sfsSearchDestroy(partial);
    }

    /**
     * Gets a configuration value from the recognition engine object
     * 
     * @param key
     *            the recognizer setting to configure
     * @return the configuration value
     */
    public double recogConfigure(RecogKey key) {
        return Native.sfsRecogConfigure(mSfs,mRcg,key);
    }

    /**
     * Sets a configuration value in the recognition engine object
     * 
     * @param key
     *            the recognizer setting to configure
     * @param value
     *            the configuration value
     */
    public void recogConfigure(RecogKey key, double value) {
        Native.sfsRecogConfigure(mSfs,mRcg,key,value);
    }

    /**
     * Initializes a recognition Engine from a stream object.
     * 
     * @param in
     *            the stream to load
     * @param maxbuf
     *            the maxbuf value to minbuffer between recognition calls
     * @param backoff
     *            the backoff to retain between recognition calls
     * @param mode
     *            the value for segmentation mode
     */
    public void recogCreate(InputStream in, int maxbuf, int backoff, RecogSdet mode) {
        // Destroying first also stops and joins the recognition thread, so run() never pipes audio
        // into a handle being replaced.
        recogDestroy();

        mRcg = Native.sfsRecogCreateFromStream(mSfs,in,maxbuf, backoff, mode);
    }

    /**
     * Initialize recognition from a resource file.
     * 
     * @param nnet
     *            the nnet file to load from
     * @param maxbuf
     *            the maxbuf to minbuffer between recognition calls
     * @param backoff
     *            the backoff to retain between recognition calls
     * @param mode
     *            the mode for segmentation
     */
    public void recogCreate(String nnet, int maxbuf, int backoff, RecogSdet mode) {
        recogDestroy();

        mRcg = Native.sfsRecogCreateFromFile(mSfs,nnet,maxbuf, backoff, mode);
    }

    /**
     * Unloads a recognition engine object.
     */
    public void recogDestroy() {
        // The loop thread passes mRcg to sfsRecogPipe, so it is stopped and joined before the
        // handle is freed and zeroed.
        if (mRcg != 0) {
            stopRecognition();
            Native.sfsRecogDestroy(mRcg);
            mRcg = 0;
        }
    }

    /**
     * Configures the auxiliary data (sliding windows, etc.) of the selected
     * recognition engine object
     * 
     * @param mode
     *            the value to set
     */
    public void recogInit(RecogKeep mode) {
        // Passes the current search handle, which is 0 if no search has been created yet.
        Native.sfsRecogInit(mSfs,mRcg,mSch,mode);
    }

    /**
     * Copies sliding window content from a previous recognizer
     * 
     * @param rcg
     *            Recognizer object to copy window data from
     */
    public void recogPrepareSequential(Recognizer rcg) {
        // The source recognizer's handle is read directly. If it was never created or was
        // destroyed, 0 is passed.
        Native.sfsRecogPrepSeq(mSfs,mRcg,rcg.mRcg);
    }

    /**
     * Returns any sliding windows to default state
     */
    public void recogReset() {
        Native.sfsRecogReset(mSfs,mRcg);
    }

    /**
     * Returns the recognition result for a given recognition object.
     * 
     * @return the recognition result
     */
    public Result recogResult() {
        return Native.sfsRecogResult(mSfs,mRcg);
    }

    /**
     * Releases the search space and recognition engine and closes the session.
     */
    public void release() {
        // Search and recognizer go first because they belong to the session. Each destroy also
        // stops the recognition thread.
        searchDestroy();
        recogDestroy();
        sessionDestroy();
    }

    /**
     * Resets the sliding window on the selected recognition engine object
     */
    public void reset() {
        recogReset();
    }

    /**
     * Runs <code>Recognizer</code> object.
     */
    public void run() {
        // Bytes per read: sampleRate * latencyMs / 1000 samples, times 2 bytes per 16-bit sample,
        // capped at RECOG_MAXBUF. For example, 16000 Hz at 10 ms gives 160 samples, or 320 bytes.
        // At 16000 Hz the cap is reached above about 2048 ms.
        int readBlocksize = Math.min((int) ((Native.sfsRecogGetSampleRate(mSfs,mRcg) * mRecogLatency) / 1000.0) * 2, RECOG_MAXBUF);

        // Keeps the source's record block in step with the block size read here.
        mAudioSource.setRecordLatency(mRecogLatency);

        // Applies to the thread executing run(), which is mRecognitionThread, not this Recognizer
        // object viewed as a Thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

        try {
            while (mRunLoop) {
                // interrupted() is the static Thread method. It tests and clears the flag of the
                // thread running this loop, which stopRecognition sets to wake a blocking read.
                if (interrupted()) {
                    break;
                }

                 ByteBuffer data = mAudioSource.read(readBlocksize);
                 // The timer starts before onAudioRead, so recogPipeTime also includes time spent
                 // in that callback.
                 long start = System.currentTimeMillis();
                 if (mOnEventListener != null) {
                 mOnEventListener.onAudioRead(this, data);

                }

                RecogState retState = Native.sfsRecogPipe(mSfs,mRcg, data, mRecogMode);
                mRecogPipeTime += System.currentTimeMillis() - start;
                // Counts bytes up to the limit. samplesProcessed later divides this by 2 bytes per
                // sample.
                mBytesProcessed += data.limit();
                // Resets the position to 0 so the state-change listener sees the block from its
                // start.
                data.rewind();
                boolean doContinue;

                // In RECOG_ONLY mode no segmentation callback is made. A false return still lets
                // this block's result check below run before the loop exits.
                if (mRecogMode != RecogMode.RECOG_ONLY
                        && mOnEventListener != null) {
                    doContinue = mOnEventListener.onSdetStateChange(this,
                            retState, data);
                    synchronized (this) {
                        mRunLoop = mRunLoop && doContinue;
                    }
                }

                // A result is fetched only for states in mFinalRecogStates and only when a
                // listener is set. Otherwise nothing reads the result.
                if (mFinalRecogStates.contains(retState)) {
                    Result result;
                    if (mOnEventListener != null) {
                        start = System.currentTimeMillis();
                        result = Native.sfsRecogResult(mSfs,mRcg);
                        // Holds only the latest fetch time, unlike mRecogPipeTime, which
                        // accumulates from startRecognition.
                        mResultTime = System.currentTimeMillis() - start;
                        if (result != null) { // If result is null, the error
                                              // state should be returned along
                                              // with any callbacks.
                            result.resultTime = mResultTime;
                            result.recogPipeTime = mRecogPipeTime;
                            // 16-bit audio: 32000 bytes processed gives 16000.0 samples.
                            result.samplesProcessed = mBytesProcessed / 2.0;
                        }
                        // The listener is called even when result is null and must handle that.
                        doContinue = mOnEventListener.onRecognizerResult(this,
                                result);

                        synchronized (this) {
                            mRunLoop = mRunLoop && doContinue;
                        }
                    }
                }
            }
            // clears the interrupt flag
            if (interrupted()) {
            }
        } catch (InterruptedException ie) {
        }
    }


     /**
     * Save audio data to a standard PCM WAV file
     * 
     * @param samples recogizer audio input
     * @param srate the sampling rate of the audio data
     * @param nsamples the number of samples to save
     * @param path the file path
     */
    public void saveAudio(ByteBuffer samples, long srate, long nsamples, String path)
    {
    	Native.sfsWaveSaveToFile(mSfs,path, srate, nsamples, samples);
    }
    
    /**
     * Save audio data to a standard PCM WAV file
     * 
     * @param samples recogizer audio input
     * @param nsamples the number of samples to save
     * @param path the file path
     */
    public void saveAudio(ByteBuffer samples, long nsamples, String path)
    {
    	// The sample rate comes from the recognizer, so recogCreate must have been called first.
    	Native.sfsWaveSaveToFile(mSfs,path, Native.sfsRecogGetSampleRate(mSfs,mRcg), nsamples, samples);
    }

    /**
     * Save audio data to a standard PCM WAV file
     * 
     * @param samples recogizer audio input
     * @param path the file path
     */
    public void saveAudio(ByteBuffer samples, String path)
    {
    	// The sample count is the buffer's capacity, not its limit or remaining bytes, at 2 bytes
    	// per sample. For example, a 3200-byte buffer saves 1600 samples.
    	Native.sfsWaveSaveToFile(mSfs,path, Native.sfsRecogGetSampleRate(mSfs,mRcg), samples.capacity()/2, samples);

    }
    
    /**
     * Gets a configuration value from the search object.
     * 
     * @param key
     *            the key to configure
     * @return the configuration value
     **/
    public double searchConfigure(SearchKey key) {
        return Native.sfsSearchConfigure(mSfs,mRcg,mSch,key);
    }

    /**
     * 
     * @param key
     *            the key to configure
     * @param value
     *            a value to set
     **/
    public void searchConfigure(SearchKey key, double value) {
        Native.sfsSearchConfigure(mSfs,mRcg,mSch,key, value);
    }

    /**
     * 
     * @param key
     *            the key to configure
     * @param value
     *            a boolean value to set
     **/
    public void searchConfigure(SearchKey key, boolean value) {
        // The native call takes numbers only, so true maps to 1 and false to 0.
        Native.sfsSearchConfigure(mSfs,mRcg,mSch,key, value?1:0);
    }

    /**
     * Creates the search object from a stream.
     * 
     * @param stream
     *            stream containing an fsg or binary fst to load
     * @param nbest
     *            maximum number of allowed outputs per grammar
     **/
    public void searchCreate(InputStream stream, int nbest) {
        searchDestroy();

        // Built against the current recognizer handle, so create the recognizer before the search.
        mSch = Native.sfsSearchCreateFromStream(mSfs,mRcg,stream, nbest);
    }

    /**
     * Creates the search object from a file.
     * 
     * @param filename
     *            fsg grammer file to create a semantic search from
     * @param nbest
     *            maximum number of allowed outputs per grammar
     **/
    public void searchCreate(String filename, int nbest) {
        searchDestroy();

        mSch = Native.sfsSearchCreateFromFile(mSfs,mRcg,filename, nbest);
    }

    /**
     * Creates and compile a mixed ``.fst`` / ``.grm`` search.
     * 
     * @param grammar
     *            fsg grm to build
     * @param lexicon
     *            lexicon name
     **/
    public void searchCreate(String grammar, String lexicon) {
        searchDestroy();
        mSch = Native.sfsSearchCreateFstFromGrammar(mSfs,mRcg,grammar, lexicon);
    }

    /**
     * Save an FSG search to disk.
     * 
     * @param filename
     *            the name of the file to save
     **/
    public void searchSave(String filename) {
        Native.sfsSearchSaveToFile(mSfs,mSch,filename);
    }

    /**
     * Destroys the search object.
     * 
     * @see #searchCreate(String, int)
     */
    public void searchDestroy() {
        if (mSch != 0) {
            // Stops and joins the thread before freeing the handle that recogInit and search calls
            // refer to.
            stopRecognition();
            Native.sfsSearchDestroy(mSch);
            mSch = 0;
        }
    }

    /**
     * Adds an element to a slot in the semantic object.
     * 
     * @param className
     *            the class name
     * @param cls
     *            the recognizer to set to the class
     **/
    public void searchAddClass(String className, Recognizer cls) {
        // cls must already have a search loaded (see hasSearch), since its search handle is passed
        // as the class content.
        Native.sfsSearchAddClass(mSfs,mSch,className,cls.mSch);
    }

    /**
     * Update a slot in a semantic search object.
     * 
     * @param className
     *            the class name
     * @param cls
     *            the object to set the class to
     **/
    public void searchSetClass(String className, Recognizer cls) {
        Native.sfsSearchSetClass(mSfs,mSch,className,cls.mSch);
    }

    /**
     * Updates all slots in a semantic object.
     * 
     **/
    public void searchUpdateClasses() {
        Native.sfsSearchUpdateClasses(mSfs,mSch);
    }

    /**
     * Sets the audio source.
     * 
     * @param audioSource
     *            the audio source used to provide audio data
     */
    public void setAudioSource(AudioSource audioSource) {
        mAudioSource = audioSource;
    }

    /**
     * Sets the listener used to receive recognizer events.
     * 
     * @param listener
     *            he listener to invoke
     */
    public void setOnEventListener(OnEventListener listener) {
        mOnEventListener = listener;
    }

    /**
     * Sets the length of speech data, in milliseconds, to be provide to the
     * recognizer.
     * <p>
     * Larger values provide more acoustic evidence to the recognizer for its
     * evaluation.
     * </p>
     * 
     * @param latency
     *            the new latency value in millisecond
     */
    public void setRecognitionLatency(double latency) {
        mRecogLatency = latency;
    }

    /**
     * Sets the recognition mode for the recognizer.
     * <p>
     * Recognition modes for a recognizer are: SDET_ONLY, RECOG_ONLY,
     * SDET_RECOG. SDET_ONLY mode performs only speech segmentation and ignores
     * all recognition results. RECOG_ONLY mode performs only speech recognition
     * results. All recognition results are returned regardless of how they are
     * marked by the segmentation engine. For most applications, the SDET_RECOG
     * mode is appropriate. The default mode is SDET_RECOG.
     * </p>
     * 
     * @param mode
     *            the mode to set
     */
    public void setRecognitionMode(RecogMode mode) {
        mRecogMode = mode;
    }

    /**
     * Initialize an recognizer object and start its thread.
     */
    public void startRecognition() {
        // Only one recognition thread at a time. Calling this while the thread is alive does
        // nothing and does not reset the counters.
        if (mRecognitionThread == null || !mRecognitionThread.isAlive()) {
            mRecognitionThread = new Thread(this, getClass().getName());
            // Set before start() so the new thread does not see false and exit on its first check.
            mRunLoop = true;

            // Per-run statistics reported in each Result start from zero for every new thread.
            mRecogPipeTime = 0;
            mResultTime = 0;
            mBytesProcessed = 0;

            mRecognitionThread.start();
        }
    }

    /**
     * Stop an recognizer object and its execution thread.
     * 
     * @param waitForThread
     *            set to true to block until the recognizer finishes in-progress
     *            recognition.
     */
    public void stopRecognition(Boolean waitForThread) {
        // waitForThread is a boxed Boolean, so passing null throws NullPointerException when it is
        // unboxed below.
        if (mRecognitionThread != null && mRecognitionThread.isAlive()) {
            synchronized (this) {
                mRunLoop = false;
            }
            // Interrupting wakes a read blocked in the audio source. Clearing the flag alone would
            // only be noticed after the next block arrives.
            mRecognitionThread.interrupt();

            if (waitForThread) {
                // An interrupt of the caller does not end the wait, since the handles may be
                // destroyed next; the caller keeps its interrupted status.
                boolean interrupted = false;
                while (mRecognitionThread.isAlive()) {
                    try {
                        mRecognitionThread.join();
                    } catch (InterruptedException ie) {
                        interrupted = true;
                    }
                }
                if (interrupted)
                    Thread.currentThread().interrupt();
            }
            // When not waiting, the reference is dropped even though the old thread may still be
            // finishing its current block.
            mRecognitionThread = null;
        }
    }

    /**
     * Stops a recognizer object and its execution thread.
     * <p>
     * This method blocks until recognition is stopped.
     * </p>
     */
    public void stopRecognition() {
        stopRecognition(true);
    }
    
    /**
     * Only release() calls this, after search and recognizer handles are gone.
     */
    private void sessionDestroy() {
        if (mSfs != 0) {
            Native.sfsSessionDestroy(mSfs);
            mSfs = 0;
        }
    }

    /**
     * Closes a stream that a load method was handed. A close failure is rethrown unchecked.
     */
    static void closeStream(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public String expandGrammar(String gra) {
    	// Expands the grammar against the current recognizer with the fixed word "phrase".
    	return Native.sfsPronunExpand(mSfs,mRcg,0,"phrase",gra);
    }
    
    /**
     * 
     * @return true if there is a search object loaded
     */
    public boolean hasSearch() {
        return mSch != 0;
    }
}
