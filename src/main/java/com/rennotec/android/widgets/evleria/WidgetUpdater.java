/*
 * Drives home-screen sleep widgets that are each tied to another installed package. A broadcast
 * receiver turns update, recompute, tap and alarm intents into stored state changes and redrawn
 * RemoteViews. onReceive resolves the target widget IDs from the intent extras, then either edits
 * per-widget preference keys (sleep start, bedtime, hole list, reconfig list) and re-broadcasts
 * ACTION_UPDATE, or loads or recalculates one SleepStatsSnapshot per package and calls
 * buildWidgetViews. buildWidgetViews picks one of three layouts and hands the shared content to
 * populateViews, which formats durations through the two set*DurationText helpers and
 * computeSleepBalance. The shared state is the app preferences (the packages list, each package's
 * _widgets list, active_timers and reconfig_timers) plus AlarmManager alarms built by the two
 * create*Intent methods so they can later be cancelled by matching.
 */
package com.rennotec.android.widgets.evleria;

import model.HoleList;

import entry.Hole;

import app.evleria.locale.PrefKeys;
import app.evleria.locale.PrefsList;
import app.evleria.locale.SleepRule;
import app.evleria.locale.SleepStatsSnapshot;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.rennotec.android.widgets.evleria.locale.EditActivity;

import util.AppUtils;
import util.EnumUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

public class WidgetUpdater extends BroadcastReceiver {
    /**
     * Log tag used for the update-failure and record-mode warnings written below.
     */
    private static final String TAG = "SLS_SMW";
    
    /**
     * Common prefix for every action this receiver handles; each ACTION_* constant appends a
     * suffix, and onReceive compares incoming actions against the full strings.
     */
    public static final String ACTION = "com.rennotec.android.widgets.evleria.action.";
    public static final String ACTION_UPDATE = ACTION + "UPDATE";
    public static final String ACTION_RECOMPUTE = ACTION + "RECOMPUTE";
    public static final String ACTION_TOGGLE_WAKE_STATE = ACTION +
            "TOGGLE_WAKE_STATE";
    public static final String ACTION_TOGGLE_HOLE_STATE = ACTION +
            "TOGGLE_HOLE_STATE";
    public static final String ACTION_ENTER_RECONFIG_MODE = ACTION +
            "ENTER_RECONFIG_MODE";
    public static final String ACTION_EXIT_RECONFIG_MODE = ACTION + 
            "EXIT_RECONFIG_MODE";

    /**
     * Extra carrying a package name; when an intent has neither a single non-zero widget ID nor an
     * ID array, onReceive targets every widget in that package's _widgets list.
     */
    public static final String EXTRA_PKG_NAME = "com.rennotec." +
            "android.widgets.evleria.extra.PKG_NAME";
    
    /**
     * Upper bound of 960 minutes, applied with Math.min by computeSleepBalance only while a sleep
     * period is in progress; the awake branch there is not capped.
     */
    private static final int SLEEP_BALANCE_CAP_MINUTES = 480 * 2;
    
    /**
     * Clear the state of every known widget whose stored type matches the
     * given widget type.
     */
    public static void removeWidgetsOfType(Context context, int widgetType) {
        // Matching IDs are collected from three places: each watched package's _widgets list,
        // active_timers and reconfig_timers. A widget is therefore found even if it appears on
        // only one of them. The type stored under key 4 defaults to 0 when absent and is compared
        // with EnumUtil.ordinal of the requested type.
        SharedPreferences prefs = AppUtils.getPreferences(context);
        
        // A set, so a widget found in several lists is cleared only once.
        HashSet<Integer> widgetsToRemove = new HashSet<Integer>(2);
        
        // List item types: 0 = strings, 2 = integers
        PrefsList packageList = new PrefsList(prefs, "packages", 0);
        // Each package name read from the string list builds its own "<package>_widgets" key,
        // which is read back as an integer list of widget IDs.
        if (!packageList.items.isEmpty()) {
            for (Object packageName : packageList.items) {
                PrefsList widgetIdList = new PrefsList(prefs,
                        (String) packageName + "_widgets", 2);
                for (Object widgetId : widgetIdList.items) {
                    if (prefs.getInt(PrefKeys.buildKey(4, (Integer) widgetId), 0) == 
                            EnumUtil.ordinal(widgetType)) {
                        widgetsToRemove.add((Integer) widgetId);
                    }
                }
            }
        }
        
        // Widgets that own a repeating alarm are checked too, which catches IDs no longer listed
        // under any package.
        PrefsList activeTimersList = new PrefsList(prefs, "active_timers", 2);
        if (!activeTimersList.items.isEmpty()) {
            for (Object widgetId : activeTimersList.items) {
                if (prefs.getInt(PrefKeys.buildKey(4, (Integer) widgetId), 0) == 
                        EnumUtil.ordinal(widgetType)) {
                    widgetsToRemove.add((Integer) widgetId);
                }
            }
        }
        
        // Widgets currently showing the configure button are checked the same way.
        PrefsList reconfigTimersList = new PrefsList(prefs, "reconfig_timers", 2);
        if (!reconfigTimersList.items.isEmpty()) {
            for (Object widgetId : reconfigTimersList.items) {
                if (prefs.getInt(PrefKeys.buildKey(4, (Integer) widgetId), 0) == 
                        EnumUtil.ordinal(widgetType)) {
                    widgetsToRemove.add((Integer) widgetId);
                }
            }
        }
        
        // All clears share one editor; clearWidgetState only stages list edits and cancels alarms,
        // so apply is what persists the removals.
        if (!widgetsToRemove.isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Integer widgetId : widgetsToRemove) {
                clearWidgetState(context, widgetId, editor);
                editor.apply();
            }
        }
    }
    
    /**
     * Set the given textView's contents to the given value formatted with +
     * or - independent of locale.<br/><br/>
     * 
     * The TextView is also set to a color based on the value. Unknown values
     * are shown in white.
     * 
     * @param minuteAmount A value in minutes, or MIN_VALUE to indicate 
     * unknown
     */
    public static void setSignedDurationText(RemoteViews views, int resId,
            int minuteAmount) {
        // Integer.MIN_VALUE is the unknown marker also returned by computeSleepBalance; it is
        // rendered as a white question mark instead of a number.
        if (minuteAmount != Integer.MIN_VALUE) {
            // Zero counts as non-negative, so 0 shows as green "+0:00". Example: 90 gives 90/60 =
            // 1 and 90%60 = 30, shown as "+1:30".
            if (minuteAmount >= 0) {
                views.setTextColor(resId, Color.rgb(47, 255, 47));

                // Locale.US keeps ASCII digits and the fixed sign regardless of the device locale.
                views.setTextViewText(resId, String.format(Locale.US, "+%d:%02d", 
                        (minuteAmount / 60), (minuteAmount % 60)));
            } else {
                views.setTextColor(resId, Color.rgb(255, 47, 47));

                // Java division and remainder truncate toward zero, so both parts are zero or
                // negative and are made positive before formatting. Example: -75 gives -1 and -15,
                // shown as "-1:15"; -30 gives 0 and -30, shown as "-0:30", where the sign comes
                // only from the format string.
                views.setTextViewText(resId, String.format(Locale.US, "-%d:%02d",
                        (Math.abs(minuteAmount / 60)),
                        (Math.abs(minuteAmount % 60))));
            }
        } else {
            views.setTextViewText(resId, "?");
            views.setTextColor(resId, Color.WHITE);
        }
    }
    
    /**
     * Threshold colors:<br/><br/>
     * 
     * more than 30 min over = green;<br/>
     * more than 30 min under = red;<br/>
     * anything in between = yellow.
     * 
     * @param minuteAmount A value in minutes, or MIN_VALUE to indicate 
     * unknown
     */
    public static void setThresholdDurationText(RemoteViews views, int resId,
            int minuteAmount) {
        // Same unknown marker and same text formatting as setSignedDurationText; only the colour
        // rule below differs.
        if (minuteAmount != Integer.MIN_VALUE) {
            if (minuteAmount >= 0) {
                views.setTextViewText(resId, String.format(Locale.US, 
                        "+%d:%02d", (minuteAmount / 60), (minuteAmount % 60)));
            } else {
                views.setTextViewText(resId, String.format(Locale.US, "-%d:%02d",
                        (Math.abs(minuteAmount / 60)),
                        (Math.abs(minuteAmount % 60))));
            }
            
            // Both bounds are exclusive: 31 is green, every value from 30 down to -30 is yellow,
            // and -31 is red.
            if (minuteAmount > 30) {
                views.setTextColor(resId, Color.rgb(47, 255, 47));
            } else if (minuteAmount < -30) {
                views.setTextColor(resId, Color.rgb(255, 47, 47));
            } else {
                views.setTextColor(resId, Color.rgb(255, 255, 47));
            }
        } else {
            views.setTextViewText(resId, "?");
            views.setTextColor(resId, Color.WHITE);
        }
    }
    
    /**
     * Clear out state information about the indicated widget (remove it from 
     * state container lists). This assumes that the widget has already been 
     * deleted or is no longer active. 
     */
    public static void clearWidgetState(Context context, int appWidgetId,
            SharedPreferences.Editor editor) {
        // Only list membership and alarms are touched; the widget's own per-key settings stay in
        // place. The caller owns the editor and must apply or commit it for the list edits to
        // persist.
        final SharedPreferences prefs = AppUtils.getPreferences(context);
        
        final String packageName = prefs.getString(
                PrefKeys.buildKey(3, appWidgetId), 
                null);
        
        // A widget with no stored package name is not on any package list, so only the alarms and
        // timer lists below need cleaning.
        if (packageName != null) {
            PrefsList widgetList = new PrefsList(prefs, editor, 
                    packageName.concat("_widgets"), 2);
            widgetList.remove(appWidgetId);
            // When the package has no widgets left, its list is cleared instead of saved and the
            // package is dropped from the packages list, so later scans of that list skip it.
            if (widgetList.items.isEmpty()) {
                // Don't save the empty list
                widgetList.clear();
                
                // Remove the package from the packages list
                PrefsList packagesList = new PrefsList(prefs, editor, 
                        "packages", 0);
                packagesList.remove(packageName);
                if (packagesList.items.isEmpty()) {
                    // Don't save the empty list
                    packagesList.clear();
                } else {
                    packagesList.save();
                }
            } else {
                widgetList.save();
            }
        }
                
        // Cancel any pending timed updates for the widget
        AlarmManager am = (AlarmManager)context.getSystemService(
                Context.ALARM_SERVICE);
        // The PendingIntent is rebuilt with the same component, action and per-widget data URI
        // used when the alarm was set, which is what AlarmManager matches on to cancel it.
        am.cancel(createTimedUpdateIntent(context, appWidgetId));
        
        // The widget leaves active_timers once its alarm is cancelled, keeping that list in step
        // with the alarms that exist.
        PrefsList activeTimersList = new PrefsList(prefs, editor, 
                "active_timers", 2);
        activeTimersList.remove(appWidgetId);
        if (activeTimersList.items.isEmpty()) {
            // Don't save the empty list
            activeTimersList.clear();
        } else {
            activeTimersList.save();
        }
        
        // Cancels any pending five-second reconfig expiry so it cannot fire for this widget
        // afterwards.
        am.cancel(createExitReconfigIntent(context, appWidgetId));
        
        // Make sure the widget is no longer on the reconfig timers list
        PrefsList reconfigTimersList = new PrefsList(prefs, editor, 
                "reconfig_timers", 2);
        reconfigTimersList.remove(appWidgetId);
        if (reconfigTimersList.items.isEmpty()) {
            // Don't save the empty list
            reconfigTimersList.clear();
        } else {
            reconfigTimersList.save();
        }
    }
    
    /**
     * Compute a widget's sleep balance based on the indicated balance 
     * minutes, the time that has passed since the balance was last
     * calculated and the sleep period currently being recorded, if any.
     * 
     * @param numDaysBack How many days back this stat is for; 0 = today
     * 
     * @return The updated sleep balance in minutes (capped at 
     * SLEEP_BALANCE_CAP_MINUTES while a sleep period is recorded), or 
     * Integer.MIN_VALUE if the typical balance is unknown.
     */
    public static int computeSleepBalance(int typicalBalanceMinutes, 
            int numDaysBack, final int appWidgetId, SleepStatsSnapshot stats, 
            SharedPreferences prefs) {
        // An unknown typical balance passes straight through as the unknown marker, which the
        // display helpers show as "?".
        if (typicalBalanceMinutes == Integer.MIN_VALUE) {
            return typicalBalanceMinutes;
        }
        
        // Key 10 holds the sleep start in epoch milliseconds; 0 means no sleep period is running.
        long sleepStartedTime = prefs.getLong(PrefKeys.buildKey(10, appWidgetId), 0L);
        
        // All comparisons use whole minutes: the current time truncated to the start of its
        // minute.
        Calendar currentSlotCal = Calendar.getInstance();
        currentSlotCal.set(Calendar.SECOND, 0);
        currentSlotCal.set(Calendar.MILLISECOND, 0);
        long currentSlotStartTime = currentSlotCal.getTimeInMillis();
        
        int resultBalanceMinutes;
        // Only a sleep period that started before the current minute earns credit; otherwise the
        // balance just drains one minute per minute since the last stats calculation.
        if (sleepStartedTime != 0L && sleepStartedTime < currentSlotStartTime) {
            HoleList holeList = new HoleList(prefs.getString(PrefKeys.buildKey(
                    11, appWidgetId), null));
            
            // The branches below set holeBestGuessBalanceMinutes, the balance at the start of the
            // credited window, and sleepAddedPeriodStart, where that window begins.
            long lastCalcTime = stats.lastCalcTime;
            long sleepAddedPeriodStart;
            int holeBestGuessBalanceMinutes;
            
            // The stats were calculated after sleep began, so the typical balance already stands
            // for the time up to lastCalcTime.
            if (lastCalcTime > sleepStartedTime) {
                // Count from the later of the sleep start and the start of 
                // the day the stat refers to
                Calendar firstSleepDebtCountTime = (Calendar)currentSlotCal
                        .clone();
                // Midnight of today, moved back numDaysBack days; numDaysBack 1 gives yesterday's
                // midnight.
                firstSleepDebtCountTime.set(Calendar.MINUTE, 0);
                firstSleepDebtCountTime.set(Calendar.HOUR_OF_DAY, 0);
                if (numDaysBack > 0) {
                    firstSleepDebtCountTime.add(Calendar.DAY_OF_YEAR, 
                            -numDaysBack);
                }
                
                // Example: sleep started 23:30 yesterday, numDaysBack 0, stats calculated at
                // 06:00. The window starts at today's midnight, the 360 minutes up to lastCalcTime
                // are added once to the typical balance, and the sum is capped at 960.
                sleepAddedPeriodStart = Math.max(sleepStartedTime,
                        firstSleepDebtCountTime.getTimeInMillis());
                
                holeBestGuessBalanceMinutes = Math.min((int) ((stats.lastCalcTime - 
                        sleepAddedPeriodStart) / 60000L + typicalBalanceMinutes), 
                        SLEEP_BALANCE_CAP_MINUTES);
            } else {
                // The stats predate the sleep start, so the balance is drained for the awake gap.
                // Example: typical 60 with stats calculated 90 minutes before sleep began gives
                // -30, and the credited window starts at the sleep start.
                holeBestGuessBalanceMinutes = (int) (typicalBalanceMinutes - 
                        (sleepStartedTime - lastCalcTime) / 60000L);
                sleepAddedPeriodStart = sleepStartedTime;
            }
            
            ArrayList<Hole> holes = holeList.holes;
            // With no holes, every minute from the window start to now counts twice. Example:
            // window start 120 minutes ago and a starting balance of -30 give 120 * 2 - 30 = 210,
            // under the 960 cap.
            if (holes.isEmpty()) {
                // Sleep time counts double towards the balance
                resultBalanceMinutes = Math.min((int) ((currentSlotStartTime - 
                        sleepAddedPeriodStart) / 60000L * 2L + holeBestGuessBalanceMinutes), 
                        SLEEP_BALANCE_CAP_MINUTES);
            } else {
                // Step through the holes: time asleep before a hole is 
                // credited twice, time spent in a hole is deducted.
                long activePeriodStart = sleepAddedPeriodStart;

                // activePeriodStart marks where uncredited sleep begins. Each hole first credits
                // the sleep before it, then deducts its own length and moves activePeriodStart
                // past it. Holes are walked in list order, so they are expected to be stored in
                // time order.
                for (int i = 0; i < holes.size(); i++) {
                    Hole hole = holeList.get(i);

                    // Hole minutes are offsets from the sleep start, not from the credited window
                    // start.
                    long currentHoleStartTime = hole.startMinute * 60000 + 
                            sleepStartedTime;
                    
                    // A hole that began before the credited window is clipped to the window start,
                    // and no sleep is credited before it.
                    if (currentHoleStartTime > sleepAddedPeriodStart) {
                        holeBestGuessBalanceMinutes = Math.min((int) ((currentHoleStartTime - 
                                activePeriodStart) / 60000L * 2L + holeBestGuessBalanceMinutes), 
                                SLEEP_BALANCE_CAP_MINUTES);
                    } else {
                        currentHoleStartTime = sleepAddedPeriodStart;
                    }

                    // An endMinute of 0 marks a hole that is still open.
                    if (hole.endMinute != 0) {
                        long currentHoleEndTime = hole.endMinute * 60000 + 
                                sleepStartedTime;
                        
                        // Example: sleep started 120 minutes ago with a hole from minute 60 to 80.
                        // The 60 minutes before the hole add 120, the hole deducts 20, and
                        // activePeriodStart moves to minute 80.
                        if (currentSlotStartTime >= currentHoleEndTime) {
                            // The hole is complete; deduct its length
                            if (currentHoleEndTime > currentHoleStartTime) {
                                holeBestGuessBalanceMinutes = (int) (holeBestGuessBalanceMinutes - 
                                        (currentHoleEndTime - currentHoleStartTime) / 60000L);
                                // Only moved for a hole of positive length; a zero-length or
                                // inverted hole neither deducts nor advances the start.
                                activePeriodStart = currentHoleEndTime;
                            }
                            // Skips the reset of activePeriodStart to now, so later holes and the
                            // final step can still credit sleep after this completed hole.
                            continue;
                        }
                        
                        // The hole has not ended yet; deduct up to now
                        holeBestGuessBalanceMinutes = (int) (holeBestGuessBalanceMinutes - 
                                (currentSlotStartTime - currentHoleStartTime) / 60000L);
                    } else {
                        // The hole is still open; deduct up to now
                        holeBestGuessBalanceMinutes = (int) (holeBestGuessBalanceMinutes - 
                                (currentSlotStartTime - currentHoleStartTime) / 60000L);
                    }
                    // A hole still running at the current minute means no sleep after it is
                    // credited: the final step then adds (now - now) * 2 = 0.
                    activePeriodStart = currentSlotStartTime;
                }
                
                // Credits, twice, the sleep after the last completed hole. Continuing the example:
                // the 40 minutes after minute 80 add 80, giving base + 120 - 20 + 80 = base + 180,
                // capped at 960.
                resultBalanceMinutes = Math.min((int) ((currentSlotStartTime - 
                        activePeriodStart) / 60000L * 2L + holeBestGuessBalanceMinutes), 
                        SLEEP_BALANCE_CAP_MINUTES);
            }
        } else {
            // No sleep in progress, or it starts this minute or later: one minute is lost per
            // minute since the stats were calculated. Example: typical 100 calculated 45 minutes
            // ago gives 55.
            resultBalanceMinutes = typicalBalanceMinutes - 
                    (int) ((currentSlotStartTime - stats.lastCalcTime) / 60000L);
        }
        
        return resultBalanceMinutes;
    }
    
    /**
     * Create an alarm intent to exit reconfig mode for the indicated widget.
     */
    public static PendingIntent createExitReconfigIntent(Context context, 
            int appWidgetId) {
        // The data URI ends in the widget ID so each widget gets its own PendingIntent;
        // PendingIntent matching ignores extras, so without a distinct URI all widgets would share
        // one alarm and cancelling one would cancel the others.
        Intent intent = new Intent(context, WidgetUpdater.class);
        intent.setAction(ACTION_EXIT_RECONFIG_MODE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setData(ContentUris.withAppendedId(Uri.parse(
                "alarm://" + context.getPackageName() +
                "/exit_reconfig_mode"), appWidgetId));
        // FLAG_UPDATE_CURRENT refreshes the extras of a matching existing PendingIntent;
        // FLAG_IMMUTABLE stops the receiver of the PendingIntent from altering it.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * Create an alarm intent to update a timed widget.
     */
    public static PendingIntent createTimedUpdateIntent(Context context, 
            int appWidgetId) {
        // Built the same way on each call so updateWidget and onReceive can cancel the previous
        // repeating alarm before setting a new one, and clearWidgetState can cancel it later.
        Intent intent = new Intent(context, WidgetUpdater.class);
        intent.setAction(ACTION_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The separate path keeps this alarm from matching the exit-reconfig alarm for the same
        // widget.
        intent.setData(ContentUris.withAppendedId(Uri.parse(
                "alarm://" + context.getPackageName() + 
                "/timed_update"), appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    
    /**
     * Updates a single widget directly: registers its package and ID in the watch lists, loads
     * stats or rebuilds them when missing or from another calendar day, draws the views, tracks
     * consecutive failures and re-arms the repeating alarm on every call when an update rate is
     * set.
     */
    public static void updateWidget(Context context, int appWidgetId) {
        final SharedPreferences prefs = AppUtils.getPreferences(context);
        final AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);

        // Created fresh per call, so the lookup below always builds one snapshot for this widget's
        // package.
        HashSet<String> updatedPackageNamesSet = 
                new HashSet<String>(2);
        HashMap<String, SleepStatsSnapshot> statsHashMap = 
                new HashMap<String, SleepStatsSnapshot>(2);
        
        // List edits and stats saves are staged on this editor and applied together only when
        // something changed.
        SharedPreferences.Editor editor = prefs.edit();
        boolean appliedChanges = false;
        
        // A widget without a stored package is skipped entirely: no views are pushed and no alarm
        // is set.
        String packageName = prefs.getString(
                PrefKeys.buildKey(3, appWidgetId), 
                null);
        
        if (packageName != null) {
            PrefsList packagesList = new PrefsList(prefs, editor, 
                    "packages", 0);
            // Registers the package and the widget in the lists that clearWidgetState and
            // removeWidgetsOfType later walk; the contains checks keep repeated updates from
            // adding duplicate entries.
            if (!packagesList.items.contains(packageName)) {
                // Note that the package is being watched
                packagesList.add(packageName);
                packagesList.save();
                appliedChanges = true;
            }

            // Make sure this widget is in the widget list for 
            // this package
            PrefsList widgetList = new PrefsList(prefs, editor, 
                    packageName.concat("_widgets"), 2);
            if (!widgetList.items.contains(appWidgetId)) {
                widgetList.add(appWidgetId);
                widgetList.save();
                appliedChanges = true;
            }
            
            if (!statsHashMap.containsKey(packageName)) {
                // Recalculate the stats for the given package if needed
                SleepStatsSnapshot stats = new SleepStatsSnapshot(packageName);

                // load returning false means there is no usable saved snapshot, so it is rebuilt
                // and staged for saving.
                if (!stats.load(prefs)) {
                    stats.recalculate(context);
                    stats.save(editor);
                    appliedChanges = true;
                } else {
                    Calendar lastRecalcCal = Calendar.getInstance();
                    Calendar lastCalcCal = (Calendar)lastRecalcCal
                            .clone();
                    lastCalcCal.setTimeInMillis(stats.lastCalcTime);
                    // Stats are also rebuilt once the calendar day changes; both day of year and
                    // year are compared, so the same day number in different years still counts as
                    // a new day.
                    if (lastRecalcCal.get(Calendar.DAY_OF_YEAR) != 
                            lastCalcCal.get(Calendar.DAY_OF_YEAR) || 
                            lastRecalcCal.get(Calendar.YEAR) != 
                            lastCalcCal.get(Calendar.YEAR)) {
                        stats.recalculate(context);
                        stats.save(editor);
                        appliedChanges = true;
                    }
                }

                updatedPackageNamesSet.add(packageName);
                statsHashMap.put(packageName, stats);
            }

            SleepStatsSnapshot stats = statsHashMap.get(packageName);
            
            // Applied before drawing so the lists and stats are already in preferences when the
            // views are built.
            if (appliedChanges) {
                editor.apply();
            }

            boolean updateSuccessful = buildWidgetViews(context, appWidgetId,
                    stats, packageName, prefs, appWidgetManager);
            
            // Check and act on update success status
            boolean widgetReset = false;
            // buildWidgetViews returns false when the source package cannot be resolved or the
            // stored layout type matches none of its cases.
            if (!updateSuccessful) {
                Log.w(TAG, "Got an update request for widget " + 
                        appWidgetId + " but the update failed.");
                
                // Key 26 is a failed-last-time flag: the first failure only sets it, and a second
                // in a row clears the widget's list state and alarms. commit writes synchronously
                // before the timer step is skipped.
                if (prefs.getBoolean(PrefKeys.buildKey(26, appWidgetId), 
                        false)) {
                    Log.w(TAG, "Widget " + appWidgetId + " failed to update "
                            + "twice in a row so it is being marked as not "
                            + "configured.");
                    
                    clearWidgetState(context, appWidgetId, editor);
                    editor.commit();
                    widgetReset = true;
                } else {
                    // Mark this as a failed update
                    editor.putBoolean(PrefKeys.buildKey(26, appWidgetId), 
                            true).commit();
                }
            }
            
            // If the widget has a configured auto-update rate, then
            // set the alarm and/or update the list of timed widgets.
            if (!widgetReset) {
                // Key 6 holds the update interval in minutes, with -1 meaning none. Example: 15
                // gives a repeating alarm every 900000 ms, first firing immediately.
                int updateFreqMinutes = prefs.getInt(
                        PrefKeys.buildKey(6, appWidgetId), -1);
                if (updateFreqMinutes != -1) {
                    AlarmManager am = (AlarmManager)context.getSystemService(
                            Context.ALARM_SERVICE);

                    // The old alarm is cancelled first so a changed interval replaces it rather
                    // than adding a second one; ELAPSED_REALTIME alarms do not wake a sleeping
                    // device.
                    PendingIntent timerPendingIntent = createTimedUpdateIntent(
                            context, appWidgetId);
                    // Unregister any existing alarm for this widget
                    am.cancel(timerPendingIntent);

                    // Set up a repeating timer for the widget
                    am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                            SystemClock.elapsedRealtime(),
                            60000L * updateFreqMinutes, timerPendingIntent);

                    // Recorded so removeWidgetsOfType and clearWidgetState can find every widget
                    // that owns a timer.
                    PrefsList activeTimersList = new PrefsList(prefs, 
                            "active_timers", 2);
                    if (!activeTimersList.items.contains(appWidgetId)) {
                        // Note that the timed widget is up
                        activeTimersList.add(appWidgetId);
                        activeTimersList.save();
                    }
                }
            }
            
            // A successful update removes the failure flag, so only consecutive failures lead to a
            // reset.
            if (updateSuccessful && prefs.contains(PrefKeys.buildKey(26, appWidgetId))) {
                // Reset the failed update flag
                editor.remove(PrefKeys.buildKey(26, appWidgetId)).commit();
            }
        }
    }
    
    /**
     * Build and push the views for the given widget. Stats may be null 
     * only for a widget that is not configured.
     * 
     * @return true if the widget updated successfully, false otherwise. The 
     * return value is used to mark a widget as not configured upon multiple 
     * consecutive failures.
     */
    public static boolean buildWidgetViews(Context context, int appWidgetId, 
            SleepStatsSnapshot stats, String packageName, 
            SharedPreferences prefs, AppWidgetManager appWidgetManager) {
        // Stays false if the stored type matches none of the three cases, in which case no views
        // are pushed.
        boolean updatedSuccessfully = false;

        // Layout of the widget: 0 = 1x1, 1 = 2x1, 2 = 3x1
        int widgetType = EnumUtil.ordinal(EnumUtil.values(3)
                [prefs.getInt(PrefKeys.buildKey(4, appWidgetId), 0)]);
        
        // The int stored under key 4 (0 when absent) is passed through EnumUtil to pick the
        // layout; any value that maps outside 0 to 2 matches no case.
        switch (widgetType) {
        case 0:
        {
            // The 1x1 shortcut gets the common content from populateViews, then sets its own
            // message text and the tap action for its icon.
            RemoteViews views = new RemoteViews(context.getPackageName(), 
                    R.layout.shortcut_1x1);
            
            updatedSuccessfully = populateViews(context, appWidgetId, 
                    stats, new HoleList(prefs.getString(
                    PrefKeys.buildKey(11, appWidgetId), null)), packageName, prefs,
                    Widget1x1ConfigureActivity.class, views);
            
            // stats is null for an unconfigured widget; configured is tested first in the
            // condition below, so stats.configured is then never read.
            boolean configured = prefs.getBoolean(
                    PrefKeys.buildKey(2, appWidgetId), false);
            // Key 5 equal to 0, its default, means record mode; sleep only counts as started in
            // record mode with a non-zero start time.
            boolean recordMode = prefs.getInt(PrefKeys.buildKey(5, appWidgetId), 0) == 0;
            boolean sleepStarted = recordMode && prefs.getLong(PrefKeys.buildKey(
                    10, appWidgetId), 0L) != 0L;

            if (configured && stats.configured) {
                if (recordMode) {
                    if (sleepStarted) {
                        views.setTextViewText(
                                R.id.shortcut_message_text, 
                                context.getResources().getString(
                                        R.string.shortcut_record_press_end));
                    } else {
                        views.setTextViewText(
                                R.id.shortcut_message_text, 
                                context.getResources().getString(
                                        R.string.shortcut_record_press_start));
                    }
                    
                    // Let the user start or end sleep
                    Intent intent = new Intent(context, WidgetUpdater.class);
                    // In record mode the icon toggles sleep; the data URI carries the package and
                    // widget ID so each widget's tap PendingIntent stays distinct.
                    intent.setAction(ACTION_TOGGLE_WAKE_STATE);
                    intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            appWidgetId);
                    intent.setData(ContentUris.withAppendedId(
                            Uri.parse("touch://" +
                            packageName + "/widget_clicked"), appWidgetId));
                    views.setOnClickPendingIntent(R.id.shortcut_icon, 
                            PendingIntent.getBroadcast(context, 0, intent, 
                                    PendingIntent.FLAG_IMMUTABLE));
                } else {
                    // The widget is not in record mode. Show the user how
                    // to get to record mode and let them launch into
                    // the application.
                    views.setTextViewText(R.id.shortcut_message_text, 
                            context.getResources().getString(
                                    R.string.shortcut_fetch_not_in_record));
                    
                    // Bring the user into the application
                    Intent intent = new Intent(packageName + ".action.MAIN");
                    // Outside record mode the icon launches the source package's own MAIN action
                    // in a new task, and the hole icons are hidden while the tally and detail text
                    // stay visible.
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    PendingIntent pending = PendingIntent.getActivity(context, 0,
                            intent, PendingIntent.FLAG_IMMUTABLE);
                    views.setOnClickPendingIntent(R.id.shortcut_icon, pending);
                    
                    views.setViewVisibility(R.id.shortcut_widget_hole_left_icon, 
                            View.INVISIBLE);
                    views.setViewVisibility(R.id.shortcut_widget_hole_right_icon, 
                            View.INVISIBLE);
                    views.setViewVisibility(R.id.shortcut_widget_tally_label, 
                            View.VISIBLE);
                    views.setViewVisibility(R.id.shortcut_widget_hole_sleep_detail, 
                            View.VISIBLE);
                }
            } else {
                views.setTextViewText(R.id.shortcut_message_text, 
                        context.getResources().getString(
                                R.string.shortcut_fetch_not_configured));
            }
            
            // Pushed whatever populateViews returned, so the widget always shows its current
            // state.
            appWidgetManager.updateAppWidget(appWidgetId, views);
            break;
        }
        case 1:
        {
            // The 2x1 and 3x1 cases build the same controls and differ only in the start and end
            // button view IDs.
            RemoteViews views = new RemoteViews(context.getPackageName(), 
                    R.layout.widget_2x1);
            
            HoleList holeList = new HoleList(prefs.getString(
                    PrefKeys.buildKey(11, appWidgetId), 
                    null));

            updatedSuccessfully = populateViews(context, appWidgetId, 
                    stats, holeList, packageName, prefs,
                    Widget2x1ConfigureActivity.class, views);
            
            // Without the configured flag every sleep control is hidden and the updater message is
            // shown instead.
            if (prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)) {
                boolean recordMode = prefs.getInt(PrefKeys.buildKey(
                        5, appWidgetId), 0) == 0;
                boolean sleepStarted = recordMode && prefs.getLong(PrefKeys.buildKey(
                        10, appWidgetId), 0L) != 0L;
                
                // True when the last recorded hole has no end, meaning the user is currently awake
                // inside a running sleep period.
                boolean sleepPeriodOpen = false;
                if (recordMode && sleepStarted) {
                    ArrayList<Hole> holes = holeList.holes;
                    if (!holes.isEmpty()) {
                        Hole lastHole = holeList.get(holes.size() - 1);
                        if (lastHole.endMinute == 0) {
                            sleepPeriodOpen = true;
                        }
                    }
                }

                views.setViewVisibility(R.id.shortcut_updater_message, 
                        View.GONE);
                // Start and end buttons are mutually exclusive; the hole button and its label only
                // appear while sleep is started.
                views.setViewVisibility(R.id.shortcut_widget_start_sleep_button_small, 
                        sleepStarted ? View.GONE : View.VISIBLE);
                views.setViewVisibility(R.id.shortcut_widget_end_sleep_button_small, 
                        sleepStarted ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_button, 
                        sleepStarted ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_label, 
                        sleepStarted ? View.VISIBLE : View.GONE);

                if (sleepStarted) {
                    // The hole button shows the exit image while a hole is open and the enter
                    // image otherwise.
                    views.setImageViewResource(R.id.shortcut_widget_enter_hole_button, 
                            (sleepPeriodOpen) ? R.drawable.shortcut_widget_exit_hole_small : 
                                R.drawable.shortcut_widget_enter_hole_small);
                }
                
                // Bring the user into their application
                Intent intent = new Intent(packageName + ".action.MAIN");
                // The icon opens the source package's MAIN action; FLAG_ACTIVITY_NEW_TASK is
                // needed because the launch does not come from an activity.
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pending = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_icon, pending);
                
                // Send toggle-wake-state messages to the widget when the
                // user taps the sleep start and end buttons (these
                // are mutually exclusive)
                intent = new Intent(context, WidgetUpdater.class);
                // Start and end send the same action and differ only in the data URI path, which
                // keeps their PendingIntents distinct. onReceive decides start or end from the
                // stored sleep start, not from the path.
                intent.setAction(ACTION_TOGGLE_WAKE_STATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
                intent.setData(ContentUris.withAppendedId(
                        Uri.parse("touch://" +
                        packageName + "/start_sleep_period"), appWidgetId));
                pending = PendingIntent.getBroadcast(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_widget_start_sleep_button_small, 
                        pending);
                
                intent = new Intent(context, WidgetUpdater.class);
                intent.setAction(ACTION_TOGGLE_WAKE_STATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
                intent.setData(ContentUris.withAppendedId(
                        Uri.parse("touch://" +
                        packageName + "/end_sleep_period"), appWidgetId));
                pending = PendingIntent.getBroadcast(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_widget_end_sleep_button_small, 
                        pending);
                
                // Enter/exit a hole with the sleep hole button
                intent = new Intent(context, WidgetUpdater.class);
                // ACTION_TOGGLE_HOLE_STATE opens or closes a hole depending on the stored hole
                // list.
                intent.setAction(ACTION_TOGGLE_HOLE_STATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
                intent.setData(ContentUris.withAppendedId(
                        Uri.parse("touch://" +
                        packageName + "/toggle_hole_state"), appWidgetId));
                pending = PendingIntent.getBroadcast(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_widget_enter_hole_button, 
                        pending);
            } else {
                views.setViewVisibility(R.id.shortcut_widget_start_sleep_button_small, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_end_sleep_button_small, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_button, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_label, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_updater_message, 
                        View.VISIBLE);
            }
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
            break;
        }
        case 2:
        {
            // Same logic as the 2x1 case, using the larger start and end button IDs.
            RemoteViews views = new RemoteViews(context.getPackageName(), 
                    R.layout.widget_3x1);
            
            HoleList holeList = new HoleList(prefs.getString(
                    PrefKeys.buildKey(11, appWidgetId), 
                    null));

            updatedSuccessfully = populateViews(context, appWidgetId, 
                    stats, holeList, packageName, prefs,
                    Widget3x1ConfigureActivity.class, views);
            
            if (prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)) {
                boolean recordMode = prefs.getInt(PrefKeys.buildKey(
                        5, appWidgetId), 0) == 0;
                boolean sleepStarted = recordMode && prefs.getLong(PrefKeys.buildKey(
                        10, appWidgetId), 0L) != 0L;
                
                boolean sleepPeriodOpen = false;
                if (recordMode && sleepStarted) {
                    ArrayList<Hole> holes = holeList.holes;
                    if (!holes.isEmpty()) {
                        Hole lastHole = holeList.get(holes.size() - 1);
                        if (lastHole.endMinute == 0) {
                            sleepPeriodOpen = true;
                        }
                    }
                }

                // The updater message is hidden once the widget is configured, mirroring the else
                // branch below that shows it.
                views.setViewVisibility(R.id.shortcut_updater_message, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_start_sleep_button, 
                        sleepStarted ? View.GONE : View.VISIBLE);
                views.setViewVisibility(R.id.shortcut_widget_end_sleep_button, 
                        sleepStarted ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_button, 
                        sleepStarted ? View.VISIBLE : View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_label, 
                        sleepStarted ? View.VISIBLE : View.GONE);

                if (sleepStarted) {
                    views.setImageViewResource(R.id.shortcut_widget_enter_hole_button, 
                            (sleepPeriodOpen) ? R.drawable.shortcut_widget_exit_hole_small : 
                                R.drawable.shortcut_widget_enter_hole_small);
                }
                
                // Bring the user into their application
                Intent intent = new Intent(packageName + ".action.MAIN");
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pending = PendingIntent.getActivity(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_icon, pending);
                
                // Send toggle-wake-state messages to the widget when the
                // user taps the sleep start and end buttons (these
                // are mutually exclusive)
                intent = new Intent(context, WidgetUpdater.class);
                intent.setAction(ACTION_TOGGLE_WAKE_STATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
                intent.setData(ContentUris.withAppendedId(
                        Uri.parse("touch://" +
                        packageName + "/start_sleep_period"), appWidgetId));
                pending = PendingIntent.getBroadcast(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_widget_start_sleep_button, 
                        pending);
                
                intent = new Intent(context, WidgetUpdater.class);
                intent.setAction(ACTION_TOGGLE_WAKE_STATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
                intent.setData(ContentUris.withAppendedId(
                        Uri.parse("touch://" +
                        packageName + "/end_sleep_period"), appWidgetId));
                pending = PendingIntent.getBroadcast(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_widget_end_sleep_button, 
                        pending);
                
                // Enter/exit a hole with the sleep hole button
                intent = new Intent(context, WidgetUpdater.class);
                intent.setAction(ACTION_TOGGLE_HOLE_STATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        appWidgetId);
                intent.setData(ContentUris.withAppendedId(
                        Uri.parse("touch://" +
                        packageName + "/toggle_hole_state"), appWidgetId));
                pending = PendingIntent.getBroadcast(context, 0,
                        intent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.shortcut_widget_enter_hole_button, 
                        pending);
            } else {
                views.setViewVisibility(R.id.shortcut_widget_start_sleep_button, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_end_sleep_button, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_button, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_widget_enter_hole_label, 
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_updater_message, 
                        View.VISIBLE);
            }
            
            appWidgetManager.updateAppWidget(appWidgetId, views);
            break;
        }
        }
        
        return updatedSuccessfully;
    }
    
    /**
     * Do the actual work of populating the RemoteViews indicated.
     * <br/><br/>
     * 
     * The widget state must be a valid widget in a valid, known state 
     * (previously configured) in order for it to be shown properly. This 
     * method performs minimal checking for these states and may report 
     * success on a misconfigured widget.
     * 
     * @param configActivityClass The class of the configuration activity
     * to be launched from the widget.
     * 
     * @return true if updated as expected, false if the source application
     * could not be found.
     */
    public static boolean populateViews(Context context, final int appWidgetId, 
            SleepStatsSnapshot stats, HoleList holeList, String packageName, 
            SharedPreferences prefs, Class configActivityClass, 
            RemoteViews views) {
        // Reads the same state flags as buildWidgetViews; sleepPeriodOpen means an open hole, that
        // is, awake during a running sleep period.
        boolean configured = prefs.getBoolean(PrefKeys.buildKey(
                2, appWidgetId), false);
        boolean recordMode = prefs.getInt(PrefKeys.buildKey(
                5, appWidgetId), 0) == 0;
        boolean sleepStarted = recordMode && prefs.getLong(PrefKeys.buildKey(
                10, appWidgetId), 0L) != 0L;
        ArrayList<Hole> holes = holeList.holes;
        // Short-circuiting keeps holeList.get from being reached on an empty list.
        boolean sleepPeriodOpen = recordMode && sleepStarted && !holes.isEmpty()
                && holeList.get(holes.size() - 1).endMinute == 0;

        // Icons and the detail area default to shown when no preference is stored.
        boolean showIcons = prefs.getBoolean(PrefKeys.buildKey(
                24, appWidgetId), true);

        // Show or hide the sleep detail area depending on the user's 
        // preference
        boolean showSleepDetail = prefs.getBoolean(PrefKeys.buildKey(
                25, appWidgetId), true);
        // GONE here removes the detail area from the layout entirely, unlike the INVISIBLE used
        // for the tally further down.
        views.setViewVisibility(R.id.shortcut_hole_sleep_detail, (showSleepDetail) ?
                View.VISIBLE : View.GONE);
        
        boolean updatedSuccessfully;
        
        // Only a configured widget can report failure; an unconfigured one returns true, so the
        // two-strike reset never applies to it.
        if (configured) {
            // Customize the widget with the indicated package's name
            try {
                // Resolves the source package's visible label; NameNotFoundException means the
                // package is not installed, and that is the failure case returned to the caller.
                String appName = context.getPackageManager().getApplicationLabel(
                        context.getPackageManager().getApplicationInfo(packageName, 0))
                        .toString();
                views.setTextViewText(R.id.shortcut_app_name_label, appName);
                updatedSuccessfully = true;
            } catch (PackageManager.NameNotFoundException e) {
                updatedSuccessfully = false;
            }
            
            // Show the label and color it with the user's configured color
            views.setInt(R.id.shortcut_evleria_label, "setColorFilter", 
                    prefs.getInt(PrefKeys.buildKey(20, appWidgetId), 
                    -432300887));
            // The stored colour (default -432300887 when unset) is applied as a colour filter, and
            // Color.alpha takes the alpha byte of the same stored value to set the image alpha.
            views.setInt(R.id.shortcut_evleria_label, "setAlpha", 
                    Color.alpha(prefs.getInt(PrefKeys.buildKey(20, appWidgetId), 
                    -432300887)));
            views.setViewVisibility(R.id.shortcut_evleria_label, View.VISIBLE);
            views.setViewVisibility(R.id.shortcut_updater_icon, View.GONE);
            
            // Allow the configuration activity to be launched from the icon
            Intent intent = new Intent(context, configActivityClass);
            // The configure icon opens the layout-specific configuration activity passed in; the
            // data URI keeps each widget's PendingIntent separate.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(ContentUris.withAppendedId(Uri.parse(
                    "configure://" +
                    context.getPackageName() + "/configure_widget"), 
                    appWidgetId));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pending = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.shortcut_configure_icon, pending);
            
            // Put the widget into reconfig mode when the application name
            // is tapped
            intent = new Intent(context, WidgetUpdater.class);
            // Tapping the application name enters reconfig mode, which swaps the name for the
            // configure button until the five-second expiry alarm fires.
            intent.setAction(ACTION_ENTER_RECONFIG_MODE);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(ContentUris.withAppendedId(Uri.parse(
                    "touch://" + packageName +
                    "/enter_reconfig_mode"), appWidgetId));
            pending = PendingIntent.getBroadcast(context, 0, intent, 
                    PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.shortcut_app_name_label, 
                    pending);
            
            PrefsList reconfigTimersList = new PrefsList(prefs, "reconfig_timers", 2);
            // Membership in reconfig_timers alone decides which of the two is visible.
            if (reconfigTimersList.items.contains(appWidgetId)) {
                // Show the configure button; hide the application name
                views.setViewVisibility(R.id.shortcut_app_name_label,
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_configure_icon,
                        View.VISIBLE);
                views.setViewVisibility(R.id.shortcut_configure_label,
                        View.VISIBLE);
            } else {
                // Show the application name; hide the configure button
                views.setViewVisibility(R.id.shortcut_app_name_label,
                        View.VISIBLE);
                views.setViewVisibility(R.id.shortcut_configure_icon,
                        View.GONE);
                views.setViewVisibility(R.id.shortcut_configure_label,
                        View.GONE);
            }
        } else {
            // An unconfigured widget counts as updated successfully.
            updatedSuccessfully = true;
        }
        
        // Only onReceive's unconfigured path passes null stats, and configured is checked first,
        // so stats.configured is read only for a configured widget.
        if (configured && stats.configured) {
            if (recordMode) {
                // Asleep with no open hole: the detail shows net sleep so far.
                if (sleepStarted && !sleepPeriodOpen) {
                    // User is asleep, so show the time spent asleep so far
                    // minus the holes
                    views.setImageViewResource(R.id.shortcut_widget_hole_left_icon, 
                            R.drawable.shortcut_widget_waveform);
                    views.setImageViewResource(R.id.shortcut_widget_hole_right_icon, 
                            R.drawable.shortcut_widget_waveform);
                    views.setTextViewText(R.id.shortcut_widget_tally_label, 
                            context.getResources().getString(
                                    R.string.sleep_tally_label));
                    
                    Calendar currentTime = Calendar.getInstance();
                    currentTime.set(Calendar.SECOND, 0);
                    currentTime.set(Calendar.MILLISECOND, 0);

                    // Example: sleep started 300 minutes ago with closed holes of 20 and 15
                    // minutes gives 265, shown as "4:25".
                    int sleepDurMinutes = (int) ((currentTime.getTimeInMillis() - 
                            prefs.getLong(PrefKeys.buildKey(10, appWidgetId), 
                            0L)) / 60000L);
                    // Each hole's endMinute minus startMinute is subtracted; this branch runs only
                    // when the last hole is closed.
                    for (int i = 0; i < holes.size(); i++) {
                        Hole hole = holeList.get(i);
                        sleepDurMinutes -= hole.endMinute - hole.startMinute;
                    }

                    int durationHours = sleepDurMinutes / 60;
                    // Hours beyond 99 in either direction show "?". The minus sign is written by
                    // the format, since -30 minutes has zero hours and would otherwise lose it.
                    if (Math.abs((long) durationHours) <= 99L) {
                        views.setTextViewText(R.id.shortcut_widget_hole_sleep_detail, 
                                String.format(
                                (sleepDurMinutes < 0) ? "-%d:%02d" : "%d:%02d", 
                                Math.abs(durationHours),
                                Math.abs(sleepDurMinutes) % 60));
                    } else {
                        views.setTextViewText(R.id.shortcut_widget_hole_sleep_detail, 
                                "?");
                    }
                } else {
                    if (sleepPeriodOpen) {
                        // User is in a sleep hole, so alternate the icons 
                        // every 6 minutes
                        Calendar calendar = Calendar.getInstance();
                        // MINUTE / 6 is a six-minute slot number whose low bit alternates: minutes
                        // 0 to 5 give 0, so the left icon shows the hole image, and minutes 6 to
                        // 11 give 1, so the right one does.
                        boolean showLeftHole = ((calendar.get(Calendar.MINUTE) / 6) & 1) == 0;
                        views.setImageViewResource(R.id.shortcut_widget_hole_left_icon, 
                                (showLeftHole ? R.drawable.shortcut_widget_enterhole :
                                        R.drawable.shortcut_widget_waveform));
                        views.setImageViewResource(R.id.shortcut_widget_hole_right_icon, 
                                (showLeftHole ? R.drawable.shortcut_widget_waveform :
                                        R.drawable.shortcut_widget_enterhole));
                    } else {
                        // Not asleep and no open hole: both icons show the hole image.
                        views.setImageViewResource(R.id.shortcut_widget_hole_left_icon, 
                                R.drawable.shortcut_widget_enterhole);
                        views.setImageViewResource(R.id.shortcut_widget_hole_right_icon, 
                                R.drawable.shortcut_widget_enterhole);
                    }
                    views.setTextViewText(R.id.shortcut_widget_tally_label, 
                            context.getResources().getString(
                                    R.string.sleep_hole_label));
                }
                // INVISIBLE rather than GONE keeps the icons' space so the rest of the layout does
                // not shift.
                views.setViewVisibility(R.id.shortcut_widget_hole_left_icon, 
                        (showIcons) ? View.VISIBLE : View.INVISIBLE);
                views.setViewVisibility(R.id.shortcut_widget_hole_right_icon, 
                        (showIcons) ? View.VISIBLE : View.INVISIBLE);
            
                // Show the tally only for widgets with a timed update
                if (prefs.getInt(PrefKeys.buildKey(6, appWidgetId), -1) != -1) {
                    views.setViewVisibility(R.id.shortcut_widget_tally_label, View.VISIBLE);
                    views.setViewVisibility(R.id.shortcut_widget_hole_sleep_detail, 
                            View.VISIBLE);
                } else {
                    views.setViewVisibility(R.id.shortcut_widget_tally_label, View.INVISIBLE);
                    views.setViewVisibility(R.id.shortcut_widget_hole_sleep_detail, 
                            View.INVISIBLE);
                }
            }
        } else {
            // Widget config or stats are unavailable; show unknown values 
            // and let the user configure the widget
            views.setImageViewResource(R.id.shortcut_widget_hole_left_icon, 
                    R.drawable.shortcut_widget_waveform);
            views.setImageViewResource(R.id.shortcut_widget_hole_right_icon, 
                    R.drawable.shortcut_widget_waveform);
            views.setViewVisibility(R.id.shortcut_widget_hole_left_icon, 
                    (showIcons) ? View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(R.id.shortcut_widget_hole_right_icon, 
                    (showIcons) ? View.VISIBLE : View.INVISIBLE);
            views.setViewVisibility(R.id.shortcut_widget_tally_label, View.VISIBLE);
            views.setViewVisibility(R.id.shortcut_widget_hole_sleep_detail, View.VISIBLE);
            // The detail and both credit values become a white "?", the same form the duration
            // helpers use for unknown values.
            views.setTextViewText(R.id.shortcut_widget_hole_sleep_detail, "?");
            views.setTextColor(R.id.shortcut_widget_hole_sleep_detail, Color.WHITE);

            views.setTextViewText(R.id.shortcut_widget_four_day_credit_value, "?");
            views.setTextColor(R.id.shortcut_widget_four_day_credit_value, Color.WHITE);
            
            views.setTextViewText(R.id.shortcut_widget_one_week_credit_value, "?");
            views.setTextColor(R.id.shortcut_widget_one_week_credit_value, Color.WHITE);
            
            // In this state the main icon, not only the configure button, opens the configuration
            // activity.
            Intent intent = new Intent(context, configActivityClass);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);
            intent.setData(ContentUris.withAppendedId(
                    Uri.parse("configure://" + context.getPackageName() + 
                    "/configure_widget"), appWidgetId));
            PendingIntent pending = PendingIntent.getActivity(context, 0,
                    intent, PendingIntent.FLAG_IMMUTABLE);
            views.setOnClickPendingIntent(R.id.shortcut_icon, pending);
        }
        
        // While awake or in a sleep hole, show the time since waking up or
        // since the hole started
        if (configured && (!sleepStarted || sleepPeriodOpen)) {
            // Runs after the tally branch and overwrites the detail text whenever the user is
            // awake or inside an open hole.
            Calendar currentTime = Calendar.getInstance();
            currentTime.set(Calendar.SECOND, 0);
            currentTime.set(Calendar.MILLISECOND, 0);
            long awakeSinceTime;
            if (sleepPeriodOpen) {
                long sleepStartedTime = prefs.getLong(PrefKeys.buildKey(10, appWidgetId), 0L);
                // Awake since the open hole began, converted from its minute offset to epoch
                // milliseconds.
                awakeSinceTime = holeList.get(holes.size() - 1).startMinute * 60000L + 
                        sleepStartedTime;
            } else {
                awakeSinceTime = stats.wakeStat;
            }
            // Example: 125 minutes awake gives 2 hours and 5 minutes, shown as "2:05"; more than
            // 99 hours shows a white "?".
            long awakeMinutes = (currentTime.getTimeInMillis() - awakeSinceTime) / 60000L;
            long awakeHours = awakeMinutes / 60L;
            if (Math.abs(awakeHours) <= 99L) {
                views.setTextViewText(R.id.shortcut_widget_hole_sleep_detail, 
                        String.format(Locale.US, "%d:%02d", awakeHours, 
                        Math.abs(awakeMinutes) % 60L));
            } else {
                views.setTextViewText(R.id.shortcut_widget_hole_sleep_detail, "?");
                views.setTextColor(R.id.shortcut_widget_hole_sleep_detail, Color.WHITE);
            }
        }
        
        // Update the credit amounts
        if (configured && stats.configured) {
            // Key 14 equal to 1 switches to threshold labels with live balances; any other value,
            // including the default 0, shows the stored averages.
            if (prefs.getInt(PrefKeys.buildKey(14, appWidgetId), 0) != 1) {
                views.setTextViewText(R.id.shortcut_widget_four_day_credit, 
                        context.getResources().getString(R.string.three_day_avg_label));
                views.setTextViewText(R.id.shortcut_widget_one_week_credit, 
                        context.getResources().getString(R.string.week_avg_label));
                views.setTextViewText(R.id.shortcut_widget_sleep_credit, 
                        context.getResources().getString(R.string.avg_target_sleep_label));
                
                setSignedDurationText(views, R.id.shortcut_widget_four_day_credit_value, 
                        stats.threeDayStat);
                setSignedDurationText(views, R.id.shortcut_widget_one_week_credit_value, 
                        stats.weekStat);
            } else {
                views.setTextViewText(R.id.shortcut_widget_four_day_credit, 
                        context.getResources().getString(R.string.four_day_threshold_label));
                views.setTextViewText(R.id.shortcut_widget_one_week_credit, 
                        context.getResources().getString(R.string.one_week_threshold_label));
                views.setTextViewText(R.id.shortcut_widget_sleep_credit, 
                        context.getResources().getString(R.string.target_sleep_label));
                
                // credit1 is balanced against today (0 days back) and credit2 against one day
                // back, both through computeSleepBalance, which may return the unknown marker
                // shown as "?".
                setThresholdDurationText(views, R.id.shortcut_widget_four_day_credit_value, 
                        computeSleepBalance(stats.credit1, 0, appWidgetId,
                                stats, prefs));
                setThresholdDurationText(views, R.id.shortcut_widget_one_week_credit_value, 
                        computeSleepBalance(stats.credit2, 1, appWidgetId,
                                stats, prefs));
            }
        }
        
        return updatedSuccessfully;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Intents without an action are ignored.
        if (intent.getAction() == null) {
            return;
        }
        
        // Targets are chosen in order: a single non-zero EXTRA_APPWIDGET_ID, else the
        // EXTRA_APPWIDGET_IDS array, else every widget listed for EXTRA_PKG_NAME. Without extras
        // no widget is targeted.
        final Bundle extras = intent.getExtras();
        
        // Collect the IDs of the configured widgets this intent is for
        AppWidgetManager appWidgetManager = AppWidgetManager
                .getInstance(context);
        ArrayList<Integer> filteredAppWidgetIds = new ArrayList<Integer>();

        final SharedPreferences prefs = AppUtils.getPreferences(context);

        if (extras != null) {
            int appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            
            // ID 0 counts as absent, which is also the default passed to getInt.
            if (appWidgetId != 0) {
                // Only handle the widget ID we were given
                if (prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)) {
                    // Configured widget
                    filteredAppWidgetIds.add(appWidgetId);
                } else {
                    // Unconfigured widget, make it show how to deal with
                    // the issue
                    buildWidgetViews(context, appWidgetId, null, null, 
                            prefs, appWidgetManager);
                }
            } else {
                // Handle any widget ID in an array, if such a beast is available
                int[] appWidgetIds = extras.getIntArray(
                        AppWidgetManager.EXTRA_APPWIDGET_IDS);
                // Unconfigured widgets in the array are redrawn with null stats and package to
                // show the not-configured state, and are not passed on to the action handling.
                if (appWidgetIds != null) {
                    for (int i = 0; i < appWidgetIds.length; i++) {
                        appWidgetId = appWidgetIds[i];
                        if (prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), 
                                false)) {
                            // Configured widget
                            filteredAppWidgetIds.add(appWidgetId);
                        } else {
                            // Unconfigured widget, make it show how to deal with
                            // the issue
                            buildWidgetViews(context, appWidgetId, null, null, 
                                    prefs, appWidgetManager);
                        }
                    }
                } else {
                    // IDs taken from a package's list are not checked against the configured flag.
                    String pkgName = extras.getString(WidgetUpdater.EXTRA_PKG_NAME);
                    if (pkgName != null) {
                        PrefsList widgetList = new PrefsList(prefs, 
                                pkgName.concat("_widgets"), 2);
                        for (Object appWidget : widgetList.items) {
                            filteredAppWidgetIds.add((Integer) appWidget);
                        }
                    }
                }
            }
        }
        
        Iterator<Integer> iter = filteredAppWidgetIds.iterator();
        String action = intent.getAction();
        
        // ACTION_UPDATE and ACTION_RECOMPUTE share the update path in the else branch; each other
        // recognised action changes state and then re-broadcasts ACTION_UPDATE.
        boolean isRecompute = ACTION_RECOMPUTE.equals(action);
        if (!isRecompute && !ACTION_UPDATE.equals(action)) {
            if (action.equals(ACTION_TOGGLE_WAKE_STATE)) {
                // Start or end a sleep period
                while (iter.hasNext()) {
                    final int appWidgetId = iter.next();
                    
                    // Sleep can only be toggled in record mode, key 5 equal to 0.
                    int updateMode = prefs.getInt(PrefKeys.buildKey(
                            5, appWidgetId), 0);
                    
                    // Make sure the widget is in record mode; don't accept
                    // record requests for widgets if we aren't in record mode
                    if (updateMode == 0) {
                        long sleepStartedTime = prefs.getLong(PrefKeys.buildKey(
                                10, appWidgetId), 0L);

                        // A zero start time means this tap starts sleep; otherwise it ends the
                        // running period.
                        if (sleepStartedTime == 0L) {
                            // No sleep period running, so start one
                            Calendar currentTime = Calendar.getInstance();
                            // Seconds and milliseconds are dropped so stored times line up with
                            // the minute-based hole offsets.
                            currentTime.set(Calendar.SECOND, 0);
                            currentTime.set(Calendar.MILLISECOND, 0);
                            
                            SharedPreferences.Editor editor = prefs.edit();

                            // Key 23 stores bedtime and key 10 the time asleep. Example with key 8
                            // at 5: a tap at 23:00 stores bedtime 23:00 and asleep 23:05.
                            boolean autoStartBasedOnRecordDate = prefs.getBoolean(
                                    PrefKeys.buildKey(22, appWidgetId), false);
                            if (autoStartBasedOnRecordDate) {
                                // Bedtime is now; the user falls asleep after
                                // the configured number of minutes.
                                editor.putLong(PrefKeys.buildKey(23, appWidgetId), 
                                        currentTime.getTimeInMillis());
                                
                                int minutesToFallAsleep = prefs.getInt(
                                        PrefKeys.buildKey(8, appWidgetId), 0);

                                currentTime.add(Calendar.MINUTE, minutesToFallAsleep);
                                
                                editor.putLong(PrefKeys.buildKey(10, appWidgetId), 
                                        currentTime.getTimeInMillis());
                            } else {
                                // Example: a tap at 23:00, key 8 at 5 and the source package's
                                // RecordTypicalFallAsleepMinutes at 10 (its default when unset)
                                // store bedtime 23:05 and asleep 23:15. createPackageContext
                                // throws NameNotFoundException when the package is missing.
                                try {
                                    // Use the source application's typical 
                                    // time to fall asleep
                                    SharedPreferences packagePrefs = AppUtils.getPreferences(
                                            context.getApplicationContext()
                                            .createPackageContext(prefs.getString(
                                            PrefKeys.buildKey(3, appWidgetId), null), 0));

                                    int minutesToFallAsleep = prefs.getInt(
                                            PrefKeys.buildKey(8, appWidgetId), 0);
                                    currentTime.add(Calendar.MINUTE, minutesToFallAsleep);
                                    editor.putLong(PrefKeys.buildKey(23, appWidgetId), 
                                            currentTime.getTimeInMillis());
                                   
                                    currentTime.add(Calendar.MINUTE, packagePrefs.getInt(
                                            "RecordTypicalFallAsleepMinutes", 10));
                                    editor.putLong(PrefKeys.buildKey(10, appWidgetId), 
                                            currentTime.getTimeInMillis());
                                } catch (PackageManager.NameNotFoundException e) {
                                    // Source application is unavailable, so
                                    // bedtime is now
                                    editor.putLong(PrefKeys.buildKey(23, appWidgetId), 
                                            currentTime.getTimeInMillis());
                                    
                                    // Falls back to the same timing as the auto-start branch:
                                    // bedtime now, asleep after key 8's minutes.
                                    int minutesToFallAsleep = prefs.getInt(
                                            PrefKeys.buildKey(8, appWidgetId), 0);

                                    currentTime.add(Calendar.MINUTE, minutesToFallAsleep);
                                    
                                    editor.putLong(PrefKeys.buildKey(10, appWidgetId), 
                                            currentTime.getTimeInMillis());
                                }
                            }
                            
                            // Delete all recorded sleep holes
                            editor.remove(PrefKeys.buildKey(11, appWidgetId));
                            
                            // Holes from the previous period are removed in the same apply, so the
                            // new period starts with an empty hole list.
                            editor.apply();
                            
                            // Silence the ringer if the user asked for it.
                            // From API level 23 on this needs notification
                            // policy access.
                            boolean makeSilent = prefs.getBoolean(
                                    PrefKeys.buildKey(27, appWidgetId), false);
                            
                            if (makeSilent) {
                                // From API 23 on, switching to silent needs notification policy
                                // access, so the ringer is left alone when it is not granted.
                                if (Build.VERSION.SDK_INT < 23 || 
                                        ((NotificationManager) 
                                        context.getSystemService(Context.
                                        NOTIFICATION_SERVICE)).
                                        isNotificationPolicyAccessGranted()) {
                                    AudioManager audioManager = (AudioManager)context
                                            .getApplicationContext().getSystemService(
                                            Context.AUDIO_SERVICE);
                                    // getSystemService can return null, so the call is guarded.
                                    if (audioManager != null) {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
                                    }
                                }
                            }
                        } else {
                            // A sleep period is running, so complete it and 
                            // post the results back to the client
                            Calendar currentTime = Calendar.getInstance();
                            currentTime.set(Calendar.SECOND, 0);
                            currentTime.set(Calendar.MILLISECOND, 0);
                            
                            HoleList holeList = new HoleList(prefs.getString(
                                    PrefKeys.buildKey(11, appWidgetId), null));
                            ArrayList<Hole> holes = holeList.holes;
                            // With an open hole the user is taken to have woken when it began.
                            // Example: sleep at 23:00 and an open hole at minute 390 give a wake
                            // time of 05:30; otherwise the wake time is now minus key 9's minutes.
                            if (!holes.isEmpty() && holeList.get(holes.size() - 1).endMinute == 0) {
                                // A hole is still open: the user woke up 
                                // when it started
                                currentTime.setTimeInMillis(sleepStartedTime);
                                currentTime.add(Calendar.MINUTE, 
                                        holeList.get(holes.size() - 1).startMinute);
                            } else {
                                int wakeAdjustMinutes = prefs.getInt(
                                        PrefKeys.buildKey(9, appWidgetId), 0);

                                currentTime.add(Calendar.MINUTE, -wakeAdjustMinutes);
                            }
                            
                            // Post back to the client package (if there is one)
                            String remotePackage = prefs.getString(PrefKeys.buildKey(
                                    3, appWidgetId), null);
                            // Bedtime must be non-zero and at least 300000 ms, five minutes, must
                            // lie between asleep and wake for results to be sent.
                            long naturalEpochTime = prefs.getLong(PrefKeys.buildKey(
                                    23, appWidgetId), 0L);
                            
                            // Sleep periods shorter than five minutes are 
                            // not reported
                            if (remotePackage != null && naturalEpochTime != 0L &&
                                    currentTime.getTimeInMillis() -
                                    sleepStartedTime >= 300000L) {
                                // Find the period type from the first matching
                                // rule (1 = night sleep, 2 = nap)
                                Iterator<?> ruleIter = new PrefsList(prefs,
                                        PrefKeys.buildKey(21, appWidgetId), 1).items
                                        .iterator();
                                // Rules stored under key 21 are read as SleepRule items; the first
                                // rule of type 1 or 2 containing the sleep start's minute of day
                                // sets the period type, and later rules are ignored.
                                String recordMode = null;
                                
                                while (ruleIter.hasNext()) {
                                    SleepRule sr = (SleepRule) ruleIter.next();
                                    Calendar cal = Calendar.getInstance();
                                    cal.setTimeInMillis(sleepStartedTime);
                                    // Example: a sleep start at 14:30 gives 14 * 60 + 30 = 870.
                                    int minutesNow = cal.get(Calendar.HOUR_OF_DAY) * 60 +
                                            cal.get(Calendar.MINUTE);
                                    if ((sr.ruleType == 1 || sr.ruleType == 2) &&
                                            sr.containsMinute(minutesNow)) {
                                        if (sr.ruleType == 2) {
                                            recordMode = "nap";
                                        } else {
                                            recordMode = "night_sleep";
                                        }
                                        break;
                                    }
                                }
                                
                                // The period type is attached only when holeList.toString() gives
                                // null.
                                String holesValue = holeList.toString();
                                boolean autoShow = 
                                        prefs.getBoolean(PrefKeys.buildKey(7, appWidgetId), 
                                        true);
                                // Key 7, default true, chooses between opening the source app's
                                // MAIN activity and a background broadcast of its RECORD action
                                // limited to that package by setPackage; both carry the same
                                // extras.
                                if (!autoShow) {
                                    Intent remoteIntent = new Intent(remotePackage.concat(
                                            ".action.RECORD"));
                                    remoteIntent.setPackage(remotePackage);
                                    remoteIntent.putExtra("evleria.bedtime", naturalEpochTime);
                                    remoteIntent.putExtra("evleria.asleep_time", 
                                            sleepStartedTime);
                                    remoteIntent.putExtra("evleria.waketime", 
                                            currentTime.getTimeInMillis());
                                    remoteIntent.putExtra("evleria.holes", holesValue);
                                    if (holesValue == null && recordMode != null) {
                                        remoteIntent.putExtra("evleria.period_type", 
                                                recordMode);
                                    }
                                    context.sendBroadcast(remoteIntent);
                                } else {
                                    Intent remoteIntent = new Intent(remotePackage.concat(
                                            ".action.MAIN"));
                                    remoteIntent.putExtra("evleria.bedtime", naturalEpochTime);
                                    remoteIntent.putExtra("evleria.asleep_time", 
                                            sleepStartedTime);
                                    remoteIntent.putExtra("evleria.waketime", 
                                            currentTime.getTimeInMillis());
                                    remoteIntent.putExtra("evleria.holes", holesValue);
                                    if (holesValue == null && recordMode != null) {
                                        remoteIntent.putExtra("evleria.period_type", 
                                                recordMode);
                                    }
                                    // Starting an activity from a receiver context needs
                                    // FLAG_ACTIVITY_NEW_TASK; a missing activity is logged instead
                                    // of thrown.
                                    remoteIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        context.startActivity(remoteIntent);
                                    } catch (ActivityNotFoundException e) {
                                        Log.e(TAG, "Failed to start MAIN application activity",
                                                e);
                                    }
                                }
                            }

                            // Removing bedtime and start time returns the widget to the
                            // not-sleeping state; the hole list stays until the next sleep starts.
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(PrefKeys.buildKey(23, appWidgetId));
                            editor.remove(PrefKeys.buildKey(10, appWidgetId));
                            editor.apply();
                            
                            // Restore the ringer if the user asked for 
                            // silence while sleeping
                            boolean makeSilent = prefs.getBoolean(
                                    PrefKeys.buildKey(27, appWidgetId), false);
                            // Restores normal ringer mode under the same permission check used
                            // when silencing.
                            if (makeSilent) {
                                if (Build.VERSION.SDK_INT < 23 || 
                                        ((NotificationManager) 
                                        context.getSystemService(Context.
                                        NOTIFICATION_SERVICE)).
                                        isNotificationPolicyAccessGranted()) {
                                    AudioManager audioManager = (AudioManager)context
                                            .getApplicationContext().getSystemService(
                                            Context.AUDIO_SERVICE);
                                    if (audioManager != null) {
                                        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
                                    }
                                }
                            }
                        }
                        
                        // Update the widget view
                        Intent updateIntent = new Intent(context, WidgetUpdater.class);
                        // The redraw goes through a fresh ACTION_UPDATE broadcast for this widget
                        // rather than a direct buildWidgetViews call.
                        updateIntent.setAction(ACTION_UPDATE);
                        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                appWidgetId);
                        context.sendBroadcast(updateIntent);

                        // Tell Locale about any updates for this widget if they're
                        // interested
                        int localeSourceWidgetId = prefs.getInt(
                                "locale_widget_id", -1);
                        // The stored locale_widget_id (default -1) names one widget whose changes
                        // are announced by a query-request broadcast naming EditActivity; other
                        // widgets skip it.
                        if (localeSourceWidgetId == appWidgetId) {
                            context.sendBroadcast(new Intent(
                                    "com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                                    .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                                    EditActivity.class.getName()));
                        }
                    } else {
                        Log.w(TAG, "Got a toggle wake state update for widget " + 
                                appWidgetId + " but that widget isn't in record mode.");
                    }
                }
            } else if (action.equals(ACTION_TOGGLE_HOLE_STATE)) {
                // Toggle the widget's hole state
                while (iter.hasNext()) {
                    final int appWidgetId = iter.next();

                    int updateMode = prefs.getInt(PrefKeys.buildKey(
                            5, appWidgetId), 0);
                    
                    // Make sure the widget is in record mode; don't accept
                    // record requests for widgets if we aren't in record mode
                    if (updateMode == 0) {
                        long sleepStartedTime = prefs.getLong(PrefKeys.buildKey(
                                10, appWidgetId), 0L);
                        
                        // Holes can only be toggled while sleep is running; otherwise nothing
                        // changes and no update is sent.
                        if (sleepStartedTime != 0L) {
                            HoleList holeList = new HoleList(prefs.getString(
                                    PrefKeys.buildKey(11, appWidgetId),
                                    null));
                            
                            // If the last hole is still open, close it; 
                            // otherwise open a new one
                            ArrayList<Hole> holes = holeList.holes;
                            // A new hole is needed when there are none or the last one already has
                            // an end.
                            boolean needNewHole = holes.isEmpty() ||
                                    holeList.get(holes.size() - 1).endMinute != 0;
                            
                            if (needNewHole) {
                                // The hole started the configured number of
                                // minutes before now
                                Calendar currentTime = Calendar.getInstance();
                                currentTime.set(Calendar.SECOND, 0);
                                currentTime.set(Calendar.MILLISECOND, 0);
                    
                                int holeStartOffsetMinutes = prefs.getInt(
                                        PrefKeys.buildKey(12, appWidgetId), 0);
                                // Example: sleep started 23:00, tap at 01:35, key 12 at 5: the
                                // hole starts at 01:30, which is minute 150.
                                currentTime.add(Calendar.MINUTE, -holeStartOffsetMinutes);
                                
                                int holeStartMinute = (int)((currentTime.getTimeInMillis() -
                                        sleepStartedTime) / 60000L);
                                // A start at or before the sleep start, minute 0 or less, records
                                // no hole, and the list is not rewritten.
                                if (holeStartMinute > 0) {
                                    // Open a new hole for widget
                                    holes.add(new Hole(holeStartMinute, 0));
                                    
                                    // The updated list is serialised back with toString under key
                                    // 11.
                                    prefs.edit().putString(PrefKeys.buildKey(
                                            11, appWidgetId), 
                                            holeList.toString()).apply();
                                }
                            } else {
                                // The hole ends the configured number of 
                                // minutes after now
                                Calendar currentTime = Calendar.getInstance();
                                currentTime.set(Calendar.SECOND, 0);
                                currentTime.set(Calendar.MILLISECOND, 0);
                    
                                int holeEndOffsetMinutes = prefs.getInt(
                                        PrefKeys.buildKey(13, appWidgetId), 0);
                                // Example: sleep started 23:00, tap at 02:00, key 13 at 10: the
                                // hole ends at minute 190.
                                currentTime.add(Calendar.MINUTE, holeEndOffsetMinutes);
                                
                                int holeEndMinute = (int)((currentTime.getTimeInMillis() -
                                        sleepStartedTime) / 60000L);
                                Hole lastHole = holeList.get(holes.size() - 1);
                                // An end not after the hole's start drops the open hole entirely
                                // instead of saving a zero or negative length.
                                if (holeEndMinute > 0 && holeEndMinute > lastHole.startMinute) {
                                    lastHole.endMinute = holeEndMinute;
                                } else {
                                    // Hole end time is invalid, so drop the 
                                    // open hole
                                    int lastHoleIdx = holes.size() - 1;
                                    if (lastHoleIdx < holes.size()) {
                                        holes.remove(lastHoleIdx);
                                    }
                                }
                                
                                prefs.edit().putString(PrefKeys.buildKey(
                                        11, appWidgetId), 
                                        holeList.toString()).apply();
                            }
                        
                            // Update the widget view
                            Intent updateIntent = new Intent(context, WidgetUpdater.class);
                            updateIntent.setAction(ACTION_UPDATE);
                            updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                                    appWidgetId);
                            context.sendBroadcast(updateIntent);

                            // Tell Locale about any updates for this widget if they're
                            // interested
                            int localeSourceWidgetId = prefs.getInt(
                                    "locale_widget_id", -1);
                            if (localeSourceWidgetId == appWidgetId) {
                                context.sendBroadcast(new Intent(
                                        "com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
                                        .putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY",
                                        EditActivity.class.getName()));
                            }
                        }
                    } else {
                        Log.w(TAG, "Got a toggle hole state update for widget " + 
                                appWidgetId + " but that widget isn't in record mode.");
                    }
                }
            } else if (action.equals(ACTION_ENTER_RECONFIG_MODE)) {
                while (iter.hasNext()) {
                    final Integer appWidgetId = iter.next();
                    
                    // Set an expiration event for the config mode so
                    // that it ends after five seconds
                    AlarmManager am = (AlarmManager)context.getSystemService(
                            Context.ALARM_SERVICE);
                    PendingIntent reconfigExpirePendingIntent =
                            createExitReconfigIntent(context, appWidgetId);
                    am.cancel(reconfigExpirePendingIntent);
                    // Any earlier expiry alarm is cancelled first, so repeated taps restart the
                    // five-second window instead of stacking alarms.
                    am.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() 
                            + 5000L, reconfigExpirePendingIntent);

                    PrefsList reconfigTimersList = new PrefsList(prefs, 
                            "reconfig_timers", 2);
                    // Added before the update broadcast so populateViews finds the widget in
                    // reconfig_timers and shows the configure button.
                    reconfigTimersList.add(appWidgetId);
                    reconfigTimersList.save();
                    
                    // Update the widget view
                    Intent updateIntent = new Intent(context, WidgetUpdater.class);
                    updateIntent.setAction(ACTION_UPDATE);
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            (int) appWidgetId);
                    context.sendBroadcast(updateIntent);
                }
            } else if (action.equals(ACTION_EXIT_RECONFIG_MODE)) {
                // The alarm calling for the end of reconfig mode has fired
                while (iter.hasNext()) {
                    Integer appWidgetId = iter.next();
                    
                    AlarmManager am = (AlarmManager)context.getSystemService(
                            Context.ALARM_SERVICE);
                    PendingIntent reconfigExpirePendingIntent =
                            createExitReconfigIntent(context, appWidgetId);
                    // Cancels the expiry alarm in case this action arrived before it fired.
                    am.cancel(reconfigExpirePendingIntent);
                    
                    PrefsList reconfigTimersList = new PrefsList(prefs, 
                            "reconfig_timers", 2);
                    reconfigTimersList.remove(appWidgetId);
                    // An emptied list is cleared rather than saved, matching clearWidgetState.
                    if (reconfigTimersList.items.isEmpty()) {
                        // Don't save the empty list
                        reconfigTimersList.clear();
                    } else {
                        reconfigTimersList.save();
                    }
                    
                    // Update the widget view
                    Intent updateIntent = new Intent(context, WidgetUpdater.class);
                    updateIntent.setAction(ACTION_UPDATE);
                    updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                            (int) appWidgetId);
                    context.sendBroadcast(updateIntent);
                }
            }
        } else {
            // Stats are computed at most once per package for this intent
            HashSet<String> updatedPackageNamesSet = 
                    new HashSet<String>(2);
            // These caches are shared across all target widgets, so widgets of one package reuse
            // one snapshot per intent.
            HashMap<String, SleepStatsSnapshot> statsHashMap = 
                    new HashMap<String, SleepStatsSnapshot>(2);
            
            // evleria.reset_timer in the extras re-arms the alarm for every target widget, not
            // only newly listed ones.
            boolean resetTimer = (extras != null) && 
                    extras.getBoolean("evleria.reset_timer", false);
            
            SharedPreferences.Editor editor = prefs.edit();
            boolean appliedChanges = false;

            // Find all active widgets and update them.
            Iterator<Integer> actionUpdateIter = filteredAppWidgetIds.
                    iterator();

            while (actionUpdateIter.hasNext()) {
                Integer appWidgetId = actionUpdateIter.next();
                boolean isNewWidget = false;
                
                String packageName = prefs.getString(PrefKeys.buildKey(
                        3, appWidgetId), null);
                
                // Widgets without a stored package are skipped.
                if (packageName == null) {
                    continue;
                }
                
                PrefsList packagesList = new PrefsList(prefs, editor, 
                        "packages", 0);
                if (!packagesList.items.contains(packageName)) {
                    // Note that the package is being watched
                    packagesList.add(packageName);
                    packagesList.save();
                    appliedChanges = true;
                }

                // Make sure this widget is in the widget list for 
                // this package
                PrefsList widgetList = new PrefsList(prefs, editor, 
                        packageName.concat("_widgets"), 2);
                if (!widgetList.items.contains(appWidgetId)) {
                    widgetList.add(appWidgetId);
                    widgetList.save();
                    appliedChanges = true;
                    // A widget newly added to its package list gets its repeating alarm set below
                    // even without reset_timer.
                    isNewWidget = true;
                }
                
                if (!statsHashMap.containsKey(packageName)) {
                    // Recalculate the stats for the given package if needed
                    SleepStatsSnapshot stats = new SleepStatsSnapshot(packageName);
                    
                    // ACTION_RECOMPUTE forces a recalculation the first time each package is seen
                    // in this intent; otherwise stats are rebuilt only when missing or from
                    // another calendar day.
                    if (isRecompute || !stats.load(prefs)) {
                        stats.recalculate(context);
                        stats.save(editor);
                        appliedChanges = true;
                    } else {
                        Calendar lastRecalcCal = Calendar.getInstance();
                        Calendar lastCalcCal = (Calendar)lastRecalcCal.clone();
                        lastCalcCal.setTimeInMillis(stats.lastCalcTime);
                        if (lastRecalcCal.get(Calendar.DAY_OF_YEAR) != 
                                lastCalcCal.get(Calendar.DAY_OF_YEAR) || 
                                lastRecalcCal.get(Calendar.YEAR) != 
                                lastCalcCal.get(Calendar.YEAR)) {
                            stats.recalculate(context);
                            stats.save(editor);
                            appliedChanges = true;
                        }
                    }

                    updatedPackageNamesSet.add(packageName);
                    statsHashMap.put(packageName, stats);
                }
                
                SleepStatsSnapshot stats = statsHashMap.get(packageName);
                // Recalculates only when the package is not yet in the updated set.
                if (isRecompute) {
                    if (!updatedPackageNamesSet.contains(packageName)) {
                        stats.recalculate(context);
                        stats.save(editor);
                        updatedPackageNamesSet.add(packageName);
                        appliedChanges = true;
                    }
                }
                
                if (appliedChanges) {
                    editor.apply();
                }

                boolean updateSuccessful = buildWidgetViews(context,
                        appWidgetId, stats, packageName, prefs, 
                        appWidgetManager);
                
                // Check and act on update success status
                boolean widgetReset = false;
                // Same two-strike rule as updateWidget: the first failure sets key 26, a second in
                // a row clears the widget's list state and alarms.
                if (!updateSuccessful) {
                    Log.w(TAG, "Got an update request for widget " + 
                            appWidgetId + " but the update failed.");
                    
                    if (prefs.getBoolean(PrefKeys.buildKey(26, appWidgetId), 
                            false)) {
                        Log.w(TAG, "Widget " + appWidgetId + " failed to update "
                                + "twice in a row so it is being marked as not "
                                + "configured.");
                        
                        clearWidgetState(context, appWidgetId, editor);
                        editor.commit();
                        widgetReset = true;
                    } else {
                        // Mark this as a failed update
                        editor.putBoolean(PrefKeys.buildKey(26, appWidgetId), 
                                true).commit();
                    }
                }
                
                // Unlike updateWidget, the alarm is re-armed only for new widgets or when
                // reset_timer is set, so a timed update does not restart its own alarm.
                if (!widgetReset && (isNewWidget || resetTimer)) {
                    // If the widget has a configured auto-update rate, then
                    // set the alarm and/or update the list of timed widgets.
                    int updateFreqMinutes = prefs.getInt(PrefKeys.buildKey(
                            6, appWidgetId), -1);
                    if (updateFreqMinutes != -1) {
                        AlarmManager am = (AlarmManager)context.getSystemService(
                                Context.ALARM_SERVICE);

                        PendingIntent timerPendingIntent = createTimedUpdateIntent(
                                context, appWidgetId);
                        // Unregister any existing alarm for this widget
                        am.cancel(timerPendingIntent);

                        // Set up a repeating timer for the widget
                        am.setRepeating(AlarmManager.ELAPSED_REALTIME,
                                SystemClock.elapsedRealtime(),
                                updateFreqMinutes * 60000L, timerPendingIntent);

                        PrefsList activeTimersList = new PrefsList(prefs, 
                                "active_timers", 2);
                        if (!activeTimersList.items.contains(appWidgetId)) {
                            // Note that the timed widget is up
                            activeTimersList.add(appWidgetId);
                            activeTimersList.save();
                        }
                    }
                }
                
                // A successful update removes the failure flag, so only consecutive failures
                // count.
                if (updateSuccessful && prefs.contains(PrefKeys.buildKey(26, appWidgetId))) {
                    // Reset the failed update flag
                    editor.remove(PrefKeys.buildKey(26, appWidgetId)).commit();
                }
            }
        }
    }
}
