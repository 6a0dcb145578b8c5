package app.evleria.locale;

import ui.BaseActivity;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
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

    public final int layoutId;

    public final boolean hasApi17;
    public final boolean hasApi5;

    public final ArrayList<SleepRule> rules;

    public boolean valid;

    public int widgetId;

    public final WindowTimeButton startTimePicker;

    public final TimeButton durationPicker;

    public int tintColor;

    public boolean volumeEnabled;

    public boolean vibrateEnabled;

    public LocaleSettingsActivity(int layoutId) {
        boolean api5 = false;
        this.widgetId = 0;
        this.startTimePicker = new WindowTimeButton(this);
        this.durationPicker = new TimeButton(2131624051);
        this.tintColor = -432300887;
        this.volumeEnabled = true;
        this.vibrateEnabled = true;
        this.layoutId = layoutId;
        this.rules = new ArrayList<>();
        boolean api17 = false;
        // The SDK level is read reflectively; on failure both flags stay false.
        try {
            int sdkInt = Build.VERSION.class.getDeclaredField("SDK_INT").getInt(null);
            boolean atLeast5 = sdkInt >= 5;
            if (sdkInt >= 17) {
                api5 = true;
            }
            api17 = api5;
            api5 = atLeast5;
        } catch (NoSuchFieldException | IllegalAccessException e) {}
        this.hasApi5 = api5;
        this.hasApi17 = api17;
    }

    public abstract View createBannerView();

    public final void bindListeners(final View view) {
        final CheckBox checkBox = (CheckBox) view.findViewById(2131296507);
        final TextView view2 = (TextView) view.findViewById(2131296508);
        checkBox.setOnCheckedChangeListener(new CheckedLabelListener(view2, 0));
        final CheckBox checkBox2 = (CheckBox) view.findViewById(2131296522);
        final TextView view3 = (TextView) view.findViewById(2131296523);
        checkBox2.setOnCheckedChangeListener(new CheckedPanelListener(this, view3, view));
        final CheckBox checkBox3 = (CheckBox) view.findViewById(2131296509);
        final TextView view4 = (TextView) view.findViewById(2131296510);
        checkBox3.setOnCheckedChangeListener(new CheckedLabelListener(view4, 1));
        final CheckBox checkBox4 = (CheckBox) view.findViewById(2131296524);
        final CheckBox checkBox5 = (CheckBox) view.findViewById(2131296529);
        final CheckBox checkBox6 = (CheckBox) view.findViewById(2131296527);
        final CheckBox checkBox7 = (CheckBox) view.findViewById(2131296525);
        final CheckBox checkBox8 = (CheckBox) view.findViewById(2131296530);
        final View viewById = view.findViewById(2131296531);
        final TextView view5 = (TextView) view.findViewById(2131296526);
        final SummaryCheckListener compoundButton$OnCheckedChangeListener = new SummaryCheckListener(checkBox4, checkBox5, checkBox8, checkBox6, checkBox7, view5, viewById);
        checkBox4.setOnCheckedChangeListener(compoundButton$OnCheckedChangeListener);
        checkBox5.setOnCheckedChangeListener(compoundButton$OnCheckedChangeListener);
        checkBox8.setOnCheckedChangeListener(compoundButton$OnCheckedChangeListener);
        checkBox6.setOnCheckedChangeListener(compoundButton$OnCheckedChangeListener);
        checkBox7.setOnCheckedChangeListener(compoundButton$OnCheckedChangeListener);
        if (!this.hasApi5) {
            view.findViewById(2131296528).setVisibility(8);
        }
        else if (!this.hasApi17) {
            checkBox8.setVisibility(8);
            viewById.setVisibility(8);
        }
        view.findViewById(2131296511).setOnClickListener(new ButtonClickListener(this, 0));
        view.findViewById(2131296515).setOnClickListener(new ButtonClickListener(this, 1));
        final Button button = (Button) view.findViewById(2131296512);
        final Button button2 = (Button) view.findViewById(2131296532);
        startTimePicker.minutes = 0;
        durationPicker.minutes = 0;
        startTimePicker.display = button;
        durationPicker.display = button2;
        button.setOnClickListener(startTimePicker);
        button2.setOnClickListener(durationPicker);
        ((CheckBox) view.findViewById(2131296514)).setOnCheckedChangeListener(new CheckedChangeListener(this, 0));
    }

    public abstract void configureLayoutParams(LinearLayout.LayoutParams layoutParams);

    public final void refreshRuleList() {
        final Button button = (Button) this.findViewById(2131296511);
        final ViewGroup linearLayout = (ViewGroup) this.findViewById(2131296521);
        final View viewById = this.findViewById(2131296515);
        final ArrayList rules = this.rules;
        if (rules.isEmpty()) {
            button.setVisibility(0);
            linearLayout.setVisibility(8);
            viewById.setVisibility(8);
            linearLayout.removeAllViews();
            this.valid = true;
        }
        else {
            button.setVisibility(8);
            linearLayout.setVisibility(0);
            viewById.setVisibility(0);
            if (linearLayout.getChildCount() < rules.size()) {
                final LayoutInflater from = LayoutInflater.from(this);
                while (linearLayout.getChildCount() < rules.size()) {
                    final ViewGroup linearLayout2 = (ViewGroup) from.inflate(2131492940, linearLayout, false);
                    linearLayout2.findViewById(2131296516).setOnClickListener(new ButtonClickListener(this, 2));
                    linearLayout2.findViewById(2131296519).setOnClickListener(new ButtonClickListener(this, 3));
                    linearLayout2.findViewById(2131296517).setOnClickListener(new ButtonClickListener(this, 4));
                    ((Spinner) linearLayout2.findViewById(2131296518)).setOnItemSelectedListener(new ItemSelectedListener(0, this));
                    linearLayout.addView(linearLayout2);
                }
            }
            if (linearLayout.getChildCount() > rules.size()) {
                linearLayout.removeViews(rules.size(), linearLayout.getChildCount() - rules.size());
            }
            final Date date = new Date(0, 0, 0);
            this.valid = true;
            final String[] stringArray = this.getResources().getStringArray(2130903048);
            for (int i = 0; i < rules.size(); ++i) {
                final SleepRule sleepRule = (SleepRule) rules.get(i);
                final ViewGroup linearLayout3 = (ViewGroup) linearLayout.getChildAt(i);
                linearLayout3.setTag((Object)i);
                int n;
                if (i % 2 == 0) {
                    n = -16777216;
                }
                else {
                    n = -12303292;
                }
                linearLayout3.setBackgroundColor(n);
                final Button button2 = (Button) linearLayout3.findViewById(2131296519);
                final Button button3 = (Button) linearLayout3.findViewById(2131296517);
                final Spinner spinner = (Spinner) linearLayout3.findViewById(2131296518);
                date.setHours(sleepRule.startMinute / 60);
                date.setMinutes(sleepRule.startMinute % 60);
                button2.setText((CharSequence)DateFormat.getTimeFormat(this.getApplicationContext()).format(date));
                date.setHours(sleepRule.endMinute / 60);
                date.setMinutes(sleepRule.endMinute % 60);
                button3.setText((CharSequence)DateFormat.getTimeFormat(this.getApplicationContext()).format(date));
                switch (sleepRule.ruleType) {
                    default: {
                        throw null;
                    }
                    case 4: {
                        final String s = "POWER_HOLE";
                        for (int j = 0; j < stringArray.length; ++j) {
                            if (s.equals(stringArray[j])) {
                                spinner.setSelection(j);
                                break;
                            }
                        }
                        break;
                    }
                    case 3: {
                        final String s2 = "IGNORE_POWER_SOURCE";
                        for (int k = 0; k < stringArray.length; ++k) {
                            if (s2.equals(stringArray[k])) {
                                spinner.setSelection(k);
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        final String s3 = "ALWAYS_NAP";
                        for (int l = 0; l < stringArray.length; ++l) {
                            if (s3.equals(stringArray[l])) {
                                spinner.setSelection(l);
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        final String s4 = "ALWAYS_NIGHT_SLEEP";
                        for (int n2 = 0; n2 < stringArray.length; ++n2) {
                            if (s4.equals(stringArray[n2])) {
                                spinner.setSelection(n2);
                                break;
                            }
                        }
                        break;
                    }
                }
                final SleepRule sleepRule2 = (SleepRule) rules.get(i);
                int n3 = 0;
                // Rules of compatible types must not overlap in time; overlapping ones are shown in red.
                while (true) {
                    if (n3 >= rules.size()) {
                        button2.setTextColor(-16777216);
                        button3.setTextColor(-16777216);
                        break;
                    }
                    if (n3 != i) {
                        final SleepRule sleepRule3 = (SleepRule) rules.get(n3);
                        if ((sleepRule2.ruleType == sleepRule3.ruleType || (sleepRule2.ruleType == 3 && sleepRule3.ruleType == 4) || (sleepRule2.ruleType == 4 && sleepRule3.ruleType == 3) || (sleepRule2.ruleType == 1 && sleepRule3.ruleType == 2) || (sleepRule2.ruleType == 2 && sleepRule3.ruleType == 1)) && (sleepRule3.containsMinute(sleepRule2.startMinute) || sleepRule3.containsMinute(sleepRule2.endMinute) || sleepRule2.containsMinute(sleepRule3.startMinute) || sleepRule2.containsMinute(sleepRule3.endMinute))) {
                            this.valid = false;
                            button2.setTextColor(-65536);
                            button3.setTextColor(-65536);
                            break;
                        }
                    }
                    ++n3;
                }
            }
        }
    }

    public void loadSettings(final SharedPreferences sharedPreferences) {
        ((CheckBox) this.findViewById(2131296507)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(7, this.widgetId), true));
        ((CheckBox) this.findViewById(2131296522)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(27, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296524)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(15, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296529)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(16, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296530)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(19, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296527)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(17, this.widgetId), false));
        ((CheckBox) this.findViewById(2131296525)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(18, this.widgetId), false));
        startTimePicker.setMinutes(sharedPreferences.getInt(PrefKeys.buildKey(8, this.widgetId), 0));
        ((CheckBox) this.findViewById(2131296514)).setChecked(sharedPreferences.getBoolean(PrefKeys.buildKey(22, this.widgetId), false));
        durationPicker.setMinutes(sharedPreferences.getInt(PrefKeys.buildKey(9, this.widgetId), 0));
        final Iterator iterator = new PrefsList(sharedPreferences, PrefKeys.buildKey(21, this.widgetId), 1).items.iterator();
        final ArrayList rules = this.rules;
        rules.clear();
        while (iterator.hasNext()) {
            rules.add((SleepRule) iterator.next());
        }
        this.refreshRuleList();
        ((CheckBox) this.findViewById(2131296509)).setChecked(sharedPreferences.getInt("locale_widget_id", -1) == this.widgetId);
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        final ArrayAdapter<Object> arrayAdapter = (ArrayAdapter<Object>)new ArrayAdapter(this, 17367048);
        String string = null;
        try {
            final String primaryPackage = AppUtils.getPrimaryPackageName(this);
            final ApplicationInfo applicationInfo = this.getPackageManager().getApplicationInfo(primaryPackage, 0);
            string = this.getPackageManager().getApplicationLabel(applicationInfo).toString();
        }
        catch (PackageManager.NameNotFoundException ex) {}
        if (string != null) {
            arrayAdapter.add((Object)new AppItem(string, AppUtils.getPrimaryPackageName(this)));
        }
        String string2 = null;
        try {
            final String secondaryPackage = AppUtils.getSecondaryPackageName(this);
            final ApplicationInfo applicationInfo2 = this.getPackageManager().getApplicationInfo(secondaryPackage, 0);
            string2 = this.getPackageManager().getApplicationLabel(applicationInfo2).toString();
        }
        catch (PackageManager.NameNotFoundException ex2) {}
        if (string2 != null) {
            arrayAdapter.add((Object)new AppItem(string2, AppUtils.getSecondaryPackageName(this)));
        }
        final boolean b = arrayAdapter.getCount() > 0;
        if (!b) {
            arrayAdapter.add((Object)new AppItem(this.getResources().getString(2131624002), null));
        }
        int n;
        if (b) {
            n = this.layoutId;
        }
        else {
            n = 2131492939;
        }
        this.setContentView(n);
        final Spinner spinner = (Spinner) this.findViewById(2131296494);
        if (arrayAdapter.getCount() == 1) {
            spinner.setClickable(false);
        }
        arrayAdapter.setDropDownViewResource(17367049);
        spinner.setAdapter(arrayAdapter);
        if (b) {
            this.setupViews();
        }
        else {
            ((Button) this.findViewById(2131296497)).setOnClickListener(new ButtonClickListener(this, 9));
            ((Button) this.findViewById(2131296496)).setOnClickListener(new ButtonClickListener(this, 10));
            ((Button) this.findViewById(2131296504)).setOnClickListener(new ButtonClickListener(this, 11));
        }
        if (this.getIntent() != null && this.getIntent().getExtras() != null) {
            this.widgetId = this.getIntent().getExtras().getInt("appWidgetId", 0);
        }
        if (b && this.widgetId != 0) {
            this.restoreSpinnerState(AppUtils.getPreferences(this.getApplicationContext()));
        }
        if (this.widgetId == 0) {
            this.setResult(0);
            this.finish();
        }
        else {
            final Intent intent = new Intent();
            intent.putExtra("appWidgetId", this.widgetId);
            this.setResult(0, intent);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        this.updatePolicyWarning();
    }

    public void restoreSpinnerState(final SharedPreferences sharedPreferences) {
        final String string = sharedPreferences.getString(PrefKeys.buildKey(3, this.widgetId), (String)null);
        if (string != null) {
            final Spinner spinner = (Spinner) this.findViewById(2131296494);
            for (int count = spinner.getCount(), i = 0; i < count; ++i) {
                if ((((AppItem)spinner.getItemAtPosition(i)).packageName).equals(string)) {
                    spinner.setSelection(i);
                    break;
                }
            }
        }
        this.tintColor = sharedPreferences.getInt(PrefKeys.buildKey(20, this.widgetId), -432300887);
        this.volumeEnabled = sharedPreferences.getBoolean(PrefKeys.buildKey(24, this.widgetId), true);
        this.vibrateEnabled = sharedPreferences.getBoolean(PrefKeys.buildKey(25, this.widgetId), true);
        ((CheckBox) this.findViewById(2131296492)).setChecked(this.volumeEnabled);
        ((CheckBox) this.findViewById(2131296493)).setChecked(this.vibrateEnabled);
        this.updateViewVisibility();
        final int int1 = sharedPreferences.getInt(PrefKeys.buildKey(14, this.widgetId), 0);
        int selection;
        if (EnumUtil.values(2)[int1] == 1) {
            selection = 0;
        }
        else {
            selection = 1;
        }
        ((Spinner) this.findViewById(2131296534)).setSelection(selection);
        final int int2 = sharedPreferences.getInt(PrefKeys.buildKey(6, this.widgetId), Integer.MAX_VALUE);
        if (int2 != Integer.MAX_VALUE) {
            final int[] intArray = this.getResources().getIntArray(2130903049);
            for (int j = 0; j < intArray.length; ++j) {
                if (intArray[j] == int2) {
                    ((Spinner) this.findViewById(2131296537)).setSelection(j);
                    return;
                }
            }
        }
    }

    public void saveSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences) {
        editor.putBoolean(PrefKeys.buildKey(7, this.widgetId), ((CheckBox) this.findViewById(2131296507)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(27, this.widgetId), ((CheckBox) this.findViewById(2131296522)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(15, this.widgetId), ((CheckBox) this.findViewById(2131296524)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(16, this.widgetId), ((CheckBox) this.findViewById(2131296529)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(19, this.widgetId), ((CheckBox) this.findViewById(2131296530)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(17, this.widgetId), ((CheckBox) this.findViewById(2131296527)).isChecked());
        editor.putBoolean(PrefKeys.buildKey(18, this.widgetId), ((CheckBox) this.findViewById(2131296525)).isChecked());
        editor.putInt(PrefKeys.buildKey(8, this.widgetId), startTimePicker.minutes);
        editor.putInt(PrefKeys.buildKey(9, this.widgetId), durationPicker.minutes);
        editor.putBoolean(PrefKeys.buildKey(22, this.widgetId), ((CheckBox) this.findViewById(2131296514)).isChecked());
        final PrefsList prefsList = new PrefsList(AppUtils.getPreferences(this.getApplicationContext()), editor, PrefKeys.buildKey(21, this.widgetId), 1);
        prefsList.items.clear();
        final Iterator<SleepRule> iterator = (Iterator<SleepRule>)rules.iterator();
        while (iterator.hasNext()) {
            prefsList.add(iterator.next());
        }
        prefsList.save();
        final boolean checked = ((CheckBox) this.findViewById(2131296509)).isChecked();
        final int int1 = sharedPreferences.getInt("locale_widget_id", -1);
        if (checked) {
            if (this.widgetId != int1) {
                editor.putInt("locale_widget_id", this.widgetId);
            }
            else {
                return;
            }
        }
        else {
            if (int1 != this.widgetId) {
                return;
            }
            editor.remove("locale_widget_id");
        }
        this.sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY").putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivity.class.getName()));
    }

    public void saveSpinnerSettings(final SharedPreferences.Editor editor, final SharedPreferences sharedPreferences) {
        editor.putString(PrefKeys.buildKey(3, this.widgetId), ((AppItem)((Spinner)this.findViewById(2131296494)).getSelectedItem()).packageName);
        editor.putBoolean(PrefKeys.buildKey(24, this.widgetId), this.volumeEnabled);
        editor.putBoolean(PrefKeys.buildKey(25, this.widgetId), this.vibrateEnabled);
        editor.putInt(PrefKeys.buildKey(20, this.widgetId), this.tintColor);
        int n;
        if (((Spinner) this.findViewById(2131296534)).getSelectedItemPosition() == 0) {
            n = 1;
        }
        else {
            n = 2;
        }
        editor.putInt(PrefKeys.buildKey(14, this.widgetId), EnumUtil.ordinal(n));
        final Spinner spinner = (Spinner) this.findViewById(2131296537);
        try {
            editor.putInt(PrefKeys.buildKey(6, this.widgetId), this.getResources().getIntArray(2130903049)[spinner.getSelectedItemPosition()]);
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            editor.putInt(PrefKeys.buildKey(6, this.widgetId), -1);
        }
    }

    public void setupViews() {
        ((ViewGroup) this.findViewById(2131296491)).addView(this.createBannerView());
        this.configureLayoutParams((LinearLayout.LayoutParams)this.findViewById(2131296491).getLayoutParams());
        ((CheckBox) this.findViewById(2131296492)).setOnCheckedChangeListener(new CheckedChangeListener(this, 1));
        ((CheckBox) this.findViewById(2131296493)).setOnCheckedChangeListener(new CheckedChangeListener(this, 2));
        this.findViewById(2131296544).setVisibility(8);
        this.findViewById(2131296489).setVisibility(0);
        this.findViewById(2131296490).setOnClickListener(new ButtonClickListener(this, 6));
        this.updateViewVisibility();
        final Spinner spinner = (Spinner) this.findViewById(2131296534);
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, 2130903046, 17367048);
        adapter.setDropDownViewResource(17367049);
        spinner.setAdapter(adapter);
        final String[] stringArray = this.getResources().getStringArray(2130903045);
        spinner.setOnItemSelectedListener(new SpinnerSelectionListener(this, stringArray, 1));
        final Spinner spinner2 = (Spinner) this.findViewById(2131296537);
        final ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this, 2130903050, 17367048);
        adapter2.setDropDownViewResource(17367049);
        spinner2.setAdapter(adapter2);
        spinner2.setSelection(this.getResources().getInteger(2131361800));
        ((Button) this.findViewById(2131296533)).setOnClickListener(new ButtonClickListener(this, 7));
        ((Button) this.findViewById(2131296495)).setOnClickListener(new ButtonClickListener(this, 8));
    }

    public final void updatePolicyWarning() {
        final CheckBox checkBox = (CheckBox) this.findViewById(2131296522);
        if (checkBox != null && checkBox.isChecked() && Build.VERSION.SDK_INT >= 23) {
            final NotificationManager notificationManager = (NotificationManager)this.getSystemService("notification");
            final View viewById = this.findViewById(2131296343);
            if (viewById != null) {
                if (!notificationManager.isNotificationPolicyAccessGranted()) {
                    viewById.setVisibility(0);
                    final View button = (Button) this.findViewById(2131296344);
                    if (button != null) {
                        button.setOnClickListener(new ButtonClickListener(this, 5));
                    }
                }
                else {
                    viewById.setVisibility(8);
                }
            }
        }
    }

    public final void updateSaveButton() {
        this.findViewById(2131296533).setEnabled(this.valid);
    }

    public final void updateTimeLabel() {
        final CheckBox checkBox = (CheckBox) this.findViewById(2131296514);
        final TextView view = (TextView) this.findViewById(2131296513);
        final TimeButton startTimePicker = this.startTimePicker;
        if (startTimePicker.minutes > 0) {
            view.setText((CharSequence)this.getResources().getString(checkBox.isChecked() ? 2131624033 : 2131624038, new Object[] { startTimePicker.minutes / 60, startTimePicker.minutes % 60 }));
        }
        else {
            int text;
            if (checkBox.isChecked()) {
                text = 2131624034;
            }
            else {
                text = 2131624039;
            }
            view.setText(text);
        }
    }

    public final void updateViewVisibility() {
        final ImageView imageView = (ImageView) this.findViewById(2131296489);
        final View viewById = this.findViewById(2131296555);
        if (!this.volumeEnabled) {
            viewById.setVisibility(4);
        }
        else {
            viewById.setVisibility(0);
        }
        final View viewById2 = this.findViewById(2131296556);
        if (!this.volumeEnabled) {
            viewById2.setVisibility(4);
        }
        else {
            viewById2.setVisibility(0);
        }
        final View viewById3 = this.findViewById(2131296548);
        if (!this.vibrateEnabled) {
            viewById3.setVisibility(8);
        }
        else {
            viewById3.setVisibility(0);
        }
        imageView.setColorFilter(new PorterDuffColorFilter(this.tintColor, PorterDuff.Mode.MULTIPLY));
    }
}
