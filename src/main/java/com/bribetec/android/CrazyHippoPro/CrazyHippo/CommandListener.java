package com.bribetec.android.CrazyHippoPro.CrazyHippo;

/**
 * Game constants read as CommandListener.* (GuiDefs, CommandHandler, and the KeyHandler that
 * cGame.6 and FontSet read constants from, are this interface; it is not the porting layer's
 * KeyHandler).
 */
interface CommandListener {
	/**
	 * The tile layer's view size in pixels (SoundPlayer.setViewAndTileSize): the portrait 480x800 screen.
	 */
	int bitmapRef = 480;
	int fontRef = 800;
}
