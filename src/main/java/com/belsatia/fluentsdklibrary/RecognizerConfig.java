/*
 * Parses an XML recognizer configuration into a flat list of Recog entries, each naming a
 * phrase-spotting model file along with the phrases and searches declared inside it. parse opens a
 * pull parser over a stream or an asset, and processStream walks the elements. The read methods
 * each require the parser to be on their start tag and leave it on the matching end tag. Tags
 * build up as prefixes joined by "_", and file paths build up from base attributes and include
 * directories. Include elements create a new RecognizerConfig that shares the same AssetCache, and
 * its results are merged into the list.
 */
package com.belsatia.fluentsdklibrary;

import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@SuppressWarnings("unused")
public class RecognizerConfig {
    /**
     * Joins a parent tag to a child tag. For example, recognizer tag "a" and phrasespot tag "b"
     * give "a_b", and phrase tag "c" under that phrasespot gives "a_b_c".
     */
    static final private String TAG_SEPARATOR = "_";

    public enum RecogType {
        PHRASESPOT, GRAMMAR
    };

    public class Phrase {
        public final String tag;
        public final String key;
        public final String trigger;

        Phrase(String tag, String key, String trigger) {
            this.tag = tag;
            this.key = key;
            this.trigger = trigger;
        }
    };

    public class Search {
        public final String tag;
        public final String name;
        public final String file;

        Search(String tag, String name, String file) {
            this.tag = tag;
            this.name = name;
            this.file = file;
        }
    };

    /**
     * One phrasespot model: its prefixed tag, name, resolved file path, and the phrases and
     * searches read from its element. The shown parser only creates PHRASESPOT entries.
     */
    public class Recog {
        public final RecogType type;
        public final String tag;
        public final String name;
        public final String file;
        public List<Phrase> phrase;
        public List<Search> search;

        Recog(RecogType type, String tag, String name, String file) {
            phrase = new ArrayList<Phrase>();
            search = new ArrayList<Search>();

            this.type = type;
            this.tag = tag;
            this.name = name;
            this.file = file;
        }

        public void addPhrase(Phrase p) {
            phrase.add(p);
        }

        public void addSearch(Search s) {
            search.add(s);
        }
    };

    static final private String RECOGNIZER = "recognizer";
    static final private String PHRASESPOT = "phrasespot";
    static final private String SEARCH = "search";
    static final private String INCLUDE = "include";
    static final private String PHRASE = "phrase";
    static final private String PREFIX = "sensory";
    static final private String A_FILE = "file";
    static final private String A_GLOB = "glob";
    static final private String A_NAME = "name";
    static final private String A_TAG = "tag";
    static final private String A_KEY = "key";
    static final private String A_TRIGGER = "trigger";
    static final private String A_BASE = "base";
    static final private String TAG = "RecognizerConfigParser";
    static final private boolean SDEBUG = false;

    /**
     * Namespace used for every attribute lookup. It is set when each recognizer or phrasespot
     * element is entered, before any of its attributes or children are read.
     */
    String mNamespace;
    XmlPullParser mParser;
    String mRootPath;
    String mRootTag;
    AssetCache mAssets;

    /**
     * tagPrefix is prepended to every tag and pathPrefix to every file found; readInclude passes
     * its accumulated prefixes through here.
     */
    public RecognizerConfig(AssetCache assets, String tagPrefix,
            String pathPrefix) {
        mRootPath = "";
        mRootTag = "";
        mAssets = assets;
        mRootTag = tagPrefix;
        mRootPath = pathPrefix;
    }

    public RecognizerConfig(AssetCache assets) {
        mRootPath = "";
        mRootTag = "";
        mAssets = assets;
    }

    /**
     * The stream is closed and the parser dropped in the finally block, whether parsing returns or
     * throws.
     */
    public List<Recog> parse(InputStream in) throws XmlPullParserException,
            IOException {
        try {
            mParser = Xml.newPullParser();
            mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            mParser.setInput(in, null);
            return processStream();
        } finally {
            in.close();
            mParser.setInput(null);
            mParser = null;
        }

    }

    /**
     * in stays null if creating the parser or opening the asset throws, so the close is guarded.
     */
    public List<Recog> parse(String assetName) throws XmlPullParserException,
            IOException {
        InputStream in = null;
        try {
            mParser = Xml.newPullParser();
            mParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            in = mAssets.getStream(assetName);
            mParser.setInput(in, null);
            return processStream();
        } finally {
            if (in != null)
                in.close();
            mParser.setInput(null);
            mParser = null;
        }
    }

    /**
     * Keeps the trailing separator so the result can be prefixed directly. For example,
     * "models/a.xml" gives "models/", while "a.xml" (p = -1) or "/a.xml" (p = 0) give "".
     */
    private String dirname(String path) {
        int p = path.lastIndexOf(File.separator);
        return p <= 0 ? "" : path.substring(0, p + 1);
    }

    /**
     * Returns the default v when the attribute is absent, otherwise the value with postfix
     * appended. Called with File.separator, base "en" becomes "en/".
     */
    private String getOptionalAttributeValue(String name, String postfix,
            String v) throws XmlPullParserException, IOException {
        String r = mParser.getAttributeValue(mNamespace, name);

        if (r == null)
            r = v;
        else
            r += postfix;

        return r;
    }

    /**
     * An attribute that is present but empty is accepted; only an absent one throws, reporting the
     * line and element name.
     */
    private String getRequiredAttributeValue(String name)
            throws XmlPullParserException, IOException {
        String v = mParser.getAttributeValue(mNamespace, name);
        if (v == null)
            throw new XmlPullParserException("line "
                    + mParser.getLineNumber() + ": <" + mParser.getName()
                    + "> attribute \"" + PREFIX + ":" + name + "\" is required");
        return v;
    }

    /**
     * Any other element is skipped with its whole subtree, so recognizer or phrasespot elements
     * nested inside an unknown element are never read.
     */
    private List<Recog> processStream() throws XmlPullParserException,
            IOException {
        List<Recog> r = new ArrayList<Recog>();
        int eventType = mParser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String t = mParser.getName();

                if (t.equals(RECOGNIZER)) {
                    r.addAll(readRecognizer(mRootTag, mRootPath));
                } else if (t.equals(PHRASESPOT)) {
                    r.add(readPhraseSpot(mRootTag, mRootPath));
                } else {
                    skip();
                }
            }

            eventType = mParser.next();
        }

        return r;
    }

    private List<Recog> readInclude(String tagbase, String path) throws XmlPullParserException, IOException {
        mParser.require(XmlPullParser.START_TAG, "", INCLUDE);

        String file = getOptionalAttributeValue(A_FILE, "", "");
        String pattern = getOptionalAttributeValue(A_GLOB, "", "");

        // XOR check: exactly one of file or glob must be non-empty. Having both or neither throws.
        if (!(file.equals("") ^ pattern.equals(""))) {
            throw new XmlPullParserException("line " + mParser.getLineNumber()
                    + ": <" + mParser.getName() + "> requires either "
                    + PREFIX + ":" + A_FILE + " or " + PREFIX + ":" + A_GLOB
                    + " attribute");
        }

        List<String> subdirs = new ArrayList<String>();

        if (!file.equals(""))
            subdirs.add(file);
        else {
            // Each glob match is treated as an asset name to parse.
            for (String dir : mAssets.glob(pattern))
                subdirs.add(dir);
        }

        List<Recog> r = new ArrayList<Recog>();

        for (String dir : subdirs) {
            // The included file's directory is appended to the current base, so relative file
            // names inside it resolve next to the included file.
            RecognizerConfig ic = new RecognizerConfig(mAssets, tagbase, path + dirname(dir));
            r.addAll(ic.parse(dir));
        }

        // Children of include carry no meaning and are skipped up to its end tag.
        while (mParser.nextTag() != XmlPullParser.END_TAG)
            skip();
        
        mParser.require(XmlPullParser.END_TAG, "", INCLUDE);

        return r;
    }

    private Phrase readPhrase(String path) throws XmlPullParserException,
            IOException {
        mParser.require(XmlPullParser.START_TAG, "", PHRASE);
        // Here path is the tag prefix, not a file path.
        String tag = path + getRequiredAttributeValue(A_TAG);
        String key = getRequiredAttributeValue(A_KEY);
        String trigger = getRequiredAttributeValue(A_TRIGGER);

        Phrase r = new Phrase(tag, key, trigger);

        while (mParser.nextTag() != XmlPullParser.END_TAG)
            skip();
        
        mParser.require(XmlPullParser.END_TAG, "", PHRASE);

        return r;
    }

    private Recog readPhraseSpot(String tagbase, String path) throws XmlPullParserException, IOException {
        mParser.require(XmlPullParser.START_TAG, "", PHRASESPOT);

        mNamespace = mParser.getNamespace(PREFIX);
        String tag = tagbase
                + getRequiredAttributeValue(A_TAG);
        String name = getRequiredAttributeValue(A_NAME);
        // Example: path "models/", base "en" and file "hs.raw" give dir "models/en/" and file
        // "models/en/hs.raw". Nested search files also resolve under dir.
        String dir = path + getOptionalAttributeValue(A_BASE, File.separator,
                "");
        String file = dir + getRequiredAttributeValue(A_FILE);

        Recog r = new Recog(RecogType.PHRASESPOT, tag, name, file);
        // An empty tag adds no prefix, so child tags never start with "_".
        String itag = tag.equals("") ? "" : tag + TAG_SEPARATOR;

        while (mParser.nextTag() != XmlPullParser.END_TAG) {
            String t = mParser.getName();

            if (t.equals(PHRASE)) {
                r.addPhrase(readPhrase(itag));
            } else if (t.equals(SEARCH)) {
                r.addSearch(readSearch(itag, dir));
            } else {
                skip();
            }
        }

        mParser.require(XmlPullParser.END_TAG, "", PHRASESPOT);

        return r;
    }

    private List<Recog> readRecognizer(String tagbase, String path) throws XmlPullParserException, IOException {
        mParser.require(XmlPullParser.START_TAG, "", RECOGNIZER);

        mNamespace = mParser.getNamespace(PREFIX);

        List<Recog> r = new ArrayList<Recog>();

        // Unlike phrasespot, a recognizer tag is optional; without one, the tagbase passes through
        // unchanged.
        String tag = tagbase + getOptionalAttributeValue(A_TAG, "", "");
        // base is empty or already ends with a separator.
        String base = path + getOptionalAttributeValue(A_BASE, File.separator, "");

        String itag = tag.equals("") ? "" : tag + TAG_SEPARATOR;

        while (mParser.nextTag() != XmlPullParser.END_TAG) {
            String t = mParser.getName();
            if (t.equals(PHRASESPOT))
                r.add(readPhraseSpot(itag, base));
            else if (t.equals(INCLUDE))
                r.addAll(readInclude(itag, base));
            else
                skip();
        }

        mParser.require(XmlPullParser.END_TAG, "", RECOGNIZER);

        return r;
    }

    private Search readSearch(String tagbase, String path) throws XmlPullParserException, IOException {
        mParser.require(XmlPullParser.START_TAG, "", SEARCH);

        String tag = tagbase
                + getRequiredAttributeValue(A_TAG);
        String name = getRequiredAttributeValue(A_NAME);
        // path is the enclosing phrasespot's resolved directory.
        String file = path + getRequiredAttributeValue(A_FILE);
        Search r = new Search(tag, name, file);

        while (mParser.nextTag() != XmlPullParser.END_TAG) {
            skip();
        }

        mParser.require(XmlPullParser.END_TAG, "", SEARCH);

        return r;
    }

    /**
     * Precondition: the parser is on a start tag. The method consumes up to and including the
     * matching end tag by counting depth. For example, on <a><b/></a>, depth goes 1, 2 at <b>, 1
     * at </b>, and 0 at </a>.
     */
    private void skip() throws XmlPullParserException, IOException {
        if (mParser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException("not in a start tag");
        }
        int depth = 1;
        while (depth != 0) {
            switch (mParser.next()) {
            case XmlPullParser.END_TAG:
                depth--;
                break;
            case XmlPullParser.START_TAG:
                depth++;
                break;
            }
        }
    }
}
