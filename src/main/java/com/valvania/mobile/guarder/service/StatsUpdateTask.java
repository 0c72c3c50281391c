package com.valvania.mobile.guarder.service;

import android.os.AsyncTask;
import android.util.Log;

import com.valvania.mobile.guarder.main.TrafficCounter;

/**
 * Background service task to update
 * traffics usage totals.
 *
 */

final class StatsUpdateTask extends AsyncTask<Object, Object, Object>{
	private TrafficsService service;
	
	public StatsUpdateTask(TrafficsService service) {
		this.service = service;
	}


	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
	}
	
	/**
	 * No background work is done; all counting runs in onPostExecute on the main thread.
	 */
	@Override
	protected final Object doInBackground(Object... params) {
		return null;
	}
	
	@Override
	protected final void onProgressUpdate(Object... values) {
	}
	
	@Override
	protected final void onPostExecute(Object result) {
		   // busy is set and cleared on the main thread, where this runs too, so a wait here would
		   // never end. A busy service skips this round, and the next refresh counts again.
	      if(service.busy){
	           return;
	      }

			if(service.isDebug()){
				   Log.i(TrafficsService.TAG, "======================================");
			 	   Log.i(TrafficsService.TAG, "GetPackageAsyncTask onPostExecute()");
				   Log.i(TrafficsService.TAG, "======================================");
		    } 
			
			// Only non-null entries are refreshed, but the sums below index entries directly, so
			// every type used there must be non-null.
			for(int i=0; i < TrafficCounter.dbVersion; i++){
				if(service.trafficTypes[i] != null)
					service.trafficTypes[i].readCounters();
			}

		    // Sum the received and sent bytes of the counted traffic types
	        service.mobileTotal = service.trafficTypes[TrafficCounter.typeOne-1].getRxBytes(); // Mobile_1
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeTwo-1].getRxBytes(); // Mobile_2
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeThree-1].getRxBytes(); // Mobile_3
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeFour-1].getRxBytes(); // Mobile_4
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeFive-1].getRxBytes(); // Mobile_5
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeEight-1].getRxBytes(); // Mobile_8
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeNine-1].getRxBytes(); // Mobile_9
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeTen-1].getRxBytes(); // Mobile_10
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeEleven-1].getRxBytes(); // Mobile_11
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeTwelve-1].getRxBytes(); // Mobile_12
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeThirteen-1].getRxBytes(); // Mobile_13
	        service.mobileTotal += service.trafficTypes[TrafficCounter.typeFourteen-1].getRxBytes(); // Mobile_14

	        service.wifiTotal = service.trafficTypes[TrafficCounter.typeOne-1].getTxBytes(); // Mobile_1
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeTwo-1].getTxBytes(); // Mobile_2
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeThree-1].getTxBytes(); // Mobile_3
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeFour-1].getTxBytes(); // Mobile_4
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeFive-1].getTxBytes(); // Mobile_5
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeEight-1].getTxBytes(); // Mobile_8
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeNine-1].getTxBytes(); // Mobile_9
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeTen-1].getTxBytes(); // Mobile_10
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeEleven-1].getTxBytes(); // Mobile_11
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeTwelve-1].getTxBytes(); // Mobile_12
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeThirteen-1].getTxBytes(); // Mobile_13
	        service.wifiTotal += service.trafficTypes[TrafficCounter.typeFourteen-1].getTxBytes(); // Mobile_14
	        
	        service.extraMobileSnapshot = service.trafficTypes[TrafficCounter.typeSix-1].getRxBytes(); // Mobile_6
	        service.extraWifiSnapshot = service.trafficTypes[TrafficCounter.typeSix-1].getTxBytes(); // Mobile_6

	        // Zero means no baseline yet, at the first run or after a reset. The baseline becomes
	        // the current reading, so the deltas below come out zero.
	        if(service.totalUsed == 0){
	             service.mobileUsed = service.mobileTotal;
	             service.wifiUsed = service.wifiTotal;
	             service.totalUsed = (service.mobileTotal + service.wifiTotal);
	        }
	        if(service.fixedTotal == 0){
	             service.fixedMobile = service.extraMobileSnapshot;
	             service.fixedWifi = service.extraWifiSnapshot;
	             service.fixedTotal = (service.extraMobileSnapshot + service.extraWifiSnapshot);
	        }

	        // Adds the change since the last run: with mobileUsed 5000 and mobileTotal 5300, the
	        // cache grows by 300. A counter that fell below the baseline adds a negative amount.
	        TrafficsService.mobileUsedCache += (service.mobileTotal - service.mobileUsed);
	        TrafficsService.wifiUsedCache += (service.wifiTotal - service.wifiUsed);
	        
	        // The type-six change since the last run goes into history, measured against
	        // fixedMobile and fixedWifi.
	        service.historyExtraMobile += (service.extraMobileSnapshot - service.fixedMobile); // Mobile_6
	        service.historyExtraWifi += (service.extraWifiSnapshot - service.fixedWifi); // Mobile_6

	        // Must run before the baselines are overwritten. A strict rise in either sum triggers
	        // the update.
	        if(service.totalUsed < (service.mobileTotal + service.wifiTotal) ||
	        		service.fixedTotal < (service.extraMobileSnapshot + service.extraWifiSnapshot))
	        {
	        		service.updateNotification();
	        }

	        // The current readings become the baseline for the next run.
	        service.totalUsed = (service.mobileTotal + service.wifiTotal);
	        service.fixedTotal = (service.extraMobileSnapshot + service.extraWifiSnapshot);
	        
	        service.mobileUsed = service.mobileTotal;
	        service.wifiUsed = service.wifiTotal;
	        service.fixedMobile = service.extraMobileSnapshot;
	        service.fixedWifi = service.extraWifiSnapshot;
	}
}
