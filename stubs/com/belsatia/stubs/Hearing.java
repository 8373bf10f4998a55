/*
 * Stand-in: a recognizer of the libfssdk stand-in (ShadowNative). It hears the stand-in's voice
 * (see Voice), segments it in 10 ms frames (SDET) and recognizes or spots what was said with its
 * search (see Grammar).
 *
 * Hearing: samples below 0x2000 in magnitude are silence; a run of one magnitude m of at least half
 * a frame is the character (m >> 8), once per frame that it lasts. A space or a silent frame ends
 * a word.
 * Segmentation, per frame (a frame is sound when most of its samples are): QUIET before sound,
 * SOUND while it lasts, then DONE after ESILENCET silent frames, or IGNORE when the sound was
 * shorter than MINDUR frames, or MAXREC once the sound lasts more than MAXREC seconds.
 */
package com.belsatia.stubs;

import com.belsatia.fluentsdklibrary.Recognizer;
import com.belsatia.fluentsdklibrary.Recognizer.RecogKey;
import com.belsatia.fluentsdklibrary.Recognizer.RecogMode;
import com.belsatia.fluentsdklibrary.Recognizer.RecogState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.EnumMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

final class Hearing {
    final int rate;
    final Map<RecogKey, Double> config = new EnumMap<RecogKey, Double>(RecogKey.class);
    final Map<Recognizer.PhrasespotKey, Double> spotConfig =
            new EnumMap<Recognizer.PhrasespotKey, Double>(Recognizer.PhrasespotKey.class);
    Grammar search;
    Grammar partial;
    final LinkedList<Recognizer.Result> results = new LinkedList<Recognizer.Result>();

    // what is being heard
    private int runMag, runLen;
    private int frameLen, frameSound;
    private final StringBuilder text = new StringBuilder();
    private boolean inSpeech;
    private int soundFrames, silenceFrames;
    private RecogMode mode;
    private RecogState outcome;

    // sample rate conversion (a stub recognizer)
    short[] left = new short[0];
    double pos;

    Hearing(int rate) {
        this.rate = rate;
        config.put(RecogKey.ESILENCET, 30.0);
        config.put(RecogKey.MINDUR, 3.0);
        config.put(RecogKey.MAXREC, 10.0);
        spotConfig.put(Recognizer.PhrasespotKey.ABSBEAM, 5.0);
    }

    synchronized void reset() {
        text.setLength(0);
        inSpeech = false;
        soundFrames = silenceFrames = 0;
        frameLen = frameSound = 0;
        runMag = runLen = 0;
    }

    /** Takes over what another recognizer heard and has not used yet. */
    synchronized void takeOver(Hearing other) {
        synchronized (other) {
            runMag = other.runMag;
            runLen = other.runLen;
            frameLen = other.frameLen;
            frameSound = other.frameSound;
            text.setLength(0);
            text.append(other.text);
            inSpeech = other.inSpeech;
            soundFrames = other.soundFrames;
            silenceFrames = other.silenceFrames;
            other.reset();
        }
    }

    synchronized RecogState pipe(ByteBuffer data, RecogMode mode) {
        this.mode = mode;
        outcome = null;
        RecogState state = inSpeech ? RecogState.SOUND : RecogState.QUIET;
        ByteBuffer in = data.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int frame = Math.max(1, rate / 100);
        for (int p = 0; p + 1 < data.limit(); p += 2) {
            int mag = Math.abs(in.getShort(p));
            if (mag < 0x2000)
                mag = 0;
            if (mag == runMag) {
                runLen++;
            } else {
                endRun(frame);
                runMag = mag;
                runLen = 1;
            }
            frameLen++;
            if (mag > 0)
                frameSound++;
            if (frameLen == frame) {
                RecogState s = endFrame(frame);
                if (outcome == null)
                    state = s;
            }
        }
        return outcome != null ? outcome : state;
    }

    private void endRun(int frame) {
        if (runMag == 0 || runLen * 2 < frame)
            return;
        char c = (char) (runMag >> 8);
        int count = Math.max(1, Math.round((float) runLen / frame));
        for (int i = 0; i < count; i++) {
            if (c == ' ')
                wordEnd();
            else
                text.append(c);
        }
    }

    private void wordEnd() {
        if (text.length() == 0 || text.charAt(text.length() - 1) == ' ')
            return;
        text.append(' ');
        List<String> heard = Grammar.words(text.toString());
        if (mode == RecogMode.RECOG_ONLY && search != null) {
            Grammar.Match m = search.spot(heard, spotConfig.get(Recognizer.PhrasespotKey.ABSBEAM) / 10.0);
            if (m != null) {
                List<String> rest = heard.subList(m.end, heard.size());
                String after = String.join(" ", rest);
                reset();
                text.append(after.isEmpty() ? "" : after + " ");
                inSpeech = !after.isEmpty();
                results.clear();
                results.add(new Recognizer.Result((float) (1 / (1 + m.dist)), m.text));
                finish(RecogState.DONE, false);
            }
        } else if (mode == RecogMode.SDET_RECOG && partial != null) {
            for (Grammar.Match m : partial.recognize(heard, 1)) {
                if (m.dist == 0)
                    finish(RecogState.DONE, true);
            }
        }
    }

    private RecogState endFrame(int frame) {
        boolean sound = frameSound * 2 >= frame;
        frameLen = frameSound = 0;
        if (sound) {
            inSpeech = true;
            silenceFrames = 0;
            if (++soundFrames > config.get(RecogKey.MAXREC) * 100) {
                endRun(frame);
                runLen = 0;
                finish(RecogState.MAXREC, true);
                return RecogState.MAXREC;
            }
            return RecogState.SOUND;
        }
        if (!inSpeech) {
            text.setLength(0);
            return RecogState.QUIET;
        }
        if (runMag == 0 && runLen * 2 >= frame)
            wordEnd();
        if (!inSpeech)
            return RecogState.QUIET;
        if (++silenceFrames < config.get(RecogKey.ESILENCET))
            return RecogState.SOUND;
        if (mode == RecogMode.RECOG_ONLY) {
            reset();
            return RecogState.QUIET;
        }
        finish(soundFrames >= config.get(RecogKey.MINDUR) ? RecogState.DONE : RecogState.IGNORE, true);
        return outcome;
    }

    /** Ends the utterance with a final state; DONE and MAXREC recognize what was heard. */
    private void finish(RecogState state, boolean recognize) {
        if (outcome == null)
            outcome = state;
        if (recognize) {
            results.clear();
            if (state != RecogState.IGNORE && mode == RecogMode.SDET_RECOG && search != null) {
                for (Grammar.Match m : search.recognize(Grammar.words(text.toString()), Integer.MAX_VALUE))
                    results.add(new Recognizer.Result((float) (1 / (1 + m.dist)), m.text));
            }
            int mag = runMag, len = runLen;
            reset();
            runMag = mag;
            runLen = len;
        }
    }
}
