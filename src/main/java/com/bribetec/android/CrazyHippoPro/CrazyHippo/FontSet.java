/*
 * Runs the level's moving objects as FontSet nodes. Element 0 of each node's data array picks a
 * kind (48, 47, 46, 45, 44, 21, 20, 11 or -2), data[10] picks a subtype, and each kind has its own
 * small state machine. createFromData and the spawn helpers build nodes and insert them by sortKey
 * into the layerHeads lists. buildActiveList copies the on-screen layer-0 nodes into the
 * sortKey-ordered list at activeHead, which the collision scans in updateAll and all drawing in
 * drawAll walk, so it has to be current before those run. updateAll advances every node, moves the
 * kind-44 player along a timed jump arc, resolves its landings, and marks finished nodes with
 * data[0] -1 for later unlinking, while updateRespawns, spawnWaves, setMode and tickModeTimer
 * drive spawning and the shared jump constants.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

/**
 * Each instance sits in one layer list through nextInLayer and prevInLayer, and in the per-frame
 * active list through nextActive. The static members hold the per-level tables, the spawn
 * bookkeeping and the player's shared physics, so only one player arc exists at a time.
 */
final class FontSet implements GameListener, CommandListener {
    /**
     * Vertical speed at the end of this frame (speedY) and at its start (lastSpeedY); the
     * difference of their squares gives the move.
     */
    private static int speedY;
    /**
     * Cleared at the start of every player update, before the collision block. It is set when the
     * player touches a creature while showing animation 35, and then makes the area-hit pass use
     * the player's own rect.
     */
    private static boolean ownRectAreaHit;
    /**
     * Stat 1 points already paid out during mainActor state 9. Each frame pays only the difference
     * from the new total, and the final top-up brings the total to exactly 80.
     */
    private static int progressDone = 0;
    /**
     * One shared player for every kind-48 node, built on sheet 30 by the first initSprites that
     * finds it null and drawn at 0,0. releaseSprites on any node releases it and sets it to null.
     */
    private static SoundPlayer bossSprite;
    /**
     * Created from sheet 33 by the player's initSprites. setModeSprite picks its animation for the
     * current mode, and updateAll and drawAll only advance and show it while isMovingMode is true.
     */
    public static SoundPlayer modeSprite;
    /**
     * State the player had before the last setBodyState. State 5 returns to it when its animation
     * ends, and states 1, 3 and 4 keep the jump timer and speeds when entered from 5, so the arc
     * resumes where it paused.
     */
    private static int prevState = 0;
    /**
     * Horizontal drive for the player. Each frame posX moves by tiltInput*16*frameDelta/1024:
     * tiltInput 64 at frameDelta 50 gives 51200 >> 10 = 50. The sensor sets it in states 1, 3 and
     * 4, the screen edges force it inward, and its sign gives the knockback direction of every
     * hit.
     */
    private static int tiltInput;
    /**
     * Scratch rect for the area hit that follows an effect animation 3 or an animation-35 contact.
     * It is refilled from the effect frame each time it is used.
     */
    private static int[] overlapRect = new int[4];
    private static int lastSpeedY;
    private int timer;
    /**
     * Four list heads, each list ordered by ascending sortKey. createFromData puts kind 22 in
     * layer 2 and every other kind in layer 0, updateAll and clearAll skip layer 1, and
     * buildActiveList reads only layer 0.
     */
    private static FontSet[] layerHeads = new FontSet[4];
    /**
     * Head of the on-screen list that buildActiveList rebuilds. Collision scans and drawAll walk
     * it, so a node unlinked mid-frame is still reached through it until the next rebuild.
     */
    private static FontSet activeHead = null;
    private static boolean resetPending = false;
    private static int[] boundsRect = new int[4];
    /**
     * Holds FLIP_H as set by updateFacing from dir and the sheet's mirror rule. The low four bits
     * are copied into sprite.flags and are also passed to every frame-rect lookup, so collision
     * boxes flip with the picture.
     */
    private int facingBits;
    /**
     * Per-resolution distance above the screen bottom at which drawAll paints the sheet-34 strip
     * for activeCharacter 2.
     */
    private static int[] footerOffsets = new int[] {96, 39, 57};
    private boolean needsRefresh;
    /**
     * True once getBounds has filled cachedBounds this frame. updateAll clears it for every node
     * before moving anything, so each rect is measured once per frame.
     */
    private boolean rectCached;
    /**
     * Reset to 0 on every player update. Bit 8 marks that the player reached the floor this frame,
     * and the landing branch after the collisions acts on it.
     */
    private static int stateFlags = 0;
    /**
     * Per-resolution tilt gain. A sensor value beyond ±500 gives |value*3|*gain/10000: a value of
     * 1000 gives 0.3 of the gain. The edge push uses twice the gain.
     */
    private static int[] tiltScale = new int[]{cGame.scaleByShift(30), cGame.scaleByShift(10), cGame.scaleByShift(20)};
    /**
     * Floor line offset. Every floor position in this class is scaleByShift(screenHeight -
     * bottomMargin[resolutionIndex]), so screenHeight 480 at index 0 puts the floor at 400 before
     * scaling.
     */
    static final int[] bottomMargin = {80, 30, 45};
    /**
     * These height tables and the jump pairs below are indexed by cGame.resolutionIndex inside static
     * initializers. Those run once, when the class loads, so a later change to resolutionIndex does not
     * rework any derived value here.
     */
    private static int[] jumpHeights = new int[]{cGame.scaleByShift(430), cGame.scaleByShift(160), cGame.scaleByShift(245)};
    private static int[] lowJumpHeights = new int[]{cGame.scaleByShift(300), cGame.scaleByShift(100), cGame.scaleByShift(150)};
    private static int[] highJumpHeights = new int[]{cGame.scaleByShift(650), cGame.scaleByShift(260), cGame.scaleByShift(370)};

    /**
     * Jump tuning for the default mode. With S = jumpHeights[resolutionIndex], gravityA = S*2048/512/512,
     * about S/128, and launchA = gravityA/2. The player launches at -launchA and gains gravityA of
     * speed per 1024 ms of timer. That puts the apex at launchA*1024/gravityA = 512 ms and the rise
     * at launchA²*1024/(2*gravityA) = 128*gravityA, about S posY units. Example: S = 12800 gives
     * gravityA = 100 and launchA = 50. Each division truncates, so small sizes lose precision, and
     * S*2048 must fit in an int.
     */
    private static int gravityA = (((jumpHeights[cGame.resolutionIndex] << 1) << 10) / 512) / 512;
    private static int launchA = ((gravityA << 9) >> 10);
    /**
     * The B pair (mode 1) uses the same jumpHeights but divides by 1024 twice, giving about S/512.
     * launchB equals gravityB because it is shifted up and back down by 10, which holds while
     * gravityB << 10 fits in an int. The apex comes after 1024 ms and the height is again about S,
     * so the jump is slower at the same height. Example: S = 12800 gives gravityB = launchB = 25.
     */
    private static int gravityB = (((jumpHeights[cGame.resolutionIndex] << 1) << 10) / 1024) / 1024;
    private static int launchB = ((gravityB << 10) >> 10);
    /**
     * The C pair (mode 2) comes from lowJumpHeights: about S/32, with launchC = gravityC/4. The
     * apex comes after 256 ms and the height is about lowJumpHeights. Example: S = 6400 gives
     * gravityC = 200 and launchC = 50.
     */
    private static int gravityC = (((lowJumpHeights[cGame.resolutionIndex] << 1) << 10) / 256) / 256;
    private static int launchC = ((gravityC << 8) >> 10);
    /**
     * The D pair (mode 3, and the bounce off a type 11 in mode 0) comes from highJumpHeights. It
     * has the same shape as the A pair: apex after 512 ms, height about highJumpHeights.
     */
    private static int gravityD = (((highJumpHeights[cGame.resolutionIndex] << 1) << 10) / 512) / 512;
    private static int launchD = ((gravityD << 9) >> 10);

    /**
     * Active jump pair: curGravity is the gain per 1024 ms and curLaunch the launch speed.
     * resetJump returns them to the A pair.
     */
    private static int curGravity = gravityA;
    private static int curLaunch = launchA;

    /**
     * Random pose offset chosen in setBodyState. setModeSprite reuses it to move the same pose
     * into another bank: +13 for modes 0 and 3, +22 for mode 2.
     */
    private static int subIndex = 0;
    /**
     * One fifth of the scaled floor height. posY / rowStep picks floorFrame in updateAll, so each
     * fifth of the height above the floor gets its own frame.
     */
    private static int rowStep = cGame.scaleByShift((cGame.screenHeight - bottomMargin[cGame.resolutionIndex]) / 5);
    /**
     * Frame of sheet 33 that drawAll paints on the floor line under the player. It runs from 69 at
     * the top band to 65 near the floor, and a quotient outside 0..5 leaves the last value in
     * place.
     */
    private static int floorFrame = 65;
    private static boolean useSpecial = false;
    /**
     * Counts falls (state 1 entries) up to a cap of 5, and state 7 resets it to 0. The special
     * fall pose is allowed only once the count has reached 5 again.
     */
    private static int fallCount = 0;
    /**
     * Player timer before this frame's advance. With the advanced timer it brackets the frame, so
     * lastSpeedY and speedY describe exactly the part of the arc covered now.
     */
    private static int lastTime = 0;

    /**
     * Off-screen start points 50 units beyond each side. A creature with dir 1 moves right, so it
     * starts at spawnLeftX, and dir 0 starts at spawnRightX.
     */
    private static int spawnLeftX = cGame.scaleByShift(-50);
    private static int spawnRightX = cGame.scaleByShift(cGame.screenWidth + 50);


    /**
     * Respawn delay in ms per creature type 0..11. Entry 0 is also the delay that updateRespawns
     * gives the featured type of each difficulty.
     */
    final static int[] respawnDelays = new int[] {1000, 45000, 2000, 8888, 9999, 1000, 18888, 15555, 12222, 15000, 20000, 20000};

    /**
     * Spawn lock band per type: lock at lockAt live and unlock at unlockAt or fewer.
     */
    private static int[] lockAt = new int[] {5, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 3};
    private static int[] unlockAt = new int[] {3, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Per-type data templates. spawn copies one for each new node and returns null when the entry
     * is null, so an empty entry disables that type.
     */
    static int[][] spriteTemplates = new int[12][];
    /**
     * Live nodes per type. spawn increments it on success, and every removal path (knockout end,
     * off-screen, spawnBurst, state 12, type 11 leaving the top) decrements it. The lock bands
     * read it.
     */
    static int[] activeCounts = new int[12];
    /**
     * Countdown in ms per type. updateRespawns and spawnWaves subtract frameDelta and spawn once
     * it drops below 0 while the type is unlocked.
     */
    static int[] respawnTimers = new int[12];
    private static boolean[] spawnLocked = new boolean[12];


    /**
     * Slot units per activeCharacter 0..2. A whole type 6 or a three-node type-5 lane takes 3
     * units and any other random creature takes 1.
     */
    final static int[] maxSlots = new int[] {3, 4, 3};
    static int activeSlots = 0;
    /**
     * Sized by the largest maxSlots entry. Each entry holds the type that occupies a slot, and
     * spawnWaves only fills entries equal to -1. Removals clear the first entry that matches the
     * node's type.
     */
    static int[] slotTypes = new int[maxSlots[1]];

    /**
     * The three type-5 nodes spawned together at one x. [0] has data[14] 0 and moves; [1] and [2]
     * have data[14] 1 and 2 and are dragged to the head's x while they stay in state 1.
     */
    static FontSet[] laneNodes = new FontSet[3];

    /**
     * In mode 0 a falling player collects every creature it overlaps here instead of only the
     * topmost, and then hits them all in one landing. pendingCount stops growing at 6.
     */
    static FontSet[] pendingList = new FontSet[7];
    private static int pendingCount = 0;

    private static int[] messageOffsets = new int[] {cGame.scaleByShift(20), cGame.scaleByShift(10), cGame.scaleByShift(15)};

    private static int[] messageX = new int[] {cGame.scaleByShift(360), cGame.scaleByShift(200), cGame.scaleByShift(270)};
    private static int[] messageY = new int[] {cGame.scaleByShift(360), cGame.scaleByShift(165), cGame.scaleByShift(230)};


    /**
     * Unscaled world offset above a type-2 creature at which knockOut releases its markers.
     */
    private static int[] yOffsets = new int[] { 80, 30, 40 };


    final static int[] pickupMinY = {cGame.scaleByShift(540), cGame.scaleByShift(240), cGame.scaleByShift(340)};
    final static int[] pickupMaxY = {cGame.scaleByShift(650), cGame.scaleByShift(260), cGame.scaleByShift(370)};
    /**
     * spawnMargin and spawnRangeX bound the scaled x range in which type 11 appears, from below
     * the screen.
     */
    final static int[] spawnMargin = new int[] {cGame.scaleByShift(40), cGame.scaleByShift(20), cGame.scaleByShift(30)};
    final static int spawnRangeX = cGame.scaleByShift(cGame.screenWidth) - spawnMargin[cGame.resolutionIndex];

    static int[] pickupTemplate = null;
    static int pickupScoreStep = 300;

    /**
     * Set the first time randomPickupVariant hands out variant 5 in its default branch. After that
     * a 5 is rerolled.
     */
    static boolean fiveLocked = false;
    final static int[] modeDurations = {5000, 5000, 5000, 5000, 5000, 5000};
    /**
     * Remaining ms per mode. setMode loads modeDurations for every mode except 3, and
     * tickModeTimer counts the current entry down.
     */
    static int[] modeTimeLeft = new int[6];

    /**
     * -1 means no mode. Values 0..5 change the jump pair, the animation bank, how hits resolve and
     * how tilt is read.
     */
    static int currentMode = -1;

    /**
     * Scaled drop physics for kind-11 markers in state 0: sideways speed, upward launch speed,
     * per-frame gravity, and the rest line below the start point at which bouncing is judged.
     */
    private static int[] spreadSpeeds = new int[] {cGame.scaleByShift(3), cGame.scaleByShift(2), cGame.scaleByShift(3)};
    private static int[] initSpeeds = new int[] {cGame.scaleByShift(30), cGame.scaleByShift(15), cGame.scaleByShift(20)};
    private static int[] gravity = new int[] {cGame.scaleByShift(20), cGame.scaleByShift(10), cGame.scaleByShift(15)};
    private static int[] restOffsets = new int[] {cGame.scaleByShift(80), cGame.scaleByShift(30), cGame.scaleByShift(15)};


    /**
     * Sheet per mainActor subtype 0..5. setAlertState swaps the sprite to
     * spriteIdsByType[data[10]] on every state change.
     */
    private static int[] spriteIdsByType = new int[] { 35, 32, 31, 28, 30, 29 };
    /**
     * Base duration per mainActor subtype. State 9 runs the full value, state 10 steps by a ninth,
     * state 8 by a fifth and state 3 by a twentieth: 5000 gives 555, 1000 and 250 ms.
     */
    private static int[] durations = new int[] { 0, 5000, 5000, 5000, 5000, 1000 };

    /**
     * Per-node layout taken from the template. [0] is the kind (-1 once dead) and [2], [3] the
     * unscaled start position. For kind 45, [10] is the subtype, [11] the speed, [12] the edge
     * turns left, [13] the stop x and [14] the variant or damage stage.
     */
    int[] data;
    /**
     * 0 or 1. Moving code adds data[11] to posX for 1 and subtracts it for 0. Animations are
     * chosen as dir + k and the dir is then subtracted again, so facing comes only from
     * facingBits.
     */
    private int dir = 1;
    /**
     * Index of the layer list holding the node, or -1 once unlinked. unlink uses it to know which
     * head to repair.
     */
    private int layerIdx = -1;
    private boolean hidden = false;
    private boolean inactive = false;
    /**
     * Meaning depends on the kind and is set by setAnimState, setBodyState, setPatrolState,
     * setDropState, setAlertState or setPickupState.
     */
    private int state;
    /**
     * worldX and worldY are scaleRounded(pos) minus the layer-0 offsets and are used for drawing
     * and rects. posX and posY are in the scaled units of scaleByShift and carry the motion;
     * toWorld and toScreen convert between them.
     */
    int worldX;
    int worldY;
    int posX;
    int posY;
    /**
     * -1 for kinds without a sheet. getBounds then returns its cached array without measuring
     * anything.
     */
    private int spriteId = -1;
    private int startAnim = 0;
    private int animFrame = 0;
    private int extraFlag = 0;
    /**
     * Palette applied to the player sprite in drawAll. createFromData also records it as a bit in
     * cGame.cellScores for the sheet.
     */
    private int paletteIndex = 0;
    public SoundPlayer sprite;
    /**
     * Set by createFromData to the most recent kind-48 node. The player's collision code,
     * triggerEvent and isSpecialActive read it and do not check it for null, apart from the
     * collision block.
     */
    static FontSet mainActor = null;
    private SoundPlayer frontSprite;
    public SoundPlayer effectSprite;

    private int pauseTicks = 0;
    /**
     * Markers dropped in the current mainActor state 3 run; the run ends at 20.
     */
    private static int markerCount = 0;

    /**
     * Unscaled starting fall speed for markers dropped by the mainActor. setDropState state 2
     * scales it each frame and adds 1 to it after every frame.
     */
    private static int[] markerFallSpeeds = new int[] {5, 2, 3};
    /**
     * Patrol speed per 1024 ms, scaled in tickState before it reaches moveToward.
     */
    private static int[] moveSpeeds = new int[] {2, 1, 2};
    /**
     * Scaled inset used by clampX to pull a node back inside the screen, and the push strength
     * during a swipe.
     */
    private static int[] edgePad = new int[] {cGame.scaleByShift(50), cGame.scaleByShift(15), cGame.scaleByShift(35)};

    /**
     * waveCount counts the state-8 pulses and passCount the patrol passes. swipeState is -1 when
     * idle or counts frames of a swipe, and retryCount counts state-10 expiries.
     */
    private static int waveCount = 0;
    private static int passCount = 0;
    private static int swipeState = -1;
    private static int retryCount = 0;

    /**
     * Only a frozen creature (state 3) shows the one-shot effect animation 3. Callers use it just
     * before releasing or knocking out such a creature.
     */
    private void pulseEffect() {
        if(state==3 && effectSprite !=null)
            effectSprite.setAnimation(3, 1, true);
    }

    private static boolean isMode(int mode){
        return currentMode == mode;
    }
    private static void resetJump(){
        curGravity = gravityA;
        curLaunch = launchA;
    }

    /**
     * Does nothing while running is false. Subtypes 0, 1, 3 and 4 teleport the mainActor to the
     * world point stored in data pairs 11/12, 17/18, 21/22 and 19/20 and face right. Subtype 2
     * stays in place with a random facing, and 5 starts a patrol.
     */
    private void initState(){
        if(!running) return;
        switch(data[10]){
            case 5:
                passCount = 0;
                startPatrol();

                return;
            case 4:
                worldX = data[19];
                worldY = data[20];
                toScreen();
                dir = 1;
                setAlertState(7);
                return;
            case 3:
                worldX = data[21];
                worldY = data[22];
                toScreen();
                dir = 1;
                setAlertState(2);
                return;
            case 2:
                dir=cGame.randomRange(0, 99)>50?0:1;
                setAlertState(10);
                cGame.playSound(38);
                return;
            case 1:
                worldX = data[17];
                worldY = data[18];
                toScreen();
                dir = 1;
                setAlertState(9);
                cGame.playSound(42);
                return;
            case 0:
                worldX = data[11];
                worldY = data[12];
                toScreen();
                dir = 1;
                setAlertState(0);
                return;
        }
    }

    /**
     * A patrol starts off the near edge: dir 1 begins data[15] left of data[13], and dir 0 begins
     * data[15] right of data[14]. State 4 then walks inward to that end point.
     */
    private void startPatrol(){
        dir=cGame.randomRange(0, 99)>50?0:1;
        worldX=dir==1?data[13]-data[15]:data[14]+data[15];
        worldY=data[16];
        toScreen();
        setAlertState(4);
    }

    /**
     * The timer loses frameDelta first, so every case below sees the time already spent this
     * frame.
     */
    private void tickState(){
        timer -= cGame.frameDelta;
        switch(state){
            case 10:
                // While the player's swipe runs, the subtraction is undone, so state 10's
                // countdown pauses.
                if(swipeState>=0)
                    timer += cGame.frameDelta;
                if(timer < 0){
                    // Each expiry outside stage 5 counts once. The tenth counted expiry pushes
                    // retryCount past 8 and ends the swipes in state 1; every other expiry starts
                    // a new swipe on the player.
                    if(!isStage(5)) retryCount++;
                    timer = durations[data[10]] / 9;
                    if(retryCount > 8) {
                        swipeState = -1;
                        setAlertState(1);
                    } else {
                        swipeState = 0;
                    }
                }
                return;
            case 9:
                if(timer >= 0) {
                    // Payout in proportion to elapsed time, in 8-bit fixed point. durations 5000
                    // with timer 2500 gives (2500*80)<<8 = 51200000, then /5000 = 10240 and >>8 =
                    // 40, so 40 points are owed at the halfway mark and only the part not yet paid
                    // is added.
                    int progress = ((durations[data[10]] - timer) * 80) << 8;
                    progress = (progress / durations[data[10]]) >>8;
                    progress = progress - progressDone;
                    progressDone += progress;
                    cGame.addToStat(1, progress);
                }
                if(timer<0){
                    // On expiry the remainder up to 80 is paid, so rounding never changes the
                    // total.
                    int progress = 80 - progressDone;
                    progressDone += progress;
                    cGame.addToStat(1, progress);
                    setAlertState(1);
                }

                return;
            case 8:
                if(timer<0){
                	// A pulse every durations/5 ms (1000 ms for 5000). Pulses at stage 2 are not
                	// counted, and the fifth counted pulse ends the run.
                	if(!isStage(2)) waveCount++;
                    timer = durations[data[10]]/5;
                    if(waveCount > 4){
                        bossSprite.playAnimation(6, 1);
                        setAlertState(1);
                        // Frozen creatures keep their pre-freeze state in timer (setAnimState(3)
                        // stores it), so setAnimState(node.timer) restores that state when the run
                        // ends.
                        for(FontSet node = activeHead; node != null; node = node.nextActive){
                            if(node.data[0] == 45 && node.state == 3) {
                                node.pulseEffect();
                                node.setAnimState(node.timer);
                            }
                        }
                        cGame.playSound(39);
                    } else {
                        for (FontSet node = activeHead; node != null; node = node.nextActive) {
                            // Freezes on-screen creatures that are not already frozen or flying
                            // off, except types 1, 2 and 5, and shows effectSprite animation 2 above
                            // them.
                            if (node.data[0] == 45 && node.state != 2 && node.state != 4 && node.state != 3 && node.isNear(0) && node.data[10] != 1 && node.data[10] != 2 && node.data[10] != 5) {
                                node.setAnimState(3);
                                if (node.effectSprite != null) {
                                    node.effectSprite.setAnimation(2, -1, true);
                                    // The effect is placed at the creature's x and at its frame's
                                    // y offset above worldY, using the same vertical reference as
                                    // drawing.
                                    int yOffset = node.sprite.spriteData.getOffsetY(node.sprite.anim, node.sprite.frame);
                                    node.effectSprite.x = node.worldX;
                                    node.effectSprite.y = yOffset + (node.worldY - cGame.scaleRounded(0));
                                }
                            }
                        }
                        cGame.playSound(40);
                    }
                }
                return;
            case 7:
                // Waits for the one-shot animation from setAlertState(7) before the pulses start.
                if(sprite.isFinished()){
                    bossSprite.playAnimation(4, 1);
                    setAlertState(8);
                }
                return;
            case 4:
                // State 4 walks to the near patrol end. State 5 plays a one-shot turn, state 6
                // walks off past the far end by data[15], and each completed pass counts toward 3
                // unless difficulty is 5.
                if(!moveToward(cGame.scaleByShift(dir==1?data[13]:data[14]), cGame.scaleByShift(data[16]),
                		cGame.scaleByShift(moveSpeeds[cGame.resolutionIndex]))) return;
                setAlertState(5);
                return;
            case 5:
                if(!sprite.isFinished())return;
                dir=dir==1?0:1;
                setAlertState(6);
                return;
            case 6:
                if(!moveToward(cGame.scaleByShift(dir==1?data[14]+data[15]:data[13]-data[15]),
                		cGame.scaleByShift(data[16]), cGame.scaleByShift(moveSpeeds[cGame.resolutionIndex]))) return;
                if(cGame.difficulty!=5) passCount++;
                if(passCount>=3){
                    setAlertState(1);
                }else{
                    startPatrol();
                }
                return;
            case 3:
                if(timer<0){
                    // Drops a falling marker at a random unscaled x across the screen, at the
                    // mainActor's height, every durations/20 ms. 20 markers at 250 ms take about 5
                    // seconds.
                    spawnMarker(cGame.randomRange(10, cGame.screenWidth-10), worldY, 0, 2);
                    markerCount++;
                    timer = durations[data[10]]/20;
                    if(markerCount >= 20){
                        setAlertState(1);
                    }
                }
                return;
            case 2:
                if(sprite.isFinished())
                    setAlertState(3);
                return;
            case 1:
                // State 1 is the 30000 ms wait set by setAlertState(1). On expiry the subtype
                // returns to 0 and initState puts the mainActor back at its rest point in state 0,
                // where the player can trigger it again.
                if(timer<0){
                    data[10]=0;
                    initState();
                    // The combined index is playerStats[0]*12 + currentLevel; the panel flag is
                    // raised only at index 2 with playerStats[26] equal to 2.
                    if((cGame.playerStats[0] * 12 + cGame.currentLevel)==2 && cGame.playerStats[26] == 2)
                        cGame.introPanelPending =true;
                }
                return;
        }
    }

    /**
     * Only activeCharacter 1 has stages. For every other character the answer is false, so the
     * stage exemptions never apply there.
     */
    private static boolean isStage(int stageId){
        if(cGame.activeCharacter==1){
            return cGame.activeSlot==stageId;
        }
        return false;
    }

    /**
     * Type 5 counts only for the lane head, whose data[14] is 0. These are the types that give a
     * single warning sound while approaching.
     */
    private boolean isTimedType(){
        int type = data[10];
        switch(type){
            case 9:
            case 1:
                return true;
            case 5:
                if(data[14]==0) return true;
        }

        return false;
    }

    /**
     * Packs sortLayer into bits 20 and up, the rounded y into bits 10..19 and data[1] % 50 into
     * the low bits. sortLayer 10, y 200 and data[1] 123 give 10485760 + 204800 + 23 = 10690583. A
     * y outside 0..1023 carries into the layer part.
     */
    private int sortKey() {
        return (sortLayer << 20) + (cGame.scaleRounded(posY) << 10) + (data[1] % 50);
    }

    /**
     * The direction argument is not read. Facing is refreshed from dir before the looping start
     * animation begins.
     */
    private void loopAnimation(int anim, int direction) {
        updateFacing();
        sprite.playAnimation(anim, -1);
    }

    /**
     * The first switch sets the mode sprite for modes 1, 3, 4 and 5; modes 0 and 2 keep it.
     */
    private void setModeSprite(int playerState, boolean live) {
        switch (currentMode) {
            case 1:
                modeSprite.setAnimation(7, -1,  true);
                break;
            case 3:
                switch (playerState) {
                    case 3:
                        modeSprite.setAnimation(6, -1,  true);
                        break;
                    case 4:
                        modeSprite.setAnimation(6, -1,  true);
                        break;
                    case 6:
                    case 1:
                        modeSprite.setAnimation(5, -1,  true);
                        break;
                }
                break;
            case 4:
                modeSprite.setAnimation(9, -1,  true);
                break;
            case 5:
                modeSprite.setAnimation(8, -1,  true);
                break;
        }
        if(!live)return;
        // With live set, the current pose moves into the bank of the new mode: base animations
        // 4..6 of state 3 become 17..19 in modes 0 and 3 and 26..28 in mode 2. With subIndex 1 in
        // mode 2 that is 1 + 4 + 22 = 27.
        switch(playerState){
            case 6:
                if(sprite.anim!=10 && sprite.anim!=20 && sprite.anim!=29) break;
                if(isMode(0) || isMode(3))
                    sprite.playAnimation(sprite.anim+10, -1);
                else if(isMode(2))
                    sprite.playAnimation(sprite.anim+19, -1);
                updateFacing();
                break;
            case 3:
                if((sprite.anim>=4 && sprite.anim<=6) || (sprite.anim>=17 && sprite.anim<=19) || (sprite.anim>=26 && sprite.anim<=28)){
                    if(isMode(0) || isMode(3))
                        sprite.playAnimation((subIndex+4)+13, -1);
                    else if(isMode(2))
                        sprite.playAnimation((subIndex+4)+22, -1);
                    updateFacing();
                }
                break;
            case 1:
                if((sprite.anim>=1 && sprite.anim<=3) || (sprite.anim>=14 && sprite.anim<=16) || (sprite.anim>=23 && sprite.anim<=25)){
                    if(isMode(0) || isMode(3))
                        sprite.playAnimation((subIndex+1)+13, -1);
                    else if(isMode(2))
                        sprite.playAnimation((subIndex+1)+22, -1);
                    updateFacing();
                }
                break;
        }
    }
    /**
     * Knock-back types take the given direction and drop one sortLayer. updateAll uses that
     * lowered layer as the sign that the body should drift. Mode-driven hits in modes 0 and 3 use
     * state 4, all others state 2.
     */
    private void knockOut(int direction, boolean scores, boolean fromMode) {
        if (isKnockBackType()) {
            dir = direction;
            sortLayer--;
        }
        pulseEffect();
        if (fromMode){
            setAnimState(isMode(0) || isMode(3) ? 4 : 2);
        }
        else{
            setAnimState(2);
        }
        // A type 2 releases data[14] markers. data[14] 3 gives variants 0, 1 and 2 (straight, left
        // and right in setDropState), while data[14] 2 gives only 1 and 2.
        if (data[10] == 2){
            for (int i = 0; i < data[14]; i++){
                spawnMarker(worldX, worldY - yOffsets[cGame.resolutionIndex], data[14] == 2 ? i + 1 : i, 0);
            }
        }
        // timer -1 marks a knockout that calls reportGoalEvent when its flight animation ends in
        // updateAll; -2 marks one that reports nothing.
        if (scores){
            timer = -1;
            awardPoints();
        } else {
            timer = -2;
        }
    }

    /**
     * Replaces a whole type 6 with three pieces. The whole is marked dead and uncounted first, and
     * its own slot units are not freed here; each piece frees one unit when it goes.
     */
    private static void spawnBurst(FontSet node, int state, boolean fromMode){
        node.data[0] = -1;
        activeCounts[node.data[10]]--;
        boolean toggle = cGame.randomRange(0, 99) > 50;
        int[] points;
        if(node.sprite==null){
            cGame.nodeRect[0] = 0;
            cGame.nodeRect[1] = 0;
            cGame.nodeRect[2] = 0;
            cGame.nodeRect[3] = 0;
            points = cGame.nodeRect;
        } else {
            points = node.sprite.spriteData.getMarkerPoints(node.sprite.anim, node.sprite.frame, new int[6], 0, -1);
            // The x coordinates are negated in exactly the cases where updateFacing sets FLIP_H,
            // so the pieces start at the marker points as drawn.
            if((node.dir!=0 || !node.usesMirrorFrame()) && (node.dir!=1 || node.usesMirrorFrame()) && points!=null){
                for(int z = 0; z<points.length; z+=2)
                    points[z] = -points[z];
            }
        }
        // Piece directions alternate by index, and the toggle swaps which pieces face which way.
        // State 2 or 4 sends the pieces straight into a scoring knockout; any other state is just
        // applied to them.
        for(int piece=0;piece<3;piece++) {
            FontSet burst = spawn(6, node.posX + cGame.scaleByShift(points[piece << 1]), node.posY + cGame.scaleByShift(points[(piece << 1) + 1]), toggle?(piece+1)%2:piece%2, state);
            if(burst!=null)
                burst.data[14] = 1;
            if (state == 2 || state == 4)
                burst.knockOut(burst.dir, true, fromMode);
            else
                burst.setAnimState(state);
        }
    }

    /**
     * Applies a player hit to other. self is true for the player's own landing, which shows the
     * hit effect on effectSprite and usually moves the player to state 6. self is false for area
     * hits, and most cases then leave the player's state alone. The knockback direction follows
     * the sign of tiltInput.
     */
    private void handleHit(FontSet other, boolean self, boolean direct) {
        switch(other.data[0]){
            case 47:
                // Kind 47 reacts only in its rest state 0. Subtype 0 plays its one-shot patrol
                // state 3, forces mode 5 and bounces the player. Subtype -1 rolls a subtype from
                // randomRange(0, 500) % 5 and starts state 1.
                switch(other.data[10]){
                    case 0:
                        if(other.state==0) {
                            other.setPatrolState(3);
                            setMode(5);
                            setBodyState(6);
                        }
                        return;
                    case -1:
                        if(other.state==0) {
                            other.data[10] = cGame.randomRange(0, 500) % 5;
                            other.setPatrolState(1);
                            setBodyState(6);
                        }
                        return;
                }
                return;
            case 46:
                // The player's animations 37 and 38 add bonus stats on contact. Animation 38
                // also shows a popup, and boostActive[0] doubles the award.
                if(currentAnim()==37 || currentAnim()==38){
                    switch(currentAnim()){
                        case 37:
                            cGame.addToStat(1, 2);
                            break;
                        case 38:
                            showMessage(0, cGame.boostActive[0] ? 2:1);
                            if(cGame.boostActive[0])
                                cGame.addToStat(4, 2);
                            else
                                cGame.addToStat(4, 1);
                            break;
                    }
                }
                // Marking the pickup dead is enough; updateAll unlinks it when it next reaches it.
                // The same pickup rules are repeated for mode 0 landings in updateAll, so a change
                // here has to be made there too.
                other.data[0] = -1;
                cGame.reportGoalEvent(12);
                // Pickup variants 0..4 set modes 0..4 and variant 6 sets mode 5; setMode loads
                // each mode's time and jump pair.
                switch(other.data[10]){
                    case 0:
                        setMode(0);
                        break;
                    case 1:
                        setMode(1);
                        break;
                    case 2:
                        setMode(2);
                        break;
                    case 3:
                        setMode(3);
                        cGame.playSound(25);
                        break;
                    case 4:
                        setMode(4);
                        cGame.playSound(20);
                        break;
                    case 6:
                    	setMode(5);
                        cGame.playSound(23);
                        break;
                    case 5:
                        // Pickup variant 5 drops three type-2 nodes on the floor line at 1/4, 1/2
                        // and 3/4 of screenWidth. Example: screenWidth 480 gives 120, 240 and
                        // 360 before scaling.
                        for(int i = 0; i<3; i++){
                            FontSet node = spawn(2, cGame.scaleByShift(cGame.screenWidth*(i+1)/4), cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), 0, 10);
                            if(node!=null)
                                node.data[14] = 3;
                        }
                        cGame.playSound(26);
                        break;
                }
                setBodyState(6);
                effectSprite.setAnimation(2, 1, true);
                effectSprite.x = worldX;
                effectSprite.y = worldY;
                return;
            case 45:
                if(currentAnim()>=35 && currentAnim()<=38) {
                    switch (currentAnim()) {
                        case 35:
                            ownRectAreaHit = true;
                            break;
                        case 37:
                            cGame.addToStat(1, 2);
                            break;
                        case 38:
                            showMessage(0, cGame.boostActive[0] ? 2:1);
                            if(cGame.boostActive[0])
                                cGame.addToStat(4, 2);
                            else
                                cGame.addToStat(4, 1);
                            break;
                    }
                }
                // Hits are resolved by creature subtype. Every knockout passes tiltInput's sign as
                // the direction and scores.
                switch(other.data[10]){
                    case 0:
                    case 4:
                    case 2:
                        other.knockOut(tiltInput>0?1:0, true, true);
                        if(self)
                            setBodyState(6);
                        break;
                    case 5:
                        int count = 0;
                        // Hitting the lane head releases follower [1] and then [2] into state 0;
                        // hitting [1] releases only [2]. A released follower no longer follows the
                        // head and leaves once its 3000 ms wait ends off screen.
                        if(laneNodes[0]==other) {
                            if(laneNodes[1]!=null && laneNodes[1].state==1)
                                laneNodes[1].setAnimState(0);
                            count = 1;
                        }else if(laneNodes[1]==other)
                            count = 1;
                        if(count==1 && laneNodes[2]!=null && laneNodes[2].state==1)
                            laneNodes[2].setAnimState(0);
                        other.knockOut(tiltInput>0?1:0, true, true);
                        if(self)
                            setBodyState(6);
                        break;
                    case 6:
                        // A whole type 6 (data[14] 0) splits. Frozen, it becomes three knocked-out
                        // pieces; otherwise the whole scores and its pieces enter state 9 and
                        // fall. A piece (data[14] 1) is simply knocked out.
                        switch(other.data[14]){
                            case 0:
                                if(other.state==3)
                                    spawnBurst(other, 2, true);
                                else {
                                    spawnBurst(other, 9, false);
                                    other.awardPoints();
                                }
                                break;
                            case 1:
                                other.knockOut(tiltInput>0?1:0, true, true);
                                break;
                        }
                        if(self)
                            setBodyState(6);
                        break;
                    case 1:
                        // A type 1 in state 1 is moving and is not knocked out. The player still
                        // rebounds: always state 3 in mode 4, state 4 for a direct landing
                        // elsewhere, and no change in mode 3.
                        if(other.state!=1)
                            other.knockOut(tiltInput>0?1:0, true, true);
                        if(isMode(4)){
                            setBodyState(3);
                        }else if(!isMode(3))
                            setBodyState(direct?4:3);
                        break;
                    case 8:
                        if(other.state==3 || isMode(0) || isMode(3) || currentAnim()==36){
                            other.knockOut(tiltInput > 0 ? 1 : 0, true, true);
                        } else {
                            // awardPoints reads data[14] after it is raised, so the first hit pays
                            // 2× and the second 4× the base value. The hit at stage 2 knocks the
                            // creature out. Mode 0 or 3, animation 36, or a frozen creature skips the
                            // stages and knocks it out at once.
                            switch(other.data[14]){
                                case 0:
                                    other.frontSprite.setAnimation(10, 1, true);
                                    other.frontSprite.x = other.worldX;
                                    other.frontSprite.y = other.worldY;
                                    other.data[14] = 1;
                                    other.setAnimState(0);
                                    other.awardPoints();
                                    cGame.playSound(31);
                                    break;
                                case 1:
                                    other.frontSprite.setAnimation(11, 1, true);
                                    other.frontSprite.x = other.worldX;
                                    other.frontSprite.y = other.worldY;
                                    other.data[14] = 2;
                                    other.setAnimState(0);
                                    other.awardPoints();
                                    cGame.playSound(31);
                                    break;
                                case 2:
                                    other.knockOut(tiltInput > 0 ? 1 : 0, true, true);
                                    break;
                            }
                        }
                        if(self)
                            setBodyState(6);
                        break;
                    case 3:
                        if(isMode(0) || isMode(3) || currentAnim()==36)
                            other.knockOut(tiltInput > 0 ? 1 : 0, true, true);
                        else {
                            // Without a mode, a type 3 goes through stages. States 0 and 1 go to 5
                            // (which runs on to 6 and 1), states 5 and 6 go to 7 (then 8 and 1),
                            // and states 3, 7 or 8 knock it out. awardPoints then pays the base
                            // value from state 5, twice it from 7, and four times it from a
                            // state-2 knockout.
                            switch(other.state){
                                case 0:
                                case 1:
                                    other.setAnimState(5);
                                    other.awardPoints();
                                    break;
                                case 3:
                                    other.knockOut(tiltInput > 0 ? 1 : 0, true, true);
                                    break;
                                case 5:
                                case 6:
                                    other.setAnimState(7);
                                    other.awardPoints();
                                    break;
                                case 7:
                                case 8:
                                    other.knockOut(tiltInput > 0 ? 1 : 0, true, true);
                                    break;
                            }
                        }
                        if(self)
                            setBodyState(6);
                        break;
                    case 7:
                    case 9:
                        // Types 7 and 9 always fall. Outside modes 0, 3 and 4, the player's own
                        // landing costs 15 of counter 1 (not for characters 1 and 2) and gives
                        // state 4 for a direct landing, state 3 otherwise.
                        other.knockOut(tiltInput > 0 ? 1 : 0, true, true);
                        if(self && !isMode(4) && !isMode(3) && !isMode(0)){
                            if(cGame.activeCharacter!=1 && cGame.activeCharacter!=2)
                                cGame.consumeCounter(1, 15);
                            if(direct)
                                setBodyState(4);
                            else
                                setBodyState(3);
                        } else {
                            setBodyState(3);
                        }
                        break;
                    case 10:
                        // The first hit on a type 10 with data[14] 0 turns it to data[14] 1 and
                        // state 1 with a front effect. Any later hit, or a hit in animation 36, knocks
                        // it out.
                        if(other.data[14]==0 && currentAnim()!=36){
                            other.frontSprite.setAnimation(4, 1, true);
                            other.frontSprite.x = other.worldX;
                            other.frontSprite.y = other.worldY;
                            other.data[14] = 1;
                            other.setAnimState(1);
                        }else{
                            other.knockOut(tiltInput>0?1:0, true, true);
                        }
                        if(self)
                            setBodyState(6);
                        break;
                    case 11:
                        // Type 11 bounces the player into state 6 even through an area hit.
                        other.knockOut(tiltInput>0?1:0, true, true);
                        setBodyState(6);
                        break;
                }
                // Only the player's own landing shows the contact effect, animation 3 in mode 3
                // and 1 otherwise. Mode 3's animation 3 in turn triggers the area-hit pass.
                if(self){
                    effectSprite.setAnimation(isMode(3) ? 3:1, 1, true);
                    effectSprite.x = worldX;
                    effectSprite.y = worldY;
                }
                return;
        }
    }

    /**
     * True while the mainActor runs its state-9 payout, which initState starts for subtype 1.
     */
    static boolean isSpecialActive(){
        return mainActor != null && mainActor.state==9;
    }

    /**
     * Checks whether the node is within margin of the view on every side, using the same vertical
     * reference as drawing.
     */
    private boolean isNear(int margin){
        return (worldY + margin - cGame.scaleRounded(0)) >= 0 &&
                (worldY - margin - cGame.scaleRounded(0)) <= GameListener.viewHeight &&
                (worldX + margin) >= 0 &&
                (worldX - margin) <= GameListener.viewWidth;
    }

    /**
     * Rects are x0, y0, x1, y1 with inclusive edges, so touching edges count as overlap:
     * [0,0,10,10] and [10,5,20,20] overlap.
     */
    private static boolean rectsOverlap(int[] rect0, int[] rect1) {
        if (rect0[0] > rect1[2]) return false;
        if (rect0[2] < rect1[0]) return false;
        if (rect0[1] > rect1[3]) return false;
        return rect0[3] >= rect1[1];
    }

    /**
     * Modes 1, 3, 4 and 5 have a visible mode sprite; modes 0 and 2 change the player's animation
     * bank instead.
     */
    private static boolean isMovingMode(){
        switch(currentMode){
            case 5:
            case 3:
            case 4:
            case 1:
                return true;
        }
        return false;
    }

    /**
     * Returns the node's own cached array, so a caller that keeps it sees it change when the rect
     * is measured again. The first call in a frame computes it and later calls return it
     * unchanged.
     */
    private int[] getBounds(){
        if(cachedBounds==null)
            cachedBounds = new int[4];
        if(rectCached)
            return cachedBounds;
       rectCached = true;
        if(spriteId==-1)return cachedBounds;
        switch (data[0]){
            case 45:
            case 48:
            case 44:
            case 46:
                // For these kinds the frame rect is moved by the sprite's frame offset, whose x
                // sign follows the facing and flips for sheets outside the mirror rule.
                toWorld();
                int xOffset = sprite.spriteData.getOffsetX(sprite.anim, sprite.frame);
                int yOffset = sprite.spriteData.getOffsetY(sprite.anim, sprite.frame);
                sprite.spriteData.getFrameRect(cachedBounds, sprite.getFrameIndex(), 0, 0, facingBits);
                if(usesMirrorFrame()){
                    cachedBounds[0] += worldX + (dir==0?xOffset:-xOffset);
                    cachedBounds[1] += worldY + yOffset;
                    cachedBounds[2] += worldX +  (dir==0?xOffset:-xOffset);
                    cachedBounds[3] += worldY + yOffset;
                }else{
                    cachedBounds[0] += worldX + (dir==1?xOffset:-xOffset);
                    cachedBounds[1] += worldY + yOffset;
                    cachedBounds[2] += worldX + (dir==1?xOffset:-xOffset);
                    cachedBounds[3] += worldY + yOffset;
                }
                break;
            case 47:
            case 21:
                toWorld();
                sprite.spriteData.getFrameRect(cachedBounds, sprite.getFrameIndex(), 0, 0, facingBits);
                // An empty frame rect (width plus height not positive) gets both x edges set to
                // -data[1].
                if((cachedBounds[2] + cachedBounds[3]) <=0){
                    cachedBounds[0] = -data[1];
                    cachedBounds[2] = -data[1];
                }

                cachedBounds[0] += worldX;
                cachedBounds[1] += worldY;
                cachedBounds[2] += worldX;
                cachedBounds[3] += worldY;
                break;
            case 20:
                (cGame.sprites[spriteId]).getModuleRect(animFrame, 0, cachedBounds, facingBits);
                if((cachedBounds[2] + cachedBounds[3]) <=0){
                    cachedBounds[0] = -data[1];
                    cachedBounds[2] = -data[1];
                }
                cachedBounds[2] = cachedBounds[0] + cachedBounds[2];
                cachedBounds[3] = cachedBounds[1] + cachedBounds[3];
                cachedBounds[0] += cGame.scaleRounded(posX);
                cachedBounds[1] += cGame.scaleRounded(posY);
                cachedBounds[2] += cGame.scaleRounded(posX);
                cachedBounds[3] += cGame.scaleRounded(posY);
                break;
        }
        return cachedBounds;
    }

    private int currentAnim(){
        return sprite.anim;
    }

    /**
     * Calls initSprites on every listed node of all four layers. Sprites are only created where
     * missing, but start animations restart, and the player is recentred and set to state 0.
     */
    static void refreshAll() {
        for(int i = 0; i < 4; i++)
            for(FontSet node = layerHeads[i]; node != null; node = node.nextInLayer)
                node.initSprites();
    }

    /**
     * Events 1, 3, 4, 6 and 7 force modes 3, 2, 0, 1 and 5 and set running false, which stops the
     * kind-48 updates, drawing and state changes. Events 2 and 5 restart the mainActor as subtype
     * 4 or 2.
     */
    static void triggerEvent(int id){
        switch (id){
            case 7:
                setMode(5);
                running = false;
                break;
            case 6:
            	setMode(1);
            	running = false;
            	break;
            case 5:
                mainActor.data[10] = 2;
                mainActor.initState();
                break;
            case 4:
            	setMode(0);
            	running = false;
            	break;
            case 3:
            	setMode(2);
            	running = false;
            	break;
            case 2:
                mainActor.data[10] = 4;
                mainActor.initState();
                break;
            case 1:
            	setMode(3);
            	running = false;
            	break;
        }
    }

    /**
     * The ten listed sheets are drawn facing the other way. updateFacing, getBounds, computeBounds
     * and spawnBurst all invert their mirror handling for them.
     */
    private boolean usesMirrorFrame(){
        return spriteId != 16 && spriteId != 36 && spriteId != 17 &&
                spriteId != 22 && spriteId != 25 && spriteId != 28 &&
                spriteId != 29 && spriteId != 30 && spriteId != 31 && spriteId != 32;
    }

    /**
     * Rect indexes 0 and 1 are cached per frame in subBoxes, and updateAll clears subBoxDone. The
     * collision rect comes as x, y, w, h, becomes corners, and is moved by the frame offset
     * (signed by facing) and by offsetX and offsetY, which callers pass as worldX and worldY.
     */
    private int[] computeBounds(int offsetX, int offsetY, int rectIndex, int anim, int frame) {
        int[] bounds;

        if (subBoxDone == null) {
            subBoxes = new int[3][];
            subBoxDone = new boolean[2];
        }

        if (rectIndex < 2) {
            if (subBoxes[rectIndex] == null)
                subBoxes[rectIndex] = new int[4];
            if (subBoxDone[rectIndex])
                return subBoxes[rectIndex];
            bounds = subBoxes[rectIndex];
            subBoxDone[rectIndex] = true;
        } else {
            bounds = null;
        }

        if (sprite == null) {
            bounds[0] += offsetX;
            bounds[1] += offsetY;
            bounds[2] += offsetX;
            bounds[3] += offsetY;
        } else {
            sprite.spriteData.getCollisionRect(anim, frame, rectIndex, bounds, facingBits, false);

            int xOffset = sprite.spriteData.getOffsetX(sprite.anim, sprite.frame);
            int yOffset = sprite.spriteData.getOffsetY(sprite.anim, sprite.frame);

            // The same empty-rect rule as getBounds applies: width plus height not positive sets
            // both x edges to -data[1].
            if ((bounds[2] + bounds[3]) <= 0) {
                bounds[0] = -data[1];
                bounds[2] = -data[1];
            }
            bounds[2] = bounds[0] + bounds[2];
            bounds[3] = bounds[1] + bounds[3];

            if (usesMirrorFrame()) {
                bounds[0] += (dir == 0 ? xOffset : -xOffset) + offsetX;
                bounds[1] += yOffset + offsetY;
                bounds[2] += (dir == 0 ? xOffset : -xOffset) + offsetX;
                bounds[3] += yOffset + offsetY;
            } else {
                bounds[0] += (dir == 1 ? xOffset : -xOffset) + offsetX;
                bounds[1] += yOffset + offsetY;
                bounds[2] += (dir == 1 ? xOffset : -xOffset) + offsetX;
                bounds[3] += yOffset + offsetY;
            }
        }

        return bounds;
    }
    private int[] cachedBounds;

    private int[][] subBoxes = null;
    private boolean[] subBoxDone = null;

    /**
     * The template is copied so that each node owns its data and can change it. The layer position
     * is chosen inside createFromData from the template's own x and y, before x and y here replace
     * them. toWorld comes before initSprites because the sprite is created at worldX and worldY.
     */
    static FontSet spawn(int type, int x, int y, int dir, int state) {
        if (spriteTemplates[type] == null) return null;
        
        int[] template = new int[spriteTemplates[type].length];
        System.arraycopy(spriteTemplates[type], 0, template, 0, spriteTemplates[type].length);
        
        FontSet node = createFromData(template);
        node.dir = dir;
        node.posX = x;
        node.posY = y;
        node.toWorld();
        node.initSprites();
        node.setAnimState(state);
        
        activeCounts[type]++;
        
        return node;
    }


    private FontSet nextInLayer;
    private FontSet prevInLayer;
    private int sortLayer;
    private FontSet nextActive;

    /**
     * Reads the kind from data[0]. For kinds 48, 47, 46, 45 and 21 the layout is [5] sheet, [6]
     * start animation, [7] visible, [8] layer and [9] active. Kind 11 takes the sheet from [6].
     * Unknown kinds become -1 and are unlinked on their first update.
     */
    public static FontSet createFromData(int[] data) {
        int layer = 0;
        if(data[0]==22)
            layer = 2;

        FontSet node = new FontSet();
        node.posX = cGame.scaleByShift(data[2]);
        node.posY = cGame.scaleByShift(data[3]);
        node.spriteId = -1;
        node.extraFlag = 0;
        node.paletteIndex = 0;
        node.state = 0;
        node.data = data;

        switch(data[0]){
            case 48:
                node.spriteId = node.data[5];
                node.sortLayer = node.data[8] + 10;
                if(node.data[7]==0)
                    node.hidden = true;
                node.startAnim = node.data[6];
                if(node.data[9]==0)
                    node.inactive = true;
                // The last kind-48 node built becomes mainActor, replacing any earlier one.
                mainActor = node;
                break;
            case 47:
                node.spriteId = node.data[5];
                node.sortLayer = node.data[8] + 10;
                if(node.data[7]==0)
                    node.hidden = true;
                node.startAnim = node.data[6];
                if(node.data[9]==0)
                    node.inactive = true;
                break;
            case 46:
                node.spriteId = node.data[5];
                node.sortLayer = node.data[8] + 10;
                if(node.data[7]==0)
                    node.hidden = true;
                node.startAnim = node.data[6];
                if(node.data[9]==0)
                    node.inactive = true;
                break;
            case 45:
                node.spriteId = node.data[5];
                node.sortLayer = node.data[8] + 10;
                if(node.data[7]==0)
                    node.hidden = true;
                node.startAnim = node.data[6];
                if(node.data[9]==0)
                    node.inactive = true;

                // Stop point in the middle third of the width; screenWidth 480 gives 160..320
                // before scaling.
                node.data[13] = cGame.scaleByShift(cGame.randomRange(cGame.screenWidth/3, (cGame.screenWidth<<1)/3));
                break;
            // Kind 44 layout: [6] paletteIndex, [7] start animation, [8] visible, [9] layer, [10]
            // active.
            case 44:
                node.spriteId = node.data[5];
                node.sortLayer = node.data[9] + 10;
                if (node.data[8] == 0)
                    node.hidden = true;

                node.startAnim = node.data[7];
                node.paletteIndex = node.data[6];

                // An active kind 44 becomes cGame.hippoNode, which setMode and resetModeFlag use.
                if (node.data[10] == 0)
                    node.inactive = true;
                else
                    cGame.hippoNode = node;
                break;
            case 11:
                node.spriteId = node.data[6];
                node.startAnim = node.data[7];
                node.sortLayer = node.data[8] + 10;
                break;
            case 21:
                node.spriteId = node.data[5];
                node.sortLayer = node.data[8] + 10;

                if(node.data[7]==0)
                    node.hidden = true;
                node.startAnim = node.data[6];
                break;
            case 20:
                node.spriteId = node.data[5];
                node.animFrame = node.data[6];
                node.sortLayer = node.data[8] + 10;
                if(data[7]==0){
                    node.hidden = true;
                }
                break;
            case -2:
                // The background kind gets sortLayer -1, so it sorts ahead of all drawn nodes,
                // whose layers start at 10.
                node.sortLayer = -1;
                break;
            default:
                node.data[0] = -1;
                break;
        }
        // A fresh node's facingBits is 0, so dir comes out 0 for mirror sheets and 1 for the
        // others. spawn and spawnPickup overwrite dir afterwards.
        if(node.spriteId > -1 && node.data[0]!=-1){
            if(node.usesMirrorFrame())
                node.dir = (node.facingBits & FontSet.FLIP_H)==0?0:1;
            else
                node.dir = (node.facingBits & FontSet.FLIP_H)==0?1:0;
            if(node.sprite!=null)
                node.sprite.flags = node.facingBits & 15;
            // Marks the sprite id as in use and, in cellScores, the bit for paletteIndex.
            cGame.spriteInUse[node.spriteId] = true;
            cGame.blockFlags[node.spriteId] = cGame.blockFlags[node.spriteId] | 1;
            if(node.paletteIndex > -1)
                cGame.cellScores[node.spriteId] = cGame.cellScores[node.spriteId] | (1<<node.paletteIndex);
        }

        node.layerIdx = layer;

        // Walks past every node with a smaller key, so the new node goes in front of nodes with an
        // equal key. Keys 5, 7, 7 with a new 7 give 5, new 7, 7, 7.
        FontSet prev = null;
        FontSet next = null;
        for(next = layerHeads[layer];
            next != null && node.sortKey() > next.sortKey();
            next = next.nextInLayer)
            prev = next;
        node.prevInLayer = prev;
        node.nextInLayer = next;
        if(prev==null)
            layerHeads[layer] = node;
        else
            prev.nextInLayer = node;
        if(next != null)
            next.prevInLayer = node;

        return node;
    }

    /**
     * Works in two passes per layer. The first clears every rect cache so that no rect from the
     * last frame survives; the second updates. next is read before each update because a node can
     * unlink itself.
     */
    static void updateAll(){
        for(int layer=0; layer<4; layer++){
            if(layer==1) continue;
            FontSet node;
            FontSet next;
            for(node = layerHeads[layer];
                node != null;
                node = next){
                next = node.nextInLayer;
                if(node.subBoxDone != null){
                    for(int i = 0; i< node.subBoxDone.length; i++)
                        node.subBoxDone[i] = false;
                }
                node.rectCached = false;
            }
            for(node = layerHeads[layer];
                node != null;
                node = next){
                next = node.nextInLayer;

                // Only the player is updated off screen. An off-screen creature (kind 45) is
                // removed at once with its slot and count bookkeeping; other kinds just wait
                // without updating.
                if(node.data[0]!=44 && !node.isOnScreen()){
                    node.toWorld();
                    if(node.data[0]==45){
                        if(cGame.activeCharacter!=-1) {
                            for (int i = 0; i < maxSlots[cGame.activeCharacter]; i++) {
                                if (slotTypes[i] == node.data[10]) {
                                    slotTypes[i] = -1;
                                    break;
                                }
                            }
                            // A whole type 6 frees the three units it took. Type 11 holds no unit,
                            // and each other creature frees one, which also covers each of the
                            // three burst pieces.
                            if(node.data[10]==6 && node.data[14]==0) {
                                activeSlots -= 3;
                            }else if(node.data[10]!=11)
                                activeSlots--;
                        }
                        node.data[0] = -1;
                        activeCounts[node.data[10]]--;
                        node.unlink();
                    }
                } else {
                    switch(node.data[0]){
                        case 48:
                            // With running false the mainActor and the shared boss sprite freeze.
                            // When inactive, the animations play but its state machine does not
                            // run.
                            if(!running) break;
                            node.sprite.update(cGame.frameDelta);
                            bossSprite.update(cGame.frameDelta);

                            if(node.inactive) break;
                            node.tickState();
                            break;
                        case 47:
                            node.sprite.update(cGame.frameDelta);
                            if(node.inactive) break;
                            // Kind 47 states: 3 removes subtype 0 once its one-shot ends; 2 flies
                            // subtypes 2 and 3 to the left or right edge at mid-height; 1 returns
                            // to rest; 0 counts down subtype 1's 3000 ms and then removes it.
                            switch(node.state){
                                case 3:
                                    switch(node.data[10]){
                                        case 0:
                                            if(node.sprite.isFinished())
                                                node.data[0] = -1;
                                            break;
                                    }
                                    break;
                                case 2:
                                    switch(node.data[10]){
                                        case 2:
                                            if(node.moveToward(0, cGame.scaleByShift(cGame.screenHeight>>1), cGame.scaleByShift(3)))
                                                node.data[0] = -1;
                                            break;
                                        case 3:
                                            if(node.moveToward(cGame.scaleByShift(cGame.screenWidth), cGame.scaleByShift(cGame.screenHeight>>1), cGame.scaleByShift(3)))
                                                node.data[0] = -1;
                                            break;
                                    }
                                    break;
                                case 1:
                                    switch(node.data[10]){
                                        case 0:
                                            if(node.sprite.isFinished())
                                                node.setPatrolState(0);
                                            break;
                                        case 1:
                                            node.setPatrolState(0);
                                            break;
                                        case 2:
                                        case 3:
                                            if(node.sprite.isFinished())
                                                node.setPatrolState(2);
                                            break;
                                    }
                                    break;
                                case 0:
                                    if(node.data[10]==1){
                                        node.timer -= cGame.frameDelta;
                                        if(node.timer<=0){
                                            node.data[0] = -1;
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 46:
                            node.sprite.update(cGame.frameDelta);
                            if(node.inactive) break;
                            switch(node.state){
                                case 1:
                                    if(node.sprite.isFinished())
                                        node.data[0] = -1;
                                    break;
                                case 0:
                                    // A pickup waits 4000 ms in state 0, then switches to its
                                    // one-shot state 1 animation and is removed when that ends.
                                    node.timer += cGame.frameDelta;
                                    if(node.timer>=4000)
                                        node.setPickupState(1);
                                    break;
                            }
                            break;
                        case 45:
                            // A frozen creature (state 3) holds its animation frame.
                            if(node.state!=3)
                                node.sprite.update(cGame.frameDelta);
                            if(node.inactive || node.hidden)break;
                            if(node.effectSprite!=null && node.effectSprite.isFinished()){
                                node.effectSprite.x = -cGame.screenWidth;
                                node.effectSprite.y = -cGame.screenHeight;
                            }else
                                node.effectSprite.update(cGame.frameDelta);
                            if(node.frontSprite!=null){
                                if(node.frontSprite.isFinished()){
                                    node.frontSprite.x = -cGame.screenWidth;
                                    node.frontSprite.y = -cGame.screenHeight;
                                }else{
                                    // The type-10 front effect drifts by data[11] in x and rises
                                    // 10 per frame while it plays.
                                    if(node.data[10]==10){
                                        node.frontSprite.x = node.frontSprite.x + node.data[11];
                                        node.frontSprite.y = node.frontSprite.y - 10;
                                    }
                                    node.frontSprite.update(cGame.frameDelta);
                                }
                            }
                            if(node.inactive) break;
                            boolean done = node.sprite.isFinished();
                            switch(node.state){
                                // Chains of one-shot states: 13 to 14 to 1 is a type 1 entering,
                                // 10 to 11 to 0 is a dropped type 2 landing, 5 to 6 to 1 and 7 to
                                // 8 to 1 are type 3 damage stages, and 12 removes the node.
                                case 14:
                                    if(done)
                                        node.setAnimState(1);
                                    break;
                                case 13:
                                    if(done)
                                        node.setAnimState(14);
                                    break;
                                case 12:
                                    if(done){
                                        node.data[0] = -1;
                                        activeCounts[node.data[10]]--;
                                    }
                                    break;
                                case 11:
                                    if(done)
                                        node.setAnimState(0);
                                    break;
                                case 10:
                                    if(node.sprite.isFinished())
                                        node.setAnimState(11);
                                    break;
                                case 9:
                                    // State 9 is a falling piece: it drifts along its direction,
                                    // falls 2 scaled units per frame and walks on in state 1 once
                                    // it reaches the floor.
                                    node.posX += node.dir==1?cGame.scaleByShift(node.data[11]):-cGame.scaleByShift(node.data[11]);
                                    node.bounceAtEdges();
                                    if(node.posY >= cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex])){
                                        node.posY = cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]);
                                        node.setAnimState(1);
                                        break;
                                    }
                                    node.posY += cGame.scaleByShift(2);
                                    break;
                                case 8:
                                    if(done)
                                        node.setAnimState(1);
                                    break;
                                case 7:
                                    if(done)
                                        node.setAnimState(8);
                                    break;
                                case 5:
                                    if(done)
                                        node.setAnimState(6);
                                    break;
                                case 6:
                                    if(done)
                                        node.setAnimState(1);
                                    break;
                                case 0:
                                    // Idle types play their state-0 animation once and then walk
                                    // on. A type 2 removes itself through state 12, any other
                                    // non-lane type goes straight to 1, and a released lane node
                                    // waits out its timer.
                                    if(node.isIdleType()){

                                        if(done)
                                            node.setAnimState(1);
                                    }else if(node.data[10]==2) {
                                        if(done)
                                            node.setAnimState(12);
                                    }else if(node.data[10]==5){
                                        // cGame.nodeRect is rebound here to this node's cached
                                        // rect array. Later code that writes into it writes into
                                        // that cache.
                                        cGame.nodeRect = node.getBoundsAt(node.worldX, node.worldY, 0);
                                        node.timer -= cGame.frameDelta;
                                        if(node.timer<=0){
                                            // The centre x of its rect is checked. The node leaves
                                            // only after its 3000 ms wait and only once that
                                            // centre lies outside 0..screenWidth; until then it
                                            // stays.
                                            int centerX = (cGame.nodeRect[0] + cGame.nodeRect[2])>>1;
                                            if(centerX<0 || centerX>cGame.screenWidth ){
                                                if(cGame.activeCharacter !=-1){
                                                    for(int i = 0; i<maxSlots[cGame.activeCharacter]; i++){
                                                        if(slotTypes[i] == 5){
                                                            slotTypes[i] = -1;
                                                            break;
                                                        }
                                                    }
                                                    activeSlots--;
                                                }
                                                node.data[0] = -1;
                                                activeCounts[node.data[10]]--;
                                            }
                                        }
                                    } else {
                                        node.setAnimState(1);
                                    }
                                    break;
                                case 2:
                                case 4:
                                    // Drift applies only to knock-back types whose sortLayer was
                                    // lowered in knockOut, and never in state 4.
                                    if(node.isKnockBackType() && node.sortLayer < node.data[8] + 10 && node.state !=4){
                                        node.posX += node.dir == 1 ? cGame.scaleByShift(node.data[11]):-cGame.scaleByShift(node.data[11]);
                                        node.posY -= cGame.scaleByShift(10);
                                    }
                                    if(done){
                                        if(node.data[10]>=3 && node.data[10]!=5 && cGame.activeCharacter !=-1){
                                            for(int i = 0; i<maxSlots[cGame.activeCharacter]; i++){
                                                if(slotTypes[i] == node.data[10]){
                                                    slotTypes[i] = -1;
                                                    break;
                                                }
                                            }
                                            if(node.data[10]==6 && node.data[14]==0)
                                                activeSlots -= 3;
                                            else if(node.data[10]!=11)
                                                activeSlots--;
                                        }
                                        node.data[0] = -1;
                                        activeCounts[node.data[10]]--;
                                        // A scoring knockout (timer -1) calls
                                        // reportGoalEvent, except for the head of a type-5 lane.
                                        // Difficulties 0 and 1 report only state-4 knockouts,
                                        // difficulty 3 never reports, and all others always
                                        // report.
                                        if(node.timer==-1 && ((node.data[10]!=5 || laneNodes[0]!=node))){
                                            boolean allow = false;
                                            switch(cGame.difficulty){
                                                case 0:
                                                case 1:
                                                    allow = node.state==4;
                                                    break;
                                                case 3:
                                                    break;
                                                default:
                                                    allow = true;
                                                    break;
                                            }
                                            if(allow)
                                                cGame.reportGoalEvent(node.data[10]);
                                        }
                                    }
                                    break;
                                case 1:
                                    // Read as (off the 50 margin and not type 5 or 11) or off the
                                    // 160 margin, so lanes and rising type 11 get the wider margin
                                    // before removal.
                                    if(!node.isNear(50) && node.data[10]!=5 && node.data[10]!=11 || !node.isNear(160)){
                                        // gone off screen: free its slot and remove it
                                        if(cGame.activeCharacter!=-1 && node.data[10]>=3){
                                            for(int i = 0; i<maxSlots[cGame.activeCharacter]; i++){
                                                if(slotTypes[i] == node.data[10]){
                                                    slotTypes[i] = -1;
                                                    break;
                                                }
                                            }
                                            if(node.data[10]==6 && node.data[14]==0)
                                                activeSlots -= 3;
                                            else if(node.data[10]!=11)
                                                activeSlots--;
                                        }
                                        node.data[0] = -1;
                                        activeCounts[node.data[10]]--;
                                    }else if(node.isIdleType() && (node.dir==1?node.posX>=node.data[13]:node.posX<=node.data[13])){
                                        node.data[13] = node.dir==1?cGame.scaleByShift(cGame.screenWidth<<1):-cGame.scaleByShift(cGame.screenWidth);
                                        node.setAnimState(0);
                                    }else if(node.data[10]==6){
                                        node.posX += node.dir==1?cGame.scaleByShift(node.data[11]):- cGame.scaleByShift(node.data[11]);
                                    }else if(node.data[10]==1){
                                        node.posX += node.dir==1?cGame.scaleByShift(node.data[11]):- cGame.scaleByShift(node.data[11]);
                                        cGame.nodeRect = node.getBoundsAt(node.worldX, node.worldY, 0);
                                        for(FontSet other = activeHead; other != null; other = other.nextActive){
                                            if(!other.hidden && other!=node){
                                                if(other.data[0]==45 && other.state!=2 && other.state!=4 && other.data[10]!=2 && other.data[10]!=11 && rectsOverlap(cGame.nodeRect, other.getBoundsAt(other.worldX, other.worldY, 0))){
                                                    if(other.data[10]==6){
                                                        switch(other.data[14]){
                                                            case 0:
                                                                spawnBurst(other, 2, false);
                                                                break;
                                                            case 1:
                                                                other.knockOut(node.dir, false, false);
                                                                break;
                                                        }
                                                    }else
                                                        other.knockOut(node.dir, false, false);
                                                }
                                            }
                                        }
                                    }else if(node.data[10]==5){
                                        // Only the lane head moves. Followers still in state 1 are
                                        // placed at the head's x each frame, which works because
                                        // all three spawn at the same point.
                                        if(laneNodes[0]==node) {
                                            node.posX += node.dir == 1 ? cGame.scaleByShift(node.data[11]) : -cGame.scaleByShift(node.data[11]);
                                            if (laneNodes[1] != null && laneNodes[1].state == 1) {
                                                laneNodes[1].posX = node.posX;
                                                laneNodes[1].toWorld();
                                            }
                                            if (laneNodes[2] != null && laneNodes[2].state == 1) {
                                                laneNodes[2].posX = node.posX;
                                                laneNodes[2].toWorld();
                                            }
                                        }
                                    }else if(node.data[10]==11){
                                        // Type 11 rises by data[11] scaled units per frame. When
                                        // it reaches the top it is removed, and only difficulty 3
                                        // reports that as a goal event.
                                        node.posY -= cGame.scaleByShift(node.data[11]);
                                        if(node.posY <=0){
                                            switch(cGame.difficulty){
                                                case 3:
                                                    cGame.reportGoalEvent(node.data[10]);
                                                    break;
                                            }
                                            node.data[0] = -1;
                                            activeCounts[node.data[10]]--;
                                        }
                                    } else {
                                        node.posX += node.dir==1?cGame.scaleByShift(node.data[11]):-cGame.scaleByShift(node.data[11]);
                                    }
                                    node.bounceAtEdges();
                                    // For charging types the timer toggles between 0 and -1, so
                                    // the charge sound plays once each time the looping animation
                                    // comes back to frame 0.
                                    if(node.isCharging()) {
                                        if(node.timer==0 && node.sprite.frame==0){
                                            node.timer = -1;
                                            switch(node.data[10]) {
                                                case 4:
                                                    cGame.playSound(32);
                                                    break;
                                                case 6:
                                                    cGame.playSound(32);
                                                    break;
                                                case 8:
                                                    cGame.playSound(32);
                                                    break;
                                                case 7:
                                                    cGame.playSound(28);
                                                    break;
                                            }
                                        }else if(node.sprite.frame!=0){
                                            node.timer = 0;
                                        }
                                    } else if(node.isTimedType() &&
                                              node.isNear(50) &&
                                              node.timer<=1000) {
                                        node.timer -= cGame.frameDelta;
                                        if(node.timer<=0){
                                            node.timer = 1001;
                                            switch (node.data[10]) {
                                                case 5:
                                                    cGame.playSound(37);
                                                    break;
                                                case 9:
                                                    cGame.playSound(36);
                                                    break;
                                                case 1:
                                                    cGame.playSound(35);
                                                    break;
                                            }
                                        }
                                    }
                                    break;
                            }
                            // Every creature's world position is refreshed after its move, so the
                            // next frame's rects and this frame's drawing agree.
                            node.toWorld();
                            break;
                        case 44:
                            node.sprite.update(cGame.frameDelta);
                            if(node.inactive || node.hidden) break;
                            if(node.inactive) break;
                            // Once an effect finishes it is parked off screen, except while the
                            // player is above the top. In mode 3 the end of effect animation 3
                            // also ends the mode, because mode 3 has no timer.
                            if(node.effectSprite!=null && node.effectSprite.isFinished()){
                                if(node.posY>=0){
                                    node.effectSprite.x = -cGame.screenWidth;
                                    node.effectSprite.y = -cGame.screenHeight;
                                }
                                if(node.effectSprite.anim==3 && isMode(3) && !isStage(1)){
                                    currentMode = -1;
                                    resetJump();
                                }
                            } else
                                node.effectSprite.update(cGame.frameDelta);
                            if(node.frontSprite!=null && node.frontSprite.isFinished()){
                                node.frontSprite.x = -cGame.screenWidth;
                                node.frontSprite.y = -cGame.screenHeight;
                            } else
                                node.frontSprite.update(cGame.frameDelta);
                            if(modeSprite !=null && isMovingMode() && (!isMode(3) || node.state==1))
                                modeSprite.update(cGame.frameDelta);
                            done = node.sprite.isFinished();

                            // Phase 0 calls resetState on every player update.
                            if(cGame.getPhase()==0){
                                cGame.resetState();
                            }
                            stateFlags = 0;
                            
                            // A swipe lasts five frame counts. On counts 1..4 the player is pushed
                            // by edgePad*16 per 1024 ms in the direction given by tiltInput +
                            // mainActor.dir; the fifth count ends it. At frameDelta 50 the push
                            // per frame is edgePad*800/1024, about 0.78 edgePad.
                            if(swipeState>=0) {
                            	if(++swipeState>4) {
                            		swipeState = -1;
                                    node.posX += ((tiltInput<<4)*cGame.frameDelta)>>10;
                                    node.clampX();
                            	} else {
                            		int push = ((tiltInput+mainActor.dir)==1?edgePad[cGame.resolutionIndex]:-edgePad[cGame.resolutionIndex])<<4;
                                    node.posX += push*cGame.frameDelta>>10;
                                    node.clampX();
                            	}
                            } else {
                            	node.posX += ((tiltInput<<4)*cGame.frameDelta)>>10;
                                node.clampX();
                            }
                            // States 0 and 5 hold the vertical position, so a paused arc does not
                            // drift.
                            if(node.state!=0 && node.state!=5){
                                // Vertical move for this frame, from v² - u² = 2·g·d with g =
                                // curGravity, shifted by 10 for the millisecond timer. Example:
                                // curGravity 100, lastSpeedY -50, speedY -49 gives ((2401 - 2500) <<
                                // 10) / 200 = -506, which is upward. Rising speeds shrink toward
                                // zero and falling speeds grow, so the sign comes out right on
                                // both sides of the apex. Speeds must stay below about 1448 in
                                // size, or the shifted square overflows an int.
                                node.posY += ((speedY*speedY - lastSpeedY*lastSpeedY)<<10)/(curGravity<<1);
                                // Reaching the floor clamps posY and sets bit 8. With levelTimer
                                // at 3 or more, the floor contact ends the run in state 8.
                                if(node.posY >=cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex])){
                                    node.posY = cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]);
                                    stateFlags |=8;
                                    if(cGame.levelTimer>=3 && node.state !=8)
                                        node.setBodyState(8);
                                }else if(node.state==3 || node.state==4 || node.state==2){
                                    // Past the apex (speed positive) the player switches to a
                                    // falling pose. On difficulty 6 mode 5 is forced first. The
                                    // special pose 7 needs playerStats[19] nonzero, a 10% roll,
                                    // fallCount at 5, no active mode, and the player below the top
                                    // edge.
                                    if(speedY>0){
                                        if(cGame.difficulty==6 && !isMode(5))
                                            setMode(5);
                                        if(cGame.playerStats[19] == 0){
                                            useSpecial = false;
                                            node.setBodyState(1);
                                        } else {
                                            useSpecial = cGame.randomRange(0, 100) < 10 && fallCount >= 5 &&  currentMode == -1 && node.posY>0;
                                            node.setBodyState(useSpecial ? 7:1);
                                        }
                                    }
                                }
                            }
                            // posY / rowStep picks the floor frame band. posY 0 gives band 0 and
                            // frame 69, and the floor itself gives band 5 and frame 65. Truncation
                            // puts small negative positions in band 0 too.
                            switch(node.posY/rowStep){
                                case 0:
                                    floorFrame = 69;
                                    break;
                                case 1:
                                    floorFrame = 68;
                                    break;
                                case 2:
                                    floorFrame = 67;
                                    break;
                                case 3:
                                    floorFrame = 66;
                                    break;
                                case 4:
                                case 5:
                                    floorFrame = 65;
                                    break;
                            }

                            // The sensor is read only in the airborne states 1, 3 and 4, with a
                            // dead zone of ±500. Mode 5 reverses the direction. Not in mode 5, a
                            // value of -800 gives +2400*gain/10000, a push to the right.
                            switch(node.state){
                                case 1:
                                case 3:
                                case 4:
                                    if((isMode(5) && cGame.instance.GetSensorValue() > 500) || (!isMode(5) && (cGame.instance.GetSensorValue()) < -500))
                                        tiltInput = ((Math.abs(cGame.instance.GetSensorValue()*3))*tiltScale[cGame.resolutionIndex])/10000;
                                    else if((isMode(5) && (cGame.instance.GetSensorValue()) < -500) || (!isMode(5) && cGame.instance.GetSensorValue() > 500))
                                        tiltInput = -((Math.abs(cGame.instance.GetSensorValue()*3))*tiltScale[cGame.resolutionIndex])/10000;
                                    else
                                        tiltInput = 0;
                            }
                            // The timer advance is capped at one nominal frame (1000 / Config.fps
                            // ms). A slow frame therefore stretches the jump in time instead of
                            // skipping along the arc; at 20 fps the cap is 50 ms. lastTime keeps
                            // the previous value so that lastSpeedY and speedY below bracket exactly
                            // this frame. States 5 and 7 hold the arc still.
                            if(node.state!=5 && node.state!=7){
                               lastTime = node.timer;
                               if(cGame.frameDelta<1000/Config.fps)
                                node.timer += cGame.frameDelta;
                              else
                               node.timer += 1000/Config.fps;
                            }
                            // States 8, 7 and 6 stop all motion. State 5 keeps the speeds, so the
                            // arc can continue once setBodyState(prevState) resumes it.
                            switch(node.state){
                                case 8:
                                    tiltInput = 0;
                                    lastSpeedY = 0;
                                    speedY = 0;
                                    if(done) {
                                        // When the state-8 animation ends, its last frame,
                                        // position and flags go to cGame.startOutro.
                                        cGame.startOutro(node.sprite.getFrameIndex(), node.posX, node.posY, node.sprite.flags);
                                    }
                                    break;
                                case 7:
                                    tiltInput = 0;
                                    lastSpeedY = 0;
                                    speedY = 0;
                                    if(done){
                                        node.setBodyState(1);
                                    }
                                    break;
                                case 6:
                                    tiltInput = 0;
                                    lastSpeedY = 0;
                                    speedY = 0;
                                    if(done){
                                        node.setBodyState(3);
                                    }
                                    break;
                                case 5:
                                    tiltInput = 0;
                                    if(done){
                                        node.setBodyState(prevState);
                                    }
                                    break;
                                case 4:
                                    // States 2, 3 and 4 are launches. Speed starts at -curLaunch
                                    // when timer is 0 and grows by curGravity every 1024 ms. With
                                    // the A pair it crosses zero, the apex, at 512 ms.
                                    lastSpeedY = -curLaunch + ((curGravity * lastTime)>>10);
                                    speedY = -curLaunch + ((curGravity * node.timer)>>10);
                                    break;
                                case 3:
                                case 2:
                                    lastSpeedY = -curLaunch + ((curGravity * lastTime)>>10);
                                    speedY = -curLaunch + ((curGravity * node.timer)>>10);
                                    break;
                                case 1:
                                    // State 1 is a fall from rest: speed is curGravity*timer/1024,
                                    // starting at 0.
                                    lastSpeedY = (curGravity * lastTime)>>10;
                                    speedY = (curGravity * node.timer)>>10;
                                    break;
                                case 0:
                                    tiltInput = 0;
                                    break;
                            }

                            node.toWorld();
                            ownRectAreaHit = false;
                            // The labelled block lets the mainActor's blocking contact skip every
                            // creature check with break collision.
                            collision: {
                                if(node.state!=0 && node.state!=2 && node.state!=8){
                                    // After this assignment cGame.nodeRect refers to the
                                    // node's own cached rect array, not a copy. Writes through
                                    // cGame.nodeRect change that cache until it is computed
                                    // again.
                                    cGame.nodeRect = node.getBoundsAt(node.worldX, node.worldY, 0);

                                    if(node.state!=5 && node.state!=6){
                                        // Leaving either side of the screen forces tiltInput to
                                        // twice the gain back toward the inside, overriding the
                                        // sensor for this frame.
                                        if(cGame.nodeRect[0] < 0)
                                            tiltInput = tiltScale[cGame.resolutionIndex]<<1;
                                        else if(cGame.nodeRect[2]>cGame.screenWidth)
                                            tiltInput = -(tiltScale[cGame.resolutionIndex]<<1);
                                    }

                                    if(mainActor!=null) {
                                        // Touching the resting mainActor (subtype 0) rolls a new
                                        // subtype from 1..5. Once gotSpecial is set, 3 is
                                        // rerolled, so subtype 3 comes at most once while the flag
                                        // stays set. Difficulty 7 always gives 4, and characters 1
                                        // and 2 turn 1 into 2 and 5 into 4.
                                        if (mainActor.data[10] == 0 && rectsOverlap(cGame.nodeRect, mainActor.getBounds())) {
                                            if(cGame.difficulty!=7) {
                                                do {
                                                    mainActor.data[10] = (cGame.randomRange(0, 99) % 5) + 1;
                                                }while(mainActor.data[10]==3 && gotSpecial);
                                                if (mainActor.data[10] == 3 && !gotSpecial)
                                                    gotSpecial = true;
                                            }else{
                                                mainActor.data[10] = 4;
                                            }
                                            if((cGame.activeCharacter == 1 || cGame.activeCharacter ==2) && (mainActor.data[10] == 1||mainActor.data[10] == 5)){
                                                mainActor.data[10] = mainActor.data[10]==1?2:4;
                                            }

                                            mainActor.initState();
                                            cGame.reportGoalEvent(13);
                                        } else if (mainActor.data[10] == 5 && mainActor.state == 5
                                                && rectsOverlap(cGame.nodeRect, mainActor.getBoundsAt(mainActor.worldX, mainActor.worldY, 0))) {
                                            if(!isMode(4)) {
                                                if (cGame.activeCharacter != 1 && cGame.activeCharacter != 2)
                                                    cGame.consumeCounter(1, cGame.playerStats[1] >> 1);
                                                node.setBodyState(5);
                                                if (cGame.frameDelta < 1000 / Config.fps)
                                                    node.timer -= cGame.frameDelta;
                                                else
                                                    node.timer -= 1000 / Config.fps;
                                            }
                                            break collision;
                                        }
                                    }
                                    // Only a falling player (state 1) lands. The scan keeps the
                                    // overlapping node with the smallest top y. Types 9, 7 and
                                    // moving type 1 also become directNode, which handleHit turns
                                    // into the stronger rebound.
                                    if(node.state==1){
                                        int searchY = cGame.screenHeight;
                                        FontSet directNode = null;
                                        FontSet targetNode = null;
                                        for(FontSet other = activeHead; other != null; other = other.nextActive){
                                            if(other.hidden) continue;
                                            if(other.data[0]==45 && other.state!=2 && other.state!=4){
                                                // Type 9 is tested with its collision rect 1, type 7
                                                // with rect 0.
                                                if((other.data[10]==9 && rectsOverlap(cGame.nodeRect, cGame.otherRect = other.getBoundsAt(other.worldX, other.worldY, 1)))
                                                || (other.data[10]==7 && rectsOverlap(cGame.nodeRect, cGame.otherRect = other.getBoundsAt(other.worldX, other.worldY, 0)))){
                                                    if(cGame.otherRect[1]<searchY){
                                                        // In mode 0 searchY is not lowered, so every later
                                                        // overlap also qualifies and is queued in
                                                        // pendingList. A type 11 lowers it even in mode 0
                                                        // and is never queued.
                                                        if(!isMode(0))
                                                            searchY = cGame.otherRect[1];
                                                        else {
                                                            pendingList[pendingCount] = other;
                                                            if(pendingCount<6)
                                                                pendingCount++;
                                                        }
                                                        targetNode = other;
                                                        directNode = other;
                                                    }
                                                } else if(other.data[10]==1 && other.state==1){
                                                    if(rectsOverlap(cGame.nodeRect, cGame.otherRect = other.getBoundsAt(other.worldX, other.worldY, 0))
                                                            && cGame.otherRect[1]<searchY){
                                                        if(!isMode(0))
                                                            searchY = cGame.otherRect[1];
                                                        else {
                                                            pendingList[pendingCount] = other;
                                                            if(pendingCount<6)
                                                                pendingCount++;
                                                        }
                                                        targetNode = other;
                                                        directNode = other;
                                                    }

                                                } else if(other.data[10]==11 && rectsOverlap(cGame.nodeRect, cGame.otherRect = other.getBoundsAt(other.worldX, other.worldY, 0))){
                                                    if(cGame.otherRect[1]<searchY){
                                                        searchY = cGame.otherRect[1];
                                                        targetNode = other;
                                                    }
                                                } else if(rectsOverlap(cGame.nodeRect, cGame.otherRect = other.getBoundsAt(other.worldX, other.worldY, 0))
                                                        && cGame.otherRect[1] < searchY) {
                                                    if(!isMode(0))
                                                        searchY = cGame.otherRect[1];
                                                    else {
                                                        pendingList[pendingCount] = other;
                                                        if(pendingCount<6)
                                                            pendingCount++;
                                                    }
                                                    targetNode = other;
                                                }
                                            } else if(other.data[0]==46 && (other.state==1 || other.state==0)){
                                                if(rectsOverlap(cGame.nodeRect, cGame.otherRect = other.getBounds()) && cGame.otherRect[1]<searchY){
                                                    searchY = cGame.otherRect[1];
                                                    targetNode = other;
                                                }
                                            } else if(other.data[0]==47 && rectsOverlap(cGame.nodeRect, cGame.otherRect = other.getBounds())
                                                    && cGame.otherRect[1]<searchY){
                                                searchY = cGame.otherRect[1];
                                                targetNode = other;
                                            }
                                        }
                                        if (targetNode != null) {

                                            // Mode 0 landings resolve by target: a pickup is taken
                                            // as in handleHit, a type 11 switches to the D jump
                                            // pair, and otherwise every queued creature is hit, so
                                            // one landing can clear a pile.
                                            if(isMode(0)){
                                                if(targetNode.data[0]==46){
                                                    if(node.currentAnim()==37 || node.currentAnim()==38){
                                                        switch(node.currentAnim()){
                                                            case 37:
                                                                cGame.addToStat(1, 2);
                                                                break;
                                                            case 38:
                                                                node.showMessage(0, cGame.boostActive[0] ? 2:1);
                                                                if(cGame.boostActive[0])
                                                                    cGame.addToStat(4, 2);
                                                                else
                                                                    cGame.addToStat(4, 1);
                                                            break;
                                                        }
                                                    }
                                                    targetNode.data[0] = -1;
                                                    cGame.reportGoalEvent(12);
                                                    switch(targetNode.data[10]){
                                                        case 0:
                                                            setMode(0);
                                                            break;
                                                        case 1:
                                                            setMode(1);
                                                            break;
                                                        case 2:
                                                            setMode(2);
                                                            break;
                                                        case 3:
                                                            setMode(3);
                                                            cGame.playSound(25);
                                                            break;
                                                        case 4:
                                                            setMode(4);
                                                            cGame.playSound(20);
                                                            break;
                                                        case 6:
                                                        	setMode(5);
                                                            cGame.playSound(23);
                                                            break;
                                                        case 5:
                                                            for(int i = 0; i<3; i++){
                                                                FontSet spawned = spawn(2, cGame.scaleByShift(cGame.screenWidth*(i+1)/4), cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), 0, 10);
                                                                if(spawned!=null)
                                                                    spawned.data[14] = 3;
                                                            }
                                                            cGame.playSound(26);
                                                            break;
                                                    }
                                                    node.setBodyState(6);
                                                    node.effectSprite.setAnimation(2, 1, true);
                                                    node.effectSprite.x = node.worldX;
                                                    node.effectSprite.y = node.worldY;
                                                } else if(targetNode.data[10]==11) {
                                                    targetNode.knockOutAndScore(tiltInput>0?1:0, true);
                                                    curGravity = gravityD;
                                                    curLaunch = launchD;
                                                    node.setBodyState(6);
                                                    node.effectSprite.setAnimation(1, 1, true);
                                                    node.effectSprite.x = node.worldX;
                                                    node.effectSprite.y = node.worldY;
                                                } else {
                                                    // Each queued creature gets the pose bonus once. A
                                                    // moving type 1 is skipped, a whole type 6 splits,
                                                    // and the rest are knocked out with scoring.
                                                    for (int i = 0; i < 7; i++) {
                                                        if(pendingList[i]==null) continue;

                                                        if(node.currentAnim()>=35 && node.currentAnim()<=38){
                                                            switch (node.currentAnim()) {
                                                                case 35:
                                                                    ownRectAreaHit = true;
                                                                    break;
                                                                case 37:
                                                                    cGame.addToStat(1, 2);
                                                                    break;
                                                                case 38:
                                                                    node.showMessage(0, cGame.boostActive[0] ? 2:1);
                                                                    if(cGame.boostActive[0])
                                                                        cGame.addToStat(4, 2);
                                                                    else
                                                                        cGame.addToStat(4, 1);
                                                                break;
                                                            }
                                                        }

                                                        if(pendingList[i].data[10]!=1 || pendingList[i].state!=1){
                                                            if(pendingList[i].data[10]==6){
                                                                switch(pendingList[i].data[14]){
                                                                    case 0:
                                                                        if(pendingList[i].state==3)
                                                                            spawnBurst(pendingList[i], 2, true);
                                                                        else {
                                                                            spawnBurst(pendingList[i], 9, false);
                                                                            pendingList[i].awardPoints();
                                                                        }
                                                                        break;
                                                                    case 1:
                                                                        pendingList[i].knockOutAndScore(tiltInput>0?1:0, true);
                                                                        break;

                                                                }
                                                            }else
                                                                pendingList[i].knockOutAndScore(tiltInput>0?1:0, true);
                                                        }

                                                        pendingList[i] = null;
                                                    }

                                                    pendingCount = 0;
                                                    node.effectSprite.setAnimation(1, 1, true);
                                                    node.effectSprite.x = node.worldX;
                                                    node.effectSprite.y = node.worldY;
                                                }
                                                for (int i = 0; i < 7; i++)
                                                    pendingList[i] = null;
                                                pendingCount = 0;
                                            } else if (isMode(3)) {
                                                if(targetNode.data[0]!=46 && targetNode.data[10]!=11){
                                                    node.effectSprite.setAnimation(3, 1, true);
                                                    node.effectSprite.x = node.worldX;
                                                    node.effectSprite.y = node.worldY;
                                                }
                                            }else{
                                                node.handleHit(targetNode, true, directNode == targetNode);
                                            }
                                            // Each landing on a target adds 1 to stat 4, or 2 with
                                            // boostActive[0]. awardPoints derives its multiplier
                                            // from that stat.
                                            if(cGame.boostActive[0])
                                                node.showMessage(0, 1);
                                            cGame.addToStat(4, cGame.boostActive[0]?2:1);
                                        }
                                    }
                                    // Parsed as (effectSprite present and on animation 3) or
                                    // ownRectAreaHit. ownRectAreaHit, set by animation 35 on
                                    // contact, makes the area hit use the player's own rect;
                                    // otherwise the effectSprite frame rect placed at its x, y is
                                    // used.
                                    if(node.effectSprite!=null && node.effectSprite.anim==3 || ownRectAreaHit){
                                        int[] rect;
                                        if(ownRectAreaHit)
                                            rect = cGame.nodeRect;
                                        else{
                                            node.effectSprite.spriteData.getFrameRect(overlapRect, node.effectSprite.getFrameIndex(), 0, 0, 0);
                                            if((overlapRect[2] + overlapRect[3]) <=0){
                                                overlapRect[0] = -node.data[1];
                                                overlapRect[2] = -node.data[1];
                                            }

                                            overlapRect[0] += node.effectSprite.x;
                                            overlapRect[1] += node.effectSprite.y;
                                            overlapRect[2] += node.effectSprite.x;
                                            overlapRect[3] += node.effectSprite.y;
                                            rect = overlapRect;
                                        }
                                        overlapRect = rect;
                                        // The area hit strikes every visible creature not yet
                                        // knocked out whose rect overlaps. A moving type 1 and any
                                        // type 11 are spared, and the player's state is left alone
                                        // except for type 1 and type 11 hits.
                                        for(FontSet other = activeHead; other != null; other = other.nextActive){
                                            if(other.hidden) continue;
                                            if(other.data[0]==45 && other.state !=2 && other.state!=4)
                                                switch(other.data[10]){
                                                   case 1:
                                                       if (other.state!=1 && rectsOverlap(overlapRect, other.getBoundsAt(other.worldX, other.worldY, 0))){
                                                           node.handleHit(other, false, false);
                                                       }
                                                       break;
                                                   case 9:
                                                   case 7:
                                                       if (rectsOverlap(overlapRect, other.getBoundsAt(other.worldX, other.worldY, 0))){
                                                           node.handleHit(other, false, false);
                                                       }
                                                       break;
                                                   default:
                                                       if(other.data[10]!=11 && rectsOverlap(overlapRect, other.getBoundsAt(other.worldX, other.worldY, 0))){
                                                           node.handleHit(other, false, false);
                                                       }
                                                   break;
                                                }
                                        }
                                    }
                                }
                            }
                            // A floor landing from any state but 2, 3, 6 or 8 rebounds in state 3.
                            // Outside modes 0, 3 and 4 it costs 10 of counter 1 (not for
                            // characters 1 and 2), and outside modes 0 and 3 consumeCounter(4)
                            // gets the whole of playerStats[4].
                            if(node.state !=3 && node.state!=2 && node.state!=6 && (stateFlags & 8) != 0 && node.state !=8){
                                if(!isMode(4) && !isMode(3) && !isMode(0)) {
                                    if (cGame.activeCharacter != 1 && cGame.activeCharacter != 2)
                                        cGame.consumeCounter(1, 10);
                                }
                                if(isMode(3)){
                                    node.effectSprite.setAnimation(3, 1, true);
                                    node.effectSprite.x = node.worldX;
                                    node.effectSprite.y = node.worldY;
                                }
                                if(!isMode(3) && !isMode(0)){
                                    cGame.consumeCounter(4, cGame.playerStats[4]);
                                    node.effectSprite.setAnimation(0, 1, true);
                                    node.effectSprite.x = node.worldX;
                                    node.effectSprite.y = node.worldY;
                                }
                                // For character 2 each floor rebound raises levelTimer. That
                                // selects the footer frame in drawAll and, once it reaches 3,
                                // makes the next floor contact end the run.
                                if(cGame.activeCharacter==2) {
                                    cGame.levelTimer++;

                                }
                                if(isMode(0))
                                    cGame.playSound(21);
                                else
                                    cGame.playSound(18);
                                node.setBodyState(3);
                            }  else if(node.state !=1 && (stateFlags & 2) != 0){
                                if(cGame.playerStats[19] == 0){
                                    useSpecial = false;
                                    node.setBodyState(1);
                                } else {
                                    useSpecial = cGame.randomRange(0, 100) < 10 && fallCount >= 5 &&  currentMode == -1 && node.posY>0;
                                    node.setBodyState(useSpecial ? 7:1);
                                }
                            }
                            node.pauseTicks = 0;
                            break;
                        case 21:
                            node.sprite.update(cGame.frameDelta);
                            if(node.sprite.isFinished()) {}
                            break;
                        case 11:
                            node.sprite.update(cGame.frameDelta);
                            if(node.timer > 0)
                                node.timer -= cGame.frameDelta;
                            // Kind 11 states: 0 is a bouncing pop-up drop, 1 its pickup animation,
                            // 2 a straight fall from the mainActor, and 3 its landing. States 1
                            // and 3 end by paying 10 or 2 into stat 2 with a popup.
                            switch(node.state){
                                case 0:
                                    node.posX += node.data[10];
                                    node.posY += node.data[11];
                                    node.data[11] += gravity[cGame.resolutionIndex];
                                    // Each time the drop passes its rest line while moving down,
                                    // its speed halves. While the halved speed is above gravity it
                                    // bounces back up. A landing speed of 38 halves to 19, which
                                    // is not above a gravity of 20, so the drop settles.
                                    if(node.posY > node.data[12] && node.data[11] > 0){
                                        node.data[11] >>= 1;
                                        if(node.data[11] > gravity[cGame.resolutionIndex]){
                                            node.data[11] = -node.data[11];
                                            break;
                                        }
                                        node.data[10] = 0;
                                        node.data[11] = 0;
                                        node.setDropState(1);
                                    }
                                    break;
                                case 1:
                                    if(node.sprite.isFinished()){
                                        node.data[0] = -1;
                                        cGame.addPopup(node.posX, node.posY, cGame.getString(29), 10, 0, true);
                                        cGame.addToStat(2, 10);
                                    }
                                    break;
                                case 2:
                                    // data[11] is the unscaled fall speed; it is scaled when
                                    // applied and grows by 1 each frame until the floor clamps the
                                    // drop.
                                    node.posY += cGame.scaleByShift(node.data[11]);
                                    node.data[11]++;
                                    if(node.posY >= cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex])){
                                        node.posY = cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]);
                                        node.setDropState(3);
                                    }
                                    break;
                                case 3:
                                    if(node.sprite.isFinished()){
                                        node.data[0] = -1;
                                        cGame.addPopup(node.posX, node.posY, cGame.getString(29), 2, 0, true);
                                        cGame.addToStat(2, 2);
                                    }
                                    break;
                            }
                            node.toWorld();
                            break;
                        case -1:
                            node.unlink();
                            break;
                    }
                    // toWorld runs again for every updated node, so drawing and the next frame's
                    // rects use the final position.
                    node.toWorld();
                }
            }
        }
    }

    /**
     * Maps a creature state and subtype to an animation. Play-once states chain through
     * updateAll's switch, and state 3 only freezes without picking an animation.
     */
    private void setAnimState(int state) {
        int oldState = this.state;
        int baseAnim = -1;
        int newAnim = -1;
        boolean playsOnce = false;

        switch (data[10]) {
            case 11:
                // Type 11 builds its animations from the current one: a knockout plays the current
                // animation + 3.
                baseAnim = sprite.anim;
                break;
        }

        switch(state){
            case 14:
                playsOnce = true;
                newAnim = this.dir + 1;
                break;
            case 13:
                playsOnce = true;
                newAnim = this.dir + 3;
                break;
            case 12:
                playsOnce = true;
                newAnim = this.dir + 7;
                break;
            case 11:
                playsOnce = true;
                newAnim = this.dir + 1;
                break;
            case 10:
                playsOnce = true;
                newAnim = this.dir + 0;
                break;
            case 9:
                playsOnce = false;
                newAnim = this.dir + 2;
                break;
            case 8:
                playsOnce = true;
                newAnim = this.dir + 4;
                break;
            case 7:
                playsOnce = true;
                newAnim = this.dir + 2;
                break;
            case 6:
                playsOnce = true;
                newAnim = this.dir + 3;
                break;
            case 5:
                playsOnce = true;
                newAnim = this.dir + 1;
                break;
            case 4:
            case 2:
                // State 4 knockouts switch the sprite to sheet 33, except types 1, 5 and 11, so
                // their animation numbers index that sheet.
                if(state==4 && data[10]!=1 && data[10]!=5 && data[10]!=11)
                    sprite.setSpriteData(cGame.sprites[33]);
                playsOnce = true;
                switch(data[10]){
                    case 8:
                        if(state == 4) {
                            switch (data[14]) {
                                case 0:
                                    newAnim = this.dir + 15;
                                    break;
                                case 1:
                                    newAnim = this.dir + 16;
                                    break;
                                case 2:
                                    newAnim = this.dir + 17;
                                    break;
                            }
                        }else
                            newAnim = this.dir + 9;
                        break;
                    case 1:
                        newAnim = this.dir + 2;
                        break;
                    case 5:
                        switch(data[14]){
                            case 1:
                                newAnim = this.dir + 7;
                                break;
                            case 0:
                                newAnim = this.dir + 6;
                                break;
                            case 2:
                                newAnim = this.dir + 8;
                                break;
                        }
                        // A type 5 knockout frees its slot unit here. updateAll's end-of-knockout
                        // cleanup skips type 5 so the unit is not freed twice.
                        if(cGame.activeCharacter !=-1){
                            for(int i = 0; i<maxSlots[cGame.activeCharacter]; i++){
                                if(slotTypes[i] == 5){
                                    slotTypes[i] = -1;
                                    break;
                                }
                            }
                            activeSlots--;
                        }
                        cGame.playSound(30);
                        break;
                    case 6:
                        switch(data[14]){
                            case 0:
                                newAnim = this.dir + (state == 4 ? 22 : 0);
                                break;
                            case 1:
                                newAnim = this.dir + (state == 4 ? 21 : 3);
                                break;
                        }
                        break;
                    // The random second variants of types 9, 4 and 10 put sortLayer back to the
                    // base. That cancels knockOut's lowering, so those bodies fall in place
                    // instead of drifting.
                    case 9:
                        if(state == 4){
                            newAnim = this.dir + 18;
                            sortLayer = data[8] + 10;
                        }else if(cGame.randomRange(0, 99)>50)
                            newAnim = this.dir + 3;
                        else {
                            newAnim = this.dir + 4;
                            sortLayer = data[8] + 10;
                            cGame.playSound(30);
                        }
                        break;
                    case 4:
                        if(state == 4){
                            newAnim = this.dir + 11;
                            sortLayer = data[8] + 10;
                        }else if(cGame.randomRange(0, 99)>50)
                            newAnim = this.dir + 2;
                        else {
                            newAnim = this.dir + 3;
                            sortLayer = data[8] + 10;
                            cGame.playSound(30);
                        }
                        break;
                    case 7:
                        newAnim = this.dir + (state == 4 ? 14 : 3);
                        break;
                    case 0:
                        newAnim = this.dir + (state == 4 ? 10 : 2);
                        cGame.playSound(33);
                        break;
                    case 2:
                        newAnim = this.dir + (state == 4 ? 13 : 8);
                        break;
                    case 3:
                        newAnim = this.dir + (state == 4 ? 12 : 5);
                        break;
                    case 10:
                        if(cGame.randomRange(0, 99)>50){
                            if(state == 4){
                                newAnim = this.dir + 19;
                                sortLayer = data[8] + 10;
                            }else
                                newAnim = this.dir + 6;
                        }else {
                            newAnim = this.dir + (state == 4 ? 20 : 5);
                            sortLayer = data[8] + 10;
                            cGame.playSound(30);
                        }
                        break;
                    case 11:
                        baseAnim += 3;
                        newAnim = baseAnim + this.dir;
                        break;
                }
                break;
            case 0:
                playsOnce = isIdleType();
                switch(data[10]){
                    case 8:
                        switch(data[14]){
                            case 0:
                                newAnim = this.dir + cGame.randomRange(0, 2);
                                break;
                            case 1:
                                newAnim = this.dir + cGame.randomRange(3, 5);
                                break;
                            case 2:
                                newAnim = this.dir + cGame.randomRange(6, 8);
                                break;
                        }
                        break;
                    case 7:
                        newAnim = this.dir + cGame.randomRange(0, 2);
                        break;
                    case 6:
                        switch(data[14]){
                            case 0:
                                newAnim = this.dir + 0;
                                break;
                            case 1:
                                newAnim = this.dir + 1;
                                break;
                        }
                        break;
                    case 5:
                        // The 3000 ms wait that a released lane node runs down in updateAll before
                        // it may leave.
                        timer = 3000;
                        switch(data[14]){
                            case 2:
                                newAnim = this.dir + 5;
                                break;
                            case 0:
                                newAnim = this.dir + 0;
                                break;
                            case 1:
                                newAnim = this.dir + 3;
                                break;
                        }
                        break;
                    case 4:
                        newAnim = this.dir + 1;
                        cGame.playSound(29);
                        break;
                    case 3:
                        newAnim = this.dir + 0;
                        break;
                    case 2:
                        timer = 2000;
                        newAnim = this.dir + cGame.randomRange(2, 7);
                        playsOnce = true;
                        break;
                    case 9:
                        newAnim = this.dir + 2;
                        break;
                    case 10:
                        newAnim = this.dir + (data[14]==0?2:3);
                        break;
                    case 1:
                        newAnim = this.dir + 1;
                        break;
                    case 0:
                        newAnim = this.dir + 1;
                        break;

                }
                break;
            case 1:
                playsOnce = false;
                // Entering state 1 arms the charge sound (timer 0) for charging types and the 1000
                // ms warning for timed types.
                if (isCharging()) {
                    timer = 0;
                } else if(isTimedType()){
                    timer = 1000;
                }
                switch(data[10]){
                    case 8:
                        switch(data[14]){
                            case 2:
                                newAnim = this.dir + 8;
                                break;
                            case 1:
                                newAnim = this.dir + 5;
                                break;
                            case 0:
                                newAnim = this.dir + 2;
                                break;
                        }
                        break;
                    case 7:
                        newAnim = this.dir + 2;
                        break;
                    case 6:
                        switch(data[14]){
                            case 1:
                                newAnim = this.dir + 1;
                                break;
                            case 0:
                                newAnim = this.dir + 0;
                                break;
                        }
                        break;
                    case 5:
                        switch(data[14]){
                            case 0:
                                newAnim = this.dir + 0;
                                break;
                            case 1:
                                newAnim = this.dir + 2;
                                break;
                            case 2:
                                newAnim = this.dir + 4;
                                break;
                        }
                        break;
                    case 11:
                        newAnim = cGame.randomRange(0, 3) + this.dir;
                        break;
                    case 10:
                        newAnim = this.dir + (data[14]==0?0:1);
                        break;
                    case 9:
                        newAnim = cGame.randomRange(0, 2) + this.dir;
                        break;

                    case 0:
                        newAnim = this.dir + 0;
                        break;
                    case 1:
                        newAnim = this.dir + 0;
                        break;
                    case 2:
                        newAnim = this.dir + 0;
                        break;
                    case 3:
                        newAnim = this.dir + 0;
                        break;
                    case 4:
                        newAnim = this.dir + 0;
                        break;
                }
                break;
            case 3:
                // this.state is still the old state here, so the timer keeps the pre-freeze state
                // for tickState to restore.
                this.timer = this.state;
                if (effectSprite != null)
                    effectSprite.playAnimation(2, -1);
                break;
        }

        // Every newAnim is built as dir + k with dir 0 or 1. Subtracting dir when it is 1 leaves
        // k for both facings, and facing comes only from the flip bits set in updateFacing.
        // Example: k = 9 gives animation 9 for either dir. A node leaving the frozen state 3 keeps its
        // current animation unless it is being knocked out (2 or 4).
        if(newAnim!=-1) {
            int anim = newAnim;
            // A frozen node keeps its frame on any change except a knockout, so thawing it through
            // setAnimState(timer) does not restart its animation.
            if(oldState != 3 || state==2 || state ==4){
                if (this.dir == 1)
                    anim -= this.dir;
                sprite.setAnimation(anim, playsOnce?1:-1, true);
                updateFacing();
            }
        }
        this.state = state;
    }

    /**
     * Kind 0 writes string 27 at a fixed per-resolution point; kind 1 writes string 28 beside the
     * node.
     */
    private void showMessage(int kind, int value) {
        switch (kind) {
            case 0:
            	cGame.addFloatingMessage(messageX[cGame.resolutionIndex], messageY[cGame.resolutionIndex], cGame.getString(27), value, 0, true, 1);
                break;
            case 1:
            	cGame.addFloatingMessage(posX + messageOffsets[cGame.resolutionIndex], posY + messageOffsets[cGame.resolutionIndex], cGame.getString(28), value, 0, true, 1);
                break;
        }
    }

    /**
     * A node counts as on screen unless it lies fully 160 units past any side. Kinds 20 and 21 get
     * 320 below the view because their bottom is measured 320 above worldY.
     */
    private boolean isOnScreen() {
        int bottom;
        if(data[0]==20 || data[0]==21)
            bottom = worldY - 320;
        else
            bottom = worldY - 160;
        if((worldY + 160 - cGame.scaleRounded(0)) < 0 ||
                (bottom - cGame.scaleRounded(0)) > GameListener.viewHeight ||
                (worldX + 160) < 0 || (worldX - 160) > GameListener.viewWidth) return false;
        return true;
    }

    /**
     * The dir and state arguments are not used: pickups always face 0 and start in state 0. The
     * variant is written after initSprites so setPickupState can pick its animation. activeCounts
     * is not changed.
     */
    static FontSet spawnPickup(int variant, int x, int y, int dir, int state) {
        if (pickupTemplate != null) {
            int[] template = new int[pickupTemplate.length];
            System.arraycopy(pickupTemplate, 0, template, 0, pickupTemplate.length);
            FontSet node = createFromData(template);
            node.dir = 0;
            node.posX = x;
            node.posY = y;
            node.toWorld();
            node.initSprites();
            node.data[10] = variant;
            node.setPickupState(0);
            cGame.playSound(24);
            return node;
        } else {
            return null;
        }
    }

    /**
     * The active list is in ascending sortKey, so drawing goes back to front. Hidden nodes are
     * skipped except the background. Most kinds subtract scaleRounded(0) from y, while kinds 20
     * and 21 draw at worldY.
     */
    static void drawAll() {
        for(FontSet node = activeHead;
            node != null;
            node = node.nextActive){
            if(node.hidden && node.data[0]!=-2) continue;
            switch(node.data[0]){
                case 48:
                    if(node.hidden) break;
                    if(node.sprite!=null && node.state!=1 && running){
                        node.sprite.x = node.worldX;
                        node.sprite.y = node.worldY - cGame.scaleRounded(0);
                        node.sprite.draw();
                    }
                    // The shared boss sprite draws animation 6 until it ends, and animation 4
                    // followed by a looping 5.
                    if(bossSprite!=null){
                        bossSprite.x = 0;
                        bossSprite.y = 0;
                        switch(bossSprite.anim){
                            case 6:
                                if(!bossSprite.isFinished())
                                    bossSprite.draw();
                                break;
                            case 4:
                                bossSprite.draw();
                                if(bossSprite.isFinished())
                                    bossSprite.playAnimation(5, -1);
                                break;
                            case 5:
                                bossSprite.draw();
                                break;
                        }
                    }
                    break;
                case 47:
                    if(node.hidden || node.sprite==null) break;
                    node.sprite.x = node.worldX;
                    node.sprite.y = node.worldY - cGame.scaleRounded(0);
                    node.sprite.draw();
                    break;
                case 46:
                    if(node.hidden || node.sprite==null) break;
                    node.sprite.x = node.worldX;
                    node.sprite.y = node.worldY - cGame.scaleRounded(0);
                    node.sprite.draw();
                    break;
                case 45:
                    if(node.hidden) break;
                    // The type-10 front effect is drawn behind the creature and the type-8 one in
                    // front of it.
                    if(node.data[10]==10 && node.frontSprite!=null && !node.frontSprite.isFinished())
                        node.frontSprite.draw();
                    if(node.sprite!=null){
                        node.sprite.spriteData.setPalette(0);
                        node.sprite.x = node.worldX;
                        node.sprite.y = node.worldY - cGame.scaleRounded(0);
                        node.sprite.draw();
                    }
                    if(node.data[10]==8 && node.frontSprite!=null && !node.frontSprite.isFinished())
                        node.frontSprite.draw();
                    if(node.effectSprite!=null){
                        if(!node.effectSprite.isFinished())
                            node.effectSprite.draw();
                    }
                    break;
                case -2:
                    SoundPlayer.fillBackground(cGame.graphics, 0, 0, -1);
                    if(cGame.activeCharacter==2){
                        cGame.sprites[34].paintFrame(cGame.graphics, 0+cGame.levelTimer, 0, cGame.screenHeight-footerOffsets[cGame.resolutionIndex], 0, 0, 0);
                    }
                    break;
                case 44:
                    // The mode sprite is drawn behind the player in moving modes, not in state 5,
                    // and in mode 3 only while falling.
                    if(modeSprite!=null && node.state!=5 && isMovingMode()){
                        if(isMode(3)){
                            if(node.state==1) {
                                modeSprite.x = node.worldX;
                                modeSprite.y = node.worldY - cGame.scaleRounded(0);
                                modeSprite.draw();
                            }
                        }else{
                            modeSprite.x = node.worldX;
                            modeSprite.y = node.worldY - cGame.scaleRounded(0);
                            modeSprite.draw();
                        }
                    }
                    if(node.sprite!=null){
                        node.sprite.spriteData.setPalette(0);
                        node.sprite.spriteData.setPalette(node.paletteIndex);
                        node.sprite.x = node.worldX;
                        node.sprite.y = node.worldY - cGame.scaleRounded(0);
                        node.sprite.draw();
                    }
                    // The floor frame is drawn at the player's x on the floor line every frame
                    // except in state 8.
                    if(node.state!=8)
                        cGame.sprites[33].paintFrame(cGame.graphics, floorFrame, node.worldX, cGame.screenHeight-bottomMargin[cGame.resolutionIndex], 0, 0, 0);
                    if(node.effectSprite!=null)
                        if(!node.effectSprite.isFinished())
                            node.effectSprite.draw();
                    if(node.frontSprite!=null)
                        if(!node.frontSprite.isFinished())
                            node.frontSprite.draw();
                    break;
                case 21:
                    if(node.hidden || node.sprite==null) break;
                    node.sprite.spriteData.setPalette(0);
                    node.sprite.x = node.worldX;
                    node.sprite.y = node.worldY;
                    node.sprite.draw();
                    break;
                case 20:
                    (cGame.sprites[node.spriteId]).setPalette(0);
                    (cGame.sprites[node.spriteId]).paintFrame(cGame.graphics, node.animFrame, node.worldX, node.worldY, 0, 0, 0);
                    break;
                case 11:
                    if(node.sprite==null) break;
                    node.sprite.x = node.worldX;
                    node.sprite.y = node.worldY - cGame.scaleRounded(0);
                    node.sprite.draw();
                    break;
            }
        }
    }

    /**
     * Pickup animations: state 0 loops an idle animation per variant, and state 1 plays a one-shot
     * end animation after which updateAll removes the node.
     */
    private void setPickupState(int state) {
        this.state = state;
        int newAnim = -1;
        boolean playsOnce = false;
        switch(this.state){
            case 1:
                playsOnce = true;
                switch(data[10]) {
                    case 6:
                        newAnim = this.dir + 18;
                        break;
                    case 5:
                        newAnim = this.dir + 22;
                        break;
                    case 4:
                        newAnim = this.dir + 24;
                        break;
                    case 3:
                        newAnim = this.dir + 23;
                        break;
                    case 2:
                        newAnim = this.dir + 21;
                        break;
                    case 1:
                        newAnim = this.dir + 19;
                        break;
                    case 0:
                        newAnim = this.dir + 17;
                        break;
                }
                break;
            case 0:
                switch(data[10]){
                    case 6:
                        newAnim = this.dir + 10;
                        break;
                    case 5:
                        newAnim = this.dir + 14;
                        break;
                    case 4:
                        newAnim = this.dir + 16;
                        break;
                    case 3:
                        newAnim = this.dir + 15;
                        break;
                    case 2:
                        newAnim = this.dir + 13;
                        break;
                    case 1:
                        newAnim = this.dir + 11;
                        break;
                    case 0:
                        newAnim = this.dir + 9;
                        break;
                }
                break;
        }
        if(newAnim!=-1) {
            int anim = newAnim;
            if (this.dir == 1)
                anim -= this.dir;
            sprite.setAnimation(anim, playsOnce?1:-1, true);
            updateFacing();
        }
    }

    /**
     * False for the types listed: knockOut never pushes them back, and their sortLayer stays at the
     * base.
     */
    private boolean isKnockBackType() {
        switch(data[10]){
            case 0:
            case 1:
            case 5:
            case 7:
            case 11:
                return false;
        }
        return true;
    }

    private boolean isIdleType() {
        switch(data[10]){
            case 0:
            case 4:
            case 7:
            case 8:
            case 9:
            case 10:
                return true;
        }
        return false;
    }

    private boolean isCharging() {
        int type = data[10];
        switch(type){
            case 8:
            case 7:
            case 6:
            case 4:
                return true;
        }

        return false;
    }

    /**
     * Moves at most step = frameDelta*speed/1024 per axis: frameDelta 50 and speed 2048 give 100.
     * The direction comes from angleOf, each axis is clamped so it cannot overshoot, and an axis
     * already within one step snaps to its target. Returns true only on the exact target.
     */
    private boolean moveToward(int targetX, int targetY, int speed) {
        int dx = targetX - posX;
        int dy = targetY - posY;
        int step = cGame.frameDelta * speed >> 10;
        int angle = cGame.angleOf(dx, dy);
        if (Math.abs(dx) > step) {
            dx = cGame.cosine(angle) * step;
            if (Math.abs(dx) > Math.abs(targetX - posX))
                dx = targetX - posX;
        }
        if (Math.abs(dy) > step) {
            dy = cGame.cosine(cGame.quarterTurn - angle) * step;
            if (Math.abs(dy) > Math.abs(targetY - posY))
                dy = targetY - posY;
        }
        posX = dx + posX;
        posY += dy;
        return posX == targetX && posY == targetY;
    }

    /**
     * Builds a 13-entry kind-11 template. x and y are unscaled because createFromData scales [2]
     * and [3]. A normal drop uses sheet 26, animation 10 and sortLayer 12; a falling marker (state
     * 2) uses sheet 28, animation 0, sortLayer 9 and the per-resolution fall speed.
     */
    private static FontSet spawnMarker(int x, int y, int variant, int state) {
        int[] template = new int[13];
        template[0] = 11;
        template[6] = 26;
        template[2] = x;
        template[3] = y;
        template[7] = 10;
        template[9] = variant;
        template[8] = 2;
        if (state == 2) {
            template[8] = -1;
            template[11] = markerFallSpeeds[cGame.resolutionIndex];
            template[6] = 28;
            template[7] = 0;
        }
        FontSet node = createFromData(template);
        node.toWorld();
        node.initSprites();
        node.setDropState(state);
        return node;
    }

    /**
     * Kind 47 animations per subtype. Subtype 1's rest state also sets the 3000 ms timer after
     * which updateAll removes it.
     */
    private void setPatrolState(int state) {
        this.state = state;
        int newAnim;
        boolean playsOnce;
        switch(state){
            case 0:
                switch(data[10]){
                    case -1:
                        newAnim = this.dir + 0;
                        break;
                    case 0:
                        newAnim = this.dir + 4;
                        break;
                    case 1:
                        timer = 3000;
                        newAnim = this.dir + 3;
                        break;
                    case 2:
                        newAnim = this.dir + 7;
                        break;
                    case 3:
                        newAnim = this.dir + 6;
                        break;
                    case 4:
                        newAnim = this.dir + 9;
                        break;
                    default:
                        newAnim = -1;
                        break;
                }
                playsOnce = false;
                break;
            case 1:
                switch(data[10]){
                    case 1:
                        newAnim = this.dir + 2;
                        break;
                    default:
                        newAnim = this.dir + 1;
                        break;
                }
                playsOnce = true;
                break;
            case 2:
                switch(data[10]){
                    case 2:
                        newAnim = this.dir + 7;
                        break;
                    case 3:
                        newAnim = this.dir + 6;
                        break;
                    default:
                        newAnim = -1;
                        break;
                }
                playsOnce = false;
                break;
            case 3:
                switch(data[10]){
                    case 0:
                        newAnim = this.dir + 5;
                        break;
                    default:
                        newAnim = -1;
                        break;
                }
                playsOnce = true;
                break;
            default:
                playsOnce = false;
                newAnim = -1;
                break;
        }
        if (newAnim != -1) {
            int anim = newAnim;
            if (dir == 1)
                anim -= dir;
            sprite.setAnimation(anim, playsOnce?1:-1, true);
            updateFacing();
        }
    }

    private void knockOutAndScore(int direction, boolean fromMode) {
        knockOut(direction, true, fromMode);
    }

    /**
     * Uses the sprite's current animation and frame, or animation 0 and frame 0 without a sprite.
     * The result is the node's cached rect array for that index.
     */
    private int[] getBoundsAt(int offsetX, int offsetY, int rectIndex) {
        return sprite != null ? computeBounds(offsetX, offsetY, rectIndex, sprite.anim, sprite.frame) : computeBounds(offsetX, offsetY, rectIndex, 0, 0);
    }

    private void setDropState(int state) {
        this.state = state;
        int newAnim = -1;
        boolean playsOnce = false;
        switch (this.state) {
            case 1:
                newAnim = this.dir + 9;
                playsOnce = true;
                break;
            case 0:
                // data[9] picks the spread: 1 left, 2 right, anything else straight. The drop
                // starts upward at initSpeeds and settles restOffsets below its start.
                playsOnce = false;
                if(data[9]==1)
                    data[10] = -spreadSpeeds[cGame.resolutionIndex];
                else if(data[9]==2)
                    data[10] = spreadSpeeds[cGame.resolutionIndex];
                else
                    data[10] = 0;
                data[11] = -initSpeeds[cGame.resolutionIndex];
                data[12] = posY + restOffsets[cGame.resolutionIndex];
                newAnim = this.dir + 10;
                break;
            case 2:
                newAnim = this.dir + 2;
                playsOnce = false;
                break;
            case 3:
                newAnim = this.dir + 3;
                playsOnce = true;
                break;
        }

        if (newAnim != -1) {
            int anim = newAnim;
            if (dir == 1)
                anim -= dir;
            sprite.setAnimation(anim, playsOnce?1:-1, true);
            updateFacing();
        }
    }

    /**
     * Does nothing while running is false. Every change reloads the sheet for the current subtype,
     * so data[10] has to be set before the call.
     */
    private void setAlertState(int state) {
        if(!running) return;
        this.state = state;
        spriteId = spriteIdsByType[data[10]];
        sprite.setSpriteData(cGame.sprites[spriteIdsByType[data[10]]]);
        int newAnim = -1;
        boolean playsOnce = false;
        
        switch(state){
            case 9:
                timer = durations[data[10]];
                progressDone = 0;
                newAnim = this.dir + 0;
                break;
            case 10:
            	retryCount = 0;
            	timer = durations[data[10]]/9;	
            	newAnim = this.dir + 0;
            	break;
            case 8:
                timer = durations[data[10]]/5;
                playsOnce = false;
                newAnim = this.dir + 1;
                break;
            case 7:
                playsOnce = true;
                waveCount = 0;
                newAnim = this.dir + 0;
                break;
            case 6:
                playsOnce = false;
                newAnim = this.dir + 0;
                break;
            case 5:
                playsOnce = true;
                newAnim = this.dir + 1;
                cGame.playSound(41);
                break;
            case 4:
                playsOnce = false;
                newAnim = this.dir + 0;
                break;
            case 3:
                timer = durations[data[10]]/20;
                playsOnce = false;
                newAnim = this.dir + 1;
                break;
            case 2:
                playsOnce = true;
                markerCount=0;
                newAnim = this.dir + 0;
                break;
            // State 1 sets no animation, so the one already playing continues.
            case 1:
                playsOnce = true;
                timer = 30000;
                break;
            case 0:
                playsOnce = false;
                newAnim = this.dir + 5;
                break;
        }

        if(newAnim!=-1) {
            int anim = newAnim;
            if (dir == 1)
                anim -= dir;
            sprite.setAnimation(anim, playsOnce?1:-1, true);
            updateFacing();
        }
    }

    /**
     * Clears the time left of every mode and returns to no mode with the default jump pair.
     */
    static void resetModes() {
        for(int i = 0; i<6; i++)
            FontSet.modeTimeLeft[i] = 0;
        currentMode = -1;
        resetJump();
    }

    /**
     * For character -1, before combined level 2 only type 0 is listed; after that each difficulty
     * lists its featured types, and difficulties beyond 7 list all types. updateRespawns spawns
     * only the listed types, while spawnWaves spawns only unlisted ones.
     */
    private static boolean isTypeBlocked(int type){
        switch (cGame.activeCharacter){
            case -1:
                // Combined index example: playerStats[0] 0 and currentLevel 1 give 1, which is
                // below 2.
                if((cGame.playerStats[0] * 12 + cGame.currentLevel)<2){
                    if(type==0)
                        return true;
                }else {
                    switch (cGame.difficulty) {
                        case 0:
                            if (type == 3)
                                return true;
                            break;
                        case 1:
                            if (type == 4 || type==11)
                                return true;
                            break;
                        case 2:
                            if (type == 7)
                                return true;
                            break;
                        case 3:
                            if (type == 11)
                                return true;
                            break;
                        case 4:
                            if (type == 1 || type==8)
                                return true;
                            break;
                        case 5:
                            if (type == 9)
                                return true;
                            break;
                        case 6:
                            if (type == 10 || type==11)
                                return true;
                            break;
                        case 7:
                            if (type == 6)
                                return true;
                            break;
                        default:
                            return true;
                    }
                }
                break;
            case 1:
                if(type==2 || type==11)
                    return true;
                break;
            case 2:
                switch(type){
                    case 5:
                    case 9:
                    case 7:
                    case 2:
                    case 1:
                        return true;
                }
                break;
        }
        return false;
    }

    /**
     * FLIP_H is set for mirror sheets facing right and for other sheets facing left, and cleared
     * otherwise.
     */
    private void updateFacing() {
        boolean mirrorSheet = usesMirrorFrame();
        if((mirrorSheet && dir==0) || (!mirrorSheet && dir==1))
            facingBits = facingBits &    ~FLIP_H;
        else if((mirrorSheet && dir==1) || (!mirrorSheet && dir==0))
            facingBits = facingBits | FLIP_H;
        if(sprite!=null)
            sprite.flags = (facingBits & 15);
    }
    /**
     * Does nothing for a node that is not linked. It only repairs the layer list; the node stays
     * reachable from activeHead until buildActiveList runs again.
     */
    private void unlink() {
        if(layerIdx >= 0){
            if(prevInLayer != null)
                prevInLayer.nextInLayer = nextInLayer;
            else
                layerHeads[layerIdx] = nextInLayer;
            if(nextInLayer != null)
                nextInLayer.prevInLayer = prevInLayer;
            layerIdx = -1;
            prevInLayer = null;
            nextInLayer = null;
        }
    }

    /**
     * Empties the active list and every layer except 1, releasing each node's sprites first. The
     * shared boss sprite goes with the first node that reaches releaseSprites.
     */
    static void clearAll() {
        activeHead = null;
        for (int i = 0; i < 4; i++) {
            if (i != 1) {
                while (layerHeads[i] != null) {
                    layerHeads[i].releaseSprites();
                    layerHeads[i].unlink();
                }
            }
        }
    }

    /**
     * Rebuilt from layer 0 only. A node enters the active list when isOnScreen accepts it and is
     * placed ahead of the first node whose key is not smaller, keeping ascending sortKey order.
     */
    static void buildActiveList() {
        FontSet node = layerHeads[0];
        activeHead = null;
        int cameraX = SoundPlayer.layerData[0][13];
        int cameraY = SoundPlayer.layerOffsetY(0);
        boundsRect[0] = cGame.scaleByShift(cameraX - 160);
        boundsRect[1] = cGame.scaleByShift(cameraY - 160);
        boundsRect[2] = cGame.scaleByShift(cameraX + 160 + GameListener.viewWidth);
        boundsRect[3] = cGame.scaleByShift(cameraY + 160 + GameListener.viewHeight);
        FontSet next;
        for (; node != null; node = next) {
            next = node.nextInLayer;
            if (node.isOnScreen()) {
                if (activeHead == null) {
                    activeHead = node;
                    node.nextActive = null;
                } else {
                    // insert sorted by sortKey
                    FontSet cursor = activeHead;
                    FontSet prev = null;
                    FontSet following;
                    for (; cursor != null && node.sortKey() > cursor.sortKey(); cursor = following) {
                        following = cursor.nextActive;
                        prev = cursor;
                    }
                    node.nextActive = cursor;
                    if (prev == null)
                        activeHead = node;
                    else
                        prev.nextActive = node;
                }
            }
        }
    }

    /**
     * Mode 3 has no time limit; every other mode runs modeDurations (5000 ms). The jump pair is B for
     * mode 1, C for mode 2, D for mode 3 and A otherwise. cGame.hippoNode must be set first. Modes 0
     * and 2 also move the player's running pose into the mode bank.
     */
    private static void setMode(int mode) {
        // Starting a mode reloads its full time even when it is already running. resetJump runs
        // first, so modes 0, 4 and 5 always end up on the A pair.
        if (mode != 3)
            modeTimeLeft[mode] = modeDurations[mode];
        currentMode = mode;
        resetJump();
        if (mode == 1) {
            curGravity = gravityB;
            curLaunch = launchB;
            cGame.hippoNode.setModeSprite(cGame.hippoNode.state, false);
        } else if (mode == 2) {
            curGravity = gravityC;
            curLaunch = launchC;
            cGame.hippoNode.setModeSprite(cGame.hippoNode.state, true);
        } else if (mode == 3) {
            curGravity = gravityD;
            curLaunch = launchD;
            cGame.hippoNode.setModeSprite(cGame.hippoNode.state, false);
        } else if (mode == 0) {
            cGame.hippoNode.setModeSprite(cGame.hippoNode.state, true);
        } else if (mode == 5 || mode == 4) {
            cGame.hippoNode.setModeSprite(cGame.hippoNode.state, false);
        }
        if (mode != 3)
            cGame.showModeIndicator();
    }

    /**
     * Random result 0..6. Characters 1 and 2 never get 4 or 5, and character 0 takes any. For -1,
     * the difficulty maps to a fixed value (difficulty 0 gives 0, 2 or 3, with a roll of 1
     * becoming 3). The default allows 5 only once while fiveLocked stays set.
     */
    static int randomPickupVariant(int difficulty){
        // Draws randomRange(0, 700) % 7 for the random cases.
        switch(cGame.activeCharacter){
            case 2:
                while(true){
                    int variant = cGame.randomRange(0, 700)%7;
                    if(variant==5) continue;

                    if(variant==4) continue;

                    return variant;
                }
            case 1:
                while(true){
                    int variant = cGame.randomRange(0, 700)%7;
                    if(variant==5) continue;

                    if(variant==4) continue;
                    return variant;
                }
            case 0:
                return cGame.randomRange(0,700)%7;
            case -1:
                switch(difficulty){
                    case 0:
                        int r = cGame.randomRange(0,2);
                        return r==1?3:r;
                    case 2:
                        return 4;
                    case 4:
                        return 2;
                    case 5:
                        return 4;
                    case 7:
                        return 2;
                    default:
                        // At combined level 1 with playerStats[25] equal to 1 the result is always
                        // 0, and the intro panel flag is raised when playerStats[26] is 1 and
                        // panel 9 is not active.
                        if((cGame.playerStats[0] * 12 + cGame.currentLevel)==1 && cGame.playerStats[25]==1){
                            if(cGame.playerStats[26] == 1 && !cGame.panelActive[9])
                                cGame.introPanelPending = true;
                            return 0;
                        }
                        while(true){

                            int variant = cGame.randomRange(0, 700)%7;
                            if(variant==5 && fiveLocked)
                                continue;
                            if(variant==5 && !fiveLocked)
                                fiveLocked = true;
                            return variant;
                        }
                }
        }
        return 0;
    }
    /**
     * Creates only the sprites that are missing, so a second call keeps them but still restarts
     * animations and states. Sheet 16 gets its rect caches here.
     */
    private void initSprites() {
        needsRefresh = false;
        
        if(subBoxes==null) {
        	boolean hasSubBoxes = false;
        	switch(spriteId) {
        		case 16:
        			hasSubBoxes=true;
        			break;
        	}
        	if(hasSubBoxes) {
        		subBoxes = new int[3][];
                subBoxDone = new boolean[2];
        	}
        }
        
        switch(data[0]){
            case -2:
            case 20:break;
            case 48:
                if(sprite==null)
                    sprite = new SoundPlayer(cGame.sprites[spriteId], worldX, worldY);
                if(bossSprite==null)
                    bossSprite = new SoundPlayer(cGame.sprites[30], worldX, worldY);
                loopAnimation(startAnim, -1);
                // On difficulty 5 the mainActor starts patrolling at once. Otherwise it waits in
                // state 1, and its subtype is set to 1 only after setAlertState has chosen the
                // sheet, so the player's contact check, which needs subtype 0, cannot fire during
                // the 30000 ms wait.
                if(cGame.difficulty==5){
                    mainActor.data[10] = 5;
                    mainActor.initState();
                } else {
                    setAlertState(1);
                    mainActor.data[10] = 1;
                }
                break;
            case 47:
                if(sprite==null)
                    sprite = new SoundPlayer(cGame.sprites[spriteId], worldX, worldY);
                loopAnimation(startAnim, -1);
                break;
            case 46:
                if(sprite==null)
                    sprite = new SoundPlayer(cGame.sprites[spriteId], worldX, worldY);
                this.timer = 0;
                loopAnimation(startAnim, -1);
                break;
            case 45:
                if(sprite==null)
                    sprite = new SoundPlayer(cGame.sprites[spriteId], worldX, worldY);
                loopAnimation(startAnim, -1);
                // Effects of creatures start parked off screen. Only types 10 and 8 get a front
                // effect, from sheets 27 and 23.
                if(effectSprite==null)
                    effectSprite = new SoundPlayer(cGame.sprites[30], -cGame.screenWidth, -cGame.screenHeight);
                if(frontSprite==null){
                    if(data[10]==10){
                        frontSprite = new SoundPlayer(cGame.sprites[27], -cGame.screenWidth, -cGame.screenHeight);
                    }else if(data[10]==8){
                        frontSprite = new SoundPlayer(cGame.sprites[23], -cGame.screenWidth, -cGame.screenHeight);
                    }
                }
                break;
            case 44:
                // The player always faces right at the start, gets three helper sprites on sheet
                // 33, is placed at mid-screen on the floor, and starts in state 0.
                this.dir = 1;
                if(sprite==null)
                    sprite = new SoundPlayer(cGame.sprites[spriteId], worldX, worldY);
                loopAnimation(startAnim, -1);

                if(effectSprite ==null)
                    effectSprite = new SoundPlayer(cGame.sprites[33], worldX, worldY);
                if(modeSprite ==null)
                    modeSprite = new SoundPlayer(cGame.sprites[33], worldX, worldY);
                if(frontSprite ==null)
                    frontSprite = new SoundPlayer(cGame.sprites[33], worldX, worldY);
                posX = cGame.scaleByShift(cGame.screenWidth>>1);
                posY = cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]);
                setBodyState(0);
                break;
            case 11:
                if(sprite==null)
                    sprite = new SoundPlayer(cGame.sprites[spriteId], worldX, worldY);
                loopAnimation(startAnim, -1);
                break;
            case 21:
                // Kind 21 starts its animation only when its sprite is first created.
                if(sprite==null){
                    sprite = new SoundPlayer(cGame.sprites[spriteId], worldX, worldY);
                    sprite.playAnimation(startAnim, -1);
                }
                break;
            default:
                data[0] = -1;
                break;
        }
    }

    /**
     * toWorld and toScreen use the same layer-0 offsets and undo each other apart from rounding.
     */
    private void toWorld(){
        worldX = cGame.scaleRounded(posX) - SoundPlayer.layerData[0][13];
        worldY = cGame.scaleRounded(posY) - SoundPlayer.layerOffsetY(0);
    }

    private void toScreen() {
        posX = cGame.scaleByShift(SoundPlayer.layerData[0][13] + worldX);
        posY = cGame.scaleByShift(SoundPlayer.layerOffsetY(0) + worldY);
    }

    /**
     * Only in states 0 and 2: a position outside 0..screenWidth (scaled) is pulled back to
     * edgePad inside that edge.
     */
    private void clampX() {
        if(state==0 || state==2){
            if(posX>cGame.scaleByShift(cGame.screenWidth) || posX<0){
                posX = posX < 0 ? edgePad[cGame.resolutionIndex] : cGame.scaleByShift(cGame.screenWidth) - edgePad[cGame.resolutionIndex];
            }
        }
    }

    /**
     * data[12] counts the turns left. Each time the node reaches an edge it turns, re-faces and
     * rerolls its stop point; at 0 it walks off and updateAll removes it.
     */
    private void bounceAtEdges() {
        if(data[12] > 0) {
            if(dir==1 && posX >= cGame.scaleByShift(cGame.screenWidth)){
                data[12]--;
                dir=0;
                updateFacing();
                rerollStopPoint();
            } else if(dir==0 && posX < cGame.scaleByShift(0)){
                data[12]--;
                dir=1;
                updateFacing();
                rerollStopPoint();
            }
        }
    }

    /**
     * A new stop x in the middle third of the width, kept only by idle types.
     */
    private void rerollStopPoint() {
        if(isIdleType())
            data[13] = cGame.scaleByShift(cGame.randomRange(cGame.screenWidth/3, (cGame.screenWidth<<1)/3));
    }

    /**
     * Also makes the player node visible again when cGame.hippoNode is set.
     */
    public static void resetModeFlag() {
        resetPending = false;
        if(cGame.hippoNode!=null)
            cGame.hippoNode.hidden = false;
    }

    /**
     * Runs every type's timer. A timer that expires while the type is locked stays negative, so
     * the type spawns as soon as it unlocks. Type 2 is never spawned here, but its timer is still
     * reset.
     */
    static void updateRespawns() {
        for(int i = 0; i< respawnTimers.length; i++){
            respawnTimers[i] -= cGame.frameDelta;
            // Each difficulty has one featured type that locks at 8 live, unlocks at 5 and
            // respawns on respawnDelays[0]. Other types use the lockAt/unlockAt band and their
            // own delays. Difficulty 3 has no featured type but respawns type 11 every 2000 ms.
            switch(cGame.difficulty){
                case 7:
                    if(i==6){
                        if(activeCounts[i] >= 8) spawnLocked[i] = true;
                        if(activeCounts[i] <= 5) spawnLocked[i] = false;
                    }
                    break;
                case 6:
                    if(i==10){
                        if(activeCounts[i] >= 8) spawnLocked[i] = true;
                        if(activeCounts[i] <= 5) spawnLocked[i] = false;
                    }
                    break;
                case 5:
                    if(i==9){
                        if(activeCounts[i] >= 8) spawnLocked[i] = true;
                        if(activeCounts[i] <= 5) spawnLocked[i] = false;
                    }
                    break;
                case 4:
                    if(i==8){
                        if(activeCounts[i] >= 8) spawnLocked[i] = true;
                        if(activeCounts[i] <= 5) spawnLocked[i] = false;
                    }
                    break;
                case 3:
                    break;
                case 2:
                    if(i==7){
                        if(activeCounts[i] >= 8) spawnLocked[i] = true;
                        if(activeCounts[i] <= 5) spawnLocked[i] = false;
                    }
                    break;
                case 1:
                    if(i==4){
                        if(activeCounts[i] >= 8) spawnLocked[i] = true;
                        if(activeCounts[i] <= 5) spawnLocked[i] = false;
                    }
                    break;
                case 0:
                    if(i==3){
                        if(activeCounts[i] >= 8) spawnLocked[i] = true;
                        if(activeCounts[i] <= 5) spawnLocked[i] = false;
                    }
                    break;
                default:
                    // Lock band: lock at lockAt[i] live and unlock only at unlockAt[i] or fewer.
                    // Example: type 0 locks at 5 and unlocks at 3. Types whose unlockAt is 0 unlock
                    // only when none are left.
                    if(activeCounts[i] >= lockAt[i]) spawnLocked[i] = true;
                    if(activeCounts[i] <= unlockAt[i]) spawnLocked[i] = false;
            }
            if(respawnTimers[i] < 0 && !spawnLocked[i]){
                if(i!=2){
                    int direction = cGame.randomRange(0, 100) < 50 ? 0:1;
                    if(isTypeBlocked(i)){
                        // Type 5 spawns as a lane of three at the same point with data[14] 0, 1
                        // and 2. Type 11 rises from below the screen at a random x, and type 1
                        // starts at the edge itself in state 13.
                        if(i==5){
                            laneNodes[0] = spawn(i, direction==1?spawnLeftX:spawnRightX, cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), direction, 1);
                            laneNodes[1] = spawn(i, direction==1?spawnLeftX:spawnRightX, cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), direction, 1);
                            if(laneNodes[1] !=null){
                                laneNodes[1].data[14] = 1;
                                laneNodes[1].setAnimState(1);
                            }
                            laneNodes[2] = spawn(i, direction==1?spawnLeftX:spawnRightX, cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), direction, 1);
                            if(laneNodes[2] !=null){
                                laneNodes[2].data[14] = 2;
                                laneNodes[2].setAnimState(1);
                            }
                        }else if(i==11)
                            spawn(i, cGame.randomRange(spawnMargin[cGame.resolutionIndex], spawnRangeX), cGame.scaleByShift(cGame.screenHeight+bottomMargin[cGame.resolutionIndex]), direction, 1);
                        else{
                            if(i==1)
                                spawn(1, direction==1?cGame.scaleByShift(0):cGame.scaleByShift(cGame.screenWidth), cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), direction, 13);
                            else
                                spawn(i, direction==1?spawnLeftX:spawnRightX, cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), direction, 1);
                        }
                    }
                }
                // After an expiry the timer is reloaded even when nothing spawned. The featured
                // type of each difficulty uses respawnDelays[0]; difficulty 4 reloads type 1 at
                // 10000, 3 reloads type 11 at 2000, and 1 reloads type 11 at 5000.
                switch(cGame.difficulty){
                    case 7:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 6:
                                respawnTimers[i] = respawnDelays[0];
                                break;
                        }
                        break;
                    case 6:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 10:
                                respawnTimers[i] = respawnDelays[0];
                                break;
                        }
                        break;
                    case 5:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 9:
                                respawnTimers[i] = respawnDelays[0];
                                break;
                        }
                        break;
                    case 4:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 8:
                                respawnTimers[i] = respawnDelays[0];
                                break;
                            case 1:
                            	respawnTimers[i] = 10000;
                            	break;
                        }
                        break;
                    case 3:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 11:
                                respawnTimers[i] = 2000;
                        }
                        break;
                    case 2:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 7:
                                respawnTimers[i] = respawnDelays[0];
                                break;
                        }
                        break;
                    case 1:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 4:
                                respawnTimers[i] = respawnDelays[0];
                                break;
                            case 11:
                                respawnTimers[i] = 5000;
                        }
                        break;
                    case 0:
                        switch(i){
                            default:
                                respawnTimers[i] = respawnDelays[i];
                                break;
                            case 3:
                                respawnTimers[i] = respawnDelays[0];
                                break;
                        }
                        break;
                    default:
                        respawnTimers[i] = respawnDelays[i];
                        break;
                }
            }
        }
    }

    /**
     * Only for characters 0..2. Types 0 and 1 run on their own timers, plus type 11 for every
     * character but 1; setting i to 11 ends the loop after that pass.
     */
    static void spawnWaves() {
        if(cGame.activeCharacter>=0 && cGame.activeCharacter<3){
            for (int i = 0; i <= 2; i++) {
                if(i==2) {
                	if(cGame.activeCharacter!=1)
                		i=11;
                	else break;
                }
                respawnTimers[i] -= cGame.frameDelta;
                // Character 1 locks type 0 at 8 live; the unlock still follows unlockAt.
                if(cGame.activeCharacter==1 && i==0){
                    if(activeCounts[i] >= 8) spawnLocked[i] = true;
                } else {
                    if (activeCounts[i] >= lockAt[i]) spawnLocked[i] = true;
                }

                if (activeCounts[i] <= unlockAt[i]) spawnLocked[i] = false;

                if (respawnTimers[i] < 0 && !spawnLocked[i] && !isTypeBlocked(i)) {
                    int direction = cGame.randomRange(0, 100) < 50 ? 0:1;
                    switch (i) {
                        case 11:
                            spawn(i, cGame.randomRange(spawnMargin[cGame.resolutionIndex], spawnRangeX), cGame.scaleByShift(cGame.screenHeight+bottomMargin[cGame.resolutionIndex]), direction, 1);
                            break;
                        case 1:
                            spawn(1, direction==1?cGame.scaleByShift(0):cGame.scaleByShift(cGame.screenWidth), cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), direction, 13);
                            break;
                        default:
                            spawn(i, direction==1?spawnLeftX:spawnRightX, cGame.scaleByShift(cGame.screenHeight-bottomMargin[cGame.resolutionIndex]), direction, 1);
                    }
                    respawnTimers[i] = respawnDelays[i];
                }
            }

            // Fills the free slot units with random types 3..11. A type already in the first three
            // slots, or a listed one, is rerolled. The count of new creatures is fixed before the
            // loop, while lanes and whole type 6 each add 3 units.
            if (activeSlots < maxSlots[cGame.activeCharacter]) {
                int direction = cGame.randomRange(0, 100) < 50 ? 0 : 1;
                int spawnCount = maxSlots[cGame.activeCharacter] - activeSlots;
                for (int i = 0; i < spawnCount; i++) {
                    int typeId;
                    while (true) {
                        typeId = cGame.randomRange(3, 11);
                        if (typeId == slotTypes[0])
                            continue;
                        if (typeId == slotTypes[1])
                            continue;
                        if (typeId == slotTypes[2])
                            continue;
                        if (isTypeBlocked(typeId))
                            continue;
                        break;
                    }

                    if (typeId == 5) {
                        for (int t = 0; t < maxSlots[cGame.activeCharacter]; t++) {
                            if (slotTypes[t] == -1) {
                                slotTypes[t] = typeId;
                                break;
                            }
                        }

                        laneNodes[0] = spawn(typeId, direction == 1 ? spawnLeftX : spawnRightX, cGame.scaleByShift(cGame.screenHeight - bottomMargin[cGame.resolutionIndex]), direction, 1);
                        laneNodes[1] = spawn(typeId, direction == 1 ? spawnLeftX : spawnRightX, cGame.scaleByShift(cGame.screenHeight - bottomMargin[cGame.resolutionIndex]), direction, 1);
                        if (laneNodes[1] != null) {
                            laneNodes[1].data[14] = 1;
                            laneNodes[1].setAnimState(1);
                        }
                        laneNodes[2] = spawn(typeId, direction == 1 ? spawnLeftX : spawnRightX, cGame.scaleByShift(cGame.screenHeight - bottomMargin[cGame.resolutionIndex]), direction, 1);
                        if (laneNodes[2] != null) {
                            laneNodes[2].data[14] = 2;
                            laneNodes[2].setAnimState(1);
                        }
                        activeSlots += 3;
                    } else {
                        for (int t = 0; t < maxSlots[cGame.activeCharacter]; t++) {
                            if (slotTypes[t] == -1) {
                                slotTypes[t] = typeId;
                                break;
                            }
                        }

                        spawn(typeId, direction == 1 ? spawnLeftX : spawnRightX, cGame.scaleByShift(cGame.screenHeight - bottomMargin[cGame.resolutionIndex]), direction, 1);
                        if (typeId == 6)
                            activeSlots += 3;
                        else
                            activeSlots++;
                    }
                }
            }
        }
    }

    /**
     * Mode 3 and character 1 have no countdown here, and the indicator is only hidden. On
     * difficulty 6 mode 5 is not counted down either. On expiry modes 1..3 return to the A jump
     * pair.
     */
    static void tickModeTimer() {
        if(currentMode!=-1){
            if(currentMode==3 || cGame.activeCharacter==1) {
                cGame.hideModeIndicator();
                return;
            }
            if(cGame.difficulty!=6 || currentMode!=5)
            	modeTimeLeft[currentMode] -= cGame.frameDelta;
            if(modeTimeLeft[currentMode]<0) {
                if(currentMode==1 || currentMode==2 || currentMode==3)
                    resetJump();
                currentMode = -1;
                if(cGame.difficulty!=6 || currentMode!=5)
                	cGame.hideModeIndicator();
            }
        }
    }


    /**
     * Sets cGame.lastPoints from the base value for the subtype and its stage. Lane followers and
     * type 6 pieces pay double. Type 8 pays 1×, 2× or 4× by data[14], and type 3 pays by state.
     */
    private void awardPoints() {
        switch(data[10]){
            case 8:
                switch(data[14]){
                    case 0:
                        cGame.lastPoints = cGame.pointValues[data[10]];
                        break;
                    case 1:
                        cGame.lastPoints = cGame.pointValues[data[10]] << 1;
                        break;
                    case 2:
                        cGame.lastPoints = cGame.pointValues[data[10]]<<2;
                        break;
                }
                break;
            case 7:
            case 4:
            case 2:
            case 0:
            case 1:
            case 9:
            case 10:
            case 11:
                cGame.lastPoints = cGame.pointValues[data[10]];
                break;
            case 5:
                if(laneNodes[0]==this)
                    cGame.lastPoints = cGame.pointValues[data[10]];
                else
                    cGame.lastPoints = cGame.pointValues[data[10]]<<1;
                break;
            case 6:
                if(data[14]==0)
                    cGame.lastPoints = cGame.pointValues[data[10]];
                else
                    cGame.lastPoints = cGame.pointValues[data[10]]<<1;
                break;
            case 3:
                switch(state){
                    case 7:
                        cGame.lastPoints = cGame.pointValues[data[10]]<<1;
                        break;
                    case 5:
                    case 4:
                        cGame.lastPoints = cGame.pointValues[data[10]];
                        break;
                    case 2:
                        cGame.lastPoints = cGame.pointValues[data[10]]<<2;
                        break;
                }
                break;
        }

        // The multiplier is playerStats[4]/20 + 1, capped at 3. Example: base 100 with
        // playerStats[4] 25 shows 200; with boostActive[1] set, 400 goes to stat 3.
        int multiplier = (cGame.playerStats[4]/20)+1;
        if(multiplier>3)
            multiplier = 3;
        cGame.lastPoints = multiplier * cGame.lastPoints;
        cGame.addPopup(posX, posY, cGame.getString(28), cGame.lastPoints, 0, true);
        // With boostActive[1] a second message shows the shown value and then twice that value is
        // added to stat 3.
        if(cGame.boostActive[1]) {
            showMessage(1, cGame.lastPoints);
            cGame.lastPoints = cGame.lastPoints<<1;
        }
        cGame.addToStat(3, cGame.lastPoints);
    }

    /**
     * Releases this node's sprites and the shared boss sprite; modeSprite is kept.
     */
    public final void releaseSprites() {
        if(sprite!=null){
            sprite.release();
            sprite = null;
        }
        if(effectSprite!=null){
            effectSprite.release();
            effectSprite = null;
        }
        if(frontSprite!=null){
            frontSprite.release();
            frontSprite = null;
        }
        if (bossSprite!=null){
            bossSprite.release();
            bossSprite = null;
        }
    }

    /**
     * Records the old state in prevState before switching, which state 5's resume and the arc
     * checks in states 1, 3 and 4 depend on. Each case sets the player's animation and, for
     * launches, the jump start.
     */
    final void setBodyState(int newState) {
        prevState = state;
        state = newState;

        boolean playsOnce = false;
        int newAnim;
        switch(state){
            case 0:
                newAnim = this.dir + 32;
                break;
            case 8:
                // State 8 swaps the player to sheet 36 for the closing animation.
                spriteId = 36;
                sprite.setSpriteData(cGame.sprites[36]);
                newAnim = this.dir + 0;
                playsOnce = true;
                break;
            case 7:
                newAnim = this.dir + 34;
                fallCount = 0;
                playsOnce = true;
                break;
            case 6:
                tiltInput = 0;
                lastSpeedY = 0;
                speedY = 0;
                playsOnce = true;
                if(isMode(0))
                    newAnim = cGame.randomRange(10, 13) + 10 + this.dir;
                else if(isMode(2))
                    newAnim = cGame.randomRange(10, 13) + 19 + this.dir;
                else
                    newAnim = cGame.randomRange(10, 13) + this.dir;
                break;
            case 5:
                tiltInput = 0;
                playsOnce = true;
                newAnim = this.dir + 13;
                break;
            case 4:
                // A launch starts the arc at timer 0 with speed -curLaunch, unless it comes out of
                // the state-5 pause, which keeps the arc.
                if(prevState!=5){
                    timer = 0;
                    lastSpeedY = -curLaunch;
                    speedY = -curLaunch;
                }
                subIndex = cGame.randomRange(7,9)-7;
                newAnim = 7 + this.dir + subIndex;
                cGame.playSound(19);
                break;
            case 3:
                if(prevState!=5){
                    timer = 0;
                    lastSpeedY = -curLaunch;
                    speedY = -curLaunch;
                }
                subIndex = cGame.randomRange(4,7)-4;
                if(isMode(0))
                    newAnim = subIndex + 4 + 13 + this.dir;
                else if(isMode(2))
                    newAnim = subIndex + 4 + 22 + this.dir;
                else
                    newAnim = subIndex + 4 + this.dir;
                cGame.playSound(17);
                break;
            case 2:
                newAnim = this.dir + 33;
                timer = 0;
                lastSpeedY = -curLaunch;
                speedY = -curLaunch;
                break;
            case 1:
                if(fallCount <5)
                    fallCount++;
                if(prevState!=5){
                    timer = 0;
                    lastSpeedY = 0;
                    speedY = 0;
                }
                // The special fall picks a subIndex 34..37 whose bit (subIndex - 34) is set in
                // playerStats[19]. Only bit 2 set gives subIndex 36 and animation 37, and that
                // pose adds 2 to stat 1 per contact in handleHit.
                if(useSpecial) {
                    do {
                        subIndex = cGame.randomRange(35, 39)-1;
                    } while ((cGame.playerStats[19] & (1<<(subIndex - 34)))==0);
                    newAnim = (subIndex + 1) + this.dir;
                    frontSprite.playAnimation(23, 1);
                    frontSprite.x = worldX;
                    frontSprite.y = worldY;
                } else {
                    // A fall starting above the top edge uses the mode-3 bank and switches to mode
                    // 3, with its D jump pair.
                    if(isMode(0) || isMode(3) || posY < 0) {
                        newAnim = (subIndex + 1) + 13 + this.dir;
                        if(posY < 0)
                            setMode(3);
                    }else if(isMode(2)){
                        newAnim = (subIndex + 1) + 22 + this.dir;
                    }else {
                        subIndex = cGame.randomRange(1, 4)-1;
                        newAnim = (subIndex + 1) + this.dir;
                    }
                }
                break;
            default:
                newAnim = -1;
                break;
        }

        if(newAnim!=-1) {
        	int anim = newAnim;
        	if (this.dir == 1)
                anim -= this.dir;
            sprite.playAnimation(anim, playsOnce?1:-1);
            updateFacing();
        }
        // In modes 0 and 3 every state change also resets the mode sprite for the new state.
        if(isMode(0) || isMode(3))
            setModeSprite(state, false);
    }

    /**
     * Horizontal flip bit in facingBits; only the low four bits reach sprite.flags.
     */
    private final static int FLIP_H = 1;
    /**
     * false stops the mainActor's updates, drawing, initState and setAlertState. triggerEvent
     * clears it.
     */
    static boolean running = true;
    /**
     * Set once the mainActor first becomes subtype 3; later rolls in the player's contact check
     * reroll 3.
     */
    static boolean gotSpecial = false;

}
