/*
 * Stand-in: the "voice" of the libfssdk stand-in (ShadowNative). It turns text into the 16-bit PCM
 * that the stand-in hears: each character lasts 10 ms (rate/100 samples) at a magnitude of
 * (char << 8), the sign flipping every 40 samples; silence is zero. Used by the phone stand-in's
 * microphone and by the tests.
 */
package com.belsatia.stubs;

import java.io.ByteArrayOutputStream;

public final class Voice {
    private Voice() {
    }

    /** Little-endian 16-bit PCM saying text at the given rate. */
    public static byte[] speak(String text, int rate) {
        int per = rate / 100;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int n = 0;
        for (char c : text.toCharArray()) {
            for (int i = 0; i < per; i++, n++) {
                int v = (c << 8) * ((n / 40) % 2 == 0 ? 1 : -1);
                out.write(v & 0xff);
                out.write((v >> 8) & 0xff);
            }
        }
        return out.toByteArray();
    }

    /** Little-endian 16-bit PCM of silence. */
    public static byte[] silence(int ms, int rate) {
        return new byte[rate * ms / 1000 * 2];
    }
}
