/*
 * Click handler that closes the AdActivity it was built with by calling finish() on it.
 */
package com.valvania.mobile.guarder.main;

import android.view.View;

final class AdCloseListener implements View.OnClickListener {

    private AdActivity activity;

    AdCloseListener(AdActivity a) { activity = a; }

    @Override
    public final void onClick(View view) { activity.finish(); }
}
