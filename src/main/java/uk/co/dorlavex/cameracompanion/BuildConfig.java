package uk.co.dorlavex.cameracompanion;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "uk.co.dorlavex.cameracompanion.pro";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "pro";
  public static final int VERSION_CODE = 10;
  public static final String VERSION_NAME = "0.10.0";
  public static final boolean GOOGLE_MAPS_CONFIGURED = false;
  public static final String COMMUNITY_API_BASE_URL = "http://127.0.0.1:8080";
}
