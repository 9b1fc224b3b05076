/*
 * Single-method contract through which key events reach a handler, returning a boolean.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.KeyEvent;

interface KeyHandler {
	public boolean onKeyEvent( KeyEvent event); 
}
