package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start command: runs the launcher Activity the way a player uses it. Actions come from the
 * system property "play", separated by commas:
 *   tap X Y | drag X1 Y1 X2 Y2 | back | menu | tilt V | wait N (frames) | shot [NAME] | restart
 * With no actions it waits 60 frames, takes a shot, waits 46 more and takes another.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", instrumentedPackages = "com.bribetec.android.CrazyHippoPro.CrazyHippo")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play extends GameTest {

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
			tap(f(a[1]), f(a[2]));
			break;
		case "drag":
			touch(MotionEvent.ACTION_DOWN, f(a[1]), f(a[2]));
			for (int i = 1; i <= 8; i++)
				touch(MotionEvent.ACTION_MOVE, f(a[1]) + (f(a[3]) - f(a[1])) * i / 8, f(a[2]) + (f(a[4]) - f(a[2])) * i / 8);
			touch(MotionEvent.ACTION_UP, f(a[3]), f(a[4]));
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

	void shot(String name) throws Exception {
		frames(1);
		File file = new File("target/play/" + name + ".png").getAbsoluteFile();
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screen: " + file);
	}
}
