/*
 * Android View that forwards drawing, touch and focus changes to the Screen it wraps. handleKey is
 * not an override, so key events reach the Screen only when a caller passes them in.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.content.Context;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

public class GameView extends View {

	private Screen core;

	public GameView(Context context, Screen core) {
		super(context);
		this.core = core;
	}

	public boolean handleKey(KeyEvent event) {
		return core.onKeyEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		core.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent mev) {
		return core.onTouchEvent(mev);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		core.onWindowFocusChanged(hasFocus);
	}

}
