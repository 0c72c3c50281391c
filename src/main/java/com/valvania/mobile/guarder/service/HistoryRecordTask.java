/*
 * Repeating job posted on the service's handler. When enough seconds have passed and recording is
 * enabled with an open database, it saves usage. While fewer than 20 rows were last counted, it
 * then recounts the first history table and sets a 12-second wait; otherwise the wait becomes 1200
 * seconds. Every run then starts a fresh StatsUpdateTask and reposts itself, and all the state it
 * uses lives on the shared TrafficsService.
 */
package com.valvania.mobile.guarder.service;

import android.database.Cursor;
import android.text.format.DateFormat;
import android.util.Log;

import com.valvania.mobile.guarder.main.DatabaseSchema;

/**
 * Background service task to record traffics history.
 */


final class HistoryRecordTask implements Runnable {

		private TrafficsService service;
		HistoryRecordTask(TrafficsService service){
			this.service = service;
		}
		public final void run() {				
			
			  // Compared in whole seconds: with lastUpdateTime 1000 and counter 12, recording
			  // starts once the clock reads 1012.
			  if(((System.currentTimeMillis())/1000) >= (service.lastUpdateTime + service.counter)){
		       
				  if(service.isDebug()){
			        	String calendar = "yyyy-MM-dd k:mm:ss"; // 24hrs
				        String date = DateFormat.format(calendar, System.currentTimeMillis()).toString();
			            Log.i(TrafficsService.TAG, date + " History trigged !");
			        }
				  
				  if(service.enabled && service.database.isOpen()){

				    	  service.saveUsage("s-run", false);

							if(service.recordCount < 20){ // maximum record size

								String query = "SELECT * FROM " + DatabaseSchema.tableNames[0];
			                     Cursor cursor = null;
			                     try{
			                          cursor = service.database.rawQuery(query,null);
			                          service.recordCount = cursor.getCount();
			                     }catch(Exception e){
			                          // A failed query swaps in a fresh writable handle and leaves
			                          // recordCount unchanged.
			                          service.database = service.historyHelper.getWritableDatabase();
			                     }finally{
			                          if(cursor != null)
			                               cursor.close();
			                     }

			                     service.counter = 12; // (lastUpdateTime + service.counter) in seconds
			                     
									if(service.isDebug()){
							        	String calendar = "yyyy-MM-dd k:mm:ss"; // 24hrs
								        String date = DateFormat.format(calendar, System.currentTimeMillis()).toString();
								        Log.i(TrafficsService.TAG, date + " History recorded ! Database items = " + service.recordCount + " Items");
						        	}
							}else{
								service.counter = 1200;
							}
				  }
			  }
			  
		      // A new task is made each run, since one AsyncTask instance can execute only once.
		      service.statsTask = new StatsUpdateTask(service);
		      service.statsTask.execute();
		      
		      System.gc();
		      
		      // refreshInterval is in seconds, so a value of 5 becomes a 5000 ms delay.
		      service.handler.postDelayed(this, service.refreshInterval * 1000);
		}
	}
