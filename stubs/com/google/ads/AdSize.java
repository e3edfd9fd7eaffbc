package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdSize, which no registry serves: only the banner size the app
 * asks for, in density-independent pixels.
 */
public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);

	final int m_width;
	final int m_height;

	private AdSize(int width, int height) {
		m_width = width;
		m_height = height;
	}
}
