package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.util.Random;

public final class cGame extends GameBase implements GameListener, CommandListener, Runnable {
    private static int stateTime;
    private static int dialogKind;
    private static int savedWorld;
    private static int actionCode;
    // Last pointer event: 3 = pressed, 2 = dragged, 4 = released
    private static int touchEvent;
    private static int pressX;
    private static int pressY;
    private static int moveX;
    private static int moveY;
    private static int releaseX;
    private static int pointerY;
    private static int deltaX;
    static int sharedState;
    private static int touchFlags;
    private static int prevTouchFlags;
    public static cGame instance;
    private static int languageIndex;
    private static byte[] spriteFlags;
    private static byte[] keyHistory;
    private static byte[] keyStates;
    private static boolean alwaysClear;
    private static boolean stateChangePending;
    static boolean paused;
    private static byte[][] dataBuffers;
    private static int frameReleaseX;
    private static int frameReleaseY;
    public static int[] cellScores;
    public static int[] blockFlags;
    private static short[] prevCellActive;
    private static boolean dialogActive;
    private static long frameTime;
    private static int[] activeChoices;
    private static int deltaY;
    private static int framePointerX;
    private static int framePointerY;
    private static int framePressX;
    private static int framePressY;
    public static boolean[] cellActive;
    private static int releaseY;
    private static int pointerX;
    private static boolean needsClear;
    private static GameDisplay display;
    private static boolean painting;
    private static AppDescriptor appDescriptor;
    private static long lastFrameTime;
    private static int elapsedTime;
    private static int frameCount;
    private static int framePressedKeys;
    private static int frameReleasedKeys;
    private static int frameHeldKeys;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int countdown;
    private static int objectCount;
    private static Random random;
    private static int touchPhase;
    private static int touchX;
    private static int touchY;
    private static int lastTouchX;
    private static int lastTouchY;
    private static boolean touchPressed;
    private static boolean touchReleased;
    private static boolean touchDragged;
    private static int pointerIndex;
    private static int[] touchXs;
    private static int[] touchYs;
    private static int[] prevTouchXs;
    private static int[] prevTouchYs;
    private static int[] touchPhases;
    private static int[] lastTouchXs;
    private static int[] lastTouchYs;
    private static boolean[] touchPressedFlags;
    private static boolean[] touchReleasedFlags;
    private static boolean[] touchDraggedFlags;
    public static int levelIndex;
    static int frameDelta;
    static int timerTicks;
    static int runState;
    private static int focusIndex;
    private static int pendingState;
    private static int stateFrames;
    public static Painter graphics = null;
    private static Painter drawGraphics = null;
    private static Painter screenGraphics = null;
    static int screenWidth = Defs.screenWidth;
    static int screenHeight = Defs.screenHeight;
    private static int frameInterval = 1000 / Defs.fps;
    private static int sleepOverride = -1;
    private static int keyCount = 25;
    private static boolean useBackBuffer = false;
    private static boolean showBackBuffer = false;
    private static GameImage backBufferImage = null;
    private static Painter backBuffer = null;
    private static int backBufferFrames = 0;
    public static int menuSelection;
    private static int currentState;
    private static int[] lookupTable;
    private static int loadingCount;
    private static int[][] stateFrameCounters;
    private static int[] indexTable;
    private static int[] defaultChoices;
    private static short[][][] cellData;
    private static short[][][] hudBase;
    private static int[] scriptState;
    private static short[][] cellCounts;
    private static String[][] mapText;
    private static int selectionIndex;
    private static long pressTime;
    private static int[][] messageTimers;
    private static int slotCount;
    static boolean[] slotActive;
    private static int[] slotTimers;
    private static int[][] slotPositions;
    private static int[] slotValues;
    static int[] progress;
    private static int[] rewardAmounts;
    static int hintSetting;
    private static int specialCounter;
    private static boolean hasSpecialObject;
    private static int secondaryObjectIndex;
    private static int specialObjectIndex;
    private static boolean specialTriggered;
    private static int[] shopItemCounts;
    private static int[][] shopDescriptions;
    private static int[] shopIcons;
    private static int[][] shopPrices;
    private static int[][] shopAmounts;
    private static int shopItem;
    private static int shopCategory;
    private static int gameMode;
    private static int stepCount;
    static boolean showHint;
    private static boolean levelStarting;
    private static boolean levelFinished;
    private static int purchaseItem;
    private static int[][] levelObjects;
    private static int[] objectValues;
    private long lastTickTime;

    private static void resetLevel() {
        for (int i = 0; i < Scene.slotStates.length; i++) {
            if (Scene.slotStates != null) {
                Scene.slotStates[i] = 0;
            }
            if (Scene.slotObjects != null) {
                Scene.slotObjects[i] = null;
            }
        }
        if (Scene.activeResource != null) {
            Scene.activeResource.release();
            Scene.activeResource = null;
        }
        for (int i = 0; i < 7; i++) {
            if (Scene.layerImages[i] != null) {
                Scene.layerImages[i] = null;
            }
        }
        if (Scene.background != null) {
            Scene.background = null;
        }
        if (Scene.sprites != null) {
            for (int i = 0; i < Scene.sprites.length; i++) {
                Scene.sprites[i] = null;
            }
        }
        if (Scene.cache != null) {
            Scene.cache = null;
        }
        Scene.reset();
        for (int i = 16; i < 38; i++) {
            // Cells 16 to 37 are wiped unless they have a bit of 0x44 set. Those keep their flags,
            // scores and active state across levels.
            if ((spriteFlags[i] & 0x44) == 0) {
                spriteFlags[i] = 0;
                prevCellActive[i] = 0;
                cellActive[i] = false;
                cellScores[i] = 0;
                blockFlags[i] = 0;
            }
        }
        for (int i = 0; i < slotCount; i++) {
            slotActive[i] = false;
            slotValues[i] = 0;
            slotTimers[i] = 0;
            slotPositions[i][0] = 0;
            slotPositions[i][1] = 0;
        }
        // Mode 4 keeps the previous level's objects and special markers. Otherwise the row is
        // progress[0] * 12 + levelIndex, for example progress[0] = 1 and levelIndex = 3 give row
        // 15. An odd trailing element is ignored.
        if (gameMode != 4) {
            hasSpecialObject = false;
            specialTriggered = false;
            secondaryObjectIndex = -1;
            specialObjectIndex = -1;
            specialCounter = 0;
            // Level objects are stored as (type, value) pairs
            objectCount = levelObjects[progress[0] * 12 + levelIndex].length >> 1;
            for (int i = 0; i < objectCount; i++) {
                objectValues[i] = levelObjects[progress[0] * 12 + levelIndex][(i << 1) + 1];
                // Type 14 marks the special object and type 15 the secondary one. If a type
                // appears more than once, the last index wins.
                if (levelObjects[progress[0] * 12 + levelIndex][i << 1] == 14) {
                    hasSpecialObject = true;
                    specialObjectIndex = i;
                } else if (levelObjects[progress[0] * 12 + levelIndex][i << 1] == 15) {
                    secondaryObjectIndex = i;
                }
            }
        }
        for (int i = 0; i < 30; i++) {
            messageTimers[i][0] = 0;
        }
        levelStarting = true;
        stepCount = 0;
        // && binds tighter than ||. The hint shows on row 0 while progress[26] is 0, on every
        // sixth level (levelIndex 5, 11, ...), or whenever hintSetting is 1.
        if (progress[0] * 12 + levelIndex == 0 && progress[26] == 0 || (levelIndex + 1) % 6 == 0 || hintSetting == 1) {
            showHint = true;
        } else {
            showHint = false;
        }
        Scene.frameIndex = 0;
        for (int i = 0; i < Scene.counts[1]; i++) {
            if (Scene.links[i] != -1) {
                Scene.links[i] = -1;
            }
        }
        Scene.active = false;
        Scene.completed = false;
        levelFinished = false;
    }

    private static void openDialog(int code, int value) {
        // Saves progress[0] before the dialog opens and the state changes to 4.
        savedWorld = progress[0];
        showPanel(11, false, true);
        showPanel(12, false, false);
        dialogKind = 6;
        activeChoices = defaultChoices;
        dialogActive = true;
        resetSides();
        setState(4);
    }

    // Copies the red channel into the green and blue channels
    static final int spreadRed(int color) {
        // Example: 0x12345678 has red 0x34. The top 16 bits are kept and the low bytes are
        // replaced, giving 0x12343434.
        int red = color >> 16 & 0xff & 0xff;
        return red | (~0xffff & color | red << 8);
    }

    private static void initLevelCaches() {
        cellData = new short[20][][];
        hudBase = new short[20][][];
        scriptState = new int[20];
        cellCounts = new short[20][];
        mapText = new String[20][];
        for (int i = 0; i < 20; i++) {
            cellData[i] = null;
            hudBase[i] = null;
            // Each entry starts one below the current frame count, so none matches the current
            // frame.
            scriptState[i] = frameCount - 1;
            cellCounts[i] = null;
            mapText[i] = null;
        }
    }

    private static void showNotice(int type, int amount) {
        // Types 0, 1 and 10 also refresh the menu. Types 2 and 3 append the amount formatted for
        // the current language. Unknown types do nothing.
        switch (type) {
            case 0:
                setControlText(9, 4, getText(89));
                refreshMenu();
                break;
            case 1:
                setControlText(9, 4, getText(90));
                refreshMenu();
                break;
            case 2:
                setControlText(9, 4, new StringBuffer().append(getText(91)).append(formatNumber(amount, languageIndex)).toString());
                break;
            case 3:
                setControlText(9, 4, new StringBuffer().append(getText(92)).append(formatNumber(amount, languageIndex)).toString());
                break;
            case 4:
                setControlText(9, 4, getText(96));
                break;
            case 5:
                setControlText(9, 4, getText(120));
                break;
            case 6:
                setControlText(9, 4, getText(143));
                break;
            case 7:
                setControlText(9, 4, getText(144));
                break;
            case 8:
                setControlText(9, 4, getText(148));
                break;
            case 9:
                setControlText(9, 4, getText(149));
                break;
            case 10:
                setControlText(9, 4, getText(107));
                refreshMenu();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first index from start up to 37 whose flags have bit 1 or 2 set, or -1. Passing
     * the previous result plus one walks all of them.
     */
    private static int findActiveCell(int start) {
        for (; start < 38; start++) {
            if ((spriteFlags[start] & 3) != 0) {
                return start;
            }
        }
        start = -1;
        return start;
    }

    private static void resetSides() {
        resetSide(0);
        resetSide(1);
    }

    // Formats a number with the thousands separator of the given language
    private static String formatNumber(int value, int language) {
        String separator = " ";
        String result;
        // Values below 1000, negatives included, are printed plain. Languages 2, 4, 6 and 10 use a
        // space only from 10000 up, and none below. Languages 11 and 14 use "." from 10000 up, and
        // none below. Languages 12 and 13 always use a space. Unlisted languages get plain digits.
        if (value >= 1000) {
            switch (language) {
                case 0:
                case 7:
                case 8:
                case 9:
                case 15:
                case 17:
                    separator = ",";
                    break;
                case 1:
                case 3:
                case 5:
                case 16:
                    separator = ".";
                    break;
                case 2:
                case 4:
                case 6:
                case 10:
                    if (value < 10000) {
                        separator = "";
                    }
                    break;
                case 11:
                case 14:
                    if (value >= 10000) {
                        separator = ".";
                        break;
                    }
                    separator = "";
                    break;
                case 12:
                case 13:
                    break;
                default:
                    return new StringBuffer().append("").append(value).toString();
            }
            // Example for 1234567 with language 0: the lowest group "567" is emitted first, then
            // ",567", then "234,567". Once rest reaches 0, the top group 1 is prefixed, giving
            // "1,234,567". For 1000, the zero group is padded to "000", giving "1,000".
            int group;
            if (value % 1000 < 0) {
                group = -(value % 1000);
            } else {
                group = value % 1000;
            }
            int rest = value / 1000;
            result = "";
            while (group != 0 || rest != 0) {
                if (group < 10) {
                    StringBuffer buffer = new StringBuffer().append("00");
                    if (group < 0) {
                        group = -group;
                    }
                    result = buffer.append(group).append(result).toString();
                } else if (group < 100) {
                    StringBuffer buffer = new StringBuffer().append("0");
                    if (group < 0) {
                        group = -group;
                    }
                    result = buffer.append(group).append(result).toString();
                } else {
                    StringBuffer buffer = new StringBuffer();
                    if (group < 0) {
                        group = -group;
                    }
                    result = buffer.append(group).append(result).toString();
                }
                group = rest % 1000;
                rest /= 1000;
                if (rest != 0) {
                    result = new StringBuffer().append(separator).append(result).toString();
                    continue;
                }
                if (group != 0) {
                    result = new StringBuffer().append(group).append(separator).append(result).toString();
                    group = 0;
                }
            }
            return result;
        }
        result = new StringBuffer().append("").append(value).toString();
        return result;
    }

    private static void updateShopPage() {
        // Control 7 is disabled on the first item and control 12 on the last. shopItem must stay
        // below shopItemCounts[shopCategory].
        if (shopItem == 0) {
            setControlEnabled(14, 7, false);
        } else {
            setControlEnabled(14, 7, true);
        }
        if (shopItem >= shopItemCounts[shopCategory] - 1) {
            setControlEnabled(14, 12, false);
        } else {
            setControlEnabled(14, 12, true);
        }
        // Only category 0 has an icon per item; the others all use the last icon.
        if (shopCategory == 0) {
            setControlFrame(14, 1, shopIcons[shopItem]);
        } else {
            setControlFrame(14, 1, shopIcons[shopIcons.length - 1]);
        }
        setControlNumber(14, 3, shopPrices[shopCategory][shopItem], -1, shopAmounts[shopCategory][shopItem]);
        setControlText(14, 4, getText(shopDescriptions[shopCategory][shopItem]));
    }

    @Override
    protected final boolean CM_isSoundOpen() {
        return super.CM_isSoundOpen();
    }

    @Override
    protected final boolean ExitGameTips() {
        return super.ExitGameTips();
    }

    @Override
    protected final int GetMoneyPointers() {
        return super.GetMoneyPointers();
    }

    @Override
    protected final int GetSensorValue() {
        return super.GetSensorValue();
    }

    @Override
    protected final boolean ScreenShot() {
        return super.ScreenShot();
    }

    @Override
    protected final boolean ShareGame() {
        return super.ShareGame();
    }

    @Override
    protected final boolean ShowMoneyAd() {
        return super.ShowMoneyAd();
    }

    @Override
    protected final boolean SpendMoneyPointers(int i) {
        return super.SpendMoneyPointers(i);
    }

    protected final void startGame() {
        // Starts only when not running, so a second call cannot launch a second loop thread.
        if (runState < 0) {
            screenWidth = Defs.screenWidth;
            screenHeight = Defs.screenHeight;
            if (Defs.countKeyPresses) {
                keyHistory = new byte[keyCount];
                keyStates = new byte[keyCount];
            }
            if (Defs.multiTouch && Defs.multiTouch) {
                touchPhase = 0;
                if (Defs.maxTouches > 1) {
                    if (touchPressedFlags == null) {
                        touchXs = new int[Defs.maxTouches];
                        touchYs = new int[Defs.maxTouches];
                        prevTouchXs = new int[Defs.maxTouches];
                        prevTouchYs = new int[Defs.maxTouches];
                        lastTouchXs = new int[Defs.maxTouches];
                        lastTouchYs = new int[Defs.maxTouches];
                        touchPhases = new int[Defs.maxTouches];
                        touchPressedFlags = new boolean[Defs.maxTouches];
                        touchReleasedFlags = new boolean[Defs.maxTouches];
                        touchDraggedFlags = new boolean[Defs.maxTouches];
                    }
                    // Touch arrays are allocated once and reused, but phases reset on each start.
                    for (int i = 0; i < Defs.maxTouches; i++) {
                        touchPhases[i] = 0;
                    }
                }
            }
            long currentTimeMillis = System.currentTimeMillis();
            // The generator is reseeded from the clock on every start.
            if (random == null) {
                random = new Random(currentTimeMillis);
            } else {
                random.setSeed(currentTimeMillis);
            }
            runState = 0;
            new Thread(this).start();
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        if (Defs.countKeyPresses) {
            byte index = keyIndex(keyCode);
            // Presses are ignored while the counter is positive, so key repeat never restarts the
            // count. A pending release is cleared, so the new press starts at 1. The cap of 126
            // keeps the byte from overflowing.
            if (keyStates != null && keyStates[index] <= 0) {
                if (keyStates[index] < 0) {
                    keyStates[index] = 0;
                }
                if (keyStates[index] < 126) {
                    keyStates[index]++;
                }
            }
        } else {
            // One bit per key index, so indices must stay below 32 to stay distinct in an int.
            int bit = 1 << keyIndex(keyCode);
            keysPressed |= bit;
            keysHeld = bit | keysHeld;
        }
    }

    protected final void releaseBuffers() {
        if (Defs.countKeyPresses) {
            keyHistory = null;
            keyStates = null;
        }
        dataBuffers = null;
        if (Defs.gcOnRelease) {
            System.gc();
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        if (Defs.countKeyPresses) {
            byte index = keyIndex(keyCode);
            if (keyStates != null && keyStates[index] > 0) {
                // Negating keeps the held count while marking the release for the next paint.
                keyStates[index] = (byte) -keyStates[index];
            }
        } else {
            int bit = 1 << keyIndex(keyCode);
            keysReleased |= bit;
            keysHeld = ~bit & keysHeld;
        }
    }

    protected final void pause() {
        // Stops the Ticker only on the first call; repeated pauses do nothing.
        if (!paused) {
            paused = true;
            Ticker.stop();
        }
    }

    protected final void resume() {
        if (paused) {
            long currentTimeMillis = System.currentTimeMillis();
            // All three time bases restart at now, so the paused time counts as neither frame time
            // nor a catch-up interval.
            frameTime = currentTimeMillis;
            lastFrameTime = currentTimeMillis;
            lastTickTime = currentTimeMillis;
            paused = false;
            showOnDisplay();
            // Forces a full clear on the next frame; run resets the flag after each repaint.
            needsClear = true;
            if (Defs.repaintOnResume && !painting) {
                repaint();
            }
            refreshTimer();
        }
    }

    protected final void showOnDisplay() {
        setFullScreenMode(true);
        // The display is switched only when this canvas is not already current.
        if (display != null && display.getCurrent() != this) {
            display.setCurrent(this);
        }
    }

    @Override
    protected final boolean ZhiFuMoneyAd(int i) {
        return super.ZhiFuMoneyAd(i);
    }

    @Override
    public final void paint(Painter target) {
        screenGraphics = target;
        if (!paused && !painting) {
            painting = true;
            if (Defs.countKeyPresses) {
                // Counter mode: a positive value is the number of frames the key has been held,
                // and a negative value marks a release not yet seen. The snapshot goes to
                // keyHistory first, then a negative entry is cleared so the release shows for
                // exactly one frame. Keys from index 18 up are negated right after counting, so
                // they read as held for one frame and released on the next.
                for (int i = 0; i < keyCount; i++) {
                    keyHistory[i] = keyStates[i];
                    if (keyStates[i] != 0) {
                        if (keyStates[i] < 0) {
                            keyStates[i] = 0;
                        } else if (keyStates[i] < 126) {
                            keyStates[i]++;
                            if (i >= 18) {
                                keyStates[i] = (byte) -keyStates[i];
                            }
                        }
                    }
                }
            } else {
                // Pressed and released bits gather between frames and are cleared once copied, so
                // each edge is seen by exactly one frame. Held bits carry over.
                framePressedKeys = keysPressed;
                frameReleasedKeys = keysReleased;
                frameHeldKeys = keysHeld;
                keysPressed = 0;
                keysReleased = 0;
            }
            if (countdown > 0) {
                // Integer.MAX_VALUE marks a countdown that never decreases. refreshTimer still
                // runs while it is positive.
                if (Defs.measureTime && countdown != Integer.MAX_VALUE) {
                    countdown -= frameDelta;
                }
                refreshTimer();
            }
            if (Defs.multiTouch) {
                if (Defs.multiTouch) {
                    // Phases age first: press (1) becomes held (4) and release (2) becomes idle
                    // (0). This frame's new events are applied after that.
                    switch (touchPhase) {
                        case 1:
                            setTouchPhase(0, 4);
                            break;
                        case 2:
                            setTouchPhase(0, 0);
                            break;
                        default:
                            break;
                    }
                    if (Defs.maxTouches > 1) {
                        for (int i = 0; i < Defs.maxTouches; i++) {
                            switch (touchPhases[i]) {
                                case 1:
                                    setTouchPhase(i, 4);
                                    break;
                                case 2:
                                    setTouchPhase(i, 0);
                                    break;
                                default:
                                    break;
                            }
                            prevTouchXs[i] = lastTouchXs[i];
                            prevTouchYs[i] = lastTouchYs[i];
                        }
                    }
                }
                if (Defs.multiTouch) {
                    // A press takes precedence over a release in the same frame. The release flag
                    // stays set and becomes phase 2 on the next paint, so a quick tap still
                    // produces both phases.
                    if (touchPressed) {
                        setTouchPhase(0, 1);
                        touchPressed = false;
                    } else if (touchReleased) {
                        setTouchPhase(0, 2);
                        touchReleased = false;
                        touchDragged = false;
                    } else if (touchDragged) {
                        setTouchPhase(0, 3);
                        touchDragged = false;
                    }
                    lastTouchX = touchX;
                    lastTouchY = touchY;
                    if (Defs.maxTouches > 1) {
                        for (int i = 0; i < Defs.maxTouches; i++) {
                            if (touchPressedFlags[i]) {
                                setTouchPhase(i, 1);
                                touchPressedFlags[i] = false;
                            } else if (touchReleasedFlags[i]) {
                                setTouchPhase(i, 2);
                                touchReleasedFlags[i] = false;
                                touchDraggedFlags[i] = false;
                            } else if (touchDraggedFlags[i]) {
                                setTouchPhase(i, 3);
                                touchDraggedFlags[i] = false;
                            }
                            lastTouchXs[i] = touchXs[i];
                            lastTouchYs[i] = touchYs[i];
                        }
                    }
                }
            }
            frameTime = System.currentTimeMillis();
            if (Defs.measureTime) {
                // Clamp the step to 0..1000 ms. A clock that moves backwards then gives no step,
                // and a long stall advances timers by at most one second.
                if ((frameDelta = (int) (frameTime - lastFrameTime)) < 0) {
                    frameDelta = 0;
                }
                if (frameDelta > 1000) {
                    frameDelta = 1000;
                }
                lastFrameTime = frameTime;
                elapsedTime += frameDelta;
            }
            frameCount++;
            try {
                if (useBackBuffer && canUseBackBuffer()) {
                    graphics = drawGraphics = backBuffer;
                } else {
                    drawGraphics = target;
                    graphics = target;
                }
                if (stateChangePending) {
                    // On a state change, the old state gets events 7 then 3, and the new state
                    // gets 0 then 6, before its counters restart from zero.
                    int nextState = pendingState;
                    if (currentState >= 0) {
                        notifyState(currentState, 7);
                        notifyState(currentState, 3);
                    }
                    // Wait until pending loading has finished
                    while (loadingCount > 0) {}
                    loadingCount = 0;
                    currentState = nextState;
                    notifyState(currentState, 0);
                    notifyState(currentState, 6);
                    stateFrameCounters[currentState][0] = 0;
                    stateChangePending = false;
                    stateFrames = 0;
                    stateTime = 0;
                }
                prevTouchFlags = touchFlags;
                // Rebuild the flags from the latest pointer event, keeping only bit 2. A press (3)
                // leaves 2, a drag (2) leaves 2, a release (4) leaves 0. So bits 1 and 4 are seen
                // for one frame only, and bit 2 stays set from press until the frame after
                // release. The callbacks OR new events back in between frames.
                touchFlags = (touchFlags = touchEvent) & ~5;
                int x = pointerX;
                int y = pointerY;
                framePointerX = x;
                framePointerY = y;
                framePressX = pressX;
                framePressY = pressY;
                frameReleaseX = releaseX;
                frameReleaseY = releaseY;
                // Pointer events are dropped while input is blocked or a dialog is open.
                if (hasTouch(1) && !isInputBlocked() && !dialogActive) {
                    handleEvent(30);
                }
                if (hasTouch(2) && !isInputBlocked() && !dialogActive) {
                    handleEvent(31);
                }
                // Time since the last press, measured at this frame rather than at release.
                // Example: press at (100,100) and release at (106,95) after 300 ms is a tap (33),
                // and the plain release (32) still follows.
                int heldTime = (int) (System.currentTimeMillis() - pressTime);
                int distX = frameReleaseX - framePressX;
                int distY = frameReleaseY - framePressY;
                // A short release close to the press point counts as a tap
                if (Math.abs(distX) < 10 && Math.abs(distY) < 10 && heldTime <= 500 && hasTouch(4) && !isInputBlocked()
                        && !dialogActive) {
                    handleEvent(33);
                }
                if (hasTouch(4) && !isInputBlocked() && !dialogActive) {
                    handleEvent(32);
                }
                // Event 1 runs before the optional clear and event 2 after it, so anything drawn
                // in event 1 is overwritten when a clear happens.
                handleEvent(1);
                stateFrames++;
                stateTime += frameDelta;
                Ticker.tick();
                if (alwaysClear || needsClear) {
                    graphics.setColor(0);
                    int width = screenWidth;
                    int height = screenHeight;
                    fillRect(graphics, 0, 0, width, height);
                }
                handleEvent(2);
                if (currentState >= 0) {
                    stateFrameCounters[currentState][0]++;
                }
                // The back buffer is copied to the screen only at the end of the frame, after
                // event 2 has drawn into it.
                if (useBackBuffer && showBackBuffer && canUseBackBuffer()) {
                    drawGraphics = target;
                    graphics = target;
                    drawImage(target, backBufferImage, 0, 0, 20, true);
                    backBufferFrames = 0;
                }
            } catch (Exception e1) {
                // Any exception ends the frame and sets runState below zero, which stops the loop
                // in run.
                runState = -1;
            }
            painting = false;
            screenGraphics = null;
        }
    }

    @Override
    protected final boolean onPaymentFailed(String s, int i) {
        // Only item 0 reacts to a failure with a dialog; other items are just cleared.
        if (purchaseItem == 0) {
            showPanel(1, false, true);
            openDialog(118, -1);
        }
        purchaseItem = -1;
        return false;
    }

    @Override
    protected final boolean showPrompt(boolean z, boolean z1, String s) {
        return super.showPrompt(z, z1, s);
    }

    @Override
    protected final boolean onPaymentSucceeded(String s) {
        switch (purchaseItem) {
            case 0:
                progress[7] |= 1;
                break;
            case 1:
            case 2:
            case 3:
                // Items 1 to 3 set bits 0 to 2 of progress[27] and uncheck controls 18 to 20.
                progress[27] |= 1 << purchaseItem - 1;
                setControlChecked(4, purchaseItem + 18 - 1, false);
                break;
            case 4:
            case 5:
            case 6:
                // Shift binds looser than arithmetic, so items 4 to 6 set bits 1 to 3 of
                // progress[8]. Example: item 5 sets 4.
                progress[8] |= 1 << purchaseItem - 4 + 1;
                progress[gameMode + 9] = 0;
                refreshModeState();
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                // Items 7 to 10 map to rewardAmounts[0] to [3].
                giveReward(2, rewardAmounts[purchaseItem - 7]);
                break;
            default:
                break;
        }
        // Progress is saved for every success, and purchaseItem returns to -1, so a repeated
        // callback falls through to default.
        saveProgress();
        purchaseItem = -1;
        return true;
    }

    @Override
    public final void run() {
        try {
            showOnDisplay();
            painting = false;
            // While paused, the loop only idles; repaint and frame pacing resume once paused
            // clears.
            while (runState >= 0) {
                if (!paused) {
                    repaint();
                    if (Defs.flushRepaints) {
                        serviceRepaints();
                    }
                    needsClear = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Pull lastTickTime back if the clock went backwards, so the elapsed time
                    // below is never negative.
                    lastTickTime = Math.min(lastTickTime, currentTimeMillis);
                    // sleepOverride -1 turns this path off, 0 only yields, and a positive value is
                    // a fixed sleep regardless of frame time.
                    if (Defs.customSleep && sleepOverride >= 0) {
                        if (sleepOverride == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepOverride);
                        }
                    } else if (Defs.useSleep) {
                        // Sleep for the rest of the frame, but at least 1 ms. Example: 30 fps
                        // gives a 33 ms interval, so a 10 ms frame sleeps 23 ms and a 40 ms frame
                        // sleeps 1 ms.
                        Thread.sleep(Math.max(1L, frameInterval - (currentTimeMillis - lastTickTime)));
                    } else {
                        while (currentTimeMillis - lastTickTime < frameInterval) {
                            Thread.yield();
                            currentTimeMillis = System.currentTimeMillis();
                            lastTickTime = Math.min(lastTickTime, currentTimeMillis);
                        }
                    }
                    lastTickTime = System.currentTimeMillis();
                    continue;
                }
                lastTickTime = Math.min(lastTickTime, System.currentTimeMillis());
                if (Defs.useSleep) {
                    Thread.sleep(Defs.idleMs);
                    continue;
                }
                Thread.yield();
            }
        } catch (Exception e1) {
            runState = -1;
        }
        // Runs only after the loop ends, whether normally or through an exception.
        releaseBuffers();
        appDescriptor.release();
    }

    @Override
    public final void onPause() {
        pause();
        handleEvent(5);
    }

    @Override
    public final void pointerPressed(int x, int y) {
        // pointerIndex selects the slot. Only pointer 0 mirrors into the single-touch fields.
        int pointer = pointerIndex;
        if (Defs.multiTouch) {
            if (Defs.maxTouches > 1) {
                if (pointer == 0) {
                    touchX = x;
                    touchY = y;
                }
                touchXs[pointer] = x;
                touchYs[pointer] = y;
                touchPressedFlags[pointer] = true;
                if (pointer == 0) {
                    touchPressed = true;
                }
            } else {
                touchX = x;
                touchY = y;
                touchPressed = true;
            }
        }
        pressTime = System.currentTimeMillis();
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        moveX = x;
        moveY = y;
        touchEvent = 3;
        touchFlags |= touchEvent;
    }

    @Override
    public final void onResume() {
        resume();
        handleEvent(4);
    }

    @Override
    public final void pointerDragged(int x, int y) {
        int pointer = pointerIndex;
        if (Defs.multiTouch) {
            if (Defs.maxTouches > 1) {
                if (pointer == 0) {
                    touchX = x;
                    touchY = y;
                }
                touchXs[pointer] = x;
                touchYs[pointer] = y;
                touchDraggedFlags[pointer] = true;
                if (pointer == 0) {
                    touchDragged = true;
                }
            } else {
                touchX = x;
                touchY = y;
                touchDragged = true;
            }
        }
        // The delta is taken before pointerX moves, so it is the movement since the previous
        // pointer event.
        deltaX = x - pointerX;
        deltaY = y - pointerY;
        pointerX = x;
        pointerY = y;
        moveX = x;
        moveY = y;
        touchEvent = 2;
        touchFlags |= touchEvent;
    }

    @Override
    public final void pointerReleased(int x, int y) {
        int pointer = pointerIndex;
        if (Defs.multiTouch) {
            if (Defs.maxTouches > 1) {
                if (pointer == 0) {
                    touchX = x;
                    touchY = y;
                }
                touchXs[pointer] = x;
                touchYs[pointer] = y;
                touchReleasedFlags[pointer] = true;
                if (pointer == 0) {
                    touchReleased = true;
                }
            } else {
                touchX = x;
                touchY = y;
                touchReleased = true;
            }
        }
        deltaX = x - pointerX;
        deltaY = y - pointerY;
        pointerX = x;
        pointerY = y;
        releaseX = x;
        releaseY = y;
        touchEvent = 4;
        touchFlags |= touchEvent;
    }

    @Override
    public final void sizeChanged(int width, int height) {
        screenWidth = width;
        screenHeight = height;
    }
}
