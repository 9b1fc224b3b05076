/*
 * Shows ScreenManager's current screen's view in the manager's activity and stores that screen on
 * the activity.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

class ScreenSwitchTask implements Runnable {
	final ScreenManager manager;

	ScreenSwitchTask( ScreenManager m) {
		manager = m;
	}

	public void run() {
		manager.activity.showView( ScreenManager.screen.view );
		manager.activity.screen = ScreenManager.screen;
	}
}
