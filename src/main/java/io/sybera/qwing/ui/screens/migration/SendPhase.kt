package io.sybera.qwing.ui.screens.migration

// -- SEND / SENDER ----------------------------------------------------------

enum class SendPhase { ScanPubkey, ShowData }
