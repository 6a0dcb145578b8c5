/*
 * Robolectric tests of the widgets' configure screens, driven the way a user would drive them.
 * HomeScreen places a widget and opens its configure activity; the test seeds that widget's
 * preferences first. It then clicks, selects spinner items and sets times through
 * TimePickerDialog. Finally it checks what the screen shows, what save writes, and which result
 * and broadcast the screen leaves. Keys come from PrefKeys.buildKey with the placed widget's id,
 * so open must run before any key is built. Each interaction is followed by HomeScreen.idle()
 * before any state is read.
 */
package com.rennotec.android.widgets.evleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetProvider;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import app.evleria.locale.PrefKeys;

import util.AppUtils;

import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HomeScreen;
import standin.SleepMeter;

@RunWith(RobolectricTestRunner.class)
public class ConfigureScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);
    private final HomeScreen home = new HomeScreen();
    private static final String REAL_SPINNERS = "robolectric.useRealSpinnerSelection";
    /**
     * The widget id from the latest open; key() and assertResult both use it.
     */
    private int id;
    private Activity screen;

    @Before
    public void realSpinners() { // spinners report their selection on layout, with the selected view, as on a device
        System.setProperty(REAL_SPINNERS, "true");
    }

    @After
    public void fakeSpinners() {
        System.clearProperty(REAL_SPINNERS);
    }

    @Test
    public void recordModeLoadsStoredSettingsAndSaveStoresChanges() throws Exception {
        // Seeds one value of each stored setting, with key(2) removed, plus the single rule
        // "60|120|0" and this widget's id as the locale widget id. Each value is checked against
        // the view it loads into.
        open(Widget1x1.class, true, e -> e.remove(key(2)).putInt(key(20), 0x80112233).putBoolean(key(24), false)
                .putInt(key(14), 1).putInt(key(6), 30).putBoolean(key(7), false).putBoolean(key(15), true)
                .putInt(key(8), 90).putBoolean(key(22), true).putInt(key(9), 20)
                .putInt(key(21), 1).putString(key(21) + "_0", "60|120|0").putInt("locale_widget_id", id));
        assertEquals(new PorterDuffColorFilter(0x80112233, PorterDuff.Mode.MULTIPLY),
                ((ImageView) screen.findViewById(R.id.banner_tint_image)).getColorFilter());
        assertFalse(checked(R.id.show_eyes_check));
        assertTrue(checked(R.id.show_outline_check));
        assertEquals(1, spinner(R.id.statistic_spinner).getSelectedItemPosition());
        assertEquals(2, spinner(R.id.update_interval_spinner).getSelectedItemPosition());
        assertFalse(checked(R.id.launch_on_wake_check));
        assertTrue(checked(R.id.power_ac_check));
        // The 90 under key(8) is shown as hours and minutes, 1:30; likewise the 20 under key(9) is
        // shown as 0:20.
        assertEquals("1:30", text(R.id.sleep_offset_button));
        assertTrue(checked(R.id.fall_asleep_check));
        assertEquals("0:20", text(R.id.wake_offset_button));
        // The stored rule's third field of 0 selects type position 0.
        assertEquals(0, ((Spinner) row(0).findViewById(R.id.rule_type_spinner)).getSelectedItemPosition());
        assertEquals(1, ((ViewGroup) screen.findViewById(R.id.rule_list)).getChildCount());
        assertTrue(checked(R.id.locale_widget_check));

        click(R.id.color_button);
        final Dialog picker = ShadowDialog.getLatestDialog();
        final int[] fields = {R.id.alpha_input, R.id.red_input, R.id.green_input, R.id.blue_input};
        // The fields get 255, 239, 223 and 207 in alpha, red, green and blue order, which save is
        // expected to store packed as 0xFFEFDFCF (FF, EF, DF, CF).
        for (int i = 0; i < 4; i++) {
            ((TextView) picker.findViewById(fields[i])).setText(String.valueOf(255 - i * 16));
        }
        picker.findViewById(R.id.button_okay).performClick();
        // The added row gets the default 9:00-17:00 window. Selecting type position 1 makes it
        // save as "540|1020|1", since 540 and 1020 are 9·60 and 17·60 minutes.
        click(R.id.add_window_button);
        select((Spinner) row(1).findViewById(R.id.rule_type_spinner), 1);
        click(R.id.show_eyes_check);
        click(R.id.show_outline_check);
        click(R.id.launch_on_wake_check);
        click(R.id.power_ac_check);
        click(R.id.power_usb_check);
        click(R.id.locale_widget_check);
        select(spinner(R.id.statistic_spinner), 0);
        select(spinner(R.id.update_interval_spinner), 1);
        setTime(screen.findViewById(R.id.sleep_offset_button), 0, 45);
        setTime(screen.findViewById(R.id.wake_offset_button), 1, 15);
        click(R.id.save_button);

        assertEquals(0xFFEFDFCF, prefs.getInt(key(20), 0));
        assertTrue(prefs.getBoolean(key(24), false));
        assertFalse(prefs.getBoolean(key(25), true));
        assertEquals(0, prefs.getInt(key(14), -1));
        // Update interval position 1 stores 15; the 30 seeded earlier had shown as position 2.
        assertEquals(15, prefs.getInt(key(6), -1));
        assertTrue(prefs.getBoolean(key(7), false));
        assertFalse(prefs.getBoolean(key(15), true));
        assertTrue(prefs.getBoolean(key(16), false));
        // Times of 0:45 and 1:15 are stored as 45 and 75 minutes.
        assertEquals(45, prefs.getInt(key(8), -1));
        assertEquals(75, prefs.getInt(key(9), -1));
        // The seeded rule keeps index 0 and the added rule follows it; the count goes under the
        // bare key.
        assertEquals(2, prefs.getInt(key(21), 0));
        assertEquals("60|120|0", prefs.getString(key(21) + "_0", null));
        assertEquals("540|1020|1", prefs.getString(key(21) + "_1", null));
        // After the box is unchecked, no id other than -1 is stored.
        assertEquals(-1, prefs.getInt("locale_widget_id", -1));
        assertEquals(0, prefs.getInt(key(5), -1));
        assertEquals(SleepMeter.PAID, prefs.getString(key(3), null));
        // key(2) was removed before opening, so save is what sets it true; key(3) gets the paid
        // package that open installed.
        assertTrue(prefs.getBoolean(key(2), false));
        assertSaved();
    }

    @Test
    public void twoByOneStoresHoleOffsetsAndRecordOptions() throws Exception {
        // Seeds 5 and 70 minutes, which show as 0:05 and 1:10.
        open(Widget2x1.class, true, e -> e.putInt(key(12), 5).putInt(key(13), 70));
        assertEquals("0:05", text(R.id.hours_button));
        assertEquals("1:10", text(R.id.minutes_button));
        setTime(screen.findViewById(R.id.hours_button), 0, 15);
        setTime(screen.findViewById(R.id.minutes_button), 2, 0);
        click(R.id.launch_on_wake_check);
        click(R.id.save_button);
        assertEquals(15, prefs.getInt(key(12), -1));
        assertEquals(120, prefs.getInt(key(13), -1));
        // The launch-on-wake box starts checked on a fresh widget, so one click stores false.
        assertFalse(prefs.getBoolean(key(7), true));
        assertEquals(0, prefs.getInt(key(5), -1));
        assertSaved();
    }

    @Test
    public void cancelStoresNothingAndNoWidgetIdFinishesAtOnce() throws Exception {
        open(Widget1x1.class, true, e -> e);
        // A snapshot of every preference, compared whole after cancel, so any edit made on screen
        // that reached storage would fail the test.
        final HashMap<String, Object> before = new HashMap<>(prefs.getAll());
        click(R.id.add_first_window_button);
        click(R.id.launch_on_wake_check);
        select(spinner(R.id.statistic_spinner), 1);
        click(R.id.cancel_button);
        assertEquals(before, prefs.getAll());
        assertResult(Activity.RESULT_CANCELED);
        // Cancel sends no recompute broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().noneMatch(
                i -> WidgetUpdater.ACTION_RECOMPUTE.equals(i.getAction())));

        // Launched without an appWidgetId extra, the screen finishes during setup with
        // RESULT_CANCELED.
        screen = Robolectric.buildActivity(Widget2x1ConfigureActivity.class, new Intent()).setup().get();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void overlappingKindredWindowsDisableSave() throws Exception {
        open(Widget1x1.class, true, e -> e);
        // Starts with one default 9:00-17:00 row. Validity is read from the save button and from
        // every row's start and end text colours.
        click(R.id.add_first_window_button);
        assertValid(true, 1);
        click(R.id.add_window_button); // two 9:00-17:00 windows of one type
        assertValid(false, 2);
        select((Spinner) row(1).findViewById(R.id.rule_type_spinner), 3); // power hole vs ignore power source
        assertValid(false, 2);
        select((Spinner) row(1).findViewById(R.id.rule_type_spinner), 0); // night sleep vs ignore power source
        assertValid(true, 2);
        select((Spinner) row(0).findViewById(R.id.rule_type_spinner), 1); // nap vs night sleep
        assertValid(false, 2);
        setTime(row(1).findViewById(R.id.rule_start_button), 18, 0); // 18:00-17:00 runs across midnight
        assertValid(false, 2);
        setTime(row(1).findViewById(R.id.rule_end_button), 20, 0);
        assertValid(true, 2);
        // A 16:59 start overlaps the other row's 17:00 end by one minute, and that is enough to
        // fail.
        setTime(row(1).findViewById(R.id.rule_start_button), 16, 59);
        assertValid(false, 2);
        // Deleting the first row must keep the second row's own times, now at index 0.
        final String kept = ((TextView) row(1).findViewById(R.id.rule_start_button)).getText().toString();
        row(0).findViewById(R.id.rule_delete_button).performClick();
        assertValid(true, 1);
        assertEquals(kept, ((TextView) row(0).findViewById(R.id.rule_start_button)).getText().toString());
    }

    @Test
    public void silentModeWarnsWithoutNotificationPolicyAccess() throws Exception {
        open(Widget1x1.class, true, e -> e);
        final View warning = screen.findViewById(R.id.policy_warning);
        // The warning stays hidden until silent mode is checked, and shows only while notification
        // policy access is missing.
        assertEquals(View.GONE, warning.getVisibility());
        click(R.id.silent_mode_check);
        assertEquals(View.VISIBLE, warning.getVisibility());
        click(R.id.policy_warning_button);
        // The warning's button opens the system's notification policy access settings.
        assertEquals("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS",
                shadowOf(app).getNextStartedActivity().getAction());
        click(R.id.silent_mode_check);
        assertEquals(View.GONE, warning.getVisibility());
        // With access granted, checking silent mode again shows no warning.
        shadowOf(app.getSystemService(NotificationManager.class)).setNotificationPolicyAccessGranted(true);
        click(R.id.silent_mode_check);
        assertEquals(View.GONE, warning.getVisibility());
    }

    @Test
    public void missingSleepMeterOffersTheMarketPages() throws Exception {
        // With no sleep meter installed, the app spinner holds one placeholder item and there is
        // no save button.
        open(Widget1x1.class, false, e -> e);
        final Spinner apps = spinner(R.id.sleep_meter_spinner);
        assertEquals(1, apps.getCount());
        assertEquals(app.getString(R.string.no_sleep_meter_installed), apps.getItemAtPosition(0).toString());
        assertNull(screen.findViewById(R.id.save_button));
        // Each market button opens that edition's market page with ACTION_VIEW and finishes the
        // screen cancelled, so the screen is reopened for the next step.
        for (String edition : new String[]{"paid", "free"}) {
            click(edition.equals("paid") ? R.id.get_paid_button : R.id.get_free_button);
            final Intent market = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, market.getAction());
            assertEquals("market://details?id=com.rennotec.android.applications.evleria." + edition,
                    market.getDataString());
            assertResult(Activity.RESULT_CANCELED);
            screen = home.configure(Widget1x1.class, id).get();
        }
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so the
        // free button falls back to a toast.
        shadowOf(app).checkActivities(true);
        click(R.id.get_free_button);
        assertEquals(app.getString(R.string.cant_find_marketplace), ShadowToast.getTextOfLatestToast());
        assertResult(Activity.RESULT_CANCELED);
        screen = home.configure(Widget1x1.class, id).get();
        click(R.id.missing_cancel_button);
        assertResult(Activity.RESULT_CANCELED);
    }

    /**
     * Lets each test chain its preference edits on one editor; e -> e stores nothing.
     */
    private interface Edit {
        SharedPreferences.Editor apply(SharedPreferences.Editor editor);
    }

    /**
     * Installs the paid sleep meter when meter is true. Places the widget first, because its id is
     * part of every key, then commits the seeded values. Only then does it open the configure
     * screen, so the screen loads them.
     */
    private void open(Class<? extends AppWidgetProvider> provider, boolean meter, Edit stored) throws Exception {
        if (meter) {
            SleepMeter.install(SleepMeter.PAID, "Evleria");
        }
        id = home.place(provider);
        stored.apply(prefs.edit()).commit();
        screen = home.configure(provider, id).get();
    }

    private String key(int n) {
        return PrefKeys.buildKey(n, id);
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        HomeScreen.idle();
    }

    private boolean checked(int viewId) {
        return ((CheckBox) screen.findViewById(viewId)).isChecked();
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    private Spinner spinner(int viewId) {
        return (Spinner) screen.findViewById(viewId);
    }

    private ViewGroup row(int i) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.rule_list)).getChildAt(i);
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        HomeScreen.idle();
    }

    /**
     * Opens the button's TimePickerDialog, sets hours and minutes, and confirms with the positive
     * button.
     */
    private void setTime(View button, int hours, int minutes) {
        button.performClick();
        final TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hours, minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreen.idle();
    }

    /**
     * Every row's start and end text must be black when the rules are valid and red when they are
     * not. The row count catches an add or delete that did nothing.
     */
    private void assertValid(boolean valid, int rows) {
        HomeScreen.idle();
        assertEquals(valid, screen.findViewById(R.id.save_button).isEnabled());
        assertEquals(rows, ((ViewGroup) screen.findViewById(R.id.rule_list)).getChildCount());
        for (int i = 0; i < rows; i++) {
            for (int button : new int[]{R.id.rule_start_button, R.id.rule_end_button}) {
                assertEquals(valid ? 0xFF000000 : 0xFFFF0000,
                        ((Button) row(i).findViewById(button)).getCurrentTextColor());
            }
        }
    }

    /**
     * Whatever the result code, the result intent must carry the widget id under appWidgetId.
     */
    private void assertResult(int code) {
        assertTrue(screen.isFinishing());
        assertEquals(code, shadowOf(screen).getResultCode());
        assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra("appWidgetId", 0));
    }

    /**
     * A save must finish with RESULT_OK and send WidgetUpdater an explicit recompute for this id
     * with the evleria.reset_timer extra set.
     */
    private void assertSaved() {
        assertResult(Activity.RESULT_OK);
        final Intent recompute = shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> WidgetUpdater.ACTION_RECOMPUTE.equals(i.getAction())).findFirst().get();
        assertEquals(WidgetUpdater.class.getName(), recompute.getComponent().getClassName());
        assertEquals(id, recompute.getIntExtra("appWidgetId", 0));
        assertTrue(recompute.getBooleanExtra("evleria.reset_timer", false));
    }
}
