/*
 * Keeps the alarm dialog's percent label in step with the seek bar as it moves.
 */
package com.valvania.mobile.guarder.main;

import android.widget.SeekBar;

final class PercentSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    private AlarmModePreferenceDialog dialog;

    /**
     * The label is percentOffset plus progress, followed by " %"; if percentOffset were 10,
     * progress 45 would show "55 %". The fromUser flag is ignored, so changes made in code update
     * the label too.
     */
    @Override
    public final void onProgressChanged(SeekBar sb, int progress, boolean flag) { dialog.percentText.setText((new StringBuilder(String.valueOf(AlarmModePreferenceDialog.percentOffset + progress))).append(" %").toString()); }

    @Override
    public final void onStartTrackingTouch(SeekBar sb) {}

    @Override
    public final void onStopTrackingTouch(SeekBar sb) {}

    PercentSeekBarListener(AlarmModePreferenceDialog dlg) { dialog = dlg; }
}
