// Stand-in for the ad service's SDK (not served): banner sizes in dp.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public static final AdSize IAB_BANNER = new AdSize(468, 60);

	final int width;
	final int height;

	/**
	 * Private here, unlike the SDK, whose AdSize(int, int) constructor is public.
	 */
	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
