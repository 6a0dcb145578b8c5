/*
 * A compound view that inflates a color picker layout and pairs each ARGB channel with a seek bar
 * and an input field through ChannelInputSync. The seek bars hold the current value: getColor
 * reads their progress, and setColor pushes each channel of a packed int into its sync object
 * before repainting the preview.
 */
package com.rennotec.android.libraries.colorpicker;

import app.colorpicker.ChannelInputSync;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

public class ColorPicker extends FrameLayout {
  public final ChannelInputSync alphaSlider;
  public final ChannelInputSync redSlider;
  public final ChannelInputSync greenSlider;
  public final ChannelInputSync blueSlider;
  public final View preview;

  public ColorPicker(Context context, AttributeSet attrs) {
    super(context, attrs);
    // Inflation comes first so the ids passed below exist inside this view.
    LayoutInflater.from(getContext()).inflate(R.layout.color_picker, this);
    alphaSlider = new ChannelInputSync(this, R.id.alpha_seekbar, R.id.alpha_input);
    redSlider = new ChannelInputSync(this, R.id.red_seekbar, R.id.red_input);
    greenSlider = new ChannelInputSync(this, R.id.green_seekbar, R.id.green_input);
    blueSlider = new ChannelInputSync(this, R.id.blue_seekbar, R.id.blue_input);
    preview = findViewById(R.id.preview);
  }

  public final int getColor() {
    // Alpha goes to the top byte, so progress values 255, 255, 0, 0 pack to opaque red,
    // 0xFFFF0000.
    return Color.argb(alphaSlider.seekBar.getProgress(), redSlider.seekBar.getProgress(), greenSlider.seekBar.getProgress(), blueSlider.seekBar.getProgress());
  }

  public final void setColor(int color) {
    alphaSlider.setValue(Color.alpha(color));
    redSlider.setValue(Color.red(color));
    greenSlider.setValue(Color.green(color));
    blueSlider.setValue(Color.blue(color));
    // The preview is painted from getColor, so it shows what the seek bars actually hold.
    preview.setBackgroundColor(getColor());
  }
}
