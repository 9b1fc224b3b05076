/*
 * Single shared manager whose static screen field holds the active Screen; setScreen records the
 * new one and asks the activity to display it on the UI thread.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

public class ScreenManager {

	public static boolean gameLoopEnabled = false;
	static Screen screen = null;
	
	AppDescriptor activity;
		
	private static ScreenManager instance = null;
	public static ScreenManager getInstance( AppDescriptor a) {
		if ( instance==null ) {
			instance = new ScreenManager();
		}
		
		instance.activity = a;
		return instance;
	}
	
	public static Runnable pendingTask = null;

	public void setScreen( Screen s) {
		
		Screen c = screen;
		
		if ( s!=null )
		{
			screen = s;
			// The task reads the static field when it runs, so quick successive calls show the
			// last screen set.
			activity.runOnUiThread( new ScreenSwitchTask( this));
		}
		
		if ( c != null ) {
			((AppDescriptor)AppContext.getContext()).closeOptionsMenu();
		}
	}
	
	public Screen getScreen() {
		return screen;
	}
}
