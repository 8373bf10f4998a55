/*
 * Stand-in for libfssdk, the speech engine's native library, which cannot be had here. A
 * Robolectric shadow of com.belsatia.fluentsdklibrary.Native (listed under shadows= in
 * robolectric.properties) that does the engine's work plainly in Java: hearing the stand-in's
 * voice and segmenting it (Hearing), grammar searches with n-best matching and phrase spotting
 * (Grammar), sample rate conversion, WAV files, pronunciations from a dictionary file with a letter
 * fallback, text normalisation and a document database. Errors are thrown as RuntimeException with
 * the text that sfsGetLastError gives.
 */
package com.belsatia.stubs;

import com.belsatia.fluentsdklibrary.DocumentDatabase;
import com.belsatia.fluentsdklibrary.Pronunciation;
import com.belsatia.fluentsdklibrary.Recognizer;
import com.belsatia.fluentsdklibrary.RecordingDirectory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Every engine object (sessions, recognizers as Hearing, pronunciation dictionaries, searches as
 * Grammar, document databases as maps) is stored in one static map under a handle taken from a
 * shared counter that starts at 1, so session handles and object handles share one numbering and 0
 * is never handed out. Later calls look the handle up with get, which throws unless the stored
 * object has the expected class, so a destroyed, unknown or wrong-kind handle fails the same way.
 * Every failure goes through fail, which records the message both under the session value passed
 * in and as the last error, and sfsGetLastError with session 0 returns that last error. Destroying
 * a handle only drops it from the map. sfsSearchCreateIncremental changes the given search in
 * place and returns the same handle rather than a new one. Methods that read or change a
 * recognizer, search or database lock that object, so several threads may share a handle.
 */
@Implements(className = "com.belsatia.fluentsdklibrary.Native", isInAndroidSdk = false)
public class ShadowNative {
    private static final AtomicLong next = new AtomicLong(1);
    private static final Map<Long, Object> handles = new ConcurrentHashMap<Long, Object>();
    private static final Map<Long, String> errors = new ConcurrentHashMap<Long, String>();
    private static volatile String lastError = "";
    private static final String[] DIGITS = { "zero", "one", "two", "three", "four", "five", "six",
            "seven", "eight", "nine" };

    private static long keep(Object o) {
        long h = next.getAndIncrement();
        handles.put(h, o);
        return h;
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(long sfs, long h, Class<T> type) {
        Object o = handles.get(h);
        if (!type.isInstance(o))
            throw fail(sfs, "invalid " + type.getSimpleName().toLowerCase() + " handle " + h);
        return (T) o;
    }

    private static RuntimeException fail(long sfs, String msg) {
        lastError = msg;
        errors.put(sfs, msg);
        return new RuntimeException(msg);
    }

    private static String read(long sfs, String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            throw fail(sfs, "cannot read " + path);
        }
    }

    private static String read(long sfs, InputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw fail(sfs, "cannot read stream: " + e.getMessage());
        }
    }

    @Implementation
    protected static int mkfifo(String pipeName) {
        try {
            return new ProcessBuilder("mkfifo", pipeName).inheritIO().start().waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        }
    }

    // ----- session -----

    @Implementation
    protected static long sfsSessionCreate() {
        return keep(new Object());
    }

    @Implementation
    protected static void sfsSessionDestroy(long sfs) {
        handles.remove(sfs);
        errors.remove(sfs);
    }

    @Implementation
    protected static String sfsGetLastError(long sfs) {
        return sfs == 0 ? lastError : errors.getOrDefault(sfs, "");
    }

    @Implementation
    protected static String sfsGetSdkVersion() {
        return "fssdk stand-in 1.0 (Java)";
    }

    @Implementation
    protected static long sfsGetLicenseExpiration() {
        return 0;
    }

    // ----- recognizers -----

    /** A model file's text; "rate=N" gives its sample rate. Segmentation follows the mode of each pipe call. */
    private static long model(String text) {
        int rate = 16000;
        for (String line : text.split("\n")) {
            if (line.trim().startsWith("rate="))
                rate = Integer.parseInt(line.trim().substring(5).trim());
        }
        return keep(new Hearing(rate));
    }

    @Implementation
    protected static long sfsRecogCreateFromFile(long sfs, String nnet, int maxRecogMs, int maxProcessMs,
            Recognizer.RecogSdet sdet) {
        return model(read(sfs, nnet));
    }

    @Implementation
    protected static long sfsRecogCreateFromStream(long sfs, InputStream stream, int maxRecogMs,
            int maxProcessMs, Recognizer.RecogSdet sdet) {
        return model(read(sfs, stream));
    }

    @Implementation
    protected static long sfsRecogCreateStub(long sfs, long rate) {
        return keep(new Hearing((int) rate));
    }

    @Implementation
    protected static void sfsRecogDestroy(long rcg) {
        handles.remove(rcg);
    }

    @Implementation
    protected static double sfsRecogConfigure(long sfs, long rcg, Recognizer.RecogKey key) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            return h.config.getOrDefault(key, 0.0);
        }
    }

    @Implementation
    protected static void sfsRecogConfigure(long sfs, long rcg, Recognizer.RecogKey key, double value) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            h.config.put(key, value);
        }
    }

    @Implementation
    protected static int sfsRecogGetSampleRate(long sfs, long rcg) {
        return get(sfs, rcg, Hearing.class).rate;
    }

    @Implementation
    protected static void sfsRecogInit(long sfs, long rcg, long sch, Recognizer.RecogKeep keep) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            h.search = sch == 0 ? null : get(sfs, sch, Grammar.class);
            h.reset();
        }
    }

    @Implementation
    protected static void sfsRecogReset(long sfs, long rcg) {
        get(sfs, rcg, Hearing.class).reset();
    }

    @Implementation
    protected static void sfsRecogSetPartialSearch(long sfs, long rcg, long sch) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            h.partial = sch == 0 ? null : get(sfs, sch, Grammar.class);
        }
    }

    @Implementation
    protected static void sfsRecogPrepSeq(long sfs, long rcg, long srcRcg) {
        get(sfs, rcg, Hearing.class).takeOver(get(sfs, srcRcg, Hearing.class));
    }

    @Implementation
    protected static Recognizer.RecogState sfsRecogPipe(long sfs, long rcg, ByteBuffer data,
            Recognizer.RecogMode mode) {
        return get(sfs, rcg, Hearing.class).pipe(data, mode);
    }

    @Implementation
    protected static Recognizer.Result sfsRecogResult(long sfs, long rcg) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            return h.results.poll();
        }
    }

    /** Linear interpolation to the stub's rate; samples it cannot place yet wait for more or flush. */
    @Implementation
    protected static ByteBuffer sfsRecogSampleConvert(long sfs, long rcg, long srcRate, ByteBuffer odata) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            ByteBuffer in = odata.duplicate().order(ByteOrder.LITTLE_ENDIAN);
            int count = odata.remaining() / 2;
            boolean flush = count == 0;
            short[] x = Arrays.copyOf(h.left, h.left.length + count);
            for (int i = 0; i < count; i++)
                x[h.left.length + i] = in.getShort(odata.position() + i * 2);
            double step = (double) srcRate / h.rate;
            ByteBuffer out = ByteBuffer.allocate((int) (x.length / step + 2) * 2).order(ByteOrder.nativeOrder());
            while (true) {
                int i = (int) Math.floor(h.pos);
                double f = h.pos - i;
                if (i >= x.length || (f > 0 && i + 1 >= x.length && !flush))
                    break;
                double s = f == 0 || i + 1 >= x.length ? x[i] : x[i] * (1 - f) + x[i + 1] * f;
                out.putShort((short) Math.round(s));
                h.pos += step;
            }
            int used = Math.min((int) Math.floor(h.pos), x.length);
            h.left = flush ? new short[0] : Arrays.copyOfRange(x, used, x.length);
            h.pos = flush ? 0 : h.pos - used;
            return ByteBuffer.wrap(Arrays.copyOf(out.array(), out.position())).order(ByteOrder.nativeOrder());
        }
    }

    // ----- phrase spotting -----

    @Implementation
    protected static double sfsPhrasespotConfigure(long sfs, long rcg, long sch, Recognizer.PhrasespotKey key) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            return h.spotConfig.getOrDefault(key, 0.0);
        }
    }

    @Implementation
    protected static void sfsPhrasespotConfigure(long sfs, long rcg, long sch, Recognizer.PhrasespotKey key,
            double value) {
        Hearing h = get(sfs, rcg, Hearing.class);
        synchronized (h) {
            h.spotConfig.put(key, value);
        }
    }

    // ----- pronunciation -----

    /** A pronunciation dictionary ("word phone phone ..." a line) and its rewrites. */
    static final class Pronun {
        final Map<String, List<String>> dict = new HashMap<String, List<String>>();
        final List<String[]> rewrites = new ArrayList<String[]>();

        List<String> apply(String pron) {
            List<String> out = new ArrayList<String>();
            out.add(pron);
            for (String[] r : rewrites) {
                List<String> next = new ArrayList<String>();
                for (String p : out) {
                    String padded = " " + p + " ";
                    if (r[0].equals("REWRITE")) {
                        for (String pair : r[1].split(";")) {
                            String[] ab = pair.split("=");
                            if (ab.length == 2)
                                padded = padded.replace(" " + ab[0].trim() + " ", " " + ab[1].trim() + " ");
                        }
                        next.add(padded.trim());
                    } else {
                        String without = padded.replace(" " + r[1].trim() + " ", " ").trim();
                        if (r[0].equals("OPTIONAL"))
                            next.add(p);
                        if (!next.contains(without))
                            next.add(without);
                    }
                }
                out = next;
            }
            return out;
        }
    }

    @Implementation
    protected static long sfsPronunCreateFromFile(long sfs, String path, int dialect) {
        Pronun p = new Pronun();
        for (String line : read(sfs, path).split("\n")) {
            String[] parts = line.trim().split("\\s+", 2);
            if (parts.length == 2 && !parts[0].startsWith("#"))
                p.dict.computeIfAbsent(parts[0].toLowerCase(), k -> new ArrayList<String>()).add(parts[1].trim());
        }
        return keep(p);
    }

    @Implementation
    protected static void sfsPronunDestroy(long prn) {
        handles.remove(prn);
    }

    @Implementation
    protected static void sfsPronunConfigSet(long sfs, long prn, String file, Pronunciation.PronunKey key,
            String value) {
        Pronun p = get(sfs, prn, Pronun.class);
        p.rewrites.add(new String[] { key.name(), value });
    }

    @Implementation
    protected static String sfsPronunCompute(long sfs, long prn, String word, int alternate, String context,
            Pronunciation.PronunPos pos) {
        Pronun p = get(sfs, prn, Pronun.class);
        List<String> found = p.dict.get(word.toLowerCase());
        if (found == null) {
            StringBuilder letters = new StringBuilder();
            for (char c : word.toLowerCase().toCharArray())
                if (Character.isLetter(c))
                    letters.append(letters.length() == 0 ? "" : " ").append(c);
            found = Arrays.asList(letters.toString());
        }
        List<String> all = new ArrayList<String>();
        for (String f : found)
            for (String a : p.apply(f))
                if (!all.contains(a))
                    all.add(a);
        return String.join("\n", all.subList(0, Math.min(Math.max(1, alternate), all.size())));
    }

    @Implementation
    protected static String sfsPronunExpand(long sfs, long rcg, long prn, String word, String pron) {
        StringBuilder sb = new StringBuilder();
        for (String alt : pron.split("\n")) {
            for (String a : prn == 0 ? Arrays.asList(alt.trim()) : get(sfs, prn, Pronun.class).apply(alt.trim()))
                sb.append(word).append('\t').append(a).append('\n');
        }
        return sb.toString();
    }

    @Implementation
    protected static String sfsTextNormalize(long sfs, long prn, String text, int conditionCode) {
        StringBuilder sb = new StringBuilder();
        for (char c : text.toLowerCase().toCharArray()) {
            if (Character.isDigit(c) && c <= '9')
                sb.append(' ').append(DIGITS[c - '0']).append(' ');
            else if (Character.isLetter(c) || Character.isWhitespace(c))
                sb.append(c);
            else if (c != '\'')
                sb.append(' ');
        }
        return sb.toString().trim().replaceAll("\\s+", " ");
    }

    // ----- searches -----

    /** Reads grammar lines into g; a fault in them is the engine's error. */
    private static void parse(long sfs, Grammar g, List<String> lines, Set<String> carve) {
        try {
            g.read(lines, carve);
        } catch (IllegalArgumentException e) {
            throw fail(sfs, "grammar: " + e.getMessage());
        }
    }

    private static long search(long sfs, List<String> lines, String[] carve, long nbest) {
        Grammar g = new Grammar((int) nbest);
        parse(sfs, g, lines, carve == null ? null : new HashSet<String>(Arrays.asList(carve)));
        if (g.main.isEmpty())
            throw fail(sfs, "empty search: the grammar has no <main> alternatives");
        return keep(g);
    }

    @Implementation
    protected static long sfsSearchCreateFromFile(long sfs, long rcg, String path, int nbest) {
        return search(sfs, Arrays.asList(read(sfs, path).split("\n")), null, nbest);
    }

    @Implementation
    protected static long sfsSearchCreateFromStream(long sfs, long rcg, InputStream stream, int nbest) {
        return search(sfs, Arrays.asList(read(sfs, stream).split("\n")), null, nbest);
    }

    @Implementation
    protected static long sfsSearchCreateFromGrammar(long sfs, long rcg, long prn, String path, String[] data,
            String[] carveData, long nbest, boolean prune) {
        List<String> lines = new ArrayList<String>();
        if (path != null && !path.isEmpty())
            lines.addAll(Arrays.asList(read(sfs, path).split("\n")));
        if (data != null)
            lines.addAll(Arrays.asList(data));
        return search(sfs, lines, carveData, nbest);
    }

    /** The grammar is a file's path or the grammar's text; the lexicon adds nothing here. */
    @Implementation
    protected static long sfsSearchCreateFstFromGrammar(long sfs, long rcg, String path, String outputPath) {
        String text = new File(path).isFile() ? read(sfs, path) : path;
        return search(sfs, Arrays.asList(text.split("\n")), null, 1);
    }

    @Implementation
    protected static void sfsSearchDestroy(long sch) {
        handles.remove(sch);
    }

    @Implementation
    protected static void sfsSearchSaveToFile(long sfs, long sch, String path) {
        try {
            Files.write(new File(path).toPath(), get(sfs, sch, Grammar.class).save().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw fail(sfs, "cannot write " + path);
        }
    }

    /** Takes out the alternatives given (as said, or by output) and adds the new ones. */
    @Implementation
    protected static long sfsSearchCreateIncremental(long sfs, long rcg, long schInput, long prn,
            String[] inRemove, String[] inAdd, String[] outRemove, String[] outAdd, long nbest) {
        Grammar g = get(sfs, schInput, Grammar.class);
        synchronized (g) {
            for (String s : inRemove == null ? new String[0] : inRemove)
                g.remove(s, false);
            for (String s : outRemove == null ? new String[0] : outRemove)
                g.remove(s, true);
            List<String> add = new ArrayList<String>();
            for (int i = 0; inAdd != null && i < inAdd.length; i++)
                add.add(outAdd != null && i < outAdd.length && outAdd[i] != null
                        ? "( " + inAdd[i] + " ) {" + outAdd[i] + "}" : inAdd[i]);
            parse(sfs, g, add, null);
            g.nbest = (int) nbest;
        }
        return schInput;
    }

    private static void fillClass(long sfs, long sch, String cls, long id, boolean add) {
        Grammar g = get(sfs, sch, Grammar.class);
        Grammar from = get(sfs, id, Grammar.class);
        String name = cls.replace("<", "").replace(">", "").trim();
        Grammar.Exp slot = g.rules.get(name);
        Grammar.Exp alt = new Grammar.Exp('a', null);
        if (add && slot != null) {
            if (slot.kind == 'a')
                alt.items.addAll(slot.items);
            else
                alt.items.add(slot);
        }
        alt.items.addAll(from.main);
        g.rules.putAll(from.rules);
        g.rules.put(name, alt);
    }

    @Implementation
    protected static void sfsSearchSetClass(long sfs, long sch, String clss, long id) {
        fillClass(sfs, sch, clss, id, false);
    }

    @Implementation
    protected static void sfsSearchAddClass(long sfs, long sch, String clss, long id) {
        fillClass(sfs, sch, clss, id, true);
    }

    /** Classes take effect when they are set, so there is nothing left to update. */
    @Implementation
    protected static void sfsSearchUpdateClasses(long sfs, long sch) {
        get(sfs, sch, Grammar.class);
    }

    @Implementation
    protected static double sfsSearchConfigure(long sfs, long rcg, long sch, Recognizer.SearchKey key) {
        return get(sfs, sch, Grammar.class).config.getOrDefault(key.name(), 0.0);
    }

    @Implementation
    protected static void sfsSearchConfigure(long sfs, long rcg, long sch, Recognizer.SearchKey key, double value) {
        get(sfs, sch, Grammar.class).config.put(key.name(), value);
    }

    @Implementation
    protected static String[] sfsSearchWordsFromGrammar(long sfs, String grammar) {
        String text = new File(grammar).isFile() ? read(sfs, grammar) : grammar;
        Grammar g = new Grammar(1);
        parse(sfs, g, Arrays.asList(text.split("\n")), null);
        return g.words().toArray(new String[0]);
    }

    // ----- document database -----

    @Implementation
    protected static long sfsDocDbCreate(long sfs) {
        return keep(new LinkedHashMap<Long, List<String>>());
    }

    @SuppressWarnings("unchecked")
    private static Map<Long, List<String>> db(long sfs, long ddb) {
        return get(sfs, ddb, LinkedHashMap.class);
    }

    @Implementation
    protected static void sfsDocDbAdd(long sfs, long ddb, long id, String[] terms) {
        Map<Long, List<String>> db = db(sfs, ddb);
        synchronized (db) {
            db.put(id, new ArrayList<String>(Arrays.asList(terms)));
        }
    }

    /** terms_set[i] holds the space-separated terms of document ids[i]. */
    @Implementation
    protected static void sfsDocDbAdd(long sfs, long ddb, long[] ids, String[] termsSet, long count) {
        if (count > ids.length || count > termsSet.length)
            throw fail(sfs, "count " + count + " is more than the documents given");
        for (int i = 0; i < count; i++)
            sfsDocDbAdd(sfs, ddb, ids[i], termsSet[i].trim().split(" +"));
    }

    private static double idf(Map<Long, List<String>> db, String term) {
        int df = 0;
        for (List<String> terms : db.values())
            if (terms.contains(term))
                df++;
        return df == 0 ? 0 : Math.log(1 + (double) db.size() / df);
    }

    @Implementation
    protected static double sfsDocDbLength(long sfs, long ddb, long id) {
        Map<Long, List<String>> db = db(sfs, ddb);
        synchronized (db) {
            double sum = 0;
            for (String t : new HashSet<String>(db.getOrDefault(id, new ArrayList<String>())))
                sum += Math.pow(idf(db, t), 2);
            return Math.sqrt(sum);
        }
    }

    @Implementation
    protected static void sfsDocDbRemove(long sfs, long ddb, long id) {
        Map<Long, List<String>> db = db(sfs, ddb);
        synchronized (db) {
            db.remove(id);
        }
    }

    @Implementation
    protected static long sfsDocDbSize(long sfs, long ddb) {
        return db(sfs, ddb).size();
    }

    @Implementation
    protected static void sfsDocDbDestroy(long ddb) {
        handles.remove(ddb);
    }

    /** Each document scores the weight times the idf of each query term it holds; best first. */
    @Implementation
    protected static DocumentDatabase.Document[] sfsDocDbFind(long sfs, long ddb, String[] terms, double[] weights) {
        Map<Long, List<String>> db = db(sfs, ddb);
        if (weights != null && weights.length != terms.length)
            throw fail(sfs, "weights and terms differ in length");
        List<DocumentDatabase.Document> found = new ArrayList<DocumentDatabase.Document>();
        synchronized (db) {
            for (Map.Entry<Long, List<String>> d : db.entrySet()) {
                double score = 0;
                for (int i = 0; i < terms.length; i++)
                    if (d.getValue().contains(terms[i]))
                        score += (weights == null ? 1 : weights[i]) * idf(db, terms[i]);
                if (score > 0)
                    found.add(new DocumentDatabase.Document(d.getKey(), score));
            }
        }
        found.sort((a, b) -> Double.compare(b.score, a.score));
        return found.toArray(new DocumentDatabase.Document[0]);
    }

    // ----- wave -----

    @Implementation
    protected static void sfsWaveSaveToFile(long sfs, String audioFile, long sampleRate, long numShorts,
            ByteBuffer waveData) {
        int bytes = (int) Math.min(numShorts * 2, waveData.limit());
        try (RandomAccessFile f = new RandomAccessFile(audioFile, "rw")) {
            f.setLength(0);
            RecordingDirectory.writeWaveFileHeader(f, bytes, (int) sampleRate, 1, 2);
            byte[] data = new byte[bytes];
            ByteBuffer in = waveData.duplicate();
            in.position(0);
            in.get(data);
            f.write(data);
        } catch (IOException e) {
            throw fail(sfs, "cannot write " + audioFile);
        }
    }
}
