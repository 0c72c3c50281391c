package com.valvania.mobile.guarder.main;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

/**
 * Opens TrafficsHistory.db. A new file gets the tables of DatabaseSchema and one NetStats row per
 * counter type, so the checkpoint updates always find their row.
 */
public class TrafficsHistoryHelper extends SQLiteOpenHelper {

    public TrafficsHistoryHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Only the named tables are made; the fourth column row has no name.
        for (int i = 0; i < DatabaseSchema.tableNames.length; i++) {
            db.execSQL("CREATE TABLE " + DatabaseSchema.tableNames[i] + " (" + TextUtils.join(", ", DatabaseSchema.tableColumnDefs[i]) + ")");
        }

        // Zero checkpoints for each type from typeOne to typeOne + typeCount - 1.
        ContentValues values = new ContentValues();
        for (int i = 0; i < TrafficCounter.typeCount; i++) {
            values.put(DatabaseSchema.tableColumnNames[1][3], 0);
            values.put(DatabaseSchema.tableColumnNames[1][4], 0);
            values.put(DatabaseSchema.tableColumnNames[1][5], TrafficCounter.typeOne + i);
            db.insert(DatabaseSchema.tableNames[1], null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (int i = 0; i < DatabaseSchema.tableNames.length; i++) {
            db.execSQL("DROP TABLE IF EXISTS " + DatabaseSchema.tableNames[i]);
        }
        onCreate(db);
    }
}
