package app.evleria.locale;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

public final class TimeSetListener implements TimePickerDialog.OnTimeSetListener {

    public final TimeButton owner;

    public TimeSetListener(TimeButton proprietor) {
        this.owner = proprietor;
    }

    @Override
    public final void onTimeSet(TimePicker timePicker, int i, int i2) {
        owner.setMinutes((i * 60) + i2);
    }
}
