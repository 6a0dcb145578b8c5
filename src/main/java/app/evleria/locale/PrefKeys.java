/*
 * Builds SharedPreferences key names. buildKey joins a per-setting name with a widget id so each
 * widget gets its own entries, and buildStatsKey joins a package-name prefix with a statistic
 * suffix. Selector numbers outside the handled cases throw instead of returning a key.
 */
package app.evleria.locale;

public abstract class PrefKeys {
    /**
     * The id is appended with no separator, so buildKey(2, 17) gives "configured17" and
     * buildKey(4, 5) gives "type5". The handled selectors run from 1 to 27.
     */
    public final static String buildKey(int var, int id) {
        final StringBuilder key = new StringBuilder();
        switch (var) {
            case 1:
                key.append("exists");
                break;
            case 2:
                key.append("configured");
                break;
            case 3:
                key.append("application_package");
                break;
            case 4:
                key.append("type");
                break;
            case 5:
                key.append("mode");
                break;
            case 6:
                key.append("update_interval");
                break;
            case 7:
                key.append("record_launch_record_on_wake");
                break;
            case 8:
                key.append("record_sleep_offset");
                break;
            case 9:
                key.append("record_wake_offset");
                break;
            case 10:
                key.append("sleep_time");
                break;
            case 11:
                key.append("sleep_holes");
                break;
            case 12:
                key.append("hole_start_offset");
                break;
            case 13:
                key.append("hole_end_offset");
                break;
            case 14:
                key.append("statistics");
                break;
            case 15:
                key.append("toggle_state_on_ac");
                break;
            case 16:
                key.append("toggle_state_on_usb");
                break;
            case 17:
                key.append("toggle_state_on_desk_dock");
                break;
            case 18:
                key.append("toggle_state_on_car_dock");
                break;
            case 19:
                key.append("toggle_state_on_wireless_charger");
                break;
            case 20:
                key.append("background_color");
                break;
            case 21:
                key.append("time_windows");
                break;
            case 22:
                key.append("sleep_offset_is_fall_asleep_time");
                break;
            case 23:
                key.append("bedtime");
                break;
            case 24:
                key.append("show_eyes");
                break;
            case 25:
                key.append("show_outline");
                break;
            case 26:
                key.append("last_update_failed");
                break;
            case 27:
                key.append("toggle_silent_mode");
                break;
            // throw null raises a NullPointerException, so an unknown selector such as 0 or 28
            // fails at once instead of producing a key made of the id alone.
            default:
                throw null;
        }

        // The int is appended in decimal form, so a negative id keeps its sign, e.g. buildKey(1,
        // -1) gives "exists-1".
        return key.append(id).toString();
    }

    /**
     * Here the prefix comes first: buildStatsKey(1, "pkg") gives "pkg_stats_3day".
     * SleepStatsSnapshot passes its package name as the prefix, so each source package keeps its
     * own six statistics.
     */
    public final static String buildStatsKey(int var, String prefix) {
        final StringBuilder key = new StringBuilder();
        key.append(prefix);
        switch (var) {
            case 1:
                key.append("_stats_3day");
                break;
            case 2:
                key.append("_stats_week");
                break;
            case 3:
                key.append("_stats_wake");
                break;
            case 4:
                key.append("_stats_credit_1_night");
                break;
            case 5:
                key.append("_stats_credit_2_night");
                break;
            case 6:
                key.append("_stats_last_calc");
                break;
            // Selectors other than 1 to 6 throw a NullPointerException, the same as in buildKey.
            default:
                throw null;
        }
        return key.toString();
    }
}
