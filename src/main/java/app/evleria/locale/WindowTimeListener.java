package app.evleria.locale;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class WindowTimeListener implements TimePickerDialog.OnTimeSetListener {

    public final int windowIndex;
    public final int fieldKind;
    public final LocaleSettingsActivity activity;

    public WindowTimeListener(int i, int i2, LocaleSettingsActivity localeSettingsActivity) {
        this.windowIndex = i;
        this.fieldKind = i2;
        this.activity = localeSettingsActivity;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int i, int i2) {
        LocaleSettingsActivity settings = activity;
        if (settings.rules.size() > windowIndex) {
            SleepRule sleepRule = settings.rules.get(windowIndex);
            if (fieldKind == 1) {
                sleepRule.startMinute = (i * 60) + i2;
            } else {
                sleepRule.endMinute = (i * 60) + i2;
            }
            settings.refreshRuleList();
            settings.updateSaveButton();
        }
    }
}
