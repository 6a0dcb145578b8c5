package stats;

import android.content.SharedPreferences;

import data.SleepRecord;
import util.AppUtils;
import util.ContextHolder;

import java.util.Calendar;

/**
 * The average sleep per day over the last three (kind 1) or seven (kind 2) days, against the sleep meter's target.
 */
public final class StatsAccumulator {

    /**
     * The sleep meter's pair: its second item is read as the meter's SharedPreferences.
     */
    public final ContextHolder sleepMeter;

    public final int kind;

    /**
     * 3 for kind 1 and 7 for any other kind; set by init().
     */
    public int days;

    /**
     * At most days. It is the divisor in finish(), so begin() must run before finish().
     */
    public int coveredDays;

    public int targetMinutes;

    public int sleepMinutes;

    public boolean accepted;

    /**
     * Integer.MIN_VALUE until finish() sees an accepted record.
     */
    public int average;

    public StatsAccumulator(ContextHolder sleepMeter, int kind) {
        this.sleepMeter = sleepMeter;
        this.kind = kind;
    }

    /**
     * Must run before begin() and accept(). It resets the sums, so one accumulator can be reused.
     * The target is 480 minutes when the meter stores none.
     */
    public final void init() {
        this.days = kind == 1 ? 3 : 7;
        this.targetMinutes = ((SharedPreferences) sleepMeter.second).getInt("RecordTargetSleepMinutes", 480);
        this.sleepMinutes = 0;
        this.accepted = false;
        this.average = Integer.MIN_VALUE;
    }

    /** Takes the first record's sleep time and now: a shorter history is averaged over the days it covers. */
    public final void begin(ContextHolder range) {
        // The day count includes today. For example, a first record five calendar days ago gives
        // 6, so a 7-day average is taken over 6 days.
        this.coveredDays = Math.min(days, AppUtils.daysBetween((Calendar) range.first, (Calendar) range.second) + 1);
    }

    public final void accept(SleepRecord record) {
        // Only records that woke 0..days-1 days ago are counted. Offset 0 is today.
        if (record.sleepOffset >= 0 && record.sleepOffset < days) {
            // Minutes in bed, truncated to whole minutes, less the minutes awake.
            sleepMinutes += (int) ((record.wake.getTimeInMillis() - record.sleep.getTimeInMillis()) / 60000L) - record.awakeMinutes;
            accepted = true;
        }
    }

    public final void finish() {
        if (accepted) {
            // Integer division truncates toward zero. For example, 1260 minutes over 3 days
            // against 480 gives 420 - 480 = -60.
            average = sleepMinutes / coveredDays - targetMinutes;
        }
    }

    /** The average less the target in minutes, or Integer.MIN_VALUE when no record was accepted. */
    public final int result() {
        return average;
    }
}
