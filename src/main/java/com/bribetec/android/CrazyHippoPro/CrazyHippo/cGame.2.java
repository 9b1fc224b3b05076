package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;

// Game-state class: slot and flag bookkeeping, the clock stamp, key-to-slot
// lookup tables, the compressed data loader with its range decoder, resource
// stream helpers, and the stat and level setup routines.
public final class cGame extends GameBase implements GameListener, CommandListener, Runnable {
    static boolean paused;

    public static int[] blockFlags;
    public static int[] extraValues;

    /**
     * Codes 48..57 are the characters '0'..'9', and 35 and 42 are '#' and '*'. A Config key equal
     * to one of these codes replaces that entry, because later puts overwrite earlier ones.
     */
    protected static void initKeyMaps() {
        keyToValueMapAlt = new Hashtable();
        intCache = new Hashtable();
        intCache.put(new Integer(48), new Integer(6));
        intCache.put(new Integer(49), new Integer(7));
        intCache.put(new Integer(50), new Integer(1));
        intCache.put(new Integer(51), new Integer(9));
        intCache.put(new Integer(52), new Integer(3));
        intCache.put(new Integer(53), new Integer(5));
        intCache.put(new Integer(54), new Integer(4));
        intCache.put(new Integer(55), new Integer(13));
        intCache.put(new Integer(56), new Integer(2));
        intCache.put(new Integer(57), new Integer(15));
        intCache.put(new Integer(35), new Integer(17));
        intCache.put(new Integer(42), new Integer(16));
        // swapSoftKeys exchanges which soft key maps to 18 and which to 19.
        if (Config.swapSoftKeys) {
            intCache.put(new Integer(Config.softKey1), new Integer(18));
            intCache.put(new Integer(Config.softKey2), new Integer(19));
        } else {
            intCache.put(new Integer(Config.softKey1), new Integer(19));
            intCache.put(new Integer(Config.softKey2), new Integer(18));
        }
        intCache.put(new Integer(Config.extraKey), new Integer(24));
        keyToValueMapAlt.put(new Integer(Config.fireKey), new Integer(5));
        keyToValueMapAlt.put(new Integer(Config.upKey), new Integer(1));
        keyToValueMapAlt.put(new Integer(Config.downKey), new Integer(2));
        keyToValueMapAlt.put(new Integer(Config.leftKey), new Integer(3));
        keyToValueMapAlt.put(new Integer(Config.rightKey), new Integer(4));
    }

    static int difficulty;
    public static cGame instance;
    private static byte[] keyStates;
    private static byte[] counters;
    private static byte[] decodeSource;
    private static byte[] decodeOutput;
    private static int fontId;
    static int bitmaskTemp;
    private static int menuSelection;
    private static int introDone;
    private static int dirtyFlags;
    private static int[] activeTable;
    private static int heldSlotsB;
    private static boolean inTransition;
    private static boolean busy;
    private static short[] decodeProbs;
    private static int counterA;
    private static int counterB;
    private static int counterC;
    private static int counterD;
    private static int counterE;
    private static int counterF;
    private static int entryCount;
    private static boolean compressed;
    private static int decodeLength;
    private static long decodeRange;
    private static long decodeCode;
    private static int decodePos;
    private static Hashtable intCache;
    private static Hashtable keyToValueMapAlt;
    private static InputStream dataStream;
    private static int bytesRead;
    private static int waitCounter;
    static int modeIndex;
    static int stepCount;
    static int frameCount;

    static int screenWidth2 = Config.screenWidth;
    static int screenHeight = Config.screenHeight;
    private static int counterCount = 25;
    public static int costValue;
    private static int bytesConsumed = 0;
    private static boolean allowAllFlags = false;
    static int flagBits = 0;
    private static int flagLowBits = 0;
    private static String[] resourceDirs = {"/480_800", "/240_320", "/320_480"};
    public static int counter2;
    public static int currentSlot;

    private static int pendingAction;
    private static int[] slotTimesA;

    private static int[] levelTable;
    private static int[] defaultTable;
    private static int[] alternateTable;
    private static short[][][] cellData;
    private static String[][] mapText;
    static int[] counterArray;
    private static int[] activeIndices;
    static boolean[] activeFlags;
    private static int[] cmdStates;
    private static int[] itemFlags;
    private static Sprite levelData;
    private static int elapsedFrames;

    static int[] playerStats;

    static int activeCharacter;
    private static int[] costTable;
    private static int[] stepTable;
    private static int activeSlotIndex;

    private static boolean bonusTriggered;

    private static int[][] goalTable;
    private static int[][] goalTable2;
    static boolean flagDirty;
    private static int achievementBits;
    private static int achievementCount;
    private static int delayTimer;
    private static int[] slotParams;
    private static int[][] rewardTable2;
    static int frameDelta;
    private static int[] levelTimeLimits;
    private static boolean autoPlay;
    private static int[] anchors;
    private static int pendingIndexA;
    private static int pendingIndexB;

    /**
     * The date is packed as year * 10000 + month * 100 + day, with the month shifted from
     * Calendar's 0-based value. The time is packed as hour * 100 + minute, so 14:05 becomes 1405.
     * Indexes 0..7 keep the date slots (28..35) apart from the time slots (36..43).
     */
    private static void recordTimestamp(int index) {
        Calendar c = Calendar.getInstance();
        playerStats[index + 28] = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
        playerStats[index + 36] = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
        saveSystemRecord();
    }

    /**
     * intCache is checked first, so its entries win over keyToValueMapAlt for the same key. The
     * result is 0 when no table has the key or before initKeyMaps has run.
     */
    private static byte lookupKeySlot(int key) {
        Integer k = new Integer(key);
        byte slot = 0;
        if (intCache != null) {
            Integer v1 = (Integer) intCache.get(k);
            if (v1 != null) {
                slot = v1.byteValue();
            } else {
                Integer v2 = (Integer) keyToValueMapAlt.get(k);
                if (v2 != null) {
                    slot = v2.byteValue();
                }
            }
        }
        return slot;
    }

    /**
     * Index 19, or bit 19 in the bitmask form, is examined. In the bitmask form, all six counters
     * are cleared together.
     */
    private static void resetSlotState(int slot) {
        if (Config.useKeyArray) {
            keyStates[19] = 0;
            counters[19] = 0;
        } else if ((counterE & (1 << 19)) != 0) {
            counterE = counterD = counterC = counterB = counterA = counterF = 0;
        }
    }

    private static boolean isSlotActive(int slot) {
        if (Config.useKeyArray) {
            return keyStates[19] > 0;
        }
        return (counterE & (1 << 19)) != 0;
    }

    /**
     * The scan runs from counterCount - 1 down to 0, so the highest held slot wins. It returns -1
     * when none is held.
     */
    public static int findHighestSlot() {
        int i;
        if (Config.useKeyArray) {
            for (i = counterCount; --i >= 0; ) {
                if (keyStates[i] > 0) {
                    return i;
                }
            }
            return -1;
        }

        for (i = counterCount; --i >= 0; ) {
            if ((counterE & (1 << i)) != 0) {
                return i;
            }
        }

        return -1;
    }

    static final int extractValue(Painter painter, boolean flag) {
        return painter.getValue();
    }

    // Always fills the buffer from index 0; offset is not applied.
    private static int readFully(InputStream stream, byte[] buf, int offset, int count) {
        int pos = 0;
        int remaining = count;
        while (remaining > 0) {
            try {
                int read = stream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
                continue;
            } catch (Exception e) {
            }
            break;
        }

        bytesConsumed += count;
        return count;
    }

    /**
     * Big-endian: bytes 00 00 01 02 give 258.
     */
    private static int readIntBytes(byte[] bs, int i) {
        return ((bs[i] & 0xFF) << 24) | ((int) (bs[i + 1] & 0xFF) << 16) |
                ((bs[i + 2] & 0xFF) << 8) | (bs[i + 3] & 0xFF);
    }

    // Always fills the buffer from index 0; offset is not applied.
    private static int readFromResource(byte[] buf, int offset, int count) {
        int pos = 0;
        int remaining = count;
        while (remaining > 0) {
            try {
                int read = dataStream.read(buf, pos, remaining);
                remaining -= read;
                pos += read;
                continue;
            } catch (Exception e) {
            }
            break;
        }
        bytesRead += count;
        return count;
    }

    static final BackBuffer wrapIntArray(int[] pixels, int width, int height, boolean flag) {
        return BackBuffer.create(pixels, width, height, flag);
    }

    private static Sprite buildLayer(int a, int b, int c, int d, boolean flag, boolean flag2, boolean flag3) {
        int i;

        Sprite sprite = new Sprite();
        sprite.load(loadCompressedData(a), 0);
        if (flag3) sprite.setAlternate(true);

        // Bit i of b selects palette i. The loop ends after the highest set bit, so b = 5 builds
        // palettes 0 and 2.
        for (i = 0; (b >> i) != 0; i++) {
            if ((((b >> i) & 1) != 0) && flag) sprite.buildPalette(i, 0, -1, -1);
        }

        if (flag && flag2) sprite.setPalettesReady(true);
        return sprite;
    }

    private static Sprite buildLayerSimple(int a, int b, boolean flag, boolean flag2) {
        return buildLayer(a, b, 0, 0, flag, flag2, false);
    }

    public static final InputStream getResourceStream(Class aClass, String s2) {
        InputStream inputStream = AppContext.getResourceAsStream(s2);
        return inputStream;
    }

    /**
     * The header byte holds the type in its low 3 bits and a size-width flag in bit 3 (set means a
     * 16-bit size), with the encoding in the high nibble. For example, 0x1A is an int[] of 16-bit
     * values with a 16-bit size.
     */
    private static Object readObject(InputStream stream) {
        Object ret = null;
        try {
            int header = readByte(stream);
            int encType = (header >> 4);
            int type = (header & 0x07);
            int size = ((header & 8) != 0) ? readUnsignedShort(stream) : readByte(stream);

            switch (type) {
                // Types 0..2 are flat arrays. Encoding 0 stores signed bytes, encoding 1 stores
                // 16-bit values that are narrowed to short, and wider ints use readInt.
                case 0: // byte[]
                    ret = new byte[size];
                    for (int i = 0; i < size; i++) {
                        ((byte[]) ret)[i] = (byte) readByte(stream);
                    }
                    break;
                case 1: // short[]
                    ret = new short[size];
                    if (encType == 0) {
                        for (int i = 0; i < size; i++) {
                            ((short[]) ret)[i] = (byte) readByte(stream);
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            ((short[]) ret)[i] = (short) readUnsignedShort(stream);
                        }
                    }
                    break;
                case 2: // int[]
                    ret = new int[size];
                    if (encType == 0) {
                        for (int i = 0; i < size; i++) {
                            ((int[]) ret)[i] = (byte) readByte(stream);
                        }
                    } else if (encType == 1) {
                        for (int i = 0; i < size; i++) {
                            ((int[]) ret)[i] = (short) readUnsignedShort(stream);
                        }
                    } else {
                        for (int i = 0; i < size; i++) {
                            ((int[]) ret)[i] = readInt(stream);
                        }
                    }
                    break;
                // Types 3..7 are nested arrays, with the element kind taken from type & 3 (0 byte,
                // 1 short, otherwise int). Encoding 2 gives a 2D array and any other encoding
                // gives 3D. Each element is read by a recursive call.
                default: {
                    switch (type & 3) {
                        case 0: {
                            ret = (encType == 2) ? (Object) new byte[size][] : (Object) new byte[size][][];
                            break;
                        }
                        case 1: {
                            ret = (encType == 2) ? (Object) new short[size][] : (Object) new short[size][][];
                            break;
                        }
                        default: {
                            ret = (encType == 2) ? (Object) new int[size][] : (Object) new int[size][][];
                            break;
                        }
                    }
                    Object[] obj = (Object[]) ret;
                    for (int i = 0; i < size; i++) {
                        obj[i] = readObject(stream);
                    }
                    break;
                }
            }
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    /**
     * counter2 indexes resourceDirs, so it must be in 0..2. With counter2 = 1, "/a.bin" becomes
     * "/240_320/a.bin".
     */
    private static String prefixResourcePath(String name) {
        return (new StringBuffer()).append(resourceDirs[counter2]).
                append(name).toString();
    }

    /**
     * Each "%sN" with a single digit N is replaced by args[N], and any other '%' is kept
     * literally. "Lv %s0/%s1" with {"3", "9"} gives "Lv 3/9".
     */
    private static String formatString(String template, String[] args) {
        int pos = 0;
        int lastpos = 0;
        int argIndex = 0;
        String out = "";
        if (template.indexOf('%') < 0) {
            out = template;
        } else {
            do {
                pos = template.indexOf('%', pos);
                if (pos < 0 || pos == (template.length() - 1)) {
                    out = (new StringBuffer()).append(out).append(template.substring(lastpos)).toString();
                    pos = -1;
                } else {
                    if (template.charAt(pos + 1) == 's') {
                        if ((pos + 2) < template.length()) {
                            argIndex = (int) template.charAt(pos + 2) - '0';
                        } else {
                            argIndex = -1;
                        }
                        if (argIndex >= 0 && argIndex <= 9) {
                            out = (new StringBuffer()).append(out).append(template.substring(lastpos, pos)).append(args[argIndex]).toString();
                            lastpos = pos + 3;
                            pos = lastpos;
                        } else {
                            pos++;
                        }
                    } else {
                        pos++;
                    }
                }
            } while (pos >= 0);
        }

        return out;
    }

    static void initLevelDefaults() {
        setEffectFlag(2, 5, true);
        setEffectFlag(2, 7, true);
        setEffectFlag(2, 9, true);
        setTableShort(2, 7, slotParams[Actor.selectedIndex]);
    }

    private static void setSlotByte(int slot, byte value) {
        cmdStates[slot] = value;
    }

    /**
     * Stats 20..24 have no bound, while stats 9..12 are capped at 11. Stat 0 is capped at 3, and
     * stat 1 is capped at the cost entry for the current stage.
     */
    public static void addToStat(int stat, int amount) {
        if (stat >= 20 && stat < 25) {
            playerStats[stat] += amount;
            return;
        }
        if (stat >= 9 && stat < 13) {
            playerStats[stat] += amount;
            if (playerStats[stat] >= 12) {
                playerStats[stat] = 11;
            }
            return;
        }
        switch (stat) {
            case 0:
                playerStats[stat] = Math.min(playerStats[stat] + amount, 3);
                return;
            case 1:
                playerStats[stat] = Math.min(playerStats[stat] + amount, costTable[playerStats[0]]);
                return;
            case 2:
                playerStats[stat] += amount;
                return;
            case 3: {
                playerStats[stat] += amount;
                // playerStats[25] counts the multiples of levelDuration already rewarded, so each
                // multiple spawns one effect. With a duration of 300, going from 590 to 610 moves
                // the count from 1 to 2 and spawns once.
                if (difficulty != 1 && difficulty != 3 && difficulty != 6
                        && activeCharacter != 1
                        && playerStats[stat] / Actor.levelDuration > playerStats[25]) {
                    playerStats[25] = playerStats[stat] / Actor.levelDuration;
                    Actor.spawnEffect(Actor.effectForMode(difficulty), randomRange(Actor.spawnMinX[counter2], Actor.spawnMaxX),
                            randomRange(Actor.spawnMinY[counter2], Actor.spawnMaxY[counter2]),
                            0, 0);
                }
                // The guard on achievementBits makes each achievement count only once.
                if (playerStats[0] != 4 && difficulty == 8 && (achievementBits & 0x4) == 0) {
                    if (playerStats[3] >= goalTable2[playerStats[0]][currentSlot]) {
                        achievementBits |= 0x4;
                        achievementCount++;
                    }
                }
                if (activeCharacter == -1) {
                    for (int i = 0; i < entryCount; i++) {
                        // The level key is stage * 12 + slot. Stage 1 at slot 5, for example,
                        // gives row 17.
                        if (rewardTable2[playerStats[0] * 12 + currentSlot][i << 1] == 16) {
                            if (!bonusTriggered && playerStats[3]
                                    >= rewardTable2[playerStats[0] * 12 + currentSlot][(i << 1) + 1]) {
                                bonusTriggered = true;
                                applyHit(16);
                            }
                        }
                    }
                }

                return;

            }
            case 4:
                playerStats[stat] += amount;

                delayTimer = 2000;
                setSlotName(2, 15, formatNumber(playerStats[4], fontId));
                resetEntry(2, 16);
                if (!isSpecialFlag(2, 15)) {
                    setSpriteFlag(2, 15, true);

                    setEffectFlag(2, 16, true);
                }

                if (playerStats[stat] > playerStats[5]) {
                    playerStats[5] = playerStats[stat];
                    if (activeSlotIndex != -1
                            && activeCharacter == -1
                            && rewardTable2[playerStats[0] * 12 + currentSlot][(activeSlotIndex << 1) + 1] - levelTimeLimits[activeSlotIndex]
                            <= playerStats[5]) {
                        applyHit(15);
                    }

                    if (playerStats[0] != 4 && difficulty == 8 && (achievementBits & 0x2) == 0) {
                        if (playerStats[5] >= goalTable[playerStats[0]][currentSlot]) {
                            achievementBits |= 0x2;
                            achievementCount++;
                        }
                    }
                }

                // At multiples of 10 above 10, the popup chance grows with the value, capped at
                // 70. At 70 a roll above 50 is needed. Levels 0..3 and every sixth level get no
                // popup.
                if (playerStats[stat] % 10 == 0 && playerStats[stat] > 10) {

                    if (randomRange(0, 99) > ((playerStats[stat] > 70) ? 70 : playerStats[stat]) - 20) {
                        if (((playerStats[0] * 12 + currentSlot) > 3) && ((playerStats[0] * 12 + currentSlot + 1) % 6 != 0)) {
                            if (activeCharacter != 1 && activeCharacter != 2) {
                                // The x position falls in the middle third of the screen. Both
                                // coordinates are shifted into fixed point.
                                Actor popup = Actor.create(2, randomRange(screenWidth2 / 3, (screenWidth2 * 2) / 3) << Config.fixedShift,
                                        (screenHeight - Actor.groundOffset[counter2]) << Config.fixedShift, 0, 10);
                                if (popup != null) {
                                    // The popup strength is value / 50 + 1, capped at 3. For
                                    // example, 120 gives 3.
                                    popup.params[14] = (playerStats[stat] / 50) + 1;
                                    if (popup.params[14] > 3) popup.params[14] = 3;
                                }
                            }
                        }
                    }
                }

                // At each positive multiple of 5, stat 1 gains stepTable[value / 5 - 1], clamped
                // to the last entry. For example, 15 uses stepTable[2].
                if (playerStats[stat] % 5 == 0) {
                    costValue = playerStats[stat] / 5 - 1;
                    if (costValue < stepTable.length) {
                        addToStat(1, stepTable[costValue]);
                    } else {
                        addToStat(1, stepTable[stepTable.length - 1]);
                    }
                }

                return;
        }
    }

    private static void setTableShort(int row, int col, int value) {
        cellData[row][col][6] = (short) value;
    }

    static void setSlotState(int slot, int first, int second, int third) {
        inTransition = true;
        busy = true;
        anchors[0] = slot;
        anchors[1] = first;
        anchors[2] = second;
        anchors[3] = third;
        pendingIndexA = 0;
        pendingIndexB = 0;
    }

    private static void setSlotFlags(int row, int col, int a, int b, int c) {
        cellData[row][col][5] = (short) a;
        cellData[row][col][6] = (short) b;
        cellData[row][col][7] = (short) c;
        // When c is 0 or more, a b of -3 or -2 is folded into c as 0x400 or 0x200, and field 6 is
        // cleared. A negative c keeps b as given.
        if (cellData[row][col][7]>= 0) {
            switch(cellData[row][col][6]) {
                case -3:
                    cellData[row][col][7] |= 0x400;
                    break;
                case -2:
                    cellData[row][col][7] |= 0x200;
                    break;
            }
            cellData[row][col][6] = 0;
        }
        cellData[row][col][12] = 0;
        cellData[row][col][9] = 0;

    }

    private static void setSlotName(int row, int col, String name) {
        mapText[row][col] = name;
    }

    private static void startLevel(int stage, int slot, boolean flag) {
        int i;
        // The stage in effect before this call is kept in menuSelection.
        menuSelection = playerStats[0];
        playerStats[0] = stage;
        currentSlot = slot;
        dirtyFlags = 13;
        if (flag)
            activeTable = alternateTable;
        else
            activeTable = defaultTable;
        inTransition = true;
        // Every sixth level gets its own difficulty, (key + 1) / 6 - 1, so keys 5, 11 and 17 give
        // 0, 1 and 2. All other levels use 8.
        if ((playerStats[0] * 12 + currentSlot + 1) % 6 == 0) {
            difficulty = (playerStats[0] * 12 + currentSlot + 1) / 6 - 1;

            for (i = 0; i < Actor.modeSlots.length; i++) {
                Actor.modeCounts[i] = 0;
            }
        } else {
            difficulty = 8;
        }

        // Spawning is only enabled from level key 2 onward, and only in difficulties 8, 5 and 7.
        if (playerStats[0] * 12 + currentSlot >= 2 &&
                (difficulty == 8 || difficulty == 5 || difficulty == 7)) {
            Actor.spawnEnabled = true;
        } else {
            Actor.spawnEnabled = false;
        }

        switch (difficulty) {
            case 2:
            case 5:
                Actor.levelDuration = 120;
                break;
            default:
                // Key 1 always has difficulty 8, so this is the only level that gets 60.
                if (playerStats[0] * 12 + currentSlot == 1) {
                    Actor.levelDuration = 60;
                } else {
                    Actor.levelDuration = 300;
                }
        }
        saveSystemRecord();
        setScreen(4);
    }

    static final void addFlag(int flag, boolean flag2) {
        flagBits |= (1 << flag);
        if (!allowAllFlags && ((1 << flag) & 0x9ff) != 0) {
            flagBits &= ~0x9ff;
        }

        if (((1 << flag) & 0x1f) != 0) {
            flagLowBits |= (1 << flag);
        }
    }

    private static void resetSlot(int slot, boolean flag, boolean flag2) {
        itemFlags[slot] = 0;

        // activeFlags is left untouched only when flag is false and flag2 is true.
        if (flag || (!flag && !flag2)) {
            activeFlags[slot] = flag;
        }

        // When both flags are set, event 0 is sent before event 6.
        if (flag) {
            handleEvent(activeIndices[slot], 0, 0);
        }

        if (flag2) {
            int index = activeIndices[slot];
            if (flag) {
                handleEvent(index, 6, 0);
            } else {
                handleEvent(index, 7, 0);
            }
        }
    }

    private static byte[] loadCompressedData(int index) {
        int len = openStreamAt(index);
        byte[] ret = null;
        if (Config.useCompression && compressed) {
            try {
                if (Config.useCompression) {
                    // Header: properties byte at 0, output size in bytes 5..8 (little-endian);
                    // the range-coded data starts at offset 13.
                    byte[] in = new byte[len + 1];
                    readFully(dataStream, in, 0, in.length - 1);

                    int outSize = 0;
                    for (int i = 0; i < 4; i++) {
                        outSize += (in[i + 5] & 0xFF) << (8 * i);
                    }

                    int props = (int) (in[0] & 0xFF);

                    // The properties byte packs three values as (pb * 5 + lp) * 9 + lc. For
                    // example, 93 gives pb = 2 and lp = 0, leaving lc = 3. The table then needs
                    // 0x736 + (0x300 << 3) = 1846 + 6144 = 7990 probabilities.
                    int pb = props / (9 * 5);
                    props -= pb * 9 * 5;
                    int lp = props / 9;
                    int lc = props - lp * 9;
                    int numProbs = 0x736 + (0x300 << (lc + lp));
                    decodeOutput = new byte[outSize];
                    decodeProbs = new short[numProbs];

                    numProbs = 0x736 + (0x300 << (lc + lp));
                    short[] p = decodeProbs;
                    int posStateMask = (1 << pb) - 1;
                    int literalPosMask = (1 << lp) - 1;
                    int posState = 0;

                    if ((numProbs << 1) >= (numProbs << 1)) {
                        for (int i = 0; i < numProbs; i++) {
                            p[i] = 1024;
                        }
                        decodeLength = in.length;
                        decodeSource = in;
                        decodePos = 0x5 + 0 + 8;
                        decodeCode = 0;
                        // Range and code are held in longs so that the full 32-bit unsigned values
                        // compare correctly under Java's signed arithmetic.
                        decodeRange = 0xFFFFFFFFL;
                        // The extra byte past the read data is set to 0xFF, so the decoder always
                        // has one more byte to pull past the end of the input.
                        decodeSource[decodeLength - 1] = (byte) 0xFF;

                        // The five bytes at offsets 13 to 17 prime the code value before any
                        // symbol is decoded.
                        for (int i = 0; i < 5; i++) {
                            decodeCode = (decodeCode << 8) | (decodeSource[decodePos++] & 0xFF);
                        }

                        int r0 = 1;
                        int r1 = 1;
                        int r2 = 1;
                        int r3 = 1;
                        int outPos = 0;
                        int state = 0;
                        int previousByte = 0;
                        int lastWasBit = 0;

                        int len3 = outSize;

                        while (outPos < len3) {
                            posState = outPos & posStateMask;
                            // The context is state * 16 + posState, with state in 0..11. For
                            // example, state 7 at posState 2 uses probability 114.
                            int symbol = decodeBit(state * 0x10 + 0 + posState);
                            if (symbol == 0) {
                                // Each literal context owns 768 probabilities, selected by the low
                                // lp bits of the position and the top lc bits of the previous
                                // byte. With lc = 3, lp = 0 and previous byte 0xA5, the context is
                                // 5 and offL = 5 * 768 + 0x736 = 5686.
                                int offL = 768 * (((outPos & (literalPosMask)) << lc) + ((previousByte & 0xFF) >> (8 - lc)));
                                offL += 0x736;

                                // After a literal, states 0..3 drop to 0, states 4..9 drop by 3
                                // and states 10..11 drop by 6.
                                if (state <= 3) {
                                    state = 0;
                                } else if (state <= 9) {
                                    state -= 3;
                                } else {
                                    state -= 6;
                                }
                                // A literal that directly follows a match is decoded against the
                                // byte at distance r0. The match bit picks the table at +0x100 or
                                // +0x200. Once a decoded bit differs from the match byte, the
                                // remaining bits fall back to the plain literal table.
                                if (lastWasBit != 0) {
                                    int startOff = offL;
                                    int offset = 1;
                                    byte matchByte = decodeOutput[outPos - r0];
                                    do {
                                        int matchBit = (((int) matchByte >> 7) & 1);
                                        matchByte =(byte) ((int) matchByte << 1);
                                        int bit = decodeBit((1 + matchBit << 8) + offset + startOff);
                                        // The offset starts at 1, and each bit shifts in until it
                                        // reaches at least 0x100. The low 8 bits are the byte, so
                                        // bits 0,1,0,0,0,0,0,1 give 0x141 and then 0x41.
                                        offset = (offset << 1) | bit;
                                        if (matchBit != bit) {
                                            while (offset < 0x100) {
                                                offset = (offset << 1) | decodeBit(offset + startOff);
                                            }
                                            break;
                                        }
                                    } while (offset < 0x100);
                                    // The cast applies before the mask, so previousByte always
                                    // ends up in 0..255.
                                    previousByte = (byte) offset & 0xFF;
                                    lastWasBit = 0;
                                }else {
                                    int offset = 1;
                                    do {
                                        int bit = decodeBit(offset + offL);
                                        offset = (offset << 1) | bit;
                                    } while (offset < 0x100);
                                    previousByte = (byte) offset & 0xFF;
                                }


                                decodeOutput[outPos++] = (byte) previousByte;
                            } else {
                                int len2;
                                // A 0 here means a new match with an explicit distance, and a 1
                                // means a match that reuses one of r0..r3.
                                if (decodeBit(state + 0xC0) == 1) {
                                    if (decodeBit(state + 0xCC) == 0) {
                                        // This case copies exactly one byte from distance r0 and
                                        // reads no length.
                                        if (decodeBit(state * 0x10 + 0xF0 + posState) == 0) {
                                            state = (state < 7) ? 9 : 11;
                                            previousByte = decodeOutput[outPos - r0] & 0xFF;
                                            decodeOutput[outPos++] = (byte) previousByte;
                                            lastWasBit = 1;
                                            continue;
                                        }
                                    } else {
                                        // The chosen earlier distance moves to r0 and the ones
                                        // before it shift down one place. Picking r2, for example,
                                        // leaves r0 = old r2, r1 = old r0 and r2 = old r1.
                                        if (decodeBit(state + 0xD8) != 0) {
                                            if (decodeBit(state + 0xE4) != 0) {
                                                int tmp = r2;
                                                r2 = r3;
                                                r3 = tmp;
                                            }
                                            int tmp = r1;
                                            r1 = r2;
                                            r2 = tmp;
                                        }
                                        int tmp = r0;
                                        r0 = r1;
                                        r1 = tmp;
                                    }

                                    // The returned value is used as the match length minus 2.
                                    // Reused distances read from 1332 and new matches read from
                                    // 818.
                                    len2 = decodeDistance(784 + 548, posState);
                                    state = (state < 7) ? 8 : 11;
                                } else {
                                    state = (state < 7) ? 7 : 10;

                                    len2 = decodeDistance(784 + 34, posState);
                                    // The 6-bit distance slot is read from a table chosen by the
                                    // length, capped at 3: 432 + min(len2, 3) * 64, so len2 = 1
                                    // uses 496.
                                    int dist = decodeValue(432 + ((len2 < 4 ? len2 : 3) << 6), 6);
                                    if (dist >= 4) {

                                        // For slot 4 and up, the distance is base plus numBits2
                                        // extra bits. Slot 9 gives numBits2 = 3 and base = 3 << 3
                                        // = 24, so the distance falls in 24..31.
                                        int numBits2 = (dist >> 1) - 1;
                                        int base = (2 | (dist & 1)) << numBits2;

                                        // Below slot 14, all extra bits come from probability
                                        // tables. From slot 14 up, the middle bits are read
                                        // directly and the low 4 bits come from the table at 802.
                                        if (dist < 14) {
                                            dist = readBits(base + 688 - dist - 1, numBits2) + base;
                                        } else {

                                            long range = decodeRange;
                                            long code = decodeCode;
                                            int res = 0;

                                            // Direct bits halve the range with no probability.
                                            // Whenever the range drops below 2^24, it shifts in
                                            // the next input byte.
                                            for (int i = numBits2 - 4; i > 0; i--) {
                                                range >>= 1;
                                                res <<= 1;
                                                if (code >= range) {
                                                    code -= range;
                                                    res |= 1;
                                                }

                                                if (range < 0x1000000L) {
                                                    range <<= 8;
                                                    code = (code << 8) | (decodeSource[decodePos++] & 0xFF);
                                                }
                                            }

                                            // The local copies are written back so that later
                                            // decodeBit calls continue from the same coder state.
                                            decodeRange = range;
                                            decodeCode = code;

                                            dist = (res << 4) + base + readBits(784 + 18, 4);
                                        }
                                    }
                                    // The stored distance is one more than the decoded value,
                                    // because copies read outPos - r0. For example, r0 = 1 repeats
                                    // the previous byte.
                                    dist++;
                                    r3 = r2;
                                    r2 = r1;
                                    r1 = r0;
                                    r0 = dist;
                                }

                                // Match lengths start at 2.
                                len2 += 2;

                                // Bytes are copied one at a time, so a match longer than its
                                // distance repeats bytes it has just written. With r0 = 1 and
                                // length 5, one byte is written five times.
                                do {
                                    previousByte = decodeOutput[outPos - r0] & 0xFF;
                                    decodeOutput[outPos++] = (byte) previousByte;

                                    len2--;
                                }

                                while (len2 > 0 && outPos < len3);
                                lastWasBit = 1;
                            }

                        }
                    }
                    decodeProbs = null;
                    decodeSource = null;


                    if (Config.forceGc) System.gc();
                }
                // bytesRead is advanced here by the compressed length, because readFully tallies
                // into bytesConsumed instead.
                bytesRead = len + bytesRead;
                ret = decodeOutput;
                decodeOutput = null;
            } catch (Exception e) {
                ret = null;
            }
        } else {
            // Without compression, the len bytes are read into the result as they are.
            ret = new byte[len];
            readFromResource(ret, 0, ret.length);
        }

        return ret;
    }
}
