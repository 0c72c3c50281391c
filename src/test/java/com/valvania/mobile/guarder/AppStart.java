package com.valvania.mobile.guarder;

import static com.valvania.mobile.guarder.Fixtures.texts;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;

import com.valvania.mobile.guarder.main.TabHost;
import com.valvania.mobile.guarder.service.TrafficsService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app under Robolectric as Android would: launches TabHost, lets it start
 * TrafficsService, and prints what the main screen, its two pages and the status notification
 * show. Left out of the normal test run; the README names the command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithViewShadow.class)
public class AppStart {

    @Test
    public void start() {
        // The device clock shows today, and AsyncTasks run on the main thread.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();

        TabHost host = Robolectric.buildActivity(TabHost.class).setup().get();
        Intent started = shadowOf(host).getNextStartedService();
        Robolectric.buildService(TrafficsService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        host.findViewById(R.id.refresh_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== Main screen\n" + texts(host.findViewById(R.id.usage)) + texts(host.findViewById(R.id.buttons)));
        System.out.println("== Page 0\n" + texts(host.findViewById(R.id.title)) + texts(host.findViewById(R.id.realtime_text)));
        ((ViewPager) host.findViewById(R.id.pager)).setCurrentItem(1);
        System.out.println("== Page 1\n" + texts(host.findViewById(R.id.title)) + texts(host.findViewById(R.id.daily_text)));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        System.out.println("== Status notification\n" + texts(shadowOf(manager).getNotification(100).contentView.apply(context, null)));
    }
}
