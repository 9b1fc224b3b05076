/*
 * Turns multi-pointer motion events into per-pointer game callbacks and draws a debug overlay for
 * the first pointer slot. onTouchEvent fills three arrays indexed by pointer id and converts
 * screen coordinates with GameBase's buffer offsets and scales. Just before each matching
 * onPointerDown, onPointerMove or onPointerUp call, it hands the game that pointer's id through a
 * reflected setter. draw reads those arrays, so it draws nothing until a touch event has created
 * them.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.MotionEvent;

import java.lang.reflect.Method;

@SuppressWarnings("deprecation")
class EclairTouchHandler implements TouchHandler {
	final GameBase game;

	/**
	 * Reflected GameBase method given a boxed pointer id; setPointerId swallows any exception it
	 * throws, so the pointer callbacks still run.
	 */
	Method pointerIdSetter;
	
	/**
	 * Position and state per pointer id, each array GameBase.pointerCount long and null until the
	 * first touch event.
	 */
	private float[] pointerXs;
	private float[] pointerYs;
	private int[] pointerStates;
	
	/**
	 * Values kept in pointerStates; draw chooses the marker color from slot 0's state, and
	 * ACTION_UP skips slots already in upState.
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
	 * setter must be a GameBase method that accepts one Integer.
	 */
	public EclairTouchHandler(GameBase g, Method setter ) {
		game = g;
		pointerIdSetter = setter;
	}

	
	/**
	 * Draws a ring and dot at slot 0's position, then a 151 by 70 panel of lines with its
	 * coordinates as text, then restores the clip saved on entry.
	 */
	@Override
	public void draw( Painter painter ) {
		if (pointerXs != null) {
			
			switch ( pointerStates[0] ) {
			case EclairTouchHandler.downState:
		        painter.setColor( 255 );
				break;
			case EclairTouchHandler.moveState:
				painter.setColor( 65280 );
				break;
			case EclairTouchHandler.upState:
		        painter.setColor( 16711680 );
				break;
			}
			
			int x, y, w, h;
			x = painter.getClipX();
			y = painter.getClipY();
			w = painter.getClipWidth();
			h = painter.getClipHeight();
			
			// The 22-pixel clip box holds the 20-pixel ring; for a point at (50, 80) it spans (39,
			// 69) to (61, 91).
			painter.setClip( (int) (pointerXs[0]) - 11, (int) (pointerYs[0]) - 11, 22, 22);
	        painter.drawArc( (int) (pointerXs[0]) - 10, (int) (pointerYs[0]) - 10, 20, 20, 0, 360);
	        painter.setColor( 0 );
	        painter.fillRect( (int) (pointerXs[0]) - 1, (int) (pointerYs[0]) - 1, 2, 2);
	        
	        painter.setClip(0, 0, 151, 70);
	        
	        // Every second row from 0 to 68 gives 35 lines, drawn in the color last set for the
	        // dot.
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
	        			// The new y stays in pointerYs, so unless a down or move overwrites it,
	        			// the next onPointerUp for slot 0 reports y 51.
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

		// First event only: every slot starts at (-1, -1) in upState.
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
		

		int action = event.getAction();
		int actionCode = action & MotionEvent.ACTION_MASK;
		int pointerId;
		int pointerIndex;

		// The index sits in the action's high bits: an action of 0x0105 gives index 1 and code
		// ACTION_POINTER_DOWN.
		pointerIndex = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		pointerId = event.getPointerId( pointerIndex);

		int pointerCount = event.getPointerCount();

		// assume buffer values are the same for the pointers
		float touchX = (event.getX(pointerIndex) - GameBase.bufferX) * 1.0f / GameBase.scaleX;
		// Example: raw x 250 with bufferX 10 and scaleX 2 gives 120; the int casts below drop any
		// fraction.
		float touchY = (event.getY(pointerIndex) - GameBase.bufferY) * 1.0f / GameBase.scaleY;
		
		// Events are ignored and return false when the id does not fit a slot, or when the event
		// holds more pointers than there are slots.
		if ( pointerId < GameBase.pointerCount && pointerCount <= GameBase.pointerCount ) {
			switch ( actionCode ) {
			// Every pointer in the event is reported pressed at its own converted position.
			case MotionEvent.ACTION_DOWN:
				setPointerId( pointerId);
				game.onPointerDown((int) touchX, (int) touchY);
				pointerXs[pointerId] = touchX; 
				pointerYs[pointerId] = touchY;
				pointerStates[pointerId] = downState;					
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
				setPointerId( pointerId);
				// Release uses the stored position for the slot, not the event's coordinates.
				game.onPointerUp((int) pointerXs[pointerId], (int) pointerYs[pointerId]);
				pointerStates[pointerId] = upState;
				// With several pointers, each other slot not already up is released as well; this
				// loop walks slot ids, not event indexes.
				if ( pointerCount > 1 ) {
					for ( int k=0; k < GameBase.pointerCount; k++ )
						if ( k!=pointerId && pointerStates[k]!=upState ) {
							setPointerId( k);
							game.onPointerUp((int) pointerXs[k], (int) pointerYs[k]);
							pointerStates[k] = upState;
						}
				}
				break;
	
			case MotionEvent.ACTION_MOVE:
				setPointerId( pointerId);
				game.onPointerMove((int) touchX, (int) touchY);
				pointerXs[pointerId] = touchX; 
				pointerYs[pointerId] = touchY;
				pointerStates[pointerId] = moveState;				
				if ( pointerCount > 1 )  {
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
	
			// The new pointer goes down and each other pointer in the event is reported as a move
			// where it now is.
			case MotionEvent.ACTION_POINTER_DOWN:
				setPointerId( pointerId);
				game.onPointerDown((int) touchX, (int) touchY);
				pointerXs[pointerId] = touchX; 
				pointerYs[pointerId] = touchY;
				pointerStates[pointerId] = downState;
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
	
			// The lifted pointer, matched by index, is released at its stored position and the
			// rest are reported as moves.
			case MotionEvent.ACTION_POINTER_UP:
				setPointerId( pointerId);
				game.onPointerUp((int) pointerXs[pointerId], (int) pointerYs[pointerId]);
				pointerStates[pointerId] = upState;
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
	
			// Cancel changes no slot and calls nothing on the game, yet still returns true.
			case MotionEvent.ACTION_CANCEL:
				break;
	
			}
			handled = true;
		}
		
		return handled;

	}
	
}
