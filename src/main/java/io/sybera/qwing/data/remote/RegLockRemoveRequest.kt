/*
 * Holds the PIN sent as the body of a registration-lock removal request.
 */
package io.sybera.qwing.data.remote

data class RegLockRemoveRequest(val pin: String)
