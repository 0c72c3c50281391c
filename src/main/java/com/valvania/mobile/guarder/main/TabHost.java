/*
 * Runs the main screen. onCreate starts TrafficsService, wires the three buttons with click and
 * touch listeners, fills the pager with the realtime and daily pages and keeps the title in step
 * through a page listener. It also loads an exit interstitial and may lay a help overlay over the
 * screen. Back shows the interstitial once it has loaded and otherwise finishes, and a result with
 * request code 2 finishes too. refreshUsage is static and takes the host, and onCreate calls it
 * once with the stored start date.
 */
package com.valvania.mobile.guarder.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.service.TrafficsService;

/**
 * The main screen: the period's usage, the realtime and daily pages, and the three buttons.
 */
public class TabHost extends FragmentActivity {

    SharedPreferences preferences;
    SharedPreferences.Editor preferencesEditor;
    String startDateKey;
    Toast toast;
    ViewPager viewPager;
    TextView titleView;
    String[] tabTitles;
    View settingsButton;
    View refreshButton;
    View shareButton;
    private TextView usageView;
    private InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_host);

        preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // One editor is kept for the activity's whole life; edits made through it take effect only
        // once they are committed or applied.
        preferencesEditor = preferences.edit();
        startDateKey = getResources().getString(R.string.KEY_TRAFFICS_START_DATE);
        toast = new Toast(getApplicationContext());

        // Sent on every create; a service that is already running receives the intent again rather
        // than a second instance starting.
        startService(new Intent(getApplicationContext(), TrafficsService.class));

        usageView = (TextView) findViewById(R.id.usage);
        settingsButton = findViewById(R.id.settings_button);
        refreshButton = findViewById(R.id.refresh_button);
        shareButton = findViewById(R.id.share_button);
        settingsButton.setOnClickListener(new SettingsOpenListener(this));
        refreshButton.setOnClickListener(new RefreshClickListener(this));
        shareButton.setOnClickListener(new ShareClickListener(this));
        settingsButton.setOnTouchListener(new TouchHighlightListener(this));
        refreshButton.setOnTouchListener(new TouchHighlightSecondListener(this));
        shareButton.setOnTouchListener(new TouchHighlightThirdListener(this));

        tabTitles = getResources().getStringArray(R.array.tab_titles);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(tabTitles[0]);
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) { return position == 0 ? new RealtimeTrafficFragment() : new DailyTrafficFragment(); }

            @Override
            public int getCount() { return tabTitles.length; }
        });
        viewPager.setOnPageChangeListener(new TabTitleListener(this));
        // Posted to the pager so it runs after the current message, once the pager has been laid
        // out.
        viewPager.post(new TabSwitchTask(this));

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdListener(new MainAdListener(this));
        // Loading starts here so that an ad may be ready by the time back is pressed.
        interstitialAd.loadAd(new AdRequest());

        // The help shows until it is dismissed for the installed version.
        if (!preferences.getBoolean(getResources().getString(R.string.USER_HELP), false)
                || preferences.getInt(getResources().getString(R.string.VERSION_CODE), 0) != getVersionCode()) {
            RelativeLayout screen = (RelativeLayout) findViewById(R.id.screen);
            ImageView firstHelp = new ImageView(this);
            firstHelp.setImageResource(R.drawable.help_first);
            firstHelp.setScaleType(ImageView.ScaleType.FIT_XY);
            // Only the first image is added to the screen; the second gets its layout params here
            // and is handed to the first image's click listener.
            screen.addView(firstHelp, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView secondHelp = new ImageView(this);
            secondHelp.setImageResource(R.drawable.help_second);
            secondHelp.setScaleType(ImageView.ScaleType.FIT_XY);
            secondHelp.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            firstHelp.setOnClickListener(new HideViewClickListener(this, firstHelp, screen, secondHelp));
            secondHelp.setOnClickListener(new HelpDismissListener(this, secondHelp));
        }

        refreshUsage(this, preferences.getString(startDateKey, ""));
    }

    @Override
    public void onBackPressed() {
        // An ad that has not finished loading, or has failed, leaves isLoaded false, so back then
        // closes the screen at once.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // AdExitProcess came back: leave the app.
        if (requestCode == 2) {
            finish();
        }
    }

    int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /**
     * Nonzero only for builds marked debuggable.
     */
    static boolean isDebugEnabled(TabHost host) {
        return (host.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Shows the period's usage in MB, and the start date it counts from when one is given.
     */
    static void refreshUsage(TabHost host, String startDate) {
        // The total is formatted with two decimals in the default locale, so 3.5 becomes 3.50, or
        // 3,50 where a comma is the decimal sign.
        String text = host.getResources().getString(R.string.traffic_total) + " : " + String.format("%.02f", TrafficsService.getTotalUsage()) + " MB";
        // An empty start date, the default, leaves out the since part.
        if (startDate.length() > 0) {
            text += "  " + host.getResources().getString(R.string.usage_since) + " " + startDate;
        }
        host.usageView.setText(text);
    }
}
