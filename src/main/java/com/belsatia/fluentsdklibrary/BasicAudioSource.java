package com.belsatia.fluentsdklibrary;

import java.nio.ByteBuffer;

/**
 * Represents a basic unit of an audio input source.
 */
interface BasicAudioSource {
	/**
	 * Reads from the audio stream into a ByteBuffer object. This is a blocking operation.
	 * @param sizeInBytes the number of bytes to read.
	 * @return A byte buffer representing the read audio data.
	 */
	ByteBuffer read(int sizeInBytes) throws InterruptedException;

	/**
	 * Returns the sample rate expressed in Hz.
	 * @return the expressed sample rate.
	 */
	int getSampleRate();
}
