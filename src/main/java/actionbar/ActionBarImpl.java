/*
 * Wraps a platform action bar, taking its themed context and a title-area wrapper once at
 * construction; setDisplayHomeAsUpEnabled forwards straight to the bar.
 */
package actionbar;

import android.app.ActionBar;
import android.content.Context;

import toolbar.ToolbarWrapper;

/**
 * An activity's action bar.
 */
public final class ActionBarImpl {

    public final ActionBar actionBar;

    /** The bar's themed context. */
    public final Context context;

    public final ToolbarWrapper decorToolbar;

    public ActionBarImpl(ActionBar actionBar) {
        this.actionBar = actionBar;
        this.context = actionBar.getThemedContext();
        // The wrapper reads the display options now, so later changes to them are not seen.
        this.decorToolbar = new ToolbarWrapper(actionBar);
    }

    public final void setDisplayHomeAsUpEnabled(boolean enabled) {
        actionBar.setDisplayHomeAsUpEnabled(enabled);
    }
}
