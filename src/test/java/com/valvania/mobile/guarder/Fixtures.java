package com.valvania.mobile.guarder;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvania.mobile.guarder.main.TrafficCounter;
import com.valvania.mobile.guarder.main.TrafficsHistoryHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests give the app: counter files, history rows, the device clock; and what it shows. */
public final class Fixtures {

    public static final long MB = 1024L * 1024L;

    /** Points counter type 1 at counter files under root, holding the given figures. */
    public static void counters(File root, long rx, long tx) throws IOException {
        File statistics = new File(root, "statistics");
        statistics.mkdirs();
        Files.writeString(new File(statistics, "rx_bytes").toPath(), rx + "\n");
        Files.writeString(new File(statistics, "tx_bytes").toPath(), tx + "\n");
        TrafficCounter.mobileInterfaceNames[0] = "../../.." + root.getAbsolutePath();
    }

    public static void history(Context context, String dateTime, long dl, long ul, int type) {
        ContentValues values = new ContentValues();
        values.put("_PACKAGENAME", "test");
        values.put("_DATETIME", dateTime);
        values.put("_DL", dl);
        values.put("_UL", ul);
        values.put("_TYPE", type);
        SQLiteDatabase db = new TrafficsHistoryHelper(context, "TrafficsHistory.db", null, 19).getWritableDatabase();
        db.insert("TrafficsHistory", null, values);
        db.close();
    }

    /** Sets the device clock, which DatePicker reads, to noon of the given day. */
    public static void clock(String date) {
        SystemClock.setCurrentTimeMillis(LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    /** The texts of a view and its children, a line each. */
    public static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    /**
     * The host as the tests want it: no interface of this machine is read, only counter files a
     * test writes, and AsyncTasks run on the main looper. The interface names come back after.
     */
    public static final class Host extends ExternalResource {

        private final String[] interfaceNames = TrafficCounter.mobileInterfaceNames.clone();

        @Override
        protected void before() {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            Arrays.fill(TrafficCounter.mobileInterfaceNames, "no-such-interface");
        }

        @Override
        protected void after() {
            System.arraycopy(interfaceNames, 0, TrafficCounter.mobileInterfaceNames, 0, interfaceNames.length);
        }
    }
}
