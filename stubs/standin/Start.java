/*
 * The start: runs the app in Robolectric with the two stand-ins. It installs the sleep meter holding a few
 * recorded nights, places a 1x1, a 2x1 and a 3x1 widget, presses Save on each one's configure screen, and prints
 * what each widget shows. Run it with: mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.appwidget.AppWidgetProvider;

import com.rennotec.android.widgets.evleria.R;
import com.rennotec.android.widgets.evleria.Widget1x1;
import com.rennotec.android.widgets.evleria.Widget2x1;
import com.rennotec.android.widgets.evleria.Widget3x1;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        final SleepMeter meter = SleepMeter.install(SleepMeter.PAID, "Evleria Sleep Meter");
        for (int daysAgo = 5; daysAgo >= 0; daysAgo--) {
            final Calendar wake = Calendar.getInstance();
            wake.add(Calendar.DAY_OF_YEAR, -daysAgo);
            wake.set(Calendar.HOUR_OF_DAY, 7);
            wake.set(Calendar.MINUTE, 0);
            meter.addRecord(wake.getTimeInMillis() - (6 + daysAgo % 3) * 3600000L, wake.getTimeInMillis(), 0,
                    daysAgo == 2 ? "[[120,150]]" : null);
        }
        final HomeScreen home = new HomeScreen();
        for (Class<? extends AppWidgetProvider> provider : new Class[]{Widget1x1.class, Widget2x1.class, Widget3x1.class}) {
            final int widgetId = home.place(provider);
            home.configure(provider, widgetId).get().findViewById(R.id.save_button).performClick();
            HomeScreen.idle();
            System.out.println("== " + provider.getSimpleName() + " (widget " + widgetId + ")\n" + home.describe(widgetId));
        }
    }
}
