/*
 * Stand-in: the phone and the host's part that Android plays on a device, for the tests and the
 * start. It serves contacts (a provider for com.android.contacts: Contacts and Phone rows from a
 * small text file), feeds the microphone with utterances in the engine stand-in's voice (Voice)
 * at real time with silence between them, makes text to speech ready, connects bindService to the
 * service as the host would, delivers Play services' activity results, sets wifi, and runs the
 * main looper as time passes.
 *
 * Contacts file: one contact a line, "Name | type: number | type: number", type one of mobile,
 * home, work, main, other.
 */
package com.belsatia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.AudioRecord;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class Handset {
    public static final int RATE = 16000;

    /** The contacts: name, then (type, number) pairs. */
    static final List<String[]> contacts = new ArrayList<String[]>();
    /** Utterances with the time they were said. */
    private static final LinkedBlockingQueue<Object[]> speech = new LinkedBlockingQueue<Object[]>();
    private static volatile AudioRecord stalled;
    private static volatile boolean dead;
    private static TextToSpeech ready;

    private Handset() {
    }

    /** Contacts from lines "Name | type: number ...". */
    public static void setContacts(List<String> lines) {
        contacts.clear();
        for (String line : lines) {
            if (line.trim().isEmpty() || line.startsWith("#"))
                continue;
            String[] parts = line.split("\\|");
            List<String> c = new ArrayList<String>();
            c.add(parts[0].trim());
            for (int i = 1; i < parts.length; i++) {
                String[] tn = parts[i].split(":", 2);
                c.add(String.valueOf(type(tn[0].trim().toLowerCase())));
                c.add(tn[1].trim());
            }
            contacts.add(c.toArray(new String[0]));
        }
        contacts.sort((a, b) -> a[0].compareTo(b[0]));
    }

    private static int type(String name) {
        switch (name) {
        case "mobile":
            return Phone.TYPE_MOBILE;
        case "home":
            return Phone.TYPE_HOME;
        case "work":
            return Phone.TYPE_WORK;
        case "main":
            return Phone.TYPE_MAIN;
        default:
            return Phone.TYPE_OTHER;
        }
    }

    public static void setContacts(String file) throws IOException {
        setContacts(Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8));
    }

    /**
     * Sets the phone up: contacts provider, microphone, wifi, and the service that bindService
     * reaches. Returns that service.
     */
    public static <T extends Service> T start(Application app, Class<T> service, boolean wifi) {
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        microphone();
        ready = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1d2c3b4e5f6071");
        setWifi(app, wifi);
        T s = Robolectric.buildService(service).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service),
                s.onBind(new Intent(app, service)));
        return s;
    }

    /** A new microphone with nothing to say. */
    public static void microphone() {
        generation++;
        speech.clear();
        stalled = null;
        dead = false;
        Map<AudioRecord, Microphone> mics = new WeakHashMap<AudioRecord, Microphone>();
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (mics) {
                return mics.computeIfAbsent(record, Microphone::new);
            }
        });
    }

    public static void setWifi(Context context, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, on
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI,
                        0, true, NetworkInfo.State.CONNECTED)
                : null);
    }

    /**
     * Play services' part: reports a detected activity to the app's activity recognition
     * service, in the Intent extra that its library reads.
     */
    public static void activity(Class<? extends IntentService> service, int type, int confidence) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), service);
        intent.putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT",
                new ActivityRecognitionResult(new DetectedActivity(type, confidence), System.currentTimeMillis(),
                        SystemClock.elapsedRealtime()));
        Robolectric.buildIntentService(service, intent).create().startCommand(0, 1);
    }

    /** Queues an utterance for the microphone, followed by half a second of silence. */
    public static void say(String text) {
        speech.add(new Object[] { Voice.speak(text, RATE), System.nanoTime() });
        speech.add(new Object[] { Voice.silence(500, RATE), System.nanoTime() });
    }

    /** The microphone stops delivering until it is opened again (or, when dead, for good). */
    public static void stallMicrophone(boolean forGood) {
        dead = forGood;
        stalled = current;
    }

    private static volatile AudioRecord current;
    private static volatile int opened;
    /** Microphones of an earlier start hear nothing (their app may still be running). */
    private static volatile int generation;

    /** How many times the microphone was opened. */
    public static int opened() {
        return opened;
    }

    /**
     * Lets the app run for ms of real time, idling the main looper and moving its clock along,
     * and makes text to speech ready once the app creates it.
     */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
            if (tts != null && tts != ready) {
                ready = tts;
                shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs until the condition holds or the time is up; tells whether it held. */
    public static boolean runUntil(long ms, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            run(20);
            if (condition.getAsBoolean())
                return true;
        }
        return condition.getAsBoolean();
    }

    /** The microphone: queued speech, else silence, at real time. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final AudioRecord record;
        private long start = System.nanoTime();
        private long delivered, lastRead;
        private byte[] chunk = new byte[0];
        private int at;
        private final int of = generation;

        Microphone(AudioRecord record) {
            this.record = record;
            current = record;
            opened++;
        }

        @Override
        public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            try {
                while (stalled == record || (dead && stalled != null)) {
                    Thread.sleep(20);
                }
                long now = System.nanoTime();
                if (lastRead != 0 && now - lastRead > 200000000L) {
                    // Nobody listened meanwhile: what was said then is gone.
                    chunk = new byte[0];
                    while (speech.peek() != null && (long) speech.peek()[1] < now - 200000000L)
                        speech.poll();
                    start = now;
                    delivered = 0;
                }
                lastRead = now;
                long due = delivered * 1000000000L / (RATE * 2) - (System.nanoTime() - start);
                if (due > 0)
                    Thread.sleep(due / 1000000, (int) (due % 1000000));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return 0;
            }
            for (int i = 0; i < size; i++)
                data[offset + i] = next();
            delivered += size;
            lastRead = System.nanoTime();
            return size;
        }

        private byte next() {
            if (of != generation)
                return 0;
            if (at >= chunk.length) {
                Object[] next = speech.poll();
                chunk = next == null ? new byte[RATE / 50] : (byte[]) next[0];
                at = 0;
            }
            return chunk[at++];
        }
    }

    /** The contacts provider: /contacts and /data/phones (selection "contact_id = ?"). */
    public static final class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            boolean phones = uri.getPath().startsWith("/data/phones");
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < contacts.size(); i++) {
                String[] ct = contacts.get(i);
                if (!phones) {
                    List<Object> row = new ArrayList<Object>();
                    for (String col : projection)
                        row.add(col.equals(ContactsContract.Contacts._ID) ? (Object) (long) (i + 1) : ct[0]);
                    c.addRow(row);
                    continue;
                }
                if (args != null && !String.valueOf(i + 1).equals(args[0]))
                    continue;
                for (int j = 1; j + 1 < ct.length; j += 2) {
                    List<Object> row = new ArrayList<Object>();
                    for (String col : projection)
                        row.add(col.equals(Phone.TYPE) ? (Object) Integer.parseInt(ct[j]) : ct[j + 1]);
                    c.addRow(row);
                }
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
