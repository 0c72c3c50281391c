/*
 * Runs a full-screen ad page whose views are wired in onCreate: the AdView gets a leave listener
 * and the page root a close listener. The refresh runnable is posted to the activity's handler at
 * once, so its first run comes as soon as the main looper is free. onResume and onPause keep the
 * paused flag in step with the foreground state, and onDestroy drops any pending post of the
 * runnable.
 */
package com.valvania.mobile.guarder.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvania.mobile.guarder.R;

/**
 * A full-screen ad page: a tap ends it, and the ad reloads every 30 s while it is shown.
 */
public class AdActivity extends Activity {

    TelephonyManager telephonyManager;
    AdView adView;
    AdRequest adRequest;
    /**
     * True from onPause until the next onResume; only those two callbacks write it.
     */
    boolean paused;
    Handler handler = new Handler();

    private final Runnable refreshTask = new AdRefreshTask(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.ad_activity);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        adRequest = new AdRequest();
        adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new AdLeaveListener(this));
        findViewById(R.id.ad_page).setOnClickListener(new AdCloseListener(this));
        handler.post(refreshTask);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refreshTask);
        super.onDestroy();
    }
}
