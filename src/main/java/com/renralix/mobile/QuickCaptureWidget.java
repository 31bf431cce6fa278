/*
 * Points the entry view of every placed widget at the quick-capture activity.
 */
package com.renralix.mobile;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class QuickCaptureWidget extends AppWidgetProvider {
  @Override
  public void onUpdate(
    Context context,
    AppWidgetManager manager,
    int[] appWidgetIds
  ) {
    // NEW_TASK lets the activity start from outside any existing task.
    Intent intent = new Intent(context, QuickCaptureActivity.class).addFlags(
      Intent.FLAG_ACTIVITY_NEW_TASK
    );
    // One immutable PendingIntent with request code 0 is shared by all widget ids;
    // FLAG_UPDATE_CURRENT refreshes its extras if it already exists.
    PendingIntent pendingIntent = PendingIntent.getActivity(
      context,
      0,
      intent,
      PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
    );
    for (int id : appWidgetIds) {
      RemoteViews views = new RemoteViews(
        context.getPackageName(),
        AppResources.layout.quick_capture_widget
      );
      views.setOnClickPendingIntent(
        AppResources.id.quick_capture_widget_entry,
        pendingIntent
      );
      manager.updateAppWidget(id, views);
    }
  }
}
