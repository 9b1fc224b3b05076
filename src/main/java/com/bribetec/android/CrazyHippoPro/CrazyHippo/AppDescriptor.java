package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;
import mm.purchasesdk.PurchaseCode;

/**
 * The launcher Activity: shows the current screen's view, feeds it keys, focus and the
 * accelerometer, and hands billing answers back.
 */
public class AppDescriptor extends Activity implements SensorEventListener, OnPurchaseListener {

	/** Accelerometer x in m/s^2, while resumed. */
	public static float sensorValue = 0F;
	/** Set while paused, so stray redraws don't advance the game. */
	public static boolean drawingSuspended = false;
	public static boolean focusLost = false;

	private static AppDescriptor current;

	public Screen screen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		current = this;
		AppContext.setContext(this);
		// The resolution first: FontSet's tables are indexed by it when that class loads.
		cGame.selectResolution(getWindowManager().getDefaultDisplay().getHeight());
		cGame game = new cGame();
		ScreenManager.getInstance(this).setScreen(game);
		game.startGame();
		new Thread(new ServerPingTask()).start();
	}

	public void showView(GameView view) {
		setContentView(view);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		view.requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (screen != null && screen.getView().handleKey(event))
			return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (screen != null && screen.getView().handleKey(event))
			return true;
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		drawingSuspended = false;
		SensorManager sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null)
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		if (screen != null)
			screen.postInvalidate();
	}

	@Override
	protected void onPause() {
		super.onPause();
		((SensorManager) getSystemService(SENSOR_SERVICE)).unregisterListener(this);
		drawingSuspended = true;
		if (!focusLost && screen instanceof GameBase) {
			focusLost = true;
			((GameBase) screen).onFocusLost();
		}
	}

	public void onSensorChanged(SensorEvent event) {
		sensorValue = event.values[0];
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Writes the current screen as the PNG that GameBase.ShareGame shares.
	 */
	public static boolean takeScreenShot() {
		if (current == null || current.screen == null)
			return false;
		View view = current.screen.getView();
		if (view.getWidth() <= 0 || view.getHeight() <= 0)
			return false;
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		File dir = new File(Environment.getExternalStorageDirectory(), "com.bribetec.CrazyHippo");
		dir.mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(new File(dir, "crazy_hippo.png"));
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The J2ME application property: only MIDlet-Version, the app's version name. */
	public String getProperty(String key) {
		if (!"MIDlet-Version".equals(key))
			return null;
		try {
			return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	/** Ends the Activity once the game loop has stopped. */
	public void release() {
		// The game has freed its key arrays: no more frames.
		drawingSuspended = true;
		runOnUiThread(new Runnable() {
			public void run() {
				finish();
			}
		});
	}

	/** The billing answer, posted on the main looper: paid grants the item, anything else refuses it. */
	public void onBillingFinish(int code, HashMap result) {
		String payCode = (String) result.get(Purchase.PAYCODE);
		if (code == PurchaseCode.ORDER_OK)
			cGame.instance.isPaymentEnabled(payCode);
		else
			cGame.instance.onCommand(payCode, code);
	}
}
