package io.sybera.qwing.ui.screens.calls;

/**
 * A utility class that includes all of the qualified class names as strings for use with {@link dagger.multibindings.LazyClassKey}.
 */
public final class CallHistoryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  /**
   * Must equal CallHistoryViewModel's fully qualified name, or the lazy map lookup misses.
   */
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.calls.CallHistoryViewModel";

  static CallHistoryViewModel keepFieldType;
}
