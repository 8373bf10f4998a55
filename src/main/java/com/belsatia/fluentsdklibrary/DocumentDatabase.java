package com.belsatia.fluentsdklibrary;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * The DocumentDatabase class is used to store, retrieve, and calculate the relevancy of documents or
 * text for search-like functions. This is useful for cases where the desired search may not match
 * the text exactly but have similar or phonetically matching terms. For example, DocumentDatabase
 * can search for close matches of names, places, or other words that are easily misspelled. In
 * practical use, searching for text can be re-tried with jittered or similar pronunciations
 * derived from Pronunciation.compute to overcome transcription errors or phonetic mistakes.
 */

public class DocumentDatabase {
    /**
     * Split pattern of one or more plain spaces, so "a  b" gives ["a", "b"]. Tabs and newlines are
     * not separators and stay inside a term.
     */
    private final String WHITESPACE = " +";

    /**
     * Both handles are set in the constructor and cleared by release. Every native call passes
     * them as a pair, and ddb is created from sfs, so sfs must outlive ddb.
     */
    private long sfs;
    private long ddb;

    /**
     * Document contains a document identification number (document ID) and document match score.
     */
    public static class Document {
        /**
         * Public and mutable. Instances are built by the native find call, and nothing here copies
         * or validates them.
         */
        public long doc;
        public double score;

        public Document(long id, double score) {
            this.doc = id;
            this.score = score;
        }
    }

    /**
     * Constructs a document database for storing, comparing, and mining indexed text.
     */
    public DocumentDatabase() {
        // The session comes first because database creation takes the session handle.
        sfs = Native.sfsSessionCreate();
        ddb = Native.sfsDocDbCreate(sfs);
    }

    /**
     * Adds a single document from string to the internal database.
     * @param id Document identification number as 64-bit integer.
     * @param terms Words or terms to index as a string.
     * @return DocumentDatabase object reference for chaining.
     */
    public DocumentDatabase add(long id, String terms) {
        // Only spaces separate terms here, as in every string overload in this class.
        Native.sfsDocDbAdd(sfs, ddb, id, terms.split(WHITESPACE));
        return this;
    }

    /**
     * Adds a single document from terms to the internal database.
     * @param id Document identification number as 64-bit integer.
     * @param terms Each word or term as a separate string element.
     * @return DocumentDatabase object reference for chaining.
     */
    public DocumentDatabase add(long id, String[] terms) {
        Native.sfsDocDbAdd(sfs, ddb, id, terms);
        return this;
    }

    /**
     * Adds a set of documents to the internal database in a single call.
     * @param ids Document identification numbers as array of 64-bit integers.
     * @param terms_set Terms for all documents as a 1D array.
     * @param count Count passed along with the arrays to the native database.
     * @return DocumentDatabase object reference for chaining.
     */
    public DocumentDatabase add(long ids[], String terms_set[], long count) {
        // The count is passed through unchanged and is not checked against the lengths of ids or
        // terms_set here.
        Native.sfsDocDbAdd(sfs, ddb, ids, terms_set, count);
        return this;
    }

    /**
     * Adds a set of documents from a text file to the internal database. The file should store one
     * document per line following the format: [document id number] [word1] [word2] ...
     * @param filename Filename of database index file to read.
     * @return DocumentDatabase object reference for chaining.
     * @throws IOException if error occurs with reading the index file.
     */
    public DocumentDatabase add(String filename) throws IOException {
        // readTextFile trims each line and drops blank ones, so every line reaching the loop
        // starts with its id.
        String[] lines = readTextFile(filename);

        for (String line : lines) {
            Scanner scan = new Scanner(line);
            // A line that does not start with an integer throws InputMismatchException, and the
            // rest of the file is not added.
            long id = scan.nextLong();
            // The remainder of the line after the id, without the space that follows the id,
            // becomes the term string. A line holding only an id throws NoSuchElementException here.
            String termlist = scan.nextLine().trim();
            Native.sfsDocDbAdd(sfs, ddb, id, termlist.split(WHITESPACE));
        }

        return this;
    }

    /**
     * Searches the internal database for a close or exact match of a spoken words or terms (also
     * known as a query).
     * @param terms_str Query as a string of any number of terms.
     * @return A sorted list of all close or exact matches in any order.
     */
    public Document[] find(String terms_str) {
        // Null weights means the query carries no per-term weighting.
        return Native.sfsDocDbFind(sfs, ddb, terms_str.split(WHITESPACE), null);
    }

    /**
     * Searches the internal database for a close or exact match of a spoken words or terms (also
     * known as a query).
     * @param terms Query as an array of separate terms.
     * @return A sorted list of all close or exact matches in any order.
     */
    public Document[] find(String[] terms) {
        return Native.sfsDocDbFind(sfs, ddb, terms, null);
    }

    /**
     * Searches the internal database for a close or exact match of a spoken words or terms (also
     * known as a query).
     * @param terms Query as an array of separate terms.
     * @param weights Additional weighting for each term, such as context keywords.
     * @return A sorted list of all close or exact matches in any order.
     */
    public Document[] find(String[] terms, double[] weights) {
        return Native.sfsDocDbFind(sfs, ddb, terms, weights);
    }

    /**
     * Searches the internal database for a close or exact match of a spoken words or terms (also
     * known as a query).
     * @param terms Query as an array of separate terms.
     * @param weights Additional weighting for each term, such as context keywords.
     * @return A sorted list of all close or exact matches in any order.
     */
    public Document[] find(String[] terms, Double[] weights) {
        // Boxed weights are unboxed one by one. A null array or a null element throws
        // NullPointerException before the native call.
        double[] w = new double[weights.length];
        for (int i = 0; i < weights.length; ++i)
            w[i] = weights[i];
        return Native.sfsDocDbFind(sfs, ddb, terms, w);
    }

    /**
     * Finds the best document.
     * @param terms_str Query as a string.
     * @return The document ID with the highest score. If no matches are found, the value is -1.
     */
    public long findBest(String terms_str) {
        Document[] docs = Native.sfsDocDbFind(sfs, ddb, terms_str.split(WHITESPACE), null);
        // The first element is taken as the best match, which relies on the native result being
        // ordered by score. An empty result maps to -1.
        return docs.length == 0 ? -1 : docs[0].doc;
    }

    /**
     * Gets the weighting count for each document, which grows with the number of unique terms in
     * existing documents. Each term in a query has a separate weight that is taken as the min(x,1)
     * for query terms x against all internal documents. However, a separate weight is needed when
     * determining the match scores for individual documents, which is based on that document's
     * terms. The document weight is useful for determining the maximum or expected score for a
     * document match. Document weights will be nondecreasing as the database size increases.
     * @param id Document identification name to query.
     * @return The document weight for the given document identification name.
     */
    public double length(long id) {
        return Native.sfsDocDbLength(sfs, ddb, id);
    }

    /**
     * Explicitly unloads all document database resources. This will free any memory, disk space, or
     * other resources allocated to store and compare documents. Calling any other DocumentDatabase
     * functions after release is undefined and may result in error.
     */
    public void release() {
        // Teardown runs in reverse order of creation: the database first, then the session it was
        // created from.
        Native.sfsDocDbDestroy(ddb);
        Native.sfsSessionDestroy(sfs);
        ddb = sfs = 0;
    }

    /**
     * Removes a single document from the internal database.
     * @param id The document ID to remove. If the document ID is not in the database, no action is taken.
     * @return DocumentDatabase object reference for chaining.
     */
    public DocumentDatabase remove(long id) {
        Native.sfsDocDbRemove(sfs, ddb, id);
        return this;
    }

    /**
     * Returns the number of documents in the internal database.
     * @return The number of documents in the internal database.
     */
    public long size() {
        return Native.sfsDocDbSize(sfs, ddb);
    }

    /**
     * Reads with FileReader, which uses the platform default charset. Whitespace-only lines are
     * skipped, and kept lines are trimmed.
     */
    private String[] readTextFile(String filename) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new FileReader(filename));
        List<String> lines = new ArrayList<String>();
        String line;
        while ((line=bufferedReader.readLine())!=null) {
            if (line.trim().length()>0)
                lines.add(line.trim());
        }
        bufferedReader.close();
        return lines.toArray(new String[lines.size()]);
    }
}
