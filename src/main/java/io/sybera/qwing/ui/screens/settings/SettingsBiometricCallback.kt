/*
 * Handles biometric prompt results on the settings screen. Only a success enables biometrics
 * through the view model, while errors are just logged.
 */
package io.sybera.qwing.ui.screens.settings

import android.util.Log
import androidx.biometric.BiometricPrompt

class SettingsBiometricCallback(private val viewModel: SettingsViewModel) : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    viewModel.setBiometric(true)
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    Log.d("Settings", "Biometric enrollment cancelled: $errString")
                }
                /**
                 * A failed match changes nothing, and setBiometric is never called with false
                 * here.
                 */
                override fun onAuthenticationFailed() {}
            }
