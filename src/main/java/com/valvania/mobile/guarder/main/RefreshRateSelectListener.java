/*
 * Logs each selection in the refresh-rate dialog's adapter view under the dialog's log tag. For
 * example, the third item logs "select:2" because positions start at 0. Clearing the selection
 * does nothing.
 */
package com.valvania.mobile.guarder.main;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

final class RefreshRateSelectListener implements AdapterView.OnItemSelectedListener {

    private RefreshRatePreferenceDialog dialog;

    @Override
    public final void onItemSelected(AdapterView parent, View view, int position, long l) { Log.i(dialog.logTag, (new StringBuilder("select:")).append(position).toString()); }
    
    @Override
    public final void onNothingSelected(AdapterView parent) {}

    RefreshRateSelectListener(RefreshRatePreferenceDialog dlg) { dialog = dlg; }
}
