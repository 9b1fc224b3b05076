package com.bribetec.android.CrazyHippoPro.CrazyHippo;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Calendar;

public final class cGame extends GameBase implements GameListener, CommandHandler, Runnable
{
    private static int auxCounter;
    private static int auxValue;
    private static int touchState;
    private static int touchStartX;
    private static int touchStartY;
    private static int touchLastX;
    private static int touchLastY;
    private static int touchEndX;
    private static int defaultPage;
    private static int touchMoved;
    private static int dragX;
    private static int dragY;
    public static cGame instance;
    private static int selectedOption;
    public static GameSprite[] sprites;
    private static byte[] spriteRequestFlags;
    private static byte[] resourceMarks;
    private static byte[] systemData;
    private static byte[] compressedData;
    static int auxState;
    static boolean auxFlag;
    private static byte[][] dataChunks;
    private static int heldButton;
    private static int heldButtonTime;
    private static short[] spritePalettes;
    private static short[] packFileStarts;
    private static short packFileCount;
    private static GameImage[] tileImages;
    private static short[] bitProbabilities;
    private static int scrollOffset;
    private static int selectedItem;
    private static int selectedPage;
    private static int pointerX;
    private static int pointerY;
    private static String iconText;
    private static int touchEndY;
    private static int defaultItem;
    private static int currentFrame;
    private static boolean packEntryConsumed;
    private static long rangeSize;
    private static long rangeCode;
    private static int inputPosition;
    private static int backgroundIndex;
    private static int[][] backgroundPixels;
    private static int[] cosineTable;
    private static String packName;
    private static InputStream packStream;
    private static int packPosition;
    private static int[] packEntryOffsets;
    private static int packFileIndex;
    public static int stateCode;
    static int frameDelta;
    private static boolean optionEnabled;
    static int auxIndex;
    static int auxCount;
    static int auxTimer;
    static int auxResult;
    public static GameGraphics screenGraphics = null;
    /**
     * Copied once when the class initialises, so a later selectResolution call does not change
     * these fields.
     */
    static int screenWidth = Config.screenWidth;
    static int screenHeight = Config.screenHeight;
    /**
     * Integer division, so the quarter, half and three-quarter turns are exact only when
     * angleSteps divides evenly.
     */
    static final int quarterTurn = cGame.angleSteps * 90 / 360;
    private static int halfTurn = cGame.angleSteps * 180 / 360;
    private static int threeQuarterTurn = cGame.angleSteps * 270 / 360;
    private static int fullTurn = cGame.angleSteps * 360 / 360;
    static int[][] valueTable = null;
    public static int resolution;
    private static int[] optionDefaults;
    private static short[][][] layerObjects;
    private static short[][][] initialObjects;
    private static int[] layerUpdateFrame;
    private static short[][] objectStates;
    private static String[][] objectTexts;
    private static int animationTimeScale;
    private static int[] titleLineSpacing;
    private static int[] menuLineSpacing;
    private static int[] textLineSpacing;
    private static boolean[] soundEnabled;
    private static String[] popupTexts;
    private static int[][] popupData;
    private static int[] panelAnimationIds;
    private static int panelCount;
    static boolean[] panelOpen;
    private static int[] panelSelection;
    private static int[][] panelScroll;
    private static int[] panelState;
    private static GameSprite defaultFont;
    private static GameSprite titleFont;
    private static GameSprite menuFont;
    private static GameSprite infoFont;
    private static GameSprite hudFont;
    private static GameSprite dialogFont;
    private static GameSprite currentFont;
    private static GameSprite previousFont;
    static int[] progress;
    private static int[][] levelRecords;
    static int auxPage;
    private static int[][] levelStats;
    static boolean auxRedraw;
    private static boolean auxReady;
    private static boolean auxStarted;

    /**
     * Channel 0 is gated by soundEnabled[0] and channel 1 by soundEnabled[1]. Other channel values
     * play nothing. Looped sounds pass a loop count of 0.
     */
    private static void playSound(int channel, int soundId, boolean looped) {
        if ((channel != 0 || soundEnabled[0]) && (channel != 1 || soundEnabled[1])) {
            try {
                if (channel == 1) {
                    // effects take the first free channel after the music channel
                    for (int slot = 1; slot < AudioSettings.channelCount; slot++) {
                        if (!Engine.isChannelPlaying(slot)) {
                            Engine.play(slot, soundId, looped ? 0 : 1, 100, 0);
                            return;
                        }
                    }
                    // Every effect slot is busy, so the effect is dropped.
                    return;
                }
                if (channel == 0) {
                    Engine.play(channel, soundId, looped ? 0 : 1, 100, 0);
                }
            } catch (Exception e) {}
        }
    }

    static final void fillRect(GameGraphics graphics, int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Walks the same tree path as decodeBitTree but builds the result least significant bit first.
     * Example: bits 1,1,0 give 1 | 2 = 3.
     */
    private static int decodeReverseBits(int base, int bitCount) {
        int result = 0;
        int node = 1;
        for (int bit = 0; bit < bitCount; bit++) {
            int value = decodeBit(base + node);
            node = (node << 1) + value;
            result |= value << bit;
        }
        return result;
    }

    private static void resetLayer(int layer) {
        for (int obj = initialObjects[layer].length - 1; obj >= 0; obj--) {
            // Field 4 counts extra fields after the five header fields, so only 5 + field 4 values
            // are restored.
            for (int field = initialObjects[layer][obj][4] + 5 - 1; field >= 0; field--) {
                layerObjects[layer][obj][field] = initialObjects[layer][obj][field];
            }
            objectStates[layer][obj] = 0;
            // Type 102 takes its text id from field 17 and type 106 from field 11. -1 means no
            // text.
            if (layerObjects[layer][obj][0] == 102 && layerObjects[layer][obj][17] != -1) {
                objectTexts[layer][obj] = getText(layerObjects[layer][obj][17]);
            } else if (layerObjects[layer][obj][0] == 106 && layerObjects[layer][obj][11] != -1) {
                objectTexts[layer][obj] = getText(layerObjects[layer][obj][11]);
            } else {
                objectTexts[layer][obj] = null;
            }
        }
    }

    /**
     * Draws only where the rectangle meets the current clip, then restores the saved clip. left is
     * advanced by the loop, so the saved values are needed.
     */
    public static void drawBackground(GameGraphics graphics, int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int left;
        if (x > clipX) {
            left = x;
        } else {
            left = clipX;
        }
        int top;
        if (y > clipY) {
            top = y;
        } else {
            top = clipY;
        }
        int areaWidth = (x + width < clipX + clipWidth ? x + width : clipX + clipWidth) - left;
        int areaHeight = (y + height < clipY + clipHeight ? y + height : clipY + clipHeight) - top;
        if (areaWidth > 0 && areaHeight > 0) {
            setClip(graphics, left, top, areaWidth, areaHeight);
            // An area smaller than one tile is drawn as a single RGB block with areaWidth as the
            // scan length. Larger areas are tiled from the area's top-left corner and the clip
            // trims the last tiles.
            if (!Config.useTileImages && areaWidth * areaHeight < Config.tileSize * Config.tileSize) {
                drawRgb(graphics, backgroundPixels[backgroundIndex], 0, areaWidth, left, top, areaWidth, areaHeight, true, true, 0, -1, true);
            } else {
                int right = areaWidth + left;
                int bottom = areaHeight + top;
                for (; left < right; left = Config.tileSize + left) {
                    for (int tileY = top; tileY < bottom; tileY = Config.tileSize + tileY) {
                        if (Config.useTileImages) {
                            drawImage(graphics, tileImages[backgroundIndex], left, tileY, 20, true);
                        } else {
                            drawRgb(graphics, backgroundPixels[backgroundIndex], 0, Config.tileSize, left, tileY, Config.tileSize, Config.tileSize, true, true, 0, -1, true);
                        }
                    }
                }
            }
            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Index 0 is 480x800, 2 is 320x480 and 1 is 240x320. The line spacing tables are indexed by
     * this value, not by size order.
     */
    public static void selectResolution(int size) {
        if (size >= 800) {
            resolution = 0;
        } else if (size < 800 && size >= 480) {
            resolution = 2;
        } else {
            resolution = 1;
        }
        switch (resolution) {
            case 0:
                Config.screenWidth = 480;
                Config.screenHeight = 800;
                break;
            case 1:
                Config.screenWidth = 240;
                Config.screenHeight = 320;
                break;
            case 2:
                Config.screenWidth = 320;
                Config.screenHeight = 480;
                break;
            default:
                break;
        }
    }

    /**
     * The shift overflows for values beyond 2^(31 - fixedShift).
     */
    public static int toFixed(int value) {
        return value << Config.fixedShift;
    }

    /**
     * Reads bitCount bits most significant first along a binary tree rooted at node 1. The final
     * node lies in [2^bitCount, 2^(bitCount+1)), so subtracting 2^bitCount gives the value.
     * Example: bits 1,0,1 visit nodes 3, 6, 13, and 13 - 8 = 5.
     */
    private static int decodeBitTree(int base, int bitCount) {
        int node = 1;
        for (int remaining = bitCount; remaining > 0; remaining--) {
            node = decodeBit(node + base) + (node << 1);
        }
        return node - (1 << bitCount);
    }

    private static void stopMusic() {
        if (soundEnabled[0]) {
            Engine.stop(0);
        }
    }

    private static int readUnsignedShortLE() {
        // Java evaluates left to right, so the first byte read is the low byte. Example: 0x34,
        // 0x12 give 0x1234.
        return readByte() & 0xff | (readByte() & 0xff) << 8;
    }

    /**
     * Lengths come in three bands. A first bit of 0 gives 0..7 from a 3-bit tree per posState.
     * Then a second bit of 0 gives 8..15. Otherwise an 8-bit tree gives 16..271. posState is
     * shifted by 3 because each 3-bit tree occupies 8 probability slots.
     */
    private static int decodeLength(int base, int posState) {
        return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3) : decodeBit(base + 1) == 0 ? decodeBitTree(base + 130 + (posState << 3), 3) + 8 : decodeBitTree(base + 258, 8) + 16;
    }

    /**
     * Flag bit 1 asks for a load, 2 for an unload and 4 marks a request that is still pending.
     * Returns true after an unload or while bit 4 is set.
     */
    private static boolean processSpriteRequest(int id) {
        boolean enabled = true;
        new StringBuffer().append("Executing request : ").append(id);
        if ((spriteRequestFlags[id] & 1) != 0) {
            new StringBuffer().append("Processing request to load sprite : ").append(id);
            if (sprites[id] == null) {
                new StringBuffer().append("Loading sprite : ").append(id);
                boolean mirrored = (spriteRequestFlags[id] & 8) != 0;
                boolean cached = (spriteRequestFlags[id] & 0x10) != 0;
                boolean translucent = (spriteRequestFlags[id] & 0x20) == 0 ? false : enabled;
                sprites[id] = loadSprite(id, spritePalettes[id], 0, 0, mirrored, cached, translucent);
                // Clears only the request bits and keeps the mirrored, cached and translucent
                // flags.
                spriteRequestFlags[id] &= ~7;
                return false;
            }
        } else {
            if ((spriteRequestFlags[id] & 2) != 0) {
                new StringBuffer().append("Processing request to unload sprite : ").append(id);
                // All 16 palette bits set means the whole sprite goes. Otherwise only the
                // requested palettes that are also in the mask are dropped.
                if ((spritePalettes[id] & 0xffff) == 65535) {
                    new StringBuffer().append("Unloading sprite : ").append(id);
                    sprites[id].release();
                    sprites[id] = null;
                    spriteRequestFlags[id] = 0;
                } else {
                    int mask = getPaletteMask(id);
                    for (int palette = 0; palette < 16; palette++) {
                        if ((spritePalettes[id] & mask & 1 << palette) != 0) {
                            new StringBuffer().append("Unloading palette : ").append(palette).append(" of sprite : ")
                                    .append(id);
                            sprites[id].setPalette(palette, -1);
                        }
                    }
                    spriteRequestFlags[id] &= ~2;
                }
                spritePalettes[id] = 0;
                return true;
            }
            if ((spriteRequestFlags[id] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void drawPopups() {
        int width = cGame.screenWidth;
        int height = screenHeight;
        setClip(cGame.screenGraphics, 0, 0, width, height);
        Renderer.reset();
        GameGraphics graphics = cGame.screenGraphics;
        for (int popup = 0; popup < 30; popup++) {
            // Field 0 > 0 marks a live popup and field 1 <= 0 a finished delay. Positions are
            // fixed-point world coordinates offset by object 0.
            if (popupData[popup][0] > 0 && popupData[popup][1] <= 0) {
                int worldX = roundFixed(popupData[popup][2]);
                int worldY = roundFixed(popupData[popup][3]);
                int screenX = worldX - Engine.objectParams[0][13];
                int screenY = worldY - Engine.getObjectY(0);
                // A 200x50 box centred on the point.
                drawTextBox(graphics, popupTexts[popup], screenX - 100, screenY - 25, 200, 50, 1, 1, popupData[popup][6], popupData[popup][7], 0, true);
            }
        }
    }

    /**
     * Only type 101 objects animate. Fields: 5 sprite, 6 frame, 7 animation, 9 finished flag, 12
     * elapsed time.
     */
    private static void updateLayerAnimations(int layer) {
        for (int obj = 0; obj < layerObjects[layer].length; obj++) {
            short[] data = layerObjects[layer][obj];
            if (data[0] == 101 && isObjectEnabled(layer, obj)) {
                short animId = data[7];
                short frame = data[6];
                if (animId >= 0) {
                    short spriteId = data[5];
                    GameSprite sprite = sprites[spriteId];
                    if (sprite != null) {
                        int elapsed = data[12] + frameDelta;
                        int animation;
                        int playOnce;
                        // bits 0x600 mark an animation that stops on its last frame
                        if ((animId & 0x600) != 0) {
                            animation = animId & ~0x600;
                            playOnce = 1;
                        } else {
                            animation = animId;
                            playOnce = 0;
                        }
                        int frameCount = sprite.getFrameCount(animation);
                        // Advances at most one frame per call. Leftover time is discarded rather
                        // than carried over.
                        if (elapsed >= sprite.getFrameDuration(animation, frame) * animationTimeScale) {
                            // A play-once animation holds its last frame and sets field 9, which
                            // isAnimationFinished reads.
                            if (data[6] + 1 >= frameCount && playOnce != 0) {
                                data[6] = (short) (frameCount - 1);
                                data[9] = 1;
                                elapsed = 0;
                            } else {
                                data[6] = (short) ((frame + 1) % frameCount);
                                elapsed = 0;
                            }
                        }
                        data[12] = (short) elapsed;
                    }
                }
            }
        }
        if (layerUpdateFrame[layer] != currentFrame) {
            layerUpdateFrame[layer] = currentFrame;
        }
    }

    private static void resetTouchState() {
        touchState = 0;
        touchStartX = -1;
        touchStartY = -1;
        touchLastX = -1;
        touchLastY = -1;
        touchEndX = -1;
        touchEndY = -1;
        touchMoved = 0;
        scrollOffset = 0;
        dragX = 0;
        dragY = 0;
        selectedItem = defaultItem;
        selectedPage = defaultPage;
        pointerX = -1;
        pointerY = -1;
        heldButton = -1;
        heldButtonTime = -1;
    }

    /**
     * The previous font is always saved. The default font keeps its current palette.
     */
    private static void selectFont(int style) {
        if (style == 1) {
            previousFont = currentFont;
            (currentFont = titleFont).selectPalette(0);
            currentFont.lineSpacing = titleLineSpacing[resolution];
        } else if (style == 2) {
            previousFont = currentFont;
            (currentFont = menuFont).selectPalette(3);
            currentFont.lineSpacing = menuLineSpacing[resolution];
        } else if (style == 3) {
            previousFont = currentFont;
            (currentFont = infoFont).selectPalette(0);
            currentFont.lineSpacing = textLineSpacing[resolution];
        } else if (style == 4) {
            previousFont = currentFont;
            (currentFont = hudFont).selectPalette(0);
            currentFont.lineSpacing = textLineSpacing[resolution];
        } else if (style == 5) {
            previousFont = currentFont;
            (currentFont = dialogFont).selectPalette(0);
            currentFont.lineSpacing = textLineSpacing[resolution];
        } else {
            previousFont = currentFont;
            (currentFont = defaultFont).lineSpacing = textLineSpacing[resolution];
        }
    }

    public static int fixedToPixels(int value) {
        return roundFixed(value);
    }

    /**
     * Unlike resetTouchState, keeps the recorded positions and the selection.
     */
    private static void clearTouch() {
        touchState = 0;
        dragX = 0;
        dragY = 0;
    }

    private static boolean isObjectEnabled(int layer, int obj) {
        return layerObjects[layer][obj][10] != 0;
    }

    private static int findNextMarked(int start) {
        // Scans entries up to 42. Returns -1 when none is marked.
        for (; start < 43; start++) {
            if (resourceMarks[start] != 0) {
                return start;
            }
        }
        start = -1;
        return start;
    }

    /**
     * The arrays are created once and reused. Only scroll columns 0 and 1 are cleared.
     */
    private static void resetPanels() {
        if (panelOpen == null) {
            panelOpen = new boolean[panelCount];
        }
        if (panelState == null) {
            panelState = new int[panelCount];
        }
        if (panelSelection == null) {
            panelSelection = new int[panelCount];
        }
        if (panelScroll == null) {
            int[] dimensions = {panelCount, 3};
            panelScroll = (int[][]) Array.newInstance(int.class, dimensions);
        }
        for (int panel = 0; panel < panelCount; panel++) {
            panelOpen[panel] = false;
            panelState[panel] = 0;
            panelSelection[panel] = 0;
            panelScroll[panel][0] = 0;
            panelScroll[panel][1] = 0;
        }
        refreshPanels(false);
    }

    private static void restartObjectAnimation(int layer, int obj) {
        if (layerObjects[layer][obj][7] >= 0) {
            // Frame values -3 and -2 turn the animation into play-once before the frame resets to
            // 0.
            switch (layerObjects[layer][obj][6]) {
                case -3:
                    layerObjects[layer][obj][7] |= 0x400;
                    break;
                case -2:
                    layerObjects[layer][obj][7] |= 0x200;
                    break;
                default:
                    break;
            }
            layerObjects[layer][obj][6] = 0;
        }
        layerObjects[layer][obj][12] = 0;
        layerObjects[layer][obj][9] = 0;
    }

    /**
     * Example: 300 per second with frameDelta 40 gives 12. Small rates truncate to 0.
     */
    private static int scaleByFrameTime(int perSecond) {
        return frameDelta * perSecond / 1000;
    }

    private static void resumePanelAnimations() {
        for (int panel = 0; panel < panelCount; panel++) {
            if (panelOpen[panel] && !isPanelAnimating(panel)) {
                playPanelAnimation(panelAnimationIds[panel], 1, 0);
            }
        }
    }

    private static boolean isSpecialObjectFlagSet(int layer, int obj) {
        return layerObjects[2][15][18] != 0;
    }

    // Returns the time left of a three-hour wait as hours * 100 + minutes.
    private static int getCooldownRemaining(int slot) {
        Calendar now = Calendar.getInstance();
        int year = now.get(1);
        int month = now.get(2) + 1;
        int day = now.get(5);
        int hour = now.get(11);
        int minute = now.get(12);
        int remaining;
        // A year later than the stamp's means the wait is over.
        if (year > progress[slot + 28] / 10000) {
            remaining = 0;
        } else if (year == progress[slot + 28] / 10000) {
            if (month > progress[slot + 28] % 10000 / 100) {
                remaining = 0;
            } else if (month == progress[slot + 28] % 10000 / 100) {
                // Within the same month, minutes are counted from day, hour and minute only.
                // Example: stamp 14:30 and now 15:10 on the same day differ by 40 minutes, leaving
                // 140, returned as 220.
                int nowMinutes = minute + (day * 24 * 60 + hour * 60);
                int stampMinutes = progress[slot + 28] % 100 * 24 * 60 + progress[slot + 36] / 100 * 60 + progress[slot + 36] % 100;
                if (nowMinutes - stampMinutes >= 0) {
                    if (nowMinutes - stampMinutes >= 180) {
                        remaining = 0;
                    } else {
                        int hours = (180 - (nowMinutes - stampMinutes)) / 60 * 100;
                        remaining = (180 - (nowMinutes - stampMinutes)) % 60 + hours;
                    }
                } else {
                    int hours = (stampMinutes - nowMinutes + 180) / 60 * 100;
                    remaining = (stampMinutes - nowMinutes + 180) % 60 + hours;
                }
            } else {
                // Across months and years, months count as 30 days and years as 365, so the result
                // near a boundary is approximate.
                int stampMinutes = progress[slot + 28] % 10000 / 100 * 30 * 24 * 60 + progress[slot + 28] % 100 * 24 * 60 + progress[slot + 36] / 100 * 60
                        + progress[slot + 36] % 100;
                int nowMinutes = minute + (month * 30 * 24 * 60 + day * 24 * 60 + hour * 60);
                int hours = (stampMinutes + 180 - nowMinutes) / 60 * 100;
                remaining = (stampMinutes + 180 - nowMinutes) % 60 + hours;
            }
        } else {
            int stampMinutes = progress[slot + 28] / 10000 * 365 * 24 * 60 + progress[slot + 28] % 10000 / 100 * 30 * 24 * 60
                    + progress[slot + 28] % 100 * 24 * 60 + progress[slot + 36] / 100 * 60 + progress[slot + 36] % 100;
            int nowMinutes = minute + (year * 365 * 24 * 60 + month * 30 * 24 * 60 + day * 24 * 60 + hour * 60);
            int hours = (stampMinutes + 180 - nowMinutes) / 60 * 100;
            remaining = (stampMinutes + 180 - nowMinutes) % 60 + hours;
        }
        return remaining;
    }

    private static String getFixedObjectText(int layer, int obj) {
        return objectTexts[9][4];
    }

    private static void drawDimmedScreen() {
        setColor(2130706432);
        drawBackground(screenGraphics, 0, 0, screenWidth, screenHeight);
    }

    /**
     * Adds one half before the arithmetic shift, rounding to nearest with halves going up. Example
     * with a shift of 8: 384 (1.5) gives 2 and -384 gives -1.
     */
    private static int roundFixed(int value) {
        return (1 << Config.fixedShift - 1) + value >> Config.fixedShift;
    }

    /**
     * Layout: an int at 8, five ints at 12, single bytes at 32 to 37, sixteen ints at 38, four
     * bytes at 102, then 9 bytes per level from 106.
     */
    private static void loadProgress() {
        progress[2] = readInt(systemData, 8);
        progress[18] = systemData[32] & 0xff;
        progress[19] = systemData[33] & 0xff;
        progress[27] = systemData[34] & 0xff;
        progress[7] = systemData[35] & 0xff;
        for (int index = 0; index < 5; index++) {
            progress[index + 20] = readInt(systemData, (index << 2) + 12);
        }
        for (int index = 0; index < 16; index++) {
            progress[index + 28] = readInt(systemData, (index << 2) + 38);
        }
        for (int index = 0; index < 4; index++) {
            progress[index + 13] = 0;
        }
        progress[17] = 0;
        // Each level record is two ints and a star mask. Only mask bits 0..2 are counted, into
        // progress[13..16] per group of 12 levels and into progress[17] overall.
        for (int level = 0; level < levelRecords.length; level++) {
            levelRecords[level][0] = readInt(systemData, level * 9 + 106);
            levelRecords[level][1] = readInt(systemData, level * 9 + 106 + 4);
            levelRecords[level][2] = systemData[level * 9 + 106 + 4 + 4] & 0xff;
            for (int star = 0; star < 3; star++) {
                if ((levelRecords[level][2] & 1 << star) != 0) {
                    progress[level / 12 + 13]++;
                    progress[17]++;
                }
            }
        }
        progress[8] = systemData[36] & 0xff;
        progress[26] = systemData[37] & 0xff;
        for (int index = 0; index < 4; index++) {
            progress[index + 9] = systemData[index + 102] & 0xff;
        }
    }

    private static boolean isAnimationFinished(int layer, int obj) {
        return layerObjects[layer][obj][9] == 1;
    }

    /**
     * The sine is taken as the cosine of quarterTurn - angle. The quotient is shifted up first so
     * the result stays fixed point. Integer.MAX_VALUE stands in where the cosine is zero.
     */
    private static int tangent(int angle) {
        int cos = cosine(angle);
        return cos == 0 ? Integer.MAX_VALUE : (cosine(quarterTurn - angle) << Config.fixedShift) / cos;
    }

    private static void initOptionsMenu() {
        panelSelection[16] = 0;
        openPanel(16);
        setPanelVisible(16, true);
        setMenuItemDisabled(4, 14, !soundEnabled[0]);
        setMenuItemDisabled(4, 15, !soundEnabled[1]);
        playSound(0, 7, true);
        setMenuItemHidden(4, 17, false);
        // Items 18 to 20 are enabled by bits 0 to 2 of progress[27].
        for (int item = 18; item <= 20; item++) {
            if ((progress[27] & 1 << item - 18) == 0) {
                setMenuItemDisabled(4, item, true);
            } else {
                setMenuItemDisabled(4, item, false);
            }
        }
        setMenuItemDisabled(4, 3, false);
        setMenuItemSelected(4, 16, false);
    }

    // Replaces each "^NN" marker in iconText with spacing and records the icon id, line and x position.
    private static int[] extractIcons(int maxWidth, int unused) {
        int[] markers = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int count = 0;
        for (int pos = 0; pos < iconText.length(); pos++) {
            if (iconText.charAt(pos) == '^') {
                int iconId = -1;
                try {
                    // A marker whose two characters are not digits keeps id -1.
                    iconId = Integer.parseInt(iconText.substring(pos + 1, pos + 3));
                } catch (NumberFormatException e) {}
                int iconWidth = GameListener.iconWidth;
                int fullSpaces = iconWidth / currentFont.getSpaceWidth();
                // Enough spaces to cover the icon, plus 2, or 3 when the width is not a whole
                // number of spaces. Example: icon 20, space 6 gives 3 + 3 = 6 spaces, 36 pixels.
                int spaces = (iconWidth % currentFont.getSpaceWidth() != 0 ? 3 : 2) + fullSpaces;
                int gapWidth = currentFont.getSpaceWidth() * spaces;
                String prefix = iconText.substring(0, pos);
                for (int space = 0; space < spaces; space++) {
                    // Non-breaking spaces so wrapping does not split the icon's gap.
                    prefix = new StringBuffer().append(prefix).append('\u00a0').toString();
                }
                short[] lines = currentFont.wrapText(prefix, maxWidth, false);
                markers[count] = iconId;
                markers[count + 1] = lines[0];
                // Subtracting half the gap width moves the recorded x back by half of the inserted
                // spaces.
                markers[count + 2] = lines[lines[0] << 1] - (gapWidth >> 1);
                iconText = new StringBuffer().append(prefix).append(iconText.substring(pos + 3)).toString();
                count += 3;
            }
        }
        return markers;
    }

    /**
     * packFileStarts is ascending. The entry belongs to the last file whose start is not above it,
     * and its offsets are relative to that file.
     */
    private static int openPackEntry(int entry) {
        int file;
        for (file = packFileCount - 1; file >= 0 && packFileStarts[file] > entry; file--) {}
        if (packFileIndex != file) {
            packFileIndex = file;
            closePackStream();
            if (packFileIndex == 0) {
                String name = cGame.packName;
                cGame.packName = null;
                openPack(name);
            } else {
                packStream = openResource(new StringBuffer().append(cGame.packName).append(".").append(packFileIndex).toString());
                resetPackPosition();
            }
        } else if (packStream == null) {
            if (packFileIndex == 0) {
                String name = cGame.packName;
                cGame.packName = null;
                openPack(name);
            } else {
                packStream = openResource(new StringBuffer().append(cGame.packName).append(".").append(packFileIndex).toString());
            }
        }
        int index = entry - packFileStarts[packFileIndex];
        int offset = packEntryOffsets[index];
        // Length comes from consecutive offsets, so packEntryOffsets needs one more element than
        // the file has entries.
        int length = packEntryOffsets[index + 1] - packEntryOffsets[index];
        // The stream only moves forward. A backward seek reopens the file and skips the full
        // offset, while a forward seek skips only the difference.
        if (packPosition != offset) {
            if (packPosition > offset) {
                rewindPackStream();
                if (packFileIndex == 0) {
                    packStream = openResource(cGame.packName);
                } else {
                    packStream = openResource(new StringBuffer().append(cGame.packName).append(".").append(packFileIndex).toString());
                }
            } else {
                offset -= packPosition;
            }
            skipPackBytes(offset);
        }
        packEntryConsumed = false;
        // The first byte of a non-empty entry is its type. The returned length excludes it, and an
        // empty entry returns 0 without reading a type.
        if (length > 0) {
            setPackEntryType(readByte() & 0xff);
            length--;
        }
        return length;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // Adaptive binary range decoder. Probabilities are 11-bit (out of 2048) and move 1/32 of
        // the way toward the bit just decoded. Whenever the range drops below 2^24, one more input
        // byte is shifted in, so compressedData must hold enough bytes past inputPosition.
        long bound = (rangeSize >> 11) * bitProbabilities[index];
        int bit;
        if (rangeCode < bound) {
            rangeSize = bound;
            bitProbabilities[index] += 2048 - bitProbabilities[index] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | compressedData[inputPosition++] & 0xff;
                rangeSize <<= 8;
            }
            bit = 0;
        } else {
            rangeSize -= bound;
            rangeCode -= bound;
            bitProbabilities[index] -= bitProbabilities[index] >> 5;
            if (rangeSize < 16777216L) {
                rangeCode = rangeCode << 8 | compressedData[inputPosition++] & 0xff;
                rangeSize <<= 8;
            }
            bit = 1;
        }
        return bit;
    }

    /**
     * Floor of log2. Values of 1 or less, including 0 and negatives, give 0. Example: 10 gives 3.
     */
    static final int log2(int value) {
        int shift;
        for (shift = 0; value >> shift > 1; shift++) {}
        return shift;
    }

    private static void loadSystemData() {
        if (systemData == null) {
            systemData = loadRecord("CH_SYSTEM");
        }
        // The record is accepted only when it is at least 538 bytes and byte 0 is 13. The 538
        // bytes leave 432 bytes, 48 records of 9, after offset 106.
        if (systemData != null && systemData.length >= 538 && systemData[0] == 13) {
            selectedOption = systemData[1];
            soundEnabled[0] = systemData[2] == 1;
            soundEnabled[1] = systemData[3] == 1;
            optionEnabled = systemData[6] == 1;
            selectedOption = optionDefaults[0];
            try {
                Engine.setVolume(systemData[4]);
            } catch (Exception e) {}
            loadProgress();
        } else {
            // On a missing or rejected record, the buffer is reallocated only when its length
            // differs. The defaults are saved straight away.
            if (systemData == null || systemData.length != 538) {
                systemData = new byte[538];
            }
            selectedOption = optionDefaults[0];
            soundEnabled[0] = true;
            soundEnabled[1] = true;
            optionEnabled = false;
            progress[0] = 0;
            if (1 != 0) {
                for (int index = 0; index < 5; index++) {
                    progress[index + 20] = 0;
                }
                progress[18] = 0;
                progress[19] = 0;
                progress[27] = 0;
                for (int index = 28; index <= 43; index++) {
                    progress[index] = 0;
                }
                progress[26] = 0;
            }
            progress[2] = 0;
            progress[3] = 0;
            progress[7] = 0;
            for (int level = 0; level < levelRecords.length; level++) {
                levelRecords[level][0] = 0;
                levelRecords[level][1] = 0;
                levelRecords[level][2] = 0;
            }
            for (int level = 0; level < levelStats.length; level++) {
                levelStats[level][0] = 0;
                levelStats[level][1] = 0;
            }
            // Sets bit 0 and keeps the other bits of progress[8].
            progress[8] |= 1;
            for (int index = 0; index < 4; index++) {
                progress[index + 9] = 0;
            }
            saveSystemData();
        }
    }

    // Table lookup of the cosine, using the symmetry of each quarter turn.
    static int cosine(int angle) {
        // Cosine is even, so the sign is dropped. The mask wraps the angle into one turn only when
        // angleSteps is a power of two. cosineTable needs quarterTurn + 1 entries. Example:
        // halfTurn + 10 maps to -cosineTable[10].
        int wrapped = (angle < 0 ? -angle : angle) & fullTurn - 1;
        int result;
        if (wrapped <= quarterTurn) {
            result = cosineTable[wrapped];
        } else if (wrapped < halfTurn) {
            int mirrored = halfTurn - wrapped;
            result = -cosineTable[mirrored];
        } else if (wrapped <= threeQuarterTurn) {
            int mirrored = wrapped - halfTurn;
            result = -cosineTable[mirrored];
        } else {
            int mirrored = fullTurn - wrapped;
            result = cosineTable[mirrored];
        }
        return result;
    }
}
