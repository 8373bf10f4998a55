package com.belsatia.fluentsdklibrary;

/**
 * Represents an audio output receiver, such as a buffer or encoder.
 *
 */
public interface AudioSink {
	/**
	 * Listener that will be notified when one or more types of events occurs on the AudioSink.
	 */
	public static interface OnEventListener {
		/**
		 * Called when the sink's output has closed, either due to an error or because the source has closed.
		 */
		public void onOutputClosed();
	}

	/**
	 * Releases owned resources.
	 * Subclasses are responsible for overriding the implementation.
	 * Callers are responsible for ensuring that it is invoked.
	 */
	public void release();

	/**
	 * Sets an audio buffer (of arbitrary length) to write into the beginning of the output, before any incoming audio.
	 * @param audioData The audio preamble, or
	 * 					<code>null</code> to turn off the preamble.
	 */
	public void setPreamble(byte[] audioData);

	/**
	 * A convenience method to set an audio preamble that represents silence, to help prevent clipping.
	 * @param secondsOfSilence The amount of silence in seconds, or zero to turn off the preamble.
	 */
	public void setPreambleAsSilence(double secondsOfSilence);

	/**
	 * Starts processing.
	 * @param listener Listens for any relevant events.
	 */
	public void startSink(AudioSink.OnEventListener listener);

	/**
	 * Stops any internal threads or timers, and releases any resources such as files or sockets.
	 */
	public void stopSink();

}
