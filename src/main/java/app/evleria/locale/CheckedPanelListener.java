/*
 * Swaps the label between two fixed strings on each checked change. Checking also asks the owning
 * LocaleSettingsActivity to refresh its policy warning, while unchecking hides one child view of
 * the panel.
 */
package app.evleria.locale;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

/**
 * Switches the label text and shows or hides the option panel when the check changes.
 */
public final class CheckedPanelListener implements CompoundButton.OnCheckedChangeListener {
    public final LocaleSettingsActivity owner;
    public final TextView label;
    public final View panel;

    public CheckedPanelListener(LocaleSettingsActivity owner, TextView label, View panel) {
        this.owner = owner;
        this.label = label;
        this.panel = panel;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        if (checked) {
            label.setText(2131624045);
            owner.updatePolicyWarning();
        } else {
            label.setText(2131624044);
            // The checked branch never changes this child's visibility itself.
            panel.findViewById(2131296343).setVisibility(View.GONE);
        }
    }
}
