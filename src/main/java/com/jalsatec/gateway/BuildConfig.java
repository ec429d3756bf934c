package com.jalsatec.gateway;

/**
 * Automatski generirano od Android Gradle plugina prije kompajliranja — NE UREĐUJ RUČNO.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jalsatec.gateway";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 14;
  public static final String VERSION_NAME = "1.1.12";
}
