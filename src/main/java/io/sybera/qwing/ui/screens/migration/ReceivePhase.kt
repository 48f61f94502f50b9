/*
 * Lists the two receive-side screen phases, ShowPubkey and Scanning.
 */
package io.sybera.qwing.ui.screens.migration

enum class ReceivePhase { ShowPubkey, Scanning }
