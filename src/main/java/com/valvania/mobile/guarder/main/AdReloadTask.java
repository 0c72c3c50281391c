/*
 * Same 30-second reload loop as for the activity, but reading the view, request, pause flag and
 * handler from a RealtimeTrafficFragment. It reposts itself whether or not the load ran.
 */
package com.valvania.mobile.guarder.main;

final class AdReloadTask implements Runnable {

    private RealtimeTrafficFragment owner;

    AdReloadTask(RealtimeTrafficFragment r) { owner = r; }

    public final void run() {
        if (owner.adView != null && !owner.paused) { owner.adView.loadAd(owner.adRequest); }
        owner.handler.postDelayed(this, 30000);
    }
}
