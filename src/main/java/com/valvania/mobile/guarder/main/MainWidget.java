/*
 * Redraws every instance of this home-screen widget from broadcasts. A SERVICE_STOPPED extra shows
 * the stopped text with blank fields and an empty bar, and a widgetAction broadcast copies its
 * title, prefix, multiple and percent extras. Anything else changes nothing here. onUpdate only
 * sends widgetUpdateAction, so the texts arrive later through onReceive.
 */
package com.valvania.mobile.guarder.main;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.valvania.mobile.guarder.R;

/**
 * Home-screen widget: shows the texts that TrafficsService sends, or that the service stopped.
 */
public class MainWidget extends AppWidgetProvider {

    public static String widgetAction = "com.valvania.mobile.guarder.WIDGET";
    public static String widgetUpdateAction = "com.valvania.mobile.guarder.WIDGET_UPDATE";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The superclass dispatches the standard widget broadcasts, such as an update to onUpdate,
        // before the checks below.
        super.onReceive(context, intent);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.main_widget);
        // Checked first, so a stopped flag wins even on a widgetAction broadcast.
        if (intent.getBooleanExtra("SERVICE_STOPPED", false)) {
            views.setTextViewText(R.id.widget_title, context.getResources().getString(R.string.widget_service_stopped));
            views.setTextViewText(R.id.widget_prefix, "");
            views.setTextViewText(R.id.widget_multiple, "");
            views.setProgressBar(R.id.widget_progress, 100, 0, false);
        } else if (widgetAction.equals(intent.getAction())) {
            views.setTextViewText(R.id.widget_title, intent.getStringExtra("TITLE"));
            views.setTextViewText(R.id.widget_prefix, intent.getStringExtra("PREFIX"));
            views.setTextViewText(R.id.widget_multiple, intent.getStringExtra("MULTIPLE"));
            // The percent is capped at 100 and truncated, so 120.5 gives a full bar and 85.7 gives
            // 85; a missing extra gives 0.
            views.setProgressBar(R.id.widget_progress, 100, (int) Math.min(100f, intent.getFloatExtra("QUOTA_IN_PERCENT", 0f)), false);
        } else {
            return;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(manager.getAppWidgetIds(new ComponentName(context, MainWidget.class)), views);
    }

    /**
     * Asks the running service for fresh texts; it answers with a widgetAction broadcast.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        context.sendBroadcast(new Intent(widgetUpdateAction));
    }
}
