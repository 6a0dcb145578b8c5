package app.evleria.locale;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

public final class TimeDialog extends TimePickerDialog {

    public final TimeButton owner;

    public TimeDialog(TimeButton widget, Context context, TimeSetListener timeSetListener, int i, int i2) {
        super(context, timeSetListener, i, i2, true);
        this.owner = widget;
    }

    @Override
    public final void onTimeChanged(TimePicker timePicker, int i, int i2) {
        super.onTimeChanged(timePicker, i, i2);
        setTitle(owner.titleId);
    }
}
