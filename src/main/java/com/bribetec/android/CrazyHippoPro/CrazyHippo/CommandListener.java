package com.bribetec.android.CrazyHippoPro.CrazyHippo;

/**
 * Game constants read as CommandListener.*.
 */
interface CommandListener {
	/**
	 * The tile layer's view size in pixels (SoundPlayer.setViewAndTileSize): the portrait 480x800
	 * screen.
	 */
	int layerViewWidth = 480;
	int layerViewHeight = 800;
}
