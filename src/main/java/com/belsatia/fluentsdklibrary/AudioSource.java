package com.belsatia.fluentsdklibrary;

import android.media.MediaSyncEvent;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Represents an audio input source, such as a microphone or file.
 */

public interface AudioSource extends BasicAudioSource {
	
	/**
	 * Returns the number of audio bytes remaining.
	 */
	public abstract int bytesRemaining();

	/**
	 * Flushes any buffered audio.
	 */
	public abstract void flush();

	/**
	 * Determines if hardware Automatic Gain Control (AGC) is enabled for the recorder.
	 * 
	 * @return Returns true if AGC is enabled; otherwise, returns false.
	 */
	public abstract boolean getAgcEnabled();

	/**
	 * Returns the number of bytes per sample.
	 */
	public abstract int getBytesPerSample();

	/**
	 * Gets the channel count.
	 *
	 * @return the channel count.
	 */
	public abstract int getChannelCount();

	/**
	 * Returns whether this source is discarding remaining audio.
	 */
	public abstract boolean getDiscard();

	/**
	 * Returns the number of milliseconds to adjust the starting position of recording. A negative
	 * number will accelerate the start of recording, while a positive number will delay it.
	 */
	public abstract double getRecordLatency();

	/**
	 * Determines if hardware Automatic Gain Control is available on the device.
	 * 
	 * @return Returns true if AGC is available; otherwise, returns false.
	 */
	public abstract boolean isAgcAvailable();

	/**
	 * True if the input port is open and this source is listening to it; otherwise, false.
	 */
	public abstract boolean isRecording();

	/**
	 * Reads from the audio stream into a ByteBuffer. This is a blocking operation.
	 */
	public abstract int read(ByteBuffer audioData, int sizeInBytes)
			throws InterruptedException;

	/**
	 * Stops recording, and releases native resources for managing the recording.
	 */
	public abstract void release();

	/**
	 * Sets the enabled state of hardware accelerated Automatic Gain Control.
	 * 
	 * @param value Set to true to enable AGC, or false to disable it.
	 * 
	 * @see #isAgcAvailable
	 */
	public abstract void setAgcEnabled(boolean value);

	/**
	 * Enables/disables discarding/processing audio.
	 * @param value Set to true to discard audio, or false to process it.
	 * @see #flush
	 */
	public abstract void setDiscard(boolean value);

	/**
	 * Sets the number of milliseconds to adjust the starting position of recording.
	 * A negative number will accelerate the start of recording, while a positive number will delay
	 * it.
	 * @param milliseconds The new offset.
	 */
	public abstract void setRecordLatency(double milliseconds);

	/**
	 * Opens the microphone and reads audio data from it.
	 * @throws IOException 
	 * 
	 * @see #stopRecording
	 */
	public abstract void startRecording() throws IOException;

	/**
	 * Opens the microphone, starting on the given sync event, and reads audio data from it.
	 * 
	 * @throws IOException
	 * 
	 * @see #stopRecording
	 */
	public abstract void startRecording(MediaSyncEvent startEvent)
			throws IOException;

	/**
	 * Stops listening to the port.
	 * 
	 * @see #startRecording
	 * @see #flush
	 */
	public abstract void stopRecording();

}
