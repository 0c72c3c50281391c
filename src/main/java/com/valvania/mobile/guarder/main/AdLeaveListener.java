/*
 * When an ad shown in AdActivity takes the user out of the app, this makes a fixed run of calls on
 * n: first n.a().a(activity), then n.b(), then n.b().a(...) with four values, and last
 * n.a().b(activity).
 */
package com.valvania.mobile.guarder.main;

import com.google.android.gms.ads.AdListener;

import java.util.Locale;

final class AdLeaveListener extends AdListener {

    private AdActivity activity;

    @Override
    public final void onAdLeftApplication() {

        com.google.a.a.a.n.a().a(activity);
        com.google.a.a.a.n.b();
        // The third value joins the default locale's display name and the carrier name with a
        // slash, e.g. "English (United States)/SomeCarrier". With no telephony manager, the
        // carrier part falls back to the literal "unknow op".
        com.google.a.a.a.n
            .b()
            .a(
                "Ad-Click",
                AdActivity.class.getSimpleName(),
                Locale.getDefault().getDisplayName() + "/" + (activity.telephonyManager != null ? activity.telephonyManager.getNetworkOperatorName() : "unknow op"),
                0L);
        com.google.a.a.a.n.a().b(activity);
    }

    AdLeaveListener(AdActivity a) { activity = a; }
}
