package com.belsatia.fluentsdklibrary;

import java.io.InputStream;

/**
 * The GrammarRecognizer class controls the the Fluent speech recognizer, network weights, search
 * functions, and grammar models. GrammarRecognizer is the primary class for building a variety of
 * uses cases, from small and large vocabulary speech recognition, to continuously-running voice
 * conversation systems.
 */
public class GrammarRecognizer extends Recognizer {
    /**
     * Hypothesis count used when loadSearch is called without an explicit nbest.
     */
    static final int RECOG_NBEST = 1;

    /**
     * Zero means no pronunciation network is loaded. pronunDestroy tests for it, and createSearch
     * passes it through unchanged.
     */
    long mPrn = 0;

    /**
     * Creates a GrammarRecognizer from an input stream and defers loading the search until
     * requested by the application.
     * @param nnetStream Neural network weights input stream.
     */
    public GrammarRecognizer(InputStream nnetStream) {
        loadRecog(nnetStream);
    }

    /**
     * Creates a GrammarRecognizer from a Java InputStream and wraps an AudioSource.
     * @param nnetStream Neural network weights input stream.
     * @param audioSource Instance of an AudioSource derived object.
     */
    public GrammarRecognizer(InputStream nnetStream, AudioSource audioSource) {
        super(audioSource);
        loadRecog(nnetStream);
    }

    /**
     * Creates a GrammarRecognizer from a raw grammar stream or word list string and defers loading
     * the engine until requested by the application.
     * @param nnetStream Neural network weights input stream.
     * @param grammar Grammar definition string.
     * @param lexicon Optional lexicon, which may enumerate more words than are contained in the input grammar.
     */
    public GrammarRecognizer(InputStream nnetStream, String grammar, String lexicon) {
        // Weights must load before the search, because loadRecog destroys any existing search and
        // a search created first would be lost.
        loadRecog(nnetStream);
        searchCreate(grammar, lexicon);
    }

    /**
     * Creates a GrammarRecognizer from a neural network weights file and defers loading the search
     * and grammar until requested by the application.
     * @param nnetFile Neural network weights filename.
     */
    public GrammarRecognizer(String nnetFile) {
        loadRecog(nnetFile);
    }

    /**
     * Creates a GrammarRecognizer from a neural network weights file and defers loading the search
     * and grammar until requested by the application. GrammarRecognizer wraps the passed in
     * AudioSource.
     * @param nnetFile Neural network weights filename.
     * @param audioSource Instance of an AudioSource derived object.
     */
    public GrammarRecognizer(String nnetFile, AudioSource audioSource) {
        super(audioSource);
        loadRecog(nnetFile);
    }

    /**
     * Creates a GrammarRecognizer from a raw grammar stream or word list string and defers loading
     * the engine until requested by the application.
     * @param grammar Grammar definition string.
     * @param lexicon Optional lexicon, which may enumerate more words than are contained in the input grammar.
     */
    public GrammarRecognizer(String grammar, String lexicon) {
        searchCreate(grammar, lexicon);
    }

    /**
     * Creates a GrammarRecognizer from a neural network weights file and search network and
     * defers loading the grammar until requested by the application. This is useful for embedded
     * connected recognition which uses the search to tie together sub-models of whole-word matches.
     * GrammarRecognizer wraps the passed in AudioSource.
     * @param nnetFile Neural network weights filename.
     * @param searchFile Search network filename.
     * @param nbest The number of hypotheses to generate.
     * @param audioSource Instance of an AudioSource derived object.
     */
    public GrammarRecognizer(String nnetFile,
                             String searchFile,
                             int nbest,
                             AudioSource audioSource) {
        super(audioSource);
        loadRecog(nnetFile);
        // Search after weights, for the same reason: loadRecog destroys the current search.
        loadSearch(searchFile, nbest);
    }

    /**
     * Creates a GrammarRecognizer from a neural network weights file and search network and defers
     * loading the grammar until requested by the application. This is useful for embedded connected
     * recognition which uses the search to tie together sub-models of whole-word matches.
     * GrammarRecognizer wraps the passed in AudioSource.
     * @param nnetFile Neural network weights filename.
     * @param searchFile Search network filename.
     * @param audioSource Instance of an AudioSource derived object.
     */
    public GrammarRecognizer(String nnetFile,
                             String searchFile,
                             AudioSource audioSource) {
        super(audioSource);
        loadRecog(nnetFile);
        loadSearch(searchFile);
    }

    /**
     * Creates a GrammarRecognizer from a neural network weights file and a raw grammar or word
     * list string.
     * @param nnetFile Neural network weights filename.
     * @param grammar Grammar definition string.
     * @param lexicon Optional lexicon, which may enumerate more words than are contained in the input grammar.
     */
    public GrammarRecognizer(String nnetFile, String grammar, String lexicon) {
        loadRecog(nnetFile);
        searchCreate(grammar, lexicon);
    }

    /**
     * Loads neural network recognition weights from an input stream, which may in turn by created by
     * an asset, raw resource ID, or URL connection. This method is used to simplify recognizer
     * loading from an Android app, without the need to manually decompress or copy files. Any
     * existing search network is destroyed.
     * @param nnetStream Neural network weights input stream.
     */
    public void loadRecog(InputStream nnetStream) {
        // Recognition stops before the recognizer is recreated. The search is destroyed afterwards
        // because searches are built against a recognizer handle.
        stopRecognition();
        // USE_SDET here pairs with the SDET_RECOG mode set in configureSearch.
        try {
            recogCreate(nnetStream, RECOG_MAXBUF, RECOG_BACKOFF, RecogSdet.USE_SDET);
        } finally {
            // This method closes the caller's stream, also when creation fails. A close failure is
            // rethrown unchecked after the recognizer was created but before the old search is
            // destroyed.
            closeStream(nnetStream);
        }
        // A search loaded earlier does not survive new weights and must be loaded again.
        searchDestroy();
    }

    /**
     * Loads neural network weights from a model file and destroys any existing search network.
     * @param nnetFile Neural network weights filename.
     */
    public void loadRecog(String nnetFile) {
        stopRecognition();
        recogCreate(nnetFile, RECOG_MAXBUF, RECOG_BACKOFF, RecogSdet.USE_SDET);
        searchDestroy();
    }

    /**
     * Loads a search network from a raw input stream, which may in turn by created by an asset,
     * raw resource ID, or URL connection. This method is used to simplify recognizer loading from
     * an Android app, without the need to manually decompress or copy files.
     * @param searchStream Search network input stream.
     */
    public void loadSearch(InputStream searchStream) {
        loadSearch(searchStream, RECOG_NBEST);
    }

    /**
     * Loads a search network from a raw input stream, which may in turn by created by an asset,
     * raw resource ID, or URL connection. This method is used to simplify recognizer loading from
     * an Android app, without the need to manually decompress or copy files.
     * @param searchStream Search network input stream.
     * @param nbest The number of hypotheses to generate.
     */
    public void loadSearch(InputStream searchStream, int nbest) {
        // If closing the stream fails, the search already exists but configureSearch is skipped,
        // so the recognizer is not initialized for it.
        try {
            searchCreate(searchStream, nbest);
        } finally {
            closeStream(searchStream);
        }
        configureSearch();
    }

    /**
     * Loads a search network from a file.
     * @param searchFile Search network or word list filename.
     */
    public void loadSearch(String searchFile) {
        loadSearch(searchFile, RECOG_NBEST);
    }

    /**
     * Loads a search network from a file.
     * @param searchFile Search network or word list filename.
     * @param nbest The number of hypotheses to generate.
     */
    public void loadSearch(String searchFile, int nbest) {
        searchCreate(searchFile, nbest);
        configureSearch();
    }

    /**
     * Loads a pronunciation network and dictionary from a model file. This creates a single instance
     * of the pronunciation network used throughout the recognition engagement.
     * @param pronunFile Pronunciation network or dictionary filename.
     * @param dialectIndex The 0-based index of the dialect to select.
     */
    public void loadPronun(String pronunFile, int dialectIndex) {
        // The old network is freed first. If creation throws, mPrn stays 0 rather than pointing at
        // the freed network.
        pronunDestroy();
        mPrn = Native.sfsPronunCreateFromFile(mSfs, pronunFile, dialectIndex);
    }

    /**
     * Creates the search from a grammar or list of words. This function will use the currently
     * loaded pronunciation network from loadPronun.
     * @param path File path as a string to load grammar definition.
     * @param grammar Grammar as a string to load grammar definition.
     * @param carve Carved out grammar definition string.
     * @param nbest Maximum hypothesis depth (typically 1).
     * @param prune If true, prune the search; otherwise, keep all paths.
     * @return true if the search was created; false if the native call failed.
     */
    public boolean createSearch(String path, String[] grammar, String[] carve,
                             long nbest, boolean prune) {
        // The previous search is destroyed before the attempt, so a false return leaves the old
        // search gone.
        searchDestroy();
        try {
            // mPrn may be 0 when loadPronun was never called; it is passed as is.
            mSch = Native.sfsSearchCreateFromGrammar(mSfs, mRcg, mPrn, path, grammar, carve, nbest, prune);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught, and its message is discarded; callers see only
            // false.
            return false;
        }
        configureSearch();
        return true;
    }

    /**
     * Updates the search from a grammar or list of words. This function will use the previously
     * loaded pronunciation network from loadPronun and the original search from createSearch.
     * @param inRemove Grammar definition of old strings to remove.
     * @param inAdd Grammar definition of new strings to add.
     * @param outRemove Output grammar definition of old strings removed.
     * @param outAdd Output grammar definition of new strings added.
     * @param nbest Maximum hypothesis depth (typically 1).
     * @return true if the search was created; false if the native call failed.
     */
    public boolean createSearchIncremental(String[] inRemove, String[] inAdd,
                                        String[] outRemove, String[] outAdd,
                                        long nbest) {
        try {
            // Unlike createSearch, the current search is the input here and is not destroyed
            // first. On failure mSch keeps its previous value.
            mSch = Native.sfsSearchCreateIncremental(mSfs, mRcg, mSch, mPrn,
                    inRemove, inAdd, outRemove, outAdd, nbest);
        } catch (RuntimeException e) {
            return false;
        }
        // The recognizer is re-initialized and reset for the returned search handle.
        configureSearch();
        return true;
    }

    /**
     * Synthesize word pronunciation from characters using the morphological analyzer.
     * @param word Word as a string to generate pronunciation.
     * @param n Number of alternate pronunciations to generate (minimum of 1).
     * @param phone Phone set as a string.
     * @param pos Part-of-speech constraint as a enumeration code.
     * @return Pronunciation as a string for the specified word.
     */
    public String computePronun(String word, int n, String phone, Pronunciation.PronunPos pos) {
        // The phone argument is passed into the native parameter named context.
        // Pronunciation.compute passes an empty string there.
        return Native.sfsPronunCompute(mSfs, mPrn, word, n, phone, pos);
    }

    /**
     * Normalize input text using the loaded pronunciation network.
     * @param text Text as string to normalize.
     * @param n Condition code passed to the normalizer.
     * @return Normalized text as a string.
     */
    public String textNormalize(String text, int n) {
        return Native.sfsTextNormalize(mSfs, mPrn, text, n);
    }

    /**
     * Initializes and resets the recognizer for the current search, if one is loaded.
     */
    private void configureSearch() {
        // Does nothing when no search is loaded. When one is, it runs init, mode and reset in that
        // order.
        if (mSch != 0) {
            recogInit(RecogKeep.WAVE_WORD_PHONEME);
            // SDET_RECOG matches the USE_SDET recognizer created in loadRecog.
            setRecognitionMode(RecogMode.SDET_RECOG);
            recogReset();
        }
    }

    /**
     * Releases the pronunciation network, then the search, the recognizer and the session.
     */
    @Override
    public void release() {
        pronunDestroy();
        super.release();
    }

    /**
     * Internal pronunciation network cleanup.
     */
    private void pronunDestroy() {
        // The zero check and the reset to 0 make repeated calls free the network only once.
        if (mPrn != 0) {
            Native.sfsPronunDestroy(mPrn);
            mPrn = 0;
        }
    }
}
