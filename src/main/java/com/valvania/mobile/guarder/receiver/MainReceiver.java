/*
 * After boot completes, zeroes two columns in the second history table for every traffic type,
 * then starts TrafficsService. The database is opened and closed inside the same call, so nothing
 * is held between broadcasts.
 */
package com.valvania.mobile.guarder.receiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.valvania.mobile.guarder.main.DatabaseSchema;
import com.valvania.mobile.guarder.main.TrafficCounter;
import com.valvania.mobile.guarder.main.TrafficsHistoryHelper;
import com.valvania.mobile.guarder.service.TrafficsService;

public class MainReceiver extends BroadcastReceiver {

	//==============================================================================================//
	//							Private fields																//
	//==============================================================================================//
	private String tag = "MainReceiver";
	private boolean started = false;
	private boolean stopped = false;
	
	private TrafficsHistoryHelper dbHelper;
	private SQLiteDatabase database = null;
	
	@Override
	public void onReceive(Context context, Intent intent) {

		// Actions are compared as literal strings, ignoring case; any other action matches neither
		// branch and the method returns having done nothing.
		if (intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_SHUTDOWN")) 
        {
        }
        else if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) 
        {
        	// Columns are picked by index from the schema arrays: row 1 is the second table, and
        	// indexes 3, 4 and 5 name the two reset columns and the type column.
        	String colHasReboot =  DatabaseSchema.tableColumnNames[1][3];
            String colTrafficsType =  DatabaseSchema.tableColumnNames[1][5];
            int typeOne = TrafficCounter.typeOne;
			// Opens TrafficsHistory.db with version 19 and takes a writable handle for the updates
			// below.
			dbHelper = new TrafficsHistoryHelper(context, "TrafficsHistory.db", null, 19);			
			database = dbHelper.getWritableDatabase();
			
        	// One UPDATE per type value from typeOne to typeOne+typeCount-1. Each one zeroes
        	// columns 3 and 4 for rows of that type and writes the type back unchanged.
        	for(int i = 0; i < TrafficCounter.typeCount; i++){
        		// Type values are spliced into the SQL as integer literals: if typeOne were 1 and
        		// typeCount 3, statements would run for types 1, 2 and 3 in that order.
        		database.execSQL("UPDATE " + DatabaseSchema.tableNames[1] + " SET " + colHasReboot + " = 0,"
            			                                                             + DatabaseSchema.tableColumnNames[1][4] + " = 0," 
        				                                                             + colTrafficsType + " = " + (typeOne+i) 
        				                                                             + " WHERE " + colTrafficsType + " = " + (typeOne+i) + "");
        	}
        	database.close();

            final ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
    			if (TrafficsService.class.getName().equals(service.service.getClassName())) {
    				break;
    			}
    		}

    		// Start the traffics service after boot
    		context.startService(new Intent(context, TrafficsService.class));
        }
	}
}
