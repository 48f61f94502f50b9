package io.sybera.qwing.di

import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * The crypto classes (CryptoProvider, SessionManager, MnemonicService, KeystoreManager) come from
 * their @Inject constructors, so this module, listed in the root component, adds no binding.
 */
@Module
@InstallIn(SingletonComponent::class)
object CryptoModule
