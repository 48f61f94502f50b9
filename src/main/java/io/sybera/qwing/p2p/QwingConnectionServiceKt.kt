@file:JvmName("QwingConnectionServiceKt")

package io.sybera.qwing.p2p

/**
 * One log tag shared by QwingConnection and QwingConnectionService, visible within the module
 * only.
 */
internal const val TAG = "QwingConnectionService"
