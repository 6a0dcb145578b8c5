package toolbar;

import android.app.ActionBar;

/**
 * The title area of an action bar.
 */
public final class ToolbarWrapper {

    public final ActionBar toolbar;

    public final int displayOptions;

    public CharSequence subtitle;

    public ToolbarWrapper(ActionBar toolbar) {
        this.toolbar = toolbar;
        this.displayOptions = toolbar.getDisplayOptions();
    }
}
