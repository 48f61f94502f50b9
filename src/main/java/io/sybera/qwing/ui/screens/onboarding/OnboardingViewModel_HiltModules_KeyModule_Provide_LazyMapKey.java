/*
 * Holds the class name that serves as the KeyModule lazy map key, with a static field of the same
 * type so that type stays referenced next to the string.
 */
package io.sybera.qwing.ui.screens.onboarding;

public final class OnboardingViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.onboarding.OnboardingViewModel";

  static OnboardingViewModel keepFieldType;
}
