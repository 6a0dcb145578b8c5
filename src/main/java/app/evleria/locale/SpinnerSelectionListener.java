/*
 * Reacts to spinner selections on a LocaleSettingsActivity. In every mode it copies the selected
 * label into a text view, and mode 0 also rebuilds an option container.
 */
package app.evleria.locale;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.rennotec.android.widgets.evleria.R;
import com.rennotec.android.widgets.evleria.Widget1x1ConfigureActivity;

import util.AppUtils;

/**
 * Updates the owning configure screen when a spinner selection changes.
 */
public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {
    public final int mode;
    public final LocaleSettingsActivity owner;
    public final String[] labels;

    public SpinnerSelectionListener(LocaleSettingsActivity owner, String[] labels, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.labels = labels;
    }

    @Override
    public final void onItemSelected(android.widget.AdapterView<?> parent, View view, int position, long id) {
        switch (mode) {
            case 0:
                // Mode 0 casts the owner to Widget1x1ConfigureActivity, so pairing it with any
                // other owner throws ClassCastException. labels needs an entry for every spinner
                // position.
                Widget1x1ConfigureActivity activity = (Widget1x1ConfigureActivity) owner;
                ((TextView) activity.findViewById(2131296500)).setText(labels[position]);
                ViewGroup group = (ViewGroup) activity.findViewById(2131296502);
                // The container is emptied on every selection, so the option view exists only
                // while the first entry is selected.
                group.removeAllViews();
                // the first entry has its own option view
                if (position == 0) {
                    View optionView = LayoutInflater.from(activity).inflate(2131492936, group, false);
                    activity.bindListeners(optionView);
                    group.addView(optionView);
                    // Settings are reloaded from preferences each time the first entry is chosen,
                    // after the new view has its listeners bound and has been attached.
                    activity.loadSettings(AppUtils.getPreferences(activity.getApplicationContext()));
                }
                break;
            default:
                ((TextView) owner.findViewById(R.id.text_option)).setText(labels[position]);
                break;
        }
    }

    @Override
    public final void onNothingSelected(android.widget.AdapterView<?> parent) {
    }
}
