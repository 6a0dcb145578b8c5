/*
 * Shows a 24-hour time picker for a TimeButton and keeps the dialog titled with the button's
 * title.
 */
package app.evleria.locale;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public final class TimeDialog extends TimePickerDialog {

    public final TimeButton owner;

    public TimeDialog(TimeButton owner, Context context, TimeSetListener timeSetListener, int hourOfDay, int minute) {
        super(context, timeSetListener, hourOfDay, minute, true);
        this.owner = owner;
    }

    @Override
    public final void onTimeChanged(TimePicker timePicker, int hourOfDay, int minute) {
        super.onTimeChanged(timePicker, hourOfDay, minute);
        // Sets the title again after the base class handles each change, so it stays the owner's
        // string.
        setTitle(owner.titleId);
    }
}
