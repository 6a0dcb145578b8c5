/*
 * Abstract settings activity that configures one home-screen widget, identified by the widget id
 * taken from the launching intent. onCreate lists the companion apps that are installed and picks
 * the full layout or a fallback layout. With the full layout it calls setupViews, which calls the
 * two subclass hooks, and then restores the saved appearance settings. Each setting is stored in
 * SharedPreferences under a key built by PrefKeys.buildKey from a setting number and widgetId, and
 * saveSettings writes under the same keys that loadSettings reads. The rule list is held in rules;
 * refreshRuleList keeps one row view per rule and sets valid, which updateSaveButton reads.
 */
package app.evleria.locale;

import ui.BaseActivity;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.rennotec.android.widgets.evleria.locale.EditActivity;

import util.AppUtils;
import util.EnumUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

public abstract class LocaleSettingsActivity extends BaseActivity {

    /**
     * Layout resource shown by onCreate when at least one companion app is installed; chosen by
     * the subclass.
     */
    public final int layoutId;

    /**
     * True only when the device SDK level is 17 or higher.
     */
    public final boolean hasApi17;
    /**
     * True only when the device SDK level is 5 or higher.
     */
    public final boolean hasApi5;

    /**
     * Rules being edited, in display order; row i of the rule container always shows rules.get(i)
     * after refreshRuleList.
     */
    public final ArrayList<SleepRule> rules;

    /**
     * False when any two rules of compatible types overlap; updateSaveButton enables the save
     * button from this flag.
     */
    public boolean valid;

    /**
     * Widget being configured; 0 means no widget id arrived, and onCreate then finishes the
     * activity.
     */
    public int widgetId;

    public final WindowTimeButton sleepOffsetPicker;

    public final TimeButton wakeOffsetPicker;

    /**
     * Colour applied as a MULTIPLY filter by updateViewVisibility; the default is the same one
     * restoreSpinnerState falls back to.
     */
    public int tintColor;

    public boolean showEyes;

    public boolean showOutline;

    /**
     * Builds the two pickers and the defaults before any view exists, and works out both SDK flags
     * once, so later code only reads the final fields.
     */
    public LocaleSettingsActivity(int layoutId) {
        boolean api5 = false;
        this.widgetId = 0;
        this.sleepOffsetPicker = new WindowTimeButton(this);
        this.wakeOffsetPicker = new TimeButton(2131624051);
        this.tintColor = -432300887;
        this.showEyes = true;
        this.showOutline = true;
        this.layoutId = layoutId;
        this.rules = new ArrayList<>();
        boolean api17 = false;
        // The SDK level is read reflectively; on failure both flags stay false.
        try {
            int sdkInt = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
            boolean atLeast5 = sdkInt >= 5;
            // The local api5 first holds the level-17 result and is then overwritten with the
            // level-5 result; for SDK 16 this gives hasApi17 false and hasApi5 true.
            if (sdkInt >= 17) {
                api5 = true;
            }
            api17 = api5;
            api5 = atLeast5;
        } catch (NoSuchFieldException | IllegalAccessException e) {}
        // If the reflective read fails, both flags stay false and bindListeners hides every view
        // that depends on them.
        this.hasApi5 = api5;
        this.hasApi17 = api17;
    }

    public abstract View createBannerView();

    /**
     * Wires every control in the given view to its listener; it must run before loadSettings so
     * that checked states restored from preferences reach the listeners.
     */
    public final void bindListeners(final View view) {
        final CheckBox launchOnWakeCheckBox = (CheckBox) view.findViewById(2131296507);
        final TextView launchOnWakeLabel = (TextView) view.findViewById(2131296508);
        launchOnWakeCheckBox.setOnCheckedChangeListener(new CheckedLabelListener(launchOnWakeLabel, 0));
        final CheckBox silentModeCheckBox = (CheckBox) view.findViewById(2131296522);
        final TextView silentModeLabel = (TextView) view.findViewById(2131296523);
        silentModeCheckBox.setOnCheckedChangeListener(new CheckedPanelListener(this, silentModeLabel, view));
        final CheckBox localeWidgetCheckBox = (CheckBox) view.findViewById(2131296509);
        final TextView localeWidgetLabel = (TextView) view.findViewById(2131296510);
        localeWidgetCheckBox.setOnCheckedChangeListener(new CheckedLabelListener(localeWidgetLabel, 1));
        final CheckBox acCheckBox = (CheckBox) view.findViewById(2131296524);
        final CheckBox usbCheckBox = (CheckBox) view.findViewById(2131296529);
        final CheckBox deskDockCheckBox = (CheckBox) view.findViewById(2131296527);
        final CheckBox carDockCheckBox = (CheckBox) view.findViewById(2131296525);
        final CheckBox wirelessCheckBox = (CheckBox) view.findViewById(2131296530);
        final View wirelessPanel = view.findViewById(2131296531);
        final TextView powerSummaryLabel = (TextView) view.findViewById(2131296526);
        // One listener instance is shared by all five power-source boxes, so a change to any of
        // them is handled against the same set of boxes, summary label and wireless panel.
        final SummaryCheckListener powerSourceListener = new SummaryCheckListener(acCheckBox, usbCheckBox, wirelessCheckBox, deskDockCheckBox, carDockCheckBox, powerSummaryLabel, wirelessPanel);
        acCheckBox.setOnCheckedChangeListener(powerSourceListener);
        usbCheckBox.setOnCheckedChangeListener(powerSourceListener);
        wirelessCheckBox.setOnCheckedChangeListener(powerSourceListener);
        deskDockCheckBox.setOnCheckedChangeListener(powerSourceListener);
        carDockCheckBox.setOnCheckedChangeListener(powerSourceListener);
        // Below SDK 5 one whole view is hidden; from 5 to 16 only the wireless box and its panel
        // are hidden; at 17 and above nothing is hidden.
        if (!this.hasApi5) {
            view.findViewById(2131296528).setVisibility(View.GONE);
        }
        else if (!this.hasApi17) {
            wirelessCheckBox.setVisibility(View.GONE);
            wirelessPanel.setVisibility(View.GONE);
        }
        view.findViewById(2131296511).setOnClickListener(new ButtonClickListener(this, 0));
        view.findViewById(2131296515).setOnClickListener(new ButtonClickListener(this, 1));
        final Button sleepOffsetButton = (Button) view.findViewById(2131296512);
        final Button wakeOffsetButton = (Button) view.findViewById(2131296532);
        // Both pickers start at zero minutes and take the button they update, before the buttons
        // get them as click listeners.
        sleepOffsetPicker.minutes = 0;
        wakeOffsetPicker.minutes = 0;
        sleepOffsetPicker.display = sleepOffsetButton;
        wakeOffsetPicker.display = wakeOffsetButton;
        sleepOffsetButton.setOnClickListener(sleepOffsetPicker);
        wakeOffsetButton.setOnClickListener(wakeOffsetPicker);
        ((CheckBox) view.findViewById(2131296514)).setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
    }

    public abstract void configureLayoutParams(LinearLayout.LayoutParams layoutParams);

    /**
     * Brings the rule rows in line with rules and recomputes valid. Rows are reused by position,
     * new ones are inflated only when too few exist, and surplus rows are removed from the end.
     */
    public final void refreshRuleList() {
        final Button addRuleButton = (Button) this.findViewById(2131296511);
        final ViewGroup ruleContainer = (ViewGroup) this.findViewById(2131296521);
        final View addAnotherRuleButton = this.findViewById(2131296515);
        // With no rules only the add button is shown, and valid is true because nothing can
        // overlap.
        if (rules.isEmpty()) {
            addRuleButton.setVisibility(View.VISIBLE);
            ruleContainer.setVisibility(View.GONE);
            addAnotherRuleButton.setVisibility(View.GONE);
            ruleContainer.removeAllViews();
            this.valid = true;
        }
        else {
            addRuleButton.setVisibility(View.GONE);
            ruleContainer.setVisibility(View.VISIBLE);
            addAnotherRuleButton.setVisibility(View.VISIBLE);
            // Each new row gets fresh listeners; the row tag set further down lets those listeners
            // find which rule they belong to.
            if (ruleContainer.getChildCount() < rules.size()) {
                final LayoutInflater inflater = LayoutInflater.from(this);
                while (ruleContainer.getChildCount() < rules.size()) {
                    final ViewGroup ruleRow = (ViewGroup) inflater.inflate(2131492940, ruleContainer, false);
                    ruleRow.findViewById(2131296516).setOnClickListener(new ButtonClickListener(this, 2));
                    ruleRow.findViewById(2131296519).setOnClickListener(new ButtonClickListener(this, 3));
                    ruleRow.findViewById(2131296517).setOnClickListener(new ButtonClickListener(this, 4));
                    ((Spinner) ruleRow.findViewById(2131296518)).setOnItemSelectedListener(new ItemSelectedListener(0, this));
                    ruleContainer.addView(ruleRow);
                }
            }
            // Surplus rows are dropped from the end, e.g. 5 rows for 3 rules removes 2 views
            // starting at index 3.
            if (ruleContainer.getChildCount() > rules.size()) {
                ruleContainer.removeViews(rules.size(), ruleContainer.getChildCount() - rules.size());
            }
            // Only the hour and minute of this Date are set and read, to format times with the
            // device time format.
            final Date date = new Date(0, 0, 0);
            this.valid = true;
            final String[] ruleTypeNames = this.getResources().getStringArray(2130903048);
            for (int i = 0; i < rules.size(); ++i) {
                final SleepRule sleepRule = rules.get(i);
                final ViewGroup ruleRow = (ViewGroup) ruleContainer.getChildAt(i);
                // The tag is reset on every refresh because removing a rule shifts the rules after
                // it onto different rows.
                ruleRow.setTag(i);
                int rowColor;
                // Even rows are black and odd rows dark grey, so neighbouring rules stand apart.
                if (i % 2 == 0) {
                    rowColor = Color.BLACK;
                }
                else {
                    rowColor = Color.DKGRAY;
                }
                ruleRow.setBackgroundColor(rowColor);
                final Button startButton = (Button) ruleRow.findViewById(2131296519);
                final Button endButton = (Button) ruleRow.findViewById(2131296517);
                final Spinner spinner = (Spinner) ruleRow.findViewById(2131296518);
                // Minutes of the day become hour and minute, e.g. 1350 gives hours 22 and minutes
                // 30.
                date.setHours(sleepRule.startMinute / 60);
                date.setMinutes(sleepRule.startMinute % 60);
                startButton.setText(DateFormat.getTimeFormat(this.getApplicationContext()).format(date));
                date.setHours(sleepRule.endMinute / 60);
                date.setMinutes(sleepRule.endMinute % 60);
                endButton.setText(DateFormat.getTimeFormat(this.getApplicationContext()).format(date));
                // The spinner position is the index of the type's name in the string array; if the
                // name is missing, the selection is left unchanged. Only types 1 to 4 are handled,
                // and throw null raises a NullPointerException for any other type.
                switch (sleepRule.ruleType) {
                    default: {
                        throw null;
                    }
                    case 4: {
                        final String name = "POWER_HOLE";
                        for (int j = 0; j < ruleTypeNames.length; ++j) {
                            if (name.equals(ruleTypeNames[j])) {
                                spinner.setSelection(j);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        final String name = "IGNORE_POWER_SOURCE";
                        for (int j = 0; j < ruleTypeNames.length; ++j) {
                            if (name.equals(ruleTypeNames[j])) {
                                spinner.setSelection(j);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        final String name = "ALWAYS_NAP";
                        for (int j = 0; j < ruleTypeNames.length; ++j) {
                            if (name.equals(ruleTypeNames[j])) {
                                spinner.setSelection(j);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        final String name = "ALWAYS_NIGHT_SLEEP";
                        for (int j = 0; j < ruleTypeNames.length; ++j) {
                            if (name.equals(ruleTypeNames[j])) {
                                spinner.setSelection(j);
                                break;
                            }
                        }
                        break;
                    }
                }
                int j = 0;
                // Rules of compatible types must not overlap in time; overlapping ones are shown in red.
                while (true) {
                    if (j >= rules.size()) {
                        startButton.setTextColor(Color.BLACK);
                        endButton.setTextColor(Color.BLACK);
                        break;
                    }
                    if (j != i) {
                        final SleepRule otherRule = rules.get(j);
                        // Types are compatible when they are equal, when they are 3 and 4, or when
                        // they are 1 and 2. For example, type 1 from 1320 to 360 and type 2 from
                        // 300 to 420 clash, because the first contains minute 300.
                        if ((sleepRule.ruleType == otherRule.ruleType || (sleepRule.ruleType == 3 && otherRule.ruleType == 4) || (sleepRule.ruleType == 4 && otherRule.ruleType == 3) || (sleepRule.ruleType == 1 && otherRule.ruleType == 2) || (sleepRule.ruleType == 2 && otherRule.ruleType == 1)) && (otherRule.containsMinute(sleepRule.startMinute) || otherRule.containsMinute(sleepRule.endMinute) || sleepRule.containsMinute(otherRule.startMinute) || sleepRule.containsMinute(otherRule.endMinute))) {
                            // One clash is enough to mark this row red and stop checking it, but
                            // every row is still checked so that each clashing row turns red.
                            this.valid = false;
                            startButton.setTextColor(Color.RED);
                            endButton.setTextColor(Color.RED);
                            break;
                        }
                    }
                    ++j;
                }
            }
        }
    }

    /**
     * Pushes stored values into the controls, using the same defaults for unset keys each time.
     * The rules list is replaced wholesale by the stored list, and the locale box is checked only
     * when the stored locale widget id equals this widgetId, with -1 used when none is stored.
     */
    public void loadSettings(final SharedPreferences sharedPreferences) {
        ((CheckBox) this.findViewById(2131296507)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(7, this.widgetId), true));
        ((CheckBox) this.findViewById(2131296522)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(27, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296524)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(15, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296529)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(16, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296530)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(19, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296527)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(17, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296525)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(18, this.widgetId), false));
        sleepOffsetPicker.setMinutes(sharedPreferences.getInt(PrefKeys.buildKey(8, this.widgetId), 0));
        ((CheckBox) this.findViewById(2131296514)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(22, this.widgetId), false));
        wakeOffsetPicker.setMinutes(sharedPreferences.getInt(PrefKeys.buildKey(9, this.widgetId), 0));
        // Items from the stored list are cast to SleepRule, so the list under this key must hold
        // only SleepRule objects.
        final Iterator iterator = new PrefsList(sharedPreferences, PrefKeys.buildKey(21, this.widgetId), 1).items.iterator();
        rules.clear();
        while (iterator.hasNext()) {
            rules.add((SleepRule) iterator.next());
        }
        // Runs after rules is refilled, so the rows and valid reflect the loaded rules.
        this.refreshRuleList();
        ((CheckBox) this.findViewById(2131296509)).setChecked(sharedPreferences.getInt("locale_widget_id", -1) == this.widgetId);
    }

    /**
     * The content view must be set before any findViewById, so the companion-app check comes
     * first. Setting RESULT_CANCELED up front means that leaving without saving reports cancel to
     * the caller.
     */
    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Holds the companion apps found by package name; each lookup that fails with
        // NameNotFoundException leaves that app out.
        final ArrayAdapter<AppItem> arrayAdapter = new ArrayAdapter<>(this, 17367048);
        String primaryLabel = null;
        try {
            final String primaryPackage = AppUtils.getPrimaryPackageName(this);
            final ApplicationInfo primaryInfo = this.getPackageManager().getApplicationInfo(primaryPackage, 0);
            primaryLabel = this.getPackageManager().getApplicationLabel(primaryInfo).toString();
        }
        catch (PackageManager.NameNotFoundException ignored) {}
        if (primaryLabel != null) {
            arrayAdapter.add(new AppItem(primaryLabel, AppUtils.getPrimaryPackageName(this)));
        }
        String secondaryLabel = null;
        try {
            final String secondaryPackage = AppUtils.getSecondaryPackageName(this);
            final ApplicationInfo secondaryInfo = this.getPackageManager().getApplicationInfo(secondaryPackage, 0);
            secondaryLabel = this.getPackageManager().getApplicationLabel(secondaryInfo).toString();
        }
        catch (PackageManager.NameNotFoundException ignored) {}
        if (secondaryLabel != null) {
            arrayAdapter.add(new AppItem(secondaryLabel, AppUtils.getSecondaryPackageName(this)));
        }
        // If neither app is installed, a placeholder item with a null package name is added and
        // the fallback layout is used.
        final boolean hasSleepMeter = arrayAdapter.getCount() > 0;
        if (!hasSleepMeter) {
            arrayAdapter.add(new AppItem(this.getResources().getString(2131624002), null));
        }
        int layout;
        if (hasSleepMeter) {
            layout = this.layoutId;
        }
        else {
            layout = 2131492939;
        }
        this.setContentView(layout);
        final Spinner spinner = (Spinner) this.findViewById(2131296494);
        // With a single entry there is nothing to choose, so the spinner is made non-clickable.
        if (arrayAdapter.getCount() == 1) {
            spinner.setClickable(false);
        }
        arrayAdapter.setDropDownViewResource(17367049);
        spinner.setAdapter(arrayAdapter);
        // setupViews and the settings restore run only with the full layout, since those views
        // belong to it; the fallback layout only gets three buttons.
        if (hasSleepMeter) {
            this.setupViews();
        }
        else {
            ((Button) this.findViewById(2131296497)).setOnClickListener(new ButtonClickListener(this, 9));
            ((Button) this.findViewById(2131296496)).setOnClickListener(new ButtonClickListener(this, 10));
            ((Button) this.findViewById(2131296504)).setOnClickListener(new ButtonClickListener(this, 11));
        }
        // A missing intent, missing extras or missing key all leave widgetId at 0.
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            this.widgetId = this.getIntent().getExtras().getInt("appWidgetId", 0);
        }
        if (hasSleepMeter && this.widgetId != 0) {
            this.restoreSpinnerState(AppUtils.getPreferences(this.getApplicationContext()));
        }
        // Without a widget id the activity ends at once, reporting cancel.
        if (this.widgetId == 0) {
            this.setResult(RESULT_CANCELED);
            this.finish();
        }
        else {
            // The cancel result carries the widget id, so the caller learns which widget was left
            // unconfigured.
            final Intent intent = new Intent();
            intent.putExtra("appWidgetId", this.widgetId);
            this.setResult(RESULT_CANCELED, intent);
        }
    }

    @Override
    public final void onResume() {
        // The check repeats on each resume, so a policy-access grant made outside this screen
        // shows once the user returns.
        super.onResume();
        this.updatePolicyWarning();
    }

    /**
     * Restores the app choice, appearance flags, tint, statistics mode and update interval; it
     * runs after setupViews, so its values override the defaults setupViews applied.
     */
    public void restoreSpinnerState(final SharedPreferences sharedPreferences) {
        final String packageName = sharedPreferences.getString(PrefKeys.buildKey(3, this.widgetId), null);
        // If the stored package matches no entry, the selection stays as it is.
        if (packageName != null) {
            final Spinner spinner = (Spinner) this.findViewById(2131296494);
            for (int count = spinner.getCount(), i = 0; i < count; ++i) {
                if ((((AppItem)spinner.getItemAtPosition(i)).packageName).equals(packageName)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
        // Fields are set before updateViewVisibility so the preview shows the restored values.
        this.tintColor = sharedPreferences.getInt(PrefKeys.buildKey(20, this.widgetId), -432300887);
        this.showEyes = sharedPreferences.getBoolean(PrefKeys.buildKey(24, this.widgetId), true);
        this.showOutline = sharedPreferences.getBoolean(PrefKeys.buildKey(25, this.widgetId), true);
        ((CheckBox) this.findViewById(2131296492)).setChecked(this.showEyes);
        ((CheckBox) this.findViewById(2131296493)).setChecked(this.showOutline);
        this.updateViewVisibility();
        final int statistics = sharedPreferences.getInt(PrefKeys.buildKey(14, this.widgetId), 0);
        int selection;
        // Inverse of the mapping in saveSpinnerSettings: a stored value that maps to 1 selects
        // position 0, and anything else selects position 1.
        if (EnumUtil.values(2)[statistics] == 1) {
            selection = 0;
        }
        else {
            selection = 1;
        }
        ((Spinner) this.findViewById(2131296534)).setSelection(selection);
        // Integer.MAX_VALUE marks an unset interval; a stored value not found in the interval
        // array, such as -1, keeps the default position set by setupViews.
        final int updateInterval = sharedPreferences.getInt(PrefKeys.buildKey(6, this.widgetId), Integer.MAX_VALUE);
        if (updateInterval != Integer.MAX_VALUE) {
            final int[] intervals = this.getResources().getIntArray(2130903049);
            for (int j = 0; j < intervals.length; ++j) {
                if (intervals[j] == updateInterval) {
                    ((Spinner) this.findViewById(2131296537)).setSelection(j);
                    return;
                }
            }
        }
    }

    /**
     * Writes the same keys loadSettings reads. The editor is not committed here. The
     * sharedPreferences argument supplies the locale widget id as it was before this edit.
     */
    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences) {
        editor.putBoolean(PrefKeys.buildKey(7, this.widgetId), ((CheckBox) this.findViewById(2131296507)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(27, this.widgetId), ((CheckBox) this.findViewById(2131296522)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(15, this.widgetId), ((CheckBox) this.findViewById(2131296524)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(16, this.widgetId), ((CheckBox) this.findViewById(2131296529)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(19, this.widgetId), ((CheckBox) this.findViewById(2131296530)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(17, this.widgetId), ((CheckBox) this.findViewById(2131296527)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(18, this.widgetId), ((CheckBox) this.findViewById(2131296525)).isChecked());
        editor.putInt(PrefKeys.buildKey(8, this.widgetId), sleepOffsetPicker.minutes);
        editor.putInt(PrefKeys.buildKey(9, this.widgetId), wakeOffsetPicker.minutes);
        editor.putBoolean(PrefKeys.buildKey(22, this.widgetId), ((CheckBox) this.findViewById(2131296514)).isChecked());
        // The stored rule list is emptied and refilled in the current display order, so rules
        // removed in the UI vanish from storage.
        final PrefsList timeWindows = new PrefsList(AppUtils.getPreferences(this.getApplicationContext()), editor, PrefKeys.buildKey(21, this.widgetId), 1);
        timeWindows.items.clear();
        final Iterator<SleepRule> iterator = rules.iterator();
        while (iterator.hasNext()) {
            timeWindows.add(iterator.next());
        }
        timeWindows.save();
        // The request broadcast below is sent only when this widget takes the locale role or gives
        // it up; when ownership stays the same, the method returns first.
        final boolean servesLocale = ((CheckBox) this.findViewById(2131296509)).isChecked();
        final int localeWidgetId = sharedPreferences.getInt("locale_widget_id", -1);
        if (servesLocale) {
            if (this.widgetId != localeWidgetId) {
                editor.putInt("locale_widget_id", this.widgetId);
            }
            else {
                return;
            }
        }
        else {
            // Unchecking removes the stored id only if this widget held it, so another widget's
            // claim is left in place.
            if (localeWidgetId != this.widgetId) {
                return;
            }
            editor.remove("locale_widget_id");
        }
        this.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivity.class.getName()));
    }

    /**
     * Saves the app choice, appearance and spinner settings under keys tied to widgetId.
     */
    public void saveSpinnerSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences) {
        editor.putString(PrefKeys.buildKey(3, this.widgetId), ((AppItem)((Spinner)this.findViewById(2131296494)).getSelectedItem()).packageName);
        editor.putBoolean(PrefKeys.buildKey(24, this.widgetId), this.showEyes);
        editor.putBoolean(PrefKeys.buildKey(25, this.widgetId), this.showOutline);
        editor.putInt(PrefKeys.buildKey(20, this.widgetId), this.tintColor);
        int statistics;
        // Position 0 maps to 1 and any other position to 2; restoreSpinnerState maps these back.
        if (((Spinner) this.findViewById(2131296534)).getSelectedItemPosition() == 0) {
            statistics = 1;
        }
        else {
            statistics = 2;
        }
        editor.putInt(PrefKeys.buildKey(14, this.widgetId), EnumUtil.ordinal(statistics));
        final Spinner intervalSpinner = (Spinner) this.findViewById(2131296537);
        // The spinner position indexes the interval array; a position outside it, such as -1 when
        // nothing is selected, stores -1 instead.
        try {
            editor.putInt(PrefKeys.buildKey(6, this.widgetId), this.getResources().getIntArray(2130903049)[intervalSpinner.getSelectedItemPosition()]);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            editor.putInt(PrefKeys.buildKey(6, this.widgetId), -1);
        }
    }

    /**
     * The banner must be added to its container before configureLayoutParams reads that
     * container's layout params, and both hooks come from the subclass.
     */
    public void setupViews() {
        ((ViewGroup) this.findViewById(2131296491)).addView(this.createBannerView());
        this.configureLayoutParams((LinearLayout.LayoutParams)this.findViewById(2131296491).getLayoutParams());
        ((CheckBox) this.findViewById(2131296492)).setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        ((CheckBox) this.findViewById(2131296493)).setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
        this.findViewById(2131296544).setVisibility(View.GONE);
        this.findViewById(2131296489).setVisibility(View.VISIBLE);
        this.findViewById(2131296490).setOnClickListener(new ButtonClickListener(this, 6));
        // This shows the field defaults at first; restoreSpinnerState refreshes it once stored
        // values are loaded.
        this.updateViewVisibility();
        final Spinner statisticsSpinner = (Spinner) this.findViewById(2131296534);
        final ArrayAdapter<CharSequence> statisticsAdapter = ArrayAdapter.createFromResource(this, 2130903046, 17367048);
        statisticsAdapter.setDropDownViewResource(17367049);
        statisticsSpinner.setAdapter(statisticsAdapter);
        final String[] descriptions = this.getResources().getStringArray(2130903045);
        statisticsSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, descriptions, 1));
        final Spinner intervalSpinner = (Spinner) this.findViewById(2131296537);
        final ArrayAdapter<CharSequence> intervalAdapter = ArrayAdapter.createFromResource(this, 2130903050, 17367048);
        intervalAdapter.setDropDownViewResource(17367049);
        intervalSpinner.setAdapter(intervalAdapter);
        // Default interval position from an integer resource; a stored interval may replace it
        // later.
        intervalSpinner.setSelection(this.getResources().getInteger(2131361800));
        ((Button) this.findViewById(2131296533)).setOnClickListener(new ButtonClickListener(this, 7));
        ((Button) this.findViewById(2131296495)).setOnClickListener(new ButtonClickListener(this, 8));
    }

    /**
     * Shows a warning panel when the silent-mode box is checked on SDK 23 or higher and
     * notification policy access is not granted, and hides it once access is granted.
     */
    public final void updatePolicyWarning() {
        final CheckBox silentModeCheckBox = (CheckBox) this.findViewById(2131296522);
        // The null checks cover a layout that lacks these views; when the box is unchecked, the
        // panel's visibility is left as it is.
        if (silentModeCheckBox != null && silentModeCheckBox.isChecked() && Build.VERSION.SDK_INT >= 23) {
            final NotificationManager notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
            final View warningPanel = this.findViewById(2131296343);
            if (warningPanel != null) {
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    warningPanel.setVisibility(View.VISIBLE);
                    final View button = this.findViewById(2131296344);
                    if (button != null) {
                        button.setOnClickListener(new ButtonClickListener(this, 5));
                    }
                }
                else {
                    warningPanel.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Mirrors valid, so it must run after refreshRuleList to reflect the latest overlap check.
     */
    public final void updateSaveButton() {
        this.findViewById(2131296533).setEnabled(this.valid);
    }

    public final void updateTimeLabel() {
        final CheckBox fallAsleepCheckBox = (CheckBox) this.findViewById(2131296514);
        final TextView timeLabel = (TextView) this.findViewById(2131296513);
        // A positive offset is shown as hours and minutes, e.g. 95 minutes gives 1 and 35; zero or
        // less uses fixed text instead. The checkbox chooses between the two string sets.
        if (sleepOffsetPicker.minutes > 0) {
            timeLabel.setText(this.getResources().getString(fallAsleepCheckBox.isChecked() ? 2131624033 : 2131624038, sleepOffsetPicker.minutes / 60, sleepOffsetPicker.minutes % 60));
        }
        else {
            int text;
            if (fallAsleepCheckBox.isChecked()) {
                text = 2131624034;
            }
            else {
                text = 2131624039;
            }
            timeLabel.setText(text);
        }
    }

    /**
     * Syncs the preview with showEyes, showOutline and tintColor; call it after any of them
     * changes.
     */
    public final void updateViewVisibility() {
        final ImageView tintedImage = (ImageView) this.findViewById(2131296489);
        final View leftEye = this.findViewById(2131296555);
        // Hidden eyes use INVISIBLE, which keeps their space in the layout, while a hidden outline
        // uses GONE, which frees it.
        if (!this.showEyes) {
            leftEye.setVisibility(View.INVISIBLE);
        }
        else {
            leftEye.setVisibility(View.VISIBLE);
        }
        final View rightEye = this.findViewById(2131296556);
        if (!this.showEyes) {
            rightEye.setVisibility(View.INVISIBLE);
        }
        else {
            rightEye.setVisibility(View.VISIBLE);
        }
        final View outline = this.findViewById(2131296548);
        if (!this.showOutline) {
            outline.setVisibility(View.GONE);
        }
        else {
            outline.setVisibility(View.VISIBLE);
        }
        // MULTIPLY scales each image pixel by the tint colour.
        tintedImage.setColorFilter(new PorterDuffColorFilter(this.tintColor, PorterDuff.Mode.MULTIPLY));
    }
}
