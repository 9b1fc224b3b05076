/*
 * Checks BitmapFont against a one-glyph font that TestAssets serves from memory, drawing onto a
 * 6x4 BackBuffer. Start and end colours are both red, so every inked pixel must read exactly RED.
 * The tests cover drawing with the cache off, a path that cannot be read, and drawing through a
 * two-slot glyph cache.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapFontTest {

	/**
	 * Opaque red as ARGB.
	 */
	static final int RED = 0xFFFF0000;

	// 1 glyph, height 2, 1 bit per pixel, mode 0 (1 = ink); 'A' is 3 wide: rows "X.X" and ".X.",
	// pixel p at bit p of byte p/8, (3*2>>3)+1 = 1 byte.
	static final byte[] FONT = {1, 0, 2, 1, 0, 'A', 0, 3, 0x15};

	BackBuffer image;
	BitmapFont font;

	@Before
	public void setUp() {
		TestAssets.serve(new String[] {"t/tiny"}, new byte[][] {FONT});
		font = new BitmapFont("t/tiny");
		font.setStartColor(RED);
		font.setEndColor(RED);
		image = BackBuffer.create(6, 4);
	}

	/**
	 * Reads pixels x=1..3 of row y, the columns a glyph drawn at x=1 covers; untouched pixels read
	 * as 0.
	 */
	int[] row(int y) {
		int[] px = new int[3];
		image.getRGB(px, 0, 3, 1, y, 3, 1);
		return px;
	}

	@Test
	public void drawsAGlyphFromTheFontFile() {
		// cacheSize is static and can be left set by another test, so it is switched off here for
		// a direct draw.
		BitmapFont.cacheSize = 0;
		assertEquals(2, font.getLineHeight());
		assertEquals(3, font.drawChar(image.getPainter(), 'A', 1, 1));
		// 0x15 is 10101 in binary: bits 0 and 2 ink row 0 at columns 0 and 2, and bit 4 inks row 1
		// at column 1.
		assertArrayEquals(new int[] {RED, 0, RED}, row(1));
		assertArrayEquals(new int[] {0, RED, 0}, row(2));
		assertEquals(0, font.drawChar(image.getPainter(), 'B', 1, 1)); // not in the font
		assertEquals(font.spaceWidth, font.drawChar(image.getPainter(), ' ', 1, 1));
	}

	@Test
	public void anUnreadFontMeasuresAndDrawsNothing() {
		BitmapFont unread = new BitmapFont("t/missing");
		assertEquals(0, unread.getCharWidth('A'));
		assertEquals(0, unread.drawChar(image.getPainter(), 'A', 1, 1));
	}

	@Test
	public void drawsThroughTheGlyphCache() {
		BitmapFont.cacheSize = 2;
		// The cache statics are replaced together with matching lengths, cachedChars holding one
		// char per slot.
		BitmapFont.glyphCache = new BackBuffer[2];
		BitmapFont.cacheTags = new int[2];
		BitmapFont.cachedChars = "\0\0";
		assertEquals(3, font.drawChar(image.getPainter(), 'A', 1, 1));
		assertEquals(3, font.drawChar(image.getPainter(), 'A', 1, 1)); // cached image reused
		// The drawn glyph took slot 1 of the two.
		assertEquals('A', BitmapFont.cachedChars.charAt(1));
		assertArrayEquals(new int[] {0, RED, 0}, row(2));
		// Switched off again so later tests in this JVM draw uncached.
		BitmapFont.cacheSize = 0;
	}
}
