package com.dorririx.zmonitor2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.dorririx.zmonitor2";
  public static final String BUILD_TYPE = "release";
  public static final String ZSROI_URL = "https://api.example/";
  public static final int VERSION_CODE = 318;
  public static final String VERSION_NAME = "3.0";
}
