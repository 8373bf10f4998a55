/*
 * Reports AGC as unavailable and disabled, and ignores any request to enable it.
 */
package com.belsatia.fluentsdklibrary;

class AgcNotAvailable extends Agc {

	@Override
	public boolean getEnabled() {
		return false;
	}

	@Override
	public boolean isAvailable() {
		return false;
	}

	@Override
	public void setEnabled(boolean value) {
	}
}
