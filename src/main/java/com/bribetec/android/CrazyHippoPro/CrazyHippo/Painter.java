package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

/**
 * The game's Graphics: a colour, a clip and J2ME-style drawing calls over an android Canvas.
 */
public class Painter {

	public static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32;

	public Canvas canvas;
	private final Paint paint = new Paint();
	private int color = 0xFF000000;
	private int clipX, clipY, clipWidth, clipHeight;
	private int baseState;

	public Painter(Canvas canvas) {
		this.canvas = canvas;
		baseState = canvas.save();
		clipWidth = canvas.getWidth();
		clipHeight = canvas.getHeight();
		paint.setColor(color);
	}

	/**
	 * Plain RGB, as in J2ME: the alpha byte of the argument is ignored.
	 */
	public void setColor(int rgb) {
		color = 0xFF000000 | (rgb & 0xFFFFFF);
		paint.setColor(color);
	}

	public int getColor() {
		return color & 0xFFFFFF;
	}

	/**
	 * Replaces the clip, rather than intersecting with it.
	 */
	public void setClip(int x, int y, int w, int h) {
		canvas.restoreToCount(baseState);
		baseState = canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	public int getClipX() { return clipX; }
	public int getClipY() { return clipY; }
	public int getClipWidth() { return clipWidth; }
	public int getClipHeight() { return clipHeight; }

	public void fillRect(int x, int y, int w, int h) {
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x, y, x + w, y + h, paint);
	}

	/**
	 * Fills with the given RGB colour at the given alpha (0-255), leaving the current colour as it
	 * was.
	 */
	public void fillRegion(int x, int y, int w, int h, int rgb, int alpha) {
		paint.setColor(((alpha & 0xFF) << 24) | (rgb & 0xFFFFFF));
		fillRect(x, y, w, h);
		paint.setColor(color);
	}

	public void drawLine(int x1, int y1, int x2, int y2) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawLine(x1, y1, x2, y2, paint);
	}

	/**
	 * J2ME angles run counter-clockwise from 3 o'clock; Android's run clockwise.
	 */
	public void drawArc(int x, int y, int w, int h, int start, int arc) {
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawArc(new RectF(x, y, x + w, y + h), -start, -arc, false, paint);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		Path path = new Path();
		path.moveTo(x1, y1);
		path.lineTo(x2, y2);
		path.lineTo(x3, y3);
		path.close();
		paint.setStyle(Paint.Style.FILL);
		canvas.drawPath(path, paint);
	}

	/**
	 * Anchor 0 is TOP|LEFT; y is the top of the text, not its baseline.
	 */
	public void drawString(String text, int x, int y, int anchor) {
		paint.setStyle(Paint.Style.FILL);
		float w = paint.measureText(text);
		Paint.FontMetrics m = paint.getFontMetrics();
		float h = m.descent - m.ascent;
		float left = (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
		float top = (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
		canvas.drawText(text, left, top - m.ascent, paint);
	}

	public void drawImage(BackBuffer image, int x, int y, int anchor) {
		if ((anchor & HCENTER) != 0)
			x -= image.getWidth() / 2;
		else if ((anchor & RIGHT) != 0)
			x -= image.getWidth();
		if ((anchor & VCENTER) != 0)
			y -= image.getHeight() / 2;
		else if ((anchor & BOTTOM) != 0)
			y -= image.getHeight();
		canvas.drawBitmap(image.bitmap, x, y, null);
	}

	public void drawRGB(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha) {
		canvas.drawBitmap(rgb, offset, scan, x, y, w, h, alpha, null);
	}
}
