/*
 * Stand-in for the ad library's AdView, which is not served here. There is no ad network: it is
 * a plain view that layouts can hold, and loadAd tells its listener onAdLoaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setAdListener(AdListener adListener) { listener = adListener; }

    public void loadAd(AdRequest request) {
        if (listener != null) { listener.onAdLoaded(); }
    }
}
