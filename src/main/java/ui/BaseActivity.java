package ui;

import android.app.ActionBar;
import android.app.Activity;

import actionbar.ActionBarImpl;

/**
 * The base of the app's screens.
 */
public abstract class BaseActivity extends Activity {

    /** The activity's action bar, or null without one. */
    public final ActionBarImpl getActionBarCompat() {
        final ActionBar actionBar = getActionBar();
        return actionBar == null ? null : new ActionBarImpl(actionBar);
    }
}
