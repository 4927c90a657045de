package kr.alnotra.vpn;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.alnotra.vpn";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 263262141;
  public static final String VERSION_NAME = "0.3.94";
}
