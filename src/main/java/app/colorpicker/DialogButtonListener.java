/*
 * Handles clicks on the color dialog's three buttons, choosing the behavior by the action code
 * that ColorPickerDialog passes in.
 */
package app.colorpicker;

import app.evleria.locale.ActivityRef;
import app.evleria.locale.LocaleSettingsActivity;

import android.view.View;

/**
 * Click listener shared by the three buttons in the color dialog.
 */
public final class DialogButtonListener implements View.OnClickListener {
    public final int action;
    public final ColorPickerDialog dialog;

    public DialogButtonListener(ColorPickerDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            // Apply copies the picker's color into the activity's tintColor and refreshes its
            // views. With a null listener nothing happens and the dialog stays open.
            case 0:
                ActivityRef listener = dialog.listener;
                if (listener != null) {
                    int color = dialog.picker.getColor();
                    LocaleSettingsActivity activity = listener.activity;
                    activity.tintColor = color;
                    activity.updateViewVisibility();
                    dialog.dismiss();
                }
                break;
            // Reset restores the dialog's initialColor and keeps the dialog open.
            case 1:
                dialog.picker.setColor(dialog.initialColor);
                break;
            // Any other code, including 2 for cancel, only dismisses.
            default:
                dialog.dismiss();
                break;
        }
    }
}
