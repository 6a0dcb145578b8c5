package com.rennotec.android.widgets.evleria.locale;

import model.HoleList;

import app.evleria.locale.PrefKeys;

import app.receiver.BaseReceiver;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.rennotec.android.widgets.evleria.WidgetUpdater;

import util.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the "fire" BroadcastReceiver for a Locale Plug-in.
 * <p>
 * This is where the verb to be executed should be handled.
 * For this plugin, the verb is either:  SLEEP, START HOLE, END HOLE, or WAKE
 */
public class FireReceiver extends BaseReceiver
{

    /*
     * Passes the event on to the widget updater when it makes sense for the widget's current state.
     */
    @Override
    public final void onReceive(final Context pContext, final Intent pIntent)
    {
        if (AppUtils.hasUnreadableExtras(pIntent))
        {
            return;
        }

        // Only the fire-setting action is handled.
        if (!"com.twofortyfouram.locale.intent.action.FIRE_SETTING".equals(pIntent.getAction()))
        {
            //Ignore anything we don't understand
            return;
        }

        //Make sure that this broadcast is either for the same app _or_ explicitly for this class
        if (!pContext.getPackageName().equals(pIntent.getPackage()) && !new ComponentName(pContext, getClass().getName()).equals(pIntent.getComponent()))
        {
            return;
        }

        final Bundle bundle = pIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        // Checked again now that the bundle extra has been read out of the intent.
        if (AppUtils.hasUnreadableExtras(pIntent))
        {
            return;
        }
        if (null == bundle)
        {
            return;
        }

        final String json = bundle.getString("com.twofortyfouram.locale.intent.extra.STRING_JSON");
        if (null == json)
        {
            return;
        }

        final JSONObject jsonObj;
        try
        {
            jsonObj = new JSONObject(json);
        }
        catch (final JSONException e)
        {
            return;
        }

        if (!AppUtils.isSettingConfigValid(jsonObj))
        {
            // 18: condition unknown
            this.setResultCode(18);
            return;
        }

        /*
         * Initialize some run-state variables
         */
        final SharedPreferences prefs = AppUtils.getPreferences(pContext);
        // Nothing happens unless a widget is chosen for Locale, its key-2 flag is set and its
        // key-5 value is 0. QueryReceiver and the edit screens use the same gate.
        final int appWidgetId = prefs.getInt("locale_widget_id", -1);
        if (-1 == appWidgetId) {
            return;
        }
        if (!prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)) {
            return;
        }
        if (0 != prefs.getInt(PrefKeys.buildKey(5, appWidgetId), 0)) {
            return;
        }
        final HoleList holeList = new HoleList(1);
        // A nonzero value under key 10 means the widget is asleep.
        final boolean isAsleep = 0L != prefs.getLong(PrefKeys.buildKey(10, appWidgetId), 0L);
        holeList.parse(prefs.getString(PrefKeys.buildKey(11, appWidgetId), null));
        // In a hole while asleep and the last hole has no end yet
        boolean isInHole = false;
        if (isAsleep) {
            final ArrayList holes = holeList.holes;
            // An endMinute of 0 marks a hole that is still open. isInHole is only set while
            // asleep, so END_HOLE is only ever accepted while asleep.
            if (!holes.isEmpty() && 0 == holeList.get(holes.size() - 1).endMinute) {
                isInHole = true;
            }
        }

        /*
         * Only act on events that make sense for the widget's current state
         */
        final int event = AppUtils.getEvent(jsonObj);
        Intent updateIntent = new Intent(pContext, WidgetUpdater.class);
        // && binds tighter than ||. SLEEP is accepted only while awake and WAKE only while asleep;
        // both flip the wake state.
        if (!isAsleep && 1 == event || isAsleep && 4 == event)
        {
            updateIntent.setAction("com.rennotec.android.widgets.evleria.action.TOGGLE_WAKE_STATE");
        }
        else if (isAsleep && !isInHole && 2 == event || isInHole && 3 == event)
        {
            // START_HOLE needs the widget asleep with no open hole. END_HOLE needs an open hole.
            // Both flip the hole state.
            updateIntent.setAction("com.rennotec.android.widgets.evleria.action.TOGGLE_HOLE_STATE");
        }
        else
        {
            // Any other pairing, such as SLEEP while already asleep, is logged and dropped.
            final String eventName;
            switch (event)
            {
                case 1:
                    eventName = "SLEEP";
                    break;
                case 2:
                    eventName = "START_HOLE";
                    break;
                case 3:
                    eventName = "END_HOLE";
                    break;
                case 4:
                    eventName = "WAKE";
                    break;
                default:
                    throw new NullPointerException();
            }
            Log.i("SLS_SMW", "Refused to do anything with locale/tasker event to " + eventName + " because it doesn't make sense while the widget is " + (isAsleep ? "ASLEEP" : "AWAKE") + " and " + (isInHole ? "" : "not ") + "in a hole");
            return;
        }
        updateIntent.putExtra("appWidgetId", appWidgetId);
        updateIntent.setData(ContentUris.withAppendedId(Uri.parse("touch://" +
                prefs.getString(PrefKeys.buildKey(3, appWidgetId), "oops") +
                "/toggle_wake_state_on_locale_event"), appWidgetId));

        pContext.sendBroadcast(updateIntent);
    }
}
