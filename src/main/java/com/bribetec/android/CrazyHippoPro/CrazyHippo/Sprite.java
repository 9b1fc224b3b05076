package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.graphics.Canvas;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Sprite data, also used as a bitmap font: modules (rectangles of one palette-indexed image),
 * frames (modules placed at offsets, with collision rects and marker points), animations (frames
 * with durations and offsets), up to 16 palettes and, for text, a char map. README's "Sprite data
 * format" gives the layout that load reads.
 * <p>
 * Transform flags: 1 flips x, 2 flips y, 4 rotates 90 degrees clockwise. The flips come first, and
 * all three turn about the frame's origin.
 */
public class Sprite {

	/**
	 * The width of the text last measured by measureText.
	 */
	public static int textWidth;

	/**
	 * Shared scratch pixels for decoding and effects, Config.pixelBufferSize long.
	 */
	public static int[] pixelBuffer = new int[Config.pixelBufferSize];
	private static int[] spareBuffer;

	/**
	 * ARGB colours, one array per palette; null until loaded.
	 */
	public int[][] palette;
	/**
	 * Pixels added between lines of text.
	 */
	public int lineSpacing;

	private int[] modules;
	private int[][] frameModules;
	private int[][] frameRects;
	private int[][] frameMarkers;
	private int[][] anims;
	private byte[] pixels;
	private int imageWidth;
	private BackBuffer[][] images;
	private int marked;
	private boolean alternate;
	private int currentPalette;
	private int scale = 100;
	private int lineHeight, spaceWidth, charSpacing;
	private short[] charMap;
	private final Matrix matrix = new Matrix();
	private final int[] rect = new int[4];

	/**
	 * Reads the sprite data that starts at data[offset].
	 */
	public void load(byte[] data, int offset) {
		ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		in.position(offset);
		modules = read(in, 4);
		int count = in.getShort();
		frameModules = new int[count][];
		frameRects = new int[count][];
		frameMarkers = new int[count][];
		for (int f = 0; f < count; f++) {
			frameModules[f] = read(in, 3);
			frameRects[f] = read(in, 4);
			frameMarkers[f] = read(in, 2);
		}
		anims = new int[in.getShort()][];
		for (int a = 0; a < anims.length; a++)
			anims[a] = read(in, 4);
		imageWidth = in.getShort();
		int height = in.getShort();
		palette = new int[in.getShort()][in.getShort()];
		for (int[] colours : palette)
			for (int c = 0; c < colours.length; c++)
				colours[c] = in.getInt();
		pixels = new byte[imageWidth * height];
		in.get(pixels);
		lineHeight = in.getShort();
		spaceWidth = in.getShort();
		charSpacing = in.getShort();
		lineSpacing = in.getShort();
		charMap = new short[in.getShort() * 2];
		for (int i = 0; i < charMap.length; i++)
			charMap[i] = in.getShort();
	}

	/**
	 * Loads the sprite data in an asset file.
	 */
	public void load(String path) throws IOException {
		InputStream in = AppContext.getResourceAsStream(path);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		for (int n; (n = in.read(chunk)) > 0; )
			data.write(chunk, 0, n);
		in.close();
		load(data.toByteArray(), 0);
	}

	/**
	 * A count, then that many records of the given number of 16-bit fields.
	 */
	private static int[] read(ByteBuffer in, int fields) {
		int[] values = new int[in.getShort() * fields];
		for (int i = 0; i < values.length; i++)
			values[i] = in.getShort();
		return values;
	}

	/**
	 * In alternate mode no images are cached: every draw decodes the module's pixels and draws
	 * them with drawRGB.
	 */
	public void setAlternate(boolean alternate) {
		this.alternate = alternate;
	}

	/**
	 * Builds the module images of palette pal, or in alternate mode marks pal as drawn from the
	 * pixels. The other three arguments are not used (the caller passes 0, -1, -1).
	 */
	public void buildPalette(int pal, int unused, int unused2, int unused3) {
		if (alternate) {
			marked |= 1 << pal;
			return;
		}
		if (images == null)
			images = new BackBuffer[16][];
		images[pal] = new BackBuffer[modules.length / 4];
		for (int m = 0; m < images[pal].length; m++)
			images[pal][m] = BackBuffer.create(decode(m, pal), modules[m * 4 + 2], modules[m * 4 + 3], true);
	}

	/**
	 * Once ready, only the palettes already built can be drawn: the indexed pixels are dropped,
	 * except in alternate mode, which draws from them.
	 */
	public void setPalettesReady(boolean ready) {
		if (ready && !alternate)
			pixels = null;
	}

	public boolean isPaletteBuilt(int pal) {
		return images != null && images[pal] != null;
	}

	public boolean isPaletteMarked(int pal) {
		return (marked & 1 << pal) != 0;
	}

	public void releasePalette(int pal) {
		if (images != null)
			images[pal] = null;
		marked &= ~(1 << pal);
	}

	/**
	 * The palette the next draws use.
	 */
	public void setPalette(int pal) {
		currentPalette = pal;
	}

	public int getPalette() {
		return currentPalette;
	}

	/**
	 * Replaces the sprite's palettes with this one.
	 */
	public void setPalette(int[] colours) {
		palette = new int[][] { colours };
	}

	/**
	 * Draws at percent size, about the point drawn at; font measures follow.
	 */
	public void setScale(int percent) {
		scale = percent;
	}

	/**
	 * Pairs of char code and frame, in ascending char order.
	 */
	public void setCharMap(short[] charMap) {
		this.charMap = charMap;
	}

	/**
	 * Pixels added after every char.
	 */
	public void setCharSpacing(int spacing) {
		charSpacing = spacing;
	}

	public void release() {
		images = null;
		pixels = null;
	}

	public int getFrameCount(int anim) {
		return anims[anim].length / 4;
	}

	/**
	 * In milliseconds.
	 */
	public int getFrameDuration(int anim, int frame) {
		return anims[anim][frame * 4 + 1];
	}

	/**
	 * The frame shown at step frame of animation anim.
	 */
	public int getAnimFrame(int anim, int frame) {
		return anims[anim][frame * 4];
	}

	public int getOffsetX(int anim, int frame) {
		return anims[anim][frame * 4 + 2];
	}

	public int getOffsetY(int anim, int frame) {
		return anims[anim][frame * 4 + 3];
	}

	/**
	 * Turns the rect x, y, w, h at r[i] by the transform flags.
	 */
	private static void transform(int[] r, int i, int flags) {
		if ((flags & 1) != 0)
			r[i] = -(r[i] + r[i + 2]);
		if ((flags & 2) != 0)
			r[i + 1] = -(r[i + 1] + r[i + 3]);
		if ((flags & 4) != 0) {
			int x = r[i], w = r[i + 2];
			r[i] = -(r[i + 1] + r[i + 3]);
			r[i + 1] = x;
			r[i + 2] = r[i + 3];
			r[i + 3] = w;
		}
	}

	/**
	 * x, y, w, h of the index-th module placed in frame.
	 */
	public void getModuleRect(int frame, int index, int[] out, int flags) {
		int[] parts = frameModules[frame];
		int m = parts[index * 3] * 4;
		out[0] = parts[index * 3 + 1];
		out[1] = parts[index * 3 + 2];
		out[2] = modules[m + 2];
		out[3] = modules[m + 3];
		transform(out, 0, flags);
	}

	/**
	 * left, top, right, bottom of all the frame's modules, drawn at x, y; all x, y for an empty
	 * frame.
	 */
	public void getFrameRect(int[] out, int frame, int x, int y, int flags) {
		int left = 0, top = 0, right = 0, bottom = 0;
		for (int i = 0; i < frameModules[frame].length / 3; i++) {
			getModuleRect(frame, i, rect, flags);
			if (i == 0 || rect[0] < left)
				left = rect[0];
			if (i == 0 || rect[1] < top)
				top = rect[1];
			if (i == 0 || rect[0] + rect[2] > right)
				right = rect[0] + rect[2];
			if (i == 0 || rect[1] + rect[3] > bottom)
				bottom = rect[1] + rect[3];
		}
		out[0] = x + left;
		out[1] = y + top;
		out[2] = x + right;
		out[3] = y + bottom;
	}

	/**
	 * x, y, w, h of collision rect index of the frame shown at step frame of anim; all 0 when the
	 * frame has no such rect. The boolean is not used (the caller passes false).
	 */
	public void getCollisionRect(int anim, int frame, int index, int[] out, int flags, boolean unused) {
		int[] rects = frameRects[getAnimFrame(anim, frame)];
		for (int i = 0; i < 4; i++)
			out[i] = index * 4 < rects.length ? rects[index * 4 + i] : 0;
		transform(out, 0, flags);
	}

	/**
	 * Fills out with the x, y pairs of the marker points of the frame shown at step frame of
	 * anim, untransformed, and 0 past them, and returns it; when out is too short for them, a new
	 * array of their length. The last two arguments are not used (the caller passes 0, -1).
	 */
	public int[] getMarkerPoints(int anim, int frame, int[] out, int unused, int unused2) {
		int[] points = frameMarkers[getAnimFrame(anim, frame)];
		if (out.length < points.length)
			out = new int[points.length];
		for (int i = 0; i < out.length; i++)
			out[i] = i < points.length ? points[i] : 0;
		return out;
	}

	/**
	 * The ARGB pixels of module m in palette pal, in pixelBuffer when they fit.
	 */
	private int[] decode(int m, int pal) {
		int x = modules[m * 4], y = modules[m * 4 + 1], w = modules[m * 4 + 2], h = modules[m * 4 + 3];
		int[] out = w * h <= pixelBuffer.length ? pixelBuffer : new int[w * h];
		for (int row = 0, i = 0; row < h; row++)
			for (int col = 0; col < w; col++)
				out[i++] = palette[pal][pixels[(y + row) * imageWidth + x + col] & 0xFF];
		return out;
	}

	/**
	 * Draws frame with its origin at x, y in the current palette, building that palette's images
	 * first if needed. While a fade, grey, shine or fill effect is on, each module goes through
	 * cGame's effects. The last two arguments are not used (callers pass 0, 0).
	 */
	public void paintFrame(Painter g, int frame, int x, int y, int flags, int unused, int unused2) {
		if (!alternate && !isPaletteBuilt(currentPalette) && pixels != null)
			buildPalette(currentPalette, 0, -1, -1);
		if (!alternate && !isPaletteBuilt(currentPalette))
			return;
		Canvas canvas = g.canvas;
		int saved = canvas.save();
		if (scale != 100)
			canvas.scale(scale / 100f, scale / 100f, x, y);
		int[] parts = frameModules[frame];
		for (int i = 0; i < parts.length; i += 3) {
			int m = parts[i], w = modules[m * 4 + 2], h = modules[m * 4 + 3];
			int[] rgb = alternate ? decode(m, currentPalette) : null;
			getModuleRect(frame, i / 3, rect, flags);
			if ((cGame.effectFlags & 0x5600) != 0 && w * h <= pixelBuffer.length) {
				int[] out = rgb != null ? cGame.applyEffects(g, rgb, x + rect[0], y + rect[1], w, h, flags, true, true, false)
						: cGame.renderFrame(g, images[currentPalette][m], x + rect[0], y + rect[1], w, h, flags, true, true);
				if (out != null) {
					g.drawRGB(out, 0, rect[2], x + rect[0], y + rect[1], rect[2], rect[3], true);
					continue;
				}
			}
			matrix.setTranslate(parts[i + 1], parts[i + 2]);
			if ((flags & 1) != 0)
				matrix.postScale(-1, 1);
			if ((flags & 2) != 0)
				matrix.postScale(1, -1);
			if ((flags & 4) != 0)
				matrix.postRotate(90);
			matrix.postTranslate(x, y);
			canvas.save();
			canvas.concat(matrix);
			if (rgb != null)
				g.drawRGB(rgb, 0, w, 0, 0, w, h, true);
			else
				g.drawImage(images[currentPalette][m], 0, 0, 0);
			canvas.restore();
		}
		canvas.restoreToCount(saved);
	}

	/**
	 * Draws the frame of step frame of anim at x, y plus the step's offset, turned by flags.
	 */
	public void paintAnimFrame(Painter g, int anim, int frame, int x, int y, int flags, int unused, int unused2) {
		rect[0] = getOffsetX(anim, frame);
		rect[1] = getOffsetY(anim, frame);
		rect[2] = rect[3] = 0;
		transform(rect, 0, flags);
		paintFrame(g, getAnimFrame(anim, frame), x + rect[0], y + rect[1], flags, unused, unused2);
	}

	/**
	 * The frame of char ch in the char map, or -1.
	 */
	private int charFrame(int ch) {
		int low = 0, high = charMap == null ? -1 : charMap.length / 2 - 1;
		while (low <= high) {
			int mid = (low + high) >>> 1;
			int c = charMap[mid * 2] & 0xFFFF;
			if (c == ch)
				return charMap[mid * 2 + 1];
			if (c < ch)
				low = mid + 1;
			else
				high = mid - 1;
		}
		return -1;
	}

	/**
	 * The advance of ch: the right edge of its frame, or spaceWidth for a char with no frame,
	 * scaled, plus the char spacing.
	 */
	public int getCharWidth(int ch) {
		int frame = charFrame(ch);
		int width = spaceWidth;
		if (frame >= 0) {
			getFrameRect(rect, frame, 0, 0, 0);
			width = rect[2];
		}
		return width * scale / 100 + charSpacing;
	}

	public int getSpaceWidth() {
		return getCharWidth(' ');
	}

	public int getLineHeight() {
		return lineHeight * scale / 100;
	}

	public int getLineSpacing() {
		return lineSpacing;
	}

	private int width(String text, int start, int end) {
		int width = 0;
		for (int i = start; i < end; i++)
			width += getCharWidth(text.charAt(i));
		return width;
	}

	/**
	 * Sets textWidth to the width of the widest line of text. The array is not used (the caller
	 * passes null).
	 */
	public void measureText(String text, int[] unused) {
		textWidth = 0;
		for (int start = 0, end; start <= text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			textWidth = Math.max(textWidth, width(text, start, end));
		}
	}

	/**
	 * Adds width to textWidth.
	 */
	public void addTextWidth(int width) {
		textWidth += width;
	}

	/**
	 * The top of a block of lines drawn at y with the anchor's vertical bits.
	 */
	private int top(int y, int lines, int anchor) {
		int height = lines * getLineHeight() + (lines - 1) * lineSpacing;
		return (anchor & Painter.VCENTER) != 0 ? y - height / 2 : (anchor & Painter.BOTTOM) != 0 ? y - height : y;
	}

	/**
	 * Draws text[start, end), width pixels wide, at x, y with the anchor's horizontal bits.
	 */
	private void drawLine(Painter g, String text, int start, int end, int width, int x, int y, int anchor) {
		if ((anchor & Painter.HCENTER) != 0)
			x -= width / 2;
		else if ((anchor & Painter.RIGHT) != 0)
			x -= width;
		for (int i = start; i < end; i++) {
			int frame = charFrame(text.charAt(i));
			if (frame >= 0)
				paintFrame(g, frame, x, y, 0, 0, 0);
			x += getCharWidth(text.charAt(i));
		}
	}

	/**
	 * Draws text, one line per '\n', with a J2ME anchor (0 is TOP|LEFT); every line is aligned on
	 * its own.
	 */
	public void drawString(Painter g, String text, int x, int y, int anchor) {
		int lines = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
			lines++;
		y = top(y, lines, anchor);
		for (int start = 0, end; start <= text.length(); start = end + 1) {
			end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			drawLine(g, text, start, end, width(text, start, end), x, y, anchor);
			y += getLineHeight() + lineSpacing;
		}
	}

	/**
	 * Where the line after the one ending at end starts: past one ' ' or '\n' there.
	 */
	private static int nextStart(String text, int end) {
		return end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
	}

	/**
	 * Breaks text into lines at most maxWidth wide, at '\n', else at the last space that fits,
	 * else before the char that does not fit. Returns {n, end1, width1, ..., endn, widthn}: line i
	 * ends (exclusive) at endi and the next starts there, past one ' ' or '\n'. The boolean is not
	 * used.
	 */
	public short[] wrapText(String text, int maxWidth, boolean unused) {
		short[] lines = new short[2 * text.length() + 1];
		int count = 0;
		for (int start = 0; start < text.length(); start = nextStart(text, lines[2 * count - 1])) {
			int end = start, width = 0, space = -1, widthAtSpace = 0;
			for (; end < text.length() && text.charAt(end) != '\n'; end++) {
				if (text.charAt(end) == ' ') {
					space = end;
					widthAtSpace = width;
				}
				int charWidth = getCharWidth(text.charAt(end));
				if (width + charWidth > maxWidth && end > start) {
					if (space > start) {
						end = space;
						width = widthAtSpace;
					}
					break;
				}
				width += charWidth;
			}
			count++;
			lines[2 * count - 1] = (short) end;
			lines[2 * count] = (short) width;
		}
		lines[0] = (short) count;
		return Arrays.copyOf(lines, 2 * count + 1);
	}

	/**
	 * Draws count lines (-1: all) of a wrapText layout from line firstLine (0 is the first), with a
	 * J2ME anchor. The last two arguments are not used (callers pass -1, false).
	 */
	public void drawWrapped(Painter g, String text, short[] lines, int x, int y, int firstLine, int count, int anchor, int unused, boolean unused2) {
		int last = count < 0 ? lines[0] : firstLine + count;
		y = top(y, last - firstLine, anchor);
		for (int n = 1, start = 0; n <= last; start = nextStart(text, lines[2 * n - 1]), n++) {
			if (n > firstLine) {
				drawLine(g, text, start, lines[2 * n - 1], lines[2 * n], x, y, anchor);
				y += getLineHeight() + lineSpacing;
			}
		}
	}

	/**
	 * A shared scratch buffer that is not busy: pixelBuffer, or a second one as long when busy is
	 * pixelBuffer.
	 */
	public static int[] getPixelBuffer(int[] busy) {
		if (busy != pixelBuffer)
			return pixelBuffer;
		if (spareBuffer == null)
			spareBuffer = new int[pixelBuffer.length];
		return spareBuffer;
	}

	/**
	 * A buffer for w * h pixels that is not src.
	 */
	public static int[] getTargetBuffer(int[] src, int w, int h) {
		int[] buffer = getPixelBuffer(src);
		return buffer.length >= w * h ? buffer : new int[w * h];
	}

	/**
	 * src turned by the transform flags, into out, or into a buffer from getTargetBuffer when out
	 * is null. w and h are the size of the result: with flag 4 the source is h wide and w high.
	 */
	public static int[] transformRGB(int[] src, int w, int h, int flags, int[] out) {
		if (out == null)
			out = getTargetBuffer(src, w, h);
		boolean rotate = (flags & 4) != 0;
		int srcWidth = rotate ? h : w, srcHeight = rotate ? w : h;
		for (int y = 0, i = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int fx = rotate ? y : x, fy = rotate ? srcHeight - 1 - x : y;
				int sx = (flags & 1) != 0 ? srcWidth - 1 - fx : fx;
				int sy = (flags & 2) != 0 ? srcHeight - 1 - fy : fy;
				out[i++] = src[sy * srcWidth + sx];
			}
		return out;
	}
}
