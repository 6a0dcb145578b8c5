/*
 * Checks sleep balance, averages and credit against hand-computed minute counts under Robolectric.
 * Balance cases write a sleep start and hole list into shared preferences, set the snapshot's last
 * calculation time, then call WidgetUpdater.computeSleepBalance. Average cases install sleep
 * meters holding records and recalculate a snapshot. Credit cases feed records to a
 * MinMaxAccumulator between init and finish. Every time is a whole minute offset from now or from
 * a local midnight.
 */
package stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import app.evleria.locale.PrefKeys;
import app.evleria.locale.SleepStatsSnapshot;

import com.rennotec.android.widgets.evleria.WidgetUpdater;

import data.SleepRecord;
import model.HoleList;
import util.AppUtils;
import util.ContextHolder;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SleepMeter;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    /**
     * One minute in milliseconds; now is floored to it so that every expected count is a whole
     * number of minutes.
     */
    private static final long M = 60000L;
    private final SharedPreferences prefs = AppUtils.getPreferences(RuntimeEnvironment.getApplication());
    private final SleepStatsSnapshot stats = new SleepStatsSnapshot(SleepMeter.PAID);

    @Test
    public void sleepBalanceCarriesOnFromTheLastCalculation() throws Exception {
        // Leaving at least ten seconds before the minute rolls over keeps now equal to the minute
        // the balance code reads.
        while (Calendar.getInstance().get(Calendar.SECOND) > 50) {
            Thread.sleep(500); // the balance is for the minute computed here
        }
        final long now = System.currentTimeMillis() / M * M;
        // A typical value of Integer.MIN_VALUE comes back unchanged, even with sleep running.
        assertEquals(Integer.MIN_VALUE, balance(Integer.MIN_VALUE, now - 60 * M, now - 90 * M, null));
        // no sleep running: less a minute for each since the last calculation
        assertEquals(70, balance(100, 0L, now - 30 * M, null));
        // asleep since after the last calculation: the minutes awake before cost 1, those asleep earn 2
        assertEquals(100 - 60 + 2 * 60, balance(100, now - 60 * M, now - 120 * M, null));
        assertEquals(960, balance(950, now - 60 * M, now - 60 * M, null));
        // asleep since before the last calculation: counted from the start of the day
        final int today = (int) ((now - midnight(0)) / M);
        // For example at 08:00 today is 480, so the expected balance is -5000 + 1440 = -3560.
        assertEquals(-5000 + 3 * today, balance(-5000, midnight(0) - 60 * M, now, null));
        // a closed hole costs its minutes; an open one those up to now
        assertEquals(2 * 30 - 20 + 2 * 70, balance(0, now - 120 * M, now - 120 * M, "[[30,50]]"));
        // An end of 0 leaves the hole open: 30 asleep then 90 awake up to now give 60 - 90 = -30.
        assertEquals(2 * 30 - 90, balance(0, now - 120 * M, now - 120 * M, "[[30,0]]"));
    }

    @Test
    public void averagesOverTheirWindowsAgainstTheTarget() throws Exception {
        final SleepMeter meter = SleepMeter.install(SleepMeter.PAID, "Meter");
        // The target goes into the meter's own default preferences, where the snapshot is expected
        // to read it.
        meter.preferences().edit().putInt("RecordTargetSleepMinutes", 420).commit();
        // 01:00 to 08:00 is 420 minutes, less the 30-minute hole, leaving 390.
        meter.addRecord(midnight(0) + 60 * M, midnight(0) + 480 * M, 0, "[[60,90]]");
        meter.addRecord(midnight(3) + 60 * M, midnight(3) + 480 * M, 0, "[[400,0]]");
        stats.recalculate(RuntimeEnvironment.getApplication());
        // 390 minutes today over three days; the one woken three days ago only in the week, over the four days covered
        assertEquals(390 / 3 - 420, stats.threeDayStat);
        // Integer division: 790 / 4 = 197, so the expected value is -223.
        assertEquals((390 + 400) / 4 - 420, stats.weekStat);

        // No target is written for this meter; the expected week value subtracts 480 instead.
        final SleepMeter old = SleepMeter.install(SleepMeter.FREE, "Old");
        old.addRecord(midnight(5) + 60 * M, midnight(5) + 480 * M, 0, null);
        final SleepStatsSnapshot oldStats = new SleepStatsSnapshot(SleepMeter.FREE);
        oldStats.recalculate(RuntimeEnvironment.getApplication());
        assertEquals(Integer.MIN_VALUE, oldStats.threeDayStat);
        assertEquals(420 / 6 - 480, oldStats.weekStat);
        assertEquals(Integer.MIN_VALUE, oldStats.credit1);
        assertEquals(Integer.MIN_VALUE, oldStats.credit2);
    }

    @Test
    public void creditCountsTheSleepInsideItsWindow() {
        final MinMaxAccumulator credit = new MinMaxAccumulator(new ContextHolder(), 2);
        credit.init();
        final long start = credit.windowStart, end = credit.windowEnd;
        assertEquals(midnight(1), start);
        // A record ending exactly at the window start puts nothing in the window, so finish leaves
        // no value.
        credit.accept(record(start - 120 * M, start, null));
        credit.finish();
        assertFalse(credit.hasValue);
        // 120 minutes inside less the 90 of an open hole there; 600 up to now less a hole's 120
        credit.accept(record(start - 60 * M, start + 120 * M, "[[10,20],[90,0]]"));
        credit.accept(record(end - 600 * M, end + 60 * M, "[[300,420]]"));
        credit.finish();
        assertTrue(credit.hasValue);
        // 510 = (120 - 90) + (600 - 120); each window minute asleep adds 2 and each other window
        // minute takes 1.
        assertEquals(2 * 510 - ((end - start) / M - 510), credit.bestValue);

        final MinMaxAccumulator full = new MinMaxAccumulator(new ContextHolder(), 2);
        full.init();
        full.accept(record(full.windowStart - 60 * M, full.windowEnd, null));
        full.finish();
        assertEquals(960, full.bestValue);
    }

    private int balance(int typical, long sleepStart, long lastCalc, String holes) {
        // The third argument passed below, 1, matches the second part of both keys.
        prefs.edit().putLong(PrefKeys.buildKey(10, 1), sleepStart).putString(PrefKeys.buildKey(11, 1), holes).commit();
        stats.lastCalcTime = lastCalc;
        return WidgetUpdater.computeSleepBalance(typical, 0, 1, stats, prefs);
    }

    private static SleepRecord record(long sleep, long wake, String holes) {
        final SleepRecord record = new SleepRecord();
        record.sleep = Calendar.getInstance();
        record.sleep.setTimeInMillis(sleep);
        record.wake = Calendar.getInstance();
        record.wake.setTimeInMillis(wake);
        // Holes use the same stored form as the meter's records; null means none.
        record.holes = new HoleList(holes);
        return record;
    }

    /** Midnight that many days ago. */
    private static long midnight(int daysAgo) {
        final Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        // Days are subtracted after zeroing the time, so the result stays a local midnight.
        day.add(Calendar.DAY_OF_YEAR, -daysAgo);
        return day.getTimeInMillis();
    }
}
