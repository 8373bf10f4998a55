package com.belsatia.fluentsdklibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.belsatia.stubs.Handset;
import com.belsatia.stubs.Voice;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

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

/** Jobs 18, 19, 22 and 23: speech detection, rate conversion, the audio sinks, the recording folder. */
public class AudioTest extends LibraryTestBase {

    static boolean holds(byte[] audio, char c) {
        ByteBuffer b = ByteBuffer.wrap(audio).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i + 1 < audio.length; i += 2)
            if (Math.abs(b.getShort(i)) == c << 8)
                return true;
        return false;
    }

    static short[] shorts(ByteBuffer b) {
        short[] s = new short[b.limit() / 2];
        b.order(ByteOrder.nativeOrder()).asShortBuffer().get(s);
        return s;
    }

    @Test
    public void theDetectorFindsSpeechAndIgnoresABlip() throws Exception {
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
        assertEquals(30, sdet.recogConfigure(Recognizer.RecogKey.ESILENCET), 0);
        sdet.recogConfigure(Recognizer.RecogKey.MINDUR, 10);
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
        short[] in = new short[441];
        for (int i = 0; i < in.length; i++)
            in[i] = (short) (10000 * Math.sin(i * 2 * Math.PI / 441 * 10));
        ByteBuffer b = ByteBuffer.allocateDirect(in.length * 2).order(ByteOrder.nativeOrder());
        b.asShortBuffer().put(in);
        SampleRateConverter down = new SampleRateConverter(16000);
        short[] out = shorts(down.convert(b, 44100));
        short[] rest = shorts(down.flush());
        assertEquals(160, out.length + rest.length);
        assertEquals(in[(int) Math.round(100 * 2.75625)], out[100], 200);

        SampleRateConverter up = new SampleRateConverter(44100);
        ByteBuffer five = ByteBuffer.wrap(new byte[10]);
        int converted = up.convert(five, 16000).array().length / 2;
        int flushed = up.flush().limit() / 2;
        assertEquals(12, converted);
        assertEquals(14, converted + flushed);
        assertEquals(0, down.flush().limit());
    }

    @Test
    public void sinksPassTheMicrophoneOnWithTheirPreamble() throws Exception {
        AudioSinkToBuffer buffer = new AudioSinkToBuffer(mic);
        buffer.setPreambleAsSilence(0.5);
        buffer.startSink(null);
        assertArrayEquals(new byte[16000], buffer.read().array());
        Handset.say("hello");
        boolean heard = false;
        for (int i = 0; i < 8 && !heard; i++)
            heard = holds(buffer.read().array(), 'h');
        buffer.release();
        assertTrue(heard);

        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<byte[]>();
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
        sink.setPreambleAsSilence(0.25);
        sink.startSink(null);
        Handset.say("hello");
        InputStream in = new FileInputStream(pipe);
        byte[] audio = new byte[32000];
        for (int n = 0; n < audio.length;)
            n += in.read(audio, n, audio.length - n);
        sink.stopSink();
        in.close();
        assertArrayEquals(new byte[8000], java.util.Arrays.copyOf(audio, 8000));
        assertTrue(holds(audio, 'l'));
        File[] dirs = new File(Environment.getExternalStorageDirectory(), RecordingDirectory.RECORDER_FOLDER).listFiles();
        File wav = new File(dirs[0], "00000.wav");
        AudioInputStream ais = AudioSystem.getAudioInputStream(wav);
        assertEquals(16000, ais.getFormat().getSampleRate(), 0);
        assertTrue(ais.getFrameLength() * 2 + 44 == wav.length());
        try {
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
        assertTrue(dir.getNextWaveFilename().endsWith("/00000.wav"));
        String name = dir.writeMonoWaveFile(ByteBuffer.wrap(Voice.speak("hi", 16000)), 16000);
        assertTrue(name.endsWith("/00001.wav"));
        assertEquals("00001.wav", dir.getCurrentFileTail());
        ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(new File(name).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 640, h.limit());
        assertEquals("RIFF", new String(h.array(), 0, 4));
        assertEquals(36 + 640, h.getInt(4));
        assertEquals("WAVEfmt ", new String(h.array(), 8, 8));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(16000, h.getInt(24));
        assertEquals(32000, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(h.array(), 36, 4));
        assertEquals(640, h.getInt(40));
        AudioFormat f = AudioSystem.getAudioInputStream(new File(name)).getFormat();
        assertEquals(2, f.getFrameSize());
        RandomAccessFile raf = new RandomAccessFile(name, "rw");
        raf.seek(100);
        RecordingDirectory.writeWaveFileHeader(raf, 5, 8000, 1, 2);
        assertEquals(100, raf.getFilePointer());
        raf.close();
    }
}
