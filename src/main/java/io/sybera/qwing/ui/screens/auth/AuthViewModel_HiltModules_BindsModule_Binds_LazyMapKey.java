package io.sybera.qwing.ui.screens.auth;

/**
 * A utility class that includes all of the qualified class names as strings for use with {@link dagger.multibindings.LazyClassKey}.
 */
public final class AuthViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal AuthViewModel's fully qualified name, or the lazy map lookup misses.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.auth.AuthViewModel";

  static AuthViewModel keepFieldType;
}
