/*
 * Names three possible results of an incoming start: Started, Duplicate, InProgress.
 */
package io.sybera.qwing.data.repository

enum class IncomingStart { Started, Duplicate, InProgress }
