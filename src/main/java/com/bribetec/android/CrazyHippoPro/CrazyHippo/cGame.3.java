package com.bribetec.android.CrazyHippoPro.CrazyHippo;
import java.io.InputStream;
import java.util.Hashtable;

public final class cGame extends GameBase implements GameListener, CommandListener, Runnable
{
	private static int pendingCommand;
	private static int mode;
	private static int scrollOffset;
	private static int scrollDelay;
	public static cGame instance;
	public static Sprite[] sprites;
	private static byte[] archiveBuffer;
	private static boolean hasPending;
	private static short archiveHeader;
	private static boolean pendingEnabled;
	static int stateValue;
	static boolean stateFlag;
	public static int[] elementFlags;
	private static short[] archiveOffsets;
	private static short archiveCount;
	public static boolean[] elementUsed;
	private static Display2 screenDisplay;
	private static String currentText;
	private static SaveStore store;
	private static Hashtable values;
	private static String archiveName;
	private static InputStream archiveStream;
	private static int archiveMode;
	private static int readPos;
	private static int archiveIndex;
	public static int fadeLevel;
	static int frameTime;
	private static boolean active;
	private static int cursor;
	public static Painter painter = null;
	static int screenWidth = GameSettings2.screenWidth;
	static int screenHeight = GameSettings2.screenHeight;
	static int flags = 0;
	static int[][] effectParams = null;
	public static int currentIndex;
	private static short[][][] screenData;
	private static short[][] elementStates;
	private static String[][] elementTexts;
	private static int[] labelTime;
	private static int[] labelAlpha;
	private static String[] savedLabels;
	private static int[] labelX;
	private static int[] labelW;
	private static int[] labelDelay;
	private static int pendingAction;
	private static int flagCount;
	static boolean[] flagStates;
	private static int[] effectStates;
	private static Sprite currentFont;
	private static Sprite defaultFont;
	static int activeEffect;
	private static boolean initialized;
	private long timerTick;

	private static void writeInt(int value, byte[] buffer, int offset) {
		// Big-endian. For example, 0x01020304 is written as 01, 02, 03, 04 at offset through
		// offset+3.
		buffer[offset] = (byte) (value >> 24);
		buffer[offset + 1] = (byte) (value >>> 16);
		buffer[offset + 2] = (byte) (value >>> 8);
		buffer[offset + 3] = (byte) value;
	}

	private static void setColor(Painter g, int red, int green, int blue) {
		// Each component must be 0 to 255, or its bits spill into the neighbouring channel.
		g.setColor(red << 16 | green << 8 | blue);
	}

	// alpha-blended outline of a box, the alpha taken from the colour's top byte
	static void drawAlphaRect(Painter g, int x, int y, int width, int height, int argb) {
		int alpha = argb >>> 24;
		int rgb = argb & 0xffffff;
		drawBlendedLine(g, x + 1, y, x + width, y, rgb, alpha, alpha);
		drawBlendedLine(g, x, y, x, y + height, rgb, alpha, alpha);
		drawBlendedLine(g, x + width, y + height, x + width, y, rgb, alpha, alpha);
		drawBlendedLine(g, x + width + 1, y + height, x, y + height, rgb, alpha, alpha);
	}

	static final void fillTriangle(Painter g, int x1, int y1, int x2, int y2, int x3, int y3) {
		g.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public static void fillGradient(Painter g, int x, int y, int width, int height, int startColor, int endColor, int direction) {
		int startRed = startColor >> 16 & 0xff;
		int startGreen = startColor >> 8 & 0xff;
		int startBlue = startColor & 0xff;
		int deltaRed = (endColor >> 16 & 0xff) - startRed;
		int deltaGreen = (endColor >> 8 & 0xff) - startGreen;
		int deltaBlue = (endColor & 0xff) - startBlue;
		int right = width + x - 1;
		int bottom = height + y - 1;
		// Channels are carried as 16.16 fixed point. For example, red going 0 to 255 over a width
		// of 6 gives steps 5 and a step of 51<<16, so the lines read 0, 51, 102, 153, 204, 255.
		int red = startRed << 16;
		int green = startGreen << 16;
		int blue = startBlue << 16;
		// Direction 4 starts the start colour at the right edge, 8 at the left, 16 at the bottom
		// and 32 at the top.
		if (direction == 4) {
			// The width (or height for 16 and 32) must be at least 2, because steps is a divisor.
			// Any direction other than 4, 8, 16 or 32 draws nothing.
			int steps = right - x;
			int redStep = (deltaRed << 16) / steps;
			int greenStep = (deltaGreen << 16) / steps;
			int blueStep = (deltaBlue << 16) / steps;
			for (; right >= x; right--) {
				setColor(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, right, y, right, bottom);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		} else if (direction == 8) {
			int steps = right - x;
			int redStep = (deltaRed << 16) / steps;
			int greenStep = (deltaGreen << 16) / steps;
			int blueStep = (deltaBlue << 16) / steps;
			for (; x <= right; x++) {
				setColor(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, x, y, x, bottom);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		} else if (direction == 16) {
			int steps = bottom - y;
			int redStep = (deltaRed << 16) / steps;
			int greenStep = (deltaGreen << 16) / steps;
			int blueStep = (deltaBlue << 16) / steps;
			for (; bottom >= y; bottom--) {
				setColor(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, x, bottom, right, bottom);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		} else if (direction == 32) {
			int steps = bottom - y;
			int redStep = (deltaRed << 16) / steps;
			int greenStep = (deltaGreen << 16) / steps;
			int blueStep = (deltaBlue << 16) / steps;
			for (; y <= bottom; y++) {
				setColor(g, red >> 16, green >> 16, blue >> 16);
				drawLine(g, x, y, right, y);
				red += redStep;
				green += greenStep;
				blue += blueStep;
			}
		}
	}

	static final void fillRect(Painter g, int x, int y, int width, int height, boolean ignored) {
		g.fillRect(x, y, width, height);
	}

	static final void drawImage(Painter g, BackBuffer image, int x, int y, int ignoredAnchor, boolean ignored) {
		try {
			// Anchor 20 is the top (16) and left (4) bits, whatever ignoredAnchor says. A failed
			// draw is silently skipped.
			g.drawImage(image, x, y, 20);
		} catch (Exception ex) {}
	}

	// text wider than its box is drawn clipped and scrolled through the label slots
	private static void drawClippedText(Painter g, String text, int x, int y, int width, int height, int vAlign, int hAlign) {
		int anchor;
		switch (vAlign) {
			case 0:
				anchor = 16;
				break;
			case 1:
				y += height >> 1;
				anchor = 2;
				break;
			case 2:
				y += height;
				anchor = 32;
				break;
			default:
				y = 0;
				anchor = 0;
				break;
		}
		int textX;
		switch (hAlign) {
			case 0:
				textX = x;
				anchor |= 4;
				break;
			case 1:
				textX = (width >> 1) + x;
				anchor |= 1;
				break;
			case 2:
				textX = x + width;
				anchor |= 8;
				break;
			default:
				textX = 0;
				break;
		}
		int top = y - (currentFont.getHeight() >> 1);
		currentFont.measureText(text, null);
		if (Sprite.textWidth > width) {
			int found = -1;
			// Ten label slots are matched by string equality. When all ten are taken, an overlong
			// new text is not drawn at all.
			for (int slot = 0; slot < 10; slot++) {
				if (savedLabels[slot] != null && text.equals(savedLabels[slot])) {
					found = slot;
					break;
				}
			}
			if (found == -1) {
				int free = -1;
				for (int slot = 0; slot < 10; slot++) {
					if (savedLabels[slot] == null) {
						free = slot;
						break;
					}
				}
				if (free != -1) {
					labelTime[free] = 0;
					labelAlpha[free] = 0;
					savedLabels[free] = text;
					labelX[free] = 0;
					labelW[free] = width;
					labelDelay[free] = 20;
					labelTime[free] += frameTime;
					// The clip is horizontal only and is then reset to the full screen, so any
					// clip set earlier is lost.
					setClip(painter, x, 0, width, screenHeight);
					currentFont.drawString(g, text, x, top, 0);
					setClip(painter, 0, 0, screenWidth, screenHeight);
				}
				return;
			}
			labelTime[found] += frameTime;
			setClip(painter, x, 0, width, screenHeight);
			currentFont.drawString(g, text, x - labelX[found], top, 0);
			setClip(painter, 0, 0, screenWidth, screenHeight);
			return;
		}
		currentFont.drawString(g, currentText, textX, y, anchor);
	}

	private static void drawText(Painter g, String text, int x, int y, int width, int height, int vAlign, int hAlign, int fontId, int palette, int layout,
			boolean shadow) {
		if (text != null) {
			int anchor = 0;
			int textY;
			switch (vAlign) {
				case 0:
					anchor = 16;
					textY = y;
					break;
				case 1:
					anchor = 2;
					textY = (height >> 1) + y;
					break;
				case 2:
					anchor = 32;
					textY = y + height;
					break;
				default:
					textY = 0;
					break;
			}
			int textX;
			switch (hAlign) {
				case 0:
					textX = x;
					anchor |= 4;
					break;
				case 1:
					textX = (width >> 1) + x;
					anchor |= 1;
					break;
				case 2:
					textX = x + width;
					anchor |= 8;
					break;
				default:
					textX = 0;
					break;
			}
			cGame.currentText = text;
			selectFont(fontId);
			int savedPalette = currentFont.getPalette();
			if (palette >= 0) {
				currentFont.setPalette(palette);
			}
			if (layout == 2) {
				int[] entries = layoutText(width, height);
				short[] lines = currentFont.wrapText(cGame.currentText, width, true);
				// The shadow is drawn first, in palette 3, one pixel left, so the main text covers
				// it.
				if (shadow) {
					currentFont.setPalette(3);
					currentFont.drawWrapped(g, cGame.currentText, lines, textX - 1, textY, 0, -1, anchor, -1, false);
					currentFont.setPalette(palette);
				}
				currentFont.drawWrapped(g, cGame.currentText, lines, textX, textY, 0, -1, anchor, -1, false);
				for (int n = 0; n < entries.length; n += 3) {
					if (entries[n + 2] != -1) {
						// 65 is 'A'. One 'A' width is added for each entry triple whose third
						// value is not -1.
						currentFont.addOffset(currentFont.getCharWidth(65));
					}
				}
			} else if (layout == 3) {
				if (shadow) {
					currentFont.setPalette(3);
					drawClippedText(g, cGame.currentText, x - 1, y, width, height, vAlign, hAlign);
					currentFont.setPalette(palette);
				}
				drawClippedText(g, cGame.currentText, x, y, width, height, vAlign, hAlign);
			} else if (layout == 4) {
				// vertically scrolling text, drawn twice so it wraps around
				short[] lines = currentFont.wrapText(cGame.currentText, width, true);
				// For example, line height 10, spacing 2, lines[0] of 3 and height 40 give 36 + 20
				// = 56 pixels per cycle.
				int textHeight = (currentFont.getLineHeight() + currentFont.getLineSpacing()) * lines[0] + (height >> 1);
				setClip(painter, x, y, width, height);
				if (shadow) {
					currentFont.setPalette(3);
					currentFont.drawWrapped(g, cGame.currentText, lines, textX - 1, textY - scrollOffset, 0, -1, anchor, -1, false);
					currentFont.setPalette(palette);
				}
				currentFont.drawWrapped(g, cGame.currentText, lines, textX, textY - scrollOffset, 0, -1, anchor, -1, false);
				// Once the window reaches the end, a second copy is drawn one cycle lower so the
				// text wraps without a gap.
				if (scrollOffset < textHeight && scrollOffset + height >= textHeight) {
					if (shadow) {
						currentFont.setPalette(3);
						currentFont.drawWrapped(g, cGame.currentText, lines, textX - 1, textY + textHeight - scrollOffset, 0, -1, anchor, -1, false);
						currentFont.setPalette(palette);
					}
					currentFont.drawWrapped(g, cGame.currentText, lines, textX, textY + textHeight - scrollOffset, 0, -1, anchor, -1, false);
				}
				if (scrollOffset + 3 >= textHeight) {
					scrollOffset = 0;
					scrollDelay = 0;
				}
				// The text holds still for 46 calls, then moves 3 pixels per call. scrollOffset
				// and scrollDelay are shared by every layout-4 text.
				if (scrollDelay > 45) {
					scrollOffset += 3;
				} else {
					scrollDelay++;
				}
				setClip(painter, 0, 0, screenWidth, screenHeight);
			} else {
				layoutText(width, height);
				if (shadow) {
					currentFont.setPalette(3);
					currentFont.drawString(g, cGame.currentText, textX - 1, textY, anchor);
					currentFont.setPalette(palette);
				}
				currentFont.drawString(g, cGame.currentText, textX, textY, anchor);
			}
			// Palette and font are restored after every call, so a selectFont choice lasts for
			// this text only.
			currentFont.setPalette(savedPalette);
			currentFont = defaultFont;
		}
	}

	private static final void drawRGB(Painter g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha) {
		drawRGB(g, rgb, 0, scanLength, x, y, width, height, processAlpha, true, 0, -1, true);
	}

	static final void drawRGB(Painter g, int[] rgb, int offset, int scanLength, int x, int y, int width, int height, boolean processAlpha, boolean ignoredFlag,
			int transform, int ignoredValue, boolean ignoredOption) {
		int drawScan;
		int drawWidth;
		int drawHeight;
		int[] pixels;
		if (transform != 0) {
			// Bit 4 rotates the pixels, so the drawn width and height swap. With transform 0, the
			// caller's array is drawn as given.
			if ((transform & 4) != 0) {
				// rotated: width and height swap
				drawScan = height;
				drawWidth = height;
				drawHeight = width;
				pixels = Sprite.transformRGB(rgb, height, scanLength, transform, null);
			} else {
				drawScan = scanLength;
				drawWidth = width;
				drawHeight = height;
				pixels = Sprite.transformRGB(rgb, width, height, transform, null);
			}
		} else {
			drawScan = scanLength;
			drawWidth = width;
			drawHeight = height;
			pixels = rgb;
		}
		g.drawRGB(pixels, offset, drawScan, x, y, drawWidth, drawHeight, processAlpha);
	}

	public static final void getRGB(BackBuffer image, int[] rgb, int offset, int scanLength, int x, int y, int width, int height) {
		image.getRGB(rgb, offset, scanLength, x, y, width, height);
	}

	private static void openArchive(String name) {
		archiveMode = 1;
		// The archive is reopened only for a different name or a null one. The same name keeps the
		// current stream and index.
		if (archiveName == null || name == null || name.compareTo(archiveName) != 0) {
			closeArchive();
			archiveName = name;
			archiveBuffer = null;
			readPos = 0;
			archiveStream = openResource(archiveName);
			// Layout: a header short, a count short, then one offset short per entry.
			archiveHeader = (short) readShort();
			archiveOffsets = new short[archiveCount = (short) readShort()];
			for (int n = 0; n < archiveCount; n++) {
				archiveOffsets[n] = (short) readShort();
			}
			archiveIndex = 0;
			readArchiveIndex();
		}
	}

	private static void drawTextElement(String text, int panel, int index, int offsetX, int offsetY) {
		Painter g = cGame.painter;
		if (text != null) {
			short[] data = screenData[panel][index];
			// Box words: 2 and 3 are position, 5 and 6 size, 10 and 9 vertical and horizontal
			// alignment, 7 font, 8 palette, 12 layout, and 19 equal to 1 means shadow.
			drawText(g, text, data[2] + offsetX, data[3] + offsetY, data[5], data[6], data[10], data[9], data[7], data[8], data[12], data[19] == 1);
		}
	}

	private static void saveRecord(String name, byte[] data, int offset, int length, byte[] ignored) {
		try {
			openStore(name);
			// The store keeps a single record: record 1 is overwritten once it exists, otherwise
			// the first record is appended. Store errors are swallowed, and closeStore still runs.
			if (store.getSlotCount() > 0) {
				store.save(1, data, offset, length);
			} else {
				store.append(data, offset, length);
			}
		} catch (StoreException ex) {}
		closeStore();
	}

	private static void clearFlags(boolean ignored) {
		for (int n = 0; n < flagCount; n++) {
			flagStates[n] = false;
		}
	}

	private static void putValue(boolean ignored, int key, int value) {
		Integer boxedKey = new Integer(key);
		Hashtable table = cGame.values;
		// The new value replaces any earlier value for the key.
		if ((Integer) table.get(boxedKey) != null) {
			table.remove(boxedKey);
		}
		table.put(boxedKey, new Integer(value));
	}

	private static void updateEffect(boolean ignored, boolean allowStop) {
		if (activeEffect == -1) {
			// Effect 12 advances only while no effect is active: 0 starts it, 2 moves to 1, and 3
			// stops it only when allowed.
			switch (effectStates[12]) {
				case 0:
					setEffect(12, true, true);
					break;
				case 2:
					effectStates[12] = 1;
					break;
				case 3:
					if (allowStop) {
						setEffect(12, false, true);
					}
					break;
				default:
					break;
			}
		}
	}

	private static void loadElements(byte[] data) {
		screenDisplay = Display2.create(new int[]{-2, -1, 0, 0, 0});
		int pos = 0;
		while (pos < data.length) {
			// Each record is a run of 16-bit words, and its fifth word holds the count of extra
			// words. For example, a fifth word of 3 gives 8 words, or 16 bytes. The data must
			// consist of whole records.
			int count = readWord(data, pos + 8) + 5;
			int[] element = new int[count];
			for (int n = 0; n < count; n++) {
				element[n] = readWord(data, pos);
				pos += 2;
			}
			if (element[0] == 45) {
				Display2.items[element[10]] = element;
				// This writes element[14] itself, so such a record needs at least 15 words.
				if (element[10] == 8) {
					Display2.items[element[10]][14] = 0;
				} else if (element[10] == 6) {
					Display2.items[element[10]][14] = 0;
				}
				// Types 45, 46 and 47 are only marked as used with bit 1. They never go to
				// Display2.create.
				elementUsed[element[5]] = true;
				elementFlags[element[5]] |= 1;
				continue;
			}
			if (element[0] == 46) {
				Display2.header = element;
				elementUsed[element[5]] = true;
				elementFlags[element[5]] |= 1;
				continue;
			}
			if (element[0] == 47) {
				elementUsed[element[5]] = true;
				elementFlags[element[5]] |= 1;
				continue;
			}
			Display2.create(element);
		}
	}

	private static boolean applyPending() {
		boolean applied;
		if (hasPending && pendingEnabled) {
			// The pending command is cleared after it runs, so a command queued by the executed
			// command itself is dropped.
			executeCommand(pendingCommand);
			hasPending = false;
			pendingCommand = -1;
			applied = true;
		} else {
			applied = false;
		}
		return applied;
	}

	static final boolean isFlagSet(int bit) {
		// Java masks the shift count to 5 bits, so bit 32 tests bit 0.
		return (flags & 1 << bit) != 0;
	}

	private static boolean drawElement(int panel, int index, int offsetX, int offsetY, boolean force) {
		short[] data = screenData[panel][index];
		switch (data[0]) {
			case 101:
				if (data[10] == 0 && !force) {
					break;
				}
				drawImageElement(cGame.painter, panel, index, offsetX, offsetY);
				return false;
			case 102:
				// Text elements draw only when data[18] is set or when forced.
				if (elementTexts[panel][index] != null && (data[18] != 0 || force)) {
					drawTextElement(elementTexts[panel][index], panel, index, offsetX, offsetY);
					return false;
				}
				break;
			case 103:
				drawBoxElement(cGame.painter, panel, index, offsetX, offsetY);
				return false;
			case 104:
				if (data[14] == 0 && !force) {
					break;
				}
				drawBoxElement(cGame.painter, panel, index, offsetX, offsetY);
				return false;
			case 105:
				{
					// gradient box, drawn in strips through the shared pixel buffer when it has transparency
					if (data[7] == 0 && !force) {
						break;
					}
					short[] box = screenData[panel][index];
					int boxX = box[2] + offsetX;
					int boxY = box[3] + offsetY;
					short boxWidth = box[5];
					short boxHeight = box[6];
					int startAlpha = box[9] & 0xff;
					int startColor = (box[10] & 0xff) << 16 | startAlpha << 24 | (box[11] & 0xff) << 8 | box[12] & 0xff;
					int endAlpha = box[13] & 0xff;
					int endColor = (box[14] & 0xff) << 16 | endAlpha << 24 | (box[15] & 0xff) << 8 | box[16] & 0xff;
					int direction;
					switch (box[8]) {
						case 0:
							direction = 16;
							break;
						case 1:
							direction = 32;
							break;
						case 2:
							direction = 4;
							break;
						case 3:
							direction = 8;
							break;
						default:
							direction = 16;
							break;
					}
					// Fully opaque gradients skip the shared buffer and draw plain lines instead.
					if (startAlpha == 255 && endAlpha == 255) {
						fillGradient(cGame.painter, boxX, boxY, boxWidth, boxHeight, startColor, endColor, direction);
						return false;
					}
					int span;
					int steps;
					if (direction != 16 && direction != 32) {
						span = boxHeight;
						steps = boxWidth;
					} else {
						span = boxWidth;
						steps = boxHeight;
					}
					int fromColor;
					int toColor;
					// The buffer always fills from the top or left. Directions 4 and 16 start from
					// the right or bottom edge in fillGradient, so their end colour goes first
					// here.
					if (direction != 4 && direction != 16) {
						toColor = endColor;
						fromColor = startColor;
					} else {
						toColor = startColor;
						fromColor = endColor;
					}
					int[] buffer = Sprite.getBuffer((int[]) null);
					int stripLength;
					// The buffer holds at most this many gradient-wide strips. For example, a
					// 4096-entry buffer with boxHeight 64 and width 200 gives strips of 64, drawn
					// as 64, 64, 64 and 8 columns.
					if (span < buffer.length / steps) {
						stripLength = span;
					} else {
						stripLength = buffer.length / steps;
					}
					int fromAlpha = fromColor >>> 24;
					int fromRed = fromColor >> 16 & 0xff;
					int fromGreen = fromColor >> 8 & 0xff;
					int fromBlue = fromColor & 0xff;
					int toRed = toColor >> 16 & 0xff;
					int toGreen = toColor >> 8 & 0xff;
					int toBlue = toColor & 0xff;
					// There are steps-1 intervals between steps lines, so the last line lands on
					// the end colour. The gradient length must be at least 2, because it becomes a
					// divisor.
					steps--;
					int alphaStep = ((toColor >>> 24) - fromAlpha << 16) / steps;
					int redStep = (toRed - fromRed << 16) / steps;
					int greenStep = (toGreen - fromGreen << 16) / steps;
					int blueStep = (toBlue - fromBlue << 16) / steps;
					int lineCount = steps + 1;
					int alpha = fromAlpha << 16;
					int red = fromRed << 16;
					int green = fromGreen << 16;
					int blue = fromBlue << 16;
					int rowSkip;
					short pixelStep;
					if (direction != 4 && direction != 8) {
						pixelStep = 1;
						rowSkip = 0;
					} else {
						// Horizontal gradients write one column per colour. After stripLength
						// writes, pos has advanced boxWidth*stripLength, so this skip moves back
						// to the top of the next column.
						rowSkip = -(boxWidth * stripLength) + 1;
						pixelStep = boxWidth;
					}
					int color = fromColor;
					int pos = 0;
					int line = 0;
					while (line < lineCount) {
						int remaining = stripLength;
						while (--remaining >= 0) {
							buffer[pos] = color;
							pos += pixelStep;
						}
						alpha += alphaStep;
						red += redStep;
						green += greenStep;
						blue += blueStep;
						pos += rowSkip;
						line++;
						// Packs the 8.16 fixed-point channels into ARGB. For example, alpha 128 is
						// 0x800000 here, and shifting it left by 8 and masking leaves 0x80000000,
						// the top byte.
						color = alpha << 8 & ~0xffffff | 0xff0000 & red | green >> 8 & 0xff00 | blue >> 16 & 0xff;
					}
					if (direction != 4 && direction != 8) {
						if (direction != 16 && direction != 32) {
							break;
						}
						// Every strip repeats the same pixels because colour changes only along
						// the gradient, so one buffer fill serves all strips.
						while (span > 0) {
							drawRGB(cGame.painter, buffer, 0, stripLength, boxX, boxY, stripLength < span ? stripLength : span, boxHeight, true, true, 0, -1, true);
							span -= stripLength;
							boxX += stripLength;
						}
						break;
					}
					while (span > 0) {
						drawRGB(cGame.painter, buffer, 0, boxWidth, boxX, boxY, boxWidth, stripLength < span ? stripLength : span, true, true, 0, -1, true);
						span -= stripLength;
						boxY += stripLength;
					}
					break;
				}
			case 106:
				{
					if (data[10] == 0 && !force) {
						break;
					}
					Painter g = cGame.painter;
					short[] item = screenData[panel][index];
					boolean selected = hasBit(elementStates[panel][index], 1);
					boolean focused = hasBit(elementStates[panel][index], 2);
					boolean pressed = hasBit(elementStates[panel][index], 4);
					boolean tinted = hasBit(elementStates[panel][index], 8);
					boolean translucent = hasBit(elementStates[panel][index], 16);
					boolean fadingIn = hasBit(elementStates[panel][index], 32);
					short spriteId = item[5];
					short palette;
					if (selected) {
						palette = item[9];
					} else {
						palette = item[7];
					}
					// Pressed wins over focused, and focused over selected. Pressed and focused
					// fall back when their frame is -1.
					short frame = pressed ? item[13] != -1 ? item[13] : item[6]
							: focused && item[12] != -1 ? item[12] : selected ? item[8] : item[6];
					Sprite sprite = sprites[spriteId];
					if (sprite != null) {
						int savedPalette = 0;
						if (palette > 0) {
							savedPalette = sprite.getPalette();
							sprite.setPalette(palette);
						}
						if (tinted) {
							enableEffect(9, false);
						}
						if (translucent) {
							enableEffect(12, false);
							effectParams[12][1] = 64;
						}
						if (fadingIn) {
							enableEffect(12, false);
							effectParams[12][1] = cGame.fadeLevel;
							// Each draw raises the fade by 15, so from 0 it reaches 255 after 17
							// draws.
							cGame.fadeLevel += 15;
						}
						sprite.drawFrame(g, frame, item[2] + offsetX, item[3] + offsetY, 0, 0, 0);
						if (translucent) {
							disableEffect(12, false);
						}
						if (tinted) {
							disableEffect(9, false);
						}
						if (palette > 0) {
							sprite.setPalette(savedPalette);
						}
						if (elementTexts[panel][index] != null) {
							String label = elementTexts[panel][index];
							selectFont(item[14]);
							short fontPalette = item[17];
							int savedFontPalette = 0;
							if (fontPalette > 0) {
								savedFontPalette = cGame.currentFont.getPalette();
								cGame.currentFont.setPalette(fontPalette);
							}
							int baseX = offsetX + item[2];
							// Anchor 3 combines the horizontal-centre (1) and vertical-centre (2)
							// bits used in drawText.
							cGame.currentFont.drawString(g, label, item[15] + baseX, item[3] + offsetY + item[16], 3);
							if (fontPalette > 0) {
								cGame.currentFont.setPalette(savedFontPalette);
							}
							if (fadingIn) {
								disableEffect(12, false);
								// fully faded in: clear the fading state
								if (cGame.fadeLevel >= 255) {
									short[] states = elementStates[panel];
									short state = elementStates[panel][index];
									int clearMask = ~32;
									states[index] = (short) (state & clearMask);
								}
							}
						}
					}
					return false;
				}
			case 107:
				{
					short[] box = screenData[panel][index];
					short clipX = box[2];
					short clipY = box[3];
					short clipWidth = box[5];
					short clipHeight = box[6];
					// The clip uses the element box without offsetX and offsetY, and it stays set
					// after return. This is the only case returning true.
					setClip(cGame.painter, clipX, clipY, clipWidth, clipHeight);
					return true;
				}
			case 109:
				// Type 109 never draws, forced or not.
				if (data[8] == 0 && force) {
					return false;
				}
				break;
			default:
				break;
		}
		return false;
	}

	static boolean setText(int panel, int index, String text, int value, int ignoredValue, boolean ignored) {
		return setText(panel, index, text, value, 0, true, -1);
	}
}
