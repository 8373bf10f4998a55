/*
 * Controls the platform AutomaticGainControl effect tied to one recorder's audio session, so AGC
 * is turned on or off for that recording only.
 */
package com.belsatia.fluentsdklibrary;

import android.media.AudioRecord;
import android.media.audiofx.AutomaticGainControl;

class AgcJellyBean extends Agc {
	
	AutomaticGainControl mAgc = null;

	AgcJellyBean(AudioRecord recorder) {
		// create can return null when the effect cannot be made, so every method checks mAgc
		// before use and then reports AGC as off.
		mAgc = AutomaticGainControl.create(recorder.getAudioSessionId());
	}

	@Override
	public boolean getEnabled() {
		return (mAgc != null && mAgc.getEnabled());
	}

	@Override
	public boolean isAvailable() {
		return (mAgc != null && AutomaticGainControl.isAvailable());
	}

	@Override
	public void setEnabled(boolean value) {
		if (mAgc != null)
			mAgc.setEnabled(value);
	}
}
