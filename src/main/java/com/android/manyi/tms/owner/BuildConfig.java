package com.android.manyi.tms.owner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.android.guangxi";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "owner_guangxi";
  public static final int VERSION_CODE = 1;
  public static final String VERSION_NAME = "1.0.1";
}
