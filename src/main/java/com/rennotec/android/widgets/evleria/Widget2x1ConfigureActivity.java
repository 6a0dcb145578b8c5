/*
 * Configuration screen for the 2x1 widget, built on LocaleSettingsActivity with two TimeButton
 * pickers whose minutes are stored per widget under key indexes 12 and 13. Saving spinner settings
 * always writes mode 0 and then calls saveSettings, so the offsets are stored every time.
 * Restoring spinner state reloads them through loadSettings. setupViews zeroes both pickers and
 * attaches their buttons, so it must run before loadSettings, or the loaded offsets are
 * overwritten with 0. The preview is sized to 160×100 dp.
 */
package com.rennotec.android.widgets.evleria;

import app.evleria.locale.LocaleSettingsActivity;
import app.evleria.locale.PrefKeys;
import app.evleria.locale.TimeButton;

import android.content.SharedPreferences;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

public class Widget2x1ConfigureActivity extends LocaleSettingsActivity {
  /**
   * Labelled with the enter_hours string, yet its value is kept and saved as minutes.
   */
  public final TimeButton holeStartOffsetPicker = new TimeButton(R.string.enter_hours);
  public final TimeButton holeEndOffsetPicker = new TimeButton(R.string.enter_minutes);

  public Widget2x1ConfigureActivity() {
    super(R.layout.widget_configure2x1);
  }

  @Override
  public final void saveSettings(SharedPreferences.Editor editor, SharedPreferences prefs) {
    super.saveSettings(editor, prefs);
    // Key index 12 for this widget holds the start picker's minutes, and index 13 holds the end
    // picker's minutes.
    editor.putInt(PrefKeys.buildKey(12, widgetId), this.holeStartOffsetPicker.minutes);
    editor.putInt(PrefKeys.buildKey(13, widgetId), this.holeEndOffsetPicker.minutes);
  }

  @Override
  public final void saveSpinnerSettings(SharedPreferences.Editor editor, SharedPreferences prefs) {
    super.saveSpinnerSettings(editor, prefs);
    // Mode is fixed at 0, the same value the 1x1 screen stores for its first spinner entry.
    editor.putInt(PrefKeys.buildKey(5, widgetId), 0);
    saveSettings(editor, prefs);
  }

  @Override
  public void configureLayoutParams(LinearLayout.LayoutParams layoutParams) {
    // At density 1.5, 160×100 dp becomes 240×150 px.
    layoutParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
    layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
  }

  @Override
  public final void loadSettings(SharedPreferences prefs) {
    super.loadSettings(prefs);
    // Missing keys default to 0 minutes for either picker.
    this.holeStartOffsetPicker.setMinutes(prefs.getInt(PrefKeys.buildKey(12, this.widgetId), 0));
    this.holeEndOffsetPicker.setMinutes(prefs.getInt(PrefKeys.buildKey(13, this.widgetId), 0));
  }

  @Override
  public final void restoreSpinnerState(SharedPreferences prefs) {
    super.restoreSpinnerState(prefs);
    this.loadSettings(prefs);
  }

  @Override
  public View createBannerView() {
    final View view = LayoutInflater.from(this).inflate(R.layout.banner_view_alarm2x1, null);
    // Hides the default row and shows the alarm row, so the banner shows the alarm layout.
    view.findViewById(R.id.default_row_view).setVisibility(View.GONE);
    view.findViewById(R.id.alarm_row_view).setVisibility(View.VISIBLE);
    return view;
  }

  @Override
  public final void setupViews() {
    super.setupViews();
    final View generalSettings = this.findViewById(R.id.widget_configure_general_settings);
    this.bindListeners(generalSettings);
    final Button holeStartOffsetButton = (Button)this.findViewById(R.id.hours_button);
    final Button holeEndOffsetButton = (Button)this.findViewById(R.id.minutes_button);
    // Resets both values before wiring, so a later loadSettings call is what supplies saved
    // offsets.
    this.holeStartOffsetPicker.minutes = 0;
    this.holeEndOffsetPicker.minutes = 0;
    this.holeStartOffsetPicker.display = holeStartOffsetButton;
    this.holeEndOffsetPicker.display = holeEndOffsetButton;
    // Each TimeButton serves as both the display holder and the click listener for its own button.
    holeStartOffsetButton.setOnClickListener(this.holeStartOffsetPicker);
    holeEndOffsetButton.setOnClickListener(this.holeEndOffsetPicker);
  }  
}
