package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The Activity starts cGame's loop: splash, title, a tap, the main menu; BACK there ends the game. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", instrumentedPackages = "com.bribetec.android.CrazyHippoPro.CrazyHippo")
public class StartUpTest extends GameTest {

	@Test
	public void bootsToTheMainMenuAndBackThereEndsTheGame() throws Exception {
		controller = Robolectric.buildActivity(AppDescriptor.class).setup();
		assertEquals(2, framesUntilStage(2));
		assertEquals(5, framesUntilStage(5));
		tap(240, 400);
		assertEquals(6, framesUntilStage(6));
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(-1, cGame.runState);
		Thread.sleep(200); // the loop thread ends and asks the Activity to finish
		ShadowLooper.idleMainLooper();
		assertTrue(controller.get().isFinishing());
	}

	int framesUntilStage(int stage) throws Exception {
		for (int i = 0; i < 300 && stage() != stage; i++)
			frames(1);
		return stage();
	}
}
