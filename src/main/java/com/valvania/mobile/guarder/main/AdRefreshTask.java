/*
 * Reloads AdActivity's ad every 30 seconds while the activity is not paused. It reposts itself on
 * the activity's handler even when the load is skipped, so the cycle keeps going.
 */
package com.valvania.mobile.guarder.main;

final class AdRefreshTask implements Runnable {

    private AdActivity activity;

    AdRefreshTask(AdActivity a) { activity = a; }

    public final void run() {
        if (activity.adView != null && !activity.paused) { activity.adView.loadAd(activity.adRequest); }
        activity.handler.postDelayed(this, 30000);
    }
}
