/*
 * Computes a sleep balance over a time window: init sets the window and clears the sums, accept
 * adds each record's asleep time inside it, and finish turns the totals into bestValue. The three
 * calls must run in that order, since accept and finish read the window fields that init sets.
 */
package stats;

import data.SleepRecord;
import entry.Hole;
import util.ContextHolder;

import java.util.Calendar;

/**
 * The sleep credit over the last night (1) or two (2): from midnight (nights - 1) days ago to now, a minute asleep
 * earns 2 and a minute awake costs 1, capped as in WidgetUpdater.computeSleepBalance.
 */
public final class MinMaxAccumulator {

    private static final int SLEEP_BALANCE_CAP_MINUTES = 480 * 2;

    public final ContextHolder sleepMeter;

    public final int nights;

    public long windowStart;

    public long windowEnd;

    public long asleepMinutes;

    public boolean hasValue;

    public int bestValue;

    public MinMaxAccumulator(ContextHolder sleepMeter, int nights) {
        this.sleepMeter = sleepMeter;
        this.nights = nights;
    }

    public final void init() {
        final Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        this.windowEnd = now.getTimeInMillis();
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        // With nights 1 the window starts at today's midnight; with 2, at yesterday's.
        now.add(Calendar.DAY_OF_YEAR, -(nights - 1));
        this.windowStart = now.getTimeInMillis();
        this.asleepMinutes = 0;
        this.hasValue = false;
    }

    /** Counts the record's sleep inside the window, less its holes there. */
    public final void accept(SleepRecord record) {
        final long sleep = record.sleep.getTimeInMillis();
        final long wake = record.wake.getTimeInMillis();
        long asleep = overlap(sleep, wake);
        if (asleep <= 0) {
            return;
        }
        for (Hole hole : record.holes.holes) {
            // An open hole (endMinute 0) runs to wake; each hole is clipped to the window like the
            // record.
            asleep -= overlap(sleep + hole.startMinute * 60000L, hole.endMinute != 0 ? sleep + hole.endMinute * 60000L : wake);
        }
        // Whole minutes only; each record's leftover seconds are dropped.
        asleepMinutes += asleep / 60000L;
        hasValue = true;
    }

    public final void finish() {
        final long awakeMinutes = (windowEnd - windowStart) / 60000L - asleepMinutes;
        // E.g. a 600-minute window with 420 asleep leaves 180 awake: 840 - 180 = 660, under the
        // 960 cap; the value can go negative.
        bestValue = (int) Math.min(asleepMinutes * 2 - awakeMinutes, SLEEP_BALANCE_CAP_MINUTES);
    }

    private long overlap(long from, long to) {
        return Math.max(0L, Math.min(to, windowEnd) - Math.max(from, windowStart));
    }
}
