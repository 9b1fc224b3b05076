package com.bribetec.android.CrazyHippoPro.CrazyHippo;
import java.io.IOException;
import java.io.InputStream;

public final class cGame extends GameBase implements GameListener, KeyHandler, Runnable {
    private static int stateCounter;
    private static int menuSelection;
    private static int countdownFrames;
    private static int requestCount;
    private static int bufferLimit;
    private static int chunkSize;
    private static int introDone;
    private static int stateTimer;
    static int sceneId;
    public static cGame instance;
    private static int fontId;
    private static byte[] spriteFlags;
    private static byte[] loadedFlags;
    private static boolean pendingSelect;
    private static boolean isPlaying;
    private static boolean levelLoaded;
    static boolean flagDirty;
    private static byte[][] chunkData;
    private static boolean requestPending;
    private static boolean blinkState;
    private static BackBuffer[] colorImages;
    private static int[] activeTable;
    private static byte[] frameData;
    private static Sprite[] overlays;
    private static Display2 rootScreen;
    public static Display2 currentView;
    private static int frameCount;
    private static int[] frameOffsets;
    private static byte[][] blockBytes;
    private static int[] blockCounts;
    private static int[][] blockOffsets;
    private static ResourceFile resourceFile;
    private static int colorCacheIndex;
    private static int[] cachedColors;
    private static int[][] colorPixels;
    private static int[] sineTable;
    private static int[] angleTable;
    private static InputStream dataStream;
    private static int bytesRead;
    private static int screenWidth2;
    private static int screenHeight;
    static int frameDelta;
    private static int cameraX;
    private static int cameraY;
    static int configWidth = GameConfig.width;
    static int configHeight = GameConfig.height;
    private static int angleScale = 1 << GameConfig.angleBits;
    /**
     * Quarter, half, three-quarter and full turns in table units. If fullCircle is 1024 these are
     * 256, 512, 768 and 1024.
     */
    static final int quarterTurn = cGame.fullCircle * 90 / 360;
    private static int angle180 = cGame.fullCircle * 180 / 360;
    private static int angle270 = cGame.fullCircle * 270 / 360;
    private static int angle360 = cGame.fullCircle * 360 / 360;
    private static boolean allowAllFlags = false;
    private static boolean offscreenReady = false;
    static int flagBits = 0;
    static int[][] effectParams = null;
    private static BackBuffer currentTexture = null;
    private static Painter currentCanvas = null;
    private static int flagLowBits = 0;
    private static boolean fastForward = false;
    public static int gameState;
    private static int currentScreenId;
    private static short[][][] cellData;
    private static short[][] cellFlags;
    private static boolean[] controlToggles;
    private static String[] fileNames;
    private static int[] requestSlots;
    private static int[] spriteIds;
    private static int[] activeIndices;
    static boolean[] activeFlags;
    private static int[][] activePositions;
    private static Sprite levelData;
    private static Sprite menuPanel;
    private static Sprite shopPanel;
    private static Sprite battlePanel;
    private static Sprite winPanel;
    private static Sprite losePanel;
    private static Sprite activeSpriteSet;
    private static int[] placeholderBytes;
    static int[] playerStats;
    static int activeCharacter;
    static boolean blockInput;
    private static boolean soundMuted;
    private static boolean pendingHeal;

    private static void setCellValue(int idx, int dim, int col, int val) {
        cellData[idx][dim][col] = (short) val;
    }

    private static void setCellFlag(int idx, int dim, boolean val) {
        cellData[idx][dim][10] = (short) (val ? 1 : 0);
    }

    private static void drawCell(Painter g1, int idx, int offset, int col, int row) {
        final short[] data = cellData[idx][offset];
        int px = data[2] + col;
        int py = data[3] + row;
        int w = data[5];
        int h = data[6];
        // data[7] is alpha and data[8..10] are RGB. Alpha 255 draws a plain fill, 1..254 paints a
        // cached colour tile clipped to the rect, and 0 draws nothing.
        int g = data[8] & 255;
        int b = data[9] & 255;
        int a = data[10] & 255;
        int bb = data[7] & 255;
        int color = bb << 24 | g << 16 | b << 8 | a;
        if (bb == 255) {
            g1.setColor(color);
            fillRect2(g1, px, py, w, h);
        } else if (bb > 0) {
            cacheColor(color);
            paintClipped(g1, px, py, w, h);
        }
    }

    static final void drawTriangle(Painter g1, int x0, int y0, int x1, int y1, int x2, int y2) {
        // The outline is optional and drawn before the fill.
        if (GameConfig.outlineTriangles) {
            drawLine(g1, x0, y0, x1, y1);
            drawLine(g1, x0, y0, x2, y2);
            drawLine(g1, x2, y2, x1, y1);
        }
        g1.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    private static void loadResourceFile(String path) {
        resourceFile = ResourceFile.open(path, true);
    }

    // Runs queued sound requests until one fails or none are left.
    private static boolean hasPendingSounds() {
        int idx = nextSoundRequest(0);
        boolean done = idx == -1;
        while (!done) {
            boolean ok = executeSoundRequest(idx);
            idx = nextSoundRequest(idx + 1);
            done = !ok || idx == -1;
        }
        // True only when a request failed and more requests follow. If the last request fails, or
        // all succeed, idx is -1 and this returns false. Each call starts again from request 0.
        return idx >= 0;
    }

    private static boolean inRect(int x, int y, int left, int top, int right, int bottom) {
        // All edges are inclusive, so left 0 and right 10 cover 11 columns.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private static boolean hasSelectableNeighbor(int idx, boolean forward) {
        if (forward) {
            // Both directions exclude idx itself: forward looks after it, backward looks from 0 up
            // to idx-1.
            for (int i1 = idx + 1; i1 < activeIndices.length; i1++) {
                if (activeFlags[i1] && isSelectable(i1)) {
                    return true;
                }
            }
        } else {
            for (int i1 = 0; i1 < idx; i1++) {
                if (activeFlags[i1] && isSelectable(i1)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static int readNextByte() {
        int value = 0;
        try {
            value = dataStream.read();
        } catch (Exception e) {}
        bytesRead++;
        return value;
    }

    // Binary search between low and high for the index whose key matches.
    private static int findKeyIndex(int low, int high, int key) {
        // Loop invariant: keyAt(low) < key <= keyAt(high) for ascending keys. It ends with high ==
        // low + 1 and returns the last index whose key is <= key. With keys 0,10,20,30, low 0,
        // high 3 and key 15 it returns 1; with key 20 it returns 2.
        while (low + 1 < high) {
            int mid = (low + high) >> 1;
            if (key > keyAt(mid)) {
                low = mid;
                continue;
            }
            high = mid;
        }
        // When the range starts with high <= low + 1 the loop never runs and only keyAt(high) is
        // compared.
        return key < keyAt(high) ? low : high;
    }

    static final int getClipHeight(Painter g1, boolean unused) {
        return g1.getClipHeight();
    }

    private static int readInt(InputStream in) throws IOException {
        // Little-endian, low byte first: bytes 01 02 00 00 give 0x0201 = 513.
        return readByte(in) & 0xff | (readByte(in) & 0xff) << 8 | ((readByte(in) & 0xff) << 16 | (readByte(in) & 0xff) << 24);
    }

    static short readShort(byte[] bs, int pos) {
        int low = bs[pos] & 0xff;
        // Little-endian; the short cast sign-extends, so FF FF gives -1.
        return (short) ((bs[pos + 1] & 0xff) << 8 | low);
    }

    private static void resetLoader() {
        levelLoaded = false;
        isPlaying = true;
        countdownFrames = 0;
        // Restarts the loading steps at step 0; every entry of activeTable will run once before
        // levelLoaded is set.
        requestCount = activeTable.length;
        requestPending = false;
    }

    // Keeps a small ring of solid-colour tiles, one per recently used colour.
    public static void cacheColor(int color) {
        if (cachedColors == null) {
            cachedColors = new int[GameConfig.colorCacheSize];
            colorPixels = new int[GameConfig.colorCacheSize][];
            if (GameConfig.useColorImages) {
                colorImages = new BackBuffer[GameConfig.colorCacheSize];
            }
        }
        // Linear search; on a hit the slot is only recorded in colorCacheIndex.
        int slot = 0;
        while (true) {
            if (slot >= cachedColors.length) {
                slot = -1;
                break;
            }
            if (cachedColors[slot] == color) {
                break;
            }
            slot++;
        }
        if (slot == -1 || GameConfig.useColorImages && colorImages == null || !GameConfig.useColorImages && colorPixels == null) {
            // On a miss the next ring slot is overwritten. With 4 slots and colorCacheIndex 3 the
            // new slot is 4 % 4 = 0.
            slot = ++colorCacheIndex % GameConfig.colorCacheSize;
            cachedColors[slot] = color;
            // When the tile fits in Sprite.pixelBuffer, every slot points at that one shared
            // buffer, and it is refilled for each new colour.
            if (GameConfig.useColorImages && GameConfig.colorTileSize * GameConfig.colorTileSize < GameConfig.pixelBufferSize) {
                colorPixels[slot] = Sprite.pixelBuffer;
            }
            if (colorPixels[slot] == null) {
                colorPixels[slot] = new int[GameConfig.colorTileSize * GameConfig.colorTileSize];
            }
            int n = GameConfig.colorTileSize * GameConfig.colorTileSize;
            while (n > 0) {
                n--;
                colorPixels[slot][n] = color;
            }
            if (GameConfig.useColorImages) {
                colorImages[slot] = createRgbImage(colorPixels[slot], GameConfig.colorTileSize, GameConfig.colorTileSize, true);
            }
        }
        // Always a valid slot index, which is what the painting code reads.
        colorCacheIndex = slot;
    }

    private static void setCellState(int idx, int dim, int state, int val) {
        cellData[idx][dim][6] = (short) state;
        cellData[idx][dim][7] = (short) val;
        // Only for a non-negative value: state -3 adds bit 1024 and -2 adds bit 512, then the
        // state is cleared. For example, state -2 with val 5 leaves [7] = 517 and [6] = 0. A
        // negative value keeps the state as given.
        if (cellData[idx][dim][7] >= 0) {
            switch (cellData[idx][dim][6]) {
                case -3:
                    cellData[idx][dim][7] |= 1024;
                    break;
                case -2:
                    cellData[idx][dim][7] |= 512;
                    break;
                default:
                    break;
            }
            cellData[idx][dim][6] = 0;
        }
        // Columns 12 and 9 are reset in every case.
        cellData[idx][dim][12] = 0;
        cellData[idx][dim][9] = 0;
    }

    private static void setCellSolid(int idx, int dim, boolean val) {
        if (val) {
            // The sound plays only when bit 1 goes from clear to set, not when it is already set.
            if (!testFlag(cellFlags[idx][dim], 1)) {
                playSoundEffect(1, 9, false);
            }
            cellFlags[idx][dim] = (short) (cellFlags[idx][dim] | 1);
        } else {
            cellFlags[idx][dim] = (short) (cellFlags[idx][dim] & ~1);
        }
    }

    static final void fillRect(Painter g1, int x, int y, int w, int h) {
        g1.fillRect(x, y, w, h);
    }

    private static boolean updateBlink() {
        if (frameDelta != 0)
            blinkState = (System.currentTimeMillis() & 512) != 0;
        return blinkState;
    }

    public static boolean consumeCounter(int ctr, int amount) {
        // Counters 20..24 are floored at 0 and never report running out. Counters 25 and above
        // fall through to the switch and return false.
        if (ctr >= 20) {
            int bit = ctr - 20;
            if (bit < 5) {
                playerStats[ctr] -= amount;
                if (playerStats[ctr] < 0)
                    playerStats[ctr] = 0;
                return false;
            }
        }

        switch (ctr) {
            case 1: {
                playerStats[ctr] -= amount;
                // Counter 1 reports depletion at zero or below and repaints the current view
                // before returning.
                if (playerStats[ctr] <= 0) {
                    playerStats[ctr] = 0;
                    pendingHeal = false;
                    paintScreen(currentView.screen.getPainter(), currentView.width, currentView.height, currentView.screen.clearColor);
                    return true;
                }
                return false;
            }
            case 2: {
                playerStats[ctr] -= amount;
                // Counter 2 reports depletion only when it goes below zero. Reaching exactly 0
                // still plays the sound and returns false.
                if (playerStats[ctr] < 0) {
                    playerStats[ctr] = 0;
                    return true;
                }
                playSoundEffect(1, 8, false);
                return false;
            }
            case 4: {
                // Counter 4 is not consumed while Display2 is busy. Any consumption also clears
                // special flag 2/15 and effect 2/16.
                if (Display2.isBusy())
                    return false;
                playerStats[ctr] -= amount;
                if (isSpecialFlag(2, 15)) {
                    setSpriteFlag(2, 15, false);
                    setEffectFlag(2, 16, false);
                }
                if (playerStats[ctr] <= 0) {
                    playerStats[ctr] = 0;
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    private static boolean hasActiveBelow(int idx, boolean inclusive) {
        if (idx <= 0)
            return false;
        if (idx >= activeIndices.length - 1) {}
        // Scans idx-1 down to 1, so slot 0 is never counted.
        for (int i2=idx-1; i2>0; i2--) {
            if (activeFlags[i2])
                return true;
        }
        return false;
    }

    // Angle of the vector (x, y) in table units.
    static int getRotatedCoord(int x, int y) {
            int result;
            if (GameConfig.useAngleTable) {
                // Built once, on first use; it has angleScale + 1 entries because the ratio can
                // reach exactly 1 when |x| == |y|.
                if (angleTable == null) {
                    angleTable = new int[angleScale+1];
                    for (int n=0; n<angleScale+1; n++)
                        angleTable[n] = interpolateAngle(angleScale, n);
                }
                // The branches fold the vector into one octant so the table index is the smaller
                // coordinate over the larger, scaled to 0..angleScale. With angleScale 256, x 10
                // and y 5, the index is 256*5/10 = 128 and the result is angleTable[128].
                // |coordinate| * angleScale must fit in an int.
                if (x == 0) {
                    // Positive y maps to quarterTurn, so angles grow from +x towards +y. The
                    // origin (0, 0) returns 0.
                    if (y > 0)
                        result = quarterTurn;
                    else if (y != 0)
                        result = angle270;
                    else
                        result = 0;
                } else if (x > 0) {
                    if (y < 0) {
                        // x+ y-
                        int i0 = -y;
                        if (x >= i0) {
                            final int i1 = i0 * angleScale / x;
                            result = angle360 - angleTable[i1];
                        } else {
                            final int i1 = angleScale * x / i0;
                            result = angle270 + angleTable[i1];
                        }
                    } else {
                        // x+ y+
                        if (x >= y) {
                            final int i1 = angleScale * y / x;
                            result = angleTable[i1];
                        } else {
                            final int i1 = angleScale * x / y;
                            result = quarterTurn - angleTable[i1];
                        }
                    }
                } else {
                    int i0 = -x;
                    if (y < 0) {
                        // x- y-
                        if (i0 >= -y) {
                            final int i1 = (-y) * angleScale / i0;
                            result = angle180 + angleTable[i1];
                        } else {
                            final int i1 = i0 * angleScale / (-y);
                            result = angle270 - angleTable[i1];
                        }
                    } else {
                        // x- y+
                        if (i0 >= y) {
                            final int i1 = y * angleScale / i0;
                            result = angle180 - angleTable[i1];
                        } else {
                            final int i1 = i0 * angleScale / y;
                            result = quarterTurn + angleTable[i1];
                        }
                    }
                }
            } else {
                result = interpolateAngle(x, y);
            }
            return result;
    }

    private static int loadSpriteFrames(InputStream in) {
        int result = 0;
        if (GameConfig.useCompressed) {
            int idx = 0;
            try {
                idx = readByte(in);
                blockCounts[idx] = readInt(in);
                if (blockCounts[idx] > (1 << GameConfig.maxSlotBits))
                    blockCounts[idx] = 1 << GameConfig.maxSlotBits;
                // Entry 0 stays 0 and entry n is the end offset of block n, so the last offset is
                // the total byte count. The count is capped at 1 << maxSlotBits.
                blockOffsets[idx] = new int[blockCounts[idx]+1];
                for (int n=1; n<blockCounts[idx]+1;n++)
                    blockOffsets[idx][n] = readInt(in);
                blockBytes[idx] = new byte[blockOffsets[idx][blockCounts[idx]]];
                readFully(in, blockBytes[idx], 0, blockBytes[idx].length);
            } catch (Exception e) {}
            result = idx;
        } else {
            try {
                frameCount = readInt(in);
                frameOffsets = new int[frameCount+1];
                for (int n=1; n<frameCount+1; n++)
                    frameOffsets[n] = readInt(in);
                frameData = new byte[frameOffsets[frameCount]];
                readFully(in, frameData, 0, frameData.length);
            } catch (Exception e) {}
            // Bytes taken up: the frame data plus 4 bytes per offset entry. Three frames of 100
            // bytes give 100 + 4*4 = 116.
            result = frameData.length + ((frameCount+1)<<2);
        }
        return result;
    }

    public static InputStream openResource(String filename) {
        return getResourceStream("".getClass(), filename);
    }

    /**
     * Runs one loading step per call, chosen by activeTable[countdownFrames]. Codes with no case
     * do nothing and advance. An exception in a step is swallowed and the step still counts as
     * done unless requestPending is set.
     */
    private static void processLoadRequest() {
        try {
        switch (activeTable[countdownFrames]) {
            case 0: {
                releaseAll();
            } break;
            case 1: {
                loadScript(prefixResourcePath("/2"));
            } break;
            case 2: {
                loadScript(prefixResourcePath("/5"));
            } break;
            case 3: {
                loadScript(prefixResourcePath(fileNames[playerStats[0]]));
            } break;
            case 4: {
                loadScript(prefixResourcePath("/7"));
            } break;
            case 5: {
                loadScript(prefixResourcePath("/6"));
            } break;
            case 7: {
                loadScript("/3");
            } break;
            case 20: {
                // introDone of -1 means there is no overlay to release. Otherwise the slot is
                // picked as in step 45: base index plus 1 for character 1 or 2 for character 2.
                if (introDone != -1) {
                    int idx = introDone;
                    if (activeCharacter == 1) idx++;
                    if (activeCharacter == 2) idx+=2;
                    idx = requestSlots[idx];
                    if (activeCharacter == 2)
                        requestAction(34, 65535, 1, 0);
                    overlays[idx].release();
                    overlays[idx] = null;
                }
                for (int i=0; i<38; i++) {
                    // Sprites with bit 4 or bit 64 set in spriteFlags are kept. All others are
                    // released.
                    if ((spriteFlags[i] & (4|64)) == 0)
                        requestAction(i, 65535, 1, 0);
                }
                for (int idx=findNextActiveCell(0); idx!=-1; idx=findNextActiveCell(idx))
                    processRequest(idx);
            } break;
            case 21: {
                SoundPlayer.stopChannel(0);
                SoundPlayer.stopChannel(1);
            } break;
            case 22: {
                Display2.resetView();
                rootScreen.refresh();
            } break;
            case 23: {
                requestAction(1,65535,1,0);
                requestAction(5,65535,1,0);
                requestAction(7,65535,1,0);
                requestAction(6,65535, 1,0);
            } break;
            case 30: {
                String str;
                switch (fontId) {
                    case 0: str = "EN"; break;
                    case 1: str = "DE"; break;
                    case 2: str = "FR"; break;
                    case 3: str = "IT"; break;
                    case 4: str = "ES"; break;
                    case 5: str = "BR"; break;
                    case 6: str = "PT"; break;
                    case 7: str = "JP"; break;
                    case 8: str = "CN"; break;
                    case 9: str = "KR"; break;
                    case 10: str = "RU"; break;
                    case 11: str = "TR"; break;
                    case 12: str = "PL"; break;
                    case 13: str = "CZ"; break;
                    case 14: str = "NL"; break;
                    case 15: str = "TH"; break;
                    case 16: str = "VI"; break;
                    case 17: str = "AR"; break;
                    // Any fontId outside 0..17 leaves str null, and StringBuffer appends it as the
                    // text "null".
                    default: str = null;
                }
                loadEntry(prefixResourcePath(new StringBuffer().append("/").append(str).toString()), 0);
            } break;
            case 31: {
                // The set is built only while activeSpriteSet is null. activeSpriteSet is assigned
                // last, so a step that throws part-way is rebuilt in full on the next run.
                if (activeSpriteSet == null) {
                    levelData = new Sprite();
                    levelData.load(prefixResourcePath("/DFF_SMALL"));
                    levelData.setScale(200);
                    // Sprites loaded without a palette get placeholderBytes so setFrame and
                    // drawing have one.
                    if (levelData.palette == null)
                        levelData.setPalette(placeholderBytes);
                    shopPanel = new Sprite();
                    shopPanel.load(prefixResourcePath("/DFF_MID"));
                    shopPanel.setScale(200);
                    if (shopPanel.palette == null)
                        shopPanel.setPalette(placeholderBytes);
                    menuPanel = new Sprite();
                    menuPanel.load(prefixResourcePath("/DFF_BIG"));
                    menuPanel.setScale(200);
                    if (menuPanel.palette == null)
                        menuPanel.setPalette(placeholderBytes);
                    levelData.setFrame(0);
                    menuPanel.setFrame(0);
                    shopPanel.setFrame(0);
                    battlePanel = buildLayerSimple(11, 0, false, false);
                    final short[] layerData = (short[])readObject(10);
                    battlePanel.setCells(layerData);
                    battlePanel.setFrame(0);
                    winPanel = buildLayerSimple(8, 0, false, false);
                    final short[] winData = (short[])readObject(5);
                    winPanel.setCells(winData);
                    winPanel.setFrame(0);
                    losePanel = buildLayerSimple(9, 0, false, false);
                    final short[] loseData = (short[])readObject(7);
                    losePanel.setCells(loseData);
                    losePanel.setFrame(0);
                    levelData.setMode(0);
                    menuPanel.setMode(0);
                    shopPanel.setMode(0);
                    battlePanel.setMode(0);
                    winPanel.setMode(0);
                    losePanel.setMode(0);
                    activeSpriteSet = levelData;
                }
            } break;
            case 35: {
                fastForward = true;
            } break;
            case 36: {
                menuSelection = 5;
                // Step 35 must run earlier in activeTable for fastForward to be set. Without it
                // menuSelection ends as 3.
                if (fastForward) {
                    for (int i=0; i<2; i++)
                        controlToggles[i] = true;
                } else {
                    menuSelection = 3;
                }
            } break;
            case 37: {
                loadScript("/1");
                sineTable = (int[])readObject(1);
                readObject(0);
                releaseAll();
            } break;
            case 38: {
                loadSettings();
            } break;
            case 39: {
                loadChunks("/0");
                SoundPlayer.reserve(43);
                SoundPlayer.setLimit(100);
                for (int i=0; i<43; i++) {
                    new StringBuffer().append("Sound ").append(i).append(" LOAD request...");
                    if (SoundPlayer.isLoaded(i)) {
                        continue;
                    }
                    // Marks sound i as still needing a load; sounds SoundPlayer already reports
                    // loaded are left unmarked.
                    loadedFlags[i] = 1;
                }
            } break;
            case 40: {
                initTileArrays();
                for (int i=0; i<20; i++)
                    loadLevelSprites(i);
            } break;
            case 41: {
                requestAction(1,1,0,24);
            } break;
            case 42: {
                requestAction(2,1,0,88);
                for (int i=4; i<=10; i++)
                    requestAction(i,1,0,(isFlagged(i)?24:0)|0x40);
                for (int i=14; i<38; i++) {
                    // The ids skipped here (3, 11 to 13, 15, 16, 28 to 32, 33, 34, 36) are loaded
                    // by steps 45 and 46, not here. Step 43 releases the same group that step 46
                    // loads, so the id lists in 43 and 46 must change together.
                    if (i!=15 && i!=16 && i!=33 && i!=36 && i!=34 && (i<28 || i>32)) {
                        requestAction(i,1,0,(isFlagged(i)?24:0)|0x40);
                    }
                }
            } break;
            case 43: {
                for (int i=3; i<=13; i++) {
                    if (i<4 || i>10)
                        requestAction(i,65535,1,0);
                }
                for (int i=28; i<=32; i++)
                    requestAction(i,65535,1,0);
                requestAction(16,65535,1,0);
                requestAction(33,65535,1,0);
                requestAction(36,65535,1,0);
                requestAction(5,1,0,(isFlagged(5)?24:0)|0x40);
                requestAction(6,1,0,(isFlagged(6)?24:0)|0x40);
                requestAction(7,1,0,(isFlagged(7)?24:0)|0x40);
            } break;
            case 45: {
                // Character 1 uses the next slot and character 2 the one after. Step 47 picks the
                // overlay with the same offsets, so both must agree.
                int lSprite = playerStats[0];
                if (activeCharacter == 1) lSprite++;
                if (activeCharacter == 2) lSprite+=2;
                int idx = requestSlots[lSprite];
                if (activeCharacter == 2)
                    requestAction(34,1,0,(isFlagged(34)?24:0)|0x40);
                overlays[idx] = buildLayerSimple(idx,1,true,true);
            } break;
            case 46: {
                for (int i=3; i<=13; i++) {
                    if (i<4 || i>10)
                        requestAction(i,1,0,(isFlagged(i)?24:0)|0x40);
                }
                for (int i=28; i<=32; i++)
                    requestAction(i,1,0,(isFlagged(i)?24:0)|0x40);
                requestAction(16,1,0,(isFlagged(16)?24:0)|0x40);
                requestAction(33,1,0,(isFlagged(33)?24:0)|0x40);
                requestAction(36,1,0,(isFlagged(36)?24:0)|0x40);
            } break;
            case 47: {
                if (activeCharacter == 1) {
                    SoundPlayer.loadFrame(KeyHandler.bitmapRef, KeyHandler.fontRef, 32, 32);
                    SoundPlayer.playSound(0, loadCompressedData(0), loadCompressedData(1),
                            loadCompressedData(2), overlays[requestSlots[playerStats[0]+1]],
                            true, 16, 2, 2);
                    SoundPlayer.setVolume(0, 0, 0);
                } else if (activeCharacter == 2) {
                    SoundPlayer.loadFrame(KeyHandler.bitmapRef, KeyHandler.fontRef, 32, 32);
                    SoundPlayer.playSound(0, loadCompressedData(0), loadCompressedData(1),
                            loadCompressedData(2), overlays[requestSlots[playerStats[0]+2]],
                            true, 16, 2, 2);
                    SoundPlayer.setVolume(0, 0, 0);
                } else {
                    SoundPlayer.loadFrame(KeyHandler.bitmapRef, KeyHandler.fontRef, 32, 32);
                    SoundPlayer.playSound(0, loadCompressedData(0), loadCompressedData(1),
                            loadCompressedData(2), overlays[requestSlots[playerStats[0]]],
                            true, 16, 2, 2);
                    SoundPlayer.setVolume(0, 0, 0);
                }
            } break;
            case 48: {
                currentView = null;
                parseScript(loadCompressedData(spriteIds[playerStats[0]]));
            } break;
            case 50: {
                flagBits = 0;
                screenWidth2 = configWidth;
                screenHeight = configHeight;
                // Only slots 9, 10, 12 and 14 are allocated, each when its GameConfig switch is
                // on. Every other entry stays null.
                effectParams = new int[17][];
                if (GameConfig.slot9Enabled) {
                    effectParams[9] = new int[3];
                    resetEffect(9);
                }
                if (GameConfig.slot10Enabled) {
                    effectParams[10] = new int[6];
                    resetEffect(10);
                }
                if (GameConfig.slot12Enabled) {
                    effectParams[12] = new int[2];
                    resetEffect(12);
                }
                if (GameConfig.slot14Enabled) {
                    effectParams[14] = new int[1];
                    resetEffect(14);
                }
                if (allowAllFlags) {
                    currentTexture = BackBuffer.create(screenWidth2, screenHeight);
                    currentCanvas = currentTexture.getPainter();
                }
                flagLowBits = 0;
                offscreenReady = true;
                Display2.startView();
                Display2.initViews();
            } break;
            case 51: {
                resetLevelState();
            } break;
            case 140: {
                // requestPending is false on entry, so chunkSize is counted only on the first call
                // of this step. Later calls only poll hasValidSlot.
                if (!requestPending) {
                    requestPending = true;
                    chunkSize = countFlagged();
                    new StringBuffer().append("[0/").append(chunkSize).append("] - EXECUTE SPRITE REQUESTS");
                }
                requestPending = hasValidSlot();
            } break;
            case 141: {
                if (!requestPending) {
                    requestPending = true;
                    chunkSize = countFlagged2();
                    new StringBuffer().append("[0/").append(chunkSize).append("] - EXECUTE SOUND REQUESTS");
                }
                requestPending = hasPendingSounds();
            } break;
        }
        } catch (Exception e) {
        }
        // Steps 140 and 141 hold the cursor while requestPending is true, and bufferLimit counts
        // those held calls. Any other step advances, and levelLoaded is set once every entry of
        // activeTable has run.
        if (!levelLoaded) {
            if (requestPending) {
                bufferLimit++;
            } else {
                countdownFrames++;
                bufferLimit = 0;
                if (countdownFrames >= requestCount) {
                    levelLoaded = true;
                }
            }
        }
    }

    private static void setScreen(int screenId) {
        // Asking for the current screen does nothing. Otherwise the requested id goes into cameraY
        // and pendingSelect marks the switch. currentScreenId is not updated here.
        if (screenId != currentScreenId) {
            cameraX = 0;
            cameraY = screenId;
            pendingSelect = true;
        }
    }

    private static void setCellAnim(int idx, int dim, int col, int prev) {
        cellData[idx][dim][6] = (short) col;
        cellData[idx][dim][8] = (short) prev;
    }

    private static void setCellVisible(int idx, int dim, boolean val) {
        if (val) {
            // Bit 4 is set to hide the cell and cleared to show it.
            cellFlags[idx][dim] = (short) (cellFlags[idx][dim] & ~4);
        } else {
            cellFlags[idx][dim] = (short) (cellFlags[idx][dim] | 4);
        }
    }

    private static void drawActiveCell(int idx, boolean withEffect) {
        if (!activeFlags[idx])
            return;
        final int cellIdx = activeIndices[idx];
        // Events 2 and 3 bracket the sprite update, so handlers see the state before and after it.
        handleEvent(cellIdx, 2, 0);
        updateSprites(cellIdx, activePositions[idx][0], activePositions[idx][1]);
        handleEvent(cellIdx, 3, 0);
    }

    static final void drawLine(Painter g1, int x0, int y0, int x1, int y1) {
        g1.drawLine(x0, y0, x1, y1);
    }

}
