package com.rennotec.android.widgets.evleria;

import static com.rennotec.android.widgets.evleria.WidgetsTest.assertFigures;
import static com.rennotec.android.widgets.evleria.WidgetsTest.signed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.widget.ImageView;

import app.evleria.locale.PrefKeys;
import app.evleria.locale.PrefsList;
import app.evleria.locale.SleepRule;

import util.AppUtils;

import java.util.Calendar;

import model.HoleList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeScreen;
import standin.SleepMeter;

/** Jobs 3 and 4: a 2x1's start / end buttons and its hole button. */
@RunWith(RobolectricTestRunner.class)
public class SleepPeriodTest {
    private static final long MIN = 60000L;
    private static final String REQUEST_QUERY = "com.twofortyfouram.locale.intent.action.REQUEST_QUERY";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);
    private final AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    private final HomeScreen home = new HomeScreen();
    private SleepMeter meter;
    private int id;

    @Before
    public void placeConfigured2x1() throws Exception {
        meter = SleepMeter.install(SleepMeter.PAID, "Evleria Sleep Meter");
        id = home.place(Widget2x1.class);
        home.configure(Widget2x1.class, id).get().findViewById(R.id.save_button).performClick();
        HomeScreen.idle();
    }

    @Test
    public void startThenEndPostsThePeriodToTheSleepMeter() throws Exception {
        // a widget placed while only the other meter is there, and a record of that meter's that it isn't told of
        final SleepMeter free = SleepMeter.install(SleepMeter.FREE, "Free Meter");
        // With the paid meter removed for a moment, the 1x1 is placed while only the free meter is
        // installed, so it keeps that meter's figures.
        final PackageInfo paid = app.getPackageManager().getPackageInfo(SleepMeter.PAID, 0);
        shadowOf(app.getPackageManager()).removePackage(SleepMeter.PAID);
        final int other = home.place(Widget1x1.class);
        shadowOf(app.getPackageManager()).installPackage(paid);
        free.addRecord(minute() - 9 * 60 * MIN, minute() - 60 * MIN, 0, null);
        final Calendar noon = Calendar.getInstance();
        noon.set(Calendar.HOUR_OF_DAY, 12);
        // The record woke at noon five days ago: outside the 3-day window, inside the 7-day one.
        noon.add(Calendar.DAY_OF_YEAR, -5);
        meter.addRecord(noon.getTimeInMillis() - 8 * 60 * MIN, noon.getTimeInMillis(), 0, null); // in the week only
        meter.preferences().edit().putInt("RecordTypicalFallAsleepMinutes", 20).commit();
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationPolicyAccessGranted(true);
        // Key 8: bedtime is 15 minutes from now. Key 9: wake is 10 minutes before the tap. Key 27:
        // silent mode. Key 7 off: no activity is launched on wake.
        prefs.edit().putInt(key(8), 15).putInt(key(9), 10).putBoolean(key(27), true).putBoolean(key(7), false)
                .putInt("locale_widget_id", id).commit();
        long now = minute();
        tap(R.id.shortcut_widget_start_sleep_button_small);
        // No record in 3 days gives "?". For the week, 480 minutes over 6 covered days is 80, and
        // 80 - 480 = -400, shown as -6:40.
        assertFigures(home, id, "?", "-6:40"); // 8 h over the 6 days since that night began
        near(now + 15 * MIN, prefs.getLong(key(23), 0));
        // The sleep time is bedtime plus the meter's 20 fall-asleep minutes.
        assertEquals(prefs.getLong(key(23), 0) + 20 * MIN, prefs.getLong(key(10), 0));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());

        final long sleep = sleptHoursAgo(3);
        // A nap window around the sleep time makes the record a nap, with type 1.
        window(sleep, 2); // a nap window around the sleep time, not around now
        shadowOf(app).clearBroadcastIntents();
        now = minute();
        tap(R.id.shortcut_widget_end_sleep_button_small);
        final long[] record = newestRecord(2);
        assertEquals(sleep, record[0]);
        near(now - 10 * MIN, record[1]);
        assertEquals(1, record[2]); // nap
        assertFalse(prefs.contains(key(10)) || prefs.contains(key(23)));
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        assertTrue(sent(REQUEST_QUERY));

        // the meter's RECOMPUTE: this widget's figures count the new record, the other meter's widget keeps its own
        assertEquals(record[1], prefs.getLong(PrefKeys.buildStatsKey(3, SleepMeter.PAID), 0));
        final int slept = (int) ((record[1] - sleep) / MIN);
        // The new record counts in both averages. The older 480-minute one counts only in the
        // week's 6 days.
        assertFigures(home, id, signed(slept / 3 - 480), signed((480 + slept) / 6 - 480));
        // The free meter's widget ignores the paid meter's records.
        assertFigures(home, other, "?", "?");
    }

    @Test
    public void startOffsetsAndRingerRules() throws Exception {
        meter.preferences().edit().putInt("RecordTypicalFallAsleepMinutes", 20).commit();
        // key 22: the offset is the fall-asleep time and bedtime is now; the meter's own time is not added
        prefs.edit().putInt(key(8), 15).putBoolean(key(22), true).putBoolean(key(27), true).commit();
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        final long now = minute();
        tap(R.id.shortcut_widget_start_sleep_button_small);
        near(now, prefs.getLong(key(23), 0));
        assertEquals(prefs.getLong(key(23), 0) + 15 * MIN, prefs.getLong(key(10), 0));
        // silent mode asked for but no notification-policy access: the ringer is left alone both ways
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
        sleptHoursAgo(3);
        tap(R.id.shortcut_widget_end_sleep_button_small);
        assertEquals(AudioManager.RINGER_MODE_VIBRATE, audio.getRingerMode());
    }

    @Test
    public void endRules() {
        // "launch on wake" (left on by Save) starts the meter's MAIN with the night-sleep type of the start's window
        tap(R.id.shortcut_widget_start_sleep_button_small);
        long sleep = sleptHoursAgo(3);
        window(sleep, 1);
        shadowOf(app).clearBroadcastIntents();
        tap(R.id.shortcut_widget_end_sleep_button_small);
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(SleepMeter.PAID + ".action.MAIN", main.getAction());
        // A night-sleep window (type 1) around the sleep time sends "night_sleep".
        assertEquals("night_sleep", main.getStringExtra("evleria.period_type"));
        assertEquals(sleep, main.getLongExtra("evleria.asleep_time", 0));
        assertFalse(sent(REQUEST_QUERY)); // not the Locale widget

        // with holes no period type is sent
        tap(R.id.shortcut_widget_start_sleep_button_small);
        sleptHoursAgo(3);
        prefs.edit().putString(key(11), "[[30,60]]").commit();
        tap(R.id.shortcut_widget_end_sleep_button_small);
        main = shadowOf(app).getNextStartedActivity();
        assertEquals("[[30,60]]", main.getStringExtra("evleria.holes"));
        assertFalse(main.hasExtra("evleria.period_type"));

        // a period of four minutes is not posted, but it ends
        tap(R.id.shortcut_widget_start_sleep_button_small);
        // A four-minute period ends without being posted and launches nothing.
        prefs.edit().putLong(key(10), minute() - 4 * MIN).commit();
        tap(R.id.shortcut_widget_end_sleep_button_small);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.contains(key(10)));
    }

    @Test
    public void holeOpensAndClosesWithItsOffsetsAndAnOpenOneEndsTheSleep() {
        // Key 12: a hole starts 5 minutes before the tap. Key 13: it closes 7 minutes after.
        prefs.edit().putInt(key(12), 5).putInt(key(13), 7).putBoolean(key(7), false).commit();
        tap(R.id.shortcut_widget_start_sleep_button_small);
        assertTrue(home.visible(id, R.id.shortcut_widget_enter_hole_label));
        final long sleep = sleptHoursAgo(3);
        long now = minute();
        tap(R.id.shortcut_widget_enter_hole_button);
        assertEquals(R.drawable.shortcut_widget_exit_hole_small, holeImage());
        final int start = holes().get(0).startMinute;
        near(now - 5 * MIN, sleep + start * MIN);
        assertEquals(0, holes().get(0).endMinute);

        now = minute();
        tap(R.id.shortcut_widget_enter_hole_button);
        near(now + 7 * MIN, sleep + holes().get(0).endMinute * MIN);
        assertEquals(R.drawable.shortcut_widget_enter_hole_small, holeImage());

        tap(R.id.shortcut_widget_enter_hole_button);
        final int second = holes().get(1).startMinute;
        // Ending while the second hole is open sets the wake time to that hole's start, and the
        // record keeps both holes.
        tap(R.id.shortcut_widget_end_sleep_button_small);
        final long[] record = newestRecord(1);
        assertEquals(sleep + second * MIN, record[1]);
        assertEquals(2, record[3]);
        assertFalse(home.visible(id, R.id.shortcut_widget_enter_hole_label));
    }

    @Test
    public void holesThatWouldNotFollowTheirStartAreDropped() {
        // right after the start the sleep time (plus the meter's fall-asleep time) is still ahead: no hole
        tap(R.id.shortcut_widget_start_sleep_button_small);
        // Right after the start, the sleep time is still ahead, so a hole would come before it and
        // none is stored.
        tap(R.id.shortcut_widget_enter_hole_button);
        assertNull(prefs.getString(key(11), null));
        // an open hole that would close at or before its start is dropped
        final long sleep = sleptHoursAgo(3);
        // The open hole starts a minute after now. Closing it now would end at or before its
        // start, so only the closed hole is kept.
        prefs.edit().putString(key(11), "[[10,20],[" + ((minute() - sleep) / MIN + 1) + ",0]]").commit();
        tap(R.id.shortcut_widget_enter_hole_button);
        assertEquals("[[10,20]]", prefs.getString(key(11), null));
    }

    private String key(int n) {
        return PrefKeys.buildKey(n, id);
    }

    private void tap(int viewId) {
        home.tap(id, viewId);
    }

    private static long minute() {
        // Times are truncated to whole minutes, as the stored minute values are.
        return System.currentTimeMillis() / MIN * MIN;
    }

    /** Within the minute after the expected time, as the clock may tick on during a step. */
    private static void near(long expected, long actual) {
        assertTrue(expected + " vs " + actual, actual >= expected && actual <= expected + MIN);
    }

    /** Sets the running period's bedtime and sleep time back, as time passing would; returns the sleep time. */
    private long sleptHoursAgo(int hours) {
        // Both bedtime (key 23) and the sleep time (key 10) move back, so their gap stays the
        // same.
        final long sleep = prefs.getLong(key(10), 0) - hours * 60 * MIN;
        prefs.edit().putLong(key(10), sleep).putLong(key(23), prefs.getLong(key(23), 0) - hours * 60 * MIN).commit();
        return sleep;
    }

    /** A time window of the given type from half an hour before to half an hour after the time's minute of day. */
    private void window(long at, int type) {
        final Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(at);
        final int minute = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE);
        final PrefsList windows = new PrefsList(prefs, key(21), 1);
        windows.add(new SleepRule((minute + 1410) % 1440, (minute + 30) % 1440, type));
        windows.save();
    }

    /** The newest of the meter's records, of which it has the given number: sleep and wake in ms, type, holes. */
    private long[] newestRecord(int count) {
        // The meter stores seconds, so the times are scaled to milliseconds here.
        try (Cursor records = meter.allRecords()) {
            assertEquals(count, records.getCount());
            records.moveToLast();
            return new long[]{records.getLong(1) * 1000, records.getLong(2) * 1000, records.getInt(3),
                    new HoleList(records.getString(4)).holes.size()};
        }
    }

    private HoleList holes() {
        return new HoleList(prefs.getString(key(11), null));
    }

    private int holeImage() {
        return shadowOf(((ImageView) home.view(id).findViewById(R.id.shortcut_widget_enter_hole_button))
                .getDrawable()).getCreatedFromResId();
    }

    private boolean sent(String action) {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }
}
