/*
 * When an ad in SettingsActivity takes the user out of the app, this makes a fixed run of calls on
 * n: first n.a().a(activity), then n.b(), then n.b().a(...) with four values, and last
 * n.a().b(activity).
 */
package com.valvania.mobile.guarder.main;

import com.google.android.gms.ads.AdListener;

import java.util.Locale;

final class SettingsAdLeaveListener extends AdListener {

    private SettingsActivity activity;

    @Override
    public final void onAdLeftApplication() {

        com.google.a.a.a.n.a().a(activity);
        com.google.a.a.a.n.b();
        // The second value is the simple name of SettingsActivity. The third joins the default
        // locale's display name and the carrier name with a slash, or uses "unknow op" for the
        // carrier part when there is no telephony manager.
        com.google.a.a.a.n.b().a("Ad-Click",
                                   SettingsActivity.class.getSimpleName(),
                                   Locale.getDefault().getDisplayName()
                                       + "/"
                                       + (activity.telephonyManager != null ? activity.telephonyManager.getNetworkOperatorName() : "unknow op"),
                                   0L);
        com.google.a.a.a.n.a().b(activity);
    
    }

    SettingsAdLeaveListener(SettingsActivity a) { activity = a; }
}
