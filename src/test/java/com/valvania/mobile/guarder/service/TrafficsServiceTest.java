/*
 * Robolectric tests of TrafficsService. Each test seeds the Fixtures clock, preferences, history
 * rows or counter values, then starts the service once with start id 1. Later rounds call
 * onStartCommand on that same instance directly, with higher start ids and extras. Results are
 * read from the status notification 100 and its inflated view, alert notifications 2 and 3,
 * toasts, the vibrator, preferences, and SQL on the history database. The last tests check that a
 * busy service does not block a counting round, and that shutdown and Wi-Fi broadcasts save usage.
 */
package com.valvania.mobile.guarder.service;

import static com.valvania.mobile.guarder.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.valvania.mobile.guarder.Fixtures;
import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.ToastWithViewShadow;
import com.valvania.mobile.guarder.main.TrafficCounter;
import com.valvania.mobile.guarder.main.TrafficsHistoryHelper;

import java.io.IOException;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithViewShadow.class)
public class TrafficsServiceTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Rule public Fixtures.Host hostSetup = new Fixtures.Host();

    private Application context;
    private NotificationManager notificationManager;
    private TrafficsService service;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Each call opens a new handle at schema version 19, which the caller must close.
     */
    private SQLiteDatabase database() {
        return new TrafficsHistoryHelper(context, "TrafficsHistory.db", null, 19).getWritableDatabase();
    }

    /**
     * The quota is in GB; commit writes synchronously, so the next service round reads it.
     */
    private void preferences(String startDate, float quotaGb) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.KEY_TRAFFICS_START_DATE), startDate)
            .putFloat(context.getString(R.string.KEY_TRAFFICS_QUOTA), quotaGb)
            .commit();
    }

    /**
     * Keeps the instance in the field so later tests can call onStartCommand on it; idle runs the
     * work the start posts.
     */
    private TrafficsService startService(Intent intent) {
        service = Robolectric.buildService(TrafficsService.class, intent).create().startCommand(0, 1).get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private String query(String sql) {
        SQLiteDatabase db = database();
        Cursor cursor = db.rawQuery(sql, null);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined by commas and each row ends with ";", so one row of two
                // columns reads "5000,2500;".
                rows.append(i == 0 ? "" : ",").append(cursor.getString(i));
            }
            rows.append(";");
        }
        cursor.close();
        db.close();
        return rows.toString();
    }

    /**
     * 100 is the id of the status notification.
     */
    private Notification status() {
        return shadowOf(notificationManager).getNotification(100);
    }

    private String statusText() {
        return texts(status().contentView.apply(context, null));
    }

    @Test
    public void startRecordsHistoryAndCheckpoints() throws IOException {
        // Counters of 1000 KB download and 500 KB upload, given in bytes, become the checkpoint at
        // start.
        counters(folder.getRoot(), 1000 * 1024, 500 * 1024);
        startService(new Intent(context, TrafficsService.class));
        assertNotNull(status());

        counters(folder.getRoot(), 5000 * 1024, 2500 * 1024);
        // forceHistoryRecord makes this round write a history row now.
        service.onStartCommand(new Intent(context, TrafficsService.class).putExtra(TrafficsService.forceHistoryRecord, true), 0, 2);

        // The row holds the growth in bytes: 4000 × 1024 = 4096000 down and 2000 × 1024 = 2048000
        // up, of type 1.
        assertEquals("4096000,2048000,1;", query("SELECT _DL, _UL, _TYPE FROM TrafficsHistory"));
        // The checkpoint holds the new counters divided by 1024: 5000 and 2500.
        assertEquals("5000,2500;", query("SELECT _PREV_DL, _PREV_UL FROM NetStats WHERE _TYPE = 1"));
    }

    @Test
    public void notificationShowsPeriodTotalsQuotaAndDaysToReset() {
        clock("2026-03-10");
        preferences("2026-02-11", 1f);
        history(context, "2026-03-10 08:00:00", 300 * MB, 100 * MB, TrafficCounter.typeOne);
        // 2026-02-10 is before the period start 2026-02-11 and is left out.
        history(context, "2026-02-10 12:00:00", 500 * MB, 0, TrafficCounter.typeOne);

        startService(new Intent(context, TrafficsService.class));

        assertEquals(R.layout.notification_layout_green, status().contentView.getLayoutId());
        String text = statusText();
        // The total is 300 + 100 = 400 MB, and 400 / 1024 = 39.06, shown as 39.1 %.
        assertTrue(text, text.contains("[3G]  Total : 400.00 MB, <39.1%>"));
        assertTrue(text, text.contains("400.00 MB / 1.0GB"));
        // The period reset comes on 2026-03-11, one February after its start.
        assertTrue(text, text.contains("Free quota:624.00MB  → Reset:1 days"));
        // The free quota is 1024 − 400 = 624 MB, and today's 400 MB is all the period's use.
        assertTrue(text, text.contains("Daily allowance:624.00MB  → Used today:400.00MB"));
    }

    @Test
    public void colourBandFollowsPercentOfQuota() {
        clock("2026-03-10");
        preferences("2026-03-01", 10f);
        history(context, "2026-03-10 08:00:00", 400 * MB, 0, TrafficCounter.typeOne);
        startService(new Intent(context, TrafficsService.class));
        // 400 MB of a 10 GB quota is about 3.9 % and gives the blue layout.
        assertEquals(R.layout.notification_layout_blue, status().contentView.getLayoutId());

        // With 400 MB used, these quotas give about 39 %, 65 % and 87 % of 1024 MB per GB, mapped
        // to green, yellow and red.
        float[] quotas = {1f, 0.6f, 0.45f};
        int[] layouts = {R.layout.notification_layout_green, R.layout.notification_layout_yellow, R.layout.notification_layout_red};
        for (int i = 0; i < quotas.length; i++) {
            preferences("2026-03-01", quotas[i]);
            // Each round gets its own start id, 2 to 4.
            service.onStartCommand(new Intent(context, TrafficsService.class), 0, 2 + i);
            assertEquals(layouts[i], status().contentView.getLayoutId());
        }
        // A quota of 0.45 GB is shown as "450.0MB".
        assertTrue(statusText().contains("400.00 MB / 450.0MB"));
    }

    @Test
    public void quotaAlarmRaisesToastNotificationAndVibrationOnce() {
        clock("2026-03-10");
        preferences("2026-03-01", 1f);
        // 1000 of 1024 MB is about 97.7 %, which raises the warning.
        history(context, "2026-03-10 08:00:00", 1000 * MB, 0, TrafficCounter.typeOne);

        startService(new Intent(context, TrafficsService.class));

        // 3 is the id of the quota alert notification.
        Notification alert = shadowOf(notificationManager).getNotification(3);
        assertEquals("Traffic warning", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Traffic warning"));
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());

        // Below 99 % the alarm does not come again, until the settings reset it.
        notificationManager.cancel(3);
        // A second round with no reset flag must not raise the alert again.
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 2);
        assertNull(shadowOf(notificationManager).getNotification(3));
        // resetAlarmFlag re-arms the alarm, so the same usage alerts once more.
        service.onStartCommand(new Intent(context, TrafficsService.class).putExtra(TrafficsService.resetAlarmFlag, true), 0, 3);
        assertNotNull(shadowOf(notificationManager).getNotification(3));
    }

    @Test
    public void quotaAlarmGates() {
        clock("2026-03-10");
        preferences("2026-03-01", 1f);
        // 1100 MB is above the 1024 MB quota.
        history(context, "2026-03-10 08:00:00", 1100 * MB, 0, TrafficCounter.typeOne);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.KEY_TRAFFICS_ALARM_ENABLED), false).commit();
        startService(new Intent(context, TrafficsService.class));
        // With the alarm disabled, no alert appears even over the quota.
        assertNull(shadowOf(notificationManager).getNotification(3));

        // Above 99 % the alarm repeats while the continuous alarm is on.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.KEY_TRAFFICS_ALARM_ENABLED), true).commit();
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 2);
        // Over the quota the title is "Traffic quota used up" rather than the warning.
        assertEquals("Traffic quota used up", shadowOf(notificationManager).getNotification(3).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        notificationManager.cancel(3);
        // After a cancel the next round raises it again.
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 3);
        assertNotNull(shadowOf(notificationManager).getNotification(3));

        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.KEY_TRAFFICS_CONTINUOUS_ALARM), false).commit();
        notificationManager.cancel(3);
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 4);
        // With the continuous alarm off the alert does not come back after a cancel.
        assertNull(shadowOf(notificationManager).getNotification(3));
    }

    @Test
    public void dailyWarningShowsWhenTodayPassesTheAllowance() {
        clock("2026-03-10");
        preferences("2026-03-01", 10f);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putBoolean(context.getString(R.string.KEY_TRAFFICS_DAY_QUOTA_CONTINUOUS_ALARM), false).commit();
        // 1000 MB is under 10 % of the 10 GB quota, so only the daily warning can show.
        history(context, "2026-03-10 08:00:00", 1000 * MB, 0, TrafficCounter.typeOne);

        startService(new Intent(context, TrafficsService.class));

        assertTrue(ShadowToast.showedToast("\n\n\n[ Today's usage is over the daily allowance ]\n"));
        // No quota alert at this level.
        assertNull(shadowOf(notificationManager).getNotification(3));
        // Without the continuous daily warning it shows once a day.
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 2);
        // The second round shows no new toast; the count stays at 1.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void passedPeriodIsArchivedDeletedAndNoticed() {
        clock("2026-03-10");
        // A period that began on 2026-02-05 reset on 2026-03-05, so by 2026-03-10 it has passed.
        preferences("2026-02-05", 1f);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putFloat(context.getString(R.string.KEY_TRAFFICS_USED_QUOTA), 0.5f).commit();
        history(context, "2026-02-20 10:00:00", 200 * MB, 0, TrafficCounter.typeOne);
        history(context, "2026-03-10 08:00:00", 50 * MB, 0, TrafficCounter.typeOne);

        startService(new Intent(context, TrafficsService.class));

        assertEquals("2026-03-10", PreferenceManager.getDefaultSharedPreferences(context)
            .getString(context.getString(R.string.KEY_TRAFFICS_START_DATE), ""));
        assertEquals(0f, PreferenceManager.getDefaultSharedPreferences(context)
            .getFloat(context.getString(R.string.KEY_TRAFFICS_USED_QUOTA), -1f), 0f);
        // The archived row spans the old start to today at midnight; its 209715200 is 200 ×
        // 1048576, from the February row only.
        assertEquals("2026-02-05,2026-03-10 00:00:00,209715200,1;",
            query("SELECT _STARTDATE, _ENDDATE, _PREV_DL, _TYPE FROM MonthlyHistory"));
        // Only the row inside the new period remains.
        assertEquals("2026-03-10 08:00:00;", query("SELECT _DATETIME FROM TrafficsHistory"));
        // 2 is the id of the period reset notice.
        assertTrue(shadowOf(notificationManager).getNotification(2).extras.getCharSequence(Notification.EXTRA_TITLE).toString()
            .contains("Traffic period reset"));
        // The status shows only the 50 MB of the new period.
        assertTrue(statusText().contains("Total : 50.00 MB"));
    }

    @Test
    public void periodRollsOverAtTheStartDayOfTheNextMonthOrYear() {
        String key = context.getString(R.string.KEY_TRAFFICS_START_DATE);
        clock("2027-01-20");
        preferences("2026-12-15", 1f);
        startService(new Intent(context, TrafficsService.class));
        // A period from 2026-12-15 rolls over across the year end, and the new start is today.
        assertEquals("2027-01-20", PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""));

        // The day before the start day keeps the period.
        clock("2027-03-04");
        preferences("2027-02-05", 1f);
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 2);
        assertEquals("2027-02-05", PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""));
        // On the start day itself the period rolls over, to today.
        clock("2027-03-05");
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 3);
        assertEquals("2027-03-05", PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""));

        // A start on the 31st rolls over on the last day of a 30-day month.
        clock("2027-04-30");
        preferences("2027-03-31", 1f);
        service.onStartCommand(new Intent(context, TrafficsService.class), 0, 4);
        assertEquals("2027-04-30", PreferenceManager.getDefaultSharedPreferences(context).getString(key, ""));
    }

    @Test
    public void busyServiceSkipsTheCountingRoundInsteadOfBlocking() throws InterruptedException {
        startService(new Intent(context, TrafficsService.class));
        // The busy flag is set by hand so that the round sees the service as busy.
        service.busy = true;
        Thread round = new Thread(() -> new StatsUpdateTask(service).onPostExecute(null));
        // A daemon thread cannot keep the JVM alive if the round hangs.
        round.setDaemon(true);
        round.start();
        // join waits at most 5 seconds; a thread still alive after that means the round blocked.
        round.join(5000);
        assertFalse(round.isAlive());
    }

    @Test
    public void shutdownAndWifiBroadcastsSaveUsageIntoOneRowPerHour() throws IOException {
        counters(folder.getRoot(), 1000, 1000);
        startService(new Intent(context, TrafficsService.class));

        counters(folder.getRoot(), 3000, 1000);
        // Shutdown saves the 2000 byte growth since the 1000 checkpoint as a row labelled
        // "s-down".
        context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("s-down,2000;", query("SELECT _PACKAGENAME, _DL FROM TrafficsHistory"));

        counters(folder.getRoot(), 7000, 1000);
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
            .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        shadowOf(Looper.getMainLooper()).idle();
        // Still one row: the 4000 new bytes are added to the earlier 2000, giving 6000, and the
        // label becomes "w-disabled".
        assertEquals("w-disabled,6000;", query("SELECT _PACKAGENAME, _DL FROM TrafficsHistory"));
    }
}
