/*
 * Holds a time of day in minutes since midnight, shows it on a Button, and opens a 24-hour picker
 * seeded from that value when clicked.
 */
package app.evleria.locale;

import android.view.View;
import android.widget.Button;

import java.util.Locale;

public class TimeButton implements View.OnClickListener {

    public final int titleId;

    public int minutes = 0;
    public Button display;

    public TimeButton(int titleId) {
        this.titleId = titleId;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
        // display must be assigned before this is called. Example: 545 shows as 9:05, and
        // Locale.US keeps the digits Western.
        display.setText(String.format(Locale.US, "%d:%02d", minutes / 60, this.minutes % 60));
    }

    @Override
    public final void onClick(View view) {
        TimeDialog dialog = new TimeDialog(this, view.getContext(), new TimeSetListener(this), minutes / 60, minutes % 60);
        dialog.setTitle(titleId);
        dialog.show();
    }
}
