package se.dravavia.carelockconfig;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "se.dravavia.carelockconfig.light";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "Light";
  public static final int VERSION_CODE = 2034;
  public static final String VERSION_NAME = "3.0.9";
  public static final boolean useFireBase = true;
  public static final long build_timestamp = 1736940859130L;
}
