package com.belsatia.fluentsdklibrary;

import java.nio.ByteBuffer;

/**
 * Converts sample rates and buffers them.
 * 
 * Any ops on this object should be used from the same thread, as this buffers
 * leftover data internally.
 */
public class SampleRateConverter extends Recognizer {
    /** Empty buffer passed to the converter to flush leftover data. */
    private ByteBuffer mFlush = ByteBuffer.allocateDirect(0);

    /** The source sample rate for the original conversion. */
    private int mSampleRate = 16000;

    /**
     * SampleRateConverter, which buffers data for you.
     * 
     * @param destRate
     *            The sample rate to convert to (eg 16000 you would pass
     *            16000). This is the sample rate of the output data.
     */
    public SampleRateConverter(int destRate) {
        // The base class constructor already created a recognizer. Destroy it
        // and recreate with the right sample rate.
        recogDestroy();
        // The stub is created for destRate, which fixes the output rate. convert() and flush()
        // both run through this handle.
        mRcg = Native.sfsRecogCreateStub(mSfs, destRate);
    }

    /**
     * Convert the buffer.
     * 
     * @param in
     *            The input PCM data buffer.
     * @param sampleRate
     *            The sample rate of the in buffer.
     * 
     * @return A new ByteBuffer that is the converted buffer.
     */
    public ByteBuffer convert(ByteBuffer in, int sampleRate) {
        // Record the last sample rate in case we need to flush the internal
        // buffers. This assumes you don't change values part way through a
        // stream.
        mSampleRate = sampleRate;
        // sampleRate is the input rate; the output rate was fixed by the constructor.
        return Native.sfsRecogSampleConvert(mSfs, mRcg, sampleRate, in);
    }

    /** Flush the buffers and return the leftover data. */
    public ByteBuffer flush() {
        // A zero-length buffer at the last input rate drains leftovers. If convert() was never
        // called, the default 16000 is used.
        return Native.sfsRecogSampleConvert(mSfs, mRcg, mSampleRate, mFlush);
    }

    /**
     * Release resources.
     */
    @Override
    public void release() {
        super.release();
        // mFlush is null from here on, so flush() must not be called after release().
        mFlush = null;
    }
}
