package com.rennotec.android.widgets.evleria;

import app.evleria.locale.EvleRiaWidgetProvider;

/**
 * App widget provider that passes 3 to the EvleRiaWidgetProvider constructor.
 */
public class Widget3x1 extends EvleRiaWidgetProvider {
  public Widget3x1() {
    super(3);
  }
}
