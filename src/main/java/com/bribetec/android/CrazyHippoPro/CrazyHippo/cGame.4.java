package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class cGame extends GameBase
    implements GameListener, CommandListener, Runnable
{
    private static int stateIndex;
    static int effectWidth;
    static int gameMode;
    public static cGame instance;
    private static int numberFormat;
    public static Sprite[] sprites;
    private static byte[] spriteFlags;
    private static byte[] cacheBlock;
    private static byte[] skipBuffer;
    private static short dataSize;
    static int effectHeight;
    static boolean drawEnabled;
    private static byte[][] rawStrings;
    private static int loadStep;
    private static int loadTotal;
    public static int[] gameValues;
    static boolean pixelsChanged;
    private static short[] spritePalettes;
    private static short[] offsetTable;
    static int sourceWidth;
    private static short scriptCount;
    private static byte[] textBytes;
    private static int compressionMode;
    private static boolean compressed;
    private static int textCount;
    private static int[] textOffsets;
    private static String[] textCache;
    private static int[] chunkSlots;
    private static byte[][] chunkBytes;
    private static int[] chunkCounts;
    private static int[][] chunkOffsets;
    private static String[][] chunkCache;
    private static SaveStore archive;
    private static Random random;
    private static InputStream dataStream;
    private static int phase;
    private static int bytesRead;
    private static int[] keyTable;
    private static int frameIndex;
    static int sourceHeight;
    static int timer;
    public static Painter graphics = null;
    /**
     * A quarter of a full turn in angle units. For example, an angleRange of 256 gives 64.
     */
    static final int quarterTurn = cGame.angleRange * 90 / 360;
    private static int bytesConsumed = 0;
    private static String charset = "UTF-8";
    static int effectFlags = 0;
    static int[][] effectParams = null;
    private static int pendingLoads = 0;
    public static int frameCounter;
    private static short[][][] cellData;
    private static short[][] cellFlags;
    private static String[] labels;
    private static String[] messageText;
    private static int[][] messageTimers;
    private static int messageColor;
    private static int[] itemFlags;

    static boolean showMessage(int x, int y, String text, int value, int bonus, boolean positive, int font)
    {
        // The message reads sign, value, then the bonus in brackets only when it is positive, then
        // the text, e.g. "+ 50(10) text" or "- 50 text".
        String message = new StringBuffer().append(positive ? "+" : "-").append(" ").append(formatNumber(value, numberFormat))
                .append(bonus > 0 ? new StringBuffer().append("(").append(formatNumber(bonus, numberFormat)).append(")").append(" ").toString()
                : " ").append(text).toString();
        // A negative font picks font 0 for a gain and font 1 for a loss.
        int messageFont = font < 0 ? positive ? 0 : 1 : font;
        return queueMessage(message, 2000, 0, x, y, 0, messageColor, 2, messageFont);
    }

    // Puts the message into the first free slot of the 30 message slots.
    private static boolean queueMessage(String message, int duration, int delay, int x, int y, int speed, int color, int style, int font)
    {
        int slot = 0;
        boolean queued;
        while (slot < 30) {
            // Slot field 0 is the remaining time. A slot is free once it reaches zero or below.
            if (messageTimers[slot][0] > 0) {
                slot++;
                continue;
            }
            messageText[slot] = message;
            messageTimers[slot][0] = 2000;
            messageTimers[slot][1] = 0;
            messageTimers[slot][2] = x;
            messageTimers[slot][3] = y;
            messageTimers[slot][4] = 0;
            messageTimers[slot][5] = color;
            messageTimers[slot][6] = 2;
            messageTimers[slot][7] = font;
            queued = true;
            return queued;
        }
        queued = false;
        return queued;
    }

    private static boolean testFlag(short data, int mask)
    {
        return (data & mask) != 0;
    }

    private static final boolean resolveFlag(boolean current, int mode)
    {
        // Mode 1 forces false, mode 2 forces true, and anything else (the reset value is -1) keeps
        // the caller's value.
        return mode == 1 ? false : mode == 2 ? true : current;
    }

    private static byte[] loadBytes(String name)
    {
        return loadChunked(name, !"".equals("") && "" != null ? "".getBytes() : null);
    }

    // Loads a resource that may be split over several numbered records.
    private static byte[] loadChunked(String name, byte[] defaultBytes)
    {
        byte[] data;
        // First pass: records name0, name1 and so on are opened until one has no slots or fails.
        // Slot value 1 of each is summed as the total size. Second pass: each record is copied in
        // order. A total of zero returns null.
        if (GameConfig.recordChunks > 0) {
            int size = 0;
            int chunkCount = 0;
            int done = 0;
            while (done == 0) {
                try {
                    loadFile(new StringBuffer().append(name).append(chunkCount).toString());
                    if (archive.getSlotCount() > 0) {
                        size += archive.readSlotValue(1);
                        chunkCount++;
                    } else {
                        done = 1;
                    }
                    closeArchive();
                    continue;
                } catch (Exception exception) {}
                break;
            }
            if (size > 0) {
                data = new byte[size];
                int pos = 0;
                for (int chunk = 0; chunk < chunkCount; chunk++) {
                    byte[] chunkData = readRecordBytes(new StringBuffer().append(name).append(chunk).toString(), defaultBytes);
                    // The total from the first pass must be at least the sum of the record
                    // lengths, or this copy runs past the end of data.
                    System.arraycopy(chunkData, 0, data, pos, chunkData.length);
                    pos += chunkData.length;
                }
                return data;
            }
            return null;
        }
        data = readRecordBytes(name, defaultBytes);
        return data;
    }

    static final int[] renderFrame(Painter painter, BackBuffer image, int x, int y, int width, int height, int transform, boolean alphaMask, boolean keepAlpha)
    {
        int[] pixels = Sprite.getPixelBuffer((int[]) null);
        readImageRgb(image, pixels, 0, width, 0, 0, width, height);
        return applyEffects(painter, pixels, x, y, width, height, transform, alphaMask, keepAlpha, true);
    }

    static final int[] applyEffects(Painter painter, int[] pixels, int x, int y, int width, int height, int transform, boolean alphaMask, boolean keepAlpha, boolean freshBuffer)
    {
        cGame.pixelsChanged = alphaMask;
        effectWidth = width;
        effectHeight = height;
        sourceWidth = width;
        sourceHeight = height;
        int[] source;
        // The bits in 0x5600 are the fade, grey, shine and fill effects. Only these need the
        // pixels transformed beforehand.
        if ((effectFlags & 0x5600) != 0) {
            // Transform bit 4 swaps the axes, so width and height are swapped before the pixels
            // are transformed into the new shape.
            if ((transform & 4) != 0) {
                effectWidth = height;
                effectHeight = width;
                width = effectWidth;
                height = effectHeight;
            }
            source = Sprite.transformPixels(pixels, width, height, transform, null);
        } else {
            source = pixels;
        }
        int[] target = Sprite.getTargetBuffer(source, width, height);
        // Bit 0x2000 or 0x10000 turns off every effect here. Otherwise only one effect applies, in
        // order fade, grey, shine, fill. Fill also needs bits 0x20 to 0x100 clear. Null means no
        // effect ran.
        if ((effectFlags & 0x2000) == 0 && (effectFlags & 0x10000) == 0) {
            if ((effectFlags & 0x1000) != 0) {
                if (GameConfig.alphaEffect) {
                    boolean scaleAlpha = resolveFlag(keepAlpha, effectParams[12][0]);
                    return fadePixels(source, target, width * height, effectParams[12][1], alphaMask, scaleAlpha);
                }
            } else if ((effectFlags & 0x200) != 0) {
                if (GameConfig.grayEffect) {
                    boolean scaleAlpha = resolveFlag(keepAlpha, effectParams[9][0]);
                    return tintPixels(source, target, width * height, effectParams[9][2], effectParams[9][1], alphaMask, scaleAlpha);
                }
            } else if ((effectFlags & 0x400) != 0) {
                if (GameConfig.shineEffect) {
                    return applyFadeEffect(painter, source, target, x, y, width, height, resolveFlag(keepAlpha, effectParams[10][0]));
                }
            } else if ((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0 && (effectFlags & 0x4000) != 0
                    && GameConfig.fillEffect) {
                return fillWithAlpha(source, target, width * height, effectParams[14][0]);
            }
        }
        return null;
    }

    // Draws the pixels and builds a vertical band of colour that fades out towards its edges.
    private static final int[] applyFadeEffect(Painter painter, int[] source, int[] target, int x, int y, int width, int height, boolean scaleAlpha)
    {
        int[] result;
        if (GameConfig.shineEffect) {
            int bandStart = effectParams[10][1];
            int bandWidth = effectParams[10][2];
            int baseColor = effectParams[10][3] & 0xffffff;
            int shift = effectParams[10][5];
            int maxAlpha = (1 << shift) - 1;
            // When this parameter is set, bandStart is taken as the band centre in screen
            // coordinates and becomes the band's left column relative to this sprite.
            if (effectParams[10][4] != 0) {
                bandStart = bandStart - x - (bandWidth >> 1);
            }
            // The source is drawn first, so target only holds the coloured band to put over it.
            // Transparent source pixels get alpha 0 in the band.
            drawPixels(painter, source, 0, width, x, y, width, height, true);
            if (!scaleAlpha) {
                int pixelIdx = 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int alpha = 0;
                        if (col > bandStart && col < bandStart + bandWidth && (source[pixelIdx] & ~0xffffff) != 0) {
                            // Peak alpha sits at the band centre and falls off linearly to each
                            // edge. With bandWidth 40 and shift 8 (maxAlpha 255), a column 10 from
                            // the centre gets 255 - (2560 - 1) / 20 = 128. bandWidth must be at
                            // least 2, or the divisor bandWidth >> 1 is zero.
                            alpha = maxAlpha - (((col - ((bandWidth >> 1) + bandStart) < 0 ? -(col - ((bandWidth >> 1) + bandStart))
                                    : col - ((bandWidth >> 1) + bandStart)) << shift) - 1) / (bandWidth >> 1);
                        }
                        target[pixelIdx] = (alpha & 0xff) << 24 | baseColor;
                        pixelIdx++;
                    }
                }
            } else {
                int pixelIdx = 0;
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int alpha = 0;
                        if (col > bandStart && col < bandStart + bandWidth && (source[pixelIdx] & ~0xffffff) != 0) {
                            // Same falloff without the -1, then scaled by the source pixel's own
                            // alpha. Ten columns from the centre gives 255 - 2560 / 20 = 127, and
                            // an opaque source pixel then gets 127 * 255 >> 8 = 126.
                            alpha = maxAlpha - ((col - ((bandWidth >> 1) + bandStart) < 0 ? -(col - ((bandWidth >> 1) + bandStart)) : col - ((bandWidth >> 1) + bandStart))
                                    << shift) / (bandWidth >> 1);
                        }
                        target[pixelIdx] = (alpha * (source[pixelIdx] >>> 24) >> 8 & 0xff) << 24 | baseColor;
                        pixelIdx++;
                    }
                }
            }
            pixelsChanged = true;
            result = target;
        } else {
            result = null;
        }
        return result;
    }

    private static final int[] fillWithAlpha(int[] source, int[] target, int count, int color)
    {
        int[] result;
        if (GameConfig.fillEffect) {
            while (count > 0) {
                count--;
                // Every non-transparent pixel takes the fill colour and transparent pixels are
                // copied as they are, so the sprite's outline is kept.
                if ((source[count] & ~0xffffff) != 0) {
                    target[count] = color;
                    continue;
                }
                target[count] = source[count];
            }
            // Only a fill colour that is not fully opaque marks the pixels as changed. The default
            // opaque black does not.
            if ((color & ~0xffffff) != -16777216) {
                pixelsChanged = true;
            }
            result = target;
        } else {
            result = null;
        }
        return result;
    }

    // Turns the pixels grey, either blended towards grey or with a fixed alpha.
    private static final int[] tintPixels(int[] source, int[] target, int count, int blend, int alpha, boolean alphaMask, boolean scaleAlpha)
    {
        if (alpha < 0) {
            if (blend <= 0) {
                // Grey is taken from the red channel alone: red is copied into green and blue, and
                // alpha stays as it was.
                while (count != 0) {
                    count--;
                    int pixel = source[count];
                    int red = pixel >> 16 & 0xff & 0xff;
                    target[count] = pixel & ~0xffff | red << 8 | red;
                }
            } else {
                // At 255 or more the grey is fully blended away, so the source array is returned
                // unchanged instead of target.
                if (blend >= 255) {
                    return source;
                }
                while (count != 0) {
                    count--;
                    int pixel = source[count];
                    int red = pixel >> 16 & 0xff & 0xff;
                    target[count] = pixel & ~0xffff;
                    // Green and blue move from the red value back towards their own value by
                    // blend/256. With red 200, green 100 and blend 128, green becomes (-100 * 128
                    // >> 8) + 200 = 150.
                    target[count] = ((((pixel >> 8 & 0xff & 0xff) - red) * blend >> 8) + red & 0xff) << 8 | target[count];
                    target[count] = (((pixel & 0xff) - red) * blend >> 8) + red & 0xff | target[count];
                }
            }
        } else {
            pixelsChanged = true;
            if (scaleAlpha) {
                while (count != 0) {
                    count--;
                    int red = source[count] >> 16 & 0xff & 0xff;
                    // The source alpha is scaled by alpha/256, so an alpha of 255 turns an opaque
                    // pixel into 254, not 255.
                    target[count] = red | (((source[count] >>> 24) * alpha >> 8 & 0xff) << 24 | red << 16 | red << 8);
                }
            } else if (alphaMask) {
                int alphaBits = alpha << 24;
                while (count != 0) {
                    count--;
                    int pixel = source[count];
                    // Pixels with red and blue both 0xff (the 0xff00ff key colour) become fully
                    // transparent. All other pixels get the fixed alpha.
                    if ((pixel & 0xff00ff) != 16711935) {
                        int red = pixel >> 16 & 0xff & 0xff;
                        target[count] = red | (red << 16 | alphaBits | red << 8);
                        continue;
                    }
                    target[count] = 0;
                }
            } else {
                int alphaBits = alpha << 24;
                while (count != 0) {
                    count--;
                    int red = source[count] >> 16 & 0xff & 0xff;
                    target[count] = red | (red << 16 | alphaBits | red << 8);
                }
            }
        }
        return target;
    }

    private static final int[] fadePixels(int[] source, int[] target, int count, int fadeValue, boolean alphaMask, boolean scaleAlpha)
    {
        // fadeValue is clamped to 0..255. For example, -5 gives 0 and 300 gives 255.
        int clamped = 255;
        if (fadeValue < 0) {
            clamped = 0;
        } else if (fadeValue <= 255) {
            clamped = fadeValue;
        }
        int alpha = clamped & 0xff;
        // The three modes are: scale each pixel's own alpha, give the fixed alpha only to
        // non-transparent pixels, or give it to every pixel, transparent ones included.
        if (scaleAlpha) {
            while (count > 0) {
                count--;
                int sourceAlpha = source[count] >>> 24;
                if (sourceAlpha != 0) {
                    target[count] = (sourceAlpha * alpha >> 8 & 0xff) << 24 | source[count] & 0xffffff;
                    continue;
                }
                target[count] = 0;
            }
        } else if (alphaMask) {
            int alphaBits = alpha << 24;
            while (count > 0) {
                count--;
                if ((source[count] & ~0xffffff) != 0) {
                    target[count] = source[count] & 0xffffff | alphaBits;
                    continue;
                }
                target[count] = 0;
            }
        } else {
            int alphaBits = alpha << 24;
            while (count > 0) {
                count--;
                target[count] = source[count] & 0xffffff | alphaBits;
            }
        }
        pixelsChanged = true;
        return target;
    }

    private static void decodeKeyTable()
    {
        int count;
        if (frameIndex == scriptCount - 1) {
            // A frame's entry count is the gap to the next offset. The last frame runs to dataSize
            // instead.
            count = dataSize - offsetTable[frameIndex];
        } else {
            count = offsetTable[frameIndex + 1] - offsetTable[frameIndex];
        }
        keyTable = new int[count + 1];
        // count + 1 little-endian 32-bit values are read. Bytes 01 02 00 00 give 0x0201 = 513.
        for (int k = 0; k < count + 1; k++) {
            keyTable[k] = nextPackByte() & 0xff | (nextPackByte() & 0xff) << 8 | ((nextPackByte() & 0xff) << 16 | (nextPackByte() & 0xff) << 24);
        }
    }

    private static void setFlagValue(int value)
    {
        cGame.compressionMode = value;
        // With pack compression, a value of 127 or more marks compressed data, and the mode is
        // what is left. For example, 129 gives mode 2, compressed.
        if (GameConfig.packCompression && cGame.compressionMode >= 127) {
            cGame.compressionMode -= 127;
            compressed = true;
        }
    }

    private static void releaseAll()
    {
        closeStream();
        if (phase == 3) {
            // The cached block is dropped only in phase 3.
            cacheBlock = null;
        }
        if (GameConfig.forceGc) {
            System.gc();
        }
    }

    private static void skipBytes(int count)
    {
        if (count != 0) {
            if (GameConfig.skipBufferSize == 0 || phase == 3) {
                bytesRead += count;
                // InputStream.skip may skip fewer bytes than asked, so the loop repeats with what
                // is left. bytesRead is advanced by the full count beforehand, and an exception
                // stops the skip silently.
                while (count > 0) {
                    long remaining = count;
                    try {
                        count = (int) (remaining - dataStream.skip(count));
                    } catch (Exception exception) {
                        return;
                    }
                }
                return;
            }
            if (skipBuffer == null) {
                skipBuffer = new byte[GameConfig.skipBufferSize];
            }
            // Without a plain skip, the bytes are read into a reusable buffer in pieces. A size of
            // 256 and a count of 600 read 256, 256, then 88.
            for (; count > GameConfig.skipBufferSize; count -= GameConfig.skipBufferSize) {
                readPackBytes(skipBuffer, 0, GameConfig.skipBufferSize);
            }
            if (count > 0) {
                readPackBytes(skipBuffer, 0, count);
            }
        }
    }

    private static Object readObject(int index)
    {
        openStreamAt(index);
        bytesConsumed = 0;
        Object result;
        // Compressed data is expanded and parsed from memory, so bytesRead does not move.
        // Uncompressed parsing counts its bytes through readByte and adds them afterwards.
        if (GameConfig.packCompression && compressed) {
            byte[] data = loadCompressedData(index);
            result = parseObject(new ByteArrayInputStream(data));
        } else {
            result = parseObject(dataStream);
            bytesRead += bytesConsumed;
        }
        return result;
    }

    private static final void closeStream()
    {
        if (dataStream != null) {
            try {
                dataStream.close();
            } catch (Exception exception) {}
            dataStream = null;
        }
        // bytesRead is reset even when no stream was open.
        bytesRead = 0;
    }

    static String getRawString(int index)
    {
        String text;
        if (index >= rawStrings.length) {
            text = "";
        } else {
            text = "";
            try {
                // An index past the end, or bytes that fail to decode, give "".
                text = new String(rawStrings[index], "UTF-8");
            } catch (Exception exception) {}
        }
        return text;
    }

    private static void cacheAllTexts()
    {
        int i = 0;
        if (GameConfig.chunkedTexts) {
            for (int chunk = 0; chunk < GameConfig.textChunkCount; chunk++) {
                cacheTextChunk(chunk);
            }
        } else {
            String[] texts = new String[textCount];
            // Every text is decoded while the bytes and offsets still exist. They are dropped only
            // after the array is complete.
            for (; i < textCount; i++) {
                texts[i] = getText(i);
            }
            textCache = texts;
            textOffsets = null;
            textBytes = null;
            if (GameConfig.forceGc) {
                System.gc();
            }
        }
    }

    // The high bits of the index select the chunk, the low bits the text within it.
    static String getText(int index)
    {
        String text;
        if (GameConfig.chunkedTexts) {
            // With textChunkShift 8, index 0x0305 is chunk 3, entry 5.
            int chunk = index >> GameConfig.textChunkShift;
            int entry = (1 << GameConfig.textChunkShift) - 1 & index;
            if (GameConfig.cacheTexts && chunkCache != null && chunkCache[chunk] != null) {
                text = chunkCache[chunk][entry];
            } else {
                text = null;
                try {
                    // The offset table has one more entry than there are texts. An equal pair of
                    // offsets means an empty entry and gives null, and a decoding error also gives
                    // null.
                    int length = chunkOffsets[chunk][entry + 1] - chunkOffsets[chunk][entry];
                    text = length == 0 ? null
                            : GameConfig.customUtf8
                            ? !charset.equals("UTF-8") ? new String(chunkBytes[chunk], chunkOffsets[chunk][entry], length, charset) : decodeUtf8(chunkBytes[chunk], chunkOffsets[chunk][entry], length)
                            : new String(chunkBytes[chunk], chunkOffsets[chunk][entry], length, charset);
                } catch (Exception exception) {}
            }
        } else if (GameConfig.cacheTexts && textCache != null) {
            text = textCache[index];
        } else {
            text = null;
            try {
                int length = textOffsets[index + 1] - textOffsets[index];
                text = length == 0 ? null
                        : GameConfig.customUtf8 ? !charset.equals("UTF-8") ? new String(textBytes, textOffsets[index], length, charset) : decodeUtf8(textBytes, textOffsets[index], length)
                        : new String(textBytes, textOffsets[index], length, charset);
            } catch (Exception exception) {}
        }
        return text;
    }

    private static void unloadTexts()
    {
        if (GameConfig.chunkedTexts) {
            for (int slot = 0; slot < GameConfig.textChunkCount; slot++) {
                unloadTextChunk(slot);
            }
        } else {
            if (textCache != null) {
                for (int i = 0; i < textCount; i++) {
                    textCache[i] = null;
                }
                textCache = null;
            }
            textOffsets = null;
            textBytes = null;
            textCount = 0;
        }
    }

    private static void closeArchive()
    {
        if (archive != null) {
            try {
                if (false) {
                    throw (SaveStoreException) null;
                }
                archive.close();
            } catch (SaveStoreException exception) {}
            archive = null;
        }
    }

    private static void cacheTextChunk(int chunk)
    {
        if (GameConfig.chunkedTexts && chunkCounts[chunk] != 0) {
            String[] texts = new String[chunkCounts[chunk]];
            // As with the full text set, the chunk is decoded before its bytes and offsets are
            // released.
            for (int entry = 0; entry < chunkCounts[chunk]; entry++) {
                texts[entry] = getText((chunk << GameConfig.textChunkShift) + entry);
            }
            chunkCache[chunk] = texts;
            chunkOffsets[chunk] = null;
            chunkBytes[chunk] = null;
            if (GameConfig.forceGc) {
                System.gc();
            }
        }
    }

    private static void unloadTextChunk(int slot)
    {
        if (GameConfig.chunkedTexts && chunkSlots != null) {
            // chunkSlots maps a slot to a chunk number. -1 marks an empty slot, so a slot is
            // unloaded only once.
            int chunk = chunkSlots[slot];
            if (chunk != -1) {
                if (GameConfig.cacheTexts && chunkCache[chunk] != null) {
                    for (int entry = 0; entry < chunkCounts[chunk]; entry++) {
                        chunkCache[chunk][entry] = null;
                    }
                    chunkCache[chunk] = null;
                }
                chunkOffsets[chunk] = null;
                chunkBytes[chunk] = null;
                chunkCounts[chunk] = 0;
                chunkSlots[slot] = -1;
            }
        }
    }

    private static boolean hasPendingLoads()
    {
        return pendingLoads != 0;
    }

    private static void resetEffectParams(int effect)
    {
        switch (effect) {
            case 9:
                if (GameConfig.grayEffect) {
                    effectParams[9][1] = -1;
                    effectParams[9][0] = -1;
                    effectParams[9][2] = 0;
                }
                break;
            case 10:
                if (GameConfig.shineEffect) {
                    effectParams[10][1] = 0;
                    effectParams[10][2] = 40;
                    effectParams[10][3] = 16777215;
                    effectParams[10][4] = 0;
                    effectParams[10][5] = 8;
                    effectParams[10][0] = -1;
                }
                break;
            case 12:
                if (GameConfig.alphaEffect) {
                    effectParams[12][1] = 255;
                    effectParams[12][0] = -1;
                }
                break;
            case 14:
                if (GameConfig.fillEffect) {
                    effectParams[14][0] = -16777216;
                }
                break;
            default:
                break;
        }
    }

    private static int countPresentItems()
    {
        int counter = 0;
        for (int i = 0; i < 38; i++) {
            // Counts the slots that still have a load request (bit 0) among the first 38.
            if ((spriteFlags[i] & 1) != 0) {
                counter++;
            }
        }
        return counter;
    }

    static int randomRange(int min, int max)
    {
        if (max != min) {
            int value = random.nextInt();
            // When max > min the result is in [min, max). For example, 5 and 8 give 5, 6 or 7.
            // When max == min, max is returned.
            max = (value < 0 ? -value : value) % (max - min) + min;
        }
        return max;
    }

    static final int getClipY(Painter painter, boolean unused)
    {
        return painter.getClipY();
    }

    private static int readByte(InputStream stream)
        throws IOException
    {
        int value = stream.read();
        // Only bytes actually read are counted. End of stream (-1) adds nothing.
        if (value >= 0) {
            bytesConsumed++;
        }
        return value;
    }

    // Decodes one, two and three byte UTF-8 sequences; returns "" on a malformed sequence.
    private static String decodeUtf8(byte[] data, int offset, int length)
    {
        // Each input byte gives at most one char, so length is always enough room.
        char[] chars = new char[length];
        int end = offset + length;
        int count = 0;
        String text;
        while (offset < end) {
            if ((data[offset] & 0x80) == 0) {
                chars[count] = (char) data[offset];
                offset++;
                count++;
                continue;
            }
            // Three-byte leads are tested before two-byte ones because a 0xe0 lead byte also
            // passes the 0xc0 mask test below.
            if ((data[offset] & 0xe0) == 224 && offset + 2 < end && (data[offset + 1] & 0xc0) == 128 && (data[offset + 2] & 0xc0) == 128) {
                chars[count] = (char) ((data[offset] & 0xf) << 12 | (data[offset + 1] & 0x3f) << 6 | data[offset + 2] & 0x3f);
                offset += 3;
                count++;
                continue;
            }
            if ((data[offset] & 0xc0) != 192 || offset + 1 >= end || (data[offset + 1] & 0xc0) != 128) {
                text = "";
                return text;
            }
            chars[count] = (char) ((data[offset] & 0x1f) << 6 | data[offset + 1] & 0x3f);
            offset += 2;
            count++;
        }
        text = new String(chars, 0, count);
        return text;
    }

    static void initRenderState()
    {
        setEffectFlag(2, 5, false);
        setEffectFlag(2, 7, false);
        setEffectFlag(2, 9, false);
    }

    public static void loadSprite(int index)
    {
        requestSprite(1, index, false);
    }

    private static void updateSprites(int layer, int x, int y)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        boolean changed = false;
        for (int element = 0; element < cellData[layer].length; element++) {
            changed |= runTileAction(layer, element, x, y, false);
        }
        // The clip is saved beforehand because tile actions may change it. It is restored only if
        // some element reported a change.
        if (changed) {
            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Action 0 requests a load, action 1 an unload.
    private static void requestAction(int slot, int palette, int action, int flags)
    {
        if (action == 0) {
            new StringBuffer().append("Requesting load of sprite : ").append(slot);
            // A load is needed only when the requested palette or load flags add bits the sprite
            // lacks. A current palette of 0b0101 with a request of 0b0100 adds nothing.
            boolean paletteChanged = (~getSpritePalette(slot) & palette) != 0;
            boolean flagsChanged = (~(spriteFlags[slot] & ~7) & flags) != 0;
            if (paletteChanged) {
                new StringBuffer().append("old pal : ").append(getSpritePalette(slot));
                new StringBuffer().append("request pal : ").append(palette);
            }
            if (flagsChanged) {
                new StringBuffer().append("old load flags : ").append(spriteFlags[slot] & ~7);
                new StringBuffer().append("request load flags : ").append(flags);
            }
            if (sprites[slot] != null && !paletteChanged && !flagsChanged) {
                return;
            }
        } else if (action == 1) {
            // An unload first cancels a pending load. If the sprite was never loaded, nothing more
            // is recorded.
            if ((spriteFlags[slot] & 1) != 0) {
                spriteFlags[slot] = 0;
            }
            if (sprites[slot] == null) {
                return;
            }
        }
        // The low three bits hold the action (bit 0 load, bit 1 unload), and the bits above hold
        // the load flags. The palette is stored alongside.
        spriteFlags[slot] = (byte) (1 << action | flags);
        spritePalettes[slot] = (short) palette;
        new StringBuffer().append("Request action: ").append(action).append(" : for sprite : ").append(slot);
    }

    private static void setEffectFlag(int layer, int element, boolean value)
    {
        cellData[layer][element][10] = (short) (value ? 1 : 0);
    }

    private static void setSpriteFlag(int index, boolean value)
    {
        if (value) {
            itemFlags[index] |= 2;
        } else {
            itemFlags[index] &= ~2;
        }
    }

    private static void drawSpriteFrame(Painter painter, int layer, int element, int x, int y)
    {
        // Entries 2 and 3 are the draw offset, 5 the sprite, 6 the frame, and 7 the animation
        // (negative means a plain frame). Entry 8 is a palette used for this draw only, and entry
        // 13 is the fill value.
        short[] data = cellData[layer][element];
        boolean tinted = testFlag(cellFlags[layer][element], 8);
        boolean faded = testFlag(cellFlags[layer][element], 16);
        boolean filled = testFlag(cellFlags[layer][element], 64);
        short spriteId = data[5];
        short frame = data[6];
        short animation = data[7];
        Sprite sprite = sprites[spriteId];
        if (sprite != null) {
            int oldPalette = 0;
            if (data[8] > 0) {
                oldPalette = sprite.getPalette();
                sprite.setPalette(data[8]);
            }
            if (tinted) {
                enableEffect(9, false);
            }
            if (faded) {
                enableEffect(12, false);
                effectParams[12][1] = 64;
            }
            if (filled) {
                enableEffect(13, false);
                short value = data[13];
                effectParams[13][1] = value;
            }
            if (animation < 0) {
                sprite.paintFrame(painter, frame, data[2] + x, data[3] + y, 0, 0, 0);
            } else {
                // Bits 0x600 of the animation value are cleared before it is used as an animation
                // index.
                sprite.paintAnimFrame(painter, (animation & 0x600) != 0 ? animation & ~0x600 : (int) animation, frame, data[2] + x, data[3] + y, 0, 0, 0);
            }
            // Effects are turned off in the reverse order they were turned on, and the palette is
            // restored last.
            if (filled) {
                disableEffect(13, false);
            }
            if (faded) {
                disableEffect(12, false);
            }
            if (tinted) {
                disableEffect(9, false);
            }
            if (data[8] > 0) {
                sprite.setPalette(oldPalette);
            }
        }
    }

    static final void fillRect2(Painter painter, int x, int y, int width, int height, int color, int alpha)
    {
        painter.fillRegion(x, y, width, height, color, alpha);
    }
}
