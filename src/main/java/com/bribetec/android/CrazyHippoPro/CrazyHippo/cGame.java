package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

public final class cGame extends GameBase implements GameListener, CommandListener, Runnable
{
	private static int stateParam;
	private static int stateArg;
	private static int stateData;
	private static int stateFlags;
	private static int stateMode;
	private static int layoutMode;
	private static int layoutStep;
	private static int layoutCount;
	private static int layoutSize;
	private static int layoutOffset;
	private static int layoutPos;
	private static int layoutLimit;
	private static int layoutTotal;
	private static int keyLatch;
	static int difficulty;
	public static cGame instance;
	private static int fontId;
	public static Sprite[] sprites;
	private static byte[] spriteFlags;
	private static byte[] soundFlags;
	private static int lastEvent;
	/**
	 * Set on entering screens 7, 11, 13, 16, 18 and 19. While set, screen 2 skips its per-update
	 * work.
	 */
	private static boolean inTransition;
	private static int framePointerY;
	public static FontSet hippoNode;
	private static int lastDragY;
	private static int blinkTarget;
	private static boolean blinking;
	private static boolean bonusActive;
	private static int bonusCount;
	private static int blinkInterval;
	private static int goalCount;
	private static int compressionMode;
	static int frameDelta;
	static int overlayId;
	static int queueSize;
	static int activeSlot;
	private static int scoreDelta;
	private static int loopCount;
	public static Painter graphics = null;
	static int screenHeight = Config.screenHeight;
	static int introPanelDelay = 0;
	public static int resolutionIndex;
	private static short[][][] cellData;
	private static short[][][] sourceBase;
	private static int previousState;
	private static int curState;
	private static int pendingState;
	/**
	 * Index 0 pairs with sound channel 0. Effect flags show each toggle inverted.
	 */
	private static boolean[] controlToggles;
	private static int[] soundIds;
	private static int bannerSlideSpeed;
	private static int[] panelLayers;
	/**
	 * Per-panel state: 0 on open, 1 on event 6, 2 on event 7.
	 */
	private static int[] panelStates;
	private static int[][] panelOffsets;
	private static int[] panelFlags;
	/**
	 * Indices used here: 0 is the current column, 2 is compared with prices, 8 is the unlock
	 * bitmask per column, 9 to 12 hold progress per column, 17 is compared with worldStarCosts, 19
	 * is the page 1 ownership bitmask, 22 is charged per level start, 23 blocks item 6, and 26 is
	 * the tutorial phase.
	 */
	static int[] playerStats;
	private static int[][] itemRecords;
	static int activeCharacter;
	private static int[][] comboStarGoals;
	private static int[][] scoreStarGoals;
	private static int helpPage;
	/**
	 * Columns 0 to 3 have unlock bits and 4 is the special column. cursorRow is -1 when no row is
	 * pending.
	 */
	private static int cursorColumn;
	private static int cellWidth;
	private static int cellHeight;
	private static int gridColumns;
	private static int cursorRow;
	private static int shopPage;
	private static boolean scrolling;
	private static int scrollOffset;
	private static int[] scrollRanges;
	private static int[] overscrollLimits;
	private static int[][] pageIcons;
	private static int[][] pageNotes;
	private static int[][] pageLabels;
	/**
	 * Indexed [page][item]. Entries are compared with playerStats[2] and charged through
	 * consumeCounter(2, ...).
	 */
	private static int[][] pagePrices;
	private static int[][] pageOwnedStats;
	private static int[] heldHelperYs;
	private static boolean levelEnding;
	private static int achievementBits;
	static boolean[] boostActive;
	private static int waitTimer;
	private static boolean bannerAutoClose;
	private static int pendingBits;
	private static int pendingSlot;
	private static int pendingIndex;
	private static boolean levelDone;
	private static String[] dialogTexts;
	private static boolean dialogOpen;
	private static int menuChoice;
	private static int[][] levelGoals;
	/**
	 * Indexed by resolutionIndex for the final anchor position. Screen 11 pairs it with slideYs and
	 * screen 18 with bannerY.
	 */
	private static int[] bannerX;
	private static int[] bannerY;
	private static int stepX;
	private static int stepY;
	/**
	 * [0] holds the hippo's frame, [1] and [2] its position slid by stepX and stepY, and [3] its
	 * flags.
	 */
	private static int[] anchors;
	private static int fadeAlpha;
	static int[] nodeRect = new int[6];
	static int[] otherRect;
	static int lastPoints;
	static int[] pointValues = new int[12];

	private static void paintLevelSelect()
	{
		for(int i = 0; i < 12; i++)
		{
			// The cell gets element 19 when its group bit in playerStats[8] is clear, or when the
			// cell is past the progress in playerStats[group + 9].
			if(((playerStats[8] & (1 << playerStats[0])) == 0) || (i > playerStats[playerStats[0] + 9]))
			{
				// The cell position comes from the grid. For example, with 4 columns, i = 5 is
				// column 1, row 1.
				setCellValue(6, 19, 2, (((i % gridColumns) * cellWidth) + sourceBase[6][19][2]));
				setCellValue(6, 19, 3, (((i / gridColumns) * cellHeight) + sourceBase[6][19][3]));
				drawElement(6, 19, 0, 0, true);
			}
			if(i <= playerStats[playerStats[0] + 9])
			{
				// Cells 5 and 11 read the group's two timers, at indices group*2 and group*2 + 1.
				if((i == 5) && (getRemainingTime(playerStats[0] << 1) != 0))
				{
					setCellValue(6, 19, 2, (((i % gridColumns) * cellWidth) + sourceBase[6][19][2]));
					setCellValue(6, 19, 3, (((i / gridColumns) * cellHeight) + sourceBase[6][19][3]));
					drawElement(6, 19, 0, 0, true);
				}
				if((i == 11) && (getRemainingTime((playerStats[0] << 1) + 1) != 0))
				{
					setCellValue(6, 19, 2, (((i % gridColumns) * cellWidth) + sourceBase[6][19][2]));
					setCellValue(6, 19, 3, (((i / gridColumns) * cellHeight) + sourceBase[6][19][3]));
					drawElement(6, 19, 0, 0, true);
				}
			}
			for(int bit = 0; bit < 3; bit++)
			{
				// Bits 0..2 of the record map to elements 16..18.
				if((itemRecords[((cursorColumn * 12) + i)][2] & (1 << bit)) != 0)
				{
					setCellValue(6, (bit + 16), 2, (((i % gridColumns) * cellWidth) + sourceBase[6][(bit + 16)][2]));
					setCellValue(6, (bit + 16), 3, (((i / gridColumns) * cellHeight) + sourceBase[6][(bit + 16)][3]));
					drawElement(6, (bit + 16), 0, 0, true);
				}
			}
		}
	}

	private static void initTutorialScreen()
	{
		switch(playerStats[26])
		{
			case 0:
			case 1:
			case 2:
				for (int i = 0; i <= 2; i++)
				{
					// Cases 0..2 turn on sprites 0 and 2 only.
					if(i != 1)
					{
						setEffectFlag(7, i, true);
					}
				}
				break;
			case 3:
				setEffectFlag(7, 5, true);
				break;
			default:
				break;
		}
		switch(playerStats[26])
		{
			case 1:
			case 2:
				setAnimation(7, 0, -2, 4);
				setAnimation(7, 2, -2, 10);
				setElementSprite(7, 1, ((playerStats[26] == 1)?14:35), -1, ((playerStats[26] == 1)?9:5));
				setElementText(7, 4, getString(((playerStats[26] == 1)?110:111)));
				break;
			case 3:
				setAnimation(7, 5, -2, 12);
				setElementText(7, 7, getString((difficulty + 112)));
				break;
			default:
				break;
		}
	}

	private static int getSpritePalette(int id)
	{
		int mask = 0;
		if(sprites[id] == null)
			mask = 0;
		else
		{
			for (int i = 0; i < 16; i++)
			{
				// && binds tighter than ||, so a bit counts if it is set, or if flag bit 5 is on
				// and the bit is marked. A null sprite gives 0.
				if((sprites[id].isPaletteBuilt(i)) || ((spriteFlags[id] & (1 << 5)) != 0) && ((sprites[id].isPaletteMarked(i))))
					mask |= 1 << i;
			}
		}
		return mask;
	}

	private static void initShopScreen()
	{
		panelStates[5] = 0;
		resetPanel(5);
		setPanelModal(5, true);
		if(cursorRow != -1)
			setCellFlag(8, 73, true);

		shopPage = 0;
		setShopPage(0);

		scrollOffset = 0;
		scrolling = false;

		setEffectFlag(8, 59, (playerStats[23] != 0));
		for(int i = 67; i <= 70; i++)
			setCellFlag(8, i, false);

		refreshShopLayout();
		setCellValue(8, 59, 3, heldHelperYs[resolutionIndex]);
	}

	private static void refreshShopLayout()
	{
		if(shopPage == 0)
		{
			for(int i = 15; i <= 57; i += 7)
			{
				if(i == 15)
					setEffectFlag(8, i, false);
				else
				{
					if(i == 22)
						setCellFlag(8, i, false);
					else
						setTextVisible(8, i, false);
				}
			}
			for(int i = 16; i <= 58; i += 7)
			{
				if(i == 16)
					setEffectFlag(8, i, false);
				else
				{
					if(i == 23)
						setCellFlag(8, i, false);
					else
						setTextVisible(8, i, false);
				}
			}
		}
		setEffectFlag(8, 6, false);
		setEffectFlag(8, 8, false);
		setTextVisible(8, 72, false);
	}

	private static void updateShopScreen()
	{
		boolean doScroll = false;
		int delta = 0;

		updateAnimations(8);
		setElementText(8, 71, formatNumber(playerStats[2], cGame.fontId));
		setElementText(8, 72, formatNumber(playerStats[22], cGame.fontId));

		for(int i = 52; i <= 58; i++)
		{
			// Rows 52..58 map to pageOwnedStats entries 0..6 and pair with items 97..103. A negative
			// link hides both halves of the pair.
			if(pageOwnedStats[shopPage][(i - 52)] < 0)
			{
				setTextVisible(8, ((i + 45) - 52), false);
				setTextVisible(8, i, false);
			}
			else
			{
				setTextVisible(8, ((i + 45) - 52), true);
				setTextVisible(8, i, true);
				setElementText(8, i, formatNumber(playerStats[pageOwnedStats[shopPage][(i - 52)]], cGame.fontId));
			}
		}

		if(!hasInput(1))
		{
			if(hasInput(2))
			{
				// check that we're not scrolling beyond min/maxima
				switch(shopPage)
				{
					case 0:
						// Dragging only continues while inside the page bounds plus slack: page 0
						// spans its width, pages 1 and 2 span zero. Once outside, dragging stops
						// until release snaps back.
						if((scrollOffset > (0 - overscrollLimits[resolutionIndex])) && (scrollOffset < (scrollRanges[resolutionIndex] + overscrollLimits[resolutionIndex])))
							doScroll = true;
						break;
					case 1:
					case 2:
						if((scrollOffset > (0 - overscrollLimits[resolutionIndex])) && (scrollOffset < (0 + overscrollLimits[resolutionIndex])))
							doScroll = true;
						break;
					default:
						break;
				}

				if (doScroll == true)
				{
					// The delta is the pointer movement since the last sample. For example, with
					// lastDragY 100 and framePointerY 112, the offset drops by 12 and cells 10..63
					// move by 12.
					delta = (framePointerY - lastDragY);
					scrollOffset = (scrollOffset - delta);

					for(int i = 10; i <= 63; i++)
						setCellValue(8, i, 3, (cellData[8][i][3] + delta));
					lastDragY = framePointerY;
				}
			}
		}
		else
			lastDragY = framePointerY;

		if (hasInput(4))
		{
			switch(shopPage)
			{
				case 1:
				case 2:
					if((scrollOffset < 0) || (scrollOffset > 0))
						scrolling = true;
					break;
				case 0:
					if((scrollOffset < 0) || (scrollOffset > scrollRanges[resolutionIndex]))
						scrolling = true;
					break;
				default:
					break;
			}
		}
		if(scrolling)
		{
			// The snap-back moves the cells by the overshoot only, then clamps the offset to the
			// nearest bound.
			if(scrollOffset < 0)
			{
				for(int i = 10; i <= 63; i++)
					setCellValue(8, i, 3, (cellData[8][i][3] + scrollOffset));
				scrolling = false;
				scrollOffset = 0;
			}
			else
			{
				switch(shopPage)
				{
					case 0:
					{
						if(scrollOffset > scrollRanges[resolutionIndex])
						{
							for(int i = 10; i <= 63; i++)
								setCellValue(8, i, 3, (cellData[8][i][3] + (scrollOffset - scrollRanges[resolutionIndex])));
							scrolling = false;
							scrollOffset = scrollRanges[resolutionIndex];
						}
						break;
					}
					case 1:
					case 2:
					{
						if(scrollOffset > 0)
						{
							for(int i = 10; i <= 63; i++)
								setCellValue(8, i, 3, (cellData[8][i][3] + scrollOffset));
							scrolling = false;
							scrollOffset = 0;
						}
						break;
					}
					default:
						break;
				}
			}
		}

		if((isBackKeyHeld(19)) && (!hasActiveBelow(5, false)))
		{
			showPanel(5, false, true);
			clearBackKey(19);
		}
	}

	private static boolean executeSoundRequest(int index)
	{
		boolean done;
		// This returns true when there is nothing left to do. After a load attempt it returns
		// false whether or not the load worked. Bit 0 is cleared only when the load does not
		// throw.
		if(soundFlags[index] == 0)
			done = true;
		else if((soundFlags[index] & 5) != 0)
		{
			if(SoundPlayer.isLoaded(index))
			{
				done = true;
			}
			else
			{
				try
				{
					SoundPlayer.load(loadCompressedData(index), cGame.compressionMode, index, false, 1);
					soundFlags[index] &= ~1;
				}
				catch(Exception ex) { }
				done = false;
			}
		}
		else if((soundFlags[index] & 10) != 0)
		{
			if(!SoundPlayer.isLoaded(index))
			{
				done = true;
			}
			else
			{
				try
				{
					SoundPlayer.unload(index);
				}
				catch(Exception ex) { }
				done = true;
			}
		}
		else
			done = false;

		return done;
	}

	private static void refreshShopItems()
	{
		for(int i = 0; i <= 3; i++)
		{
			if(shopPage == 1)
				setEffectFlag(8, (i + 60), ((playerStats[19] & (1 << i)) != 0));
			else
				setEffectFlag(8, (i + 60), false);
		}
	}

	private static void pushState(int state)
	{
		// The previous state is saved only on a real change, so pushing the same state twice keeps
		// the older one.
		if(state != curState)
		{
			previousState = curState;
			curState = state;
		}
	}

	private static void resetScroll()
	{
		for(int i = 10; i <= 63; i++)
		{
			// Cell 59 goes back to its default for resolutionIndex rather than to sourceBase.
			if(i == 59)
				setCellValue(8, i, 3, heldHelperYs[resolutionIndex]);
			else
				setCellValue(8, i, 3, sourceBase[8][i][3]);
		}
		scrollOffset = 0;
		scrolling = false;
	}

	private static void playWorldMusic(int column)
	{
		playSoundEffect(0, soundIds[column], true);
	}

	private static void showOkButtonAlone()
	{
		setCellFlag(9, 2, false);
		setCellFlag(9, 3, false);
		setCellFlag(9, 1, true);
	}

	private static void stopSound(int slot)
	{
		if(controlToggles[slot])
		{
			// slot 1 stops every sound except the first
			if(slot == 1)
			{
				// The loop starts at 1, so sound 0 keeps playing.
				for(int index = 1; index < Config.channelCount; index++)
					SoundPlayer.stop(index);
			}
			else
				SoundPlayer.stop(slot);
		}
	}

	private static void enterLevelScreen()
	{
		panelStates[11] = 0;
		resetPanel(11);
		levelEnding = false;
		if (activeCharacter == -1) {
			// Each of the two counters is used up once per entry, and the save happens right away.
			// boostActive records which ones were active.
			for(int i = 0; i < 2; i++)
			{
				setEffectFlag(2, (i + 19), playerStats[(i + 20)] > 0);
				boostActive[i] = playerStats[(i + 20)] > 0;
				if(playerStats[(i + 20)] > 0)
				{
					consumeCounter((i + 20), 1);
					saveSystemData();
				}
			}
		}
		setCellFlag(2, 25, playerStats[23] != 0);

		achievementCount = 0;
		if(playerStats[0] != 4)
		{
			// check for rewards
			achievementBits = itemRecords[(playerStats[0] * 12) + currentLevel][2];
			// levelGoals rows hold (type, value) pairs: the type is at i<<1 and the value at
			// (i<<1)+1. The row is group*12 + level, so group 2, level 3 is row 27.
			for(int i = 0; i < 2; i++)
			{
				if(i < goalCount)
				{
					if (levelGoals[(playerStats[0] * 12) + currentLevel][(i << 1)] == 14)
					{
						setTextVisible(2, 26, true);
						setEffectFlag(2, 4, true);
						break;
					}
				}
			}
			if ((activeCharacter == -1) && (cGame.difficulty != 8)) {
				setTextVisible(2, 26, true);
				setEffectFlag(2, 4, true);
			}
		} else {
			if (activeCharacter == 1) {
				setTextVisible(2, 26, true);
				setEffectFlag(2, 4, true);
			}
		}
		setCellFlag(2, 24, (activeCharacter == -1));
		if (playerStats[23] == 0) {
			setCellFlag(2, 25, false);
		} else {
			setCellFlag(2, 25, true);
		}

		playSoundEffect(1, 15, false);

		showGoalsBanner(true, false);

		if ((cursorColumn == 0) && (currentLevel == 3)) {
			// Bit 0 of playerStats[7] gates this dialog, and only column 0, level 3 shows it.
			if ((playerStats[7] & 1) == 0) {
				menuChoice = 0;
				showDialog(0);
			}
		}
	}

	private static boolean hasInput(int button)
	{
		// Any bit in the mask matches, so a combined mask is true when any one of its buttons is
		// held.
		// prevTouchFlags is this frame's snapshot; touchFlags already holds the next frame's.
		return ((prevTouchFlags & button) != 0);
	}

	private static void initGoalsBanner()
	{
		panelStates[12] = 0;
		resetPanel(12);
		// The panel starts fully off-screen to the left so that the intro in updateMenuPanel
		// slides it in.
		panelOffsets[12][2] = -(400 << Config.fixedShift);
		for(int i = 0; i < 2; i++)
		{
			if(i < goalCount)
				setElementSprite(12, (i + 4), 3, levelGoals[(playerStats[0] * 12) + currentLevel][(i << 1)], -1);
			else
				setEffectFlag(12, (i + 4), false);
		}
		if(cGame.difficulty != 8)
		{
			for(int i = 6; i <= 11; i++)
				setEffectFlag(12, i, false);
		}
	}

	private static boolean isLayerBlocked(int panel)
	{
		return ((panelFlags[panel] & 1) != 0);
	}

	private static void updateGoalsBanner()
	{
		// update the messages
		for(int i = 0; i < goalCount; i++)
		{
			if (levelGoals[(playerStats[0] * 12) + currentLevel][(i << 1)] == 14)
			{
				setElementText(12, (i + 2), new StringBuffer().append(formatNumber(levelGoals[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)], cGame.fontId)).append("s").toString());
			} else
				if (levelGoals[(playerStats[0] * 12) + currentLevel][(i << 1)] == 16)
				{
					setElementText(12, (i + 2), formatNumber(levelGoals[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)], cGame.fontId));
				} else
				{
					// progress shown as done/target
					setElementText(12, (i + 2),
						new StringBuffer().append(formatNumber((levelGoals[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)]) - goalRemaining[i], cGame.fontId)).
						append("/").
						append(formatNumber((levelGoals[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)]), cGame.fontId)).toString()
						);
				}
		}

		for (int i = 0; i < 3; i++)
		{
			if ((achievementBits & (1 << i)) != 0) {
				setEffectFlag(12, ((i << 1) + 7), true);
			}
		}

		switch(panelStates[12])
		{
			case 1:
			{
				// Position [2] is fixed point, scaled by Device.scaleShift, and [0] is its rounded
				// value. The intro runs until [0] reaches 0 and the outro until it reaches -400.
				panelOffsets[12][2] += scaleByFrameTime(bannerSlideSpeed);
				panelOffsets[12][0] = roundFixed(panelOffsets[12][2]);
				if(panelOffsets[12][0] >= 0)
				{
					panelOffsets[12][0] = 0;
					panelStates[12] = 3;
					waitTimer = 5000;
					pushState(panelLayers[12]);
				}
				break;
			}
			case 2:
			{
				panelOffsets[12][2] -= scaleByFrameTime(bannerSlideSpeed);
				panelOffsets[12][0] = roundFixed(panelOffsets[12][2]);
				if(panelOffsets[12][0] <= -400)
				{
					resetPanel(12);
					panelStates[12] = 0;
					showPanel(12, false, false);
					bannerAutoClose = true;
				}
				break;
			}
			case 3:
			{
				// The 5000 countdown runs only while bannerAutoClose is set and no transition is
				// active. bannerAutoClose is set again when the banner has slid out.
				if(waitTimer > 0)
				{
					if ((bannerAutoClose) && (!inTransition))
					{
						waitTimer -= frameDelta;
					}
				}
				else
				{
					waitTimer = 0;
					showPanel(12, false, true);
				}
				break;
			}
			default:
				break;
		}
	}

	private static void resetPanel(int panelIndex)
	{
		resetLayer(panelLayers[panelIndex]);
		panelOffsets[panelIndex][0] = 0;
		panelOffsets[panelIndex][1] = 0;
	}

	private static void initLevelEndScreen()
	{
		inTransition = true;
		resetTouchState();
		panelStates[6] = 0;

		resetPanel(6);
		setPanelModal(6, true);
		setElementText(10, 13, formatNumber(playerStats[3], cGame.fontId));
		setElementText(10, 15, formatNumber(scoreStarGoals[playerStats[0]][currentLevel], cGame.fontId));
		setElementText(10, 14, formatNumber(playerStats[5], cGame.fontId));
		setElementText(10, 16, formatNumber(comboStarGoals[playerStats[0]][currentLevel], cGame.fontId));

		// check level result with goals
		playerStats[6] = itemRecords[(playerStats[0] * 12) + currentLevel][2];
		pendingBits = itemRecords[(playerStats[0] * 12) + currentLevel][2];
		pendingSlot = -1;
		pendingIndex = -1;

		// we have 2 potential additional goals attached to each level
		if (playerStats[5] >= comboStarGoals[playerStats[0]][currentLevel]) {
			pendingBits |= (1 << 1);
			playerStats[6] |= (1 << 1);
		}

		if (playerStats[3] >= scoreStarGoals[playerStats[0]][currentLevel]) {
			pendingBits |= (1 << 2);
			playerStats[6] |= (1 << 2);
		}

		if (levelDone) {
			pendingBits |= (1 << 0);
			playerStats[6] |= (1 << 0);
			achievementBits |= (1 << 0);
			setElementSprite(10, 18, 11, -2, 14);
		} else {
			setElementSprite(10, 18, 11, -2, 15);
			setEffectFlag(10, 21, true);
			setCellFlag(10, 19, true);
			setTextVisible(10, 20, true);

			playSoundEffect(1, 11, false);
		}
		if((currentLevel + 1) < 12) {
			if ((currentLevel + 1) > playerStats[playerStats[0] + 9]) {
				setButtonEnabled(10, 12, false);
			}
		}
		// This takes the lowest pending bit and clears it. The slot is twice the bit and the
		// sprite is the bit plus 7, with i reused before the break. For example, bits 0b110 give
		// slot 2 and sprite 8.
		for(int i = 0; i < 3; i++)
		{
			if((pendingBits & (1 << i)) != 0)
			{
				pendingSlot = (i << 1);
				pendingBits &= ~(1 << i);
				i += 7;
				pendingIndex = i;
				setEffectFlag(10, pendingIndex, true);
				break;
			}
		}

		// The best values are kept per level with a max, so a worse run never lowers them.
		if(itemRecords[(playerStats[0] * 12) + currentLevel][0] < playerStats[3])
			itemRecords[(playerStats[0] * 12) + currentLevel][0] = playerStats[3];
		if(itemRecords[(playerStats[0] * 12) + currentLevel][1] < playerStats[5])
			itemRecords[(playerStats[0] * 12) + currentLevel][1] = playerStats[5];
		itemRecords[(playerStats[0] * 12) + currentLevel][2] = playerStats[6];

		fadeAlpha = 255;
		setEffectFlag(10, 18, false);
		anchors[0] = hippoNode.sprite.getFrameIndex();
		saveSystemData();
	}

	private static boolean isSelectable(int panel)
	{
		switch(panelLayers[panel])
		{
			case 7:
			case 10:
			case 11:
			case 13:
			case 14:
			case 16:
			case 17:
			case 18:
			case 19:
				return true;
			default:
				return false;
		}
	}

	private static void updateLevelEndScreen()
	{
		updateAnimations(10);

		switch(panelStates[6])
		{
			case 1:
				// Each goal bit plays as an even/odd pair. Bit 0 goes 0->1 and shows sprite 4, bit
				// 1 goes 2->3 and shows sprite 5, bit 2 goes 4->5 and shows sprite 6. An odd slot
				// waits for its sprite and then picks the next pending bit.
				switch (pendingSlot) {
					case 0:
						if(isAnimationFinished(10, pendingIndex))
						{
							pendingSlot = 1;
							pendingIndex = 4;
							playSoundEffect(1, 12, false);
							setEffectFlag(10, pendingIndex, true);
						}
						break;
					case 1:
					case 3:
					case 5:
						if(isAnimationFinished(10, pendingIndex))
						{
							boolean found = false;
							for(int i = 0; i < 3; i++)
							{
								if((pendingBits & (1 << i)) != 0)
								{
									found = true;
									pendingSlot = (i << 1);
									pendingBits = pendingBits & ~(1 << i);
									i += 7;
									pendingIndex = i;
									setEffectFlag(10, pendingIndex, true);
									break;
								}
							}
							if (found == false) {
								pendingBits = 0;
								pendingIndex = -1;
								// Slot 6 is reached only when the last bit played was bit 2 and
								// all three goal bits are set (value 7). Otherwise the sequence
								// ends.
								if ((pendingSlot == 5) && (playerStats[6] == 7)) {
									pendingSlot = 6;
									playSoundEffect(1, 6, false);
									setEffectFlag(10, 17, true);
								} else {
									panelStates[6] = 0;
								}
							}
						}
						break;
					case 2:
						if(isAnimationFinished(10, pendingIndex))
						{
							pendingSlot = 3;
							pendingIndex = 5;
							playSoundEffect(1, 5, false);
							setEffectFlag(10, pendingIndex, true);
						}
						break;
					case 4:
						if(isAnimationFinished(10, pendingIndex))
						{
							pendingSlot = 5;
							pendingIndex = 6;
							playSoundEffect(1, 16, false);
							setEffectFlag(10, pendingIndex, true);
						}
						break;
					case 6:
						if(isAnimationFinished(10, 17))
						{
							setEffectFlag(10, 17, false);
							panelStates[6] = 0;
						}
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

		if(fadeAlpha > 0)
		{
			// the banner slides in while the alpha is above 135
			if((fadeAlpha -= 10) > 135)
			{
				anchors[1] -= stepX;
				anchors[2] -= stepY;
			}
			else if(fadeAlpha == 135)
			{
				anchors[1] = bannerX[resolutionIndex];
				anchors[2] = bannerY[resolutionIndex];
				restartAnimation(10, 18);
				setEffectFlag(10, 18, true);
			}

			if(fadeAlpha < 0)
				fadeAlpha = 0;
			setCellValue(2, 27, 7, fadeAlpha);
		}
	}

	private static boolean isOpaquePanel(int panel)
	{
		switch(panelLayers[panel])
		{
			case 0:
			case 1:
			case 3:
			case 4:
			case 5:
			case 6:
			case 8:
			case 10:
			case 11:
			case 14:
			case 15:
				return true;
			default:
				return false;
		}
	}

	private static void updateBonusScreen()
	{
		updateAnimations(19);

		if(bonusActive)
		{
			bonusCount++;
			setAnimation(19, 0, ((bonusCount % 8) + 13), -1);
			if(bonusCount % 8 == 0)
			{
				activeSlot++;
				if(activeSlot >= blinkTarget)
				{
					bonusActive = false;
					blinking = true;
					activeSlot = 1;
					bonusCount = 0;
					// The roll is folded by subtracting 8, 16 or 24, so the second target starts
					// at 6. For example, 25 becomes 9.
					int roll = randomRange(6, 38);
					if(roll < 14)
						blinkTarget = roll;
					else
					{
						if(roll < 22)
							blinkTarget = roll - 8;
						else if(roll < 30)
							blinkTarget = roll - 16;
						else
							blinkTarget = roll - 24;
					}
				}
			}
		}
		if(blinking)
		{
			bonusCount++;
			// activeSlot is used as a delay in ticks here. Each step waits one tick longer than
			// the last, so the cycling slows down. Below a target of 10, the delay grows only on
			// every other step.
			if(activeSlot < bonusCount)
			{
				if(blinkTarget < 10)
				{
					activeSlot = ((++blinkInterval % 2 == 0) ? bonusCount : bonusCount - 1);
				}
				else
				{
					activeSlot = bonusCount;
				}
				bonusCount = 0;
				int frame = (activeSlot - 1) % 8;
				setAnimation(19, 0, (frame + 13), -1);
				if(activeSlot >= blinkTarget)
				{
					blinking = false;
					setAnimation(19, 9, -1, 2);
					setElementText(19, 19, getString(frame + 126));
					setEffectFlag(19, (frame + 1), true);
					setTextVisible(19, 19, true);
					// activeSlot 0 stops the input-4 exit further down, so frame 1 waits on cell
					// 18 instead. Other frames leave a non-zero value.
					if (frame == 1) {
						setButtonEnabled(19, 18, true);
						activeSlot = 0;
					} else {
						if (frame == 0)
							activeSlot = 1;
						else
							activeSlot = frame;
						setTextVisible(19, 20, true);
					}
				}
			}
		}

		if (!blinking)
			if (activeSlot != 0)
				if (hasInput(4))
					showPanel(10, false, true);
	}

	private static void setHelpPage(int page)
	{
		setButtonEnabled(14, 8 + helpPage, true);

		helpPage = page;
		setButtonEnabled(14, 8 + helpPage, false);

		helpItem = 0;
		showHelpItem();
	}

	protected static int Pointer_GetNumPointers()
	{
		return Config.maxTouches;
	}

	protected static void Pointer_SetCurrentPointer(int pointer)
	{
		// This is ignored unless multi-touch is on with more than one pointer.
		if((Config.multiTouch == true && Config.maxTouches > 1)) {
			pointerIndex = pointer;
		}
	}

	private static void setShopPage(int page)
	{
		// The cell of the current page stays hidden. The previous one is shown again before the
		// new one is hidden.
		setButtonEnabled(8, 1 + shopPage, true);

		shopPage = page;
		setButtonEnabled(8, 1 + shopPage, false);

		// Each item index fills icon 17+, name 24+, note 31+ and price 38+.
		for(int idx = 0; idx < pageIcons[shopPage].length; idx++)
		{
			setButtonFrames(8, (17 + idx), pageIcons[shopPage][idx], pageIcons[shopPage][idx]);
			setElementText(8, 24 + idx, getString(pageLabels[shopPage][idx]));
			setElementText(8, 38 + idx, formatNumber(pagePrices[shopPage][idx], cGame.fontId));
			setElementText(8, 31 + idx, getString(pageNotes[shopPage][idx]));
			setElementFrame(8, (10 + idx), (shopPage == 2?19:17));
		}
	}

	private static boolean checkLevelComplete()
	{
		// The level is finished only when no goal counter is still positive. Zero or negative
		// counts as done.
		for(int i = 0; i < goalCount; i++)
		{
			if(goalRemaining[i] > 0)
				return false;
		}

		if ((currentLevel + 1) < 12)
		{
			// Progress is raised only when this level was the furthest reached, so replaying an
			// earlier level never unlocks extra levels.
			if ((currentLevel + 1) > playerStats[playerStats[0] + 9]) {
				addToStat(playerStats[0] + 9, 1);
			}
		}

		levelDone = true;

		// every sixth level ends a set
		if ((activeCharacter == -1) && ((((playerStats[0] * 12) + currentLevel) + 1) % 6 == 0)) {
			switch (cGame.difficulty) {
				case 3:
					startOutro(hippoNode.sprite.getFrameIndex(), hippoNode.posX, hippoNode.posY, hippoNode.sprite.flags);
					break;
				default:
					inTransition = true;
					showPanel(3, true, true);
					break;
			}
		} else {
			startOutro(hippoNode.sprite.getFrameIndex(), hippoNode.posX, hippoNode.posY, hippoNode.sprite.flags);
		}

		return true;
	}

	// Reports a game event of goal type id (0..11 creature types, 12 pickup, 13 boss, 14 time
	// limit, 15 combo, 16 score). Each goal of that type on the current level counts one more;
	// the time and score goals are reported once, when reached, so that completes them. Only
	// story levels have goals: the character modes (column 4) keep the last level's (resetLevel).
	static void reportGoalEvent(int type)
	{
		if(activeCharacter != -1)
			return;
		for(int i = 0; i < goalCount; i++)
		{
			if(levelGoals[(playerStats[0] * 12) + currentLevel][(i << 1)] == type)
			{
				if((type == 14) || (type == 16))
					goalRemaining[i] = 0;
				else
					goalRemaining[i]--;
			}
		}
		checkLevelComplete();
	}

	private static void clearTimestamps()
	{
		// This clears both ranges, 28..35 and 36..43.
		for(int i = 0; i < 8; i++)
		{
			playerStats[(28 + i)] = 0;
			playerStats[(36 + i)] = 0;
		}
	}

	private static void handleBonusCommand(int eventId)
	{
		switch(eventId)
		{
			case 18:
				setButtonEnabled(19, 18, false);
				bonusActive = true;
				blinkTarget = randomRange(2, 4);
				setAnimation(19, 9, -1, 3);
				setAnimation(19, 0, -2, 1);
				for(int i = 1; i <= 8; i++)
					setEffectFlag(19, i, false);
				setTextVisible(19, 19, false);
				break;
			default:
				break;
		}
	}

	private static void paintResultHippo()
	{
		// The anchors are fixed point and are rounded for drawing. Character 2 uses sprite 36.
		sprites[(activeCharacter == 2?36:16)].paintFrame(graphics, anchors[0], roundFixed(anchors[1]),
				roundFixed(anchors[2]), anchors[3], 0, 0);
	}

	private static boolean showDialog(int type)
	{
		// The flag is set before the purchase call, so it is already set whatever the call
		// returns.
		dialogOpen = true;
		return instance.purchase(false, false, dialogTexts[type]);
	}

	private static void paintResultPedestal()
	{
		sprites[11].paintFrame(graphics, 148, roundFixed(anchors[1]),
				roundFixed(anchors[2]), 0, 0, 0);
	}

    static boolean paused;

    public static int[] blockFlags;
    public static int[] extraValues;

    /**
     * Codes 48..57 are the characters '0'..'9', and 35 and 42 are '#' and '*'. A Config key equal
     * to one of these codes replaces that entry, because later puts overwrite earlier ones.
     */
    protected static void initKeyMaps() {
        actionKeyMap = new Hashtable();
        keyMap = new Hashtable();
        keyMap.put(new Integer(48), new Integer(6));
        keyMap.put(new Integer(49), new Integer(7));
        keyMap.put(new Integer(50), new Integer(1));
        keyMap.put(new Integer(51), new Integer(9));
        keyMap.put(new Integer(52), new Integer(3));
        keyMap.put(new Integer(53), new Integer(5));
        keyMap.put(new Integer(54), new Integer(4));
        keyMap.put(new Integer(55), new Integer(13));
        keyMap.put(new Integer(56), new Integer(2));
        keyMap.put(new Integer(57), new Integer(15));
        keyMap.put(new Integer(35), new Integer(17));
        keyMap.put(new Integer(42), new Integer(16));
        // swapSoftKeys exchanges which soft key maps to 18 and which to 19.
        if (Config.swapSoftKeys) {
            keyMap.put(new Integer(Config.softKey1), new Integer(18));
            keyMap.put(new Integer(Config.softKey2), new Integer(19));
        } else {
            keyMap.put(new Integer(Config.softKey1), new Integer(19));
            keyMap.put(new Integer(Config.softKey2), new Integer(18));
        }
        keyMap.put(new Integer(Config.extraKey), new Integer(24));
        actionKeyMap.put(new Integer(Config.fireKey), new Integer(5));
        actionKeyMap.put(new Integer(Config.upKey), new Integer(1));
        actionKeyMap.put(new Integer(Config.downKey), new Integer(2));
        actionKeyMap.put(new Integer(Config.leftKey), new Integer(3));
        actionKeyMap.put(new Integer(Config.rightKey), new Integer(4));
    }

    private static byte[] decodeSource;
    private static byte[] decodeOutput;
    static int bitmaskTemp;
    private static int queuedStage;
    private static int loadedColumn;
    private static int[] loadSteps;
    private static short[] decodeProbs;
    private static int frameReleasedKeys;
    private static int frameHeldKeys;
    private static boolean compressed;
    private static int decodeSourceLength;
    private static long decodeCode;
    private static int decodePos;
    private static Hashtable keyMap;
    private static Hashtable actionKeyMap;
    private static InputStream dataStream;
    private static int bytesRead;
    private static int waitCounter;
    static int modeIndex;
    static int stepCount;
    static int frameCount;

    /**
     * Copied once when the class initialises, so a later selectResolution call does not change
     * these fields.
     */
    static int screenWidth = Config.screenWidth;
    private static int keyCount = 25;
    public static int scratchValue;
    private static int bytesConsumed = 0;
    private static boolean allowAllFlags = false;
    static int effectFlags = 0;
    private static int flagLowBits = 0;
    private static String[] resourceDirs = {"/480_800", "/240_320", "/320_480"};
    public static int currentLevel;

    private static int pendingAction;
    private static int[] slotTimesA;

    private static int[] bootLoadSteps;
    private static int[] levelLoadSteps;
    private static int[] fromLevelLoadSteps;
    private static String[][] cellTexts;
    static int[] counterArray;
    static boolean[] panelActive;
    private static Sprite smallFont;
    private static int elapsedFrames;


    /**
     * Indexed by playerStats[0] and used as a divisor, so entries must be nonzero.
     */
    private static int[] fullEnergy;
    private static int[] comboEnergy;
    private static int comboGoalIndex;

    private static boolean bonusTriggered;

    static boolean introPanelPending;
    private static int achievementCount;
    private static int delayTimer;
    private static int[] modeIconFrames;
    private static int[] goalRemaining;
    private static boolean outroPlaying;
    private static int outroPhase;
    private static int outroStep;

    /**
     * The date is packed as year * 10000 + month * 100 + day, with the month shifted from
     * Calendar's 0-based value. The time is packed as hour * 100 + minute, so 14:05 becomes 1405.
     * Indexes 0..7 keep the date slots (28..35) apart from the time slots (36..43).
     */
    private static void recordTimestamp(int index) {
        Calendar c = Calendar.getInstance();
        playerStats[index + 28] = c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DATE);
        playerStats[index + 36] = c.get(Calendar.HOUR_OF_DAY) * 100 + c.get(Calendar.MINUTE);
        saveSystemData();
    }

    /**
     * keyMap is checked first, so its entries win over actionKeyMap for the same key. The
     * result is 0 when no table has the key or before initKeyMaps has run.
     */
    private static byte keyIndex(int key) {
        Integer k = new Integer(key);
        byte slot = 0;
        if (keyMap != null) {
            Integer v1 = (Integer) keyMap.get(k);
            if (v1 != null) {
                slot = v1.byteValue();
            } else {
                Integer v2 = (Integer) actionKeyMap.get(k);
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
    private static void clearBackKey(int slot) {
        if (Config.useKeyArray) {
            keyHistory[19] = 0;
            keyStates[19] = 0;
        } else if ((frameHeldKeys & (1 << 19)) != 0) {
            frameHeldKeys = keysHeld = keysPressed = frameReleasedKeys = framePressedKeys = keysReleased = 0;
        }
    }

    private static boolean isBackKeyHeld(int slot) {
        if (Config.useKeyArray) {
            return keyHistory[19] > 0;
        }
        return (frameHeldKeys & (1 << 19)) != 0;
    }

    /**
     * The scan runs from keyCount - 1 down to 0, so the highest held slot wins. It returns -1
     * when none is held.
     */
    public static int findHighestHeldKey() {
        int i;
        if (Config.useKeyArray) {
            for (i = keyCount; --i >= 0; ) {
                if (keyHistory[i] > 0) {
                    return i;
                }
            }
            return -1;
        }

        for (i = keyCount; --i >= 0; ) {
            if ((frameHeldKeys & (1 << i)) != 0) {
                return i;
            }
        }

        return -1;
    }

    static final int getColor(Painter painter, boolean unused) {
        return painter.getColor();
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
    private static int readInt(byte[] bs, int i) {
        return ((bs[i] & 0xFF) << 24) | ((bs[i + 1] & 0xFF) << 16) |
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

    static final BackBuffer createRgbImage(int[] pixels, int width, int height, boolean processAlpha) {
        return BackBuffer.create(pixels, width, height, processAlpha);
    }

    private static Sprite buildSprite(int entry, int paletteMask, int unused, int unused2, boolean buildPalettes, boolean palettesReady, boolean alternate) {
        int i;

        Sprite sprite = new Sprite();
        sprite.load(loadCompressedData(entry), 0);
        if (alternate) sprite.setAlternate(true);

        // Bit i of paletteMask selects palette i. The loop ends after the highest set bit, so a
        // mask of 5 builds palettes 0 and 2.
        for (i = 0; (paletteMask >> i) != 0; i++) {
            if ((((paletteMask >> i) & 1) != 0) && buildPalettes) sprite.buildPalette(i, 0, -1, -1);
        }

        if (buildPalettes && palettesReady) sprite.setPalettesReady(true);
        return sprite;
    }

    private static Sprite buildSpriteSimple(int entry, int paletteMask, boolean buildPalettes, boolean palettesReady) {
        return buildSprite(entry, paletteMask, 0, 0, buildPalettes, palettesReady, false);
    }

    public static final InputStream getResourceStream(Class aClass, String path) {
        return AppContext.getResourceAsStream(path);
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

    // Little-endian like readInt(InputStream): bytes 34 12 give 0x1234.
    private static int readUnsignedShort(InputStream stream) throws IOException {
        return readByte(stream) & 0xff | (readByte(stream) & 0xff) << 8;
    }

    /**
     * resolutionIndex indexes resourceDirs, so it must be in 0..2. With resolutionIndex = 1, "/a.bin" becomes
     * "/240_320/a.bin".
     */
    private static String prefixResourcePath(String name) {
        return (new StringBuffer()).append(resourceDirs[resolutionIndex]).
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
                            argIndex = template.charAt(pos + 2) - '0';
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

    static void showModeIndicator() {
        setEffectFlag(2, 5, true);
        setEffectFlag(2, 7, true);
        setEffectFlag(2, 9, true);
        setElementFrame(2, 7, modeIconFrames[FontSet.currentMode]);
    }

    private static void setPanelState(int panel, byte state) {
        panelStates[panel] = state;
    }

    /**
     * Stats 20..24 have no bound, while stats 9..12 are capped at 11. Stat 0 is capped at 3, and
     * stat 1 is capped at the fullEnergy entry for the current column.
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
                playerStats[stat] = Math.min(playerStats[stat] + amount, fullEnergy[playerStats[0]]);
                return;
            case 2:
                playerStats[stat] += amount;
                return;
            case 3: {
                playerStats[stat] += amount;
                // playerStats[25] counts the multiples of pickupScoreStep already rewarded, so
                // each multiple spawns one pick-up. With a step of 300, going from 590 to 610 moves
                // the count from 1 to 2 and spawns once.
                if (difficulty != 1 && difficulty != 3 && difficulty != 6
                        && activeCharacter != 1
                        && playerStats[stat] / FontSet.pickupScoreStep > playerStats[25]) {
                    playerStats[25] = playerStats[stat] / FontSet.pickupScoreStep;
                    FontSet.spawnPickup(FontSet.randomPickupVariant(difficulty), randomRange(FontSet.spawnMargin[resolutionIndex], FontSet.spawnRangeX),
                            randomRange(FontSet.pickupMinY[resolutionIndex], FontSet.pickupMaxY[resolutionIndex]),
                            0, 0);
                }
                // The guard on achievementBits makes each achievement count only once.
                if (playerStats[0] != 4 && difficulty == 8 && (achievementBits & 0x4) == 0) {
                    if (playerStats[3] >= scoreStarGoals[playerStats[0]][currentLevel]) {
                        achievementBits |= 0x4;
                        achievementCount++;
                    }
                }
                if (activeCharacter == -1) {
                    for (int i = 0; i < goalCount; i++) {
                        // The level row is column * 12 + level. Column 1 at level 5, for example,
                        // gives row 17.
                        if (levelGoals[playerStats[0] * 12 + currentLevel][i << 1] == 16) {
                            if (!bonusTriggered && playerStats[3]
                                    >= levelGoals[playerStats[0] * 12 + currentLevel][(i << 1) + 1]) {
                                bonusTriggered = true;
                                reportGoalEvent(16);
                            }
                        }
                    }
                }

                return;

            }
            case 4:
                playerStats[stat] += amount;

                delayTimer = 2000;
                setElementText(2, 15, formatNumber(playerStats[4], fontId));
                restartAnimation(2, 16);
                if (!isComboTextVisible(2, 15)) {
                    setTextVisible(2, 15, true);

                    setEffectFlag(2, 16, true);
                }

                if (playerStats[stat] > playerStats[5]) {
                    playerStats[5] = playerStats[stat];
                    if (comboGoalIndex != -1
                            && activeCharacter == -1
                            && levelGoals[playerStats[0] * 12 + currentLevel][(comboGoalIndex << 1) + 1] - goalRemaining[comboGoalIndex]
                            <= playerStats[5]) {
                        reportGoalEvent(15);
                    }

                    if (playerStats[0] != 4 && difficulty == 8 && (achievementBits & 0x2) == 0) {
                        if (playerStats[5] >= comboStarGoals[playerStats[0]][currentLevel]) {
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
                        if (((playerStats[0] * 12 + currentLevel) > 3) && ((playerStats[0] * 12 + currentLevel + 1) % 6 != 0)) {
                            if (activeCharacter != 1 && activeCharacter != 2) {
                                // The x position falls in the middle third of the screen. Both
                                // coordinates are shifted into fixed point.
                                FontSet popup = FontSet.spawn(2, randomRange(screenWidth / 3, (screenWidth * 2) / 3) << Config.fixedShift,
                                        (screenHeight - FontSet.bottomMargin[resolutionIndex]) << Config.fixedShift, 0, 10);
                                if (popup != null) {
                                    // The popup strength is value / 50 + 1, capped at 3. For
                                    // example, 120 gives 3.
                                    popup.data[14] = (playerStats[stat] / 50) + 1;
                                    if (popup.data[14] > 3) popup.data[14] = 3;
                                }
                            }
                        }
                    }
                }

                // At each positive multiple of 5, stat 1 gains comboEnergy[value / 5 - 1], clamped
                // to the last entry. For example, 15 uses comboEnergy[2].
                if (playerStats[stat] % 5 == 0) {
                    scratchValue = playerStats[stat] / 5 - 1;
                    if (scratchValue < comboEnergy.length) {
                        addToStat(1, comboEnergy[scratchValue]);
                    } else {
                        addToStat(1, comboEnergy[comboEnergy.length - 1]);
                    }
                }

                return;
        }
    }

    private static void setElementFrame(int layer, int element, int frame) {
        cellData[layer][element][6] = (short) frame;
    }

    static void startOutro(int frame, int x, int y, int flags) {
        inTransition = true;
        outroPlaying = true;
        anchors[0] = frame;
        anchors[1] = x;
        anchors[2] = y;
        anchors[3] = flags;
        outroPhase = 0;
        outroStep = 0;
    }

    private static void setElementSprite(int layer, int element, int sprite, int frame, int animation) {
        cellData[layer][element][5] = (short) sprite;
        cellData[layer][element][6] = (short) frame;
        cellData[layer][element][7] = (short) animation;
        // When animation is 0 or more, a frame of -3 or -2 is folded into animation as 0x400 or
        // 0x200, and field 6 is cleared. A negative animation keeps frame as given.
        if (cellData[layer][element][7]>= 0) {
            switch(cellData[layer][element][6]) {
                case -3:
                    cellData[layer][element][7] |= 0x400;
                    break;
                case -2:
                    cellData[layer][element][7] |= 0x200;
                    break;
            }
            cellData[layer][element][6] = 0;
        }
        cellData[layer][element][12] = 0;
        cellData[layer][element][9] = 0;

    }

    private static void setElementText(int layer, int element, String text) {
        cellTexts[layer][element] = text;
    }

    private static void startLevel(int column, int level, boolean fromLevel) {
        int i;
        // The column loaded before this call is kept in loadedColumn.
        loadedColumn = playerStats[0];
        playerStats[0] = column;
        currentLevel = level;
        queuedStage = 13;
        if (fromLevel)
            loadSteps = fromLevelLoadSteps;
        else
            loadSteps = levelLoadSteps;
        inTransition = true;
        // Every sixth level gets its own difficulty, (key + 1) / 6 - 1, so keys 5, 11 and 17 give
        // 0, 1 and 2. All other levels use 8.
        if ((playerStats[0] * 12 + currentLevel + 1) % 6 == 0) {
            difficulty = (playerStats[0] * 12 + currentLevel + 1) / 6 - 1;

            for (i = 0; i < FontSet.modeDurations.length; i++) {
                FontSet.modeTimeLeft[i] = 0;
            }
        } else {
            difficulty = 8;
        }

        // Spawning is only enabled from level key 2 onward, and only in difficulties 8, 5 and 7.
        if (playerStats[0] * 12 + currentLevel >= 2 &&
                (difficulty == 8 || difficulty == 5 || difficulty == 7)) {
            FontSet.running = true;
        } else {
            FontSet.running = false;
        }

        switch (difficulty) {
            case 2:
            case 5:
                FontSet.pickupScoreStep = 120;
                break;
            default:
                // Key 1 always has difficulty 8, so this is the only level that gets 60.
                if (playerStats[0] * 12 + currentLevel == 1) {
                    FontSet.pickupScoreStep = 60;
                } else {
                    FontSet.pickupScoreStep = 300;
                }
        }
        saveSystemData();
        switchStage(4);
    }

    static final void enableEffect(int effect, boolean unused) {
        effectFlags |= (1 << effect);
        if (!allowAllFlags && ((1 << effect) & 0x9ff) != 0) {
            effectFlags &= ~0x9ff;
        }

        if (((1 << effect) & 0x1f) != 0) {
            flagLowBits |= (1 << effect);
        }
    }

    private static void showPanel(int panel, boolean show, boolean animate) {
        panelFlags[panel] = 0;

        // panelActive is left untouched only when a hidden panel animates out.
        if (show || (!show && !animate)) {
            panelActive[panel] = show;
        }

        // Shown with animation, event 0 is sent before event 6.
        if (show) {
            handleEvent(panelLayers[panel], 0, 0);
        }

        if (animate) {
            int index = panelLayers[panel];
            if (show) {
                handleEvent(index, 6, 0);
            } else {
                handleEvent(index, 7, 0);
            }
        }
    }

    private static byte[] loadCompressedData(int index) {
        int len = openPackEntry(index);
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

                    int props = in[0] & 0xFF;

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
                        decodeSourceLength = in.length;
                        decodeSource = in;
                        decodePos = 0x5 + 0 + 8;
                        decodeCode = 0;
                        // Range and code are held in longs so that the full 32-bit unsigned values
                        // compare correctly under Java's signed arithmetic.
                        rangeSize = 0xFFFFFFFFL;
                        // The extra byte past the read data is set to 0xFF, so the decoder always
                        // has one more byte to pull past the end of the input.
                        decodeSource[decodeSourceLength - 1] = (byte) 0xFF;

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
                        int afterMatch = 0;

                        while (outPos < outSize) {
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
                                if (afterMatch != 0) {
                                    int startOff = offL;
                                    int offset = 1;
                                    byte matchByte = decodeOutput[outPos - r0];
                                    do {
                                        int matchBit = ((matchByte >> 7) & 1);
                                        matchByte =(byte) (matchByte << 1);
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
                                    afterMatch = 0;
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
                                int matchLength;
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
                                            afterMatch = 1;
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
                                    matchLength = decodeMatchLength(784 + 548, posState);
                                    state = (state < 7) ? 8 : 11;
                                } else {
                                    state = (state < 7) ? 7 : 10;

                                    matchLength = decodeMatchLength(784 + 34, posState);
                                    // The 6-bit distance slot is read from a table chosen by the
                                    // length, capped at 3: 432 + min(matchLength, 3) * 64, so
                                    // matchLength = 1 uses 496.
                                    int dist = decodeBitTree(432 + ((matchLength < 4 ? matchLength : 3) << 6), 6);
                                    if (dist >= 4) {

                                        // For slot 4 and up, the distance is base plus a value of
                                        // extraBits bits. Slot 9 gives extraBits = 3 and base =
                                        // 3 << 3 = 24, so the distance falls in 24..31.
                                        int extraBits = (dist >> 1) - 1;
                                        int base = (2 | (dist & 1)) << extraBits;

                                        // Below slot 14, all extra bits come from probability
                                        // tables. From slot 14 up, the middle bits are read
                                        // directly and the low 4 bits come from the table at 802.
                                        if (dist < 14) {
                                            dist = decodeReverseBitTree(base + 688 - dist - 1, extraBits) + base;
                                        } else {

                                            long range = rangeSize;
                                            long code = decodeCode;
                                            int res = 0;

                                            // Direct bits halve the range with no probability.
                                            // Whenever the range drops below 2^24, it shifts in
                                            // the next input byte.
                                            for (int i = extraBits - 4; i > 0; i--) {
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
                                            rangeSize = range;
                                            decodeCode = code;

                                            dist = (res << 4) + base + decodeReverseBitTree(784 + 18, 4);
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
                                matchLength += 2;

                                // Bytes are copied one at a time, so a match longer than its
                                // distance repeats bytes it has just written. With r0 = 1 and
                                // length 5, one byte is written five times.
                                do {
                                    previousByte = decodeOutput[outPos - r0] & 0xFF;
                                    decodeOutput[outPos++] = (byte) previousByte;

                                    matchLength--;
                                }

                                while (matchLength > 0 && outPos < outSize);
                                afterMatch = 1;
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

	private static int pendingCommand;
	private static int mode;
	private static int textScrollOffset;
	private static int scrollDelay;
	private static byte[] archiveBuffer;
	private static boolean hasPending;
	private static short packEntryCount;
	private static boolean pendingEnabled;
	static int stateValue;
	static boolean stateFlag;
	private static short[] packFileStarts;
	private static short packFileCount;
	private static FontSet screenDisplay;
	private static String currentText;
	private static Hashtable values;
	private static String packName;
	private static int phase;
	private static int packFileIndex;
	public static int fadeLevel;
	private static boolean active;
	private static int cursor;
	static int flags = 0;
	static int[][] effectParams = null;
	public static int currentIndex;
	private static int[] labelTime;
	private static int[] labelAlpha;
	private static String[] savedLabels;
	private static int[] labelX;
	private static int[] labelW;
	private static int[] labelDelay;
	private static Sprite currentFont;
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

	// line from (x1, y1) to (x2, y2) in rgb, its alpha going from startAlpha to endAlpha
	static void drawBlendedLine(Painter g, int x1, int y1, int x2, int y2, int rgb, int startAlpha, int endAlpha) {
		int steps = Math.max(Math.abs(x2 - x1), Math.abs(y2 - y1));
		for (int n = 0; n <= steps; n++) {
			int alpha = steps == 0 ? startAlpha : startAlpha + (endAlpha - startAlpha) * n / steps;
			int px = steps == 0 ? x1 : x1 + (x2 - x1) * n / steps;
			int py = steps == 0 ? y1 : y1 + (y2 - y1) * n / steps;
			fillBlendedRect(g, px, py, 1, 1, rgb, alpha);
		}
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
		int top = y - (currentFont.getLineHeight() >> 1);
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
					labelTime[free] += frameDelta;
					// The clip is horizontal only and is then reset to the full screen, so any
					// clip set earlier is lost.
					setClip(graphics, x, 0, width, screenHeight);
					currentFont.drawString(g, text, x, top, 0);
					setClip(graphics, 0, 0, screenWidth, screenHeight);
				}
				return;
			}
			labelTime[found] += frameDelta;
			setClip(graphics, x, 0, width, screenHeight);
			currentFont.drawString(g, text, x - labelX[found], top, 0);
			setClip(graphics, 0, 0, screenWidth, screenHeight);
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
			} else {
				palette = savedPalette;  // the shadows below restore it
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
						currentFont.addTextWidth(currentFont.getCharWidth(65));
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
				setClip(graphics, x, y, width, height);
				if (shadow) {
					currentFont.setPalette(3);
					currentFont.drawWrapped(g, cGame.currentText, lines, textX - 1, textY - textScrollOffset, 0, -1, anchor, -1, false);
					currentFont.setPalette(palette);
				}
				currentFont.drawWrapped(g, cGame.currentText, lines, textX, textY - textScrollOffset, 0, -1, anchor, -1, false);
				// Once the window reaches the end, a second copy is drawn one cycle lower so the
				// text wraps without a gap.
				if (textScrollOffset < textHeight && textScrollOffset + height >= textHeight) {
					if (shadow) {
						currentFont.setPalette(3);
						currentFont.drawWrapped(g, cGame.currentText, lines, textX - 1, textY + textHeight - textScrollOffset, 0, -1, anchor, -1, false);
						currentFont.setPalette(palette);
					}
					currentFont.drawWrapped(g, cGame.currentText, lines, textX, textY + textHeight - textScrollOffset, 0, -1, anchor, -1, false);
				}
				if (textScrollOffset + 3 >= textHeight) {
					textScrollOffset = 0;
					scrollDelay = 0;
				}
				// The text holds still for 46 calls, then moves 3 pixels per call. textScrollOffset
				// and scrollDelay are shared by every layout-4 text.
				if (scrollDelay > 45) {
					textScrollOffset += 3;
				} else {
					scrollDelay++;
				}
				setClip(graphics, 0, 0, screenWidth, screenHeight);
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
			currentFont = smallFont;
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

	private static void openPack(String name) {
		phase = 1;
		// The archive is reopened only for a different name or a null one. The same name keeps the
		// current stream and index.
		if (packName == null || name == null || name.compareTo(packName) != 0) {
			closeStream();
			packName = name;
			archiveBuffer = null;
			bytesRead = 0;
			dataStream = openResource(packName);
			// Layout: the pack's entry count, its file count, then each file's first entry, all
			// shorts.
			packEntryCount = (short) readUnsignedShortLE();
			packFileStarts = new short[packFileCount = (short) readUnsignedShortLE()];
			for (int n = 0; n < packFileCount; n++) {
				packFileStarts[n] = (short) readUnsignedShortLE();
			}
			packFileIndex = 0;
			readEntryOffsets();
		}
	}

	private static void drawTextElement(String text, int layer, int element, int offsetX, int offsetY) {
		Painter g = cGame.graphics;
		if (text != null) {
			short[] data = cellData[layer][element];
			// Box words: 2 and 3 are position, 5 and 6 size, 10 and 9 vertical and horizontal
			// alignment, 7 font, 8 palette, 12 layout, and 19 equal to 1 means shadow.
			drawText(g, text, data[2] + offsetX, data[3] + offsetY, data[5], data[6], data[10], data[9], data[7], data[8], data[12], data[19] == 1);
		}
	}

	private static void writeRecord(String name, byte[] data, int offset, int length, byte[] ignored) {
		try {
			openStore(name);
			// The store keeps a single record: record 1 is overwritten once it exists, otherwise
			// the first record is appended. Store errors are swallowed, and closeStore still runs.
			if (recordStore.getSlotCount() > 0) {
				recordStore.save(1, data, offset, length);
			} else {
				recordStore.append(data, offset, length);
			}
		} catch (StoreException ex) {}
		closeStore();
	}

	private static void closeAllPanels(boolean ignored) {
		for (int n = 0; n < panelCount; n++) {
			panelActive[n] = false;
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

	private static void showGoalsBanner(boolean ignored, boolean allowClose) {
		if (activeCharacter == -1) {
			// Panel 12 is the goals banner of a story level: closed (0) opens it, sliding out (2)
			// turns back to sliding in (1), and shown (3) closes it only when allowed.
			switch (panelStates[12]) {
				case 0:
					showPanel(12, true, true);
					break;
				case 2:
					panelStates[12] = 1;
					break;
				case 3:
					if (allowClose) {
						showPanel(12, false, true);
					}
					break;
				default:
					break;
			}
		}
	}

	private static void parseScript(byte[] data) {
		screenDisplay = FontSet.createFromData(new int[]{-2, -1, 0, 0, 0});
		int pos = 0;
		while (pos < data.length) {
			// Each record is a run of 16-bit words, and its fifth word holds the count of extra
			// words. For example, a fifth word of 3 gives 8 words, or 16 bytes. The data must
			// consist of whole records.
			int count = readShort(data, pos + 8) + 5;
			int[] element = new int[count];
			for (int n = 0; n < count; n++) {
				element[n] = readShort(data, pos);
				pos += 2;
			}
			if (element[0] == 45) {
				FontSet.spriteTemplates[element[10]] = element;
				// This writes element[14] itself, so such a record needs at least 15 words.
				if (element[10] == 8) {
					FontSet.spriteTemplates[element[10]][14] = 0;
				} else if (element[10] == 6) {
					FontSet.spriteTemplates[element[10]][14] = 0;
				}
				// Types 45, 46 and 47 are only marked as used with bit 1. They never go to
				// FontSet.createFromData.
				spriteInUse[element[5]] = true;
				blockFlags[element[5]] |= 1;
				continue;
			}
			if (element[0] == 46) {
				FontSet.pickupTemplate = element;
				spriteInUse[element[5]] = true;
				blockFlags[element[5]] |= 1;
				continue;
			}
			if (element[0] == 47) {
				spriteInUse[element[5]] = true;
				blockFlags[element[5]] |= 1;
				continue;
			}
			FontSet.createFromData(element);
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

	// A queued command goes to the topmost open panel as event 4, the event a touched element
	// sends.
	private static void executeCommand(int command) {
		for (int panel = 0; panel < panelCount; panel++) {
			if (panelActive[panel]) {
				handleEvent(panelLayers[panel], 4, command);
				return;
			}
		}
	}

	static final boolean isFlagSet(int bit) {
		// Java masks the shift count to 5 bits, so bit 32 tests bit 0.
		return (flags & 1 << bit) != 0;
	}

	private static boolean drawElement(int layer, int element, int offsetX, int offsetY, boolean force) {
		short[] data = cellData[layer][element];
		switch (data[0]) {
			case 101:
				if (data[10] == 0 && !force) {
					break;
				}
				drawSpriteFrame(cGame.graphics, layer, element, offsetX, offsetY);
				return false;
			case 102:
				// Text elements draw only when data[18] is set or when forced.
				if (cellTexts[layer][element] != null && (data[18] != 0 || force)) {
					drawTextElement(cellTexts[layer][element], layer, element, offsetX, offsetY);
					return false;
				}
				break;
			case 103:
				drawCell(cGame.graphics, layer, element, offsetX, offsetY);
				return false;
			case 104:
				if (data[14] == 0 && !force) {
					break;
				}
				drawCell(cGame.graphics, layer, element, offsetX, offsetY);
				return false;
			case 105:
				{
					// gradient box, drawn in strips through the shared pixel buffer when it has transparency
					if (data[7] == 0 && !force) {
						break;
					}
					short[] box = cellData[layer][element];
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
						fillGradient(cGame.graphics, boxX, boxY, boxWidth, boxHeight, startColor, endColor, direction);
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
					int[] buffer = Sprite.getPixelBuffer((int[]) null);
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
							drawRGB(cGame.graphics, buffer, 0, stripLength, boxX, boxY, stripLength < span ? stripLength : span, boxHeight, true, true, 0, -1, true);
							span -= stripLength;
							boxX += stripLength;
						}
						break;
					}
					while (span > 0) {
						drawRGB(cGame.graphics, buffer, 0, boxWidth, boxX, boxY, boxWidth, stripLength < span ? stripLength : span, true, true, 0, -1, true);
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
					Painter g = cGame.graphics;
					short[] item = cellData[layer][element];
					boolean pressed = testFlag(cellFlags[layer][element], 1);
					boolean focused = testFlag(cellFlags[layer][element], 2);
					boolean disabled = testFlag(cellFlags[layer][element], 4);
					boolean tinted = testFlag(cellFlags[layer][element], 8);
					boolean translucent = testFlag(cellFlags[layer][element], 16);
					boolean fadingIn = testFlag(cellFlags[layer][element], 32);
					short spriteId = item[5];
					short palette;
					if (pressed) {
						palette = item[9];
					} else {
						palette = item[7];
					}
					// Disabled wins over focused, and focused over pressed. Disabled and focused
					// fall back when their frame is -1.
					short frame = disabled ? item[13] != -1 ? item[13] : item[6]
							: focused && item[12] != -1 ? item[12] : pressed ? item[8] : item[6];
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
						sprite.paintFrame(g, frame, item[2] + offsetX, item[3] + offsetY, 0, 0, 0);
						if (translucent) {
							disableEffect(12, false);
						}
						if (tinted) {
							disableEffect(9, false);
						}
						if (palette > 0) {
							sprite.setPalette(savedPalette);
						}
						if (cellTexts[layer][element] != null) {
							String label = cellTexts[layer][element];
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
						}
						if (fadingIn) {
							disableEffect(12, false);
							// fully faded in: clear the fading state
							if (cGame.fadeLevel >= 255) {
								short[] states = cellFlags[layer];
								short state = cellFlags[layer][element];
								int clearMask = ~32;
								states[element] = (short) (state & clearMask);
							}
						}
					}
					return false;
				}
			case 107:
				{
					short[] box = cellData[layer][element];
					short clipX = box[2];
					short clipY = box[3];
					short clipWidth = box[5];
					short clipHeight = box[6];
					// The clip uses the element box without offsetX and offsetY, and it stays set
					// after return. This is the only case returning true.
					setClip(cGame.graphics, clipX, clipY, clipWidth, clipHeight);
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

	static boolean addPopup(int x, int y, String text, int value, int ignoredValue, boolean ignored) {
		return addFloatingMessage(x, y, text, value, 0, true, -1);
	}

    private static int stateIndex;
    static int effectWidth;
    private static byte[] skipBuffer;
    static int effectHeight;
    static boolean drawEnabled;
    private static byte[][] rawStrings;
    private static int loadStep;
    private static int loadTotal;
    public static int[] gameValues;
    static boolean pixelsChanged;
    private static short[] spritePalettes;
    static int sourceWidth;
    private static byte[] textBytes;
    private static int textCount;
    private static int[] textOffsets;
    private static String[] textCache;
    private static int[] chunkSlots;
    private static byte[][] chunkBytes;
    private static int[] chunkCounts;
    private static int[][] chunkOffsets;
    private static String[][] chunkCache;
    private static SaveStore recordStore;
    private static Random random;
    private static int[] entryOffsets;
    static int sourceHeight;
    static int timer;
    /**
     * A quarter of a full turn in angle units. For example, a fullCircle of 256 gives 64.
     */
    static final int quarterTurn = cGame.fullCircle * 90 / 360;
    private static String charset = "UTF-8";
    private static int pendingLoads = 0;
    public static int frameCounter;
    private static short[][] cellFlags;
    private static String[] labels;
    private static String[] messageText;
    private static int[][] messageSlots;
    private static int messageRiseSpeed;

    static boolean addFloatingMessage(int x, int y, String text, int value, int bonus, boolean positive, int palette)
    {
        // The message reads sign, value, then the bonus in brackets only when it is positive, then
        // the text, e.g. "+ 50(10) text" or "- 50 text".
        String message = new StringBuffer().append(positive ? "+" : "-").append(" ").append(formatNumber(value, fontId))
                .append(bonus > 0 ? new StringBuffer().append("(").append(formatNumber(bonus, fontId)).append(")").append(" ").toString()
                : " ").append(text).toString();
        // A negative palette picks palette 0 for a gain and palette 1 for a loss.
        int messagePalette = palette < 0 ? positive ? 0 : 1 : palette;
        return queueMessage(message, 2000, 0, x, y, 0, messageRiseSpeed, 2, messagePalette);
    }

    // Puts the message into the first free slot of the 30 message slots.
    private static boolean queueMessage(String message, int duration, int delay, int x, int y, int speedX, int speedY, int font, int palette)
    {
        int slot = 0;
        while (slot < 30) {
            // Slot field 0 is the remaining time. A slot is free once it reaches zero or below.
            if (messageSlots[slot][0] > 0) {
                slot++;
                continue;
            }
            messageText[slot] = message;
            messageSlots[slot][0] = 2000;
            messageSlots[slot][1] = 0;
            messageSlots[slot][2] = x;
            messageSlots[slot][3] = y;
            messageSlots[slot][4] = 0;
            messageSlots[slot][5] = speedY;
            messageSlots[slot][6] = 2;
            messageSlots[slot][7] = palette;
            return true;
        }
        return false;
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
        if (Config.recordSize > 0) {
            int size = 0;
            int chunkCount = 0;
            int done = 0;
            while (done == 0) {
                try {
                    openStore(new StringBuffer().append(name).append(chunkCount).toString());
                    if (recordStore.getSlotCount() > 0) {
                        size += recordStore.readSlotLength(1);
                        chunkCount++;
                    } else {
                        done = 1;
                    }
                    closeStore();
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
        return readRecordBytes(name, defaultBytes);
    }

    // Returns record 1 of the named store, or defaultBytes when the store is missing or empty.
    private static byte[] readRecordBytes(String name, byte[] defaultBytes)
    {
        byte[] data = defaultBytes;
        try {
            openStore(name);
            if (recordStore.getSlotCount() > 0) {
                data = recordStore.readSlotBytes(1);
            }
        } catch (Exception exception) {}
        closeStore();
        return data;
    }

    static final int[] renderFrame(Painter painter, BackBuffer image, int x, int y, int width, int height, int transform, boolean alphaMask, boolean keepAlpha)
    {
        int[] pixels = Sprite.getPixelBuffer((int[]) null);
        getRGB(image, pixels, 0, width, 0, 0, width, height);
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
            source = Sprite.transformRGB(pixels, width, height, transform, null);
        } else {
            source = pixels;
        }
        int[] target = Sprite.getTargetBuffer(source, width, height);
        // Bit 0x2000 or 0x10000 turns off every effect here. Otherwise only one effect applies, in
        // order fade, grey, shine, fill. Fill also needs bits 0x20 to 0x100 clear. Null means no
        // effect ran.
        if ((effectFlags & 0x2000) == 0 && (effectFlags & 0x10000) == 0) {
            if ((effectFlags & 0x1000) != 0) {
                if (Config.alphaEffect) {
                    boolean scaleAlpha = resolveFlag(keepAlpha, effectParams[12][0]);
                    return fadePixels(source, target, width * height, effectParams[12][1], alphaMask, scaleAlpha);
                }
            } else if ((effectFlags & 0x200) != 0) {
                if (Config.grayEffect) {
                    boolean scaleAlpha = resolveFlag(keepAlpha, effectParams[9][0]);
                    return greyPixels(source, target, width * height, effectParams[9][2], effectParams[9][1], alphaMask, scaleAlpha);
                }
            } else if ((effectFlags & 0x400) != 0) {
                if (Config.shineEffect) {
                    return applyShineEffect(painter, source, target, x, y, width, height, resolveFlag(keepAlpha, effectParams[10][0]));
                }
            } else if ((effectFlags & 0x20) == 0 && (effectFlags & 0x40) == 0 && (effectFlags & 0x80) == 0 && (effectFlags & 0x100) == 0 && (effectFlags & 0x4000) != 0
                    && Config.fillEffect) {
                return fillWithAlpha(source, target, width * height, effectParams[14][0]);
            }
        }
        return null;
    }

    // Draws the pixels and builds a vertical band of colour that fades out towards its edges.
    private static final int[] applyShineEffect(Painter painter, int[] source, int[] target, int x, int y, int width, int height, boolean scaleAlpha)
    {
        int[] result;
        if (Config.shineEffect) {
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
            drawRGB(painter, source, 0, width, x, y, width, height, true);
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
        if (Config.fillEffect) {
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
    private static final int[] greyPixels(int[] source, int[] target, int count, int blend, int alpha, boolean alphaMask, boolean scaleAlpha)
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

    private static void readEntryOffsets()
    {
        int count;
        if (packFileIndex == packFileCount - 1) {
            // A file's entry count is the gap to the next file's first entry. The last file runs to
            // the pack's entry count instead.
            count = packEntryCount - packFileStarts[packFileIndex];
        } else {
            count = packFileStarts[packFileIndex + 1] - packFileStarts[packFileIndex];
        }
        entryOffsets = new int[count + 1];
        // count + 1 little-endian 32-bit values are read. Bytes 01 02 00 00 give 0x0201 = 513.
        for (int k = 0; k < count + 1; k++) {
            entryOffsets[k] = readNextByte() & 0xff | (readNextByte() & 0xff) << 8 | ((readNextByte() & 0xff) << 16 | (readNextByte() & 0xff) << 24);
        }
    }

    private static void setCompressionMode(int value)
    {
        cGame.compressionMode = value;
        // With pack compression, a value of 127 or more marks compressed data, and the mode is
        // what is left. For example, 129 gives mode 2, compressed.
        if (Config.useCompression && cGame.compressionMode >= 127) {
            cGame.compressionMode -= 127;
            compressed = true;
        }
    }

    private static void releaseAll()
    {
        closeStream();
        if (phase == 3) {
            // The cached block is dropped only in phase 3.
            archiveBuffer = null;
        }
        if (Config.forceGc) {
            System.gc();
        }
    }

    private static void skipBytes(int count)
    {
        if (count != 0) {
            if (Config.skipBufferSize == 0 || phase == 3) {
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
                skipBuffer = new byte[Config.skipBufferSize];
            }
            // Without a plain skip, the bytes are read into a reusable buffer in pieces. A size of
            // 256 and a count of 600 read 256, 256, then 88.
            for (; count > Config.skipBufferSize; count -= Config.skipBufferSize) {
                readFromResource(skipBuffer, 0, Config.skipBufferSize);
            }
            if (count > 0) {
                readFromResource(skipBuffer, 0, count);
            }
        }
    }

    private static Object readObject(int index)
    {
        openPackEntry(index);
        bytesConsumed = 0;
        Object result;
        // Compressed data is expanded and parsed from memory, so bytesRead does not move.
        // Uncompressed parsing counts its bytes through readByte and adds them afterwards.
        if (Config.useCompression && compressed) {
            byte[] data = loadCompressedData(index);
            result = readObject(new ByteArrayInputStream(data));
        } else {
            result = readObject(dataStream);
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
        if (Config.chunkedTexts) {
            for (int chunk = 0; chunk < Config.textChunkCount; chunk++) {
                cacheTextChunk(chunk);
            }
        } else {
            String[] texts = new String[textCount];
            // Every text is decoded while the bytes and offsets still exist. They are dropped only
            // after the array is complete.
            for (; i < textCount; i++) {
                texts[i] = getString(i);
            }
            textCache = texts;
            textOffsets = null;
            textBytes = null;
            if (Config.forceGc) {
                System.gc();
            }
        }
    }

    // The high bits of the index select the chunk, the low bits the text within it.
    static String getString(int index)
    {
        String text;
        if (Config.chunkedTexts) {
            // With textChunkShift 8, index 0x0305 is chunk 3, entry 5.
            int chunk = index >> Config.textChunkShift;
            int entry = (1 << Config.textChunkShift) - 1 & index;
            if (Config.cacheTexts && chunkCache != null && chunkCache[chunk] != null) {
                text = chunkCache[chunk][entry];
            } else {
                text = null;
                try {
                    // The offset table has one more entry than there are texts. An equal pair of
                    // offsets means an empty entry and gives null, and a decoding error also gives
                    // null.
                    int length = chunkOffsets[chunk][entry + 1] - chunkOffsets[chunk][entry];
                    text = length == 0 ? null
                            : Config.customUtf8
                            ? !charset.equals("UTF-8") ? new String(chunkBytes[chunk], chunkOffsets[chunk][entry], length, charset) : decodeUtf8(chunkBytes[chunk], chunkOffsets[chunk][entry], length)
                            : new String(chunkBytes[chunk], chunkOffsets[chunk][entry], length, charset);
                } catch (Exception exception) {}
            }
        } else if (Config.cacheTexts && textCache != null) {
            text = textCache[index];
        } else {
            text = null;
            try {
                int length = textOffsets[index + 1] - textOffsets[index];
                text = length == 0 ? null
                        : Config.customUtf8 ? !charset.equals("UTF-8") ? new String(textBytes, textOffsets[index], length, charset) : decodeUtf8(textBytes, textOffsets[index], length)
                        : new String(textBytes, textOffsets[index], length, charset);
            } catch (Exception exception) {}
        }
        return text;
    }

    private static void unloadTexts()
    {
        if (Config.chunkedTexts) {
            for (int slot = 0; slot < Config.textChunkCount; slot++) {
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

    private static void closeStore()
    {
        if (recordStore != null) {
            try {
                if (false) {
                    throw (StoreException) null;
                }
                recordStore.close();
            } catch (StoreException exception) {}
            recordStore = null;
        }
    }

    private static void cacheTextChunk(int chunk)
    {
        if (Config.chunkedTexts && chunkCounts[chunk] != 0) {
            String[] texts = new String[chunkCounts[chunk]];
            // As with the full text set, the chunk is decoded before its bytes and offsets are
            // released.
            for (int entry = 0; entry < chunkCounts[chunk]; entry++) {
                texts[entry] = getString((chunk << Config.textChunkShift) + entry);
            }
            chunkCache[chunk] = texts;
            chunkOffsets[chunk] = null;
            chunkBytes[chunk] = null;
            if (Config.forceGc) {
                System.gc();
            }
        }
    }

    private static void unloadTextChunk(int slot)
    {
        if (Config.chunkedTexts && chunkSlots != null) {
            // chunkSlots maps a slot to a chunk number. -1 marks an empty slot, so a slot is
            // unloaded only once.
            int chunk = chunkSlots[slot];
            if (chunk != -1) {
                if (Config.cacheTexts && chunkCache[chunk] != null) {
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

    private static void resetEffect(int effect)
    {
        switch (effect) {
            case 9:
                if (Config.grayEffect) {
                    effectParams[9][1] = -1;
                    effectParams[9][0] = -1;
                    effectParams[9][2] = 0;
                }
                break;
            case 10:
                if (Config.shineEffect) {
                    effectParams[10][1] = 0;
                    effectParams[10][2] = 40;
                    effectParams[10][3] = 16777215;
                    effectParams[10][4] = 0;
                    effectParams[10][5] = 8;
                    effectParams[10][0] = -1;
                }
                break;
            case 12:
                if (Config.alphaEffect) {
                    effectParams[12][1] = 255;
                    effectParams[12][0] = -1;
                }
                break;
            case 14:
                if (Config.fillEffect) {
                    effectParams[14][0] = -16777216;
                }
                break;
            default:
                break;
        }
    }

    private static int countPendingSpriteLoads()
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

    static final void setClip(Painter painter, int x, int y, int width, int height)
    {
        painter.setClip(x, y, width, height);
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
                return "";
            }
            chars[count] = (char) ((data[offset] & 0x1f) << 6 | data[offset + 1] & 0x3f);
            offset += 2;
            count++;
        }
        return new String(chars, 0, count);
    }

    static void hideModeIndicator()
    {
        setEffectFlag(2, 5, false);
        setEffectFlag(2, 7, false);
        setEffectFlag(2, 9, false);
    }

    public static void loadSprite(int index)
    {
        requestAction(index, 1, 0, 0);
    }

    private static void drawLayer(int layer, int x, int y)
    {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        boolean changed = false;
        for (int element = 0; element < cellData[layer].length; element++) {
            changed |= drawElement(layer, element, x, y, false);
        }
        // The clip is saved beforehand because a clip element may change it. It is restored only
        // if some element reported a change.
        if (changed) {
            setClip(graphics, clipX, clipY, clipWidth, clipHeight);
        }
    }

    // Action 0 requests a load, action 1 an unload.
    private static void requestAction(int slot, int palette, int action, int flags)
    {
        if (action == 0) {
            // A load is needed only when the requested palette or load flags add bits the sprite
            // lacks. A current palette of 0b0101 with a request of 0b0100 adds nothing.
            boolean paletteChanged = (~getSpritePalette(slot) & palette) != 0;
            boolean flagsChanged = (~(spriteFlags[slot] & ~7) & flags) != 0;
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
    }

    private static void setEffectFlag(int layer, int element, boolean value)
    {
        cellData[layer][element][10] = (short) (value ? 1 : 0);
    }

    private static void setPanelModal(int panel, boolean modal)
    {
        if (modal) {
            panelFlags[panel] |= 2;
        } else {
            panelFlags[panel] &= ~2;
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
                sprite.paintAnimFrame(painter, (animation & 0x600) != 0 ? animation & ~0x600 : animation, frame, data[2] + x, data[3] + y, 0, 0, 0);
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

    static final void fillBlendedRect(Painter painter, int x, int y, int width, int height, int color, int alpha)
    {
        painter.fillRegion(x, y, width, height, color, alpha);
    }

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
    private static int textTimer;
    private static int[] sceneValues;
    private static int chestStep;
    private static AppDescriptor appDescriptor;
    static int stageCounter;
    static int roundCounter;
    static int runState;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    static int tickCount = 0;
    private static int bonusScore;
    private static int[] bonusValues;
    private static int messageTimer;
    private static int messageIndex;
    private static int messageCount;
    private static Widget currentWidget;
    private static int[] worldStarCosts;
    /**
     * bestScores[character][0] tracks playerStats[5] and [1] tracks playerStats[3].
     */
    private static int[][] bestScores;
    private static int levelClock;
    private static boolean pendingCommit;
    private static int selectedItem;
    private static int[] prizeCoins;
    private static int[] prizeTextIds;
    private static boolean clockRunning;
    /**
     * 0 returns, 1 and 3 move to the next column, and 2 skips ahead two levels.
     */
    private static int nextStage;
    private static int[] slideYs;

    // Routes a screen's lifecycle and command events to the matching game actions.
    private static void handleEvent(int screen, int event, int arg) {
        // Each screen drives one panel index. Event 0 sets it up, event 1 advances it, events 2
        // and 3 paint, event 4 carries a command id in arg, and events 6 and 7 set the panel's
        // state to 1 and 2. The screen-to-panel pairs are 2→11, 4→16, 5→14, 6→13, 7→9, 8→5, 9→4,
        // 10→6, 11→7, 12→12, 13→1, 14→0, 15→15, 16→2, 17→3, 18→8 and 19→10. Screens 17 and 19
        // store this state through setPanelState instead of panelStates. The "dispatch" label lets a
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
                                setTextVisible(2, 15, false);
                                setEffectFlag(2, 16, false);
                            } else {
                                delayTimer -= frameDelta;
                            }
                            if (FontSet.currentMode != -1) {
                                // This interpolates from the base sourceBase[2][8][3] by
                                // sourceBase[2][8][6] as the active timer elapses. For a base of 10,
                                // a span of 40, a length of 100 and 25 left: 10 + 75 * 40 / 100 =
                                // 40. The active timer's length must be nonzero.
                                scratchValue = sourceBase[2][8][3] + (FontSet.modeDurations[FontSet.currentMode] - FontSet.modeTimeLeft[FontSet.currentMode]) * sourceBase[2][8][6] / FontSet.modeDurations[FontSet.currentMode];
                                setCellValue(2, 8, 3, scratchValue);
                            }
                        }
                        // Integer division shows whole thousands, so 2999 displays as 2.
                        setElementText(2, 26, formatNumber(levelClock / 1000, fontId));
                        setElementText(2, 0, formatNumber(playerStats[2], fontId));
                        setElementText(2, 2, formatNumber(playerStats[3], fontId));
                        // This scales by the ratio playerStats[1] / fullEnergy[column] while
                        // keeping fraction bits. Shifts bind looser than * and /, so it evaluates
                        // as ((v << s) * stat / table) >> s. With s = 8, v = 100, stat 3 and table
                        // 4: 25600 * 3 / 4 = 19200, and 19200 >> 8 = 75. fullEnergy entries must be
                        // nonzero. A large v or stat can overflow int before the division.
                        scratchValue = (sourceBase[2][10][5] << Config.fixedShift) * playerStats[1] / fullEnergy[playerStats[0]] >> Config.fixedShift;
                        setCellValue(2, 10, 5, scratchValue);
                        if (isBackKeyHeld(19) && !hasActiveBelow(11, false)) {
                            showPanel(1, true, true);
                            clearBackKey(19);
                        }
                        if (isActive(2, 17) && isAnimationFinished(2, 17)) {
                            setEffectFlag(2, 17, false);
                            hippoNode.setBodyState(2);
                            hippoNode.effectSprite.setAnimation(0, 1, true);
                            SoundPlayer sprite = hippoNode.effectSprite;
                            int posX = hippoNode.worldX;
                            int posY = hippoNode.worldY;
                            sprite.x = posX;
                            sprite.y = posY;
                            clockRunning = true;
                        }
                        // While entry 18 is active, the break skips the queue below. Queued
                        // achievements are therefore shown one at a time, and achievementCount
                        // never drops below 0.
                        if (isActive(2, 18)) {
                            if (isAnimationFinished(2, 18)) {
                                setEffectFlag(2, 18, false);
                            }
                            break;
                        }
                        // Each queued achievement restarts entry 18 and plays its sound once.
                        if (achievementCount > 0) {
                            achievementCount--;
                            restartAnimation(2, 18);
                            setEffectFlag(2, 18, true);
                            playSoundEffect(1, 10, false);
                        }
                        break;
                    case 4:
                        // Commands are ignored while panelActive[3] or outroPlaying is set.
                        if (!panelActive[3] && !outroPlaying) {
                            switch (arg) {
                                case 14:
                                    showPanel(1, true, true);
                                    break;
                                case 24:
                                    bannerAutoClose = false;
                                    showGoalsBanner(true, true);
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
                        panelStates[11] = 1;
                        break;
                    case 7:
                        clockRunning = false;
                        panelStates[11] = 2;
                        showPanel(11, false, false);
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
                        setElementText(4, 16, formatNumber(playerStats[22], fontId));
                        if (isBackKeyHeld(19) && !hasActiveBelow(16, false)) {
                            runState = -1;
                            clearBackKey(19);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 5:
                                activeCharacter = -1;
                                showPanel(14, true, true);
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
                                showPanel(5, true, true);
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
                                showPanel(5, true, true);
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
                                showPanel(5, true, true);
                                break;
                            case 9:
                                showPanel(5, true, true);
                                break;
                            case 10:
                                showPanel(15, true, true);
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
                                saveSystemData();  // the toggles are kept (save bytes 2, 3)
                                break;
                            case 12:
                                controlToggles[1] = !controlToggles[1];
                                setEffectFlag(4, 15, !controlToggles[1]);
                                saveSystemData();  // the toggles are kept (save bytes 2, 3)
                                break;
                            case 13:
                                showPanel(0, true, true);
                                break;
                        }
                        break;
                    case 6:
                        panelStates[16] = 1;
                        break;
                    case 7:
                        panelStates[16] = 2;
                        showPanel(16, false, false);
                        setPanelModal(16, false);
                        break;
                }
                break;
            case 5:
                switch (event) {
                    case 0:
                        panelStates[14] = 0;
                        resetPanel(14);
                        setPanelModal(14, true);
                        cursorColumn = 0;
                        refreshWorldSelect();
                        setElementText(5, 12, formatNumber(playerStats[17], fontId));
                        break;
                    case 1:
                        updateAnimations(5);
                        if (isBackKeyHeld(19) && !hasActiveBelow(14, false)) {
                            showPanel(14, false, true);
                            clearBackKey(19);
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
                                saveSystemData();
                                break;
                            case 5:
                                showPanel(14, false, true);
                                break;
                            case 7:
                                if (cursorColumn < 4) {
                                    // While bit 0 of playerStats[7] is clear, only column 0 can be
                                    // entered. Any other column shows status text 10 instead.
                                    if ((playerStats[7] & 1) == 0 && cursorColumn != 0) {
                                        showPanel(4, true, true);
                                        showStatusText(10, 0);
                                    } else if ((playerStats[8] & 1 << cursorColumn) == 0) {
                                        // playerStats[17] is only compared with the threshold
                                        // here, never reduced. The dialog id is column + 3, so
                                        // column 1 opens dialog 4. The same id is kept in
                                        // menuChoice.
                                        if (playerStats[17] < worldStarCosts[cursorColumn]) {
                                            showDialog(menuChoice = cursorColumn + 4 - 1);
                                        } else {
                                            playerStats[8] |= 1 << cursorColumn;
                                            playerStats[cursorColumn + 9] = 0;
                                            refreshWorldSelect();
                                            saveSystemData();
                                        }
                                    } else {
                                        playerStats[0] = cursorColumn;
                                        showPanel(13, true, true);
                                    }
                                }
                                break;
                        }
                        break;
                    case 6:
                        panelStates[14] = 1;
                        break;
                    case 7:
                        panelStates[14] = 2;
                        showPanel(14, false, false);
                        setPanelModal(14, false);
                        break;
                }
                break;
            case 6:
                switch (event) {
                    case 0:
                        initLevelSelect();
                        break;
                    case 1:
                        if (isBackKeyHeld(19) && !hasActiveBelow(13, false)) {
                            showPanel(13, false, true);
                            clearBackKey(19);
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
                                            showPanel(5, true, true);
                                        } else {
                                            showPanel(4, true, true);
                                            showStatusText(5, 0);
                                        }
                                    } else {
                                        cursorRow = arg - 3;
                                        showPanel(5, true, true);
                                    }
                                }
                                break;
                            case 15:
                                showPanel(13, false, true);
                                break;
                        }
                        break;
                    case 6:
                        panelStates[13] = 1;
                        break;
                    case 7:
                        panelStates[13] = 2;
                        showPanel(13, false, false);
                        setPanelModal(13, false);
                        break;
                }
                break;
            case 7:
                switch (event) {
                    case 0:
                        inTransition = true;
                        pendingCommit = false;
                        panelStates[9] = 0;
                        resetPanel(9);
                        setPanelModal(9, true);
                        initTutorialScreen();
                        break;
                    case 1:
                        updateAnimations(7);
                        switch (playerStats[26]) {
                            case 0:
                            case 1:
                            case 2:
                                if (isAnimationFinished(7, 0) && isAnimationFinished(7, 2)) {
                                    switch (getAnimation(7, 0)) {
                                        case 2:
                                        case 4:
                                            setEffectFlag(7, 1, true);
                                            setTextVisible(7, 4, true);
                                            setTextVisible(7, 3, true);
                                            pendingCommit = true;
                                            break;
                                        case 3:
                                        case 5:
                                            showPanel(9, false, true);
                                            break;
                                    }
                                    // The commit waits for input 4 after the animation reaches 2
                                    // or 4. pendingCommit is cleared only when this screen is
                                    // entered.
                                    if (pendingCommit && hasInput(4)) {
                                        // Phase 0 sets animation 3 and later phases set 5.
                                        // The phase advance is saved immediately.
                                        setAnimation(7, 0, -2, playerStats[26] == 0 ? 3 : 5);
                                        setAnimation(7, 2, -2, 11);
                                        restartAnimation(7, 0);
                                        restartAnimation(7, 2);
                                        setEffectFlag(7, 1, false);
                                        setTextVisible(7, 4, false);
                                        setTextVisible(7, 3, false);
                                        playerStats[26]++;
                                        saveSystemData();
                                    }
                                }
                                break;
                            case 3:
                                // With levels 0 to 11, this is true only for column 0, level 2.
                                if (playerStats[0] * 12 + cGame.currentLevel == 2) {
                                    if (isAnimationFinished(7, 0) && isAnimationFinished(7, 2)) {
                                        showPanel(9, false, true);
                                    }
                                } else if (isAnimationFinished(7, 5)) {
                                    switch (getAnimation(7, 5)) {
                                        case 12:
                                            setTextVisible(7, 6, true);
                                            setTextVisible(7, 7, true);
                                            pendingCommit = true;
                                            break;
                                        case 13:
                                            showPanel(9, false, true);
                                            break;
                                    }
                                    if (pendingCommit && hasInput(4)) {
                                        setAnimation(7, 5, -2, 13);
                                        restartAnimation(7, 5);
                                        setTextVisible(7, 6, false);
                                        setTextVisible(7, 7, false);
                                    }
                                }
                                break;
                        }
                        if (isBackKeyHeld(19) && !hasActiveBelow(9, false)) {
                            showPanel(9, false, true);
                            clearBackKey(19);
                        }
                        break;
                    case 2:
                        drawDimmedScreen();
                        break;
                    case 6:
                        panelStates[9] = 1;
                        break;
                    case 7:
                        // inTransition stays set while hasActiveBefore reports another panel. Only
                        // the last panel to close clears it.
                        if (!hasActiveBefore(9, true)) {
                            inTransition = false;
                        }
                        panelStates[9] = 2;
                        showPanel(9, false, false);
                        setPanelModal(9, false);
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
                                setShopPage(0);
                                refreshShopItems();
                                refreshShopLayout();
                                updateGridFlags(true);
                                highlightFirstItem();
                                break;
                            case 2:
                                setShopPage(1);
                                refreshShopItems();
                                refreshShopLayout();
                                updateGridFlags(false);
                                break;
                            case 3:
                                setShopPage(2);
                                refreshShopItems();
                                refreshShopLayout();
                                updateGridFlags(false);
                                break;
                            case 4:
                                showPanel(5, false, true);
                                cursorRow = -1;
                                if (panelActive[13]) {
                                    showPanel(13, false, true);
                                    showPanel(13, true, true);
                                }
                                break;
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                            case 22:
                            case 23:
                                switch (shopPage) {
                                    default:
                                        break;
                                    case 0:
                                        // Item 6 is refused while playerStats[23] is nonzero.
                                        // Buying items 4 to 6 sets that stat.
                                        if (arg == 23 && playerStats[23] != 0) {
                                            break;
                                        }
                                        if (pagePrices[shopPage][arg - 17] > playerStats[2]) {
                                            showPanel(4, true, true);
                                            showStatusText(8, 0);
                                            break;
                                        }
                                        selectedItem = arg - 17;
                                        showPanel(4, true, true);
                                        showStatusText(2, pagePrices[shopPage][arg - 17]);
                                        break;
                                    case 1:
                                        // Page 1 items are one-time purchases tracked as bits in
                                        // playerStats[19]. An owned item does nothing when tapped.
                                        if ((playerStats[19] & 1 << arg - 17) == 0) {
                                            if (pagePrices[shopPage][arg - 17] > playerStats[2]) {
                                                showPanel(4, true, true);
                                                showStatusText(9, 0);
                                            } else {
                                                selectedItem = arg - 17;
                                                showPanel(4, true, true);
                                                showStatusText(2, pagePrices[shopPage][arg - 17]);
                                            }
                                        }
                                        break;
                                    case 2:
                                        // Page 2 has no price check and uses status text 3.
                                        selectedItem = arg - 17;
                                        showPanel(4, true, true);
                                        showStatusText(3, pagePrices[shopPage][arg - 17]);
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
                                    showPanel(5, false, true);
                                    resetTouchState();
                                    if (cursorColumn == 4) {
                                        cursorRow = 0;
                                    }
                                    startLevel(cursorColumn, cursorRow, false);
                                    cursorRow = -1;
                                    // Counter 22 is charged only for characters 0 to 2. The -1 set
                                    // by command 5 plays without it.
                                    if (activeCharacter == 0 || activeCharacter == 1 || activeCharacter == 2) {
                                        consumeCounter(22, 1);
                                        saveSystemData();
                                    }
                                    break;
                                }
                        }
                        break;
                    case 6:
                        panelStates[5] = 1;
                        break;
                    case 7:
                        panelStates[5] = 2;
                        showPanel(5, false, false);
                        setPanelModal(5, false);
                        break;
                }
                break;
            case 9:
                switch (event) {
                    case 0:
                        panelStates[4] = 0;
                        resetPanel(4);
                        setPanelModal(4, true);
                        break;
                    case 1:
                        if (isBackKeyHeld(19) && !hasActiveBelow(4, false)) {
                            showPanel(4, false, true);
                            clearBackKey(19);
                        }
                        break;
                    case 2:
                        if (!hasActiveBefore(4, false)) {
                            drawDimmedScreen();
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
                                    showPanel(4, false, true);
                                    showPanel(5, true, true);
                                    break dispatch;
                                } else if (getNameString(9, 4) == getString(148)) {
                                    menuChoice = 7;
                                    showDialog(7);
                                } else if (getNameString(9, 4) == getString(149)) {
                                    menuChoice = 9;
                                    showDialog(9);
                                } else if (shopPage == 2) {
                                    showDialog(menuChoice = selectedItem + 7);
                                } else if (!consumeCounter(2, pagePrices[shopPage][selectedItem])) {
                                    switch (shopPage) {
                                        case 0:
                                            switch (selectedItem) {
                                                // Items 4 to 6 all add to stat 23. Items 0 and 1
                                                // fall to the default and add to stats 20 and 21.
                                                case 2:
                                                    grantSpecialItem();
                                                    break;
                                                case 3:
                                                    showPanel(3, true, true);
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
                                    saveSystemData();
                                }
                                showPanel(4, false, true);
                                break dispatch;
                            case 3:
                                showPanel(4, false, true);
                                break dispatch;
                            default:
                                break dispatch;
                        }
                        // This line runs only for arg 1. Every other arg leaves through "break
                        // dispatch", and the branches that close panel 4 do so themselves first.
                        showPanel(4, false, true);
                        break;
                    case 6:
                        panelStates[4] = 1;
                        break;
                    case 7:
                        panelStates[4] = 2;
                        showPanel(4, false, false);
                        setPanelModal(4, false);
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
                            drawElement(2, 27, 0, 0, true);
                            paintResultPedestal();
                            paintResultHippo();
                            drawElement(10, 18, 0, 0, false);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 10:
                                showPanel(6, false, true);
                                enterStage(118, -1);
                                break;
                            case 11:
                                showPanel(6, false, true);
                                startLevel(playerStats[0], cGame.currentLevel, true);
                                break;
                            case 12:
                                showPanel(12, false, false);
                                if (cGame.currentLevel + 1 < 12) {
                                    if ((cGame.currentLevel + 2) % 6 == 0) {
                                        // When the next row is 5 or 11, it is entered directly
                                        // only if its gate has no remaining time, and the gate is
                                        // stamped at that moment. Otherwise panel 2 opens with
                                        // nextStage 2 for row 5 and 3 for row 11. For currentLevel
                                        // 4 in column 1 the index is (12 + 6) / 6 - 1 = 2.
                                        int index = (playerStats[0] * 12 + cGame.currentLevel + 2) / 6 - 1;
                                        if (getRemainingTime(index) == 0) {
                                            recordTimestamp(index);
                                            showPanel(6, false, true);
                                            startLevel(playerStats[0], cGame.currentLevel + 1, true);
                                        } else {
                                            nextStage = (cGame.currentLevel + 2) / 6 != 1 ? 3 : 2;
                                            showPanel(2, true, true);
                                        }
                                    } else {
                                        showPanel(6, false, true);
                                        startLevel(playerStats[0], cGame.currentLevel + 1, true);
                                    }
                                } else if (cGame.currentLevel + 1 == 12 && playerStats[0] + 1 < 4) {
                                    if ((playerStats[8] & 1 << playerStats[0] + 1) != 0 && playerStats[playerStats[0] + 9 + 1] >= 0) {
                                        nextStage = 1;
                                        showPanel(2, true, true);
                                    } else {
                                        nextStage = 0;
                                        showPanel(2, true, true);
                                    }
                                }
                                break;
                            case 19:
                                showPanel(5, true, true);
                                break;
                        }
                        break;
                    case 6:
                        panelStates[6] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(6, true)) {
                            inTransition = false;
                        }
                        panelStates[6] = 2;
                        showPanel(6, false, false);
                        setPanelModal(6, false);
                        break;
                }
                break;
            case 11:
                switch (event) {
                    case 0:
                        inTransition = true;
                        resetTouchState();
                        panelStates[7] = 0;
                        resetPanel(7);
                        setPanelModal(7, true);
                        setElementText(11, 12, formatNumber(playerStats[5], fontId));
                        setElementText(11, 16, formatNumber(bestScores[activeCharacter][0], fontId));
                        setElementText(11, 10, formatNumber(playerStats[3], fontId));
                        setElementText(11, 14, formatNumber(bestScores[activeCharacter][1], fontId));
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
                        setElementFrame(11, 2, activeCharacter + 144);
                        fadeAlpha = 255;
                        setEffectFlag(11, 19, false);
                        anchors[0] = hippoNode.sprite.getFrameIndex();
                        setElementText(11, 21, formatNumber(playerStats[22], fontId));
                        setCellFlag(11, 9, playerStats[22] > 0);
                        setCellFlag(11, 8, true);
                        setEffectFlag(11, 22, false);
                        setEffectFlag(11, 20, false);
                        setTextVisible(11, 21, false);
                        break;
                    case 1:
                        updateAnimations(11);
                        if (isAnimationFinished(11, 18)) {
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
                                anchors[1] = bannerX[cGame.resolutionIndex];
                                anchors[2] = slideYs[cGame.resolutionIndex];
                                restartAnimation(11, 19);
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
                            drawElement(2, 27, 0, 0, true);
                            paintResultPedestal();
                            paintResultHippo();
                            drawElement(11, 19, 0, 0, false);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 7:
                                showPanel(7, false, true);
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
                                    saveSystemData();
                                    showPanel(7, false, true);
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
                        panelStates[7] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(7, true)) {
                            inTransition = false;
                        }
                        panelStates[7] = 2;
                        showPanel(7, false, false);
                        setPanelModal(7, false);
                        break;
                }
                break;
            case 12:
                switch (event) {
                    case 0:
                        initGoalsBanner();
                        break;
                    case 1:
                        updateGoalsBanner();
                        break;
                    case 6:
                        panelStates[12] = 1;
                        break;
                    case 7:
                        // Closing this screen starts its slide out (updateGoalsBanner).
                        panelStates[12] = 2;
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
                            SoundPlayer.pauseMusic(0);
                        }
                        stopSound(1);
                        panelStates[1] = 0;
                        resetPanel(1);
                        setPanelModal(1, true);
                        // Flag 9 is off only when activeCharacter is -1 and difficulty is 8.
                        // Restart (command 2) is allowed only while it is off.
                        setEffectFlag(13, 9, activeCharacter != -1 || difficulty != 8);
                        setEffectFlag(13, 7, !controlToggles[0]);
                        setEffectFlag(13, 6, !controlToggles[1]);
                        break;
                    case 1:
                        if (isBackKeyHeld(19) && !hasActiveBelow(1, false)) {
                            runState = -1;
                            clearBackKey(19);
                        }
                        break;
                    case 2:
                        if (!hasActiveBefore(1, false)) {
                            drawDimmedScreen();
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 1:
                                dropPausedMusic();
                                showPanel(1, false, true);
                                break;
                            case 2:
                                if (!isActive(13, 9)) {
                                    startLevel(playerStats[0], cGame.currentLevel, true);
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
                                showPanel(1, false, true);
                                enterStage(118, -1);
                                break;
                            case 8:
                                showPanel(0, true, true);
                                break;
                        }
                        break;
                    case 6:
                        panelStates[1] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(1, true)) {
                            inTransition = false;
                        }
                        panelStates[1] = 2;
                        showPanel(1, false, false);
                        setPanelModal(1, false);
                        playWorldMusic(playerStats[0]);
                        dropPausedMusic();
                        break;
                }
                break;
            case 14:
                switch (event) {
                    case 0:
                        panelStates[0] = 0;
                        resetPanel(0);
                        setPanelModal(0, true);
                        helpPage = 0;
                        setHelpPage(0);
                        break;
                    case 1:
                        updateAnimations(14);
                        if (isBackKeyHeld(19) && !hasActiveBelow(0, false)) {
                            showPanel(0, false, true);
                            clearBackKey(19);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 6:
                                showPanel(0, false, true);
                                break;
                            case 7:
                                helpItem--;
                                showHelpItem();
                                break;
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                                setHelpPage(arg - 8);
                                break;
                            case 12:
                                helpItem++;
                                showHelpItem();
                                break;
                        }
                        break;
                    case 6:
                        panelStates[0] = 1;
                        break;
                    case 7:
                        panelStates[0] = 2;
                        showPanel(0, false, false);
                        setPanelModal(0, false);
                        break;
                }
                break;
            case 15:
                switch (event) {
                    case 0:
                        panelStates[15] = 0;
                        resetPanel(15);
                        setPanelModal(15, true);
                        // The version comes from the application descriptor's MIDlet-Version
                        // property.
                        setElementText(15, 2, formatString(getString(25), new String[]{appDescriptor.getProperty("MIDlet-Version")}));
                        break;
                    case 1:
                        if (isBackKeyHeld(19) && !hasActiveBelow(15, false)) {
                            showPanel(15, false, true);
                            clearBackKey(19);
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 1:
                                showPanel(15, false, true);
                                break;
                        }
                        break;
                    case 6:
                        panelStates[15] = 1;
                        break;
                    case 7:
                        panelStates[15] = 2;
                        showPanel(15, false, false);
                        setPanelModal(15, false);
                        break;
                }
                break;
            case 16:
                switch (event) {
                    case 0:
                        inTransition = true;
                        panelStates[2] = 0;
                        resetPanel(2);
                        setPanelModal(2, true);
                        switch (nextStage) {
                            case 0:
                                setElementText(16, 1, getString(95));
                                break;
                            case 1:
                                setElementText(16, 1, new StringBuffer().append(getString(94)).append(formatNumber(playerStats[playerStats[0] + 9 + 1] + 1, fontId)).toString());
                                break;
                            case 2:
                                setElementText(16, 1, getString(121));
                                break;
                            case 3:
                                setElementText(16, 1, getString(122));
                                break;
                        }
                        break;
                    case 1:
                        if (isBackKeyHeld(19) && !hasActiveBelow(2, false)) {
                            showPanel(2, false, true);
                            clearBackKey(19);
                        }
                        break;
                    case 2:
                        if (!hasActiveBefore(2, false)) {
                            drawDimmedScreen();
                        }
                        break;
                    case 4:
                        switch (arg) {
                            case 2:
                                showPanel(2, false, true);
                                // nextStage 0 returns through enterStage(118, -1). nextStage 1 and
                                // 3 start the next column at level 0. nextStage 2 starts
                                // currentLevel + 2 in the same column.
                                switch (nextStage) {
                                    case 0:
                                        showPanel(8, false, true);
                                        enterStage(118, -1);
                                        break;
                                    case 1:
                                    case 3:
                                        showPanel(8, false, true);
                                        cGame.currentLevel = 0;
                                        startLevel(playerStats[0] + 1, cGame.currentLevel, true);
                                        break;
                                    case 2:
                                        showPanel(6, false, true);
                                        startLevel(playerStats[0], cGame.currentLevel + 2, true);
                                        break;
                                }
                                break;
                            case 3:
                                showPanel(2, false, true);
                                break;
                        }
                        break;
                    case 6:
                        panelStates[2] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(2, true)) {
                            inTransition = false;
                        }
                        panelStates[2] = 2;
                        showPanel(2, false, false);
                        setPanelModal(2, false);
                        break;
                }
                break;
            case 17:
                switch (event) {
                    case 0:
                        panelStates[3] = 0;
                        resetPanel(3);
                        setPanelModal(3, true);
                        chestStep = 0;
                        if (panelActive[11]) {
                            setEffectFlag(17, 0, false);
                        }
                        setElementText(17, 1, getString(105));
                        setTextVisible(17, 5, false);
                        break;
                    case 1:
                        updateAnimations(17);
                        // Step 0 waits for input 4. Each time entry 3 finishes, the step advances,
                        // and step 2 grants one random reward. Progress is saved on every advance.
                        if (chestStep == 0 && hasInput(4)) {
                            chestStep++;
                            setAnimation(17, 3, -2, chestStep);
                        }
                        if (isAnimationFinished(17, 3)) {
                            restartAnimation(17, 3);
                            chestStep++;
                            setAnimation(17, 3, -1, chestStep);
                            if (chestStep == 2) {
                                int itemId = randomRange(44, 51);
                                if (itemId >= 46 && itemId <= 49) {
                                    // Results 46 to 49 become 81 to 84. The text lookup below then
                                    // reads prizeTextIds[37..40], so prizeTextIds needs at least 41
                                    // entries. prizeCoins is read at 0 to 3.
                                    itemId = itemId - 46 + 81;
                                }
                                setElementFrame(17, 4, itemId);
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
                                            addToStat(2, prizeCoins[index]);
                                            break;
                                        }
                                }
                                setEffectFlag(17, 4, true);
                                setTextVisible(17, 5, true);
                                setElementText(17, 1, new StringBuffer().append(getString(106)).append(getString(prizeTextIds[itemId - 44])).toString());
                            }
                            saveSystemData();
                        }
                        // The panel can close only after the reward, at step 2 or more.
                        if (chestStep >= 2 && (isBackKeyHeld(19) || hasInput(4))) {
                            showPanel(3, false, true);
                            clearBackKey(19);
                        }
                        break;
                    case 2:
                        drawDimmedScreen();
                        break;
                    case 6:
                        setPanelState(3, (byte) 1);
                        break;
                    case 7:
                        setPanelState(3, (byte) 2);
                        showPanel(3, false, false);
                        setPanelModal(3, false);
                        // The level outro starts only while panel 11 (the HUD) is open and panels 6
                        // and 8 (the results) are not.
                        if (panelActive[11] && !panelActive[6] && !panelActive[8]) {
                            startOutro(hippoNode.sprite.getFrameIndex(), hippoNode.posX, hippoNode.posY, hippoNode.sprite.flags);
                        }
                        break;
                }
                break;
            case 18:
                switch (event) {
                    case 0:
                        inTransition = true;
                        resetTouchState();
                        panelStates[8] = 0;
                        resetPanel(8);
                        setPanelModal(8, true);
                        fadeAlpha = 255;
                        setEffectFlag(18, 12, false);
                        anchors[0] = hippoNode.sprite.getFrameIndex();
                        setElementText(18, 9, formatNumber(playerStats[3], fontId));
                        setElementText(18, 10, formatNumber(playerStats[5], fontId));
                        // Progress for the column rises by one only when the finished level moves
                        // past it and stays below 12. Finishing level 3 with progress 3 gives 4.
                        if (cGame.currentLevel + 1 < 12 && cGame.currentLevel + 1 > playerStats[playerStats[0] + 9]) {
                            addToStat(playerStats[0] + 9, 1);
                            saveSystemData();
                        }
                        setEffectFlag(18, 15, true);
                        setCellFlag(18, 13, true);
                        setTextVisible(18, 14, true);
                        break;
                    case 1:
                        updateAnimations(18);
                        if (fadeAlpha > 0) {
                            if ((fadeAlpha -= 10) > 135) {
                                anchors[1] -= stepX;
                                anchors[2] -= stepY;
                            } else if (fadeAlpha == 135) {
                                anchors[1] = bannerX[cGame.resolutionIndex];
                                anchors[2] = bannerY[cGame.resolutionIndex];
                                restartAnimation(18, 12);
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
                            drawElement(2, 27, 0, 0, true);
                            paintResultPedestal();
                            paintResultHippo();
                            drawElement(18, 12, 0, 0, false);
                            break;
                        }
                    case 4:
                        switch (arg) {
                            case 7:
                                showPanel(8, false, true);
                                enterStage(118, -1);
                                break;
                            case 8:
                                showPanel(12, false, false);
                                if (cGame.currentLevel + 1 < 12) {
                                    showPanel(8, false, true);
                                    startLevel(playerStats[0], cGame.currentLevel + 1, true);
                                } else if (cGame.currentLevel + 1 == 12 && playerStats[0] + 1 < 4) {
                                    if ((playerStats[8] & 1 << playerStats[0] + 1) != 0 && playerStats[playerStats[0] + 9 + 1] >= 0) {
                                        nextStage = 1;
                                        showPanel(2, true, true);
                                    } else {
                                        nextStage = 0;
                                        showPanel(2, true, true);
                                    }
                                }
                                break;
                            case 13:
                                showPanel(5, true, true);
                                break;
                        }
                        break;
                    case 6:
                        panelStates[8] = 1;
                        break;
                    case 7:
                        if (!hasActiveBefore(8, true)) {
                            inTransition = false;
                        }
                        panelStates[8] = 2;
                        showPanel(8, false, false);
                        setPanelModal(8, false);
                        break;
                }
                break;
            case 19:
                switch (event) {
                    case 0:
                        inTransition = true;
                        setPanelState(10, (byte) 0);
                        resetPanel(10);
                        setPanelModal(10, true);
                        blinkTarget = 0;
                        activeSlot = 0;
                        bonusCount = 0;
                        blinking = false;
                        bonusActive = false;
                        blinkInterval = 0;
                        break;
                    case 1:
                        updateBonusScreen();
                        break;
                    case 2:
                        if (!hasActiveBefore(10, false)) {
                            drawDimmedScreen();
                        }
                        break;
                    case 4:
                        handleBonusCommand(arg);
                        break;
                    case 6:
                        setPanelState(10, (byte) 1);
                        break;
                    case 7:
                        if (!hasActiveBefore(10, true)) {
                            inTransition = false;
                        }
                        setPanelState(10, (byte) 2);
                        showPanel(10, false, false);
                        setPanelModal(10, false);
                        // The bonus choice is applied only after the panel has been torn down.
                        FontSet.triggerEvent(activeSlot);
                        break;
                }
                break;
        }
    }

    // Opens the level-select panel 13 the way every other panel opens; its twelve cells are drawn
    // each frame by paintLevelSelect.
    private static void initLevelSelect() {
        panelStates[13] = 0;
        resetPanel(13);
        setPanelModal(13, true);
    }

    // Shows world cursorColumn on the world-select layer. The previous and next buttons (2 and 3)
    // are disabled at the first and last world, which keeps the cursor within worlds 0 to 3.
    // Element 1 shows the world's frame. While the world's bit in playerStats[8] is clear, element
    // 6 shows the lock and text 8 the stars needed to open it (worldStarCosts, see command 7).
    private static void refreshWorldSelect() {
        setButtonEnabled(5, 2, cursorColumn > 0);
        setButtonEnabled(5, 3, cursorColumn < 3);
        setElementFrame(5, 1, cursorColumn);
        boolean locked = (playerStats[8] & 1 << cursorColumn) == 0;
        setEffectFlag(5, 6, locked);
        setElementText(5, 8, formatNumber(worldStarCosts[cursorColumn], fontId));
        setTextVisible(5, 8, locked);
    }

    // After a tab change the item rows go back to the top of the page (resetScroll), and the mark
    // of the held helper (cell 59, playerStats[23]) shows only on page 0, as when the shop opens.
    private static void updateGridFlags(boolean isPage0) {
        resetScroll();
        setEffectFlag(8, 59, isPage0 && playerStats[23] != 0);
    }

    // Gives the first item button of the page (element 17) the pressed look. The next touch
    // outside it clears the look again (processTouch).
    private static void highlightFirstItem() {
        setButtonPressed(8, 17, true);
    }

    // The special item (shop page 0 item 2, reward-chest prize 50) is counted in stat 24, the last
    // of the unbounded counters 20 to 24 of addToStat, which the save record keeps.
    private static void grantSpecialItem() {
        addToStat(24, 1);
    }

    // Pausing leaves the music on hold in channel 0 (SoundPlayer.pauseMusic). On resume the held
    // music is dropped, so only the track that playWorldMusic starts again plays. A channel
    // that is playing is left alone.
    private static void dropPausedMusic() {
        if (!SoundPlayer.isChannelPlaying(0)) {
            SoundPlayer.stop(0);
        }
    }


    private static int stateCounter;
    private static int loadStepIndex;
    private static int loadStepCount;
    private static int heldStepCalls;
    private static int pendingRequestTotal;
    private static int stateTimer;
    static int sceneId;
    private static boolean isPlaying;
    private static boolean levelLoaded;
    private static byte[][] chunkData;
    private static boolean requestPending;
    private static boolean blinkState;
    private static BackBuffer[] colorImages;
    private static Sprite[] overlays;
    private static int colorCacheIndex;
    private static int[] cachedColors;
    private static int[][] colorPixels;
    private static int[] angleTable;
    private static int cameraX;
    static int configWidth = Config.screenWidth;
    static int configHeight = Config.screenHeight;
    private static int angleScale = 1 << Config.angleBits;
    /**
     * Quarter, half, three-quarter and full turns in table units. If fullCircle is 1024 these are
     * 256, 512, 768 and 1024.
     */
    static final int fullCircle = 256;
    private static int angle180 = cGame.fullCircle * 180 / 360;
    private static int angle270 = cGame.fullCircle * 270 / 360;
    private static int angle360 = cGame.fullCircle * 360 / 360;
    private static boolean fastForward = false;
    public static int gameState;
    private static String[] fileNames;
    private static int[] requestSlots;
    private static int[] spriteIds;
    private static Sprite bigFont;
    private static Sprite midFont;
    private static Sprite font3;
    private static Sprite font4;
    private static Sprite font5;
    private static int[] placeholderBytes;
    static boolean blockInput;
    private static boolean soundMuted;
    private static boolean pendingHeal;

    private static void setCellValue(int layer, int element, int field, int value) {
        cellData[layer][element][field] = (short) value;
    }

    private static void setCellFlag(int layer, int element, boolean visible) {
        cellData[layer][element][10] = (short) (visible ? 1 : 0);
    }

    private static void drawCell(Painter g, int layer, int element, int offsetX, int offsetY) {
        final short[] data = cellData[layer][element];
        int px = data[2] + offsetX;
        int py = data[3] + offsetY;
        int w = data[5];
        int h = data[6];
        // data[7] is alpha and data[8..10] are RGB. Alpha 255 draws a plain fill, 1..254 paints a
        // cached colour tile clipped to the rect, and 0 draws nothing.
        int red = data[8] & 255;
        int green = data[9] & 255;
        int blue = data[10] & 255;
        int alpha = data[7] & 255;
        int color = alpha << 24 | red << 16 | green << 8 | blue;
        if (alpha == 255) {
            g.setColor(color);
            fillRect(g, px, py, w, h);
        } else if (alpha > 0) {
            cacheColor(color);
            fillCachedColor(g, px, py, w, h);
        }
    }

    static final void drawTriangle(Painter g, int x0, int y0, int x1, int y1, int x2, int y2) {
        // The outline is optional and drawn before the fill.
        if (Config.outlineTriangles) {
            drawLine(g, x0, y0, x1, y1);
            drawLine(g, x0, y0, x2, y2);
            drawLine(g, x2, y2, x1, y1);
        }
        g.fillTriangle(x0, y0, x1, y1, x2, y2);
    }

    private static void openStore(String path) throws StoreMissingException {
        recordStore = SaveStore.open(path, true);
    }

    // Runs queued sound requests until one fails or none are left.
    private static boolean runSoundRequests() {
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

    // Runs queued sprite requests the way runSoundRequests runs sound requests: true while a load
    // is still to come.
    private static boolean runSpriteRequests() {
        int idx = nextSpriteRequest(0);
        boolean done = idx == -1;
        while (!done) {
            boolean ok = executeSpriteRequest(idx);
            idx = nextSpriteRequest(idx + 1);
            done = !ok || idx == -1;
        }
        return idx >= 0;
    }

    // Number of sounds still marked for loading, as countPendingSpriteLoads counts sprites.
    private static int countSoundRequests() {
        int counter = 0;
        for (int i = 0; i < 43; i++) {
            if ((soundFlags[i] & 1) != 0) {
                counter++;
            }
        }
        return counter;
    }

    // Sprites that a loaded GUI layer or level object uses (loadLayer and FontSet set spriteInUse)
    // are loaded with their palettes built.
    private static boolean isSpriteUsed(int spriteId) {
        return spriteInUse[spriteId];
    }

    private static boolean pointInRect(int x, int y, int left, int top, int right, int bottom) {
        // All edges are inclusive, so left 0 and right 10 cover 11 columns.
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    private static boolean hasActiveBefore(int panel, boolean forward) {
        if (forward) {
            // Both directions exclude panel itself: forward looks after it, backward looks from 0
            // up to panel-1.
            for (int i = panel + 1; i < panelLayers.length; i++) {
                if (panelActive[i] && isSelectable(i)) {
                    return true;
                }
            }
        } else {
            for (int i = 0; i < panel; i++) {
                if (panelActive[i] && isSelectable(i)) {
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

    // Binary search between low and high for the angle whose tangent matches key.
    private static int angleInRange(int low, int high, int key) {
        // Loop invariant: tangent(low) < key <= tangent(high) for ascending tangents. It ends with
        // high == low + 1 and returns the last angle whose tangent is <= key. With keys 0,10,20,30, low 0,
        // high 3 and key 15 it returns 1; with key 20 it returns 2.
        while (low + 1 < high) {
            int mid = (low + high) >> 1;
            if (key > tangent(mid)) {
                low = mid;
                continue;
            }
            high = mid;
        }
        // When the range starts with high <= low + 1 the loop never runs and only tangent(high)
        // is compared.
        return key < tangent(high) ? low : high;
    }

    static final int getClipHeight(Painter g, boolean unused) {
        return g.getClipHeight();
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
        loadStepIndex = 0;
        // Restarts the loading steps at step 0; every entry of loadSteps will run once before
        // levelLoaded is set.
        loadStepCount = loadSteps.length;
        requestPending = false;
    }

    // Keeps a small ring of solid-colour tiles, one per recently used colour.
    public static void cacheColor(int color) {
        if (cachedColors == null) {
            cachedColors = new int[Config.colorCacheSize];
            colorPixels = new int[Config.colorCacheSize][];
            if (Config.useTileImages) {
                colorImages = new BackBuffer[Config.colorCacheSize];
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
        if (slot == -1 || Config.useTileImages && colorImages == null || !Config.useTileImages && colorPixels == null) {
            // On a miss the next ring slot is overwritten. With 4 slots and colorCacheIndex 3 the
            // new slot is 4 % 4 = 0.
            slot = ++colorCacheIndex % Config.colorCacheSize;
            cachedColors[slot] = color;
            // When the tile fits in Sprite.pixelBuffer, every slot points at that one shared
            // buffer, and it is refilled for each new colour.
            if (Config.useTileImages && Config.tileSize * Config.tileSize < Config.pixelBufferSize) {
                colorPixels[slot] = Sprite.pixelBuffer;
            }
            if (colorPixels[slot] == null) {
                colorPixels[slot] = new int[Config.tileSize * Config.tileSize];
            }
            int n = Config.tileSize * Config.tileSize;
            while (n > 0) {
                n--;
                colorPixels[slot][n] = color;
            }
            if (Config.useTileImages) {
                colorImages[slot] = createRgbImage(colorPixels[slot], Config.tileSize, Config.tileSize, true);
            }
        }
        // Always a valid slot index, which is what the painting code reads.
        colorCacheIndex = slot;
    }

    private static void setAnimation(int layer, int element, int frame, int animation) {
        cellData[layer][element][6] = (short) frame;
        cellData[layer][element][7] = (short) animation;
        // Only for a non-negative animation: frame -3 adds bit 1024 and -2 adds bit 512, then the
        // frame is cleared. For example, frame -2 with animation 5 leaves [7] = 517 and [6] = 0.
        // A negative animation keeps the frame as given.
        if (cellData[layer][element][7] >= 0) {
            switch (cellData[layer][element][6]) {
                case -3:
                    cellData[layer][element][7] |= 1024;
                    break;
                case -2:
                    cellData[layer][element][7] |= 512;
                    break;
                default:
                    break;
            }
            cellData[layer][element][6] = 0;
        }
        // Columns 12 and 9 are reset in every case.
        cellData[layer][element][12] = 0;
        cellData[layer][element][9] = 0;
    }

    private static void setButtonPressed(int layer, int element, boolean pressed) {
        if (pressed) {
            // The sound plays only when bit 1 goes from clear to set, not when it is already set.
            if (!testFlag(cellFlags[layer][element], 1)) {
                playSoundEffect(1, 9, false);
            }
            cellFlags[layer][element] = (short) (cellFlags[layer][element] | 1);
        } else {
            cellFlags[layer][element] = (short) (cellFlags[layer][element] & ~1);
        }
    }

    static final void fillRect(Painter g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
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
                // Counter 1 reports depletion at zero or below and starts the level outro before
                // returning.
                if (playerStats[ctr] <= 0) {
                    playerStats[ctr] = 0;
                    pendingHeal = false;
                    startOutro(hippoNode.sprite.getFrameIndex(), hippoNode.posX, hippoNode.posY, hippoNode.sprite.flags);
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
                // Counter 4 is not consumed while FontSet's special is active. Any consumption also
                // hides the combo text 2/15 and effect 2/16.
                if (FontSet.isSpecialActive())
                    return false;
                playerStats[ctr] -= amount;
                if (isComboTextVisible(2, 15)) {
                    setTextVisible(2, 15, false);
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

    private static boolean hasActiveBelow(int panel, boolean unused) {
        if (panel <= 0)
            return false;
        // Scans panel-1 down to 1, so panel 0 is never counted.
        for (int i=panel-1; i>0; i--) {
            if (panelActive[i])
                return true;
        }
        return false;
    }

    // Angle of the vector (x, y) in table units.
    static int lookupAngle(int x, int y) {
            int result;
            if (Config.useAngleTable) {
                // Built once, on first use; it has angleScale + 1 entries because the ratio can
                // reach exactly 1 when |x| == |y|.
                if (angleTable == null) {
                    angleTable = new int[angleScale+1];
                    for (int n=0; n<angleScale+1; n++)
                        angleTable[n] = angleOf(angleScale, n);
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
                        int negY = -y;
                        if (x >= negY) {
                            final int index = negY * angleScale / x;
                            result = angle360 - angleTable[index];
                        } else {
                            final int index = angleScale * x / negY;
                            result = angle270 + angleTable[index];
                        }
                    } else {
                        // x+ y+
                        if (x >= y) {
                            final int index = angleScale * y / x;
                            result = angleTable[index];
                        } else {
                            final int index = angleScale * x / y;
                            result = quarterTurn - angleTable[index];
                        }
                    }
                } else {
                    int negX = -x;
                    if (y < 0) {
                        // x- y-
                        if (negX >= -y) {
                            final int index = (-y) * angleScale / negX;
                            result = angle180 + angleTable[index];
                        } else {
                            final int index = negX * angleScale / (-y);
                            result = angle270 - angleTable[index];
                        }
                    } else {
                        // x- y+
                        if (negX >= y) {
                            final int index = y * angleScale / negX;
                            result = angle180 - angleTable[index];
                        } else {
                            final int index = negX * angleScale / y;
                            result = quarterTurn + angleTable[index];
                        }
                    }
                }
            } else {
                result = angleOf(x, y);
            }
            return result;
    }

    private static int readTextTable(InputStream in) {
        int result = 0;
        if (Config.chunkedTexts) {
            int idx = 0;
            try {
                idx = readByte(in);
                chunkCounts[idx] = readInt(in);
                if (chunkCounts[idx] > (1 << Config.textChunkShift))
                    chunkCounts[idx] = 1 << Config.textChunkShift;
                // Entry 0 stays 0 and entry n is the end offset of block n, so the last offset is
                // the total byte count. The count is capped at 1 << textChunkShift.
                chunkOffsets[idx] = new int[chunkCounts[idx]+1];
                for (int n=1; n<chunkCounts[idx]+1;n++)
                    chunkOffsets[idx][n] = readInt(in);
                chunkBytes[idx] = new byte[chunkOffsets[idx][chunkCounts[idx]]];
                readFully(in, chunkBytes[idx], 0, chunkBytes[idx].length);
            } catch (Exception e) {}
            result = idx;
        } else {
            try {
                textCount = readInt(in);
                textOffsets = new int[textCount+1];
                for (int n=1; n<textCount+1; n++)
                    textOffsets[n] = readInt(in);
                textBytes = new byte[textOffsets[textCount]];
                readFully(in, textBytes, 0, textBytes.length);
            } catch (Exception e) {}
            // Bytes taken up: the text bytes plus 4 bytes per offset entry. Three texts of 100
            // bytes in all give 100 + 4*4 = 116.
            result = textBytes.length + ((textCount+1)<<2);
        }
        return result;
    }

    // Reads the text table file at path (the language file) and caches its texts. In the chunked
    // form the table's chunk is recorded in text slot `slot`.
    private static void loadTextTable(String path, int slot) {
        unloadTexts();
        InputStream in = openStream(path);
        int chunk = readTextTable(in);
        try {
            in.close();
        } catch (Exception e) {}
        if (Config.chunkedTexts) {
            chunkSlots[slot] = chunk;
        }
        if (Config.cacheTexts) {
            cacheAllTexts();
        }
    }

    public static InputStream openStream(String filename) {
        return getResourceStream("".getClass(), filename);
    }

    /**
     * Runs one loading step per call, chosen by loadSteps[loadStepIndex]. Codes with no case
     * do nothing and advance. An exception in a step is swallowed and the step still counts as
     * done unless requestPending is set.
     */
    private static void processLoadRequest() {
        try {
        switch (loadSteps[loadStepIndex]) {
            case 0: {
                releaseAll();
            } break;
            case 1: {
                openPack(prefixResourcePath("/2"));
            } break;
            case 2: {
                openPack(prefixResourcePath("/5"));
            } break;
            case 3: {
                openPack(prefixResourcePath(fileNames[playerStats[0]]));
            } break;
            case 4: {
                openPack(prefixResourcePath("/7"));
            } break;
            case 5: {
                openPack(prefixResourcePath("/6"));
            } break;
            case 7: {
                openPack("/3");
            } break;
            case 20: {
                // loadedColumn of -1 means there is no overlay to release. Otherwise the slot is
                // picked as in step 45: base index plus 1 for character 1 or 2 for character 2.
                if (loadedColumn != -1) {
                    int idx = loadedColumn;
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
                for (int idx=nextSpriteRequest(0); idx!=-1; idx=nextSpriteRequest(idx))
                    executeSpriteRequest(idx);
            } break;
            case 21: {
                SoundPlayer.stop(0);
                SoundPlayer.stop(1);
            } break;
            case 22: {
                FontSet.clearAll();
                screenDisplay.releaseSprites();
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
                loadTextTable(prefixResourcePath(new StringBuffer().append("/").append(str).toString()), 0);
            } break;
            case 31: {
                // The set is built only while currentFont is null. currentFont is assigned last, so
                // a step that throws part-way is rebuilt in full on the next run.
                if (currentFont == null) {
                    smallFont = new Sprite();
                    smallFont.load(prefixResourcePath("/DFF_SMALL"));
                    smallFont.setScale(200);
                    // Sprites loaded without a palette get placeholderBytes, so drawing has one.
                    if (smallFont.palette == null)
                        smallFont.setPalette(placeholderBytes);
                    midFont = new Sprite();
                    midFont.load(prefixResourcePath("/DFF_MID"));
                    midFont.setScale(200);
                    if (midFont.palette == null)
                        midFont.setPalette(placeholderBytes);
                    bigFont = new Sprite();
                    bigFont.load(prefixResourcePath("/DFF_BIG"));
                    bigFont.setScale(200);
                    if (bigFont.palette == null)
                        bigFont.setPalette(placeholderBytes);
                    smallFont.setPalette(0);
                    bigFont.setPalette(0);
                    midFont.setPalette(0);
                    font3 = buildSpriteSimple(11, 0, false, false);
                    final short[] font3Chars = (short[])readObject(10);
                    font3.setCharMap(font3Chars);
                    font3.setPalette(0);
                    font4 = buildSpriteSimple(8, 0, false, false);
                    final short[] font4Chars = (short[])readObject(5);
                    font4.setCharMap(font4Chars);
                    font4.setPalette(0);
                    font5 = buildSpriteSimple(9, 0, false, false);
                    final short[] font5Chars = (short[])readObject(7);
                    font5.setCharMap(font5Chars);
                    font5.setPalette(0);
                    smallFont.setCharSpacing(0);
                    bigFont.setCharSpacing(0);
                    midFont.setCharSpacing(0);
                    font3.setCharSpacing(0);
                    font4.setCharSpacing(0);
                    font5.setCharSpacing(0);
                    currentFont = smallFont;
                }
            } break;
            case 35: {
                fastForward = true;
            } break;
            case 36: {
                queuedStage = 5;
                // Step 35 must run earlier in loadSteps for fastForward to be set. Without it
                // queuedStage ends as 3.
                if (fastForward) {
                    for (int i=0; i<2; i++)
                        controlToggles[i] = true;
                } else {
                    queuedStage = 3;
                }
            } break;
            case 37: {
                openPack("/1");
                cosineTable = (int[])readObject(1);
                readObject(0);
                releaseAll();
            } break;
            case 38: {
                loadSystemData();
            } break;
            case 39: {
                openPack("/0");
                SoundPlayer.reserve(43);
                SoundPlayer.setLimit(100);
                for (int i=0; i<43; i++) {
                    if (SoundPlayer.isLoaded(i)) {
                        continue;
                    }
                    // Marks sound i as still needing a load; sounds SoundPlayer already reports
                    // loaded are left unmarked.
                    soundFlags[i] = 1;
                }
            } break;
            case 40: {
                initLayerTables();
                for (int i=0; i<20; i++)
                    loadLayer(i);
            } break;
            case 41: {
                requestAction(1,1,0,24);
            } break;
            case 42: {
                requestAction(2,1,0,88);
                for (int i=4; i<=10; i++)
                    requestAction(i,1,0,(isSpriteUsed(i)?24:0)|0x40);
                for (int i=14; i<38; i++) {
                    // The ids skipped here (3, 11 to 13, 15, 16, 28 to 32, 33, 34, 36) are loaded
                    // by steps 45 and 46, not here. Step 43 releases the same group that step 46
                    // loads, so the id lists in 43 and 46 must change together.
                    if (i!=15 && i!=16 && i!=33 && i!=36 && i!=34 && (i<28 || i>32)) {
                        requestAction(i,1,0,(isSpriteUsed(i)?24:0)|0x40);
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
                requestAction(5,1,0,(isSpriteUsed(5)?24:0)|0x40);
                requestAction(6,1,0,(isSpriteUsed(6)?24:0)|0x40);
                requestAction(7,1,0,(isSpriteUsed(7)?24:0)|0x40);
            } break;
            case 45: {
                // Character 1 uses the next slot and character 2 the one after. Step 47 picks the
                // overlay with the same offsets, so both must agree.
                int slotIndex = playerStats[0];
                if (activeCharacter == 1) slotIndex++;
                if (activeCharacter == 2) slotIndex+=2;
                int idx = requestSlots[slotIndex];
                if (activeCharacter == 2)
                    requestAction(34,1,0,(isSpriteUsed(34)?24:0)|0x40);
                overlays[idx] = buildSpriteSimple(idx,1,true,true);
            } break;
            case 46: {
                for (int i=3; i<=13; i++) {
                    if (i<4 || i>10)
                        requestAction(i,1,0,(isSpriteUsed(i)?24:0)|0x40);
                }
                for (int i=28; i<=32; i++)
                    requestAction(i,1,0,(isSpriteUsed(i)?24:0)|0x40);
                requestAction(16,1,0,(isSpriteUsed(16)?24:0)|0x40);
                requestAction(33,1,0,(isSpriteUsed(33)?24:0)|0x40);
                requestAction(36,1,0,(isSpriteUsed(36)?24:0)|0x40);
            } break;
            case 47: {
                if (activeCharacter == 1) {
                    SoundPlayer.setViewAndTileSize(CommandListener.layerViewWidth, CommandListener.layerViewHeight, 32, 32);
                    SoundPlayer.loadLayer(0, loadCompressedData(0), loadCompressedData(1),
                            loadCompressedData(2), overlays[requestSlots[playerStats[0]+1]],
                            true, 16, 2, 2);
                    SoundPlayer.setCamera(0, 0, 0);
                } else if (activeCharacter == 2) {
                    SoundPlayer.setViewAndTileSize(CommandListener.layerViewWidth, CommandListener.layerViewHeight, 32, 32);
                    SoundPlayer.loadLayer(0, loadCompressedData(0), loadCompressedData(1),
                            loadCompressedData(2), overlays[requestSlots[playerStats[0]+2]],
                            true, 16, 2, 2);
                    SoundPlayer.setCamera(0, 0, 0);
                } else {
                    SoundPlayer.setViewAndTileSize(CommandListener.layerViewWidth, CommandListener.layerViewHeight, 32, 32);
                    SoundPlayer.loadLayer(0, loadCompressedData(0), loadCompressedData(1),
                            loadCompressedData(2), overlays[requestSlots[playerStats[0]]],
                            true, 16, 2, 2);
                    SoundPlayer.setCamera(0, 0, 0);
                }
            } break;
            case 48: {
                hippoNode = null;
                parseScript(loadCompressedData(spriteIds[playerStats[0]]));
            } break;
            case 50: {
                effectFlags = 0;
                screenWidth = configWidth;
                screenHeight = configHeight;
                // Only slots 9, 10, 12 and 14 are allocated, each when its Config switch is
                // on. Every other entry stays null.
                effectParams = new int[17][];
                if (Config.slot9Enabled) {
                    effectParams[9] = new int[3];
                    resetEffect(9);
                }
                if (Config.slot10Enabled) {
                    effectParams[10] = new int[6];
                    resetEffect(10);
                }
                if (Config.slot12Enabled) {
                    effectParams[12] = new int[2];
                    resetEffect(12);
                }
                if (Config.slot14Enabled) {
                    effectParams[14] = new int[1];
                    resetEffect(14);
                }
                if (allowAllFlags) {
                    backBufferImage = BackBuffer.create(screenWidth, screenHeight);
                    backBuffer = backBufferImage.getPainter();
                }
                flagLowBits = 0;
                showBackBuffer = true;
                FontSet.resetModeFlag();
                FontSet.refreshAll();
            } break;
            case 51: {
                resetLevel();
            } break;
            case 140: {
                // requestPending is false on entry, so pendingRequestTotal is counted only on the first call
                // of this step. Later calls only poll runSpriteRequests.
                if (!requestPending) {
                    requestPending = true;
                    pendingRequestTotal = countPendingSpriteLoads();
                }
                requestPending = runSpriteRequests();
            } break;
            case 141: {
                if (!requestPending) {
                    requestPending = true;
                    pendingRequestTotal = countSoundRequests();
                }
                requestPending = runSoundRequests();
            } break;
        }
        } catch (Exception e) {
        }
        // Steps 140 and 141 hold the cursor while requestPending is true, and heldStepCalls counts
        // those held calls. Any other step advances, and levelLoaded is set once every entry of
        // loadSteps has run.
        if (!levelLoaded) {
            if (requestPending) {
                heldStepCalls++;
            } else {
                loadStepIndex++;
                heldStepCalls = 0;
                if (loadStepIndex >= loadStepCount) {
                    levelLoaded = true;
                }
            }
        }
    }

    private static void switchStage(int screenId) {
        // Asking for the current screen does nothing. Otherwise the requested id goes into
        // pendingState and stateChangePending marks the switch. currentState is not updated here.
        if (screenId != currentState) {
            cameraX = 0;
            pendingState = screenId;
            stateChangePending = true;
        }
    }

    private static void setButtonFrames(int layer, int element, int frame, int pressedFrame) {
        cellData[layer][element][6] = (short) frame;
        cellData[layer][element][8] = (short) pressedFrame;
    }

    private static void setButtonEnabled(int layer, int element, boolean enabled) {
        if (enabled) {
            // Bit 4 is set for the disabled look (frame 13), which also blocks presses, and
            // cleared to enable the button.
            cellFlags[layer][element] = (short) (cellFlags[layer][element] & ~4);
        } else {
            cellFlags[layer][element] = (short) (cellFlags[layer][element] | 4);
        }
    }

    private static void drawPanel(int panel, boolean unused) {
        if (!panelActive[panel])
            return;
        final int layer = panelLayers[panel];
        // Events 2 and 3 bracket the sprite update, so handlers see the state before and after it.
        handleEvent(layer, 2, 0);
        drawLayer(layer, panelOffsets[panel][0], panelOffsets[panel][1]);
        handleEvent(layer, 3, 0);
    }

    static final void drawLine(Painter g, int x0, int y0, int x1, int y1) {
        g.drawLine(x0, y0, x1, y1);
    }


    private static int keyCode;
    private static int lastKeyCode;
    private static int objectIndex;
    private static boolean needsRedraw;
    private static int subState;
    public static int[] cellScores;
    private static int pointerX;
    private static int pointerY;
    public static boolean[] spriteInUse;
    private static boolean musicEnabled;
    static int levelTimer;
    private static int posX;
    private static int posY;
    private static int requestedScreen = -1;
    // Fixed-point 1.0 used by the angle lookup
    private static int fixedOne = 1 << Config.fixedShift;
    /**
     * These turns scale with fullCircle. If fullCircle were 256, a quarter turn would be 64 and a
     * half turn 128.
     */
    private static int halfTurn = cGame.fullCircle * 180 / 360;
    private static int threeQuarterTurn = cGame.fullCircle * 270 / 360;
    private static int fullTurn = cGame.fullCircle * 360 / 360;
    public static int[] rectBuffer;
    private static int releasedLayer;
    private static int pressedLayer;
    private static int panelCount;
    private static Sprite cursorSprite;
    private static int energyPerSecond;
    private static int energyTimer;
    private static int timeGoalIndex;
    private static int[] tipTextIds;
    private static int[] tipFrames;
    private static int[] tipSprites;

    // Passes the pointer to the active layers, topmost first; returns true once one consumed it.
    private static boolean processTouch() {
        boolean handled = false;
        for (int panel = 0; panel < panelCount; panel++) {
            if (!handled) {
                int layer = panelLayers[panel];
                if (panelActive[panel] && !isLayerBlocked(panel)) {
                    int offsetX = panelOffsets[panel][0];
                    int offsetY = panelOffsets[panel][1];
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
                                        if (testFlag(cellFlags[layer][cell], 4)) {
                                            pressed = false;
                                        } else if (cellData[layer][cell][10] == 0) {
                                            pressed = false;
                                        } else {
                                            boolean pressedLook = testFlag(cellFlags[layer][cell], 1);
                                            boolean focused = testFlag(cellFlags[layer][cell], 2);
                                            boolean disabled = testFlag(cellFlags[layer][cell], 4);
                                            short[] values = cellData[layer][cell];
                                            short spriteId = values[5];
                                            Sprite sprite = sprites[spriteId];
                                            if (sprite != null) {
                                                sprite.getFrameRect(rectBuffer, disabled ? values[13] != -1 ? values[13] : values[6]
                                                        : focused && values[12] != -1 ? values[12]
                                                        : pressedLook ? values[8] : values[6], values[2] + offsetX, values[3] + offsetY, 0);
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
                    handleEvent(layer, 4, result);
                    if (result >= 0 || result == -3) {
                        handled = true;
                    }
                }
            }
            // A modal layer hides everything below it
            if ((panelFlags[panel] & 2) != 0) {
                break;
            }
        }
        return handled;
    }

    private static int getAnimation(int layer, int element) {
        // This clears the 0x400 and 0x200 marker bits that loadLayer ORs into slot 7 for frames
        // -3 and -2. An animation of -1 is passed through unchanged.
        short animation = cellData[layer][element][7];
        return animation == -1 ? -1 : animation & ~0x600;
    }

    private static InputStream openResource(String name) {
        InputStream stream = null;
        // Mode 3 serves the cached block from bytesRead, and mode 1 opens a stream. Any other
        // mode returns null.
        if (phase == 3) {
            stream = new ByteArrayInputStream(archiveBuffer, bytesRead, archiveBuffer.length - bytesRead);
        } else if (phase == 1) {
            stream = openStream(name);
        }
        return stream;
    }

    private static void saveSystemData() {
        if (systemData == null) {
            systemData = new byte[538];
        }
        // The first byte is a fixed value written on every save. Bytes 5 and 7 are never written
        // here.
        systemData[0] = 13;
        systemData[1] = (byte) fontId;
        systemData[2] = (byte) (controlToggles[0] ? 1 : 0);
        systemData[3] = (byte) (controlToggles[1] ? 1 : 0);
        systemData[4] = (byte) SoundPlayer.volume;
        systemData[6] = (byte) (musicEnabled ? 1 : 0);
        writeInt(playerStats[2], systemData, 8);
        systemData[32] = (byte) playerStats[18];
        systemData[33] = (byte) playerStats[19];
        systemData[34] = (byte) playerStats[27];
        systemData[35] = (byte) playerStats[7];
        // Five ints fill offsets 12 to 31, just before the single bytes at 32 to 35.
        for (int i = 0; i < 5; i++) {
            writeInt(playerStats[i + 20], systemData, (i << 2) + 12);
        }
        // Sixteen ints fill offsets 38 to 101, which ends right where the four bytes at 102 start.
        for (int i = 0; i < 16; i++) {
            writeInt(playerStats[i + 28], systemData, (i << 2) + 38);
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
            writeInt(itemRecords[i][0], systemData, i * 9 + 106);
            writeInt(itemRecords[i][1], systemData, i * 9 + 106 + 4);
            systemData[i * 9 + 106 + 4 + 4] = (byte) itemRecords[i][2];
            // Only the low three bits of each record's flag byte are counted. They are tallied per
            // group of 12 records into stats 13 to 16, and in total into stat 17.
            for (int bit = 0; bit < 3; bit++) {
                if ((itemRecords[i][2] & 1 << bit) != 0) {
                    playerStats[i / 12 + 13]++;
                    playerStats[17]++;
                }
            }
        }
        systemData[36] = (byte) playerStats[8];
        systemData[37] = (byte) playerStats[26];
        for (int i = 0; i < 4; i++) {
            systemData[i + 102] = (byte) playerStats[i + 9];
        }
        byte[] data = systemData;
        byte[] bytes;
        if (!"".equals("") && "" != null) {
            bytes = "".getBytes();
        } else {
            bytes = null;
        }
        if (Config.recordSize > 0) {
            // Split the data over several records of at most recordSize bytes
            int remaining = data.length;
            int offset = 0;
            int part = 0;
            while (remaining > 0) {
                // Records are named CH_SYSTEM0, CH_SYSTEM1 and so on. With recordSize 200, the 538
                // bytes go out as 200, 200 and 138 bytes. Reading back must use the same
                // recordSize and naming.
                writeRecord(new StringBuffer().append("CH_SYSTEM").append(part).toString(), data, offset,
                        Config.recordSize < remaining ? Config.recordSize : remaining, bytes);
                offset += Config.recordSize;
                remaining -= Config.recordSize;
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
            switch (currentState) {
                case 1: {
                    if (msg == 0) {
                        charset = "UTF-8";

                        overlays = new Sprite[7];

                        // These arrays share one size. Sprite ids in layer data index them
                        // directly, so ids must stay below 38.
                        sprites = new Sprite[38];
                        spriteInUse = new boolean[38];
                        blockFlags = new int[38];
                        cellScores = new int[38];
                        spriteFlags = new byte[38];
                        spritePalettes = new short[38];

                        soundFlags = new byte[43];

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
                        openPack(prefixResourcePath("/7"));

                        sprites[0] = buildSpriteSimple(0, 1, true, true);

                        releaseAll();

                        needsRedraw = true; // force first paint

                        loadSteps = bootLoadSteps;
                        resetLoader();
                    }

                    if (msg == 1) {
                        processLoadRequest();
                        if (stateTime > 2000) leaveLoadingStage();
                    }
                    // Painting happens only when a redraw is flagged, so a static splash is not
                    // repainted every frame.
                    if (msg == 2 && (needsRedraw || needsClear)) {
                        graphics.setColor(0xFF000000);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);

                        // Splash centered on screen
                        sprites[0].paintFrame(graphics, 0, screenWidth >> 1, screenHeight >> 1, 0, 0, 0);
                        needsRedraw = false;
                    }
                    // The splash sprite is dropped on exit.
                    if (msg == 3) {
                        sprites[0] = null;
                    }
                } break;
                case 3: {
                    if (msg == 0) {
                        scratchValue = 1;
                        resetPanels();
                        resetPanels();

                        resetLayer(1);
                    }

                    // Key processing
                    if (msg == 1) {
                        int keyIndex = -1;
                        if (Config.useKeyArray) {
                            // The key with the highest index wins. keyCount 25 keeps every bit
                            // inside an int mask.
                            for (int idx = keyCount; --idx >= 0;) {
                                if (keyHistory[idx] < 0)
                                { keyIndex = idx; break; }
                            }
                        } else if (frameReleasedKeys != 0) {
                            for (int idx = keyCount; --idx >= 0;) {
                                if ((frameReleasedKeys & (1 << idx)) != 0)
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
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);

                        graphics.setColor(0x000000);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        drawLayer(1, 0, 0);
                    }
                } break;
                case 4: {
                    if (msg == 0) {
                        resetLoader();
                        if (Config.debugMode) requestedScreen = 1;

                        setTextVisible(3, 4, false);
                        switch (activeCharacter) {
                            case -1: {
                                // Picks above 6 use the second tip sprite. Characters 0 to 2 use
                                // the fixed tip texts 13 to 15 instead.
                                int pick = randomRange(0, 13);
                                setElementText(3, 6, getString(tipTextIds[pick]));
                                setElementSprite(3, 5, (pick > 6) ? tipSprites[1] : tipSprites[0], -1, tipFrames[pick]);
                                setEffectFlag(3, 5, true);
                            }
                            break;
                            case 0: {
                                setElementText(3, 6, getString(tipTextIds[13]));
                                setEffectFlag(3, 5, false);
                            } break;
                            case 1: {
                                setElementText(3, 6, getString(tipTextIds[14]));
                                setEffectFlag(3, 5, false);
                            } break;
                            case 2: {
                                setElementText(3, 6, getString(tipTextIds[15]));
                                setEffectFlag(3, 5, false);
                            } break;
                        }
                    }

                    if (msg == 3) {
                        if (Config.debugMode) requestedScreen = -1;
                        loadSteps = null;
                    }

                    if (msg == 1) {
                        updateAnimations(3);
                        if (levelLoaded && isPlaying) {
                            if (queuedStage == 6) {
                                leaveLoadingStage();
                            } else {
                                boolean flash = updateBlink();
                                if (flash) {
                                    setTextVisible(3, 4, true);
                                } else {
                                    setTextVisible(3, 4, false);
                                }

                                if (hasInput(4))
                                {
                                    leaveLoadingStage();
                                }
                            }
                        } else processLoadRequest();
                    }

                    if (msg == 2) {
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        drawLayer(3, 0, 0);
                    }
                } break;
                case 5: {
                    if (msg == 0) {
                        resetPanels();

                        playSoundEffect(0, 7, true);

                        resetLoader();
                    }

                    if (msg == 1) {
                        if (hasInput(4))
                            switchStage(6);
                    }

                    if (msg == 2) {
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);
                        graphics.setColor(0x000000);
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);

                        drawSpriteFrame(graphics, 0, 0, 0, 0);

                        if (updateBlink())
                            drawTextElement(cellTexts[0][1], 0, 1, 0, 0);
                    }

                    if (msg == 4) {
                        playSoundEffect(0, 7, true);
                    }
                } break;
                case 6: {
                    if (msg == 0) {
                        resetPanels();

                        showPanel(16, true, true);
                    }

                    if (msg == 1) {
                        processTouch();
                        updatePanels();
                    }

                    if (msg == 2) {
                        fillRect(graphics, 0, 0, screenWidth, screenHeight);

                        int count = panelCount - 1;

                        // Draw from the topmost opaque panel downwards
                        for (int i = 0; i < panelCount; i++) {
                            if (panelActive[i] && isOpaquePanel(i)) {
                                count = i;
                                break;
                            }
                        }

                        while (count >= 0) {
                            drawPanel(count--, false);
                        }
                    }

                    if (msg == 4) {
                        playSoundEffect(0, 7, true);

                    }
                } break;
                case 13: {
                    if (msg == 0) {
                        loadSteps = null;

                        closeAllPanels(false);
                        inTransition = false;

                        loadProgress();

                        // Energy (stat 1) starts full, from fullEnergy indexed by the column.
                        playerStats[1] = fullEnergy[playerStats[0]];
                        playerStats[4] = 0;
                        playerStats[5] = 0;
                        playerStats[6] = 0;
                        playerStats[3] = 0;
                        playerStats[25] = 0;

                        switch (activeCharacter) {
                            case 1:
                                // 120000 ms is a two-minute countdown. Other characters start at 0
                                // and count up.
                                levelClock = 120000;
                                levelTimer = 0;
                                FontSet.respawnTimers[1] = FontSet.respawnDelays[1];
                                FontSet.respawnTimers[11] = FontSet.respawnDelays[11];
                                break;
                            default:
                                // Difficulty 8 falls through to the count-up setup below.
                                if (activeCharacter == -1 && difficulty != 8) {
                                    levelClock = 120000;
                                    levelTimer = 0;

                                    switch (difficulty) {
                                        case 3:
                                            FontSet.respawnTimers[11] = 2000;
                                            break;
                                        case 4:
                                            FontSet.respawnTimers[1] = 10000;
                                            break;
                                        default:
                                            FontSet.respawnTimers[11] = 5000;
                                            FontSet.respawnTimers[1] = FontSet.respawnDelays[1];
                                            break;
                                    }
                                    break;
                                }
                                levelClock = 0;
                                levelTimer = 0;
                                FontSet.respawnTimers[1] = FontSet.respawnDelays[1];
                                FontSet.respawnTimers[11] = FontSet.respawnDelays[11];
                                break;
                        }

                        // Anchors are reset only when activeCharacter is not -1.
                        if (activeCharacter != -1) {
                            outroPlaying = false;
                            for (int i = 0; i < 4; i++) {
                                anchors[i] = -1;
                            }
                        }

                        playWorldMusic(playerStats[0]);
                    }

                    if (msg == 6) {
                        resetPanels();
                        showPanel(11, true, true);
                    }

                    // Update
                    if (msg == 1) {
                        if (outroPlaying) {
                            outroStep++;

                            switch (outroPhase) {
                                case 0:
                                    // Phases 0 and 1 each last four updates before the next phase
                                    // starts.
                                    if (outroStep == 4) {
                                        outroPhase = 1;
                                        outroStep = 0;
                                    }
                                    break;
                                case 1:
                                    if (outroStep == 4) {
                                        outroPhase = 2;
                                        outroStep = 0;
                                        fadeAlpha = 255;
                                    }
                                    break;
                                case 2:
                                    // Falling from 255 in steps of 20 reaches 0 after 13 updates,
                                    // where it is clamped.
                                    fadeAlpha-=20;
                                    if (fadeAlpha <= 0) {
                                        fadeAlpha = 0;

                                        outroStep = 0;
                                        outroPlaying = false;
                                        if (activeCharacter == -1) {
                                            // Every sixth level gets panel 8 instead of 6. For
                                            // example, column 0 with currentLevel 5 gives 6 % 6
                                            // == 0.
                                            showPanel(((playerStats[0] * 12 + currentLevel + 1) % 6) == 0 ? 8 : 6, true, true);
                                        } else {
                                            showPanel(7, true, true);
                                        }

                                        // The offsets are split into 12 equal integer steps. Any
                                        // remainder is dropped.
                                        stepX = (anchors[1] - bannerX[resolutionIndex]) / 12;
                                        stepY = (anchors[2] - (panelActive[7] ? slideYs[resolutionIndex] : bannerY[resolutionIndex])) / 12;
                                    }
                                    setCellValue(2, 27, 7, fadeAlpha);
                                    break;
                            }
                        } else {
                            processTouch();

                            if (!inTransition) {
                            if (activeCharacter != 1 && activeCharacter != 2) {
                                energyTimer += frameDelta;
                                // The counter restarts at 0 rather than carrying the excess, so up
                                // to one frame of time is lost per second.
                                if (energyTimer >= 1000) {
                                    energyTimer = 0;
                                    consumeCounter(1, energyPerSecond);
                                }
                            }

                            if (hasTimeGoal && clockRunning) {
                                // The limit is in seconds and levelClock is in milliseconds. A
                                // limit of 90 caps it at 90000.
                                if (levelClock < goalRemaining[timeGoalIndex] * 1000) {
                                    levelClock += frameDelta;

                                    // The value is clamped to the limit, so the hit fires only on
                                    // the frame that reaches it.
                                    if (levelClock >= goalRemaining[timeGoalIndex] * 1000) {
                                        levelClock = goalRemaining[timeGoalIndex] * 1000;

                                        if (bannerAutoClose) {
                                            showGoalsBanner(true, false);
                                        }

                                        reportGoalEvent(14);
                                    }
                                }
                            }

                            if (activeCharacter == 1 && clockRunning) {
                                levelClock -= frameDelta;
                                if (levelClock <= 0) {
                                    levelClock = 0;

                                    startOutro(hippoNode.sprite.getFrameIndex(), hippoNode.posX, hippoNode.posY, hippoNode.sprite.flags);
                                }
                            }

                            if (activeCharacter == -1 && difficulty != 8 && clockRunning) {
                                levelClock -= frameDelta;
                                if (levelClock <= 0) {
                                    levelClock = 0;

                                    switch (difficulty) {
                                        case 3:
                                            inTransition = true;
                                            showPanel(3, true, true);
                                            break;
                                        default:
                                            startOutro(hippoNode.sprite.getFrameIndex(), hippoNode.posX, hippoNode.posY, hippoNode.sprite.flags);
                                            break;
                                    }
                                }
                            }

                            if (introPanelPending) {
                                introPanelDelay += frameDelta;
                                // The panel opens only after more than 100 ms of accumulated frame
                                // time.
                                if (introPanelDelay > 100) {
                                    showPanel(activeCharacter == 1 ? 10 : 9, true, true);
                                    introPanelPending = false;
                                }
                            }

                            FontSet.updateAll();
                            if (activeCharacter == -1) {
                                FontSet.updateRespawns();
                            } else {
                                FontSet.spawnWaves();
                            }

                            FontSet.tickModeTimer();
                            FontSet.buildActiveList();

                            // Floating messages: wait out the delay, then move
                            for (int i = 0; i < 30; i++) {
                                if (messageSlots[i][0] > 0) {
                                    // A message stays still until its delay in slot 1 runs out,
                                    // and only then ages and moves.
                                    if (messageSlots[i][1] > 0) {
                                        messageSlots[i][1] -= frameDelta;
                                    } else {
                                        messageSlots[i][0] -= frameDelta;
                                        // Speeds are per second and frameDelta is in ms. Speed 120
                                        // over 50 ms moves 6. Integer division drops the remainder
                                        // each frame.
                                        messageSlots[i][2] += (messageSlots[i][4] * frameDelta) / 1000;
                                        messageSlots[i][3] += (messageSlots[i][5] * frameDelta) / 1000;
                                    }
                                }
                            }
                            }
                            updatePanels();
                        }
                    }

                    // exit
                    if (msg == 3) {
                        resetTouchState();
                    }

                    // Render
                    if (msg == 2) {
                        if (!outroPlaying) {
                        // If no open panel is opaque, messages are drawn first and then every
                        // panel. Otherwise drawing starts at the first opaque one.
                        int last = panelCount - 1;
                        int count = 0;
                        boolean found;

                        while (true) {
                            if (count >= panelCount) {
                                count = last;
                                found = false;
                                break;
                            }
                            if (panelActive[count] && isOpaquePanel(count)) {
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
                            drawPanel(count, false);
                        }
                        } else {
                            fillRect(graphics, 0, 0, screenWidth, screenHeight);
                            switch (outroPhase) {
                                case 0:
                                    drawMessages();
                                    enableEffect(14, false);

                                    effectParams[14][0] = 0xBFFFFFFF;
                                    hippoNode.sprite.draw();

                                    disableEffect(14, false);
                                    break;
                                case 1:
                                    graphics.setColor(0xFFFFFF);
                                    fillRect(graphics, 0, 0, screenWidth, screenHeight);
                                    paintResultHippo();
                                    break;
                                case 2:
                                    drawMessages();
                                    drawElement(2, 27, 0, 0, true);
                                    break;
                            }
                        }
                    }

                    if (msg == 4) {
                        if (dialogOpen) {
                            dialogOpen = false;
                        } else {
                            // The first back event only closes an open dialog. A later one opens
                            // panel 1 unless it is already active.
                            if (!panelActive[1]) {
                                showPanel(1, true, true);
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

    private static void setTextVisible(int layer, int element, boolean visible) {
        // The entry must hold at least 19 shorts.
        cellData[layer][element][18] = (short) (visible ? 1 : 0);
    }

    // A touch area of the layer took the pointer; processTouch reports its release later.
    private static void pressLayer(int layer) {
        pressedLayer = layer;
    }

    // A button changed its pressed look: paint again.
    private static void markDirty() {
        needsRedraw = true;
    }

    // Leaves the splash or loading stage for the queued stage in queuedStage once loading is
    // done.
    private static void leaveLoadingStage() {
        if (levelLoaded) {
            switchStage(queuedStage);
        }
    }

    final static void disableEffect(int id, boolean unused) {
        // Java masks the shift count to five bits, so an id of 32 or more clears bit id - 32.
        effectFlags = effectFlags & ~(1 << id);

        // The low-bit copy mirrors only ids 0 to 4.
        if ((1 << id & 0x1F) != 0)
            flagLowBits = flagLowBits & ~(1 << id);
    }

    private static boolean isModeUnlocked() {
        // Each character owns one bit of stat 27. The save keeps only its low byte, so only bits 0
        // to 7 persist.
        return (playerStats[27] & (1 << activeCharacter)) != 0;
    }

    // Angle of the vector (dx, dy) in table units (fullCircle to a turn), by quadrant
    static int angleOf(int dx, int dy) {
        // The slope dy/dx is scaled by fixedOne and mapped within each quadrant. Exact axes and
        // the zero vector return fixed angles, so dx is never zero in a division. A large dy times
        // fixedOne can overflow int.
        return dx > 0 ? dy > 0 ? angleInRange(0, quarterTurn, fixedOne * dy / dx) : dy == 0 ? 0 : angleInRange(threeQuarterTurn, fullTurn, fixedOne * dy / dx)
                : dx == 0 ? dy > 0 ? quarterTurn : dy == 0 ? 0 : threeQuarterTurn
                : dy > 0 ? angleInRange(quarterTurn, halfTurn, fixedOne * dy / dx) : dy == 0 ? halfTurn : angleInRange(halfTurn, threeQuarterTurn, fixedOne * dy / dx);
    }

    private static void loadLayer(int layer) {
        byte[] data = loadCompressedData(layer);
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
        cellTexts[layer] = new String[count];
        int pos = 0;
        for (int entry = 0; entry < count; entry++) {
            // The size includes the four header shorts, so this loop reads exactly the bytes the
            // counting loop skipped. For example, length 10 gives 15 shorts, which is 30 bytes.
            int size = readShort(data, pos + 8) + 5;
            sourceBase[layer][entry] = new short[size];
            cellData[layer][entry] = new short[size];
            cellTexts[layer][entry] = null;
            short[] values = sourceBase[layer][entry];
            for (int v = 0; v < size; v++) {
                values[v] = readShort(data, pos);
                pos += 2;
            }
            // Type 101 keeps its frame in slot 8, and type 106 keeps its two frames in slots 7 and
            // 9.
            if (values[0] == 101) {
                int animation = values[7];
                // Only non-negative animations are tagged. Slot 6 is then zeroed, so the -3 or -2
                // marker now lives only in the high bits of slot 7.
                if (animation >= 0) {
                    switch (values[6]) {
                        case -3:
                            animation |= 0x400;
                            break;
                        case -2:
                            animation |= 0x200;
                            break;
                        default:
                            break;
                    }
                    values[6] = 0;
                    values[7] = (short) animation;
                }
                short spriteId = values[5];
                short frame = values[8];
                if (spriteId > -1) {
                    spriteInUse[spriteId] = true;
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
                    spriteInUse[spriteId] = true;
                    if (frame > -1) {
                        blockFlags[spriteId] = 1 << frame | blockFlags[spriteId];
                    }
                    if (pressedFrame > -1) {
                        blockFlags[spriteId] = 1 << pressedFrame | blockFlags[spriteId];
                    }
                }
            }
        }
        resetLayer(layer);
    }

    private static int auxCounter;
    private static int auxValue;
    private static int defaultPage;
    private static int touchMoved;
    private static byte[] systemData;
    static int auxState;
    static boolean auxFlag;
    private static byte[][] dataChunks;
    private static int heldButton;
    private static int heldButtonTime;
    private static int selectedPage;
    private static int defaultItem;
    private static long rangeSize;
    private static int[] cosineTable;
    public static int stateCode;
    static int auxIndex;
    static int auxCount;
    static int auxTimer;
    static int auxResult;
    public static Painter screenGraphics = null;
    static int[][] valueTable = null;
    private static int[] optionDefaults;
    private static int animationTimeScale = 1;
    private static int[] titleLineSpacing;
    private static int[] menuLineSpacing;
    private static int[] textLineSpacing;
    private static Sprite previousFont;
    static int auxPage;
    static boolean auxRedraw;
    private static boolean auxReady;
    private static boolean auxStarted;

    /**
     * Channel 0 is gated by controlToggles[0] and channel 1 by controlToggles[1]. Other channel
     * values play nothing. Looped sounds pass a loop count of 0.
     */
    private static void playSoundEffect(int channel, int soundId, boolean looped) {
        if ((channel != 0 || controlToggles[0]) && (channel != 1 || controlToggles[1])) {
            try {
                if (channel == 1) {
                    // effects take the first free channel after the music channel
                    for (int slot = 1; slot < Config.channelCount; slot++) {
                        if (!SoundPlayer.isChannelPlaying(slot)) {
                            SoundPlayer.play(slot, soundId, looped ? 0 : 1, 100, 0);
                            return;
                        }
                    }
                    // Every effect slot is busy, so the effect is dropped.
                    return;
                }
                if (channel == 0) {
                    SoundPlayer.play(channel, soundId, looped ? 0 : 1, 100, 0);
                }
            } catch (Exception e) {}
        }
    }

    // One-shot sound effect on the effects channel, for FontSet's game objects.
    static void playSound(int soundId) {
        playSoundEffect(1, soundId, false);
    }

    /**
     * Walks the same tree path as decodeBitTree but builds the result least significant bit first.
     * Example: bits 1,1,0 give 1 | 2 = 3.
     */
    private static int decodeReverseBitTree(int base, int bitCount) {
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
        for (int obj = sourceBase[layer].length - 1; obj >= 0; obj--) {
            // Field 4 counts extra fields after the five header fields, so only 5 + field 4 values
            // are restored.
            for (int field = sourceBase[layer][obj][4] + 5 - 1; field >= 0; field--) {
                cellData[layer][obj][field] = sourceBase[layer][obj][field];
            }
            cellFlags[layer][obj] = 0;
            // Type 102 takes its text id from field 17 and type 106 from field 11. -1 means no
            // text.
            if (cellData[layer][obj][0] == 102 && cellData[layer][obj][17] != -1) {
                cellTexts[layer][obj] = getString(cellData[layer][obj][17]);
            } else if (cellData[layer][obj][0] == 106 && cellData[layer][obj][11] != -1) {
                cellTexts[layer][obj] = getString(cellData[layer][obj][11]);
            } else {
                cellTexts[layer][obj] = null;
            }
        }
    }

    /**
     * Draws only where the rectangle meets the current clip, then restores the saved clip. left is
     * advanced by the loop, so the saved values are needed.
     */
    public static void fillCachedColor(Painter graphics, int x, int y, int width, int height) {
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
                drawRGB(graphics, colorPixels[colorCacheIndex], 0, areaWidth, left, top, areaWidth, areaHeight, true, true, 0, -1, true);
            } else {
                int right = areaWidth + left;
                int bottom = areaHeight + top;
                for (; left < right; left = Config.tileSize + left) {
                    for (int tileY = top; tileY < bottom; tileY = Config.tileSize + tileY) {
                        if (Config.useTileImages) {
                            drawImage(graphics, colorImages[colorCacheIndex], left, tileY, 20, true);
                        } else {
                            drawRGB(graphics, colorPixels[colorCacheIndex], 0, Config.tileSize, left, tileY, Config.tileSize, Config.tileSize, true, true, 0, -1, true);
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
            resolutionIndex = 0;
        } else if (size < 800 && size >= 480) {
            resolutionIndex = 2;
        } else {
            resolutionIndex = 1;
        }
        switch (resolutionIndex) {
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
    public static int scaleByShift(int value) {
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
        if (controlToggles[0]) {
            SoundPlayer.stop(0);
        }
    }

    private static int readUnsignedShortLE() {
        // Java evaluates left to right, so the first byte read is the low byte. Example: 0x34,
        // 0x12 give 0x1234.
        return readNextByte() & 0xff | (readNextByte() & 0xff) << 8;
    }

    /**
     * Lengths come in three bands. A first bit of 0 gives 0..7 from a 3-bit tree per posState.
     * Then a second bit of 0 gives 8..15. Otherwise an 8-bit tree gives 16..271. posState is
     * shifted by 3 because each 3-bit tree occupies 8 probability slots.
     */
    private static int decodeMatchLength(int base, int posState) {
        return decodeBit(base) == 0 ? decodeBitTree(base + 2 + (posState << 3), 3) : decodeBit(base + 1) == 0 ? decodeBitTree(base + 130 + (posState << 3), 3) + 8 : decodeBitTree(base + 258, 8) + 16;
    }

    /**
     * Flag bit 1 asks for a load, 2 for an unload and 4 marks a request that is still pending.
     * Returns true after an unload or while bit 4 is set.
     */
    private static boolean executeSpriteRequest(int id) {
        if ((spriteFlags[id] & 1) != 0) {
            if (sprites[id] == null) {
                boolean buildPalettes = (spriteFlags[id] & 8) != 0;
                boolean palettesReady = (spriteFlags[id] & 0x10) != 0;
                boolean alternate = (spriteFlags[id] & 0x20) != 0;
                sprites[id] = buildSprite(id, spritePalettes[id], 0, 0, buildPalettes, palettesReady, alternate);
                // Clears only the request bits and keeps the build-palettes, palettes-ready and
                // alternate flags.
                spriteFlags[id] &= ~7;
                return false;
            }
            // Already loaded (an unload, such as step 23's, was asked for and then this load):
            // the request is done. Its palettes are built when first drawn.
            spriteFlags[id] &= ~7;
        } else {
            if ((spriteFlags[id] & 2) != 0) {
                // All 16 palette bits set means the whole sprite goes. Otherwise only the
                // requested palettes that are also in the mask are dropped.
                if ((spritePalettes[id] & 0xffff) == 65535) {
                    sprites[id].release();
                    sprites[id] = null;
                    spriteFlags[id] = 0;
                } else {
                    int mask = getSpritePalette(id);
                    for (int palette = 0; palette < 16; palette++) {
                        if ((spritePalettes[id] & mask & 1 << palette) != 0) {
                            sprites[id].releasePalette(palette);
                        }
                    }
                    spriteFlags[id] &= ~2;
                }
                spritePalettes[id] = 0;
                return true;
            }
            if ((spriteFlags[id] & 4) != 0) {
                return true;
            }
        }
        return false;
    }

    private static void drawMessages() {
        int width = cGame.screenWidth;
        int height = screenHeight;
        setClip(cGame.screenGraphics, 0, 0, width, height);
        Renderer.reset();
        Painter graphics = cGame.screenGraphics;
        FontSet.drawAll();  // the level under its floating messages
        for (int popup = 0; popup < 30; popup++) {
            // Field 0 > 0 marks a live popup and field 1 <= 0 a finished delay. Positions are
            // fixed-point world coordinates offset by object 0.
            if (messageSlots[popup][0] > 0 && messageSlots[popup][1] <= 0) {
                int worldX = roundFixed(messageSlots[popup][2]);
                int worldY = roundFixed(messageSlots[popup][3]);
                int screenX = worldX - SoundPlayer.layerData[0][13];
                int screenY = worldY - SoundPlayer.layerOffsetY(0);
                // A 200x50 box centred on the point.
                drawText(graphics, messageText[popup], screenX - 100, screenY - 25, 200, 50, 1, 1, messageSlots[popup][6], messageSlots[popup][7], 0, true);
            }
        }
    }

    /**
     * Only type 101 objects animate. Fields: 5 sprite, 6 frame, 7 animation, 9 finished flag, 12
     * elapsed time.
     */
    private static void updateAnimations(int layer) {
        for (int obj = 0; obj < cellData[layer].length; obj++) {
            short[] data = cellData[layer][obj];
            if (data[0] == 101 && isActive(layer, obj)) {
                short animId = data[7];
                short frame = data[6];
                if (animId >= 0) {
                    short spriteId = data[5];
                    Sprite sprite = sprites[spriteId];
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
        if (scriptState[layer] != frameCount) {
            scriptState[layer] = frameCount;
        }
    }

    private static void resetTouchState() {
        touchPhase = 0;
        pressX = -1;
        pressY = -1;
        moveX = -1;
        moveY = -1;
        releaseX = -1;
        releaseY = -1;
        touchMoved = 0;
        scrollOffset = 0;
        deltaX = 0;
        deltaY = 0;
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
            (currentFont = bigFont).setPalette(0);
            currentFont.lineSpacing = titleLineSpacing[resolutionIndex];
        } else if (style == 2) {
            previousFont = currentFont;
            (currentFont = midFont).setPalette(3);
            currentFont.lineSpacing = menuLineSpacing[resolutionIndex];
        } else if (style == 3) {
            previousFont = currentFont;
            (currentFont = font3).setPalette(0);
            currentFont.lineSpacing = textLineSpacing[resolutionIndex];
        } else if (style == 4) {
            previousFont = currentFont;
            (currentFont = font4).setPalette(0);
            currentFont.lineSpacing = textLineSpacing[resolutionIndex];
        } else if (style == 5) {
            previousFont = currentFont;
            (currentFont = font5).setPalette(0);
            currentFont.lineSpacing = textLineSpacing[resolutionIndex];
        } else {
            previousFont = currentFont;
            (currentFont = smallFont).lineSpacing = textLineSpacing[resolutionIndex];
        }
    }

    public static int scaleRounded(int value) {
        return roundFixed(value);
    }

    /**
     * Unlike resetTouchState, keeps the recorded positions and the selection.
     */
    static void resetState() {
        touchPhase = 0;
        deltaX = 0;
        deltaY = 0;
    }

    // Phase of pointer 0: 0 idle, 1 pressed, 2 released, 3 dragged, 4 held.
    static int getPhase() {
        return touchPhase;
    }

    private static boolean isActive(int layer, int obj) {
        return cellData[layer][obj][10] != 0;
    }

    private static int nextSoundRequest(int start) {
        // Scans entries up to 42. Returns -1 when none is marked.
        for (; start < 43; start++) {
            if (soundFlags[start] != 0) {
                return start;
            }
        }
        return -1;
    }

    /**
     * The arrays are created once and reused. Only scroll columns 0 and 1 are cleared.
     */
    private static void resetPanels() {
        if (panelActive == null) {
            panelActive = new boolean[panelCount];
        }
        if (panelFlags == null) {
            panelFlags = new int[panelCount];
        }
        if (panelStates == null) {
            panelStates = new int[panelCount];
        }
        if (panelOffsets == null) {
            panelOffsets = new int[panelCount][3];
        }
        for (int panel = 0; panel < panelCount; panel++) {
            panelActive[panel] = false;
            panelFlags[panel] = 0;
            panelStates[panel] = 0;
            panelOffsets[panel][0] = 0;
            panelOffsets[panel][1] = 0;
        }
        closeAllPanels(false);
    }

    private static void restartAnimation(int layer, int obj) {
        if (cellData[layer][obj][7] >= 0) {
            // Frame values -3 and -2 turn the animation into play-once before the frame resets to
            // 0.
            switch (cellData[layer][obj][6]) {
                case -3:
                    cellData[layer][obj][7] |= 0x400;
                    break;
                case -2:
                    cellData[layer][obj][7] |= 0x200;
                    break;
                default:
                    break;
            }
            cellData[layer][obj][6] = 0;
        }
        cellData[layer][obj][12] = 0;
        cellData[layer][obj][9] = 0;
    }

    /**
     * Example: 300 per second with frameDelta 40 gives 12. Small rates truncate to 0.
     */
    private static int scaleByFrameTime(int perSecond) {
        return frameDelta * perSecond / 1000;
    }

    private static void updatePanels() {
        for (int panel = 0; panel < panelCount; panel++) {
            if (panelActive[panel] && !isLayerBlocked(panel)) {
                handleEvent(panelLayers[panel], 1, 0);
            }
        }
    }

    private static boolean isComboTextVisible(int unused, int unused2) {
        return cellData[2][15][18] != 0;
    }

    // Returns the time left of a three-hour wait as hours * 100 + minutes.
    private static int getRemainingTime(int slot) {
        Calendar now = Calendar.getInstance();
        int year = now.get(1);
        int month = now.get(2) + 1;
        int day = now.get(5);
        int hour = now.get(11);
        int minute = now.get(12);
        int remaining;
        // A year later than the stamp's means the wait is over.
        if (year > playerStats[slot + 28] / 10000) {
            remaining = 0;
        } else if (year == playerStats[slot + 28] / 10000) {
            if (month > playerStats[slot + 28] % 10000 / 100) {
                remaining = 0;
            } else if (month == playerStats[slot + 28] % 10000 / 100) {
                // Within the same month, minutes are counted from day, hour and minute only.
                // Example: stamp 14:30 and now 15:10 on the same day differ by 40 minutes, leaving
                // 140, returned as 220.
                int nowMinutes = minute + (day * 24 * 60 + hour * 60);
                int stampMinutes = playerStats[slot + 28] % 100 * 24 * 60 + playerStats[slot + 36] / 100 * 60 + playerStats[slot + 36] % 100;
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
                int stampMinutes = playerStats[slot + 28] % 10000 / 100 * 30 * 24 * 60 + playerStats[slot + 28] % 100 * 24 * 60 + playerStats[slot + 36] / 100 * 60
                        + playerStats[slot + 36] % 100;
                int nowMinutes = minute + (month * 30 * 24 * 60 + day * 24 * 60 + hour * 60);
                int hours = (stampMinutes + 180 - nowMinutes) / 60 * 100;
                remaining = (stampMinutes + 180 - nowMinutes) % 60 + hours;
            }
        } else {
            int stampMinutes = playerStats[slot + 28] / 10000 * 365 * 24 * 60 + playerStats[slot + 28] % 10000 / 100 * 30 * 24 * 60
                    + playerStats[slot + 28] % 100 * 24 * 60 + playerStats[slot + 36] / 100 * 60 + playerStats[slot + 36] % 100;
            int nowMinutes = minute + (year * 365 * 24 * 60 + month * 30 * 24 * 60 + day * 24 * 60 + hour * 60);
            int hours = (stampMinutes + 180 - nowMinutes) / 60 * 100;
            remaining = (stampMinutes + 180 - nowMinutes) % 60 + hours;
        }
        return remaining;
    }

    private static String getNameString(int layer, int obj) {
        return cellTexts[9][4];
    }

    private static void drawDimmedScreen() {
        cacheColor(2130706432);
        fillCachedColor(screenGraphics, 0, 0, screenWidth, screenHeight);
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
        playerStats[2] = readInt(systemData, 8);
        playerStats[18] = systemData[32] & 0xff;
        playerStats[19] = systemData[33] & 0xff;
        playerStats[27] = systemData[34] & 0xff;
        playerStats[7] = systemData[35] & 0xff;
        for (int index = 0; index < 5; index++) {
            playerStats[index + 20] = readInt(systemData, (index << 2) + 12);
        }
        for (int index = 0; index < 16; index++) {
            playerStats[index + 28] = readInt(systemData, (index << 2) + 38);
        }
        for (int index = 0; index < 4; index++) {
            playerStats[index + 13] = 0;
        }
        playerStats[17] = 0;
        // Each level record is two ints and a star mask. Only mask bits 0..2 are counted, into
        // playerStats[13..16] per group of 12 levels and into playerStats[17] overall.
        for (int level = 0; level < itemRecords.length; level++) {
            itemRecords[level][0] = readInt(systemData, level * 9 + 106);
            itemRecords[level][1] = readInt(systemData, level * 9 + 106 + 4);
            itemRecords[level][2] = systemData[level * 9 + 106 + 4 + 4] & 0xff;
            for (int star = 0; star < 3; star++) {
                if ((itemRecords[level][2] & 1 << star) != 0) {
                    playerStats[level / 12 + 13]++;
                    playerStats[17]++;
                }
            }
        }
        playerStats[8] = systemData[36] & 0xff;
        playerStats[26] = systemData[37] & 0xff;
        for (int index = 0; index < 4; index++) {
            playerStats[index + 9] = systemData[index + 102] & 0xff;
        }
    }

    private static boolean isAnimationFinished(int layer, int obj) {
        return cellData[layer][obj][9] == 1;
    }

    /**
     * The sine is taken as the cosine of quarterTurn - angle. The quotient is shifted up first so
     * the result stays fixed point. Integer.MAX_VALUE stands in where the cosine is zero.
     */
    private static int tangent(int angle) {
        int cos = cosine(angle);
        return cos == 0 ? Integer.MAX_VALUE : (cosine(quarterTurn - angle) << Config.fixedShift) / cos;
    }

    private static void initMenu() {
        panelStates[16] = 0;
        resetPanel(16);
        setPanelModal(16, true);
        setEffectFlag(4, 14, !controlToggles[0]);
        setEffectFlag(4, 15, !controlToggles[1]);
        playSoundEffect(0, 7, true);
        setTextVisible(4, 17, false);
        // Items 18 to 20 are enabled by bits 0 to 2 of playerStats[27].
        for (int item = 18; item <= 20; item++) {
            if ((playerStats[27] & 1 << item - 18) == 0) {
                setEffectFlag(4, item, true);
            } else {
                setEffectFlag(4, item, false);
            }
        }
        setEffectFlag(4, 3, false);
        setButtonPressed(4, 16, false);
    }

    // Replaces each "^NN" marker in currentText with spacing and records the icon id, line and x position.
    private static int[] layoutText(int maxWidth, int unused) {
        int[] markers = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        int count = 0;
        for (int pos = 0; pos < currentText.length(); pos++) {
            if (currentText.charAt(pos) == '^') {
                int iconId = -1;
                try {
                    // A marker whose two characters are not digits keeps id -1.
                    iconId = Integer.parseInt(currentText.substring(pos + 1, pos + 3));
                } catch (NumberFormatException e) {}
                int iconWidth = GameListener.iconWidth;
                int fullSpaces = iconWidth / currentFont.getSpaceWidth();
                // Enough spaces to cover the icon, plus 2, or 3 when the width is not a whole
                // number of spaces. Example: icon 20, space 6 gives 3 + 3 = 6 spaces, 36 pixels.
                int spaces = (iconWidth % currentFont.getSpaceWidth() != 0 ? 3 : 2) + fullSpaces;
                int gapWidth = currentFont.getSpaceWidth() * spaces;
                String prefix = currentText.substring(0, pos);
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
                currentText = new StringBuffer().append(prefix).append(currentText.substring(pos + 3)).toString();
                count += 3;
            }
        }
        return markers;
    }

    /**
     * The files' first entries are ascending. The entry belongs to the last file whose start is not
     * above it, and its offsets are relative to that file.
     */
    private static int openPackEntry(int entry) {
        int file;
        for (file = packFileCount - 1; file >= 0 && packFileStarts[file] > entry; file--) {}
        if (packFileIndex != file) {
            packFileIndex = file;
            closeStream();
            if (packFileIndex == 0) {
                String name = cGame.packName;
                cGame.packName = null;
                openPack(name);
            } else {
                dataStream = openResource(new StringBuffer().append(cGame.packName).append(".").append(packFileIndex).toString());
                readEntryOffsets();
            }
        } else if (dataStream == null) {
            if (packFileIndex == 0) {
                String name = cGame.packName;
                cGame.packName = null;
                openPack(name);
            } else {
                dataStream = openResource(new StringBuffer().append(cGame.packName).append(".").append(packFileIndex).toString());
            }
        }
        int index = entry - packFileStarts[packFileIndex];
        int offset = entryOffsets[index];
        // Length comes from consecutive offsets, so the offset table needs one more element than
        // the file has entries.
        int length = entryOffsets[index + 1] - entryOffsets[index];
        // The stream only moves forward. A backward seek reopens the file and skips the full
        // offset, while a forward seek skips only the difference.
        if (bytesRead != offset) {
            if (bytesRead > offset) {
                closeStream();
                if (packFileIndex == 0) {
                    dataStream = openResource(cGame.packName);
                } else {
                    dataStream = openResource(new StringBuffer().append(cGame.packName).append(".").append(packFileIndex).toString());
                }
            } else {
                offset -= bytesRead;
            }
            skipBytes(offset);
        }
        compressed = false;
        // The first byte of a non-empty entry is its type. The returned length excludes it, and an
        // empty entry returns 0 without reading a type.
        if (length > 0) {
            setCompressionMode(readNextByte() & 0xff);
            length--;
        }
        return length;
    }

    // Range decoder: decodes one bit with the adaptive probability at the given index.
    private static int decodeBit(int index) {
        // Adaptive binary range decoder. Probabilities are 11-bit (out of 2048) and move 1/32 of
        // the way toward the bit just decoded. Whenever the range drops below 2^24, one more input
        // byte is shifted in, so decodeSource must hold enough bytes past decodePos.
        long bound = (rangeSize >> 11) * decodeProbs[index];
        int bit;
        if (decodeCode < bound) {
            rangeSize = bound;
            decodeProbs[index] += 2048 - decodeProbs[index] >> 5;
            if (rangeSize < 16777216L) {
                decodeCode = decodeCode << 8 | decodeSource[decodePos++] & 0xff;
                rangeSize <<= 8;
            }
            bit = 0;
        } else {
            rangeSize -= bound;
            decodeCode -= bound;
            decodeProbs[index] -= decodeProbs[index] >> 5;
            if (rangeSize < 16777216L) {
                decodeCode = decodeCode << 8 | decodeSource[decodePos++] & 0xff;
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
            systemData = loadBytes("CH_SYSTEM");
        }
        // The record is accepted only when it is at least 538 bytes and byte 0 is 13. The 538
        // bytes leave 432 bytes, 48 records of 9, after offset 106.
        if (systemData != null && systemData.length >= 538 && systemData[0] == 13) {
            fontId = systemData[1];
            controlToggles[0] = systemData[2] == 1;
            controlToggles[1] = systemData[3] == 1;
            musicEnabled = systemData[6] == 1;
            fontId = optionDefaults[0];
            try {
                SoundPlayer.setVolume(systemData[4]);
            } catch (Exception e) {}
            loadProgress();
        } else {
            // On a missing or rejected record, the buffer is reallocated only when its length
            // differs. The defaults are saved straight away.
            if (systemData == null || systemData.length != 538) {
                systemData = new byte[538];
            }
            fontId = optionDefaults[0];
            controlToggles[0] = true;
            controlToggles[1] = true;
            musicEnabled = false;
            playerStats[0] = 0;
            if (1 != 0) {
                for (int index = 0; index < 5; index++) {
                    playerStats[index + 20] = 0;
                }
                playerStats[18] = 0;
                playerStats[19] = 0;
                playerStats[27] = 0;
                for (int index = 28; index <= 43; index++) {
                    playerStats[index] = 0;
                }
                playerStats[26] = 0;
            }
            playerStats[2] = 0;
            playerStats[3] = 0;
            playerStats[7] = 0;
            for (int level = 0; level < itemRecords.length; level++) {
                itemRecords[level][0] = 0;
                itemRecords[level][1] = 0;
                itemRecords[level][2] = 0;
            }
            for (int level = 0; level < bestScores.length; level++) {
                bestScores[level][0] = 0;
                bestScores[level][1] = 0;
            }
            // Sets bit 0 and keeps the other bits of playerStats[8].
            playerStats[8] |= 1;
            for (int index = 0; index < 4; index++) {
                playerStats[index + 9] = 0;
            }
            saveSystemData();
        }
    }

    // Table lookup of the cosine, using the symmetry of each quarter turn.
    static int cosine(int angle) {
        // Cosine is even, so the sign is dropped. The mask wraps the angle into one turn only when
        // fullCircle is a power of two. cosineTable needs quarterTurn + 1 entries. Example:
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

    private static int stateTime;
    private static int actionCode;
    // Last pointer event: 3 = pressed, 2 = dragged, 4 = released
    private static int touchEvent;
    private static int pressX;
    private static int pressY;
    private static int moveX;
    private static int moveY;
    private static int releaseX;
    private static int deltaX;
    static int sharedState;
    private static int touchFlags;
    private static int prevTouchFlags;
    private static byte[] keyHistory;
    private static byte[] keyStates;
    private static boolean alwaysClear;
    private static boolean stateChangePending;
    private static byte[][] dataBuffers;
    private static int frameReleaseX;
    private static int frameReleaseY;
    private static boolean dialogActive;
    private static long frameTime;
    private static int[] activeChoices;
    private static int deltaY;
    private static int framePointerX;
    private static int framePressX;
    private static int framePressY;
    private static int releaseY;
    private static boolean needsClear;
    private static ScreenManager display;
    private static boolean painting;
    private static long lastFrameTime;
    private static int elapsedTime;
    private static int framePressedKeys;
    private static int keysHeld;
    private static int keysPressed;
    private static int keysReleased;
    private static int countdown;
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
    static int timerTicks;
    private static int focusIndex;
    private static int stateFrames;
    private static Painter drawGraphics = null;
    private static int frameInterval = 1000 / Config.fps;
    private static int sleepOverride = -1;
    private static boolean showBackBuffer = false;
    private static BackBuffer backBufferImage = null;
    private static Painter backBuffer = null;
    private static int backBufferFrames = 0;
    private static int currentState;
    private static int[] lookupTable;
    private static int[][] stateFrameCounters;
    private static int[] indexTable;
    private static int[] menuLoadSteps;
    private static int[] scriptState;
    private static int selectionIndex;
    private static long pressTime;
    private static int[] rewardAmounts;
    static int hintSetting;
    private static int specialCounter;
    private static boolean hasTimeGoal;
    private static int[] helpItemCounts;
    private static int[][] helpTexts;
    private static int[] helpIcons;
    private static int[][] helpSprites;
    private static int[][] helpAnimations;
    private static int helpItem;
    static boolean showHint;
    private static boolean levelStarting;
    private long lastTickTime;

    private static void resetLevel() {
        for (int i = 0; i < FontSet.activeCounts.length; i++) {
            if (FontSet.activeCounts != null) {
                FontSet.activeCounts[i] = 0;
            }
            if (FontSet.spriteTemplates != null) {
                FontSet.spriteTemplates[i] = null;
            }
        }
        if (FontSet.modeSprite != null) {
            FontSet.modeSprite.release();
            FontSet.modeSprite = null;
        }
        for (int i = 0; i < 7; i++) {
            if (FontSet.pendingList[i] != null) {
                FontSet.pendingList[i] = null;
            }
        }
        if (FontSet.mainActor != null) {
            FontSet.mainActor = null;
        }
        if (FontSet.laneNodes != null) {
            for (int i = 0; i < FontSet.laneNodes.length; i++) {
                FontSet.laneNodes[i] = null;
            }
        }
        if (FontSet.pickupTemplate != null) {
            FontSet.pickupTemplate = null;
        }
        FontSet.resetModes();
        for (int i = 16; i < 38; i++) {
            // Sprites 16 to 37 are wiped unless they have a bit of 0x44 set. Those keep their
            // flags, palettes, in-use marks and scores across levels.
            if ((spriteFlags[i] & 0x44) == 0) {
                spriteFlags[i] = 0;
                spritePalettes[i] = 0;
                spriteInUse[i] = false;
                cellScores[i] = 0;
                blockFlags[i] = 0;
            }
        }
        for (int i = 0; i < panelCount; i++) {
            panelActive[i] = false;
            panelFlags[i] = 0;
            panelStates[i] = 0;
            panelOffsets[i][0] = 0;
            panelOffsets[i][1] = 0;
        }
        // Mode 4 keeps the previous level's objects and special markers. Otherwise the row is
        // world * 12 + level, for example world 1 and level 3 give row 15. An odd trailing
        // element is ignored.
        if (cursorColumn != 4) {
            hasTimeGoal = false;
            bonusTriggered = false;
            comboGoalIndex = -1;
            timeGoalIndex = -1;
            specialCounter = 0;
            // Level objects are stored as (type, value) pairs
            goalCount = levelGoals[playerStats[0] * 12 + currentLevel].length >> 1;
            for (int i = 0; i < goalCount; i++) {
                goalRemaining[i] = levelGoals[playerStats[0] * 12 + currentLevel][(i << 1) + 1];
                // Type 14 marks the time goal and type 15 the combo goal. If a type
                // appears more than once, the last index wins.
                if (levelGoals[playerStats[0] * 12 + currentLevel][i << 1] == 14) {
                    hasTimeGoal = true;
                    timeGoalIndex = i;
                } else if (levelGoals[playerStats[0] * 12 + currentLevel][i << 1] == 15) {
                    comboGoalIndex = i;
                }
            }
        }
        for (int i = 0; i < 30; i++) {
            messageSlots[i][0] = 0;
        }
        levelStarting = true;
        stepCount = 0;
        // && binds tighter than ||. The hint shows on row 0 while playerStats[26] is 0, on every
        // sixth level (level 5, 11, ...), or always for character 1 (its roulette, panel 10).
        if (playerStats[0] * 12 + currentLevel == 0 && playerStats[26] == 0 || (currentLevel + 1) % 6 == 0 || activeCharacter == 1) {
            introPanelPending = true;
        } else {
            introPanelPending = false;
        }
        FontSet.activeSlots = 0;
        for (int i = 0; i < FontSet.maxSlots[1]; i++) {
            if (FontSet.slotTypes[i] != -1) {
                FontSet.slotTypes[i] = -1;
            }
        }
        FontSet.fiveLocked = false;
        FontSet.gotSpecial = false;
        levelDone = false;
    }

    private static void enterStage(int code, int value) {
        // Saves playerStats[0] before the dialog opens and the state changes to 4.
        loadedColumn = playerStats[0];
        showPanel(11, false, true);
        showPanel(12, false, false);
        queuedStage = 6;
        loadSteps = menuLoadSteps;
        dialogActive = true;
        stopAllSounds();
        switchStage(4);
    }

    // Copies the red channel into the green and blue channels
    static final int spreadRed(int color) {
        // Example: 0x12345678 has red 0x34. The top 16 bits are kept and the low bytes are
        // replaced, giving 0x12343434.
        int red = color >> 16 & 0xff;
        return red | (~0xffff & color | red << 8);
    }

    private static void initLayerTables() {
        cellData = new short[20][][];
        sourceBase = new short[20][][];
        scriptState = new int[20];
        cellFlags = new short[20][];
        cellTexts = new String[20][];
        for (int i = 0; i < 20; i++) {
            cellData[i] = null;
            sourceBase[i] = null;
            // Each entry starts one below the current frame count, so none matches the current
            // frame.
            scriptState[i] = frameCount - 1;
            cellFlags[i] = null;
            cellTexts[i] = null;
        }
    }

    private static void showStatusText(int type, int amount) {
        // Types 0, 1 and 10 also refresh the menu. Types 2 and 3 append the amount formatted for
        // the current language. Unknown types do nothing.
        switch (type) {
            case 0:
                setElementText(9, 4, getString(89));
                showOkButtonAlone();
                break;
            case 1:
                setElementText(9, 4, getString(90));
                showOkButtonAlone();
                break;
            case 2:
                setElementText(9, 4, new StringBuffer().append(getString(91)).append(formatNumber(amount, fontId)).toString());
                break;
            case 3:
                setElementText(9, 4, new StringBuffer().append(getString(92)).append(formatNumber(amount, fontId)).toString());
                break;
            case 4:
                setElementText(9, 4, getString(96));
                break;
            case 5:
                setElementText(9, 4, getString(120));
                break;
            case 6:
                setElementText(9, 4, getString(143));
                break;
            case 7:
                setElementText(9, 4, getString(144));
                break;
            case 8:
                setElementText(9, 4, getString(148));
                break;
            case 9:
                setElementText(9, 4, getString(149));
                break;
            case 10:
                setElementText(9, 4, getString(107));
                showOkButtonAlone();
                break;
            default:
                break;
        }
    }

    /**
     * Returns the first index from start up to 37 whose flags have bit 1 or 2 set, or -1. Passing
     * the previous result plus one walks all of them.
     */
    private static int nextSpriteRequest(int start) {
        for (; start < 38; start++) {
            if ((spriteFlags[start] & 3) != 0) {
                return start;
            }
        }
        return -1;
    }

    private static void stopAllSounds() {
        stopSound(0);
        stopSound(1);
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
        return new StringBuffer().append("").append(value).toString();
    }

    private static void showHelpItem() {
        // Control 7 is disabled on the first item and control 12 on the last. helpItem must stay
        // below helpItemCounts[helpPage].
        if (helpItem == 0) {
            setButtonEnabled(14, 7, false);
        } else {
            setButtonEnabled(14, 7, true);
        }
        if (helpItem >= helpItemCounts[helpPage] - 1) {
            setButtonEnabled(14, 12, false);
        } else {
            setButtonEnabled(14, 12, true);
        }
        // Only page 0 has an icon per item; the others all use the last icon.
        if (helpPage == 0) {
            setElementFrame(14, 1, helpIcons[helpItem]);
        } else {
            setElementFrame(14, 1, helpIcons[helpIcons.length - 1]);
        }
        setElementSprite(14, 3, helpSprites[helpPage][helpItem], -1, helpAnimations[helpPage][helpItem]);
        setElementText(14, 4, getString(helpTexts[helpPage][helpItem]));
    }

    @Override
    public final boolean CM_isSoundOpen() {
        return super.CM_isSoundOpen();
    }

    @Override
    public final boolean ExitGameTips() {
        return super.ExitGameTips();
    }

    @Override
    public final int GetMoneyPointers() {
        return super.GetMoneyPointers();
    }

    @Override
    public final int GetSensorValue() {
        return super.GetSensorValue();
    }

    @Override
    public final boolean ScreenShot() {
        return super.ScreenShot();
    }

    @Override
    public final boolean ShareGame() {
        return super.ShareGame();
    }

    @Override
    public final boolean ShowMoneyAd() {
        return super.ShowMoneyAd();
    }

    @Override
    public final boolean SpendMoneyPointers(int i) {
        return super.SpendMoneyPointers(i);
    }

    /**
     * Made by the launcher Activity (AppContext holds it): the game's links, the first stage (1),
     * the key maps, and the arrays and tables that boot, title and main menu read. Load steps:
     * see processLoadRequest; README "Data files" tells which pack holds what.
     */
    cGame() {
        instance = this;
        appDescriptor = (AppDescriptor) AppContext.getContext();
        display = ScreenManager.getInstance(appDescriptor);
        runState = -1;
        currentState = -1;
        initKeyMaps();
        stateFrameCounters = new int[14][1];
        controlToggles = new boolean[2];
        playerStats = new int[44];
        itemRecords = new int[48][3];
        bestScores = new int[3][2];
        messageSlots = new int[30][8];
        rectBuffer = new int[4];
        titleLineSpacing = new int[3];
        menuLineSpacing = new int[3];
        textLineSpacing = new int[3];
        optionDefaults = new int[] {0};
        // Panel -> GUI layer (the list at the head of handleEvent(int, int, int)).
        panelCount = 17;
        panelLayers = new int[] {14, 13, 16, 17, 9, 8, 10, 11, 18, 7, 19, 2, 12, 6, 5, 15, 4};
        // Boot (stage 2): texts, fonts (/5), trig (/1), sound on (the prompt, stage 3, is skipped;
        // the save read next keeps the player's toggles), save, sounds (/0), GUI layers (/2),
        // menu sprites (/7), then the title (5).
        bootLoadSteps = new int[] {30, 2, 31, 37, 35, 36, 38, 39, 141, 1, 40, 4, 41, 42, 140, 0};
        // Into a level (from the shop / retry or next): drop the menu's sprites, reset the level
        // (51, before the objects: it clears FontSet's templates), open the world's pack for its
        // overlay, tile map and objects, then the game sprites (/7), and their Sprites (50).
        levelLoadSteps = new int[] {20, 21, 22, 23, 51, 3, 45, 47, 48, 4, 43, 46, 140, 50, 0};
        fromLevelLoadSteps = new int[] {20, 21, 22, 51, 3, 45, 47, 48, 4, 43, 46, 140, 50, 0};
        // Back to the menu (enterStage): drop the level and its sprites, then the menu's (/7).
        menuLoadSteps = new int[] {20, 21, 22, 43, 4, 41, 42, 140, 0};
        // World packs by column (worlds 0-3; 4 = the character modes): entries 0-2 the tile
        // layer, entry requestSlots[column (+1 character 1, +2 character 2)] its tile set (kept in
        // overlays[] at the same index), entry spriteIds[column] the level objects.
        fileNames = new String[] {"/8", "/9", "/10", "/11", "/12"};
        requestSlots = new int[] {3, 3, 3, 3, 3, 4, 5};
        spriteIds = new int[] {6, 6, 6, 6, 6};
        soundIds = new int[] {0, 1, 2, 3, 4};  // music (channel 0) by column
        // Goals of level row world * 12 + level: up to two (goal type, target) pairs. Types: 0-11
        // knock out creatures of that type, 12 pick-ups, 13 wake the boss, 14 last that many
        // seconds, 15 reach that combo, 16 reach that score. Levels 5 and 11 (boss levels) count
        // their difficulty's creature (FontSet.isTypeBlocked); difficulty 3 ends on time. World 0's
        // first boss (difficulty 0) counts only knock-outs in modes 0 and 3 (FontSet.updateAll),
        // which come from its pick-ups, one per 300 points: it asks for 3.
        levelGoals = new int[48][];
        int[] bossTypes = {3, 4, 7, 11, 8, 9, 10, 6};
        for (int world = 0; world < 4; world++) {
            int[][] goals = {{0, 5}, {0, 8, 12, 1}, {13, 1, 16, 300}, {3, 3, 15, 5}, {14, 30, 16, 500},
                    {bossTypes[world * 2], world == 0 ? 3 : 8}, {4, 3, 12, 2}, {7, 3, 15, 8}, {8, 3, 16, 800}, {9, 3, 14, 45},
                    {10, 3, 15, 10}, {bossTypes[world * 2 + 1], 12}};
            System.arraycopy(goals, 0, levelGoals, world * 12, 12);
        }
        goalRemaining = new int[2];  // the goals' counters (resetLevel)
        // Star goals of each level (result panel 10): best combo and score.
        comboStarGoals = new int[4][12];
        scoreStarGoals = new int[4][12];
        for (int i = 0; i < 48; i++) {
            comboStarGoals[i / 12][i % 12] = 5 + i / 4;
            scoreStarGoals[i / 12][i % 12] = 300 + 50 * i;
        }
        pointValues = new int[] {10, 30, 20, 15, 20, 10, 25, 20, 30, 25, 30, 15};  // by creature type
        fullEnergy = new int[] {100, 100, 100, 100, 100};  // full energy (stat 1) by column
        comboEnergy = new int[] {5, 10, 15, 20};  // energy for combos 5, 10, 15, 20 and up
        energyPerSecond = 1;  // energy used per second
        boostActive = new boolean[2];
        anchors = new int[4];
        messageText = new String[30];
        messageRiseSpeed = -(60 << Config.fixedShift);  // floating messages rise 60 px a second
        modeIconFrames = new int[] {6, 7, 8, 9, 10, 11};  // HUD mode icon (sprite 12 frame) by mode
        bannerAutoClose = true;  // the goals banner (panel 12) leaves by itself after 5 s
        bannerSlideSpeed = 800 << Config.fixedShift;  // its slide, pixels a second
        // The result panels' hippo slides to (bannerX, bannerY), (bannerX, slideYs) on panel 11;
        // fixed point, by resolution.
        bannerX = new int[] {240 << 8, 120 << 8, 160 << 8};
        bannerY = new int[] {330 << 8, 130 << 8, 200 << 8};
        slideYs = new int[] {330 << 8, 130 << 8, 200 << 8};
        // Loading-screen tips (layer 3): text ids 150-162 with sprite 14 frames 0-12; the three
        // character modes show texts 163-165.
        tipTextIds = new int[] {150, 151, 152, 153, 154, 155, 156, 157, 158, 159, 160, 161, 162, 163, 164, 165};
        tipFrames = new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
        tipSprites = new int[] {14, 14};
        // Reward chest (layer 17): coins for prizes 81-84, and the prize names (texts 166-177)
        // by prize - 44.
        prizeCoins = new int[] {50, 100, 200, 500};
        prizeTextIds = new int[41];
        for (int i = 0; i < 8; i++)
            prizeTextIds[i] = 166 + i;
        for (int i = 37; i < 41; i++)
            prizeTextIds[i] = 174 + i - 37;
        // The panels the main menu opens (layers 5, 6, 8, 14; texts 232-263 in tools/make_assets.py).
        cursorRow = -1;  // no level chosen: the shop hides START
        worldStarCosts = new int[] {0, 24, 48, 72};  // stars that open worlds 0-3 (36 a world)
        gridColumns = 4;  // level select: 4 columns of cells 110 x 140 pixels
        cellWidth = 110;
        cellHeight = 140;
        // Shop pages: 0 items for coins, 1 tricks for coins (stat 19 bits 0-3), 2 coin packs
        // (rewardAmounts, for money). By item: its icon (sprite 2 frame), name, note, price; by
        // row: the stat "you have" counts (-1 none).
        pageIcons = new int[][] {{10, 11, 12, 13, 14}, {15, 16, 18, 20}, {21, 21, 21, 21}};
        pageLabels = new int[][] {{232, 233, 234, 235, 236}, {237, 238, 239, 240}, {241, 242, 243, 244}};
        pageNotes = new int[][] {{245, 245, 249, 248, 249}, {246, 246, 246, 246}, {247, 247, 247, 247}};
        pagePrices = new int[][] {{50, 60, 100, 150, 80}, {300, 400, 500, 600}, {1, 2, 4, 8}};
        pageOwnedStats = new int[][] {{20, 21, 24, -1, 23, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1, -1, -1}};
        rewardAmounts = new int[] {500, 1200, 3000, 8000};
        // By resolution: page 0 scrolls one row (135 px) to its fifth item, 60 px overscroll; the
        // held-helper mark (element 59) sits on that row.
        scrollRanges = new int[] {135, 135, 135};
        overscrollLimits = new int[] {60, 60, 60};
        heldHelperYs = new int[] {895, 895, 895};
        // Help catalogue pages (items, tricks, coins, play): entries, icons (page 0's; the last
        // for the others), pictures (sprite, animation) and texts.
        helpItemCounts = new int[] {5, 4, 2, 3};
        helpIcons = new int[] {10, 11, 12, 13, 14, 33};
        helpSprites = new int[][] {{2, 2, 2, 2, 2}, {2, 2, 2, 2}, {2, 2}, {2, 2, 2}};
        helpAnimations = new int[][] {{10, 11, 12, 13, 14}, {15, 16, 18, 20}, {21, 21}, {33, 22, 24}};
        helpTexts = new int[][] {{250, 251, 252, 253, 254}, {255, 256, 257, 258}, {259, 260}, {261, 262, 263}};
        switchStage(1);
    }

    protected final void startGame() {
        // Starts only when not running, so a second call cannot launch a second loop thread.
        if (runState < 0) {
            screenWidth = Config.screenWidth;
            screenHeight = Config.screenHeight;
            if (Config.useKeyArray) {
                keyHistory = new byte[keyCount];
                keyStates = new byte[keyCount];
            }
            if (Config.multiTouch) {
                touchPhase = 0;
                if (Config.maxTouches > 1) {
                    if (touchPressedFlags == null) {
                        touchXs = new int[Config.maxTouches];
                        touchYs = new int[Config.maxTouches];
                        prevTouchXs = new int[Config.maxTouches];
                        prevTouchYs = new int[Config.maxTouches];
                        lastTouchXs = new int[Config.maxTouches];
                        lastTouchYs = new int[Config.maxTouches];
                        touchPhases = new int[Config.maxTouches];
                        touchPressedFlags = new boolean[Config.maxTouches];
                        touchReleasedFlags = new boolean[Config.maxTouches];
                        touchDraggedFlags = new boolean[Config.maxTouches];
                    }
                    // Touch arrays are allocated once and reused, but phases reset on each start.
                    for (int i = 0; i < Config.maxTouches; i++) {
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
    protected final void onKeyDownCode(int keyCode) {
        if (Config.useKeyArray) {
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
        if (Config.useKeyArray) {
            keyHistory = null;
            keyStates = null;
        }
        dataBuffers = null;
        if (Config.gcOnRelease) {
            System.gc();
        }
    }

    @Override
    protected final void onKeyUpCode(int keyCode) {
        if (Config.useKeyArray) {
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
        // Stops the sounds only on the first call; repeated pauses do nothing.
        if (!paused) {
            paused = true;
            SoundPlayer.stop();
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
            if (Config.repaintOnResume && !painting) {
                requestRedraw();
            }
            updateKeepScreenOn();
        }
    }

    protected final void showOnDisplay() {
        // The display is switched only when this canvas is not already current.
        if (display != null && display.getScreen() != this) {
            display.setScreen(this);
        }
    }

    // MIDP serviceRepaints: returns once paint has run for the repaint just asked for (paint counts
    // frameCount). A pause or a stop also ends the wait.
    private static void serviceRepaints() {
        int frame = frameCount;
        while (frame == frameCount && !paused && runState >= 0) {
            Thread.yield();
        }
    }

    // While countdown is positive the screen is kept on; resume re-applies it. Both callers run on
    // the UI thread, as the view requires.
    private void updateKeepScreenOn() {
        view.setKeepScreenOn(countdown > 0);
    }

    // The own back buffer can be drawn into only once both its image and painter exist.
    private static boolean canUseBackBuffer() {
        return backBufferImage != null && backBuffer != null;
    }

    // Phase of a pointer slot: 0 idle, 1 pressed, 2 released, 3 dragged, 4 held. Pointer 0 also
    // keeps the single-touch touchPhase; the slot array exists only with more than one pointer.
    private static void setTouchPhase(int pointer, int phase) {
        if (pointer == 0) {
            touchPhase = phase;
        }
        if (touchPhases != null) {
            touchPhases[pointer] = phase;
        }
    }

    @Override
    public final boolean ZhiFuMoneyAd(int i) {
        return super.ZhiFuMoneyAd(i);
    }

    @Override
    public final void drawFrame(Painter target) {
        screenGraphics = target;
        if (!paused && !painting) {
            painting = true;
            if (Config.useKeyArray) {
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
                // Integer.MAX_VALUE marks a countdown that never decreases. updateKeepScreenOn
                // still runs while it is positive.
                if (Config.measureTime && countdown != Integer.MAX_VALUE) {
                    countdown -= frameDelta;
                }
                updateKeepScreenOn();
            }
            if (Config.multiTouch) {
                if (Config.multiTouch) {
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
                    if (Config.maxTouches > 1) {
                        for (int i = 0; i < Config.maxTouches; i++) {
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
                if (Config.multiTouch) {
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
                    if (Config.maxTouches > 1) {
                        for (int i = 0; i < Config.maxTouches; i++) {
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
            if (Config.measureTime) {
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
                if (allowAllFlags && canUseBackBuffer()) {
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
                        updateState(7);
                        updateState(3);
                    }
                    // Wait until pending loading has finished
                    while (pendingLoads > 0) {}
                    pendingLoads = 0;
                    currentState = nextState;
                    updateState(0);
                    updateState(6);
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
                touchFlags = touchEvent & ~5;
                int x = pointerX;
                int y = pointerY;
                framePointerX = x;
                framePointerY = y;
                framePressX = pressX;
                framePressY = pressY;
                frameReleaseX = releaseX;
                frameReleaseY = releaseY;
                // Pointer events are dropped while input is blocked or a dialog is open.
                if (hasInput(1) && !hasPendingLoads() && !dialogActive) {
                    updateState(30);
                }
                if (hasInput(2) && !hasPendingLoads() && !dialogActive) {
                    updateState(31);
                }
                // Time since the last press, measured at this frame rather than at release.
                // Example: press at (100,100) and release at (106,95) after 300 ms is a tap (33),
                // and the plain release (32) still follows.
                int heldTime = (int) (System.currentTimeMillis() - pressTime);
                int distX = frameReleaseX - framePressX;
                int distY = frameReleaseY - framePressY;
                // A short release close to the press point counts as a tap
                if (Math.abs(distX) < 10 && Math.abs(distY) < 10 && heldTime <= 500 && hasInput(4) && !hasPendingLoads()
                        && !dialogActive) {
                    updateState(33);
                }
                if (hasInput(4) && !hasPendingLoads() && !dialogActive) {
                    updateState(32);
                }
                // Event 1 runs before the optional clear and event 2 after it, so anything drawn
                // in event 1 is overwritten when a clear happens.
                updateState(1);
                stateFrames++;
                stateTime += frameDelta;
                SoundPlayer.tick();
                if (alwaysClear || needsClear) {
                    graphics.setColor(0);
                    int width = screenWidth;
                    int height = screenHeight;
                    fillRect(graphics, 0, 0, width, height);
                }
                updateState(2);
                if (currentState >= 0) {
                    stateFrameCounters[currentState][0]++;
                }
                // The back buffer is copied to the screen only at the end of the frame, after
                // event 2 has drawn into it.
                if (allowAllFlags && showBackBuffer && canUseBackBuffer()) {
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

    // Pay codes that showDialog orders, by menuChoice: 0 full version, 1-3 character modes,
    // 4-6 worlds of columns 1-3, 7-10 coin packs.
    static {
        dialogTexts = new String[] { "FULL", "MODE1", "MODE2", "MODE3", "WORLD1", "WORLD2", "WORLD3",
                "COINS1", "COINS2", "COINS3", "COINS4" };
    }

    @Override
    protected final boolean onCommand(String s, int i) {
        // Only item 0 reacts to a failure with a dialog; other items are just cleared.
        if (menuChoice == 0) {
            showPanel(1, false, true);
            enterStage(118, -1);
        }
        menuChoice = -1;
        dialogOpen = false;
        return false;
    }

    @Override
    public final boolean purchase(boolean z, boolean z1, String s) {
        return super.purchase(z, z1, s);
    }

    @Override
    protected final boolean isPaymentEnabled(String s) {
        switch (menuChoice) {
            case 0:
                playerStats[7] |= 1;
                break;
            case 1:
            case 2:
            case 3:
                // Items 1 to 3 set bits 0 to 2 of progress[27] and uncheck controls 18 to 20.
                playerStats[27] |= 1 << menuChoice - 1;
                setEffectFlag(4, menuChoice + 18 - 1, false);
                break;
            case 4:
            case 5:
            case 6:
                // Shift binds looser than arithmetic, so items 4 to 6 set bits 1 to 3 of
                // progress[8]. Example: item 5 sets 4.
                playerStats[8] |= 1 << menuChoice - 4 + 1;
                playerStats[cursorColumn + 9] = 0;
                refreshWorldSelect();
                break;
            case 7:
            case 8:
            case 9:
            case 10:
                // Items 7 to 10 map to rewardAmounts[0] to [3].
                addToStat(2, rewardAmounts[menuChoice - 7]);
                break;
            default:
                break;
        }
        // Progress is saved for every success, and purchaseItem returns to -1, so a repeated
        // callback falls through to default.
        saveSystemData();
        menuChoice = -1;
        dialogOpen = false;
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
                    requestRedraw();
                    if (Config.flushRepaints) {
                        serviceRepaints();
                    }
                    needsClear = false;
                    long currentTimeMillis = System.currentTimeMillis();
                    // Pull lastTickTime back if the clock went backwards, so the elapsed time
                    // below is never negative.
                    lastTickTime = Math.min(lastTickTime, currentTimeMillis);
                    // sleepOverride -1 turns this path off, 0 only yields, and a positive value is
                    // a fixed sleep regardless of frame time.
                    if (Config.customSleep && sleepOverride >= 0) {
                        if (sleepOverride == 0) {
                            Thread.yield();
                        } else {
                            Thread.sleep(sleepOverride);
                        }
                    } else if (Config.useSleep) {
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
                if (Config.useSleep) {
                    Thread.sleep(Config.idleMs);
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
    public final void onFocusLost() {
        pause();
        updateState(5);
    }

    @Override
    public final void onPointerDown(int x, int y) {
        // pointerIndex selects the slot. Only pointer 0 mirrors into the single-touch fields.
        int pointer = pointerIndex;
        if (Config.multiTouch) {
            if (Config.maxTouches > 1) {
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
    public final void onFocusGained() {
        resume();
        updateState(4);
    }

    @Override
    public final void onPointerMove(int x, int y) {
        int pointer = pointerIndex;
        if (Config.multiTouch) {
            if (Config.maxTouches > 1) {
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
    public final void onPointerUp(int x, int y) {
        int pointer = pointerIndex;
        if (Config.multiTouch) {
            if (Config.maxTouches > 1) {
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
