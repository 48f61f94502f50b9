/*
 * Wraps a single integer count as a response object.
 */
package io.sybera.qwing.data.remote

data class PrekeyCountResponse(val count: Int)
