/*
 * Drives the game Activity through GameTest's tap, frames and stage helpers to check three outside
 * services: locked content is ordered through Purchase and unlocked only on a paid answer, a
 * screenshot is written to external storage and shared through a chooser, and start-up sends a GET
 * to the server named in the "crazyhippo.server" property. Purchase answers an order as not paid,
 * posted to the main looper, unless answerNextPaid was called before that order. Each test
 * therefore places one unpaid order and then one paid order. toMainMenu builds a fresh Activity
 * and waits for stage 6, and toWorld1Level4 starts from there.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import static org.junit.Assert.*;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Billing, screenshot + share and the server ping, as the running game reaches them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-port-mdpi", instrumentedPackages = "com.bribetec.android.CrazyHippoPro.CrazyHippo")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OutsideServicesTest extends GameTest {

	@Test
	public void aLockedModeIsOrderedAndOpensOnlyWhenTheAnswerIsPaid() throws Exception {
		toMainMenu();
		tap(95, 470); // MODE 1, locked: ordered, answered not paid
		// The bit stays clear because the answer was not paid, and stage 6 shows the game stayed
		// on the menu.
		assertEquals(0, cGame.playerStats[27] & 1);
		assertEquals(6, stage());
		// Must come before the second tap, because Purchase reads nextPaid when the order is
		// placed and clears it right after.
		Purchase.getInstance().answerNextPaid();
		tap(95, 470);
		assertEquals(1, cGame.playerStats[27] & 1);
	}

	@Test
	public void theFullVersionGateOnWorld1Level4SendsBackToTheMenuUntilPaid() throws Exception {
		toMainMenu();
		// Written straight into the static array, so level 4 can be reached without playing levels
		// 1 to 3.
		cGame.playerStats[9] = 3; // world 1's first three levels done
		toWorld1Level4(); // prompted, answered not paid
		// Bounded at 300 frames, so a gate that never sends the game back fails the assert instead
		// of hanging.
		for (int i = 0; i < 300 && stage() != 6; i++)
			frames(1);
		assertEquals(6, stage());
		assertEquals(0, cGame.playerStats[7] & 1);
		Purchase.getInstance().answerNextPaid();
		toWorld1Level4(); // prompted again, paid
		// Gives the posted paid answer time to reach the game and let the level load into stage
		// 13.
		frames(60);
		assertEquals(13, stage());
		assertEquals(1, cGame.playerStats[7] & 1);
		controller.pause(); // the answer closed the prompt, so a resume now opens the pause panel
		controller.resume();
		controller.get().screen.getView().onWindowFocusChanged(true);
		frames(2);
		assertTrue(cGame.panelActive[1]);
	}

	@Test
	public void screenShotWritesTheScreenAndShareStartsTheChooserWithIt() throws Exception {
		toMainMenu();
		frames(1);
		// The frame stepped just before this gives the screen content; sameAs compares the saved
		// PNG with GameTest's screen bitmap.
		assertTrue(cGame.instance.ScreenShot());
		File png = new File(Environment.getExternalStorageDirectory(), "com.bribetec.CrazyHippo/crazy_hippo.png");
		assertTrue(BitmapFactory.decodeStream(new FileInputStream(png)).sameAs(screen));
		cGame.instance.ShareGame();
		// Robolectric's shadow records the Intent the Activity started, here the chooser wrapping
		// the send Intent.
		Intent chooser = Shadows.shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Uri.fromFile(png), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void startUpPingsTheConfiguredServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the property is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(4);
		server.createContext("/ping", exchange -> {
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			// add throws if the queue of 4 is full; the test expects only one request.
			requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
		});
		server.start();
		// Set before the Activity is created, because creation is when the ping is expected to go
		// out.
		System.setProperty("crazyhippo.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/ping");
		try {
			Robolectric.buildActivity(AppDescriptor.class).create();
			// poll returns null after 10 seconds with no request, so a missing ping fails the
			// assert instead of blocking.
			assertEquals("GET /ping?id=0", requests.poll(10, TimeUnit.SECONDS));
		} finally {
			// Cleared in finally so later tests don't ping a server that has already stopped.
			System.clearProperty("crazyhippo.server");
			server.stop(0);
		}
	}

	void toMainMenu() throws Exception {
		// setup() takes the Activity through create, start and resume, which starts the game loop.
		controller = Robolectric.buildActivity(AppDescriptor.class).setup();
		for (int i = 0; i < 300 && stage() != 5; i++)
			frames(1);
		// Stage 5 waits for a tap; the centre of the 480x800 screen is tapped to move on to the
		// menu.
		tap(240, 400);
		for (int i = 0; i < 300 && stage() != 6; i++)
			frames(1);
		frames(30);
	}

	void toWorld1Level4() throws Exception {
		tap(240, 360); // PLAY
		frames(40);
		tap(240, 560); // ENTER world 1
		frames(40);
		tap(405, 230); // level 4
		frames(40);
		tap(400, 42); // START in the shop, then a tap on the loading screen
		// Every 20th pass taps instead of stepping a frame, which gets past the loading screen;
		// the loop allows at most 300 passes.
		for (int i = 0; i < 300 && stage() != 13; i++)
			if (i % 20 == 19)
				tap(240, 400);
			else
				frames(1);
	}
}
