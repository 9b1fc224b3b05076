package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Drives the launched Activity for the tests and Play: touches, keys and frames of game time. */
abstract class GameTest {

	ActivityController<AppDescriptor> controller;
	final Bitmap screen = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);

	static int stage() throws Exception {
		Field state = cGame.class.getDeclaredField("currentState");
		state.setAccessible(true);
		return state.getInt(null);
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		controller.get().screen.getView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
		frames(2);
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** The key is pressed and released. */
	void key(int code) {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(2);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(2);
	}

	/** The clock moves on 40 ms, the main looper runs (billing answers too), the view draws one game frame. */
	void frames(int n) {
		for (int i = 0; i < n; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			ShadowLooper.idleMainLooper();
			controller.get().screen.getView().draw(new Canvas(screen));
		}
	}
}
