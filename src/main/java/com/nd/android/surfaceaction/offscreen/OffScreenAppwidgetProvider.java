/*
 * Drives home-screen widgets whose single view, when tapped, opens OneKeyOffScreenActivity to turn
 * off the screen. Each update builds the views for one widget id through updateWidget, which the
 * configure screen also calls. Deleting the last widget starts the same activity in its "unlock"
 * mode so the device admin grant is removed.
 */
package com.nd.android.surfaceaction.offscreen;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.RemoteViews;

public class OffScreenAppwidgetProvider extends AppWidgetProvider {

	public static void updateWidget(Context context,
			AppWidgetManager appWidgetManager,
			int appWidgetId) {
		Intent intent = new Intent(context, OneKeyOffScreenActivity.class);
        // Request code 0 and FLAG_UPDATE_CURRENT give every widget the same pending intent, since
        // the intent carries no extras that differ per widget.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.one_key_off_screen_1x1);
        views.setOnClickPendingIntent(R.id.off_screen_4x1_tv, pendingIntent);
        appWidgetManager.updateAppWidget(appWidgetId, views);
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		Log.e("OffScreenAppwidgetProvider", "OffScreenAppwidgetProvider onDeleted");
		// While another widget remains it still needs the device admin grant.
		if (AppWidgetManager.getInstance(context).getAppWidgetIds(
				new ComponentName(context, OffScreenAppwidgetProvider.class)).length > 0) {
			// Removing one of two widgets leaves a length of 1 here, so the grant is kept.
			return;
		}
		// Removing the last widget starts the activity with "unlock" set, which drops the device
		// admin grant. NEW_TASK is required because this context is not an Activity.
		Intent i = new Intent(context, OneKeyOffScreenActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("unlock", true);
		context.startActivity(i);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.e("OffScreenAppwidgetProvider", "OffScreenAppwidgetProvider onDisabled");
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.e("OffScreenAppwidgetProvider", "OffScreenAppwidgetProvider onEnabled");
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base onReceive dispatches widget broadcasts to onUpdate, onDeleted, onEnabled and
		// onDisabled, so this call must stay.
		super.onReceive(context, intent);
		Log.e("OffScreenAppwidgetProvider", "OffScreenAppwidgetProvider onReceive");
	}

	@Override
	public void onUpdate(Context context,
			AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		Log.e("OffScreenAppwidgetProvider", "OffScreenAppwidgetProvider onUpdate");
		for (int widgetId : appWidgetIds) {
			updateWidget(context, appWidgetManager, widgetId);
		}
	}

}
