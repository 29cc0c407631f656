/*
 * Pairs a width and height with aspect = height*100/width, truncated; 480x800 gives 166.
 */
package com.fennetia.HappyTrip;

class Resolution {
	public int width;
	public int height;
	public int aspect;

	public Resolution(int w, int h) {
		width = w;
		height = h;
		aspect = (int)((float)height * 100 / width);
	}
}
