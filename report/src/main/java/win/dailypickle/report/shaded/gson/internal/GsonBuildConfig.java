package win.dailypickle.report.shaded.gson.internal;

/**
 * Build configuration constants for internal use only.
 *
 * <p><b>WARNING:</b> Do not use these outside of Gson! They are considered internal and are more
 * than likely to change without any prior deprecation.
 */
public final class GsonBuildConfig {
  /** Current Gson version. */
  public static final String VERSION = "2.14.0";

  /**
   * The constructor is private because this class only holds constants and is never instantiated.
   */
  private GsonBuildConfig() {}
}
