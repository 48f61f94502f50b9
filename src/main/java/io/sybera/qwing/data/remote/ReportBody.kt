package io.sybera.qwing.data.remote

// ── Report requests ───────────────────────────────────────────────────────────

data class ReportBody(val reason: String, val details: String? = null, val messageRef: String? = null)
