package com.valvania.mobile.guarder.main;

import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;

final class TouchHighlightThirdListener implements View.OnTouchListener {

    private TabHost host;

    @Override
    public final boolean onTouch(View view, MotionEvent motionevent) {
        
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP: cyan while pressed, white on release.
        if (motionevent.getAction() == 0) {
        
            host.shareButton.setBackgroundColor(Color.CYAN);
        
        } else if (motionevent.getAction() == 1) {
        
            host.shareButton.setBackgroundColor(Color.WHITE);
       
        }
        
        // Returns false so the view's click listener still gets the touch.
        return false;
    
    }

    TouchHighlightThirdListener(TabHost t) { host = t; }
}
