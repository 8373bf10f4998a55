/*
 * Tests the audio side of the library against the microphone that the base class opens and Handset
 * feeds. The speech detector's segmentation states are read back through the listen queue.
 * SampleRateConverter output is checked against its input and the flushed remainder. The buffer,
 * delegate and pipe sinks are read block by block after their preamble. RecordingDirectory is
 * checked for its numbered wave files and their 44-byte header. The helpers holds and shorts turn
 * raw bytes back into 16-bit samples.
 */
package com.belsatia.fluentsdklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belsatia.stubs.Handset;
import com.belsatia.stubs.Voice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Speech detection, rate conversion, the audio sinks, the recording folder. */
public class AudioTest extends LibraryTestBase {

    /**
     * Walks the bytes as little-endian 16-bit samples and reports whether any sample's magnitude
     * equals c << 8; for 'h' (104) that is 26624. An odd trailing byte is never read, because the
     * loop needs two bytes left.
     */
    static boolean holds(byte[] audio, char c) {
        ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 1 < audio.length; i += 2)
            if (Math.abs(b.getShort(i)) == c << 8)
                return true;
        return false;
    }

    /**
     * Sizes the array from limit / 2, so it expects the buffer's position at zero. It also
     * switches the buffer itself to native byte order, which is the order the converter's input
     * was written in.
     */
    static short[] shorts(ByteBuffer b) {
        short[] s = new short[b.limit() / 2];
        b.order(ByteOrder.nativeOrder()).asShortBuffer().get(s);
        return s;
    }

    @Test
    public void theDetectorFindsSpeechAndIgnoresABlip() throws Exception {
        // A word long enough to count as speech runs through SOUND, DONE and back to QUIET. The
        // single letter "a" is dropped as IGNORE after SOUND. Only state changes reach the queue,
        // so repeated states don't show up here.
        SpeechDetector sdet = new SpeechDetector(model(), mic);
        LinkedBlockingQueue<String> heard = listen(sdet);
        Handset.say("hello");
        assertEquals("state:SOUND", next(heard, 1000));
        assertEquals("state:DONE", next(heard, 1000));
        assertEquals("state:QUIET", next(heard, 1000));
        Handset.say("a");
        assertEquals("state:SOUND", next(heard, 1000));
        assertEquals("state:IGNORE", next(heard, 1000));
    }

    /** The segmentation settings: trailing silence, shortest sound and longest utterance. */
    @Test
    public void segmentationFollowsItsSettings() throws Exception {
        SpeechDetector sdet = new SpeechDetector(file("rate=16000\n"), mic);
        // With one argument, recogConfigure returns the current setting; the default
        // trailing-silence value is expected to be exactly 30.
        assertEquals(30, sdet.recogConfigure(Recognizer.RecogKey.ESILENCET), 0);
        // With this minimum duration, "hello" is expected to end as IGNORE rather than DONE.
        sdet.recogConfigure(Recognizer.RecogKey.MINDUR, 10);
        // The longest-utterance limit is set to 0.2, so the long sentence below is cut off with
        // MAXREC instead of ending normally.
        sdet.recogConfigure(Recognizer.RecogKey.MAXREC, 0.2);
        sdet.mFinalRecogStates = java.util.Arrays.asList(Recognizer.RecogState.DONE);
        LinkedBlockingQueue<String> heard = listen(sdet);
        Handset.say("hello");
        assertEquals("state:SOUND", next(heard, 1000));
        assertEquals("state:IGNORE", next(heard, 1000));
        assertEquals("state:QUIET", next(heard, 1000));
        Handset.say("a long sentence of more than a fifth of a second");
        assertEquals("state:SOUND", next(heard, 1000));
        assertEquals("state:MAXREC", next(heard, 1000));
    }

    @Test
    public void convertsBetweenRatesKeepingLeftoversUntilFlushed() {
        // The input is 441 samples of a sine wave that makes 10 cycles, with amplitude 10000,
        // taken as 44100 Hz audio.
        short[] in = new short[441];
        for (int i = 0; i < in.length; i++)
            in[i] = (short) (10000 * Math.sin(i * 2 * Math.PI / 441 * 10));
        ByteBuffer b = ByteBuffer.allocateDirect(in.length * 2).order(ByteOrder.nativeOrder());
        b.asShortBuffer().put(in);
        SampleRateConverter down = new SampleRateConverter(16000);
        short[] out = shorts(down.convert(b, 44100));
        short[] rest = shorts(down.flush());
        // 441 samples at 44100 Hz map to 441 × 16000 / 44100 = 160 samples at 16000 Hz. These are
        // split between what convert returns and what flush releases.
        assertEquals(160, out.length + rest.length);
        // Output sample 100 corresponds to input position 100 × 44100 / 16000 = 275.625, which
        // rounds to 276. A tolerance of 200 allows for interpolation.
        assertEquals(in[(int) Math.round(100 * 2.75625)], out[100], 200);

        SampleRateConverter up = new SampleRateConverter(44100);
        ByteBuffer five = ByteBuffer.wrap(new byte[10]);
        // Five zero samples (10 bytes) taken up from 16000 to 44100 Hz give 5 × 2.75625 ≈ 13.8
        // samples. Twelve come out at once and two more on flush, 14 in all.
        int converted = up.convert(five, 16000).array().length / 2;
        int flushed = up.flush().limit() / 2;
        assertEquals(12, converted);
        assertEquals(14, converted + flushed);
        // The earlier flush has already emptied the down-converter, so a second flush returns an
        // empty buffer.
        assertEquals(0, down.flush().limit());
    }

    @Test
    public void sinksPassTheMicrophoneOnWithTheirPreamble() throws Exception {
        AudioSinkToBuffer buffer = new AudioSinkToBuffer(mic);
        // Half a second of silence at 16000 Hz and 2 bytes per sample is 16000 zero bytes, which
        // must arrive as the first block.
        buffer.setPreambleAsSilence(0.5);
        buffer.startSink(null);
        assertArrayEquals(new byte[16000], buffer.read().array());
        Handset.say("hello");
        boolean heard = false;
        // Up to eight blocks are read, because the spoken audio can arrive a few blocks after the
        // preamble.
        for (int i = 0; i < 8 && !heard; i++)
            heard = holds(buffer.read().array(), 'h');
        buffer.stopSink();
        assertTrue(heard);
        // null turns the preamble off: the first block is the microphone's quarter second
        buffer.setPreamble(null);
        buffer.startSink(null);
        assertEquals(8000, buffer.read().limit());
        buffer.release();
        // an interrupt ends a read that waits for audio
        ByteBuffer[] got0 = { ByteBuffer.allocate(1) };
        Thread reader = new Thread(() -> got0[0] = buffer.read());
        reader.start();
        reader.interrupt();
        reader.join(5000);
        assertFalse(reader.isAlive());
        assertNull(got0[0]);

        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<byte[]>();
        // The delegate pushes each block into the queue through got::add; the preamble arrives
        // first, as its own two-byte block.
        AudioSinkToDelegate delegate = new AudioSinkToDelegate(mic, 16000, got::add);
        delegate.setPreamble(new byte[] { 1, 2 });
        delegate.startSink(null);
        assertArrayEquals(new byte[] { 1, 2 }, got.take());
        Handset.say("hello");
        heard = false;
        for (int i = 0; i < 8 && !heard; i++)
            heard = holds(got.take(), 'e');
        delegate.release();
        assertTrue(heard);
    }

    @Test
    public void thePipeSinkWritesToANamedPipeAndADebugRecording() throws Exception {
        String pipe = new File(RuntimeEnvironment.getApplication().getCacheDir(), "audio.pipe").getPath();
        assertTrue(AudioSinkToPipe.createNamedPipe(pipe));
        AudioSinkToPipe sink = new AudioSinkToPipe(mic, pipe, 16000, RuntimeEnvironment.getApplication());
        // A quarter second of silence is 8000 bytes at 16000 Hz, 16-bit mono.
        sink.setPreambleAsSilence(0.25);
        int[] closed = { 0 };
        sink.startSink(new AudioSink.OnEventListener() {
            public void onOutputClosed() {
                // The count goes up on every close, but the sink is restarted only on the first
                // two. A third close is therefore left stopped.
                if (closed[0]++ < 2)
                    sink.startSink(this);
            }
        });
        Handset.say("hello");
        InputStream in = new FileInputStream(pipe);
        // One second of audio, 32000 bytes, is read: the 8000-byte preamble followed by the spoken
        // word.
        byte[] audio = new byte[32000];
        new DataInputStream(in).readFully(audio);
        assertArrayEquals(new byte[8000], java.util.Arrays.copyOf(audio, 8000));
        assertTrue(holds(audio, 'l'));
        // each time the reader goes away, the sink closes its output and the listener starts it
        // again, with a new debug recording, to wait for the next reader
        in.close();
        assertTrue(Handset.runUntil(5000, () -> closed[0] == 1));
        in = new FileInputStream(pipe);
        byte[] preamble = new byte[8000];
        new DataInputStream(in).readFully(preamble);
        assertArrayEquals(new byte[8000], preamble);
        in.close();
        assertTrue(Handset.runUntil(5000, () -> closed[0] == 2));
        // stopping ends the third run's wait for a reader
        Thread stop = new Thread(sink::stopSink);
        stop.start();
        stop.join(5000);
        assertFalse(stop.isAlive());
        // Each of the three sink runs left one numbered recording in the first subdirectory listed
        // under the recording folder.
        File[] dirs = new File(Environment.getExternalStorageDirectory(), RecordingDirectory.RECORDER_FOLDER).listFiles();
        for (String name : new String[] { "00000.wav", "00001.wav", "00002.wav" }) {
            File wav = new File(dirs[0], name);
            AudioInputStream ais = AudioSystem.getAudioInputStream(wav);
            assertEquals(16000, ais.getFormat().getSampleRate(), 0);
            // For 16-bit mono, each frame is 2 bytes, so a well-formed file is exactly frames × 2
            // plus the 44-byte header.
            assertTrue(ais.getFrameLength() * 2 + 44 == wav.length());
        }
        // The first recording holds at least the preamble and speech that the reader consumed; the
        // second holds at least the preamble.
        assertTrue(new File(dirs[0], "00000.wav").length() >= 44 + 32000);
        assertTrue(new File(dirs[0], "00001.wav").length() >= 44 + 8000);
        try {
            // Without a context, the constructor opens the pipe itself, and a path that doesn't
            // exist fails with FileNotFoundException.
            new AudioSinkToPipe(mic, "/no/such/pipe", 16000);
            throw new AssertionError("opened a missing pipe");
        } catch (java.io.FileNotFoundException e) {
            assertEquals("cannot write to /no/such/pipe", e.getMessage());
        }
    }

    /** Numbered files and the 44-byte header, field by field. */
    @Test
    public void theRecordingFolderNumbersItsWaveFilesAndWritesTheirHeader() throws Exception {
        RecordingDirectory dir = new RecordingDirectory(RuntimeEnvironment.getApplication());
        // Asking for the next name already takes 00000, so the write below is given 00001.
        assertTrue(dir.getNextWaveFilename().endsWith("/00000.wav"));
        String name = dir.writeMonoWaveFile(ByteBuffer.wrap(Voice.speak("hi", 16000)), 16000);
        assertTrue(name.endsWith("/00001.wav"));
        assertEquals("00001.wav", dir.getCurrentFileTail());
        ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(new File(name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 640, h.limit());
        assertEquals("RIFF", new String(h.array(), 0, 4));
        // The RIFF size counts everything after its own eight bytes: 36 header bytes plus 640 data
        // bytes.
        assertEquals(36 + 640, h.getInt(4));
        assertEquals("WAVEfmt ", new String(h.array(), 8, 8));
        // A format chunk of 16 bytes, then format 1 and 1 channel.
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(16000, h.getInt(24));
        // Byte rate is 16000 samples × 1 channel × 2 bytes = 32000; block align is 2 and bits per
        // sample is 16.
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(h.array(), 36, 4));
        assertEquals(640, h.getInt(40));
        // only the bytes up to the limit are written
        name = dir.writeMonoWaveFile((ByteBuffer) ByteBuffer.allocate(100).limit(40), 16000);
        assertEquals(44 + 40, new File(name).length());
        AudioFormat f = AudioSystem.getAudioInputStream(new File(name)).getFormat();
        assertEquals(2, f.getFrameSize());
        RandomAccessFile raf = new RandomAccessFile(name, "rw");
        raf.seek(100);
        RecordingDirectory.writeWaveFileHeader(raf, 5, 8000, 1, 2);
        // The static header writer leaves the file pointer at the offset it was called at.
        assertEquals(100, raf.getFilePointer());
        raf.close();
    }
}
