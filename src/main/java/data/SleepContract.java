package data;

import android.content.Context;
import android.net.Uri;

/**
 * The sleep-meter app's records.
 */
public final class SleepContract {

    /** The records of the sleep meter whose package context is given. */
    public static Uri recordsUri(Context context) {
        return Uri.parse("content://" + context.getPackageName() + "/records");
    }

    /** The records that woke within the last eight days (the week's window and a day). */
    public static String selection() {
        return "datetime(wake, 'unixepoch') >= datetime('now', '-8 days')";
    }
}
