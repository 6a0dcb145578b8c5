/*
 * A TimeButton titled with the enable-after string, where every time change also refreshes the
 * activity's time label.
 */
package app.evleria.locale;

import com.rennotec.android.widgets.evleria.R;

public final class WindowTimeButton extends TimeButton {

    public final LocaleSettingsActivity activity;

    public WindowTimeButton(LocaleSettingsActivity localeSettingsActivity) {
        super(R.string.enable_after_long);
        this.activity = localeSettingsActivity;
    }

    @Override
    public final void setMinutes(int minutes) {
        super.setMinutes(minutes);
        // Runs after super, so the button's minutes and text are already updated when the label
        // refreshes.
        activity.updateTimeLabel();
    }
}
