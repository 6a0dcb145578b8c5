/*
 * Lets the user pick one of four widget events (sleep, start hole, end hole, wake) from a
 * single-choice list and stores it as a JSON config with an "event" value and this app's version
 * code. Setup of the list, title, subtitle, Up and the hint follows the same steps as the
 * condition editor, but uses R.array.sleep_meter_events. buildConfig maps the checked row's string
 * resource ID to an event code 1 to 4 and stores EnumUtil.ordinal of it. restoreState and getBlurb
 * read the event back with AppUtils.getEvent and use EnumUtil.ordinal of it as a list row or an
 * index into R.array.sleep_meter_commands. Validity is checked with AppUtils.isSettingConfigValid.
 */
package com.rennotec.android.widgets.evleria.locale;

import app.evleria.locale.PrefKeys;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.rennotec.android.widgets.evleria.R;

import app.plugin.PluginConfigActivity;

import actionbar.ActionBarImpl;

import resources.ResourceArrays;

import toolbar.ToolbarWrapper;

import util.AppUtils;
import util.EnumUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the "Edit" activity for a Locale Plug-in config.
 * <p>
 * A config submits a verb to be executed when the config runs.
 * For this plugin, the verb is either:  SLEEP, START HOLE, END HOLE, WAKE
 */
public final class EditSettingActivity extends PluginConfigActivity
{

    /**
     * Set in onCreate; restoreState and buildConfig use it, so they need onCreate to have run
     * first.
     */
    public ListView listView = null;

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.locale_setting_activity);

        listView = (ListView) findViewById(android.R.id.list);

        // Row text comes from sleep_meter_events, and buildConfig reads the same array as resource
        // IDs, so the labels there must be the four IDs tested below.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.sleep_meter_events)));

        /*
         * Find the caller info for display
         */
        CharSequence label = null;
        try
        {
            // An unknown calling package leaves label null and the default title in place.
            label = getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(getCallingPackage(), 0));
        }
        catch (final PackageManager.NameNotFoundException e)
        {
            // Leave the title as it is.
        }
        if (null != label) {
            setTitle(label);
        }

        /*
         * Show the subtitle and enable navigation up
         */
        final ActionBarImpl actionBar = getActionBarCompat();
        if (null != actionBar)
        {
            final String subtitle = actionBar.context.getString(R.string.sleep_meter_subtitle);
            final ToolbarWrapper toolbar = actionBar.decorToolbar;
            toolbar.subtitle = subtitle;
            // The subtitle is stored every time, but shown only when the title display option is
            // set.
            if ((toolbar.displayOptions & ActionBar.DISPLAY_SHOW_TITLE) != 0)
            {
                toolbar.toolbar.setSubtitle(subtitle);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item)
    {
        // Up just finishes the activity and returns to the caller.
        if (android.R.id.home == item.getItemId())
        {
            /*
             * Since this is a child activity of a setting in Locale,
             * "Up" should take the user back to Locale.
             */
            finish();
            return true;
        }

        return false;
    }

    @Override
    public final void onResume()
    {
        super.onResume();

        /*
         * Show the hint unless a widget is set up for Locale
         */
        final SharedPreferences prefs = AppUtils.getPreferences(this);
        final int appWidgetId = prefs.getInt("locale_widget_id", -1);
        final TextView hint = (TextView) findViewById(2131296547);
        // The hint is hidden only when a widget id other than -1 is saved, the boolean under
        // buildKey(2, id) is true and the int under buildKey(5, id) is 0.
        hint.setVisibility(appWidgetId != -1 && prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)
                && prefs.getInt(PrefKeys.buildKey(5, appWidgetId), 0) == 0 ? View.GONE : View.VISIBLE);
        if (View.VISIBLE == hint.getVisibility())
        {
            hint.setText(Html.fromHtml(getResources().getString(2131624075, getResources().getString(2131624029))));
        }
    }

    @Override
    public final boolean isConfigValid(final JSONObject object)
    {
        // The same check guards restoreState, so only configs that pass it restore a selection.
        return AppUtils.isSettingConfigValid(object);
    }

    @Override
    public final void restoreState(final JSONObject object)
    {
        if (AppUtils.isSettingConfigValid(object))
        {
            final int event = AppUtils.getEvent(object);
            // The list row is EnumUtil.ordinal of the stored event, so the row order in
            // sleep_meter_events must agree with that mapping.
            listView.setItemChecked(EnumUtil.ordinal(event), true);
        }
    }

    @Override
    public final String getBlurb(final JSONObject object)
    {
        final int event = AppUtils.getEvent(object);
        // The blurb comes from a different array, sleep_meter_commands, indexed by the same
        // ordinal, so its order must match as well.
        return getString(ResourceArrays.resourceIdAt(this.getApplicationContext(), R.array.sleep_meter_commands, EnumUtil.ordinal(event)));
    }

    @Override
    public final JSONObject buildConfig()
    {
        // Stays null while no event is selected
        JSONObject object = null;
        // With no row checked, null is returned.
        if (AdapterView.INVALID_POSITION != listView.getCheckedItemPosition())
        {
            final int itemPos = listView.getCheckedItemPosition();
            // The row is converted to its label's resource ID, so the event chosen does not depend
            // on the row order.
            final int resId = ResourceArrays.resourceIdAt(getApplicationContext(), R.array.sleep_meter_events, itemPos);
            // Event codes: 1 sleep, 2 start hole, 3 end hole, 4 wake
            int event;
            if (R.string.locale_widget_event_sleep == resId)
            {
                event = 1;
            }
            else if (R.string.locale_widget_event_wake == resId)
            {
                event = 4;
            }
            else if (R.string.locale_widget_event_start_hole == resId)
            {
                event = 2;
            }
            else if (R.string.locale_widget_event_end_hole == resId)
            {
                event = 3;
            }
            else
            {
                // Reached only if sleep_meter_events holds an ID not tested above.
                throw new AssertionError();
            }
            final Context applicationContext = getApplicationContext();
            object = new JSONObject();
            try
            {
                final PackageManager packageManager = applicationContext.getPackageManager();
                final String packageName = applicationContext.getPackageName();
                final PackageInfo packageInfo;
                try
                {
                    packageInfo = packageManager.getPackageInfo(packageName, 0);
                }
                catch (final PackageManager.NameNotFoundException e)
                {
                    // This app's own package is expected to always be found.
                    throw new AssertionError(e);
                }
                final long versionCode;
                // API 28 and later expose a long version code; older versions use the int field.
                if (Build.VERSION.SDK_INT >= 28)
                {
                    versionCode = packageInfo.getLongVersionCode();
                }
                else
                {
                    versionCode = packageInfo.versionCode;
                }
                object.put("version_code", versionCode);
                // The stored value is EnumUtil.ordinal of the code, not the raw code; restoreState
                // and getBlurb use that same ordinal to choose a row and a command string.
                object.put("event", EnumUtil.ordinal(event));
            }
            catch (final JSONException e)
            {
                throw new RuntimeException(e);
            }
        }
        return object;
    }

}
