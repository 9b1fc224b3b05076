/*
 * Loads a bitmap font from a stream and draws its characters as ARGB pixel images. The stream
 * holds a little-endian character count, a glyph height, a bit depth and a depth mode, then for
 * each glyph a 16-bit character code, a width byte and packed pixel bytes, which are joined into
 * one array indexed by per-glyph offsets. drawChar finds the character in the loaded set, and
 * renderGlyph unpacks its pixels into a solid colour or a vertical gradient. The result is drawn
 * directly or through a static image cache shared by all instances, keyed by character and a tag
 * built from the colour key and instance id.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapFont {
    
    /**
     * Counts constructed fonts, so each instance gets its own instanceId for the cache tag.
     */
    private static int instanceCount = 0;
    
    private int colorKey;
    
    private int instanceId;
    
    private int transparentColor;
    
    private int bitDepth;
    
    /**
     * The log2 of pixels per byte: 3 for bit depth 1 (eight pixels per byte), 2 for depth 2, 1 for
     * depth 4 and 0 for depth 8.
     */
    private int pixelsPerByteShift;
    
    /**
     * Set to 3 - pixelsPerByteShift, which is log2 of bitDepth, so shifting a pixel's slot by it
     * gives that pixel's bit offset in its byte.
     */
    private int bitDepthShift;
    
    /**
     * indexMask picks a pixel's slot within its byte, and alphaMask keeps the bitDepth bits of one
     * pixel value.
     */
    private int indexMask;
    private int alphaMask;
    
    /**
     * Moves a pixel value into the alpha byte. With bitDepth 4 it is 16 << 24, so value 15 becomes
     * alpha 240; with bitDepth 8, value 255 stays 255.
     */
    private int alphaScale;
    
    /**
     * In mode 0, value 1 is ink, 2 or more is transparentColor and 0 is fully transparent; any
     * other mode uses the value as alpha over the ink colour.
     */
    private int depthMode;
    
    private int charCount;
    private char[] chars;
    /**
     * Holds charCount + 1 entries; entry i is where glyph i starts in glyphData, and the next
     * entry is where it ends.
     */
    private int[] glyphOffsets;
    private byte[] glyphWidths;
    /**
     * The height of every glyph in pixels and also the line height; a glyph holds width ×
     * glyphSize pixels.
     */
    private int glyphSize;
    private byte[] glyphData;
    
    /**
     * Both are ARGB; when they are equal the ink is solid, otherwise it shades from startColor on
     * the top row towards endColor.
     */
    private int startColor;
    private int endColor;
    
    private boolean useTransparency;
    
    public int spaceWidth;
    
    /**
     * Scratch buffer reused by every render, sized 2 × glyphSize² in loadFont, so it fits glyphs
     * up to twice as wide as they are tall.
     */
    private int[] glyphPixels;
    private int[] colorBuffer = null;
    
    private String charSet;
    
    /**
     * Slot k of glyphCache, cacheTags and cachedChars describe one cached image. drawCharCached
     * expects all three to hold at least cacheSize entries, and cacheCursor is the slot written
     * last.
     */
    public static BackBuffer[] glyphCache;
    public static int cacheSize = 0;
    public static int cacheCursor;
    public static int[] cacheTags;
    public static String cachedChars;
    
    public byte defaultByte = 0;
    
    /**
     * Turns true only after a load reads every glyph; until then drawing returns width 0 for any
     * character except space.
     */
    private boolean ready = false;
    
    public BitmapFont(String fontPath) {
        instanceCount++;
        instanceId = instanceCount;
        loadFont(fontPath);
    }
    
    /**
     * Leaves the font unloaded, because loadFont is private; only space and the marker character
     * get a width from this instance.
     */
    public BitmapFont() {
        instanceCount++;
        instanceId = instanceCount;
    }
    
    /**
     * Writes width*glyphSize pixels, row-major, from the last pixel back to the first. Pixels per
     * byte is 1 << pixelsPerByteShift. Example with bitDepth 2: pixel 5 reads byte offset 5>>2=1
     * at bit shift (5&3)<<1=2.
     */
    private void renderGlyph(int charIndex, int[] target) {
        int pixelCount = this.glyphWidths[charIndex] * this.glyphSize;
        int pixelIndex = pixelCount - 1;
        
        if(target == null) {
            target = new int[pixelIndex + 1];
        }
        
        // The colour buffer is created only when a gradient is needed, and then kept for later
        // calls.
        if(this.colorBuffer == null && this.startColor != this.endColor) {
            this.colorBuffer = new int[4];
        }
        
        while(pixelIndex >= 0) {
            // With bitDepth 1, pixel 13 is read from byte 13 >> 3 = 1 of the glyph, at bit (13 &
            // 7) << 0 = 5.
            int byteIndex = this.glyphOffsets[charIndex] + (pixelIndex >> this.pixelsPerByteShift);
            int bitShift = (pixelIndex & this.indexMask) << this.bitDepthShift;
            
            // The mask removes the sign bits that shifting a negative byte brings in.
            int alpha = this.glyphData[byteIndex] >> bitShift & this.alphaMask;
            int pixelColor;
            
            if(this.depthMode == 0) {
                if(--alpha == 0) {
                    if(this.startColor == this.endColor) {
                        pixelColor = this.endColor;
                    } else {
                        // vertical gradient from startColor to endColor, per ARGB channel
                        for(int i = 0; i < 4; i++) {
                            // Row is pixelIndex / width, and each channel is start + (end − start)
                            // × row / glyphSize. For example, glyphSize 10, row 5, start 0 and end
                            // 200 give 100. The last row therefore stops one step short of
                            // endColor.
                            this.colorBuffer[i] = (this.startColor >> (i << 3) & 255) + ((this.endColor >> (i << 3) & 255) - (this.startColor >> (i << 3) & 255)) * (pixelIndex / this.glyphWidths[charIndex]) / this.glyphSize;
                            if(this.colorBuffer[i] < 0) {
                                this.colorBuffer[i] = 0;
                            } else if(this.colorBuffer[i] > 255) {
                                this.colorBuffer[i] = 255;
                            }
                        }
                        pixelColor = this.colorBuffer[0] + (this.colorBuffer[1] << 8) + (this.colorBuffer[2] << 16) + (this.colorBuffer[3] << 24);
                    }
                    target[pixelIndex] = pixelColor;
                } else if(this.useTransparency && alpha > 0 && this.transparentColor != -1) {
                    target[pixelIndex] = this.transparentColor;
                } else {
                    target[pixelIndex] = 0;
                }
            } else {
                if(this.startColor == this.endColor) {
                    target[pixelIndex] = this.endColor;
                } else {
                    for(int i = 0; i < 4; i++) {
                        this.colorBuffer[i] = (this.startColor >> (i << 3) & 255) + ((this.endColor >> (i << 3) & 255) - (this.startColor >> (i << 3) & 255)) * (pixelIndex / this.glyphWidths[charIndex]) / this.glyphSize;
                        
                        if(this.colorBuffer[i] < 0) {
                            this.colorBuffer[i] = 0;
                        } else if(this.colorBuffer[i] > 255) {
                            this.colorBuffer[i] = 255;
                        }
                    }
                    target[pixelIndex] = this.colorBuffer[0] + (this.colorBuffer[1] << 8) + (this.colorBuffer[2] << 16) + (this.colorBuffer[3] << 24);
                }
                // the stored value becomes the alpha channel
                pixelColor = target[pixelIndex] & 16777215;
                // Replaces the alpha byte of the ink colour with the scaled pixel value.
                target[pixelIndex] = pixelColor | alpha * this.alphaScale;
            }
            pixelIndex--;
        }
    }
    
    private int indexOfChar(char c) {
        return this.charSet == null ? -1 : this.charSet.indexOf(c);
    }
    
    private int drawCharCached(Painter painter, char c, int x, int y) {
        int size = 0;
        
        if(!this.ready) {
            return size;
        }
        
        int charIndex = this.indexOfChar(c);
        if(charIndex == -1) {
            return size;
        }
        
        size = this.glyphWidths[charIndex];
        
        // The first match may belong to another font or colour key. The loop then calls indexOf
        // from i and steps past mismatched tags until a slot has the same tag, or the search runs
        // out or passes cacheSize.
        int i = cachedChars.indexOf(c);
        // cache entries are tagged with the colour key and the font instance
        int tag = this.colorKey | this.instanceId << 8;
        
        if(i >= 0 && cacheTags[i] != tag) {
            boolean stop = false;
            while(!stop) {
                if(i < 0 || i >= cacheSize) {
                    i = -1;
                    stop = true;
                } else {
                    i = cachedChars.indexOf(c, i);
                    if(i < 0) {
                        stop = true;
                    } else if(cacheTags[i] != tag) {
                        i++;
                    } else {
                        stop = true;
                    }
                }
            }
        }
        
        // On a miss the cursor moves round-robin to the next slot; with cacheSize 4 and cursor 3
        // it wraps to 0. The character and tag in that slot are overwritten before the new image
        // is built.
        if(i < 0) {
            cacheCursor = (cacheCursor + 1) % cacheSize;
            
            // A String cannot be changed in place, so cachedChars is rebuilt with the new
            // character at the cursor slot.
            StringBuffer sb = new StringBuffer(cachedChars);
            sb.setCharAt(cacheCursor, c);
            cachedChars = sb.toString();
            cacheTags[cacheCursor] = tag;
            
            this.renderGlyph(charIndex, this.glyphPixels);
            
            try {
                glyphCache[cacheCursor] = cGame.createRgbImage(this.glyphPixels, size, this.glyphSize, true);
            } catch(Exception e) {
            }
            
            painter.drawImage(glyphCache[cacheCursor], x, y, 0);
        } else {
            painter.drawImage(glyphCache[i], x, y, 0);
        }
        
        return size;
    }
    
    private boolean loadFont(String path) {
        // All three colours default to opaque black (0xFF000000).
        this.startColor = -16777216;
        this.endColor = -16777216;
        this.transparentColor = -16777216;
        this.useTransparency = true;
        this.bitDepth = 1;
        this.spaceWidth = 6;
        int read = 0;
        
        if(path.charAt(0) != '/') {
            path = "/" + path;
        }
        
        InputStream is = null;
        try {
            is = cGame.openStream(path);
            if(is == null) {
                return false;
            }
            // The count is stored low byte first, so bytes 0x2C then 0x01 give 300.
            this.charCount = is.read();
            if(this.charCount == -1) {
                return false;
            }
            read = is.read();
            if(read == -1) {
                return false;
            }
            this.charCount |= read << 8;
            this.chars = new char[this.charCount];
            this.glyphWidths = new byte[this.charCount];
            this.glyphSize = is.read();
            if(this.glyphSize == -1) {
                return false;
            }
            // Each glyph renders into this one buffer, so widths above 2 × glyphSize do not fit.
            this.glyphPixels = new int[this.glyphSize * this.glyphSize << 1];
            this.bitDepth = is.read();
            this.depthMode = is.read();
            switch(this.bitDepth) {
                case 1:
                this.pixelsPerByteShift = 3;
                break;
                
                case 2:
                this.pixelsPerByteShift = 2;
                break;
                
                case 4:
                this.pixelsPerByteShift = 1;
                break;
                
                case 8:
                this.pixelsPerByteShift = 0;
                break;
            }
            this.indexMask = (1 << this.pixelsPerByteShift) - 1;
            this.alphaMask = (1 << this.bitDepth) - 1;
            this.bitDepthShift = 3 - this.pixelsPerByteShift;
            // Because of operator precedence this is (1 << (8 − bitDepth)) << 24.
            this.alphaScale = 1 << 8 - this.bitDepth << 24;
            this.glyphOffsets = new int[this.charCount + 1];
            this.glyphOffsets[0] = 0;
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] byteBuffer = new byte[2];
            byte[] tempData = new byte[1000];
            for(int i = 0; i < this.charCount; i++) {
                read = readFully(is, byteBuffer, 2);
                if(read == -1) {
                    return false;
                }
                // The character code is little-endian, like the count.
                this.chars[i] = (char)((byteBuffer[0] & 255) | ((byteBuffer[1] & 255) << 8));
                read = is.read();
                if(read == -1) {
                    return false;
                }
                this.glyphWidths[i] = (byte)read;
                // Packed size plus one byte. For width 5, height 8 and depth 1 that is (40 >> 3) +
                // 1 = 6 bytes, and each glyph must fit the 1000-byte tempData.
                int glyphBytes = ((this.glyphWidths[i] * this.glyphSize) >> this.pixelsPerByteShift) + 1;
                read = readFully(is, tempData, glyphBytes);
                this.glyphOffsets[i + 1] = this.glyphOffsets[i] + glyphBytes;
                data.write(tempData, 0, glyphBytes);
                if(read == -1) {
                    return false;
                }
            }
            
            is.close();
            this.glyphData = data.toByteArray();
            data.close();
            // Glyph index i matches position i in this string, so indexOf maps a character to its
            // glyph; for a duplicated code the first glyph wins.
            this.charSet = new String(this.chars);
            
            this.ready = true;
            return true;
        } catch(Exception e) {
        } finally {
            // Also runs after the explicit close above; any error from the second close is
            // ignored.
            if(is != null) {
                try {
                    is.close();
                } catch(Exception e) {}
            }
        }
        return false;
    }
    
    /**
     * Reads length bytes into buffer, as many reads as the stream needs; -1 if it ends first.
     */
    private static int readFully(InputStream is, byte[] buffer, int length) throws IOException {
        int done = 0;
        while(done < length) {
            int read = is.read(buffer, done, length - done);
            if(read == -1) {
                return -1;
            }
            done += read;
        }
        return done;
    }
    
    public final int getLineHeight() {
        return this.glyphSize;
    }
    
    /**
     * Returns the advance for layout: spaceWidth for space, 0 for the marker character and for
     * characters the font lacks.
     */
    public final int getCharWidth(char c) {
        int size = 0;
        if(c == ' ') {
            size = this.spaceWidth;
        } else if(c == TextLayout.markerChar) {
            size = 0;
        } else {
            int charIndex = this.indexOfChar(c);
            if(charIndex == -1) {
                size = 0;
            } else {
                size = this.glyphWidths[charIndex];
            }
        }
        return size;
    }
    
    public final int drawChar(Painter painter, char character, int x, int y) {
        int characterWidth = 0;
        
        if(character == ' ') {
            characterWidth = this.spaceWidth;
        } else if(character == TextLayout.markerChar) {
            characterWidth = 0;
        } else if(!Config.glyphCacheEnabled || cacheSize <= 0 || this.colorKey < 0) {
            if(!this.ready) {
                return characterWidth;
            }
            
            int charIndex = this.indexOfChar(character);
            if(charIndex == -1) {
                return characterWidth;
            } else {
                this.renderGlyph(charIndex, this.glyphPixels);
                characterWidth = this.glyphWidths[charIndex];
                cGame.drawRGB(painter, this.glyphPixels, 0, characterWidth, x, y, characterWidth, this.glyphSize, true, true, 0, -1, true);
            }
        } else {
            // Whichever path is taken, the return value is the horizontal advance the caller adds
            // to x.
            characterWidth = this.drawCharCached(painter, character, x, y);
        }
        
        return characterWidth;
    }
    
    /**
     * Also turns transparency back on; a colour of -1 makes mode-0 values of 2 or more draw as
     * transparent instead.
     */
    public final void setTransparentColor(int color) {
        this.useTransparency = true;
        this.transparentColor = color;
    }
    
    /**
     * The cache tag uses colorKey but not startColor or endColor, so a colour change needs a new
     * colorKey or the old cached images are drawn again.
     */
    public final void setColorKey(int colorKey) {
        this.colorKey = colorKey;
    }
    
    public final void setStartColor(int startColor) {
        this.startColor = startColor;
    }
    
    public final void setEndColor(int endColor) {
        this.endColor = endColor;
    }
}
