package com.rennotec.android.widgets.evleria;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.rennotec.android.common.model.HoleList;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PowerSourceChangeHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() == null) {
            return;
        }

        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)
                || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Build a list of the widgets for which this setting may be enabled
            Set<Integer> settingSetWidgetIds = new HashSet<Integer>(2);
            final PackageListStore packageListStore = new PackageListStore(prefs, "packages");
            if (!packageListStore.isEmpty()) {
                Iterator<String> packageNames = packageListStore.iterator();
                while (packageNames.hasNext()) {
                    final WidgetIdListStore widgetListStore = new WidgetIdListStore(prefs, packageNames.next() + "_widgets");
                    Iterator<Integer> widgetIds = widgetListStore.iterator();
                    while (widgetIds.hasNext()) {
                        int widgetId = widgetIds.next();
                        if (prefs.getBoolean(PrefKey.EXISTS.key(widgetId), false)
                                && prefs.getBoolean(PrefKey.CONFIGURED.key(widgetId), false)
                                && prefs.getInt(PrefKey.MODE.key(widgetId), WidgetMode.RECORD.ordinal()) == WidgetMode.RECORD.ordinal()
                                && (prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_AC.key(widgetId), false)
                                    || prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_USB.key(widgetId), false)
                                    || prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_DESK_DOCK.key(widgetId), false)
                                    || prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_CAR_DOCK.key(widgetId), false))) {
                            settingSetWidgetIds.add(widgetId);
                        }
                    }
                }
            }

            // Read the current power state from the sticky ACTION_BATTERY_CHANGED broadcast
            final Intent powerIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            Bundle extras = (powerIntent != null) ? powerIntent.getExtras() : null;
            int plugged = (extras != null) ? extras.getInt(BatteryManager.EXTRA_PLUGGED) : 0;

            final PowerSource powerSourceOnLastBroadcast = PowerSource.values()[prefs.getInt("power_source", 0)];
            PowerSource currentPowerSource;

            // Docking state from the sticky ACTION_DOCK_EVENT broadcast
            final Intent dockIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
            extras = (dockIntent != null) ? dockIntent.getExtras() : null;
            int dockState = (extras != null) ? extras.getInt(Intent.EXTRA_DOCK_STATE) : 0;

            if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
                if (dockState == Intent.EXTRA_DOCK_STATE_DESK || dockState == Intent.EXTRA_DOCK_STATE_HE_DESK || dockState == Intent.EXTRA_DOCK_STATE_LE_DESK) {
                    currentPowerSource = PowerSource.DESK_DOCK;
                } else if (dockState == Intent.EXTRA_DOCK_STATE_CAR) {
                    currentPowerSource = PowerSource.CAR_DOCK;
                } else {
                    currentPowerSource = PowerSource.AC_POWER;
                }
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
                currentPowerSource = PowerSource.USB_POWER;
            } else if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                currentPowerSource = PowerSource.WIRELESS;
            } else {
                currentPowerSource = PowerSource.BATTERY;
            }

            // Handle the power source transition for each widget that has this setting enabled
            if (!settingSetWidgetIds.isEmpty()) {
                // We want to know whether power was connected or disconnected
                boolean powerConnected = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
                final HoleList currentHoles = new HoleList();
                Iterator<Integer> widgetIds = settingSetWidgetIds.iterator();
                while (widgetIds.hasNext()) {
                    final int widgetId = widgetIds.next();
                    final boolean isAlarmingOnCurrentWidget = prefs.getLong(PrefKey.SLEEP_TIME.key(widgetId), 0) != 0;
                    currentHoles.load(prefs.getString(PrefKey.HOLES.key(widgetId), null));
                    // An open hole is one whose last entry has no end yet
                    final boolean isWakingOnCurrentWidget = isAlarmingOnCurrentWidget && !currentHoles.isEmpty() && currentHoles.get(currentHoles.size() - 1).end == 0;
                    final boolean toggleOnAc = prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_AC.key(widgetId), false);
                    final boolean toggleOnUsb = prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_USB.key(widgetId), false);
                    final boolean toggleOnDeskDock = prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_DESK_DOCK.key(widgetId), false);
                    final boolean toggleOnCarDock = prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_CAR_DOCK.key(widgetId), false);
                    final boolean toggleOnWireless = prefs.getBoolean(PrefKey.TOGGLE_STATE_ON_WIRELESS_CHARGER.key(widgetId), false);
                    final Set<TimeWindowType> timeWindowFlags = getFlagsForWidget(widgetId, context);
                    boolean activePowerSourceTransition = false;
                    if (powerConnected
                            // only when not sleeping, or when a hole is currently open
                            && (!isAlarmingOnCurrentWidget || isWakingOnCurrentWidget)
                            && (toggleOnAc && currentPowerSource == PowerSource.AC_POWER
                                || toggleOnUsb && currentPowerSource == PowerSource.USB_POWER
                                || toggleOnWireless && currentPowerSource == PowerSource.WIRELESS
                                || toggleOnDeskDock && currentPowerSource == PowerSource.DESK_DOCK
                                || toggleOnCarDock && currentPowerSource == PowerSource.CAR_DOCK)
                            // unless the IGNORE_POWER_SOURCE time window applies
                            && !timeWindowFlags.contains(TimeWindowType.IGNORE_POWER_SOURCE)) {
                        activePowerSourceTransition = true;
                    } else if (!powerConnected
                            // make sure we're already officially sleeping on this widget
                            && isAlarmingOnCurrentWidget
                            && currentPowerSource == PowerSource.BATTERY) {
                        // The power source that just disconnected must have its toggle enabled.
                        if ((toggleOnAc && powerSourceOnLastBroadcast == PowerSource.AC_POWER)
                                || (toggleOnUsb && powerSourceOnLastBroadcast == PowerSource.USB_POWER)
                                || (toggleOnWireless && powerSourceOnLastBroadcast == PowerSource.WIRELESS)
                                || (toggleOnDeskDock && powerSourceOnLastBroadcast == PowerSource.DESK_DOCK)
                                || (toggleOnCarDock && powerSourceOnLastBroadcast == PowerSource.CAR_DOCK)) {
                            activePowerSourceTransition = true;
                        }
                    }

                    if (activePowerSourceTransition) {
                        // Forward the toggle to the service
                        final Intent forwardedIntent = new Intent(context, WidgetUpdateService.class);
                        // Toggle the hole when power reconnects during an open hole, or when power
                        // disconnects while the POWER_HOLE flag is in effect. Otherwise, toggle wake.
                        if ((isWakingOnCurrentWidget && powerConnected)
                                || (!powerConnected && timeWindowFlags.contains(TimeWindowType.POWER_HOLE))) {
                            forwardedIntent.setAction("com.rennotec.android.widgets.evleria.action.TOGGLE_HOLE_STATE");
                        } else {
                            forwardedIntent.setAction("com.rennotec.android.widgets.evleria.action.TOGGLE_WAKE_STATE");
                        }
                        forwardedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        forwardedIntent.setData(ContentUris.withAppendedId(Uri.parse("touch://" + prefs.getString(PrefKey.APPLICATION_PACKAGE.key(widgetId), "oops") + "/toggle_wake_state_on_ps_change"), widgetId));
                        context.startService(forwardedIntent);
                    }
                }
            }

            prefs.edit().putInt("power_source", currentPowerSource.ordinal()).commit();
        }
    }

    private Set<TimeWindowType> getFlagsForWidget(int widgetId, Context applicationContext) {
        final Set<TimeWindowType> set = new HashSet<TimeWindowType>();
        Calendar cal = new GregorianCalendar();
        final int currentTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        final TimeWindowListStore timeWindowListStore = new TimeWindowListStore(prefs, PrefKey.TIME_WINDOWS.key(widgetId));
        final Iterator<TimeWindow> iter = timeWindowListStore.iterator();
        while (iter.hasNext()) {
            final TimeWindow timeWindow = iter.next();
            if (timeWindow.contains(currentTime)) {
                set.add(timeWindow.type);
            }
        }
        return set;
    }
}
