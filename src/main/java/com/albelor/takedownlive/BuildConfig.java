package com.albelor.takedownlive;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.albelor.takedownlive";
  public static final String BUILD_TYPE = "release";
  public static final String EMAIL = "account@mail.example";
  public static final String PASSWORD = "YOUR_PASSWORD";
  public static final int VERSION_CODE = 30;
  public static final String VERSION_NAME = "1.2.1";
}
