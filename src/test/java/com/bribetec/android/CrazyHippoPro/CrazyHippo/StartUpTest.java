package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** The Activity starts cGame's loop: splash, title, a tap, the main menu; BACK there ends the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", instrumentedPackages = "com.bribetec.android.CrazyHippoPro.CrazyHippo")
public class StartUpTest {

	ActivityController<AppDescriptor> controller;
	final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

	@Test
	public void bootsToTheMainMenuAndBackThereEndsTheGame() throws Exception {
		controller = Robolectric.buildActivity(AppDescriptor.class).setup();
		assertEquals(2, framesUntilStage(2));
		assertEquals(5, framesUntilStage(5));
		touch(MotionEvent.ACTION_DOWN);
		touch(MotionEvent.ACTION_UP);
		assertEquals(6, framesUntilStage(6));
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		frames(2);
		assertEquals(-1, cGame.runState);
		Thread.sleep(200); // the loop thread ends and asks the Activity to finish
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
	}

	int framesUntilStage(int stage) throws Exception {
		Field state = cGame.class.getDeclaredField("currentState");
		state.setAccessible(true);
		for (int i = 0; i < 300 && state.getInt(null) != stage; i++)
			frames(1);
		return state.getInt(null);
	}

	void touch(int action) {
		long now = SystemClock.uptimeMillis();
		controller.get().screen.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 240, 400, 0));
		frames(2);
	}

	/** As Play does: the clock moves on 40 ms, the main looper runs, the view draws one game frame. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			ShadowLooper.idleMainLooper();
			controller.get().screen.getView().draw(new Canvas(screen));
		}
	}
}
