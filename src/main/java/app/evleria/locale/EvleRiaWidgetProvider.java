package app.evleria.locale;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import com.rennotec.android.widgets.evleria.R;
import com.rennotec.android.widgets.evleria.WidgetUpdater;

import util.AppUtils;
import util.EnumUtil;

/**
 * Base provider; each subclass fixes widgetType. Per-widget state lives in preferences under keys
 * from PrefKeys.buildKey(n, widgetId).
 */
public abstract class EvleRiaWidgetProvider extends AppWidgetProvider {
    public final int widgetType;

    public EvleRiaWidgetProvider(int widgetType) {
        this.widgetType = widgetType;
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        SharedPreferences prefs = AppUtils.getPreferences(context);
        for (int appWidgetId : appWidgetIds) {
            // create some vars that change depending on whether or not we should update
            boolean exists;

            // if this is the first ever call for this id then mark it as existing (will only run once)
            if (!prefs.getBoolean(PrefKeys.buildKey(1, appWidgetId), false)) {
                // One editor collects exists, type, package and configured, and applies them
                // together further down.
                SharedPreferences.Editor editor = prefs.edit();

                editor.putBoolean(PrefKeys.buildKey(1, appWidgetId), true);
                editor.putInt(PrefKeys.buildKey(4, appWidgetId), EnumUtil.ordinal(widgetType));

                // the widget is only marked as configured once a sleep meter application is found
                if (!prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)) {
                    // figure out if we finally have sleep meter installed or not
                    String packageName = null;
                    try {
                        // The primary package is checked first. The secondary one is only tried
                        // when the primary is not installed.
                        context.getPackageManager().getApplicationInfo(AppUtils.getPrimaryPackageName(context), 0);
                        packageName = AppUtils.getPrimaryPackageName(context);
                    } catch (PackageManager.NameNotFoundException e) {
                        try {
                            context.getPackageManager().getApplicationInfo(AppUtils.getSecondaryPackageName(context), 0);
                            packageName = AppUtils.getSecondaryPackageName(context);
                        } catch (PackageManager.NameNotFoundException e2) {
                            // When neither package is found, the loading layout shows the
                            // missing-app text. exists is still set true below, so updateWidget
                            // runs after this.
                            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
                            views.setTextViewText(R.id.widget_text, context.getResources().getString(R.string.alarm_sleep_meter_missing));
                            AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, views);
                        }
                    }

                    // only if at least one was found, otherwise we will try again later
                    if (packageName != null) {
                        // The package name is stored only together with configured = true, so a
                        // configured widget always has a package key.
                        editor.putString(PrefKeys.buildKey(3, appWidgetId), packageName);
                        editor.putBoolean(PrefKeys.buildKey(2, appWidgetId), true);
                    }
                }
                editor.apply();

                // this has finished too, go ahead and do another update
                exists = true;
            } else {
                // already created: check that the configured package is still installed
                if (prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)) {
                    // initialize the exists var
                    exists = true;

                    // if there is no app package for this ID then mark it as not configured
                    String packageName = prefs.getString(PrefKeys.buildKey(3, appWidgetId), null);
                    if (packageName != null) {
                        // check that the app package is still installed
                        try {
                            context.getPackageManager().getApplicationInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            // well if it doesn't exist then set the alarm somewhere in the future to check again
                            // set up the widget update intent
                            Intent updateIntent = new Intent(context, WidgetUpdater.class);
                            updateIntent.setAction(WidgetUpdater.ACTION_UPDATE);
                            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                            // PendingIntent matching ignores extras but compares data. The widget
                            // id in the URI gives each widget its own alarm intent, which the
                            // cancel below can find.
                            updateIntent.setData(ContentUris.withAppendedId(Uri.parse("alarm://" + context.getPackageName() + "/delayed_update"), appWidgetId));

                            // cancel any existing alarm
                            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                            // FLAG_UPDATE_CURRENT refreshes the extras of a matching intent.
                            // Recent Android versions require a mutability flag.
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                            alarmManager.cancel(pendingIntent);

                            // activate our new alarm in one minute
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + DateUtils.MINUTE_IN_MILLIS, pendingIntent);
                            // Skips updateWidget for now; the alarm above triggers the retry.
                            exists = false;
                        }
                    } else {
                        // no app package, mark this widget as not configured
                        prefs.edit().putBoolean(PrefKeys.buildKey(2, appWidgetId), false).apply();
                    }

                    // This runs for every configured widget, even when its package is missing. It
                    // cancels the exit-reconfig alarm and drops the id from the timer list.
                    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    alarmManager.cancel(WidgetUpdater.createExitReconfigIntent(context, appWidgetId));
                    // Type 2 stores Integer entries as reconfig_timers_0, _1 and so on, with the
                    // count under reconfig_timers.
                    PrefsList timers = new PrefsList(prefs, "reconfig_timers", 2);
                    // remove takes an Object, so the int id is boxed and removed by value, not by
                    // index.
                    if (timers.items.contains(appWidgetId)) {
                        timers.remove(appWidgetId);
                        // An empty list removes the count key and all entries instead of saving a
                        // count of 0.
                        if (timers.items.isEmpty()) {
                            timers.clear();
                        } else {
                            timers.save();
                        }
                    }
                } else {
                    // not configured yet
                    exists = true;
                }
            }

            // this scenario is always valid unless the configured package is missing
            // in that case we will have to attempt to run the widget refresh when our alarm gets called
            if (exists) {
                WidgetUpdater.updateWidget(context, appWidgetId);
            }
        }
    }

    @Override
    public final void onDeleted(Context context, int[] appWidgetIds) {
        // One editor is shared by all ids in this call.
        SharedPreferences.Editor editor = AppUtils.getPreferences(context).edit();

        for (int appWidgetId : appWidgetIds) {
            // clear the widget's state
            WidgetUpdater.clearWidgetState(context, appWidgetId, editor);

            // loop through the keys stored for this widget ID and remove them all
            final int[] KEY_TYPES = EnumUtil.values(27);
            for (int keyType : KEY_TYPES) {
                editor.remove(PrefKeys.buildKey(keyType, appWidgetId));
            }

            // save this widget's removals before the next one reads the lists
            editor.apply();
        }
    }

    @Override
    public final void onDisabled(Context context) {
        super.onDisabled(context);

        // Enabling and disabling both call this, each time for this provider's widgetType.
        WidgetUpdater.removeWidgetsOfType(context, widgetType);
    }

    @Override
    public final void onEnabled(Context context) {
        super.onEnabled(context);

        WidgetUpdater.removeWidgetsOfType(context, widgetType);
    }
}
