package com.belsatia.fluentsdklibrary;

import android.media.AudioRecord;
import android.os.Build;

/**
 * Abstract class for controlling the Android hardware-based Automatic Gain Control feature.
 */

public abstract class Agc {

	/**
	 * Factory method for creating the Agc instance without exposing derived class types.
	 * 
	 * @param recorder The audio input source.
	 * 
	 * @return The Agc instance.
	 */
	public static Agc createInstance(AudioRecord recorder) {
		// API level 16 (Jelly Bean) added android.media.audiofx.AutomaticGainControl. Older
		// devices get a stub that reports AGC as off and unavailable and ignores setEnabled, so
		// callers never branch on the version.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) ? new AgcNotAvailable()
		                                    : new AgcJellyBean(recorder);
	}
	
	/**
	 * Determines if hardware Automatic Gain Control is enabled.
	 * 
	 * @return Returns true if AGC is enabled; otherwise, returns false.
	 */
	public abstract boolean getEnabled();
	
	/**
	 * Determines if hardware Automatic Gain Control is available on the device.
	 * 
	 * @return Returns true if AGC is available; otherwise, returns false.
	 */	
	public abstract boolean isAvailable();
	
	
	/**
	 * Sets the enabled state of hardware Automatic Gain Control, if available.
	 * 
	 * @param value Set to true to enable AGC, or false to disable it.
	 * 
	 * @see #isAvailable
	 */
	public abstract void setEnabled(boolean value);
}
