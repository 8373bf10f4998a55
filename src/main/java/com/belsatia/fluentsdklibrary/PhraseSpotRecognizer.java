package com.belsatia.fluentsdklibrary;

import java.io.InputStream;

/**
 * The PhraseSpotRecognizer class controls the Fluent speech recognizer, network weights, search
 * functions, and grammar models. PhraseSpotRecognizer is designed to listen in a continuous manner
 * and detects whether user spoke a single word or phrase of interest while the audio stream is
 * receiving non-speech.
 */
public class PhraseSpotRecognizer extends Recognizer {
    static final double PSPOT_LONGPEN = 0.0;
    /**
     * Applied as the DELAY setting every time a search is loaded, in configureSearch.
     */
    static final double PSPOT_DELAY   = 0.0;
    static final int    RECOG_NBEST   = 1;
    public static final double DELAY_ASAP    = 65534;

    /**
     * Creates a PhraseSpotRecognizer a neural network weights input stream and builds the
     * phraseSpot search network at a later time.
     * @param nnetStream Neural network weights input stream.
     */
    public PhraseSpotRecognizer(InputStream nnetStream, AudioSource audioSource) {
        super(audioSource);
        loadRecog(nnetStream);
    }

    /**
     * Constructs a PhraseSpotRecognizer object given a compiled neural network weights file and
     * deferring the building of a phraseSpot network until a search is loaded.
     * @param nnetFile Neural network weights filename.
     */
    public PhraseSpotRecognizer(String nnetFile, AudioSource audioSource) {
        super(audioSource);
        loadRecog(nnetFile);
    }

    /**
     * Loads recognizer from a neural network weights stream and destroys any existing search network.
     * @param nnetStream Neural network weights input stream.
     */
    public void loadRecog(InputStream nnetStream) {
        stopRecognition();
        // NO_SDET here pairs with the RECOG_ONLY mode set in configureSearch.
        recogCreate(nnetStream, RECOG_MAXBUF, RECOG_BACKOFF, RecogSdet.NO_SDET);
        // This method closes the caller's stream. A close failure is rethrown unchecked before the
        // old search is destroyed.
        closeStream(nnetStream);
        // New weights discard the current search, so loadSearch must be called again afterwards.
        searchDestroy();
    }

    /**
     * Loads a recognizer from a compiled neural network weights file and destroys any existing search
     * network.
     * @param nnetFile Neural network weights filename.
     */
    public void loadRecog(String nnetFile) {
        stopRecognition();
        recogCreate(nnetFile, RECOG_MAXBUF, RECOG_BACKOFF, RecogSdet.NO_SDET);
        searchDestroy();
    }

    /**
     * Loads a phraseSpot search network from a raw input stream, which may in turn by created by
     * an asset, raw resource ID, or URL connection. This method is used to simplify recognizer
     * loading from an Android app, without the need to manually decompress or copy files.
     * @param searchStream Search network input stream.
     */
    public void loadSearch(InputStream searchStream) {
        // phraseSpot searches always use a single hypothesis.
        searchCreate(searchStream, RECOG_NBEST);
        closeStream(searchStream);
        configureSearch();
    }

    /**
     * Loads a previously saved phraseSpot network.
     * @param searchFile Search network filename.
     */
    public void loadSearch(String searchFile) {
        searchCreate(searchFile, RECOG_NBEST);
        configureSearch();
    }

    /**
     * Internal phraseSpot search configuration after the recognition network is loaded.
     * @param key Configuration key as enumeration.
     * @return Search-specific status code.
     */
    public double phraseSpotConfigure(PhrasespotKey key) {
        return Native.sfsPhrasespotConfigure(mSfs, mRcg, mSch, key);
    }

    /**
     * Internal phraseSpot search configuration after the recognition network is loaded.
     * @param key Configuration key as enumeration.
     * @param value Configuration value as double-precision floating point number.
     */
    public void phraseSpotConfigure(PhrasespotKey key, double value) {
        Native.sfsPhrasespotConfigure(mSfs, mRcg, mSch, key, value);
    }

    /**
     * Internal phraseSpot search configuration after the recognition network is loaded.
     * @param key Configuration key as enumeration.
     * @param value Configuration value as boolean, passed as 1 or 0.
     */
    public void phraseSpotConfigure(PhrasespotKey key, boolean value) {
        // The boolean is sent as 1.0 for true or 0.0 for false.
        Native.sfsPhrasespotConfigure(mSfs, mRcg, mSch, key, value ? 1 : 0);
    }

    /**
     * Internal phraseSpot search configuration after the recognition network is loaded.
     */
    private void configureSearch() {
        // DELAY is set while mSch is known to be nonzero, then init, mode and reset run in that
        // order.
        if (mSch != 0) {
            phraseSpotConfigure(PhrasespotKey.DELAY, PSPOT_DELAY);
            recogInit(RecogKeep.WAVE_WORD_PHONEME);
            setRecognitionMode(RecogMode.RECOG_ONLY);
            recogReset();
        }
    }
}
