/*
 * Responds to power connect and disconnect broadcasts by working out the current power source from
 * the sticky battery and dock broadcasts, then deciding for each configured widget whether to
 * forward a toggle to WidgetUpdater. Candidate widget ids come from per-package widget lists in
 * the default shared preferences, filtered by per-widget keys including five power-source toggles
 * (keys 15 to 19). For each candidate, the alarming and hole state plus the time windows active
 * now decide whether the transition counts and whether TOGGLE_HOLE_STATE or TOGGLE_WAKE_STATE is
 * sent. The source seen on each such broadcast is saved under "power_source" so the next
 * disconnect can tell which source was just removed.
 */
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

import app.evleria.locale.PrefKeys;
import app.evleria.locale.PrefsList;
import app.evleria.locale.SleepRule;

import model.HoleList;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Keeps no fields; all state is read from shared preferences each time a broadcast arrives and
 * written back at the end.
 */
public class PowerSourceChangeHandler extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without this guard the equals calls below would throw on a broadcast that has no action.
        if (intent.getAction() == null) {
            return;
        }

        // Any other action is ignored and leaves the stored "power_source" untouched.
        if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)
                || intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

            // Build a list of the widgets for which this setting may be enabled
            Set<Integer> settingSetWidgetIds = new HashSet<Integer>(2);
            // Each stored package name, suffixed with "_widgets", keys a second list whose items
            // are iterated as widget ids.
            final PrefsList packageListStore = new PrefsList(prefs, "packages", 0);
            if (!packageListStore.items.isEmpty()) {
                Iterator<String> packageNames = packageListStore.items.iterator();
                while (packageNames.hasNext()) {
                    final PrefsList widgetListStore = new PrefsList(prefs, packageNames.next() + "_widgets", 2);
                    Iterator<Integer> widgetIds = widgetListStore.items.iterator();
                    while (widgetIds.hasNext()) {
                        int widgetId = widgetIds.next();
                        // Missing boolean keys read as false and a missing key 5 reads as 0, so a
                        // widget with no saved settings is skipped; it needs keys 1 and 2 true,
                        // key 5 equal to 0 and at least one toggle. The HashSet drops an id listed
                        // under more than one package.
                        if (prefs.getBoolean(PrefKeys.buildKey(1, widgetId), false)
                                && prefs.getBoolean(PrefKeys.buildKey(2, widgetId), false)
                                && prefs.getInt(PrefKeys.buildKey(5, widgetId), 0) == 0
                                && (prefs.getBoolean(PrefKeys.buildKey(15, widgetId), false)
                                    || prefs.getBoolean(PrefKeys.buildKey(16, widgetId), false)
                                    || prefs.getBoolean(PrefKeys.buildKey(17, widgetId), false)
                                    || prefs.getBoolean(PrefKeys.buildKey(18, widgetId), false)
                                    || prefs.getBoolean(PrefKeys.buildKey(19, widgetId), false))) {
                            settingSetWidgetIds.add(widgetId);
                        }
                    }
                }
            }

            // Read the current power state from the sticky ACTION_BATTERY_CHANGED broadcast
            final Intent powerIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            // Registering a null receiver only returns the last sticky intent; when there is none,
            // plugged stays 0 and the source becomes BATTERY.
            Bundle extras = (powerIntent != null) ? powerIntent.getExtras() : null;
            int plugged = (extras != null) ? extras.getInt(BatteryManager.EXTRA_PLUGGED) : 0;

            // The ordinal stored on the previous broadcast is mapped back to the enum; with
            // nothing stored, 0 selects the first declared constant.
            final PowerSource powerSourceOnLastBroadcast = PowerSource.values()[prefs.getInt("power_source", 0)];
            PowerSource currentPowerSource;

            // Docking state from the sticky ACTION_DOCK_EVENT broadcast
            final Intent dockIntent = context.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_DOCK_EVENT));
            extras = (dockIntent != null) ? dockIntent.getExtras() : null;
            // A missing dock extra reads as 0, which matches none of the desk or car states
            // checked below.
            int dockState = (extras != null) ? extras.getInt(Intent.EXTRA_DOCK_STATE) : 0;

            // Dock state is consulted only for AC charging: AC plus car dock gives CAR_DOCK, while
            // USB charging in a desk dock still gives USB_POWER.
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
                // Unplugged, or any plugged value not named above, counts as BATTERY.
                currentPowerSource = PowerSource.BATTERY;
            }

            // Handle the power source transition for each widget that has this setting enabled
            if (!settingSetWidgetIds.isEmpty()) {
                // We want to know whether power was connected or disconnected
                boolean powerConnected = intent.getAction().equals(Intent.ACTION_POWER_CONNECTED);
                // Created once and parsed again for every widget in the loop below.
                final HoleList currentHoles = new HoleList(1);
                Iterator<Integer> widgetIds = settingSetWidgetIds.iterator();
                while (widgetIds.hasNext()) {
                    final int widgetId = widgetIds.next();
                    // A non-zero long under key 10 marks the widget as alarming; an open hole only
                    // counts when this is set.
                    final boolean isAlarmingOnCurrentWidget = prefs.getLong(PrefKeys.buildKey(10, widgetId), 0) != 0;
                    currentHoles.parse(prefs.getString(PrefKeys.buildKey(11, widgetId), null));
                    // An open hole is one whose last entry has no end yet
                    final boolean isWakingOnCurrentWidget = isAlarmingOnCurrentWidget && !currentHoles.holes.isEmpty() && currentHoles.get(currentHoles.holes.size() - 1).endMinute == 0;
                    final boolean toggleOnAc = prefs.getBoolean(PrefKeys.buildKey(15, widgetId), false);
                    final boolean toggleOnUsb = prefs.getBoolean(PrefKeys.buildKey(16, widgetId), false);
                    final boolean toggleOnDeskDock = prefs.getBoolean(PrefKeys.buildKey(17, widgetId), false);
                    final boolean toggleOnCarDock = prefs.getBoolean(PrefKeys.buildKey(18, widgetId), false);
                    final boolean toggleOnWireless = prefs.getBoolean(PrefKeys.buildKey(19, widgetId), false);
                    // Rule types of every time window that contains the current minute; type 3
                    // blocks a connect transition and type 4 turns a disconnect into a hole
                    // toggle.
                    final Set<Integer> timeWindowFlags = getFlagsForWidget(widgetId, context);
                    boolean activePowerSourceTransition = false;
                    // Each source needs its own toggle, so a desk dock with only the AC toggle
                    // (key 15) enabled does not trigger.
                    if (powerConnected
                            // only when not sleeping, or when a hole is currently open
                            && (!isAlarmingOnCurrentWidget || isWakingOnCurrentWidget)
                            && (toggleOnAc && currentPowerSource == PowerSource.AC_POWER
                                || toggleOnUsb && currentPowerSource == PowerSource.USB_POWER
                                || toggleOnWireless && currentPowerSource == PowerSource.WIRELESS
                                || toggleOnDeskDock && currentPowerSource == PowerSource.DESK_DOCK
                                || toggleOnCarDock && currentPowerSource == PowerSource.CAR_DOCK)
                            // unless the IGNORE_POWER_SOURCE time window applies
                            && !timeWindowFlags.contains(3)) {
                        // Disconnects reach the else branch, where the current source is always
                        // BATTERY, so the stored previous source is checked instead.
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
                            // Example: previous source USB_POWER with toggle 16 on, widget
                            // alarming, now on battery, so the disconnect triggers.
                            activePowerSourceTransition = true;
                        }
                    }

                    // Widgets whose transition does not count get no broadcast, but the source is
                    // still saved below.
                    if (activePowerSourceTransition) {
                        // Forward the toggle to the widget updater
                        final Intent forwardedIntent = new Intent(context, WidgetUpdater.class);
                        // Toggle the hole when power reconnects during an open hole, or when power
                        // disconnects while the POWER_HOLE flag is in effect. Otherwise, toggle wake.
                        if ((isWakingOnCurrentWidget && powerConnected)
                                || (!powerConnected && timeWindowFlags.contains(4))) {
                            // Chosen when power returns while the last hole is still open, or on
                            // disconnect while a type 4 window contains the current minute.
                            forwardedIntent.setAction("com.rennotec.android.widgets.evleria.action.TOGGLE_HOLE_STATE");
                        } else {
                            // All other qualifying transitions, such as a connect while not
                            // alarming or a disconnect outside a type 4 window, toggle the wake
                            // state.
                            forwardedIntent.setAction("com.rennotec.android.widgets.evleria.action.TOGGLE_WAKE_STATE");
                        }
                        // The receiver reads the widget id from this standard extra rather than
                        // from the data URI.
                        forwardedIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
                        // The data URI embeds the key 3 string, or "oops" when missing, and ends
                        // with the widget id, so intents for different widgets differ in their
                        // data.
                        forwardedIntent.setData(ContentUris.withAppendedId(Uri.parse("touch://" + prefs.getString(PrefKeys.buildKey(3, widgetId), "oops") + "/toggle_wake_state_on_ps_change"), widgetId));
                        // Sent as an ordinary broadcast aimed at WidgetUpdater, once per
                        // qualifying widget.
                        context.sendBroadcast(forwardedIntent);
                    }
                }
            }

            // Saved on every connect or disconnect, even when no widget qualified, and commit
            // writes synchronously before onReceive returns.
            prefs.edit().putInt("power_source", currentPowerSource.ordinal()).commit();
        }
    }

    /**
     * Returns the rule type of each saved SleepRule for this widget whose range contains the
     * current minute of the day; the set is empty when none match or none are stored.
     */
    private Set<Integer> getFlagsForWidget(int widgetId, Context applicationContext) {
        final Set<Integer> set = new HashSet<Integer>();
        Calendar cal = new GregorianCalendar();
        // Minutes since local midnight, 0 to 1439; for example 13:45 gives 13 * 60 + 45 = 825.
        final int currentTime = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Unlike the package lists, this list is keyed per widget, and its items are read as
        // SleepRule objects.
        final PrefsList timeWindowListStore = new PrefsList(prefs, PrefKeys.buildKey(21, widgetId), 1);
        final Iterator<SleepRule> iter = timeWindowListStore.items.iterator();
        while (iter.hasNext()) {
            final SleepRule timeWindow = iter.next();
            if (timeWindow.containsMinute(currentTime)) {
                // Several windows of the same type collapse into one set entry, so only presence
                // is reported, not a count.
                set.add(timeWindow.ruleType);
            }
        }
        return set;
    }
}
