package com.evvavel;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "air.com.evvavel";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "flavor_evvavel";
  public static final int VERSION_CODE = 30014030;
  public static final String VERSION_NAME = "3.14.3";
}
