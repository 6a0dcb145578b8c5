/*
 * Rewrites a TextView's text whenever a compound button's checked state changes. The mode picks
 * which pair of strings is shown.
 */
package app.evleria.locale;

import android.widget.CompoundButton;
import android.widget.TextView;

import com.rennotec.android.widgets.evleria.R;

/**
 * Switches a check label between its on and off text.
 */
public final class CheckedLabelListener implements CompoundButton.OnCheckedChangeListener {
    public final int mode;
    public final TextView label;

    public CheckedLabelListener(TextView label, int mode) {
        this.mode = mode;
        this.label = label;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Mode 0 shows the on/off wording. Every other mode value falls through to the yes/no
        // pair, so unknown modes never leave the label unchanged.
        switch (mode) {
            case 0:
                if (checked) {
                    label.setText(R.string.check_toggle_on);
                } else {
                    label.setText(R.string.check_toggle_off);
                }
                break;
            default:
                if (checked) {
                    label.setText(R.string.check_toggle_yes);
                } else {
                    label.setText(R.string.check_toggle_no);
                }
                break;
        }
    }
}
