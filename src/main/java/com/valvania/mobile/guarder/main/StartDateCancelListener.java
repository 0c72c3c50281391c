/*
 * Cancel handler for the start-date dialog that does nothing, so no date is saved; the dialog
 * argument is discarded.
 */
package com.valvania.mobile.guarder.main;

import android.content.DialogInterface;

final class StartDateCancelListener implements android.content.DialogInterface.OnClickListener {

    @Override
    public final void onClick(DialogInterface dialoginterface, int i) {}

    StartDateCancelListener(StartDatePreferenceDialog dlg) {}
}
