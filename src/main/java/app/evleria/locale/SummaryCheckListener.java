/*
 * Shared by five power-source checkboxes. On any change it reads all five states, not just the one
 * that fired, and picks the summary text by whether at least one is checked.
 */
package app.evleria.locale;

import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Updates the summary label whenever one of the power source checkboxes changes, and shows or hides
 * the panel that belongs to the wireless charger's checkbox.
 */
public final class SummaryCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final CheckBox acCheckBox;
    public final CheckBox usbCheckBox;
    public final CheckBox wirelessCheckBox;
    public final CheckBox deskDockCheckBox;
    public final CheckBox carDockCheckBox;
    public final TextView statusLabel;
    public final View panel;

    public SummaryCheckListener(CheckBox ac, CheckBox usb, CheckBox wireless,
                         CheckBox deskDock, CheckBox carDock, TextView statusLabel, View panel) {
        this.acCheckBox = ac;
        this.usbCheckBox = usb;
        this.wirelessCheckBox = wireless;
        this.deskDockCheckBox = deskDock;
        this.carDockCheckBox = carDock;
        this.statusLabel = statusLabel;
        this.panel = panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        // Reading every box keeps the label correct whichever box fired. For example, unchecking
        // AC while USB stays checked keeps the anyChecked text.
        boolean anyChecked = acCheckBox.isChecked() || usbCheckBox.isChecked()
                || wirelessCheckBox.isChecked() || deskDockCheckBox.isChecked()
                || carDockCheckBox.isChecked();
        if (anyChecked) {
            statusLabel.setText(2131624048);
        } else {
            statusLabel.setText(2131624046);
        }
        // Only the wireless box drives the panel; changes from the other four leave its visibility
        // as it is.
        if (button == wirelessCheckBox) {
            panel.setVisibility(wirelessCheckBox.isChecked() ? View.VISIBLE : View.GONE);
        }
    }
}
