package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static com.bribetec.android.CrazyHippoPro.CrazyHippo.TestAssets.call;
import static com.bribetec.android.CrazyHippoPro.CrazyHippo.TestAssets.get;
import static com.bribetec.android.CrazyHippoPro.CrazyHippo.TestAssets.set;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/** The panels the main menu opens, tapped as a player taps them (positions: tools/make_assets.py). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", instrumentedPackages = "com.bribetec.android.CrazyHippoPro.CrazyHippo")
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the game keeps its back buffer from one test to the next
public class MenuPanelsTest extends GameTest {

	@Before
	public void setUp() throws Exception {
		set("systemData", null); // a fresh process reads the save file
	}

	@Test
	public void storyGoesThroughWorldLevelAndShopToTheLevelLoading() throws Exception {
		toMainMenu();
		tap(240, 360); // PLAY: world select
		tap(240, 560); // ENTER world 0: level select
		tap(75, 230);  // level 1: the shop, with START
		tap(400, 42);  // START
		frames(1);
		assertEquals(4, get("currentState"));
		assertEquals(0, cGame.playerStats[0]);
		assertEquals(0, get("currentLevel"));
	}

	@Test
	public void levelSelectOpensReachedLevelsAndARestedBoss() throws Exception {
		toMainMenu();
		tap(240, 360);
		tap(240, 560);
		tap(185, 230); // level 2, not reached
		assertFalse(panel(5));
		cGame.playerStats[9] = 5; // level 6, the boss, reached
		call("recordTimestamp", 0); // and tried just now
		tap(185, 370);
		assertFalse(panel(5));
		assertSame(call("getString", 120), ((String[][]) get("cellTexts"))[9][4]);
		tap(345, 500); // CANCEL
		cGame.playerStats[28] -= 10000; // the try was a year ago
		tap(185, 370);
		assertTrue(panel(5));
		assertEquals(5, get("cursorRow"));
	}

	@Test
	public void shopPaysAnItemWithCoinsAndOffersCoinsWhenShort() throws Exception {
		toMainMenu();
		tap(130, 580); // SHOP
		cGame.playerStats[2] = 100;
		tap(70, 327);  // BUY double score, 50
		tap(135, 500); // OK
		assertEquals(50, cGame.playerStats[2]);
		assertEquals(1, cGame.playerStats[20]);
		tap(240, 110); // TRICKS
		tap(70, 327);  // trick 1, 300: not enough coins
		assertSame(call("getString", 149), ((String[][]) get("cellTexts"))[9][4]);
		tap(135, 500); // OK: a coin pack is ordered, the stand-in answers not paid
		ShadowLooper.idleMainLooper();
		assertEquals(50, cGame.playerStats[2]);
		assertEquals(0, cGame.playerStats[19]);
	}

	@Test
	public void aMusicToggleSurvivesARestart() throws Exception {
		toMainMenu();
		tap(85, 680); // MUSIC off
		key(KeyEvent.KEYCODE_BACK); // the game ends
		Thread.sleep(200);
		ShadowLooper.idleMainLooper();
		set("systemData", null);
		toMainMenu();
		assertFalse(((boolean[]) get("controlToggles"))[0]);
		assertTrue(((boolean[]) get("controlToggles"))[1]);
		assertEquals(1, ((short[][][]) get("cellData"))[4][14][10]); // the "off" mark shows
	}

	@Test
	public void aShadowedTextWithoutAPaletteIsDrawnInTheFontsOwn() throws Exception {
		toMainMenu();
		call("drawText", cGame.graphics, "PLAY", 0, 0, 200, 50, 1, 1, 1, -1, 0, true); // font 1, shadow, palette -1
		assertEquals(0, ((Sprite) get("bigFont")).getPalette());
	}

	boolean panel(int slot) throws Exception {
		return ((boolean[]) get("panelActive"))[slot];
	}

	void toMainMenu() throws Exception {
		controller = Robolectric.buildActivity(AppDescriptor.class).setup();
		for (int i = 0; i < 300 && !get("currentState").equals(5); i++)
			frames(1);
		tap(240, 400);
		frames(3);
	}

	void tap(int x, int y) {
		super.tap(x, y);
		frames(2);
	}
}
