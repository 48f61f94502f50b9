/*
 * Holds the fully qualified name of ContactsViewModel, used as the lazy map key for
 * BindsModule.binds.
 */
package io.sybera.qwing.ui.screens.contacts;

public final class ContactsViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ContactsViewModel keepFieldType;

  public static String lazyClassKeyName = "io.sybera.qwing.ui.screens.contacts.ContactsViewModel";
}
