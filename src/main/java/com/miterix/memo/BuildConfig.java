package com.miterix.memo;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.miterix.memo";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20405;
  public static final String VERSION_NAME = "2.4.5";
}
