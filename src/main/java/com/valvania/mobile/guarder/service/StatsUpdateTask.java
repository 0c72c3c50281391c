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
			 	   Log.i(TrafficsService.TAG, "StatsUpdateTask onPostExecute()");
				   Log.i(TrafficsService.TAG, "======================================");
		    } 
			
			// Only non-null entries are refreshed, but the sums below index entries directly, so
			// every type used there must be non-null.
			for(int i=0; i < TrafficCounter.typeCount; i++){
				if(service.trafficTypes[i] != null)
					service.trafficTypes[i].readCounters();
			}

		    // Sum the received and sent bytes of the counted traffic types
	        service.rxTotal = service.trafficTypes[TrafficCounter.typeOne-1].getRxBytes(); // Mobile_1
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeTwo-1].getRxBytes(); // Mobile_2
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeThree-1].getRxBytes(); // Mobile_3
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeFour-1].getRxBytes(); // Mobile_4
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeFive-1].getRxBytes(); // Mobile_5
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeEight-1].getRxBytes(); // Mobile_8
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeNine-1].getRxBytes(); // Mobile_9
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeTen-1].getRxBytes(); // Mobile_10
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeEleven-1].getRxBytes(); // Mobile_11
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeTwelve-1].getRxBytes(); // Mobile_12
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeThirteen-1].getRxBytes(); // Mobile_13
	        service.rxTotal += service.trafficTypes[TrafficCounter.typeFourteen-1].getRxBytes(); // Mobile_14

	        service.txTotal = service.trafficTypes[TrafficCounter.typeOne-1].getTxBytes(); // Mobile_1
	        service.txTotal += service.trafficTypes[TrafficCounter.typeTwo-1].getTxBytes(); // Mobile_2
	        service.txTotal += service.trafficTypes[TrafficCounter.typeThree-1].getTxBytes(); // Mobile_3
	        service.txTotal += service.trafficTypes[TrafficCounter.typeFour-1].getTxBytes(); // Mobile_4
	        service.txTotal += service.trafficTypes[TrafficCounter.typeFive-1].getTxBytes(); // Mobile_5
	        service.txTotal += service.trafficTypes[TrafficCounter.typeEight-1].getTxBytes(); // Mobile_8
	        service.txTotal += service.trafficTypes[TrafficCounter.typeNine-1].getTxBytes(); // Mobile_9
	        service.txTotal += service.trafficTypes[TrafficCounter.typeTen-1].getTxBytes(); // Mobile_10
	        service.txTotal += service.trafficTypes[TrafficCounter.typeEleven-1].getTxBytes(); // Mobile_11
	        service.txTotal += service.trafficTypes[TrafficCounter.typeTwelve-1].getTxBytes(); // Mobile_12
	        service.txTotal += service.trafficTypes[TrafficCounter.typeThirteen-1].getTxBytes(); // Mobile_13
	        service.txTotal += service.trafficTypes[TrafficCounter.typeFourteen-1].getTxBytes(); // Mobile_14
	        
	        service.extraRxSnapshot = service.trafficTypes[TrafficCounter.typeSix-1].getRxBytes(); // Mobile_6
	        service.extraTxSnapshot = service.trafficTypes[TrafficCounter.typeSix-1].getTxBytes(); // Mobile_6

	        // Zero means no baseline yet, at the first run or after a reset. The baseline becomes
	        // the current reading, so the deltas below come out zero.
	        if(service.totalUsed == 0){
	             service.rxUsed = service.rxTotal;
	             service.txUsed = service.txTotal;
	             service.totalUsed = (service.rxTotal + service.txTotal);
	        }
	        if(service.fixedTotal == 0){
	             service.fixedRx = service.extraRxSnapshot;
	             service.fixedTx = service.extraTxSnapshot;
	             service.fixedTotal = (service.extraRxSnapshot + service.extraTxSnapshot);
	        }

	        // Adds the change since the last run: with rxUsed 5000 and rxTotal 5300, the
	        // cache grows by 300. A counter that fell below the baseline adds a negative amount.
	        TrafficsService.rxUsedCache += (service.rxTotal - service.rxUsed);
	        TrafficsService.txUsedCache += (service.txTotal - service.txUsed);
	        
	        // The type-six change since the last run goes into history, measured against
	        // fixedRx and fixedTx.
	        service.historyExtraRx += (service.extraRxSnapshot - service.fixedRx); // Mobile_6
	        service.historyExtraTx += (service.extraTxSnapshot - service.fixedTx); // Mobile_6

	        // Must run before the baselines are overwritten. A strict rise in either sum triggers
	        // the update.
	        if(service.totalUsed < (service.rxTotal + service.txTotal) ||
	        		service.fixedTotal < (service.extraRxSnapshot + service.extraTxSnapshot))
	        {
	        		service.updateNotification();
	        }

	        // The current readings become the baseline for the next run.
	        service.totalUsed = (service.rxTotal + service.txTotal);
	        service.fixedTotal = (service.extraRxSnapshot + service.extraTxSnapshot);
	        
	        service.rxUsed = service.rxTotal;
	        service.txUsed = service.txTotal;
	        service.fixedRx = service.extraRxSnapshot;
	        service.fixedTx = service.extraTxSnapshot;
	}
}
