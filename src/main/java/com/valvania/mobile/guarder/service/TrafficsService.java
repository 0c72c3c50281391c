/*
 * Runs as a foreground Android service that reads a set of TrafficCounter objects, stores their
 * per-counter growth in a SQLite history and shows usage against a quota in a custom status
 * notification and a widget broadcast. onCreate restores each counter's checkpoint and baseline
 * from the database and posts refreshTask. updateNotification is the central pass: it calls
 * saveUsage to write new deltas, and saveUsage calls loadUsage to re-sum the current period. When
 * the period's start day comes round again, deleteHistoryBefore archives and deletes the old rows.
 * Alarms, toasts and vibration follow from the recomputed percent, gated by flags that persist
 * between passes.
 */
package com.valvania.mobile.guarder.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.main.AlarmModePreferenceDialog;
import com.valvania.mobile.guarder.main.DatabaseSchema;
import com.valvania.mobile.guarder.main.MainWidget;
import com.valvania.mobile.guarder.main.RefreshRatePreferenceDialog;
import com.valvania.mobile.guarder.main.StartDatePreferenceDialog;
import com.valvania.mobile.guarder.main.TabHost;
import com.valvania.mobile.guarder.main.TrafficsHistoryHelper;
import com.valvania.mobile.guarder.main.TrafficsQuotaPreferenceDialog;
import com.valvania.mobile.guarder.main.TrafficCounter;

/**
 * Package-private fields are visible to HistoryRecordTask and TrafficsEventReceiver, which are
 * both constructed with this instance. The static usage fields let getTotalUsage be called without
 * an instance.
 */
public class TrafficsService extends Service {

    static String TAG = "TrafficsService";
    public static boolean running = false;
    /**
     * Boolean extra read by onStartCommand; when true it re-arms the total-quota alarm by clearing
     * alarmFired.
     */
    public static String resetAlarmFlag = "reset_alarm_flag";
    /**
     * Boolean extra read by onStartCommand; when true a history save runs at once, before the
     * notification refresh.
     */
    public static String forceHistoryRecord = "force_history_record";
    /**
     * Mirrors the used-quota preference. loadPreferences and saveUsage reload it, and the static
     * getTotalUsage adds it to the cached sums.
     */
    private static float usedQuota = 0.0f;
    /**
     * Static copies of the period's summed rx and tx history, written at the end of each loadUsage
     * so getTotalUsage can read them statically. deleteHistoryBefore reads them right after its
     * own loadUsage call.
     */
    static float rxUsedCache = 0f;
    static float txUsedCache = 0f;
    private boolean initialized = false;
    private boolean paused = false;
    private boolean screenOn = true;
    private boolean historyCleared = false;
    /**
     * Day of month stamped by onStartCommand. updateNotification compares it with today and clears
     * warningShown when the day has changed.
     */
    private int lastDayOfMonth;
    private int defaultRefreshIndex = 2;
    /**
     * Replaced in loadPreferences by the interval at the stored index, so the default index is
     * only its starting value.
     */
    int refreshInterval = defaultRefreshIndex;
    TrafficsHistoryHelper historyHelper;
    SQLiteDatabase database = null;
    long lastUpdateTime = 0; //in second
    int counter = 0;
    boolean enabled = true;
    int recordCount = 0;
    String startDate = "";
    /**
     * Passed as the end bound to loadUsage. loadUsage replaces it with one month after start
     * whenever start is non-empty.
     */
    String pendingEndDate = "";
    private String defaultStartDate = "2013-12-01";//default start date
    /**
     * Set true while saveUsage or loadUsage runs and set false when they finish.
     */
    boolean busy = false;
    private RemoteViews notificationView;
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private Intent mainIntent;
    private PendingIntent contentPendingIntent;
    private PendingIntent widgetPendingIntent;
    private Intent widgetIntent;
    /**
     * Shared by startForeground and every status refresh, so they all replace one notification;
     * the reset and quota alerts use ids 2 and 3.
     */
    private int notificationId = 100;
    /**
     * Built with the no-argument constructor when the service instance is created, so it posts to
     * the looper of the thread that constructed the service.
     */
    Handler handler = new Handler();
    /**
     * Slot i holds the counter whose index is i + 1, so the counter for type constant t is found
     * at t - 1.
     */
    TrafficCounter[] trafficTypes = new TrafficCounter[TrafficCounter.typeCount];
    private float quota = TrafficsQuotaPreferenceDialog.defaultQuota;
    private float usagePercent = 0f;
    /**
     * loadPreferences replaces this with the stored setting plus an offset. Usage above this
     * percent fires the total-quota alarm.
     */
    private int alarmPercent = 95;
    /**
     * Latched when the total alarm fires. Only the reset extra handled in onStartCommand clears
     * it.
     */
    private boolean alarmFired = false;
    /**
     * Set when the daily-quota toast is shown, and cleared when updateNotification sees a new day.
     */
    private boolean warningShown = false;
    private String multipleText = ""; //"20.345 GB / 50 GB";
    private String titleText = "";
    private String prefixText = "";
    private String estimateText = "";
    private String keyStartDate;
    private String keyQuota;
    private String keyUsedQuota;
    private String keyAlarmEnabled;
    private String keyAlarmPercent;
    private String keyAlarmSound;
    private String keyAlarmVibrate;
    private String keyContinuousAlarm;
    private String keyDayQuotaContinuousAlarm;
    private String keyRefreshRate;
    private long[] rxBytesByType = new long[TrafficCounter.typeCount]; //per counter type, indexed by type - 1
    private long[] txBytesByType = new long[TrafficCounter.typeCount];
    /**
     * Period sums of the counted types' history, rebuilt by loadUsage. The alarm block compares
     * them with totalUsed.
     */
    float rxTotal = 0f;
    float txTotal = 0f;
    private float dayRx = 0f; //today's usage
    private float dayTx = 0f; //today's usage
    /**
     * Sum of the restored rx checkpoints and tx baselines of the counted types, computed in
     * onCreate.
     */
    float totalUsed = 0f;
    float rxUsed = 0f;
    float txUsed = 0f;
    private float extraRx = 0f; //usage of typeSix/typeSeven records
    private float extraTx = 0f; //usage of typeSix/typeSeven records
    float extraRxSnapshot = 0f;
    float extraTxSnapshot = 0f;
    /**
     * Period sums of the typeSix and typeSeven rows, copied from loadUsage. They are archived by
     * deleteHistoryBefore.
     */
    float historyExtraRx = 0f;
    float historyExtraTx = 0f;
    float fixedTotal = 0f;
    float fixedRx = 0f; //typeSix checkpoint at startup
    float fixedTx = 0f; //typeSix baseline at startup

    /**
     * Posted at the end of onCreate and removed in onDestroy; its body lives in HistoryRecordTask.
     */
    private final Runnable refreshTask = new HistoryRecordTask(this);

    private Notification statusNotification;
    private Notification alertNotification;
    private BroadcastReceiver screenReceiver;
    private NotificationManager notificationManager;
    private Toast toast;
    StatsUpdateTask statsTask;
    int wifiState;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //1. get shared preference
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefsEditor = prefs.edit();

        //2. get key res_string for preference
        keyStartDate = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_START_DATE);
        keyQuota = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_QUOTA);
        keyUsedQuota = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_USED_QUOTA);
        keyAlarmEnabled = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_ALARM_ENABLED);
        keyAlarmPercent = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_ALARM_PERCENT);
        keyAlarmSound = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_ALARM_WITH_SOUND);
        keyAlarmVibrate = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_ALARM_WITH_VIBRATE);
        keyContinuousAlarm = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_CONTINUOUS_ALARM);
        keyDayQuotaContinuousAlarm = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_DAY_QUOTA_CONTINUOUS_ALARM);
        // Every key string must be set before loadPreferences below reads them, so step 3 has to
        // stay after steps 1 and 2.
        keyRefreshRate = getBaseContext().getResources().getString(R.string.KEY_TRAFFICS_REFRESH_RATE);

        //3. set preference value
        loadPreferences();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Two notifications are kept. statusNotification is the ongoing one given to
        // startForeground and refreshed in place. alertNotification is reused for the reset and
        // quota alerts.
        statusNotification = new Notification(R.drawable.simcard_64_blue,
            getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.notify_service_activated),
                System.currentTimeMillis());
        alertNotification = new Notification(R.drawable.simcard_64,
                getResources().getString(R.string.app_name) + " " + getResources().getString(R.string.notify_service_activated),
                System.currentTimeMillis());
        // Tapping either notification opens TabHost. FLAG_UPDATE_CURRENT makes request code 0
        // reuse one pending intent and refresh its extras.
        mainIntent = new Intent(getApplicationContext(), TabHost.class);
        contentPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationView = new RemoteViews("com.valvania.mobile.guarder", R.layout.notification_layout_blue);
        statusNotification.contentView = notificationView;
        statusNotification.contentIntent = contentPendingIntent;
        statusNotification.contentView.setImageViewResource(R.id.nofity_background_image, R.drawable.notify_background);
        alertNotification.contentIntent = contentPendingIntent;

        //4. Initialize traffic counter
        for (int i = 0; i < TrafficCounter.typeCount; i++) {
            // Each counter gets the interface name at the same array position and index i + 1.
            // That index later selects its history rows and its checkpoint row.
            trafficTypes[i] = new TrafficCounter(TrafficCounter.mobileInterfaceNames[i], i+1);
        }
        //5. Initialize database connection
        historyHelper = new TrafficsHistoryHelper(getApplicationContext(), "TrafficsHistory.db", null, 19);
        // The open database is held in a field shared by the save, load and delete methods;
        // onDestroy closes it.
        database = historyHelper.getWritableDatabase();

        //6. Restore counter values
        lastUpdateTime = System.currentTimeMillis() / 1000;
        Cursor cursor = null;

        for (int i = 0; i < TrafficCounter.typeCount; i++) {
            // Reads the stored checkpoint and baseline for one counter type from the second table,
            // matched on its type column.
            String query = "SELECT " + DatabaseSchema.tableColumnNames[1][3] +
                    "," + DatabaseSchema.tableColumnNames[1][4] +
                    " FROM " + DatabaseSchema.tableNames[1] +
                    " WHERE " + DatabaseSchema.tableColumnNames[1][5] + " = " + (TrafficCounter.typeOne+i);
            // A missing row makes the cursor read throw. The exception is swallowed, and that
            // counter keeps whatever checkpoint and baseline it already had.
            try {
                cursor = database.rawQuery(query, null);
                cursor.moveToFirst();
                // Values are stored divided by typeKilobyte and are multiplied back here. A pair
                // below 1 sends the counter to its live readings instead, so the first save
                // records only traffic that arrives after this start.
                if (cursor.getLong(0) < 1 && cursor.getLong(1) < 1) {
                    //No stored checkpoint: start from the current counter values.
                    trafficTypes[i].readCounters();
                    trafficTypes[i].setCheckpoint(trafficTypes[i].getRxBytes());
                    trafficTypes[i].setBaseline(trafficTypes[i].getTxBytes());
                } else {
                    trafficTypes[i].setCheckpoint(cursor.getLong(0) * TrafficCounter.typeKilobyte);
                    trafficTypes[i].setBaseline(cursor.getLong(1) * TrafficCounter.typeKilobyte);
                }
            } catch (Exception e) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Only twelve types are summed here. typeSix is kept apart in fixedRx and fixedTx, and
        // typeSeven is left out of both.
        rxUsed = trafficTypes[TrafficCounter.typeOne-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeTwo-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeThree-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeFour-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeFive-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeEight-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeNine-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeTen-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeEleven-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeTwelve-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeThirteen-1].getCheckpoint() +
                     trafficTypes[TrafficCounter.typeFourteen-1].getCheckpoint();
        txUsed = trafficTypes[TrafficCounter.typeOne-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeTwo-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeThree-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeFour-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeFive-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeEight-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeNine-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeTen-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeEleven-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeTwelve-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeThirteen-1].getBaseline() +
                    trafficTypes[TrafficCounter.typeFourteen-1].getBaseline();
        fixedRx = trafficTypes[TrafficCounter.typeSix-1].getCheckpoint();
        fixedTx = trafficTypes[TrafficCounter.typeSix-1].getBaseline();
        // Sum of the counter readings at the stored checkpoints. The alarm block in
        // updateNotification requires it to be below the history total.
        totalUsed = rxUsed + txUsed;
        fixedTotal = fixedRx + fixedTx;

        //7. Initialize the Widget
        widgetIntent = new Intent(getApplicationContext(), MainWidget.class);

        //8. Initialize toast
        toast = new Toast(this);

        //9. Initialize receiver for shutdown, screen on/off and Wi-Fi state
        screenReceiver = new TrafficsEventReceiver(this);
        // The receiver, built with this instance, gets shutdown, screen on and off, Wi-Fi state
        // changes and the widget's update action. onDestroy unregisters it.
        IntentFilter screenFilter = new IntentFilter(Intent.ACTION_SHUTDOWN);
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        screenFilter.addAction(MainWidget.widgetUpdateAction);
        registerReceiver(screenReceiver, screenFilter);

        //10. request to update status...
        handler.removeCallbacks(refreshTask);
        // Removing the task first leaves at most one pending run. A zero delay starts the first
        // refresh as soon as the handler's queue reaches it.
        handler.postDelayed(refreshTask, 0);

        // Makes the service foreground with the status notification; updateNotification later
        // replaces it through the same id.
        startForeground(notificationId, statusNotification);
    }

    @Override
    public void onDestroy() {
        Log.w(TAG, "======================================================");
        Log.w(TAG, "   onDestroy() !!                ");
        Log.w(TAG, "======================================================");
        // Tells the widget that the service has stopped, through a broadcast carrying
        // SERVICE_STOPPED = true. A cancelled pending intent is ignored.
        Intent widgetServiceStoppedIntent = new Intent(getApplicationContext(), MainWidget.class);
        widgetServiceStoppedIntent.putExtra("SERVICE_STOPPED", true);
        PendingIntent widgetServiceStoppedPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, widgetServiceStoppedIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try { widgetServiceStoppedPendingIntent.send(); } catch (PendingIntent.CanceledException e) { }

        //Release system resources
        handler.removeCallbacks(refreshTask);
        unregisterReceiver(screenReceiver);
        notificationManager.cancelAll();
        // The final save must come before database.close, because saveUsage writes only while the
        // database is open. Its rows carry the message string in their first column.
        saveUsage("s-destory", false);
        stopForeground(true);
        if (database != null && database.isOpen()) {
            database.close();
        }
        super.onDestroy();
    }

    /**
     * The app's debug switch: true when the app is built debuggable.
     */
    boolean isDebug() {
        return (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    void setScreenOn(boolean on) {
        screenOn = on;
    }

    @Override
    public void onLowMemory() {
        System.gc();
        super.onLowMemory();
    }

    /**
     * Divides the cached rx plus tx sums by typeKilobyte twice, then adds usedQuota times
     * typeKilobyte. updateNotification uses the result as its MB figure. For example, with
     * typeKilobyte K, caches summing to 3·K·K and usedQuota 0, the result is 3.
     */
    public static float getTotalUsage() {
        return (rxUsedCache + txUsedCache) / TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte + usedQuota * TrafficCounter.typeKilobyte;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // Preferences are reread on every start command, so quota, alarm and refresh settings
        // changed elsewhere take effect at the next refresh.
        loadPreferences();

        //update the UI & reset alarm check flag
        try {
            // When the system restarts this sticky service, the intent can be null. The
            // NullPointerException from getExtras is caught, and the command then only refreshes.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Clearing alarmFired lets the next updateNotification fire the total-quota alarm
                // again.
                if (extras.getBoolean(resetAlarmFlag, false)) {
                    alarmFired = false;
                }
                if (extras.getBoolean(forceHistoryRecord, false)) {
                    saveUsage("f.b.u.", false);
                }
            }
        } catch(NullPointerException npe) {
            //No intent given.
        }

        // Stamping today here means the updateNotification call below sees no day change, so
        // warningShown keeps its value.
        DatePicker dp = new DatePicker(getApplicationContext());
        lastDayOfMonth = dp.getDayOfMonth();
        updateNotification();
        return START_STICKY; //Re-create the service if killed by systems
    }

    /**
     * Rebuilds the period sums from the first table. Each row from start up to one month later is
     * read. Counted types go into the per-type arrays and totals, typeSix and typeSeven rows go
     * into the extra sums, and counted rows dated today also go into dayRx and dayTx. The results
     * are then copied into the static caches that getTotalUsage reads.
     */
    void loadUsage(String start, String end) {
        //for loop with database cursor to read the usage as period
        busy = true;
        // Reassigns the shared database field to the helper's readable database before querying.
        database = historyHelper.getReadableDatabase();
        int nCount = 0;
        Cursor cursor = null;

        if (database != null) {
            // An empty start selects from a fixed early date and leaves end exactly as passed in.
            if (start.equalsIgnoreCase("")) {
                start = "1980-01-01 00:00:00"; //load all
            } else {
                //Calculate the next startdate...
                String[] startToken = start.split("-| ");
                // Splitting on a hyphen or a space turns "2014-12-15 00:00:00" into 2014, 12, 15
                // and the time. The end is the same day one month later. Here 12 + 1 = 13 exceeds
                // 12, so the year becomes 2015 and 13 % 12 gives month 1, which yields "2015-01-15
                // 00:00:00". The end passed in is ignored on this path.
                int year = Integer.valueOf(startToken[0]);
                int month = Integer.valueOf(startToken[1]);
                int day = Integer.valueOf(startToken[2]);
                month = month + 1;
                if (month > 12) {
                    year = year + 1;
                    month = month % 12;
                }
                end = year + "-" + String.format("%02d", month) + "-" + String.format("%02d", day) + " 00:00:00"; //YYYY-MM-dd hh:mm:ss
            }

            // Selects every column of the first table in schema order, so cursor column j is
            // tableColumnNames[0][j]. The date column is compared as text, inclusive at both ends.
            String query = "SELECT ";
            for (int i = 0; i < DatabaseSchema.tableColumnNames[0].length; i++) {
                query += DatabaseSchema.tableColumnNames[0][i];
                if (i != DatabaseSchema.tableColumnNames[0].length - 1) {
                    query += ", ";
                }
            }
            query += " FROM " + DatabaseSchema.tableNames[0];
            query += " WHERE " + DatabaseSchema.tableColumnNames[0][2] + " >= '" + start + "'";
            query += " AND " + DatabaseSchema.tableColumnNames[0][2] + " <= '" + end + "'";
            // On a query error nCount stays 0. The arrays are then empty, the loop is skipped and
            // every sum below comes out zero.
            try {
                cursor = database.rawQuery(query, null);
                nCount = cursor.getCount();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            database = historyHelper.getWritableDatabase();
        }

        String[] dateArray = new String[nCount];
        int[] dateValueArray = new int[nCount];
        int[] rxArray = new int[nCount];
        int[] txArray = new int[nCount];
        int[] typeArray = new int[nCount];
        // Only the twelve counted slots are cleared. The typeSix and typeSeven slots are never
        // filled, because those rows go to the extra sums instead.
        rxBytesByType[TrafficCounter.typeOne-1] = 0;
        rxBytesByType[TrafficCounter.typeTwo-1] = 0;
        rxBytesByType[TrafficCounter.typeThree-1] = 0;
        rxBytesByType[TrafficCounter.typeFour-1] = 0;
        rxBytesByType[TrafficCounter.typeFive-1] = 0;
        rxBytesByType[TrafficCounter.typeEight-1] = 0;
        rxBytesByType[TrafficCounter.typeNine-1] = 0;
        rxBytesByType[TrafficCounter.typeTen-1] = 0;
        rxBytesByType[TrafficCounter.typeEleven-1] = 0;
        rxBytesByType[TrafficCounter.typeTwelve-1] = 0;
        rxBytesByType[TrafficCounter.typeThirteen-1] = 0;
        rxBytesByType[TrafficCounter.typeFourteen-1] = 0;
        txBytesByType[TrafficCounter.typeOne-1] = 0;
        txBytesByType[TrafficCounter.typeTwo-1] = 0;
        txBytesByType[TrafficCounter.typeThree-1] = 0;
        txBytesByType[TrafficCounter.typeFour-1] = 0;
        txBytesByType[TrafficCounter.typeFive-1] = 0;
        txBytesByType[TrafficCounter.typeEight-1] = 0;
        txBytesByType[TrafficCounter.typeNine-1] = 0;
        txBytesByType[TrafficCounter.typeTen-1] = 0;
        txBytesByType[TrafficCounter.typeEleven-1] = 0;
        txBytesByType[TrafficCounter.typeTwelve-1] = 0;
        txBytesByType[TrafficCounter.typeThirteen-1] = 0;
        txBytesByType[TrafficCounter.typeFourteen-1] = 0;
        extraRx = 0;
        extraTx = 0;
        dayRx = 0;
        dayTx = 0;

        if (nCount > 0) {
            cursor.moveToFirst();
            // Today's date comes from a fresh DatePicker. monthOffset is added to its zero-based
            // month before it is compared with the month parsed from each row.
            DatePicker dpStart = new DatePicker(getApplicationContext());
            int cursorYear = dpStart.getYear();
            int cursorMonth = dpStart.getMonth() + StartDatePreferenceDialog.monthOffset;
            int cursorDay = dpStart.getDayOfMonth();

            for (int i = 0; i < nCount; i++) {
                // Columns follow the insert in saveUsage: 2 is the date text, 3 the epoch seconds,
                // 4 and 5 the rx and tx deltas, and 6 the counter type.
                dateArray[i] = cursor.getString(2);
                dateValueArray[i] = cursor.getInt(3);
                rxArray[i] = cursor.getInt(4);
                txArray[i] = cursor.getInt(5);
                typeArray[i] = cursor.getInt(6);

                //Parsing the date entry.
                String[] token = dateArray[i].split("-| ");
                int entryYear = Integer.valueOf(token[0]);
                int entryMonth = Integer.valueOf(token[1]);
                int entryDay = Integer.valueOf(token[2]);

                // Only counted-type rows dated exactly today go into the day totals used for the
                // daily allowance check.
                if (typeArray[i] != TrafficCounter.typeSix && typeArray[i] != TrafficCounter.typeSeven) {
                    if (cursorYear == entryYear && cursorMonth == entryMonth && cursorDay == entryDay) {
                        dayRx += rxArray[i];
                        dayTx += txArray[i];
                    }
                }
                if (typeArray[i] != TrafficCounter.typeSix && typeArray[i] != TrafficCounter.typeSeven) {
                    // The type value indexes the arrays at type - 1, so every stored type must lie
                    // within 1 to typeCount or this line throws.
                    rxBytesByType[typeArray[i]-1] += rxArray[i];
                    txBytesByType[typeArray[i]-1] += txArray[i];
                } else {
                    extraRx += rxArray[i];
                    extraTx += txArray[i];
                }
                cursor.moveToNext();
            }
        }
        // Sums the same twelve types that onCreate uses for rxUsed and txUsed, so both totals
        // cover one set of counters.
        rxTotal = rxBytesByType[TrafficCounter.typeOne-1] +
                  rxBytesByType[TrafficCounter.typeTwo-1] +
                  rxBytesByType[TrafficCounter.typeThree-1] +
                  rxBytesByType[TrafficCounter.typeFour-1] +
                  rxBytesByType[TrafficCounter.typeFive-1] +
                  rxBytesByType[TrafficCounter.typeEight-1] +
                  rxBytesByType[TrafficCounter.typeNine-1] +
                  rxBytesByType[TrafficCounter.typeTen-1] +
                  rxBytesByType[TrafficCounter.typeEleven-1] +
                  rxBytesByType[TrafficCounter.typeTwelve-1] +
                  rxBytesByType[TrafficCounter.typeThirteen-1] +
                  rxBytesByType[TrafficCounter.typeFourteen-1];
        txTotal = txBytesByType[TrafficCounter.typeOne-1] +
                  txBytesByType[TrafficCounter.typeTwo-1] +
                  txBytesByType[TrafficCounter.typeThree-1] +
                  txBytesByType[TrafficCounter.typeFour-1] +
                  txBytesByType[TrafficCounter.typeFive-1] +
                  txBytesByType[TrafficCounter.typeEight-1] +
                  txBytesByType[TrafficCounter.typeNine-1] +
                  txBytesByType[TrafficCounter.typeTen-1] +
                  txBytesByType[TrafficCounter.typeEleven-1] +
                  txBytesByType[TrafficCounter.typeTwelve-1] +
                  txBytesByType[TrafficCounter.typeThirteen-1] +
                  txBytesByType[TrafficCounter.typeFourteen-1];
        extraRxSnapshot = extraRx; //snapshot
        extraTxSnapshot = extraTx; //snapshot

        // The static caches are written only after the sums are complete, so getTotalUsage reads a
        // whole period's figures.
        rxUsedCache = rxTotal;
        txUsedCache = txTotal;
        historyExtraRx = extraRxSnapshot;
        historyExtraTx = extraTxSnapshot;
        if (cursor != null) {
            cursor.close();
        }
        busy = false;
    }

    /**
     * For each counter, writes its growth since the last checkpoint as a new row, folds that
     * counter's rows for the current hour into one, moves the checkpoint to the current reading
     * and stores it. It then reloads the period totals. It returns false, writing nothing, when
     * enabled is false or the database is closed. A failure for one counter is swallowed so the
     * others are still saved.
     */
    boolean saveUsage(String message, boolean force) {
        long traffic_Byte; //used by task, local variable
        busy = true;
        // The full timestamp becomes the row's date. The hour prefix bounds the compaction range
        // from :00:00 to :59:59.
        String dateDate = (String) DateFormat.format("yyyy-MM-dd k:mm:ss",System.currentTimeMillis());
        String dateHour = (String) DateFormat.format("yyyy-MM-dd k",System.currentTimeMillis());

        if (enabled && database.isOpen()) {
            for (int i = 0; i < TrafficCounter.typeCount; i++) {
                if (trafficTypes[i] != null) {
                    trafficTypes[i].readCounters();
                    // Growth of the combined counter since the last save. Zero or negative growth
                    // skips the counter and leaves its checkpoint unmoved.
                    traffic_Byte = trafficTypes[i].getTotalBytes() - (trafficTypes[i].getCheckpoint() + trafficTypes[i].getBaseline());

                    if (traffic_Byte > 0) {
                        try {
                            // Row values are the message, the timestamp, epoch seconds, the rx and
                            // tx deltas since the checkpoints, and then the unquoted counter
                            // index. If this insert fails, the checkpoint move below is skipped,
                            // so the same growth is counted again at the next save.
                            database.execSQL("INSERT INTO " + DatabaseSchema.tableNames[0]
                                    + " (" + DatabaseSchema.tableColumnNames[0][1]
                                    + "," + DatabaseSchema.tableColumnNames[0][2]
                                    + "," + DatabaseSchema.tableColumnNames[0][3]
                                    + "," + DatabaseSchema.tableColumnNames[0][4]
                                    + "," + DatabaseSchema.tableColumnNames[0][5]
                                    + "," + DatabaseSchema.tableColumnNames[0][6]
                                    + ") VALUES ('"
                                            + message + "','"
                                            + dateDate + "','"
                                            + System.currentTimeMillis() / 1000 + "','"
                                            + (trafficTypes[i].getRxBytes() - trafficTypes[i].getCheckpoint()) + "','"
                                            + (trafficTypes[i].getTxBytes() - trafficTypes[i].getBaseline()) + "',"
                                            + trafficTypes[i].getIndex()
                                    + ")"
                            );

                            //-------- Compressing the history with date --------
                            Cursor cursor = null;
                            try {
                                // Sums column 4 (the rx deltas) into hourTransmitted and column 5
                                // (the tx deltas) into hourReceived for this counter within the
                                // hour. The row just inserted is included in both sums.
                                long hourTransmitted = 0L;
                                long hourReceived = 0L;
                                cursor = database.rawQuery(
                                        "SELECT SUM(" + DatabaseSchema.tableColumnNames[0][4] + ") FROM " + DatabaseSchema.tableNames[0]
                                                + " WHERE " + DatabaseSchema.tableColumnNames[0][2] + " >= '" + dateHour + ":00:00'"
                                                + " AND "  + DatabaseSchema.tableColumnNames[0][2] + " <= '" + dateHour + ":59:59'"
                                                + " AND "  + DatabaseSchema.tableColumnNames[0][6] + "="      + trafficTypes[i].getIndex()
                                                + ";", null
                                );
                                if (cursor != null && cursor.moveToFirst()) {
                                    hourTransmitted = cursor.getInt(0);
                                }
                                cursor.close();

                                cursor = database.rawQuery(
                                        "SELECT SUM(" + DatabaseSchema.tableColumnNames[0][5] + ") FROM " + DatabaseSchema.tableNames[0]
                                                + " WHERE " + DatabaseSchema.tableColumnNames[0][2] + " >= '" + dateHour + ":00:00'"
                                                + " AND "  + DatabaseSchema.tableColumnNames[0][2] + " <= '" + dateHour + ":59:59'"
                                                + " AND "  + DatabaseSchema.tableColumnNames[0][6] + "="      + trafficTypes[i].getIndex()
                                                + ";", null
                                );
                                if (cursor != null && cursor.moveToFirst()) {
                                    hourReceived = cursor.getInt(0);
                                }
                                cursor.close();

                                // Replaces every row of this hour and counter with one row holding
                                // the sums, so each hour keeps one row per counter. For example,
                                // rows of 100/20 and 50/5 become a single 150/25 row carrying the
                                // current timestamp and message.
                                if (hourTransmitted + hourReceived > 0) {
                                    database.delete(DatabaseSchema.tableNames[0], DatabaseSchema.tableColumnNames[0][2] + " >= '" + dateHour + ":00:00'"
                                            + " AND "  + DatabaseSchema.tableColumnNames[0][2] + " <= '" + dateHour + ":59:59'"
                                            + " AND "  + DatabaseSchema.tableColumnNames[0][6] + "="      + trafficTypes[i].getIndex(), null);
                                    database.execSQL("INSERT INTO " + DatabaseSchema.tableNames[0]
                                            + " (" + DatabaseSchema.tableColumnNames[0][1]
                                            + "," + DatabaseSchema.tableColumnNames[0][2]
                                            + "," + DatabaseSchema.tableColumnNames[0][3]
                                            + "," + DatabaseSchema.tableColumnNames[0][4]
                                            + "," + DatabaseSchema.tableColumnNames[0][5]
                                            + "," + DatabaseSchema.tableColumnNames[0][6]
                                            + ") VALUES ('" + message + "','" + dateDate + "','" + System.currentTimeMillis()/1000 + "','"
                                                            + hourTransmitted + "','" + hourReceived + "'," + trafficTypes[i].getIndex()
                                            + ")");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            } finally {
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                            //-------- compressing the history with date end --------

                            //Move the counter checkpoints and store them.
                            if (trafficTypes[i].getIndex() == TrafficCounter.typeSix && force == true) {
                                // Under force, typeSix moves forward only while both readings are
                                // at or above its checkpoint and baseline; if either went
                                // backwards, both are zeroed. Every other case sets them to the
                                // current readings, so the next save counts from here.
                                if (trafficTypes[i].getRxBytes() >= trafficTypes[i].getCheckpoint() &&
                                        trafficTypes[i].getTxBytes() >= trafficTypes[i].getBaseline()) {
                                    trafficTypes[i].setCheckpoint(trafficTypes[i].getRxBytes());
                                    trafficTypes[i].setBaseline(trafficTypes[i].getTxBytes());
                                } else {
                                    trafficTypes[i].setCheckpoint(0L);
                                    trafficTypes[i].setBaseline(0L);
                                }
                            } else {
                                trafficTypes[i].setCheckpoint(trafficTypes[i].getRxBytes());
                                trafficTypes[i].setBaseline(trafficTypes[i].getTxBytes());
                            }
                            // Persists the new checkpoint and baseline divided by typeKilobyte.
                            // The long division drops the remainder, and onCreate multiplies the
                            // stored value back on restore.
                            database.execSQL("UPDATE " + DatabaseSchema.tableNames[1]
                                    + " SET "
                                    + DatabaseSchema.tableColumnNames[1][3]
                                    + " = "
                                    + trafficTypes[i].getCheckpoint()/TrafficCounter.typeKilobyte + ","
                                    + DatabaseSchema.tableColumnNames[1][4]
                                    + " = "
                                    + trafficTypes[i].getBaseline()/TrafficCounter.typeKilobyte + ","
                                    + DatabaseSchema.tableColumnNames[1][5]
                                    + " = "
                                    + trafficTypes[i].getIndex()
                                    + " WHERE "
                                    + DatabaseSchema.tableColumnNames[1][5]
                                    + " = "
                                    + trafficTypes[i].getIndex()
                            );
                        } catch (Exception e) {}
                    }
                }
            }

            // Reloads the period start and the quota values before recomputing totals. loadUsage
            // then sums from the start date's midnight to the same day a month later.
            quota = prefs.getFloat(keyQuota, TrafficsQuotaPreferenceDialog.defaultQuota);
            usedQuota = prefs.getFloat(keyUsedQuota, 0);
            startDate = prefs.getString(keyStartDate, defaultStartDate);
            loadUsage(startDate +" 00:00:00", pendingEndDate);
            lastUpdateTime = System.currentTimeMillis() / 1000;
            busy = false;
            return true;
        }
        busy = false;
        return false;
    }

    /**
     * Ends a period. The used-quota preference is zeroed. With a non-empty ed, the period from sd
     * is summed and its mobile and extra totals are archived as rows of the third table. Rows from
     * the start up to, but not including, the end's midnight are then deleted from the first
     * table.
     */
    private void deleteHistoryBefore(String sd, String ed) {
        database = historyHelper.getReadableDatabase();
        // These locals shadow the startDate field, which is therefore read only as this.startDate.
        String startDate;
        String endDate;
        Cursor cursor = null;

        // The stored used quota is zeroed and committed before any database work, so it takes
        // effect even when the database is unavailable.
        prefsEditor.putFloat(keyUsedQuota, 0);
        prefsEditor.commit();
        historyCleared = false;

        if (database != null) {
            // With an empty ed, the range runs from a fixed date to the current period start, and
            // nothing is archived on this path.
            if (ed.equalsIgnoreCase("")) {
                startDate = "2013-12-01 00:00:00";
                endDate = this.startDate + " 00:00:00";
            } else {
                startDate = sd;
                endDate = ed +" 00:00:00";    //YYYY-MM-dd hh:mm:ss

                try {
                    // loadUsage computes its own end, one month after sd, and ignores endDate. The
                    // caches it fills hold the totals archived below.
                    loadUsage(startDate, endDate);
                    // Mobile sums are archived under typeOne and the extra sums under typeSix,
                    // each only when at least one direction is positive.
                    if ( (rxUsedCache) > 0 || (txUsedCache) > 0) {
                        //Moved the history data when deleting old usage prior to the current date...
                        database.execSQL("INSERT INTO "     + DatabaseSchema.tableNames[2]
                                + " ("              + DatabaseSchema.tableColumnNames[2][1]
                                + ","               + DatabaseSchema.tableColumnNames[2][2]
                                + ","               + DatabaseSchema.tableColumnNames[2][3]
                                + ","               + DatabaseSchema.tableColumnNames[2][4]
                                + ","               + DatabaseSchema.tableColumnNames[2][5]
                                + ") VALUES ('"     + startDate + "','"
                                + endDate + "','"   + rxUsedCache + "','"
                                + txUsedCache + "'," + TrafficCounter.typeOne
                                + ")");
                    }
                    if ( (historyExtraRx) > 0 || (historyExtraTx) > 0) {
                        //Moved the history data when deleting old usage prior to the current date...
                        database.execSQL("INSERT INTO "     + DatabaseSchema.tableNames[2]
                                + " ("              + DatabaseSchema.tableColumnNames[2][1]
                                + ","               + DatabaseSchema.tableColumnNames[2][2]
                                + ","               + DatabaseSchema.tableColumnNames[2][3]
                                + ","               + DatabaseSchema.tableColumnNames[2][4]
                                + ","               + DatabaseSchema.tableColumnNames[2][5]
                                + ") VALUES ('"     + startDate + "','"
                                + endDate + "','"   + historyExtraRx + "','"
                                + historyExtraTx + "'," + TrafficCounter.typeSix
                                + ")");
                    }
                } catch (NumberFormatException nex) {
                } catch (SQLiteException sex) {
                }
            }

            // The delete's end bound is exclusive, so rows dated on the new start day stay in the
            // new period.
            String query = "DELETE " + " FROM " + DatabaseSchema.tableNames[0];
            query += " WHERE " + DatabaseSchema.tableColumnNames[0][2] + " >= '" + startDate + "'";
            query += " AND "  + DatabaseSchema.tableColumnNames[0][2] + " < '"  + endDate   + "'";
            try {
                cursor = database.rawQuery(query, null);
                cursor.getCount(); //runs the statement
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            database = historyHelper.getWritableDatabase();
        }
    }

    /**
     * The per-refresh pass. It saves and reloads usage and starts a new period when the start day
     * has come round again. It then rebuilds the notification texts and colour tier, sends the
     * widget update and checks the daily and total alarms. It always returns true.
     */
    final boolean updateNotification() {
        String message = "update";
        saveUsage(message, false);
        // MB figure taken from getTotalUsage; it is recomputed after a period reset.
        float total_MB = getTotalUsage();

        //fetches start date entered by the user...
        DatePicker dp = new DatePicker(getApplicationContext());
        // startDate must be in yyyy-MM-dd form; a malformed value makes Integer.valueOf throw out
        // of this method.
        String[] startDateToken = startDate.split("-| ");
        int startYear = Integer.valueOf(startDateToken[0]);
        int startMonth = Integer.valueOf(startDateToken[1]);
        int startDay = Integer.valueOf(startDateToken[2]);
        int nowYear = dp.getYear(); //Real now year
        int nowMonth = dp.getMonth(); //Real now month
        nowMonth = nowMonth + StartDatePreferenceDialog.monthOffset; //Real now month
        int nowDay = dp.getDayOfMonth(); //Real now day
        int resetDaysCount;
        int nowDaysCount;

        // The start day is clamped so the period can end inside a short month: day 29 to 31
        // becomes 28 in February, and day 31 becomes 30 when this month has fewer than 31 days.
        if (nowMonth == 2 && startDay > 28) {
            startDay = 28; //set for last day in February
        }
        if (startDay > 30 && StartDatePreferenceDialog.daysInMonth[nowMonth-1] < 31) {
            startDay = 30; //set with the last day
        }
        // Day counts treat every year as 365 days with cumulative month offsets, and leap days are
        // ignored. The period ends one length of the start month after its start. resetDaysCount
        // - nowDaysCount is the number of days left before the reset.
        int startDaysCount = startYear * 365 + StartDatePreferenceDialog.cumulativeDaysInMonth[startMonth-1] + startDay;
        resetDaysCount = startDaysCount + StartDatePreferenceDialog.daysInMonth[startMonth-1];
        nowDaysCount = (nowYear*365) + StartDatePreferenceDialog.cumulativeDaysInMonth[nowMonth-1] + nowDay;

        //Reset the total used
        if (startYear > 2013) {
            // Year rollover case. For a start of 2014-12-10 and today 2015-01-12, 2015 > 2014, 1 <
            // 12 and 12 >= 10, so the start becomes 2015-01-12. Only start years after 2013 are
            // checked, which leaves the default start date alone.
            if (nowYear > startYear && nowMonth < startMonth && nowDay >= startDay) {
                // Order matters here. The new date is committed, old history is archived and
                // deleted using the old startDate, then loadPreferences picks up the new date
                // before the usage, its total and the day counts are rebuilt.
                prefsEditor.putString(keyStartDate, nowYear +"-"+ String.format("%02d",nowMonth) +"-"+ String.format("%02d",nowDay));
                prefsEditor.commit();
                deleteHistoryBefore(startDate, nowYear +"-"+ String.format("%02d",nowMonth) +"-"+ String.format("%02d",nowDay)); //Delete the old history!
                loadPreferences();
                loadUsage(startDate, pendingEndDate);
                total_MB = getTotalUsage();
                // The start fields are parsed again from the reloaded date, so the day counts
                // below measure the new period.
                startDateToken = startDate.split("-| ");
                startYear = Integer.valueOf(startDateToken[0]);
                startMonth = Integer.valueOf(startDateToken[1]);
                startDay = Integer.valueOf(startDateToken[2]);
                startDaysCount = startYear * 365 + StartDatePreferenceDialog.cumulativeDaysInMonth[startMonth-1] + startDay;
                resetDaysCount = startDaysCount + StartDatePreferenceDialog.daysInMonth[startMonth-1];
                nowDaysCount = (nowYear*365) + StartDatePreferenceDialog.cumulativeDaysInMonth[nowMonth-1] + nowDay;

                //Raise and Notify the message
                alertNotification.icon = R.drawable.simcard_110;
                // The title's leading letter differs between the two reset branches, Y here and M
                // in the month case.
                alertNotification.setLatestEventInfo(getApplicationContext(), "Y" +
                        "Reset:" + getResources().getString(R.string.msg_reset_traffics), getResources().getString(R.string.msg_reset_at) + nowYear + "-"
                        + String.format("%02d", nowMonth) + "-" + String.format("%02d", nowDay), contentPendingIntent);
                alertNotification.tickerText = getResources().getString(R.string.msg_reset_traffics);
                alertNotification.defaults = Notification.DEFAULT_SOUND;
                alertNotification.flags = Notification.FLAG_AUTO_CANCEL;
                // Reset alerts use id 2, apart from the status notification, and FLAG_AUTO_CANCEL
                // removes them when tapped.
                notificationManager.notify(2, alertNotification);
            } else if (nowYear >= startYear && nowMonth > startMonth && nowDay >= startDay) {
                prefsEditor.putString(keyStartDate, nowYear +"-"+ String.format("%02d",nowMonth) +"-"+ String.format("%02d",nowDay));
                prefsEditor.commit();
                deleteHistoryBefore(startDate, nowYear +"-"+ String.format("%02d",nowMonth) +"-"+ String.format("%02d",nowDay)); //Delete the old history!
                loadPreferences();
                loadUsage(startDate, pendingEndDate);
                total_MB = getTotalUsage();
                startDateToken = startDate.split("-| ");
                startYear = Integer.valueOf(startDateToken[0]);
                startMonth = Integer.valueOf(startDateToken[1]);
                startDay = Integer.valueOf(startDateToken[2]);
                startDaysCount = startYear * 365 + StartDatePreferenceDialog.cumulativeDaysInMonth[startMonth-1] + startDay;
                resetDaysCount = startDaysCount + StartDatePreferenceDialog.daysInMonth[startMonth-1];
                nowDaysCount = (nowYear*365) + StartDatePreferenceDialog.cumulativeDaysInMonth[nowMonth-1] + nowDay;

                //Raise and Notify the message
                alertNotification.icon = R.drawable.simcard_110;
                alertNotification.setLatestEventInfo(getApplicationContext(), "M" +
                        "Reset:" + getResources().getString(R.string.msg_reset_traffics), getResources().getString(R.string.msg_reset_at) + nowYear + "-"
                        + String.format("%02d", nowMonth) + "-" + String.format("%02d", nowDay), contentPendingIntent);
                alertNotification.tickerText = getResources().getString(R.string.msg_reset_traffics);
                alertNotification.defaults = Notification.DEFAULT_SOUND;
                alertNotification.flags = Notification.FLAG_AUTO_CANCEL;
                notificationManager.notify(2, alertNotification);
            }
        }

        //Total usage, used to label the status bar
        if (total_MB > TrafficCounter.typeKilobyte) {
            titleText = "[3G]  " + getResources().getString(R.string.traffic_total)
                    + " : " + String.format("%.03f", total_MB / TrafficCounter.typeKilobyte) + " GB";
            multipleText = String.format("%.03f", total_MB / TrafficCounter.typeKilobyte) + " GB";
        } else {
            titleText = "[3G]  " + getResources().getString(R.string.traffic_total)
                    + " : " + String.format("%.02f", total_MB) + " MB";
            multipleText = String.format("%.02f", total_MB) + " MB";
        }
        //WiFi total, in GB above 1GB, otherwise in MB
        if ((historyExtraRx + historyExtraTx) / TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte > TrafficCounter.typeKilobyte) {
            prefixText = "[Wi-Fi]  " + getResources().getString(R.string.traffic_total)
                    + " : " + String.format("%.03f", (historyExtraRx + historyExtraTx) /
                        TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte) + " GB";
        } else {
            prefixText = "[Wi-Fi]  " + getResources().getString(R.string.traffic_total)
                    + " : " + String.format("%.02f", (historyExtraRx + historyExtraTx) /
                        TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte) + " MB";
        }

        // quotaInBytes is quota times typeKilobyte and is compared directly with the MB figure.
        // For quota Q and a figure of Q·typeKilobyte/2, usagePercent is 50. A zero quota gives an
        // infinite or NaN percent.
        float quotaInBytes = quota * TrafficCounter.typeKilobyte;
        usagePercent = total_MB / quotaInBytes * 100F;
        titleText += ", <" + String.format("%.01f",usagePercent) +"%>";
        // The daily allowance is the remaining quota divided by the days left, floored at zero.
        // The int day count is promoted to float, so zero days gives infinity or NaN rather than
        // an exception.
        float dQuota = (quotaInBytes - total_MB) / (resetDaysCount - nowDaysCount);
        if (dQuota < 0F) {
            dQuota = 0F;
        }
        float remainderQuota = quotaInBytes - total_MB;
        if (remainderQuota < 0F) {
            remainderQuota = 0F;
        }
        // When no days are left, the reset-days field shows the tomorrow text instead of a count.
        // Both forms end with today's use: dayRx plus dayTx, divided by typeKilobyte twice.
        if (resetDaysCount - nowDaysCount <= 0) {
            prefixText = getResources().getString(R.string.notify_item)
                        + getResources().getString(R.string.notify_free_quota) + ":" + String.format("%.02f",remainderQuota) + "MB "
                        + getResources().getString(R.string.notify_arrow)
                        + getResources().getString(R.string.notify_reset_days) + ":"
                        + getResources().getString(R.string.notify_reset_at_tomorrow) + "\n"
                        + getResources().getString(R.string.notify_item)
                        + getResources().getString(R.string.notify_day_quota) + ":" + String.format("%.02f", dQuota) + "MB "
                        + getResources().getString(R.string.notify_arrow)
                        + getResources().getString(R.string.notify_used_day_quota) + ":" + String.format("%.02f", (dayRx + dayTx) /
                        TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte) + "MB";
        } else {
            prefixText = getResources().getString(R.string.notify_item)
                        + getResources().getString(R.string.notify_free_quota) + ":" + String.format("%.02f", remainderQuota) + "MB "
                        + getResources().getString(R.string.notify_arrow)
                        + getResources().getString(R.string.notify_reset_days) + ":" + (resetDaysCount - nowDaysCount) + " "
                        + getResources().getString(R.string.notify_reset_after_days) + "\n"
                        + getResources().getString(R.string.notify_item)
                        + getResources().getString(R.string.notify_day_quota) + ":" + String.format("%.02f", dQuota) + "MB "
                        + getResources().getString(R.string.notify_arrow)
                        + getResources().getString(R.string.notify_used_day_quota) + ":" + String.format("%.02f", (dayRx + dayTx) /
                        TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte) + "MB";
        }
        // Quotas below 1 are scaled by 1000 and shown in MB, so 0.5 gives "500.0MB". Other quotas
        // print the float with GB, as in "2.0GB".
        if (quota < 1.0f) {
            multipleText += " / " + (quota * 1000) + "MB";
        } else {
            multipleText += " / " + quota + "GB";
        }
        // Tiers by percent are: below 25 blue, 25 up to 50 green, 50 up to 80 yellow, and 80 and
        // up red. Each tier rebuilds the RemoteViews from its own layout, whose view ids carry the
        // tier name, and caps the progress bar at 100. A NaN percent matches no tier and keeps the
        // previous view.
        if (usagePercent < 25f) {
            notificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_blue);
            statusNotification.contentView = notificationView;
            statusNotification.contentView.setImageViewResource(R.id.nofity_image, R.drawable.simcard_64_blue);
            statusNotification.icon = R.drawable.simcard_64_blue;
            statusNotification.contentView.setTextColor(R.id.nofity_text_multiple_blue, 0xffccddff);
            statusNotification.contentView.setProgressBar(R.id.progressQuotaOnNotify_blue, 100, (int) ((usagePercent > 100f) ? 100f:usagePercent), false);
            statusNotification.contentView.setTextColor(R.id.nofity_title_blue, 0xffffffff);
            statusNotification.contentView.setTextViewText(R.id.nofity_title_blue, titleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_prefix_blue, 0xffaaaaaa);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_prefix_blue, prefixText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_estimate_blue, 0xffff5555);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_estimate_blue, estimateText);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_multiple_blue, multipleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_suffix_blue, 0xffaaaaaa);
        } else if (usagePercent >= 25f && usagePercent < 50f) {
            notificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_green);
            statusNotification.contentView = notificationView;
            statusNotification.contentView.setImageViewResource(R.id.nofity_image, R.drawable.simcard_64_green);
            statusNotification.icon = R.drawable.simcard_64_green;
            statusNotification.contentView.setTextColor(R.id.nofity_text_multiple_green, 0xff44ee33);
            statusNotification.contentView.setProgressBar(R.id.progressQuotaOnNotify_green, 100, (int) ((usagePercent > 100f) ? 100f:usagePercent), false);
            statusNotification.contentView.setTextColor(R.id.nofity_title_green, 0xffffffff);
            statusNotification.contentView.setTextViewText(R.id.nofity_title_green, titleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_prefix_green, 0xffaaaaaa);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_prefix_green, prefixText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_estimate_green, 0xffff5555);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_estimate_green, estimateText);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_multiple_green, multipleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_suffix_green, 0xffaaaaaa);
        } else if (usagePercent >= 50f && usagePercent < 80f) {
            notificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_yellow);
            statusNotification.contentView = notificationView;
            statusNotification.contentView.setImageViewResource(R.id.nofity_image, R.drawable.simcard_64_yellow);
            statusNotification.icon = R.drawable.simcard_64_yellow;
            statusNotification.contentView.setTextColor(R.id.nofity_text_multiple_yellow, 0xffccdd33);
            statusNotification.contentView.setProgressBar(R.id.progressQuotaOnNotify_yellow, 100, (int) ((usagePercent > 100f) ? 100f:usagePercent), false);
            statusNotification.contentView.setTextColor(R.id.nofity_title_yellow, 0xffffffff);
            statusNotification.contentView.setTextViewText(R.id.nofity_title_yellow, titleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_prefix_yellow, 0xffaaaaaa);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_prefix_yellow, prefixText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_estimate_yellow, 0xffff5555);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_estimate_yellow, estimateText);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_multiple_yellow, multipleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_suffix_yellow, 0xffaaaaaa);
        } else if (usagePercent >= 80f) {
            notificationView = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_layout_red);
            statusNotification.contentView = notificationView;
            statusNotification.contentView.setImageViewResource(R.id.nofity_image, R.drawable.simcard_64_red);
            statusNotification.icon = R.drawable.simcard_64_red;
            statusNotification.contentView.setTextColor(R.id.nofity_text_multiple_red, 0xffffbbbb);
            statusNotification.contentView.setProgressBar(R.id.progressQuotaOnNotify_red, 100, (int) ((usagePercent > 100f) ? 100f:usagePercent), false);
            statusNotification.contentView.setTextColor(R.id.nofity_title_red, 0xffffffff);
            statusNotification.contentView.setTextViewText(R.id.nofity_title_red, titleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_prefix_red, 0xffaaaaaa);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_prefix_red, prefixText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_estimate_red, 0xffff5555);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_estimate_red, estimateText);
            statusNotification.contentView.setTextViewText(R.id.nofity_text_multiple_red, multipleText);
            statusNotification.contentView.setTextColor(R.id.nofity_text_suffix_red, 0xffaaaaaa);
        }
        // Set after every tier so the background survives the view rebuild. defaults of 0 and a
        // null sound keep routine refreshes silent until the alarm below adds a sound.
        statusNotification.contentView.setImageViewResource(R.id.nofity_background_image, R.drawable.notify_background);
        statusNotification.defaults = 0;
        statusNotification.sound = null;

        notificationManager.notify(notificationId, statusNotification);

        //Update the Widget
        widgetIntent.putExtra("SERVICE_STOPPED", false);
        widgetIntent.putExtra("CHARGING", false);
        widgetIntent.putExtra("TITLE", titleText);
        widgetIntent.putExtra("PREFIX", prefixText);
        widgetIntent.putExtra("USAGE_RATIO", usagePercent);
        widgetIntent.putExtra("MULTIPLE", multipleText);
        widgetIntent.putExtra("QUOTA_IN_PERCENT", usagePercent);
        widgetIntent.setAction(MainWidget.widgetAction);
        widgetPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, widgetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        try { widgetPendingIntent.send(); } catch (PendingIntent.CanceledException e) { e.printStackTrace(); }

        //check day is changed
        if (lastDayOfMonth != nowDay) {
            lastDayOfMonth = nowDay;
            warningShown = false;
        }

        //check alarm threshold
        if (totalUsed < (rxTotal + txTotal) && prefs.getBoolean(keyAlarmEnabled, true)) {
            //check daily quota
            if (!warningShown || (warningShown && prefs.getBoolean(keyDayQuotaContinuousAlarm, true))) {
                // Warns when today's use, reduced to the MB scale, is above the daily allowance.
                // The check runs only with the alarm preference on and totalUsed below the history
                // total. After the first warning of a day, it repeats only while the continuous
                // day-quota preference is on.
                if ((quotaInBytes - total_MB) / (resetDaysCount - nowDaysCount) < (dayRx + dayTx) / TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte) {
                    if (toast != null) {
                        //show warnning toast message
                        toast.cancel();
                        toast = Toast.makeText(getBaseContext(), "\n\n\n[ " +
                                        getResources().getString(R.string.traffic_day_warnning) +
                                        " ]\n",
                                Toast.LENGTH_SHORT);

                        //Toast style and push.
                        View toastView = toast.getView();
                        // A colour and then a drawable resource are set; the drawable, set last,
                        // is the background the view keeps.
                        toastView.setBackgroundColor(0xff4466aa);
                        toastView.setBackgroundResource(R.drawable.note_paper);
                        TextView v = (TextView) toastView.findViewById(android.R.id.message);
                        v.setTextColor(0xff000000);
                        v.setTextSize(14.0f);
                        v.setGravity(Gravity.CENTER);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    warningShown = true;
                }
            }

            //check total quota.
            if ((usagePercent) > alarmPercent) {
                // Fires once per arming. After alarmFired latches, it repeats only when the
                // continuous-alarm preference is on and usage is above 99 percent.
                if (alarmFired == false ||
                        (alarmFired && prefs.getBoolean(keyContinuousAlarm, true) && (usagePercent) > 99
                        )
                        ) {
                    alarmFired = true;

                    //check sound option
                    if (prefs.getBoolean(keyAlarmSound, true)) {
                        // Re-posts the status notification under its own id with the default
                        // notification sound so the alarm is heard. The next refresh makes it
                        // silent again.
                        Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                        statusNotification.sound = alert;
                        statusNotification.defaults = Notification.DEFAULT_SOUND;
                        notificationManager.notify(notificationId, statusNotification);
                    }

                    //check vibrate option
                    if (prefs.getBoolean(keyAlarmVibrate, true)) {
                        // Vibrator pattern: the first value is a delay, followed by alternating on
                        // and off durations in milliseconds. -1 plays it once without repeating.
                        long[] patter = new long[]{0, 600, 200, 100, 200, 100, 200, 100, 200};
                        Vibrator mVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        mVibrator.vibrate(patter, -1);
                    }

                    if (toast != null) {
                        //show warnning toast message
                        toast.cancel();
                        // Above 99 percent the critical texts and a switch-to-Wi-Fi hint are used;
                        // otherwise the warning texts are used. Both post the alert under id 3, so
                        // a reset alert on id 2 stays visible.
                        if ((usagePercent) > 99) {
                            toast = Toast.makeText(getBaseContext(), "\n\n\n[ " +
                                            getResources().getString(R.string.app_en_name) +
                                            " ]\n\n" +
                                            getResources().getString(R.string.traffic_critical) + "\n" +
                                            titleText + "\n\n" +
                                            getResources().getString(R.string.traffic_recommend_switch_to_wifi) +
                                            "\n",
                                    Toast.LENGTH_LONG);

                            alertNotification.icon = R.drawable.simcard_110;
                            alertNotification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.traffic_critical), titleText,
                                    contentPendingIntent);
                            alertNotification.tickerText = getResources().getString(R.string.traffic_critical);
                            alertNotification.defaults = 0;
                            alertNotification.flags = Notification.FLAG_AUTO_CANCEL;
                            notificationManager.notify(3, alertNotification);
                        } else {
                            toast = Toast.makeText(getBaseContext(), "\n\n\n[ " +
                                            getResources().getString(R.string.app_en_name) +
                                            " ]\n\n" +
                                            getResources().getString(R.string.traffic_warnning) + "\n" +
                                            titleText + "\n",
                                    Toast.LENGTH_LONG);

                            alertNotification.icon = R.drawable.simcard_110;
                            alertNotification.setLatestEventInfo(getApplicationContext(), getResources().getString(R.string.traffic_warnning), titleText,
                                    contentPendingIntent);
                            alertNotification.tickerText = getResources().getString(R.string.traffic_warnning);
                            alertNotification.defaults = 0;
                            alertNotification.flags = Notification.FLAG_AUTO_CANCEL;
                            notificationManager.notify(3, alertNotification);
                        }

                        //Toast style and push.
                        View toastView = toast.getView();
                        toastView.setBackgroundColor(0xff4466aa);
                        toastView.setBackgroundResource(R.drawable.note_paper);
                        TextView v = (TextView) toastView.findViewById(android.R.id.message);
                        v.setTextColor(0xff000000);
                        v.setTextSize(14.0f);
                        v.setGravity(Gravity.CENTER);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
        return true;
    }

    /**
     * Copies the stored settings into fields. alarmPercent is the stored value plus percentOffset.
     * The refresh-rate preference is an index into refreshIntervals, so it must lie within that
     * array.
     */
    private void loadPreferences() {
        startDate = prefs.getString(keyStartDate, defaultStartDate);
        quota = prefs.getFloat(keyQuota, TrafficsQuotaPreferenceDialog.defaultQuota);
        usedQuota = prefs.getFloat(keyUsedQuota, 0);
        alarmPercent = prefs.getInt(keyAlarmPercent, AlarmModePreferenceDialog.defaultPercent) + AlarmModePreferenceDialog.percentOffset;
        refreshInterval = RefreshRatePreferenceDialog.refreshIntervals[prefs.getInt(keyRefreshRate, RefreshRatePreferenceDialog.defaultIndex)];
    }
}
