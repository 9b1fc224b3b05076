package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.KeyEvent;

/**
 * Routes hardware keys to the game. MENU and BACK are always consumed; other keys reach the game
 * only while GameBase.soundOn is set.
 */
class DefaultKeyHandler implements KeyHandler {

	final GameBase game;

	DefaultKeyHandler(GameBase g) {
		game = g;

	}

	@Override
	public boolean onKeyEvent(KeyEvent event) {
		boolean result = false;
		int keyCode = event.getKeyCode();

		if (keyCode == KeyEvent.KEYCODE_MENU) {
			result = true;
			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				// A first press goes to onKeyDownCode, and auto-repeats go to onKeyAction.
				if (event.getRepeatCount() == 0)
					game.onKeyDownCode(-8);
				else
					game.onKeyAction(-8);
			} else if (action == KeyEvent.ACTION_UP) {
				game.onKeyUpCode(-8);
			}
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			result = true;
			int action = event.getAction();
			if (action == KeyEvent.ACTION_DOWN) {
				if (event.getRepeatCount() == 0)
					game.onKeyDownCode(GameBase.exitCode);
				else
					game.onKeyAction(GameBase.exitCode);
			} else if (action == KeyEvent.ACTION_UP) {
				game.onKeyUpCode(GameBase.exitCode);
			}
		} else {
			// Other keys still return false, so the system handles them as well.
			if (GameBase.soundOn) {
				result = false;

				int action = event.getAction();
				if (action == KeyEvent.ACTION_DOWN) {
					if (event.getRepeatCount() == 0)
						game.onKeyDownCode(keyCode);
					else
						game.onKeyAction(keyCode);
				} else if (action == KeyEvent.ACTION_UP) {
					game.onKeyUpCode(keyCode);
				}

			}
		}

		return result;
	}

}
