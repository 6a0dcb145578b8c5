package app.plugin;

import android.content.Intent;
import android.os.Bundle;

import locale.LocaleHelper;
import ui.BaseActivity;

import org.json.JSONException;
import org.json.JSONObject;

import util.AppUtils;

/**
 * A base class that plugins can use to create a plugin configuration Activity.
 *
 * <p>All subclasses must adhere to the following guidelines:
 *
 * <ul>
 * <li>Implement {@link #restoreState(org.json.JSONObject)}, which is invoked when an edited plugin configuration is to be
 * restored into the UI.
 * <li>Implement {@link #isConfigValid(org.json.JSONObject)} to validate the user's choices.
 * <li>Implement {@link #buildConfig()} to build a plugin configuration from current user inputs.
 * <li>Implement {@link #getBlurb(org.json.JSONObject)} to build a blurb from the configs.
 * </ul>
 *
 * <p>When the Activity finishes, a changed configuration and its blurb are returned to the host (Locale) as the result.
 */
public abstract class PluginConfigActivity extends BaseActivity implements PluginConfigCallbacks {
  public final LocaleHelper localeHelper = new LocaleHelper(9);

  @Override
  public final void finish() {
    if (LocaleHelper.isLocaleIntent(getIntent())) {
      final JSONObject config = buildConfig();
      if (config != null) {
        final String blurb = getBlurb(config);
        AppUtils.checkNotNull(blurb, "blurb");
        final JSONObject savedConfig = loadConfig();
        final String configString = config.toString();
        // nothing changed: finish without setting a result
        if (configString.equals(savedConfig != null ? savedConfig.toString() : null)) {
          // Both the config and the blurb must match what was passed in. A change in either one
          // returns a fresh result.
          if (blurb.equals(getIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB"))) {
            super.finish();
            return;
          }
        }
        final Bundle resultBundle = new Bundle();
        resultBundle.putString("com.twofortyfouram.locale.intent.extra.STRING_JSON", configString);
        final Intent resultIntent = new Intent();
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", resultBundle);
        resultIntent.putExtra("com.twofortyfouram.locale.intent.extra.BLURB", blurb);
        setResult(RESULT_OK, resultIntent);
      }
    }
    super.finish();
  }

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final Intent intent = getIntent();
    // The bundle is touched only for a Locale launch whose extras pass the readability check.
    if (LocaleHelper.isLocaleIntent(intent)) {
      if (!AppUtils.hasUnreadableExtras(intent)) {
        // checks the incoming bundle; an unreadable one is cleared
        loadConfig();
      }
    }
  }

  @Override
  public final void onPostCreate(final Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    final Intent intent = getIntent();

    if (LocaleHelper.isLocaleIntent(intent)) {
      // The config is restored only on first creation. After recreation, the UI's own saved
      // instance state is kept instead.
      if (savedInstanceState == null)
       {
        final JSONObject config = loadConfig();

        final String blurb = getIntent().getStringExtra("com.twofortyfouram.locale.intent.extra.BLURB");
        // A valid stored config that arrives without a blurb is not restored into the UI.
        if (config != null && blurb != null) {
          this.restoreState(config);
        }
      }
    }
  }

  /**
   * This method loads a configuration from the {@link android.content.Intent} that launched this Activity.
   *
   * @return the stored configuration, or null if none exists or it is not valid.
   */
  public final JSONObject loadConfig() {
    JSONObject rval = null;
    final Bundle bundle =
    getIntent().getBundleExtra("com.twofortyfouram.locale.intent.extra.BUNDLE");
    Exception e = null;
    if (bundle != null) {
      // forces the bundle to be unparceled; a bundle that cannot be read is cleared
      try {
        bundle.containsKey(null);
      }
      catch (final Exception e_) {
        e = e_;
        bundle.clear();
      }
    }
    String jsonstring = null;
    // If unparceling failed, the result is null rather than a config read from a cleared bundle.
    if (e == null && bundle != null) {
      jsonstring = bundle.getString("com.twofortyfouram.locale.intent.extra.STRING_JSON");
      if (jsonstring != null) {
        JSONObject savedConfig;
        try {
          savedConfig = new JSONObject(jsonstring);
        } catch (final JSONException exception) {
          savedConfig = null;
        }
        // Malformed JSON reaches isConfigValid as null. The interface allows that input and
        // expects false for it.
        if (isConfigValid(savedConfig)) {
          rval = savedConfig;
        }
      }
    }

    return rval;
  }
}
