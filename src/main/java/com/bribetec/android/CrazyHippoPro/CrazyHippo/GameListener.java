package com.bribetec.android.CrazyHippoPro.CrazyHippo;

/**
 * Game constants read as GameListener.*.
 */
interface GameListener {
	/**
	 * The visible play area in pixels: the portrait 480x800 screen. FontSet culls and spawns
	 * against it with 160-pixel margins, so on a smaller screen it only widens those margins.
	 */
	int viewWidth = 480;
	int viewHeight = 800;
	/**
	 * Width in pixels of an inline "^NN" text icon; the text is widened with spaces to cover it.
	 */
	int iconWidth = 20;
}
