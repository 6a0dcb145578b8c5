/*
 * Writes a picked time back to its TimeButton as minutes since midnight.
 */
package app.evleria.locale;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final TimeButton owner;

    public TimeSetListener(TimeButton owner) {
        this.owner = owner;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
        // Example: 13:30 gives 13*60+30 = 810, which setMinutes also shows on the button.
        owner.setMinutes((hourOfDay * 60) + minute);
    }
}
