/*
 * Configuration screen for the 1x1 widget, built on LocaleSettingsActivity with a spinner that
 * picks the widget's mode under key index 5. Spinner position 0 is saved as 0 and also triggers
 * saveSettings; any other position is saved as 1. On restore, the stored int indexes the array
 * from EnumUtil.values(2), and the spinner returns to position 0 only when that element equals 1.
 * The preview is sized to 80×100 dp.
 */
package com.rennotec.android.widgets.evleria;

import app.evleria.locale.LocaleSettingsActivity;
import app.evleria.locale.PrefKeys;
import app.evleria.locale.SpinnerSelectionListener;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import util.EnumUtil;


public class Widget1x1ConfigureActivity extends LocaleSettingsActivity {
  public Widget1x1ConfigureActivity() {
    super(R.layout.widget_configure);
  }

  @Override
  public final void saveSpinnerSettings(SharedPreferences.Editor editor, SharedPreferences prefs) {
    super.saveSpinnerSettings(editor, prefs);
    final Spinner spinner = (Spinner)findViewById(R.id.spinner);
    // Position 0 is the entry that this method treats as update-on-click; its stored value is 0.
    boolean updateAlarmAndWidgetOnButtonClick = spinner.getSelectedItemPosition() == 0;
    editor.putInt(PrefKeys.buildKey(5, widgetId), updateAlarmAndWidgetOnButtonClick ? 0 : 1);
    // In the other mode, saveSettings is skipped and only the base spinner state and the mode are
    // written.
    if (updateAlarmAndWidgetOnButtonClick) {
      saveSettings(editor, prefs);
    }
  }

  @Override
  public final void configureLayoutParams(LinearLayout.LayoutParams layoutParams) {
    // Dip values are scaled by screen density; at density 2.0, 80×100 dp becomes 160×200 px.
    layoutParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics());
    layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
  }

  @Override
  public final void restoreSpinnerState(SharedPreferences prefs) {
    super.restoreSpinnerState(prefs);
    final int savedUpdateAlarmAndWidgetOnButtonClick =
        EnumUtil.values(2)[prefs.getInt(PrefKeys.buildKey(5, widgetId), 0)];
    final Spinner spinner = (Spinner)findViewById(R.id.spinner);
    spinner.setSelection(savedUpdateAlarmAndWidgetOnButtonClick == 1 ? 0 : 1);
  }

  @Override
  public final View createBannerView() {
    // Inflated with no parent, so the view is returned unattached.
    final View view = LayoutInflater.from(this).inflate(R.layout.banner_view1x1, null);
    ((TextView)view.findViewById(R.id.text_view)).setText(R.string.setting_condition_update_alarm_and_widget_label);
    return view;
  }

  @Override
  public final void setupViews() {
    super.setupViews();
    final Spinner spinner = (Spinner)findViewById(R.id.spinner);
    // The order of the array resource fixes the spinner positions, so its first entry must stay
    // the option read as position 0 above.
    final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.widget_list_setting_1x1, android.R.layout.simple_spinner_item);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);
    String[] onlyOnHomeScreenWidget = getResources().getStringArray(R.array.widget_onlyOnHomeScreenWidget_list);
    spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, onlyOnHomeScreenWidget, 0));
  }
}
