/*
 * Shows a cancelable color picker dialog seeded with a starting color. Once onCreate has inflated
 * the layout, it wires the okay, reset and cancel buttons to DialogButtonListener instances, which
 * read this dialog's fields.
 */
package app.colorpicker;

import app.evleria.locale.ActivityRef;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.rennotec.android.libraries.colorpicker.ColorPicker;
import com.rennotec.android.widgets.evleria.R;

public final class ColorPickerDialog extends Dialog {
    public ColorPicker picker;
    public final int initialColor;
    public final ActivityRef listener;

    public ColorPickerDialog(Context context, int initialColor, ActivityRef listener) {
        super(context);

        this.initialColor = initialColor;
        this.listener = listener;
        setTitle(R.string.dialog_set_color);
        setCancelable(true);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_colorpicker);

        // The picker field stays null until this runs, so the button listeners that read it only
        // work after onCreate.
        picker = findViewById(R.id.colorPicker);
        picker.setColor(initialColor);

        // Action codes 0, 1 and 2 select apply, reset and close in DialogButtonListener.
        findViewById(R.id.button_okay).setOnClickListener(new DialogButtonListener(this, 0));
        findViewById(R.id.button_reset).setOnClickListener(new DialogButtonListener(this, 1));
        findViewById(R.id.button_cancel).setOnClickListener(new DialogButtonListener(this, 2));
    }
}
