/*
 * Lists the traffic of each day of the current period on a text view. onResume registers a
 * receiver for fragmentAction and rebuilds the list, the receiver rebuilds it again whenever a
 * broadcast carries "1" under dailyAction, and onPause unregisters it. Each rebuild reads the
 * start date from the default preferences, sums download and upload per date in TrafficsHistory.db
 * and writes one line per day.
 */
package com.valvania.mobile.guarder.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.receiver.FragmentUpdateReceiver;

/**
 * Page 1: the traffic of each day of the current period, newest first. Like the service's daily
 * figures it leaves out the typeSix and typeSeven rows.
 */
public class DailyTrafficFragment extends Fragment {

    private TextView dailyText;

    private final BroadcastReceiver updateReceiver = new FragmentUpdateReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other value, or a missing extra, is ignored; putting the constant first also
            // covers null.
            if ("1".equals(intent.getStringExtra(dailyAction))) { refresh(); }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.daily_traffic, container, false);
        dailyText = (TextView) view.findViewById(R.id.daily_text);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(updateReceiver, new IntentFilter(FragmentUpdateReceiver.fragmentAction));
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(updateReceiver);
    }

    private void refresh() {

        String[] columns = DatabaseSchema.tableColumnNames[0];
        String startDate = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext())
                .getString(getResources().getString(R.string.KEY_TRAFFICS_START_DATE), "");
        SQLiteDatabase database = new TrafficsHistoryHelper(getActivity().getApplicationContext(), "TrafficsHistory.db", null, 19).getReadableDatabase();
        // Grouping on the first ten characters of the date-time column gives one row per day.
        // Against an empty start date, the default, the string comparison lets every row through.
        Cursor cursor = database.rawQuery("SELECT substr(" + columns[2] + ", 1, 10), SUM(" + columns[4] + " + " + columns[5] + ")"
                + " FROM " + DatabaseSchema.tableNames[0]
                + " WHERE " + columns[2] + " >= ? AND " + columns[6] + " != ? AND " + columns[6] + " != ?"
                + " GROUP BY 1 ORDER BY 1 DESC",
                new String[] {startDate, String.valueOf(TrafficCounter.typeSix), String.valueOf(TrafficCounter.typeSeven)});
        StringBuilder text = new StringBuilder();
        while (cursor.moveToNext()) {
            text.append(cursor.getString(0)).append("   ")
                .append(String.format("%.02f", cursor.getLong(1) / (float) TrafficCounter.typeKilobyte / TrafficCounter.typeKilobyte)).append(" MB\n");
        }
        // Both are closed on each refresh, because every refresh opens a new helper and a new
        // database.
        cursor.close();
        database.close();
        dailyText.setText(text);
    }
}
