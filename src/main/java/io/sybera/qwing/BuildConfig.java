package io.sybera.qwing;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "io.sybera.qwing";

  public static final String BUILD_TYPE = "staging";

  public static final int VERSION_CODE = 899;

  public static final String VERSION_NAME = "1.0.0+475f5b5-staging";

  public static final Boolean PIN_CERTIFICATES = true;

  public static final Boolean WALLET_FEATURE = false;

  public static final String API_HOST = "api-staging.app-backend.example";

  public static final String UPDATE_MANIFEST_URL = "https://updates.app-backend.example/app-staging.version.json";
}
