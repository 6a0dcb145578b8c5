/*
 * Stores a picked time into the start or end of one rule, then rebuilds the rule list and
 * refreshes the save button.
 */
package app.evleria.locale;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class WindowTimeListener implements TimePickerDialog.OnTimeSetListener {

    /**
     * Index into settings.rules, taken when the dialog opened.
     */
    public final int windowIndex;
    public final int fieldKind;
    public final LocaleSettingsActivity settings;

    public WindowTimeListener(int windowIndex, int fieldKind, LocaleSettingsActivity localeSettingsActivity) {
        this.windowIndex = windowIndex;
        this.fieldKind = fieldKind;
        this.settings = localeSettingsActivity;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // If rules has shrunk to windowIndex entries or fewer since then, the pick is dropped
        // instead of throwing.
        if (settings.rules.size() > windowIndex) {
            SleepRule sleepRule = settings.rules.get(windowIndex);
            if (fieldKind == 1) {
                // Example: 22:15 stores 22*60+15 = 1335.
                sleepRule.startMinute = (hourOfDay * 60) + minute;
            } else {
                sleepRule.endMinute = (hourOfDay * 60) + minute;
            }
            settings.refreshRuleList();
            settings.updateSaveButton();
        }
    }
}
