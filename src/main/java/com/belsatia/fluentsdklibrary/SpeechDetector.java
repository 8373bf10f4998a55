package com.belsatia.fluentsdklibrary;

import java.io.IOException;
import java.io.InputStream;

/**
 * Speech detection processor.
 * 
 * This contains a lightweight setup of a Recognizer object that only does SDET
 * endpointing.
 */
public class SpeechDetector extends Recognizer {
    /**
     * Constructor.
     *
     * @param nnStream
     *            SDET config file. This is an InputStream so we can load from
     *            assets using the context.getAssets() method
     * @param audioSource
     *            The audio source. You should use AndroidAudioSource for
     *            microphone input.
     */
	public SpeechDetector(InputStream nnStream, AudioSource audioSource) {
		super(audioSource);
		// Steps run in the order create, init, mode, reset, before the detector is used.
		recogCreate(nnStream, RECOG_MAXBUF, RECOG_BACKOFF, RecogSdet.USE_SDET);
		recogInit(RecogKeep.WAVE);
		setRecognitionMode(RecogMode.SDET_ONLY);
		recogReset();
        try {
            // The constructor closes the caller's stream, so it cannot be reused afterwards. The
            // IOException is wrapped because constructors here declare no checked exceptions.
            nnStream.close();
        }
        catch (IOException e) {
		    throw new RuntimeException(e);
        }
	}

	/**
	 * This path-based variant has no stream to close.
	 */
	public SpeechDetector(String nnfile, AudioSource audioSource) {
		super(audioSource);
		recogCreate(nnfile, RECOG_MAXBUF, RECOG_BACKOFF, RecogSdet.USE_SDET);
		recogInit(RecogKeep.WAVE);
		setRecognitionMode(RecogMode.SDET_ONLY);
		recogReset();
	}



}
