package com.jalrivan.app;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalrivan.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 26090817;
  public static final String VERSION_NAME = "0.1.0+69f10fb";
  public static final String DEFAULT_RELAY_URLS = "wss://relay.dev.example/ws";
}
