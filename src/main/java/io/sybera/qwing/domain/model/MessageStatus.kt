/*
 * Lists the delivery states a Message can be in; SENDING is its default.
 */
package io.sybera.qwing.domain.model

enum class MessageStatus { SENDING, QUEUED, SENT, DELIVERED, READ, FAILED }
