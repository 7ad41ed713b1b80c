package com.zalmefen.playgameshow;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(
      "false");
  public static final String APPLICATION_ID = "com.jiyi.soonplay";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prod";
  public static final int VERSION_CODE = 4;
  public static final String VERSION_NAME = "1.0.3";
  public static final String APP_VERSION_NAME = "1.0.3";
  public static final int APP_VERSION_CODE = 4;
  public static final String H5_TARGET_URL = "https://h5.example/pages/phone/index?channel=vivo";
}
