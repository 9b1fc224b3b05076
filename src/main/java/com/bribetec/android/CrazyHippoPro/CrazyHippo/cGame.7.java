package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public final class cGame extends GameBase implements GameListener, CommandListener, Runnable
{
    private static int elapsedMs;
    private static int menuSelection;
    private static int frameCounter;
    private static int keyCode;
    private static int lastKeyCode;
    private static int objectIndex;
    static int difficulty;
    public static cGame instance;
    private static int fontId;
    public static Sprite[] sprites;
    private static byte[] spriteFlags;
    private static byte[] loadedFlags;
    private static byte[] saveBuffer;
    private static byte[] keyStates;
    private static byte[] cacheBlock;
    private static boolean needsRedraw;
    private static boolean assetsReady;
    private static boolean isPlaying;
    static boolean paused;
    private static int subState;
    public static int[] blockFlags;
    public static int[] cellScores;
    private static short[] cellCounts;
    private static boolean inTransition;
    private static int[] activeTable;
    private static int pointerX;
    private static int pointerY;
    private static Sprite[] overlays;
    public static boolean[] cellActive;
    public static Display2 display;
    private static boolean frameReady;
    private static boolean busy;
    private static int counterB;
    private static int resourceMode;
    private static int resourceOffset;
    public static int costValue;
    public static int currentSlot;
    static int frameDelta;
    private static boolean musicEnabled;
    static int levelTimer;
    private static int posX;
    private static int posY;
    public static Painter graphics = null;
    static int screenWidth2 = GameSettings2.screenWidth;
    static int screenHeight = GameSettings2.screenHeight;
    private static int requestedScreen = -1;
    private static int counterCount = 25;
    // Fixed-point 1.0 used by the angle lookup
    private static int fixedOne = 1 << GameSettings2.fixedShift;
    /**
     * These turns scale with angleSteps. If angleSteps were 256, a quarter turn would be 64 and a
     * half turn 128.
     */
    static final int quarterTurn = cGame.angleSteps * 90 / 360;
    private static int halfTurn = cGame.angleSteps * 180 / 360;
    private static int threeQuarterTurn = cGame.angleSteps * 270 / 360;
    private static int fullTurn = cGame.angleSteps * 360 / 360;
    private static String charset = "UTF-8";
    static int flagBits = 0;
    static int[][] effectParams = null;
    private static int flagLowBits = 0;
    public static int counter2;
    private static int currentScreenId;
    private static int[] levelTable;
    public static int[] rectBuffer;
    private static short[][][] cellData;
    private static short[][][] sourceBase;
    private static short[][] cellFlags;
    private static String[][] mapText;
    private static int releasedLayer;
    private static int pressedLayer;
    private static boolean[] controlToggles;
    private static int[][] messageTimers;
    private static int[] layerIds;
    private static int slotCount;
    static boolean[] activeFlags;
    private static int[][] layerOffsets;
    private static int[] layerModes;
    private static Sprite cursorSprite;
    static int[] playerStats;
    private static int[][] itemRecords;
    static int activeCharacter;
    private static int[] costTable;
    private static int scoreBonus;
    private static int scoreTimer;
    private static int attackPower;
    private static boolean hasStart;
    private static int currentTier;
    private static int[] costTable2;
    private static int[] priceTable;
    private static int[] rewardTable;
    private static int tick;
    static boolean flagDirty;
    private static boolean activeFlag;
    private static boolean autoSave;
    private static boolean dialogOpen;
    private static int[] levelTimeLimits;
    private static int[] bannerX;
    private static int[] slideYs;
    private static int[] bannerY;
    private static boolean autoPlay;
    private static int stepX;
    private static int stepY;
    private static int[] anchors;
    private static int pendingIndexA;
    private static int pendingIndexB;
    private static int fadeAlpha;

    // Passes the pointer to the active layers, topmost first; returns true once one consumed it.
    private static boolean processTouch() {
        boolean handled = false;
        for (int slot = 0; slot < slotCount; slot++) {
            if (!handled) {
                int layer = layerIds[slot];
                if (activeFlags[slot] && !isLayerBlocked(slot)) {
                    int offsetX = layerOffsets[slot][0];
                    int offsetY = layerOffsets[slot][1];
                    int result = -1;
                    int count = cellData[layer].length;
                    checkInput: {
                        if (hasInput(7)) {
                            boolean insideArea = false;
                            boolean hasArea = false;
                            result = -1;
                            // Cells are scanned from last to first, so later entries take the hit
                            // first. The scan stops at the first pressed button.
                            for (int cell = count - 1; cell >= 0 && result == -1; cell--) {
                                switch (cellData[layer][cell][0]) {
                                    case 106: {
                                        boolean pressed;
                                        if (hasFlag(cellFlags[layer][cell], 4)) {
                                            pressed = false;
                                        } else if (cellData[layer][cell][10] == 0) {
                                            pressed = false;
                                        } else {
                                            boolean flagOne = hasFlag(cellFlags[layer][cell], 1);
                                            boolean flagTwo = hasFlag(cellFlags[layer][cell], 2);
                                            boolean flagFour = hasFlag(cellFlags[layer][cell], 4);
                                            short[] values = cellData[layer][cell];
                                            short spriteId = values[5];
                                            Sprite sprite = sprites[spriteId];
                                            if (sprite != null) {
                                                sprite.getBounds(rectBuffer, flagFour ? values[13] != -1 ? (int) values[13] : (int) values[6]
                                                        : flagTwo && values[12] != -1 ? (int) values[12]
                                                        : flagOne ? (int) values[8] : (int) values[6], values[2] + offsetX, values[3] + offsetY, 0,
                                                        false);
                                            }
                                            if (pointInRect(pointerX, pointerY, rectBuffer[0], rectBuffer[1], rectBuffer[2], rectBuffer[3])) {
                                                boolean changed = false;
                                                // Input 3 only shows the pressed state. The button
                                                // counts as pressed only on input 4 while the
                                                // pointer is inside.
                                                if (hasInput(3)) {
                                                    changed = true;
                                                    setButtonPressed(layer, cell, true);
                                                }
                                                if (hasInput(4)) {
                                                    setButtonPressed(layer, cell, false);
                                                    changed = true;
                                                    pressed = true;
                                                } else {
                                                    pressed = false;
                                                }
                                                if (changed) {
                                                    markDirty();
                                                }
                                            } else {
                                                setButtonPressed(layer, cell, false);
                                                pressed = false;
                                            }
                                        }
                                        if (pressed) {
                                            result = cell;
                                        }
                                        break;
                                    }
                                    case 110:
                                        if (cellData[layer][cell][7] != 0 && hasInput(5)) {
                                            int left = cellData[layer][cell][2] + offsetX;
                                            int top = cellData[layer][cell][3] + offsetY;
                                            // The bounds are inclusive. x 10 with width 20 gives
                                            // right edge 29.
                                            int right = cellData[layer][cell][5] + left - 1;
                                            int bottom = cellData[layer][cell][6] + top - 1;
                                            boolean hit;
                                            if (pointInRect(pointerX, pointerY, left, top, right, bottom)) {
                                                pressLayer(layer);
                                                hit = true;
                                            } else {
                                                hit = false;
                                            }
                                            insideArea |= hit;
                                            hasArea = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // The pointer left every area of the layer that held the press. The
                            // release is reported as -2, either later in this pass or on a later
                            // one.
                            if (hasArea && !insideArea && layer == pressedLayer) {
                                releasedLayer = pressedLayer;
                                pressedLayer = -1;
                            }
                            if (layer == pressedLayer) {
                                markDirty();
                            }
                            // The pointer is inside an area but on no button. -3 counts as handled
                            // and skips the pending-release report below.
                            if (hasArea && insideArea && result == -1) {
                                result = -3;
                                break checkInput;
                            }
                        }
                        // A pending release is reported once as -2 and then cleared.
                        if (releasedLayer == layer) {
                            releasedLayer = -1;
                            result = -2;
                        }
                    }
                    // Every active, unblocked layer reached before one handles the pointer gets
                    // this event, including -1 for no hit.
                    postEvent(layer, 4, result);
                    if (result >= 0 || result == -3) {
                        handled = true;
                    }
                }
            }
            // A modal layer hides everything below it
            if ((layerModes[slot] & 2) != 0) {
                break;
            }
        }
        return handled;
    }

    private static int getItemTarget(int layer, int index) {
        // This clears the 0x400 and 0x200 marker bits that loadLayer ORs into slot 7 for targets
        // of type -3 and -2. A target of -1 is passed through unchanged.
        short target = cellData[7][index][7];
        return target == -1 ? -1 : target & ~0x600;
    }

    private static InputStream openResource(String name) {
        InputStream stream = null;
        // Mode 3 serves the cached block from resourceOffset, and mode 1 opens a stream. Any other
        // mode returns null.
        if (resourceMode == 3) {
            stream = new ByteArrayInputStream(cacheBlock, resourceOffset, cacheBlock.length - resourceOffset);
        } else if (resourceMode != 2 && resourceMode == 1) {
            stream = openStream(name);
        }
        return stream;
    }

    private static void saveSystemData() {
        if (saveBuffer == null) {
            saveBuffer = new byte[538];
        }
        // The first byte is a fixed value written on every save. Bytes 5 and 7 are never written
        // here.
        saveBuffer[0] = 13;
        saveBuffer[1] = (byte) fontId;
        saveBuffer[2] = (byte) (controlToggles[0] ? 1 : 0);
        saveBuffer[3] = (byte) (controlToggles[1] ? 1 : 0);
        saveBuffer[4] = (byte) Options.setting;
        saveBuffer[6] = (byte) (musicEnabled ? 1 : 0);
        writeInt(playerStats[2], saveBuffer, 8);
        saveBuffer[32] = (byte) playerStats[18];
        saveBuffer[33] = (byte) playerStats[19];
        saveBuffer[34] = (byte) playerStats[27];
        saveBuffer[35] = (byte) playerStats[7];
        // Five ints fill offsets 12 to 31, just before the single bytes at 32 to 35.
        for (int i = 0; i < 5; i++) {
            writeInt(playerStats[i + 20], saveBuffer, (i << 2) + 12);
        }
        // Sixteen ints fill offsets 38 to 101, which ends right where the four bytes at 102 start.
        for (int i = 0; i < 16; i++) {
            writeInt(playerStats[i + 28], saveBuffer, (i << 2) + 38);
        }
        // Saving also rebuilds these tallies from itemRecords, so stats 13 to 17 are overwritten
        // on every save.
        for (int i = 0; i < 4; i++) {
            playerStats[i + 13] = 0;
        }
        playerStats[17] = 0;
        // Each record takes 9 bytes from offset 106: two ints and one flag byte. The 538-byte
        // buffer holds (538 - 106) / 9 = 48 records. More records would write past the end.
        for (int i = 0; i < itemRecords.length; i++) {
            writeInt(itemRecords[i][0], saveBuffer, i * 9 + 106);
            writeInt(itemRecords[i][1], saveBuffer, i * 9 + 106 + 4);
            saveBuffer[i * 9 + 106 + 4 + 4] = (byte) itemRecords[i][2];
            // Only the low three bits of each record's flag byte are counted. They are tallied per
            // group of 12 records into stats 13 to 16, and in total into stat 17.
            for (int bit = 0; bit < 3; bit++) {
                if ((itemRecords[i][2] & 1 << bit) != 0) {
                    playerStats[i / 12 + 13]++;
                    playerStats[17]++;
                }
            }
        }
        saveBuffer[36] = (byte) playerStats[8];
        saveBuffer[37] = (byte) playerStats[26];
        for (int i = 0; i < 4; i++) {
            saveBuffer[i + 102] = (byte) playerStats[i + 9];
        }
        byte[] data = saveBuffer;
        byte[] bytes;
        if (!"".equals("") && "" != null) {
            bytes = "".getBytes();
        } else {
            bytes = null;
        }
        if (GameSettings2.recordSize > 0) {
            // Split the data over several records of at most recordSize bytes
            int remaining = data.length;
            int offset = 0;
            int part = 0;
            while (remaining > 0) {
                // Records are named CH_SYSTEM0, CH_SYSTEM1 and so on. With recordSize 200, the 538
                // bytes go out as 200, 200 and 138 bytes. Reading back must use the same
                // recordSize and naming.
                writeRecord(new StringBuffer().append("CH_SYSTEM").append(part).toString(), data, offset,
                        GameSettings2.recordSize < remaining ? GameSettings2.recordSize : remaining, bytes);
                offset += GameSettings2.recordSize;
                remaining -= GameSettings2.recordSize;
                part++;
            }
        } else {
            writeRecord("CH_SYSTEM", data, 0, data.length, bytes);
        }
    }

    private void updateState(int msg) {
        try {
            // msg 0 sets a screen up, 1 updates it, 2 paints it and 3 leaves it. Any exception
            // ends the step silently, leaving the rest of it undone.
            switch (currentScreenId) {
                case 1: {
                    if (msg == 0) {
                        charset = "UTF-8";

                        overlays = new Sprite[7];

                        // These arrays share one size. Sprite ids in layer data index them
                        // directly, so ids must stay below 38.
                        sprites = new Sprite[38];
                        cellActive = new boolean[38];
                        blockFlags = new int[38];
                        cellScores = new int[38];
                        spriteFlags = new byte[38];
                        cellCounts = new short[38];

                        loadedFlags = new byte[43];

                        for (int i = 0; i < 2; i++) {
                            controlToggles[i] = false;
                        }

                        musicEnabled = false;

                        inTransition = false;

                        fontId = 0;
                    }

                    if (msg == 1) switchStage(2);
                    if (msg == 4) inTransition = false;
                    if (msg == 5) inTransition = true;
                } break;
                case 2: {
                    if (msg == 0) {
                        initSpriteTables(prefixResourcePath("/7"));

                        sprites[0] = buildLayerSimple(0, 1, true, true);

                        releaseAll();

                        needsRedraw = true; // force first paint

                        activeTable = levelTable;
                        resetLoader();
                    }

                    if (msg == 1) {
                        processLoadRequest();
                        if (elapsedMs > 2000) flushSound();
                    }
                    // Painting happens only when a redraw is flagged, so a static splash is not
                    // repainted every frame.
                    if (msg == 2 && (needsRedraw || frameReady)) {
                        graphics.setColor(0xFF000000);
                        fillRect2(graphics, 0, 0, screenWidth2, screenHeight);

                        // Splash centered on screen
                        sprites[0].paint(graphics, 0, screenWidth2 >> 1, screenHeight >> 1, 0, 0, 0);
                        needsRedraw = false;
                    }
                    // The splash sprite is dropped on exit.
                    if (msg == 3) {
                        sprites[0] = null;
                    }
                } break;
                case 3: {
                    if (msg == 0) {
                        costValue = 1;
                        resetState2();
                        resetState2();

                        resetScriptRows(1);
                    }

                    // Key processing
                    if (msg == 1) {
                        int keyIndex = -1;
                        if (GameSettings2.useKeyStates) {
                            // The key with the highest index wins. counterCount 25 keeps every bit
                            // inside an int mask.
                            for (int idx = counterCount; --idx >= 0;) {
                                if (keyStates[idx] < 0)
                                { keyIndex = idx; break; }
                            }
                        } else if (counterB != 0) {
                            for (int idx = counterCount; --idx >= 0;) {
                                if ((counterB & (1 << idx)) != 0)
                                { keyIndex = idx; break; }
                            }
                        }

                        // Key 19 turns both toggles off and key 18 turns both on. The toggles are
                        // saved at bytes 2 and 3.
                        if (keyIndex == 19) {
                            for (int i = 0; i < 2; i++) {
                                controlToggles[i] = false;
                            }
                            switchStage(5);
                        }
                        else if (keyIndex == 18) {
                            for (int i = 0; i < 2; i++) {
                                controlToggles[i] = true;
                            }
                            switchStage(5);
                        }

                    }

                    // Render
                    if (msg == 2) {
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight);

                        graphics.setColor(0x000000);
                        fillRect2(graphics, 0, 0, screenWidth2, screenHeight);
                        updateSprites(1, 0, 0);
                    }
                } break;
                case 4: {
                    if (msg == 0) {
                        resetLoader();
                        if (GameSettings2.debugMode) requestedScreen = 1;

                        setSpriteFlag(3, 4, false);
                        switch (activeCharacter) {
                            case -1: {
                                // Picks above 6 use the second reward entry. Characters 0 to 2 use
                                // the fixed name entries 13 to 15 instead.
                                int pick = randomRange(0, 13);
                                setSlotName(3, 6, getString(costTable2[pick]));
                                setSlotFlags(3, 5, (pick > 6) ? rewardTable[1] : rewardTable[0], -1, priceTable[pick]);
                                setEffectFlag(3, 5, true);
                            }
                            break;
                            case 0: {
                                setSlotName(3, 6, getString(costTable2[13]));
                                setEffectFlag(3, 5, false);
                            } break;
                            case 1: {
                                setSlotName(3, 6, getString(costTable2[14]));
                                setEffectFlag(3, 5, false);
                            } break;
                            case 2: {
                                setSlotName(3, 6, getString(costTable2[15]));
                                setEffectFlag(3, 5, false);
                            } break;
                        }
                    }

                    if (msg == 3) {
                        if (GameSettings2.debugMode) requestedScreen = -1;
                        activeTable = null;
                    }

                    if (msg == 1) {
                        updateAnimations(3);
                        if (assetsReady && isPlaying) {
                            if (menuSelection == 6) {
                                flushSound();
                            } else {
                                boolean flash = updateBlink();
                                if (flash) {
                                    setSpriteFlag(3, 4, true);
                                } else {
                                    setSpriteFlag(3, 4, false);
                                }

                                if (hasInput(4))
                                {
                                    flushSound();
                                }
                            }
                        } else processLoadRequest();
                    }

                    if (msg == 2) {
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight);
                        updateSprites(3, 0, 0);
                    }
                } break;
                case 5: {
                    if (msg == 0) {
                        resetState2();

                        playSoundEffect(0, 7, true);

                        resetLoader();
                    }

                    if (msg == 1) {
                        if (hasInput(4))
                            switchStage(6);
                    }

                    if (msg == 2) {
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight);
                        graphics.setColor(0x000000);
                        fillRect2(graphics, 0, 0, screenWidth2, screenHeight);

                        drawSpriteFrame(graphics, 0, 0, 0, 0);

                        if (updateBlink())
                            drawSpriteText(mapText[0][1], 0, 1, 0, 0);
                    }

                    if (msg == 4) {
                        playSoundEffect(0, 7, true);
                    }
                } break;
                case 6: {
                    if (msg == 0) {
                        resetState2();

                        resetSlot(16, true, true);
                    }

                    if (msg == 1) {
                        processTouch();
                        releaseLocked();
                    }

                    if (msg == 2) {
                        fillRect(graphics, 0, 0, screenWidth2, screenHeight);

                        int count = slotCount - 1;

                        // Draw from the topmost playable layer downwards
                        for (int i = 0; i < slotCount; i++) {
                            if (activeFlags[i] && isPlayableItem(i)) {
                                count = i;
                                break;
                            }
                        }

                        while (count >= 0) {
                            drawActiveCell(count--, false);
                        }
                    }

                    if (msg == 4) {
                        playSoundEffect(0, 7, true);

                    }
                } break;
                case 13: {
                    if (msg == 0) {
                        activeTable = null;

                        clearSlots(false);
                        inTransition = false;

                        parseSystemData();

                        // The stage's starting value comes from costTable, indexed by stat 0.
                        playerStats[1] = costTable[playerStats[0]];
                        playerStats[4] = 0;
                        playerStats[5] = 0;
                        playerStats[6] = 0;
                        playerStats[3] = 0;
                        playerStats[25] = 0;

                        switch (activeCharacter) {
                            case 1:
                                // 120000 ms is a two-minute countdown. Other characters start at 0
                                // and count up.
                                attackPower = 120000;
                                levelTimer = 0;
                                Display2.stats[1] = Display2.defaults[1];
                                Display2.stats[11] = Display2.defaults[11];
                                break;
                            default:
                                // Difficulty 8 falls through to the count-up setup below.
                                if (activeCharacter == -1 && difficulty != 8) {
                                    attackPower = 120000;
                                    levelTimer = 0;

                                    switch (difficulty) {
                                        case 3:
                                            Display2.stats[11] = 2000;
                                            break;
                                        case 4:
                                            Display2.stats[1] = 10000;
                                            break;
                                        default:
                                            Display2.stats[11] = 5000;
                                            Display2.stats[1] = Display2.defaults[1];
                                            break;
                                    }
                                    break;
                                }
                                attackPower = 0;
                                levelTimer = 0;
                                Display2.stats[1] = Display2.defaults[1];
                                Display2.stats[11] = Display2.defaults[11];
                                break;
                        }

                        // Anchors are reset only when activeCharacter is not -1.
                        if (activeCharacter != -1) {
                            autoPlay = false;
                            for (int i = 0; i < 4; i++) {
                                anchors[i] = -1;
                            }
                        }

                        setupStage(playerStats[0]);
                    }

                    if (msg == 6) {
                        resetState2();
                        resetSlot(11, true, true);
                    }

                    // Update
                    if (msg == 1) {
                        if (autoPlay) {
                            pendingIndexB++;

                            switch (pendingIndexA) {
                                case 0:
                                    // Phases 0 and 1 each last four updates before the next phase
                                    // starts.
                                    if (pendingIndexB == 4) {
                                        pendingIndexA = 1;
                                        pendingIndexB = 0;
                                    }
                                    break;
                                case 1:
                                    if (pendingIndexB == 4) {
                                        pendingIndexA = 2;
                                        pendingIndexB = 0;
                                        fadeAlpha = 255;
                                    }
                                    break;
                                case 2:
                                    // Falling from 255 in steps of 20 reaches 0 after 13 updates,
                                    // where it is clamped.
                                    fadeAlpha-=20;
                                    if (fadeAlpha <= 0) {
                                        fadeAlpha = 0;

                                        pendingIndexB = 0;
                                        autoPlay = false;
                                        if (activeCharacter == -1) {
                                            // Every sixth item gets slot 8 instead of 6. For
                                            // example, stage 0 with currentSlot 5 gives 6 % 6 ==
                                            // 0.
                                            resetSlot(((playerStats[0] * 12 + currentSlot + 1) % 6) == 0 ? 8 : 6, true, true);
                                        } else {
                                            resetSlot(7, true, true);
                                        }

                                        // The offsets are split into 12 equal integer steps. Any
                                        // remainder is dropped.
                                        stepX = (anchors[1] - bannerX[counter2]) / 12;
                                        stepY = (anchors[2] - (activeFlags[7] ? slideYs[counter2] : bannerY[counter2])) / 12;
                                    }
                                    setCellValue(2, 27, 7, fadeAlpha);
                                    break;
                            }
                        } else {
                            processTouch();

                            if (!inTransition) {
                            if (activeCharacter != 1 && activeCharacter != 2) {
                                scoreTimer += frameDelta;
                                // The counter restarts at 0 rather than carrying the excess, so up
                                // to one frame of time is lost per second.
                                if (scoreTimer >= 1000) {
                                    scoreTimer = 0;
                                    consumeCounter(1, scoreBonus);
                                }
                            }

                            if (hasStart && activeFlag) {
                                // The limit is in seconds and attackPower is in milliseconds. A
                                // limit of 90 caps it at 90000.
                                if (attackPower < levelTimeLimits[currentTier] * 1000) {
                                    attackPower += frameDelta;

                                    // The value is clamped to the limit, so the hit fires only on
                                    // the frame that reaches it.
                                    if (attackPower >= levelTimeLimits[currentTier] * 1000) {
                                        attackPower = levelTimeLimits[currentTier] * 1000;

                                        if (autoSave) {
                                            updateTimer(true, false);
                                        }

                                        applyHit(14);
                                    }
                                }
                            }

                            if (activeCharacter == 1 && activeFlag) {
                                attackPower -= frameDelta;
                                if (attackPower <= 0) {
                                    attackPower = 0;

                                    setSlotState(display.game.findHighestSlot(), display.slotX, display.slotY, display.game.currentSlot);
                                }
                            }

                            if (activeCharacter == -1 && difficulty != 8 && activeFlag) {
                                attackPower -= frameDelta;
                                if (attackPower <= 0) {
                                    attackPower = 0;

                                    switch (difficulty) {
                                        case 3:
                                            inTransition = true;
                                            resetSlot(3, true, true);
                                            break;
                                        default:
                                            setSlotState(display.game.findHighestSlot(), display.slotX, display.slotY, display.game.currentSlot);
                                            break;
                                    }
                                }
                            }

                            if (flagDirty) {
                                tick += frameDelta;
                                // The slot opens only after more than 100 ms of accumulated frame
                                // time.
                                if (tick > 100) {
                                    resetSlot(activeCharacter == 1 ? 10 : 9, true, true);
                                    flagDirty = false;
                                }
                            }

                            Display2.clearRows();
                            if (activeCharacter == -1) {
                                Display2.updateRowsA();
                            } else {
                                Display2.updateRowsB();
                            }

                            Display2.updateTimers();
                            Display2.refresh();

                            // Floating messages: wait out the delay, then move
                            for (int i = 0; i < 30; i++) {
                                if (messageTimers[i][0] > 0) {
                                    // A message stays still until its delay in slot 1 runs out,
                                    // and only then ages and moves.
                                    if (messageTimers[i][1] > 0) {
                                        messageTimers[i][1] -= frameDelta;
                                    } else {
                                        messageTimers[i][0] -= frameDelta;
                                        // Speeds are per second and frameDelta is in ms. Speed 120
                                        // over 50 ms moves 6. Integer division drops the remainder
                                        // each frame.
                                        messageTimers[i][2] += (messageTimers[i][4] * frameDelta) / 1000;
                                        messageTimers[i][3] += (messageTimers[i][5] * frameDelta) / 1000;
                                    }
                                }
                            }
                            }
                            releaseLocked();
                        }
                    }

                    // exit
                    if (msg == 3) {
                        clearDisplayFlags();
                    }

                    // Render
                    if (msg == 2) {
                        if (!autoPlay) {
                        // If no active playable layer exists, messages are drawn first and then
                        // every layer.
                        int last = slotCount - 1;
                        int count = 0;
                        boolean found;

                        while (true) {
                            if (count >= slotCount) {
                                count = last;
                                found = false;
                                break;
                            }
                            if (activeFlags[count] && isPlayableItem(count)) {
                                found = true;
                                break;
                            }
                            count++;
                        }

                        if (!found) {
                            drawMessages();
                        }

                        // Drawing goes from the highest index down to 0, so lower-index layers end
                        // up on top.
                        for (; count >= 0; count--) {
                            drawActiveCell(count, false);
                        }
                        } else {
                            fillRect(graphics, 0, 0, screenWidth2, screenHeight);
                            switch (pendingIndexA) {
                                case 0:
                                    drawMessages();
                                    addFlag(14, false);

                                    effectParams[14][0] = 0xBFFFFFFF;
                                    display.game.initSpriteTables();

                                    clearKeyBit(14, false);
                                    break;
                                case 1:
                                    graphics.setColor(0xFFFFFF);
                                    fillRect2(graphics, 0, 0, screenWidth2, screenHeight);
                                    drawBanner();
                                    break;
                                case 2:
                                    drawMessages();
                                    runTileAction(2, 27, 0, 0, true);
                                    break;
                            }
                        }
                    }

                    if (msg == 4) {
                        if (dialogOpen) {
                            dialogOpen = false;
                        } else {
                            // The first back event only closes an open dialog. A later one opens
                            // slot 1 unless it is already active.
                            if (!activeFlags[1]) {
                                resetSlot(1, true, true);
                            }
                        }
                    }

                    if (msg == 5) {
                        if (!inTransition) {
                            inTransition = true;
                        }
                    }
                } break;
            }
        } catch (Exception e) {
        }
    }

    private static void setSpriteFlag(int spriteId, int flagId, boolean value) {
        // The entry must hold at least 19 shorts.
        cellData[spriteId][flagId][18] = (short) (value ? 1 : 0);
    }

    final static void clearKeyBit(int id, boolean state) {
        // Java masks the shift count to five bits, so an id of 32 or more clears bit id - 32.
        flagBits = flagBits & ~(1 << id);

        // The low-bit copy mirrors only ids 0 to 4.
        if ((1 << id & 0x1F) != 0)
            flagLowBits = flagLowBits & ~(1 << id);
    }

    static final void fillRect2(Painter g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    private static boolean isModeUnlocked() {
        // Each character owns one bit of stat 27. The save keeps only its low byte, so only bits 0
        // to 7 persist.
        return (playerStats[27] & (1 << activeCharacter)) != 0;
    }

    // Angle of the vector (dx, dy) in angleSteps units, by quadrant
    private static int angleOf(int dx, int dy) {
        // The slope dy/dx is scaled by fixedOne and mapped within each quadrant. Exact axes and
        // the zero vector return fixed angles, so dx is never zero in a division. A large dy times
        // fixedOne can overflow int.
        return dx > 0 ? dy > 0 ? angleInRange(0, quarterTurn, fixedOne * dy / dx) : dy == 0 ? 0 : angleInRange(threeQuarterTurn, fullTurn, fixedOne * dy / dx)
                : dx == 0 ? dy > 0 ? quarterTurn : dy == 0 ? 0 : threeQuarterTurn
                : dy > 0 ? angleInRange(quarterTurn, halfTurn, fixedOne * dy / dx) : dy == 0 ? halfTurn : angleInRange(halfTurn, threeQuarterTurn, fixedOne * dy / dx);
    }

    private static void loadLayer(int layer) {
        byte[] data = loadLayerData(layer);
        int count = 0;
        // Each entry: 8 header bytes, then (length + 1) shorts
        for (int pos = 0; pos < data.length; pos += 8, pos += readShort(data, pos) + 1 << 1) {
            count++;
        }
        // Both per-cell tables get the same lengths. Only sourceBase is filled here, and the
        // entries in cellData stay zero.
        cellData[layer] = new short[count][];
        sourceBase[layer] = new short[count][];
        cellFlags[layer] = new short[count];
        mapText[layer] = new String[count];
        int pos = 0;
        for (int entry = 0; entry < count; entry++) {
            // The size includes the four header shorts, so this loop reads exactly the bytes the
            // counting loop skipped. For example, length 10 gives 15 shorts, which is 30 bytes.
            int size = readShort(data, pos + 8) + 5;
            sourceBase[layer][entry] = new short[size];
            cellData[layer][entry] = new short[size];
            mapText[layer][entry] = null;
            short[] values = sourceBase[layer][entry];
            for (int v = 0; v < size; v++) {
                values[v] = readShort(data, pos);
                pos += 2;
            }
            // Type 101 keeps its frame in slot 8, and type 106 keeps its two frames in slots 7 and
            // 9.
            if (values[0] == 101) {
                int target = values[7];
                // Only non-negative targets are tagged. Slot 6 is then zeroed, so the -3 or -2
                // marker now lives only in the high bits of slot 7.
                if (target >= 0) {
                    switch (values[6]) {
                        case -3:
                            target |= 0x400;
                            break;
                        case -2:
                            target |= 0x200;
                            break;
                        default:
                            break;
                    }
                    values[6] = 0;
                    values[7] = (short) target;
                }
                short spriteId = values[5];
                short frame = values[8];
                if (spriteId > -1) {
                    cellActive[spriteId] = true;
                    if (frame > -1) {
                        // Each referenced frame sets one bit, so frame numbers must stay below 32
                        // to get a distinct bit.
                        blockFlags[spriteId] = 1 << frame | blockFlags[spriteId];
                    }
                }
            } else if (values[0] == 106) {
                short spriteId = values[5];
                short frame = values[7];
                short pressedFrame = values[9];
                if (spriteId > -1) {
                    cellActive[spriteId] = true;
                    if (frame > -1) {
                        blockFlags[spriteId] = 1 << frame | blockFlags[spriteId];
                    }
                    if (pressedFrame > -1) {
                        blockFlags[spriteId] = 1 << pressedFrame | blockFlags[spriteId];
                    }
                }
            }
        }
        resetScriptRows(layer);
    }
}
