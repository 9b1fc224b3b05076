/*
 * Feeds synthetic key and touch events to GameBase's handlers and records, through a Recorder, the
 * callbacks they reach. Key tests show which codes are consumed and that BACK and MENU reach the
 * game as -7 and -8. Touch tests cover mapping screen points into game coordinates through
 * bufferX, bufferY and the scale, and following two fingers with both multi-touch handlers. Tests
 * change GameBase statics, which tearDown puts back.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InputRoutingTest {

	/**
	 * Each callback appends one string, so a test compares the whole ordered sequence of routed
	 * input.
	 */
	static class Recorder extends GameBase {
		final List<String> calls = new ArrayList<String>();
		protected void drawFrame(Painter painter) { }
		protected void onKeyDownCode(int code) { calls.add("down " + code); }
		protected void onKeyUpCode(int code) { calls.add("up " + code); }
		protected void onKeyRepeat(int code) { calls.add("repeat " + code); }
		protected void onPointerDown(int x, int y) { calls.add("press " + x + "," + y); }
		protected void onPointerMove(int x, int y) { calls.add("drag " + x + "," + y); }
		protected void onPointerUp(int x, int y) { calls.add("release " + x + "," + y); }
	}

	Recorder game;

	@Before
	public void setUp() {
		AppContext.setContext(RuntimeEnvironment.getApplication());
		game = new Recorder();
	}

	@After
	public void tearDown() {
		// These GameBase statics outlive the test, so other keys go back on, scale to 1:1, offset
		// to zero and pointers to one.
		GameBase.setOtherKeysEnabled(true);
		GameBase.setScale(1F, 1F);
		GameBase.bufferX = GameBase.bufferY = 0;
		GameBase.pointerCount = 1;
	}

	@Test
	public void backAndMenuAreAlwaysConsumedOtherKeysOnlyWhileEnabled() {
		KeyHandler keys = game.createKeyHandler();
		assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		// A MENU down with repeat count 1 is reported as repeat -8, not as down.
		assertTrue(keys.onKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU, 1)));
		assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
		GameBase.setOtherKeysEnabled(false);
		assertFalse(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_6)));
		// KEYCODE_5 reaches onKeyDownCode although the handler returns false; KEYCODE_6, sent
		// after other keys were disabled, reaches nothing.
		assertEquals(List.of("down -7", "up -7", "repeat -8", "down " + KeyEvent.KEYCODE_5), game.calls);
	}

	@Test
	public void defaultHandlerRoutesTheSame() {
		KeyHandler keys = new DefaultKeyHandler(game);
		assertTrue(keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)));
		GameBase.setOtherKeysEnabled(false);
		keys.onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_1));
		assertEquals(List.of("up -8"), game.calls);
	}

	@Test
	public void touchIsMappedIntoDesignCoordinates() {
		GameBase.bufferX = 60;
		GameBase.bufferY = 10;
		GameBase.setScale(2F, 2F);
		TouchHandler touch = new SingleTouchHandler(game);
		// (300-60)/2 = 120 and (110-10)/2 = 50 give press 120,50.
		assertTrue(touch.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 110, 0)));
		touch.onTouchEvent(MotionEvent.obtain(0, 5, MotionEvent.ACTION_MOVE, 260, 210, 0));
		// The UP at 900,900 is reported at the last moved point, 100,100, not at its own
		// coordinates.
		touch.onTouchEvent(MotionEvent.obtain(0, 9, MotionEvent.ACTION_UP, 900, 900, 0));
		assertEquals(List.of("press 120,50", "drag 100,100", "release 100,100"), game.calls);
	}

	@Test
	public void asManyFingersAsSlotsAreAllFollowed() {
		GameBase.pointerCount = 2;
		for (TouchHandler touch : new TouchHandler[] {new MultiTouchHandler(game, null), new EclairTouchHandler(game, null)}) {
			game.calls.clear();
			touch.onTouchEvent(fingers(MotionEvent.ACTION_DOWN, 1));
			// Pointer index 1 sits in the action's pointer-index bits, so finger 1 goes down at
			// 30,40.
			assertTrue(touch.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2)));
			touch.onTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 2));
			// Each two-finger event also reports finger 0 as a drag at 10,20; lifting finger 1
			// releases it at 30,40. Both handlers must give this same list.
			assertEquals(List.of("press 10,20", "press 30,40", "drag 10,20", "release 30,40", "drag 10,20"), game.calls);
		}
	}

	/** Finger i (id i) at 10 + 20i, 20 + 20i. */
	static MotionEvent fingers(int action, int count) {
		int[] ids = new int[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			ids[i] = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + 20 * i;
			coords[i].y = 20 + 20 * i;
		}
		// Meta state 0, x and y precision 1, and zero for device, edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, count, ids, coords, 0, 1, 1, 0, 0, 0, 0);
	}
}
