/*
 * Click handler that hides the help image, then records in TabHost's shared preferences that help
 * was seen, together with the app's current version code.
 */
package com.valvania.mobile.guarder.main;

import android.view.View;
import android.widget.ImageView;

import com.valvania.mobile.guarder.R;

final class HelpDismissListener implements View.OnClickListener {

    private TabHost host;
    private final ImageView imageView;

    @Override
    public final void onClick(View view) {
        
        imageView.setVisibility(View.GONE);
        // Both keys are read from string resources, so the stored preference names are whatever
        // USER_HELP and VERSION_CODE resolve to.
        host.preferencesEditor.putBoolean(host.getResources().getString(R.string.USER_HELP), true);
        host.preferencesEditor.putInt(host.getResources().getString(R.string.VERSION_CODE), host.getVersionCode());
        // Nothing put above is written until commit() runs; commit writes the batch synchronously
        // and returns whether it succeeded.
        host.preferencesEditor.commit();
    
    }

    HelpDismissListener(TabHost t, ImageView iv) {

        super();

        host = t;
        imageView = iv;    
    }
}
