/*
 * Ad callbacks for TabHost. Closing the ad starts AdExitProcess for a result with request code 2.
 * Load success or failure shows a short toast, but only when TabHost.isDebugEnabled returns true.
 * Leaving the application through the ad does nothing here.
 */
package com.valvania.mobile.guarder.main;

import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;

final class MainAdListener extends AdListener {

    private TabHost host;

    @Override
    public final void onAdClosed() {

        // The superclass handler runs first, then the exit screen is started.
        super.onAdClosed();
        
        Intent intent = new Intent(host.getApplicationContext(), AdExitProcess.class);
        // Request code 2 is what the host receives back in its activity-result callback when
        // AdExitProcess finishes.
        host.startActivityForResult(intent, 2);
    
    }

    @Override
    public final void onAdFailedToLoad(int erroreCode) {
        
        // The error code is ignored; every failure shows the same fixed text.
        if (TabHost.isDebugEnabled(host)) {
            
            Toast.makeText(host.getApplicationContext(),
                           String.format("AdFailedToLoad"),
                           Toast.LENGTH_SHORT)
                .show();
        }
    }

    @Override
    public final void onAdLeftApplication() {}

    @Override
    public final void onAdLoaded() {

        if (TabHost.isDebugEnabled(host)) { Toast.makeText(host.getApplicationContext(), "AdLoaded", Toast.LENGTH_SHORT).show(); }

    }

    MainAdListener(TabHost t) { host = t; }
}
