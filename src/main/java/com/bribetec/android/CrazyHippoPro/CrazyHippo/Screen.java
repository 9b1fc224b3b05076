/*
 * Abstract base for screens that builds its GameView at construction and supplies do-nothing
 * hooks, with event hooks returning false; width and height come from GameBase's design size, not
 * the view.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

public abstract class Screen {

	public ArrayList items;

	protected GameView view;

	public OptionListener listener;
	
	public Screen() {
		items = new ArrayList();
		// Called from the constructor, so an override runs before any subclass field initializers.
		createView();
	}

	public void onSizeChange(int width, int height) {

	}

	public boolean onKeyEvent(KeyEvent ke) {

		return false;
	}

	public GameView getView() {
		return view;
	}

	public View createView() {

		view = new GameView( AppContext.getContext(), this);

		return view;
	}

	public int getHeight() {
		return (int) (GameBase.designHeight);
	}

	public int getWidth() {
		return (int) (GameBase.designWidth);
	}

	protected void onDraw( Canvas canvas ){

	}

	public boolean onTouchEvent( MotionEvent event) {
		return false;
	}
	
	public void onWindowFocusChanged( boolean hasFocus ) {
		
	}	

	/**
	 * Schedules a redraw of the view; posting lets callers off the UI thread use it.
	 */
	public void postInvalidate() {
		view.postInvalidate();
	}

	protected void sizeChanged(int width, int height) {

	}

}
