/*
 * A time window in minutes of the day, with a rule type, that the settings screen compares with
 * other windows to find overlaps.
 */
package app.evleria.locale;

public final class SleepRule {

    public int endMinute;

    public int ruleType;

    public int startMinute;

    public SleepRule(final int startMinute, final int endMinute, final int ruleType) {
        this.startMinute = startMinute;
        this.endMinute = endMinute;
        this.ruleType = ruleType;
    }

    // A range whose start is after its end wraps around midnight.
    public final boolean containsMinute(final int minute) {
        // Both ends are inclusive: 1320 to 360 holds 1320, 0 and 360, but not 361.
        return (startMinute < endMinute && minute >= startMinute && minute <= endMinute) || (startMinute > endMinute && (minute >= startMinute || minute <= endMinute)) || (startMinute == endMinute && minute == startMinute);
    }
}
