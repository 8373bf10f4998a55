package com.belsatia.fluentsdklibrary;

import java.nio.ByteBuffer;

/**
 * Recognizer event callbacks with default implementations for the optional
 * notifications.
 */
public abstract class RecognizerOnEventListener implements Recognizer.OnEventListener {
    /**
     * Called when an audio buffer is read. Does nothing by default.
     * 
     * @param audiop
     *            The audio buffer that was read.
     */
    @Override
    public void onAudioRead(Recognizer rcg, ByteBuffer audiop) {
    }

    /**
     * Notification of Recog State change with partial audio for triggering.
     * 
     * @param newState
     *            The new Recognizer recog state.
     * 
     * @param audioBuffer
     *            This is the audio buffer that was the source of the event.
     * 
     * @return always true by default
     */
    @Override
    public boolean onSdetStateChange(Recognizer recog, Recognizer.RecogState newState,
            ByteBuffer audioBuffer) {
        // Subclasses that only need the remaining callbacks inherit this true; what the recognizer
        // does with the returned value is decided in Recognizer, not here.
        return true;
    }
}
