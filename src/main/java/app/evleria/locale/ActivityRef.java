/*
 * Holds the settings activity so the colour picker dialog can reach it.
 */
package app.evleria.locale;

public final class ActivityRef {

    public final LocaleSettingsActivity activity;

    public ActivityRef(LocaleSettingsActivity localeSettingsActivity) {
        this.activity = localeSettingsActivity;
    }
}
