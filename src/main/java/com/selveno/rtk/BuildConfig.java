package com.selveno.rtk;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.selveno.rtk";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 2010199;
  public static final String VERSION_NAME = "2.1.1";
}
