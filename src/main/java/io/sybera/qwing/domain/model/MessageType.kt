/*
 * Lists the kinds of Message content; TEXT is the default on Message.
 */
package io.sybera.qwing.domain.model

enum class MessageType { TEXT, FILE, VOICE, CALL_EVENT }
