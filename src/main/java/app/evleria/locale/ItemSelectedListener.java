/*
 * Applies a rule-type spinner choice to the matching rule in the settings activity. The chosen
 * position indexes the rule_types string array. That entry's name becomes a numeric type code,
 * which is stored on the rule before the list and save button refresh.
 */
package app.evleria.locale;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.rennotec.android.widgets.evleria.R;

import java.util.Objects;

public final class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

    /**
     * Only kind 0 has a branch, and target is cast to LocaleSettingsActivity only there;
     * selections for other kinds do nothing.
     */
    public final int kind;
    public final Object target;

    public ItemSelectedListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemSelected(AdapterView<?> spinner, View textView, int position, long id) {
        switch (kind) {
            case 0: {
                // The rule's row, two parents above the selected item view, stores the rule's
                // index as its tag.
                int ruleIndex = (Integer) ((ViewGroup) textView.getParent().getParent()).getTag();
                LocaleSettingsActivity settings = (LocaleSettingsActivity) target;
                SleepRule sleepRule = settings.rules.get(ruleIndex);
                // Each entry in rule_types must be one of the four names checked below, in
                // whatever order the array lists them.
                String ruleName = textView.getResources().getStringArray(R.array.rule_types)[position];
                Objects.requireNonNull(ruleName, "Name is null");
                // Map the rule's enum name to its code.
                int ruleType;
                // Example: an entry reading ALWAYS_NAP stores code 2 on the rule, and POWER_HOLE
                // stores 4.
                if (ruleName.equals("ALWAYS_NIGHT_SLEEP")) {
                    ruleType = 1;
                } else if (ruleName.equals("ALWAYS_NAP")) {
                    ruleType = 2;
                } else if (ruleName.equals("IGNORE_POWER_SOURCE")) {
                    ruleType = 3;
                } else if (ruleName.equals("POWER_HOLE")) {
                    ruleType = 4;
                } else {
                    // Any other entry throws IllegalArgumentException, and the rule stays
                    // unchanged.
                    throw new IllegalArgumentException("No enum constant com.rennotec.android.widgets.evleria.WidgetStuff.TimeWindowRule."
                            .concat(ruleName));
                }
                sleepRule.ruleType = ruleType;
                settings.refreshRuleList();
                settings.updateSaveButton();
                break;
            }
        }
    }

    @Override
    public final void onNothingSelected(AdapterView<?> adapterView) {
    }
}
