/*
 * Checks that the spotter stays silent for other speech and reports the phrase when it sits inside
 * a longer utterance.
 */
package com.belsatia.fluentsdklibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.belsatia.stubs.Handset;

import org.junit.Test;

import java.util.concurrent.LinkedBlockingQueue;

/** Spotting a phrase continuously in the microphone's stream. */
public class PhraseSpotRecognizerTest extends LibraryTestBase {
    @Test
    public void spotsThePhraseInALongerStreamAndNotInOtherSpeech() throws Exception {
        PhraseSpotRecognizer spotter = new PhraseSpotRecognizer(model(), mic);
        spotter.loadSearch(stream("hello voice dial\n"));
        LinkedBlockingQueue<String> heard = listen(spotter);
        Handset.say("call mary jones");
        // Speech without the phrase produces no result within 1.5 seconds.
        assertNull(next(heard, 1500));
        Handset.say("well hello voice dial call");
        assertEquals("hello voice dial", next(heard, 3000));
    }
}
