package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public final class cGame extends BaseCanvas implements GameDefs, GuiDefs, Runnable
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
	private static int heldSlotsB;
	static int difficulty;
	public static cGame instance;
	private static int fontId;
	public static Sprite[] sprites;
	private static byte[] spriteFlags;
	private static byte[] loadedFlags;
	private static int lastEvent;
	private static boolean inTransition;
	private static int clockTicks;
	public static Display appRoot;
	private static int scrollBase;
	private static int blinkTarget;
	private static boolean blinking;
	private static boolean bonusActive;
	private static int bonusCount;
	private static int blinkInterval;
	private static int entryCount;
	private static int compressionMode;
	private static int currentPointer;
	public static int currentLevel;
	static int frameDelta;
	static int overlayId;
	static int queueSize;
	static int activeSlot;
	private static int scoreDelta;
	private static int loopCount;
	public static Painter graphics = null;
	static int screenHeight = Device.screenHeight;
	static final int cardSize = (cGame.screenWidth * 90) / 360;
	static int tick = 0;
	public static int counter2;
	private static short[][][] cellData;
	private static short[][][] hudBase;
	private static int hoverRow;
	private static int curState;
	private static int pendingState;
	private static boolean[] controlToggles;
	private static int[] soundIds;
	private static int tileCount;
	private static int[] activeIndices;
	private static int[] cmdStates;
	private static int[][] activePositions;
	private static int[] itemFlags;
	static int[] playerStats;
	private static int[][] itemRecords;
	static int activeCharacter;
	private static int[][] goalTable;
	private static int[][] goalTable2;
	private static int cardIndex;
	private static int cardPage;
	private static int cursorColumn;
	private static int cellWidth;
	private static int cellHeight;
	private static int gridColumns;
	private static int cursorRow;
	private static int menuPage;
	private static boolean scrolling;
	private static int scrollOffset;
	private static int[] pageWidths;
	private static int[] pageSlack;
	private static int[][] pageItems;
	private static int[][] pageIcons;
	private static int[][] pageLabels;
	private static int[][] pageTexts;
	private static int[][] pageLinks;
	private static int[] pageDefaults;
	private static boolean levelEnding;
	private static int achievementBits;
	private static int rewardCount;
	static boolean[] flagSet;
	private static int waitTimer;
	private static boolean autoSave;
	private static int pendingBits;
	private static int pendingSlot;
	private static int pendingIndex;
	private static boolean levelDone;
	private static String[] dialogTexts;
	private static boolean dialogOpen;
	private static int menuChoice;
	private static int[][] rewardTable2;
	private static int[] goalCounters;
	private static int[] bannerX;
	private static int[] bannerY;
	private static int stepX;
	private static int stepY;
	private static int[] anchors;
	private static int fadeAlpha;

	private static void drawCountdownCells()
	{
		for(int i = 0; i < 12; i++)
		{
			// The cell gets element 19 when its group bit in playerStats[8] is clear, or when the
			// cell is past the progress in playerStats[group + 9].
			if(((playerStats[8] & (1 << playerStats[0])) == 0) || (i > playerStats[playerStats[0] + 9]))
			{
				// The cell position comes from the grid. For example, with 4 columns, i = 5 is
				// column 1, row 1.
				setCellValue(6, 19, 2, (((i % gridColumns) * cellWidth) + hudBase[6][19][2]));
				setCellValue(6, 19, 3, (((i / gridColumns) * cellHeight) + hudBase[6][19][3]));
				runTileAction(6, 19, 0, 0, true);
			}
			if(i <= playerStats[playerStats[0] + 9])
			{
				// Cells 5 and 11 read the group's two timers, at indices group*2 and group*2 + 1.
				if((i == 5) && (getRemainingTime(playerStats[0] << 1) != 0))
				{
					setCellValue(6, 19, 2, (((i % gridColumns) * cellWidth) + hudBase[6][19][2]));
					setCellValue(6, 19, 3, (((i / gridColumns) * cellHeight) + hudBase[6][19][3]));
					runTileAction(6, 19, 0, 0, true);
				}
				if((i == 11) && (getRemainingTime((playerStats[0] << 1) + 1) != 0))
				{
					setCellValue(6, 19, 2, (((i % gridColumns) * cellWidth) + hudBase[6][19][2]));
					setCellValue(6, 19, 3, (((i / gridColumns) * cellHeight) + hudBase[6][19][3]));
					runTileAction(6, 19, 0, 0, true);
				}
			}
			for(int bit = 0; bit < 3; bit++)
			{
				// Bits 0..2 of the record map to elements 16..18.
				if((itemRecords[((cursorColumn * 12) + i)][2] & (1 << bit)) != 0)
				{
					setCellValue(6, (bit + 16), 2, (((i % gridColumns) * cellWidth) + hudBase[6][(bit + 16)][2]));
					setCellValue(6, (bit + 16), 3, (((i / gridColumns) * cellHeight) + hudBase[6][(bit + 16)][3]));
					runTileAction(6, (bit + 16), 0, 0, true);
				}
			}
		}
	}

	private static void layoutSlots()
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
						setSpriteFlag(7, i, true);
					}
				}
				break;
			case 3:
				setSpriteFlag(7, 5, true);
				break;
			default:
				break;
		}
		switch(playerStats[26])
		{
			case 1:
			case 2:
				setCellState(7, 0, -2, 4);
				setCellState(7, 2, -2, 10);
				setSlotFlags(7, 1, ((playerStats[26] == 1)?14:35), -1, ((playerStats[26] == 1)?9:5));
				setSlotName(7, 4, getString(((playerStats[26] == 1)?110:111)));
				break;
			case 3:
				setCellState(7, 5, -2, 12);
				setSlotName(7, 7, getString((difficulty + 112)));
				break;
			default:
				break;
		}
	}

	private static int buildSpriteMask(int tok)
	{
		int mask = 0;
		if(sprites[tok] == null)
			mask = 0;
		else
		{
			for (int i = 0; i < 16; i++)
			{
				// && binds tighter than ||, so a bit counts if it is set, or if flag bit 5 is on
				// and the bit is marked. A null sprite gives 0.
				if((sprites[tok].isSet(i)) || ((spriteFlags[tok] & (1 << 5)) != 0) && ((sprites[tok].isMarked(i))))
					mask |= 1 << i;
			}
		}
		return mask;
	}

	private static void resetStage()
	{
		cmdStates[5] = 0;
		resetPanel(5);
		showPanel(5, true);
		if(cursorRow != -1)
			setCellFlag(8, 73, true);

		menuPage = 0;
		setMenuPage(0);

		scrollOffset = 0;
		scrolling = false;

		setSpriteFlag(8, 59, (playerStats[23] != 0));
		for(int i = 67; i <= 70; i++)
			setCellFlag(8, i, false);

		layoutButtons();
		setCellValue(8, 59, 3, pageDefaults[counter2]);
	}

	private static void layoutButtons()
	{
		if(menuPage == 0)
		{
			for(int i = 15; i <= 57; i += 7)
			{
				if(i == 15)
					setSpriteFlag(8, i, false);
				else
				{
					if(i == 22)
						setCellFlag(8, i, false);
					else
						setItemShown(8, i, false);
				}
			}
			for(int i = 16; i <= 58; i += 7)
			{
				if(i == 16)
					setSpriteFlag(8, i, false);
				else
				{
					if(i == 23)
						setCellFlag(8, i, false);
					else
						setItemShown(8, i, false);
				}
			}
		}
		setSpriteFlag(8, 6, false);
		setSpriteFlag(8, 8, false);
		setItemShown(8, 72, false);
	}

	private static void updateScroll()
	{
		boolean doScroll = false;
		int delta = 0;

		updateAnimations(8);
		setSlotName(8, 71, formatNumber(playerStats[2], cGame.fontId));
		setSlotName(8, 72, formatNumber(playerStats[22], cGame.fontId));

		for(int i = 52; i <= 58; i++)
		{
			// Rows 52..58 map to pageLinks entries 0..6 and pair with items 97..103. A negative
			// link hides both halves of the pair.
			if(pageLinks[menuPage][(i - 52)] < 0)
			{
				setItemShown(8, ((i + 45) - 52), false);
				setItemShown(8, i, false);
			}
			else
			{
				setItemShown(8, ((i + 45) - 52), true);
				setItemShown(8, i, true);
				setSlotName(8, i, formatNumber(playerStats[pageLinks[menuPage][(i - 52)]], cGame.fontId));
			}
		}

		if(!hasInput(1))
		{
			if(hasInput(2))
			{
				// check that we're not scrolling beyond min/maxima
				switch(menuPage)
				{
					case 0:
						// Dragging only continues while inside the page bounds plus slack: page 0
						// spans its width, pages 1 and 2 span zero. Once outside, dragging stops
						// until release snaps back.
						if((scrollOffset > (0 - pageSlack[counter2])) && (scrollOffset < (pageWidths[counter2] + pageSlack[counter2])))
							doScroll = true;
						break;
					case 1:
					case 2:
						if((scrollOffset > (0 - pageSlack[counter2])) && (scrollOffset < (0 + pageSlack[counter2])))
							doScroll = true;
						break;
					default:
						break;
				}

				if (doScroll == true)
				{
					// The delta is the tick movement since the last sample. For example, with
					// scrollBase 100 and clockTicks 112, the offset drops by 12 and cells 10..63
					// move by 12.
					delta = (clockTicks - scrollBase);
					scrollOffset = (scrollOffset - delta);

					for(int i = 10; i <= 63; i++)
						setCellValue(8, i, 3, (cellData[8][i][3] + delta));
					scrollBase = clockTicks;
				}
			}
		}
		else
			scrollBase = clockTicks;

		if (hasInput(4))
		{
			switch(menuPage)
			{
				case 1:
				case 2:
					if((scrollOffset < 0) || (scrollOffset > 0))
						scrolling = true;
					break;
				case 0:
					if((scrollOffset < 0) || (scrollOffset > pageWidths[counter2]))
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
				switch(menuPage)
				{
					case 0:
					{
						if(scrollOffset > pageWidths[counter2])
						{
							for(int i = 10; i <= 63; i++)
								setCellValue(8, i, 3, (cellData[8][i][3] + (scrollOffset - pageWidths[counter2])));
							scrolling = false;
							scrollOffset = pageWidths[counter2];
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

		if((isSlotActive(19)) && (!hasActiveBelow(5, false)))
		{
			resetSlot(5, false, true);
			resetSlotState(19);
		}
	}

	private static boolean loadSound(int index)
	{
		boolean loaded;
		// This returns true when there is nothing left to do. After a load attempt it returns
		// false whether or not the load worked. Bit 0 is cleared only when the load does not
		// throw.
		if(loadedFlags[index] == 0)
			loaded = true;
		else if((loadedFlags[index] & 5) != 0)
		{
			if(SoundPlayer.isLoaded(index))
			{
				new StringBuffer().append(" Sound ").append(index).append(" already loaded");
				loaded = true;
			}
			else
			{
				new StringBuffer().append(" Loading Sound Resource: ").append(index);
				try
				{
					SoundPlayer.load(loadCompressedData(index), cGame.compressionMode, index, false, 1);
					loadedFlags[index] &= ~1;
				}
				catch(Exception ex) { }
				loaded = false;
			}
		}
		else if((loadedFlags[index] & 10) != 0)
		{
			if(!SoundPlayer.isLoaded(index))
			{
				new StringBuffer().append(" Sound ").append(index).append(" already unloaded");
				loaded = true;
			}
			else
			{
				new StringBuffer().append(" Unloading snd ").append(index);
				try
				{
					SoundPlayer.unload(index);
				}
				catch(Exception ex) { }
				loaded = true;
			}
		}
		else
			loaded = false;

		return loaded;
	}

	private static void updateIconRow()
	{
		for(int i = 0; i <= 3; i++)
		{
			if(menuPage == 1)
				setSpriteFlag(8, (i + 60), ((playerStats[19] & (1 << i)) != 0));
			else
				setSpriteFlag(8, (i + 60), false);
		}
	}

	private static void pushState(int state)
	{
		// The previous state is saved only on a real change, so pushing the same state twice keeps
		// the older one.
		if(state != curState)
		{
			hoverRow = curState;
			curState = state;
		}
	}

	private static void resetScroll()
	{
		for(int i = 10; i <= 63; i++)
		{
			// Cell 59 goes back to its default for counter2 rather than to the HUD base.
			if(i == 59)
				setCellValue(8, i, 3, pageDefaults[counter2]);
			else
				setCellValue(8, i, 3, hudBase[8][i][3]);
		}
		scrollOffset = 0;
		scrolling = false;
	}

	private static void playTrack(int slot)
	{
		playSoundEffect(0, soundIds[slot], true);
	}

	private static void hideOverlays()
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
				for(int index = 1; index < Sounds.count; index++)
					SoundPlayer.stop(index);
			}
			else
				SoundPlayer.stop(slot);
		}
	}

	private static void enterLevelScreen()
	{
		cmdStates[11] = 0;
		resetPanel(11);
		levelEnding = false;
		if (activeCharacter == -1) {
			// Each of the two counters is used up once per entry, and the save happens right away.
			// flagSet records which ones were active.
			for(int i = 0; i < 2; i++)
			{
				setSpriteFlag(2, (i + 19), playerStats[(i + 20)] > 0);
				flagSet[i] = playerStats[(i + 20)] > 0;
				if(playerStats[(i + 20)] > 0)
				{
					consumeCounter((i + 20), 1);
					saveSystemRecord();
				}
			}
		}
		setCellFlag(2, 25, playerStats[23] != 0);

		rewardCount = 0;
		if(playerStats[0] != 4)
		{
			// check for rewards
			achievementBits = itemRecords[(playerStats[0] * 12) + currentLevel][2];
			// rewardTable2 rows hold (type, value) pairs: the type is at i<<1 and the value at
			// (i<<1)+1. The row is group*12 + level, so group 2, level 3 is row 27.
			for(int i = 0; i < 2; i++)
			{
				if(i < entryCount)
				{
					if (rewardTable2[(playerStats[0] * 12) + currentLevel][(i << 1)] == 14)
					{
						setItemShown(2, 26, true);
						setSpriteFlag(2, 4, true);
						break;
					}
				}
			}
			if ((activeCharacter == -1) && (cGame.difficulty != 8)) {
				setItemShown(2, 26, true);
				setSpriteFlag(2, 4, true);
			}
		} else {
			if (activeCharacter == 1) {
				setItemShown(2, 26, true);
				setSpriteFlag(2, 4, true);
			}
		}
		setCellFlag(2, 24, (activeCharacter == -1));
		if (playerStats[23] == 0) {
			setCellFlag(2, 25, false);
		} else {
			setCellFlag(2, 25, true);
		}

		playSoundEffect(1, 15, false);

		refreshHud(true, false);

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
		return ((heldSlotsB & button) != 0);
	}

	private static void setupResultPanel()
	{
		cmdStates[12] = 0;
		resetPanel(12);
		// The panel starts fully off-screen to the left so that the intro in updateMenuPanel
		// slides it in.
		activePositions[12][2] = -(400 << Device.scaleShift);
		for(int i = 0; i < 2; i++)
		{
			if(i < entryCount)
				setSlotFlags(12, (i + 4), 3, (rewardTable2[(playerStats[0] * 12) + currentLevel][(i << 1)] + 0), -1);
			else
				setSpriteFlag(12, (i + 4), false);
		}
		if(cGame.difficulty != 8)
		{
			for(int i = 6; i <= 11; i++)
				setSpriteFlag(12, i, false);
		}
	}

	private static boolean isLocked(int spriteSlotId)
	{
		return ((itemFlags[spriteSlotId] & 1) != 0);
	}

	private static void updateMenuPanel()
	{
		// update the messages
		for(int i = 0; i < entryCount; i++)
		{
			if (rewardTable2[(playerStats[0] * 12) + currentLevel][(i << 1)] == 14)
			{
				setSlotName(12, (i + 2), new StringBuffer().append(formatNumber(rewardTable2[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)], cGame.fontId)).append("s").toString());
			} else
				if (rewardTable2[(playerStats[0] * 12) + currentLevel][(i << 1)] == 16)
				{
					setSlotName(12, (i + 2), formatNumber(rewardTable2[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)], cGame.fontId));
				} else
				{
					// progress shown as done/target
					setSlotName(12, (i + 2),
						new StringBuffer().append(formatNumber((rewardTable2[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)]) - goalCounters[i], cGame.fontId)).
						append("/").
						append(formatNumber((rewardTable2[(playerStats[0] * 12) + currentLevel][((i << 1) + 1)]), cGame.fontId)).toString()
						);
				}
		}

		for (int i = 0; i < 3; i++)
		{
			if ((achievementBits & (1 << i)) != 0) {
				setSpriteFlag(12, ((i << 1) + 7), true);
			}
		}

		switch(cmdStates[12])
		{
			case 1:
			{
				// Position [2] is fixed point, scaled by Device.scaleShift, and [0] is its rounded
				// value. The intro runs until [0] reaches 0 and the outro until it reaches -400.
				activePositions[12][2] += scaleByK(tileCount);
				activePositions[12][0] = roundToUnits(activePositions[12][2]);
				new StringBuffer().append("gui_Hud_Menu_Update() - GUI_STATE_INTRO - LocalOffset:").append(activePositions[12][2]).append("  OffsetX:").append(activePositions[12][0]);
				if(activePositions[12][0] >= 0)
				{
					activePositions[12][0] = 0;
					cmdStates[12] = 3;
					waitTimer = 5000;
					pushState(activeIndices[12]);
				}
				break;
			}
			case 2:
			{
				activePositions[12][2] -= scaleByK(tileCount);
				activePositions[12][0] = roundToUnits(activePositions[12][2]);
				new StringBuffer().append("gui_Hud_Menu_Update() - GUI_STATE_OUTRO - LocalOffset:").append(activePositions[12][2]).append("  OffsetY:").append(activePositions[12][0]);
				if(activePositions[12][0] <= -400)
				{
					resetPanel(12);
					cmdStates[12] = 0;
					resetSlot(12, false, false);
					autoSave = true;
				}
				break;
			}
			case 3:
			{
				// The 5000 countdown runs only while autoSave is set and no transition is active.
				// autoSave is set when an outro finishes.
				if(waitTimer > 0)
				{
					if ((autoSave) && (!inTransition))
					{
						waitTimer -= frameDelta;
					}
				}
				else
				{
					waitTimer = 0;
					resetSlot(12, false, true);
				}
				break;
			}
			default:
				break;
		}
	}

	private static void resetPanel(int panelIndex)
	{
		updateIconRow2(activeIndices[panelIndex]);
		activePositions[panelIndex][0] = 0;
		activePositions[panelIndex][1] = 0;
	}

	private static void showLevelResult()
	{
		inTransition = true;
		clearDisplayFlags();
		cmdStates[6] = 0;

		resetPanel(6);
		showPanel(6, true);
		setSlotName(10, 13, formatNumber(playerStats[3], cGame.fontId));
		setSlotName(10, 15, formatNumber(goalTable2[playerStats[0]][currentLevel], cGame.fontId));
		setSlotName(10, 14, formatNumber(playerStats[5], cGame.fontId));
		setSlotName(10, 16, formatNumber(goalTable[playerStats[0]][currentLevel], cGame.fontId));

		// check level result with goals
		playerStats[6] = itemRecords[(playerStats[0] * 12) + currentLevel][2];
		pendingBits = itemRecords[(playerStats[0] * 12) + currentLevel][2];
		pendingSlot = -1;
		pendingIndex = -1;

		// we have 2 potential additional goals attached to each level
		if (playerStats[5] >= goalTable[playerStats[0]][currentLevel]) {
			pendingBits |= (1 << 1);
			playerStats[6] |= (1 << 1);
		}

		if (playerStats[3] >= goalTable2[playerStats[0]][currentLevel]) {
			pendingBits |= (1 << 2);
			playerStats[6] |= (1 << 2);
		}

		if (levelDone) {
			pendingBits |= (1 << 0);
			playerStats[6] |= (1 << 0);
			achievementBits |= (1 << 0);
			setSlotFlags(10, 18, 11, -2, 14);
		} else {
			setSlotFlags(10, 18, 11, -2, 15);
			setSpriteFlag(10, 21, true);
			setCellFlag(10, 19, true);
			setItemShown(10, 20, true);

			playSoundEffect(1, 11, false);
		}
		if((currentLevel + 1) < 12) {
			if ((currentLevel + 1) > playerStats[playerStats[0] + 9]) {
				setCellVisible(10, 12, false);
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
				setSpriteFlag(10, pendingIndex, true);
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
		setSpriteFlag(10, 18, false);
		anchors[0] = appRoot.level.getIndex();
		saveSystemRecord();
	}

	private static boolean isRewardItem(int rowIndex)
	{
		switch(activeIndices[rowIndex])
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

	private static void updateResultPanel()
	{
		updateAnimations(10);

		switch(cmdStates[6])
		{
			case 1:
				// Each goal bit plays as an even/odd pair. Bit 0 goes 0->1 and shows sprite 4, bit
				// 1 goes 2->3 and shows sprite 5, bit 2 goes 4->5 and shows sprite 6. An odd slot
				// waits for its sprite and then picks the next pending bit.
				switch (pendingSlot) {
					case 0:
						if(isPendingFlag(10, pendingIndex))
						{
							pendingSlot = 1;
							pendingIndex = 4;
							playSoundEffect(1, 12, false);
							setSpriteFlag(10, pendingIndex, true);
						}
						break;
					case 1:
					case 3:
					case 5:
						if(isPendingFlag(10, pendingIndex))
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
									setSpriteFlag(10, pendingIndex, true);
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
									setSpriteFlag(10, 17, true);
								} else {
									cmdStates[6] = 0;
								}
							}
						}
						break;
					case 2:
						if(isPendingFlag(10, pendingIndex))
						{
							pendingSlot = 3;
							pendingIndex = 5;
							playSoundEffect(1, 5, false);
							setSpriteFlag(10, pendingIndex, true);
						}
						break;
					case 4:
						if(isPendingFlag(10, pendingIndex))
						{
							pendingSlot = 5;
							pendingIndex = 6;
							playSoundEffect(1, 16, false);
							setSpriteFlag(10, pendingIndex, true);
						}
						break;
					case 6:
						if(isPendingFlag(10, 17))
						{
							setSpriteFlag(10, 17, false);
							cmdStates[6] = 0;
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
				anchors[1] = bannerX[counter2];
				anchors[2] = bannerY[counter2];
				resetEntry(10, 18);
				setSpriteFlag(10, 18, true);
			}

			if(fadeAlpha < 0)
				fadeAlpha = 0;
			setCellValue(2, 27, 7, fadeAlpha);
		}
	}

	private static boolean isPlayableItem(int rowIndex)
	{
		switch(activeIndices[rowIndex])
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

	private static void updateTimer()
	{
		updateAnimations(19);

		if(bonusActive)
		{
			bonusCount++;
			setCellState(19, 0, ((bonusCount % 8) + 13), -1);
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
				setCellState(19, 0, (frame + 13), -1);
				if(activeSlot >= blinkTarget)
				{
					blinking = false;
					setCellState(19, 9, -1, 2);
					setSlotName(19, 19, getString(frame + 126));
					setSpriteFlag(19, (frame + 1), true);
					setItemShown(19, 19, true);
					// activeSlot 0 stops the input-4 exit further down, so frame 1 waits on cell
					// 18 instead. Other frames leave a non-zero value.
					if (frame == 1) {
						setCellVisible(19, 18, true);
						activeSlot = 0;
					} else {
						if (frame == 0)
							activeSlot = 1;
						else
							activeSlot = frame;
						setItemShown(19, 20, true);
					}
				}
			}
		}

		if (!blinking)
			if (activeSlot != 0)
				if (hasInput(4))
					resetSlot(10, false, true);
	}

	private static void setPage(int page)
	{
		setCellVisible(14, 8 + cardPage, true);

		cardPage = page;
		setCellVisible(14, 8 + cardPage, false);

		cardIndex = 0;
		drawCardSelector();
	}

	protected static int Pointer_GetNumPointers()
	{
		return Device.pointerCount;
	}

	protected static void Pointer_SetCurrentPointer(int pointer)
	{
		// This is ignored unless multi-touch is on with more than one pointer.
		if((Device.multiTouch == true && Device.pointerCount > 1)) {
			currentPointer = pointer;
		}
	}

	private static void setMenuPage(int page)
	{
		// The cell of the current page stays hidden. The previous one is shown again before the
		// new one is hidden.
		setCellVisible(8, 1 + menuPage, true);

		menuPage = page;
		setCellVisible(8, 1 + menuPage, false);

		// Each item index fills animation 17+, label 24+, icon 31+ and number 38+.
		for(int idx = 0; idx < pageItems[menuPage].length; idx++)
		{
			setCellAnim(8, (17 + idx), pageItems[menuPage][idx], pageItems[menuPage][idx]);
			setSlotName(8, 24 + idx, getString(pageLabels[menuPage][idx]));
			setSlotName(8, 38 + idx, formatNumber(pageTexts[menuPage][idx], cGame.fontId));
			setSlotName(8, 31 + idx, getString(pageIcons[menuPage][idx]));
			setTableShort(8, (10 + idx), (menuPage == 2?19:17));
		}
	}

	private static boolean tryAdvance()
	{
		// The level is finished only when no goal counter is still positive. Zero or negative
		// counts as done.
		for(int i = 0; i < entryCount; i++)
		{
			if(goalCounters[i] > 0)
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
					setSlotState(appRoot.level.getIndex(), appRoot.width, appRoot.height, appRoot.level.offset);
					break;
				default:
					inTransition = true;
					resetSlot(3, true, true);
					break;
			}
		} else {
			setSlotState(appRoot.level.getIndex(), appRoot.width, appRoot.height, appRoot.level.offset);
		}

		return true;
	}

	private static void clearStats()
	{
		// This clears both ranges, 28..35 and 36..43.
		for(int i = 0; i < 8; i++)
		{
			playerStats[(28 + i)] = 0;
			playerStats[(36 + i)] = 0;
		}
	}

	private static void startBonusRound(int eventId)
	{
		switch(eventId)
		{
			case 18:
				setCellVisible(19, 18, false);
				bonusActive = true;
				blinkTarget = randomRange(2, 4);
				setCellState(19, 9, -1, 3);
				setCellState(19, 0, -2, 1);
				for(int i = 1; i <= 8; i++)
					setSpriteFlag(19, i, false);
				setItemShown(19, 19, false);
				break;
			default:
				break;
		}
	}

	private static void drawBanner()
	{
		// The anchors are fixed point and are rounded for drawing. Character 2 uses sprite 36.
		sprites[(activeCharacter == 2?36:16)].draw(graphics, anchors[0], roundToUnits(anchors[1]),
				roundToUnits(anchors[2]), anchors[3], 0, 0);
	}

	private static boolean showDialog(int type)
	{
		// The flag is set before the purchase call, so it is already set whatever the call
		// returns.
		dialogOpen = true;
		return instance.purchase(false, false, dialogTexts[type]);
	}

	private static void drawCountdown()
	{
		sprites[11].draw(graphics, 148, roundToUnits(anchors[1]),
				roundToUnits(anchors[2]), 0, 0, 0);
	}
}
