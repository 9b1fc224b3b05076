/*
 * Maps each motion event onto per-pointer game callbacks and draws a debug overlay for pointer
 * slot 0. Positions and states live in three arrays indexed by pointer id, created on the first
 * event. Coordinates pass through GameBase's buffer offset and scale, and before every
 * onPointerDown, onPointerMove or onPointerUp the pointer id is handed to the game through a
 * reflected setter. The action and pointer index come from getActionMasked and getActionIndex.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.MotionEvent;

import java.lang.reflect.Method;

class MultiTouchHandler implements TouchHandler {
	final GameBase game;

	/**
	 * GameBase method invoked reflectively with a boxed id; exceptions are caught and dropped in
	 * setPointerId, so callbacks go ahead regardless.
	 */
	Method pointerIdSetter;
	
	/**
	 * Per-id position and state, GameBase.pointerCount entries each, left null until onTouchEvent
	 * first runs, which keeps draw a no-op until then.
	 */
	private float[] pointerXs;
	private float[] pointerYs;
	private int[] pointerStates;
	
	/**
	 * pointerStates values; slot 0's state picks the marker color in draw, and upState also marks
	 * slots that ACTION_UP need not release.
	 */
	static final int downState = 0;
	static final int moveState = 2;
	static final int upState = 1;

	
	public void setPointerId( int id) {
		try {
			pointerIdSetter.invoke(game, new Integer(id));
		} catch (Exception e) {
		}
	}

	/**
	 * setter must be a GameBase method that takes one Integer argument.
	 */
	public MultiTouchHandler(GameBase g, Method setter ) {
		game = g;
		pointerIdSetter = setter;
	}

	
	/**
	 * Saves the clip, draws a ring and dot at slot 0 and a 151 by 70 striped panel showing its
	 * stored coordinates, then restores the clip and prints GameBase.label.
	 */
	@Override
	public void draw( Painter painter ) {
		if (pointerXs != null) {
			
			switch ( pointerStates[0] ) {
			case MultiTouchHandler.downState:
		        painter.setColor( 255 );
				break;
			case MultiTouchHandler.moveState:
				painter.setColor( 65280 );
				break;
			case MultiTouchHandler.upState:
		        painter.setColor( 16711680 );
				break;
			}
			
			int x, y, w, h;
			x = painter.getClipX();
			y = painter.getClipY();
			w = painter.getClipWidth();
			h = painter.getClipHeight();
			
			// The clip box is 22 pixels square around the point: at (30, 120) it runs from (19,
			// 109) to (41, 131), enclosing the 20-pixel ring.
			painter.setClip( (int) (pointerXs[0]) - 11, (int) (pointerYs[0]) - 11, 22, 22);
	        painter.drawArc( (int) (pointerXs[0]) - 10, (int) (pointerYs[0]) - 10, 20, 20, 0, 360);
	        painter.setColor( 0 );
	        painter.fillRect( (int) (pointerXs[0]) - 1, (int) (pointerYs[0]) - 1, 2, 2);
	        
	        painter.setClip(0, 0, 151, 70);
	        
	        // i takes 0, 2, ..., 68, so 35 lines fill the panel in the dot's color.
	        for ( int i=0; i < 69; i+=2 ) {
	            painter.drawLine( 0, i, 150, i);
	        }
	        
	        painter.setColor( 16777215 );
	        painter.drawString( "TSX: " + pointerXs[0], 1, 1, 0);
	        painter.drawString( "TSY: " + pointerYs[0], 1, 15, 0);
	        
	        if (pointerXs[0] > 0 && pointerXs[0] < 100 && pointerYs[0] < 50 ) {
	        	if ( AppContext.getContext() != null )
	        	{
	        		// nudge the marker down out of the top-left corner
	        		try {
	        			// This write persists: until a down or move replaces it, slot 0's next
	        			// onPointerUp reports y 51.
	        			pointerYs[0] = 51;
	            	} catch ( Exception e ) {	
	            	}
	        	}
	        }	        

		    painter.setClip( x, y, w, h);
	        
		    painter.drawString( "DEBUG_NUM: " + GameBase.label, 1, 200, 0);
		}
		
	}

	
	@Override
	public boolean onTouchEvent( MotionEvent event) {
        boolean handled = false;

		// Allocated once; each slot starts unplaced at (-1, -1) and in upState.
		if (pointerXs == null) {
			pointerXs = new float[GameBase.pointerCount];
			pointerYs = new float[GameBase.pointerCount];
			pointerStates = new int[GameBase.pointerCount];

			int i = 0;
			while (i < GameBase.pointerCount) {
				pointerXs[i] = -1;
				pointerYs[i] = -1;
				pointerStates[i] = upState;
				i++;
			}
		}
		

		int action = event.getActionMasked();
		int pointerIndex;
		int pointerId;

		// The action index is the event position of the pointer the action concerns; its id, not
		// the index, selects the slot.
		pointerIndex = event.getActionIndex();
		pointerId = event.getPointerId( pointerIndex);

		int pointerCount = event.getPointerCount();

		// assume buffer values are the same for the pointers
		float touchX = (event.getX(pointerIndex) - GameBase.bufferX) * 1.0f / GameBase.scaleX;
		// Example: raw y 300, bufferY 20, scaleY 1.4 gives 200; later int casts truncate toward
		// zero.
		float touchY = (event.getY(pointerIndex) - GameBase.bufferY) * 1.0f / GameBase.scaleY;
		
		// The event returns false when the id has no slot or the pointer count exceeds the slot
		// count.
		if ( pointerId < GameBase.pointerCount && pointerCount <= GameBase.pointerCount ) {
			switch (action) {
			// A fresh gesture: each pointer in the event is reported down at its converted
			// position.
			case MotionEvent.ACTION_DOWN:
				if ( pointerId < GameBase.pointerCount ) {
					setPointerId( pointerId);
					game.onPointerDown((int) touchX, (int) touchY);
					pointerXs[pointerId] = touchX; 
					pointerYs[pointerId] = touchY;
					pointerStates[pointerId] = downState;
				}					
				if ( pointerCount > 1 )	 {
					for ( int k=0; k < pointerCount; k++ ) {
						if ( k!=pointerIndex ) {
							int otherId = event.getPointerId( k );
							float otherX = (event.getX( k) - GameBase.bufferX) * 1.0f / GameBase.scaleX;
							float otherY = (event.getY( k) - GameBase.bufferY) * 1.0f / GameBase.scaleY;
			
							if ( otherId < GameBase.pointerCount) {
								setPointerId( otherId);
								game.onPointerDown((int) otherX, (int) otherY);
								pointerXs[otherId] = otherX; 
								pointerYs[otherId] = otherY;
								pointerStates[otherId] = downState;
							}
						}
					}
				}
				break;
	
			case MotionEvent.ACTION_UP:
				if ( pointerId < GameBase.pointerCount ) {
					setPointerId( pointerId);
					// Reported at the last stored position, since the event's own coordinates are
					// not used here.
					game.onPointerUp((int) pointerXs[pointerId], (int) pointerYs[pointerId]);
					pointerStates[pointerId] = upState;
				}
				if ( pointerCount > 1 ) {
					// Any remaining slot, by id, still marked down or moving is released and set
					// to upState.
					for ( int k=0; k < GameBase.pointerCount; k++ )
						if ( k!=pointerId && pointerStates[k]!=upState ) {
							setPointerId( k);
							game.onPointerUp((int) pointerXs[k], (int) pointerYs[k]);
							pointerStates[k] = upState;
						}
				}
				break;
	
			case MotionEvent.ACTION_MOVE:
				if ( pointerId < GameBase.pointerCount ) {
					setPointerId( pointerId);
					game.onPointerMove((int) touchX, (int) touchY);
					pointerXs[pointerId] = touchX; 
					pointerYs[pointerId] = touchY;
					pointerStates[pointerId] = moveState;
				}
				// The other pointers are reported as moves at their current positions and marked
				// moveState.
				if ( pointerCount > 1 ) {
					for ( int k=0; k < pointerCount; k++ ) {
						if ( k!=pointerIndex ) {
							int otherId = event.getPointerId( k );
							float otherX = (event.getX( k) - GameBase.bufferX) * 1.0f / GameBase.scaleX;
							float otherY = (event.getY( k) - GameBase.bufferY) * 1.0f / GameBase.scaleY;
			
							if ( otherId < GameBase.pointerCount ) {
								setPointerId( otherId);
								game.onPointerMove((int) otherX, (int) otherY);
								pointerXs[otherId] = otherX; 
								pointerYs[otherId] = otherY;
								pointerStates[otherId] = moveState;
							}
						}
					}
				}
				break;
	
			// Only the pointer at the action index is reported down; the others are sent as moves
			// at their present positions.
			case MotionEvent.ACTION_POINTER_DOWN:
				if ( pointerId < GameBase.pointerCount ) {
					setPointerId( pointerId);
					game.onPointerDown((int) touchX, (int) touchY);
					pointerXs[pointerId] = touchX; 
					pointerYs[pointerId] = touchY;
					pointerStates[pointerId] = downState;
				}
				for ( int k=0; k < pointerCount; k++ ) {
					if ( k!=pointerIndex ) {
						int otherId = event.getPointerId( k );
						float otherX = (event.getX( k) - GameBase.bufferX) * 1.0f / GameBase.scaleX;
						float otherY = (event.getY( k) - GameBase.bufferY) * 1.0f / GameBase.scaleY;
		
						if ( otherId < GameBase.pointerCount ) {
							setPointerId( otherId);
							game.onPointerMove((int) otherX, (int) otherY);
							pointerXs[otherId] = otherX; 
							pointerYs[otherId] = otherY;
							pointerStates[otherId] = moveState;
						}
					}
				}
				break;
	
			// The lifting pointer is released where it was last stored; the others are reported as
			// moves.
			case MotionEvent.ACTION_POINTER_UP:
				if ( pointerId < GameBase.pointerCount ) {
					setPointerId( pointerId);
					game.onPointerUp((int) pointerXs[pointerId], (int) pointerYs[pointerId]);
					pointerStates[pointerId] = upState;
				}
				for ( int k=0; k < pointerCount; k++ ) {
					if ( k!=pointerIndex ) {
						int otherId = event.getPointerId( k );
						float otherX = (event.getX( k) - GameBase.bufferX) * 1.0f / GameBase.scaleX;
						float otherY = (event.getY( k) - GameBase.bufferY) * 1.0f / GameBase.scaleY;
		
						if ( otherId < GameBase.pointerCount ) {
							setPointerId( otherId);
							game.onPointerMove((int) otherX, (int) otherY);
							pointerXs[otherId] = otherX; 
							pointerYs[otherId] = otherY;
							pointerStates[otherId] = moveState;
						}
					}
				}
				break;
	
			// Cancel leaves every slot as it was and calls nothing, yet handled still becomes
			// true.
			case MotionEvent.ACTION_CANCEL:
				break;
	
			}
			// Reached for every action passing the slot check, even ones no case handles.
			handled = true;
		}
		
		return handled;

	}
	
}
