package com.belsatia.fluentsdklibrary;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaSyncEvent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Microphone input: 16-bit mono PCM from AudioRecord at the given sample rate, with the device's
 * hardware AGC where there is one.
 */
public class AndroidAudioSource implements AudioSource {
	private final int mSampleRate;
	private AudioRecord mRecorder;
	private Agc mAgc;
	private volatile boolean mDiscard = false;
	private double mRecordLatency = Recognizer.RECOG_LATENCY;

	/**
	 * Opens the microphone.
	 * @param sampleRate The sample rate in samples/sec.
	 */
	public AndroidAudioSource(int sampleRate) {
		mSampleRate = sampleRate;
		open();
	}

	private void open() {
		int min = AudioRecord.getMinBufferSize(mSampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		// Room for a second of audio, so a slow reader does not lose any.
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, mSampleRate,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				Math.max(min, mSampleRate * 2));
		mAgc = Agc.createInstance(mRecorder);
	}

	@Override
	public ByteBuffer read(int sizeInBytes) throws InterruptedException {
		ByteBuffer data = ByteBuffer.allocate(sizeInBytes).order(ByteOrder.nativeOrder());
		read(data, sizeInBytes);
		data.rewind();
		return data;
	}

	/**
	 * Blocks until sizeInBytes bytes are read into audioData from its position on. An interrupt
	 * ends the wait with InterruptedException.
	 */
	@Override
	public int read(ByteBuffer audioData, int sizeInBytes) throws InterruptedException {
		byte[] buf = new byte[sizeInBytes];
		int got = 0;
		while (got < sizeInBytes) {
			if (Thread.interrupted())
				throw new InterruptedException();
			int n = mRecorder.read(buf, got, sizeInBytes - got);
			if (n < 0)
				throw new InterruptedException("microphone read failed: " + n);
			got += n;
		}
		if (mDiscard)
			java.util.Arrays.fill(buf, (byte) 0);
		audioData.put(buf);
		return got;
	}

	@Override
	public int getSampleRate() {
		return mSampleRate;
	}

	/** Nothing is held back between reads. */
	@Override
	public int bytesRemaining() {
		return 0;
	}

	/** Drops the audio that the recorder holds and nobody has read yet. */
	@Override
	public void flush() {
		if (isRecording()) {
			mRecorder.stop();
			mRecorder.startRecording();
		}
	}

	@Override
	public boolean getAgcEnabled() {
		return mAgc.getEnabled();
	}

	@Override
	public int getBytesPerSample() {
		return 2;
	}

	@Override
	public int getChannelCount() {
		return 1;
	}

	@Override
	public boolean getDiscard() {
		return mDiscard;
	}

	@Override
	public double getRecordLatency() {
		return mRecordLatency;
	}

	@Override
	public boolean isAgcAvailable() {
		return mAgc.isAvailable();
	}

	@Override
	public boolean isRecording() {
		return mRecorder != null && mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
	}

	@Override
	public void release() {
		stopRecording();
		if (mRecorder != null)
			mRecorder.release();
		mRecorder = null;
	}

	@Override
	public void setAgcEnabled(boolean value) {
		mAgc.setEnabled(value);
	}

	/** While discarding, reads go on but return silence. */
	@Override
	public void setDiscard(boolean value) {
		mDiscard = value;
	}

	@Override
	public void setRecordLatency(double milliseconds) {
		mRecordLatency = milliseconds;
	}

	@Override
	public void startRecording() throws IOException {
		startRecording(null);
	}

	@Override
	public void startRecording(MediaSyncEvent startEvent) throws IOException {
		if (mRecorder == null)
			open();
		if (mRecorder.getState() != AudioRecord.STATE_INITIALIZED)
			throw new IOException("the microphone could not be opened");
		if (startEvent == null)
			mRecorder.startRecording();
		else
			mRecorder.startRecording(startEvent);
		if (!isRecording())
			throw new IOException("the microphone did not start recording");
	}

	@Override
	public void stopRecording() {
		if (isRecording())
			mRecorder.stop();
	}
}
