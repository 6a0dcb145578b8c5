/*
 * Robolectric tests of how power connect and disconnect broadcasts start sleep, end it, or open
 * and close holes on configured widgets. Setup places two 2x1 widgets saved with their defaults
 * and sets key 15 for onAc only. Each step first sends a sticky battery broadcast naming the plug
 * type, then the power broadcast. Results are read from each widget's preferences: the long under
 * key 10 is the sleep time, 0 while none runs, and the text under key 11 holds the holes.
 */
package com.rennotec.android.widgets.evleria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import app.evleria.locale.PrefKeys;
import app.evleria.locale.PrefsList;
import app.evleria.locale.SleepRule;

import util.AppUtils;

import java.util.Calendar;

import model.HoleList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HomeScreen;
import standin.SleepMeter;

/** Job 10: PowerSourceChangeHandler, the manifest receiver of POWER_CONNECTED / DISCONNECTED. */
@RunWith(RobolectricTestRunner.class)
public class PowerSourceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppUtils.getPreferences(app);
    private final HomeScreen home = new HomeScreen();
    private int onAc;
    private int other;

    @Before
    public void placeTwoConfiguredWidgets() throws Exception {
        SleepMeter.install(SleepMeter.PAID, "Evleria Sleep Meter");
        onAc = placeConfigured();
        other = placeConfigured();
        // Only onAc has key 15 set, the toggle that AC connects react to; other has none.
        prefs.edit().putBoolean(PrefKeys.buildKey(15, onAc), true).commit();
    }

    @Test
    public void acConnectStartsAndBatteryDisconnectEndsSleepOnTheToggledWidget() {
        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_AC);
        assertNotEquals(0L, sleepTime(onAc));
        assertEquals(0L, sleepTime(other)); // no toggle checked

        power(Intent.ACTION_POWER_DISCONNECTED, 0);
        assertEquals(0L, sleepTime(onAc));

        // a widget toggled on the wireless charger alone starts on it
        prefs.edit().putBoolean(PrefKeys.buildKey(19, other), true).commit();
        // With key 19 set for other, a wireless charger starts its sleep, while onAc, which is
        // toggled for AC only, stays idle.
        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_WIRELESS);
        assertNotEquals(0L, sleepTime(other));
        assertEquals(0L, sleepTime(onAc));
    }

    @Test
    public void sourcesAndTimeWindowsSteerTheToggle() {
        // USB is not toggled on: nothing
        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals(0L, sleepTime(onAc));

        // IGNORE_POWER_SOURCE now: the connect does nothing; POWER_HOLE now: the disconnect opens a hole,
        // the next connect closes it (at now plus the hole end offset)
        prefs.edit().putBoolean(PrefKeys.buildKey(15, other), true).putInt(PrefKeys.buildKey(13, onAc), 5).commit();
        // other gets a type 3 window around now and onAc a type 4 one. onAc's key 13 value of 5 is
        // the offset the closing hole's end must show.
        windowAroundNow(other, 3);
        windowAroundNow(onAc, 4);
        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(0L, sleepTime(other));
        // Backdates the sleep by three hours (3 × 3,600,000 ms), so the hole opened below starts
        // about 180 minutes in.
        final long sleep = sleepTime(onAc) - 3 * 3600000L;
        prefs.edit().putLong(PrefKeys.buildKey(10, onAc), sleep).commit();

        power(Intent.ACTION_POWER_DISCONNECTED, 0);
        assertEquals(sleep, sleepTime(onAc));
        // The disconnect keeps the sleep running and opens a hole with end 0.
        assertEquals(0, holes(onAc).get(0).endMinute);

        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_AC);
        assertEquals(sleep, sleepTime(onAc));
        // The reconnect closes the hole about five minutes past its start; the delta of 1 absorbs
        // minute rounding.
        assertEquals(holes(onAc).get(0).startMinute + 5, holes(onAc).get(0).endMinute, 1);
        // other stored no holes at all.
        assertNull(prefs.getString(PrefKeys.buildKey(11, other), null));

        // unplugging USB, which is not toggled on, leaves the sleep running
        power(Intent.ACTION_POWER_CONNECTED, BatteryManager.BATTERY_PLUGGED_USB);
        // After a USB connect, this disconnect leaves the sleep time and its single hole
        // untouched.
        power(Intent.ACTION_POWER_DISCONNECTED, 0);
        assertEquals(sleep, sleepTime(onAc));
        assertEquals(1, holes(onAc).holes.size());
    }

    /**
     * Opens the configure screen and saves it unchanged, so the widget has its defaults stored.
     */
    private int placeConfigured() throws Exception {
        final int id = home.place(Widget2x1.class);
        home.configure(Widget2x1.class, id).get().findViewById(R.id.save_button).performClick();
        HomeScreen.idle();
        return id;
    }

    /** The battery's sticky broadcast says what is plugged; then the power broadcast arrives. */
    private void power(String action, int plugged) {
        // Sent sticky so that EXTRA_PLUGGED can still be read after the power broadcast arrives.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        app.sendBroadcast(new Intent(action));
        HomeScreen.idle();
    }

    private long sleepTime(int id) {
        return prefs.getLong(PrefKeys.buildKey(10, id), 0L);
    }

    private HoleList holes(int id) {
        return new HoleList(prefs.getString(PrefKeys.buildKey(11, id), null));
    }

    private void windowAroundNow(int id, int type) {
        final Calendar now = Calendar.getInstance();
        final int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        final PrefsList windows = new PrefsList(prefs, PrefKeys.buildKey(21, id), 1);
        // A window from 30 minutes before now to 30 minutes after, wrapped into 0..1439. For
        // example, at 00:10 (minute 10) it runs from 1420 to 40, across midnight.
        windows.add(new SleepRule((minute + 1410) % 1440, (minute + 30) % 1440, type));
        windows.save();
    }
}
