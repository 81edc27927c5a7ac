package com.yy.grace.networkinterceptor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.yy.grace.networkinterceptor";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 1333;
  public static final String VERSION_NAME = "1.4.0.46-no-cronet";
  public static final String SdkVersion = "1.4.0.46-no-cronet";
}
