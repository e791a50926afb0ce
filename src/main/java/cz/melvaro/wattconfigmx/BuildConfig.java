package cz.melvaro.wattconfigmx;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final String APPLICATION_ID = "cz.melvaro.wattconfigmx";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 20400;
  public static final String VERSION_NAME = "2.4.0";
}
