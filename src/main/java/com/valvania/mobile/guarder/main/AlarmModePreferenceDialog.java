/*
 * Lets the user set the alarm threshold on a seek bar inflated from alarm_dialog. A
 * PercentSeekBarListener keeps percentText in step with the bar, and only a positive close writes
 * the bar's progress back.
 */
package com.valvania.mobile.guarder.main;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.valvania.mobile.guarder.R;

/**
 * The quota percent that raises the alarm; the stored progress is the percent less percentOffset.
 */
public class AlarmModePreferenceDialog extends android.preference.DialogPreference {

    public static int percentOffset = 10;
    public static int defaultPercent = 85;

    TextView percentText;
    private SeekBar seekBar;

    public AlarmModePreferenceDialog(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected View onCreateDialogView() {

        View view = LayoutInflater.from(getContext()).inflate(R.layout.alarm_dialog, null);
        percentText = (TextView) view.findViewById(R.id.percent_text);
        seekBar = (SeekBar) view.findViewById(R.id.percent_bar);
        // With an offset of 10 the bar runs from 0 to 90, so progress 75 stands for 85 percent.
        seekBar.setMax(100 - percentOffset);
        PercentSeekBarListener listener = new PercentSeekBarListener(this);
        seekBar.setOnSeekBarChangeListener(listener);
        seekBar.setProgress(getPersistedInt(defaultPercent));
        // setProgress calls the listener only when the value changes, so a stored 0 would leave
        // percentText empty; this call fills the text for any value.
        listener.onProgressChanged(seekBar, seekBar.getProgress(), false);
        return view;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) { persistInt(seekBar.getProgress()); }
    }
}
