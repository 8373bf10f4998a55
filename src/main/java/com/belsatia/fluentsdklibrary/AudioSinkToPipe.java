package com.belsatia.fluentsdklibrary;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * This class implements the {@link AudioSink} interface, and provides support for named pipes.
 *
 */
public class AudioSinkToPipe extends Thread implements AudioSink {
	
	/**
	 * Only a 0 result from mkfifo counts as success.
	 */
	public static boolean createNamedPipe(String pipeName) {
	  return (0 == Native.mkfifo(pipeName));
	}

	private static final String TAG = AudioSinkToPipe.class.getSimpleName();
	private static final boolean SDEBUG = false;
	private static double READ_BLOCKSIZE_IN_S = 0.25; // block size (in time) to read, and pass to the handler
	
	private final BasicAudioSource mSource;
	private final String mPipeName;
	private Thread mAudioReaderThread;
	private volatile boolean mRunLoop;
	private final int mSampleRate;
	private OnEventListener mOnEventListener;
	private byte[] mPreambleAudioData;
	private RecordingDirectory mRecDir;
	private RandomAccessFile mDebugSave;
	private int mDebugBytesWritten;
	private Context mDebugContext;
	private String[] mDebugFiles;
	
	/**
	 * Creates a new sink that will write formatted audio input to a named pipe.
	 * @param source The audio source.
	 * @param namedPipePath The named pipe that streaming output will be written to.
	 * @param sampleRate The output sample rate in samples/sec, typically 16,000.
	 * @throws FileNotFoundException If the named pipe cannot be accessed.
	 */
	public AudioSinkToPipe(BasicAudioSource source, String namedPipePath, int sampleRate) throws FileNotFoundException {
		mSource = source;
		mPipeName = namedPipePath;
		mSampleRate = sampleRate;
		File pipeFile = new File(namedPipePath);
		// Checked here so that a missing or unwritable pipe fails in the constructor rather than
		// later in the reader thread.
		if (! pipeFile.canWrite())
			throw new FileNotFoundException("cannot write to " + namedPipePath);
	}
	/**
	 * Creates a new sink that will write formatted audio input to a named pipe,
	 * and also save it to a debug recording file.
	 * @param source The audio source.
	 * @param namedPipePath The named pipe that streaming output will be written to.
	 * @param sampleRate The output sample rate in samples/sec, typically 16,000.
	 * @param context used to scan the debug recording files
	 * @throws FileNotFoundException If the named pipe cannot be accessed.
	 */
	public AudioSinkToPipe(BasicAudioSource source, String namedPipePath, int sampleRate, Context context) throws FileNotFoundException {
		this(source, namedPipePath, sampleRate);
		try {
			// If the recording directory cannot be set up, mRecDir stays null and no debug copy is
			// made. The pipe still works.
			mRecDir = new RecordingDirectory();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		mDebugContext = context;
	}
	
	/**
	 * Helper method that closes the backup recording file when appropriate.
	 */
	private void closeDebugFile() {
		if (mDebugSave != null) {
			try {
				// Rewrites the header now that the data length is known; it was written with
				// length 0 when the file was opened. Mono, 2 bytes per sample, at the output rate.
				RecordingDirectory.writeWaveFileHeader(mDebugSave, mDebugBytesWritten, mSampleRate, 1, 2);
				mDebugSave.close();
				// Lets the media scanner index the finished recording.
				MediaScannerConnection.scanFile(
						mDebugContext,
						mDebugFiles,
						null,
						null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared so the second call, from run or from stopSink, does nothing.
			mDebugSave = null;
		}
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
		int audioBlockSizeBytes = (int) (sourceSampleRate * 2 * READ_BLOCKSIZE_IN_S);
		SampleRateConverter rate = new SampleRateConverter(mSampleRate);
		OutputStream out;
		try {
			// Opening a FIFO for writing blocks until a reader opens the other end, so the thread
			// can wait here before reading any audio.
			out = new FileOutputStream(mPipeName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// Unchecked, so it ends the reader thread without calling onOutputClosed.
			throw new RuntimeException("pipe " + mPipeName + " can no longer be found");
		}
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);
		
		// Write the preamble, and then the recording
		try {
			if (mPreambleAudioData != null) {
				out.write(mPreambleAudioData);
				if(mDebugSave != null)
				{
					mDebugSave.write(mPreambleAudioData);
					mDebugBytesWritten+=mPreambleAudioData.length;
				}
			}
			
			// listen for audio events
			try {
				while (mRunLoop && !Thread.interrupted()) {
					ByteBuffer audio = mSource.read(audioBlockSizeBytes);
					
					byte[] res = rate.convert(audio, sourceSampleRate).array();
					out.write(res);
					// Flushed per block so the pipe reader gets each quarter second as soon as it
					// is read.
					out.flush();
					if(mDebugSave != null)
					{
						mDebugSave.write(res);
						mDebugBytesWritten+=res.length;
					}
				}			
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			out.close();
		} catch (IOException e) {
			// After a write failure, such as the reader closing the pipe, the stream is closed and
			// shutdown continues to the listener.
			try {
				out.close();
			} catch (IOException e1) {
				// something is wrong, but we don't care about a failure to close() if we weren't able to write anyway
			}
		}
		rate.release();
		
		mRunLoop = false;
		// Reset before the listener runs, so startSink called from onOutputClosed starts a new
		// thread.
		mAudioReaderThread = null;
		// Runs before the listener, so a debug file that startSink opens from onOutputClosed is
		// left open. stopSink also calls this, and the null check makes the later call a no-op.
		closeDebugFile();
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
			
			// create the debug file, before the reader thread that writes to it starts
			if (mRecDir != null) {
				closeDebugFile();
				try {
					mDebugFiles = new String[1];
					mDebugFiles[0] = mRecDir.getNextWaveFilename();
					mDebugSave = new RandomAccessFile(mDebugFiles[0], "rw");
					
					RecordingDirectory.writeWaveFileHeader(mDebugSave, 0l, mSampleRate, 1, 2);
					mDebugBytesWritten=0;
				} catch (IOException e) {
					e.printStackTrace();
					// On failure, audio still goes to the pipe without a debug copy.
					mDebugSave = null;
				}
			}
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
			reader.interrupt();
			try {
				// An interrupt does not end run's wait for a reader in opening the pipe. Opening it
				// here for reading and writing does not wait, and ends that wait.
				new RandomAccessFile(mPipeName, "rw").close();
			} catch (IOException e) {}
			try {
				reader.join();
			} catch (InterruptedException e) {}
		}
		mAudioReaderThread = null;
		closeDebugFile();
	}
}
