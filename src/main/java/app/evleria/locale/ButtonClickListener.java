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

    public final LocaleSettingsActivity activity;
    public final int action;

    public ButtonClickListener(LocaleSettingsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                LocaleSettingsActivity settings = activity;
                SleepRule sleepRule = new SleepRule(9 * 60, 17 * 60, 3);
                settings.rules.add(sleepRule);
                settings.refreshRuleList();
                settings.updateSaveButton();
                break;
            }
            case 1: {
                LocaleSettingsActivity settings = activity;
                settings.rules.add(new SleepRule(9 * 60, 17 * 60, 3));
                settings.refreshRuleList();
                settings.updateSaveButton();
                break;
            }
            case 2: {
                LocaleSettingsActivity settings = activity;
                ViewGroup v = (ViewGroup) view.getParent().getParent().getParent();
                settings.rules.remove(((Integer) v.getTag()).intValue());
                settings.refreshRuleList();
                settings.updateSaveButton();
                break;
            }
            case 3: {
                LocaleSettingsActivity settings = activity;

                ViewGroup groupLayout = (ViewGroup) view.getParent().getParent();
                int ruleIndex = (Integer) groupLayout.getTag();
                SleepRule sleepRule4 = settings.rules.get(ruleIndex);
                WindowTimeDialog dialog = new WindowTimeDialog(settings, sleepRule4.startMinute, ruleIndex, 1);
                dialog.show();
                break;
            }
            case 4: {
                LocaleSettingsActivity settings = activity;

                ViewGroup groupLayout2 = (ViewGroup) view.getParent().getParent();
                int ruleIndex2 = (Integer) groupLayout2.getTag();
                SleepRule sleepRule2 = settings.rules.get(ruleIndex2);
                WindowTimeDialog dialog2 = new WindowTimeDialog(settings, sleepRule2.endMinute, ruleIndex2, 2);
                dialog2.show();
                break;
            }
            case 5:
                activity.startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
                break;
            case 6: {
                LocaleSettingsActivity settings = activity;
                Context context = view.getContext();
                int color = settings.tintColor;
                ColorPickerDialog dialog3 = new ColorPickerDialog(context, color, new ActivityRef(settings));
                dialog3.setTitle(R.string.tint_color_long);
                dialog3.show();
                break;
            }
            case 7: {
                LocaleSettingsActivity settings = activity;

                SharedPreferences prefs = AppUtils.getPreferences(settings.getApplicationContext());
                SharedPreferences.Editor editor = prefs.edit();
                settings.saveSpinnerSettings(editor, prefs);

                editor.putBoolean(PrefKeys.buildKey(2, settings.widgetId), true);

                editor.apply();

                // Save the pref changes before sending the update signal.
                Intent tmpIntent = new Intent(view.getContext().getApplicationContext(), WidgetUpdater.class);
                tmpIntent.setAction("com.rennotec.android.widgets.evleria.action.RECOMPUTE");
                tmpIntent.putExtra("appWidgetId", settings.widgetId);
                tmpIntent.putExtra("evleria.reset_timer", true);
                view.getContext().getApplicationContext().sendBroadcast(tmpIntent);

                Intent resultValue = new Intent();
                resultValue.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_OK, resultValue);
                settings.finish();
                break;
            }
            case 8: {
                LocaleSettingsActivity settings = activity;
                Intent resultValue2 = new Intent();
                resultValue2.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue2);
                settings.finish();
                break;
            }
            case 9: {
                LocaleSettingsActivity settings = activity;
                Intent goToMarket = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.rennotec.android.applications.evleria.paid"));
                goToMarket.addCategory("android.intent.category.BROWSABLE");
                try {
                    settings.startActivity(goToMarket);
                } catch (ActivityNotFoundException ignored2) {
                    // No app can open the store link; tell the user.
                    Toast.makeText(view.getContext().getApplicationContext(), R.string.cant_find_marketplace, Toast.LENGTH_LONG).show();
                }
                Intent resultValue3 = new Intent();
                resultValue3.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue3);
                settings.finish();
                break;
            }
            case 10: {
                LocaleSettingsActivity settings = activity;
                Intent goToMarket1 = new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=com.rennotec.android.applications.evleria.free"));
                goToMarket1.addCategory("android.intent.category.BROWSABLE");
                try {
                    settings.startActivity(goToMarket1);
                } catch (ActivityNotFoundException ignored) {
                    // No app can open the store link; tell the user.
                    Toast.makeText(view.getContext().getApplicationContext(), R.string.cant_find_marketplace, Toast.LENGTH_LONG).show();
                }
                Intent resultValue4 = new Intent();
                resultValue4.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue4);
                settings.finish();
                break;
            }
            default: {
                LocaleSettingsActivity settings = activity;
                Intent resultValue5 = new Intent();
                resultValue5.putExtra("appWidgetId", settings.widgetId);
                settings.setResult(Activity.RESULT_CANCELED, resultValue5);
                settings.finish();
                break;
            }
        }
    }
}
