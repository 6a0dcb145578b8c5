package com.rennotec.android.widgets.evleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.RemoteViews;

import app.evleria.locale.PrefKeys;
import app.evleria.locale.PrefsList;

import util.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import standin.HomeScreen;
import standin.SleepMeter;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);
    private final HomeScreen home = new HomeScreen();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    /**
     * Raw Class array of the three widget sizes; each loop in placingAWidgetOfEachSize runs once
     * per size.
     */
    private static final Class[] SIZES = {Widget1x1.class, Widget2x1.class, Widget3x1.class};
    /**
     * Name of the preference list of widget ids, built from the paid meter's package name;
     * removingWidgets expects it to shrink as widgets go and to vanish once empty.
     */
    private static final String WIDGETS = SleepMeter.PAID + "_widgets";

    @Test
    public void placingAWidgetOfEachSize() throws Exception {
        // With no meter installed, every size shows the missing-meter text and key 2 stays false.
        for (Class<? extends AppWidgetProvider> size : SIZES) {
            final int id = home.place(size);
            assertEquals(app.getString(R.string.alarm_sleep_meter_missing), home.text(id, R.id.widget_text));
            assertFalse(prefs.getBoolean(key(2, id), false));
        }
        sevenNights(SleepMeter.install(SleepMeter.FREE, "Free Meter"));
        // Once a meter with a week of records exists, newly placed widgets pick it up without
        // being configured: key 2 turns true and key 3 holds the meter's package. Seven nights of
        // 420 minutes average 60 below 480, hence "-1:00".
        for (Class<? extends AppWidgetProvider> size : SIZES) {
            final int id = home.place(size);
            assertTrue(prefs.getBoolean(key(2, id), false));
            assertEquals(SleepMeter.FREE, prefs.getString(key(3, id), null));
            assertEquals("Free Meter", home.text(id, R.id.shortcut_app_name_label));
            assertEquals(app.getString(R.string.week_avg_label), home.text(id, R.id.shortcut_widget_one_week_credit));
            assertEquals("-1:00", home.text(id, R.id.shortcut_widget_one_week_credit_value));
        }
    }

    @Test
    public void removingWidgets() throws Exception {
        SleepMeter.install(SleepMeter.PAID, "Meter");
        final int a = home.place(Widget1x1.class), b = home.place(Widget2x1.class);
        // Both widgets go into both timer lists and a spread of their keys is set, so the deletion
        // below has something to remove from each.
        for (String list : new String[]{"active_timers", "reconfig_timers"}) {
            final PrefsList timers = new PrefsList(prefs, list, 2);
            timers.add(a);
            timers.add(b);
            timers.save();
        }
        for (int n = 5; n <= 27; n++) {
            prefs.edit().putInt(key(n, a), 0).commit();
        }
        // Deleting a clears every key 1..27 of a and drops a from each list, while b's entries
        // stay.
        broadcast(a, AppWidgetManager.ACTION_APPWIDGET_DELETED);
        for (int n = 1; n <= 27; n++) {
            assertFalse(prefs.contains(key(n, a)));
        }
        assertTrue(prefs.contains(key(1, b)));
        for (String list : new String[]{WIDGETS, "active_timers", "reconfig_timers"}) {
            assertEquals(list, List.of(b), items(list));
        }
        assertEquals(List.of(SleepMeter.PAID), items("packages"));
        // Once the last widget goes, each list, the packages one included, is removed rather than
        // left empty.
        broadcast(b, AppWidgetManager.ACTION_APPWIDGET_DELETED);
        for (String list : new String[]{"packages", WIDGETS, "active_timers", "reconfig_timers"}) {
            assertFalse(list, prefs.contains(list));
        }

        final int c = home.place(Widget3x1.class), d = home.place(Widget1x1.class);
        // DISABLED, handled by c's provider, takes c out of the widget list; ENABLED through d's
        // provider then removes the list altogether.
        broadcast(c, AppWidgetManager.ACTION_APPWIDGET_DISABLED);
        assertEquals(List.of(d), items(WIDGETS));
        broadcast(d, AppWidgetManager.ACTION_APPWIDGET_ENABLED);
        assertFalse(prefs.contains(WIDGETS));
    }

    @Test
    public void reconfigureMode() throws Exception {
        SleepMeter.install(SleepMeter.PAID, "Meter");
        final int id = home.place(Widget2x1.class);
        // Tapping the app name switches the widget into reconfigure mode and schedules an exit
        // alarm 5000 ms ahead on the elapsed-realtime clock.
        home.tap(id, R.id.shortcut_app_name_label);
        assertTrue(home.visible(id, R.id.shortcut_configure_icon));
        assertTrue(home.visible(id, R.id.shortcut_configure_label));
        assertFalse(home.visible(id, R.id.shortcut_app_name_label));
        final ScheduledAlarm exit = alarms.getScheduledAlarms().get(0);
        assertEquals(WidgetUpdater.createExitReconfigIntent(app, id), exit.operation);
        assertEquals(SystemClock.elapsedRealtime() + 5000L, exit.triggerAtTime);
        // Firing that alarm by hand restores the name label and leaves no alarm scheduled.
        alarms.fireAlarm(exit);
        HomeScreen.idle();
        assertFalse(home.visible(id, R.id.shortcut_configure_icon));
        assertFalse(home.visible(id, R.id.shortcut_configure_label));
        assertEquals("Meter", home.text(id, R.id.shortcut_app_name_label));
        assertTrue(home.visible(id, R.id.shortcut_app_name_label));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void updateAndRecomputeShowTheSleepMetersFigures() throws Exception {
        final SleepMeter meter = SleepMeter.install(SleepMeter.PAID, "Meter");
        final int id = home.place(Widget3x1.class);
        // Without records both figures are "?"; setting key 14 to 1 switches to the credit
        // figures, which are still "?".
        assertFigures(home, id, "?", "?");
        prefs.edit().putInt(key(14, id), 1).commit();
        send(WidgetUpdater.ACTION_UPDATE, id, false);
        assertFigures(home, id, "?", "?");

        final Calendar now = sevenNights(meter), midnight = (Calendar) now.clone();
        prefs.edit().putInt(key(14, id), 0).commit();
        send(WidgetUpdater.ACTION_UPDATE, id, false);
        assertFigures(home, id, "-1:00", "-1:00");
        // a nap of 3 h woken two days ago: in both averages, outside the credits' two nights
        meter.addRecord(now.getTimeInMillis() - 51 * 3600000L, now.getTimeInMillis() - 48 * 3600000L, 1, null);
        // Worked example: the 3-day average becomes (3 × 420 + 180) / 3 = 480, shown as +0:00. The
        // week's becomes (7 × 420 + 180) / 7 = 445 after integer division, which is 35 below 480,
        // shown as -0:35.
        send(WidgetUpdater.ACTION_RECOMPUTE, id, false);
        assertFigures(home, id, "+0:00", "-0:35");

        // today is the count of minutes since this midnight. The night woken now lies after
        // midnight only for min(420, today) of its minutes, so the first credit is 2 × asleep −
        // (today − asleep) = 3 × asleep − today. At 05:00 that is 3 × 300 − 300 = +10:00.
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        final int today = minutes(midnight, now);
        // The second figure counts from yesterday's midnight. The night woken now is wholly inside
        // that span, giving 420, and the night woken yesterday at this minute gives the same
        // min(420, today).
        midnight.add(Calendar.DAY_OF_YEAR, -1);
        prefs.edit().putInt(key(14, id), 1).commit();
        send(WidgetUpdater.ACTION_UPDATE, id, false);
        // a minute asleep earns 2, one awake costs 1: the nights of 7 h woken now and a day ago
        assertFigures(home, id, signed(3 * Math.min(420, today) - today),
                signed(3 * (420 + Math.min(420, today)) - minutes(midnight, now)));
    }

    @Test
    public void timedUpdateAndClearingAWidgetThatFailsTwice() throws Exception {
        SleepMeter.install(SleepMeter.PAID, "Meter");
        final int id = home.place(Widget1x1.class);
        prefs.edit().putInt(key(6, id), 30).commit();
        // RECOMPUTE with the reset flag schedules a repeating alarm whose interval is key 6's 30
        // minutes, and lists the widget in active_timers.
        send(WidgetUpdater.ACTION_RECOMPUTE, id, true);
        final ScheduledAlarm timer = alarms.getScheduledAlarms().get(0);
        assertEquals(WidgetUpdater.createTimedUpdateIntent(app, id), timer.operation);
        assertEquals(30 * 60000L, timer.interval);
        assertEquals(List.of(id), items("active_timers"));

        // With the meter uninstalled, a first failed update only sets key 26 and keeps the widget
        // listed; the second clears the lists and cancels its alarm.
        shadowOf(app.getPackageManager()).removePackage(SleepMeter.PAID);
        send(WidgetUpdater.ACTION_UPDATE, id, false);
        assertTrue(prefs.getBoolean(key(26, id), false));
        assertEquals(List.of(id), items(WIDGETS));
        send(WidgetUpdater.ACTION_UPDATE, id, false);
        for (String list : new String[]{"packages", WIDGETS, "active_timers"}) {
            assertFalse(list, prefs.contains(list));
        }
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void bootOrPackageReplacedUpdatesEachConfiguredWidget() throws Exception {
        final SleepMeter meter = SleepMeter.install(SleepMeter.PAID, "Meter");
        final int a = home.place(Widget1x1.class), b = home.place(Widget3x1.class);
        sevenNights(meter);
        // TIME_CHANGED handed to UpdateAllWidgets leaves the figures at "?", unlike the boot and
        // package-replaced broadcasts below.
        new UpdateAllWidgets().onReceive(app, new Intent(Intent.ACTION_TIME_CHANGED));
        assertFigures(home, a, "?", "?");
        for (String action : new String[]{Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED}) {
            for (int id : new int[]{a, b}) {
                // Each round first puts the loading layout on both widgets, so the figures checked
                // afterwards must come from this broadcast and not from the round before.
                AppWidgetManager.getInstance(app).updateAppWidget(id, new RemoteViews(app.getPackageName(), R.layout.widget_loading));
            }
            app.sendBroadcast(new Intent(action));
            HomeScreen.idle();
            assertFigures(home, a, "-1:00", "-1:00");
            assertFigures(home, b, "-1:00", "-1:00");
        }
    }

    private String key(int n, int id) {
        return PrefKeys.buildKey(n, id);
    }

    /**
     * The packages list is read with 0 as PrefsList's third argument and every other list with 2,
     * the value removingWidgets builds the timer lists with.
     */
    private ArrayList items(String list) {
        return new PrefsList(prefs, list, list.equals("packages") ? 0 : 2).items;
    }

    /**
     * Hands the intent straight to the provider the shadow manager holds for id, skipping
     * broadcast delivery; the id goes in both as the single extra and as a one-element array.
     */
    private void broadcast(int id, String action) {
        shadowOf(AppWidgetManager.getInstance(app)).getAppWidgetProviderFor(id).onReceive(app,
                new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));
        HomeScreen.idle();
    }

    /**
     * Explicit broadcast to WidgetUpdater; only timedUpdateAndClearingAWidgetThatFailsTwice passes
     * true for evleria.reset_timer.
     */
    private void send(String action, int id, boolean resetTimer) {
        app.sendBroadcast(new Intent(app, WidgetUpdater.class).setAction(action)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra("evleria.reset_timer", resetTimer));
        HomeScreen.idle();
    }

    /** The two figures a widget shows: the 3-day (or today's) one and the week (or two days') one. */
    static void assertFigures(HomeScreen home, int id, String first, String second) {
        assertEquals(first, home.text(id, R.id.shortcut_widget_four_day_credit_value));
        assertEquals(second, home.text(id, R.id.shortcut_widget_one_week_credit_value));
    }

    /** Seven nights of 7 h, one woken on each of the last seven days at this minute; returns this minute. */
    private static Calendar sevenNights(SleepMeter meter) throws InterruptedException {
        Calendar now = Calendar.getInstance();
        while (now.get(Calendar.SECOND) > 50 || now.get(Calendar.HOUR_OF_DAY) == 0 && now.get(Calendar.MINUTE) == 0) {
            Thread.sleep(500); // the widget's figures are for the minute this one computes; at 00:00 today has none
            now = Calendar.getInstance();
        }
        // Zeroed seconds make every record minute-aligned, so the figures can be worked in whole
        // minutes.
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        // daysAgo 0 is a night ending this minute, so the newest record ends now and the oldest
        // ends six days back.
        for (int daysAgo = 0; daysAgo < 7; daysAgo++) {
            final Calendar wake = (Calendar) now.clone();
            wake.add(Calendar.DAY_OF_YEAR, -daysAgo);
            meter.addRecord(wake.getTimeInMillis() - 7 * 3600000L, wake.getTimeInMillis(), 0, null);
        }
        return now;
    }

    private static int minutes(Calendar from, Calendar to) {
        // Division truncates toward zero to whole minutes.
        return (int) ((to.getTimeInMillis() - from.getTimeInMillis()) / 60000L);
    }

    static String signed(int minutes) {
        // The sign is always shown, hours are unpadded and minutes have two digits: -35 gives
        // "-0:35", 0 gives "+0:00" and 125 gives "+2:05".
        return String.format("%s%d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }
}
