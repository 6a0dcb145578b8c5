/*
 * Time picker for one rule's start or end, opened at that rule's minutes since midnight and
 * following the device's 12- or 24-hour setting. The picked time goes to a WindowTimeListener.
 */
package app.evleria.locale;

import android.app.TimePickerDialog;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import com.rennotec.android.widgets.evleria.R;

public final class WindowTimeDialog extends TimePickerDialog {

    /**
     * 1 means the start time and any other value means the end time, matching WindowTimeListener.
     */
    public final int fieldKind;

    public WindowTimeDialog(LocaleSettingsActivity localeSettingsActivity, int minutes, int windowIndex, int kind) {
        super(localeSettingsActivity, new WindowTimeListener(windowIndex, kind, localeSettingsActivity), minutes / 60, minutes % 60, DateFormat.is24HourFormat(localeSettingsActivity));
        this.fieldKind = kind;
        setTitle(kind == 1 ? R.string.start_time_long : R.string.end_time_long);
    }

    @Override
    public final void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        // Sets the title again on every change so it keeps naming the field being edited.
        setTitle(fieldKind == 1 ? R.string.start_time_long : R.string.end_time_long);
    }
}
