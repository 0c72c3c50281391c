/*
 * Handles the refresh button. It shows a restyled, centered toast, starts TrafficsService with the
 * force-history extra set, and recomputes usage from the saved start date. Last, it broadcasts an
 * update request aimed at the page the ViewPager is showing.
 */
package com.valvania.mobile.guarder.main;

import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.receiver.FragmentUpdateReceiver;
import com.valvania.mobile.guarder.service.TrafficsService;

final class RefreshClickListener implements View.OnClickListener {

    private TabHost host;

    @Override
    public final void onClick(View button) {
        
        // Passes the fixed tuple Main/Buttons/Refresh to n.b().a before any other work.
        com.google.a.a.a.n.b().a("Main", "Buttons", "Refresh", 0L);

        // The previous toast is cancelled so it does not wait ahead of the new one. The new toast
        // is stored back in host.toast, so the next tap can cancel it in turn.
        host.toast.cancel();
        host.toast = Toast.makeText(host.getApplicationContext(), host.getResources().getString(R.string.traffic_refresh_traffics), Toast.LENGTH_SHORT);
        View toastView = host.toast.getView();
        // The color is replaced by the next line, so the note_paper drawable is the background
        // that shows.
        toastView.setBackgroundColor(0xff4466aa);
        toastView.setBackgroundResource(R.drawable.note_paper);
        // Looks up the message TextView of the toast's layout by android.R.id.message to restyle
        // its text.
        TextView toastText = (TextView) toastView.findViewById(android.R.id.message);
        toastText.setTextColor(Color.BLACK);
        toastText.setTextSize(15);
        toastText.setGravity(Gravity.CENTER);
        host.toast.setGravity(Gravity.CENTER, 0, 0);
        host.toast.show();

        Intent intent = new Intent(host.getApplicationContext(), TrafficsService.class);
        // The true flag travels under the key TrafficsService.forceHistoryRecord for the service
        // to read.
        intent.putExtra(TrafficsService.forceHistoryRecord, true);
        host.startService(intent);

        // An empty string is passed when no start date is saved under startDateKey.
        TabHost.refreshUsage(host, host.preferences.getString(host.startDateKey, ""));

        // tell the visible page to update itself
        intent = new Intent(FragmentUpdateReceiver.fragmentAction);

        // Only pages 0 and 1 get a broadcast, each with its own extra key set to "1". Any other
        // page sends nothing, though the service start and usage refresh above have already run.
        switch (host.viewPager.getCurrentItem()) {
            
            case 0:
            
                intent.putExtra(FragmentUpdateReceiver.realtimeAction, "1");
                host.sendBroadcast(intent);
            
                break;

            case 1:
            
                intent.putExtra(FragmentUpdateReceiver.dailyAction, "1");
                host.sendBroadcast(intent);
            
                break;
           
        }

    }

    RefreshClickListener(TabHost t) { host = t; }
}
