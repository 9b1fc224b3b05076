package com.bribetec.android.CrazyHippoPro.CrazyHippo;

final class TextLayout {
	/**
	 * A marker character that takes no width in BitmapFont. It is a control character (SOH) that
	 * no game text uses.
	 */
	static final char markerChar = '\u0001';
}
