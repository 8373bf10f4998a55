package com.belsatia.fluentsdklibrary;

import java.nio.ByteBuffer;

/**
 * This class implements the {@link AudioSink} interface, and passes its output to a delegate.
 */
public class AudioSinkToDelegate extends Thread implements AudioSink {
	
	/**
	 * An interface definition for how this class notifies the caller
	 * that data is available. Delegates for this interface are invoked
	 * by a separate thread owned by the AudioSinkToDelegate class.
	 */
	public interface OnDataListener {
	    /**
	     * Called as data is read.
	     *
	     * @param buffer the buffer with new data that has been added.
	     */
		void onDataRead(final byte[] buffer);
	}

	private static final String TAG = AudioSinkToDelegate.class.getSimpleName();
	private static final boolean SDEBUG = false;
	private static double READ_BLOCKSIZE_IN_S = 0.25; // block size (in time) to read, and pass to the handler
	
	private final BasicAudioSource mSource;
	private final OnDataListener mOnDataListener;
	private Thread mAudioReaderThread;
	private volatile boolean mRunLoop;
	private final int mSampleRate;
	private OnEventListener mOnEventListener;
	private byte[] mPreambleAudioData;
	
	/**
	 * Creates a new sink that passes formatted audio input to a delegate.
	 * @param source The audio source.
	 * @param sampleRate The output sample rate in samples/sec, typically 16,000.
	 * @param listener The delegate for this object to call with output as it becomes available
	 */
	public AudioSinkToDelegate(BasicAudioSource source, int sampleRate, OnDataListener listener) {
		mSource = source;
		mSampleRate = sampleRate;
		mOnDataListener = listener;
	}
	
	/**
	 * Releases owned resources.
	 * Callers are responsible for ensuring that it is invoked.
	 */
	public void release() {
		stopSink();
		mAudioReaderThread = null;
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		int sourceSampleRate = mSource.getSampleRate();
		// Bytes per read block at 2 bytes per sample: at 16000 Hz, 16000 * 2 * 0.25 = 8000 bytes.
		int audioBlockSizeBytes = (int) (sourceSampleRate * 2 * READ_BLOCKSIZE_IN_S);
		// Created for each run and released when the loop ends.
		SampleRateConverter rate = new SampleRateConverter(mSampleRate);
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		// Write the preamble
		if (mPreambleAudioData != null)
			mOnDataListener.onDataRead(mPreambleAudioData);

		// listen for audio events
		try {
			while (mRunLoop && !Thread.interrupted()) {
				ByteBuffer audio = mSource.read(audioBlockSizeBytes);
				
				// The listener receives the converted buffer's whole backing array.
				byte[] res = rate.convert(audio, sourceSampleRate).array();
				// Called on the reader thread, so a slow listener delays the next read from the
				// source.
				mOnDataListener.onDataRead(res);
			}			
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		rate.release();
		mRunLoop = false;
		// Notify the interested parties
		if (mOnEventListener != null)
			mOnEventListener.onOutputClosed();
	}
	
	
	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#setPreamble(byte[])
	 */
	@Override
	public void setPreamble(byte[] audioData) {
		mPreambleAudioData = audioData;
	}
	
	
	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#setPreambleAsSilence(double)
	 */
	@Override
	public void setPreambleAsSilence(double secondsOfSilence) {
		// Zero bytes are silence. For example, 0.5 s at 16000 Hz gives 8000 samples, 16000 bytes.
		setPreamble(new byte[(int) (mSampleRate * secondsOfSilence) * 2]);
	}

	
	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#startSink(com.belsatia.fluentsdklibrary.AudioSink.OnEventListener)
	 */
	@Override
	public void startSink(OnEventListener onEventListener) {
		mOnEventListener = onEventListener;
		if (mAudioReaderThread == null || ! mAudioReaderThread.isAlive()) {
			mRunLoop = true;
			// A fresh thread each time lets the sink restart after stopping. While the reader is
			// alive, only the listener is replaced.
			mAudioReaderThread = new Thread(this, getClass().getName());
			mAudioReaderThread.start();
		}
	}

	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#stopSink()
	 */
	@Override
	public void stopSink() {
		if (mAudioReaderThread != null && mAudioReaderThread.isAlive()) {
			mRunLoop = false;
			// interrupt ends a source read that responds to interruption. join waits for run,
			// including onOutputClosed.
			mAudioReaderThread.interrupt();
			try {
				mAudioReaderThread.join();
			} catch (InterruptedException e) {}
		}
		mAudioReaderThread = null;
	}
	
}
