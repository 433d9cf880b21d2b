package pro.zallatia.vpn;

// Hand-written source holding the stable build's values.
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "pro.zallatia.vpn";
  public static final String BUILD_TYPE = "release";
  public static final String RELEASE_CHANNEL = "stable";
  public static final String VERSION_NAME = "1.0.66";
  public static final int VERSION_CODE = 75;
  public static final boolean BETA_NETWORK_FEATURES = false;
}
