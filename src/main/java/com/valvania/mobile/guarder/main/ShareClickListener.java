/*
 * Share button handler. It passes the fixed tuple Main/Buttons/Share to n.b().a, then opens the
 * system chooser with a plain-text message.
 */
package com.valvania.mobile.guarder.main;

import android.content.Intent;
import android.view.View;

import com.valvania.mobile.guarder.R;

final class ShareClickListener implements View.OnClickListener {

    private TabHost host;

    @Override
    public final void onClick(View view) {
        
        com.google.a.a.a.n.b().a("Main", "Buttons", "Share", 0L);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The text is the localized share phrase followed directly by the app's Play Store link,
        // with no separator added between them.
        intent.putExtra(
            Intent.EXTRA_TEXT,
            (new StringBuilder(String.valueOf(host.getResources().getString(R.string.str_share_to_friend))))
                .append("https://play.google.com/store/apps/details?id=com.valvania.mobile.guarder").toString());

        intent.setType("text/plain");
        // createChooser asks for a target every time, under the localized title, instead of going
        // to a default app.
        host.startActivity(Intent.createChooser(intent, host.getResources().getString(R.string.traffic_share_to_friends)));
    
    }

    ShareClickListener(TabHost t) { host = t; }
}
