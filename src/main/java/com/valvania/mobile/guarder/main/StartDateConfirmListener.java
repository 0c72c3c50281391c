/*
 * Confirm handler for the start-date dialog: whatever button index arrives, it calls
 * StartDatePreferenceDialog.saveStartDate with the dialog it holds.
 */
package com.valvania.mobile.guarder.main;

import android.content.DialogInterface;

final class StartDateConfirmListener implements android.content.DialogInterface.OnClickListener {

    private StartDatePreferenceDialog dialog;

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) { StartDatePreferenceDialog.saveStartDate(dialog); }

    StartDateConfirmListener(StartDatePreferenceDialog dlg) { dialog = dlg; }
}
