/*
 * Covers the library's smaller parts. The pronunciation dictionary is checked for lookups, its
 * per-letter fallback, text normalization, lexicon building and its rewrite, optional and ignore
 * settings. The document database is checked for adding, weighted ranking and removal. On a
 * grammar recognizer, the test covers saving audio, partial searches and handing audio from a
 * phrase spotter to a second recognizer. It also checks the toast styles, and reads and sets
 * automatic gain control on the microphone.
 */
package com.belsatia.fluentsdklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.media.audiofx.AudioEffect;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belsatia.stubs.Handset;
import com.belsatia.stubs.Voice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Pronunciations, the document database, recognizer extras, toasts, AGC. */
public class ExtrasTest extends LibraryTestBase {

    @Test
    public void pronunciationsFromTheDictionaryWithALetterFallback() throws Exception {
        // Lines are a word followed by its phones; "the" has two entries, and the line starting
        // with # is skipped.
        Pronunciation p = new Pronunciation(file("# dictionary\nthe dh ax\nthe dh iy\nsmith s m ih th\n"));
        // The count caps how many pronunciations are joined with newlines. "xq" is not in the
        // dictionary, so it falls back to one entry per letter.
        assertEquals("dh ax\ndh iy", p.compute("the", 2, Pronunciation.PronunPos.UNKNOWN));
        assertEquals("dh ax", p.compute("the", 1, Pronunciation.PronunPos.UNKNOWN));
        assertEquals("x q", p.compute("xq", 1, Pronunciation.PronunPos.UNKNOWN));
        // Normalizing lowercases, splits at hyphens, drops punctuation and reads digits one at a
        // time, so 24 becomes "two four".
        assertEquals("john smith two four", p.normalize("  John-Smith, 24!", 0));
        assertEquals("obrien", p.normalize("O'Brien", 0));
        assertEquals("s m ih th", p.lookup("SMITH", 0));
        // The lexicon is the base text followed by one word, tab, pronunciation line for each
        // pronunciation of each word in the text.
        assertEquals("base\nthe\tdh ax\nthe\tdh iy\nsmith\ts m ih th\n", p.lexicon("base\n", "The smith", 0));
        // Tags and rule names are left out, and the words come back sorted, not in grammar order.
        assertArrayEquals(new String[] { "call", "home", "work" },
                p.wordsFromGrammar("<place> = home {@home} | work ;\ncall [<place>]\n"));
        // REWRITE maps ih to iy. OPTIONAL adds, after each pronunciation, a copy without dh, as
        // the "the" lookup below shows.
        p.configure(Pronunciation.PronunKey.REWRITE, "ih=iy");
        p.configure(Pronunciation.PronunKey.OPTIONAL, "dh");
        assertEquals("s m iy th", p.lookup("smith", 0));
        assertEquals("dh ax\nax\ndh iy\niy", p.lookup("the", 0));
        // IGNORE drops the phone th from the output entirely.
        p.configure(Pronunciation.PronunKey.IGNORE, "th");
        assertEquals("s m iy", p.lookup("smith", 0));
        try {
            new Pronunciation("/no/such/dictionary");
            throw new AssertionError("loaded a missing dictionary");
        } catch (RuntimeException e) {
            assertEquals("cannot read /no/such/dictionary", e.getMessage());
        }
    }

    @Test
    public void theDocumentDatabaseRanksTheRightDocumentFirst() throws Exception {
        DocumentDatabase db = new DocumentDatabase();
        // Documents can be added as one text, as several variants, as parallel id and text arrays
        // with a count, or from a file.
        db.add(1, "john smith john smith");
        db.add(2, new String[] { "jane smith", "jane", "smith" });
        db.add(new long[] { 3, 4 }, new String[] { "mary jones", "bob brown" }, 2);
        // In the file, each line is an id and its text; blank lines and surrounding spaces are
        // skipped.
        db.add(file("5 alice wong\n\n  6 smith smithers  \n"));
        assertEquals(6, db.size());
        // A query made of an empty string matches no document. findBest gives the top document's
        // id, or -1 when nothing matches.
        assertEquals(0, db.find(new String[] { "" }).length);
        assertEquals(2, db.findBest("jane"));
        assertEquals(-1, db.findBest("nobody"));
        DocumentDatabase.Document[] found = db.find("smith");
        // Documents 1, 2 and 6 contain "smith".
        assertEquals(3, found.length);
        // a rare term weighs more than a common one, and the weights scale the terms
        assertEquals(4, db.find(new String[] { "smith", "brown" })[0].doc);
        assertEquals(1, db.find(new String[] { "smith", "john" }, new double[] { 1, 0.1 })[0].doc);
        // The weights are accepted as boxed Doubles as well as a double array.
        assertEquals(2, db.find(new String[] { "jane", "john" }, new Double[] { 2.0, 1.0 })[0].doc);
        double before = db.length(1);
        assertTrue(before > 0);
        // remove returns the database so calls chain, and removing an unknown id such as 99
        // doesn't throw.
        db.remove(4).remove(99);
        assertEquals(5, db.size());
        assertEquals(0, db.find("brown").length);
        db.release();
    }

    @Test
    public void savedAudioPartialSearchesAndSequentialRecognition() throws Exception {
        GrammarRecognizer g = new GrammarRecognizer(model(), mic);
        g.loadSearch(file("yes\nno\nyes please\n"), 2);
        File wav = File.createTempFile("saved", ".wav");
        g.saveAudio(ByteBuffer.wrap(Voice.speak("yes", 16000)), wav.getPath());
        AudioInputStream ais = AudioSystem.getAudioInputStream(wav);
        assertEquals(16000, ais.getFormat().getSampleRate(), 0);
        // The spoken "yes" is 960 bytes at 16000 Hz, which is 480 two-byte frames in the saved
        // file.
        assertEquals(480, ais.getFrameLength());
        assertEquals("fssdk stand-in 1.0 (Java)", Recognizer.sdkVersion());
        assertEquals("never", Recognizer.sdkExpirationDate());
        // A bare phone string expands to a single entry named phrase, with the phones after a tab.
        assertEquals("phrase\thh ax l ow\n", g.expandGrammar("hh ax l ow"));

        // a partial search ends the utterance as soon as it is matched
        g.loadPartialSearch(file("yes\n"));
        LinkedBlockingQueue<String> heard = listen(g);
        Handset.say("yes");
        assertEquals("state:SOUND", next(heard, 1000));
        assertEquals("state:DONE", next(heard, 1000));
        g.stopRecognition();

        // the phrase spotter hands what it heard after the trigger over to the next recognizer
        PhraseSpotRecognizer spotter = new PhraseSpotRecognizer(model(), mic);
        spotter.loadSearch(stream("hello voice dial"));
        GrammarRecognizer next = new GrammarRecognizer(model(), mic);
        next.loadSearch(file("yes please\nno thanks\n"), 1);
        LinkedBlockingQueue<String> spotted = listen(spotter);
        Handset.say("hello voice dial yes please");
        assertEquals("hello voice dial", next(spotted, 3000));
        spotter.stopRecognition();
        // The spotter has to be stopped first. The grammar recognizer then takes over the audio
        // after "hello voice dial", so "yes please" is still recognized.
        next.recogPrepareSequential(spotter);
        LinkedBlockingQueue<String> rest = listen(next);
        String res;
        // State lines are skipped until the first result. A timeout ends the loop with null, and
        // the assertion then fails.
        while ((res = next(rest, 2000)) != null && res.startsWith("state:"))
            ;
        assertEquals("yes please", res);
    }

    @Test
    public void toastsShowEachStylesLayoutWithItsText() {
        CustomToast toast = new CustomToast(RuntimeEnvironment.getApplication());
        // The expected background colours are listed in the same order as ToastStyle.values().
        int[] colours = { 0xFF424242, 0xFF1B5E20, 0xFFB71C1C };
        CustomToast.ToastStyle[] styles = CustomToast.ToastStyle.values();
        for (int i = 0; i < styles.length; i++) {
            toast.post("message " + i, styles[i], Toast.LENGTH_SHORT);
            // The toast is posted to the main looper, so the looper must run before the shown
            // toast can be inspected.
            shadowOf(Looper.getMainLooper()).idle();
            View v = ShadowToast.getLatestToast().getView();
            assertEquals("message " + i, ((TextView) v.findViewById(R.id.text)).getText().toString());
            assertEquals(colours[i], ((GradientDrawable) v.getBackground()).getColor().getDefaultColor());
        }
        // A string resource id is resolved to its text before it is shown.
        toast.post(com.belsatia.voicedial.R.string.app_name);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("VoiceDial", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString());
        toast.cancel();
    }

    @Test
    public void theMicrophoneReportsAndSetsAgc() throws Exception {
        // No AGC effect is registered yet, so the microphone reports none.
        assertFalse(mic.isAgcAvailable());
        // The effect must be registered before the source is built, so the microphone is released
        // and built again. The base class releases the new one.
        mic.release();
        AudioEffect.Descriptor agc = new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AGC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "AGC", "stand-in");
        ShadowAudioEffect.addEffect(agc);
        mic = new AndroidAudioSource(16000);
        assertTrue(mic.isAgcAvailable());
        mic.setAgcEnabled(true);
        assertTrue(mic.getAgcEnabled());
        mic.setAgcEnabled(false);
        assertFalse(mic.getAgcEnabled());
    }
}
