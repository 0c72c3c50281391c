package com.valvania.mobile.guarder.main;

import android.os.AsyncTask;
import android.os.SystemClock;

import com.valvania.mobile.guarder.R;

/**
 * Reads the counters of every known interface and shows the download and upload rates since the
 * previous run, after the given prefix.
 */
final class RefreshTrafficTask extends AsyncTask<Void, Void, long[]> {

    private RealtimeTrafficFragment owner;
    private String prefix;
    private boolean showRates;

    RefreshTrafficTask(RealtimeTrafficFragment r, String s, boolean show) {
        owner = r;
        prefix = s;
        showRates = show;
    }

    @Override
    protected final long[] doInBackground(Void... params) {

        long rx = 0L;
        long tx = 0L;
        for (int i = 0; i < TrafficCounter.mobileInterfaceNames.length; i++) {
            TrafficCounter counter = new TrafficCounter(TrafficCounter.mobileInterfaceNames[i], i + 1);
            counter.readCounters();
            rx += counter.getRxBytes();
            tx += counter.getTxBytes();
        }
        return new long[] {rx, tx, SystemClock.elapsedRealtime()};
    }

    @Override
    protected final void onPostExecute(long[] now) {

        // The first run has nothing to compare with, so its rates are zero.
        if (owner.lastTime == 0L) {
            owner.lastRx = now[0];
            owner.lastTx = now[1];
            owner.lastTime = now[2] - 1000L;
        }
        float seconds = Math.max(1L, now[2] - owner.lastTime) / 1000f;
        String text = prefix;
        if (showRates) {
            text += owner.trafficText.getResources().getString(R.string.realtime_rates,
                    (now[0] - owner.lastRx) / 1024f / seconds, (now[1] - owner.lastTx) / 1024f / seconds);
        }
        owner.trafficText.setText(text);
        owner.lastRx = now[0];
        owner.lastTx = now[1];
        owner.lastTime = now[2];
    }
}
