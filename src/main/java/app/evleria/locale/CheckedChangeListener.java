package app.evleria.locale;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final LocaleSettingsActivity activity;
    public final int kind;

    public CheckedChangeListener(LocaleSettingsActivity localeSettingsActivity, int pos) {
        this.kind = pos;
        this.activity = localeSettingsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (kind) {
            case 0:
                activity.updateTimeLabel();
                break;
            case 1: {
                LocaleSettingsActivity settings = activity;
                settings.volumeEnabled = isChecked;
                settings.updateViewVisibility();
                break;
            }
            default: {
                LocaleSettingsActivity settings = activity;
                settings.vibrateEnabled = isChecked;
                settings.updateViewVisibility();
                break;
            }
        }
    }
}
