/*
 * App widget provider that passes 1 to the EvleRiaWidgetProvider constructor.
 */
package com.rennotec.android.widgets.evleria;

import app.evleria.locale.EvleRiaWidgetProvider;

public class Widget1x1 extends EvleRiaWidgetProvider {
  public Widget1x1() {
    super(1);
  }
}
