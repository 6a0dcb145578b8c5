package com.rennotec.android.widgets.evleria.locale;

import model.HoleList;

import app.evleria.locale.PrefKeys;

import app.receiver.BaseReceiver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import util.AppUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the "query" BroadcastReceiver for a Locale Plug-in condition.
 * <p>
 * For this plugin, the world state is "is the widget asleep?" and the user wants that condition to be
 * "does the widget think I'm awake?"
 * <p>
 * Result codes: 16 satisfied, 17 unsatisfied, 18 unknown.
 */
public final class QueryReceiver extends BaseReceiver
{

    /*
     * The result is reported through the result code of the ordered broadcast.
     */
    @Override
    public final void onReceive(final Context pContext, final Intent pIntent)
    {
        if (AppUtils.hasUnreadableExtras(pIntent))
        {
            return;
        }

        // The answer travels back as the result code, which only reaches the host on an ordered
        // broadcast.
        if (!isOrderedBroadcast())
        {
            return;
        }

        if (!"com.twofortyfouram.locale.intent.action.QUERY_CONDITION".equals(pIntent.getAction()))
        {
            this.setResultCode(18);
            return;
        }

        /*
         * Make sure that the broadcast is explicitly for this receiver.
         */
        final String receiver = QueryReceiver.class.getName();
        if (!new ComponentName(pContext, receiver).equals(pIntent.getComponent()))
        {
            this.setResultCode(18);
            // Aborting keeps later receivers from handling a query that was aimed at another
            // component.
            this.abortBroadcast();
            return;
        }

        final Bundle bundle = pIntent.getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
        if (AppUtils.hasUnreadableExtras(pIntent))
        {
            return;
        }
        if (null == bundle)
        {
            //No bundle extra was provided to us, so we can't do anything
            this.setResultCode(18);
            return;
        }

        final String json = bundle.getString("com.twofortyfouram.locale.intent.extra.STRING_JSON");
        if (null == json)
        {
            // A missing or unparsable JSON string returns without setting a result code, so the
            // broadcast keeps whatever code it already had.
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

        if (!AppUtils.isConditionConfigValid(jsonObj))
        {
            this.setResultCode(18);
            return;
        }

        /*
         * Initialize some run-state variables
         */
        final SharedPreferences prefs = AppUtils.getPreferences(pContext);
        // Same gate as FireReceiver. Without a chosen widget, a set key-2 flag and a zero key-5
        // value, the answer is 18.
        final int appWidgetId = prefs.getInt("locale_widget_id", -1);

        final int result;
        if (appWidgetId != -1 &&
                prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false) &&
                prefs.getInt(PrefKeys.buildKey(5, appWidgetId), 0) == 0) {
            final String holesValue = prefs.getString(PrefKeys.buildKey(11, appWidgetId), null);
            final HoleList holeList = new HoleList(holesValue);
            // Awake when not sleeping, or while in a hole that has no end yet
            final boolean isAwake;
            // While asleep, the widget counts as awake only inside an open hole. For example,
            // asleep with the last hole's endMinute at 0 and "awake": true gives 16.
            if (0L != prefs.getLong(PrefKeys.buildKey(10, appWidgetId), 0L))
            {
                final ArrayList holes = holeList.holes;
                isAwake = !holes.isEmpty() && 0 == holeList.get(holes.size() - 1).endMinute;
            }
            else
            {
                isAwake = true;
            }

            final boolean expectedAwake;
            try
            {
                expectedAwake = jsonObj.getBoolean("awake");
            }
            catch (final JSONException e)
            {
                throw new RuntimeException(e);
            }

            // 16 when the state matches the one the user asked for, 17 when it does not.
            result = isAwake == expectedAwake ? 16 : 17;
        } else {
            result = 18;
        }

        // Ensures only the three Locale result codes are ever sent.
        if (16 != result && 17 != result && 18 != result)
        {
            throw new AssertionError(AppUtils.format("result=%d is not one of [%d, %d, %d]", result, 16, 17, 18));
        }

        this.setResultCode(result);
    }
}
