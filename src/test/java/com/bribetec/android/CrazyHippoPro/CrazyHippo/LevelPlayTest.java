package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * A story level as the game runs it: started as the shop's START starts it (startLevel), loaded
 * (stage 4), played (stage 13) and ended; its result saved and loaded by the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", instrumentedPackages = "com.bribetec.android.CrazyHippoPro.CrazyHippo")
@GraphicsMode(GraphicsMode.Mode.NATIVE)  // as MenuPanelsTest: the game's statics hold native graphics
public class LevelPlayTest extends GameTest {

	/** The game's statics as a new process has them, whatever ran before in this JVM. */
	@Before
	public void freshProcess() throws Exception {
		java.lang.reflect.Field buffer = GameBase.class.getDeclaredField("backBuffer");
		buffer.setAccessible(true);
		buffer.set(null, null);  // drawn by an earlier test's native graphics
		TestAssets.set("paused", false);
		TestAssets.set("systemData", null);  // the save record as read
		AppDescriptor.focusLost = false;
	}

	/** Ends the game's loop thread, as the app's end does. */
	@After
	public void endGame() throws Exception {
		cGame.runState = -1;
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void meetingTheGoalsEndsTheLevelWithItsResultAndTheNextLevelOpen() throws Exception {
		play(0, 0);
		for (int i = 0; i < 4; i++)
			cGame.reportGoalEvent(0);  // level 0: knock out 5 creatures of type 0
		frames(5);
		assertFalse((Boolean) TestAssets.get("levelDone"));
		cGame.reportGoalEvent(0);
		assertTrue(framesUntil(6));  // the result panel (layer 10)
		assertTrue((Boolean) TestAssets.get("levelDone"));
		assertEquals(1, cGame.playerStats[9]);  // world 0: level 1 is open
		assertEquals(1, ((int[][]) TestAssets.get("itemRecords"))[0][2] & 1);  // its "finished" star
	}

	@Test
	public void theBossLevelEndsWhenItsClockRunsOut() throws Exception {
		play(0, 5);  // level 5 (a boss level) counts down from 120 s; its note (tutorial) comes first
		frames(20);
		tap(240, 600);
		frames(20);
		assertFalse((Boolean) TestAssets.get("inTransition"));  // the note closed: the clock runs
		TestAssets.set("levelClock", 400);  // 0.4 s left
		frames(20);
		assertEquals(0, TestAssets.get("levelClock"));
		assertTrue(framesUntil(8));  // the boss level's result (layer 18)
		assertFalse((Boolean) TestAssets.get("levelDone"));
	}

	@Test
	public void theBossLevelsPoweredKnockOutsMeetItsGoalAndOpenTheChest() throws Exception {
		play(0, 5);  // difficulty 0: only knock-outs in modes 0 and 3 count, type 3 its creature
		frames(20);
		tap(240, 600);
		frames(20);
		int[] goal = (int[]) TestAssets.get("goalRemaining");
		FontSet hippo = cGame.hippoNode;
		for (int i = 0; i < 1000 && goal[0] > 0; i++) {
			cGame.playerStats[1] = 100;  // the floor costs energy
			if (FontSet.currentMode == -1 && i % 100 == 0)  // a pick-up (variant 0: mode 0) under the hippo
				FontSet.spawnPickup(0, hippo.posX, FontSet.pickupMinY[0], 0, 0);
			if (FontSet.currentMode == 0 && FontSet.activeCounts[3] < 8)
				FontSet.spawn(3, hippo.posX, (800 - FontSet.bottomMargin[0]) << 8, 1, 1);
			frames(1);
		}
		assertTrue(goal[0] <= 0);
		assertTrue(framesUntil(3));  // the reward chest (layer 17)
		assertTrue((Boolean) TestAssets.get("levelDone"));
	}

	@Test
	public void landingOnACreatureScoresTimesTheCombo() throws Exception {
		play(0, 0);
		FontSet hippo = cGame.hippoNode;
		for (int i = 0; i < 400 && cGame.playerStats[3] == 0; i++) {
			cGame.playerStats[4] = 20;  // a combo of 20 doubles the points (the floor ends a combo)
			if (FontSet.activeCounts[0] == 0)
				FontSet.spawn(0, hippo.posX, (800 - FontSet.bottomMargin[0]) << 8, 1, 1);
			frames(1);
		}
		assertEquals(2 * cGame.pointValues[0], cGame.playerStats[3]);
		assertEquals(21, cGame.playerStats[4]);
		assertTrue(java.util.Arrays.asList((String[]) TestAssets.get("messageText")).contains("+ 20 PTS"));
	}

	@Test
	public void aPoweredLandingScoresTheWholeCreatureItBursts() throws Exception {
		play(0, 0);
		FontSet hippo = cGame.hippoNode;
		java.util.List<String> shown = java.util.Arrays.asList((String[]) TestAssets.get("messageText"));
		int ground = (800 - FontSet.bottomMargin[0]) << 8;
		for (int i = 0; i < 400 && shown.get(0) == null; i++) {  // up to the first landing's points
			cGame.playerStats[1] = 100;
			cGame.playerStats[4] = 0;  // no combo
			if (FontSet.currentMode == -1 && i % 100 == 0)  // a pick-up (variant 0: mode 0) under the hippo
				FontSet.spawnPickup(0, hippo.posX, FontSet.pickupMinY[0], 0, 0);
			if (FontSet.currentMode == 0 && FontSet.activeCounts[6] == 0) {
				FontSet.spawn(6, hippo.posX, ground, 1, 1);  // a whole type 6 (25 points)
				FontSet.spawn(0, hippo.posX, ground + 256, 1, 1);  // and a type 0 (10) queued after it
			}
			frames(1);
		}
		assertTrue(shown.contains("+ 25 PTS"));
	}

	@Test
	public void progressIsKeptAcrossRestarts() throws Exception {
		play(0, 0);
		cGame.addToStat(3, 150);
		for (int i = 0; i < 5; i++)
			cGame.reportGoalEvent(0);
		assertTrue(framesUntil(6));
		controller.pause().stop().destroy();  // the app closes, its process ends,
		endGame();
		freshProcess();
		boot();  // and it starts again
		assertEquals(1, cGame.playerStats[9]);
		int[] record = ((int[][]) TestAssets.get("itemRecords"))[0];
		assertEquals(150, record[0]);  // best score
		assertEquals(1, record[2] & 1);
	}

	/** Starts the app and goes from its title to the main menu. */
	void boot() throws Exception {
		controller = Robolectric.buildActivity(AppDescriptor.class).setup();
		for (int i = 0; i < 300 && !Integer.valueOf(5).equals(TestAssets.get("currentState")); i++)
			frames(1);
		tap(240, 400);
		frames(2);
		assertEquals(6, TestAssets.get("currentState"));
	}

	/** Boots to the menu and starts story level slot of world as the shop's START does. */
	void play(int world, int slot) throws Exception {
		boot();
		cGame.playerStats[26] = 3;  // the tutorial seen
		TestAssets.set("activeCharacter", -1);
		TestAssets.set("cursorColumn", world);
		TestAssets.call("startLevel", world, slot, false);
		for (int i = 0; i < 100 && !(Boolean) TestAssets.get("levelLoaded"); i++)
			frames(1);
		tap(240, 400);  // the loading screen's TAP TO PLAY
		for (int i = 0; i < 100 && !(Boolean) TestAssets.get("clockRunning"); i++)
			frames(1);  // the HUD's start animation
		assertEquals(13, TestAssets.get("currentState"));
	}

	boolean framesUntil(int panel) throws Exception {
		for (int i = 0; i < 200 && !((boolean[]) TestAssets.get("panelActive"))[panel]; i++)
			frames(1);
		return ((boolean[]) TestAssets.get("panelActive"))[panel];
	}
}
