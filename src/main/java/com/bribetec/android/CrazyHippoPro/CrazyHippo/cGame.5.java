package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public final class cGame extends GameBase implements GameListener, CommandHandler, Runnable {
    private static int scrollOffset;
    private static int scrollTarget;
    private static int listCount;
    private static int listTop;
    private static int pageCount;
    private static int pageIndex;
    private static int highlightIndex;
    private static int effectTimer;
    private static int effectFrame;
    private static int popupTimer;
    private static int popupState;
    private static int popupFrame;
    private static int shopTimer;
    private static int shopFrame;
    private static int rewardTimer;
    private static int hintTimer;
    private static int hintFrame;
    static int difficulty;
    public static cGame instance;
    private static int fontId;
    private static int textTimer;
    /**
     * Set on entering screens 7, 11, 13, 16, 18 and 19. While set, screen 2 skips its per-update
     * work.
     */
    private static boolean inTransition;
    private static int[] sceneValues;
    public static Display2 appRoot;
    private static int tutorialStep;
    private static AppDescriptor appDescriptor;
    private static int blinkTarget;
    private static boolean blinking;
    private static boolean bonusActive;
    private static int bonusTicks;
    private static int blinkToggle;
    public static int costValue;
    public static int currentSlot;
    static int frameDelta;
    static int stageCounter;
    static int roundCounter;
    static int activeSlot;
    static int runState;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    /**
     * The width is copied once at class initialisation. Later changes to GameSettings2.screenWidth
     * are not seen.
     */
    static int screenWidth = GameSettings2.screenWidth;
    // a quarter of the full-circle angle unit
    static final int quarterTurn = cGame.fullTurn * 90 / 360;
    static int tickCount = 0;
    public static int counter2;
    private static int bonusScore;
    private static int[] bonusValues;
    private static short[][][] hudBase;
    private static int messageTimer;
    private static int messageIndex;
    private static int messageCount;
    /**
     * Index 0 pairs with sound channel 0. Effect flags show each toggle inverted.
     */
    private static boolean[] controlToggles;
    static boolean[] activeFlags;
    /**
     * Per-panel state: 0 on open, 1 on event 6, 2 on event 7.
     */
    private static int[] cmdStates;
    private static int[][] activePositions;
    private static Widget currentWidget;
    private static int[] maxCostPerSlot;
    /**
     * Indices used here: 0 is the current column, 2 is compared with prices, 8 is the unlock
     * bitmask per column, 9 to 12 hold progress per column, 17 is compared with maxCostPerSlot, 19
     * is the page 1 ownership bitmask, 22 is charged per level start, 23 blocks item 6, and 26 is
     * the tutorial phase.
     */
    static int[] playerStats;
    static int activeCharacter;
    /**
     * bestScores[character][0] tracks playerStats[5] and [1] tracks playerStats[3].
     */
    private static int[][] bestScores;
    /**
     * Indexed by playerStats[0] and used as a divisor, so entries must be nonzero.
     */
    private static int[] costTable;
    private static int attackPower;
    private static int cardIndex;
    private static int cardPage;
    /**
     * Columns 0 to 3 have unlock bits and 4 is the special column. cursorRow is -1 when no row is
     * pending.
     */
    private static int cursorColumn;
    private static int cursorRow;
    private static boolean pendingCommit;
    static boolean paused;
    private static int menuPage;
    /**
     * Indexed [page][item]. Entries are compared with playerStats[2] and charged through
     * consumeCounter(2, ...).
     */
    private static int[][] pageTexts;
    private static int selectedItem;
    private static int[] iconIndex;
    private static int[] textKeys;
    private static boolean activeFlag;
    private static int achievementCount;
    private static int delayTimer;
    private static boolean autoSave;
    /**
     * 0 returns, 1 and 3 move to the next column, and 2 skips ahead two slots.
     */
    private static int nextStage;
    private static int menuChoice;
    /**
     * Indexed by counter2 for the final anchor position. Screen 11 pairs it with slideYs and
     * screen 18 with bannerY.
     */
    private static int[] bannerX;
    private static int[] slideYs;
    private static int[] bannerY;
    private static boolean autoPlay;
    private static int stepX;
    private static int stepY;
    /**
     * [0] holds the scene index, and [1] and [2] a position slid by stepX and stepY.
     */
    private static int[] anchors;
    private static int fadeAlpha;

    // Routes a screen's lifecycle and command events to the matching game actions.
    private static void handleEvent(int screen, int event, int arg) {
        // Each screen drives one panel index. Event 0 sets it up, event 1 advances it, events 2
        // and 3 paint, event 4 carries a command id in arg, and events 6 and 7 set the panel's
        // state to 1 and 2. The screen-to-panel pairs are 2→11, 4→16, 5→14, 6→13, 7→9, 8→5, 9→4,
        // 10→6, 11→7, 12→12, 13→1, 14→0, 15→15, 16→2, 17→3, 18→8 and 19→10. Screens 17 and 19
        // store this state through setSlotByte instead of cmdStates. The "dispatch" label lets a
        // command branch leave the whole routine and skip the shared tail below it.
        dispatch: switch (screen) {
            case 2:
                switch (event) {
                    case 0:
                        enterLevelScreen();
                        break;
                    case 1:
                        // While a transition is running, this screen's animations, delay countdown
                        // and timer interpolation are frozen. The labels below still refresh.
                        if (!inTransition) {
                            updateAnimations(2);
                            // delayTimer counts down by frameDelta and may go negative. Once it is
                            // at or below 0, flags 15 and 16 are cleared on every update.
                            if (delayTimer <= 0) {
                                setSpriteFlag(2, 15, false);
                                setEffectFlag(2, 16, false);
                            } else {
                                delayTimer -= frameDelta;
                            }
                            if (Display2.activeTimer != -1) {
                                // This interpolates from the base hudBase[2][8][3] by
                                // hudBase[2][8][6] as the active timer elapses. For a base of 10,
                                // a span of 40, a length of 100 and 25 left: 10 + 75 * 40 / 100 =
                                // 40. The active timer's length must be nonzero.
                                costValue = (costValue = hudBase[2][8][3]) + (Display2.timerLengths[Display2.activeTimer] - Display2.timerLeft[Display2.activeTimer]) * hudBase[2][8][6] / Display2.timerLengths[Display2.activeTimer];
                                setCellValue(2, 8, 3, costValue);
                            }
                        }
                        // Integer division shows whole thousands, so 2999 displays as 2.
                        setSlotName(2, 26, formatNumber(attackPower / 1000, fontId));
                        setSlotName(2, 0, formatNumber(playerStats[2], fontId));
                        setSlotName(2, 2, formatNumber(playerStats[3], fontId));
                        // This scales by the ratio playerStats[1] / costTable[column] while
                        // keeping fraction bits. Shifts bind looser than * and /, so it evaluates
                        // as ((v << s) * stat / table) >> s. With s = 8, v = 100, stat 3 and table
                        // 4: 25600 * 3 / 4 = 19200, and 19200 >> 8 = 75. costTable entries must be
                        // nonzero. A large v or stat can overflow int before the division.
                        costValue = (hudBase[2][10][5] << GameSettings2.fixedShift) * playerStats[1] / costTable[playerStats[0]] >> GameSettings2.fixedShift;
                        setCellValue(2, 10, 5, costValue);
                        if (isSlotActive(19) && !hasActiveBelow(11, false)) {
                            resetSlot(1, true, true);
                            resetSlotState(19);
                        }
                        if (isActive(2, 17) && isPendingFlag(2, 17)) {
                            setEffectFlag(2, 17, false);
                            appRoot.setState(2);
                            appRoot.effectSprite.setAnimation(0, 1, true);
                            GameSettings sprite = appRoot.effectSprite;
                            int posX = appRoot.centerX;
                            int posY = appRoot.centerY;
                            sprite.x = posX;
                            sprite.y = posY;
                            activeFlag = true;
                        }
                        // While entry 18 is active, the break skips the queue below. Queued
                        // achievements are therefore shown one at a time, and achievementCount
                        // never drops below 0.
                        if (isActive(2, 18)) {
                            if (isPendingFlag(2, 18)) {
                                setEffectFlag(2, 18, false);
                            }
                            break;
                        }
                        // Each queued achievement restarts entry 18 and plays its sound once.
                        if (achievementCount > 0) {
                            achievementCount--;
                            resetEntry(2, 18);
                            setEffectFlag(2, 18, true);
                            playSoundEffect(1, 10, false);
                        }
                        break;
                    case 4:
                        // Commands are ignored while activeFlags[3] or autoPlay is set.
                        if (!activeFlags[3] && !autoPlay) {
                            switch (arg) {
                                case 14:
                                    resetSlot(1, true, true);
                                    break;
                                case 24:
                                    autoSave = false;
                                    updateTimer(true, true);
                                    break;
                                case 25:
                                    playSoundEffect(1, 14, false);
                                    // Sharing happens only if the screenshot call returns true.
                                    if (cGame.instance.ScreenShot()) {
                                        cGame.instance.ShareGame();
                                    }
                                    break;
                            }
                        }
                        break;
                    case 6:
                        cmdStates[11] = 1;
                        break;
                    case 7:
                        activeFlag = false;
                        cmdStates[11] = 2;
                        resetSlot(11, false, false);
                        break;
                }
                break;
            case 4:
                switch (event) {
                    case 0:
                        initMenu();
                        break;
                    case 1:
                        updateAnimations(4);
                        setSlotName(4, 16, formatNumber(playerStats[22], fontId));
                        if (isSlotActive(19) && !hasActiveBelow(16, false)) {
                            runState = -1;
                            resetSlotState(19);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 5:
                                activeCharacter = -1;
                                resetSlot(14, true, true);
                                break;
                            case 6:
                                activeCharacter = 0;
                                // A locked choice shows dialog activeCharacter + 1. It leaves
                                // before the cursor is set, so panel 5 does not open.
                                if (!isModeUnlocked()) {
                                    menuChoice = 1;
                                    showDialog(1);
                                    break;
                                }
                                // Column 4 lies outside the range 0 to 3 that has unlock bits.
                                // Level start forces row 0 for it and skips gates.
                                cursorColumn = 4;
                                cursorRow = 0;
                                resetSlot(5, true, true);
                                break;
                            case 7:
                                activeCharacter = 1;
                                if (!isModeUnlocked()) {
                                    menuChoice = 2;
                                    showDialog(2);
                                    break;
                                }
                                cursorColumn = 4;
                                cursorRow = 0;
                                resetSlot(5, true, true);
                                break;
                            case 8:
                                activeCharacter = 2;
                                if (!isModeUnlocked()) {
                                    menuChoice = 3;
                                    showDialog(3);
                                    break;
                                }
                                cursorColumn = 4;
                                cursorRow = 0;
                                resetSlot(5, true, true);
                                break;
                            case 9:
                                resetSlot(5, true, true);
                                break;
                            case 10:
                                resetSlot(15, true, true);
                                break;
                            case 11:
                                // Turning on starts sound channel 0 and turning off stops it. The
                                // effect flag shows the inverse of the toggle.
                                if (!controlToggles[0]) {
                                    controlToggles[0] = !controlToggles[0];
                                    playSoundEffect(0, 7, true);
                                } else {
                                    stopSound(0);
                                    controlToggles[0] = !controlToggles[0];
                                }
                                setEffectFlag(4, 14, !controlToggles[0]);
                                break;
                            case 12:
                                controlToggles[1] = !controlToggles[1];
                                setEffectFlag(4, 15, !controlToggles[1]);
                                break;
                            case 13:
                                resetSlot(0, true, true);
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[16] = 1;
                        break;
                    case 7:
                        cmdStates[16] = 2;
                        resetSlot(16, false, false);
                        setPanelVisible(16, false);
                        break;
                }
                break;
            case 5:
                switch (event) {
                    case 0:
                        cmdStates[14] = 0;
                        resetPanel(14);
                        setPanelVisible(14, true);
                        cursorColumn = 0;
                        refreshWorldSelect();
                        setSlotName(5, 12, formatNumber(playerStats[17], fontId));
                        break;
                    case 1:
                        updateAnimations(5);
                        if (isSlotActive(19) && !hasActiveBelow(14, false)) {
                            resetSlot(14, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 2:
                                cursorColumn--;
                                refreshWorldSelect();
                                break;
                            case 3:
                                cursorColumn++;
                                refreshWorldSelect();
                                break;
                            case 4:
                                // This sets the column's unlock bit (column 2 gives |= 4) and
                                // resets its progress, which lives at playerStats[9 + column].
                                playerStats[8] |= 1 << cursorColumn;
                                playerStats[cursorColumn + 9] = 0;
                                refreshWorldSelect();
                                saveSystemRecord();
                                break;
                            case 5:
                                resetSlot(14, false, true);
                                break;
                            case 7:
                                if (cursorColumn < 4) {
                                    // While bit 0 of playerStats[7] is clear, only column 0 can be
                                    // entered. Any other column shows status text 10 instead.
                                    if ((playerStats[7] & 1) == 0 && cursorColumn != 0) {
                                        resetSlot(4, true, true);
                                        showStatusText(10, 0);
                                    } else if ((playerStats[8] & 1 << cursorColumn) == 0) {
                                        // playerStats[17] is only compared with the threshold
                                        // here, never reduced. The dialog id is column + 3, so
                                        // column 1 opens dialog 4. The same id is kept in
                                        // menuChoice.
                                        if (playerStats[17] < maxCostPerSlot[cursorColumn]) {
                                            showDialog(menuChoice = cursorColumn + 4 - 1);
                                        } else {
                                            playerStats[8] |= 1 << cursorColumn;
                                            playerStats[cursorColumn + 9] = 0;
                                            refreshWorldSelect();
                                            saveSystemRecord();
                                        }
                                    } else {
                                        playerStats[0] = cursorColumn;
                                        resetSlot(13, true, true);
                                    }
                                }
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[14] = 1;
                        break;
                    case 7:
                        cmdStates[14] = 2;
                        resetSlot(14, false, false);
                        setPanelVisible(14, false);
                        break;
                }
                break;
            case 6:
                switch (event) {
                    case 0:
                        initLevelSelect();
                        break;
                    case 1:
                        if (isSlotActive(19) && !hasActiveBelow(13, false)) {
                            resetSlot(13, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 3:
                        paintLevelSelect();
                        break;
                    case 4:
                        switch (arg) {
                            case 3:
                            case 4:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            case 14:
                                // Args 3 to 14 map to rows 0 to 11. A row opens only if the
                                // current column's bit is set in playerStats[8] and the row is no
                                // higher than that column's stored progress. A progress of 4
                                // allows args 3 to 7.
                                if ((playerStats[8] & 1 << playerStats[0]) != 0 && arg - 3 <= playerStats[playerStats[0] + 9]) {
                                    if (arg == 8 || arg == 14) {
                                        // Rows 5 and 11 (args 8 and 14) are gated. The gate index
                                        // for row r is (column * 12 + r + 1) / 6 - 1, so each
                                        // column has two gates: column 1 gives (12 + 6) / 6 - 1 =
                                        // 2 for row 5 and (12 + 12) / 6 - 1 = 3 for row 11. The
                                        // same formula is used when a level starts and when the
                                        // game advances to the next row, so all three places must
                                        // change together.
                                        if (getRemainingTime((playerStats[0] * 12 + arg - 2) / 6 - 1) == 0) {
                                            cursorRow = arg - 3;
                                            resetSlot(5, true, true);
                                        } else {
                                            resetSlot(4, true, true);
                                            showStatusText(5, 0);
                                        }
                                    } else {
                                        cursorRow = arg - 3;
                                        resetSlot(5, true, true);
                                    }
                                }
                                break;
                            case 15:
                                resetSlot(13, false, true);
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[13] = 1;
                        break;
                    case 7:
                        cmdStates[13] = 2;
                        resetSlot(13, false, false);
                        setPanelVisible(13, false);
                        break;
                }
                break;
            case 7:
                switch (event) {
                    case 0:
                        inTransition = true;
                        pendingCommit = false;
                        cmdStates[9] = 0;
                        resetPanel(9);
                        setPanelVisible(9, true);
                        initTutorialScreen();
                        break;
                    case 1:
                        updateAnimations(7);
                        switch (playerStats[26]) {
                            case 0:
                            case 1:
                            case 2:
                                if (isPendingFlag(7, 0) && isPendingFlag(7, 2)) {
                                    switch (getSpriteFlags(7, 0)) {
                                        case 2:
                                        case 4:
                                            setEffectFlag(7, 1, true);
                                            setSpriteFlag(7, 4, true);
                                            setSpriteFlag(7, 3, true);
                                            pendingCommit = true;
                                            break;
                                        case 3:
                                        case 5:
                                            resetSlot(9, false, true);
                                            break;
                                    }
                                    // The commit waits for input 4 after the sprite flags reach 2
                                    // or 4. pendingCommit is cleared only when this screen is
                                    // entered.
                                    if (pendingCommit && hasInput(4)) {
                                        // Phase 0 writes cell state 3 and later phases write 5.
                                        // The phase advance is saved immediately.
                                        setCellState(7, 0, -2, playerStats[26] == 0 ? 3 : 5);
                                        setCellState(7, 2, -2, 11);
                                        resetEntry(7, 0);
                                        resetEntry(7, 2);
                                        setEffectFlag(7, 1, false);
                                        setSpriteFlag(7, 4, false);
                                        setSpriteFlag(7, 3, false);
                                        playerStats[26]++;
                                        saveSystemRecord();
                                    }
                                }
                                break;
                            case 3:
                                // With slots 0 to 11, this is true only for column 0, slot 2.
                                if (playerStats[0] * 12 + cGame.currentSlot == 2) {
                                    if (isPendingFlag(7, 0) && isPendingFlag(7, 2)) {
                                        resetSlot(9, false, true);
                                    }
                                } else if (isPendingFlag(7, 5)) {
                                    switch (getSpriteFlags(7, 5)) {
                                        case 12:
                                            setSpriteFlag(7, 6, true);
                                            setSpriteFlag(7, 7, true);
                                            pendingCommit = true;
                                            break;
                                        case 13:
                                            resetSlot(9, false, true);
                                            break;
                                    }
                                    if (pendingCommit && hasInput(4)) {
                                        setCellState(7, 5, -2, 13);
                                        resetEntry(7, 5);
                                        setSpriteFlag(7, 6, false);
                                        setSpriteFlag(7, 7, false);
                                    }
                                }
                                break;
                        }
                        if (isSlotActive(19) && !hasActiveBelow(9, false)) {
                            resetSlot(9, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 2:
                        drawFrame();
                        break;
                    case 6:
                        cmdStates[9] = 1;
                        break;
                    case 7:
                        // inTransition stays set while hasActiveBefore reports another panel. Only
                        // the last panel to close clears it.
                        if (!hasActiveBefore(9, true)) {
                            inTransition = false;
                        }
                        cmdStates[9] = 2;
                        resetSlot(9, false, false);
                        setPanelVisible(9, false);
                        break;
                }
                break;
            case 8:
                switch (event) {
                    case 0:
                        initShopScreen();
                        break;
                    case 1:
                        updateShopScreen();
                        break;
                    case 4:
                        switch (arg) {
                            case 1:
                                setPage(0);
                                refreshShopItems();
                                refreshShopLayout();
                                updateGridFlags(true);
                                highlightFirstItem();
                                break;
                            case 2:
                                setPage(1);
                                refreshShopItems();
                                refreshShopLayout();
                                updateGridFlags(false);
                                break;
                            case 3:
                                setPage(2);
                                refreshShopItems();
                                refreshShopLayout();
                                updateGridFlags(false);
                                break;
                            case 4:
                                resetSlot(5, false, true);
                                cursorRow = -1;
                                if (activeFlags[13]) {
                                    resetSlot(13, false, true);
                                    resetSlot(13, true, true);
                                }
                                break;
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                switch (menuPage) {
                                    default:
                                        break;
                                    case 0:
                                        // Item 6 is refused while playerStats[23] is nonzero.
                                        // Buying items 4 to 6 sets that stat.
                                        if (arg == 23 && playerStats[23] != 0) {
                                            break;
                                        }
                                        if (pageTexts[menuPage][arg - 17] > playerStats[2]) {
                                            resetSlot(4, true, true);
                                            showStatusText(8, 0);
                                            break;
                                        }
                                        selectedItem = arg - 17;
                                        resetSlot(4, true, true);
                                        showStatusText(2, pageTexts[menuPage][arg - 17]);
                                        break;
                                    case 1:
                                        // Page 1 items are one-time purchases tracked as bits in
                                        // playerStats[19]. An owned item does nothing when tapped.
                                        if ((playerStats[19] & 1 << arg - 17) == 0) {
                                            if (pageTexts[menuPage][arg - 17] > playerStats[2]) {
                                                resetSlot(4, true, true);
                                                showStatusText(9, 0);
                                            } else {
                                                selectedItem = arg - 17;
                                                resetSlot(4, true, true);
                                                showStatusText(2, pageTexts[menuPage][arg - 17]);
                                            }
                                        }
                                        break;
                                    case 2:
                                        // Page 2 has no price check and uses status text 3.
                                        selectedItem = arg - 17;
                                        resetSlot(4, true, true);
                                        showStatusText(3, pageTexts[menuPage][arg - 17]);
                                        break;
                                }
                                break;
                            case 73:
                                {
                                    // Only rows 5 and 11 ((row + 1) % 6 == 0) stamp their gate
                                    // when started. Column 4 has no gates and always starts at row
                                    // 0.
                                    if (cursorColumn != 4 && (cursorRow + 1) % 6 == 0) {
                                        recordTimestamp((cursorColumn * 12 + cursorRow + 1) / 6 - 1);
                                    }
                                    resetSlot(5, false, true);
                                    endRound();
                                    if (cursorColumn == 4) {
                                        cursorRow = 0;
                                    }
                                    startLevel(cursorColumn, cursorRow, false);
                                    cursorRow = -1;
                                    // Counter 22 is charged only for characters 0 to 2. The -1 set
                                    // by command 5 plays without it.
                                    if (activeCharacter == 0 || activeCharacter == 1 || activeCharacter == 2) {
                                        consumeCounter(22, 1);
                                        saveSystemRecord();
                                    }
                                    break;
                                }
                        }
                        break;
                    case 6:
                        cmdStates[5] = 1;
                        break;
                    case 7:
                        cmdStates[5] = 2;
                        resetSlot(5, false, false);
                        setPanelVisible(5, false);
                        break;
                }
                break;
            case 9:
                switch (event) {
                    case 0:
                        cmdStates[4] = 0;
                        resetPanel(4);
                        setPanelVisible(4, true);
                        break;
                    case 1:
                        if (isSlotActive(19) && !hasActiveBelow(4, false)) {
                            resetSlot(4, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 2:
                        if (!hasActiveBefore(4, false)) {
                            drawFrame();
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 1:
                                break;
                            case 2:
                                // The == operator compares references, not contents. A branch
                                // matches only if the name in slot (9, 4) is the same String
                                // object that getString returned.
                                if (getNameString(9, 4) == getString(96) || getNameString(9, 4) == getString(120) || getNameString(9, 4) == getString(143)) {
                                    resetSlot(4, false, true);
                                    resetSlot(5, true, true);
                                    break dispatch;
                                } else if (getNameString(9, 4) == getString(148)) {
                                    menuChoice = 7;
                                    showDialog(7);
                                } else if (getNameString(9, 4) == getString(149)) {
                                    menuChoice = 9;
                                    showDialog(9);
                                } else if (menuPage == 2) {
                                    showDialog(menuChoice = selectedItem + 7);
                                } else if (!consumeCounter(2, pageTexts[menuPage][selectedItem])) {
                                    switch (menuPage) {
                                        case 0:
                                            switch (selectedItem) {
                                                // Items 4 to 6 all add to stat 23. Items 0 and 1
                                                // fall to the default and add to stats 20 and 21.
                                                case 2:
                                                    grantSpecialItem();
                                                    break;
                                                case 3:
                                                    resetSlot(3, true, true);
                                                    break;
                                                case 4:
                                                case 5:
                                                case 6:
                                                    addToStat(23, 1);
                                                    setEffectFlag(8, 59, true);
                                                    break;
                                                default:
                                                    addToStat(selectedItem + 20, 1);
                                                    break;
                                            }
                                            break;
                                        case 1:
                                            playerStats[19] |= 1 << selectedItem;
                                            refreshShopItems();
                                            break;
                                    }
                                    saveSystemRecord();
                                }
                                resetSlot(4, false, true);
                                break dispatch;
                            case 3:
                                resetSlot(4, false, true);
                                break dispatch;
                            default:
                                break dispatch;
                        }
                        // This line runs only for arg 1. Every other arg leaves through "break
                        // dispatch", and the branches that close panel 4 do so themselves first.
                        resetSlot(4, false, true);
                        break;
                    case 6:
                        cmdStates[4] = 1;
                        break;
                    case 7:
                        cmdStates[4] = 2;
                        resetSlot(4, false, false);
                        setPanelVisible(4, false);
                        break;
                }
                break;
            case 10:
                switch (event) {
                    case 0:
                        initLevelEndScreen();
                        break;
                    case 1:
                        updateLevelEndScreen();
                        break;
                    case 3:
                        {
                            runTileAction(2, 27, 0, 0, true);
                            paintResultBackground();
                            paintResultText();
                            runTileAction(10, 18, 0, 0, false);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 10:
                                resetSlot(6, false, true);
                                enterStage(118, -1);
                                break;
                            case 11:
                                resetSlot(6, false, true);
                                startLevel(playerStats[0], cGame.currentSlot, true);
                                break;
                            case 12:
                                resetSlot(12, false, false);
                                if (cGame.currentSlot + 1 < 12) {
                                    if ((cGame.currentSlot + 2) % 6 == 0) {
                                        // When the next row is 5 or 11, it is entered directly
                                        // only if its gate has no remaining time, and the gate is
                                        // stamped at that moment. Otherwise panel 2 opens with
                                        // nextStage 2 for row 5 and 3 for row 11. For currentSlot
                                        // 4 in column 1 the index is (12 + 6) / 6 - 1 = 2.
                                        int index = (playerStats[0] * 12 + cGame.currentSlot + 2) / 6 - 1;
                                        if (getRemainingTime(index) == 0) {
                                            recordTimestamp(index);
                                            resetSlot(6, false, true);
                                            startLevel(playerStats[0], cGame.currentSlot + 1, true);
                                        } else {
                                            nextStage = (cGame.currentSlot + 2) / 6 != 1 ? 3 : 2;
                                            resetSlot(2, true, true);
                                        }
                                    } else {
                                        resetSlot(6, false, true);
                                        startLevel(playerStats[0], cGame.currentSlot + 1, true);
                                    }
                                } else if (cGame.currentSlot + 1 == 12 && playerStats[0] + 1 < 4) {
                                    if ((playerStats[8] & 1 << playerStats[0] + 1) != 0 && playerStats[playerStats[0] + 9 + 1] >= 0) {
                                        nextStage = 1;
                                        resetSlot(2, true, true);
                                    } else {
                                        nextStage = 0;
                                        resetSlot(2, true, true);
                                    }
                                }
                                break;
                            case 19:
                                resetSlot(5, true, true);
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[6] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(6, true)) {
                            inTransition = false;
                        }
                        cmdStates[6] = 2;
                        resetSlot(6, false, false);
                        setPanelVisible(6, false);
                        break;
                }
                break;
            case 11:
                switch (event) {
                    case 0:
                        inTransition = true;
                        endRound();
                        cmdStates[7] = 0;
                        resetPanel(7);
                        setPanelVisible(7, true);
                        setSlotName(11, 12, formatNumber(playerStats[5], fontId));
                        setSlotName(11, 16, formatNumber(bestScores[activeCharacter][0], fontId));
                        setSlotName(11, 10, formatNumber(playerStats[3], fontId));
                        setSlotName(11, 14, formatNumber(bestScores[activeCharacter][1], fontId));
                        // The labels above show the previous bests. The bests are raised only
                        // after they are drawn, so the screen shows the old record next to the new
                        // score.
                        if (bestScores[activeCharacter][0] < playerStats[5]) {
                            bestScores[activeCharacter][0] = playerStats[5];
                        }
                        if (bestScores[activeCharacter][1] < playerStats[3]) {
                            bestScores[activeCharacter][1] = playerStats[3];
                        }
                        setCellFlag(11, 8, playerStats[23] != 0);
                        setTableShort(11, 2, activeCharacter + 144);
                        fadeAlpha = 255;
                        setEffectFlag(11, 19, false);
                        anchors[0] = appRoot.scene.getIndex();
                        setSlotName(11, 21, formatNumber(playerStats[22], fontId));
                        setCellFlag(11, 9, playerStats[22] > 0);
                        setCellFlag(11, 8, true);
                        setEffectFlag(11, 22, false);
                        setEffectFlag(11, 20, false);
                        setSpriteFlag(11, 21, false);
                        break;
                    case 1:
                        updateAnimations(11);
                        if (isPendingFlag(11, 18)) {
                            setEffectFlag(11, 18, false);
                        }
                        if (fadeAlpha > 0) {
                            // fadeAlpha starts at 255 and drops by 10 each update. For 11 updates
                            // (down to 145) the anchors slide by stepX and stepY. On the 12th
                            // update it equals exactly 135, and the anchors snap to their final
                            // slot. That exact match holds only for a start of 255 and a step of
                            // 10; changing either means the snap and effect 19 never fire. The
                            // value reaches -5 on the 26th update and is clamped to 0.
                            if ((fadeAlpha -= 10) > 135) {
                                anchors[1] -= stepX;
                                anchors[2] -= stepY;
                            } else if (fadeAlpha == 135) {
                                anchors[1] = bannerX[cGame.counter2];
                                anchors[2] = slideYs[cGame.counter2];
                                resetEntry(11, 19);
                                setEffectFlag(11, 19, true);
                            }
                            if (fadeAlpha < 0) {
                                fadeAlpha = 0;
                            }
                            setCellValue(2, 27, 7, fadeAlpha);
                        }
                        break;
                    case 3:
                        {
                            runTileAction(2, 27, 0, 0, true);
                            paintResultBackground();
                            paintResultText();
                            runTileAction(11, 19, 0, 0, false);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 7:
                                resetSlot(7, false, true);
                                enterStage(118, -1);
                                break;
                            case 8:
                                if (cGame.instance.ScreenShot()) {
                                    cGame.instance.ShareGame();
                                }
                                break;
                            case 9:
                                {
                                    consumeCounter(22, 1);
                                    saveSystemRecord();
                                    resetSlot(7, false, true);
                                    if (cursorColumn == 4) {
                                        cursorRow = 0;
                                    }
                                    startLevel(cursorColumn, cursorRow, true);
                                    cursorRow = -1;
                                    break;
                                }
                        }
                        break;
                    case 6:
                        cmdStates[7] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(7, true)) {
                            inTransition = false;
                        }
                        cmdStates[7] = 2;
                        resetSlot(7, false, false);
                        setPanelVisible(7, false);
                        break;
                }
                break;
            case 12:
                switch (event) {
                    case 0:
                        initLoadingScreen();
                        break;
                    case 1:
                        updateLoadingScreen();
                        break;
                    case 6:
                        cmdStates[12] = 1;
                        break;
                    case 7:
                        // Closing this screen clears one position entry instead of setting
                        // cmdStates[12] to 2.
                        activePositions[12][2] = 0;
                        break;
                }
                break;
            case 13:
                switch (event) {
                    case 0:
                        inTransition = true;
                        // Channel 0 is paused only when its toggle is on. Channel 1 is always
                        // stopped.
                        if (controlToggles[0]) {
                            GameSettings.pauseMusic(0);
                        }
                        stopSound(1);
                        cmdStates[1] = 0;
                        resetPanel(1);
                        setPanelVisible(1, true);
                        // Flag 9 is off only when activeCharacter is -1 and difficulty is 8.
                        // Restart (command 2) is allowed only while it is off.
                        setEffectFlag(13, 9, activeCharacter != -1 || difficulty != 8);
                        setEffectFlag(13, 7, !controlToggles[0]);
                        setEffectFlag(13, 6, !controlToggles[1]);
                        break;
                    case 1:
                        if (isSlotActive(19) && !hasActiveBelow(1, false)) {
                            runState = -1;
                            resetSlotState(19);
                        }
                        break;
                    case 2:
                        if (!hasActiveBefore(1, false)) {
                            drawFrame();
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 1:
                                stopAudio();
                                resetSlot(1, false, true);
                                break;
                            case 2:
                                if (!isActive(13, 9)) {
                                    startLevel(playerStats[0], cGame.currentSlot, true);
                                }
                                break;
                            case 3:
                                if (controlToggles[0]) {
                                    controlToggles[0] = !controlToggles[0];
                                } else {
                                    controlToggles[0] = !controlToggles[0];
                                }
                                setEffectFlag(13, 7, !controlToggles[0]);
                                break;
                            case 4:
                                controlToggles[1] = !controlToggles[1];
                                setEffectFlag(13, 6, !controlToggles[1]);
                                break;
                            case 5:
                                resetSlot(1, false, true);
                                enterStage(118, -1);
                                break;
                            case 8:
                                resetSlot(0, true, true);
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[1] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(1, true)) {
                            inTransition = false;
                        }
                        cmdStates[1] = 2;
                        resetSlot(1, false, false);
                        setPanelVisible(1, false);
                        playSoundEffectIndex(playerStats[0]);
                        stopAudio();
                        break;
                }
                break;
            case 14:
                switch (event) {
                    case 0:
                        cmdStates[0] = 0;
                        resetPanel(0);
                        setPanelVisible(0, true);
                        cardPage = 0;
                        setStage(0);
                        break;
                    case 1:
                        updateAnimations(14);
                        if (isSlotActive(19) && !hasActiveBelow(0, false)) {
                            resetSlot(0, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 6:
                                resetSlot(0, false, true);
                                break;
                            case 7:
                                cardIndex--;
                                drawCardSelector();
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                setStage(arg - 8);
                                break;
                            case 12:
                                cardIndex++;
                                drawCardSelector();
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[0] = 1;
                        break;
                    case 7:
                        cmdStates[0] = 2;
                        resetSlot(0, false, false);
                        setPanelVisible(0, false);
                        break;
                }
                break;
            case 15:
                switch (event) {
                    case 0:
                        cmdStates[15] = 0;
                        resetPanel(15);
                        setPanelVisible(15, true);
                        // The version comes from the application descriptor's MIDlet-Version
                        // property.
                        setSlotName(15, 2, formatString(getString(25), new String[]{appDescriptor.getProperty("MIDlet-Version")}));
                        break;
                    case 1:
                        if (isSlotActive(19) && !hasActiveBelow(15, false)) {
                            resetSlot(15, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 1:
                                resetSlot(15, false, true);
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[15] = 1;
                        break;
                    case 7:
                        cmdStates[15] = 2;
                        resetSlot(15, false, false);
                        setPanelVisible(15, false);
                        break;
                }
                break;
            case 16:
                switch (event) {
                    case 0:
                        inTransition = true;
                        cmdStates[2] = 0;
                        resetPanel(2);
                        setPanelVisible(2, true);
                        switch (nextStage) {
                            case 0:
                                setSlotName(16, 1, getString(95));
                                break;
                            case 1:
                                setSlotName(16, 1, new StringBuffer().append(getString(94)).append(formatNumber(playerStats[playerStats[0] + 9 + 1] + 1, fontId)).toString());
                                break;
                            case 2:
                                setSlotName(16, 1, getString(121));
                                break;
                            case 3:
                                setSlotName(16, 1, getString(122));
                                break;
                        }
                        break;
                    case 1:
                        if (isSlotActive(19) && !hasActiveBelow(2, false)) {
                            resetSlot(2, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 2:
                        if (!hasActiveBefore(2, false)) {
                            drawFrame();
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 2:
                                resetSlot(2, false, true);
                                // nextStage 0 returns through enterStage(118, -1). nextStage 1 and
                                // 3 start the next column at slot 0. nextStage 2 starts
                                // currentSlot + 2 in the same column.
                                switch (nextStage) {
                                    case 0:
                                        resetSlot(8, false, true);
                                        enterStage(118, -1);
                                        break;
                                    case 1:
                                    case 3:
                                        resetSlot(8, false, true);
                                        cGame.currentSlot = 0;
                                        startLevel(playerStats[0] + 1, cGame.currentSlot, true);
                                        break;
                                    case 2:
                                        resetSlot(6, false, true);
                                        startLevel(playerStats[0], cGame.currentSlot + 2, true);
                                        break;
                                }
                                break;
                            case 3:
                                resetSlot(2, false, true);
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[2] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(2, true)) {
                            inTransition = false;
                        }
                        cmdStates[2] = 2;
                        resetSlot(2, false, false);
                        setPanelVisible(2, false);
                        break;
                }
                break;
            case 17:
                switch (event) {
                    case 0:
                        cmdStates[3] = 0;
                        resetPanel(3);
                        setPanelVisible(3, true);
                        tutorialStep = 0;
                        if (activeFlags[11]) {
                            setEffectFlag(17, 0, false);
                        }
                        setSlotName(17, 1, getString(105));
                        setSpriteFlag(17, 5, false);
                        break;
                    case 1:
                        updateAnimations(17);
                        // Step 0 waits for input 4. Each time entry 3 finishes, the step advances,
                        // and step 2 grants one random reward. Progress is saved on every advance.
                        if (tutorialStep == 0 && hasInput(4)) {
                            tutorialStep++;
                            setCellState(17, 3, -2, tutorialStep);
                        }
                        if (isPendingFlag(17, 3)) {
                            resetEntry(17, 3);
                            tutorialStep++;
                            setCellState(17, 3, -1, tutorialStep);
                            if (tutorialStep == 2) {
                                int itemId = randomRange(44, 51);
                                if (itemId >= 46 && itemId <= 49) {
                                    // Results 46 to 49 become 81 to 84. The text lookup below then
                                    // reads textKeys[37..40], so textKeys needs at least 41
                                    // entries. iconIndex is read at 0 to 3.
                                    itemId = itemId - 46 + 81;
                                }
                                setTableShort(17, 4, itemId);
                                switch (itemId) {
                                    case 44:
                                    case 45:
                                        addToStat(itemId - 44 + 20, 1);
                                        break;
                                    case 50:
                                        grantSpecialItem();
                                        break;
                                    case 51:
                                        addToStat(22, 10);
                                        break;
                                    case 81:
                                    case 82:
                                    case 83:
                                    case 84:
                                        {
                                            int index = itemId - 81;
                                            addToStat(2, iconIndex[index]);
                                            break;
                                        }
                                }
                                setEffectFlag(17, 4, true);
                                setSpriteFlag(17, 5, true);
                                setSlotName(17, 1, new StringBuffer().append(getString(106)).append(getString(textKeys[itemId - 44])).toString());
                            }
                            saveSystemRecord();
                        }
                        // The panel can close only after the reward, at step 2 or more.
                        if (tutorialStep >= 2 && (isSlotActive(19) || hasInput(4))) {
                            resetSlot(3, false, true);
                            resetSlotState(19);
                        }
                        break;
                    case 2:
                        drawFrame();
                        break;
                    case 6:
                        setSlotByte(3, (byte) 1);
                        break;
                    case 7:
                        setSlotByte(3, (byte) 2);
                        resetSlot(3, false, false);
                        setPanelVisible(3, false);
                        // The scene state is stored only when flag 11 is set and flags 6 and 8 are
                        // clear.
                        if (activeFlags[11] && !activeFlags[6] && !activeFlags[8]) {
                            setSlotState(appRoot.scene.getIndex(), appRoot.posX, appRoot.posY, appRoot.scene.level);
                        }
                        break;
                }
                break;
            case 18:
                switch (event) {
                    case 0:
                        inTransition = true;
                        endRound();
                        cmdStates[8] = 0;
                        resetPanel(8);
                        setPanelVisible(8, true);
                        fadeAlpha = 255;
                        setEffectFlag(18, 12, false);
                        anchors[0] = appRoot.scene.getIndex();
                        setSlotName(18, 9, formatNumber(playerStats[3], fontId));
                        setSlotName(18, 10, formatNumber(playerStats[5], fontId));
                        // Progress for the column rises by one only when the finished slot moves
                        // past it and stays below 12. Finishing slot 3 with progress 3 gives 4.
                        if (cGame.currentSlot + 1 < 12 && cGame.currentSlot + 1 > playerStats[playerStats[0] + 9]) {
                            addToStat(playerStats[0] + 9, 1);
                            saveSystemRecord();
                        }
                        setEffectFlag(18, 15, true);
                        setCellFlag(18, 13, true);
                        setSpriteFlag(18, 14, true);
                        break;
                    case 1:
                        updateAnimations(18);
                        if (fadeAlpha > 0) {
                            if ((fadeAlpha -= 10) > 135) {
                                anchors[1] -= stepX;
                                anchors[2] -= stepY;
                            } else if (fadeAlpha == 135) {
                                anchors[1] = bannerX[cGame.counter2];
                                anchors[2] = bannerY[cGame.counter2];
                                resetEntry(18, 12);
                                setEffectFlag(18, 12, true);
                            }
                            if (fadeAlpha < 0) {
                                fadeAlpha = 0;
                            }
                            setCellValue(2, 27, 7, fadeAlpha);
                        }
                        break;
                    case 3:
                        {
                            runTileAction(2, 27, 0, 0, true);
                            paintResultBackground();
                            paintResultText();
                            runTileAction(18, 12, 0, 0, false);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 7:
                                resetSlot(8, false, true);
                                enterStage(118, -1);
                                break;
                            case 8:
                                resetSlot(12, false, false);
                                if (cGame.currentSlot + 1 < 12) {
                                    resetSlot(8, false, true);
                                    startLevel(playerStats[0], cGame.currentSlot + 1, true);
                                } else if (cGame.currentSlot + 1 == 12 && playerStats[0] + 1 < 4) {
                                    if ((playerStats[8] & 1 << playerStats[0] + 1) != 0 && playerStats[playerStats[0] + 9 + 1] >= 0) {
                                        nextStage = 1;
                                        resetSlot(2, true, true);
                                    } else {
                                        nextStage = 0;
                                        resetSlot(2, true, true);
                                    }
                                }
                                break;
                            case 13:
                                resetSlot(5, true, true);
                                break;
                        }
                        break;
                    case 6:
                        cmdStates[8] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(8, true)) {
                            inTransition = false;
                        }
                        cmdStates[8] = 2;
                        resetSlot(8, false, false);
                        setPanelVisible(8, false);
                        break;
                }
                break;
            case 19:
                switch (event) {
                    case 0:
                        inTransition = true;
                        setSlotByte(10, (byte) 0);
                        resetPanel(10);
                        setPanelVisible(10, true);
                        blinkTarget = 0;
                        activeSlot = 0;
                        bonusTicks = 0;
                        blinking = false;
                        bonusActive = false;
                        blinkToggle = 0;
                        break;
                    case 1:
                        updateBonusScreen();
                        break;
                    case 2:
                        if (!hasActiveBefore(10, false)) {
                            drawFrame();
                        }
                        break;
                    case 4:
                        handleBonusCommand(arg);
                        break;
                    case 6:
                        setSlotByte(10, (byte) 1);
                        break;
                    case 7:
                        if (!hasActiveBefore(10, true)) {
                            inTransition = false;
                        }
                        setSlotByte(10, (byte) 2);
                        resetSlot(10, false, false);
                        setPanelVisible(10, false);
                        // The bonus choice is applied only after the panel has been torn down.
                        Display2.selectSlot(activeSlot);
                        break;
                }
                break;
        }
    }

}
