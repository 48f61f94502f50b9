package io.sybera.qwing.ui.screens.call;

/**
 * A utility class that includes all of the qualified class names as strings for use with {@link dagger.multibindings.LazyClassKey}.
 */
public final class CallViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Must equal CallViewModel's fully qualified name, or the lazy map lookup misses.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.call.CallViewModel";

  static CallViewModel keepFieldType;
}
