/*
 * Holds one ARGB_8888 Bitmap as a drawable image, built either blank at a given size or from an
 * ARGB pixel array, with size and pixel readback.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * The game's Image: an android Bitmap, drawn on through its Painter.
 */
public class BackBuffer {

	public Bitmap bitmap;
	/**
	 * Created on first getPainter call and then reused, so its colour and clip carry over between
	 * callers.
	 */
	private Painter painter;

	private BackBuffer(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public static BackBuffer create(int w, int h) {
		return new BackBuffer(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Without alpha every pixel is made opaque, as J2ME's createRGBImage does.
	 */
	public static BackBuffer create(int[] argb, int w, int h, boolean alpha) {
		int[] pixels = argb;
		if (!alpha) {
			// Writes into a new array so the caller's argb stays unchanged; argb must hold at
			// least w * h values.
			pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = argb[i] | 0xFF000000;
		}
		// Bitmaps created from an int array are immutable, so the mutable copy is what lets
		// getPainter's Canvas draw on it.
		return new BackBuffer(Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true));
	}

	public Painter getPainter() {
		if (painter == null)
			painter = new Painter(new Canvas(bitmap));
		return painter;
	}

	public int getWidth() {
		return bitmap.getWidth();
	}

	public int getHeight() {
		return bitmap.getHeight();
	}

	public void getRGB(int[] out, int offset, int scan, int x, int y, int w, int h) {
		bitmap.getPixels(out, offset, scan, x, y, w, h);
	}
}
