/*
 * Handles the settings screen's buttons with one listener, where the action code picks the
 * behaviour. Rule buttons change settings.rules, then rebuild the rule list and refresh the save
 * button. Time buttons open a WindowTimeDialog for one rule. The save action writes preferences,
 * asks WidgetUpdater to recompute and finishes with RESULT_OK. The cancel, store and unrecognised
 * actions finish with RESULT_CANCELED, and every finishing branch returns the widget id to the
 * caller.
 */
package app.evleria.locale;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.colorpicker.ColorPickerDialog;

import com.rennotec.android.widgets.evleria.R;
import com.rennotec.android.widgets.evleria.WidgetUpdater;

import util.AppUtils;

public final class ButtonClickListener implements View.OnClickListener {

    public final LocaleSettingsActivity settings;
    /**
     * Chooses the branch in onClick: codes 0 to 10 each have their own branch, and any other value
     * finishes as cancelled.
     */
    public final int action;

    public ButtonClickListener(LocaleSettingsActivity settings, int action) {
        this.action = action;
        this.settings = settings;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                // Adds a default rule from 540 to 1020 minutes past midnight (9:00 to 17:00) with
                // type 3, the code the rule-type spinner gives IGNORE_POWER_SOURCE.
                SleepRule sleepRule = new SleepRule(9 * 60, 17 * 60, 3);
                settings.rules.add(sleepRule);
                settings.refreshRuleList();
                settings.updateSaveButton();
                break;
            }
            case 1: {
                settings.rules.add(new SleepRule(9 * 60, 17 * 60, 3));
                settings.refreshRuleList();
                settings.updateSaveButton();
                break;
            }
            case 2: {
                // The rule's row stores its index in rules as an Integer tag, three parents above
                // this button.
                ViewGroup v = (ViewGroup) view.getParent().getParent().getParent();
                // Calling intValue() makes this remove by position; passing the Integer itself
                // would choose remove(Object) and search for an equal element. Later rules shift
                // down by one, which is why the list is rebuilt next.
                settings.rules.remove(((Integer) v.getTag()).intValue());
                settings.refreshRuleList();
                settings.updateSaveButton();
                break;
            }
            case 3: {
                // The time button sits two parents below the tagged row.
                ViewGroup groupLayout = (ViewGroup) view.getParent().getParent();
                int ruleIndex = (Integer) groupLayout.getTag();
                SleepRule sleepRule = settings.rules.get(ruleIndex);
                // The dialog opens at the rule's current start time; kind 1 makes its listener
                // write the picked time back to startMinute.
                WindowTimeDialog dialog = new WindowTimeDialog(settings, sleepRule.startMinute, ruleIndex, 1);
                dialog.show();
                break;
            }
            case 4: {
                ViewGroup groupLayout = (ViewGroup) view.getParent().getParent();
                int ruleIndex = (Integer) groupLayout.getTag();
                SleepRule sleepRule = settings.rules.get(ruleIndex);
                // Kind 2 makes the dialog's listener write to endMinute instead.
                WindowTimeDialog dialog = new WindowTimeDialog(settings, sleepRule.endMinute, ruleIndex, 2);
                dialog.show();
                break;
            }
            case 5:
                // Opens the system screen where the user grants Do Not Disturb access.
                settings.startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
                break;
            case 6: {
                Context context = view.getContext();
                int color = settings.tintColor;
                // The picker starts at the current tint colour and reaches the activity through an
                // ActivityRef.
                ColorPickerDialog dialog = new ColorPickerDialog(context, color, new ActivityRef(settings));
                dialog.setTitle(R.string.tint_color_long);
                dialog.show();
                break;
            }
            case 7: {
                SharedPreferences prefs = AppUtils.getPreferences(settings.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                // The spinner choices go into the same editor, so one apply() stores them together
                // with the flag below.
                settings.saveSpinnerSettings(editor, prefs);

                // Marks this widget by writing true under the key PrefKeys builds from 2 and the
                // widget id.
                editor.putBoolean(PrefKeys.buildKey(2, settings.widgetId), true);

                // apply() updates the in-memory preferences at once and writes to disk later, so a
                // reader in this process sees the new values when the broadcast arrives.
                editor.apply();

                // Save the pref changes before sending the update signal.
                Intent recomputeIntent = new Intent(view.getContext().getApplicationContext(), WidgetUpdater.class);
                recomputeIntent.setAction("com.rennotec.android.widgets.evleria.action.RECOMPUTE");
                // The id tells WidgetUpdater which widget to recompute, and every save sets the
                // reset flag to true.
                recomputeIntent.putExtra("appWidgetId", settings.widgetId);
                recomputeIntent.putExtra("evleria.reset_timer", true);
                view.getContext().getApplicationContext().sendBroadcast(recomputeIntent);

                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", settings.widgetId);
                // Only this branch reports RESULT_OK.
                settings.setResult(Activity.RESULT_OK, resultValue);
                settings.finish();
                break;
            }
            case 8: {
                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue);
                settings.finish();
                break;
            }
            case 9: {
                // Opens the app's store page; the BROWSABLE category limits handlers to activities
                // that accept links opened from a browser.
                Intent goToMarket = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.rennotec.android.applications.evleria.paid"));
                goToMarket.addCategory("android.intent.category.BROWSABLE");
                try {
                    settings.startActivity(goToMarket);
                } catch (ActivityNotFoundException ignored) {
                    // No app can open the store link; tell the user.
                    Toast.makeText(view.getContext().getApplicationContext(), R.string.cant_find_marketplace, Toast.LENGTH_LONG).show();
                }
                // The screen finishes as cancelled whether or not the store opened.
                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue);
                settings.finish();
                break;
            }
            case 10: {
                // Same as case 9, but for the other store listing.
                Intent goToMarket = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.rennotec.android.applications.evleria.free"));
                goToMarket.addCategory("android.intent.category.BROWSABLE");
                try {
                    settings.startActivity(goToMarket);
                } catch (ActivityNotFoundException ignored) {
                    // No app can open the store link; tell the user.
                    Toast.makeText(view.getContext().getApplicationContext(), R.string.cant_find_marketplace, Toast.LENGTH_LONG).show();
                }
                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue);
                settings.finish();
                break;
            }
            default: {
                // Any action code not listed above finishes exactly like case 8.
                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue);
                settings.finish();
                break;
            }
        }
    }
}
