package app.colorpicker;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.SeekBar;

import com.rennotec.android.libraries.colorpicker.ColorPicker;

import java.util.Locale;

/**
 * Keeps a {@link SeekBar} and an {@link EditText} for one color channel in sync:
 * dragging the seek bar updates the edit text, and editing the text updates the seek bar.
 * Either change re-tints the preview view through the owning {@link ColorPicker}.
 */
public final class ChannelInputSync implements SeekBar.OnSeekBarChangeListener, TextWatcher {
    public final ColorPicker picker;
    public final SeekBar seekBar;
    public final EditText valueEdit;

    public ChannelInputSync(ColorPicker picker, int seekBarId, int valueEditId) {
        this.picker = picker;
        this.seekBar = (SeekBar) picker.findViewById(seekBarId);
        this.valueEdit = (EditText) picker.findViewById(valueEditId);

        // The range 0 to 255 matches the clamp in afterTextChanged, so the text and the seek bar
        // always hold the same value.
        seekBar.setMax(255);
        valueEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
        seekBar.setOnSeekBarChangeListener(this);
        valueEdit.addTextChangedListener(this);
    }

    public final void setValue(int value) {
        seekBar.setProgress(value);
        valueEdit.setText(String.format(Locale.getDefault(), "%d", value));
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user write the text. When afterTextChanged moves the bar with
        // setProgress, writing the text here would feed it straight back into the watcher.
        if (fromUser) {
            valueEdit.setText(String.format(Locale.getDefault(), "%d", progress));
        }
        // The preview is re-tinted on every progress change, including ones made by code.
        picker.preview.setBackgroundColor(picker.getColor());
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        String value = s.toString();
        int channelValue = 0;
        if (value.length() > 0) {
            try {
                channelValue = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                channelValue = 256; // more digits than an int holds: clamped below
            }

            // Anything above 255 is written back as "255". For example, "300" becomes 255, and the
            // rewrite re-enters this method once with a value in range.
            if (channelValue > 255) {
                channelValue = 255;
                valueEdit.setText(String.format(Locale.getDefault(), "%d", channelValue));
            }
        } else {
            // Empty text is replaced by "0". That setText calls this watcher again, and the second
            // pass sets the bar to 0.
            valueEdit.setText("0");
        }

        seekBar.setProgress(channelValue);
    }
}
