package com.bribetec.android.CrazyHippoPro.CrazyHippo;

final class Renderer {
	/**
	 * Called before the popup text boxes are drawn, to start them from a clean text state. The
	 * text drawing (Sprite) keeps no state from one call to the next, so there is
	 * nothing left to clear.
	 */
	static void reset() {
	}
}
