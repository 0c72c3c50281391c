/*
 * Robolectric test of SettingsActivity's four dialog preferences and of leaving the screen.
 * Helpers tap a preference by its list position, press dialog buttons and search the dialog's
 * views by type. The tests read the results from the default shared preferences. Positions 0 to 3
 * are used as start date, quota, alarm percent and refresh rate. The last test checks that pausing
 * the activity sends TrafficsService an intent with the reset alarm flag. It then hands that
 * intent to a running service by hand and checks the status notification takes up the new quota.
 */
package com.valvania.mobile.guarder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.valvania.mobile.guarder.Fixtures;
import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.ToastWithViewShadow;
import com.valvania.mobile.guarder.service.TrafficsService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithViewShadow.class)
public class SettingsActivityTest {

    @Rule public Fixtures.Host hostSetup = new Fixtures.Host();

    private Application context;
    private SharedPreferences preferences;
    private ActivityController<SettingsActivity> controller;
    private SettingsActivity settings;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
    }

    /** Taps the preference at this place of the screen and returns its dialog. */
    private AlertDialog open(int position) {
        // onItemClick with null parent and view still opens the preference at that position; idle
        // lets the dialog finish showing.
        settings.getPreferenceScreen().onItemClick(null, null, position, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The cast holds only for DialogPreference entries whose dialog is an AlertDialog.
        return (AlertDialog) ((DialogPreference) settings.getPreferenceScreen().getPreference(position)).getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children: returns the first view of the type in tree order,
        // or null when none matches.
        if (type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private String key(int id) {
        return context.getString(id);
    }

    @Test
    public void startDateDialogStoresThePaddedDateAndCancelStoresNothing() {
        AlertDialog dialog = open(0);
        // DatePicker months are zero-based, so month 1 here is February.
        find(dialog.getWindow().getDecorView(), DatePicker.class).updateDate(2026, 1, 7);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The stored text pads month and day to two digits: (2026, 1, 7) becomes "2026-02-07".
        assertEquals("2026-02-07", preferences.getString(key(R.string.KEY_TRAFFICS_START_DATE), ""));

        // Reopening must show the stored date in the picker, with month 1 again zero-based.
        dialog = open(0);
        DatePicker picker = find(dialog.getWindow().getDecorView(), DatePicker.class);
        assertEquals(2026, picker.getYear());
        assertEquals(1, picker.getMonth());
        assertEquals(7, picker.getDayOfMonth());
        picker.updateDate(2026, 10, 20);
        // Cancel drops the picked 2026-11-20, so the stored date stays.
        press(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("2026-02-07", preferences.getString(key(R.string.KEY_TRAFFICS_START_DATE), ""));
    }

    @Test
    public void quotaDialogStoresQuotaAndUsedAmountAndKeepsAnEmptyField() {
        // commit writes synchronously, so the dialog opened next already reads 0.3.
        preferences.edit().putFloat(key(R.string.KEY_TRAFFICS_USED_QUOTA), 0.3f).commit();
        AlertDialog dialog = open(1);
        EditText quota = dialog.findViewById(R.id.quota_field);
        EditText used = dialog.findViewById(R.id.used_quota_field);
        // With no quota stored, the field shows "1.0".
        assertEquals("1.0", quota.getText().toString());
        assertEquals("0.3", used.getText().toString());

        quota.setText("2.5");
        // An empty used-quota field keeps the stored 0.3 while the new quota 2.5 is saved.
        used.setText("");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2.5f, preferences.getFloat(key(R.string.KEY_TRAFFICS_QUOTA), 0f), 0f);
        assertEquals(0.3f, preferences.getFloat(key(R.string.KEY_TRAFFICS_USED_QUOTA), 0f), 0f);

        dialog = open(1);
        ((EditText) dialog.findViewById(R.id.quota_field)).setText("abc");
        ((EditText) dialog.findViewById(R.id.used_quota_field)).setText("0.75");
        // A quota of "abc" keeps 2.5, yet the valid 0.75 in the other field is still saved, so
        // each field is handled on its own.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2.5f, preferences.getFloat(key(R.string.KEY_TRAFFICS_QUOTA), 0f), 0f);
        assertEquals(0.75f, preferences.getFloat(key(R.string.KEY_TRAFFICS_USED_QUOTA), 0f), 0f);
    }

    @Test
    public void alarmDialogShowsPercentWithOffsetAndStoresProgress() {
        AlertDialog dialog = open(2);
        SeekBar bar = dialog.findViewById(R.id.percent_bar);
        TextView percent = dialog.findViewById(R.id.percent_text);
        // The text is the bar's progress plus 10: progress 85 shows "95 %".
        assertEquals(85, bar.getProgress());
        assertEquals("95 %", percent.getText().toString());

        // Moving the bar updates the text at once, without pressing a button: 40 shows "50 %".
        bar.setProgress(40);
        assertEquals("50 %", percent.getText().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The stored value is the bar progress 40, not the shown 50.
        assertEquals(40, preferences.getInt(key(R.string.KEY_TRAFFICS_ALARM_PERCENT), 0));
    }

    @Test
    public void refreshRateDialogStoresTheChosenInterval() {
        AlertDialog dialog = open(3);
        Spinner spinner = find(dialog.getWindow().getDecorView(), Spinner.class);
        // The spinner opens at defaultIndex, labelled "5 seconds".
        assertEquals(RefreshRatePreferenceDialog.defaultIndex, spinner.getSelectedItemPosition());
        assertEquals("5 seconds", spinner.getSelectedItem().toString());

        spinner.setSelection(4);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // The spinner position 4 is stored, not an interval in seconds.
        assertEquals(4, preferences.getInt(key(R.string.KEY_TRAFFICS_REFRESH_RATE), 0));
    }

    @Test
    public void leavingSettingsMakesTheRunningServiceTakeThemUp() {
        // A started service is needed to receive the intent that leaving the settings sends.
        TrafficsService service = Robolectric.buildService(TrafficsService.class).create().startCommand(0, 1).get();

        AlertDialog dialog = open(1);
        ((EditText) dialog.findViewById(R.id.quota_field)).setText("0.5");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // Pausing the activity is what sends the settings on to the service.
        controller.pause();

        Intent intent = shadowOf(settings).getNextStartedService();
        assertTrue(intent.getBooleanExtra(TrafficsService.resetAlarmFlag, false));
        // Robolectric only records started services, so the recorded intent is handed to
        // onStartCommand here with start id 2.
        service.onStartCommand(intent, 0, 2);
        Notification status = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(100);
        TextView multiple = status.contentView.apply(context, null).findViewById(R.id.nofity_text_multiple_blue);
        // A quota of 0.5 GB shows as "500.0MB" in the status notification, id 100.
        assertTrue(multiple.getText().toString().endsWith(" / 500.0MB"));
    }
}
