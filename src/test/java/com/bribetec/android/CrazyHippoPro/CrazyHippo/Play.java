package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The start command: runs the launcher Activity the way a player uses it. Actions come from the
 * system property "play", separated by commas:
 *   tap X Y | drag X1 Y1 X2 Y2 | back | menu | tilt V | wait N (frames) | shot [NAME] | restart
 * With no actions it waits 60 frames, takes a shot, waits 46 more and takes another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", instrumentedPackages = "com.bribetec.android.CrazyHippoPro.CrazyHippo")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {

	static final int FRAME_MS = 40;

	ActivityController<AppDescriptor> controller;
	int shots;

	@Test
	public void play() throws Exception {
		controller = Robolectric.buildActivity(AppDescriptor.class).setup();
		String script = System.getProperty("play", "");
		if (script.trim().isEmpty())
			script = "wait 60, shot, wait 46, shot";
		for (String action : script.split(","))
			run(action.trim().split("\\s+"));
		controller.pause().stop().destroy();
	}

	void run(String[] a) throws Exception {
		switch (a[0]) {
		case "tap":
			touch(MotionEvent.ACTION_DOWN, f(a[1]), f(a[2]));
			frames(2);
			touch(MotionEvent.ACTION_UP, f(a[1]), f(a[2]));
			frames(2);
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, f(a[1]), f(a[2]));
			for (int i = 1; i <= 8; i++) {
				frames(1);
				touch(MotionEvent.ACTION_MOVE, f(a[1]) + (f(a[3]) - f(a[1])) * i / 8, f(a[2]) + (f(a[4]) - f(a[2])) * i / 8);
			}
			touch(MotionEvent.ACTION_UP, f(a[3]), f(a[4]));
			frames(2);
			break;
		case "back":
			key(KeyEvent.KEYCODE_BACK);
			break;
		case "menu":
			key(KeyEvent.KEYCODE_MENU);
			break;
		case "tilt":
			AppDescriptor.sensorValue = f(a[1]);
			break;
		case "restart":
			// The app closes and starts again in a new process: its loop ends, the statics a new
			// process starts with are set (no pause, no save record read yet), a new Activity.
			controller.pause().stop().destroy();
			cGame.runState = -1;
			Thread.sleep(200);
			ShadowLooper.idleMainLooper();
			TestAssets.set("paused", false);
			TestAssets.set("systemData", null);
			AppDescriptor.focusLost = false;
			controller = Robolectric.buildActivity(AppDescriptor.class).setup();
			break;
		case "wait":
			frames(Integer.parseInt(a[1]));
			break;
		case "shot":
			shot(a.length > 1 ? a[1] : "shot" + (++shots));
			break;
		default:
			throw new IllegalArgumentException("unknown action: " + a[0]);
		}
	}

	static float f(String s) {
		return Float.parseFloat(s);
	}

	View view() {
		return controller.get().screen.getView();
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	void key(int code) {
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
		frames(2);
		controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		frames(2);
	}

	/** One frame: time moves on, the main looper runs, and the view draws (the game's frame). */
	Bitmap frames(int n) {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < n && !controller.get().isFinishing(); i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MS));
			ShadowLooper.idleMainLooper();
			if (controller.get().screen != null)
				view().draw(new Canvas(bitmap));
		}
		return bitmap;
	}

	void shot(String name) throws Exception {
		Bitmap bitmap = frames(1);
		File file = new File("target/play/" + name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
