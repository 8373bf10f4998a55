package com.belsatia.fluentsdklibrary;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * This class implements the {@link AudioSink} interface, and provides an in-memory buffer for 16-bit signed linear audio of arbitrary length.
 */
public class AudioSinkToBuffer extends Thread implements AudioSink {

	private static final String TAG = AudioSinkToBuffer.class.getSimpleName();
	private static final boolean SDEBUG = false;
	private static double READ_BLOCKSIZE_IN_S = 0.25; // block size (in time) to read, and pass to the handler
	private static int SAMPLE_RATE = 16000; // default output sample rate
	
	private final BasicAudioSource mSource;
	private final ArrayList<ByteBuffer> mBuffer = new ArrayList<ByteBuffer>();
	private Thread mAudioReaderThread;
	private volatile boolean mRunLoop;
	private int mSampleRate;
	private OnEventListener mOnEventListener;
	private ByteBuffer mPreambleAudioData;
	private SampleRateConverter mRateConverter;
	
	/**
	 * Creates a new in-memory audio buffer that will receive formatted audio input.
	 * The buffer will convert from the source sample rate to an output sample rate of 16,000
	 * samples/sec by default.
	 * @param source The audio source.
	 */
	public AudioSinkToBuffer(BasicAudioSource source) {
		mSource = source;
		mSampleRate = SAMPLE_RATE;
		mRateConverter = new SampleRateConverter(mSampleRate);
	}
	
	/**
	 * Creates a new in-memory audio buffer that will receive formatted audio input.
	 * @param source The audio source.
	 * @param sampleRate The output sample rate in samples/sec, typically 16,000.
	 */
	public AudioSinkToBuffer(BasicAudioSource source, int sampleRate) {
		mSource = source;
		mSampleRate = sampleRate;
		mRateConverter = new SampleRateConverter(mSampleRate);
	}
	
	/**
	 * Reads audio from the internal buffer.
	 * @return Returns the next buffer, or null if the waiting thread is interrupted.
	 */
	public ByteBuffer read() {
		ByteBuffer audio;
		synchronized(mBuffer) {
			// Loops rather than waiting once, so a spurious wakeup cannot remove from an empty
			// list. An interrupt ends the wait, and the thread keeps its interrupted status.
			while(mBuffer.isEmpty()) {
				try {
					mBuffer.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			
			audio = mBuffer.remove(0);
		}
		
		// Conversion runs on the caller's thread at read time, using the current converter. A
		// setSampleRate call therefore also affects buffers already queued.
		return mRateConverter.convert(audio, mSource.getSampleRate());
	}
	
	/**
	 * Releases owned resources.
	 * Callers are responsible for ensuring that it is invoked.
	 */
	public void release() {
		stopSink();
		mAudioReaderThread = null;
		mRateConverter.release();
		
		synchronized (mBuffer) {
			// Drops any queued audio that was never read.
			mBuffer.clear();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Thread#run()
	 */
	public void run() {
		int sourceSampleRate = mSource.getSampleRate();
		// Bytes per read block at 2 bytes per 16-bit sample: at 16000 Hz, 16000 * 2 * 0.25 = 8000
		// bytes, a quarter second.
		int audioBlockSizeBytes = (int) (sourceSampleRate * 2 * READ_BLOCKSIZE_IN_S);
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		// Write the preamble
		if (mPreambleAudioData != null)
			queueAudio(mPreambleAudioData);
		
		// listen for audio events
		try {
			while (mRunLoop && !Thread.interrupted()) {
				ByteBuffer audio = mSource.read(audioBlockSizeBytes);
				queueAudio(audio);
			}	
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		// Reset before the listener runs, so a startSink call from onOutputClosed finds no live
		// reader and starts a new thread.
		mRunLoop = false;
		mAudioReaderThread = null;
		// notify the interested parties
		if (mOnEventListener != null)
			mOnEventListener.onOutputClosed();
	}
	
	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#setPreamble(byte[])
	 */
	@Override
	public void setPreamble(byte[] audioData) {
		// Copies audioData into a direct buffer, so later changes to the caller's array do not
		// reach the preamble.
		if (audioData == null) {
			mPreambleAudioData = null;
			return;
		}
		mPreambleAudioData = ByteBuffer.allocateDirect(audioData.length);
		mPreambleAudioData.put(audioData);
		mPreambleAudioData.flip();
	}
	
	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#setPreambleAsSilence(double)
	 */
	@Override
	public void setPreambleAsSilence(double secondsOfSilence) {
		// Zero bytes are silence in 16-bit signed linear audio. The size uses the output rate: 0.5
		// s at 16000 Hz gives 8000 samples, 16000 bytes.
		setPreamble(new byte[(int) (mSampleRate * secondsOfSilence) * 2]);
	}

	/**
	 * Sets the output sample rate.
	 * @param sampleRate The output sample rate in samples/sec, typically 16,000.
	 */
	public void setSampleRate(int sampleRate) {
		mSampleRate = sampleRate;
		mRateConverter.release();
		mRateConverter = new SampleRateConverter(mSampleRate);
	}
	
	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#startSink(com.belsatia.fluentsdklibrary.AudioSink.OnEventListener)
	 */
	@Override
	public void startSink(OnEventListener onEventListener) {
		mOnEventListener = onEventListener;
		if (mAudioReaderThread == null || ! mAudioReaderThread.isAlive()) {
			mRunLoop = true;
			// Runs this object as a Runnable in a fresh thread rather than through its own start,
			// so the sink can be restarted after stopping. A call while the reader is alive only
			// replaces the listener.
			mAudioReaderThread = new Thread(this, getClass().getName());
			mAudioReaderThread.start();
		}
	}

	/* (non-Javadoc)
	 * @see com.belsatia.fluentsdklibrary.AudioSink#stopSink()
	 */
	@Override
	public void stopSink() {
		// run() clears the field as it ends, so the thread is held in a local.
		Thread reader = mAudioReaderThread;
		if (reader != null && reader.isAlive()) {
			mRunLoop = false;
			// The interrupt ends a source read that responds to interruption. join then waits
			// until run has returned, including the onOutputClosed call.
			reader.interrupt();
			try {
				reader.join();
			} catch (InterruptedException e) {}
		}
		mAudioReaderThread = null;
	}
	
	/**
	 * Appends under the mBuffer lock and wakes one waiting reader. The list has no bound, so audio
	 * piles up if nobody calls read.
	 */
	private void queueAudio(ByteBuffer audio) {
		// write the audio
		synchronized (mBuffer) {
			mBuffer.add(audio);
			mBuffer.notify(); // there is at least one more buffer available
		}
	}	
}
