package com.example.domino;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.example.domino";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 17;
  public static final String VERSION_NAME = "1.7.9";
  public static final String SERVER_HOST = "play-host.example";
  public static final int SERVER_PORT = 40505;
}
