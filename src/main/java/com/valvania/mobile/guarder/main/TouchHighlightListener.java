/*
 * Gives the settings button touch feedback: a cyan background on press and white on release.
 */
package com.valvania.mobile.guarder.main;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class TouchHighlightListener implements View.OnTouchListener {

    private TabHost host;

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        
        // Cyan while pressed, white on release.
        if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
        
            // The settings button is recoloured whatever view the listener is attached to, since
            // the view argument is not used.
            host.settingsButton.setBackgroundColor(Color.CYAN);
        
        } else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
        
            host.settingsButton.setBackgroundColor(Color.WHITE);
       
        }
        
        // Returning false leaves the event unconsumed, so the view still processes the touch
        // itself, including its click on release.
        return false;
    
    }

    TouchHighlightListener(TabHost a) { host = a; }
}
