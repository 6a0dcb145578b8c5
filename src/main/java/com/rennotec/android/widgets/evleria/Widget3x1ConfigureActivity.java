/*
 * Reuses the 2x1 configuration screen, with its layout, time offset pickers and saving unchanged.
 * It overrides only the preview size, 240×100 dp, and the banner layout, again hiding the default
 * row and showing the alarm row.
 */
package com.rennotec.android.widgets.evleria;

import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

public class Widget3x1ConfigureActivity extends Widget2x1ConfigureActivity {
  @Override
  public final void configureLayoutParams(LinearLayout.LayoutParams layoutParams) {
    // At density 2.0, 240×100 dp becomes 480×200 px.
    layoutParams.width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 240, getResources().getDisplayMetrics());
    layoutParams.height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
  }

  @Override
  public final View createBannerView() {
    final View view = LayoutInflater.from(this).inflate(R.layout.banner_view_alarm3x1, null);
    view.findViewById(R.id.default_row_view).setVisibility(View.GONE);
    view.findViewById(R.id.alarm_row_view).setVisibility(View.VISIBLE);
    return view;
  }
}
