/*
 * On click, hides one image and adds a second image view into a RelativeLayout, so the second
 * takes the first's place. The TabHost argument is accepted but not stored.
 */
package com.valvania.mobile.guarder.main;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

final class HideViewClickListener implements View.OnClickListener {

    private final ImageView hideTarget;
    private final RelativeLayout container;
    private final ImageView hiddenView;

    @Override
    public final void onClick(View view) {

        hideTarget.setVisibility(View.GONE);
        // hiddenView must not already have a parent, or addView throws IllegalStateException.
        container.addView(hiddenView);
    
    }

    HideViewClickListener(TabHost t, ImageView iv, RelativeLayout rl, ImageView iv2) {
        
        super();
        
        hideTarget = iv;
        container = rl;
        hiddenView = iv2;
    }
}
