package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.KeyEvent;

/**
 * Routes hardware keys to the game. MENU and BACK are always consumed; other keys reach the game
 * only while GameBase.otherKeysEnabled is set.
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
				// A first press goes to onKeyDownCode, and auto-repeats go to onKeyRepeat.
				if (event.getRepeatCount() == 0)
					game.onKeyDownCode(-8);
				else
					game.onKeyRepeat(-8);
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
					game.onKeyRepeat(GameBase.exitCode);
			} else if (action == KeyEvent.ACTION_UP) {
				game.onKeyUpCode(GameBase.exitCode);
			}
		} else {
			// Other keys still return false, so the system handles them as well.
			if (GameBase.otherKeysEnabled) {
				result = false;

				int action = event.getAction();
				if (action == KeyEvent.ACTION_DOWN) {
					if (event.getRepeatCount() == 0)
						game.onKeyDownCode(keyCode);
					else
						game.onKeyRepeat(keyCode);
				} else if (action == KeyEvent.ACTION_UP) {
					game.onKeyUpCode(keyCode);
				}

			}
		}

		return result;
	}

}
