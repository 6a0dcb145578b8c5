package locale;

import android.content.Intent;

/**
 * Recognises the intents with which Locale opens a plug-in's edit screens.
 */
public final class LocaleHelper {

    public LocaleHelper(int flags) {
    }

    public static boolean isLocaleIntent(Intent intent) {
        return intent != null && ("com.twofortyfouram.locale.intent.action.EDIT_CONDITION".equals(intent.getAction())
                || "com.twofortyfouram.locale.intent.action.EDIT_SETTING".equals(intent.getAction()));
    }
}
