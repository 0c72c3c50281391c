/*
 * Gives the refresh button touch feedback: a cyan background on press and white on release.
 */
package com.valvania.mobile.guarder.main;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class TouchHighlightSecondListener implements View.OnTouchListener {

    private TabHost host;

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        
        // Cyan while pressed, white on release.
        if (motionevent.getAction() == MotionEvent.ACTION_DOWN) {
        
            // The refresh button is recoloured whatever view the listener is attached to, since
            // the view argument is not used.
            host.refreshButton.setBackgroundColor(Color.CYAN);
        
        } else if (motionevent.getAction() == MotionEvent.ACTION_UP) {
        
            host.refreshButton.setBackgroundColor(Color.WHITE);
        
        }
        
        // Returning false leaves the event unconsumed, so the view still processes the touch
        // itself, including its click on release.
        return false;
    
    }

    TouchHighlightSecondListener(TabHost t) { host = t; }
}
