package com.telnotec.agnative;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.telnotec.workspace";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "agchats";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "1.2.1";
  public static final boolean BETA = false;
}
