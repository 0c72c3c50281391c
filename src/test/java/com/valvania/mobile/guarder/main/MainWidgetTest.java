/*
 * Robolectric test of MainWidget fed by a running TrafficsService. Each test places a widget
 * through ShadowAppWidgetManager and idles the main looper so the service can answer. It then
 * reads texts and progress from the view Robolectric inflates for that widget id. Placing the
 * widget checks the figures with no history rows, then again after a 512 MB row and an update
 * broadcast. A second test destroys the service and checks the widget shows it stopped.
 */
package com.valvania.mobile.guarder.main;

import static com.valvania.mobile.guarder.Fixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valvania.mobile.guarder.Fixtures;
import com.valvania.mobile.guarder.R;
import com.valvania.mobile.guarder.ToastWithViewShadow;
import com.valvania.mobile.guarder.service.TrafficsService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToastWithViewShadow.class)
public class MainWidgetTest {

    @Rule public Fixtures.Host hostSetup = new Fixtures.Host();

    private Application context;
    private ShadowAppWidgetManager widgets;
    private ServiceController<TrafficsService> service;

    @Before
    public void setUp() {
        // The start date 2026-03-01 and the clock 2026-03-10 put the whole test inside one quota
        // period.
        context = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(context));
        clock("2026-03-10");
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString(context.getString(R.string.KEY_TRAFFICS_START_DATE), "2026-03-01").commit();
        // The service gets create and startCommand with start id 1 before any widget exists, and
        // idle runs the work it posts.
        service = Robolectric.buildService(TrafficsService.class, new Intent(context, TrafficsService.class)).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws ClassCastException if the id names a view that is not a TextView, and
     * NullPointerException if the layout lacks it.
     */
    private String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void placedWidgetAsksTheServiceAndShowsItsTexts() {
        // createWidget inflates R.layout.main_widget for a new id and calls the provider's update,
        // so idle is needed before reading the view.
        int id = widgets.createWidget(MainWidget.class, R.layout.main_widget);
        shadowOf(Looper.getMainLooper()).idle();

        View widget = widgets.getViewFor(id);
        assertTrue(text(widget, R.id.widget_title).startsWith("[3G]  Total : 0.00 MB, <0.0%>"));
        // With no history rows the total is 0 and the quota shows 1.0GB, which the free quota line
        // gives as 1024.00MB.
        assertEquals("0.00 MB / 1.0GB", text(widget, R.id.widget_multiple));
        assertTrue(text(widget, R.id.widget_prefix).startsWith("• Free quota:1024.00MB"));

        // The next update follows the service's figures.
        history(context, "2026-03-05 10:00:00", 512 * MB, 0, TrafficCounter.typeOne);
        // A 512 MB row against a 1024 MB quota gives 512 / 1024 = 50 %, seen both in the title and
        // on the progress bar.
        context.sendBroadcast(new Intent(MainWidget.widgetUpdateAction));
        shadowOf(Looper.getMainLooper()).idle();
        // getViewFor is fetched again because the update may replace the widget's view.
        widget = widgets.getViewFor(id);
        assertTrue(text(widget, R.id.widget_title).startsWith("[3G]  Total : 512.00 MB, <50.0%>"));
        assertEquals(50, ((ProgressBar) widget.findViewById(R.id.widget_progress)).getProgress());
    }

    @Test
    public void widgetShowsThatTheServiceStopped() {
        int id = widgets.createWidget(MainWidget.class, R.layout.main_widget);
        shadowOf(Looper.getMainLooper()).idle();
        // Destroying the service and idling must bring the stopped message into the widget title.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Traffic service stopped", text(widgets.getViewFor(id), R.id.widget_title));
    }
}
