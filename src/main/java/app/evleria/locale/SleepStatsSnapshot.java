/*
 * Holds cached sleep statistics for one source package. load reads them through buildStatsKey,
 * save writes or removes them, and recalculate rebuilds them from that package's sleep records.
 * The configured flag links the three: load sets it only when all six values are present,
 * recalculate sets it on success, and save writes values only while it is true.
 */
package app.evleria.locale;

import model.HoleList;
import util.AppUtils;
import util.ContextHolder;
import util.EnumUtil;
import data.SleepContract;
import data.SleepRecord;
import stats.MinMaxAccumulator;
import stats.StatsAccumulator;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;

import java.util.Calendar;

public final class SleepStatsSnapshot {
  public final String packageName;
  public int threeDayStat;
  public int weekStat;
  public int credit1;
  public int credit2;
  public long wakeStat;
  public long lastCalcTime;
  public boolean configured;

  public SleepStatsSnapshot(String packageName) {
    this.packageName = packageName;
  }

  public final boolean load(SharedPreferences prefs) {
    // Each getter uses a sentinel default, Integer.MAX_VALUE or Long.MIN_VALUE, so that a missing
    // key can be told apart from a real value.
    this.threeDayStat = prefs.getInt(PrefKeys.buildStatsKey(1, packageName), Integer.MAX_VALUE);
    this.weekStat = prefs.getInt(PrefKeys.buildStatsKey(2, packageName), Integer.MAX_VALUE);
    this.credit1 = prefs.getInt(PrefKeys.buildStatsKey(4, packageName), Integer.MAX_VALUE);
    this.credit2 = prefs.getInt(PrefKeys.buildStatsKey(5, packageName), Integer.MAX_VALUE);
    this.wakeStat = prefs.getLong(PrefKeys.buildStatsKey(3, packageName), Long.MIN_VALUE);
    this.lastCalcTime = prefs.getLong(PrefKeys.buildStatsKey(6, packageName), Long.MIN_VALUE);
    // A single missing or sentinel-valued key makes the whole snapshot unconfigured, though the
    // fields keep what was read.
    this.configured = this.threeDayStat != Integer.MAX_VALUE && this.weekStat != Integer.MAX_VALUE && this.credit1 != Integer.MAX_VALUE && this.credit2 != Integer.MAX_VALUE
        && this.wakeStat != Long.MIN_VALUE && this.lastCalcTime != Long.MIN_VALUE;
    return this.configured;
  }

  public final void save(SharedPreferences.Editor editor) {
    // While unconfigured, all six keys are removed, so the next load also reports unconfigured.
    // Nothing is applied here; the caller commits the editor.
    if (configured) {
      editor.putInt(PrefKeys.buildStatsKey(1, packageName), this.threeDayStat);
      editor.putInt(PrefKeys.buildStatsKey(2, packageName), this.weekStat);
      editor.putInt(PrefKeys.buildStatsKey(4, packageName), this.credit1);
      editor.putInt(PrefKeys.buildStatsKey(5, packageName), this.credit2);
      editor.putLong(PrefKeys.buildStatsKey(3, packageName), this.wakeStat);
      editor.putLong(PrefKeys.buildStatsKey(6, packageName), this.lastCalcTime);
    } else {
      editor.remove(PrefKeys.buildStatsKey(1, packageName));
      editor.remove(PrefKeys.buildStatsKey(2, packageName));
      editor.remove(PrefKeys.buildStatsKey(4, packageName));
      editor.remove(PrefKeys.buildStatsKey(5, packageName));
      editor.remove(PrefKeys.buildStatsKey(3, packageName));
      editor.remove(PrefKeys.buildStatsKey(6, packageName));
    }

  }

  public final void recalculate(Context context) {
    try {
      // Opens a context for the source package. If that package is not installed, this throws
      // NameNotFoundException, which is caught at the end and marks the snapshot unconfigured.
      Context ctx = context.createPackageContext(this.packageName, 0);
      ContextHolder sleepMeter = new ContextHolder();
      sleepMeter.second = AppUtils.getPreferences(ctx);
      sleepMeter.first = ctx;
      StatsAccumulator ctxThreeDay = new StatsAccumulator(sleepMeter, 1);
      StatsAccumulator ctxWeek = new StatsAccumulator(sleepMeter, 2);
      MinMaxAccumulator ctxCredit1 = new MinMaxAccumulator(sleepMeter, 1);
      MinMaxAccumulator ctxCredit2 = new MinMaxAccumulator(sleepMeter, 2);
      ctxThreeDay.init();
      ctxWeek.init();
      ctxCredit1.init();
      ctxCredit2.init();
      // reset the last wake time
      this.wakeStat = 0L;
      // now query the database to get all the records
      Cursor cursor = ctx.getContentResolver().query(SleepContract.recordsUri(ctx), new String[]{"_id", "sleep", "wake", "type", "holes"}, SleepContract.selection(), null, "datetime(sleep, 'unixepoch') ASC");
      // Rows come back in ascending sleep time, so the first row holds the earliest sleep and the
      // last row the latest. A null cursor clears configured and leaves the stored stat fields as
      // they were.
      if (cursor == null) {
        // if query fails then abort
        this.configured = false;
      } else {
        // if we were successful in reading then go to first
        if (cursor.moveToFirst()) {
          // get all the column indexes
          int colId = cursor.getColumnIndex("_id");
          int colSleep = cursor.getColumnIndex("sleep");
          int colWake = cursor.getColumnIndex("wake");
          int colType = cursor.getColumnIndex("type");
          int colHoles = cursor.getColumnIndex("holes");
          // range from the first record's sleep time to now
          ContextHolder timeRange = new ContextHolder();

          // Stored times are seconds, multiplied by 1000 for Calendar, e.g. 3600 becomes 3600000
          // ms. The range runs from the first record's sleep to the current time cut down to the
          // whole minute, which also becomes lastCalcTime.
          timeRange.first = Calendar.getInstance();
          ((Calendar) timeRange.first).setTimeInMillis(cursor.getLong(colSleep) * 1000);
          timeRange.second = Calendar.getInstance();
          ((Calendar) timeRange.second).set(Calendar.MILLISECOND, 0);
          ((Calendar) timeRange.second).set(Calendar.SECOND, 0);
          // note when the last scan was
          this.lastCalcTime = ((Calendar) timeRange.second).getTimeInMillis();
          ctxThreeDay.begin(timeRange);
          ctxWeek.begin(timeRange);

          // One SleepRecord and its Calendars are reused for every row, with each field
          // overwritten before the four accept calls.
          SleepRecord record = new SleepRecord();
          record.sleep = Calendar.getInstance();
          record.wake = Calendar.getInstance();
          record.holes = new HoleList(1);
          do {
            record.id = cursor.getInt(colId);
            record.sleep.setTimeInMillis(cursor.getLong(colSleep) * 1000);
            record.wake.setTimeInMillis(cursor.getLong(colWake) * 1000);
            record.holes.parse(cursor.getString(colHoles));
            // The stored type is an index into EnumUtil.values(2). The derived offset and awake
            // minutes are computed from the sleep, wake and holes that were just set.
            record.type = EnumUtil.values(2)[cursor.getInt(colType)];
            record.sleepOffset = AppUtils.daysAgo(record);
            record.awakeMinutes = AppUtils.holeMinutes(record.sleep, record.wake, record.holes);

            // now handle the processing of the entry across all the stats objects
            ctxThreeDay.accept(record);
            ctxWeek.accept(record);
            ctxCredit1.accept(record);
            ctxCredit2.accept(record);
          } while (cursor.moveToNext());
          // find the last record again
          cursor.moveToLast();
          // wakeStat becomes the last row's wake time in milliseconds. With no rows it stays 0
          // from the reset above, and lastCalcTime keeps its earlier value.
          this.wakeStat = cursor.getLong(colWake) * 1000;
        }

        // no longer need the cursor
        cursor.close();

        // now go through all the stat arrays and figure out what should be registered for each stat
        ctxThreeDay.finish();
        ctxWeek.finish();
        ctxCredit1.finish();
        ctxCredit2.finish();

        // assume everything finished correctly
        this.threeDayStat = ctxThreeDay.result();
        this.weekStat = ctxWeek.result();
        // A credit accumulator that never received a value stores Integer.MIN_VALUE, not the
        // MAX_VALUE sentinel that load checks, so the snapshot still counts as configured.
        this.credit1 = ctxCredit1.hasValue ? ctxCredit1.bestValue : Integer.MIN_VALUE;
        this.credit2 = ctxCredit2.hasValue ? ctxCredit2.bestValue : Integer.MIN_VALUE;
        // Set whenever the cursor was non-null, including when it held no rows.
        this.configured = true;
      }
    } catch (PackageManager.NameNotFoundException e) {
      this.configured = false;
    }
  }
}
