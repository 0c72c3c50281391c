/*
 * Robolectric test of AdActivity's ad page across its lifecycle. It builds the activity with an
 * explicit intent and counts ad loads through a listener on its adView. It advances the main
 * looper by 30 seconds while resumed, paused and resumed again. Then it fires the
 * leave-application callback, checks the Analytics log, and taps the page.
 */
package com.valvania.mobile.guarder.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.valvania.mobile.guarder.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdActivityTest {

    @Test
    public void adPageReloadsWhileResumedSendsTheClickEventAndEndsOnATap() {
        ActivityController<AdActivity> controller = Robolectric.buildActivity(AdActivity.class,
            new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)).setup();
        AdActivity page = controller.get();
        // One-element array, because the anonymous listener can only capture an effectively final
        // local but still needs to increment the count.
        int[] loads = new int[1];
        page.adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() { loads[0]++; }
        });

        // idleFor moves the main looper's virtual clock 30 seconds ahead and runs every delayed
        // post due in that time; the test expects exactly one load there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, loads[0]);
        controller.pause();
        // While paused the count stays at 1, so no load may happen between pause and resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, loads[0]);
        // Resuming and idling another 30 seconds must give the second load, 2 in all.
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(2, loads[0]);

        new AdLeaveListener(page).onAdLeftApplication();
        // ShadowLog keeps the logged lines, and only the message prefix is matched, so whatever
        // follows "AdActivity/" may vary.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(log -> log.msg.startsWith("event Ad-Click/AdActivity/")));

        page.findViewById(R.id.ad_page).performClick();
        assertTrue(page.isFinishing());
    }
}
