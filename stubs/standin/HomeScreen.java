/*
 * Stand-in for the home screen (the launcher that hosts the widgets), which can't be had here: the launcher's
 * part and no more. It places a widget of a provider (so that its onUpdate runs), starts its configure activity
 * with the widget id as a launcher does, and reads back what the widget shows from the RemoteViews applied to
 * views; a tap is a click on one of those views.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public final class HomeScreen {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);

    /** Places a widget of the provider with its initial layout; its onUpdate runs. */
    public int place(Class<? extends AppWidgetProvider> provider) throws Exception {
        final int id = shadowOf(widgets).createWidget(provider,
                providerInfo(provider).getAttributeResourceValue(ANDROID, "initialLayout", 0));
        idle();
        return id;
    }

    /** Starts the widget's configure activity with its widget id, as a launcher does. */
    public ActivityController<? extends Activity> configure(Class<? extends AppWidgetProvider> provider, int widgetId)
            throws Exception {
        final Class<? extends Activity> activity = Class.forName(providerInfo(provider).getAttributeValue(ANDROID,
                "configure")).asSubclass(Activity.class);
        final Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // The result of the configure activity is never read, so the widget stays placed even if
        // the activity finishes cancelled; a real launcher removes the widget when its configure
        // activity returns RESULT_CANCELED.
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(activity, intent).setup();
        idle();
        return controller;
    }

    /** The view the widget shows now. */
    public View view(int widgetId) {
        return shadowOf(widgets).getViewFor(widgetId);
    }

    /** The text of one of the widget's text views. */
    public String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    /** Whether one of the widget's views is visible with all its parents. */
    public boolean visible(int widgetId, int viewId) {
        for (View view = view(widgetId).findViewById(viewId); view != null;
                view = view.getParent() instanceof View ? (View) view.getParent() : null) {
            if (view.getVisibility() != View.VISIBLE) {
                return false;
            }
        }
        return true;
    }

    /** Taps one of the widget's views. */
    public void tap(int widgetId, int viewId) {
        view(widgetId).findViewById(viewId).performClick();
        idle();
    }

    /** What the widget shows: the text of each shown text view and which buttons are shown, one per line. */
    public String describe(int widgetId) {
        final StringBuilder out = new StringBuilder();
        describe(view(widgetId), out);
        return out.toString();
    }

    private void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(name(view)).append(": ").append(((TextView) view).getText()).append('\n');
        } else if (view.hasOnClickListeners() && view.getId() != View.NO_ID) {
            out.append(name(view)).append(" (button)\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private String name(View view) {
        return view.getId() == View.NO_ID ? "(text)" : app.getResources().getResourceEntryName(view.getId());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /** The provider's appwidget-provider XML, read as a launcher reads it. */
    private XmlResourceParser providerInfo(Class<? extends AppWidgetProvider> provider) throws Exception {
        final ActivityInfo receiver = app.getPackageManager().getReceiverInfo(new ComponentName(app, provider),
                PackageManager.GET_META_DATA);
        final XmlResourceParser parser = receiver.loadXmlMetaData(app.getPackageManager(), AppWidgetManager.META_DATA_APPWIDGET_PROVIDER);
        while (parser.next() != XmlResourceParser.START_TAG) {
            // skip to <appwidget-provider>
        }
        return parser;
    }
}
