/*
 * Keeps home-screen sleep widgets in step with stored preferences and with an application package
 * chosen for each widget. onHandleIntent turns an incoming intent into a list of widget ids and
 * then, depending on the action, redraws those widgets, toggles the sleep or hole state, or
 * briefly shows the configure control. All state lives in the default SharedPreferences:
 * per-widget keys from PrefKey, plus id lists for the packages, for each package's widgets, for
 * widgets with repeating update alarms and for widgets in reconfigure mode. Each toggle or
 * reconfigure step that runs then queues ACTION_UPDATE for the same widget, so the widget is
 * redrawn from the committed values. Alarms come from two factory methods, so that scheduling and
 * cancelling match the same PendingIntent.
 */
package com.rennotec.android.widgets.evleria;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.rennotec.android.common.sleep.Hole;
import com.rennotec.android.common.sleep.HoleList;
import com.rennotec.android.common.sleep.SleepEstimator;
import com.rennotec.android.common.sleep.SleepEstimatorSetting;
import com.rennotec.android.widgets.evleria.locale.EditActivity;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * An IntentService, so each intent is handled on its worker thread, one after another. Preference
 * reads and commits therefore never overlap between two requests to this service.
 */
public class WidgetUpdateService extends IntentService {

	/**
	 * These action strings select the branch taken in onHandleIntent. The four private ones are
	 * sent only by this class, from click intents and alarms.
	 */
	private static final String ACTION_ENTER_RECONFIG_MODE = "com.rennotec.android.widgets.evleria.action.ENTER_RECONFIG_MODE";
	private static final String ACTION_EXIT_RECONFIG_MODE = "com.rennotec.android.widgets.evleria.action.EXIT_RECONFIG_MODE";
	private static final String ACTION_TOGGLE_WAKE_STATE = "com.rennotec.android.widgets.evleria.action.TOGGLE_WAKE_STATE";
	private static final String ACTION_TOGGLE_HOLE_STATE = "com.rennotec.android.widgets.evleria.action.TOGGLE_HOLE_STATE";
	/**
	 * Redraws the widgets, recomputing a package's day state only when it is stale.
	 * ACTION_RECOMPUTE also redraws, but it recomputes the day state of every package it touches.
	 */
	public static final String ACTION_UPDATE = "com.rennotec.android.widgets.evleria.action.UPDATE";
	public static final String ACTION_RECOMPUTE = "com.rennotec.android.widgets.evleria.action.RECOMPUTE";

	/**
	 * When an intent has neither a single id nor an id array, this extra names a package, and
	 * every widget in that package's list is handled.
	 */
	private static final String EXTRA_PKG_NAME = "com.rennotec.android.widgets.evleria.extra.PKG_NAME";

	private static final String LOG_TAG = "SLS_SMW";

	/**
	 * Collects every widget whose stored size matches, from each package widget list, the
	 * active-timer list and the reconfig-timer list, and then removes each one. A widget with no
	 * stored size counts as 1x1, and the HashSet makes sure a widget found in several lists is
	 * removed only once.
	 */
	public static void cancelWidgetsOfSize(Context context, WidgetSize size) {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		Set<Integer> widgetIds = new HashSet<Integer>(2);

		// The package list names the "<package>_widgets" keys that are read below. If no package
		// is listed, none of the per-package lists is visited.
		PackageListStore packageListStore = new PackageListStore(defaultSharedPreferences, "packages");
		if (!packageListStore.isEmpty()) {
			Iterator packageIterator = packageListStore.iterator();
			while (packageIterator.hasNext()) {
				String packageName = (String) packageIterator.next();
				Iterator widgetIterator = new WidgetIdListStore(defaultSharedPreferences,
						packageName + "_widgets").iterator();
				while (widgetIterator.hasNext()) {
					int widgetId = (Integer) widgetIterator.next();
					if (defaultSharedPreferences.getInt(PrefKey.TYPE.forWidget(widgetId),
							WidgetSize.WIDGET_1X1.ordinal()) == size.ordinal()) {
						widgetIds.add(widgetId);
					}
				}
			}
		}
		// The timer lists are scanned as well, so a widget that appears only there still has its
		// alarm cancelled.
		WidgetIdListStore activeTimersListStore = new WidgetIdListStore(defaultSharedPreferences,
				"active_timers");
		if (!activeTimersListStore.isEmpty()) {
			Iterator widgetIterator = activeTimersListStore.iterator();
			while (widgetIterator.hasNext()) {
				int widgetId = (Integer) widgetIterator.next();
				if (defaultSharedPreferences.getInt(PrefKey.TYPE.forWidget(widgetId),
						WidgetSize.WIDGET_1X1.ordinal()) == size.ordinal()) {
					widgetIds.add(widgetId);
				}
			}
		}
		WidgetIdListStore reconfigTimersListStore = new WidgetIdListStore(defaultSharedPreferences,
				"reconfig_timers");
		if (!reconfigTimersListStore.isEmpty()) {
			Iterator widgetIterator = reconfigTimersListStore.iterator();
			while (widgetIterator.hasNext()) {
				int widgetId = (Integer) widgetIterator.next();
				if (defaultSharedPreferences.getInt(PrefKey.TYPE.forWidget(widgetId),
						WidgetSize.WIDGET_1X1.ordinal()) == size.ordinal()) {
					widgetIds.add(widgetId);
				}
			}
		}

		// Each removal is committed at once. removeWidget builds new list stores on every call,
		// and these read the preferences, so they see what the previous commit wrote.
		if (!widgetIds.isEmpty()) {
			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			for (Integer widgetId : widgetIds) {
				removeWidget(context, widgetId, editor);
				editor.commit();
			}
		}
	}

	/**
	 * Removes one widget from every list it can be in and cancels both of its alarms. Changes go
	 * into the caller's editor, and the caller must commit them.
	 */
	public static void removeWidget(Context context, int widgetId, SharedPreferences.Editor editor) {
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

		// A widget with no stored package was never added to a package list, so only its alarms
		// and timer lists are cleaned up.
		String pkgName = defaultSharedPreferences.getString(PrefKey.APPLICATION_PACKAGE.forWidget(widgetId), null);
		if (pkgName != null) {
			WidgetIdListStore widgetListStore = new WidgetIdListStore(defaultSharedPreferences, editor, pkgName
					+ "_widgets");
			widgetListStore.remove(widgetId);
			// A list that becomes empty is cleared rather than saved. When a package loses its
			// last widget, the package is also dropped from "packages", and that list is cleared
			// in turn if it becomes empty.
			if (widgetListStore.isEmpty()) {
				widgetListStore.clear();
				PackageListStore packageListStore = new PackageListStore(defaultSharedPreferences, editor,
						"packages");
				packageListStore.remove(pkgName);
				if (packageListStore.isEmpty()) {
					packageListStore.clear();
				} else {
					packageListStore.save();
				}
			} else {
				widgetListStore.save();
			}
		}

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Cancelling works because timedUpdateIntent rebuilds an intent with the same action and
		// the same per-widget data URI as the scheduled one. The extras do not take part in
		// PendingIntent matching.
		alarmManager.cancel(timedUpdateIntent(context, widgetId));
		WidgetIdListStore activeTimersListStore = new WidgetIdListStore(defaultSharedPreferences, editor,
				"active_timers");
		activeTimersListStore.remove(widgetId);
		if (activeTimersListStore.isEmpty()) {
			activeTimersListStore.clear();
		} else {
			activeTimersListStore.save();
		}

		alarmManager.cancel(exitReconfigIntent(context, widgetId));
		WidgetIdListStore reconfigTimersListStore = new WidgetIdListStore(defaultSharedPreferences, editor,
				"reconfig_timers");
		reconfigTimersListStore.remove(widgetId);
		if (reconfigTimersListStore.isEmpty()) {
			reconfigTimersListStore.clear();
		} else {
			reconfigTimersListStore.save();
		}
	}

	/**
	 * Cancels the exit-reconfigure alarm and drops the widget from the reconfig list. The list is
	 * written only if it actually held the id, so a widget that is not in reconfigure mode leaves
	 * the preferences untouched.
	 */
	public static void cancelReconfigTimer(Context context, int widgetId, SharedPreferences sharedPreferences) {
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(exitReconfigIntent(context, widgetId));

		WidgetIdListStore reconfigTimersListStore = new WidgetIdListStore(sharedPreferences,
				"reconfig_timers");
		if (reconfigTimersListStore.contains(widgetId)) {
			reconfigTimersListStore.remove(widgetId);
			if (reconfigTimersListStore.isEmpty()) {
				reconfigTimersListStore.clear();
			} else {
				reconfigTimersListStore.save();
			}
		}
	}

	public WidgetUpdateService() {
		super("WidgetUpdateService");
	}

	@Override
	public void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();

		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		List<Integer> widgetIds = new ArrayList<Integer>();

		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

		if (extras != null) {
			int maybeWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if (maybeWidgetId != 0) {
				// Unconfigured widgets are drawn straight away, with a null day state and package.
				// The drawing code only reads the day state after checking the CONFIGURED flag, so
				// the nulls are never used. Such widgets are not added to the list handled below.
				if (defaultSharedPreferences.getBoolean(PrefKey.CONFIGURED.forWidget(maybeWidgetId), false)) {
					widgetIds.add(maybeWidgetId);
				} else {
					updateWidget(maybeWidgetId, null, null, defaultSharedPreferences, appWidgetManager);
				}
			} else {
				int[] maybeWidgetIds = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);
				if (maybeWidgetIds != null) {
					for (int checkWidgetId : maybeWidgetIds) {
						if (defaultSharedPreferences.getBoolean(PrefKey.CONFIGURED.forWidget(checkWidgetId), false)) {
							widgetIds.add(checkWidgetId);
						} else {
							updateWidget(checkWidgetId, null, null, defaultSharedPreferences, appWidgetManager);
						}
					}
				} else {
					// Ids taken from a package's stored list are accepted without checking
					// CONFIGURED, because they were added to the list only while a package was
					// stored for them.
					String pkgName = extras.getString(EXTRA_PKG_NAME);
					if (pkgName != null) {
						Iterator widgetIterator = new WidgetIdListStore(defaultSharedPreferences, pkgName
								+ "_widgets").iterator();
						while (widgetIterator.hasNext()) {
							widgetIds.add((Integer) widgetIterator.next());
						}
					}
				}
			}
		}

		String action = intent.getAction();
		boolean recompute = action.equals(ACTION_RECOMPUTE);
		if (recompute || action.equals(ACTION_UPDATE)) {
			// dayStates caches one WidgetDayState per package, so widgets that share a package
			// compute it once per intent. uniqueRecomputed records the packages already computed
			// in this pass.
			Set<String> uniqueRecomputed = new HashSet<String>(2);
			Map<String, WidgetDayState> dayStates = new HashMap<String, WidgetDayState>(2);
			// The "evleria.reset_timer" extra forces the repeating update alarm to be rescheduled,
			// even for a widget that is already known.
			boolean resetTimer =
					extras != null && extras.getBoolean("evleria.reset_timer", false) ? true : false;

			SharedPreferences.Editor editor = defaultSharedPreferences.edit();
			// Once dirty is set it stays true for the rest of the loop. From then on the editor is
			// committed for every later widget as well.
			boolean dirty = false;

			for (int checkWidgetId : widgetIds) {
				String pkgName =
						defaultSharedPreferences.getString(PrefKey.APPLICATION_PACKAGE.forWidget(checkWidgetId),
								null);
				if (pkgName != null) {
					PackageListStore packageListStore = new PackageListStore(defaultSharedPreferences, editor,
							"packages");
					// Registers the package and the widget id on first sight. A widget newly added
					// here also gets its repeating alarm scheduled further down.
					if (!packageListStore.contains(pkgName)) {
						packageListStore.add(pkgName);
						packageListStore.save();
						dirty = true;
					}
					boolean newWidget = false;
					WidgetIdListStore widgetListStore = new WidgetIdListStore(defaultSharedPreferences, editor,
							pkgName + "_widgets");
					if (!widgetListStore.contains(checkWidgetId)) {
						widgetListStore.add(checkWidgetId);
						widgetListStore.save();
						newWidget = true;
						dirty = true;
					}

					WidgetDayState dayState;
					if (!dayStates.containsKey(pkgName)) {
						dayState = new WidgetDayState(pkgName);
						// During a plain update, a stored day state that is current is reused
						// unless it was computed on a different calendar day. Comparing both
						// day-of-year and year means that a state from 31 Dec is recomputed on 1
						// Jan.
						if (!recompute && dayState.isCurrent(defaultSharedPreferences)) {
							Calendar now = Calendar.getInstance();
							Calendar dayStateComputed = (Calendar) now.clone();
							dayStateComputed.setTimeInMillis(dayState.original_computedTime);
							if (now.get(Calendar.DAY_OF_YEAR) != dayStateComputed.get(Calendar.DAY_OF_YEAR)
									|| now.get(Calendar.YEAR) != dayStateComputed.get(Calendar.YEAR)) {
								dayState.compute(this);
								dayState.save(editor);
								dirty = true;
							}
						} else {
							dayState.compute(this);
							dayState.save(editor);
							dirty = true;
						}
						uniqueRecomputed.add(pkgName);
						dayStates.put(pkgName, dayState);
					}

					dayState = dayStates.get(pkgName);
					if (recompute && !uniqueRecomputed.contains(pkgName)) {
						dayState.compute(this);
						dayState.save(editor);
						dirty = true;
						uniqueRecomputed.add(pkgName);
					}
					// The day state must be committed before drawing, because the widget's views
					// and statistics are read back from the preferences.
					if (dirty) {
						editor.commit();
					}
					boolean ok = updateWidget(checkWidgetId, dayState, pkgName, defaultSharedPreferences,
							appWidgetManager);
					boolean removed = false;
					// A failed update is tolerated once. A second failure in a row removes the
					// widget from all lists and alarms. Any success clears the failure flag, so
					// only consecutive failures count.
					if (!ok) {
						Log.w(LOG_TAG, "Got an update request for widget " + checkWidgetId
								+ " but the update failed.");
						if (defaultSharedPreferences.getBoolean(
								PrefKey.LAST_UPDATE_FAILED.forWidget(checkWidgetId), false)) {
							Log.w(LOG_TAG, "Widget " + checkWidgetId
									+ " failed to update twice in a row so it is being marked as not configured.");
							removeWidget(this, checkWidgetId, editor);
							editor.commit();
							removed = true;
						} else {
							editor.putBoolean(PrefKey.LAST_UPDATE_FAILED.forWidget(checkWidgetId), true).commit();
						}
					}
					if (!removed && (newWidget || resetTimer)) {
						// UPDATE_INTERVAL is stored in minutes, and -1 means no timer. An interval
						// of 15, for example, repeats every 15 * 60 * 1000 = 900000 ms, with the
						// first run right now. The alarm is cancelled before it is set, so
						// rescheduling never leaves two alarms for one widget.
						int update = defaultSharedPreferences.getInt(PrefKey.UPDATE_INTERVAL.forWidget(checkWidgetId), -1);
						if (update != -1) {
							AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
							PendingIntent pendingIntent = timedUpdateIntent(this, checkWidgetId);
							alarmManager.cancel(pendingIntent);
							alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime(),
									update * 60 * 1000, pendingIntent);
							// Records the widget as having a live alarm, so that removeWidget and
							// cancelWidgetsOfSize can find it and cancel it later.
							WidgetIdListStore activeTimersListStore = new WidgetIdListStore(
									defaultSharedPreferences, "active_timers");
							if (!activeTimersListStore.contains(checkWidgetId)) {
								activeTimersListStore.add(checkWidgetId);
								activeTimersListStore.save();
							}
						}
					}
					if (ok) {
						if (defaultSharedPreferences.contains(PrefKey.LAST_UPDATE_FAILED.forWidget(checkWidgetId))) {
							editor.remove(PrefKey.LAST_UPDATE_FAILED.forWidget(checkWidgetId)).commit();
						}
					}
				}
			}
		} else if (action.equals(ACTION_TOGGLE_WAKE_STATE)) {
			for (int widgetId : widgetIds) {
				toggleWakeState(widgetId, defaultSharedPreferences);
			}
		} else if (action.equals(ACTION_TOGGLE_HOLE_STATE)) {
			for (int widgetId : widgetIds) {
				toggleHoleState(widgetId, defaultSharedPreferences);
			}
		} else if (action.equals(ACTION_ENTER_RECONFIG_MODE)) {
			for (int widgetId : widgetIds) {
				enterReconfigMode(widgetId, defaultSharedPreferences);
			}
		} else if (action.equals(ACTION_EXIT_RECONFIG_MODE)) {
			for (int widgetId : widgetIds) {
				exitReconfigMode(widgetId, defaultSharedPreferences);
			}
		}
	}

	/**
	 * Dispatches to the layout-specific drawer by the stored size ordinal, falling back to 1x1
	 * when none is stored. The result is the drawer's success flag, which comes from
	 * populateWidgetViews.
	 */
	private boolean updateWidget(int widgetId, WidgetDayState dayState, String pkgName,
			SharedPreferences sharedPreferences, AppWidgetManager appWidgetManager) {
		boolean ok = false;
		WidgetSize size = WidgetSize.values()[sharedPreferences.getInt(PrefKey.TYPE.forWidget(widgetId),
				WidgetSize.WIDGET_1X1.ordinal())];
		switch (size) {
		case WIDGET_1X1:
			ok = updateWidget1x1(widgetId, dayState, pkgName, sharedPreferences, appWidgetManager);
			break;
		case WIDGET_2X1:
			ok = updateWidget2x1(widgetId, dayState, pkgName, sharedPreferences, appWidgetManager);
			break;
		case WIDGET_3X1:
			ok = updateWidget3x1(widgetId, dayState, pkgName, sharedPreferences, appWidgetManager);
			break;
		}
		return ok;
	}

	/**
	 * Draws the 2x1 layout: the shared views come from populateWidgetViews, and then start, end
	 * and hole buttons are added, chosen by the sleep state. The button layouts are shown or
	 * hidden as wholes, while the hole button itself is shown or hidden.
	 */
	private boolean updateWidget2x1(int widgetId, WidgetDayState dayState, String pkgName,
			SharedPreferences sharedPreferences, AppWidgetManager appWidgetManager) {

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_2x1);

		HoleList holes = new HoleList(sharedPreferences.getString(PrefKey.HOLES.forWidget(widgetId), null));
		boolean ok =
				populateWidgetViews(widgetId, dayState, holes, pkgName, sharedPreferences,
						Widget2x1ConfigureActivity.class, views);

		if (sharedPreferences.getBoolean(PrefKey.CONFIGURED.forWidget(widgetId), false)) {
			boolean record =
					sharedPreferences.getInt(PrefKey.MODE.forWidget(widgetId), WidgetMode.RECORD.ordinal()) == WidgetMode.RECORD
							.ordinal();
			// A widget counts as asleep only in record mode and only while SLEEP_TIME is non-zero.
			// A hole counts as open when the last hole has an endMinutes of 0.
			boolean asleep =
					record
							&& sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0L) != 0L ? true
							: false;
			boolean holeOpen =
					record && asleep && !holes.isEmpty() && holes.get(holes.size() - 1).endMinutes == 0 ? true : false;

			views.setViewVisibility(R.id.widget_tap_action_configure_text_view, View.GONE);

			views.setViewVisibility(R.id.widget_start_sleep_period_button_layout, asleep ? View.GONE : View.VISIBLE);
			views.setViewVisibility(R.id.widget_end_sleep_period_button_layout, asleep ? View.VISIBLE : View.GONE);

			// The hole button appears only while asleep. Its icon offers to end the hole while one
			// is open, and to start one otherwise.
			views.setViewVisibility(R.id.widget_toggle_hole_state_button, asleep ? View.VISIBLE : View.GONE);
			if (asleep) {
				views.setImageViewResource(R.id.widget_toggle_hole_state_button,
						holeOpen ? R.drawable.end_hole : R.drawable.start_hole);
			}

			// Tapping the general area launches the chosen package through its
			// "<package>.action.MAIN" action.
			Intent i = new Intent(pkgName + ".action.MAIN");
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			views.setOnClickPendingIntent(R.id.widget_general_touch_action_button,
					PendingIntent.getActivity(this, 0, i, 0));

			i = new Intent(this, WidgetUpdateService.class);
			i.setAction(ACTION_TOGGLE_WAKE_STATE);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			// Each click intent gets its own data URI, made from the package, the button name and
			// the widget id. Without it, PendingIntent matching would ignore the different extras
			// and actions, and several buttons or widgets would share one PendingIntent.
			i.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/start_sleep_period"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_start_sleep_period_button,
					PendingIntent.getService(this, 0, i, 0));

			i = new Intent(this, WidgetUpdateService.class);
			i.setAction(ACTION_TOGGLE_WAKE_STATE);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			i.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/end_sleep_period"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_end_sleep_period_button, PendingIntent.getService(this, 0, i, 0));

			i = new Intent(this, WidgetUpdateService.class);
			i.setAction(ACTION_TOGGLE_HOLE_STATE);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			i.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/toggle_hole_state"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_toggle_hole_state_button, PendingIntent.getService(this, 0, i, 0));
		} else {
			views.setViewVisibility(R.id.widget_start_sleep_period_button_layout, View.GONE);
			views.setViewVisibility(R.id.widget_end_sleep_period_button_layout, View.GONE);
			views.setViewVisibility(R.id.widget_toggle_hole_state_button, View.GONE);
			views.setViewVisibility(R.id.widget_tap_action_configure_text_view, View.VISIBLE);
		}

		appWidgetManager.updateAppWidget(widgetId, views);
		return ok;
	}

	/**
	 * Draws the 3x1 layout in the same way as the 2x1 one. The difference is that it shows or
	 * hides the start and end buttons themselves rather than their enclosing layouts.
	 */
	private boolean updateWidget3x1(int widgetId, WidgetDayState dayState, String pkgName,
			SharedPreferences sharedPreferences, AppWidgetManager appWidgetManager) {

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_3x1);

		HoleList holes = new HoleList(sharedPreferences.getString(PrefKey.HOLES.forWidget(widgetId), null));
		boolean ok =
				populateWidgetViews(widgetId, dayState, holes, pkgName, sharedPreferences,
						Widget3x1ConfigureActivity.class, views);

		if (sharedPreferences.getBoolean(PrefKey.CONFIGURED.forWidget(widgetId), false)) {
			boolean record =
					sharedPreferences.getInt(PrefKey.MODE.forWidget(widgetId), WidgetMode.RECORD.ordinal()) == WidgetMode.RECORD
							.ordinal();
			boolean asleep =
					record
							&& sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0L) != 0L ? true
							: false;
			boolean holeOpen =
					record && asleep && !holes.isEmpty() && holes.get(holes.size() - 1).endMinutes == 0 ? true : false;

			views.setViewVisibility(R.id.widget_tap_action_configure_text_view, View.GONE);

			views.setViewVisibility(R.id.widget_start_sleep_period_button, asleep ? View.GONE : View.VISIBLE);
			views.setViewVisibility(R.id.widget_end_sleep_period_button, asleep ? View.VISIBLE : View.GONE);

			views.setViewVisibility(R.id.widget_toggle_hole_state_button, asleep ? View.VISIBLE : View.GONE);
			if (asleep) {
				views.setImageViewResource(R.id.widget_toggle_hole_state_button,
						holeOpen ? R.drawable.end_hole : R.drawable.start_hole);
			}

			Intent i = new Intent(pkgName + ".action.MAIN");
			i.addCategory(Intent.CATEGORY_LAUNCHER);
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			views.setOnClickPendingIntent(R.id.widget_general_touch_action_button,
					PendingIntent.getActivity(this, 0, i, 0));

			i = new Intent(this, WidgetUpdateService.class);
			i.setAction(ACTION_TOGGLE_WAKE_STATE);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			i.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/start_sleep_period"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_start_sleep_period_button,
					PendingIntent.getService(this, 0, i, 0));

			i = new Intent(this, WidgetUpdateService.class);
			i.setAction(ACTION_TOGGLE_WAKE_STATE);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			i.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/end_sleep_period"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_end_sleep_period_button, PendingIntent.getService(this, 0, i, 0));

			i = new Intent(this, WidgetUpdateService.class);
			i.setAction(ACTION_TOGGLE_HOLE_STATE);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			i.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/toggle_hole_state"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_toggle_hole_state_button, PendingIntent.getService(this, 0, i, 0));
		} else {
			views.setViewVisibility(R.id.widget_start_sleep_period_button, View.GONE);
			views.setViewVisibility(R.id.widget_end_sleep_period_button, View.GONE);
			views.setViewVisibility(R.id.widget_toggle_hole_state_button, View.GONE);
			views.setViewVisibility(R.id.widget_tap_action_configure_text_view, View.VISIBLE);
		}

		appWidgetManager.updateAppWidget(widgetId, views);
		return ok;
	}

	/**
	 * Draws the 1x1 layout. It has no separate buttons, so one tap target and one tap-action text
	 * change with the state. In record mode the tap toggles sleep; in other modes it launches the
	 * package.
	 */
	private boolean updateWidget1x1(int widgetId, WidgetDayState dayState, String pkgName,
			SharedPreferences sharedPreferences, AppWidgetManager appWidgetManager) {

		RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_1x1);

		boolean ok =
				populateWidgetViews(widgetId, dayState, new HoleList(sharedPreferences.getString(
						PrefKey.HOLES.forWidget(widgetId), null)), pkgName, sharedPreferences,
						Widget1x1ConfigureActivity.class, views);

		boolean configured = sharedPreferences.getBoolean(PrefKey.CONFIGURED.forWidget(widgetId), false);
		boolean record =
				sharedPreferences.getInt(PrefKey.MODE.forWidget(widgetId), WidgetMode.RECORD.ordinal()) == WidgetMode.RECORD
						.ordinal();
		boolean asleep =
				record && sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0L) != 0L ? true : false;

		// The day state is read only after the configured check, so it must be non-null for
		// configured widgets. onHandleIntent always supplies one in that case.
		if (configured && dayState.hasData) {
			if (record) {
				if (asleep) {
					views.setTextViewText(R.id.widget_tap_action_text_view,
							getResources().getString(R.string.widget_tap_action_wake));
				} else {
					views.setTextViewText(R.id.widget_tap_action_text_view,
							getResources().getString(R.string.widget_tap_action_sleep));
				}

				Intent intent = new Intent(this, WidgetUpdateService.class);
				intent.setAction(ACTION_TOGGLE_WAKE_STATE);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				intent.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/widget_clicked"), widgetId));

				views.setOnClickPendingIntent(R.id.widget_general_touch_action_button,
						PendingIntent.getService(this, 0, intent, 0));
			} else {
				views.setTextViewText(R.id.widget_tap_action_text_view,
						getResources().getString(R.string.widget_tap_action_launch));

				Intent i = new Intent(pkgName + ".action.MAIN");
				i.addCategory(Intent.CATEGORY_LAUNCHER);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				views.setOnClickPendingIntent(R.id.widget_general_touch_action_button,
						PendingIntent.getActivity(this, 0, i, 0));

				// Outside record mode, populateWidgetViews leaves the icons untouched, so they are
				// hidden here. Only the state label and value stay visible.
				views.setViewVisibility(R.id.widget_state_icon_left, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_state_icon_right, View.INVISIBLE);
				views.setViewVisibility(R.id.widget_state_label, View.VISIBLE);
				views.setViewVisibility(R.id.widget_state_value, View.VISIBLE);
			}
		} else {
			views.setTextViewText(R.id.widget_tap_action_text_view,
					getResources().getString(R.string.widget_tap_action_configure));
		}

		appWidgetManager.updateAppWidget(widgetId, views);
		return ok;
	}

	/**
	 * Fills the views that every layout shares: outline, background, application name, reconfigure
	 * toggle, state icons, elapsed time and two statistics. It returns false only when a
	 * configured widget's package label cannot be found, which is the failure that onHandleIntent
	 * counts.
	 */
	private boolean populateWidgetViews(int widgetId, WidgetDayState dayState, HoleList holes, String pkgName,
			SharedPreferences sharedPreferences, Class<?> configureActivity,
			RemoteViews views) {
		boolean configured = sharedPreferences.getBoolean(PrefKey.CONFIGURED.forWidget(widgetId), false);
		boolean record =
				sharedPreferences.getInt(PrefKey.MODE.forWidget(widgetId), WidgetMode.RECORD.ordinal()) == WidgetMode.RECORD
						.ordinal();
		boolean asleep =
				record && sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0L) != 0L ? true : false;
		boolean holeOpen =
				record && asleep && holes != null && !holes.isEmpty() && holes.get(holes.size() - 1).endMinutes == 0 ? true
						: false;

		boolean showEyes = sharedPreferences.getBoolean(PrefKey.SHOW_EYES.forWidget(widgetId), true);

		boolean ok = true;

		views.setViewVisibility(
				R.id.widget_overlay,
				sharedPreferences.getBoolean(PrefKey.SHOW_OUTLINE.forWidget(widgetId), true) ? View.VISIBLE
						: View.GONE);

		// For a configured widget, success depends on resolving the package's application label.
		// For an unconfigured widget, ok stays true.
		if (configured) {
			ok = false;
			try {
				views.setTextViewText(
						R.id.widget_application_name_text_view,
						getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pkgName, 0)).toString());
				ok = true;
			} catch (PackageManager.NameNotFoundException e) {
			}
			// When RemoteViewsColorSupport reports support, the configurable background is tinted
			// with the stored colour in MULTIPLY mode through a reflected method. Reflection
			// errors are ignored and the configurable background is still shown; otherwise the
			// fixed background is used.
			if (RemoteViewsColorSupport.supported) {
				try {
					RemoteViewsColorSupport.setColorMethod.invoke(views, R.id.widget_configurable_background, false,
							255,
							sharedPreferences.getInt(PrefKey.BACKGROUND_COLOR.forWidget(widgetId),
									RemoteViewsColorSupport.defaultColor), PorterDuff.Mode.MULTIPLY, -1);
				} catch (IllegalAccessException e) {
				} catch (InvocationTargetException e) {
				}
				views.setViewVisibility(R.id.widget_configurable_background, View.VISIBLE);
				views.setViewVisibility(R.id.widget_fixed_background, View.GONE);
			} else {
				views.setViewVisibility(R.id.widget_fixed_background, View.VISIBLE);
				views.setViewVisibility(R.id.widget_configurable_background, View.GONE);
			}

			Intent i = new Intent(this, configureActivity);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			i.setData(ContentUris.withAppendedId(Uri.parse("configure://" + getPackageName() + "/configure_widget"),
					widgetId));
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			views.setOnClickPendingIntent(R.id.widget_configure_layout, PendingIntent.getActivity(this, 0, i, 0));

			// Tapping the application name enters reconfigure mode. While the widget is in the
			// reconfig list, the name is swapped for the configure control, until the alarm set by
			// enterReconfigMode removes it again.
			i = new Intent(this, WidgetUpdateService.class);
			i.setAction(ACTION_ENTER_RECONFIG_MODE);
			i.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			i.setData(ContentUris.withAppendedId(Uri.parse("touch://" + pkgName + "/enter_reconfig_mode"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_application_name_text_view, PendingIntent.getService(this, 0, i,
					0));

			WidgetIdListStore reconfigTimersListStore = new WidgetIdListStore(sharedPreferences,
					"reconfig_timers");
			if (reconfigTimersListStore.contains(widgetId)) {
				views.setViewVisibility(R.id.widget_application_name_text_view, View.GONE);
				views.setViewVisibility(R.id.widget_configure_layout, View.VISIBLE);
			} else {
				views.setViewVisibility(R.id.widget_application_name_text_view, View.VISIBLE);
				views.setViewVisibility(R.id.widget_configure_layout, View.GONE);
			}
		}

		if (configured && dayState.hasData) {
			if (record) {
				// This branch runs only when no hole is open, so every hole has an end. The asleep
				// time is the minutes since SLEEP_TIME minus each hole's length. For example,
				// sleep at 23:00 and now 06:30 gives 450, and holes of 20 and 10 minutes leave
				// 420, shown as "7:00".
				if (asleep && !holeOpen) {
					views.setImageViewResource(R.id.widget_state_icon_left, R.drawable.asleep);
					views.setImageViewResource(R.id.widget_state_icon_right, R.drawable.asleep);
					views.setTextViewText(R.id.widget_state_label,
							getResources().getString(R.string.widget_state_asleep_label));
					Calendar nowHourMin = Calendar.getInstance();
					nowHourMin.set(Calendar.SECOND, 0);
					nowHourMin.set(Calendar.MILLISECOND, 0);
					int diff =
							(int) ((nowHourMin.getTimeInMillis() - sharedPreferences.getLong(
									PrefKey.SLEEP_TIME.forWidget(widgetId), 0L)) / 60000L);
					if (holes != null) {
						for (int i = 0; i < holes.size(); ++i) {
							Hole hole = holes.get(i);
							diff -= hole.endMinutes - hole.startMinutes;
						}
					}
					// Values of up to 99 whole hours are shown, so 5999 minutes appear as "99:59"
					// and 6000 as "?". The sign is formatted separately because diff / 60 and diff
					// % 60 are both negative for negative diff, so -75 becomes "-1:15".
					if (Math.abs((long) (diff / 60)) <= 99) {
						views.setTextViewText(
								R.id.widget_state_value,
								String.format(diff < 0 ? "-%d:%02d" : "%d:%02d", Math.abs(diff / 60),
										Math.abs(diff % 60)));
					} else {
						views.setTextViewText(R.id.widget_state_value, "?");
					}
				} else {
					// While a hole is open the eyes alternate, keyed on the current minute divided
					// by 6. At minute 14, 14 / 6 = 2, which is even, so the left eye is awake and
					// the right one asleep; from minute 18 to 23 the sides swap.
					if (holeOpen) {
						// the eyes alternate every six minutes while a hole is open
						Calendar nowHourMin = Calendar.getInstance();
						int six = nowHourMin.get(Calendar.MINUTE) / 6;
						boolean swap = (six & 1) == 0;
						views.setImageViewResource(R.id.widget_state_icon_left, swap ? R.drawable.awake
								: R.drawable.asleep);
						views.setImageViewResource(R.id.widget_state_icon_right, swap ? R.drawable.asleep
								: R.drawable.awake);
					} else {
						views.setImageViewResource(R.id.widget_state_icon_left, R.drawable.awake);
						views.setImageViewResource(R.id.widget_state_icon_right, R.drawable.awake);
					}
					views.setTextViewText(R.id.widget_state_label,
							getResources().getString(R.string.widget_state_awake_label));
				}

				views.setViewVisibility(R.id.widget_state_icon_left, showEyes ? View.VISIBLE : View.INVISIBLE);
				views.setViewVisibility(R.id.widget_state_icon_right, showEyes ? View.VISIBLE : View.INVISIBLE);

				// Without an update timer the elapsed time would go stale, so the label and value
				// are hidden instead of being shown.
				int update = sharedPreferences.getInt(PrefKey.UPDATE_INTERVAL.forWidget(widgetId), -1);
				if (update != -1) {
					views.setViewVisibility(R.id.widget_state_label, View.VISIBLE);
					views.setViewVisibility(R.id.widget_state_value, View.VISIBLE);
				} else {
					views.setViewVisibility(R.id.widget_state_label, View.INVISIBLE);
					views.setViewVisibility(R.id.widget_state_value, View.INVISIBLE);
				}
			}
		} else {
			views.setImageViewResource(R.id.widget_state_icon_left, R.drawable.asleep);
			views.setImageViewResource(R.id.widget_state_icon_right, R.drawable.asleep);
			views.setViewVisibility(R.id.widget_state_icon_left, showEyes ? View.VISIBLE : View.INVISIBLE);
			views.setViewVisibility(R.id.widget_state_icon_right, showEyes ? View.VISIBLE : View.INVISIBLE);

			views.setViewVisibility(R.id.widget_state_label, View.VISIBLE);
			views.setViewVisibility(R.id.widget_state_value, View.VISIBLE);
			views.setTextViewText(R.id.widget_state_value, "?");
			views.setTextColor(R.id.widget_state_value, 0xFFFFFFFF);

			views.setTextViewText(R.id.widget_stat1_value, "?");
			views.setTextColor(R.id.widget_stat1_value, 0xFFFFFFFF);
			views.setTextViewText(R.id.widget_stat2_value, "?");
			views.setTextColor(R.id.widget_stat2_value, 0xFFFFFFFF);

			Intent configIntent = new Intent(this, configureActivity);
			configIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			configIntent.setData(ContentUris.withAppendedId(
					Uri.parse("configure://" + getPackageName() + "/configure_widget"), widgetId));
			views.setOnClickPendingIntent(R.id.widget_general_touch_action_button,
					PendingIntent.getActivity(this, 0, configIntent, 0));
		}

		// The awake time overwrites any value written above. It counts from the last wake time in
		// the day state or, while a hole is open, from the hole's start, which is SLEEP_TIME plus
		// startMinutes. For example, sleep at 23:00 and a hole starting at minute 300 (04:00) show
		// "0:25" at 04:25.
		if (configured && (!asleep || holeOpen)) {
			Calendar nowHourMin = Calendar.getInstance();
			nowHourMin.set(Calendar.SECOND, 0);
			nowHourMin.set(Calendar.MILLISECOND, 0);
			long computedTime =
					holeOpen
							? sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0)
									+ holes.get(holes.size() - 1).startMinutes * 60 * 1000 : dayState.lastWakeTime;
			long diff = (nowHourMin.getTimeInMillis() - computedTime) / 60000L;
			// Durations of 99 whole hours or less are shown as hours and minutes; anything longer
			// becomes a white "?".
			if (Math.abs(diff / 60) <= 99L) {
				views.setTextViewText(R.id.widget_state_value,
						String.format("%d:%02d", diff / 60, Math.abs(diff % 60)));
			} else {
				views.setTextViewText(R.id.widget_state_value, "?");
				views.setTextColor(R.id.widget_state_value, 0xFFFFFFFF);
			}
		}

		if (configured && dayState.hasData) {
			// Every statistic type other than CREDIT shows the stored 3-day and week balances as
			// they are. CREDIT shows today's and the two-day credit, rolled forward to the current
			// minute by computeStatValue with daysAgo set to 0 and 1.
			int stat1 = sharedPreferences.getInt(PrefKey.STATISTICS.forWidget(widgetId),
					StatisticType.BALANCE.ordinal());
			if (stat1 != StatisticType.CREDIT.ordinal()) {
				views.setTextViewText(R.id.widget_stat1_label,
						getResources().getString(R.string.widget_3day_balance_label));
				views.setTextViewText(R.id.widget_stat2_label,
						getResources().getString(R.string.widget_week_balance_label));
				views.setTextViewText(R.id.widget_combined_stat_label,
						getResources().getString(R.string.widget_3day_and_week_balance_label));
				setSignedTimeText(views, R.id.widget_stat1_value, dayState.balance_3day);
				setSignedTimeText(views, R.id.widget_stat2_value, dayState.balance_week);
			} else {
				views.setTextViewText(R.id.widget_stat1_label,
						getResources().getString(R.string.widget_today_credit_label));
				views.setTextViewText(R.id.widget_stat2_label,
						getResources().getString(R.string.widget_two_day_credit_label));
				views.setTextViewText(R.id.widget_combined_stat_label,
						getResources().getString(R.string.widget_today_and_two_day_credit_label));
				setBalanceText(views, R.id.widget_stat1_value,
						computeStatValue(dayState.credit_today, 0, widgetId, dayState, sharedPreferences));
				setBalanceText(views, R.id.widget_stat2_value,
						computeStatValue(dayState.credit_twoDay, 1, widgetId, dayState, sharedPreferences));
			}
		}
		return ok;
	}

	/**
	 * Flips a record-mode widget between awake and asleep. Here record mode means a stored mode of
	 * 0, which is also the default. SLEEP_TIME of 0 means awake, so this call starts a sleep
	 * period; otherwise it ends the period and reports it to the chosen package.
	 */
	private void toggleWakeState(int widgetId, SharedPreferences sharedPreferences) {
		boolean record = sharedPreferences.getInt(PrefKey.MODE.forWidget(widgetId), 0) == 0;
		if (record) {
			long computedTime = sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0L);
			if (computedTime == 0L) {
				Calendar nowHourMin = Calendar.getInstance();
				nowHourMin.set(Calendar.SECOND, 0);
				nowHourMin.set(Calendar.MILLISECOND, 0);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				// With the fall-asleep flag set, the bedtime is now and the sleep time is now plus
				// SLEEP_OFFSET. Otherwise the bedtime is now plus the offset, and the sleep time
				// adds the package's estimated minutes to fall asleep. For example, 23:00 with an
				// offset of 10 and an estimate of 15 gives a bedtime of 23:10 and a sleep time of
				// 23:25.
				if (sharedPreferences.getBoolean(
						PrefKey.SLEEP_OFFSET_IS_FALL_ASLEEP_TIME.forWidget(widgetId), false)) {
					editor.putLong(PrefKey.BEDTIME.forWidget(widgetId), nowHourMin.getTimeInMillis());
					nowHourMin.add(Calendar.MINUTE, sharedPreferences.getInt(
							PrefKey.SLEEP_OFFSET.forWidget(widgetId), 0));
					editor.putLong(PrefKey.SLEEP_TIME.forWidget(widgetId), nowHourMin.getTimeInMillis());
				} else {
					Context context;
					try {
						context =
								getApplicationContext().createPackageContext(
										sharedPreferences.getString(
												PrefKey.APPLICATION_PACKAGE.forWidget(widgetId), null), 0);
						// The estimator is built on a context of the chosen package. If that
						// package cannot be found, the code falls back to a bedtime of now and a
						// sleep time of now plus the offset.
						SleepEstimator sleepEstimator = new SleepEstimator(context);
						nowHourMin.add(Calendar.MINUTE, sharedPreferences.getInt(
								PrefKey.SLEEP_OFFSET.forWidget(widgetId), 0));
						editor.putLong(PrefKey.BEDTIME.forWidget(widgetId), nowHourMin.getTimeInMillis());
						nowHourMin.add(Calendar.MINUTE, sleepEstimator
								.estimate(SleepEstimatorSetting.MINUTES_TO_FALL_ASLEEP));
						editor.putLong(PrefKey.SLEEP_TIME.forWidget(widgetId), nowHourMin.getTimeInMillis());
					} catch (PackageManager.NameNotFoundException e) {
						editor.putLong(PrefKey.BEDTIME.forWidget(widgetId), nowHourMin.getTimeInMillis());
						nowHourMin.add(Calendar.MINUTE, sharedPreferences.getInt(
								PrefKey.SLEEP_OFFSET.forWidget(widgetId), 0));
						editor.putLong(PrefKey.SLEEP_TIME.forWidget(widgetId), nowHourMin.getTimeInMillis());
					}
				}
				// Holes from the previous period are discarded, so each sleep period starts with
				// an empty hole list.
				editor.remove(PrefKey.HOLES.forWidget(widgetId));
				editor.commit();

				if (sharedPreferences.getBoolean(PrefKey.TOGGLE_AIRPLANE_MODE.forWidget(widgetId), false)) {
					// Airplane mode is switched on only if it is currently off, and the change is
					// broadcast. Otherwise nothing is written or sent.
					if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 0) {
						Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
						Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
						intent.putExtra("state", 1);
						sendBroadcast(intent);
					}
				}
				if (sharedPreferences.getBoolean(PrefKey.TOGGLE_SILENT_MODE.forWidget(widgetId), false)) {
					AudioManager audioManager =
							(AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					if (audioManager != null) {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
					}
				}
			} else {
				Calendar nowHourMin = Calendar.getInstance();
				nowHourMin.set(Calendar.SECOND, 0);
				nowHourMin.set(Calendar.MILLISECOND, 0);
				HoleList holes =
						new HoleList(sharedPreferences.getString(PrefKey.HOLES.forWidget(widgetId), null));
				// The wake time is now minus WAKE_OFFSET. If a hole is still open, the period
				// instead ends where that hole began, which is the sleep time plus its
				// startMinutes.
				if (holes.isEmpty() || holes.get(holes.size() - 1).endMinutes != 0) {
					nowHourMin.add(Calendar.MINUTE,
							-sharedPreferences.getInt(PrefKey.WAKE_OFFSET.forWidget(widgetId), 0));
				} else {
					// an open hole ends the sleep period at the hole's start
					nowHourMin.setTimeInMillis(computedTime);
					nowHourMin.add(Calendar.MINUTE, holes.get(holes.size() - 1).startMinutes);
				}

				String intentPackageName = sharedPreferences.getString(PrefKey.APPLICATION_PACKAGE.forWidget(widgetId),
						null);
				long bedtime = sharedPreferences.getLong(PrefKey.BEDTIME.forWidget(widgetId), 0);
				if (intentPackageName != null && bedtime != 0) {
					// Periods shorter than 5 minutes (300000 ms) between sleep and wake are not
					// reported. The sleep state is still cleared below.
					if (nowHourMin.getTimeInMillis() - computedTime >= 5 * 60 * 1000L) {
						String periodType = null;

						// The sleep start is turned into minutes since midnight, so 23:25 becomes
						// 1405. The first window of type always-night-sleep or always-nap that
						// covers it decides the period type, and other window types are skipped.
						TimeWindowListStore timeWindowListStore =
								new TimeWindowListStore(sharedPreferences, PrefKey.TIME_WINDOWS.forWidget(widgetId));
						Iterator timeWindowIterator = timeWindowListStore.iterator();
						while (timeWindowIterator.hasNext()) {
							TimeWindow timeWindow = (TimeWindow) timeWindowIterator.next();
							Calendar sleepTimeHourMin = Calendar.getInstance();
							sleepTimeHourMin.setTimeInMillis(computedTime);
							int hourMin =
									sleepTimeHourMin.get(Calendar.HOUR_OF_DAY) * 60
											+ sleepTimeHourMin.get(Calendar.MINUTE);
							switch (timeWindow.type) {
							case ALWAYS_NIGHT_SLEEP:
								if (timeWindow.covers(hourMin)) {
									periodType = "night_sleep";
								}
								break;
							case ALWAYS_NAP:
								if (timeWindow.covers(hourMin)) {
									periodType = "nap";
								}
								break;
							}
							if (periodType != null) {
								break;
							}
						}

						String holesJson = holes.toString();
						boolean launchActivity =
								sharedPreferences.getBoolean(PrefKey.LAUNCH_ON_WAKE.forWidget(widgetId), true);
						// The action is "<package>.action.MAIN" when LAUNCH_ON_WAKE is set, which
						// is the default, and the intent then starts an activity. Otherwise the
						// action is "<package>.action.RECORD", and the intent starts a service.
						Intent intent =
								new Intent(String.format("%s.action.%s", intentPackageName, (launchActivity
										? "MAIN" : "RECORD")));
						intent.putExtra("evleria.bedtime", bedtime);
						intent.putExtra("evleria.asleep_time", computedTime);
						intent.putExtra("evleria.waketime", nowHourMin.getTimeInMillis());
						intent.putExtra("evleria.holes", holesJson);
						// The period type is attached only when the holes text is null.
						if (holesJson == null) {
							if (periodType != null) {
								intent.putExtra("evleria.period_type", periodType);
							}
						}
						if (launchActivity) {
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								startActivity(intent);
							} catch (ActivityNotFoundException e) {
								Log.e(LOG_TAG, "Failed to start MAIN application activity", e);
							}
						} else {
							startService(intent);
						}
					}
				}

				// Removing SLEEP_TIME marks the widget as awake again. The bedtime goes with it,
				// so a later wake request without a new sleep is not reported.
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.remove(PrefKey.BEDTIME.forWidget(widgetId));
				editor.remove(PrefKey.SLEEP_TIME.forWidget(widgetId));
				editor.commit();

				if (sharedPreferences.getBoolean(PrefKey.TOGGLE_AIRPLANE_MODE.forWidget(widgetId), false)) {
					// Airplane mode is switched off only if it is currently on, and the change is
					// broadcast. The ringer returns to normal when silent toggling is enabled.
					if (Settings.System.getInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0) == 1) {
						Settings.System.putInt(getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
						Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
						intent.putExtra("state", 0);
						sendBroadcast(intent);
					}
				}
				if (sharedPreferences.getBoolean(PrefKey.TOGGLE_SILENT_MODE.forWidget(widgetId), false)) {
					AudioManager audioManager =
							(AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
					if (audioManager != null) {
						audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
					}
				}
			}
			Intent intent = new Intent(this, WidgetUpdateService.class);
			intent.setAction(ACTION_UPDATE);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
			startService(intent);

			// When this widget is the one stored under "locale_widget_id", a query request naming
			// EditActivity is broadcast, so that the receiver can read the new state.
			if (sharedPreferences.getInt("locale_widget_id", -1) == widgetId) {
				sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
						.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivity.class.getName()));
			}
		} else {
			Log.w(LOG_TAG, "Got a toggle wake state update for widget " + widgetId
					+ " but that widget isn't in record mode.");
		}
	}

	/**
	 * Opens or closes a hole inside the current sleep period. It does nothing unless the widget is
	 * in record mode and asleep. Hole positions are whole minutes counted from SLEEP_TIME.
	 */
	private void toggleHoleState(int widgetId, SharedPreferences sharedPreferences) {
		boolean record = sharedPreferences.getInt(PrefKey.MODE.forWidget(widgetId), 0) == 0;
		if (record) {
			long computedTime = sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0L);
			if (computedTime != 0L) {
				HoleList holes =
						new HoleList(sharedPreferences.getString(PrefKey.HOLES.forWidget(widgetId), null));
				// With no hole open, a hole is started at now minus HOLE_START_OFFSET. For
				// example, sleep at 23:00, now 02:05 and an offset of 5 store the hole (180, 0). A
				// start at or before the sleep time is ignored.
				if (holes.isEmpty() || holes.get(holes.size() - 1).endMinutes != 0) {
					Calendar nowHourMin = Calendar.getInstance();
					nowHourMin.set(Calendar.SECOND, 0);
					nowHourMin.set(Calendar.MILLISECOND, 0);
					nowHourMin.add(Calendar.MINUTE,
							-sharedPreferences.getInt(PrefKey.HOLE_START_OFFSET.forWidget(widgetId), 0));
					int diff = (int) ((nowHourMin.getTimeInMillis() - computedTime) / 60000L);
					if (diff > 0) {
						holes.add(diff, 0);
						sharedPreferences.edit().putString(PrefKey.HOLES.forWidget(widgetId), holes.toString()).commit();
					}
				} else {
					// The open hole is closed at now plus HOLE_END_OFFSET. If that does not lie
					// after the hole's start, the hole is dropped altogether, so no hole with zero
					// or negative length is kept.
					Calendar nowHourMin = Calendar.getInstance();
					nowHourMin.set(Calendar.SECOND, 0);
					nowHourMin.set(Calendar.MILLISECOND, 0);
					nowHourMin.add(Calendar.MINUTE,
							+sharedPreferences.getInt(PrefKey.HOLE_END_OFFSET.forWidget(widgetId), 0));
					int diff = (int) ((nowHourMin.getTimeInMillis() - computedTime) / 60000L);
					Hole hole = holes.get(holes.size() - 1);
					if (diff > 0 && diff > hole.startMinutes) {
						hole.endMinutes = diff;
					} else {
						holes.removeAt(holes.size() - 1);
					}
					sharedPreferences.edit().putString(PrefKey.HOLES.forWidget(widgetId), holes.toString()).commit();
				}
				Intent intent = new Intent(this, WidgetUpdateService.class);
				intent.setAction(ACTION_UPDATE);
				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
				startService(intent);

				if (sharedPreferences.getInt("locale_widget_id", -1) == widgetId) {
					sendBroadcast(new Intent("com.twofortyfouram.locale.intent.action.REQUEST_QUERY")
							.putExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY", EditActivity.class.getName()));
				}
			}
		} else {
			Log.w(LOG_TAG, "Got a toggle hole state update for widget " + widgetId
					+ " but that widget isn't in record mode.");
		}
	}

	/**
	 * Puts the widget in reconfigure mode for 5 seconds: a one-shot ELAPSED_REALTIME alarm is set
	 * to exit it, and the widget is redrawn with the configure control in place of the name. A
	 * repeated tap cancels and resets the alarm, which restarts the 5 seconds.
	 */
	private void enterReconfigMode(int widgetId, SharedPreferences sharedPreferences) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingIntent = exitReconfigIntent(this, widgetId);
		alarmManager.cancel(pendingIntent);
		alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 5000L, pendingIntent);

		WidgetIdListStore reconfigTimersListStore = new WidgetIdListStore(sharedPreferences,
				"reconfig_timers");
		reconfigTimersListStore.add(widgetId);
		reconfigTimersListStore.save();

		Intent intent = new Intent(this, WidgetUpdateService.class);
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		startService(intent);
	}

	/**
	 * Leaves reconfigure mode, whether from the alarm or from any other ACTION_EXIT_RECONFIG_MODE
	 * request. The alarm is cancelled in case the mode was left early, and the widget is redrawn
	 * with its name visible.
	 */
	private void exitReconfigMode(int widgetId, SharedPreferences sharedPreferences) {
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(exitReconfigIntent(this, widgetId));

		WidgetIdListStore reconfigTimersListStore = new WidgetIdListStore(sharedPreferences,
				"reconfig_timers");
		reconfigTimersListStore.remove(widgetId);
		if (reconfigTimersListStore.isEmpty()) {
			reconfigTimersListStore.clear();
		} else {
			reconfigTimersListStore.save();
		}

		Intent intent = new Intent(this, WidgetUpdateService.class);
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		startService(intent);
	}

	/**
	 * Shows a signed hours:minutes balance, green for zero or more and red below zero. For
	 * example, 95 becomes "+1:35" and -95 becomes "-1:35". Integer.MIN_VALUE marks a missing value
	 * and is shown as a white "?".
	 */
	public void setSignedTimeText(RemoteViews views, int viewId, int minutes) {
		if (minutes != Integer.MIN_VALUE) {
			if (minutes >= 0) {
				views.setTextColor(viewId, Color.rgb(0x2f, 0xff, 0x2f));
				views.setTextViewText(viewId, String.format("+%d:%02d", minutes / 60, minutes % 60));
			} else {
				views.setTextColor(viewId, Color.rgb(0xff, 0x2f, 0x2f));
				views.setTextViewText(viewId, String.format("-%d:%02d", Math.abs(minutes / 60), Math.abs(minutes % 60)));
			}
		} else {
			views.setTextViewText(viewId, "?");
			views.setTextColor(viewId, 0xFFFFFFFF);
		}
	}

	/**
	 * Shows a credit in the same signed format, but colours it by a 30-minute band. For example,
	 * 31 is green, -31 is red, and anything from -30 to 30 is yellow. Integer.MIN_VALUE gives a
	 * white "?".
	 */
	public void setBalanceText(RemoteViews views, int viewId, int minutes) {
		if (minutes != Integer.MIN_VALUE) {
			if (minutes >= 0) {
				views.setTextViewText(viewId, String.format("+%d:%02d", minutes / 60, minutes % 60));
			} else {
				views.setTextViewText(viewId, String.format("-%d:%02d", Math.abs(minutes / 60), Math.abs(minutes % 60)));
			}
			if (minutes > 30) {
				views.setTextColor(viewId, Color.rgb(0x2f, 0xff, 0x2f));
			} else if (minutes < -30) {
				views.setTextColor(viewId, Color.rgb(0xff, 0x2f, 0x2f));
			} else {
				views.setTextColor(viewId, Color.rgb(0xff, 0xff, 0x2f));
			}
		} else {
			views.setTextViewText(viewId, "?");
			views.setTextColor(viewId, 0xFFFFFFFF);
		}
	}

	// Brings a stored credit up to the current minute, counting a running sleep period and its holes;
	// the result is capped at 16 hours.
	private int computeStatValue(int rollBalance, int daysAgo, int widgetId, WidgetDayState dayState,
			SharedPreferences sharedPreferences) {
		if (rollBalance != Integer.MIN_VALUE) {
			long computedTime = sharedPreferences.getLong(PrefKey.SLEEP_TIME.forWidget(widgetId), 0);
			Calendar now = Calendar.getInstance();
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			long nowMs = now.getTimeInMillis();
			// While awake, or when the sleep time lies in the future, the credit drops by one per
			// minute since the day state was computed. For example, 120 computed 30 minutes ago
			// becomes 90.
			if (computedTime == 0L || computedTime >= nowMs) {
				rollBalance -= (nowMs - dayState.original_computedTime) / 60000L;
			} else {
				HoleList holes =
						new HoleList(sharedPreferences.getString(PrefKey.HOLES.forWidget(widgetId), null));
				long useComputedTime = computedTime;
				long unconsidered = computedTime;
				// If the day state was computed after sleep began, the counting window starts at
				// the later of the sleep time and midnight daysAgo days back. The minutes from
				// that start to the compute time are added back, capped at 960 (16 hours).
				if (dayState.original_computedTime > computedTime) {
					Calendar computedTimeCal = (Calendar) now.clone();
					computedTimeCal.set(Calendar.MINUTE, 0);
					computedTimeCal.set(Calendar.HOUR_OF_DAY, 0);
					if (daysAgo > 0) {
						computedTimeCal.add(Calendar.DAY_OF_YEAR, -daysAgo);
					}
					useComputedTime = Math.max(computedTime, computedTimeCal.getTimeInMillis());
					unconsidered = useComputedTime;
					rollBalance += (dayState.original_computedTime - useComputedTime) / 60000L;
					rollBalance = Math.min(rollBalance, 60 * 16);
				} else {
					// If sleep began after the day state was computed, the awake minutes in
					// between are taken off first. For example, a credit of 0 computed at 22:00
					// with sleep at 23:00 becomes -60 here, and then +240 for 120 minutes asleep
					// by 01:00, giving 180.
					rollBalance -= (computedTime - dayState.original_computedTime) / 60000L;
				}
				// Sleep earns two minutes of credit per minute; a hole costs one per minute.
				// unconsidered marks how far the time has been counted, so no span is counted
				// twice.
				if (holes.isEmpty()) {
					rollBalance += 2L * ((nowMs - unconsidered) / 60000L);
					rollBalance = Math.min(rollBalance, 60 * 16);
				} else {
					for (int i = 0; i < holes.size(); ++i) {
						Hole hole = holes.get(i);
						long startHole = hole.startMinutes * 60 * 1000 + computedTime;
						// A hole that began before the counting window is clipped to the window's
						// start. In that case no sleep credit is added before it.
						if (startHole > useComputedTime) {
							rollBalance += 2L * ((startHole - unconsidered) / 60000L);
							rollBalance = Math.min(rollBalance, 60 * 16);
						} else {
							startHole = useComputedTime;
						}
						if (hole.endMinutes != 0) {
							long endHole = hole.endMinutes * 60 * 1000 + computedTime;
							// A closed hole that has already ended is charged in full. One that
							// ends in the future is charged only up to now, and counting moves on
							// to its end or to now.
							if (nowMs >= endHole) {
								if (endHole > startHole) {
									rollBalance -= (endHole - startHole) / 60000L;
									unconsidered = endHole;
								}
							} else {
								rollBalance -= (nowMs - startHole) / 60000L;
								unconsidered = nowMs;
							}
						} else {
							// hole is still open
							rollBalance -= (nowMs - startHole) / 60000L;
							unconsidered = nowMs;
						}
					}
					// The sleep after the last hole, up to now, earns double credit, and the total
					// is capped again at 960 minutes.
					rollBalance += 2L * ((nowMs - unconsidered) / 60000L);
					rollBalance = Math.min(rollBalance, 60 * 16);
				}
			}
		}
		return rollBalance;
	}

	/**
	 * Builds the PendingIntent for the repeating update of one widget. Its data URI is unique to
	 * each widget, so each widget has its own alarm, and FLAG_UPDATE_CURRENT keeps its extras
	 * current when it is rebuilt.
	 */
	private static PendingIntent timedUpdateIntent(Context context, int widgetId) {
		Intent intent = new Intent(context, WidgetUpdateService.class);
		intent.setAction(ACTION_UPDATE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.setData(ContentUris.withAppendedId(
				Uri.parse("alarm://" + context.getPackageName() + "/timed_update"), widgetId));
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Builds the PendingIntent for the one-shot exit-reconfigure alarm. It uses the same
	 * per-widget data URI scheme as timedUpdateIntent, so setting and cancelling from different
	 * methods refer to the same alarm.
	 */
	private static PendingIntent exitReconfigIntent(Context context, int widgetId) {
		Intent intent = new Intent(context, WidgetUpdateService.class);
		intent.setAction(ACTION_EXIT_RECONFIG_MODE);
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
		intent.setData(ContentUris.withAppendedId(
				Uri.parse("alarm://" + context.getPackageName() + "/exit_reconfig_mode"), widgetId));
		return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

}
