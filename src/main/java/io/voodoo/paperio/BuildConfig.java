package io.voodoo.paperio;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "io.voodoo.paperio";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "4.3.0";
  public static final int VERSION_CODE = 113;
}
