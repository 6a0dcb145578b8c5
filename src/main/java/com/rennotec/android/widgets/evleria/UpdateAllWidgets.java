/*
 * On boot or after this app's package is replaced, walks the package names in the "packages"
 * preference list, then each package's "<name>_widgets" list of widget ids. It refreshes through
 * WidgetUpdater only the widgets whose two flag preferences, built with key indexes 1 and 2, are
 * both true.
 */
package com.rennotec.android.widgets.evleria;

import app.evleria.locale.PrefKeys;
import app.evleria.locale.PrefsList;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import util.AppUtils;

import java.util.ArrayList;

public class UpdateAllWidgets extends BroadcastReceiver {
  @Override
  public final void onReceive(final Context context, final Intent intent) {
    // The null check comes first because equals is called on the action.
    if (intent.getAction() != null && (intent.getAction().equals("android.intent.action.BOOT_COMPLETED") || intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED"))) {
      final SharedPreferences prefs = AppUtils.getPreferences(context);
      final PrefsList packagesList = new PrefsList(prefs, "packages", 0);
      if (!packagesList.items.isEmpty()) {
        for (final Object packageName : packagesList.items) {
          final PrefsList widgetsList = new PrefsList(prefs, (String) packageName + "_widgets", 2);
          for (final int appWidgetId : (ArrayList<Integer>) widgetsList.items) {
            // Missing flags read as false, so a widget with no saved settings is skipped.
            if (prefs.getBoolean(PrefKeys.buildKey(1, appWidgetId), false) && prefs.getBoolean(PrefKeys.buildKey(2, appWidgetId), false)) {
              WidgetUpdater.updateWidget(context, appWidgetId);
            }
          }
        }
      }
    }
  }
}
