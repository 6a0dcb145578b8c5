package app.evleria.locale;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Updates the summary label whenever one of the checkboxes changes, and shows or hides
 * the panel that belongs to the third checkbox.
 */
public final class SummaryCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public final CheckBox thirdCheckBox;
    public final CheckBox fourthCheckBox;
    public final CheckBox fifthCheckBox;
    public final TextView statusLabel;
    public final View panel;

    public SummaryCheckListener(CheckBox first, CheckBox second, CheckBox third,
                         CheckBox fourth, CheckBox fifth, TextView statusLabel, View panel) {
        this.firstCheckBox = first;
        this.secondCheckBox = second;
        this.thirdCheckBox = third;
        this.fourthCheckBox = fourth;
        this.fifthCheckBox = fifth;
        this.statusLabel = statusLabel;
        this.panel = panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        boolean anyChecked = firstCheckBox.isChecked() || secondCheckBox.isChecked()
                || thirdCheckBox.isChecked() || fourthCheckBox.isChecked()
                || fifthCheckBox.isChecked();
        if (anyChecked) {
            statusLabel.setText(2131624048);
        } else {
            statusLabel.setText(2131624046);
        }
        if (button == thirdCheckBox) {
            panel.setVisibility(thirdCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        }
    }
}
