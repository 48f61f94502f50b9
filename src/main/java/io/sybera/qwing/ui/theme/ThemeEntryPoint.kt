/*
 * Hilt entry point in the singleton component, so code that cannot use constructor injection can
 * fetch the SecurePrefs binding.
 */
package io.sybera.qwing.ui.theme

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import io.sybera.qwing.data.local.SecurePrefs

@EntryPoint @InstallIn(SingletonComponent::class)
interface ThemeEntryPoint { fun securePrefs(): SecurePrefs }
