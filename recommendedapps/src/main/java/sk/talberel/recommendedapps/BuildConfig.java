package sk.talberel.recommendedapps;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "sk.talberel.messenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "messenger";
  public static final int VERSION_CODE = 285;
  public static final String VERSION_NAME = "1.0";
}
