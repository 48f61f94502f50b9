package io.sybera.qwing.ui.navigation

import dagger.hilt.InstallIn
import dagger.hilt.android.EarlyEntryPoint
import dagger.hilt.components.SingletonComponent
import io.sybera.qwing.data.local.SecurePrefs
import io.sybera.qwing.data.remote.SignalingSocket
import io.sybera.qwing.data.repository.CallRepository
import io.sybera.qwing.data.repository.MessengerRepository

/**
 * Hilt entry point that exposes app-wide singletons to code that is not injected itself.
 */
@EarlyEntryPoint
@InstallIn(SingletonComponent::class)
interface CallRepoEntryPoint {
    fun callRepo(): CallRepository
    fun securePrefs(): SecurePrefs
    fun messengerRepo(): MessengerRepository
    fun signalingSocket(): SignalingSocket
}
