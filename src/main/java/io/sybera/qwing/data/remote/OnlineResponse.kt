/*
 * Wraps one boolean flag, online, as a response object.
 */
package io.sybera.qwing.data.remote

data class OnlineResponse(val online: Boolean)
