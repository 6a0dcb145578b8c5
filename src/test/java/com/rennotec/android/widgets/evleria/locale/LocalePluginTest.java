/*
 * Robolectric tests of the Locale plug-in side: the condition and setting edit activities,
 * QueryReceiver's answer, and FireReceiver's forwarding to WidgetUpdater. The query, fire and
 * unreadable-extras tests write the widget's state straight into preferences with widget(),
 * pointing locale_widget_id at id; the fire test places a real widget first. Results are read from
 * the activities' result intents, from the result code of an ordered broadcast, and from the
 * broadcasts the shadow application recorded, which are cleared before each step so that only that
 * step's broadcasts are seen.
 */
package com.rennotec.android.widgets.evleria.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.ListView;

import app.evleria.locale.PrefKeys;

import com.rennotec.android.widgets.evleria.R;
import com.rennotec.android.widgets.evleria.Widget1x1;
import com.rennotec.android.widgets.evleria.WidgetUpdater;

import util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeScreen;
import standin.SleepMeter;

@RunWith(RobolectricTestRunner.class)
public class LocalePluginTest {

    /**
     * Prefix of the Locale intent actions and extras; the edit, query and fire intents below are
     * all built from it.
     */
    private static final String LOCALE = "com.twofortyfouram.locale.intent.";
    private static final String BUNDLE = LOCALE + "extra.BUNDLE", JSON = LOCALE + "extra.STRING_JSON",
            BLURB = LOCALE + "extra.BLURB";
    private static final String WAKE = WidgetUpdater.ACTION_TOGGLE_WAKE_STATE, HOLE = WidgetUpdater.ACTION_TOGGLE_HOLE_STATE;
    /**
     * Set once, an hour before the class loads, so every widget state that uses it shows a sleep
     * begun an hour earlier.
     */
    private static final long ASLEEP = System.currentTimeMillis() - 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Widget id the preference keys are built with; 7 serves where no widget is placed, and the
     * fire test replaces it with a placed widget's id.
     */
    private int id = 7;

    @Test
    public void conditionEditReturnsAndRestoresAwakeOrAsleep() throws Exception {
        // Opened with no saved result, the list offers two items; clicking the second gives the
        // asleep blurb and a JSON config with awake false and version_code 1.
        Activity edit = edit(EditActivity.class, "EDIT_CONDITION", null);
        final ListView list = ((EditActivity) edit).listView;
        assertEquals(2, list.getCount());
        assertEquals(app.getString(R.string.sleep_meter_subtitle), edit.getActionBar().getSubtitle());
        shadowOf(list).performItemClick(1);
        final Intent result = finish(edit);
        assertEquals(app.getString(R.string.locale_blurb_asleep), result.getStringExtra(BLURB));
        final JSONObject config = new JSONObject(result.getBundleExtra(BUNDLE).getString(JSON));
        assertFalse(config.getBoolean("awake"));
        assertEquals(1, config.getLong("version_code"));

        // Reopened with that result, the activity restores the checked item. Finishing without a
        // click yields no RESULT_OK, so finish returns null.
        edit = edit(EditActivity.class, "EDIT_CONDITION", result);
        assertEquals(1, ((EditActivity) edit).listView.getCheckedItemPosition());
        assertNull(finish(edit));
        edit = edit(EditActivity.class, "EDIT_CONDITION", result);
        shadowOf(((EditActivity) edit).listView).performItemClick(0);
        assertEquals(app.getString(R.string.locale_blurb_awake), finish(edit).getStringExtra(BLURB));
    }

    @Test
    public void queryAnswersFromTheLocaleWidgetsState() {
        // Result codes follow the Locale condition contract: 16 satisfied, 17 unsatisfied, 18
        // unknown. With no widget state written the answer is unknown; a configured widget in mode
        // 0 with no sleep time counts as awake.
        assertEquals(18, query(true));
        widget(true, 0, 0L, null);
        assertEquals(16, query(true));
        assertEquals(17, query(false));
        // A sleep time makes the widget asleep, except while its last hole is open (end 0):
        // [[10,20],[30,0]] still answers awake, while [[10,20]] answers asleep.
        widget(true, 0, ASLEEP, null);
        assertEquals(16, query(false));
        widget(true, 0, ASLEEP, "[[10,20],[30,0]]");
        assertEquals(16, query(true));
        widget(true, 0, ASLEEP, "[[10,20]]");
        assertEquals(17, query(true));
        // An unconfigured widget, mode 1, or an awake value that is not a boolean each give
        // unknown.
        widget(false, 0, 0L, null);
        assertEquals(18, query(true));
        widget(true, 1, 0L, null);
        assertEquals(18, query(true));
        widget(true, 0, 0L, null);
        assertEquals(18, query(new Intent().putExtra(BUNDLE, config("\"awake\":\"yes\""))));
    }

    @Test
    public void settingEditReturnsTheChosenEvent() throws Exception {
        // Each of the four events is clicked and finished in turn on the same activity. The blurb
        // is that event's entry in sleep_meter_commands and the JSON holds its number; reopening
        // with the last result, event 3, checks item 3.
        final String[] commands = app.getResources().getStringArray(R.array.sleep_meter_commands);
        Activity edit = edit(EditSettingActivity.class, "EDIT_SETTING", null);
        Intent result = null;
        for (int event = 0; event < 4; event++) {
            shadowOf(((EditSettingActivity) edit).listView).performItemClick(event);
            result = finish(edit);
            assertEquals(commands[event], result.getStringExtra(BLURB));
            assertEquals(event, new JSONObject(result.getBundleExtra(BUNDLE).getString(JSON)).getInt("event"));
        }
        edit = edit(EditSettingActivity.class, "EDIT_SETTING", result);
        assertEquals(3, ((EditSettingActivity) edit).listView.getCheckedItemPosition());
    }

    @Test
    public void fireForwardsOnlyTheEventsThatFitTheWidgetsState() throws Exception {
        SleepMeter.install(SleepMeter.PAID, "Sleep Meter");
        id = new HomeScreen().place(Widget1x1.class);
        // Read per event 0..3: while awake only event 0 forwards the wake toggle. While asleep
        // with closed holes, event 1 forwards the hole toggle and event 3 the wake toggle. With an
        // open hole, event 2 forwards the hole toggle and event 3 still wakes. An unconfigured
        // widget forwards nothing.
        assertEquals("[" + WAKE + ", null, null, null]", fireAll(true, 0L, null));
        assertEquals("[null, " + HOLE + ", null, " + WAKE + "]", fireAll(true, ASLEEP, "[[10,20]]"));
        assertEquals("[null, null, " + HOLE + ", " + WAKE + "]", fireAll(true, ASLEEP, "[[10,20],[30,0]]"));
        assertEquals("[null, null, null, null]", fireAll(false, ASLEEP, "[[10,0]]"));
        widget(true, 0, 0L, null);
        shadowOf(app).clearBroadcastIntents();
        // A fire intent addressed to another package forwards nothing, even on a widget state
        // where event 0 would.
        new FireReceiver().onReceive(app, fireIntent(0).setPackage("other.app"));
        assertNull(forwarded());
    }

    @Test
    public void localeEntryPointsIgnoreAnIntentWithUnreadableExtras() throws Exception {
        widget(true, 0, 0L, null);
        // The extras can't be unparceled, so the activity starts with nothing checked and its
        // intent's extras read as null. The query's result code stays at the initial 0 passed to
        // sendOrderedBroadcast, and the fire forwards nothing.
        final EditActivity edit = Robolectric.buildActivity(EditActivity.class, unreadable(new Intent(LOCALE
                + "action.EDIT_CONDITION").putExtra(BUNDLE, config("\"awake\":true")).putExtra(BLURB, "Awake"))).setup().get();
        assertEquals(ListView.INVALID_POSITION, edit.listView.getCheckedItemPosition());
        assertNull(edit.getIntent().getExtras());
        assertEquals(0, query(unreadable(new Intent().putExtra(BUNDLE, config("\"awake\":true")))));
        shadowOf(app).clearBroadcastIntents();
        new FireReceiver().onReceive(app, unreadable(fireIntent(0)));
        assertNull(forwarded());
    }

    /** A parceled copy of the intent holding also a Parcelable whose class its reader can't load. */
    private static Intent unreadable(Intent intent) {
        final Parcel parcel = Parcel.obtain();
        // Round-tripping through a Parcel leaves the copy's extras as parcel data that must be
        // read again with the copy's own class loader.
        intent.putExtra("foreign", new Foreign()).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // A class loader with a null parent can't find Foreign, so reading the extras fails on it.
        copy.setExtrasClassLoader(new ClassLoader(null) {});
        return copy;
    }

    /**
     * Writes no data; it exists so that its class name goes into the parcel.
     */
    public static final class Foreign implements Parcelable {
        public static final Creator<Foreign> CREATOR = new Creator<Foreign>() {
            public Foreign createFromParcel(Parcel in) { return new Foreign(); }
            public Foreign[] newArray(int size) { return new Foreign[size]; }
        };
        public int describeContents() { return 0; }
        public void writeToParcel(Parcel out, int flags) {}
    }

    /**
     * The saved result's extras, bundle and blurb, are copied into the edit intent so that the
     * activity can restore a stored choice; setup() runs the activity through create, start and
     * resume.
     */
    private Activity edit(Class<? extends Activity> type, String action, Intent saved) {
        final Intent intent = new Intent(LOCALE + "action." + action);
        if (saved != null) {
            intent.putExtras(saved);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Returns the result intent only when the code is RESULT_OK; any other result gives null.
     */
    private static Intent finish(Activity activity) {
        activity.finish();
        return shadowOf(activity).getResultCode() == Activity.RESULT_OK ? shadowOf(activity).getResultIntent() : null;
    }

    /**
     * Writes the state the plug-in reads for id: configured flag in key 2, mode in key 5, sleep
     * time in key 10 and holes in key 11. A null holes string removes key 11.
     */
    private void widget(boolean configured, int mode, long sleepTime, String holes) {
        AppUtils.getPreferences(app).edit().putInt("locale_widget_id", id).putBoolean(PrefKeys.buildKey(2, id), configured)
                .putInt(PrefKeys.buildKey(5, id), mode).putLong(PrefKeys.buildKey(10, id), sleepTime)
                .putString(PrefKeys.buildKey(11, id), holes).commit();
    }

    /** A Locale bundle holding the config {"version_code":1,entry}. */
    private static Bundle config(String entry) {
        final Bundle bundle = new Bundle();
        bundle.putString(JSON, "{\"version_code\":1," + entry + "}");
        return bundle;
    }

    private int query(boolean awake) {
        return query(new Intent().putExtra(BUNDLE, config("\"awake\":" + awake)));
    }

    private int query(Intent intent) {
        // An array so the anonymous result receiver can write into it; sendOrderedBroadcast starts
        // the code at 0, and QueryReceiver's code replaces it when set.
        final int[] code = {0};
        app.sendOrderedBroadcast(intent.setAction(LOCALE + "action.QUERY_CONDITION")
                .setComponent(new ComponentName(app, QueryReceiver.class)), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code[0] = getResultCode();
            }
        }, null, 0, null, null);
        // Idling the main looper delivers the ordered broadcast and then the final receiver before
        // the code is read.
        shadowOf(Looper.getMainLooper()).idle();
        return code[0];
    }

    private Intent fireIntent(int event) {
        // The package is set to this app's own; the fire test swaps it for another to see the
        // intent ignored.
        return new Intent(LOCALE + "action.FIRE_SETTING").setPackage(app.getPackageName())
                .putExtra(BUNDLE, config("\"event\":" + event));
    }

    private void fire(Intent intent) {
        // Cleared first so forwarded() finds only what this fire sent.
        shadowOf(app).clearBroadcastIntents();
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The actions FireReceiver forwards for the events 0..3, each fired on the given widget state. */
    private String fireAll(boolean configured, long sleepTime, String holes) {
        final List<String> actions = new ArrayList<>();
        for (int event = 0; event < 4; event++) {
            // The state is rewritten before each event, so each event starts from the same state
            // whatever the previous forwarded toggle did.
            widget(configured, 0, sleepTime, holes);
            fire(fireIntent(event));
            final Intent forwarded = forwarded();
            actions.add(forwarded == null ? null : forwarded.getAction());
        }
        return actions.toString();
    }

    private Intent forwarded() {
        // Returns the first recorded broadcast aimed at WidgetUpdater, asserting it carries the
        // widget's id under appWidgetId; returns null when none was sent.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (new ComponentName(app, WidgetUpdater.class).equals(intent.getComponent())) {
                assertEquals(id, intent.getIntExtra("appWidgetId", -1));
                return intent;
            }
        }
        return null;
    }
}
