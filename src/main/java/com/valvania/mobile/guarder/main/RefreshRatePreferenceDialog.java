/*
 * Offers the refresh intervals in a spinner built from R.array.refresh_rates. The spinner starts
 * at the stored index, and the chosen position is written back only when the dialog closes with
 * OK.
 */
package com.valvania.mobile.guarder.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.valvania.mobile.guarder.R;

/**
 * How often the service refreshes; the stored value is an index into refreshIntervals.
 */
public class RefreshRatePreferenceDialog extends android.preference.DialogPreference {

    /** Seconds, in the order of R.array.refresh_rates. */
    public static int[] refreshIntervals = {1, 3, 5, 10, 30, 60};
    /**
     * When nothing is stored yet, index 2 picks refreshIntervals[2], which is 5 seconds.
     */
    public static int defaultIndex = 2;

    String logTag = "RefreshRatePreferenceDialog";
    private Spinner spinner;

    public RefreshRatePreferenceDialog(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected View onCreateDialogView() {

        spinner = new Spinner(getContext());
        spinner.setAdapter(ArrayAdapter.createFromResource(getContext(), R.array.refresh_rates, android.R.layout.simple_spinner_item));
        spinner.setSelection(getPersistedInt(defaultIndex));
        spinner.setOnItemSelectedListener(new RefreshRateSelectListener(this));
        return spinner;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        // The position is stored, not the seconds, so the array resource and refreshIntervals must
        // stay in the same order.
        if (positiveResult) { persistInt(spinner.getSelectedItemPosition()); }
    }
}
