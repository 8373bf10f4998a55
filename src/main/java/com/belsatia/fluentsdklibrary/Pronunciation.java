package com.belsatia.fluentsdklibrary;

/**
 * The Pronunciation class computes, looks up and normalizes word pronunciations using a
 * pronunciation network and dictionary, optionally together with neural network weights.
 */
public class Pronunciation extends Recognizer {
    /**
     * Number of alternate pronunciations requested by lexicon and lookup.
     */
    private final int ALTERNATES = 10;

    /**
     * Zero means no pronunciation network is loaded; pronunDestroy tests for it.
     */
    protected long mPrn = 0;

    /**
     * Configuration options for controlling implied pronunciation or rewrite behavior.
     */
    public enum PronunKey {
        REWRITE,   /**< pronunciation rewrite; treat as: "<a|b=i|j;i|g>" --> ["a i", "a j", "b i", "b j"] */
        OPTIONAL,  /**< optional phoneme; e.g., "dh ax" --> ["dh ax", "ax"] */
        IGNORE     /**< ignore phoneme; this option is used internally for pronunciation rewriting */
    };

    /**
     * Pronunciation positional selection code. Each part-of-speech selection will retrieve the
     * corresponding pronunciation for heteronyms.
     */
    public enum PronunPos {
        ADJECTIVE,
        ADVERB,
        CONJUNCTION,
        DETERMINENT,
        INTERJECTION,
        NOUN,
        PREPOSITION,
        PRONOUN,
        VERB,
        UNKNOWN
    };

    /**
     * Constructs a Pronunciation object from a pronunciation network or dictionary file using the
     * first dialect.
     * @param pronunFile Pronunciation network or dictionary filename.
     */
    public Pronunciation(String pronunFile) {
        // Selects dialect index 0.
        loadPronun(pronunFile,0);
    }

    /**
     * Constructs a Pronunciation object from a pronunciation network or dictionary file.
     * @param pronunFile Pronunciation network or dictionary filename.
     * @param dialectIndex The 0-based index of the dialect to select.
     */
    public Pronunciation(String pronunFile, int dialectIndex) {
        loadPronun(pronunFile, dialectIndex);
    }

    /**
     * Creates a pronunciation dictionary from a pronunciation file together with a neural network
     * weights file.
     * @param pronunFile Pronunciation network or dictionary filename.
     * @param dialectIndex The 0-based index of the dialect to select.
     * @param nnetFile Neural network weights filename.
     */
    public Pronunciation(String pronunFile, int dialectIndex, String nnetFile) {
        // Only this constructor loads weights. lexicon passes mRcg to the native expander.
        loadRecog(nnetFile);
        loadPronun(pronunFile, dialectIndex);
    }

    /**
     * Synthesize word pronunciation from characters using the morphological analyzer.
     * @param word Word as a string to generate pronunciation.
     * @param n Number of alternate pronunciations to generate (minimum of 1).
     * @param pos Part-of-speech constraint as a enumeration code.
     * @return Pronunciation as a string for the specified word.
     */
    public String compute(String word, int n, PronunPos pos) {
        // An empty context string is passed for the phone set.
        return Native.sfsPronunCompute(mSfs, mPrn, word, n, "", pos);
    }

    /**
     * Explicitly configures optional pronunciation rewriting behaviors.
     * @param key Configuration key as enumeration.
     * @param value Configuration values as string.
     */
    public void configure(PronunKey key, String value) {
        // A null file is passed, so only the key and value are applied.
        Native.sfsPronunConfigSet(mSfs, mPrn, null, key, value);
    }

    /**
     * Copies an existing lexicon and appends the expanded pronunciation of each word specified by
     * the words list to the end. Each word is normalized and its pronunciation computed by the
     * pronunciation morphological analyzer.
     * @param lexicon Input language dictionary to copy and append.
     * @param words Word or words list to compute pronunciation and append.
     * @param n Condition code passed to the normalizer.
     * @return Pronunciation dictionary as a string.
     */
    public String lexicon(String lexicon, String[] words, int n) {
        // An empty words array returns the input lexicon unchanged. Each expansion is appended
        // directly, with no separator added here.
        StringBuilder lex = new StringBuilder(lexicon);
        for(String w : words){
            // Each word is normalized before its pronunciation is computed, so alternates are
            // produced for the normalized form.
            String norm = normalize(w, n);
            String pronun = compute(norm, ALTERNATES, PronunPos.UNKNOWN);
            lex.append(Native.sfsPronunExpand(mSfs, mRcg, mPrn, norm, pronun));
        }
        return lex.toString();
    }

    /**
     * Copies an existing lexicon and appends the expanded pronunciation of each whitespace
     * separated word to the end.
     * @param lexicon Input language dictionary to copy and append.
     * @param word Word or words list to compute pronunciation and append.
     * @param n Condition code passed to the normalizer.
     * @return Pronunciation dictionary as a string.
     */
    public String lexicon(String lexicon, String word, int n) {
        // Splits on any whitespace run, tabs and newlines included, unlike the space-only split in
        // DocumentDatabase.
        String[] words = word.split("\\s+");
        return lexicon(lexicon, words, n);
    }

    /**
     * Loads a recognizer from a compiled neural network weights file.
     * @param nnetFile Neural network weights filename.
     */
    public void loadRecog(String nnetFile) {
        // Unlike the recognizer subclasses, this neither stops recognition nor destroys a search.
        recogCreate(nnetFile, RECOG_MAXBUF, RECOG_BACKOFF, RecogSdet.NO_SDET);
    }

    /**
     * Looks up alternate pronunciations for a given word. Normalizes input and computes its
     * pronunciations.
     * @param word Word as a string to generate pronunciation.
     * @param n Condition code passed to the normalizer.
     * @return Pronunciation as a string.
     */
    public String lookup(String word, int n) {
        return compute(normalize(word, n), ALTERNATES, PronunPos.UNKNOWN);
    }

    /**
     * Normalize input text using the loaded pronunciation network.
     * @param text Text as string to normalize.
     * @param n Condition code passed to the normalizer.
     * @return Normalized text as a string.
     */
    public String normalize(String text, int n) {
        return Native.sfsTextNormalize(mSfs, mPrn, text, n);
    }

    /**
     * Explicitly unloads all recognizer and pronunciation resources. Calling any other functions
     * after release is undefined and may result in error.
     */
    @Override
    public void release() {
        // The base resources are released first, then the pronunciation network.
        super.release();
        pronunDestroy();
    }

    /**
     * Process a grammar or script of allowed words in order to build a word list.
     * @param grammar Search grammar path or script as a string.
     * @return Word list interpreted from the input grammar.
     */
    public String[] wordsFromGrammar(String grammar) {
        // Uses only the session; the loaded pronunciation network plays no part.
        return Native.sfsSearchWordsFromGrammar(mSfs, grammar);
    }

    /**
     * Loads a single instance of the pronunciation network, destroying any previously loaded one.
     * @param pronunFile Pronunciation network or dictionary filename.
     * @param dialectIndex The 0-based index of the dialect to select.
     */
    private void loadPronun(String pronunFile, int dialectIndex) {
        // Frees any earlier network first. If creation throws, mPrn is left at 0.
        pronunDestroy();
        mPrn = Native.sfsPronunCreateFromFile(mSfs, pronunFile, dialectIndex);
    }

    /**
     * Internal pronunciation network cleanup.
     */
    private void pronunDestroy() {
        if(mPrn != 0) {
            Native.sfsPronunDestroy(mPrn);
            mPrn = 0;
        }
    }
}
