package com.rennotec.android.widgets.evleria;

import app.evleria.locale.EvleRiaWidgetProvider;

/**
 * App widget provider that passes 2 to the EvleRiaWidgetProvider constructor.
 */
public class Widget2x1 extends EvleRiaWidgetProvider {
  public Widget2x1() {
    super(2);
  }
}
