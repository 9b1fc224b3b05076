/*
 * Contract pairing motion-event handling with drawing through a Painter.
 */
package com.bribetec.android.CrazyHippoPro.CrazyHippo;

import android.view.MotionEvent;

interface TouchHandler {
    public boolean onTouchEvent( MotionEvent event);
    public void draw( Painter painter );
}
