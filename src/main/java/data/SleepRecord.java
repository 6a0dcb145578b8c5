package data;

import model.HoleList;

import java.util.Calendar;

/**
 * One sleep period of the sleep meter.
 */
public final class SleepRecord {

    public int id;

    public Calendar sleep;

    public Calendar wake;

    public HoleList holes;

    /** 1 night sleep, 2 nap. */
    public int type;

    /** How many calendar days ago the record woke. */
    public int sleepOffset;

    public int awakeMinutes;
}
