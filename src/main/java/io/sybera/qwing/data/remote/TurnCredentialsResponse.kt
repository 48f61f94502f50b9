/*
 * Response holding a list of URLs, a username, a credential and a ttl.
 */
package io.sybera.qwing.data.remote

data class TurnCredentialsResponse(
    val urls: List<String>,
    val username: String,
    val credential: String,
    val ttl: Long
)
