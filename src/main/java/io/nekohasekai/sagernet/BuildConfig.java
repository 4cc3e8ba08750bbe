package io.nekohasekai.sagernet;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ownbox.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "oss";
  public static final int VERSION_CODE = 3160;
  public static final String VERSION_NAME = "26.12.12";
  public static final String PRE_VERSION_NAME = "";
}
