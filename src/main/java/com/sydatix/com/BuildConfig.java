package com.sydatix.com;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.sydatix.com";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3;
  public static final String VERSION_NAME = "0.1.3";
  public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";
}
