package util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import data.SleepRecord;
import entry.Hole;
import model.HoleList;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * Shared helpers of the widgets, the configure screens and the Locale plug-in.
 */
public final class AppUtils {

    /** The default preferences of the given context's package. */
    public static SharedPreferences getPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The package of the paid sleep meter, the first choice. */
    public static String getPrimaryPackageName(Context context) {
        return "com.rennotec.android.applications.evleria.paid";
    }

    /** The package of the free sleep meter, the second choice. */
    public static String getSecondaryPackageName(Context context) {
        return "com.rennotec.android.applications.evleria.free";
    }

    /**
     * True when the intent's extras can't be read (a foreign or broken Parcelable); they are then cleared.
     */
    public static boolean hasUnreadableExtras(Intent intent) {
        try {
            final Bundle extras = intent.getExtras();
            if (extras != null) {
                for (String key : extras.keySet()) {
                    // Reading each value forces the bundle to unparcel. A class it can't load
                    // throws here rather than later.
                    extras.get(key);
                }
            }
            return false;
        } catch (RuntimeException e) {
            // The extras are dropped so later readers of the intent don't hit the same exception.
            intent.replaceExtras((Bundle) null);
            return true;
        }
    }

    /** A valid condition config: a boolean "awake" and a "version_code". */
    public static boolean isConditionConfigValid(JSONObject config) {
        // The value must be a JSON boolean; the string "true" is rejected.
        return config != null && config.opt("awake") instanceof Boolean && config.has("version_code");
    }

    /** A valid setting config: an "event" ordinal 0..3 and a "version_code". */
    public static boolean isSettingConfigValid(JSONObject config) {
        if (config == null || !config.has("version_code")) {
            return false;
        }
        // -1 when "event" is missing or not a number, so such configs fail the range check.
        final int event = config.optInt("event", -1);
        return event >= 0 && event <= 3;
    }

    /** The event code (1 sleep, 2 start hole, 3 end hole, 4 wake) of a valid setting config. */
    public static int getEvent(JSONObject config) {
        // Maps ordinal 0..3 to code 1..4. The default of 0 matters only for configs that failed
        // isSettingConfigValid.
        return EnumUtil.values(4)[config.optInt("event")];
    }

    public static String format(String format, Object... args) {
        return String.format(format, args);
    }

    public static void checkNotNull(Object value, String name) {
        if (value == null) {
            throw new NullPointerException(name + " is null");
        }
    }

    /** How many calendar days ago the record woke; 0 = today. */
    public static int daysAgo(SleepRecord record) {
        return daysBetween(record.wake, Calendar.getInstance());
    }

    /** The calendar days from one time's day to another's. */
    public static int daysBetween(Calendar from, Calendar to) {
        // The clones keep the callers' calendars unchanged.
        final Calendar fromDay = (Calendar) from.clone();
        final Calendar toDay = (Calendar) to.clone();
        for (Calendar cal : new Calendar[]{fromDay, toDay}) {
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
        }
        // Rounding absorbs a 23- or 25-hour day at a daylight-saving change, which plain division
        // would count as 0 or 1.
        return (int) Math.round((double) (toDay.getTimeInMillis() - fromDay.getTimeInMillis()) / DateUtils.DAY_IN_MILLIS);
    }

    /** The minutes spent in holes; an open hole lasts until the wake time. */
    public static int holeMinutes(Calendar sleep, Calendar wake, HoleList holes) {
        // The minutes from sleep to wake; an open hole ends there.
        final int wakeMinute = (int) ((wake.getTimeInMillis() - sleep.getTimeInMillis()) / 60000L);
        int minutes = 0;
        for (Hole hole : holes.holes) {
            // Hole minutes count from the sleep time. An end of 0 marks a hole still open.
            minutes += (hole.endMinute != 0 ? hole.endMinute : wakeMinute) - hole.startMinute;
        }
        return minutes;
    }
}
