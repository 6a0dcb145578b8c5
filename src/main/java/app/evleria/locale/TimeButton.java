package app.evleria.locale;

import android.view.View;
import android.widget.Button;

import java.util.Locale;

public class TimeButton implements View.OnClickListener {

    public final int titleId;

    public int minutes = 0;
    public Button display;

    public TimeButton(int i) {
        this.titleId = i;
    }

    public void setMinutes(int minutes) {
        this.minutes = minutes;
        display.setText(String.format(Locale.US, "%d:%02d", minutes / 60, this.minutes % 60));
    }

    @Override
    public final void onClick(View view) {
        int i = minutes;
        TimeDialog dialog = new TimeDialog(this, view.getContext(), new TimeSetListener(this), i / 60, i % 60);
        dialog.setTitle(titleId);
        dialog.show();
    }
}
