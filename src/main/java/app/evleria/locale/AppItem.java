package app.evleria.locale;

/**
 * One sleep-meter app in the configure screen's spinner, shown as its label.
 */
public final class AppItem {

    public final String label;

    public final String packageName;

    public AppItem(String label, String packageName) {
        this.label = label;
        this.packageName = packageName;
    }

    @Override
    public final String toString() {
        return label;
    }
}
