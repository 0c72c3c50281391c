/*
 * Robolectric test of MainReceiver's boot handling. It sets every NetStats checkpoint to nonzero
 * values through TrafficsHistoryHelper at version 19 and delivers ACTION_BOOT_COMPLETED straight
 * to a new receiver. It then checks the checkpoints are zero, the rows are all still there, and
 * TrafficsService was started.
 */
package com.valvania.mobile.guarder.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valvania.mobile.guarder.main.TrafficsHistoryHelper;
import com.valvania.mobile.guarder.service.TrafficsService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainReceiverTest {

    @Test
    public void bootZeroesCheckpointsAndStartsTheService() {
        Application context = RuntimeEnvironment.getApplication();
        // Opening through the helper creates the schema, so NetStats has its rows before the
        // update.
        SQLiteDatabase db = new TrafficsHistoryHelper(context, "TrafficsHistory.db", null, 19).getWritableDatabase();
        // Nonzero values on every row make it visible whether boot zeroes them.
        db.execSQL("UPDATE NetStats SET _PREV_DL = 7, _PREV_UL = 3");
        db.close();

        new MainReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        db = new TrafficsHistoryHelper(context, "TrafficsHistory.db", null, 19).getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT COUNT(*), SUM(_PREV_DL + _PREV_UL) FROM NetStats", null);
        cursor.moveToFirst();
        // All 14 rows remain: boot zeroes the checkpoints but deletes no row.
        assertEquals(14, cursor.getInt(0));
        assertEquals(0, cursor.getInt(1));
        cursor.close();
        db.close();
        assertEquals(TrafficsService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
