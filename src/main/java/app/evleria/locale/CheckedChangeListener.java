/*
 * Sends checkbox changes to the settings activity according to kind: 0 refreshes the time label, 1
 * stores showEyes, and any other kind stores showOutline. The last two then update view
 * visibility.
 */
package app.evleria.locale;

import android.widget.CompoundButton;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    public final LocaleSettingsActivity settings;
    public final int kind;

    public CheckedChangeListener(LocaleSettingsActivity localeSettingsActivity, int kind) {
        this.kind = kind;
        this.settings = localeSettingsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
        switch (kind) {
            case 0:
                // Kind 0 ignores isChecked and only redraws the label.
                settings.updateTimeLabel();
                break;
            case 1: {
                settings.showEyes = isChecked;
                settings.updateViewVisibility();
                break;
            }
            default: {
                settings.showOutline = isChecked;
                settings.updateViewVisibility();
                break;
            }
        }
    }
}
