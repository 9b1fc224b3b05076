/*
 * Translates hardware keys into game key calls: MENU and BACK become codes -8 and
 * GameBase.exitCode and are always consumed, while other keys pass through only when
 * GameBase.otherKeysEnabled is set.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.KeyEvent;

class TrackingKeyHandler implements KeyHandler {
	final GameBase game;
		
	TrackingKeyHandler( GameBase g ) {
		game = g;
		
	}

	@Override
	public boolean onKeyEvent( KeyEvent event ) {
		// Stays false unless MENU or BACK matched.
		boolean result = false;
		int keyCode = event.getKeyCode();
		
		if ( keyCode==KeyEvent.KEYCODE_MENU ) {
			result = true;
			int action = event.getAction();
			if ( action==KeyEvent.ACTION_DOWN ) {
				// Tracking the MENU down event lets the framework later report it as a long press.
				event.startTracking(); 
				// A repeat count of zero is the first press; higher counts come from holding the
				// key.
				if ( event.getRepeatCount()==0 )
					game.onKeyDownCode( -8 );
				else
					game.onKeyRepeat( -8 );
			}
			else if ( action==KeyEvent.ACTION_UP ) {
				game.onKeyUpCode( -8 );
			}
		} else
		if ( keyCode==KeyEvent.KEYCODE_BACK ) {
			result = true;
			int action = event.getAction();
			if ( action==KeyEvent.ACTION_DOWN ) {
				if ( event.getRepeatCount()==0 )
					game.onKeyDownCode( GameBase.exitCode );
				else
					game.onKeyRepeat( GameBase.exitCode );
			}
			else if ( action==KeyEvent.ACTION_UP ) {
				game.onKeyUpCode( GameBase.exitCode );
			}
		}
		else {
			// Other keys are forwarded only while otherKeysEnabled is set, and always return false.
			if ( GameBase.otherKeysEnabled ) {
				
				result = false;
				
				int action = event.getAction();
				if ( action==KeyEvent.ACTION_DOWN ) {
					if ( event.getRepeatCount()==0 )
						game.onKeyDownCode( keyCode );
					else
						game.onKeyRepeat( keyCode );
				}
				else if ( action==KeyEvent.ACTION_UP ) {
					game.onKeyUpCode( keyCode );
				}
			
			
			
			}
		}
			
		return result;
	}
	
}
