// Stand-in for the ad service's SDK (not served): a request for one ad. Test devices change
// nothing here, since every banner is blank.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
	}

	/**
	 * Records nothing, unlike the SDK, which marks the device to get test ads.
	 */
	public void addTestDevice(String device) {
	}
}
