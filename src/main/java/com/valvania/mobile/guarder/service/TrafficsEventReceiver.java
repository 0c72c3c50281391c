/*
 * Turns system and widget broadcasts into calls on the TrafficsService given at construction.
 * Shutdown saves usage; screen off and on set the service's screen flag, and screen on also
 * refreshes the notification if either stored total is behind the current sum. Wifi state changes
 * are stored on the service, and the disabling and disabled states save usage and clear the
 * type-six baselines. A widget update refreshes the notification. The action tests are separate
 * checks, so each intent is run against all of them.
 */
package com.valvania.mobile.guarder.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.valvania.mobile.guarder.main.MainWidget;

final class TrafficsEventReceiver extends BroadcastReceiver {
	
	private TrafficsService service;
	
	/**
	 * Holds the service it was built with; every branch reads or writes that service's fields
	 * directly.
	 */
	TrafficsEventReceiver(TrafficsService service){
		this.service = service;
	}
	@Override
	public final void onReceive(final Context context, final Intent intent) {

		if (intent.getAction().equalsIgnoreCase("android.intent.action.ACTION_SHUTDOWN")) 
        {
			service.saveUsage("s-down", false);

        }
		
		if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			if(service.isDebug()){
				Log.w(TrafficsService.TAG, "Screen OFF !!");
			}
			service.setScreenOn(false);
		}else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			if(service.isDebug()){
				Log.w(TrafficsService.TAG, "Screen ON !!");
			}
			service.setScreenOn(true);
			
			      // Matches the test in StatsUpdateTask: a stored total below the live sum means
			      // usage grew, e.g. totalUsed 900 against rxTotal 600 plus txTotal 400.
			      if(service.totalUsed < (service.rxTotal + service.txTotal) ||
			    		  service.fixedTotal < (service.extraRxSnapshot + service.extraTxSnapshot)){
			    	  service.updateNotification();
			      }
		}
		
		if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
			// An intent without this extra yields WIFI_STATE_UNKNOWN, which only logs.
			service.wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

			// Only the enabled state reloads usage, and only in debug mode.
			switch(service.wifiState){
				case WifiManager.WIFI_STATE_ENABLING:{
					if(service.isDebug()){
						   Log.e(TrafficsService.TAG, "--------------------------------"); 
					 	   Log.e(TrafficsService.TAG, "       Wifi enabling.. ("+service.wifiState+")");
						   Log.e(TrafficsService.TAG, "--------------------------------");
					}
				}break;
				case WifiManager.WIFI_STATE_ENABLED:{
					// The reload range starts at midnight of startDate, made by appending a fixed
					// time to the date string, and ends at pendingEndDate.
					if(service.isDebug()){
						   Log.e(TrafficsService.TAG, "--------------------------------"); 
					 	   Log.e(TrafficsService.TAG, "       Wifi enabled !! ("+service.wifiState+")");
						   Log.e(TrafficsService.TAG, "--------------------------------");

						   // load summary here
						   service.loadUsage(service.startDate+" 00:00:00", service.pendingEndDate);
					}
				}break;
				case WifiManager.WIFI_STATE_DISABLING:{
					if(service.isDebug()){
						   Log.e(TrafficsService.TAG, "--------------------------------"); 
					 	   Log.e(TrafficsService.TAG, "       Wifi disabling.. ("+service.wifiState+")");
						   Log.e(TrafficsService.TAG, "--------------------------------");
					}
					service.saveUsage("w-disabling", true);
					
					// With fixedTotal at zero, the next StatsUpdateTask run takes the current
					// type-six readings as its new baseline, so it adds nothing to the history for
					// that run.
					service.fixedRx = 0;
					service.fixedTx = 0;
					service.fixedTotal = 0;
				}break;
				case WifiManager.WIFI_STATE_DISABLED:{
					if(service.isDebug()){
						   Log.e(TrafficsService.TAG, "--------------------------------"); 
					 	   Log.e(TrafficsService.TAG, "       Wifi disabled !! ("+service.wifiState+")");
						   Log.e(TrafficsService.TAG, "--------------------------------");
					}
					service.saveUsage("w-disabled", true);

					service.fixedRx = 0;
					service.fixedTx = 0;
					service.fixedTotal = 0;
				}break;
				case WifiManager.WIFI_STATE_UNKNOWN:{
					if(service.isDebug()){
						   Log.e(TrafficsService.TAG, "--------------------------------"); 
					 	   Log.e(TrafficsService.TAG, "       Wifi unknown.. ("+service.wifiState+")");
						   Log.e(TrafficsService.TAG, "--------------------------------");
					}
				}
			}
		}
		
		if(intent.getAction().equals(MainWidget.widgetUpdateAction)){
	          if(service.isDebug()){
	               Log.i(TrafficsService.TAG, "--------------------------------");
	               Log.i(TrafficsService.TAG, "       Widget update !!         ");
	               Log.i(TrafficsService.TAG, "--------------------------------");
	          }
	          
              // Unlike screen on, this refresh does not test the totals first.
              service.updateNotification();
		}
	}
}
