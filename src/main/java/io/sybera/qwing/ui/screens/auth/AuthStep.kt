/*
 * Lists, in declaration order, the three steps the auth screen can show.
 */
package io.sybera.qwing.ui.screens.auth

enum class AuthStep {
    WELCOME,
    SETUP_PROFILE,
    GENERATING_KEYS,
}
