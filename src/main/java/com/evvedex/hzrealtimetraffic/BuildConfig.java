package com.evvedex.hzrealtimetraffic;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.evvedex.hzrealtimetraffic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "full";
  public static final int VERSION_CODE = 69;
  public static final String VERSION_NAME = "4.1.69(1270)";
  public static final boolean LITE_VERSION = false;
}
