/*
 * Shows live transfer rates on page 0 with an ad below them. onCreateView posts the ad reload and
 * periodic runnables to the fragment's handler, and onDestroyView removes them so they stop
 * together with the views they touch. While the fragment is resumed, a receiver on fragmentAction
 * runs a RefreshTrafficTask when realtimeAction carries "1". That task reads lastRx, lastTx and
 * lastTime and then overwrites them with the new sums.
 */
package com.valvania.mobile.guarder.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.receiver.FragmentUpdateReceiver;

/**
 * Page 0: the download and upload rates, refreshed every second, above an ad.
 */
public class RealtimeTrafficFragment extends Fragment {

    AdView adView;
    AdRequest adRequest;
    boolean paused;
    Handler handler = new Handler();
    TextView trafficText;
    /** The previous tick's counter sums and time, for the rates. */
    long lastRx;
    long lastTx;
    long lastTime;

    private final Runnable adReloadTask = new AdReloadTask(this);
    private final Runnable periodicTask = new PeriodicTaskRunner(this);
    private final BroadcastReceiver updateReceiver = new FragmentUpdateReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An empty prefix with rates on makes the text just the rates. While lastTime is still
            // 0, the task takes the previous sample as one second earlier with the same sums, so
            // the first rates are 0.
            if ("1".equals(intent.getStringExtra(realtimeAction))) { new RefreshTrafficTask(RealtimeTrafficFragment.this, "", true).execute(); }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.realtime_traffic, container, false);
        trafficText = (TextView) view.findViewById(R.id.realtime_text);
        adView = (AdView) view.findViewById(R.id.adView);
        adRequest = new AdRequest();
        handler.post(adReloadTask);
        handler.post(periodicTask);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        getActivity().registerReceiver(updateReceiver, new IntentFilter(FragmentUpdateReceiver.fragmentAction));
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Unregistered on every pause to match the register in onResume; unregistering a receiver
        // that is not registered throws.
        getActivity().unregisterReceiver(updateReceiver);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacks(adReloadTask);
        handler.removeCallbacks(periodicTask);
        super.onDestroyView();
    }
}
