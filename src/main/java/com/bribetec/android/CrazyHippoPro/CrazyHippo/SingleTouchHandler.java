/*
 * Follows a single touch in game coordinates, forwards down, move and up to the game, and draws a
 * debug marker and readout at the last position.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.MotionEvent;

class SingleTouchHandler implements TouchHandler {

	private float touchX;
	private float touchY;

	final GameBase game;

	/**
	 * Last raw action code, -1 until the first event; draw sets no color for values its switch
	 * does not list.
	 */
	private int action;

	SingleTouchHandler( GameBase g) {
		game = g;
		touchX = -1;
		touchY = -1;
		action = -1;
	}

	@Override
	public void draw(Painter painter) {
		
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			painter.setColor(255);
			break;
		case MotionEvent.ACTION_UP:
			painter.setColor(16711680);
			break;
		case MotionEvent.ACTION_MOVE:
			painter.setColor(65280);
			break;
		}

		int x, y, w, h;
		x = painter.getClipX();
		y = painter.getClipY();
		w = painter.getClipWidth();
		h = painter.getClipHeight();

		painter.setClip((int) (touchX) - 11, (int) (touchY) - 11, 22, 22);
		painter.drawArc((int) (touchX) - 10, (int) (touchY) - 10, 20, 20, 0, 360);
		painter.setColor(0);
		painter.fillRect((int) (touchX) - 1, (int) (touchY) - 1, 2, 2);

		painter.setClip(0, 0, 151, 70);

		for (int i = 0; i < 69; i = i + 2) {
			painter.drawLine(0, i, 150, i);
		}

		painter.setColor(16777215);
		painter.drawString("TSX: " + touchX, 1, 1, 0);
		painter.drawString("TSY: " + touchY, 1, 15, 0);

		if (touchX > 0 && touchX < 100 && touchY < 50) {
			if (AppContext.getContext() != null) {
				// nudge the marker down out of the top-left corner
				try {
					touchY = 51;
				} catch (Exception e) {
				}
			}
		}
		

		painter.setClip(x, y, w, h);

		painter.drawString("DEBUG_NUM: " + GameBase.label, 1, 200, 0);
	}

	
	@Override
	public boolean onTouchEvent( MotionEvent event) {

		// Example: raw x 130, bufferX 30, scaleX 0.5 gives 200.
		float x = (event.getX() - GameBase.bufferX) * 1.0f / GameBase.scaleX;
		float y = (event.getY() - GameBase.bufferY) * 1.0f / GameBase.scaleY;

		// Stored before the switch, so actions with no case here, such as cancel, still become the
		// state draw reads.
		action = event.getAction();

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			{
				game.onPointerDown((int) x, (int) y);
				touchX = x;
				touchY = y;
			}
			break;

		case MotionEvent.ACTION_MOVE:
			{
				touchX = x;
				touchY = y;
				game.onPointerMove((int) x, (int) y);
			}
			break;

		case MotionEvent.ACTION_UP:
			{
				// Release reports the last down or move position, not the up event's own
				// coordinates.
				game.onPointerUp((int) touchX, (int) touchY);
			}
			break;
		}

		// Every event counts as consumed, whatever its action.
		return true;
	}

}
