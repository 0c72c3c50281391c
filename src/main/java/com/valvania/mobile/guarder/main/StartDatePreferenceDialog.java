/*
 * Edits the start date of the period with a DatePicker. onCreateDialogView loads the stored
 * yyyy-MM-dd value into the picker, the builder gets its own OK and Cancel listeners, and
 * saveStartDate formats the picker back into the preference.
 */
package com.valvania.mobile.guarder.main;

import android.app.AlertDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

/**
 * Picks the day the monthly period starts, stored as yyyy-MM-dd.
 */
public class StartDatePreferenceDialog extends android.preference.DialogPreference {

    /** DatePicker months start at 0. */
    public static int monthOffset = 1;
    /** Days of each month, leap days ignored. */
    public static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    /** Days of the year before each month. */
    public static int[] cumulativeDaysInMonth = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334};

    private DatePicker datePicker;

    public StartDatePreferenceDialog(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected View onCreateDialogView() {

        datePicker = new DatePicker(getContext());
        // An empty stored value splits into one part, so the picker keeps its own starting date,
        // which comes from the device clock.
        String[] stored = getPersistedString("").split("-");
        if (stored.length == 3) {
            datePicker.updateDate(Integer.valueOf(stored[0]), Integer.valueOf(stored[1]) - monthOffset, Integer.valueOf(stored[2]));
        }
        return datePicker;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        builder.setPositiveButton(android.R.string.ok, new StartDateConfirmListener(this));
        builder.setNegativeButton(android.R.string.cancel, new StartDateCancelListener(this));
    }

    static void saveStartDate(StartDatePreferenceDialog dialog) {

        DatePicker dp = dialog.datePicker;
        // Month index 2 becomes 03 and day 5 becomes 05, so stored dates sort correctly as
        // strings, which the daily query's >= test relies on.
        dialog.persistString(dp.getYear() + "-" + String.format("%02d", dp.getMonth() + monthOffset) + "-" + String.format("%02d", dp.getDayOfMonth()));
    }
}
