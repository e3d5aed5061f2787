package com.elrotor.scrm_admin;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.elrotor.daziprivate";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.3";
  public static final String DEFAULT_BASE = "https://admin-server.example";
}
