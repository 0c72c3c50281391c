/*
 * Robolectric test of TabHost, the main screen with pages, buttons, help overlay and exit flow.
 * Each test writes the period start 2026-03-01, may seed history rows or counter values under a
 * temporary folder, and launches the activity. The tests drive pages, buttons, touches, the back
 * key and the main looper's virtual clock. Results are read from TextViews, started intents,
 * toasts and button backgrounds.
 */
package com.valvania.mobile.guarder.main;

import static com.valvania.mobile.guarder.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvania.mobile.guarder.Fixtures;
import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.ToastWithViewShadow;
import com.valvania.mobile.guarder.service.TrafficsService;

import java.io.IOException;
import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithViewShadow.class)
public class TabHostTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Rule public Fixtures.Host hostSetup = new Fixtures.Host();

    private Application context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The start date is the "since" date in the usage text and the first day the daily page
        // counts.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.KEY_TRAFFICS_START_DATE), "2026-03-01").commit();
    }

    /**
     * setup runs create, start and resume; idle then runs the work posted on the main looper.
     */
    private TabHost launch() {
        TabHost host = Robolectric.buildActivity(TabHost.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return host;
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launchStartsTheServiceAndShowsUsageAndMovingRealtimeFigures() throws IOException {
        // The counters are given as download first, then upload.
        counters(folder.getRoot(), 10000, 5000);
        TabHost host = launch();

        // Launching must start TrafficsService before anything else.
        assertEquals(TrafficsService.class.getName(), shadowOf(host).getNextStartedService().getComponent().getClassName());
        // The regex accepts any total with two decimals; the text is also passed as the message so
        // a failure shows it.
        assertTrue(text(host, R.id.usage), text(host, R.id.usage).matches("Total : \\d+\\.\\d\\d MB  since 2026-03-01"));
        assertEquals("Realtime traffic", text(host, R.id.title));

        counters(folder.getRoot(), 10000 + 2048, 5000 + 1024);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The counters rose by 2048 and 1024 in one second, shown as 2.00 and 1.00 KB/s.
        assertEquals("Download: 2.00 KB/s\nUpload: 1.00 KB/s", text(host, R.id.realtime_text));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no change over the next second both rates drop to 0.00.
        assertEquals("Download: 0.00 KB/s\nUpload: 0.00 KB/s", text(host, R.id.realtime_text));
    }

    @Test
    public void titleFollowsThePage() {
        TabHost host = launch();
        // Moving the pager changes the title without any idle.
        host.viewPager.setCurrentItem(1);
        assertEquals("Daily traffic", text(host, R.id.title));
        // TabSwitchTask ends on the first page.
        new TabSwitchTask(host).run();
        assertEquals(0, host.viewPager.getCurrentItem());
        assertEquals("Realtime traffic", text(host, R.id.title));
    }

    @Test
    public void buttonsOpenSettingsAndShareAndHighlightWhileTouched() {
        TabHost host = launch();
        ShadowActivity shadow = shadowOf(host);

        // Started activities are queued, so each getNextStartedActivity takes the intent of the
        // latest click in order.
        host.settingsButton.performClick();
        assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        host.shareButton.performClick();
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share with friends", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Traffic Guarder watches your mobile data quota: https://play.google.com/store/apps/details?id=com.valvania.mobile.guarder",
            share.getStringExtra(Intent.EXTRA_TEXT));

        for (View button : new View[] {host.settingsButton, host.refreshButton, host.shareButton}) {
            // obtain takes down time, event time, action, x, y and meta state; pressing shows cyan
            // and releasing white, for each of the three buttons.
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
            assertEquals(Color.CYAN, ((ColorDrawable) button.getBackground()).getColor());
            button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
            assertEquals(Color.WHITE, ((ColorDrawable) button.getBackground()).getColor());
        }
    }

    @Test
    public void refreshShowsToastStartsHistoryRecordAndRefreshesTheShownPage() {
        TabHost host = launch();
        // Takes the service start made by launch off the queue, so the next read returns the
        // refresh's intent.
        shadowOf(host).getNextStartedService();
        host.viewPager.setCurrentItem(1);
        // The row is added after launch, so only the refresh can bring it onto the daily page.
        history(context, "2026-03-02 10:00:00", 3 * MB, 0 * MB, TrafficCounter.typeOne);

        host.refreshButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Refreshing traffic…", ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(host).getNextStartedService().getBooleanExtra(TrafficsService.forceHistoryRecord, false));
        assertEquals("2026-03-02   3.00 MB\n", text(host, R.id.daily_text));
    }

    @Test
    public void dailyPageSumsEachDayOfThePeriodNewestFirst() {
        // 2026-02-28 is before the period start and is left out.
        history(context, "2026-02-28 10:00:00", 7 * MB, 0 * MB, TrafficCounter.typeOne);
        history(context, "2026-03-02 10:00:00", 100 * MB, 50 * MB, TrafficCounter.typeOne);
        // 2026-03-02 sums 100 + 50 from the first row and 50 from the typeTwo row, giving 200 MB.
        history(context, "2026-03-02 11:00:00", 50 * MB, 0 * MB, TrafficCounter.typeTwo);
        history(context, "2026-03-05 9:00:00", 200 * MB, 0 * MB, TrafficCounter.typeOne);
        // The typeSix row is left out, so 2026-03-05 shows only the 200 MB typeOne row.
        history(context, "2026-03-05 10:00:00", 999 * MB, 0 * MB, TrafficCounter.typeSix);

        TabHost host = launch();

        assertEquals("2026-03-05   200.00 MB\n2026-03-02   200.00 MB\n", text(host, R.id.daily_text));
    }

    @Test
    public void helpOverlayGoesInTwoTapsAndComesBackForANewVersion() {
        TabHost host = launch();
        RelativeLayout screen = host.findViewById(R.id.screen);
        // The help overlay is the screen's last child at launch.
        int views = screen.getChildCount();
        View first = screen.getChildAt(views - 1);

        first.performClick();
        assertEquals(View.GONE, first.getVisibility());
        // After the first tap a second overlay is expected at index views, one past the hidden
        // first.
        View second = screen.getChildAt(views);
        second.performClick();
        assertEquals(View.GONE, second.getVisibility());

        // A new launch after both taps shows no overlay, one child fewer than the first launch.
        assertEquals(views - 1, ((RelativeLayout) launch().findViewById(R.id.screen)).getChildCount());

        // Storing VERSION_CODE 0 brings the overlay back on the next launch.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putInt(context.getString(R.string.VERSION_CODE), 0).commit();
        assertEquals(views, ((RelativeLayout) launch().findViewById(R.id.screen)).getChildCount());
    }

    @Test
    public void backKeyLeavesThroughTheInterstitialAndAdExitProcess() {
        TabHost host = launch();

        // Back does not finish at once: it starts AdExitProcess for a result with request code 2.
        host.onBackPressed();
        ShadowActivity.IntentForResult exit = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(AdExitProcess.class.getName(), exit.intent.getComponent().getClassName());
        assertEquals(2, exit.requestCode);

        AdExitProcess page = Robolectric.buildActivity(AdExitProcess.class, exit.intent).setup().get();
        assertFalse(page.isFinishing());
        // AdExitProcess finishes on its own within 2 seconds of virtual looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(page.isFinishing());

        // A RESULT_CANCELED result for that request makes TabHost finish.
        shadowOf(host).receiveResult(exit.intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.isFinishing());
    }
}
