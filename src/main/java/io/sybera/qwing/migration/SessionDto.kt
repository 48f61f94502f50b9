/*
 * Carries one contact's stored session string through a migration bundle, keyed by contact id.
 */
package io.sybera.qwing.migration

data class SessionDto(val contact_id: String, val session_json: String)
