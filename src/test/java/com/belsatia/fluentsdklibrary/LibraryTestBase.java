/*
 * The base class for the library tests. Before each test, the phone's microphone is set up and a
 * 16 kHz source starts recording; after each test, every recognizer started through listen is
 * stopped, then the source is released. Helpers supply the model as an in-memory stream, write
 * text to temporary files, and turn a recognizer's callbacks into a queue of strings read with a
 * timeout.
 */
package com.belsatia.fluentsdklibrary;

import com.belsatia.stubs.Handset;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The library's callers' view: recognizers on the microphone, which the phone stand-in feeds. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    AndroidAudioSource mic;
    /**
     * Recognizers started by listen, kept so that closeMicrophone can stop each one.
     */
    final List<Recognizer> started = new ArrayList<Recognizer>();

    @Before
    public void openMicrophone() throws IOException {
        // Called before the audio source is constructed.
        Handset.microphone();
        mic = new AndroidAudioSource(16000);
        mic.startRecording();
    }

    @After
    public void closeMicrophone() {
        // Recognizers are stopped before the microphone they read from is released.
        for (Recognizer r : started)
            r.stopRecognition();
        mic.release();
    }

    static InputStream model() {
        return stream("rate=16000\n");
    }

    static InputStream stream(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    static String file(String text) throws IOException {
        File f = File.createTempFile("fluent", ".txt");
        // Each temporary file is removed when the JVM exits.
        f.deleteOnExit();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    /** Listens with the recognizer; the queue gets each result's text, and "state:X" for each SDET state change. */
    LinkedBlockingQueue<String> listen(Recognizer r) {
        final LinkedBlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        r.setOnEventListener(new Recognizer.OnEventListener() {
            // Starts at QUIET, so an initial QUIET is not reported; only changes of state are
            // queued.
            Recognizer.RecogState last = Recognizer.RecogState.QUIET;

            @Override
            public boolean onSdetStateChange(Recognizer engine, Recognizer.RecogState state, java.nio.ByteBuffer samples) {
                if (state != last)
                    heard.add("state:" + state);
                last = state;
                return true;
            }

            @Override
            public boolean onRecognizerResult(Recognizer engine, Recognizer.Result result) {
                // The first result arrives in the callback, and the rest are pulled from
                // recogResult until it returns null.
                for (Recognizer.Result x = result; x != null; x = engine.recogResult())
                    heard.add(x.text);
                return true;
            }

            @Override
            public void onAudioRead(Recognizer engine, java.nio.ByteBuffer audioData) {
            }
        });
        r.startRecognition();
        started.add(r);
        return heard;
    }

    static String next(LinkedBlockingQueue<String> q, long ms) throws InterruptedException {
        // Returns null if nothing arrives within ms milliseconds.
        return q.poll(ms, TimeUnit.MILLISECONDS);
    }
}
