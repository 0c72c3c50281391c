/*
 * Shows the settings from R.xml.settings with a banner ad, and on every pause sends
 * TrafficsService a start intent flagged with resetAlarmFlag.
 */
package com.valvania.mobile.guarder.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.service.TrafficsService;

/**
 * The settings screen; leaving it makes the running service reload its preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    TelephonyManager telephonyManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        addPreferencesFromResource(R.xml.settings);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        AdView adView = (AdView) findViewById(R.id.adView);
        adView.setAdListener(new SettingsAdLeaveListener(this));
        adView.loadAd(new AdRequest());
    }

    @Override
    protected void onPause() {

        super.onPause();
        // onPause runs whenever the screen leaves the foreground, not only on back, so the service
        // hears of every visit. startService starts the service if needed and otherwise hands the
        // intent to the running one.
        Intent intent = new Intent(getApplicationContext(), TrafficsService.class);
        intent.putExtra(TrafficsService.resetAlarmFlag, true);
        startService(intent);
    }
}
