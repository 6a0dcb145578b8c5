package app.plugin;

import org.json.JSONObject;

/**
 * Callbacks that a plugin configuration Activity implements to restore, build, describe and validate its configuration.
 */
public interface PluginConfigCallbacks {
  /**
   * Method called to restore a UI state for the a plugin configuration.
   *
   * @param config The JSONObject that previously has been output by this plugin via
   *            {@link #buildConfig()}.
   */
  void restoreState(JSONObject config);

  /**
   * Method called to build a plugin configuration from the current UI state.
   */
  JSONObject buildConfig();

  /**
   * Implement this method to build a blurb from configuration data.
   * @param config The JSONObject that previously has been output by this plugin via
   *            {@link #buildConfig()}.
   * @return blurb.
   */
  String getBlurb(JSONObject config);

  /**
   * Implement this method to validate the data previously saved by this plugin. This may be called with a null input.
   * Should return true iff the input is non-null and valid.
   *
   * @return True if config is valid
   */
  boolean isConfigValid(JSONObject config);
  
}
