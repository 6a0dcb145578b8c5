/*
 * Lets the user choose between an awake and an asleep condition in a single-choice list, and
 * stores that choice as a JSON config holding an "awake" boolean plus this app's version code.
 * onCreate builds the list, sets the title to the calling app's label, and sets up the subtitle
 * and Up navigation. onResume shows a setup hint unless a widget is configured. buildConfig and
 * restoreState move between list rows and the JSON value by comparing string resource IDs from
 * R.array.awake_asleep, not by fixed positions. Valid configs are checked by
 * AppUtils.isConditionConfigValid in both isConfigValid and restoreState.
 */
package com.rennotec.android.widgets.evleria.locale;

import app.evleria.locale.PrefKeys;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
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

import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the "Edit" activity for a Locale Plug-in condition.
 * <p>
 * A condition should detect the state of the world and report if the state matches what the user wanted.
 * For this plugin, the world state is "is the widget asleep?" and the user wants that condition to be
 * "does the widget think I'm awake?"
 */
public final class EditActivity extends PluginConfigActivity
{

    /**
     * Holds the single-choice list once onCreate has inflated the layout; restoreState and
     * buildConfig read and set its checked row, so they depend on onCreate having run first.
     */
    public ListView listView = null;

    @Override
    public final void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.locale_setting_activity);

        listView = (ListView) findViewById(android.R.id.list);

        // The rows are the strings of R.array.awake_asleep; the same array is later read as
        // resource IDs, so its order and its two string IDs must stay matched with restoreState
        // and buildConfig.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, android.R.id.text1, getResources().getStringArray(R.array.awake_asleep)));

        /*
         * Find the caller info for display
         */
        CharSequence label = null;
        try
        {
            // If the calling package cannot be found, NameNotFoundException leaves label null and
            // the activity keeps its default title.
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
            // The subtitle is always stored on the toolbar wrapper, but it is pushed to the
            // visible toolbar only when DISPLAY_SHOW_TITLE is set in the wrapper's display
            // options.
            final String subtitle = actionBar.context.getString(R.string.sleep_meter_subtitle);
            final ToolbarWrapper toolbar = actionBar.decorToolbar;
            toolbar.subtitle = subtitle;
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
        // Up finishes this activity instead of opening a parent, so control returns to whatever
        // started it.
        if (android.R.id.home == item.getItemId())
        {
            /*
             * Since this is a child activity of a setting in Locale,
             * "Up" should take the user back to Locale.
             */
            finish();
            return true;
        }

        // Returning false lets normal menu processing continue for any item other than Up.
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
        // The hint is hidden only when all three hold: a widget id other than -1 is stored, the
        // boolean under buildKey(2, id) is true, and the int under buildKey(5, id) is 0. For
        // example, id 7 with the flag true but an int of 3 keeps the hint visible.
        hint.setVisibility(appWidgetId != -1 && prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)
                && prefs.getInt(PrefKeys.buildKey(5, appWidgetId), 0) == 0 ? View.GONE : View.VISIBLE);
        if (View.VISIBLE == hint.getVisibility())
        {
            // The hint text is formatted and parsed as HTML only when it is shown.
            hint.setText(Html.fromHtml(getResources().getString(2131624075, getResources().getString(2131624029))));
        }
    }

    @Override
    public final boolean isConfigValid(final JSONObject object)
    {
        return AppUtils.isConditionConfigValid(object);
    }

    @Override
    public final void restoreState(final JSONObject object)
    {
        if (AppUtils.isConditionConfigValid(object))
        {
            final Context applicationContext = getApplicationContext();
            final int checkedResId;
            try
            {
                // getBoolean throws JSONException when "awake" is missing or not a boolean; it is
                // rethrown unchecked, so a config that passed validation is expected to always
                // carry it.
                checkedResId = object.getBoolean("awake") ? R.string.locale_widget_awake : R.string.locale_widget_asleep;
            }
            catch (final JSONException e)
            {
                throw new RuntimeException(e);
            }

            /*
             * Find the list position of the checked label
             */
            final TypedArray array = applicationContext.getResources().obtainTypedArray(R.array.awake_asleep);
            // Linear search of the array's resource IDs; position stays -1 when no entry matches
            // the chosen label ID.
            int position = -1;
            try
            {
                for (int index = 0; index < array.length(); index++)
                {
                    if (array.getResourceId(index, 0) == checkedResId)
                    {
                        position = index;
                        break;
                    }
                }
            }
            finally
            {
                // Recycling in finally releases the TypedArray even if the lookup throws.
                array.recycle();
            }
            if (-1 == position)
            {
                // Reaching here means awake_asleep does not contain the label this method expects,
                // so restoring fails loudly instead of checking a wrong row.
                throw new NoSuchElementException();
            }
            // On the single-choice list, checking this row also unchecks any other.
            listView.setItemChecked(position, true);
        }
    }

    @Override
    public final String getBlurb(final JSONObject object)
    {
        final boolean awake;
        try
        {
            awake = object.getBoolean("awake");
        }
        catch (final JSONException e)
        {
            throw new RuntimeException(e);
        }

        // Like restoreState, this reads "awake" and fails with an unchecked exception if the key
        // is missing; true and false pick two different strings.
        return awake ? getString(2131624073) : getString(2131624071);
    }

    @Override
    public final JSONObject buildConfig()
    {
        // Stays null while nothing is selected
        JSONObject object = null;
        // When no row is checked, the null object is returned unchanged.
        if (AdapterView.INVALID_POSITION != listView.getCheckedItemPosition())
        {
            final int itemPos = listView.getCheckedItemPosition();
            // The checked row is turned back into its string resource ID, so the branches below
            // decide by label identity; for example, row 1 yields whichever ID sits second in
            // awake_asleep.
            final int resId = ResourceArrays.resourceIdAt(getApplicationContext(), R.array.awake_asleep, itemPos);
            boolean checkedAwake;
            if (R.string.locale_widget_awake == resId)
            {
                checkedAwake = true;
            }
            else if (R.string.locale_widget_asleep == resId)
            {
                checkedAwake = false;
            }
            else
            {
                // Any other ID means the array holds an entry these branches do not handle.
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
                    // Looking up this app's own package is treated as something that cannot fail,
                    // so it surfaces as an AssertionError.
                    throw new AssertionError(e);
                }
                final long versionCode;
                // From API 28 the long version code is read; earlier versions use the int
                // versionCode field, widened to long.
                if (Build.VERSION.SDK_INT >= 28)
                {
                    versionCode = packageInfo.getLongVersionCode();
                }
                else
                {
                    versionCode = packageInfo.versionCode;
                }
                // The version code is written next to the choice, so a stored config records which
                // build of the app created it.
                object.put("version_code", versionCode);
                object.put("awake", checkedAwake);
            }
            catch (final JSONException e)
            {
                throw new RuntimeException(e);
            }
        }
        return object;
    }

}
