/*
 * Click handler that opens SettingsActivity with an explicit intent built from the host's
 * application context.
 */
package com.valvania.mobile.guarder.main;

import android.content.Intent;
import android.view.View;

final class SettingsOpenListener implements View.OnClickListener {

    private TabHost host;

    @Override
    public final void onClick(View view) {
        
        Intent intent = new Intent(host.getApplicationContext(), SettingsActivity.class);
        host.startActivity(intent);
    
    }

    SettingsOpenListener(TabHost t) { host = t; }
}
