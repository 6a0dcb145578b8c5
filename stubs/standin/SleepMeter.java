/*
 * Stand-in for the Evleria sleep-meter app (com.rennotec.android.applications.evleria.paid / .free), another
 * app that can't be had here. It does what the widgets use of it: it is installed under its package name with
 * a label, keeps its records in an SQLite table behind content://<package>/records, stores the sleep periods
 * that the widgets post with "<package>.action.RECORD", then tells the widgets with RECOMPUTE, and has its own
 * default preferences.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.preference.PreferenceManager;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class SleepMeter {

    public static final String PAID = "com.rennotec.android.applications.evleria.paid";
    public static final String FREE = "com.rennotec.android.applications.evleria.free";

    public final String packageName;
    public final Uri records;

    private SleepMeter(String packageName) {
        this.packageName = packageName;
        this.records = Uri.parse("content://" + packageName + "/records");
    }

    /** Installs the sleep meter under the given package name and label. */
    public static SleepMeter install(String packageName, String label) {
        final Application app = RuntimeEnvironment.getApplication();
        final PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.dataDir = new File(app.getApplicationInfo().dataDir).getParent() + "/" + packageName;
        shadowOf(app.getPackageManager()).installPackage(info);

        final ProviderInfo provider = new ProviderInfo();
        provider.authority = packageName;
        provider.packageName = packageName;
        Robolectric.buildContentProvider(Records.class).create(provider);

        final SleepMeter meter = new SleepMeter(packageName);
        app.registerReceiver(new RecordReceiver(meter), new IntentFilter(packageName + ".action.RECORD"),
                Context.RECEIVER_EXPORTED);
        return meter;
    }

    /** Adds a record: sleep and wake in ms, type 0 night sleep or 1 nap, holes in HoleList's stored form. */
    public Uri addRecord(long sleepMillis, long wakeMillis, int type, String holes) {
        final ContentValues values = new ContentValues();
        values.put("sleep", sleepMillis / 1000L);
        values.put("wake", wakeMillis / 1000L);
        values.put("type", type);
        values.put("holes", holes);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(records, values);
    }

    /** All its records, oldest first. */
    public Cursor allRecords() {
        return RuntimeEnvironment.getApplication().getContentResolver().query(records, null, null, null, "sleep ASC");
    }

    /** Its own default preferences (RecordTypicalFallAsleepMinutes, RecordTargetSleepMinutes). */
    public SharedPreferences preferences() throws PackageManager.NameNotFoundException {
        return PreferenceManager.getDefaultSharedPreferences(
                RuntimeEnvironment.getApplication().createPackageContext(packageName, 0));
    }

    /** Its records table. */
    public static final class Records extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, sleep INTEGER, wake INTEGER,"
                    + " type INTEGER, holes TEXT)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("records", projection, selection, selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("records", null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("records", values, selection, selectionArgs);
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("records", selection, selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /** Stores each sleep period that a widget posts. */
    private static final class RecordReceiver extends BroadcastReceiver {
        private final SleepMeter meter;

        RecordReceiver(SleepMeter meter) {
            this.meter = meter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            meter.addRecord(intent.getLongExtra("evleria.asleep_time", 0L), intent.getLongExtra("evleria.waketime", 0L),
                    "nap".equals(intent.getStringExtra("evleria.period_type")) ? 1 : 0,
                    intent.getStringExtra("evleria.holes"));
            // tells the widgets that its records changed
            context.sendBroadcast(new Intent("com.rennotec.android.widgets.evleria.action.RECOMPUTE")
                    .setPackage("com.rennotec.android.widgets.evleria")
                    .putExtra("com.rennotec.android.widgets.evleria.extra.PKG_NAME", meter.packageName));
        }
    }
}
